package com.galsaria.game;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class GestureListener
  extends GestureDetector.SimpleOnGestureListener
{
  private ArcadeCanvas canvas;
  
  GestureListener(ArcadeCanvas canvas)
  {
    this.canvas = canvas;
  }
  
  @Override
  public final boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
  {
  
    // Fling velocities are in pixels per second. Neither flag is cleared here.
    ArcadeCanvas.flinging = true;
    
    ArcadeCanvas.deltaX = paramFloat1;
    ArcadeCanvas.deltaY = paramFloat2;
  
    return true;
  }
  
  @Override
  public final boolean onScroll(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
  {

    ArcadeCanvas.scrolling = true;
    
    // Scroll distances are previous minus current position, so negating them makes the deltas
    // follow the finger.
    ArcadeCanvas.deltaX = (-paramFloat1);
    ArcadeCanvas.deltaY = (-paramFloat2);

    return true;
  }
}
