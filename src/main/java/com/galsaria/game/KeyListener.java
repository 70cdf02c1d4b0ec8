/*
 * Turns Back and Menu key presses into flags on the canvas that game code polls, reaching the
 * canvas through whichever touch thread exists; with neither thread, every key is ignored. A Back
 * press sets backPressed unless backHandled is set, and releasing Back clears both, so a press
 * that was handled is not reported again until the key goes up. Only the down events of these two
 * keys are consumed, and menuPressed is not cleared here.
 */
package com.galsaria.game;

import android.view.KeyEvent;
import android.view.View;

final class KeyListener
  implements View.OnKeyListener
{
  private ArcadeCanvas canvas;
  
  KeyListener(ArcadeCanvas canvas)
  {
    this.canvas = canvas;
  }
  
  @Override
  public final boolean onKey(View view, int keyCode, KeyEvent event)
  {
    boolean handled = false;
    if (this.canvas.singleTouchThread != null)
    {
      SingleTouchThread stt = this.canvas.singleTouchThread;
      if (event.getAction() == KeyEvent.ACTION_DOWN)
      {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
          if (!stt.canvas.backHandled) stt.canvas.backPressed = true;
          handled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
          stt.canvas.menuPressed = true;
          handled = true;
        }
      }

      if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK))
      {
        stt.canvas.backPressed = false;
        stt.canvas.backHandled = false;
      }
    }
    else if (this.canvas.multiTouchThread != null)
    {
      // Same handling as the single-touch branch, reached through the multi-touch thread.
      MultiTouchThread mtt = this.canvas.multiTouchThread;
      if (event.getAction() == KeyEvent.ACTION_DOWN)
      {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
          if (!mtt.canvas.backHandled) mtt.canvas.backPressed = true;
          handled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
          mtt.canvas.menuPressed = true;
          handled = true;
        }
      }

      if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK))
      {
        mtt.canvas.backPressed = false;
        mtt.canvas.backHandled = false;
      }
    }
    
    return handled;
  }
}
