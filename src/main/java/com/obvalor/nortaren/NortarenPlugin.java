/*
 * Runs audio recognition for Unity. startNortaren spawns a thread with its own Looper; on it, it
 * builds a RecordingIdentificationController, registers the license and components, loads the
 * fingerprint database and starts recording. Controller events come back through the inner
 * ControllerEvents class. Each identification request sent while recording counts a try. A first
 * result at or above the confidence threshold goes to Unity as "id:confidence:timestamp", and a
 * weak or missing result stops recording once tries reach maxTries. stopNortaren, a recorder init
 * error and an ears error all go through stopRecording, which stops the recorder, resets the count
 * and quits the thread's Looper.
 */
package com.obvalor.nortaren;

import android.os.Looper;
import android.util.Log;

import com.nortaren.ears.common.ComponentIds;
import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.License;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.lars_demo_static_content.components.FingerprintDatabase;
import com.nortaren.lars_demo_static_content.components.RecordingIdentificationController;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

//singleton.
public class NortarenPlugin {
	/**
	 * Set by the static block below, so it is non-null once the class has loaded.
	 */
	public static NortarenPlugin instance; // singleton instance.
	/**
	 * Counter shared between startRecording, identificationRequestSent, earsResult and
	 * stopRecording.
	 */
	private static int nTries;
	private int maxTries;
	/**
	 * volatile because the worker thread writes it while stopNortaren reads it on the caller's
	 * thread.
	 */
	private volatile RecordingIdentificationController controller;
	private volatile Looper looper; // the looper of the thread startNortaren starts
	/**
	 * Unity object that gets onMuffinMessageRecieved; replaced on each startNortaren.
	 */
	public String calBackRefName;

	static {
		getInstance();
	}

	private NortarenPlugin() {
	}

	private static synchronized void getInstance() {
		if (instance == null)
			instance = new NortarenPlugin();
	}

	public void loadFingerPrints(String path) {
		Log.d(getClass().getName(), "loadFingerPrints  " + path);
		FingerprintDatabase database = new FingerprintDatabase("");
		database.load();

	}

	public void registerLiscence() {
		try {

			InputStream license = null;
			try {
				license = UnityPlayer.currentActivity.getAssets().open(
						Settings.LICENSE_FILE);
			} catch (IOException e) {
				// Caught by the outer catch, so a missing license file is logged and registration
				// is skipped. startNortaren still goes on to load fingerprints and record.
				throw new LicenseException("license file not found");
			}

			String licenseStr = License.getLicenseString(license);
			Log.d(getClass().getName(), "license Loaded ");
			License.register(UnityPlayer.currentActivity, licenseStr,
					Settings.USER_ID);

			// Registers each component id in Settings.registrationInfo with the key stored for it.
			for (int i = 0; i < Settings.registrationInfo.size(); i++) {
				License.registerComponent(Settings.registrationInfo
						.keyAt(i), Settings.registrationInfo.valueAt(i));
			}
		} catch (LicenseException e) {
			Log.d(getClass().getName(), "License error:\n" + e.getMessage());
			return;
		}

	}

	/**
	 * If any call throws, the remaining deregistrations are skipped and the exception is
	 * swallowed.
	 */
	public void deRegisterLiscence() {
		try {
			// deregister components
			License.deregisterComponent(ComponentIds.getExtractorId());
			License.deregisterComponent(ComponentIds.getRefdbId());
			License.deregisterComponent(ComponentIds.getPredatorId());

			// deregister user
			License.deregister();
		} catch (LicenseException e) {
		}
	}

	/**
	 * starts the recording interval and initializes parameters
	 */
	private void startRecording() {
		Log.d(getClass().getName(), "startRecording() ");

		controller.setQueryDuration(Settings.QUERY_DURATION);

		// Continuous mode starts at 0 tries with a limit of MAX_TRIES (5), so recording stops at
		// the first failed result after the fifth request. Single mode starts at 1 with a limit of
		// 1, so the first failed result already meets nTries >= maxTries.
		nTries = Settings.CONTINUOUS_IDENTIFY ? 0 : 1;
		maxTries = Settings.CONTINUOUS_IDENTIFY ? Settings.MAX_TRIES : 1;
		Log.d(getClass().getName(), "start recording with max tries "
				+ maxTries);
		controller.startRecorder();
	}

	/**
	 * stops the recording Interval and resets parameters
	 */
	private void stopRecording() {
		Log.d(getClass().getName(), "stopRecording() ");
		// Before the thread startNortaren starts has made the controller there is nothing to stop.
		if (controller != null)
			controller.stopRecorder();
		// Resets the count so the next start begins fresh; startRecording sets it again anyway.
		nTries = 0;
		// Ends that thread; the next startNortaren starts another.
		if (looper != null)
			looper.quit();
	}

	public void startNortaren(String calBackRefName) {
		this.calBackRefName = calBackRefName;
		(new Thread(new Runnable() {
			public void run() {
				// The Looper.loop at the end keeps this thread alive to run queued work until
				// stopRecording quits it.
				Looper.prepare();
				// Kept so stopRecording, called from another thread, can end this loop.
				looper = Looper.myLooper();

				controller = new RecordingIdentificationController(
						Settings.QUERY_DURATION, Settings.RECORDING_OVERLAP);
				controller
						.setControllerEventsHandler(new ControllerEvents());
				// The handler is set before recording starts so that no early event is missed.
				registerLiscence();
				loadFingerPrints("");
				startRecording();
				Looper.loop();
			}
		})).start();
	}

	public void stopNortaren() {
		stopRecording();
	}

	private class ControllerEvents extends
			RecordingIdentificationController.ControllerEvents {
		protected void recorderInited(final int SAMPLERATE,
				final int CHANNEL_COUNT) {
			super.recorderInited(SAMPLERATE, CHANNEL_COUNT);
		}

		protected void recorderUpdate(short[] samples, int recCount) {
			super.recorderUpdate(samples, recCount);
		}

		protected void recorderRecorded(short[] audioBuffer) {

			// Buffers that arrive after recording has stopped are dropped, not passed on for
			// identification.
			if (controller.isRecording()) {
				Log.d(getClass().getName(),
						"recorderRecorded samples: " + audioBuffer.length);
				super.recorderRecorded(audioBuffer);
			}
		}

		protected void recorderInitError() {
			Log.d(getClass().getName(), "recorderInitError");
			// Stops first so that nTries and the looper are reset before the base class handles
			// the error.
			stopRecording();
			super.recorderInitError();
		}

		/**
		 * Only requests made while recording count toward maxTries.
		 */
		protected void identificationRequestSent() {
			if (controller.isRecording())
				nTries++;
		}

		protected void earsError(final RecordingIdentificationController.EarsType type, final String error,
				final Integer code) {
			Log.d(getClass().getName(), "earsError: "
					+ ((code == null) ? "" : ("(" + code + ")")) + error);
			stopRecording();
		}

		protected void earsResult(RecordingIdentificationController.EarsType type,
				ArrayList<IdentifyResult> result, long searchDuration) {
			Log.d(getClass().getName(), "earsResult result: " + result
					+ " searchDuration: " + searchDuration);

			// A success needs all of these: still recording, a lars-type result, a non-empty list
			// and a first entry with confidence at or above CONFIDENCE_THRESHOLD (65). Only the
			// first entry is checked.
			if (controller.isRecording()
					&& type == RecordingIdentificationController.EarsType.lars
					&& result != null
					&& result.size() > 0
					&& result.get(0).getConfidence() >= Settings.CONFIDENCE_THRESHOLD) {
				IdentifyResult record = result.get(0);
				Log.d(getClass().getName(), " ears result  id " + record.getId()
						+ " Confidence " + (int) record.getConfidence() + " ts "
						+ record.getTimestamp() + " distace "
						+ record.getDistance());
			} else {
				// Any failed or foreign result only ends recording once the try limit is reached;
				// below it, recording goes on.
				if (nTries >= maxTries)
					stopRecording();
				return;
			}
			
			//send message to unity 
			Log.d(getClass().getName(), "sending message to unity: ");
			// Message format is id, confidence and timestamp joined by colons. Recording is not
			// stopped after a match, so later matches are sent as well.
			StringBuffer param = new StringBuffer();
			param.append(result.get(0).getId()).append(":")
					.append(result.get(0).getConfidence())
					.append(":").append(result.get(0).getTimestamp());
			UnityPlayer.UnitySendMessage(calBackRefName,"onMuffinMessageRecieved" , param.toString());
			Log.d(getClass().getName(), "message sent to unity " +param.toString());
			

		}
	}

	public void loadSingleFingerPrint(String fpPath) {
		Log.d(getClass().getName(), "loading single fingerprint ");
		FingerprintDatabase fp = new FingerprintDatabase("");
		fp.addSingleFingerPrint(fpPath);

	}

}
