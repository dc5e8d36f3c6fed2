package com.alreza.timing;

/**
 * The codeword field holds the event id for TE_EVENT_TIMED and is null for every other type. The
 * timestamp is an elapsedRealtime() value in ms.
 */
public final class TimingEvent
{
    public TimingEventType type;
    public String codeword;
    public long timestamp;

    public interface TimingEventListener
    {
        public void onTimingEngineEvent(TimingEvent event);
    }

    public enum TimingEventType
    {
        TE_EVENT_TIMED,         // An external (timed) event is firing
        TE_EVENT_SEQUENCE_END,  // All events fired, nothing more to do
        TE_EVENT_MAX_MISSES,    // Stopping because codewords have timed out
        TE_EVENT_SYNC,          // A sync-point has been passed, engine is waiting for next
        TE_EVENT_INTERRUPTED    // switched to a new codeword without reaching the last event
    }

    public TimingEvent(TimingEventType type, String codeword, long time)
    {
        this.type = type;
        this.codeword = codeword;
        this.timestamp = time;
    }
}
