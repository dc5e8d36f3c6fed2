/*
 * Plays scripted audio into a fake microphone and checks the messages the Alreza plugin sends the
 * Unity object "Obj", read back from the Unity log tag. start sets the clock, installs a new Mic,
 * starts the plugin and its service and takes the shared decoder; a test then queues bursts with
 * feed, waits on waitFor for a message and may load event files with prepare. The recorder reads
 * on its own thread and the decoder outlives each test, so stop, down and tearDown end both before
 * the next start.
 */
package com.syritec.android.alreza;

import static com.alreza.decoderlibrary.AlrezaDecoder.AlrezaDecoderConfidence.*;
import static com.alreza.decoderlibrary.AlrezaDecoder.AlrezaDecoderReturnValue.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.alreza.decoderlibrary.AlrezaDecoder;
import com.obvalor.android.syritecQCAR.SyritecQCARPlayerNativeActivity;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AlrezaTest {
    // Every start is on the next hour: the clock restarts with each test, the shared decoder's
    // last packet time does not
    static int hours;
    Application app;
    AlrezaDecoder d;
    Mic mic;
    ServiceController<AlrezaService> svc;

    // The microphone: a 1024-sample read takes the next buffer of the test's bursts and moves the
    // clock on by its 128 ms; between bursts the room stays loud while the clock stands still
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Bursts queued by the test; the reader waits up to 20 ms for the next one only when the
         * current burst is used up.
         */
        final LinkedBlockingQueue<short[][]> q = new LinkedBlockingQueue<>();
        final ArrayDeque<short[]> burst = new ArrayDeque<>();
        /**
         * Set on each read so down() can wait for the recorder's thread to end.
         */
        volatile Thread reader;

        @Override public int readInShortArray(short[] a, int off, int n, boolean b) {
            reader = Thread.currentThread();
            try {
                if (n == 1024 && burst.isEmpty()) {
                    short[][] next = q.poll(20, TimeUnit.MILLISECONDS);
                    if (next != null) burst.addAll(Arrays.asList(next));
                }
            } catch (InterruptedException e) { }
            // Reads of any other size get silence and still move the clock by n / 8 ms; only a
            // missing burst buffer leaves the clock unmoved.
            short[] s = n == 1024 ? burst.poll() : new short[n];
            System.arraycopy(s == null ? noise(12000) : s, 0, a, off, n);
            if (s != null) ShadowSystemClock.advanceBy(Duration.ofMillis(n / 8));
            return n;
        }
    }

    static short[] noise(int level) {
        short[] s = new short[1024];
        Arrays.fill(s, (short) level);
        return s;
    }

    // 32 slots of 32 samples: the codeword's bits, most significant first, then the bits inverted
    static short[] code(int cw) {
        short[] s = new short[1024];
        // Slot i / 32 carries bit 15 - slot % 16, loud where the bit is 1 in the first half and 0
        // in the second; for 32768 only slot 0, then slots 17 to 31, are loud.
        for (int i = 0; i < 1024; i++)
            if ((cw >> (15 - i / 32 % 16) & 1) != i / 512) s[i] = 12000;
        return s;
    }

    // n loud buffers without a packet (128 ms each), then the codeword if any
    void feed(int n, int cw) {
        // For example feed(7, 31744) queues eight buffers: 896 ms of noise, then the codeword.
        short[][] b = new short[cw < 0 ? n : n + 1][];
        Arrays.fill(b, noise(12000));
        if (cw >= 0) b[n] = code(cw);
        mic.q.add(b);
    }

    String logs(String part) {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Unity"))
            if (l.msg.contains(part)) b.append(l.msg).append('\n');
        return b.toString();
    }

    // Polls Unity's messages, running the main looper; feeds `each` on every round it is missing
    int waitFor(String part, short[] each) throws Exception {
        // Returns the number of rounds it took, which the timeout test uses as a lower bound on
        // the buffers it fed.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (logs("").contains(part)) return i;
            if (each != null) mic.q.add(new short[][] {each});
            Thread.sleep(10);
        }
        throw new AssertionError("no " + part + " in " + logs(""));
    }

    Intent service(boolean started) throws Exception {
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            Intent s = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
            if (s != null) return s;
        }
        throw new AssertionError("service not " + (started ? "started" : "stopped"));
    }

    void start() throws Exception {
        // Brings elapsedRealtime to exactly `hours` hours: a second start at 1 h plus 3 s moves
        // the clock 59 min 57 s on, to 2 h.
        ShadowSystemClock.advanceBy(Duration.ofHours(++hours).minusMillis(SystemClock.elapsedRealtime()));
        // A fresh Mic per start, so the new recorder reads an empty queue.
        ShadowAudioRecord.setSource(mic = new Mic());
        AlrezaPlugin.startAlreza("Obj");
        // The service is built from the very intent the plugin started and given its start
        // command, as Android would.
        svc = Robolectric.buildService(AlrezaService.class, service(true)).create().startCommand(0, 1);
        d = AlrezaDecoder.sharedAlrezaDecoder;
    }

    void stop() throws Exception {
        AlrezaPlugin.stopAlreza();
        service(false);
        down();
    }

    // Android's onDestroy; the recorder's thread then ends, before another may read the microphone
    void down() throws Exception {
        svc.destroy();
        if (mic.reader != null) mic.reader.join(5000);
    }

    AlrezaDecoder.AlrezaDecoderReturnValue prepare(String events) {
        return d.alrezaDecoderPrepareWithEventFile(new ByteArrayInputStream(events.getBytes()), 1);
    }

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SyritecQCARPlayerNativeActivity.class).setup();
    }

    @After public void tearDown() throws Exception {
        // Ends a service a test left running and the shared decoder's event engine, so neither
        // carries into the next test.
        if (svc != null) down();
        if (d != null) d.alrezaDecoderStopEventEngine();
    }

    @Test public void listening() throws Exception {
        start();
        feed(0, 1234);
        // The event carries the codeword and then a number after a second colon, which the next
        // assertion requires to be digits.
        waitFor("ID_EVENT:1234:", null);
        assertTrue(logs("").matches("(?s).*Obj\\.onAlrezaDecoderEvent\\(ID_EVENT:1234:\\d+\\).*"));
        waitFor("Obj.onAlrezaDecoderConfidenceChange(ID_CONFIDENCE_HIGH)", null);
        stop();
        assertEquals(ID_STOPPED, d.alrezaDecoderGetState());
        assertFalse(mic.reader.isAlive());
        start();
        assertEquals(ID_DECODING, d.alrezaDecoderGetState());
        feed(0, 4321);
        waitFor("ID_EVENT:4321:", null);
        // One all-zero buffer makes the decoder report the microphone lost and stop.
        mic.q.add(new short[][] {new short[1024]});
        waitFor("Obj.onAlrezaDecoderError(ID_ERROR_MIC_LOST:", null);
        assertEquals(ID_STOPPED, d.alrezaDecoderGetState());
    }

    @Test public void timedEvents() throws Exception {
        start();
        feed(0, 1000);
        waitFor("ID_EVENT:1000:", null);
        assertEquals(ID_OK, prepare("<events><event id='a' time='11.0'/><event id='c' time='11.318'/>"
                + "<event id='b' time='11.8'/></events>"));
        // Sync 31744 is stream time 10188 ms at its buffer's stamp and is taken 1128 ms later: a is
        // due, c is 2 ms ahead and fires at once, once; b is ahead and fires once the clock has passed it
        feed(7, 31744);
        waitFor("ID_EVENT_EE_SYNC", null);
        assertFalse(logs("ID_EVENT:a:").isEmpty());
        assertEquals(1, logs("ID_EVENT:c:").split("\n").length);
        // Four more buffers move the clock 512 ms: from 11316 ms, where c at 11318 was 2 ms ahead,
        // stream time reaches about 11828, past b at 11800.
        feed(4, -1);
        waitFor("ID_EVENT_EE_END", null);
        assertFalse(logs("ID_EVENT:b:").isEmpty());
        assertEquals(ID_DECODING, d.alrezaDecoderGetState());
        assertEquals(ID_CONFIDENCE_HIGH, d.alrezaDecoderGetConfidence());
    }

    @Test public void sequenceIsInterruptedClearedAndTimesOut() throws Exception {
        String far = "<events><event id='z' time='99'/></events>";
        start();
        feed(0, 2000);
        waitFor("ID_EVENT:2000:", null);
        assertEquals(ID_OK, prepare(far));
        feed(7, 31744);
        waitFor("ID_EVENT_EE_SYNC", null);
        // A different codeword while the sequence runs interrupts it and is itself reported.
        feed(7, 3000);
        waitFor("ID_EVENT:3000:", null);
        assertFalse(logs("ID_EVENT_EE_INTERRUPTED").isEmpty());
        ShadowLog.clear();
        assertEquals(ID_OK, prepare(far));
        // Stopping the engine after a load means neither the sync nor the codeword that follows
        // raises any EE_ message.
        d.alrezaDecoderStopEventEngine();
        feed(7, 31744);
        feed(7, 4000);
        waitFor("ID_EVENT:4000:", null);
        assertEquals("", logs("EE_"));
        // The sync kept from above starts this load at once; then syncs stop for over 1 s plus one
        assertEquals(ID_OK, prepare(far));
        feed(7, 31744);
        // Loud noise is fed each round until the timeout, and at least 16 rounds must pass first.
        assertTrue(waitFor("ID_EVENT_EE_TIMEOUT", noise(12000)) >= 16);
        ShadowLog.clear();
        // The timed-out codeword is reported again when it returns, so that it may be loaded again
        feed(7, 4000);
        waitFor("ID_EVENT:4000:", null);
    }

    @Test public void packetsUnderOneSecondApartAreDroppedAndSyncCodewordsRaiseNoEvent() throws Exception {
        start();
        feed(0, 31743);
        // Between buffer starts, six noise buffers leave 7 × 128 = 896 ms, under a second, and
        // seven leave 1024 ms; of these six codewords only 31743 and 32768 may be reported.
        feed(0, 1002);
        feed(6, 31744);
        feed(6, 1003);
        feed(0, 32767);
        feed(7, 32768);
        waitFor("ID_EVENT:32768:", null);
        assertEquals(2, logs("onAlrezaDecoderEvent").split("\n").length);
        assertFalse(logs("ID_EVENT:31743:").isEmpty());
    }

    @Test public void confidenceFollowsTheSignalColour() throws Exception {
        String c = "Obj.onAlrezaDecoderConfidenceChange(ID_CONFIDENCE_";
        start();
        // Rising levels 1000, 3000 and 10000 must give LOW, MEDIUM and HIGH as three consecutive
        // messages.
        mic.q.add(new short[][] {noise(1000), noise(1000), noise(3000), noise(10000)});
        waitFor(c + "LOW)\n" + c + "MEDIUM)\n" + c + "HIGH)", null);
        assertEquals(ID_CONFIDENCE_HIGH, d.alrezaDecoderGetConfidence());
        d.alrezaDecoderStop();
        assertEquals(ID_CONFIDENCE_UNKNOWN, d.alrezaDecoderGetConfidence());
    }

    @Test public void badEventFilesFailToUnityAndDoNotBlockALaterLoad() throws Exception {
        start();
        feed(0, 5000);
        waitFor("ID_EVENT:5000:", null);
        // An empty stream fails on reading and the malformed files below fail on parsing; each
        // failure also sends Unity one ID_ERROR_EVENT_ENGINE error, three in all.
        assertEquals(ID_EVENT_XML_READ_FAIL, prepare(""));
        assertEquals(ID_EVENT_XML_PARSE_FAIL, prepare("<events><cue id='x' time='1'/><event time='1'/>"
                + "<event id='x' time='0'/><event id='y' time='t'/></events>"));
        assertEquals(ID_EVENT_XML_PARSE_FAIL, prepare("<events><event id='x' time='11'>"));
        assertEquals(3, logs("Obj.onAlrezaDecoderError(ID_ERROR_EVENT_ENGINE:").split("\n").length);
        // A failed load leaves no events for the next sync to fire
        feed(7, 31744);
        // No message is awaited here, so the sleep gives the reader time to consume the burst.
        Thread.sleep(500);
        assertEquals("", logs("ID_EVENT:x:") + logs("EE_"));
        for (int unread = 0; unread < 2; unread++) {
            ByteArrayInputStream good = new ByteArrayInputStream("<event id='x' time='1'/>".getBytes());
            assertEquals(ID_OK, d.alrezaDecoderPrepareWithEventFile(good, 1));
            // The first good load reads its stream to the end; the second, made while the first
            // file is still loaded, must leave at least one byte unread and still answer ID_OK.
            assertEquals(unread, Math.min(good.available(), 1));
        }
    }
}
