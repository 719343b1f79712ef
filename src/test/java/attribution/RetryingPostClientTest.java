package attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import ai.velvatro.sdk.VelvatroSdk;
import ai.velvatro.sdk.network.VelvaTroNetworkException;
import network.HttpResponse;
import network.RetryingPostClient;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import session.ClientConfig;
import util.TurboLinkError;

/** RetryingPostClient's rules: 5xx and I/O errors are retried maxRetries times, then given up. */
@RunWith(RobolectricTestRunner.class)
public class RetryingPostClientTest {
    private final AtomicInteger requests = new AtomicInteger();
    private SSLSocketFactory trusted;
    private HttpsServer server;
    private String url;
    private int failures;

    @Before
    public void startServer() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        // Saves the default factory so stopServer can put it back. Without that, later tests in
        // the same JVM would keep trusting only this certificate.
        trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // Port 0 lets the system pick a free port, which is read back when building url.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()));
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // Requests numbered 1 to failures fail. With failures 2, requests 1 and 2 get 503 and
            // request 3 gets 200.
            boolean fail = requests.incrementAndGet() <= failures;
            byte[] body = (fail ? "busy" : "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(fail ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "https://127.0.0.1:" + server.getAddress().getPort() + "/v1/event";
        // Two retries allow three attempts per post, and the 1 ms delay keeps the retries quick.
        ClientConfig.INSTANCE.setMaxRetries(2);
        ClientConfig.INSTANCE.setRetryDelayMs(1L);
    }

    @After
    public void stopServer() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
    }

    private HttpResponse post(String to) throws Exception {
        return new RetryingPostClient(VelvatroSdk.Companion.getInstance()).post(to, new JSONObject().put("event", "open"));
    }

    @Test
    public void aServerErrorIsRetriedUntilTheServerAnswers() throws Exception {
        failures = 2;
        HttpResponse response = post(url);
        assertEquals(200, response.getResponseCode());
        assertEquals("{\"ok\":true}", response.getResponseData());
        // Two 503 answers and then a 200 make three requests, and the successful response is
        // returned.
        assertEquals(3, requests.get());
    }

    @Test
    public void theLastServerErrorIsReturnedAfterMaxRetries() throws Exception {
        failures = 10;
        HttpResponse response = post(url);
        assertEquals(503, response.getResponseCode());
        assertEquals("busy", response.getResponseData());
        // With ten failures scheduled, the client stops after 1 + 2 attempts. It returns the last
        // 503 and its body rather than throwing.
        assertEquals(3, requests.get());
    }

    @Test
    public void anUnreachableServerEndsAsNoConnectivity() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try {
            post("https://127.0.0.1:" + port + "/v1/event");
            fail();
        } catch (VelvaTroNetworkException e) {
            // The exception carries ERROR_NO_CONNECTIVITY's code, -113, as its error code.
            assertEquals(TurboLinkError.ERROR_NO_CONNECTIVITY.getCode(), e.getErrCode());
        }
    }
}
