/*
 * Stand-in for the EARS SDK's search result (com.nortaren.ears.common.IdentifyResult): the
 * reference's id, the confidence in percent, the query's start in the reference in ms and the
 * number of fingerprint bits that disagree (-1 when not known).
 */
package com.nortaren.ears.common;

public class IdentifyResult {
    private final long id;
    private final float confidence;
    private final long timestamp;
    private final int distance;

    public IdentifyResult(long id, float confidence, long timestamp) {
        this(id, confidence, timestamp, -1);
    }

    public IdentifyResult(long id, float confidence, long timestamp, int distance) {
        this.id = id;
        this.confidence = confidence;
        this.timestamp = timestamp;
        this.distance = distance;
    }

    public long getId() {
        return id;
    }

    public float getConfidence() {
        return confidence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getDistance() {
        return distance;
    }
}
