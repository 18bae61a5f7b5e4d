/*
 * Runs timer start and stop requests on one background thread with its own Looper. createInstance
 * builds the singleton lazily, which starts the worker; getInstance returns null until then.
 * execute restarts the worker if it has died, waits until the worker has published its handler,
 * and posts the MakeTimer as a message. The handler then starts the timer if it is ready or stops
 * it otherwise, so each timer's Handler and ticks live on the worker thread.
 */
package com.talrifen.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TimerManager
{
    private static final int               TIMER_MESSAGE = 1;
    private Handler                        handler;
    private TimerWorker                    worker;
    private static TimerManager            INSTANCE      = null;

  

    private TimerManager()
    {
        startWorker();
    }

    public static synchronized TimerManager createInstance()
    {

        if (INSTANCE == null)
            INSTANCE = new TimerManager();

        return INSTANCE;
    }

    public static synchronized TimerManager getInstance()
    {
        return INSTANCE;
    }


    private synchronized void startWorker()
    {
        // handler is cleared before the new thread starts, so the loop below waits for this
        // worker's handler and not a stale one from a dead thread.
        if (worker == null || !worker.isAlive())
        {
            handler = null;
            worker = new TimerWorker();
            worker.start();
            // waits for the worker's handler, so that a message sent right after has a target
            while (handler == null)
            {
                try
                {
                    // wait() releases this monitor, which the worker needs in order to enter its
                    // synchronized block and publish the handler.
                    wait();
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag and returns with handler possibly null; the send
                    // in execute then fails and reaches the caller as TimerException.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void execute(MakeTimer obj) throws TimerException
    {
        try
        {
            startWorker();
            Message msg = Message.obtain(handler);
            msg.what = TIMER_MESSAGE;
            msg.obj = obj;
            msg.sendToTarget();
        }
        catch (Exception e)
        {
            throw new TimerException(e);
        }
    }

    class TimerWorker extends Thread
    {
        public TimerWorker()
        {
          
        }

        @Override
        public void run()
        {
            Looper.prepare();
            try
            {
                synchronized (TimerManager.this)
                {
                    // Created on the worker thread after Looper.prepare, so this handler and its
                    // messages are bound to the worker's Looper; the assignment and notifyAll
                    // happen under the lock that startWorker waits on.
                    handler = new TimerHandler();
                    TimerManager.this.notifyAll();
                }
                // Blocks here, dispatching timer messages, until the Looper is quit.
                Looper.loop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                Looper myLooper = Looper.myLooper();
                
                if (myLooper != null)
                {
                    myLooper.quit();
                }
            }
        }
    }

    private static class TimerHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == TIMER_MESSAGE)
            {
                MakeTimer obj = (MakeTimer) msg.obj;
                if(obj.isReady())
                {                
                    // startTimer runs on this worker thread, so the timer's own Handler binds to
                    // this Looper and its ticks run here as well.
                    obj.startTimer();
                }
                else
                {
                    // 일단 로직은 모든 Timer 중지시
                    // 이미 push 된 msg가 있다면
                    // 이 부분에서 타이머를 정지시켜야함
                    obj.stopTimer();
                }
            }
            
           
        }
    
    }

}
