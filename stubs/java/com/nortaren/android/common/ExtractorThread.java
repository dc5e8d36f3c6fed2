/*
 * Stand-in for the EARS SDK's Android extractor (com.nortaren.android.common.ExtractorThread):
 * cuts the stream into windows of queryDurationMs, each starting (1 - overlap) x queryDurationMs
 * after the last, and fingerprints each on its own thread; the position reported is the window's
 * start in ms.
 */
package com.nortaren.android.common;

import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.xtr.Fingerprint;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class ExtractorThread implements ExtractorTask {
    private final int windowSamples;
    private final int hopMs;
    private final int hopSamples;
    private final int frameSamples;
    private final LinkedBlockingQueue<short[]> queue = new LinkedBlockingQueue<short[]>();
    private volatile Thread thread = null;

    public ExtractorThread(int queryDurationMs, float overlap, int sampleRate, int channels) throws LicenseException {
        windowSamples = (int) ((long) queryDurationMs * sampleRate / 1000) * channels;
        hopMs = Math.round((1 - overlap) * queryDurationMs);
        hopSamples = (int) ((long) hopMs * sampleRate / 1000) * channels;
        frameSamples = sampleRate * Fingerprint.FRAME_MS / 1000 * channels;
    }

    public void start(final Listener listener) {
        thread = new Thread(new Runnable() {
            public void run() {
                extract(listener);
            }
        }, "ExtractorThread");
        thread.setDaemon(true);
        thread.start();
    }

    public void putSamples(short[] samples) {
        queue.add(samples);
    }

    public void cancel() {
        Thread running = thread;
        thread = null;
        if (running != null)
            running.interrupt();
    }

    public boolean isRunning() {
        return thread != null;
    }

    private void extract(Listener listener) {
        Thread self = Thread.currentThread();
        short[] window = new short[0];
        long pos = 0;
        try {
            while (thread == self) {
                short[] samples = queue.take();
                short[] joined = Arrays.copyOf(window, window.length + samples.length);
                System.arraycopy(samples, 0, joined, window.length, samples.length);
                window = joined;
                while (thread == self && window.length >= windowSamples) {
                    listener.onFingerprintFull(this, new Fingerprint(window, 0, windowSamples, frameSamples), pos);
                    pos += hopMs;
                    window = Arrays.copyOfRange(window, hopSamples, window.length);
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
