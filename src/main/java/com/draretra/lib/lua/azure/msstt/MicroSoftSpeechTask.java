/*
 * Converts one complete audio clip to text synchronously with Azure Speech dictation and returns a
 * single type-5 TranslateResponse. stsToken supplies the token and region and setParam supplies
 * the PCM format, while the language and voiceStream fields are inherited. speechToText blocks the
 * calling thread on a CountDownLatch. Meanwhile, listeners on SDK threads write into one shared
 * response and release the latch when recognition ends. The finally block stops and closes the
 * recognizer and its configs on every return path.
 */
package com.draretra.lib.lua.azure.msstt;

import okio.Okio;

import android.text.TextUtils;

import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.speech.ISTask;
import com.draretra.lib.lua.speech.IStsCallback;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class MicroSoftSpeechTask extends ISTask {
    private static final String TAG = "MicroSoftSpeechTask";
    private int channel;
    /**
     * Recreated on each speechToText call; the listeners count down whichever latch the field
     * holds.
     */
    private CountDownLatch downLatch;
    private String region;
    private int sampleRate;
    private String token;


    public MicroSoftSpeechTask(String queryCode, InputStream voiceStream) {
        super(queryCode, voiceStream);
    }

    @Override
    public TranslateResponse request() {
        return speechToText();
    }

    @Override
    public void setFile(File file) {
    }

    /**
     * Call this before request, because channel and sampleRate otherwise stay 0 and flow straight
     * into the PCM format.
     */
    @Override
    public void setParam(int channel, int sampleRate) {
        this.channel = channel;
        this.sampleRate = sampleRate;
    }

    public TranslateResponse speechToText() {
        // A missing language yields null instead of an error response, so callers must handle
        // null.
        if (TextUtils.isEmpty(language))
            return null;

        Logger.INSTANCE.i(TAG, "speechToText begin init..." + language + "  channel:" + channel + "  sampleRate:" + sampleRate);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(region)) {
            Logger.INSTANCE.e(TAG, "speechToText MSSTTManager init error: azure config is null !!!");
            TranslateResponse response = new TranslateResponse();
            // This early return leaves the response type unset, unlike the type-5 responses below.
            response.setCode(-4);
            response.setErrorMessage("token or region can not be null");
            return response;
        }
        // One id per call, shared by every segment appended to the same response.
        String resultId = UUID.randomUUID().toString();
        TranslateResponse response = new TranslateResponse();
        response.setType(5);
        // Sample rate and channel count come from setParam, while the bit depth is fixed at 16.
        PushAudioInputStream pushAudioInputStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(sampleRate, (short) 16, (short) channel));
        try {
            // The whole stream is buffered first, and a read or write failure is only logged.
            byte[] originalBuffer = Okio.buffer(Okio.source(voiceStream)).readByteArray();
            pushAudioInputStream.write(originalBuffer);
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "write data occurred error: " + e.getMessage());
        }
        //从数据流中读取音频。
        AudioConfig audioInput = AudioConfig.fromStreamInput(pushAudioInputStream);
        SpeechConfig speechConfig = SpeechConfig.fromAuthorizationToken(token, region);
        speechConfig.setSpeechRecognitionLanguage(language);
        // Dictation mode is turned on for the recognizer.
        speechConfig.enableDictation();
        SpeechRecognizer recognizer = new SpeechRecognizer(speechConfig, audioInput);
        try {
            // Only non-speech reasons other than NoMatch, or any cancel release the latch.
            // RecognizedSpeech just appends, so several segments join into one text under a single
            // resultId.
            downLatch = new CountDownLatch(1);
            recognizer.recognized.addEventListener((o, speechRecognitionEventArgs) -> {
                Logger.INSTANCE.i(TAG, "speechRecognitionEventArgs reason:" + speechRecognitionEventArgs.getResult().getReason().name());
                if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.RecognizedSpeech) {
                    String result = speechRecognitionEventArgs.getResult().getText();
                    Logger.INSTANCE.i(TAG, "recognized Final result received: text = " + result + "  resultId = " + resultId);
                    response.setResultId(resultId);
                    // Segments accumulate in arrival order. Setting code 0 also overrides a -1
                    // left by an earlier NoMatch segment.
                    response.append(result);
                    response.setCode(0);
                    response.setErrorMessage(null);
                } else if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.NoMatch) {
                    // A NoMatch segment (such as silence) leaves recognition running, and fails
                    // the task only while no segment has been recognised.
                    if (TextUtils.isEmpty(response.getResult())) {
                        response.setCode(-1);
                        response.setErrorMessage("Speech could not be recognized. no match ");
                    }
                } else {
                    response.setCode(-1);
                    response.setErrorMessage(speechRecognitionEventArgs.getResult().getReason().name());
                    downLatch.countDown();
                }

            });

            recognizer.canceled.addEventListener((o, speechRecognitionEventArgs) -> {
                Logger.INSTANCE.i(TAG, "speechRecognitionEventArgs reason cancel:" + speechRecognitionEventArgs.getReason().name());
                // EndOfStream is the normal end once the pushed audio runs out, so it keeps the
                // code the segments set. Any other reason forces -1 even if text was already
                // collected.
                if (speechRecognitionEventArgs.getReason() != CancellationReason.EndOfStream) {
                    response.setCode(-1);
                    response.setErrorMessage(speechRecognitionEventArgs.getReason().name());
                }
                downLatch.countDown();
            });

            recognizer.startContinuousRecognitionAsync().get();
            // Closing the push stream ends the audio, and the EndOfStream cancel that follows is
            // what normally releases the latch.
            pushAudioInputStream.close();
            // Waits with no timeout until a canceled event, or a recognized event that is neither
            // speech nor NoMatch, arrives.
            downLatch.await();

            return response;
        } catch (ExecutionException | InterruptedException e) {
            Logger.INSTANCE.e(TAG, "speechToText error: " + e.getMessage());
            // Code -3 covers both a failed start and an interrupted wait.
            response.setCode(-3);
            response.setErrorMessage("result is null.may be network error.");
            return response;
        } finally {
            // Runs on every return path, including the error one. The stop call is not awaited
            // before the objects are closed.
            recognizer.stopContinuousRecognitionAsync();
            recognizer.close();
            speechConfig.close();
            audioInput.close();
        }
    }


    @Override
    public void stsToken(IStsCallback callback) {
        if (null != callback) {
            JSONObject jsonObject = callback.onStsGot();
            if (jsonObject != null) {
                token = jsonObject.optString("token");
                region = jsonObject.optString("region");
            }
        }
    }
}
