package com.draretra.lib.lua.azure.msstt;

import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;

/**
 * Callbacks of a speech recognition or assessment: the result, and fresh credentials on demand.
 */
public interface STTCallBack {
    void onComplete(TranslateResponse response);

    TransAzureConfig onRenewToken();

    /** Whether the assessment runs in long mode; false unless an implementation says otherwise. */
    default boolean getLongMode() {
        return false;
    }
}
