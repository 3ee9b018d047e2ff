// Stand-in for the native tempo/pitch library's player: it plays no sound, it only keeps a
// position clock that runs at tempo x real time, honours a loop range and reports the end.
package com.smp.soundtouchandroid;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

public class j implements Runnable {

    private final int id;
    private final long durationUs;
    private final Handler handler;
    private volatile i listener;

    private float tempo;
    private float pitch;
    /** Position in microseconds at the time clockStartMs. */
    private long positionUs;
    /** SystemClock.elapsedRealtime() when positionUs was last brought up to date. */
    private long clockStartMs;
    private boolean paused = true;
    private boolean stopped;
    private long loopStartUs;
    private long loopEndUs;

    public j(int id, String path, float tempo, float pitch) throws IOException {
        this.id = id;
        this.tempo = tempo;
        this.pitch = pitch;
        this.durationUs = readDuration(path);
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    private static long readDuration(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int t = 0; t < extractor.getTrackCount(); t++) {
                MediaFormat format = extractor.getTrackFormat(t);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    return format.containsKey(MediaFormat.KEY_DURATION)
                            ? format.getLong(MediaFormat.KEY_DURATION) : 0L;
                }
            }
        } finally {
            extractor.release();
        }
        throw new IOException("No audio track in " + path);
    }

    /** Position now; while playing it never passes the end point. Caller holds the lock. */
    private long positionNow() {
        if (paused) {
            return positionUs;
        }
        long elapsedMs = SystemClock.elapsedRealtime() - clockStartMs;
        long pos = positionUs + (long) (elapsedMs * 1000.0 * tempo);
        return Math.min(pos, endPoint());
    }

    /** Loop end if one is set, else the track end. Caller holds the lock. */
    private long endPoint() {
        return loopEndUs > 0 ? Math.min(loopEndUs, durationUs) : durationUs;
    }

    /** Folds the elapsed time into positionUs and restarts the clock. Caller holds the lock. */
    private void fold() {
        positionUs = positionNow();
        clockStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void run() {
        while (true) {
            boolean ended = false;
            synchronized (this) {
                if (stopped) {
                    return;
                }
                if (!paused && positionNow() >= endPoint()) {
                    positionUs = endPoint();
                    paused = true;
                    ended = true;
                }
            }
            if (ended) {
                final i l = listener;
                if (l != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            l.a(id);
                        }
                    });
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Start or resume. */
    public synchronized void s() {
        if (paused) {
            clockStartMs = SystemClock.elapsedRealtime();
            paused = false;
        }
    }

    /** Pause. */
    public synchronized void t() {
        if (!paused) {
            positionUs = positionNow();
            paused = true;
        }
    }

    public synchronized boolean q() {
        return paused;
    }

    /** Stop; run() ends. */
    public synchronized void u() {
        t();
        stopped = true;
    }

    public synchronized boolean o() {
        return stopped;
    }

    /** Seek to positionUs (clamped to the track). */
    public synchronized void a(long positionUs, boolean flush) {
        this.positionUs = Math.max(0L, Math.min(positionUs, durationUs));
        clockStartMs = SystemClock.elapsedRealtime();
    }

    /** Duration in microseconds. */
    public long g() {
        return durationUs;
    }

    /** Current position in microseconds. */
    public synchronized long h() {
        return positionNow();
    }

    public synchronized void c(long us) {
        loopStartUs = us;
    }

    public synchronized void b(long us) {
        fold();
        loopEndUs = us;
    }

    public synchronized long n() {
        return loopStartUs;
    }

    public synchronized long m() {
        return loopEndUs;
    }

    /** Clears the loop range. */
    public synchronized void r() {
        fold();
        loopStartUs = 0;
        loopEndUs = 0;
    }

    /** True while a loop end is set. */
    public synchronized boolean p() {
        return loopEndUs > 0;
    }

    /** Pitch in semitones. */
    public synchronized void a(float semitones) {
        pitch = semitones;
    }

    public synchronized float i() {
        return pitch;
    }

    public synchronized void b(float tempo) {
        fold();
        this.tempo = tempo;
    }

    public synchronized float l() {
        return tempo;
    }

    /** Audio session id; the stand-in has no audio output. */
    public int a() {
        return 0;
    }

    public void a(i listener) {
        this.listener = listener;
    }
}
