package com.alreza.timing;

/**
 * Sorted ascending by timeMs. The scheduler sets fired once it has emitted the event.
 */
final class TimedEvent implements Comparable
{
    String  id;
    long    timeMs;
    boolean fired;

    public TimedEvent()
    {
        id = null;
        timeMs = 0;
        fired = false;
    }

    @Override
    public final int compareTo(Object o)
    {
        // The difference is truncated to an int, so only times within the int range of
        // each other compare correctly
        TimedEvent e = (TimedEvent)o;
        return (int)(timeMs - e.timeMs);
    }
}
