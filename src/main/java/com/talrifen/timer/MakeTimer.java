/*
 * Repeating timer task: each tick calls Native.IntervalKickTimer through
 * ThreadUtils.runOnPlatformThread with the numeric timer id and handle, then reposts itself after
 * delay. startTimer binds a Handler to the calling thread's Looper and schedules the first tick;
 * stopTimer sets delay to -1 and removes pending ticks, so a later run returns without work.
 * TimerManager's handler reads the ready flag to choose between starting and stopping.
 */
package com.talrifen.timer;

import android.os.Handler;

import com.talrifen.Native;
import com.talrifen.util.ThreadUtils;

public class MakeTimer implements Runnable
{
    private static final String LOG_TAG = new String("MakeTimer");
    
    private final TimerKey   tk;
    private final long       hwnd;
    private long             delay;
    /**
     * True from construction; TimerManager's handler starts the timer only while this is true and
     * otherwise stops it.
     */
    private boolean          ready = false;

	private Handler          handler;
    
    
    
    public MakeTimer(TimerKey tk, long interval, long hwnd)
    {
        this.tk = tk;
        this.delay = interval;
        this.hwnd = hwnd;
        
        this.ready = true;
    }
    
    @Override
	public void run()
	{
    	// -1 is the stopped value set by stopTimer (or passed in as the interval), so no kick is
    	// sent and nothing is reposted.
    	if(delay == -1)
    		return;
    	
		ThreadUtils.runOnPlatformThread(new Runnable()
		{

			@Override
			public void run()
			{
				// The timer id must parse as an int, or parseInt throws on the platform thread.
				Native.IntervalKickTimer(Integer.parseInt(tk.getTimer_id()), hwnd);
			}
		});
		
		// the delay-event timer fires only once
		if (!tk.getTimer_id().equalsIgnoreCase(Integer.toString(-10008)))
        {
            handler.postDelayed(this, delay);
        }
		
	}
    
    public synchronized void startTimer()
    {
    	// new Handler() binds to the calling thread's Looper, so this must run on a Looper thread;
    	// TimerManager calls it from its worker.
    	handler = new Handler();
    	
    	handler.postDelayed(this, delay);
    }
    
    public synchronized void stopTimer()
    {
    	delay = -1;
    	
    	if(handler != null)
    	{
	    	handler.removeCallbacks(this);
    	}
    }

    public boolean isReady()
    {
        return ready;
    }

    public void SetReady(boolean ready)
    {
        this.ready = ready;
    }
    
}
