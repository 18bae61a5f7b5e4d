/*
 * Immutable pair of a string timer id and a handle with value equality, so keys with the same id
 * and handle compare equal and hash alike.
 */
package com.talrifen.timer;

public class TimerKey
{
    private final String timer_id;
    private final long hwnd;

    public TimerKey(String timer_id, long hwnd)
    {
        super();
        this.timer_id = timer_id;
        this.hwnd = hwnd;
    }

    public String getTimer_id()
    {
        return timer_id;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The cast keeps only the low 32 bits of hwnd, so handles differing only above them share
        // a hash but still differ in equals.
        result = prime * result + (int) hwnd;
        result = prime * result + ((timer_id == null) ? 0 : timer_id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        // A key with a null timer_id equals no key, itself included, though hashCode still hashes
        // null as 0.
        if (timer_id == null)
        {
            return false;
        }

        TimerKey other = (TimerKey) obj;

        if (other.timer_id == null)
        {
            return false;
        }
        if (hwnd != other.hwnd)
        {
            return false;
        }

        return timer_id.equals(other.timer_id);
    }
}
