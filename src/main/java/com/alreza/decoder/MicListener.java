package com.alreza.decoder;

public interface MicListener
{
	/**
	 * Called on the recorder's thread for each buffer that is not all zeros.
	 */
	void audioObjectReceived(AudioBuffer ab);
    // Problems occurring when reading from the mic without restarting
    void micLost();
    // true when the mic can't be used (e.g. permission has been revoked),
    // false when it is available again
    void micUnavailable(boolean unavailable);
}
