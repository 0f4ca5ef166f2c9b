/*
 * Stand-in for the device's microphone. It feeds every AudioRecord through Robolectric's
 * ShadowAudioRecord from a 16 kHz mono 16-bit WAV (header skipped) or raw PCM file, at the pace a
 * real microphone delivers it, then silence. Takes carry on where the last one stopped reading.
 */
package devices;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

public final class Microphone {
    /**
     * Reads are paced at 16 kHz mono 16-bit whatever rate and format the AudioRecord was built
     * with, whereas a real AudioRecord delivers data at its own configured rate.
     */
    private static final int BYTES_PER_SECOND = 16000 * 2;
    private static InputStream sound = new ByteArrayInputStream(new byte[0]);

    private Microphone() {}

    /** Hears the given file from now on; null hears silence. */
    public static void hear(String path) throws IOException {
        InputStream in = path == null ? new ByteArrayInputStream(new byte[0]) : new FileInputStream(path);
        // Any file starting with RIFF loses its first 44 bytes without its format fields being
        // read, so a WAV in another format plays as if it were 16 kHz mono 16-bit.
        byte[] head = in.readNBytes(44);
        if (!new String(head, 0, Math.min(4, head.length), "ISO-8859-1").equals("RIFF")) {
            in = new SequenceInputStream(new ByteArrayInputStream(head), in);
        }
        sound = in;
        ShadowAudioRecord.setSourceProvider(Microphone::source);
    }

    private static ShadowAudioRecord.AudioRecordSource source(AudioRecord record) {
        long[] startAndBytes = {0, 0};
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                if (startAndBytes[0] == 0) {
                    startAndBytes[0] = System.nanoTime();
                }
                int got;
                try {
                    got = Math.max(0, sound.readNBytes(data, offset, size));
                } catch (IOException e) {
                    got = 0;
                }
                Arrays.fill(data, offset + got, offset + size, (byte) 0);
                startAndBytes[1] += size;
                long due = startAndBytes[0] + startAndBytes[1] * 1_000_000_000L / BYTES_PER_SECOND;
                // A real read blocks until the sound has been heard; a stop ends the read with nothing.
                while (System.nanoTime() < due) {
                    if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        return AudioRecord.ERROR_INVALID_OPERATION;
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return AudioRecord.ERROR_INVALID_OPERATION;
                    }
                }
                return size;
            }
        };
    }
}
