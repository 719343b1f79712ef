/*
 * Captures 16 kHz, 16-bit mono PCM from the device microphone and feeds it to the Speech SDK as a
 * pull audio stream, keeping a copy of every byte it hands over. Recording starts when the object
 * is built. Each read() both forwards and stores frames. close() stops the recorder once and fixes
 * the elapsed time, and toAudioData() returns the stored PCM afterwards.
 */
package com.draretra.lib.lua.azure.assessment

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

class MicrophoneStream : PullAudioInputStreamCallback() {
    companion object {
        /**
         * At 16-bit mono this rate gives 32,000 bytes of PCM per second of audio.
         */
        const val SAMPLE_RATE = 16000
    }

    private var recorder: AudioRecord? = null
    private var startRecordTS = 0L
    private var recordingTime = 0L
    /**
     * Starts true, and getAndSet flips it atomically, so only the first read() call fires
     * firstFrameCallback.
     */
    private val firstFrameState = AtomicBoolean(true)
    var firstFrameCallback: (() -> Unit)? = null

    private var recordOutputStream: ByteArrayOutputStream? = null

    /**
     * Makes close() run its stop and release once, even with several callers, and makes read()
     * report end of stream after that.
     */
    private val isClosed = AtomicBoolean(false)

    init {
        initMic()
    }

    @SuppressLint("MissingPermission")
    private fun initMic() {
        recordOutputStream = ByteArrayOutputStream()

        val audioFormat = AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()

        recorder = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(audioFormat)
            .build()

        recorder?.startRecording()
        // The start time is taken at construction, so obtainRecordTime measures from construction
        // to close, not from the first read.
        startRecordTS = System.currentTimeMillis()
    }

    override fun close() {
        if (!isClosed.compareAndSet(false, true)) {
            return
        }

        // recordingTime is set only here, so obtainRecordTime returns 0 until close() has run.
        recordingTime = System.currentTimeMillis() - startRecordTS
        recorder?.let {
            try {
                // stop() is called only while recording, and any exception it throws is ignored so
                // that release() in finally still runs.
                if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    it.stop()
                }
            } catch (_: Exception) {
            } finally {
                it.release()
            }
        }
        recorder = null
    }

    fun obtainRecordTime(): Long {
        return recordingTime
    }

    override fun read(bytes: ByteArray): Int {
        val rec = recorder ?: return 0
        // Returning 0 tells the SDK the stream has ended, which lets a pending recognition finish
        // once the stream is closed.
        if (isClosed.get()) {
            return 0
        }

        if (firstFrameState.getAndSet(false)) {
            firstFrameCallback?.invoke()
        }
        
        val ret = rec.read(bytes, 0, bytes.size)
        if (ret > 0) {
            // Only the bytes actually read are stored, and a zero or negative return from
            // AudioRecord reaches the SDK as 0.
            recordOutputStream?.write(bytes, 0, ret)
            return ret
        }

        return 0
    }

    fun toAudioData(): ByteArray? {
        val baos = recordOutputStream ?: return null
        val bytes = baos.toByteArray()
        baos.flush()
        baos.close()
        return bytes
    }
}
