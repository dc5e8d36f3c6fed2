/*
 * Loads the CoreDecoder native library when the class is initialised and exposes its entry points
 * as static native methods. A load failure is only logged, so any later call to them throws
 * UnsatisfiedLinkError.
 */
package com.alreza.decoder;

import android.util.Log;

/**
 * JNI interface to the native decoder. A failure to load the library is logged.
 */
public class CD {

	static {
		try {
			System.loadLibrary("CoreDecoder");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Log.e("AlrezaDecoder", "Couldn't load libCoreDecoder.so");
		}
	}

    static public native void       c(long pRetainedData);
    static public native boolean    dV();
    static public native boolean    eEE();
    static public native long       i(long pRetainedData);
    static public native long       pC();
    static public native void       pD(long pRetainedData);
    static public native String     prD(long pRetainedData, short[] inSamples, int desiredPeriod, long desiredOffset, CEDL cedl);
}
