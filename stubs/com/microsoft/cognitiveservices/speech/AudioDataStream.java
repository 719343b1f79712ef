// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

import java.io.FileOutputStream;
import java.io.IOException;

public final class AudioDataStream {
    private final SpeechSynthesisResult result;

    private AudioDataStream(SpeechSynthesisResult result) {
        this.result = result;
    }

    public static AudioDataStream fromResult(SpeechSynthesisResult result) {
        return new AudioDataStream(result);
    }

    /**
     * Gives only AllData or Canceled; the SDK can also report NoData and PartialData.
     */
    public StreamStatus getStatus() {
        return result.getReason() == ResultReason.SynthesizingAudioCompleted ? StreamStatus.AllData : StreamStatus.Canceled;
    }

    public void saveToWavFile(String fileName) {
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(result.getAudioData());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void close() {
    }
}
