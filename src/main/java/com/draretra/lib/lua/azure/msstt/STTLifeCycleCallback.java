package com.draretra.lib.lua.azure.msstt;

/**
 * Told when a live speech-to-text session starts and stops.
 */
public interface STTLifeCycleCallback {
    void onSTTStart();

    void onSTTStop();
}
