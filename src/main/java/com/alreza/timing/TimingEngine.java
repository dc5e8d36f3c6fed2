package com.alreza.timing;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Front end over EventScheduler. It loads an event sequence per codeword and feeds it sync
 * codewords. It reports TE_EVENT_MAX_MISSES when no sync arrives within missedCodewordTimeoutMs.
 * It must be constructed on a thread with a Looper, because it creates a Handler.
 */
public final class TimingEngine
{
    // Stop following codewords when the time since the last sync exceeds this time
    private long missedCodewordTimeoutMs;
    private String codeword;
    private ArrayList timingListeners;
    private ArrayList resultListeners;
    private EventScheduler scheduler;
    private Handler timeoutHandler;
    // Records the most recent non-timed event type dispatched to the listeners, so that
    // consecutive sync events are not dispatched
    private TimingEvent.TimingEventType lastEventType = TimingEvent.TimingEventType.TE_EVENT_SEQUENCE_END;

    private void stopTimers()
    {
        // What 0 identifies is the one message type used, the missed-codeword timeout.
        timeoutHandler.removeMessages(0);
        scheduler.stop();
    }

    private void restartTimeout()
    {
        // Removing first keeps at most one timeout pending, so each call moves the deadline
        // instead of adding a second one.
        timeoutHandler.removeMessages(0);

        if(missedCodewordTimeoutMs > 0)
        {
            timeoutHandler.sendEmptyMessageDelayed(0, missedCodewordTimeoutMs);
        }
    }

    /**
     * The elapsed argument must come from SystemClock.elapsedRealtime(), because the scheduler
     * extrapolates from it using that clock. A non-numeric codeword makes the scheduler throw
     * NumberFormatException.
     */
    public final SyncResult syncCodeword(String codeword, long elapsed)
    {
        SyncResult r;

        // Same codeword as the running sequence: just restart the missed-codeword timer
        if(this.codeword != null && this.codeword.equals(codeword))
        {
            restartTimeout();
            r = new SyncResult(SyncResult.ResultCode.TE_OK, null);
        }
        else
        {
            r = scheduler.startSync(codeword, elapsed);

            // This covers non-sync codewords. If a sequence is loaded, it is torn down as well as
            // stopped.
            if(r.code != SyncResult.ResultCode.TE_OK)
            {
                if(this.codeword != null)
                {
                    // The engine was in a non-stopped state when it got a new sync-codeword. Always
                    // send an EVENT_INTERRUPTED message to help the caller keep a consistent state
                    dispatchEvent(new TimingEvent(TimingEvent.TimingEventType.TE_EVENT_INTERRUPTED,
                                                  null, SystemClock.elapsedRealtime()));

                    // Drop the scheduler's events and sync-points
                    scheduler.clearEvents();
                }

                // Sync failed, so stop everything
                stop();
            }
            else
            {
                // If there's currently a sequence running, reset the missed-sync timer
                if(this.codeword != null)
                    restartTimeout();
            }
        }

        return r;
    }

    public final SyncResult loadEvents(String codeword, InputStream eventStream, long timeoutSec)
    {
        SyncResult r;

        // If we're already running the requested sequence, just return.
        if(this.codeword != null && this.codeword.equals(codeword))
            r = new SyncResult(SyncResult.ResultCode.TE_OK, null);
        else
        {
            // One extra second of slack, e.g. timeoutSec 10 gives 11000 ms. A timeoutSec of -1
            // gives 0, which disables the timeout.
            missedCodewordTimeoutMs = (timeoutSec + 1) * 1000;
            r = scheduler.loadEvents(eventStream);

            // The codeword is recorded only when the load succeeds. Until stop() or reset() clears
            // it, a repeat call with it returns TE_OK without reloading. A failure is told to the
            // result listeners.
            this.codeword = r.code == SyncResult.ResultCode.TE_OK ? codeword : null;

            if(r.code != SyncResult.ResultCode.TE_OK && resultListeners != null)
            {
                Iterator i = resultListeners.iterator();
                while(i.hasNext())
                    ((SyncResult.ResultListener)i.next()).onTimingEngineError(r);
            }
        }

        return r;
    }

    public final void stop()
    {
        stopTimers();
        // Make sure the next load works, even with the same codeword
        codeword = null;
    }

    public final void setTimingParams(long period, long offset)
    {
        // The scheduler's period is twice the given value, e.g. a period of 5040 gives its default
        // of 10080 ms.
        scheduler.setPeriod(2 * period);
        scheduler.setOffset(offset);
    }

    public final void addResultListener(SyncResult.ResultListener listener)
    {
        if(resultListeners == null)
            resultListeners = new ArrayList(5);

        resultListeners.add(listener);
    }

    public final void addTimingListener(TimingEvent.TimingEventListener listener)
    {
        if(timingListeners == null)
            timingListeners = new ArrayList(5);

        timingListeners.add(listener);
    }

    /**
     * Listeners run on the caller's thread. That is the timing thread for timed, sync and
     * sequence-end events, and the Handler's thread for TE_EVENT_MAX_MISSES.
     */
    public final void dispatchEvent(TimingEvent event)
    {
        // Always stop everything as the last event fires
        if(event.type == TimingEvent.TimingEventType.TE_EVENT_SEQUENCE_END)
            stopTimers();

        if(timingListeners != null)
        {
            // Timed events are always dispatched. Other events only when the type changes
            // and either the previous or the current one is a sync event.
            if(event.type == TimingEvent.TimingEventType.TE_EVENT_TIMED ||
               (lastEventType != event.type &&
                (lastEventType == TimingEvent.TimingEventType.TE_EVENT_SYNC ||
                 event.type    == TimingEvent.TimingEventType.TE_EVENT_SYNC)))
            {
                // Timed events leave lastEventType alone, so SYNC, TIMED, SYNC drops the second
                // SYNC.
                if(event.type != TimingEvent.TimingEventType.TE_EVENT_TIMED)
                    lastEventType = event.type;

                Iterator i = timingListeners.iterator();
                while(i.hasNext())
                    ((TimingEvent.TimingEventListener)i.next()).onTimingEngineEvent(event);
            }
        }
    }

    /**
     * Unlike stop(), this also empties the scheduler's events and sync points.
     */
    public final void reset()
    {
        stopTimers();
        scheduler.clearEvents();
        codeword = null;
    }

    public TimingEngine()
    {
        timingListeners = null;
        resultListeners = null;
        codeword = null;
        missedCodewordTimeoutMs = -1; // i.e. sequence will never time-out

        scheduler = new EventScheduler(this);

        // Bound to the constructing thread's Looper, so the timeout runs on that thread.
        timeoutHandler = new Handler()
        {
            @Override
            public final void handleMessage(Message msg)
            {
                // Codewords have stopped coming: stop, and forget the codeword, so that it is
                // reported and loaded again when it returns
                stop();
                dispatchEvent(new TimingEvent(TimingEvent.TimingEventType.TE_EVENT_MAX_MISSES,
                                              null, SystemClock.elapsedRealtime()));
            }
        };
    }
}
