/*
 * Supplies live microphone audio to the speech SDK, which pulls bytes by calling read. Each read
 * takes data from an AudioRecord built for 16 kHz mono 16-bit PCM and copies the bytes it got into
 * the optional output stream. The recorder is built in init, with echo cancelling turned on where
 * the device offers it. It starts at once unless autoStart is false, in which case startRecording
 * must be called first. close releases the recorder, then flushes and closes output.
 */
package com.draretra.flutter.ht_translation

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import com.draretra.lib.lua.utils.Logger
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback
import java.io.OutputStream

class MicrophoneStream(
    private val output: OutputStream? = null,
    private val autoStart: Boolean = true
) :
    PullAudioInputStreamCallback() {
    private var recorder: AudioRecord? = null
    private var format = AudioStreamFormat.getWaveFormatPCM(
        16000,
        16.toShort(),
        1.toShort()
    )

    companion object {
        const val TAG = "MicrophoneStream"
    }

    init {
        initMic()
    }

    /**
     * Failures from the recorder, such as starting one that did not initialize, are logged rather
     * than thrown to the caller.
     */
    fun startRecording() {
        try {
            recorder?.startRecording()
        } catch (ex: Exception) {
            Logger.e(TAG, "start error: $ex")
        }
    }

    /**
     * Stopping only pauses capture; the recorder is kept, so startRecording can resume it until
     * close is called.
     */
    fun stopRecording() {
        try {
            recorder?.stop()
        } catch (ex: Exception) {
            Logger.e(TAG, "stop error: $ex")
        }
    }

    /**
     * After close, read returns 0 because the recorder is null. Synchronized with read, so the
     * recorder is not released while a read is using it.
     */
    @Synchronized
    override fun close() {
        recorder?.release()
        recorder = null
        output?.flush()
        output?.close()
    }

    fun initMic() {
        val descSrcBuilder = AudioFormat.Builder()
            .setSampleRate(16000)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
        recorder = AudioRecord.Builder().setAudioSource(
            MediaRecorder.AudioSource.VOICE_RECOGNITION
        )
            .setAudioFormat(descSrcBuilder.build())
            .build()
        // The canceller is created on the recorder's own audio session, so it only affects audio
        // that this recorder captures.
        if (AcousticEchoCanceler.isAvailable()) {
            val acousticEchoCanceler =
                AcousticEchoCanceler.create(recorder?.audioSessionId!!)
            acousticEchoCanceler.enabled = true
            Logger.i(TAG, "录音开启回音消除")
        }
        // With autoStart false the recorder is built but left stopped until startRecording is
        // called.
        if (autoStart) {
            recorder?.startRecording()
        }
    }

    /**
     * Returns the AudioRecord.read byte count; an error code (negative) is given as 0.
     */
    @Synchronized
    override fun read(bytes: ByteArray): Int {
        return if (recorder != null) {
            // Example: a 3200-byte buffer holds 1600 samples, which is 100 ms at 16 kHz with 2
            // bytes per sample; an error code from read becomes sz 0, and then nothing is written
            // to output.
            val sz = recorder!!.read(bytes, 0, bytes.size).coerceAtLeast(0)
            // Only the bytes actually read are copied, so output receives exactly the PCM bytes
            // returned to the SDK, in the same order.
            output?.write(bytes, 0, sz)
            sz
        } else
            0
    }
}
