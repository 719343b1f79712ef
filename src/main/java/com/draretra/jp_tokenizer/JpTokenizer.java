package com.draretra.jp_tokenizer;

import java.io.Closeable;

/**
 * JpTokenizer - 对日语文本进行分词。
 * <p>
 * 核心 API：
 * 1. isJapanese(String) —— 判断文本是否为日语。
 * 2. tokenizeWithPreTokenized(Object[], String) —— 结合预切分条目对文本进行分词。
 * <p>
 * 实现说明：
 * - 通过 JNI 调用 native 函数 createTokenizer / destroyTokenizer 等。
 * - native 库名称：jp_tokenizer（对应 libjp_tokenizer.so）。
 * <p>
 * 重要：在使用完毕后请调用 close() 方法释放 native 资源。
 */
public class JpTokenizer implements Closeable {

    static {
        // Runs once at class initialization; a missing library fails there, before any instance
        // exists.
        System.loadLibrary("jp_tokenizer");
    }

    // native 句柄，0 表示已释放
    private long tokenizerPtr;
    /**
     * volatile so a close on one thread is seen by ensureNotClosed on other threads without
     * locking.
     */
    private volatile boolean closed = false;

    // ------------------------------------------------------------------
    // 构造相关
    // ------------------------------------------------------------------
    private JpTokenizer() {
        this.tokenizerPtr = createTokenizer();
        // The native side signals failure with 0, the same value that marks a released handle.
        if (this.tokenizerPtr == 0) {
            throw new RuntimeException("Failed to create native tokenizer");
        }
    }

    /**
     * Each call makes an independent native tokenizer that the caller owns and must close.
     */
    public static JpTokenizer create() {
        return new JpTokenizer();
    }

    // ------------------------------------------------------------------
    // 单例模式
    // ------------------------------------------------------------------
    /**
     * 缓存的共享 JpTokenizer 实例。
     */
    private static JpTokenizer shared;

    /**
     * 获取单例的 JpTokenizer。
     */
    public static synchronized JpTokenizer getInstance() {
        if (shared == null) {
            // shared is never reset, so after close() later calls return the same closed instance.
            shared = new JpTokenizer();
        }
        return shared;
    }

    /**
     * 切词（带预切分条目）。
     *
     * @param items        预切分条目。
     * @param inputText    要进行切词的文本。
     * @return             切词结果数组。
     */
    public synchronized Object[] tokenizeWithPreTokenized(Object[] items, String inputText) {
        ensureNotClosed();
        return tokenizeWithPreTokenizedNative(items, inputText);
    }

    /**
     * 日语检测。
     *
     * @param text 输入文本
     * @return     是否为日语文本
     */
    public boolean isJapanese(String text) {
        ensureNotClosed();
        return isJapaneseNative(text);
    }

    /**
     * 释放 native 资源。
     */
    @Override
    public synchronized void close() {
        // A second call finds closed set and does nothing, so the handle is never destroyed twice.
        if (!closed && tokenizerPtr != 0) {
            destroyTokenizer(tokenizerPtr);
            tokenizerPtr = 0;
            closed = true;
        }
    }

    /**
     * 析构函数（作为 fallback）。
     */
    @SuppressWarnings("deprecation")
    @Override
    public void finalize() throws Throwable {
        // 作为 fallback，如果析构时还未关闭，发出警告并关闭资源
        if (!closed && tokenizerPtr != 0) {
            System.err.println("Warning: JpTokenizer was not properly closed. Please call close() explicitly.");
            close();
        }
        super.finalize();
    }

    /**
     * 已关闭状态检测。
     */
    public boolean isClosed() {
        return closed;
    }

    // ------------------------------------------------------------------
    // 私有辅助方法
    // ------------------------------------------------------------------

    private void ensureNotClosed() {
        // Checks only the flag; after close, tokenize and isJapanese throw IllegalStateException.
        if (closed) {
            throw new IllegalStateException("JpTokenizer has been closed");
        }
    }

    // ------------------------------------------------------------------
    // JNI 本地方法
    // ------------------------------------------------------------------
    private native long createTokenizer();

    private native void destroyTokenizer(long tokenizerPtr);

    private native boolean isJapaneseNative(String inputText);

    private native Object[] tokenizeWithPreTokenizedNative(
            Object[] filtered, String inputText);
}
