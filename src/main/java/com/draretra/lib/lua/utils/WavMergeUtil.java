/*
 * Produces WAV data in two ways. mergeWav passes the input paths and a temporary file in tempDir
 * to AudioDecoder.decode, and only when that returns true passes the temporary file and outWave to
 * AudioEncoder.encode. pcmToWav prefixes raw PCM bytes with a 44-byte header from
 * generateWavFileHeader. The header always declares 16-bit PCM, so the channel count and sample
 * rate given must describe the PCM bytes actually supplied.
 */
package com.draretra.lib.lua.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class WavMergeUtil {

    /**
     * Merges multiple WAV files into one
     *
     * @param waves   - WAV files, that you want to merge
     * @param outWave - output file
     */
    public static boolean mergeWav(List<String> waves, File outWave, String tempDir) {
        // An empty list returns false without creating any decoder or touching tempDir.
        if (waves.size() > 0) {
            File tempFile = new File(tempDir, "temp_output.wav");
            AudioDecoder decoder = new AudioDecoder();
            try {
                boolean result = decoder.decode(waves, tempFile);
                if (result) {
                    AudioEncoder encoder = new AudioEncoder();
                    return encoder.encode(tempFile, outWave);
                } else {
                    return false;
                }
            } catch (IOException e) {
                // An IOException from either step is printed and the method falls through to
                // return false.
                e.printStackTrace();
            }
        }
        return false;
    }

    private static byte[] generateWavFileHeader(long pcmDataSize, long longSampleRate, int channels) {
        // The RIFF size counts everything after the first 8 bytes, i.e. the other 36 header bytes
        // plus the data, e.g. 1000 data bytes give 1036.
        long totalDataLen = pcmDataSize + 36;
        // Bytes per second at 2 bytes per sample per channel, e.g. 44100 Hz stereo gives 44100 * 2
        // * 2 = 176400.
        long byteRate = longSampleRate * 2 * channels;
        byte[] header = new byte[44];
        // RIFF chunk descriptor
        header[0] = 'R';  // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // Total size
        header[4] = (byte) (totalDataLen & 0xff);
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        // Format: WAVE
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        // FMT sub-chunk
        header[12] = 'f'; // 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        // Subchunk1 size (16 for PCM)
        header[16] = 16;
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        // Audio format (1 = PCM)
        header[20] = 1;
        header[21] = 0;
        // Number of channels
        header[22] = (byte) channels;
        header[23] = 0;
        // Sample rate
        header[24] = (byte) (longSampleRate & 0xff);
        header[25] = (byte) ((longSampleRate >> 8) & 0xff);
        header[26] = (byte) ((longSampleRate >> 16) & 0xff);
        header[27] = (byte) ((longSampleRate >> 24) & 0xff);
        // Byte rate
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // Block align (channels * bitsPerSample / 8)
        header[32] = (byte) (2 * channels);
        header[33] = 0;
        // Bits per sample (16 for PCM)
        header[34] = 16;
        header[35] = 0;
        // Data sub-chunk
        header[36] = 'd'; // 'data'
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // Data size
        header[40] = (byte) (pcmDataSize & 0xff);
        header[41] = (byte) ((pcmDataSize >> 8) & 0xff);
        header[42] = (byte) ((pcmDataSize >> 16) & 0xff);
        header[43] = (byte) ((pcmDataSize >> 24) & 0xff);

        return header;
    }
    public static byte[] pcmToWav(byte[] pcmDataByte,int channels,int sampleRate){
        ByteArrayOutputStream baos = null;
        byte[] outPutByte = null;
        try {
            baos = new ByteArrayOutputStream();
            // pcmDataByte must be non-null; its length becomes both the data size field and part
            // of the RIFF size.
            baos.write(generateWavFileHeader(pcmDataByte.length,sampleRate,channels));
            baos.write(pcmDataByte);
            outPutByte = baos.toByteArray();
        } catch (IOException e) {
            // On IOException the method returns null.
            Log.e("WavMergeUtil","pcmToWav",e);
        }finally {
            if (baos!=null){
                try {
                    baos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return outPutByte;
    }
}
