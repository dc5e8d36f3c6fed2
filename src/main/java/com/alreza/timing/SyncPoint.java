package com.alreza.timing;

/**
 * Maps a local elapsedRealtime() reading, in ms, to the stream time that was current at that
 * moment.
 */
final class SyncPoint
{
    long elapsedAtSync; // "my" time when it arrived (via SystemClock.elapsedRealtime())
    long syncTime;      // Stream time that the sync codeword represents

    public SyncPoint(long elapsedTime, long newSyncTime)
    { elapsedAtSync = elapsedTime; syncTime = newSyncTime; }
}
