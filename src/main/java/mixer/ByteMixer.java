package mixer;

/**
 * Mixing of the engine file's key and data blocks: each data byte XOR the key byte at the same
 * position, the key repeated over the data. Mixing twice with the same key gives the input back.
 */
public class ByteMixer {

    /**
     * Returns null when the key is empty or either array is null.
     */
    public static byte[] mix(byte[] key, byte[] data) {
        if (key == null || data == null || key.length == 0) {
            return null;
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }
}
