/*
 * Stand-in for the EARS SDK's predator hypothesis (com.nortaren.ears.predator.Hypothesis): a
 * reference the predator believes is playing, with its latest confidence and where in the
 * reference (ms) the last query ended. Built by libears-predator-jni.
 */
package com.nortaren.ears.predator;

public class Hypothesis {
    private final long id;
    private final float confidence;
    private final long refStop;

    public Hypothesis(long id, float confidence, long refStop) {
        this.id = id;
        this.confidence = confidence;
        this.refStop = refStop;
    }

    public long getId() {
        return id;
    }

    public float getConfidence() {
        return confidence;
    }

    public long getRefStop() {
        return refStop;
    }
}
