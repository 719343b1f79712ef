package cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.TranslationBackend;

@RunWith(RobolectricTestRunner.class)
public class PayloadCipherTest {
    private static TranslationBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TranslationBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void backendOpensTheBodyAndSealsItsReplyWithTheCiphersKey() throws Exception {
        PayloadCipher cipher = PayloadCipher.create(backend.pub());
        byte[] body = "{\"app_id\":\"test\",\"business\":\"voice_evaluation\",\"provider\":\"azure\"}"
                .getBytes(StandardCharsets.UTF_8);
        byte[] sealed = cipher.encrypt(body);
        assertNotNull(sealed);
        assertEquals(12 + body.length + 16, sealed.length);

        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/sts").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "ht/encbin");
        connection.setRequestProperty("X-Translate-pub", backend.pub() + cipher.token());
        try (OutputStream out = connection.getOutputStream()) {
            out.write(sealed);
        }
        assertEquals(200, connection.getResponseCode());
        assertEquals("ht/encbin", connection.getContentType());
        byte[] reply = connection.getInputStream().readAllBytes();
        JSONObject sts = new JSONObject(new String(cipher.decrypt(reply), StandardCharsets.UTF_8));
        assertEquals(0, sts.getInt("code"));
        assertTrue(sts.getJSONObject("data").getString("token").length() > 0);
        // Another cipher's key does not open this reply.
        assertNull(PayloadCipher.create(backend.pub()).decrypt(reply));
    }

    @Test
    public void aKeyThatIsNoRsaPublicKeyGivesNoPayload() {
        PayloadCipher cipher = PayloadCipher.create("not-a-key");
        assertNull(cipher.encrypt("{}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("", cipher.token());
    }
}
