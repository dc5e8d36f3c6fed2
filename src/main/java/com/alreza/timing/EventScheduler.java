package com.alreza.timing;

import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.xml.sax.SAXException;

/**
 * A single timing thread walks the time-sorted events. It fires each one when the stream time,
 * extrapolated from the newest sync point, reaches it.
 */
final class EventScheduler implements Runnable
{
    // Timed events loaded from the event XML, sorted by time
    private ArrayList events;

    // Holds sync timers. When new codewords arrive, the times they would represent are re-calculated and
    // added to this list (the class uses the last value in the list to calculate firing times).
    private ArrayList syncPoints;

    private TimingEngine engine;
    // Sync point received before any events were loaded; loadEvents() starts the
    // timing thread with it if it is still recent enough
    private SyncPoint pendingSync;

    /**
     * Added to every computed sync time, in ms.
     */
    private long codewordOffset;

    // Time between consecutive sync codewords in ms
    private long codewordPeriod;

    // Statistical information kept to measure firing error/jitter, from the difference
    // between the current sync time and the event time when the event actually fired.
    // Reset in loadEvents().
    private int errorCount;
    private long minErrorMs;
    private long maxErrorMs;
    private long sumErrorMs;

    /**
     * An unfired event up to this many ms in the past is still fired late. An older one is
     * skipped.
     */
    private long toleranceMs;

    // Range of codewords that are sync codewords
    private final long syncCodewordMin = 31744;
    private final long syncCodewordMax = 32767;
    private final long noSyncTime = -1;
    private Thread thread = null;
    private boolean stopRequested = false;
    /**
     * Events due within this many ms are fired at once instead of waited for.
     */
    private final long firingLeadMs = 5;

    private void emitEvent(TimingEvent.TimingEventType type, String mediaId, long timestamp)
    {
        TimingEvent event = new TimingEvent(type, mediaId, timestamp);
        engine.dispatchEvent(event);
    }

    // Calculates the current sync time based on the most recent sync point (read from the end of the
    // array), or -1 if there is none.
    private long currentSyncTime()
    {
        long time = noSyncTime;

        // Synchronise on syncPoints since points can be added by calls to startSync
        synchronized(syncPoints)
        {
            if(syncPoints.size() > 0)
            {
                SyncPoint s = (SyncPoint)syncPoints.get(syncPoints.size() - 1);
                time = s.syncTime + (SystemClock.elapsedRealtime() - s.elapsedAtSync);
            }
        }

        return time;
    }

    // Attempts to load an XML file containing event times (in seconds) and returns one of the
    // status codes defined in SyncResult.ResultCode. The description field in the returned
    // SyncResult object contains a user-suitable error string describing the problem on error
    public final SyncResult loadEvents(InputStream stream)
    {
        // Make sure to reset thread in case we're already running; stop() waits for it to end.
        stop();

        // This list is handed to the XML handler, which appends into it directly.
        events.clear();

        synchronized(syncPoints)
        {
            syncPoints.clear();
        }

        String eventXml = null;

        try
        {
            byte[] b = new byte[1024];
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            int r;

            // The whole stream is read into memory and decoded at once, so a character split
            // between two reads stays whole. An empty stream is reported as a read failure.
            while((r = stream.read(b)) >= 0)
                s.write(b, 0, r);

            eventXml = s.size() > 0 ? s.toString() : null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            eventXml = null;
        }

        SyncResult r;

        if(eventXml == null)
        {
            r = new SyncResult(SyncResult.ResultCode.TE_ERROR_ASSET_READ_FAIL,
                               "Failed to read event file " + stream.toString());
            Log.e("AlrezaDecoder", r.message);
        }
        else // Read OK
        {
            String error = null;

            try
            {
                EventXmlHandler xmlHandler = new EventXmlHandler(events);
                Xml.parse(eventXml, xmlHandler);
            }
            catch(SAXException e)
            {
                e.printStackTrace();
                error = "Error when parsing event XML";
            }

            // Elements the handler dropped do not count as errors. Only a SAX failure or an empty
            // result gives TE_ERROR_ASSET_PARSE_FAIL.
            if(error != null || events.size() <= 0)
            {
                if((error == null || error.length() == 0) && events.size() == 0)
                    error = "No events in XML";

                // A failed load leaves no events, not those parsed before the error.
                events.clear();
                r = new SyncResult(SyncResult.ResultCode.TE_ERROR_ASSET_PARSE_FAIL, error);
                Log.e("AlrezaDecoder", r.message);
            }
            else
            {
                // run() relies on ascending time order and takes the first matching event as the
                // next one.
                Collections.sort(events);
            	r = new SyncResult(SyncResult.ResultCode.TE_OK, null);

                // If a sync arrived before the events were loaded and is recent enough
                // (within half a codeword period plus a second), start the timing thread with it
                if(thread == null && pendingSync != null &&
                   pendingSync.elapsedAtSync > SystemClock.elapsedRealtime()
                                                - (1000 + codewordPeriod / 2))
                {
                    synchronized(syncPoints)
                    {
                        syncPoints.add(pendingSync);
                    }

                    pendingSync = null;
                    stopRequested = false;

                    thread = new Thread(this);
                    thread.start();
                }
            }
        }

        // Reset error statistics
        minErrorMs = maxErrorMs = sumErrorMs = errorCount = 0;

        return r;
    }

    // Sync codewords must be in the range syncCodewordMin <= codeword <= syncCodewordMax
    public final SyncResult startSync(String sync, long elapsedTime)
    {
        // Convert the codeword to a sync time, ignoring invalid values
        // A non-numeric codeword throws NumberFormatException to the caller.
        long syncCodeword = Long.parseLong(sync);

        // Example with the defaults: codeword 31744 gives 10080 + 108 = 10188 ms, and 31745 gives
        // 20268 ms.
        long newSyncTime = ((syncCodeword != 0 &&
                             syncCodeword >= syncCodewordMin &&
                             syncCodeword <= syncCodewordMax)
                                ? ((1 + syncCodeword - syncCodewordMin) * codewordPeriod + codewordOffset)
                                : noSyncTime);

        SyncResult r;

        if(newSyncTime == noSyncTime)
        {
            r = new SyncResult(SyncResult.ResultCode.TE_NOT_SYNC_CODEWORD, null);
        }
        else // A valid sync codeword was received
        {
            // Each sync appends a point, and the list grows until the next load or clear. Only the
            // newest point is read.
            if(!events.isEmpty())
            {
                // Add a new point to the list
                SyncPoint p = new SyncPoint(elapsedTime, newSyncTime);

                synchronized(syncPoints)
                {
                    syncPoints.add(p);
                }

                // A thread that is already ending, e.g. after its sequence end, is waited for, so
                // that a new one takes this sync
                if(thread != null && stopRequested)
                    stop();

                if(thread == null)
                {
                    stopRequested = false;
                    thread = new Thread(this);
                    thread.start();
                }
                else
                {
                    // The thread is already running: interrupt it so it re-schedules
                    // using the new sync time
                    thread.interrupt();
                }
            }
            else
            {
                // No events yet, keep the sync point for loadEvents()
                pendingSync = new SyncPoint(elapsedTime, newSyncTime);
            }

            r = new SyncResult(SyncResult.ResultCode.TE_OK, null);
        }

        return r;
    }

    // Stops running the current sequence (has no effect if no sequence is running)
    public final void stop()
    {
        // The thread sees this on its next loop check or interrupt, and then clears its own
        // reference.
        stopRequested = true;

        Thread t = thread;
        if(t != null)
        {
            t.interrupt();

            // Called from another thread, this waits until the thread has ended, so that the
            // events may be changed and a new thread started.
            if(t != Thread.currentThread())
            {
                try
                {
                    t.join();
                }
                catch(InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Thread resets itself when stopped
    }

    public final void setOffset(long offset) { codewordOffset = offset; }
    public final void clearEvents() { stop(); events.clear(); synchronized(syncPoints) { syncPoints.clear(); } }

    public final void setPeriod(long period) { codewordPeriod = period; }

    public EventScheduler(TimingEngine engine)
    {
        // Default codeword period of 10080 ms and offset of 108 ms
        codewordOffset = 108;
        codewordPeriod = 10080;
        toleranceMs = 500;

        events = new ArrayList(20);
        syncPoints = new ArrayList(20);
        this.engine = engine;
        pendingSync = null;
    }

    @Override
    public final void run()
    {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        while(!stopRequested)
        {
            long syncTime = currentSyncTime();
            TimedEvent event = null;

            Iterator i = events.iterator();

            while(i.hasNext())
            {
                TimedEvent e = (TimedEvent)i.next();
                // This picks the first event that is either unfired and no more than toleranceMs
                // behind, or ahead by at least firingLeadMs. Example: at 10000, an unfired event at
                // 9600 is picked and one at 9400 is skipped. An event already fired is picked again
                // if a later sync places it that far ahead, not when it was fired early.
                if((!e.fired && e.timeMs > syncTime - toleranceMs) || e.timeMs >= syncTime + firingLeadMs)
                {
                    event = e;
                    break;
                }
            }

            // Wait for the next event to be supposed to fire, OR until we get interrupted.
            // If nothing is left to fire, stop instead.
            if(event == null)
            {
                // dispatchEvent stops the timers on this event, and setting stopRequested ends the
                // loop.
                emitEvent(TimingEvent.TimingEventType.TE_EVENT_SEQUENCE_END, null,
                		  SystemClock.elapsedRealtime());
                stopRequested = true;
            }
            else
            { // There are more events scheduled
                syncTime = currentSyncTime(); // Re-evaluate, since the time we just checked could change
                // Example: an event at 10003 with a sync time of 10000 fires now.
                if(event.timeMs < syncTime + firingLeadMs)
                {
                    // The event time has passed - fire it immediately (no error statistics are kept for it)
                    long currentTime = SystemClock.elapsedRealtime();
                    emitEvent(TimingEvent.TimingEventType.TE_EVENT_TIMED, event.id, currentTime);
                    event.fired = true;
                }
                else
                {
                    // Sent while waiting between events
                    emitEvent(TimingEvent.TimingEventType.TE_EVENT_SYNC, null, SystemClock.elapsedRealtime());

                    // At least firingLeadMs here, so wait() never receives 0, which would mean
                    // waiting without a time limit.
                    long waitTime = event.timeMs - syncTime;

                    // wait() needs this object's monitor. An interrupt from startSync or stop()
                    // ends it with InterruptedException.
                    synchronized(thread)
                    {
                        try
                        {
                            thread.wait(waitTime);
                        }
                        catch(InterruptedException e)
                        {
                            // The loop re-checks stopRequested before choosing the next event
                            // again.
                            continue; // Re-calculate the firing time in case something's changed
                        }
                    }

                    // How late the event fires, relative to the current sync time
                    long error = currentSyncTime() - event.timeMs;

                    // Both extremes start at 0, so the minimum never rises above 0 and the maximum
                    // never falls below 0.
                    if(error < minErrorMs)
                        minErrorMs = error;

                    if(error > maxErrorMs)
                        maxErrorMs = error;

                    sumErrorMs += error;
                    errorCount++;

                    emitEvent(TimingEvent.TimingEventType.TE_EVENT_TIMED, event.id,
                    		  SystemClock.elapsedRealtime());

                    event.fired = true;
                }
            }
        }

        // With the reference cleared, startSync or loadEvents can start a new thread.
        thread = null;
    }
}
