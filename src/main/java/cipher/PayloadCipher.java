package cipher;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Payload protocol toward the translation backend. Each cipher holds a fresh AES-256 key;
 * {@link #token()} is that key wrapped with the backend's RSA public key (RSA/ECB/PKCS1Padding,
 * Base64). A payload is the 12-byte IV followed by the AES/GCM ciphertext with its 128-bit tag.
 */
public class PayloadCipher {

    private static final String AES = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final PublicKey publicKey;
    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    private PayloadCipher(PublicKey publicKey, SecretKey key) {
        this.publicKey = publicKey;
        this.key = key;
    }

    /**
     * pub is a Base64 X.509 RSA public key. When it is no such key the cipher still exists, but
     * encrypt returns null and token is empty.
     */
    public static PayloadCipher create(String pub) {
        PublicKey publicKey = null;
        try {
            byte[] der = Base64.getMimeDecoder().decode(pub);
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            // not an RSA public key: no payload encryption
        }
        SecretKey key = null;
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            key = generator.generateKey();
        } catch (Exception e) {
            publicKey = null;
        }
        return new PayloadCipher(publicKey, key);
    }

    /**
     * The AES key wrapped with the public key, Base64 without line breaks; "" without a key.
     */
    public String token() {
        if (publicKey == null) {
            return "";
        }
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.getEncoder().encodeToString(rsa.doFinal(key.getEncoded()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * IV followed by the ciphertext, or null when there is no public key or encryption fails.
     */
    public byte[] encrypt(byte[] plain) {
        if (publicKey == null || plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher aes = Cipher.getInstance(AES);
            aes.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = aes.doFinal(plain);
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a reply sealed with this cipher's key; null when it is not such a payload.
     */
    public byte[] decrypt(byte[] data) {
        if (key == null || data == null || data.length < IV_LENGTH) {
            return null;
        }
        try {
            Cipher aes = Cipher.getInstance(AES);
            aes.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return aes.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            return null;
        }
    }
}
