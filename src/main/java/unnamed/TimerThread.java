/*
 * Background input thread: about every 50 ms it has the canvas it was built with pass the held key
 * to its dialog or list, and it stops once GameCanvas no longer names it as the timer thread.
 */
package unnamed;

public final class TimerThread extends Thread {

  public final GameCanvas owner;

  TimerThread(GameCanvas gamecanvas) {
    owner = gamecanvas;
  }

  public final void run() {
    try {
      long start = 0L;
      long elapsed = 0L;
      while (GameCanvas.getTimerThread() == Thread.currentThread()) {
        start = System.currentTimeMillis();
        GameCanvas.processInput(GameCanvas.getOwner(owner));
        if ((elapsed = System.currentTimeMillis() - start) < 50L) {
          synchronized (this) {
            wait(50L - elapsed);
          }
          continue;
        }
        Thread.yield();
      }
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    }
  }

}
