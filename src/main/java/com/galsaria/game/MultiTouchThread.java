/*
 * Tracks up to four pointers for the multi-touch path. handleTouch, called by the canvas's touch
 * listener on the UI thread, writes the followed pointer to touchX and touchY, and each pointer
 * with id 0 to 3 to its slot in pointerX and pointerY. activePointerId names the pointer whose
 * moves drive touchX and touchY; when it lifts while another stays down, that other one takes
 * over. The thread itself only sleeps in 64 ms steps until running is cleared, which lets
 * surfaceDestroyed join it.
 */
package com.galsaria.game;

import android.view.MotionEvent;

final class MultiTouchThread
  extends Thread
{
    public volatile boolean running;
    final ArcadeCanvas canvas;
  
    /**
     * Id of the pointer followed for touchX and touchY, or -1 when none is down.
     */
    private int activePointerId;
  
    public MultiTouchThread(ArcadeCanvas canvas)
    {
        this.running = false;
        this.activePointerId = -1;
        this.canvas = canvas;
    }

    final boolean handleTouch(MotionEvent ev)
    {
        // The low byte holds the action; for pointer down and up events the next byte holds the
        // pointer index, so masking with ACTION_MASK keeps just the action.
        int action = ev.getAction();

        int pointerIndex = 0;
        
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
              {
                float fx = ev.getX();
                float fy = ev.getY();

                ArcadeCanvas.touching = true;
                ArcadeCanvas.touchX = fx;
                ArcadeCanvas.touchY = fy;
                this.activePointerId = ev.getPointerId(0);
                
                // Pointer ids index the 4-slot arrays directly, so only ids 0 to 3 have a slot;
                // a pointer with a higher id is followed but not stored.
                if (this.activePointerId < ArcadeCanvas.pointerX.length)
                {
                  ArcadeCanvas.pointerX[this.activePointerId] = (int)fx;
                  ArcadeCanvas.pointerY[this.activePointerId] = (int)fy;
                }
                
                break;
              }
            case MotionEvent.ACTION_UP:
            {
                this.activePointerId = -1;
                ArcadeCanvas.released = true;
                ArcadeCanvas.touching = false;
                ArcadeCanvas.touchX = -1.0F;
                ArcadeCanvas.touchY = -1.0F;

                // On ACTION_UP only one pointer remains, at index 0, so its id names the slot to
                // clear.
                this.activePointerId = ev.getPointerId(0);
                if (this.activePointerId < ArcadeCanvas.pointerX.length)
                {
                  ArcadeCanvas.pointerX[this.activePointerId] = -1;
                  ArcadeCanvas.pointerY[this.activePointerId] = -1;
                }
                
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Pointer indexes shift as pointers come and go, so the followed id is mapped to
                // its current index first.
                pointerIndex = ev.findPointerIndex(this.activePointerId);
                float fx = ev.getX(pointerIndex);
                float fy = ev.getY(pointerIndex);

                ArcadeCanvas.touching = true;
                // Moves store whole-pixel positions, while ACTION_DOWN keeps the fraction.
                ArcadeCanvas.touchX = (int) fx;
                ArcadeCanvas.touchY = (int) fy;
                
                if (ev.getPointerId(pointerIndex) < ArcadeCanvas.pointerX.length)
                {
                  ArcadeCanvas.pointerX[ev.getPointerId(pointerIndex)] = (int)fx;
                  ArcadeCanvas.pointerY[ev.getPointerId(pointerIndex)] = (int)fy;
                }
                
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
              
              // For example, action 0x0105 is ACTION_POINTER_DOWN (5) for index (0x0105 & 0xff00)
              // >> 8 = 1.
              pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
              
              // touchX and touchY jump to the new finger, but activePointerId is unchanged, so the
              // next move reports the followed pointer again.
              ArcadeCanvas.touchX = (int)ev.getX(pointerIndex);
              ArcadeCanvas.touchY = (int)ev.getY(pointerIndex);
              
              if (ev.getPointerId(pointerIndex) < ArcadeCanvas.pointerX.length)
              {
                ArcadeCanvas.pointerX[ev.getPointerId(pointerIndex)] = (int)ev.getX(pointerIndex);
                ArcadeCanvas.pointerY[ev.getPointerId(pointerIndex)] = (int)ev.getY(pointerIndex);
              }

              ArcadeCanvas.touching = true;

              break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
              
              pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

              if (ev.getPointerId(pointerIndex) < ArcadeCanvas.pointerX.length)
              {
                ArcadeCanvas.pointerX[ev.getPointerId(pointerIndex)] = -1;
                ArcadeCanvas.pointerY[ev.getPointerId(pointerIndex)] = -1;
              }
            
              // the tracked pointer went up: follow the other one
              if (ev.getPointerId(pointerIndex) == this.activePointerId)
              {
                int newpointerIndex;
                // Only index 0 or 1 is picked, so with three or more pointers down the survivor is
                // whichever of those two did not lift.
                if (pointerIndex == 0) newpointerIndex = 1;
                else newpointerIndex = 0;
            
                ArcadeCanvas.touchX = ev.getX(newpointerIndex);
                ArcadeCanvas.touchY = ev.getY(newpointerIndex);
                this.activePointerId = ev.getPointerId(newpointerIndex);
              }
            
              break;
            }
        }
      
        try
        {
            // Thread.sleep is static, so this pauses the calling UI thread for 40 ms after each
            // event, not this thread.
            sleep(40L);
        }
        catch (InterruptedException e)
        {
        }

        return true;
    }

    @Override
    public final void run()
    {
        while (this.running) {
            try
            {
                sleep(64L);
            }
            catch (InterruptedException e)
            {
            }
        }
    }
}
