package com.alreza.decoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

/**
 * AudioRecorder
 * Uses Android's built-in AudioRecord class to obtain Mic input at 8kHz
 * Always records in Mono at 16 bits per sample.
 */
public final class AudioRecorder implements Runnable
{
    private int         audioFormat;
    private int         sampleRate;
    private int         channelConfig;
    
    private int         minBufferSize = -1;
    /**
     * 1024 shorts per delivered read, which is 128 ms of audio at 8 kHz.
     */
    private int         sampleShorts  =  1024;

    private AudioRecord     audioRecord;
    private MicListener     listener;
    private volatile boolean     recording;
    private volatile boolean     paused;
    private final Object    recordLock = new Object();
    private final Object    pauseLock = new Object();

    // Delay before retrying when the recorder couldn't be started
    private final int       recoveryDelayMs = 5000;

    public AudioRecorder(MicListener l)
    {
        audioRecord =  null;
        listener = l;

        audioFormat   = AudioFormat.ENCODING_PCM_16BIT;
        sampleRate    = 8000; /* Hz */
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        if(minBufferSize != AudioRecord.ERROR_BAD_VALUE)
        {
            // getMinBufferSize returns bytes. Example: 1600 is raised to 2048, the byte size of
            // one 1024-short read, and then doubled to 4096.
            if(minBufferSize < sampleShorts * 2)
            {
                minBufferSize = sampleShorts * 2;
            }

            // Double the buffer minimum size
            minBufferSize *= 2;

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                          sampleRate,
                                          channelConfig,
                                          audioFormat,
                                          minBufferSize);

            // The instance is kept even when not initialised. isReady() then reports false, and
            // run() will not start it.
            if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                Log.e("AlrezaDecoder", "AudioRecorder: Failed to initialise the record instance");
        }
        else
            Log.e("AlrezaDecoder", "AudioRecorder: Failed to obtain minimum audio recorder buffer size, cannot record audio");
    }

    private boolean isRecording()
    {
        synchronized(recordLock)
        {
            return recording;
        }
    }

    
    /**
     * Once set, paused is cleared only when run() finishes.
     */
    private void pauseRecording()
    {
        synchronized (pauseLock)
        {
            if (!paused) {
                paused = true;
            }
        }
    }

    private boolean isPaused()
    {
    	synchronized(pauseLock)
        {
            return paused;
        }
    }

    public final void setRecording(boolean r)
    {
        synchronized(recordLock)
        {
            // A stop is always accepted; once recording, a start only if a buffer size was obtained.
            if(!r || !isRecording() || minBufferSize != AudioRecord.ERROR_BAD_VALUE)
            {
                recording = r;

                // Starting wakes run() in its initial wait. Stopping wakes the pause wait so that
                // loop sees recording as false.
                if(recording)
                    recordLock.notify();
                else
                {
                    // Lock order is recordLock then pauseLock. Nothing in this class takes them
                    // the other way round.
                    synchronized (pauseLock)
                    {
                        pauseLock.notify();
                    }
                }
            }
        }
    }

    public final boolean isReady()
    {
        return audioRecord != null &&
               audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    // Retry handling for when the first call to audio's read fails. Retries up to the
    // limit specified below, with the interval between each specified below
    private final int maxReadAttempts = 10;
    private final int retryDelayMs = 100;

    /**
     * Run this on its own thread. It blocks until setRecording(true). Each outer pass creates the
     * recorder if needed, starts it, takes one timing read, and then delivers buffers until paused
     * or stopped.
     */
    @Override
    public final void run()
    {
    	// Will potentially pause here for quite awhile.
        synchronized(recordLock)
        {
            while(!recording)
            {
                try
                {
                    // An interrupt is only logged. The loop keeps waiting until recording becomes
                    // true.
                    recordLock.wait();
                }
                catch(InterruptedException e)
                {
                    Log.e("AlrezaDecoder", "AR:run() recordMutex.wait() interrupted, starting recording: " + e.toString());
                }
            }
        }

        // Elevate this thread to audio priority, to try to ensure timing performs as expected
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        short[] buffer = new short[sampleShorts]; // read 1024 elements from buffer at a time
        int     sRead = 0;
        
        // Remember when the mic has failed so we only tell the listener once
        boolean micDown = false;
        int     readAttempts = 0;

        while(isRecording())
        {
            // Wait while recording is paused
            synchronized(pauseLock)
            {
                // The volatile field is read directly because recordLock is not held here.
                while (recording && paused)
                {
                    try
                    {
                        pauseLock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        Log.e("AlrezaDecoder", "AR:run() pauseMutex.wait() interrupted, resuming recording: " + e.toString());
                    }
                }
            }
            boolean succeeded = false;
			// The recorder is null after a pause released it or a start failed, so it is recreated
			// on each such pass.
			if(audioRecord == null)
			{
				try
				{
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                              sampleRate,
                                              channelConfig,
                                              audioFormat,
                                              minBufferSize);
				}
				catch(IllegalArgumentException e)
				{
					Log.e("AlrezaDecoder", "failed to create AudioRecord" + e.toString());
				}
			}
            if(audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
            {
            	try
            	{
            		audioRecord.startRecording();
            		succeeded = true;
            	}
            	catch(IllegalStateException e)
            	{
            		android.util.Log.e("AlrezaDecoder", "failed to startRecording" + e.toString());
            	}
            }

            if(succeeded)
            {
            	boolean haveFirstBuffer = false;

                // Holds minBufferSize samples, e.g. 4096, which is 512 ms at 8 kHz.
                short[] firstBuffer = new short[minBufferSize];
                long audioFirstStartT = 0;
                long audioFirstEndT = 0;
                long audioFirstDT = 0;

                    // The first read fills up to minBufferSize samples; later reads
                    // deliver sampleShorts samples at a time to the listener.
                    audioFirstStartT = SystemClock.elapsedRealtime();
                    // This read's audio is never delivered. It only sets the time base for later
                    // buffers.
                    sRead = audioRecord.read(firstBuffer, 0, minBufferSize);
                    audioFirstEndT = SystemClock.elapsedRealtime();
                    audioFirstDT = (audioFirstEndT - audioFirstStartT);

                    // No data from the first read: retry a limited number of times,
                    // then tell the listener that the mic is lost
                    if(sRead == 0)
                    {
                        readAttempts++;
                        // After more than maxReadAttempts empty first reads, recording pauses. The
                        // continue skips the failure sleep below because succeeded is already
                        // true.
                        if(readAttempts > maxReadAttempts)
                        {
                        	String s = "AudioRecord is not returning any audio data.";
                            Log.e("AlrezaDecoder", s);
                            pauseRecording();
                            listener.micLost();
                            // Go round the outer loop again, waiting there for resume or stop
                            continue;
                        }

                        try
                        {
                            // After this sleep the outer loop calls startRecording again on the
                            // same recorder.
                            Thread.sleep(retryDelayMs);
                        }
                        catch(Exception e)
                        {
                        }
                    }
                    else
                    {
                        haveFirstBuffer = true;
                    }

                    if(haveFirstBuffer)
                    {
                        // Ends on stop, on pause, or once the recorder has been released.
                        while(isRecording() && !isPaused() && audioRecord != null)
                        {
                            sRead = audioRecord.read(buffer, 0, sampleShorts);
                            long audioEndT = SystemClock.elapsedRealtime();

                            // Pausing here makes the delivery check below skip this result.
                            if(sRead == AudioRecord.ERROR_INVALID_OPERATION)
                            {
                                Log.e("AlrezaDecoder", "AudioRecord returned ERROR_INVALID_OPERATION");
                                pauseRecording();
                                listener.micLost();
                            }
                            else if(sRead == AudioRecord.ERROR_BAD_VALUE)
                            {
                                Log.e("AlrezaDecoder", "AudioRecord returned ERROR_BAD_VALUE");
                                pauseRecording();
                                listener.micLost();
                            }

                            // If recording was paused or stopped in the meantime, don't deliver the audio.
                            if(isRecording() && !isPaused())
                            {
                                int i = 0;

                                // Check if ALL values are zero and drop the buffer if so, telling the
                                // listener that the mic is lost

                                while(i < sRead && buffer[i] == 0)
                                    i++;

                                // A zero-length read also counts as silent.
                                if(i >= sRead)
                                {
                                    pauseRecording();
                                    listener.micLost();
                                }
                                else // The buffer has something in it
                                {
                                	// Timestamp is the end of the previous read minus the first
                                	// read's duration. Example: a first read from 100000 to 100512
                                	// stamps the first buffer 100000. If that read ends at 100640,
                                	// the next buffer is stamped 100128.
                                	AudioBuffer audioBuffer =
                                    		new AudioBuffer(buffer,sRead,audioFirstEndT - audioFirstDT);
                                    listener.audioObjectReceived(audioBuffer);

                                    // Tell the listener that the mic has returned, but only if it was failing before
                                    if(micDown)
                                    {
                                    	// Sent only after an earlier micUnavailable(true).
                                    	listener.micUnavailable(false);
                                    	micDown = false;
                                    }

                                    audioFirstEndT = audioEndT;
                                }
                            }

                            // Releasing frees the microphone while paused. The next outer pass
                            // creates a new recorder.
                            if(isPaused() && audioRecord != null)
                            {
                                audioRecord.release();
                                audioRecord = null;
                            }
                        }
                    }
            }
            if(!succeeded)
            {
            	if(audioRecord != null)
            		audioRecord.release();
            	audioRecord = null;
                if(!micDown)
                {
                	micDown = true;
                	// Sent once per outage. micDown suppresses repeats until audio flows again.
                	listener.micUnavailable(micDown);
                }
                // Sleep to allow the permission change and/or microphone to be restored.
                try
                {
                	Thread.sleep(recoveryDelayMs);
                }
                catch(Exception e)
                {
                	e.printStackTrace();
                }
            }
        }

        if(audioRecord != null)
        {
            audioRecord.release();
            audioRecord = null;
        }

        // Cleared so a later run() starts by waiting for setRecording(true) again.
        recording = false;
        paused = false;
    }
}
