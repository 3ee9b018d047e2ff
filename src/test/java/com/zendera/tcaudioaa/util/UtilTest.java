/*
 * Robolectric tests check the util helpers: TimeFormatter's duration text and path splitting,
 * FileNameUtil's unique save paths on external storage, and SoundFile cutting a WAV segment. The
 * cut file is read back with javax.sound to check its header and length.
 */
package com.zendera.tcaudioaa.util;

import android.os.Environment;

import com.zendera.tcaudioaa.Wav;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import phone.WavSeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void timeFormatsAndPathParts() {
        // 999 ms is under one second, so the seconds field shows 00.
        assertEquals("00:00", TimeFormatter.formatDuration(999, true));
        assertEquals("01:05", TimeFormatter.formatDuration(65_000, false));
        long overHour = (3600 + 62) * 1000L;
        // 3662 s is 1 h 1 min 2 s, and with the hour field off the expected minutes stop at 59
        // while the seconds stay 02.
        assertEquals("01:01:02", TimeFormatter.formatDuration(overHour, true));
        assertEquals("59:02", TimeFormatter.formatDuration(overHour, false));
        // 100 h 0 min 5 s is expected to show 99 in the hour field.
        assertEquals("99:00:05", TimeFormatter.formatHms((100 * 3600 + 5) * 1000L));
        // Exactly one hour, 3,600,000 ms, is the first value counted as over an hour.
        assertTrue(TimeFormatter.isOverHour(3_600_000));
        assertFalse(TimeFormatter.isOverHour(3_599_999));
        assertEquals("a.wav", TimeFormatter.getFileName("/music/Lessons/a.wav"));
        assertEquals("Lessons", TimeFormatter.getParentFolderName("/music/Lessons/a.wav"));
        // A path without a slash has no parent, so both the folder name and the parent path are
        // empty strings.
        assertEquals("", TimeFormatter.getParentFolderName("a.wav"));
        assertEquals("/music/Lessons", TimeFormatter.getParentPath("/music/Lessons/a.wav"));
        assertEquals("", TimeFormatter.getParentPath("a.wav"));
    }

    @Test
    public void uniqueFilePathCleansTheNameAndCounts() throws Exception {
        String folder = new File(Environment.getExternalStorageDirectory(), "TC复读播放器").getPath() + "/";
        String first = FileNameUtil.buildUniqueFilePath("my\tloop 1.5x", ".wav");
        // The tab becomes a space, the dot in 1.5x stays, and the extension is appended after the
        // name.
        assertEquals(folder + "my loop 1.5x.wav", first);
        assertTrue(new File(first).createNewFile());
        // Once that file exists, the same name gets _1 inserted before the extension.
        assertEquals(folder + "my loop 1.5x_1.wav", FileNameUtil.buildUniqueFilePath("my\tloop 1.5x", ".wav"));
    }

    @Test
    public void savedSegmentHasAWavHeaderAReaderAccepts() throws Exception {
        File source = Wav.write(tmp.getRoot(), "tone.wav", 2, 8000);
        WavSeed.seed(source.getPath());
        File cut = tmp.newFile("cut.wav");
        SoundFile.create(source.getPath(), null).saveSegment(cut, 0.5f, 1.5f);

        // Bytes 0 to 3 hold RIFF, bytes 4 to 7 the size, and bytes 8 to 15 WAVEfmt.
        byte[] head = new byte[16];
        try (RandomAccessFile file = new RandomAccessFile(cut, "r")) {
            file.readFully(head);
        }
        String ids = new String(head, StandardCharsets.US_ASCII);
        assertEquals("RIFF", ids.substring(0, 4));
        assertEquals("WAVEfmt ", ids.substring(8, 16));
        try (AudioInputStream in = AudioSystem.getAudioInputStream(cut)) {
            AudioFormat format = in.getFormat();
            assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
            assertEquals(8000f, format.getSampleRate(), 0f);
            assertEquals(1, format.getChannels());
            assertEquals(16, format.getSampleSizeInBits());
            assertFalse(format.isBigEndian());
            // 0.5 s to 1.5 s at 8000 Hz gives 8000 frames, and at 2 bytes per mono 16-bit frame
            // that makes 16000 bytes.
            assertEquals(8000, in.getFrameLength());
            assertEquals(16000, in.readAllBytes().length);
        }
    }
}
