/*
 * Drives the game loop: each pass locks the surface canvas and publishes it and its size in
 * ArcadeCanvas's static fields. It then calls the hook chosen by state while holding the holder's
 * lock, and posts the frame. Frames are paced to about 40 ms, and the frame rate is measured over
 * one-second windows. The loop runs until surfaceDestroyed clears running.
 */
package com.galsaria.game;

import android.view.SurfaceHolder;

final class RenderThread
  extends Thread
{
  public volatile boolean running;
  private ArcadeCanvas canvas;

  public RenderThread(ArcadeCanvas canvas, SurfaceHolder holder)
  {
    this.running = false;
    this.canvas = canvas;
    this.canvas.holder = holder;
  }

  @Override
  public final void run()
  {
    int millis = 0;
    
    this.canvas.framesThisSecond = 0;
    
    while (this.running)
    {
      this.canvas.frameStartTime = System.currentTimeMillis();
      
      // frameCount runs from 1 to 1000, then drops to 0 on the next frame.
      ArcadeCanvas.frameCount += 1;
      if (ArcadeCanvas.frameCount > 1000) {
        ArcadeCanvas.frameCount = 0;
      }

      // Cleared first so that if lockCanvas throws, the finally block does not post a canvas from
      // an earlier frame.
      ArcadeCanvas.canvas = null;
      try {
        ArcadeCanvas.canvas = this.canvas.holder.lockCanvas(null);
        
        // lockCanvas returns null once the surface is gone
        if (ArcadeCanvas.canvas != null)
        {
          ArcadeCanvas.canvasWidth = ArcadeCanvas.canvas.getWidth();
          ArcadeCanvas.canvasHeight = ArcadeCanvas.canvas.getHeight();

          synchronized (this.canvas.holder)
          {
              switch (this.canvas.state)
              {
                  case 0:
                  {
                    this.canvas.drawSplash();
                    ArcadeCanvas.fadeAlpha += 16;
                    // fadeAlpha starts at 1, so 1 + 16 × 16 = 257 passes 255 on the 16th splash
                    // frame; from then on onFadeComplete is called on each frame while state stays
                    // 0.
                    if (ArcadeCanvas.fadeAlpha > 255)
                    {
                      this.canvas.onFadeComplete();
                    }
                    break;
                  }
                  case 2:
                  {
                    this.canvas.updateLevel();
                    break;
                  }
                  default:
                  {
                    this.canvas.drawScreen();
                    break;
                  }
              }
          }
        }
      }
      finally
      {
          if (ArcadeCanvas.canvas != null) this.canvas.holder.unlockCanvasAndPost(ArcadeCanvas.canvas);
      }
      
      this.canvas.frameEndTime = System.currentTimeMillis();
      
      // A 15 ms frame sleeps 25 ms to fill out 40; a frame of 40 ms or more still sleeps 2 ms.
      if (this.canvas.frameEndTime - this.canvas.frameStartTime < 40L) millis = 40-(int) (this.canvas.frameEndTime - this.canvas.frameStartTime);
      else millis = 2;
      
      this.canvas.framesThisSecond += 1;
      // fps takes the frames counted once more than 1000 ms have passed since the window began.
      if (this.canvas.frameEndTime - this.canvas.fpsStartTime > 1000L)
      {
        this.canvas.fps = this.canvas.framesThisSecond;
        this.canvas.fpsStartTime = this.canvas.frameEndTime;
        this.canvas.framesThisSecond = 0;
      }
      
      try
      {
        sleep(millis);
      } catch (InterruptedException e) {}
    }
  }
}
