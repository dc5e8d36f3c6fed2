/*
 * Stand-in for the EARS SDK's Android search thread (com.nortaren.android.common.SearchThread):
 * searches each fingerprint on its own thread through the worker, ten results at most, and
 * reports the result or the error.
 */
package com.nortaren.android.common;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.xtr.Fingerprint;

import java.util.ArrayList;

public class SearchThread implements SearchTask {
    private static final int MAX_RESULTS = 10;

    private volatile Thread thread = null;
    private Fingerprint fingerprint = null;
    private long pos;

    public void start(final SearchWorker worker, final Listener listener) {
        thread = new Thread(new Runnable() {
            public void run() {
                searchAll(worker, listener);
            }
        }, "SearchThread");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void putFingerprint(Fingerprint fingerprint, long pos) {
        if (this.fingerprint != null)
            throw new IllegalStateException("previous search still running");
        this.fingerprint = fingerprint;
        this.pos = pos;
        notifyAll();
    }

    public boolean isRunning() {
        return thread != null;
    }

    public synchronized void cancel() {
        thread = null;
        notifyAll();
    }

    private void searchAll(SearchWorker worker, Listener listener) {
        Thread self = Thread.currentThread();
        while (true) {
            Fingerprint query;
            long at;
            synchronized (this) {
                while (thread == self && fingerprint == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        thread = null;
                    }
                }
                if (thread != self)
                    break;
                query = fingerprint;
                at = pos;
            }
            long start = System.currentTimeMillis();
            ArrayList<IdentifyResult> result = new ArrayList<IdentifyResult>();
            try {
                worker.search(query, at, MAX_RESULTS, result);
                if (thread == self)
                    listener.onSearchResult(this, result, System.currentTimeMillis() - start);
            } catch (LicenseException e) {
                listener.onSearchError(this, e.getMessage(), -1);
            }
            synchronized (this) {
                fingerprint = null;
            }
        }
        worker.destroy();
    }
}
