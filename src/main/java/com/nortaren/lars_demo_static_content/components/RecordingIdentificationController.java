/*
 * Runs the record, extract and search pipeline for LARS identification and reports each stage to a
 * ControllerEvents handler. startRecorder starts an ExtractorThread and then a SampleRecorder.
 * Recorded samples reach the extractor through onRecorded, and each full fingerprint arrives in
 * onFingerprintFull, where it is queued on a SearchThread kept per EarsType. Results and errors
 * come back through onSearchResult and onSearchError. The recording flag is shared by
 * startRecorder, stopRecorder and identifySamplesDirectly; it gates which callbacks forward data
 * and refuses a second start while one is active.
 */
package com.nortaren.lars_demo_static_content.components;

import android.util.Log;

import com.nortaren.android.common.ExtractorTask;
import com.nortaren.android.common.ExtractorThread;
import com.nortaren.android.common.SampleRecorder;
import com.nortaren.android.common.SearchTask;
import com.nortaren.android.common.SearchThread;
import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.local.RefDb;
import com.nortaren.ears.predator.Hypothesis;
import com.nortaren.ears.predator.HypothesisList;
import com.nortaren.ears.predator.Predator;
import com.nortaren.ears.xtr.Fingerprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordingIdentificationController
implements SampleRecorder.Listener, SearchTask.Listener, ExtractorTask.Listener {
	public enum EarsType {lars}
	
	/**
	 * Every hook has an empty body, so a subclass overrides only the events it needs; the
	 * controller's callbacks call each of them.
	 */
	public static abstract class ControllerEvents {
		protected void recorderInited(int sampleRate, int channels) {}
		protected void recorderUpdate(short[] sampeRecorderPCMBuffer, int samplesWaitingToBeReadCount) {}
		protected void recorderRecorded(short[] sample) {}
		protected void recorderInitError() {}
		protected void identificationRequestSent() {}
		protected void extractorError(String message, Integer errorNumber) {}
		protected void earsError(EarsType earsType, String message, Integer errorNumber) {}
		protected void earsResult(EarsType earsType, ArrayList<IdentifyResult> result, long identificationTime) {}
	}
	/**
	 * Overlap fraction given to the extractor when overlap is on; 0.0 is passed otherwise.
	 */
	private static final float DEFAULT_OVERLAP = 0.4f;
	
	static {
		// Loaded when the class initialises, before this class creates any extractor, RefDb or
		// Predator object.
		System.loadLibrary("ears-common-jni");
		System.loadLibrary("ears-xtr-jni");
		System.loadLibrary("ears-local-jni");
		System.loadLibrary("ears-predator-jni");
	}

	private SampleRecorder recorder = null;
	private boolean recording = false;
	private int queryDuration = -1;
	private boolean overlap = false;
	private ExtractorTask xtrTask = null;
	/**
	 * Created lazily by putFingerprintToTask and set to null by destroy; only the lars key is ever
	 * put.
	 */
	private volatile HashMap<EarsType,SearchTask> tasks; // to be accessed/updated by different threads
	private ControllerEvents handler;

	public RecordingIdentificationController(int queryDuration, boolean overlap) {
		this.queryDuration = queryDuration;
		this.overlap = overlap;
	}
	
	/**
	 * Returns false without change when already recording, or when a LicenseException stops the
	 * extractor from being built; in that case the error also goes to the handler with error
	 * number -1.
	 */
	public boolean startRecorder() {

        if (isRecording()) {
			Log.d(getClass().getName(), "start recording: no action taken. recording: " + isRecording());
			return false;
		}

		// An extractor left running by identifySamplesDirectly is ended before it is replaced.
		if (xtrTask != null) {
			xtrTask.cancel();
		}

		try {
			xtrTask = new ExtractorThread(queryDuration, (overlap ? DEFAULT_OVERLAP : 0.0f), SampleRecorder.SAMPLE_RATE, 1);
		} catch (LicenseException e1) {
			
			if (handler != null) {
				handler.earsError(EarsType.lars, e1.getMessage(), -1);
			}

			return false;
		}

		// The extractor is started before the recorder, so it is ready for the first samples that
		// onRecorded forwards.
		xtrTask.start(RecordingIdentificationController.this);

		int minBufferDurationMs = 600;
		// The flag is set before recorder.start because onRecorded and onRecorderUpdate drop
		// samples while it is false.
		recording = true;
 		recorder = new SampleRecorder(minBufferDurationMs, 0, RecordingIdentificationController.this);
		recorder.start();

		return true;
	}
    
    public void stopRecorder() {
         if (!isRecording()) {
            Log.d(getClass().getName(), "stop recording: no action taken. recording: " + isRecording());
            return;
        }
        // Cleared first so recorder callbacks that arrive during teardown are ignored; xtrTask is
        // nulled, but the cancelled search tasks stay in the map, where putFingerprintToTask
        // replaces any that is not running.
        recording = false;
        if (xtrTask != null) {
        	xtrTask.cancel();
            xtrTask = null;
        }
        if (tasks != null) {
	        for (Map.Entry<EarsType,SearchTask> entry : tasks.entrySet()) {
	        	entry.getValue().cancel();
	        }
        }
		if (recorder != null) {
			recorder.cancel();
		}
    }
    
    /**
     * Stops first, then drops the search tasks, the handler and the recorder reference; events
     * raised after this go unreported until a handler is set again.
     */
    public void destroy() {
    	stopRecorder();
        if (tasks != null) {
            tasks.clear();
            tasks = null;
        }
        handler = null;
        recorder = null;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * @return query duration in milliseconds
     */
	public int getQueryDuration() {
		return queryDuration;
	}

	/**
	 * @param queryDuration in milliseconds
	 */
	public void setQueryDuration(int queryDuration) {
		this.queryDuration = queryDuration;
	}

	public boolean getRecordingIsOverlapping() {
		return overlap;
	}

	public void setRecordingIsOverlapping(boolean overlap) {
		this.overlap = overlap;
	}
	
	public void setControllerEventsHandler(ControllerEvents handler) {
		this.handler = handler;
	}
	
	public String getEarsVersion() {
		return "RefDb " + RefDb.version() + "; Predator " + Predator.version();
	}
	
	/**
	 * Returns {@link EarsType} for the source.<br />
	 * 
	 * The source should be in the tasks map as a value, otherwise an exception is thrown.
	 */
	private EarsType getSourceType(SearchTask source) {
        // Matches by identity, not equals; the result and error callbacks depend on this, so a
        // task missing from the map makes them throw IllegalArgumentException.
        for(Map.Entry<EarsType, SearchTask> entry : tasks.entrySet()) {
            if (entry.getValue() != source) {
            	continue;
            }

            return entry.getKey();
        }
        throw new IllegalArgumentException("No key for source (" + source + ") found in tasks map.");
	}
	
	/**
	 * Sends fingerprint to search task. Initializes and starts search task in needed,<br />
	 * or skips if search task is not finished running search for previous fingerprint.
	 * 
	 * @throws LicenseException Thrown when provided builder can't build worker.
	 */
	private void putFingerprintToTask(EarsType earsType, Fingerprint fingerprint, long fingerprintPos, SearchTask.SearchWorkerBuilder searchWorkerBuilder) throws LicenseException {
		if (tasks == null) {
			tasks = new HashMap<EarsType,SearchTask>();
		}

		SearchTask task = tasks.get(earsType);

		// A running task for this type is reused; a missing or finished one is replaced by a new
		// SearchThread with a fresh worker. If build throws, nothing is started and the map is
		// unchanged.
		if (task == null || !task.isRunning()) {
				SearchTask.SearchWorker worker = searchWorkerBuilder.build();
				task = new SearchThread();
				task.start(worker, RecordingIdentificationController.this);
				tasks.put(earsType, task);
		}
		
		try {
			task.putFingerprint(fingerprint, fingerprintPos);	
		} catch (IllegalStateException e) {
			// Exception thrown when previous task is running already.
			// Skip this fingerprint.
			Log.w(getClass().getName(), "skip current identification: previous identification running");
		}
	}
	
	//
	// Recorder update callbacks
	//
	
	@Override
	public final void onRecorderInit(SampleRecorder source, int sampleRate, int channels) {
		Log.d(getClass().getName(), "recorderInited");
		if (handler != null) {
			handler.recorderInited(sampleRate, channels);
		}
	}
	
	@Override
	public final void onRecorderUpdate(SampleRecorder source, short[] samples, int samplesRecordedCount) {
		if (isRecording() && handler != null) {
			handler.recorderUpdate(samples, samplesRecordedCount);
		}
	}
	
	@Override
	public final void onRecorded(SampleRecorder source, short[] samples) {
		if (isRecording()) {
			xtrTask.putSamples(samples);
			if (handler != null) {
				handler.recorderRecorded(samples);
			}
		}
	}
	
	@Override
	public final void onRecorderInitError(SampleRecorder source) {
		if (handler != null) {
			handler.recorderInitError();
		}
	}
	
	@Override
	public void onFingerprintFull(ExtractorTask source, Fingerprint fingerprint, long fingerprintPos) {
		try {
			
			SearchTask.SearchWorkerBuilder larsBuilder = new SearchTask.SearchWorkerBuilder() {
				@Override
				public SearchTask.SearchWorker build() throws LicenseException {
					return new LARSSearchWorker();
				}
			};

            // The handler hears of a request before the fingerprint is queued, so it is told even
            // when a busy search task then skips that fingerprint.
            if (handler != null) {
                handler.identificationRequestSent();
            }
			putFingerprintToTask(EarsType.lars, fingerprint, fingerprintPos, larsBuilder);
		
		} catch (LicenseException e) {	
			// A worker that cannot be built for a license reason ends recording, and the error is
			// then reported with number -1.
			stopRecorder();
			
			if (handler != null) {
				handler.earsError(EarsType.lars, e.getMessage(), -1);
			}

		}
	
	}
	
	//
	// Extractor / search task callbacks
	//
	
	@Override
	public void onExtractorError(ExtractorTask source, String message, Integer errorNumber) {
		if (handler != null) {
			handler.extractorError(message, errorNumber);
		}
	}
	
	@Override
	public void onSearchError(SearchTask source, String message, Integer errorNumber) {
		EarsType earsType = getSourceType(source);
		if (handler != null) {
			handler.earsError(earsType, message, errorNumber);
		}
	}
	
	@Override
	public void onSearchResult(SearchTask source, ArrayList<IdentifyResult> result, long identificationTime) {
		EarsType earsType = getSourceType(source);
		
		if (handler != null) {
			handler.earsResult(earsType, result, identificationTime);
		}
	}

	
    
	/**
	 * Special search worker for LARS. Implements the predictor logic.
	 * 
	 */
	private class LARSSearchWorker implements SearchTask.SearchWorker {
		
		/**
		 * One Predator per worker, so its state carries over between the successive fingerprints
		 * that a single search task handles.
		 */
		private Predator predator = null;

		public LARSSearchWorker() throws LicenseException {
			predator = new Predator(Predator.DEFAULT_THRESHOLD, Predator.DEFAULT_CONFIDENCE);
		}

		@Override
		public void destroy() {
		}

		@Override
		public int search(Fingerprint query, long pos, int maxResults, List<IdentifyResult> out_result) throws LicenseException {
			// The predictor is advanced to this fingerprint's position and duration before the
			// database lookup.
			predator.predict(pos, query.duration());
			
			List<IdentifyResult> result = new ArrayList<IdentifyResult>();
			
			// Get a reference database if needed
			RefDb refdb = RefDbInstance.getRefdb();
			
			// A negative return is reported to the handler, but the method still goes on with
			// whatever entries result holds.
			int res = refdb.search(query, maxResults, result);
			if (res < 0 && handler != null) {
				handler.earsError(EarsType.lars, "refdb search error", res);
			}

			// Keeps only the results before the first zero confidence: confidences 80, 55, 0, 30
			// give zeroPos 2, so only the first two reach the predictor.
			int zeroPos = 0;
			for (; zeroPos < result.size() && result.get(zeroPos).getConfidence() != 0; zeroPos++);
			
			result = result.subList(0, zeroPos);
			predator.update(result);
			predator.validate();

			// The output comes from the predictor's hypotheses, not the raw database hits, so
			// maxResults does not bound its size; out_result is cleared first.
			HypothesisList hyplist = predator.peek();
			
			out_result.clear();
			for (Hypothesis hyp : hyplist) {
				System.out.println(" hyp.getId() " + hyp.getId() + " " + (int) hyp.getConfidence() + " " + hyp.getRefStop());
				IdentifyResult iresult = new IdentifyResult(hyp.getId(), hyp.getConfidence(),hyp.getRefStop());
				out_result.add(iresult);
			}
			
			return out_result.size();
		}
	}

    /**
     * Identify samples passed directly to extractor without recording.
     *
     * @param samples data from audio file (passed similar to sample recorder buffer)
     *
     * @throw whatever comes from {@link ExtractorTask} or {@link SearchTask}.
     */
    public void identifySamplesDirectly(short[] samples) throws LicenseException {

        // The recording flag doubles as a busy guard, so this returns at once while the recorder
        // or another direct call is active.
        if (isRecording()) {
            return;
        }

        recording = true;

        // Duration in milliseconds, used only for the log line below.
        int length = samples.length * 1000 / SampleRecorder.SAMPLE_RATE;
        Log.d(getClass().getName(), "identifySamplesDirectly samples.length: " + samples.length + " duration: " + length);
        // q is the number of samples in one query: a queryDuration of 3000 gives 3 × SAMPLE_RATE.
        // The integer division below drops any tail shorter than q, so a buffer 2.5 q long yields
        // a queryCount of 2.
        int q = (int)(queryDuration / 1000.0f * SampleRecorder.SAMPLE_RATE);
        // number of parts to be identified
        int queryCount = samples.length / q;
        Log.d(getClass().getName(), "identifySamplesDirectly sampleQueryLength: " + q + " queryCount: " + queryCount);
        // An extractor still running from an earlier direct call is reused rather than rebuilt.
        if (xtrTask == null || !xtrTask.isRunning()) {
            try {
                xtrTask = new ExtractorThread(queryDuration, (overlap ? DEFAULT_OVERLAP : 0.0f), SampleRecorder.SAMPLE_RATE, 1);
            } catch (LicenseException e) {
                // No extractor: later recordings and direct calls are not refused for it.
                recording = false;
                throw e;
            }
            xtrTask.start(RecordingIdentificationController.this);
        }

        for (int i = 0; i < queryCount; i++) {
            Log.d(getClass().getName(), "identifySamplesDirectly i: " + i + " from: " + (i * q) + " to: " + (i * q + q));
            // Each slice is copied out, so the extractor gets exactly q samples, from i·q up to
            // but not including (i+1)·q.
            short[] sample = new short[q];

            System.arraycopy(samples, i * q, sample, 0, q);

            xtrTask.putSamples(sample);
        }

        try {
            // Blocks the caller for five seconds while extraction and search run on their own
            // threads, before the flag is cleared; an interrupt ends the wait early and sets the
            // thread's interrupt status again.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // The extractor is left running; startRecorder cancels it before building its own.
        recording = false;

        Log.d(getClass().getName(), "identifySamplesDirectly set recording to false");
    }
}
