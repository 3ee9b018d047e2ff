/*
 * Checks the clamping of the player's loop shift and loop adjust buttons on one 10-second track at
 * the default 3 s interval. The track list goes straight into the service through its binder. The
 * player is then opened with an origin extra, which makes it start playback. The press helper sets
 * A and B through the binder, clicks a button and compares the new ends exactly.
 */
package com.zendera.tcaudioaa.activity;

import android.content.Intent;

import com.zendera.tcaudioaa.IAudioService;
import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.Wav;
import com.zendera.tcaudioaa.service.AudioServiceTest;
import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Bounds of the player's loop shift and adjust buttons (default interval 3 s). */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AudioPlayerActivity player;
    private IAudioService binder;

    /** Sets the loop A-B (in seconds), presses the button, checks the new loop. */
    private void press(double a, double b, int button, double newA, double newB) throws Exception {
        // Seconds become microseconds; a cast of whole seconds × 1e6 is exact.
        binder.setLoopStart((long) (a * 1e6));
        binder.setLoopEnd((long) (b * 1e6));
        assertTrue(player.findViewById(button).performClick());
        Phone.idle();
        assertEquals((long) (newA * 1e6), binder.getLoopStart());
        assertEquals((long) (newB * 1e6), binder.getLoopEnd());
    }

    @Test
    public void loopShiftAndAdjustKeepTheirBounds() throws Exception {
        AudioServiceTest.reset();
        File folder = tmp.newFolder("Lessons");
        AudioFileDetailsVo track = new AudioFileDetailsVo();
        track.setPath(Wav.write(folder, "a.wav", 10, 8000).getPath());
        Phone.boot(folder);
        binder = IAudioService.Stub.asInterface(Phone.audioService().onBind(
                new Intent("com.zendera.tcaudioaa.service.action.audioservice")));
        // Loads the list straight into the service, skipping the main screen.
        binder.addAudioFileList(Collections.singletonList(track));
        player = (AudioPlayerActivity) Phone.start(new Intent(Phone.app(), AudioPlayerActivity.class)
                .putExtra("com.zendera.tcaudioaa.intent.from.where",
                        "com.zendera.tcaudioaa.intent.from.AudioListActivity.newplay"));
        // This origin extra makes the player start playing the loaded list.
        assertTrue(Phone.audioService().isPlaying());

        // plain shifts move both ends
        press(4, 6, R.id.loop_shift_left_imgbtn, 1, 3);
        press(1, 3, R.id.loop_shift_right_imgbtn, 4, 6);
        // shift left at the start: A stops at 0 and the 3 s length is kept
        press(2, 5, R.id.loop_shift_left_imgbtn, 0, 3);
        // shift right at the end: B stops 1 s before the end (10 s), the 2 s length is kept
        press(6, 8, R.id.loop_shift_right_imgbtn, 7, 9);
        // adjust: A not below 0, A stays 1 s before B, B 1 s after A, B 1 s short of the end
        press(2, 8, R.id.loop_a_adjust_left_imgbtn, 0, 8);
        // 6 + 3 = 9 would pass B, so A = 8 − 1 = 7.
        press(6, 8, R.id.loop_a_adjust_right_imgbtn, 7, 8);
        // 8 − 3 = 5 would fall below A + 1, so B = 7.
        press(6, 8, R.id.loop_b_adjust_left_imgbtn, 6, 7);
        // 8 + 3 = 11 is capped at 10 − 1 = 9.
        press(6, 8, R.id.loop_b_adjust_right_imgbtn, 6, 9);
        // 4 + 3 = 7 is within bounds, so no clamping applies.
        press(2, 4, R.id.loop_b_adjust_right_imgbtn, 2, 7);
    }
}
