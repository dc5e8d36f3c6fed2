/*
 * Stand-in for the EARS SDK's Android search task (com.nortaren.android.common.SearchTask):
 * searches one fingerprint at a time through a worker and reports the results.
 */
package com.nortaren.android.common;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.xtr.Fingerprint;

import java.util.ArrayList;
import java.util.List;

public interface SearchTask {
    interface SearchWorker {
        void destroy();
        int search(Fingerprint query, long pos, int maxResults, List<IdentifyResult> out) throws LicenseException;
    }

    interface SearchWorkerBuilder {
        SearchWorker build() throws LicenseException;
    }

    interface Listener {
        void onSearchError(SearchTask source, String message, Integer errorNumber);
        void onSearchResult(SearchTask source, ArrayList<IdentifyResult> result, long identificationTime);
    }

    void start(SearchWorker worker, Listener listener);

    /**
     * @throws IllegalStateException while the last fingerprint is still being searched
     */
    void putFingerprint(Fingerprint fingerprint, long pos);

    boolean isRunning();

    void cancel();
}
