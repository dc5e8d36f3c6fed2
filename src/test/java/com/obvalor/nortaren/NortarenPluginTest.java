/*
 * Runs NortarenPlugin against a scripted microphone and reads, from the log, what it sends the
 * Muffin Unity object. The microphone plays the looped swells fingerprint file, a second generated
 * reference, seeded noise or a steady rise. Mic paces the reads and can hold them back until the
 * reference database is ready. The stopped helper waits for the read count to settle, which shows
 * that recording has ended. The last tests drive RecordingIdentificationController directly and
 * collect its results through an events handler.
 */
package com.obvalor.nortaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.local.RefDb;
import com.nortaren.ears.predator.Predator;
import com.nortaren.ears.xtr.Signature;
import com.nortaren.lars_demo_static_content.components.RecordingIdentificationController;
import com.nortaren.lars_demo_static_content.components.RefDbInstance;
import com.obvalor.android.syritecQCAR.SyritecQCARPlayerNativeActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.LongToIntFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NortarenPluginTest {
    private static final String SWELLS = "src/main/assets/fingerprints/swells.fpr";
    // Every frame louder than the last: all fingerprint bits set
    private static final LongToIntFunction RISING = p -> (int) Math.min(32767, p / 45);
    private final NortarenPlugin plugin = NortarenPlugin.instance;
    private short[] swells;
    private long swellsId;

    /** The microphone: each 600 ms read takes 20 ms. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        final LongToIntFunction sound;
        /**
         * Each read waits in 20 ms steps until this returns true, so a test can hold the recorder
         * back. It is volatile because the test sets it while the recorder thread reads it.
         */
        volatile BooleanSupplier ready = () -> true;
        volatile int reads;
        /**
         * Sample position carried across reads, so the sound continues where the last read ended.
         */
        long pos;

        Mic(LongToIntFunction sound) {
            this.sound = sound;
            ShadowAudioRecord.setSource(this);
        }

        @Override
        public int readInShortArray(short[] a, int off, int n, boolean blocking) {
            try {
                do
                    Thread.sleep(20);
                while (!ready.getAsBoolean());
            } catch (InterruptedException e) {
            }
            for (int i = 0; i < n; i++)
                a[off + i] = (short) sound.applyAsInt(pos++);
            reads++;
            return n;
        }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(SyritecQCARPlayerNativeActivity.class).setup();
        byte[] bytes = Files.readAllBytes(Paths.get(SWELLS));
        swells = new short[bytes.length / 2];
        // The file holds 16-bit little-endian samples, and the same bytes give the id the plugin
        // is expected to report.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(swells);
        swellsId = new Signature(ByteBuffer.wrap(bytes)).getFingerprint().computeId();
    }

    private int swells(long p) {
        return swells[(int) (p % swells.length)];
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 100 polls of 100 ms, about 10 s, without failing; the assertions that
        // follow then fail instead.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
    }

    /** @return the reads made once they stop for 300 ms, or -1 */
    private static int stopped(Mic mic) throws InterruptedException {
        int n = -1;
        // Polls every 300 ms, up to 40 times, until the count is nonzero and unchanged over one
        // wait. It returns -1 if the count was still moving at the end, and 0 if it never left
        // zero.
        for (int i = 0; i < 40 && (n != mic.reads || n == 0); i++) {
            n = mic.reads;
            Thread.sleep(300);
        }
        return n == mic.reads ? n : -1;
    }

    private static List<String> muffins() {
        List<String> sent = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.startsWith("Muffin.onMuffinMessageRecieved("))
                sent.add(item.msg);
        return sent;
    }

    private static String silence() throws Exception {
        File file = File.createTempFile("silence", ".fpr");
        // 88200 zero bytes make one second of silent 16-bit audio at 44.1 kHz.
        Files.write(file.toPath(), new byte[88200]);
        return file.getPath();
    }

    private static RecordingIdentificationController controller(final List<ArrayList<IdentifyResult>> results) {
        RecordingIdentificationController controller = new RecordingIdentificationController(Settings.QUERY_DURATION, true);
        controller.setControllerEventsHandler(new RecordingIdentificationController.ControllerEvents() {
            @Override
            protected void earsResult(RecordingIdentificationController.EarsType type, ArrayList<IdentifyResult> result, long ms) {
                // Every identification result list is appended here from whichever thread reports
                // it, which is why the callers pass a CopyOnWriteArrayList.
                results.add(result);
            }
        });
        return controller;
    }

    @Test
    public void startNortarenSendsTheReferenceItHears() throws Exception {
        new Mic(this::swells);
        plugin.startNortaren("Muffin");
        await(() -> !muffins().isEmpty());
        plugin.stopNortaren();
        // Splitting "Muffin.onMuffinMessageRecieved(5:97.0:12)" on parentheses and colons gives
        // the name, id 5, confidence 97.0 and 12; the last value only has to parse as a number.
        String[] sent = muffins().get(0).split("[(:)]");
        assertEquals(swellsId, Long.parseLong(sent[1]));
        assertTrue(sent[2], Float.parseFloat(sent[2]) >= Settings.CONFIDENCE_THRESHOLD);
        Long.parseLong(sent[3]);
    }

    @Test
    public void twoReferencesHeardOneAfterTheOtherAreEachSentWhileTheyPlay() throws Exception {
        // The other reference: 50 ms frames, quiet and loud by turns
        ByteBuffer bytes = ByteBuffer.allocate(176400).order(ByteOrder.LITTLE_ENDIAN);
        // 88200 samples make 2 s at 44.1 kHz, in 40 frames of 2205 samples that alternate 1000,
        // 8000, 1000 and so on.
        for (int i = 0; i < 88200; i++)
            bytes.putShort((short) (i / 2205 % 2 == 0 ? 1000 : 8000));
        File other = File.createTempFile("other", ".fpr");
        Files.write(other.toPath(), bytes.array());
        long otherId = new Signature(ByteBuffer.wrap(bytes.array())).getFingerprint().computeId();
        final RefDb refdb = RefDbInstance.getRefdb();
        refdb.reset();
        // swells, then the other from frame 241: the windows from 0 and 4.2 s hear swells alone,
        // those from 12.6 s on the other alone, starting on a loud frame, so that, as swells after
        // its first window, it matches at 95
        Mic mic = new Mic(p -> p < 241 * 2205 ? swells(p) : bytes.getShort((int) ((p - 241 * 2205) % 88200) * 2));
        // No audio is read until both references are loaded, so even the first window has both to
        // match against.
        mic.ready = () -> refdb.count() == 2;
        plugin.startNortaren("Muffin");
        await(() -> refdb.count() == 1);
        plugin.loadSingleFingerPrint(other.getPath());
        await(() -> muffins().size() >= 5);
        plugin.stopNortaren();
        List<String> sent = muffins();
        // Message 2 is left unchecked because its window starts at 8.4 s and spans the switch from
        // swells to the other reference.
        for (int i : new int[] {0, 1, 3, 4})
            assertEquals(sent.toString(), i < 2 ? swellsId : otherId, Long.parseLong(sent.get(i).split("[(:]")[1]));
    }

    @Test
    public void startNortarenSendsNothingForUnrelatedSoundAndStopsWhenTheTriesRunOut() throws Exception {
        final Random random = new Random(1);
        Mic mic = new Mic(p -> random.nextInt(8001) - 4000);
        plugin.startNortaren("Muffin");
        int reads = stopped(mic);
        // MAX_TRIES 7 s windows, each 4.2 s after the last, end at 23.8 s: the 40th read
        assertTrue(reads + " reads", reads >= 40);
        assertTrue(muffins().isEmpty());
    }

    @Test
    public void aResultBelowTheConfidenceThresholdIsNotSent() throws Exception {
        // swells has 32 of its 40 bits set, so rising sound matches it at 60: enough for the
        // predator (50), short of CONFIDENCE_THRESHOLD
        Mic mic = new Mic(RISING);
        plugin.startNortaren("Muffin");
        // A positive count shows that the recorder ran and then stopped by itself.
        assertTrue(stopped(mic) > 0);
        assertTrue(muffins().isEmpty());
    }

    @Test
    public void stopNortarenStopsRecording() throws Exception {
        final Mic mic = new Mic(p -> 0);
        plugin.startNortaren("Muffin");
        await(() -> mic.reads > 2);
        plugin.stopNortaren();
        int reads = stopped(mic);
        // Fewer than 10 reads means recording ended with stopNortaren, well short of the 40 reads
        // a run that exhausts its tries reaches.
        assertTrue(reads + " reads", reads > 2 && reads < 10);
    }

    @Test
    public void loadFingerPrintsLoadsTheAssetsAndLoadSingleFingerPrintAddsAFile() throws Exception {
        final RefDb refdb = RefDbInstance.getRefdb();
        refdb.reset();
        // With an empty argument, the asset fingerprints alone give one entry, and the added
        // silence file makes two.
        plugin.loadFingerPrints("");
        await(() -> refdb.count() == 1);
        plugin.loadSingleFingerPrint(silence());
        assertEquals(2, refdb.count());
    }

    @Test
    public void registerLiscenceIsRefusedAndDeRegisterLiscenceReturns() {
        plugin.registerLiscence();
        // The plugin logs under its own class name, and the refusal is the last line.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(NortarenPlugin.class.getName());
        assertEquals("License error:\nlicense file not found", logs.get(logs.size() - 1).msg);
        plugin.deRegisterLiscence();
    }

    @Test
    public void identifySamplesDirectlyIdentifiesTheSamples() throws Exception {
        RefDbInstance.getRefdb().reset();
        plugin.loadSingleFingerPrint(SWELLS);
        List<ArrayList<IdentifyResult>> results = new CopyOnWriteArrayList<ArrayList<IdentifyResult>>();
        // These are the samples for QUERY_DURATION at 44.1 samples per unit, taken from the start
        // of swells; for example, 7000 gives 308700.
        short[] samples = new short[Settings.QUERY_DURATION * 441 / 10];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) swells(i);
        controller(results).identifySamplesDirectly(samples);
        // The result is read without waiting, so it must have been reported before
        // identifySamplesDirectly returned.
        assertEquals(swellsId, results.get(0).get(0).getId());
    }

    @Test
    public void onlyResultsBeforeTheFirstZeroConfidenceReachThePredator() throws Exception {
        RefDbInstance.getRefdb().reset();
        plugin.loadSingleFingerPrint(SWELLS);
        plugin.loadSingleFingerPrint(silence());
        // With the predator taking any confidence, rising sound finds swells at 60, silence at 0
        int minConf = Predator.DEFAULT_CONFIDENCE;
        // This is a static setting, so the old value is restored in finally and later tests see
        // the default.
        Predator.DEFAULT_CONFIDENCE = 0;
        final List<ArrayList<IdentifyResult>> results = new CopyOnWriteArrayList<ArrayList<IdentifyResult>>();
        RecordingIdentificationController controller = controller(results);
        new Mic(RISING);
        try {
            controller.startRecorder();
            await(() -> !results.isEmpty());
        } finally {
            // Stopping in finally keeps the recorder from reading on into later tests.
            controller.stopRecorder();
            Predator.DEFAULT_CONFIDENCE = minConf;
        }
        // Only swells reaches the handler, since it is the result before silence's zero
        // confidence.
        assertEquals(1, results.get(0).size());
        assertEquals(swellsId, results.get(0).get(0).getId());
    }
}
