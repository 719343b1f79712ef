/*
 * Drives the attribution plugin the way Dart would: each job is a method call sent over the
 * plugin's channel through a Host, and the plugin's answers are read back as messages the Host has
 * received. AttributionBackend records posted events and serves link and campaign URLs. The
 * helpers poll instead of sleeping once. await, awaitStarted and awaitEvent each retry up to 250
 * rounds of 20 ms, so a missing result fails after about 5 s of waiting. step feeds the Host
 * scripted JSON actions: fetching a URL, showing an activity, delivering a page message by bridge
 * name, or clicking a view.
 */
package attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ai.velvatro.sdk.campaign.CampaignWebviewActivity;
import attribution.backend.AttributionBackend;
import host.Host;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import session.Session;
import session.SessionKeys;

/** The plugin's jobs through its channel, against the attribution server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AttributionPluginTest {
    /**
     * Every call() and the raw call in switchEnvSendsToTheOtherServerAddress address this channel
     * name.
     */
    private static final String CHANNEL = "flutter_velvatro_attribution";
    /**
     * Collects the Host's printed output. It is handed over as an auto-flushing PrintStream, so
     * each println reaches the buffer at once.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Host host;
    private String server;

    @Before
    public void attach() throws Exception {
        // start() returns the base URL. Tests prefix it to the /live/v1/link, /campaign/, /l/ and
        // /sandbox/ paths they expect.
        server = AttributionBackend.start();
        // The plugin is named by its class. aCampaignStartsFromTheScreenShownWhenItStarts later
        // takes it back as host.plugins.get(0) and casts it to AttributionPlugin.
        host = new Host(new PrintStream(out, true), AttributionPlugin.class.getName());
    }

    @After
    public void detach() {
        // Each test gets a fresh Host from attach, and this closes it again.
        host.close();
    }

    /**
     * Pairs keyValues into an argument map. Even positions are keys cast to String and odd
     * positions are their values, so call("loadUrl", "url", u) sends {url: u}. An odd-length list
     * throws ArrayIndexOutOfBoundsException at the last key. With no pairs the call carries null
     * instead of an empty map.
     */
    private void call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        host.call(CHANNEL, method, keyValues.length == 0 ? null : args, 20);
    }

    /**
     * Configures the plugin with project proj-t and its key and secret, then sets the launch delay
     * to 0. With delay 0 a later loadUrl starts the page without waiting. Tests that need another
     * delay set it again after this.
     */
    private void start() {
        call("autoInstance", "projectID", "proj-t", "appKey", "demo-key", "appSecret", "demo-secret");
        call("setLaunchCampaignDelay", "delayTime", 0);
    }

    /** Waits for the native→Dart call and returns its value. */
    private Object await(String method) {
        // Each round scans every message received so far before waiting 20 ms. The first message
        // with the name wins, so awaiting the same callback twice in one test would return the
        // earlier value.
        for (int i = 0; i < 250; i++) {
            for (Host.Message message : host.received) {
                if (message.name.equals(method)) {
                    return message.value;
                }
            }
            host.waitFor(20);
        }
        throw new AssertionError("no " + method);
    }

    private Intent awaitStarted() {
        for (int i = 0; i < 250; i++) {
            // Robolectric's getNextStartedActivity removes the oldest recorded start as it returns
            // it. Each call therefore consumes one Intent, and null means none is pending.
            Intent next = shadowOf(host.application).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            host.waitFor(20);
        }
        throw new AssertionError("no activity was started");
    }

    private JSONObject awaitEvent(String name) {
        for (int i = 0; i < 250; i++) {
            List<JSONObject> events = AttributionBackend.events();
            // Searches from the newest recorded event backwards, so when a name repeats the latest
            // post is returned.
            for (int j = events.size() - 1; j >= 0; j--) {
                if (events.get(j).optString("event").equals(name)) {
                    return events.get(j);
                }
            }
            host.waitFor(20);
        }
        throw new AssertionError("no event " + name);
    }

    /**
     * Parses the action text into a JSONObject before handing it to the Host. A malformed string
     * fails the test with a JSONException here.
     */
    private void step(String json) throws Exception {
        host.step(new JSONObject(json));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void startPostsTheEventAndSendsTheClickedLinksDataToDart() throws Exception {
        // Creates a link on the backend with template t1, title Invite, user ann and inviteCode
        // ANN1. The POST is authorised with the bearer token read from the
        // attribution.server.token system property.
        step("{\"host\": \"fetch\", \"method\": \"POST\", \"url\": \"" + server + "/live/v1/link\", \"headers\": "
                + "{\"Authorization\": \"Bearer " + System.getProperty("attribution.server.token") + "\"}, \"body\": "
                + "{\"app_id\": \"proj-t\", \"link\": {\"templateId\": \"t1\", \"title\": \"Invite\", \"userId\": \"ann\", "
                + "\"linkData\": {\"inviteCode\": \"ANN1\"}}}}");
        // The URL of the link just created is read from a system property. Its last path segment
        // is the hash the plugin must report.
        String link = System.getProperty("attribution.server.lastLink");
        // The link is fetched before start(), and the callback below must then carry that link's
        // data.
        step("{\"host\": \"fetch\", \"url\": \"" + link + "\"}");
        call("withEventCallback");
        start();

        Map<String, Object> result = (Map<String, Object>) await("withEventCallbackCB");
        // For a link ending in /abc, lastIndexOf('/') + 1 points just past the final slash, so
        // substring gives abc, the expected linkHashId.
        assertEquals(link.substring(link.lastIndexOf('/') + 1), result.get("linkHashId"));
        assertEquals("ANN1", ((Map<String, Object>) result.get("linkData")).get("inviteCode"));
        // The templateId sent when creating the link comes back to Dart as
        // campaignData.campaignId.
        assertEquals("t1", ((Map<String, Object>) result.get("campaignData")).get("campaignId"));
        assertEquals("ann", ((Map<String, Object>) result.get("fromUser")).get("userId"));
        // The open event posted to the backend must carry the project id given to autoInstance and
        // report flutter as the platform.
        JSONObject open = awaitEvent("open");
        assertEquals("proj-t", open.getString("app_id"));
        assertEquals("flutter", open.getJSONObject("sdk").getString("platform"));
    }

    @Test
    public void loadUrlWaitsForTheDelayOrKeepsTheUrlPending() {
        start();
        String url = server + "/campaign/LATER";
        // A delay of 2 holds the launch: nothing has started right after loadUrl, yet after 2000
        // ms of Host waiting the campaign page has started. The delay therefore counts in seconds.
        call("setLaunchCampaignDelay", "delayTime", 2);
        call("loadUrl", "url", url);
        assertNull(shadowOf(host.application).getNextStartedActivity());
        host.waitFor(2000);
        Intent started = shadowOf(host.application).getNextStartedActivity();
        assertEquals(CampaignWebviewActivity.class.getName(), started.getComponent().getClassName());
        // The URL travels to the page as an Intent extra under the key from SessionKeys.Extras.
        assertEquals(url, started.getStringExtra(SessionKeys.Extras.INSTANCE.campaignUrlKey()));

        // A negative delay keeps the URL pending. A full second of waiting starts nothing, and
        // only loadDelayRedirectUrl launches it.
        call("setLaunchCampaignDelay", "delayTime", -1);
        call("loadUrl", "url", url + "2");
        host.waitFor(1000);
        assertNull(shadowOf(host.application).getNextStartedActivity());
        call("loadDelayRedirectUrl");
        assertEquals(url + "2", shadowOf(host.application).getNextStartedActivity()
                .getStringExtra(SessionKeys.Extras.INSTANCE.campaignUrlKey()));
    }

    /** A screen of the app that keeps the activity started from it. */
    public static class Screen extends Activity {
        /**
         * Keeps the last Intent passed to startActivity. The override skips super, so nothing is
         * launched and the Intent stays readable on the screen that started it.
         */
        Intent started;

        @Override
        public void startActivity(Intent intent) {
            started = intent;
        }
    }

    @Test
    public void aCampaignStartsFromTheScreenShownWhenItStarts() {
        start();
        // With a delay of 1 s, the page launches after the Screen below has been built. The launch
        // must therefore come from the screen current when the delay ends, not the one current at
        // loadUrl.
        call("setLaunchCampaignDelay", "delayTime", 1);
        call("loadUrl", "url", server + "/campaign/NEXT");
        // Robolectric's setup() takes the Screen through create, start and resume, so it becomes
        // the shown screen.
        Screen next = Robolectric.buildActivity(Screen.class).setup().get();
        host.waitFor(1500);
        assertEquals(server + "/campaign/NEXT", next.started.getStringExtra(SessionKeys.Extras.INSTANCE.campaignUrlKey()));

        Screen rotated = Robolectric.buildActivity(Screen.class).setup().get();
        // Detaching and reattaching for a configuration change hands the plugin a new binding
        // whose activity is the rotated screen.
        AttributionPlugin plugin = (AttributionPlugin) host.plugins.get(0);
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding() {
            @Override
            public Activity getActivity() {
                return rotated;
            }

            @Override
            public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
            }
        });
        // Delay 0 launches at once, so no wait is needed. The Intent on rotated, not on next,
        // shows that the reattached screen started the page.
        call("setLaunchCampaignDelay", "delayTime", 0);
        call("loadUrl", "url", server + "/campaign/TURNED");
        assertEquals(server + "/campaign/TURNED", rotated.started.getStringExtra(SessionKeys.Extras.INSTANCE.campaignUrlKey()));
    }

    @Test
    public void codeSearchOpensTheCodesCampaign() {
        start();
        // The space in SUMMER 5 is form-encoded as +, which gives the path /campaign/SUMMER+5.
        call("codeSearch", "code", "SUMMER 5");
        assertEquals(server + "/campaign/SUMMER+5",
                awaitStarted().getStringExtra(SessionKeys.Extras.INSTANCE.campaignUrlKey()));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void thePagesMessagesAndLifeReachDart() throws Exception {
        // All seven listeners are registered before start(). Each one is later answered by a
        // message named after it with CB appended.
        for (String listener : new String[]{"withCampaignCreateCallback", "withCampaignDestroyCallback",
                "withPointListenerCallback", "withEventListenerCallback", "withRedirectListenerCallback",
                "withShareListenerCallback", "withLoginListenerCallback"}) {
            call(listener);
        }
        start();
        call("loadUrl", "url", server + "/campaign/PAGE");
        // The showActivity step brings up the launched campaign page, and its creation is reported
        // to Dart with the page URL.
        step("{\"host\": \"showActivity\"}");
        assertEquals(server + "/campaign/PAGE", ((Map<String, Object>) await("withCampaignCreateCallbackCB")).get("campaignUrl"));

        // A js step delivers a message under one of the page's bridge names. Snake-case fields
        // reach Dart in camel case: campaign_title arrives as campaignTitle, and position 999
        // arrives unchanged.
        step("{\"host\": \"js\", \"name\": \"VelvatroPoint\", \"message\": {\"campaign_title\": \"T\", \"campaign_lang\": \"en\", "
                + "\"campaign_url\": \"u\", \"user\": \"me\", \"position\": 999}}");
        Map<String, Object> point = (Map<String, Object>) await("withPointListenerCallbackCB");
        assertEquals(999, point.get("position"));
        assertEquals("T", point.get("campaignTitle"));
        step("{\"host\": \"js\", \"name\": \"VelvatroEvent\", \"message\": {\"campaign_title\": \"T\", \"campaign_lang\": \"en\", "
                + "\"user\": \"me\", \"arguments\": \"a=1\", \"scheme\": \"app://x\", \"campaignUrl\": \"u\", \"additionalParam\": \"p\"}}");
        assertEquals("p", ((Map<String, Object>) await("withEventListenerCallbackCB")).get("additionalParam"));
        step("{\"host\": \"js\", \"name\": \"VelvatroRedirect\", \"message\": {\"campaign_title\": \"T\", \"campaign_lang\": \"en\", "
                + "\"campaign_url\": \"u\", \"user\": \"me\", \"type\": \"reward\", \"trans_id\": \"t9\", \"app_url\": \"app://r\", "
                + "\"redirect_data\": {\"reward_title\": \"Coins\", \"kv_data\": {\"coins\": \"5\"}}}}");
        // The nested redirect_data fields come back at the top level: reward_title as rewardTitle
        // and kv_data as kvData.
        Map<String, Object> redirect = (Map<String, Object>) await("withRedirectListenerCallbackCB");
        assertEquals("Coins", redirect.get("rewardTitle"));
        assertEquals("5", ((Map<String, Object>) redirect.get("kvData")).get("coins"));
        step("{\"host\": \"js\", \"name\": \"VelvatroShare\", \"message\": {\"target_scheme\": \"app://s\", "
                + "\"no_install_prompt\": true, \"share_link\": \"l\", \"share_text\": \"st\", \"sharing_text\": \"sg\"}}");
        assertEquals(true, ((Map<String, Object>) await("withShareListenerCallbackCB")).get("noInstallPrompt"));

        // Takes hold of the page shown now, before the login message ends it.
        CampaignWebviewActivity page = CampaignWebviewActivity.Companion.shown();
        step("{\"host\": \"js\", \"name\": \"VelvatroLogin\", \"message\": {}}");
        await("withLoginListenerCallbackCB");
        // A login message finishes the page, so the page is finishing as soon as the login
        // callback has arrived.
        assertTrue(page.isFinishing());
        // Only after this shownActivity step is the destroy callback awaited.
        step("{\"host\": \"shownActivity\"}");
        await("withCampaignDestroyCallbackCB");
    }

    @Test
    public void closeCampaignPageAndTheBackButtonFinishThePage() throws Exception {
        call("withPointListenerCallback");
        start();
        call("loadUrl", "url", server + "/campaign/A");
        step("{\"host\": \"showActivity\"}");
        // The point callback is awaited so the page has handled a message before Dart closes it.
        // An empty user is accepted.
        step("{\"host\": \"js\", \"name\": \"VelvatroPoint\", \"message\": {\"campaign_title\": \"T\", \"campaign_lang\": \"en\", "
                + "\"campaign_url\": \"u\", \"user\": \"\", \"position\": 1}}");
        await("withPointListenerCallbackCB");
        CampaignWebviewActivity first = CampaignWebviewActivity.Companion.shown();
        // closeCampaignPage from Dart finishes the shown page. The shownActivity step then moves
        // the Host past it before page B loads.
        call("closeCampaignPage");
        assertTrue(first.isFinishing());
        step("{\"host\": \"shownActivity\"}");

        call("loadUrl", "url", server + "/campaign/B");
        step("{\"host\": \"showActivity\"}");
        CampaignWebviewActivity second = CampaignWebviewActivity.Companion.shown();
        // The new page must not inherit the finished state of the closed one.
        assertFalse(second.isFinishing());
        // Clicking the view named titleBack finishes the page.
        step("{\"host\": \"click\", \"view\": \"titleBack\"}");
        assertTrue(second.isFinishing());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aMessageThatLacksAFieldKeepsTheFieldsBeforeIt() throws Exception {
        call("withPointListenerCallback");
        call("withRedirectListenerCallback");
        start();
        call("loadUrl", "url", server + "/campaign/C");
        step("{\"host\": \"showActivity\"}");
        // This point message lacks campaign_url. campaignLang, read before the gap, survives. user
        // and position fall back to empty string and 0, even though the message sends me and 999.
        step("{\"host\": \"js\", \"name\": \"VelvatroPoint\", \"message\": {\"campaign_title\": \"T\", \"campaign_lang\": \"en\", "
                + "\"user\": \"me\", \"position\": 999}}");
        Map<String, Object> point = (Map<String, Object>) await("withPointListenerCallbackCB");
        assertEquals("en", point.get("campaignLang"));
        assertEquals("", point.get("user"));
        assertEquals(0, point.get("position"));
        // Without redirect_data, transId t9 is kept and rewardTitle falls back to the empty
        // string.
        step("{\"host\": \"js\", \"name\": \"VelvatroRedirect\", \"message\": {\"campaign_title\": \"T\", \"campaign_lang\": \"en\", "
                + "\"campaign_url\": \"u\", \"user\": \"me\", \"type\": \"reward\", \"trans_id\": \"t9\", \"app_url\": \"app://r\"}}");
        Map<String, Object> redirect = (Map<String, Object>) await("withRedirectListenerCallbackCB");
        assertEquals("t9", redirect.get("transId"));
        assertEquals("", redirect.get("rewardTitle"));
    }

    @Test
    public void loginWithAnInviteCodeOpensItsCampaignAndLogoutClearsTheUser() throws Exception {
        // setAppUser works before start(): right after start() the session's user id is already
        // early.
        call("setAppUser", "userId", "early", "userLevel", "1");
        start();
        assertEquals("early", Session.Companion.getUserId());
        // The login event echoes the invite code under params. The plugin then opens the code's
        // campaign as <server>/campaign/INV7?from=login.
        call("login", "userId", "u7", "nickName", "Kim", "avatar", "", "inviteCode", "INV7", "tags", List.of("vip"));
        JSONObject login = awaitEvent("login");
        assertEquals("u7", login.getString("user_id"));
        assertEquals("INV7", login.getJSONObject("params").getString("inviteCode"));
        assertEquals(server + "/campaign/INV7?from=login",
                awaitStarted().getStringExtra(SessionKeys.Extras.INSTANCE.campaignUrlKey()));
        call("logout");
        assertEquals("u7", awaitEvent("logout").getString("user_id"));
        // Logout leaves the empty string as the session's user id, and the next setAppUser takes
        // effect immediately.
        assertEquals("", Session.Companion.getUserId());
        call("setAppUser", "userId", "late", "userLevel", "2");
        assertEquals("late", Session.Companion.getUserId());
    }

    @Test
    public void customEventIsPostedWithItsParameters() throws Exception {
        start();
        // A language set before customEvent appears in the posted event as custom.language ko.
        call("setLang", "lang", "ko");
        Map<String, String> params = new HashMap<>();
        params.put("sku", "pro");
        // The parameter map is posted under params, so sku pro comes back as params.sku.
        call("customEvent", "eventId", "buy", "eventKeyValue", params);
        JSONObject buy = awaitEvent("buy");
        assertEquals("pro", buy.getJSONObject("params").getString("sku"));
        assertEquals("ko", buy.getJSONObject("custom").getString("language"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void createDeepLinkAnswersWithALinkComputedFromTheInput() {
        start();
        // The properties travel as one JSON string, not as a map.
        call("createDeepLink", "properties", "{\"templateId\": \"tpl\", \"title\": \"One\", \"linkData\": {\"k\": 1}}");
        Map<String, Object> first = (Map<String, Object>) await("withCreateDeepLinkCB");
        assertEquals("tpl", first.get("linkTemplate"));
        // linkUrl must be the /l/ path followed by the shortHash from the same reply. This checks
        // that the two fields agree rather than checking a fixed hash.
        assertEquals(server + "/l/" + first.get("shortHash"), first.get("linkUrl"));
    }

    @Test
    public void settingsShapeTheCampaignPage() throws Exception {
        start();
        // Every setting is made before loadUrl, so the page that showActivity creates applies all
        // of them.
        call("setInitTitle", "title", "Deals");
        call("setTitleSize", "titleSize", 21);
        call("setNightMode", "nightMode", true);
        call("setFullScreenMode", "fullscreen", true);
        call("setScreenOrientationAll");
        call("setIdSimpleMode");
        call("setLoadingPic", "loadingPicData", Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png")));
        call("loadUrl", "url", server + "/campaign/D");
        step("{\"host\": \"showActivity\"}");
        CampaignWebviewActivity page = CampaignWebviewActivity.Companion.shown();
        TextView title = page.findViewById(ai.velvatro.sdk.R.id.tvTitle);
        assertEquals("Deals", title.getText().toString());
        assertEquals(21f, title.getTextSize(), 0.01f);
        // Night mode is expected to turn the title text white.
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // setScreenOrientationAll requests SCREEN_ORIENTATION_FULL_SENSOR on the page.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, page.getRequestedOrientation());
        WebView web = page.findViewById(ai.velvatro.sdk.R.id.campaignWebView);
        // The web view loads the campaign URL with the session's user id appended as the user_id
        // query parameter.
        assertEquals(server + "/campaign/D?user_id=" + Session.Companion.getUserId(), shadowOf(web).getLastLoadedUrl());
        View loading = page.findViewById(ai.velvatro.sdk.R.id.campaignLoading);
        // The loading view starts hidden. openLoading and closeLoading from Dart show and hide it
        // on the page already shown.
        assertEquals(View.GONE, loading.getVisibility());
        call("openLoading");
        assertEquals(View.VISIBLE, loading.getVisibility());
        call("closeLoading");
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void showToastShowsTheMessage() {
        start();
        call("showToast", "message", "Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchEnvSendsToTheOtherServerAddress() {
        String live = Session.Companion.getBaseUrl();
        // The raw host.call result is checked here: switchEnv answers success with a null value.
        assertEquals("success null", host.call(CHANNEL, "switchEnv", null, 20).toString());
        // The first switchEnv moves the base URL to the backend's /sandbox/ path. The second
        // restores the live URL saved before it, so repeated calls toggle between the two.
        assertEquals(server + "/sandbox/", Session.Companion.getBaseUrl());
        call("switchEnv");
        assertEquals(live, Session.Companion.getBaseUrl());
    }
}
