/*
 * Runs one long scenario through every player control: play and pause, seek buttons and holding,
 * seek bar, A-B loop, stop, next and previous, tempo, pitch, shuffle, repeat, bass boost, volume,
 * the playlist panel and favourite tags. The settings are written first, so the intervals are
 * known. The service is reached both directly and through its AIDL binder. The click, touch and
 * text helpers always idle the main looper, so posted work runs before assertions. Positions are
 * in microseconds and compared within 0.1 s, because drawing advances the clock.
 */
package com.zendera.tcaudioaa.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendera.tcaudioaa.IAudioService;
import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.Wav;
import com.zendera.tcaudioaa.favorites.FavoriteDb;
import com.zendera.tcaudioaa.service.AudioService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import phone.Phone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AudioPlayerActivity player;

    /**
     * Asserts that the view has a click handler, since performClick returns false otherwise.
     */
    private void click(int id) {
        assertTrue(player.findViewById(id).performClick());
        Phone.idle();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** Touch events at xs on a view, 10 ms apart. */
    private void touch(int id, int[] actions, float... xs) {
        // All events share downTime t and advance 10 ms each, with y fixed at 10; only x varies,
        // as swipe direction needs.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            player.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], xs[i], 10, 0));
        }
        Phone.idle();
    }

    private static final int[] DOWN = {MotionEvent.ACTION_DOWN};
    private static final int[] UP = {MotionEvent.ACTION_UP};
    private static final int[] SWIPE = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};

    /** To 0.1 s: drawing frames move the clock too. */
    private static void assertNear(long expectedUs, long actualUs) {
        // A tolerance of 100000 µs is 0.1 s.
        assertEquals(expectedUs, actualUs, 100000L);
    }

    @Test
    public void playerControlsAct() throws Exception {
        File folder = tmp.newFolder("Lessons");
        for (String name : new String[] {"a.wav", "b.wav", "c.wav"}) {
            Wav.write(folder, name, 20, 8000);
        }
        // Seek 2 s, additional seek 4 s, loop shift and adjust 1 s, tempo step 10 %; they are
        // stored as strings and committed before the player starts.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("prefkey_setting_seek_interval", "2")
                .putString("prefkey_setting_seek_additional_interval", "4")
                .putString("prefkey_setting_loop_shift_interval", "1")
                .putString("prefkey_setting_loop_adjust_interval", "1")
                .putString("prefkey_setting_tempo_interval", "10").commit();
        NowPlayingTest.tapFirstFile(folder);
        AudioService service = Phone.audioService();
        // onBind returns the in-process binder, so asInterface gives direct calls to the service's
        // loop, shuffle and mode getters.
        IAudioService binder = IAudioService.Stub.asInterface(
                service.onBind(new Intent("com.zendera.tcaudioaa.service.action.audioservice")));
        player = (AudioPlayerActivity) Phone.startNext();

        // play/pause: button and album art
        click(R.id.play_pause_imgbtn);
        assertFalse(service.isPlaying());
        click(R.id.play_pause_imgbtn);
        assertTrue(service.isPlaying());
        click(R.id.player_album_art_img);
        assertFalse(service.isPlaying());
        click(R.id.player_album_art_img);
        assertTrue(service.isPlaying());

        // forward by the seek interval of the settings (2 s); held, it repeats after 1.2 s
        assertEquals("2 >", text(R.id.ff_btn));
        long start = service.getPosition();
        touch(R.id.ff_btn, DOWN, 5);
        // Press: start + 2 s.
        assertNear(start + 2000000L, service.getPosition());
        // Holding for 1.2 s triggers a repeat: 2 s jump + 1.2 s played + another 2 s = 5.2 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
        touch(R.id.ff_btn, UP, 5);
        assertNear(start + 5200000L, service.getPosition());
        touch(R.id.rew_exp_btn, DOWN, 5);
        touch(R.id.rew_exp_btn, UP, 5);
        // rew_exp goes back by the additional interval: 5.2 s − 4 s = 1.2 s past start.
        assertNear(start + 1200000L, service.getPosition());

        // seek bar: a tap at its middle (its touch areas are set when it draws)
        View bar = player.findViewById(R.id.playback_sectionseekbar_black);
        // The bitmap matches the bar's size, so the bar draws at its laid-out width.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(R.id.playback_sectionseekbar_black, new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP},
                bar.getWidth() / 2f, bar.getWidth() / 2f);
        long a = service.getPosition();
        // The middle of a 20 s track is 10 s, which is 10,000,000 µs.
        assertNear(10000000L, a);

        // A-B loop: A at the bar's progress, B 2 s later; at B playback returns to A
        click(R.id.loop_imgbtn);
        assertNear(a, binder.getLoopStart());
        // Takes the exact A, because later checks compare loop ends exactly.
        a = binder.getLoopStart();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(R.id.loop_imgbtn);
        long b = binder.getLoopEnd();
        assertNear(a + 2000000L, b);
        // A position under B − 1 s, after 2 s of play, shows playback wrapped back to A.
        assertTrue(Phone.waitFor(() -> service.isPlaying() && service.getPosition() < b - 1000000L, 5000));
        // previous while looping goes to A; shift and adjust by the settings' intervals (1 s)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // While a loop is set, previous seeks to A instead of changing tracks.
        click(R.id.prev_imgbtn);
        assertNear(a, service.getPosition());
        click(R.id.loop_shift_right_imgbtn);
        // Shift right by 1 s moves both ends by exactly 1,000,000 µs.
        assertEquals(a + 1000000L, binder.getLoopStart());
        assertEquals(b + 1000000L, binder.getLoopEnd());
        click(R.id.loop_a_adjust_left_imgbtn);
        // A moves back 1 s, undoing the shift; B moves out another 1 s, to b + 2 s.
        click(R.id.loop_b_adjust_right_imgbtn);
        assertEquals(a, binder.getLoopStart());
        assertEquals(b + 2000000L, binder.getLoopEnd());
        click(R.id.loop_imgbtn);
        assertFalse(binder.isLoopSet());
        // Clearing the loop resets the A label.
        assertEquals("A", text(R.id.player_loop_a_txt));

        // stop goes back to the start; next/previous by buttons and by swipes on the album art
        click(R.id.stop_imgbtn);
        assertNear(0L, service.getPosition());
        click(R.id.next_imgbtn);
        assertEquals("b.wav", text(R.id.player_title_txt));
        click(R.id.prev_imgbtn);
        assertEquals("a.wav", text(R.id.player_title_txt));
        // A right-to-left swipe (x 300 → 20) goes to the next track, and the reverse goes to the
        // previous one.
        touch(R.id.player_album_art_img, SWIPE, 300, 160, 20);
        assertEquals("b.wav", text(R.id.player_title_txt));
        touch(R.id.player_album_art_img, SWIPE, 20, 160, 300);
        assertEquals("a.wav", text(R.id.player_title_txt));

        // tempo by the settings' step (10 %), pitch by a semitone
        click(R.id.speedup_imgbtn);
        // One step up is 1.00 + 0.10; two steps down from there give 0.90.
        assertEquals("x1.10", text(R.id.current_tempo_txt));
        click(R.id.speeddown_imgbtn);
        click(R.id.speeddown_imgbtn);
        assertEquals("x0.90", text(R.id.current_tempo_txt));
        click(R.id.player_pitch_up_imgbtn);
        assertEquals("Key +1", text(R.id.current_pitch_txt));
        click(R.id.player_pitch_down_imgbtn);
        click(R.id.player_pitch_down_imgbtn);
        assertEquals("Key -1", text(R.id.current_pitch_txt));

        // shuffle, repeat modes, bass boost
        click(R.id.shuffle_imgbtn);
        assertTrue(binder.isShuffle());
        click(R.id.shuffle_imgbtn);
        assertFalse(binder.isShuffle());
        // Repeat mode cycles 1, 2, 3 and wraps to 0.
        for (int mode : new int[] {1, 2, 3, 0}) {
            click(R.id.repeat_type_imgbtn);
            assertEquals(mode, binder.getPlayMode());
        }
        click(R.id.bass_boost_imgbtn);
        assertTrue(binder.isBassBoostEnabled());
        click(R.id.bass_boost_imgbtn);
        assertFalse(binder.isBassBoostEnabled());

        // volume bar and key
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = player.findViewById(R.id.volume_seekbar);
        // Moving the bar sets the music stream volume; the volume key raises it by one and the bar
        // follows.
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, volume.getProgress());

        // the playlist panel: pick the third file
        click(R.id.playlist_imgbtn);
        ListView list = player.findViewById(R.id.playing_file_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Here row 2 is the third file; the panel has no extra row, unlike the main list.
        list.performItemClick(null, 2, 2);
        Phone.idle();
        assertEquals("c.wav", text(R.id.player_title_txt));
        assertTrue(service.isPlaying());

        // favourite tag 2 for the playing file
        click(R.id.player_favor_tag_imgbtn);
        click(R.id.player_favor_tag_2);
        // The tag is stored per file path, and querying by c.wav's path returns its record.
        assertEquals(2L, new FavoriteDb(player).query("path", new File(folder, "c.wav").getPath()).get(0).getTagNo());
    }
}
