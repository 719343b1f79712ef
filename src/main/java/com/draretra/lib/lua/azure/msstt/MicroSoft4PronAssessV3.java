/*
 * Runs one pronunciation and prosody assessment of a complete audio clip through the Azure Speech
 * SDK and reports the outcome through an STTCallBack. startPron gets a token and region, then
 * copies the whole input into a push stream declared as 16 kHz, 16-bit mono PCM. It then wires the
 * recognized, canceled and session listeners, applies an assessment config built from JSON, starts
 * continuous recognition and closes the push stream to end the audio. Results arrive on SDK event
 * threads, where each listener builds a type-6 TranslateResponse and hands it to doCallback. The
 * SDK objects sit in fields so the sessionStopped listener can close them later.
 */
package com.draretra.lib.lua.azure.msstt;

import okio.Okio;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.core.StsData;
import com.draretra.lib.lua.entity.AssessmentResult;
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
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>描述：</p>
 * 集成了Prosody assessment API
 */
public class MicroSoft4PronAssessV3 {
    private static final String TAG = "MicroSoft4PronAssessV3";
    private SpeechRecognizer recognizer;
    private SpeechConfig speechConfig;
    private AudioConfig audioInput;
    /**
     * Set by the first doCallback and never cleared, so one instance delivers at most one response
     * in its lifetime; later segments or a cancel after a delivered result are dropped.
     */
    private final AtomicBoolean hasCallback = new AtomicBoolean(false);

    /**
     * Returns as soon as recognition has started; the result comes later through callback,
     * normally on an SDK thread. refText is the text the speech is graded against, and language
     * must not be null because equalsIgnoreCase is called on it below.
     */
    public void startPron(String refText, String language, InputStream in, STTCallBack callback) {
        StsData data = TranslateControl.INSTANCE.obtainAzureEndPoint();
        // Without a token or region no SDK object is created, and the code -1 response is
        // delivered synchronously on the caller's thread.
        if (data == null || TextUtils.isEmpty(data.getToken()) || TextUtils.isEmpty(data.getRegion())) {
            Logger.INSTANCE.e(TAG, "assess init error: azure config is null !!!");
            TranslateResponse response = new TranslateResponse();
            response.setCode(-1);
            response.setType(6);
            response.setTargetLang(language);
            response.setErrorMessage("init azure failed key is null || region is null");
            doCallback(callback, response);
            return;
        }
        speechConfig = SpeechConfig.fromAuthorizationToken(data.getToken(), data.getRegion());
        speechConfig.setSpeechRecognitionLanguage(language);
        speechConfig.requestWordLevelTimestamps();
        speechConfig.setOutputFormat(OutputFormat.Detailed);
        speechConfig.setProfanity(ProfanityOption.Raw);

        // The bytes are taken as 16 kHz, 16-bit mono PCM whatever they really are, so audio at
        // another rate or channel count would be misread rather than rejected.
        PushAudioInputStream pushAudioInputStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000, (short) 16, (short) 1));
        try {
            // Reads the entire stream into memory. A read or write failure is only logged, and
            // recognition still proceeds with whatever was written.
            byte[] originalBuffer = Okio.buffer(Okio.source(in)).readByteArray();
            pushAudioInputStream.write(originalBuffer);
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "write data occurred error: " + e.getMessage());
        }
        audioInput = AudioConfig.fromStreamInput(pushAudioInputStream);

        recognizer = new SpeechRecognizer(speechConfig, audioInput);
        // Used only by the canceled listener to report the elapsed wall-clock time in seconds.
        long startTime = System.currentTimeMillis();
        recognizer.recognized.addEventListener((o, speechRecognitionEventArgs) -> {
            Logger.INSTANCE.i(TAG, "assess: " + speechRecognitionEventArgs.getResult().getReason().toString());
            String resultJson = speechRecognitionEventArgs.getResult().getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult);
            Logger.INSTANCE.d(TAG, "assess result: " + resultJson);
            if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.RecognizedSpeech) {
                Logger.INSTANCE.d(TAG, "RECOGNIZED: Text=" + speechRecognitionEventArgs.getResult().getText());
                PronunciationAssessmentResult pronunciationAssessmentResult = PronunciationAssessmentResult.fromResult(speechRecognitionEventArgs.getResult());

                Logger.INSTANCE.d(TAG, String.format("    Accuracy score: %f, Pronunciation score: %f, Completeness score : %f, FluencyScore: %f",
                        pronunciationAssessmentResult.getAccuracyScore(), pronunciationAssessmentResult.getPronunciationScore(),
                        pronunciationAssessmentResult.getCompletenessScore(), pronunciationAssessmentResult.getFluencyScore()));
                Logger.INSTANCE.d(TAG, "resultJson: " + resultJson);

                // All four scores being exactly zero is taken to mean nothing was assessed. The
                // response then carries code 5 and no assessment data.
                boolean noPron = pronunciationAssessmentResult.getAccuracyScore() == 0 && pronunciationAssessmentResult.getPronunciationScore() == 0 && pronunciationAssessmentResult.getCompletenessScore() == 0 && pronunciationAssessmentResult.getFluencyScore() == 0;
                // The detailed JSON is parsed even when noPron holds, but the parsed object is
                // attached only in the else branch.
                AssessmentResult result = new GsonBuilder().create().fromJson(resultJson, new TypeToken<AssessmentResult>() {
                }.getType());
                TranslateResponse response = new TranslateResponse();
                if (noPron) {
                    response.setCode(5);
                } else {
                    response.setAssessment(result);
                    response.setAssessmentStr(resultJson);
                }
                // duration is in 100-nanosecond ticks
                double assessTime = speechRecognitionEventArgs.getResult().getDuration().doubleValue() / 10000000.0;
                response.setAssessmentTime(assessTime);
                response.setTargetLang(language);
                response.setType(6);
                doCallback(callback, response);
            } else if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.NoMatch) {
                NoMatchDetails noMatchDetails = NoMatchDetails.fromResult(speechRecognitionEventArgs.getResult());
                Logger.INSTANCE.d(TAG, "assess: " + noMatchDetails);
                TranslateResponse response = new TranslateResponse();
                // The code is the SDK's numeric NoMatchReason value, so these codes share the
                // integer space with the fixed -1 and 5 used elsewhere.
                response.setCode(noMatchDetails.getReason().getValue());
                response.setType(6);
                response.setTargetLang(language);
                response.setErrorMessage("NoMatch." + noMatchDetails.getReason());
                doCallback(callback, response);
            } else {
                TranslateResponse response = new TranslateResponse();
                response.setCode(-1);
                response.setType(6);
                response.setTargetLang(language);
                response.setErrorMessage(speechRecognitionEventArgs.getResult().getReason().toString());
                doCallback(callback, response);
            }
        });
        // The code here is the numeric CancellationReason value. The elapsed time is wall-clock
        // time since setup, for example 3,200 ms giving 3.2. If a recognized response was already
        // delivered, doCallback drops this one.
        recognizer.canceled.addEventListener((o, speechRecognitionCanceledEventArgs) -> {
            Logger.INSTANCE.w(TAG, "CANCELED: Reason=" + speechRecognitionCanceledEventArgs.getReason() + "," + speechRecognitionCanceledEventArgs.getErrorDetails());
            CancellationDetails cancellationDetails = CancellationDetails.fromResult(speechRecognitionCanceledEventArgs.getResult());
            TranslateResponse response = new TranslateResponse();
            response.setCode(cancellationDetails.getReason().getValue());
            response.setType(6);
            response.setTargetLang(language);
            response.setErrorMessage("cancel" + cancellationDetails.getErrorDetails());
            response.setAssessmentTime(((double) (System.currentTimeMillis() - startTime)) / 1000.0);
            doCallback(callback, response);
        });
        recognizer.sessionStarted.addEventListener((o, sessionEventArgs) -> Logger.INSTANCE.d(TAG, "\n    Session started event."));
        // The session stops once the pushed audio has run out; then the SDK objects are released.
        recognizer.sessionStopped.addEventListener((o, sessionEventArgs) -> {
            // After this the fields still reference the closed objects.
            recognizer.stopContinuousRecognitionAsync();
            recognizer.close();
            speechConfig.close();
            audioInput.close();
        });
        // Requests hundred-point grading, the comprehensive dimension and miscue detection. The
        // language match ignores case: en-US adds IPA phonemes, ja-JP adds a fixed scenario id,
        // and any other language gets neither.
        JSONObject params = new JSONObject();
        try {
            params.put("ReferenceText", refText);
            params.put("GradingSystem", "HundredMark");
            params.put("Dimension", "Comprehensive");
            params.put("EnableMiscue", "True");
            if (language.equalsIgnoreCase("en-US")) {
                params.put("PhonemeAlphabet", "IPA");
            } else if (language.equalsIgnoreCase("ja-JP")) {
                params.put("ScenarioId", "6cb4c1a9-2e5b-42b2-83c2-9013b1074041");
            }
        } catch (JSONException e) {
            // A failed put is only logged, and the config is built from the keys added so far.
            Logger.INSTANCE.e(TAG, e);
        }
        PronunciationAssessmentConfig pronunciationConfig = PronunciationAssessmentConfig.fromJson(params.toString());
        // Prosody is enabled on top of the JSON settings, and the whole config is applied to the
        // recognizer before recognition is started below.
        pronunciationConfig.enableProsodyAssessment();
        pronunciationConfig.applyTo(recognizer);
        Logger.INSTANCE.i(TAG, "pronunciationConfig: " + pronunciationConfig.toJson());
        try {
            // get() waits only until recognition has started. Closing the push stream afterwards
            // marks the end of audio. The recognizer stays referenced by a field while events are
            // still pending, until sessionStopped releases it.
            recognizer.startContinuousRecognitionAsync().get();
            pushAudioInputStream.close();
            // The caller's stream is closed here, so it cannot be reused afterwards. A failure to
            // start is only logged, and no response is sent from this path.
            in.close();
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, e);
        }
    }

    /**
     * Both the caller's thread and SDK event threads call this. getAndSet checks and sets the flag
     * in one atomic step, so a racing recognized and canceled event cannot both reach the
     * callback; callback must not be null.
     */
    private void doCallback(STTCallBack callback, TranslateResponse response) {
        if (!hasCallback.getAndSet(true)) {
            callback.onComplete(response);
        }
    }
}
