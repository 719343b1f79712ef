/*
 * Feeds audio read from an InputStream into a continuous speech recognizer and reports each final
 * recognized text to a callback. The first translate call takes a token and region from
 * TranslateControl and builds a 16 kHz, 16-bit mono push stream and a recognizer that logs to a
 * file in the app's external cache. It then starts recognition and copies the input stream into
 * the push stream until the input ends. Later calls reuse the session and only copy audio. stop
 * tears the session down so the next translate builds a new one, and a failed setup or start is
 * reported to the callback in a separate response.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.core.StsData;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public class MicroSoftSttManagerWithStream{
    private static final String TAG = "MicroSoftSttManagerWithStream";
    private static MicroSoftSttManagerWithStream instance;
    private PushAudioInputStream pushAudioInputStream;
    private SpeechRecognizer recognizer;
    private SpeechConfig speechConfig;
    private AudioConfig audioConfig;
    private final TranslateResponse response = new TranslateResponse();
    /**
     * Set only after recognition has started; stop clears it, so the next translate rebuilds
     * everything.
     */
    private boolean hasInited;

    public static MicroSoftSttManagerWithStream getInstance() {
        if(instance == null){
            synchronized(MicroSoftSttManagerWithStream.class){
                if(instance == null){
                    instance = new MicroSoftSttManagerWithStream();
                }
            }
        }
        return instance;
    }

    /**
     * A failed start is reported in a response of its own, so the shared response carries no
     * failure into later results.
     */
    private static void reportFailure(STTCallBack callBack, String message) {
        // Code -1 and the message mark the failure; type is set to 5 as on the shared response.
        TranslateResponse failure = new TranslateResponse();
        failure.setType(5);
        failure.setCode(-1);
        failure.setErrorMessage(message);
        callBack.onComplete(failure);
    }

    /**
     * The recognized listener captures the callback from the call that built the session, so later
     * calls' callbacks get results only after a stop and rebuild.
     */
    public void translate(String srcLanguage, InputStream inputStream, STTCallBack callBack) {
        Logger.INSTANCE.i(TAG, "translate language:" + srcLanguage);
        if(!hasInited) {
            TranslateControl tc = TranslateControl.INSTANCE;
            // Token and region are fetched only when a new session is built.
            StsData mAzureConfig = tc.obtainAzureEndPoint();
            if (mAzureConfig == null || TextUtils.isEmpty(mAzureConfig.getToken()) || TextUtils.isEmpty(mAzureConfig.getRegion())) {
                Logger.INSTANCE.e(TAG, "MSSTTManager init error: azure config is null !!!");
                reportFailure(callBack, "init azure failed key is null || region is null");
                return;
            }
            File log = new File(tc.getApp().getExternalCacheDir(), "ms_log.txt");
            response.setType(5);
            pushAudioInputStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000,
                    (short) 16, (short) 1));
            audioConfig = AudioConfig.fromStreamInput(pushAudioInputStream);
            speechConfig = SpeechConfig.fromAuthorizationToken(mAzureConfig.getToken(), mAzureConfig.getRegion());
            speechConfig.setSpeechRecognitionLanguage(srcLanguage);
            speechConfig.setProperty(PropertyId.Speech_LogFilename, log.getAbsolutePath());
            speechConfig.enableDictation();
            recognizer = new SpeechRecognizer(speechConfig, audioConfig);
            Logger.INSTANCE.d(TAG, "add event listener ...");
            // Only RecognizedSpeech results reach the callback, each time in the same shared
            // response object; no-match results are only logged.
            recognizer.recognized.addEventListener(new EventHandler<SpeechRecognitionEventArgs>() {
                @Override
                public void onEvent(Object sender, SpeechRecognitionEventArgs speechRecognitionEventArgs) {
                    if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.NoMatch) {
                        Logger.INSTANCE.d(TAG, "Final result received: NOMATCH: Speech could not be recognized.");
                    } else if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.RecognizedSpeech) {
                        String text = speechRecognitionEventArgs.getResult().getText();
                        Logger.INSTANCE.i(TAG, "Final result received: " + text);
                        response.setResult(text);
                        callBack.onComplete(response);
                    }
                }
            });
            // Partial results are received and discarded.
            recognizer.recognizing.addEventListener(new EventHandler<SpeechRecognitionEventArgs>() {
                @Override
                public void onEvent(Object sender, SpeechRecognitionEventArgs e) {
                }
            });
            // Cancellations are only logged; the session stays marked as started until stop is
            // called.
            recognizer.canceled.addEventListener(new EventHandler<SpeechRecognitionCanceledEventArgs>() {
                @Override
                public void onEvent(Object sender, SpeechRecognitionCanceledEventArgs speechRecognitionCanceledEventArgs) {
                    Logger.INSTANCE.w(TAG, "you have canceled recognize by code : " + speechRecognitionCanceledEventArgs.getErrorCode() + ", details: " + speechRecognitionCanceledEventArgs.getErrorDetails());
                }
            });
            recognizer.sessionStopped.addEventListener(new EventHandler<SessionEventArgs>() {
                @Override
                public void onEvent(Object sender, SessionEventArgs sessionEventArgs) {
                    Logger.INSTANCE.w(TAG, "Stop translation.");
                }
            });
            try {
                // Blocks until recognition has started. A failure ends the session and is
                // reported to the callback.
                recognizer.startContinuousRecognitionAsync().get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                // stop runs before the report so that the next translate call builds a new session
                // instead of reusing the failed one.
                stop();
                reportFailure(callBack, e.getMessage());
                return;
            }
            hasInited = true;
        }
        // Blocks until the given stream reaches its end.
        start(inputStream);
    }

    /**
     * Copies in 4096-byte reads. A full buffer is written as is, and a short read is copied to
     * exactly bytesRead bytes so that no stale tail bytes are pushed. Example: a 10000-byte stream
     * is written as 4096, 4096 and then 1808 bytes.
     */
    private void start(InputStream stream) {
        try {
            // A null stream writes nothing and leaves the session open.
            if(stream != null) {
                byte[] buffer = new byte[4096];
                while (true) {
                    int bytesRead = stream.read(buffer, 0, buffer.length);
                    if (bytesRead == -1) {
                        break;
                    } else {
                        if (bytesRead == buffer.length) {
                            pushAudioInputStream.write(buffer);
                        } else {
                            pushAudioInputStream.write(Arrays.copyOfRange(buffer, 0, bytesRead));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An error ends this copy only; the recognizer keeps running.
            Logger.INSTANCE.e(TAG, "write stream data occurred error: " + e.getMessage());
        }
    }
    public void stop(){
        Logger.INSTANCE.d(TAG, "begin stop...");
        try {
            // The recognizer is closed before its input stream, then the configs.
            if (recognizer != null) {
                recognizer.stopContinuousRecognitionAsync();
                recognizer.close();
                recognizer = null;
            }
            if(pushAudioInputStream != null){
                pushAudioInputStream.close();
            }
            if (speechConfig != null) {
                // Both configs are created together in translate, so audioConfig is closed under
                // the same check.
                speechConfig.close();
                audioConfig.close();
            }
            hasInited = false;
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "stopContinuousRecognitionAsync occurred error: " + e.getMessage());
        }
    }
}
