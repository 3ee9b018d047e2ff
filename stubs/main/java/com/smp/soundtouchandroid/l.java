// Stand-in for the native tempo/pitch library's file writer (DSP + AAC encoder): it reads a
// 16-bit PCM WAV file, resamples it by tempo (nearest frame; pitch is not applied) and writes
// the result as a 16-bit PCM WAV file to the output path.
package com.smp.soundtouchandroid;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The constructor rejects a source that is not a readable file. run() blocks until s() is called,
 * then writes and reports through a Handler on the constructing thread's looper, or on the main
 * looper when that thread has none. write() turns down a tempo that is not above zero and a source
 * that is not 16-bit PCM. Progress is posted at most four times, once for each quarter of the
 * output frames, followed by a(true) on success or a(message) when an IOException ends the write.
 */
public class l implements Runnable {

    /** Listener for the writer. */
    public interface a {
        void a(String error);

        void a(int id);

        void a(boolean success);

        void a(int id, double progress, long timeMillis);
    }

    private final int id;
    private final String srcWav;
    private final String outPath;
    private final float tempo;
    private final Handler handler;
    private volatile a listener;
    private boolean started;

    public l(int id, String srcWav, String outPath, float tempo, float pitch) throws IOException {
        if (srcWav == null || !new File(srcWav).isFile() || !new File(srcWav).canRead()) {
            throw new IOException("Cannot read " + srcWav);
        }
        this.id = id;
        this.srcWav = srcWav;
        this.outPath = outPath;
        this.tempo = tempo;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void a(a listener) {
        this.listener = listener;
    }

    /** Lets run() begin writing. */
    public synchronized void s() {
        started = true;
        notifyAll();
    }

    @Override
    public void run() {
        synchronized (this) {
            while (!started) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        try {
            write();
        } catch (IOException e) {
            reportError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        reportDone();
    }

    private void write() throws IOException {
        if (!(tempo > 0)) {
            throw new IOException("Invalid tempo " + tempo);
        }
        long startMs = SystemClock.elapsedRealtime();
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(srcWav)));
        try {
            long fileLength = new File(srcWav).length();
            if (readInt(in) != 0x46464952 /* "RIFF" */) {
                throw new IOException("Not a RIFF file: " + srcWav);
            }
            readInt(in);
            if (readInt(in) != 0x45564157 /* "WAVE" */) {
                throw new IOException("Not a WAVE file: " + srcWav);
            }
            long offset = 12;
            int channels = 0;
            int sampleRate = 0;
            int bits = 0;
            long dataSize;
            while (true) {
                int tag = readInt(in);
                long size = readInt(in) & 0xFFFFFFFFL;
                offset += 8;
                if (tag == 0x20746d66 /* "fmt " */) {
                    int format = readShort(in);
                    channels = readShort(in);
                    sampleRate = readInt(in);
                    readInt(in);
                    readShort(in);
                    bits = readShort(in);
                    if (format != 1 || bits != 16 || channels < 1) {
                        throw new IOException("Not a 16-bit PCM WAV file: " + srcWav);
                    }
                    skip(in, size - 16 + (size & 1));
                } else if (tag == 0x61746164 /* "data" */) {
                    dataSize = Math.min(size, fileLength - offset);
                    break;
                } else {
                    skip(in, size + (size & 1));
                }
                offset += size + (size & 1);
            }
            if (channels == 0) {
                throw new IOException("No fmt chunk in " + srcWav);
            }

            int frameSize = channels * 2;
            long inFrames = dataSize / frameSize;
            long outFrames = (long) (inFrames / (double) tempo);
            long outDataSize = outFrames * frameSize;

            OutputStream out = new BufferedOutputStream(new FileOutputStream(outPath));
            try {
                writeTag(out, "RIFF");
                writeInt(out, (int) (36 + outDataSize));
                writeTag(out, "WAVE");
                writeTag(out, "fmt ");
                writeInt(out, 16);
                writeShort(out, 1);
                writeShort(out, channels);
                writeInt(out, sampleRate);
                writeInt(out, sampleRate * frameSize);
                writeShort(out, frameSize);
                writeShort(out, 16);
                writeTag(out, "data");
                writeInt(out, (int) outDataSize);

                byte[] frame = new byte[frameSize];
                long readIndex = -1;
                int reported = 0;
                for (long k = 0; k < outFrames; k++) {
                    long src = Math.min((long) (k * (double) tempo), inFrames - 1);
                    while (readIndex < src) {
                        in.readFully(frame);
                        readIndex++;
                    }
                    out.write(frame);
                    // Progress at each quarter of the output.
                    int quarter = (int) ((k + 1) * 4 / outFrames);
                    if (quarter > reported) {
                        reported = quarter;
                        reportProgress((k + 1) / (double) outFrames, SystemClock.elapsedRealtime() - startMs);
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void reportProgress(final double fraction, final long elapsedMs) {
        final a l = listener;
        if (l != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    l.a(id, fraction, elapsedMs);
                }
            });
        }
    }

    private void reportDone() {
        final a l = listener;
        if (l != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    l.a(true);
                }
            });
        }
    }

    private void reportError(final String message) {
        final a l = listener;
        if (l != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    l.a(message);
                }
            });
        }
    }

    private static int readInt(DataInputStream in) throws IOException {
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        int b2 = in.readUnsignedByte();
        int b3 = in.readUnsignedByte();
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    private static int readShort(DataInputStream in) throws IOException {
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        return b0 | (b1 << 8);
    }

    private static void skip(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                throw new EOFException("Unexpected end of WAV file");
            }
            n -= skipped;
        }
    }

    private static void writeTag(OutputStream out, String tag) throws IOException {
        for (int c = 0; c < 4; c++) {
            out.write(tag.charAt(c));
        }
    }

    private static void writeInt(OutputStream out, int v) throws IOException {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void writeShort(OutputStream out, int v) throws IOException {
        out.write(v);
        out.write(v >> 8);
    }
}
