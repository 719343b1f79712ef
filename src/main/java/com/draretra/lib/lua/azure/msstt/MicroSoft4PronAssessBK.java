/*
 * Assesses pronunciation of a whole input stream in one call through the Azure Speech SDK. assess
 * resolves credentials from the callback or TranslateControl and builds its own config, push
 * stream and recognizer as locals. It starts continuous or single recognition depending on the
 * callback's long mode, then copies all input into the push stream and closes it. Every listener
 * fills the same per-call TranslateResponse and hands it to onComplete, so one call can report
 * several times. The session-stopped listener closes that call's SDK objects.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.core.StsData;
import com.draretra.lib.lua.entity.AssessmentResult;
import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.CancellationDetails;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.NoMatchDetails;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentConfig;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentResult;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class MicroSoft4PronAssessBK {

    private static final String TAG = "MicroSoft4PronAssessBK";

    private static MicroSoft4PronAssessBK INSTANCE = null;

    /**
     * Lazily creates one shared instance on the first call and returns it afterwards.
     */
    public static MicroSoft4PronAssessBK getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MicroSoft4PronAssessBK();
        }
        return INSTANCE;
    }

    /**
     * Closes the three SDK objects of one assess call, so calls running at once keep their own.
     */
    private void release(SpeechConfig speechConfig, AudioConfig audioInput, SpeechRecognizer recognizer) {
        if (speechConfig != null) {
            speechConfig.close();
        }
        if (audioInput != null) {
            audioInput.close();
        }
        if (recognizer != null) {
            recognizer.close();
        }
    }

    /**
     * Blocks the calling thread while it reads inputStream to its end. Any exception during setup
     * or writing is reported once as code 5 with the exception message.
     */
    public void assess(final String referenceText, String language, final InputStream inputStream, final STTCallBack callBack) {
        final TranslateResponse response = new TranslateResponse();
        try {
            // Type and language are set first, so every response from this call carries them,
            // error responses included.
            response.setType(6);
            response.setTargetLang(language);
            TransAzureConfig transAzureConfig = callBack.onRenewToken();
            // Falls back to the STS endpoint only when the callback supplies no config; its token
            // and region are copied into a new config.
            if (transAzureConfig == null) {
                StsData stsToken = TranslateControl.INSTANCE.obtainAzureEndPoint();
                if (stsToken != null) {
                    transAzureConfig = new TransAzureConfig();
                    transAzureConfig.setToken(stsToken.getToken());
                    transAzureConfig.setRegion(stsToken.getRegion());
                }
            }
            // This error response sets no code, unlike the catch below, which sets 5.
            if (null == transAzureConfig || TextUtils.isEmpty(transAzureConfig.getToken()) || TextUtils.isEmpty(transAzureConfig.getRegion())) {
                Logger.INSTANCE.e(TAG, "assess init error: azure config is null !!!");
                response.setErrorMessage("init azure failed key is null || region is null");
                callBack.onComplete(response);
                return;
            }
            // Ends recognition after 3000 ms of trailing silence, a shorter limit than the other
            // assessor uses.
            final SpeechConfig speechConfig = SpeechConfig.fromAuthorizationToken(transAzureConfig.getToken(), transAzureConfig.getRegion());
            speechConfig.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, "3000");
            speechConfig.setSpeechRecognitionLanguage(language);

            // Created without an explicit format, so the SDK's default input format applies to the
            // written bytes.
            PushAudioInputStream pushStream = AudioInputStream.createPushStream();
            final AudioConfig audioInput = AudioConfig.fromStreamInput(pushStream);
            final SpeechRecognizer recognizer = new SpeechRecognizer(speechConfig, audioInput);
            final long startTime = System.currentTimeMillis();
            // Captures this call's response, callback and startTime.
            recognizer.recognized.addEventListener(new SafeEventHandler<SpeechRecognitionEventArgs>() {
                @Override
                public void onHandlerEvent(Object o, SpeechRecognitionEventArgs e) {
                    Logger.INSTANCE.i(TAG, "assess: " + e.getResult().getReason().toString());
                    // In long mode each utterance is reported alone, without an earlier one's fields.
                    response.setCode(0);
                    response.setErrorMessage(null);
                    response.setAssessment(null);
                    response.setAssessmentStr(null);
                    String resultJson = e.getResult().getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult);
                    if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                        Logger.INSTANCE.d(TAG, "RECOGNIZED: Text=" + e.getResult().getText());
                        PronunciationAssessmentResult pronunciationAssessmentResult = PronunciationAssessmentResult.fromResult(e.getResult());
                        Logger.INSTANCE.d(TAG, String.format("    Accuracy score: %f, Pronunciation score: %f, Completeness score : %f, FluencyScore: %f",
                                pronunciationAssessmentResult.getAccuracyScore(), pronunciationAssessmentResult.getPronunciationScore(), pronunciationAssessmentResult.getCompletenessScore(), pronunciationAssessmentResult.getFluencyScore()));
                        Logger.INSTANCE.d(TAG, "resultJson: " + resultJson);
                        AssessmentResult assessmentResult = new GsonBuilder().create().fromJson(resultJson, new TypeToken<AssessmentResult>() {
                        }.getType());
                        // If all four scores are 0, the code is 5 and no assessment is attached.
                        if (pronunciationAssessmentResult.getAccuracyScore() == 0 && pronunciationAssessmentResult.getPronunciationScore() == 0 && pronunciationAssessmentResult.getCompletenessScore() == 0 && pronunciationAssessmentResult.getFluencyScore() == 0) {
                            response.setCode(5);
                        } else {
                            response.setAssessment(assessmentResult);
                            response.setAssessmentStr(resultJson);
                        }
                    } else if (e.getResult().getReason() == ResultReason.NoMatch) {
                        NoMatchDetails noMatchDetails = NoMatchDetails.fromResult(e.getResult());
                        Logger.INSTANCE.d(TAG, "assess: " + noMatchDetails);
                        response.setErrorMessage("NoMatch." + noMatchDetails.getReason());
                    } else {
                        response.setErrorMessage(e.getResult().getReason().toString());
                    }
                    // Wall-clock time since the recognizer was built. For example, 4200 ms becomes
                    // 4.2 seconds.
                    long endTime = System.currentTimeMillis();
                    response.setAssessmentTime(((double) (endTime - startTime)) / 1000);
                    // In long mode recognized can fire once per utterance. Each firing calls
                    // onComplete with the same response object, cleared of earlier results above.
                    callBack.onComplete(response);
                }

                @Override
                public void onError(Exception e) {
                    response.setCode(5);
                    response.setErrorMessage(e.getMessage());
                    callBack.onComplete(response);
                }
            });
            // EndOfStream is skipped because closing the push stream below ends the audio
            // normally. For other reasons, the code keeps whatever an earlier event set.
            recognizer.canceled.addEventListener((s, e) -> {
                Logger.INSTANCE.w(TAG, "CANCELED: Reason=" + e.getReason());
                if (e.getReason() == CancellationReason.EndOfStream) {
                    return;
                }
                response.setErrorMessage("cancel" + CancellationDetails.fromResult(e.getResult()).getErrorDetails());
                long endTime = System.currentTimeMillis();
                response.setAssessmentTime(((double) (endTime - startTime)) / 1000);
                callBack.onComplete(response);
            });

            recognizer.sessionStarted.addEventListener((s, e) -> {
                Logger.INSTANCE.d(TAG, "\n    Session started event.");
            });

            // Releases only the objects captured from this call, so another call's objects are
            // untouched.
            recognizer.sessionStopped.addEventListener((s, e) -> {
                Logger.INSTANCE.d(TAG, "\n    Session stopped event.");
                release(speechConfig, audioInput, recognizer);
            });
            // Unlike the other assessor, ScenarioId is added for every language, and miscue and
            // prosody are not set. A put failure reaches the outer catch as code 5.
            JSONObject params = new JSONObject();
            params.put("ReferenceText", referenceText);
            params.put("GradingSystem", "HundredMark");
            params.put("Dimension", "Comprehensive");
            params.put("ScenarioId", "YOUR_SCENARIO_ID");
            if (language.equalsIgnoreCase("en-US"))
                params.put("PhonemeAlphabet", "IPA");
            PronunciationAssessmentConfig pronunciationConfig = PronunciationAssessmentConfig.fromJson(params.toString());

            pronunciationConfig.applyTo(recognizer);
            Logger.INSTANCE.d(TAG, "pronunciationConfig: " + pronunciationConfig.toJson());
            // Recognition is started before any audio is written, so the recognizer consumes bytes
            // as they arrive. The returned future is ignored.
            if (callBack.getLongMode()) {
                recognizer.startContinuousRecognitionAsync();
            } else {
                recognizer.recognizeOnceAsync();
            }
            // Same chunked copy as the other assessor: a short final read is trimmed to len bytes.
            // IOException is only logged.
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    if (len == buffer.length) {
                        pushStream.write(buffer);
                    } else {
                        pushStream.write(Arrays.copyOfRange(buffer, 0, len));
                    }
                }
                inputStream.close();
            } catch (IOException e) {
                Logger.INSTANCE.e(TAG, e.getMessage());
            }
            // Closed even after a read error. This marks end of audio, which leads to the ignored
            // EndOfStream cancel and then to session stop and release.
            pushStream.close();

        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "assess error: " + e.getMessage());
            response.setCode(5);
            response.setErrorMessage(e.getMessage());
            callBack.onComplete(response);
        }
    }

    private void findKey(Function1<TransAzureConfig, Unit> function) {
    }
}
