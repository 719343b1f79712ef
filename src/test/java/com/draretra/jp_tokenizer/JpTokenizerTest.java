/*
 * Tests JpTokenizer's Japanese detection and its tokenization, with and without pre-tokenized
 * items, plus its close behaviour. JUnit builds a new instance for each test, so each test gets
 * its own tokenizer, which tearDown closes. Two tests have closed it already by then, so close
 * runs twice in those tests.
 */
package com.draretra.jp_tokenizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

/** JpTokenizer through its native library (MeCab with the IPA dictionary); plain JVM, no Android. */
public class JpTokenizerTest {
    /**
     * MeCab splits this into seven surfaces (see tokenizeWithoutItems); the concurrency test
     * multiplies that count by its repeat factor.
     */
    private static final String TEXT = "東京都に住んでいます";

    private final JpTokenizer tokenizer = JpTokenizer.create();

    @After
    public void tearDown() {
        // In callsAfterCloseThrow and the concurrency test this is the second close, so a repeated
        // close must not throw.
        tokenizer.close();
    }

    @Test
    public void isJapaneseOnKanaOrKanjiWithoutHangul() {
        assertTrue(tokenizer.isJapanese(TEXT));
        // Chinese: kanji and no hangul.
        assertTrue(tokenizer.isJapanese("我们明天去北京"));
        // Hangul alone gives false.
        assertFalse(tokenizer.isJapanese("서울에 살아요"));
        // Kanji are present here, but the hangul still makes the result false.
        assertFalse(tokenizer.isJapanese("大韓民國 만세"));
        // Latin text has neither kana nor kanji.
        assertFalse(tokenizer.isJapanese("I live in Tokyo"));
    }

    @Test
    public void tokenizeWithoutItems() {
        // An empty items array leaves the dictionary's own segmentation and readings.
        Object[] tokens = tokenizer.tokenizeWithPreTokenized(new Object[0], TEXT);
        assertArrayEquals(new String[] {"東京", "都", "に", "住ん", "で", "い", "ます"}, surfaces(tokens));
        JPToken first = (JPToken) tokens[0];
        assertEquals("名詞", first.getPos());
        assertEquals("トウキョウ", first.getReading());
        assertEquals("助詞", ((JPToken) tokens[2]).getPos());
        // With no items, no token is flagged as a user dictionary entry.
        for (Object t : tokens) {
            assertFalse(((JPToken) t).isUserDictEntry());
        }
    }

    @Test
    public void itemsComeOutWholeAsUserDictionaryTokensLongestFirst() {
        // "東京" and "東京都" overlap at the same start, and only the longer one comes out. "住ん"
        // matches a surface the analyser gives anyway and is still flagged as a user entry.
        Object[] tokens = tokenizer.tokenizeWithPreTokenized(new Object[] {"東京", "東京都", "住ん"}, TEXT);
        assertArrayEquals(new String[] {"東京都", "に", "住ん", "で", "い", "ます"}, surfaces(tokens));
        JPToken city = (JPToken) tokens[0];
        assertTrue(city.isUserDictEntry());
        // The item token carries the reading of the whole item, not of its pieces.
        assertEquals("トウキョウト", city.getReading());
        assertTrue(((JPToken) tokens[2]).isUserDictEntry());
        // Text between items is analysed as usual and keeps its dictionary reading.
        assertFalse(((JPToken) tokens[1]).isUserDictEntry());
        assertEquals("ニ", ((JPToken) tokens[1]).getReading());
    }

    @Test
    public void callsAfterCloseThrow() {
        tokenizer.close();
        assertTrue(tokenizer.isClosed());
        // After close, both entry points throw IllegalStateException instead of running.
        assertThrows(IllegalStateException.class, () -> tokenizer.isJapanese(TEXT));
        assertThrows(IllegalStateException.class, () -> tokenizer.tokenizeWithPreTokenized(new Object[0], TEXT));
    }

    @Test
    public void closeWaitsForATokenizeRunningOnAnotherThread() throws Exception {
        // 20000 copies keep the call busy long enough for close to arrive during it, so 7 × 20000
        // = 140000 tokens are expected.
        String text = TEXT.repeat(20000);
        // The one-slot array lets the lambda hand back its result, because captured locals must be
        // effectively final.
        Object[][] tokens = new Object[1][];
        CountDownLatch started = new CountDownLatch(1);
        Thread worker = new Thread(() -> {
            started.countDown();
            tokens[0] = tokenizer.tokenizeWithPreTokenized(new Object[0], text);
        });
        worker.start();
        started.await();
        // The latch only proves the thread started, so the 100 ms sleep gives the native call time
        // to begin.
        Thread.sleep(100);
        // Closing mid-call waits for it instead of destroying the handle under it.
        tokenizer.close();
        // join also makes the worker's write to tokens[0] visible to this thread.
        worker.join();
        assertEquals(7 * 20000, tokens[0].length);
    }

    private static String[] surfaces(Object[] tokens) {
        String[] r = new String[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            // The cast throws if the tokenizer returns anything but JPToken.
            r[i] = ((JPToken) tokens[i]).getSurface();
        }
        return r;
    }
}
