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
  public final boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent)
  {
    boolean handled = false;
    if (this.canvas.singleTouchThread != null)
    {
      SingleTouchThread stt = this.canvas.singleTouchThread;
      if (paramKeyEvent.getAction() == 0)
      {
        // Key code 4 is BACK and 82 is MENU. Action 0 is down and 1 is up.
        if (paramInt == 4)
        {
          if (!stt.canvas.backHandled) stt.canvas.backPressed = true;
          handled = true;
        }
        else if (paramInt == 82)
        {
          stt.canvas.menuPressed = true;
          handled = true;
        }
      }

      // Back key up clears both flags, so the next press registers again.
      if ((paramKeyEvent.getAction() == 1) && (paramInt == 4))
      {
        stt.canvas.backPressed = false;
        stt.canvas.backHandled = false;
      }
    }
    else if (this.canvas.multiTouchThread != null)
    {
      MultiTouchThread mtt = this.canvas.multiTouchThread;
      if (paramKeyEvent.getAction() == 0)
      {
        if (paramInt == 4)
        {
          if (!mtt.canvas.backHandled) mtt.canvas.backPressed = true;
          handled = true;
        }
        else if (paramInt == 82)
        {
          mtt.canvas.menuPressed = true;
          handled = true;
        }
      }

      if ((paramKeyEvent.getAction() == 1) && (paramInt == 4))
      {
        mtt.canvas.backPressed = false;
        mtt.canvas.backHandled = false;
      }
    }
    
    return handled;
  }
}
