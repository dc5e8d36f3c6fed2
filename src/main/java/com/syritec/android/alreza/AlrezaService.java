/*
 * An unbound service that owns the shared decoder while it runs. onCreate registers one listener
 * for both errors and events. Each start request sets the listener's Unity target and then starts
 * decoding. onDestroy unregisters the listener before it stops the decoder.
 */
package com.syritec.android.alreza;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.alreza.decoderlibrary.AlrezaDecoder;

public class AlrezaService extends Service {

	private AlrezaDecoder alrezaDecoder;
	private AlrezaListener alrezaListener;
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("Native", "AlrezaService:onBind");
		// Returning null refuses binding, so the service runs only through startService.
		return null;

	}
	
	@Override
	public void onCreate() {
		Log.i("Native", "AlrezaService:onCreate");
		super.onCreate();
		
		
		alrezaDecoder = AlrezaDecoder.sharedAlrezaDecoder;
		alrezaListener = new AlrezaListener();
		
		alrezaDecoder.alrezaDecoderRegisterErrorCallbackHandler(alrezaListener);
		alrezaDecoder.alrezaDecoderRegisterEventCallbackHandler(alrezaListener);
	    
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("Native", "AlrezaService:onStartCommand");
	    super.onStartCommand(intent, flags, startId);
	    
	    // This runs on every start request, so a later startAlreza call points the callbacks
	    // at its new name.
	    alrezaListener.setCallBackRefName(intent.getStringExtra("CALLBACK_REF"));
	    AlrezaDecoder.AlrezaDecoderReturnValue result = alrezaDecoder.alrezaDecoderStart();
	    // Both ID_OK and ID_DECODING count as a started decoder; any other result is only logged,
	    // and the service keeps running.
	    if (result != AlrezaDecoder.AlrezaDecoderReturnValue.ID_OK && result != AlrezaDecoder.AlrezaDecoderReturnValue.ID_DECODING) {
			Log.i("Native", "Failed to start decoder, error: " + result);
		}
	    // If the system kills the process, the service is not recreated until another start
	    // request arrives.
	    return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.i("Native", "AlrezaService:onDestroy");
		alrezaDecoder.alrezaDecoderUnregisterErrorCallbackHandler(alrezaListener);
		alrezaDecoder.alrezaDecoderUnregisterEventCallbackHandler(alrezaListener);
		alrezaDecoder.alrezaDecoderStop();
		super.onDestroy();
	}

}
