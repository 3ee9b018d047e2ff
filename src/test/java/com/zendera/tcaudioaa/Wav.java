/*
 * Builds the whole file in one little-endian ByteBuffer, a 44-byte header followed by the samples,
 * writes it in a single call and returns the file. Missing folders are created first.
 */
package com.zendera.tcaudioaa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes short 16-bit mono PCM WAV files (a sine tone) for the tests. */
public class Wav {

    public static File write(File folder, String name, double seconds, int sampleRate) throws IOException {
        folder.mkdirs();
        // Frames are truncated toward zero. For example, 1 second at 8000 Hz gives 8000 frames,
        // 16000 data bytes and a 16044-byte buffer.
        int frames = (int) (seconds * sampleRate);
        ByteBuffer out = ByteBuffer.allocate(44 + 2 * frames).order(ByteOrder.LITTLE_ENDIAN);
        // The header fields in order: RIFF size of 36 plus the data length, a 16-byte fmt chunk,
        // format 1 (PCM), one channel, the sample rate, a byte rate of 2 × rate, block align 2, 16
        // bits, then the data length.
        out.put("RIFF".getBytes()).putInt(36 + 2 * frames).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(2 * sampleRate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * frames);
        for (int i = 0; i < frames; i++) {
            // A 440 Hz sine at amplitude 8000, well inside the ±32767 range of a short, so the
            // cast never wraps.
            out.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / sampleRate)));
        }
        File file = new File(folder, name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(out.array());
        }
        return file;
    }
}
