/*
 * Base for speech tasks. SpeechRequest creates one by reflection, then calls setParam, stsToken
 * and request in that order.
 */
package com.draretra.lib.lua.speech;

import com.draretra.lib.lua.entity.TranslateResponse;

import java.io.File;
import java.io.InputStream;

/**
 * A speech-to-text task over an audio stream in a given language.
 */
public abstract class ISTask {
    protected String language;
    protected InputStream voiceStream;

    /**
     * SpeechRequest looks this (String, InputStream) constructor up by reflection, so each
     * subclass must declare it.
     */
    public ISTask(String queryCode, InputStream voiceStream) {
        this.language = queryCode;
        this.voiceStream = voiceStream;
    }

    public abstract TranslateResponse request();

    public abstract void setFile(File file);

    public abstract void setParam(int channel, int sampleRate);

    public abstract void stsToken(IStsCallback callback);
}
