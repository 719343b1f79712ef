/*
 * Runs one pronunciation assessment through the Azure Speech SDK against a reference text.
 * startPron gets credentials from the callback, closes any earlier push stream, builds a config, a
 * push stream, an audio config and a recognizer, wires listeners, then starts a single
 * recognition. assess then pushes the caller's audio bytes into that stream. Each outcome
 * (recognized, no match, other reason or cancel) becomes a TranslateResponse of type 6 that goes
 * through doCallback. When the session stops, the listener closes the recognizer, config and audio
 * input, while stop alone closes the push stream.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.draretra.lib.lua.entity.AssessmentResult;
import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.CancellationDetails;
import com.microsoft.cognitiveservices.speech.NoMatchDetails;
import com.microsoft.cognitiveservices.speech.OutputFormat;
import com.microsoft.cognitiveservices.speech.ProfanityOption;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentConfig;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentResult;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MicroSoft4PronAssess {

    private static final String TAG = "MicroSoft4PronAssess";

    /**
     * Set by startPron and closed and nulled by release, so it is null before the first start and
     * after a session stops.
     */
    private SpeechConfig speechConfig;

    /**
     * Wraps pushStream for the recognizer; release closes it, but the push stream itself is closed
     * only by stop.
     */
    private AudioConfig audioInput;
    private PushAudioInputStream pushStream;

    /**
     * Created by startPron; stopRecognizer closes and nulls it.
     */
    private SpeechRecognizer recognizer;

    /**
     * Set on the first delivered response and not cleared anywhere in this class, so this object
     * passes at most one response to any callback.
     */
    private final AtomicBoolean hasCallback = new AtomicBoolean(false);

    /**
     * getAndSet is atomic, so if recognized and canceled both fire, possibly on different SDK
     * threads, only the first reaches onComplete.
     */
    private void doCallback(STTCallBack callBack, TranslateResponse response) {
        if (!hasCallback.getAndSet(true)) {
            callBack.onComplete(response);
        }
    }

    /**
     * Does nothing until startPron has created pushStream. The bytes must match the push stream
     * format set there. The push stream stays open afterwards; stop closes it.
     */
    public void assess(InputStream inputStream) {
        if (pushStream == null) {
            return;
        }
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                // A full buffer is written as is. A short read is copied so only the bytes read
                // are sent. For example, a final read of 1000 bytes writes a 1000-byte array, not
                // 4096 bytes with stale data from the previous read.
                if (len == buffer.length) {
                    pushStream.write(buffer);
                } else {
                    pushStream.write(Arrays.copyOfRange(buffer, 0, len));
                }
            }
            inputStream.close();
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "assess error: " + e.getMessage());
        }
    }

    /**
     * Closes the config and audio input; stopRecognizer closes the recognizer. Call it after
     * stopRecognizer, as the sessionStopped listener does.
     */
    public void release() {
        if (speechConfig != null) {
            speechConfig.close();
            speechConfig = null;
        }
        if (audioInput != null) {
            audioInput.close();
            audioInput = null;
        }
    }

    /**
     * The callback must supply a config with a non-empty key and region. Otherwise an error
     * response with code -1 is delivered and nothing is built.
     */
    public void startPron(final String referenceText, final String language, final STTCallBack callBack) {
        TransAzureConfig transAzureConfig = callBack.onRenewToken();
        if (transAzureConfig == null || TextUtils.isEmpty(transAzureConfig.getKey()) || TextUtils.isEmpty(transAzureConfig.getRegion())) {
            Logger.INSTANCE.e(TAG, "assess init error: azure config is null !!!");
            TranslateResponse response = new TranslateResponse();
            response.setCode(-1);
            response.setType(6);
            response.setTargetLang(language);
            response.setErrorMessage("init azure failed key is null || region is null");
            doCallback(callBack, response);
            return;
        }
        // Closes the previous push stream before the field is replaced by a new one.
        stop();

        // The key is passed to the SDK as an authorization token.
        speechConfig = SpeechConfig.fromAuthorizationToken(transAzureConfig.getKey(), transAzureConfig.getRegion());
        // Both the initial and the end silence timeouts are 15000 ms, so up to 15 seconds of
        // silence is tolerated before and after speech.
        speechConfig.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, "15000");
        speechConfig.setProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, "15000");
        speechConfig.setSpeechRecognitionLanguage(language);
        speechConfig.requestWordLevelTimestamps();
        speechConfig.setOutputFormat(OutputFormat.Detailed);
        speechConfig.setProfanity(ProfanityOption.Raw);

        // 16000 Hz, 16-bit, one channel PCM. The bytes given to assess must use this format.
        pushStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000L, (short) 16, (short) 1));
        audioInput = AudioConfig.fromStreamInput(pushStream);
        recognizer = new SpeechRecognizer(speechConfig, audioInput);
        // Used only by the canceled listener to report elapsed wall-clock seconds.
        final long startTime = System.currentTimeMillis();
        recognizer.recognized.addEventListener((sender, e) -> {
            Logger.INSTANCE.i(TAG, "assess: " + e.getResult().getReason().toString());
            String resultJson = e.getResult().getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult);
            if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                Logger.INSTANCE.d(TAG, "RECOGNIZED: Text=" + e.getResult().getText());
                PronunciationAssessmentResult pronunciationAssessmentResult = PronunciationAssessmentResult.fromResult(e.getResult());
                Logger.INSTANCE.d(TAG, String.format("    Accuracy score: %f, Pronunciation score: %f, Completeness score : %f, FluencyScore: %f",
                        pronunciationAssessmentResult.getAccuracyScore(), pronunciationAssessmentResult.getPronunciationScore(), pronunciationAssessmentResult.getCompletenessScore(), pronunciationAssessmentResult.getFluencyScore()));
                Logger.INSTANCE.d(TAG, "resultJson: " + resultJson);
                AssessmentResult assessmentResult = new GsonBuilder().create().fromJson(resultJson, new TypeToken<AssessmentResult>() {
                }.getType());
                TranslateResponse response = new TranslateResponse();
                response.setType(6);
                response.setTargetLang(language);
                // If all four scores are 0, the response gets code 5 and carries no assessment,
                // duration or JSON.
                if (pronunciationAssessmentResult.getAccuracyScore() == 0 && pronunciationAssessmentResult.getPronunciationScore() == 0 && pronunciationAssessmentResult.getCompletenessScore() == 0 && pronunciationAssessmentResult.getFluencyScore() == 0) {
                    response.setCode(5);
                } else {
                    // duration is in 100-nanosecond ticks
                    response.setAssessmentTime(e.getResult().getDuration().doubleValue() / 10000000);
                    response.setAssessment(assessmentResult);
                    response.setAssessmentStr(resultJson);
                }
                doCallback(callBack, response);
            } else if (e.getResult().getReason() == ResultReason.NoMatch) {
                NoMatchDetails noMatchDetails = NoMatchDetails.fromResult(e.getResult());
                Logger.INSTANCE.d(TAG, "assess: " + noMatchDetails);
                TranslateResponse response = new TranslateResponse();
                // The code is the SDK's numeric value for the no-match reason.
                response.setCode(noMatchDetails.getReason().getValue());
                response.setType(6);
                response.setTargetLang(language);
                response.setErrorMessage("NoMatch." + noMatchDetails.getReason());
                doCallback(callBack, response);
            } else {
                TranslateResponse response = new TranslateResponse();
                response.setCode(-1);
                response.setType(6);
                response.setTargetLang(language);
                response.setErrorMessage(e.getResult().getReason().toString());
                doCallback(callBack, response);
            }
        });
        // The code is the cancellation reason's numeric value. The time is measured from
        // startPron, so 3250 ms elapsed gives 3.25 seconds.
        recognizer.canceled.addEventListener((s, e) -> {
            Logger.INSTANCE.w(TAG, "CANCELED: Reason=" + e.getReason() + "," + e.getErrorDetails());
            CancellationDetails cancellationDetails = CancellationDetails.fromResult(e.getResult());
            TranslateResponse response = new TranslateResponse();
            response.setCode(cancellationDetails.getReason().getValue());
            response.setType(6);
            response.setTargetLang(language);
            response.setErrorMessage("cancel" + cancellationDetails.getErrorDetails());
            response.setAssessmentTime(((double) (System.currentTimeMillis() - startTime)) / 1000);
            doCallback(callBack, response);
        });

        recognizer.sessionStarted.addEventListener((s, e) -> {
            Logger.INSTANCE.d(TAG, "\n    Session started event.");
        });

        // Closes the recognizer, the config and the audio input. The push stream is left for stop
        // or the next startPron.
        recognizer.sessionStopped.addEventListener((s, e) -> {
            Logger.INSTANCE.d(TAG, "\n    Session stopped event.");
            stopRecognizer();
            release();
        });
        // Assessment parameters use HundredMark grading, the Comprehensive dimension and miscue
        // detection. The language check ignores case: en-US adds the IPA phoneme alphabet and
        // ja-JP adds a ScenarioId.
        JSONObject params = new JSONObject();
        try {
            params.put("ReferenceText", referenceText);
            params.put("GradingSystem", "HundredMark");
            params.put("Dimension", "Comprehensive");
            params.put("EnableMiscue", true);
            if (language.equalsIgnoreCase("en-US")) {
                params.put("PhonemeAlphabet", "IPA");
            } else if (language.equalsIgnoreCase("ja-JP")) {
                params.put("ScenarioId", "YOUR_SCENARIO_ID");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PronunciationAssessmentConfig pronunciationConfig = PronunciationAssessmentConfig.fromJson(params.toString());
        pronunciationConfig.enableProsodyAssessment(); //check prosody
        // Must be applied before recognition starts so that the results carry assessment scores.
        pronunciationConfig.applyTo(recognizer);
        Logger.INSTANCE.d(TAG, "pronunciationConfig: " + pronunciationConfig.toJson());
        try {
            // Starts recognition
            recognizer.recognizeOnceAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the push stream ends the audio input for the recognizer. If it is already null,
     * nothing happens.
     */
    public void stop() {
        if (pushStream != null) {
            pushStream.close();
            pushStream = null;
        }
    }

    /**
     * Stops and closes the recognizer, then drops the reference.
     */
    public void stopRecognizer() {
        // The stop future is not awaited. Any exception is printed, and the recognizer is closed
        // and nulled anyway.
        if (recognizer != null) {
            try{
                recognizer.stopContinuousRecognitionAsync();
            }catch (Exception e){
                e.printStackTrace();
            }
            recognizer.close();
            recognizer = null;
        }
    }
}
