/*
 * Tests AudioService through its AIDL binder, as the screens use it. boot writes WAVs of the given
 * lengths, starts the app on their folder and hands them to the service as its playlist. run
 * advances the simulated clock and then waits on real time for the service to react. The tests
 * cover end-of-track play modes and A-B loops, previous and shuffle navigation, tempo and pitch
 * clamps and steps, and calls made before any player exists. They also cover playlist refresh,
 * rotation and destroy. The service's statics are reset before each test.
 */
package com.zendera.tcaudioaa.service;

import android.content.Intent;
import android.content.res.Configuration;

import com.zendera.tcaudioaa.IAudioService;
import com.zendera.tcaudioaa.Wav;
import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService's rules: play modes at a track's end, previous/shuffle navigation, tempo and pitch. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The service object, used for direct calls and for reading its state.
     */
    private AudioService service;
    /**
     * The binder interface, used for the calls the player screen makes.
     */
    private IAudioService binder;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** AudioService's statics outlive a test; the player tests call this too. */
    public static void reset() throws Exception {
        // Public and static so that player tests start from the same defaults: tempo 1, pitch 0, a
        // 5 % tempo step, and pitch and tempo keeping on.
        AudioService.tempo = 1f;
        AudioService.pitch = 0f;
        AudioService.tempoInterval = "5";
        AudioService.tempoKeeping = true;
        AudioService.pitchKeeping = true;
    }

    /** Boots with WAVs of these lengths (s) as the service's playlist. */
    private void boot(double... seconds) throws Exception {
        // TemporaryFolder.newFolder throws if the folder already exists, so boot can run only once
        // per test.
        File folder = tmp.newFolder("Songs");
        List<AudioFileDetailsVo> list = new ArrayList<>();
        for (int i = 0; i < seconds.length; i++) {
            AudioFileDetailsVo vo = new AudioFileDetailsVo();
            // Tracks are named t0.wav, t1.wav and so on, at 8000 Hz; list order is playlist order.
            vo.setPath(Wav.write(folder, "t" + i + ".wav", seconds[i], 8000).getPath());
            list.add(vo);
        }
        Phone.boot(folder);
        service = Phone.audioService();
        // Binding with the service's action yields the interface the tests drive.
        binder = IAudioService.Stub.asInterface(service.onBind(
                new Intent("com.zendera.tcaudioaa.service.action.audioservice")));
        binder.addAudioFileList(list);
    }

    /** Loads and plays a track, as the player screen does. */
    private void play(int index) throws Exception {
        // Both steps must report success; a load that fails fails the test here.
        assertTrue(binder.loadTrack(index));
        assertTrue(binder.playAndNotify());
    }

    private int index() {
        try {
            // Wraps the binder's checked exception so the call can sit inside lambdas.
            return binder.getCurrentIndex();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the player's clock and waits until the service has acted. */
    private void run(double seconds, BooleanSupplier acted) {
        // Advances SystemClock by the given seconds, then waits up to 5 s of real time. A supplier
        // of () -> true just advances the clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis((long) (seconds * 1000)));
        assertTrue(Phone.waitFor(acted, 5000));
    }

    @Test
    public void playModesAtTrackEnd() throws Exception {
        // Three 2 s tracks, so a 3 s advance always passes the current track's end.
        boot(2, 2, 2);
        // 0: plays on to the next track; after the last it goes to the first without playing
        play(0);
        run(3, () -> index() == 1);
        assertTrue(service.isPlaying());
        play(2);
        run(3, () -> index() == 0);
        assertFalse(service.isPlaying());
        // 1: repeat all wraps and plays on
        binder.setPlayMode(1);
        play(2);
        run(3, () -> index() == 0);
        assertTrue(service.isPlaying());
        // 2: repeat one plays the same track from its start
        binder.setPlayMode(2);
        play(1);
        run(3, () -> service.isPlaying() && service.getPosition() == 0);
        assertEquals(1, index());
        // 3: one time rewinds and stays without playing
        binder.setPlayMode(3);
        play(1);
        run(3, () -> service.getPosition() == 0);
        assertFalse(service.isPlaying());
        assertEquals(1, index());
        // an ended A-B loop plays again from its start, whatever the mode
        play(1);
        // The loop runs from 0.5 s to 1.5 s, in microseconds. After 2 s the position must be back
        // at exactly 500000 and still playing.
        binder.setLoopStart(500000L);
        binder.setLoopEnd(1500000L);
        run(2, () -> service.isPlaying() && service.getPosition() == 500000L);
        assertEquals(1, index());
    }

    @Test
    public void previousWithinThreeSecondsAndShuffleTable() throws Exception {
        // Four 5 s tracks. At 2 s into track 1, previous goes to 0 and a second previous wraps to
        // 3. After 4 s more the same call stays on 3 and rewinds to 0.
        boot(5, 5, 5, 5);
        // previous (binder playPrevious) goes back a track only in the first 3 s, wrapping
        play(1);
        run(2, () -> true);
        binder.playPrevious();
        assertEquals(0, index());
        assertTrue(service.isPlaying());
        binder.playPrevious();
        assertEquals(3, index());
        run(4, () -> true);
        binder.playPrevious();
        assertEquals(3, index());
        assertEquals(0, service.getPosition());

        // shuffle: every index once, the current one first; next (playNext) walks it and wraps
        play(1);
        binder.setShuffle(true);
        List<Integer> order = new ArrayList<>();
        // Five nexts over four tracks. The first four visit every index once. The fourth is the
        // starting track 1, because the table begins with the current index, and the fifth wraps
        // to the first.
        for (int i = 0; i < 5; i++) {
            binder.playNext();
            order.add(index());
        }
        assertEquals(1, (int) order.get(3));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(order.subList(0, 4)));
        assertEquals(order.get(0), order.get(4));
        binder.setShuffle(false);
        binder.playNext();
        // With shuffle off, next continues in order from the current index, wrapping modulo 4.
        assertEquals((order.get(4) + 1) % 4, index());
    }

    @Test
    public void tempoAndPitchClampsAndSteps() throws Exception {
        boot(2);
        // without a player nothing is stored
        service.setTempo(2f);
        service.setPitch(5f);
        assertEquals(1f, AudioService.tempo, 0f);
        assertEquals(0f, AudioService.pitch, 0f);

        play(0);
        // Tempo is clamped to 0.1–3.0 and pitch to ±36. It is read back through both the binder
        // and the statics.
        service.setTempo(3.5f);
        assertEquals(3f, binder.getTempo(), 1e-4f);
        service.setTempo(0.05f);
        assertEquals(0.1f, AudioService.tempo, 1e-4f);
        service.setPitch(40f);
        assertEquals(36f, binder.getPitch(), 0f);
        service.setPitch(-50f);
        assertEquals(-36f, AudioService.pitch, 0f);
        // pitch steps by a semitone
        binder.increasePitch();
        assertEquals(-35f, binder.getPitch(), 0f);

        // tempo steps of 5 %, of 10 % after the settings broadcast (which resets tempo to 1.0)
        service.setTempo(1f);
        binder.increaseTempo();
        assertEquals(1.05f, binder.getTempo(), 1e-4f);
        sendInterval("10");
        assertEquals(1f, binder.getTempo(), 1e-4f);
        binder.increaseTempo();
        assertEquals(1.1f, binder.getTempo(), 1e-4f);
        // an unknown value falls back to 5 %
        sendInterval("7");
        binder.decreaseTempo();
        assertEquals(0.95f, binder.getTempo(), 1e-4f);
    }

    @Test
    public void tempoStepsWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // Locale.GERMANY formats decimals with a comma, so the steps must not depend on locale
        // formatting. The finally block restores the default for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            boot(2);
            play(0);
            binder.increaseTempo();
            assertEquals(1.05f, binder.getTempo(), 1e-4f);
            binder.increasePitch();
            assertEquals(1f, binder.getPitch(), 0f);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void playAtIndexAndCallsBeforeAnyPlayer() throws Exception {
        boot(2, 3);
        // toggling bass boost or reading the session before anything played
        binder.setBassBoost(true);
        assertEquals(0, binder.getAudioSessionId());
        // play the track at an index while another one plays
        play(0);
        binder.playTrack(1);
        assertEquals(1, index());
        // Duration is in microseconds: track 1 is 3 s, or 3000000.
        assertEquals(3000000L, service.getDuration());
        assertTrue(service.isPlaying());
    }

    @Test
    public void refreshDropsGoneTracksAndKeepsShuffleWithinTheList() throws Exception {
        // Four tracks; the test deletes 0, 2 and 3, leaving track 1, and the refresh broadcast
        // drops them.
        boot(2, 3, 4, 4);
        play(0);
        binder.setShuffle(true);
        List<AudioFileDetailsVo> list = binder.getPlaylist();
        for (int i : new int[] {0, 2, 3}) {
            assertTrue(new File(list.get(i).getPath()).delete());
        }
        Phone.app().sendBroadcast(new Intent("com.zendera.tcaudioaa.intent.action.refresh.filelist"));
        Phone.idle();
        // The list the binder returned reflects the service's playlist after the refresh, which is
        // what this assertion relies on.
        assertEquals(1, list.size());
        binder.playNext();
        // With a single track, next under shuffle stays at index 0.
        assertEquals(0, index());
        // a new list handed over with shuffle on gets a table of its own, from its index
        AudioFileDetailsVo left = list.get(0);
        binder.clearPlaylist();
        // Two entries with the same path and shuffle still on. Starting at index 1, next goes to 0
        // and then to 1, so the new table covers only this list.
        binder.addAudioFileList(Arrays.asList(left, left));
        binder.setPlayIndex(1);
        binder.playNext();
        assertEquals(0, index());
        binder.playNext();
        assertEquals(1, index());
        // a refresh that empties the list stops playback
        play(0);
        // Deleting the last file empties the playlist on refresh, and playback must stop.
        assertTrue(new File(left.getPath()).delete());
        Phone.app().sendBroadcast(new Intent("com.zendera.tcaudioaa.intent.action.refresh.filelist"));
        Phone.idle();
        assertEquals(0, list.size());
        assertFalse(service.isPlaying());
    }

    @Test
    public void rotationKeepsTheNotificationAndDestroyEndsThePlayer() throws Exception {
        boot(2, 2);
        play(0);
        binder.setShuffle(true);
        // A configuration change must not stop the foreground state, and the notification must
        // remain.
        service.onConfigurationChanged(new Configuration());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        // Captured before onDestroy so that the check after it reads the same player object.
        com.smp.soundtouchandroid.j player = service.player;
        service.onDestroy();
        assertTrue(player.o());
        // a new service in the same process starts with shuffle off, and next plays in order
        AudioService next = Robolectric.buildService(AudioService.class).create().get();
        IAudioService nextBinder = IAudioService.Stub.asInterface(next.onBind(
                new Intent("com.zendera.tcaudioaa.service.action.audioservice")));
        nextBinder.addAudioFileList(binder.getPlaylist());
        nextBinder.playNext();
        assertEquals(1, nextBinder.getCurrentIndex());
        assertFalse(nextBinder.isShuffle());
    }

    /**
     * Sends the tempo-step broadcast. Idle lets the receiver apply it, and the reset of tempo to
     * 1.0, before the next assertion.
     */
    private void sendInterval(String value) {
        Phone.app().sendBroadcast(new Intent("com.zendera.tcaudioaa.intent.from.setting.tempo.interval")
                .putExtra("com.zendera.tcaudioaa.intent.key.tempo.interval", value));
        Phone.idle();
    }
}
