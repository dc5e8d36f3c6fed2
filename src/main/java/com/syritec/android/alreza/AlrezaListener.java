/*
 * Forwards the decoder's confidence, event and error callbacks to Unity through UnitySendMessage.
 * Each callback's own method name becomes the Unity method name, and the target object is whatever
 * name setCallBackRefName last stored. Confidence changes are sent as the enum constant's name.
 * Events and errors are flattened into colon-joined strings by the two private builders before
 * they are sent.
 */
package com.syritec.android.alreza;

import android.util.Log;

import com.alreza.decoderlibrary.AlrezaDecoder;
import com.unity3d.player.UnityPlayer;

public class AlrezaListener implements AlrezaDecoder.AlrezaDecoderErrorListener, AlrezaDecoder.AlrezaDecoderEventListener {
	/**
	 * Name of the Unity object that receives every message; it stays null until setCallBackRefName
	 * is called.
	 */
	private String callBackRefName;

	@Override
	public void onAlrezaDecoderConfidenceChange(AlrezaDecoder.AlrezaDecoderConfidence decoderConfidence) {
		Log.i("Native", "AlrezaListener:onAlrezaDecoderConfidenceChange: "+decoderConfidence.name());
		UnityPlayer.UnitySendMessage(callBackRefName, "onAlrezaDecoderConfidenceChange", decoderConfidence.name());
	}

	@Override
	public void onAlrezaDecoderEvent(AlrezaDecoder.AlrezaDecoderEvent alrezaEvent) {
		Log.i("Native", "AlrezaListener:onAlrezaDecoderEvent: "+alrezaEvent.eventValue);
		String eventStr = getDecoderEventStr(alrezaEvent);
		
		Log.d("Native", "AlrezaListener:onAlrezaDecoderEvent:eventStr "+eventStr);
		UnityPlayer.UnitySendMessage(callBackRefName, "onAlrezaDecoderEvent", eventStr);
	}

	@Override
	public void onAlrezaDecoderError(AlrezaDecoder.AlrezaDecoderError error) {
		Log.i("Native", "AlrezaListener:onAlrezaDecoderError: "+error.errorDescription);
		String errorStr = getDecoderErrorStr(error);
		
		Log.d("Native", "AlrezaListener:onAlrezaDecoderError:errorStr "+errorStr);
		UnityPlayer.UnitySendMessage(callBackRefName, "onAlrezaDecoderError", errorStr);
	}

	/**
	 * AlrezaService calls this on each start request, so it replaces the target for all later
	 * callbacks.
	 */
	public void setCallBackRefName (String cBRefName) {
		Log.i("Native", "AlrezaListener:setCallBackRefName: "+cBRefName);
		callBackRefName = cBRefName;
	}

	// Builds "type:value:timestamp"
	private String getDecoderEventStr(AlrezaDecoder.AlrezaDecoderEvent alrezaEvent)
	{
		StringBuffer sb = new StringBuffer();
		
		// Fields are joined by ':' without escaping, so a ':' inside a field looks the same as a
		// separator.
		sb.append(alrezaEvent.eventType.name()).append(":")
			.append(alrezaEvent.eventValue).append(":")
			.append(alrezaEvent.eventTimestamp);
		
		return sb.toString();
	}
	
	// Builds "code:description:timestamp"
	private String getDecoderErrorStr(AlrezaDecoder.AlrezaDecoderError error)
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(error.errorCode).append(":")
			.append(error.errorDescription).append(":")
			.append(error.errorTimestamp);
		
		return sb.toString();
	}
}
