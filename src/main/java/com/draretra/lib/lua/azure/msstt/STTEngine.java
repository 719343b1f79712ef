package com.draretra.lib.lua.azure.msstt;

/**
 * A live speech-to-text engine fed with audio chunks.
 */
public interface STTEngine {
    void translate(String srcLanguage, byte[] transData, STTCallBack callBack);

    void stop();

    void registerSttLifeCycleCallback(STTLifeCycleCallback sttLifeCycleCallback);

    void unRegisterSttLifeCycleCallback(STTLifeCycleCallback sttLifeCycleCallback);
}
