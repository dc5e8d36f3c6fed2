package com.alreza.timing;

// Result of a sync or load call. Contains a result code,
// and a description on error

public final class SyncResult
{
    public ResultCode code;
    public String message;

    // Told when loading an event file fails
    public interface ResultListener
    {
        void onTimingEngineError(SyncResult result);
    }

    /**
     * TE_OK and TE_NOT_SYNC_CODEWORD carry a null message. The two error codes carry a
     * description.
     */
    public enum ResultCode
    {
        TE_OK,
        TE_NOT_SYNC_CODEWORD,
        TE_ERROR_ASSET_READ_FAIL,
        TE_ERROR_ASSET_PARSE_FAIL
    }

    public SyncResult(ResultCode code, String message)
    {
        this.code = code;
        this.message = message;
    }
}
