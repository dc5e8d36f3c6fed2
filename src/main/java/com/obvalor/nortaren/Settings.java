package com.obvalor.nortaren;

import android.util.SparseArray;

import com.nortaren.ears.common.ComponentIds;

public class Settings {

	public static final String LICENSE_FILE = "in-app_syritec_media.lic";

	public static final String USER_ID = "exampleuser";

	// in milliseconds
	public static final int QUERY_DURATION = 7000;
	public static final boolean CONTINUOUS_IDENTIFY = true; // false means that
	// ony one
	// attempt will be
	// made and after
	// the first
	// failure
	// recording will
	// stop
	public static final short CONFIDENCE_THRESHOLD = 65; // minimum confidence
	// (%) that is
	// considered to be
	// a success, anything
	// else is a
	// failure
	public static final int MAX_TRIES = 5; // maximum number of tries for
											// identifying the song
	// in continuous mode

	public static final boolean RECORDING_OVERLAP = true;

	public static final SparseArray<String> registrationInfo = new SparseArray<String>();
	static {
		registrationInfo.put(ComponentIds.getExtractorId(), "EXTRACTOR_REGISTRATION_KEY");
		registrationInfo.put(ComponentIds.getRefdbId(), "REFDB_REGISTRATION_KEY");
		registrationInfo.put(ComponentIds.getPredatorId(), "PREDATOR_REGISTRATION_KEY");
	}
}
