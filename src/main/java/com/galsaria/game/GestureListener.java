/*
 * Feeds gestures into the canvas's static scroll state: a scroll stores the finger's movement and
 * a fling its release velocity, both in deltaX and deltaY.
 */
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
  public final boolean onFling(MotionEvent down, MotionEvent move, float velocityX, float velocityY)
  {
  
    ArcadeCanvas.flinging = true;
    
    ArcadeCanvas.deltaX = velocityX;
    ArcadeCanvas.deltaY = velocityY;
  
    return true;
  }
  
  @Override
  public final boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY)
  {

    ArcadeCanvas.scrolling = true;
    
    // Distances are previous minus current position, so a 5 pixel drag right arrives as -5 and is
    // stored as 5.
    ArcadeCanvas.deltaX = -distanceX;
    ArcadeCanvas.deltaY = -distanceY;

    return true;
  }
}
