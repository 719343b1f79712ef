package tokenizer;

import com.draretra.jp_tokenizer.JPToken;
import com.draretra.jp_tokenizer.JpTokenizer;

/**
 * Tokenizes a Japanese sentence with JpTokenizer, first plain, then with "東京都" as a user-dictionary item, and
 * prints each token as surface, part of speech, reading and whether it is a user-dictionary entry.
 */
public class TokenizerExample {
    public static void main(String[] args) {
        String text = "東京都に住んでいます";
        try (JpTokenizer tokenizer = JpTokenizer.create()) {
            System.out.println("isJapanese(" + text + ") = " + tokenizer.isJapanese(text));
            print("no items", tokenizer.tokenizeWithPreTokenized(new Object[0], text));
            print("items [東京都]", tokenizer.tokenizeWithPreTokenized(new Object[] {"東京都"}, text));
        }
    }

    private static void print(String title, Object[] tokens) {
        System.out.println(title + ":");
        for (Object o : tokens) {
            JPToken t = (JPToken) o;
            System.out.println("  " + t.getSurface() + "\t" + t.getPos() + "\t" + t.getReading()
                    + (t.isUserDictEntry() ? "\tuser" : ""));
        }
    }
}
