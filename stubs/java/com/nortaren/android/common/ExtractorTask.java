/*
 * Stand-in for the EARS SDK's Android extractor task (com.nortaren.android.common.ExtractorTask):
 * takes a stream of samples and reports each full fingerprint.
 */
package com.nortaren.android.common;

import com.nortaren.ears.xtr.Fingerprint;

public interface ExtractorTask {
    interface Listener {
        void onFingerprintFull(ExtractorTask source, Fingerprint fingerprint, long fingerprintPos);
        void onExtractorError(ExtractorTask source, String message, Integer errorNumber);
    }

    void start(Listener listener);

    void putSamples(short[] samples);

    void cancel();

    boolean isRunning();
}
