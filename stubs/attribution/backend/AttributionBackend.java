// Stand-in for the attribution and campaign server (not served): HTTPS on 127.0.0.1, answering the
// SDK's events, code searches and deep links from their input.
package attribution.backend;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Serves, under /live/ and /sandbox/ (the SDK's two environments):
 * <ul>
 *   <li>POST v1/event: "open" is answered with the link last clicked and not yet claimed (every
 *   client here is 127.0.0.1, so clicks are matched in order), its campaign (started when the link
 *   was made; end and status where the link gives them) and the user who made it;
 *   "login"/"register" with the invite campaign of the user's invite code, "code_search" with the
 *   code's campaign; any other event is only logged. The event bodies are recorded for the tests
 *   (events()).</li>
 *   <li>POST v1/link: a deep link whose shortHash is a hash of the app id and the posted link.</li>
 * </ul>
 * GET /l/{shortHash} is a click on a link, GET /campaign/{code} a campaign page. Every POST must carry
 * "Authorization: Bearer " + Base64("appKey:appSecret") for the configured app key and secret.
 *
 * <p>Settings (system properties): attribution.server.port (0: any free port),
 * attribution.server.appKey, attribution.server.appSecret. start() sets attribution.baseUrl.live,
 * attribution.baseUrl.sandbox, attribution.server (its origin) and attribution.server.token, and
 * makes HttpsURLConnection trust its certificate. attribution.server.lastLink names the last link
 * made.
 */
public final class AttributionBackend {
    private static AttributionBackend running;

    private HttpsServer server;
    private final String token;
    private final Map<String, JSONObject> links = new LinkedHashMap<>();
    private final Map<String, Long> created = new LinkedHashMap<>();
    private final Deque<String> clicks = new ArrayDeque<>();
    private final Set<String> devices = new HashSet<>();
    private final List<JSONObject> events = new ArrayList<>();
    private String origin;

    private AttributionBackend(String appKey, String appSecret) {
        token = Base64.encodeToString((appKey + ":" + appSecret).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Starts the server once (later calls return the running one's origin). */
    public static synchronized String start() throws IOException {
        if (running == null) {
            AttributionBackend backend = new AttributionBackend(
                    System.getProperty("attribution.server.appKey", "demo-key"),
                    System.getProperty("attribution.server.appSecret", "demo-secret"));
            backend.listen(Integer.getInteger("attribution.server.port", 0));
            running = backend;
        }
        return running.origin;
    }

    private void listen(int port) throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate())
                .build();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverCertificates.sslContext()));
        server.createContext("/", this::handle);
        server.start();
        origin = "https://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("attribution.baseUrl.live", origin + "/live/");
        System.setProperty("attribution.baseUrl.sandbox", origin + "/sandbox/");
        System.setProperty("attribution.server", origin);
        System.setProperty("attribution.server.token", token);
        log("listening on " + origin);
    }

    /** The event bodies received so far, oldest first. */
    public static synchronized List<JSONObject> events() {
        synchronized (running) {
            return new ArrayList<>(running.events);
        }
    }

    /** A reply: status, content type or redirect target, body. */
    private static final class Reply {
        final int code;
        final String header;
        final String value;
        final String body;

        Reply(int code, String header, String value, String body) {
            this.code = code;
            this.header = header;
            this.value = value;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply reply = dispatch(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                exchange.getRequestHeaders().getFirst("Authorization"), body);
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set(reply.header, reply.value);
        exchange.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Reply dispatch(String method, String path, String authorization, String requestBody) {
        try {
            if ("GET".equals(method) && path.startsWith("/l/")) {
                return click(path.substring(3));
            }
            if ("GET".equals(method) && path.startsWith("/campaign/")) {
                return page(path);
            }
            String[] parts = path.split("/", 3);
            if (!"POST".equals(method) || parts.length < 3) {
                return json(404, new JSONObject().put("error", "not found"));
            }
            String env = parts[1];
            if (!("Bearer " + token).equals(authorization)) {
                log(env + " " + path + ": unauthorized");
                return json(401, new JSONObject().put("error", "unauthorized"));
            }
            JSONObject body = new JSONObject(requestBody);
            switch (parts[2]) {
                case "v1/event":
                    return event(env, body);
                case "v1/link":
                    return link(env, body);
                default:
                    return json(404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException e) {
            return json(400, new JSONObject());
        }
    }

    private Reply event(String env, JSONObject body) throws JSONException {
        String event = body.optString("event");
        events.add(body);
        JSONObject params = body.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }
        log(env + " event " + event + " app=" + body.optString("app_id") + " user=" + body.optString("user_id")
                + " language=" + section(body, "custom").optString("language") + " params=" + params);
        JSONObject reply = new JSONObject();
        JSONObject campaignParams = new JSONObject();
        switch (event) {
            case "open":
                String device = section(body, "customer").optString("device_id");
                reply.put("deviceStatus", devices.add(device) ? "new" : "returning");
                reply.put("blackBox", hash(device + section(body, "client_data").optJSONObject("android")).substring(0, 16));
                String hash = clicks.pollFirst();
                if (hash != null) {
                    JSONObject link = links.get(hash);
                    JSONObject data = link.optJSONObject("linkData");
                    long start = created.get(hash);
                    reply.put("linkHashId", hash);
                    reply.put("linkData", data == null ? new JSONObject() : data);
                    reply.put("campaign", new JSONObject()
                            .put("campaignId", link.optString("templateId"))
                            .put("title", link.optString("title"))
                            .put("start", start)
                            .put("end", link.opt("end"))
                            .put("status", link.opt("status")));
                    reply.put("fromUser", new JSONObject()
                            .put("userId", link.optString("userId"))
                            .put("inviteCode", data == null ? "" : data.optString("inviteCode")));
                }
                break;
            case "login":
            case "register":
                String inviteCode = params.optString("inviteCode");
                if (!inviteCode.isEmpty()) {
                    campaignParams.put("pre_campaign", origin + "/campaign/" + encode(inviteCode) + "?from=" + event);
                }
                break;
            case "code_search":
                campaignParams.put("code_campaign", origin + "/campaign/" + encode(params.optString("code")));
                break;
            default:
                break;
        }
        reply.put("campaignParams", campaignParams);
        return json(200, reply);
    }

    private Reply link(String env, JSONObject body) throws JSONException {
        JSONObject link = body.optJSONObject("link");
        if (link == null) {
            return json(400, new JSONObject().put("error", "no link"));
        }
        String shortHash = hash(body.optString("app_id") + "\n" + link).substring(0, 10);
        links.put(shortHash, link);
        created.put(shortHash, System.currentTimeMillis());
        String linkUrl = origin + "/l/" + shortHash;
        System.setProperty("attribution.server.lastLink", linkUrl);
        log(env + " link " + shortHash + " " + link);
        return json(200, new JSONObject()
                .put("linkTemplate", link.optString("templateId"))
                .put("linkUrl", linkUrl)
                .put("shortHash", shortHash));
    }

    private Reply click(String shortHash) {
        JSONObject link = links.get(shortHash);
        if (link == null) {
            return new Reply(404, "Content-Type", "text/plain", "");
        }
        clicks.addLast(shortHash);
        log("click " + shortHash);
        JSONObject android = link.optJSONObject("android");
        String target = android != null && !android.optString("redirectUrl").isEmpty()
                ? android.optString("redirectUrl") : link.optString("defaultRedirectUrl");
        return target.isEmpty() ? new Reply(200, "Content-Type", "text/html", link.optString("title"))
                : new Reply(302, "Location", target, "");
    }

    /** The campaign page: its script reports the load (point 999) and hands login to the app. */
    private Reply page(String path) {
        String html = "<html><body><h1>Campaign " + path.substring("/campaign/".length()) + "</h1><script>\n"
                + "VelvatroPoint.postMessage(JSON.stringify({campaign_title: document.title, campaign_lang:"
                + " navigator.language, campaign_url: location.href, user: '', position: 999}));\n"
                + "function login() { VelvatroLogin.postMessage('{}'); }\n"
                + "</script><button onclick=\"login()\">Sign in</button></body></html>";
        return new Reply(200, "Content-Type", "text/html", html);
    }

    private static JSONObject section(JSONObject body, String name) {
        JSONObject section = body.optJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    private static Reply json(int code, JSONObject body) {
        return new Reply(code, "Content-Type", "application/json", body.toString());
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String line) {
        System.out.println("-- attribution server: " + line);
        System.out.flush();
    }
}
