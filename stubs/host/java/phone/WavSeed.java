/*
 * Part of the host stand-in: makes a 16-bit PCM WAV file decodable under Robolectric, whose
 * MediaExtractor finds no track in a file it was not told about. The samples go to
 * ShadowMediaExtractor as an "audio/raw" track, and an "audio/raw" decoder copies them through.
 */
package phone;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavSeed {

    /** Seeds the file and returns its duration in ms, or -1 when it is no readable WAV file. */
    public static long seed(String path) {
        byte[] bytes;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            bytes = new byte[(int) file.length()];
            file.readFully(bytes);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
            return -1;
        }
        int channels = 0;
        int sampleRate = 0;
        int offset = 12;
        while (offset + 8 <= bytes.length) {
            int id = in.getInt(offset);
            int size = in.getInt(offset + 4);
            if (id == 0x20746d66) {
                channels = in.getShort(offset + 10);
                sampleRate = in.getInt(offset + 12);
            } else if (id == 0x61746164 && channels > 0) {
                int length = Math.min(size, bytes.length - offset - 8);
                byte[] pcm = new byte[length];
                System.arraycopy(bytes, offset + 8, pcm, 0, length);
                long durationUs = 1000000L * (length / (2 * channels)) / sampleRate;
                MediaFormat format = MediaFormat.createAudioFormat("audio/raw", sampleRate, channels);
                format.setLong(MediaFormat.KEY_DURATION, durationUs);
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
                ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(8192, 8192,
                        (input, output) -> output.put(input)));
                return durationUs / 1000;
            }
            offset += 8 + size + (size & 1);
        }
        return -1;
    }
}
