package com.draretra.lib.lua.speech;

import com.draretra.lib.lua.entity.TranslateResponse;

import java.io.InputStream;

/**
 * Builds a speech task of the given class over the audio, gives it the audio format and the
 * credentials, and runs it.
 */
public class SpeechRequest {
    private String language;
    private InputStream voiceStream;
    private int sampleRate;
    private int channel;

    public SpeechRequest setLanguage(String language) {
        this.language = language;
        return this;
    }

    public SpeechRequest setVoiceStream(InputStream voiceStream) {
        this.voiceStream = voiceStream;
        return this;
    }

    public SpeechRequest setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public SpeechRequest setChannel(int channel) {
        this.channel = channel;
        return this;
    }

    public TranslateResponse request(Class<? extends ISTask> cls, IStsCallback callback) throws Exception {
        ISTask task = cls.getConstructor(String.class, InputStream.class).newInstance(language, voiceStream);
        task.setParam(channel, sampleRate);
        task.stsToken(callback);
        return task.request();
    }
}
