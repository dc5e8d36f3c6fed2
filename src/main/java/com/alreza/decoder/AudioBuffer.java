package com.alreza.decoder;

/**
 * One buffer of recorded audio, queued for the decoding thread. The recorder reads into the same
 * array again and again, so the samples are copied.
 */
public final class AudioBuffer
{
    public short[]  samples;
    public int      sampleCount;
    public long     timestamp;

    public AudioBuffer(short[] samples, int count, long timestamp)
    {
        this.samples = new short[count];
        System.arraycopy(samples, 0, this.samples, 0, count);
        this.sampleCount = count;
        this.timestamp = timestamp;
    }
}
