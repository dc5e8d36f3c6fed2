package com.nortaren.lars_demo_static_content.components;

import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.local.RefDb;

/**
 * Process-wide holder of one RefDb capped at MAX_REF_COUNT references. It is created lazily, and
 * after destroyRefDb() the next getRefdb() builds a new one.
 */
public class RefDbInstance {
	
	/**
     * Maximum amount of references in reference database.
     */
    private static final int MAX_REF_COUNT = 1000;
    
	/**
	 * Reference database instance
	 */
	private static volatile RefDb refdb = null;
	
    /**
     * Get the reference database, create a new reference database
     * if no one is availble. You must destroy it manually or call
     * destroyRefDb(), otherwise the native allocated memory cannot
     * be freed by garbage collection.
     *
     * @return RefDb object
     * @exception LicenseException
     */
    public static synchronized RefDb getRefdb() throws LicenseException {
        if (refdb == null) {
           refdb = new RefDb(MAX_REF_COUNT, (short)0, (short)0);
        }
        return refdb;
    }
    
    /**
     * Destroy the reference database and set it to null
     */
    public static void destroyRefDb () {
        if (refdb != null) {
            RefDb.destroy(refdb);
            refdb = null;
        }
    }
}
