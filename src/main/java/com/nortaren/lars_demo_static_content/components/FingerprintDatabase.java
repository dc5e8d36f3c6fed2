/*
 * Loads reference fingerprints into the process-wide RefDb held by RefDbInstance. load runs
 * doInBackground on an AsyncTask worker thread. That method resets the database, then reads each
 * file in the fingerprints asset folder, wraps its bytes in a Signature and adds the Fingerprint
 * in replace mode. addSingleFingerPrint does the same for one file path on the calling thread,
 * without a reset. Both fetch the database again before use and return quietly when none can be
 * had, as after a LicenseException.
 */
package com.nortaren.lars_demo_static_content.components;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.local.RefDb;
import com.nortaren.ears.xtr.Fingerprint;
import com.nortaren.ears.xtr.Signature;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class FingerprintDatabase  extends AsyncTask<Void, Bundle, Void> {
	private final static String EXTENSION = ".fpr"; 
	private final static String FINGERPRINTS = "fingerprints";

    private final static String TAG = FingerprintDatabase.class.getName();
    private String path;
    /**
     * Set from RefDbInstance by the constructor and fetched again by each loading method; null
     * when a LicenseException kept the database from being created.
     */
    RefDb refdb;
    
	public FingerprintDatabase(String path) {
		this.path = path;
		this.refdb = getRefDbInstance();
	}
	
	public void load() {
		// An AsyncTask instance can be executed only once, so each load needs a new
		// FingerprintDatabase.
		execute();
	}
	
	@Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Bundle... values) {
        super.onProgressUpdate(values);
    }

	@Override
	protected Void doInBackground(Void... params) {
		long start = System.currentTimeMillis();
        String debug = "";
        InputStream input;

        try {
          	// If this throws, refdb keeps the value the constructor got, and the null check below
          	// decides whether loading goes on.
          	refdb = RefDbInstance.getRefdb();
			
		} catch (LicenseException e1) {
			Log.d(getClass().getName(),"LicenseException  " + e1.getMessage());
		}
        // Without a database nothing can be loaded.
        if (refdb == null) {
            return null;
        }
        
        try {
            // Reset comes before the asset list is read, so it is done even when listing then
            // fails with an IOException.
            refdb.reset();
            
            // Every entry listed under the fingerprints asset folder is opened, whatever its
            // extension; the listed names are relative, so the folder is put in front again.
            String[] refFiles = UnityPlayer.currentActivity.getAssets().list(FINGERPRINTS);
            for(String fp:refFiles){
                byte[] bytes;
            	input = UnityPlayer.currentActivity.getAssets().open(FINGERPRINTS+File.separator+fp);
            	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            	byte[] buffer = new byte[16384];
            	int bytesRead;
            	try {
                    // Reads in 16 KB chunks until read returns -1; a 40,000-byte file takes reads
                    // of 16384, 16384 and 7232 bytes before the end.
                    while (true) {
                        bytesRead = input.read(buffer, 0, buffer.length);
                        if (bytesRead == -1) break;
                        outputStream.write(buffer, 0, bytesRead);
                    }
            	} finally {
            	    // Closing in finally releases the asset stream even when a read throws.
            	    input.close();
            	}
                outputStream.flush();
                bytes = outputStream.toByteArray();
                // The whole file is copied into a direct buffer of exactly its length, and the
                // Signature is built from that buffer.
                ByteBuffer refBuffer = ByteBuffer.allocateDirect(bytes.length);
                refBuffer.put(bytes);
                Signature signature = new Signature(refBuffer);
                Fingerprint fingerprint = signature.getFingerprint();
                debug = "fingerpritn name  "+fp + "  fpid " + fingerprint.computeId();
                Log.d(getClass().getName(),debug);
                try {
                	// A license failure on one file is logged, and the loop moves on to the next
                	// file.
                	this.refdb.add(fingerprint, RefDb.EarsAddMode.EARS_REPLACE);
            	} catch (LicenseException e) {
					e.printStackTrace();
					Log.d(getClass().getName(),"LicenseException  " + e.getMessage());
				}
	            debug = "count  " + this.refdb.count();
                Log.d(getClass().getName(),debug);
            }
	       
         
        } catch (IOException e) {
            // An IOException from listing, opening or reading ends the whole loop; fingerprints
            // added before it stay in the database.
            e.printStackTrace();
        }
        // Get the end time
        long end = System.currentTimeMillis();
        // refdb cannot be null here because the method returned early otherwise; the time covers
        // the reset, the reading and the adding.
        Log.i(TAG, refdb.count() + " fingerprints total time: " + (end - start) + " ms");
		return null;
	}

    /**
     * Get the reference database instance
     *
     * @return RefDb
     */
    private RefDb getRefDbInstance () {
        RefDb refDb = null;
        try {
            refDb = RefDbInstance.getRefdb();

        } catch (LicenseException e) {
            e.printStackTrace();
        }

        return refDb;
    }

    /**
     * Runs on the calling thread, reads from a filesystem path rather than the assets, and adds to
     * the database without resetting it; an IOException or license failure is printed and the
     * method returns normally.
     */
    public void addSingleFingerPrint(String fileName) {
        String debug;
        try {
            refdb = RefDbInstance.getRefdb();
        } catch (LicenseException e1) {
            Log.d(getClass().getName(), "LicenseException  " + e1.getMessage());
        }
        // Without a database nothing can be added.
        if (refdb == null) {
            return;
        }

        try {
            debug = "fingerpritn name  " + fileName;
            Log.d(getClass().getName(), debug);
            File file = new File(fileName);
            InputStream input = new FileInputStream(file);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int bytesRead;
            try {
                while (true) {
                    bytesRead = input.read(buffer, 0, buffer.length);
                    if (bytesRead == -1) break;
                    outputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                input.close();
            }
            outputStream.flush();
            byte[] bytes = outputStream.toByteArray();
            ByteBuffer refBuffer = ByteBuffer.allocateDirect(bytes.length);
            refBuffer.put(bytes);
            Signature signature = new Signature(refBuffer);
            Fingerprint fingerprint = signature.getFingerprint();
            try {
                refdb.add(fingerprint, RefDb.EarsAddMode.EARS_REPLACE);
            } catch (LicenseException e) {
                e.printStackTrace();
            }
            debug = "count addSingleFingerPrint " + refdb.count();
            Log.d(getClass().getName(), debug);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
