/*
 * A PayloadCipher built from text that is not an RSA public key must encrypt to null and give an
 * empty token, without throwing.
 */
package cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PayloadCipherTest {
    @Test
    public void aKeyThatIsNoRsaPublicKeyGivesNoPayload() {
        PayloadCipher cipher = PayloadCipher.create("not-a-key");
        assertNull(cipher.encrypt("{}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("", cipher.token());
    }
}
