/*
 * Single-pointer input path for API levels below 5: handleTouch, run by the canvas's touch
 * listener, puts the one pointer into touchX, touchY and slot 0 of the pointer arrays. The thread
 * itself only sleeps in 64 ms steps until running is cleared.
 */
package com.galsaria.game;

import android.view.MotionEvent;

final class SingleTouchThread
  extends Thread
{
  public volatile boolean running;
  
  final ArcadeCanvas canvas;

  public SingleTouchThread(ArcadeCanvas canvas)
  {
    this.running = false;
    this.canvas = canvas;
  }
  
  /**
   * Down and move events set touching; up clears it, sets released and marks slot 0 with -1; any
   * other action returns false. Each call sleeps the calling thread for 40 ms, as sleep is static.
   */
  static boolean handleTouch(MotionEvent ev)
  {
    boolean handled = false;

    if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE)
    {
      
      ArcadeCanvas.touching = true;
      ArcadeCanvas.touchX = ev.getX();
      ArcadeCanvas.touchY = ev.getY();
      
      ArcadeCanvas.pointerX[0] = (int)ArcadeCanvas.touchX;
      ArcadeCanvas.pointerY[0] = (int)ArcadeCanvas.touchY;
      
      handled = true;
      
      try
      {
        sleep(40L);
      } catch (InterruptedException e) {}
      
    }
    else if (ev.getAction() == MotionEvent.ACTION_UP)
    {
      ArcadeCanvas.touching = false;
      ArcadeCanvas.released = true;
      ArcadeCanvas.touchX = -1.0F;
      ArcadeCanvas.touchY = -1.0F;
      
      ArcadeCanvas.pointerX[0] = -1;
      ArcadeCanvas.pointerY[0] = -1;

      handled = true;
      
      try
      {
        sleep(40L);
      } catch (InterruptedException e) {}
    }
    else
    {
      try
      {
        sleep(40L);
      } catch (InterruptedException e) {}
    }
    return handled;
  }

  @Override
  public final void run()
  {
    while (this.running) {
      try
      {
        sleep(64L);
      } catch (InterruptedException e) {}
    }
  }
}
