package com.galsaria.game;

import android.view.MotionEvent;
import android.view.View;

final class CanvasTouchListener
  implements View.OnTouchListener
{
  private ArcadeCanvas canvas;
  
  CanvasTouchListener(ArcadeCanvas canvas)
  {
    this.canvas = canvas;
  }
  
  @Override
  public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
  {
    // The gesture detector sees every event, for scrolling and flinging. Single-touch wins if set.
    // With no touch thread yet, the event is not consumed.
    this.canvas.gestureDetector.onTouchEvent(paramMotionEvent);
    if (this.canvas.singleTouchThread != null) {
      return SingleTouchThread.handleTouch(paramMotionEvent);
    } else if (this.canvas.multiTouchThread != null) {
      return this.canvas.multiTouchThread.handleTouch(paramMotionEvent);
    }
    return false;
  }
}
