package unnamed;

public final class TimerThread extends Thread {

  public final GameCanvas owner;

  TimerThread(GameCanvas gamecanvas) {
    owner = gamecanvas;
  }

  public final void run() {
    try {
      long l1 = 0L;
      long l = 0L;
      while (GameCanvas.getTimerThread() == Thread.currentThread()) {
        l1 = System.currentTimeMillis();
        GameCanvas.processInput(GameCanvas.getOwner(owner));
        if ((l = System.currentTimeMillis() - l1) < 50L) {
          synchronized (this) {
            wait(50L - l);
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
