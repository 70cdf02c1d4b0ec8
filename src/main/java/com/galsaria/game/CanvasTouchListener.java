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
  public final boolean onTouch(View view, MotionEvent event)
  {
    // The gesture detector sees every event, for scrolling and flinging. Single-touch wins if set.
    // With no touch thread yet, the event is not consumed.
    this.canvas.gestureDetector.onTouchEvent(event);
    if (this.canvas.singleTouchThread != null) {
      return SingleTouchThread.handleTouch(event);
    } else if (this.canvas.multiTouchThread != null) {
      return this.canvas.multiTouchThread.handleTouch(event);
    }
    return false;
  }
}
