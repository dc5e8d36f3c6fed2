/*
 * Stand-in for the EARS SDK's local reference database (com.nortaren.ears.local.RefDb): holds
 * reference fingerprints and finds, for each, the best alignment of a query.
 */
package com.nortaren.ears.local;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.xtr.Fingerprint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RefDb {
    public enum EarsAddMode { EARS_REPLACE }

    private final int maxRefs;
    private final List<Fingerprint> refs = new ArrayList<Fingerprint>();

    public RefDb(int maxRefs, short unused1, short unused2) {
        this.maxRefs = maxRefs;
    }

    public static void destroy(RefDb refDb) {
        refDb.reset();
    }

    public static String version() {
        return "stand-in 1.0";
    }

    public synchronized void reset() {
        refs.clear();
    }

    /**
     * Replaces a reference of the same id.
     *
     * @return 0, or -1 when maxRefs are held already
     */
    public synchronized int add(Fingerprint fingerprint, EarsAddMode mode) throws LicenseException {
        long id = fingerprint.computeId();
        for (int i = 0; i < refs.size(); i++) {
            if (refs.get(i).computeId() == id) {
                refs.set(i, fingerprint);
                return 0;
            }
        }
        if (refs.size() >= maxRefs)
            return -1;
        refs.add(fingerprint);
        return 0;
    }

    public synchronized int count() {
        return refs.size();
    }

    /**
     * For each reference, the shorter of it and the query is slid over the longer in whole frames
     * and the offset where most bits agree is kept. confidence = (2 x agreeing / compared - 1) x
     * 100, at least 0; timestamp = the query's start in the reference in ms; distance = the bits
     * that disagree. Best first, maxResults at most.
     *
     * @return how many results were added to out
     */
    public synchronized int search(Fingerprint query, int maxResults, List<IdentifyResult> out) {
        List<IdentifyResult> results = new ArrayList<IdentifyResult>();
        for (Fingerprint ref : refs) {
            boolean queryShorter = query.bits.length <= ref.bits.length;
            boolean[] shorter = queryShorter ? query.bits : ref.bits;
            boolean[] longer = queryShorter ? ref.bits : query.bits;
            if (shorter.length == 0)
                continue;
            int best = -1, bestOffset = 0;
            for (int offset = 0; offset + shorter.length <= longer.length; offset++) {
                int agreeing = 0;
                for (int i = 0; i < shorter.length; i++)
                    if (shorter[i] == longer[offset + i])
                        agreeing++;
                if (agreeing > best) {
                    best = agreeing;
                    bestOffset = offset;
                }
            }
            float confidence = Math.max(0, (2f * best / shorter.length - 1) * 100);
            long timestamp = (queryShorter ? bestOffset : -bestOffset) * (long) Fingerprint.FRAME_MS;
            results.add(new IdentifyResult(ref.computeId(), confidence, timestamp, shorter.length - best));
        }
        Collections.sort(results, new Comparator<IdentifyResult>() {
            public int compare(IdentifyResult a, IdentifyResult b) {
                return Float.compare(b.getConfidence(), a.getConfidence());
            }
        });
        int n = Math.min(maxResults, results.size());
        out.addAll(results.subList(0, n));
        return n;
    }
}
