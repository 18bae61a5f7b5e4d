/*
 * Runs the native callThreadFunction with the stored handle on its own thread; the named
 * constructor also sets maximum priority.
 */
package com.talrifen.util;

public class TalrifenThread extends Thread {
  protected long handle;

  public TalrifenThread (long handle) {
    this.handle = handle;
  }

  public TalrifenThread (long handle, String threadName) {
    this.handle = handle;
    setPriority(Thread.MAX_PRIORITY);
    setName(threadName);
  }

  @Override
  public void run () {
    callThreadFunction(handle);
  }

  public static native void callThreadFunction(long id);
}
