/*
 * Stand-in for the EARS SDK's stored fingerprint (com.nortaren.ears.xtr.Signature), the contents
 * of a .fpr file. The stand-in .fpr format: headerless 16-bit little-endian mono PCM at
 * SampleRecorder.SAMPLE_RATE; getFingerprint() extracts from those samples exactly as the
 * extractor does from recorded audio.
 */
package com.nortaren.ears.xtr;

import com.nortaren.android.common.SampleRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Signature {
    private final ByteBuffer data;

    /**
     * @param data the file's bytes, from 0 to the limit whatever the position
     */
    public Signature(ByteBuffer data) {
        this.data = data;
    }

    public Fingerprint getFingerprint() {
        ByteBuffer pcm = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[pcm.limit() / 2];
        for (int i = 0; i < samples.length; i++)
            samples[i] = pcm.getShort(2 * i);
        return new Fingerprint(samples, 0, samples.length, SampleRecorder.SAMPLE_RATE * Fingerprint.FRAME_MS / 1000);
    }
}
