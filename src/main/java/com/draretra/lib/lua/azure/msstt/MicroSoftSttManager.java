/*
 * Turns chunks of 16 kHz, 16-bit mono PCM audio pushed by callers into streaming speech
 * recognition results, using one shared recognizer. refreshToken must store a token and region
 * before translate can start a session. translate builds the push stream and recognizer on first
 * use or when the language changes, then writes each chunk into the stream. Recognizer events fill
 * one shared TranslateResponse, giving partial results an id that the final result reuses and then
 * clears, and pass it to the latest callback. One timer asks the callback to renew the token;
 * another calls stop when no audio arrives, and stop clears the config so a new token is needed.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class MicroSoftSttManager implements STTEngine {
    protected static final String TAG = MicroSoftSttManager.class.getSimpleName();
    /**
     * Number of one-second sleep-timer ticks with no written audio before stop runs. The countdown
     * goes 120, 119 … 0, and the tick after 0 stops, so this is about 120 seconds after the last
     * write.
     */
    private static final int SLEEP_INTERVAL_TIME = 120;

    private static MicroSoftSttManager instance;
    /**
     * Holds the token-renew task scheduled on tokenTimer, not the idle countdown.
     */
    private TimerTask task;
    private TimerTask stopTask;
    private String srcLanguage;
    private byte[] transData;
    /**
     * A set, so registering the same callback twice stores it once and it is notified once.
     */
    private Set<STTLifeCycleCallback> lifeCycleCallbacks = new HashSet<>();
    /**
     * Set once a recognizer has started and cleared by stop. It gates onSTTStart, onSTTStop and
     * rebuilding in translate.
     */
    private boolean hasInited = false;
    private PushAudioInputStream pushAudioInputStream;
    private Timer sleepTimer;
    private Timer tokenTimer;
    private SpeechRecognizer speechRecognizer;
    private TransAzureConfig mAzureConfig;
    /**
     * Id of the utterance in progress. It is shared by the recognizer event handlers and stop, and
     * is null between utterances until the next recognizing event sets it.
     */
    private volatile String uuid;
    /**
     * One instance is reused for every event, so callbacks always receive the same object, and the
     * next event overwrites its fields.
     */
    private final TranslateResponse response = new TranslateResponse();
    private STTCallBack callBack;
    /**
     * Static countdown of idle seconds. Every non-empty write and every startSleepTimer call reset
     * it to SLEEP_INTERVAL_TIME.
     */
    private static int CURRENT_SLEEP_INTERVAL_TIME = SLEEP_INTERVAL_TIME;

    public static MicroSoftSttManager getInstance() {
        if (instance == null) {
            instance = new MicroSoftSttManager();
        }
        return instance;
    }

    /**
     * refreshToken alone does not make this true, because hasInited is only set once translate has
     * started a recognizer.
     */
    public boolean hasToken() {
        return hasInited && mAzureConfig != null;
    }

    /**
     * 只刷新token
     */
    public void refreshToken(String token, String region) {
        Logger.INSTANCE.i(TAG, String.format(Locale.getDefault(), "refreshToken() token = %s  region = %s", token, region));
        // An empty token or region leaves any stored config and the running recognizer unchanged.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(region)) {
            return;
        }

        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(region)) {
            // stop nulls the config, so the first refresh after a stop creates it again.
            if (mAzureConfig == null) {
                mAzureConfig = new TransAzureConfig();
            }
            mAzureConfig.setToken(token);
            mAzureConfig.setRegion(region);
        }

        // A running recognizer takes the new token directly, so the session continues without
        // being rebuilt.
        if (speechRecognizer != null) {
            speechRecognizer.setAuthorizationToken(token);
        }
    }

    @Override
    public void registerSttLifeCycleCallback(STTLifeCycleCallback sttLifeCycleCallback) {
        lifeCycleCallbacks.add(sttLifeCycleCallback);
    }

    @Override
    public void unRegisterSttLifeCycleCallback(STTLifeCycleCallback sttLifeCycleCallback) {
        lifeCycleCallbacks.remove(sttLifeCycleCallback);
    }

    /**
     * Cancels the timers, closes the audio stream and closes the recognizer. onSTTStop fires
     * only if a recognizer had been started.
     */
    @Override
    public void stop() {
        if (hasInited) {
            Logger.INSTANCE.i(TAG, "stop() subtitle...");
        }
        // All steps share one try, so an exception at any step skips the later ones, including the
        // field resets at the end.
        try {
            if (task != null) {
                task.cancel();
                task = null;
            }
            if (stopTask != null) {
                stopTask.cancel();
                stopTask = null;
            }
            if(tokenTimer != null){
                tokenTimer.cancel();
                tokenTimer = null;
            }
            if (sleepTimer != null) {
                sleepTimer.cancel();
                sleepTimer = null;
            }
            if (pushAudioInputStream != null) {
                pushAudioInputStream.close();
            }
            if (speechRecognizer != null) {
                speechRecognizer.stopContinuousRecognitionAsync();
                speechRecognizer.close();
                speechRecognizer = null;
            }
            if (hasInited) {
                for (STTLifeCycleCallback callback : lifeCycleCallbacks) {
                    callback.onSTTStop();
                }
            }
            // With the callback cleared, later recognizer events and token-renew ticks reach no
            // one. With the config cleared, translate refuses to start until refreshToken runs
            // again.
            callBack = null;
            mAzureConfig = null;
            hasInited = false;
            uuid = null;
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "stopContinuousRecognitionAsync occurred error: " + e.getMessage());
        }
    }

    @Override
    public void translate(final String srcLanguage, byte[] transData, STTCallBack callBack) {
        // Replaced on every call, so results always go to the most recent caller's callback.
        this.callBack = callBack;
        boolean validLang = !TextUtils.isEmpty(srcLanguage);
        boolean unInit = !hasInited;
        // Also true when no language has been stored yet; see languageChanged for worked cases.
        boolean languageChanged = languageChanged(srcLanguage);
        Logger.INSTANCE.i(TAG, "validLang:" + validLang + " unInit:" + unInit + " languageChanged:" + languageChanged);
        // If neither holds, setup is skipped and the chunk goes straight to write.
        if (validLang && (unInit || languageChanged)) {
            Logger.INSTANCE.i(TAG, "begin init...");
            // Without a token and region the method returns before write, so this chunk is
            // dropped.
            if (mAzureConfig == null || TextUtils.isEmpty(mAzureConfig.getToken()) || TextUtils.isEmpty(mAzureConfig.getRegion())) {
                Logger.INSTANCE.e(TAG, "MSSTTManager init error: azure config is null !!!");
                return;
            }
            synchronized (this) {
                // Conditions are checked again under the lock so that concurrent callers that both
                // passed the outer test build only one recognizer.
                if (!TextUtils.isEmpty(srcLanguage) && (!hasInited || languageChanged(srcLanguage))) {
                    response.setType(5);
                    this.srcLanguage = srcLanguage;
                    this.transData = transData;
                    // A language change ends the running recognizer and its stream first.
                    if (speechRecognizer != null) {
                        pushAudioInputStream.close();
                        speechRecognizer.stopContinuousRecognitionAsync();
                        speechRecognizer.close();
                    }
                    // The stream expects 16000 Hz, 16-bit, single-channel PCM, so chunks passed to
                    // translate must use that format.
                    pushAudioInputStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000,
                            (short) 16, (short) 1));
                    AudioConfig audioConfig = AudioConfig.fromStreamInput(pushAudioInputStream);
                    SpeechConfig speechConfig = SpeechConfig.fromAuthorizationToken(mAzureConfig.getToken(), mAzureConfig.getRegion());
                    speechConfig.setSpeechRecognitionLanguage(srcLanguage);
                    speechConfig.enableDictation();
                    speechRecognizer = new SpeechRecognizer(speechConfig, audioConfig);
                    Logger.INSTANCE.d(TAG, "add event listener ...");
                    // Example: recognizing "hel" sets id A with partEnd false, and recognizing
                    // "hello" keeps A. Then recognized "Hello." sends id A with partEnd true and
                    // clears uuid, so the next recognizing event creates id B. If uuid is already
                    // null here, resultId becomes null and partEnd keeps its previous value.
                    speechRecognizer.recognized.addEventListener((sender, args) -> {
                        if (args.getResult().getReason() == ResultReason.RecognizedSpeech) {
                            String text = args.getResult().getText();
                            Logger.INSTANCE.d(TAG, "recognized Final result received: text = " + text + "  resultId = " + uuid);
                            response.setResultId(uuid);
                            response.setResult(text);
                            response.setErrorMessage(null);
                            if (uuid != null) {
                                uuid = null;
                                response.setPartEnd(true);
                            }
                        } else if (args.getResult().getReason() == ResultReason.NoMatch) {
                            if (uuid != null) {
                                uuid = null;
                            }
                            response.setErrorMessage("Speech could not be recognized. no match ");
                        }
                        // Delivered to the callback current when the event fires, which is the one
                        // from the latest translate call, and to none after stop().
                        STTCallBack latest = MicroSoftSttManager.this.callBack;
                        if (latest != null) latest.onComplete(response);
                    });
                    speechRecognizer.recognizing.addEventListener((sender, args) -> {
                        if (uuid == null) {
                            uuid = UUID.randomUUID().toString();
                        }
                        if (args.getResult().getReason() == ResultReason.NoMatch) {
                            Logger.INSTANCE.d(TAG, "Final result received: NOMATCH: Speech could not be recognized.");
                            response.setErrorMessage("Speech could not be recognizing. no match ");
                        } else if (args.getResult().getReason() == ResultReason.RecognizingSpeech) {
                            String text = args.getResult().getText();
                            Logger.INSTANCE.d(TAG, "recognizing Final result received: " + text + "  uuid = " + uuid);
                            response.setResultId(uuid);
                            response.setResult(text);
                            response.setErrorMessage(null);
                            response.setPartEnd(false);
                        }
                        // stop() clears the callback without waiting for the recognizer to end.
                        STTCallBack latest = MicroSoftSttManager.this.callBack;
                        if (latest != null) latest.onComplete(response);
                    });
                    // A cancel with a real error code tears down the whole session; a cancel with
                    // NoError is only logged.
                    speechRecognizer.canceled.addEventListener((sender, args) -> {
                        Logger.INSTANCE.w(TAG, "you have canceled recognize by code : " + args.getErrorCode() + ", details: " + args.getErrorDetails());
                        if (args.getErrorCode() != CancellationErrorCode.NoError) {
                            stop();
                        }
                    });
                    Logger.INSTANCE.d(TAG, "startContinuousRecognitionAsync ...");
                    // Blocks the calling thread until recognition has started. A failure is only
                    // printed, and setup continues as if it had succeeded.
                    try {
                        speechRecognizer.startContinuousRecognitionAsync().get();
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                    // onSTTStart fires only for the first start, not when a language change
                    // rebuilds the recognizer.
                    if (!hasInited) {
                        for (STTLifeCycleCallback callback : lifeCycleCallbacks) {
                            callback.onSTTStart();
                        }
                    }
                    startSleepTimer();
                    hasInited = true;
                    scheduleRefreshToken();
                }
            }
        }
        // Runs on every call, including the one that just built the recognizer, so the triggering
        // chunk is not lost.
        write(transData);
    }

    private void scheduleRefreshToken() {
        // The timer survives across language changes; only stop cancels and nulls it.
        if(tokenTimer == null) {
            tokenTimer = new Timer();
        }
        task = new TimerTask() {
            @Override
            public void run() {
                // Reads the field when the task runs, so after stop clears the callback the task
                // does nothing.
                if(callBack != null){
                    callBack.onRenewToken();
                }
            }
        };
        // Fires immediately, then every 180000 ms (3 minutes).
        tokenTimer.scheduleAtFixedRate(task, 0, 3 * 60000);
    }

    /**
     * Examples: with no stored language, "en-US" gives true. With "en-US" stored, "en-US" gives
     * false, "de-DE" gives true, and an empty string gives false.
     */
    private boolean languageChanged(String language) {
        return TextUtils.isEmpty(srcLanguage) || !(TextUtils.isEmpty(language) || language.equals(srcLanguage));
    }

    // Stops recognition once no audio has been written for SLEEP_INTERVAL_TIME seconds
    private void startSleepTimer() {
        // Each start resets the countdown, and the previous timer is cancelled before a new one
        // replaces it.
        CURRENT_SLEEP_INTERVAL_TIME = SLEEP_INTERVAL_TIME;
        if (sleepTimer != null) {
            sleepTimer.cancel();
        }
        sleepTimer = new Timer();
        stopTask = new TimerTask() {
            @Override
            public void run() {
                Logger.INSTANCE.d(TAG, "timer task " + CURRENT_SLEEP_INTERVAL_TIME);
                // Example: from 2, ticks at 0 s and 1 s leave 1 and then 0, and the tick at 2 s
                // calls stop. Any write in between puts the count back to 120.
                if (CURRENT_SLEEP_INTERVAL_TIME > 0) {
                    CURRENT_SLEEP_INTERVAL_TIME--;
                } else {
                    Logger.INSTANCE.i(TAG, "stop in timer task");
                    // Runs on the timer thread; stop cancels this same timer and task.
                    stop();
                }
            }
        };

        sleepTimer.scheduleAtFixedRate(stopTask, 0, 1000);
    }

    private void write(byte[] data) {
        try {
            // An empty or null chunk neither writes nor resets the idle countdown.
            if (data != null && data.length > 0) {
                // When no session has started, the stream is null and the resulting exception is
                // only logged.
                pushAudioInputStream.write(data);
                CURRENT_SLEEP_INTERVAL_TIME = SLEEP_INTERVAL_TIME;
            }
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "write data occurred error: " + e.getMessage());
        }
    }

}
