/*
 * Reads the whole file into memory and decodes each AAC frame through write(), which records the
 * audio format and appends PCM. Files that start with an ADTS sync word are split frame by frame.
 * Any other file is demuxed as MP4, and the packets of its first audio track are decoded.
 */
package com.draretra.lib.lua.utils

import org.jcodec.codecs.aac.ADTSParser
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import org.jcodec.codecs.aac.AACDecoder as JcodecAacDecoder
import org.jcodec.common.model.AudioBuffer

/**
 * Decodes an AAC recording (ADTS `.aac` or MP4/`.m4a`) to 16-bit little-endian PCM; channel and
 * sampleRate describe the last decoded file.
 */
class AACDecoder {
    /**
     * Set by each decoded frame. They keep their last values, or these defaults, when a file
     * yields no frames.
     */
    var channel: Int = 1
        private set
    var sampleRate: Int = 16000
        private set

    @Throws(IOException::class)
    fun decode(file: File): ByteArray {
        val data = NIOUtils.fetchFromFile(file)
        val out = ByteArrayOutputStream()
        // ADTS sync means twelve one-bits: first byte 0xFF and the top nibble of the second byte
        // set, so 0xFF 0xF1 takes this branch.
        if (data.remaining() >= 2 && data.get(0).toInt() and 0xFF == 0xFF && data.get(1).toInt() and 0xF0 == 0xF0) {
            val decoder = JcodecAacDecoder(data.duplicate())
            // An ADTS header needs at least 7 bytes.
            while (data.remaining() > 7) {
                val header = ADTSParser.read(data.duplicate()) ?: break
                // header.size is the whole frame length. A frame of 371 bytes at position 0 is
                // decoded from [0, 371), and the next one starts at 371; a frame running past the
                // end stops the loop.
                if (header.size <= 0 || header.size > data.remaining()) break
                val frame = data.duplicate()
                frame.limit(data.position() + header.size)
                write(decoder.decodeFrame(frame, null), out)
                data.position(data.position() + header.size)
            }
        } else {
            NIOUtils.readableChannel(file).use { channel ->
                val track = MP4Demuxer.createMP4Demuxer(channel).audioTracks.firstOrNull()
                    ?: throw IOException("no audio track in ${file.name}")
                // The track's codec private data configures the decoder, so no per-frame header is
                // needed.
                val decoder = JcodecAacDecoder(track.meta.codecPrivate)
                while (true) {
                    val packet = track.nextFrame() ?: break
                    write(decoder.decodeFrame(packet.getData(), null), out)
                }
            }
        }
        return out.toByteArray()
    }

    private fun write(buffer: AudioBuffer, out: ByteArrayOutputStream) {
        channel = buffer.format.channels
        sampleRate = buffer.format.sampleRate
        val pcm: ByteBuffer = buffer.data
        val bytes = ByteArray(pcm.remaining())
        pcm.get(bytes)
        if (buffer.format.isBigEndian) {
            // Swaps each byte pair to little-endian: 0x12 0x34 becomes 0x34 0x12. An odd last byte
            // stays as it is.
            for (i in 0 until bytes.size - 1 step 2) {
                val b = bytes[i]
                bytes[i] = bytes[i + 1]
                bytes[i + 1] = b
            }
        }
        out.write(bytes)
    }
}
