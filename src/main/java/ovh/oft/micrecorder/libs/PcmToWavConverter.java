/*
 * Writes a 44-byte header sized from the PCM file's length, streams the samples unchanged after
 * it, and deletes the source only on success.
 */
package ovh.oft.micrecorder.libs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the raw PCM that WavRecorder records (44100 Hz, mono, 16-bit little-endian) into a WAV
 * file: a RIFF/WAVE header, then the samples.
 */
public class PcmToWavConverter {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;

    /**
     * Returns true when the WAV file was written; the PCM file is removed afterwards when
     * deletePcm is set.
     */
    public boolean convert(String pcmPath, String wavPath, boolean deletePcm) {
        File pcm = new File(pcmPath);
        // A missing source returns false before any output file is created.
        if (!pcm.isFile()) {
            return false;
        }
        // Both streams are closed by try-with-resources; on an IOException a partial WAV may
        // remain.
        try (InputStream in = new FileInputStream(pcm); OutputStream out = new FileOutputStream(wavPath)) {
            // The header uses the length read before copying, so the PCM must not grow during the
            // conversion.
            out.write(header(pcm.length()));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            new CrashLogger().logException(e);
            return false;
        }
        if (deletePcm) {
            pcm.delete();
        }
        return true;
    }

    private byte[] header(long dataLength) {
        // 44100 * 1 * 16 / 8 = 88200 bytes per second.
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] header = new byte[44];
        putText(header, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        putInt(header, 4, (int) (36 + dataLength));
        putText(header, 8, "WAVE");
        putText(header, 12, "fmt ");
        // Size of the fmt chunk, 16 for plain PCM.
        putInt(header, 16, 16);
        putShort(header, 20, 1); // PCM
        putShort(header, 22, CHANNELS);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, byteRate);
        // Block align: 2 bytes per mono 16-bit frame.
        putShort(header, 32, CHANNELS * BITS_PER_SAMPLE / 8);
        putShort(header, 34, BITS_PER_SAMPLE);
        putText(header, 36, "data");
        // The data chunk size is the PCM byte count.
        putInt(header, 40, (int) dataLength);
        return header;
    }

    private void putText(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    /**
     * Little-endian, so the low 16 bits come first.
     */
    private void putInt(byte[] target, int offset, int value) {
        putShort(target, offset, value);
        putShort(target, offset + 2, value >>> 16);
    }

    private void putShort(byte[] target, int offset, int value) {
        // 44100 is 0xAC44, written as 0x44 then 0xAC.
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >>> 8);
    }
}
