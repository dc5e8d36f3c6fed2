/*
 * Stand-in for the EARS SDK's Android recorder (com.nortaren.android.common.SampleRecorder):
 * records mono 16-bit audio at SAMPLE_RATE from AudioRecord on its own thread and hands each read
 * of minBufferDurationMs to the listener.
 */
package com.nortaren.android.common;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.util.Arrays;

public class SampleRecorder {
    public static final int SAMPLE_RATE = 44100;

    public interface Listener {
        void onRecorderInit(SampleRecorder source, int sampleRate, int channels);
        void onRecorderUpdate(SampleRecorder source, short[] samples, int samplesRecordedCount);
        void onRecorded(SampleRecorder source, short[] samples);
        void onRecorderInitError(SampleRecorder source);
    }

    private final int bufferSamples;
    private final int audioSource;
    private final Listener listener;
    private volatile boolean cancelled = false;

    public SampleRecorder(int minBufferDurationMs, int audioSource, Listener listener) {
        this.bufferSamples = minBufferDurationMs * SAMPLE_RATE / 1000;
        this.audioSource = audioSource;
        this.listener = listener;
    }

    public void start() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                record();
            }
        }, "SampleRecorder");
        thread.setDaemon(true);
        thread.start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void record() {
        int bufferBytes = Math.max(2 * bufferSamples, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord audioRecord = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
            audioRecord.startRecording();
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.release();
            listener.onRecorderInitError(this);
            return;
        }
        listener.onRecorderInit(this, SAMPLE_RATE, 1);
        while (!cancelled) {
            short[] samples = new short[bufferSamples];
            int read = audioRecord.read(samples, 0, samples.length);
            if (read < 0)
                break;
            if (read < samples.length)
                samples = Arrays.copyOf(samples, read);
            listener.onRecorderUpdate(this, samples, read);
            listener.onRecorded(this, samples);
        }
        audioRecord.stop();
        audioRecord.release();
    }
}
