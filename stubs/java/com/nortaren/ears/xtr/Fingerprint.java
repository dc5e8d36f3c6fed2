/*
 * Stand-in for the EARS SDK's audio fingerprint (com.nortaren.ears.xtr.Fingerprint): one bit for
 * every 50 ms frame, set when the frame's energy is above the previous frame's (the first frame's
 * is compared with silence).
 */
package com.nortaren.ears.xtr;

import java.util.Arrays;

public class Fingerprint {
    public static final int FRAME_MS = 50;

    public final boolean[] bits;

    /**
     * Extracts from count samples at from, frameSamples to a frame; a partial last frame is left
     * out.
     */
    public Fingerprint(short[] samples, int from, int count, int frameSamples) {
        bits = new boolean[count / frameSamples];
        long previous = 0;
        for (int f = 0; f < bits.length; f++) {
            long energy = 0;
            for (int i = from + f * frameSamples, end = i + frameSamples; i < end; i++)
                energy += samples[i] * samples[i];
            bits[f] = energy > previous;
            previous = energy;
        }
    }

    /**
     * @return the length in ms
     */
    public int duration() {
        return bits.length * FRAME_MS;
    }

    /**
     * @return a number from the bits alone, so the same audio gives the same id
     */
    public long computeId() {
        return Arrays.hashCode(bits) & 0x7fffffffL;
    }
}
