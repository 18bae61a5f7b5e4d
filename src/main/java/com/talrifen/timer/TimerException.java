/*
 * Checked exception carrying the cause when TimerManager cannot queue a timer.
 */
package com.talrifen.timer;

public class TimerException extends Exception
{

    private static final long serialVersionUID = 7723434833918231288L;
    
    public TimerException(Throwable throwable)
    {
        super(throwable);
    }
}
