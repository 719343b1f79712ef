// Stand-in for okio's obfuscated facade okio.Okio (L5.v_2): k = source(InputStream), d = buffer(source), r = readByteArray.
package L5;

import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public final class v_2 {
    private v_2() {
    }

    public static Source k(InputStream in) {
        return Okio.source(in);
    }

    public static Buffered d(Source source) {
        return new Buffered(Okio.buffer(source));
    }

    /** The buffered source that v_2.d returns. */
    public static final class Buffered {
        private final BufferedSource source;

        Buffered(BufferedSource source) {
            this.source = source;
        }

        public byte[] r() throws IOException {
            return source.readByteArray();
        }
    }
}
