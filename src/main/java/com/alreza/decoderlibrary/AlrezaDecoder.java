/*
 * A process-wide decoder that captures microphone audio on a background thread, feeds each buffer
 * to CD.prD, and turns the packets that come back through pDR into events, confidence changes and
 * timing-engine syncs. alrezaDecoderStart creates the AudioRecorder and the thread running run().
 * Buffers reach run() through pendingAudio, which audioObjectReceived fills. TimingEngine
 * callbacks are translated into the same event and error listeners. Three locks guard shared
 * state: mutex for the isDecoding flag, aQMutex for the audio queue, and threadMutex for
 * thisThread. alrezaDecoderPrepareWithEventFile only loads anything once pDR has stored a non-sync
 * codeword.
 */
package com.alreza.decoderlibrary;

import android.os.SystemClock;
import android.util.Log;

import com.alreza.decoder.AudioBuffer;
import com.alreza.decoder.AudioRecorder;
import com.alreza.decoder.CD;
import com.alreza.decoder.CEDL;
import com.alreza.decoder.MicListener;
import com.alreza.decoder.PD;
import com.alreza.timing.SyncResult;
import com.alreza.timing.TimingEngine;
import com.alreza.timing.TimingEvent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Being an enum with one constant gives a single shared instance, so the constructor and its
 * timing-engine listener registration run once per class load.
 */
public enum AlrezaDecoder
  	implements SyncResult.ResultListener, TimingEvent.TimingEventListener, CEDL, MicListener, Runnable {

	/**
	 * The only instance, through which all callers start, stop and register listeners.
	 */
	sharedAlrezaDecoder;

	public enum AlrezaDecoderReturnValue
	{ ID_OK, ID_DECODER_FAILED, ID_NO_MIC, ID_NO_THREADS, ID_DECODING, ID_STOPPED, ID_EVENT_XML_READ_FAIL, ID_EVENT_XML_PARSE_FAIL };

	public enum AlrezaDecoderConfidence 
	{ ID_CONFIDENCE_UNKNOWN, ID_CONFIDENCE_LOW, ID_CONFIDENCE_MEDIUM, ID_CONFIDENCE_HIGH}
	
  	// Event listeners
	private ArrayList eventListeners = new ArrayList(3);
	/**
	 * Both listener lists are guarded by synchronizing on the list object itself, and each
	 * callback runs while that lock is held.
	 */
	private ArrayList errorListeners = new ArrayList(3);

	public static class  AlrezaDecoderError {

		public enum AlrezaDecoderErrorCode	{ ID_ERROR_MIC_LOST, ID_ERROR_EVENT_ENGINE };

		public AlrezaDecoderErrorCode errorCode;	// Error code
		public String errorDescription;					// Technical error description
		public Date errorTimestamp;						// Timestamp of error message

		public AlrezaDecoderError(AlrezaDecoderErrorCode code)
		{
			errorCode = code;
			errorDescription = errorDescriptionForCode(code);
			errorTimestamp = new Date();
		}
		public AlrezaDecoderError(AlrezaDecoderErrorCode code, String message)
		{
			errorCode = code;
			errorDescription = message;
			errorTimestamp = new Date();
		}

		// Error descriptions
		public static String errorDescriptionForCode(AlrezaDecoderErrorCode code)
		{
			// No code has its own case, so every description takes the default form, e.g.
			// "Unexpected error, code: ID_ERROR_MIC_LOST".
			switch(code)
			{
			default:
				return "Unexpected error, code: "+code;
			}
		}
	}

	public static class  AlrezaDecoderEvent {

		public enum AlrezaDecoderEventType	{ ID_EVENT, ID_EVENT_EE_SYNC, ID_EVENT_EE_END, ID_EVENT_EE_TIMEOUT, ID_EVENT_EE_INTERRUPTED };

		public AlrezaDecoderEventType eventType;	// Event type
		public String eventValue;				// Decoded event codeword
		/**
		 * Callers here fill this with epoch milliseconds produced by dateFromTimestamp, not with
		 * the raw packet or engine timestamp.
		 */
		public long eventTimestamp;				// Timestamp (in milliseconds)

		public AlrezaDecoderEvent(AlrezaDecoderEventType type, String value, long timestamp)
		{
			eventType = type;
			eventValue = value;
			eventTimestamp = timestamp;
		}
	}

	/**
	 * Holds the most recent non-sync codeword from pDR, which alrezaDecoderPrepareWithEventFile
	 * uses to pick the events to load.
	 */
	private final class Codeword
	{
		public String codeword;
		public long timestamp;
	}

	// Native CEDL library context handle
	private long nativeHandle;
	private long nativeContext;

	/**
	 * -1 marks that no packet has been accepted yet, so the first non-empty packet always passes
	 * the 1000 ms gap check in pDR.
	 */
	private long lastPacketTime = -1;
	private TimingEngine timingEngine;
  	private AudioRecorder audioCapture = null;		// Audio capture interface
  	private Thread thisThread = null;				// Capture/decoding thread instance

  	private boolean isDecoding = false;				// Determines state of capture/decoding thread
  	private Object mutex = new Object();			// For isDecoding synchronisation

  	private Object aQMutex = new Object();
  	/**
  	 * Filled by audioObjectReceived on the capture side and drained by run(), both under aQMutex.
  	 */
  	private Vector pendingAudio = new Vector();

  	/**
  	 * Guards thisThread so the start check and the clearing at the end of run() cannot interleave.
  	 */
  	private Object threadMutex = new Object();
  	
  	private Codeword lastCodeword = null;
  	private AlrezaDecoderConfidence currentConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_UNKNOWN;
  	
  	AlrezaDecoder() 
  	{
  		timingEngine = new TimingEngine();
  		timingEngine.addResultListener(this);
  		timingEngine.addTimingListener(this);
  	}

  	private long dateFromTimestamp(long timestamp)
  	{
  		// Converts a timestamp on the elapsedRealtime clock to wall-clock time by subtracting its
  		// age from now, e.g. wall 1,000,000, elapsed 50,000 and timestamp 49,200 give 999,200.
  		return new Date().getTime() - (SystemClock.elapsedRealtime() - timestamp);  		
  	}
  	
  	private boolean isDecoding()
  	{
  		synchronized (mutex) {
  			return isDecoding;
		}
  	}
  	
  	private void sendError(AlrezaDecoderError error) 
	{
		// Call any registered Error Callback functions
		synchronized(errorListeners) {
			if(!errorListeners.isEmpty())
			{
				for (Iterator iterator = errorListeners.iterator(); iterator.hasNext();)
				{
					AlrezaDecoderErrorListener listener = (AlrezaDecoderErrorListener) iterator.next();
					listener.onAlrezaDecoderError(error);
				}
			}
		}
	}

	private void sendEvent(AlrezaDecoderEvent event) 
	{
		// Call any registered Event Callback functions
		synchronized(eventListeners) {
			if(!eventListeners.isEmpty())
			{
				for (Iterator iterator = eventListeners.iterator(); iterator.hasNext();)
				{
					AlrezaDecoderEventListener listener = (AlrezaDecoderEventListener) iterator.next();
					listener.onAlrezaDecoderEvent(event);
				}
			}
		}		
	}


  	private void setDecoding(boolean newisDecoding)
  	{
		synchronized (mutex) {
  		isDecoding = newisDecoding;
  			// A stop must wake run(), which may be blocked waiting on aQMutex with an empty queue,
  			// or the thread would never see the flag change.
  			if (!newisDecoding)
  			{
  				synchronized(aQMutex)
  				{
  					aQMutex.notify();
  				}
  			}
		}
  	}
  	
  	public final void audioObjectReceived(AudioBuffer audioBuffer) {

		// Save buffer for processing by main decoding loop running on "thisThread"
		synchronized (aQMutex) {
  			// The notify wakes run() if it is waiting on an empty queue.
  			pendingAudio.add(audioBuffer);
			aQMutex.notify();
		}
  	}
  	
  	public final AlrezaDecoderConfidence alrezaDecoderGetConfidence()
  	{
  		// Read without a lock; it is written by pDR on the decoding thread and by start and stop
  		// on the caller's thread.
  		return currentConfidence;
  	}
  	
	public final AlrezaDecoderReturnValue alrezaDecoderGetState() {
  		return isDecoding() ? AlrezaDecoderReturnValue.ID_DECODING : AlrezaDecoderReturnValue.ID_STOPPED;
  	}

	// Loads the event file for the last decoded codeword into the event engine
	public final AlrezaDecoderReturnValue alrezaDecoderPrepareWithEventFile(InputStream mediaInfo, int judderThreshold) {
		AlrezaDecoderReturnValue rv = AlrezaDecoderReturnValue.ID_OK;

		if (CD.eEE())
		{
			// With no decoded codeword yet, nothing is loaded and the result stays ID_OK.
			if (lastCodeword != null)
			{
				SyncResult rs = timingEngine.loadEvents(lastCodeword.codeword, mediaInfo, judderThreshold);

				// Only the two asset failures have dedicated return values; every other non-OK
				// engine code becomes ID_DECODER_FAILED.
				if(rs.code != SyncResult.ResultCode.TE_OK) {
					switch (rs.code) {
					case TE_ERROR_ASSET_READ_FAIL:
						rv =  AlrezaDecoderReturnValue.ID_EVENT_XML_READ_FAIL;
						break;
					case TE_ERROR_ASSET_PARSE_FAIL:
						rv =  AlrezaDecoderReturnValue.ID_EVENT_XML_PARSE_FAIL;
						break;
					default:
						rv =  AlrezaDecoderReturnValue.ID_DECODER_FAILED;
						break;
					}
				}
			}

		} else {
			rv = AlrezaDecoderReturnValue.ID_DECODER_FAILED;
			Log.e("AlrezaDecoder", "Event engine disabled in this AlrezaDecoder");
		}

		return rv;
	}
  	
  	public final void alrezaDecoderRegisterErrorCallbackHandler(AlrezaDecoderErrorListener callback) {
		synchronized (errorListeners) {
			// Registering the same listener twice has no effect, so it is called once per event.
			if (!errorListeners.contains(callback)) {
				errorListeners.add(callback);
			}
		}
  	}
	
  	public final void alrezaDecoderRegisterEventCallbackHandler(AlrezaDecoderEventListener callback) {
		synchronized (eventListeners) {
			if (!eventListeners.contains(callback)) {
				eventListeners.add(callback);
			}
		}
  	}

//	Starts capture via audio record thread and decoding  via capture/decoding thread
  	
  	public final AlrezaDecoderReturnValue alrezaDecoderStart() {

	 	AlrezaDecoderReturnValue rv = AlrezaDecoderReturnValue.ID_OK;
  		
		// Start capture/decoding loop (if not already running)
		synchronized(threadMutex) {
			// A cleared flag with a non-null thread means a previous run() is still draining its
			// queue, which also counts as already decoding.
			if(!isDecoding() && thisThread == null) {
				if (CD.dV()) {
		    		// The recorder is handed this decoder; if it is not ready, no thread is
		    		// created and ID_NO_MIC is returned.
		    		audioCapture = new AudioRecorder(this);
		    		if (audioCapture.isReady())
		    		{
		    			// Launch capture/decoding loop
						thisThread = new Thread(this);
				    	if(thisThread != null)
				    	{
				    		currentConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_UNKNOWN;
				    		// The flag is set before the thread starts, so run()'s loop condition
				    		// is already true on entry and the loop does not exit at once.
				    		setDecoding(true);
				    		thisThread.start();
				    	}
				    	else
				    	{
				    		// Could not start thread
			    			rv = AlrezaDecoderReturnValue.ID_NO_THREADS;
				    	}
		    		}
		    		else
		    		{
		    			// Could not initialise audio record
		    			rv = AlrezaDecoderReturnValue.ID_NO_MIC;
		    		}
				}
				else {
					// Could not initialise decoder
	    			rv = AlrezaDecoderReturnValue.ID_DECODER_FAILED;
				}
			} else {
				// Already decoding!
				rv = AlrezaDecoderReturnValue.ID_DECODING;
			}
		}
  		
  		return  rv;
  	}

  	public final AlrezaDecoderReturnValue alrezaDecoderStop() {
  	    AlrezaDecoderReturnValue rv = AlrezaDecoderReturnValue.ID_OK;
		
  	    // Stop capture/decoding loop (if already running)
		if(isDecoding())  {
			// The engine is stopped and the flag cleared, but the decoding thread ends later,
			// after it drains any queued audio.
			timingEngine.stop();
	    	setDecoding(false);
		}
		else  {
  	        // Not decoding!
  	        rv = AlrezaDecoderReturnValue.ID_STOPPED;
		}
		
		// Confidence resets whether or not decoding was running.
		currentConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_UNKNOWN;
		
		return  rv;
    }

  	public final void alrezaDecoderStopEventEngine()
  	{
  		// Unlike alrezaDecoderStop, this only resets the timing engine and leaves capture and
  		// decoding running.
  		timingEngine.reset();
  	}
	
  	public final void alrezaDecoderUnregisterErrorCallbackHandler(AlrezaDecoderErrorListener callBack) {
		synchronized (errorListeners) {
  			errorListeners.remove(callBack);
		}
  	}
	
  	public final void alrezaDecoderUnregisterEventCallbackHandler(AlrezaDecoderEventListener callback) {
		synchronized (eventListeners) {
  			eventListeners.remove(callback);
		}
  	}

  	public final void micLost()
  	{
  		// Ends the decoding loop but leaves the timing engine running, unlike
  		// alrezaDecoderStop.
  		setDecoding(false);  		
  		this.sendError(new AlrezaDecoderError(AlrezaDecoderError.AlrezaDecoderErrorCode.ID_ERROR_MIC_LOST));
  	}
  	
  	public final void micUnavailable(boolean audioActive)
  	{
  		if (audioActive)
  		{
  			// Unavailability only counts as a lost mic while audio is active; otherwise it is
  			// ignored.
  			this.micLost();
  		}
  	}

  	// onTimingEngineError and onTimingEngineEvent relate to the Event Engine

  	public final void onTimingEngineError(SyncResult result)
  	{
		synchronized (errorListeners) {
	  		if (!errorListeners.isEmpty()) {
	  			// The description joins the result code name and message with no separator;
	  			// sendError re-takes the same lock, which Java allows because monitors are
	  			// reentrant.
	  			this.sendError(new AlrezaDecoderError(AlrezaDecoderError.AlrezaDecoderErrorCode.ID_ERROR_EVENT_ENGINE, String.valueOf(result.code)+result.message));
	  		}
		}
  	}
  	
  	public final void onTimingEngineEvent(TimingEvent event)
  	{
		synchronized (eventListeners) {
	  		if (!eventListeners.isEmpty()) 
	  		{
	  			AlrezaDecoderEvent.AlrezaDecoderEventType type = AlrezaDecoderEvent.AlrezaDecoderEventType.ID_EVENT;
	  			
	  			// Engine event types not listed below stay as plain ID_EVENT.
	  			switch(event.type)
	  			{
	  			case TE_EVENT_SYNC:
	  				type = AlrezaDecoderEvent.AlrezaDecoderEventType.ID_EVENT_EE_SYNC;
	  				break;
	  			case TE_EVENT_SEQUENCE_END:
	  				type = AlrezaDecoderEvent.AlrezaDecoderEventType.ID_EVENT_EE_END;
	  				break;
	  			case TE_EVENT_MAX_MISSES:
	  				type = AlrezaDecoderEvent.AlrezaDecoderEventType.ID_EVENT_EE_TIMEOUT;
	  				break;
	  			case TE_EVENT_INTERRUPTED:
	  				type = AlrezaDecoderEvent.AlrezaDecoderEventType.ID_EVENT_EE_INTERRUPTED;
	  				break;
	  			}  			
	  			
	  			sendEvent(new AlrezaDecoderEvent(type, event.codeword, dateFromTimestamp(event.timestamp)));
	  		}
		}
  	}
  	  	
	public final void pDR(PD result) {
		
		// A null or empty message skips codeword handling, but signal strength below is still
		// processed.
		if (result.ms != null && (result.ms.length() > 0)) {
			// Packets within 1000 ms of the last accepted one are dropped, e.g. after 5000 a
			// packet at 5800 is ignored and one at 6001 is accepted. Ignored packets do not move
			// the window.
			if (lastPacketTime < 0 || (result.tS - lastPacketTime) > 1000) {
				lastPacketTime = result.tS;

				// Set up event engine timing
				timingEngine.setTimingParams(result.cP, result.cO);

				SyncResult srslt = timingEngine.syncCodeword(result.ms, result.tS);
				// Only codewords the engine reports as not being sync codewords are stored and
				// reported here; other result codes produce no event from this method.
				if (srslt.code == SyncResult.ResultCode.TE_NOT_SYNC_CODEWORD) {
					if (lastCodeword == null)
					{
						lastCodeword = new Codeword();
					}
					lastCodeword.codeword = result.ms;
					lastCodeword.timestamp = result.tS;
					
					sendEvent(new AlrezaDecoderEvent(AlrezaDecoderEvent.AlrezaDecoderEventType.ID_EVENT, result.ms, dateFromTimestamp(result.tS)));
				}
 			}
		}
		
		// Process packet strength
		if ((result.cSS > 0) && (result.sS != null))
		{
			AlrezaDecoderConfidence newConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_UNKNOWN;
			switch (result.sS)
			{
			case Red:
				newConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_LOW;
				break;
			case Amber:
				newConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_MEDIUM;
				break;
			case Green:
				newConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_HIGH;
				break;
			default:
				newConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_LOW;
				break;
			
			}
			// Listeners hear only actual changes, while currentConfidence is updated even when no
			// one is registered.
			if (newConfidence != currentConfidence)
			{
				synchronized (eventListeners) {
					if (!eventListeners.isEmpty()) {
						for (Iterator iterator = eventListeners.iterator(); iterator.hasNext();)
						{
							AlrezaDecoderEventListener listener = (AlrezaDecoderEventListener) iterator.next();
							listener.onAlrezaDecoderConfidenceChange(newConfidence);
						}
					}
				}
			}
			
			currentConfidence = newConfidence;
			
		}
		
	}
	
  	public final void run()
    {
    	// Keep processing until told to stop...
    	
    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// The native context and handle are created on this thread and released at its end, so
		// each start gets a fresh pair.
		nativeContext = CD.pC();
		nativeHandle = CD.i(nativeContext);
		
    	(new Thread(audioCapture)).start();
    	// Recording is switched on after the capture thread is launched.
    	audioCapture.setRecording(true);
    	
    	// After a stop, the loop keeps going until pendingAudio is empty, so no queued buffer is
    	// lost.
    	while (isDecoding() || !pendingAudio.isEmpty()) {
    		Vector audioToDecode = null;
    		synchronized (aQMutex) {
				// Waits only while nothing is queued and decoding goes on; woken either by new
				// audio or by a stop. After a stop, any buffers already queued are still decoded
				// before the loop condition ends the thread. The flag is read directly, as
				// isDecoding() would take mutex inside aQMutex.
				while (pendingAudio.isEmpty() && isDecoding) {
					try {
						aQMutex.wait();
					} catch (InterruptedException e) {}
				}

    			// Get it to local reference as quick as possible
				audioToDecode = new Vector(pendingAudio);
				pendingAudio.clear();
			}
    		
        	// Buffers are handed to CD.prD in arrival order, with this decoder passed as the last
        	// argument.
        	while (audioToDecode.size() > 0) {
        		AudioBuffer audioBuffer = (AudioBuffer)audioToDecode.firstElement();
        		CD.prD(nativeHandle, audioBuffer.samples, audioBuffer.sampleCount, audioBuffer.timestamp, this);
        		audioToDecode.remove(audioBuffer);
        	}
    	}
    	
       	// Shutdown
    	audioCapture.setRecording(false);
    	// Teardown releases the handle before the context it was created from, the reverse of
    	// setup.
    	CD.c(nativeHandle);
		CD.pD(nativeContext);

    	synchronized (threadMutex) {
    		// Clearing this lets alrezaDecoderStart launch a new thread. Until this runs, a
    		// start after a stop returns ID_DECODING.
    		thisThread = null;
		}
    }

	// Callback interfaces
	public interface AlrezaDecoderErrorListener {
		/**
		 * Called while errorListeners is locked, on whichever thread raised the error.
		 */
		void onAlrezaDecoderError(AlrezaDecoderError event);
	}

	public interface AlrezaDecoderEventListener {
		/**
		 * Called while eventListeners is locked, on the decoding thread for decoded codewords and
		 * on the timing engine's calling thread for engine events.
		 */
		void onAlrezaDecoderEvent(AlrezaDecoderEvent event);
		void onAlrezaDecoderConfidenceChange(AlrezaDecoderConfidence confidence);
	}
	  
}
