/*
 * Base SurfaceView for a game screen: subclasses fill in the drawing hooks, and the render thread
 * calls one of them each frame according to state. When the surface is created it starts a render
 * thread and, on API level 5 and above, a multi-touch thread, otherwise a single-touch one.
 * Listeners on the UI thread write touch, gesture and key input into the static fields here, which
 * the hooks read. The drawing canvas, paint, frame counter and input state are static, so every
 * instance shares them. surfaceDestroyed stops and joins the threads and clears them.
 */
package com.galsaria.game;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class ArcadeCanvas
  extends SurfaceView
  implements SurfaceHolder.Callback
{
  private static int lastInput;
  
  GestureDetector gestureDetector;
  
  public SingleTouchThread singleTouchThread;
  public MultiTouchThread multiTouchThread;
  private RenderThread renderThread;
  
  /**
   * Set by the render thread to the canvas locked for each frame, so it is valid only while a hook
   * is running.
   */
  public static Canvas canvas;
  
  public static Paint paint;
  
  private static boolean modernApi;
  private Activity activity;
  public Resources resources;
  /**
   * Selects what the render thread calls each frame: 0 runs drawSplash and the fade, 2 runs
   * updateLevel, and any other value runs drawScreen.
   */
  public int state;
  public boolean backPressed;
  public boolean menuPressed;
  
  public boolean backHandled;
  SurfaceHolder holder;
  /**
   * Starts at 1 and grows by 16 on each splash frame; see RenderThread.
   */
  static int fadeAlpha;
  public static int frameCount;
  public static boolean touching;
  public static boolean released;
  public static float touchX;
  public static float touchY;
  
  long frameStartTime;
  long frameEndTime;
  
  public static boolean scrolling;
  public static boolean flinging;
  public static float deltaX;
  public static float deltaY;
  /**
   * Indexed by pointer id, with -1 marking a slot whose pointer is not down.
   */
  public static int[] pointerX = new int[4];
  public static int[] pointerY = new int[4];
  private static int[] pointerIds = new int[4];
  public static int canvasWidth;
  public static int canvasHeight;
  public int framesThisSecond;
  public int fps;
  public long fpsStartTime;
  
  private static Random random;
  
  public ArcadeCanvas(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    getHolder().addCallback(this);
    resources = getResources();
    backHandled = false;
    backPressed = false;
    
    paint = new Paint();
    paint.setAlpha(255);
    paint.setAntiAlias(false);
    
    fadeAlpha = 1;
    
    state = 0;
    
    fpsStartTime = System.currentTimeMillis();
    random = new Random();
    
    setOnTouchListener(new CanvasTouchListener(this));
    setOnKeyListener(new KeyListener(this));
    
    gestureDetector = new GestureDetector(new GestureListener(this));
    
    // The input fields are static, so this clears them for every instance, not just this one.
    resetInput();
    setFocusable(true);
    setFocusableInTouchMode(true);
  }
  
  public static final int getFadeAlpha()
  {
    return fadeAlpha;
  }

  public static final void setFrameCount(int frames)
  {
    frameCount = frames;
  }
  
  /**
   * Region.Op.REPLACE discards any earlier clip, so for startY 100 and h 20 drawing is limited to
   * x 0 to w and y 100 to 120. canvas must be set, so call this only during a frame.
   */
  public static final void clipBand(int startY, int w, int h)
  {
    canvas.clipRect(0.0F, startY, w, startY + h, Region.Op.REPLACE);
  }
  
  public static final int getFrameCount()
  {
    return frameCount;
  }
  
  /**
   * Returns 0 to maxInt - 1; Random.nextInt throws IllegalArgumentException when maxInt is zero or
   * less.
   */
  public static final int randomInt(int maxInt)
  {
    return random.nextInt(maxInt);
  }
  
  private static void resetInput()
  {
    touchX = -1.0F;
    touchY = -1.0F;
    lastInput = -1;
    
    // Counts i from 3 down to 0, clearing each of the four slots.
    for (int i = pointerX.length; --i >= 0;)
    {
      pointerX[i] = (ArcadeCanvas.pointerY[i] = ArcadeCanvas.pointerIds[i] = -1);
    }
    
    touching = false;
    released = true;
    scrolling = false;
    flinging = false;
    deltaX = 0.0F;
    deltaY = 0.0F;
  }
  
  /**
   * Returns the given bundle unchanged.
   */
  public Bundle saveState(Bundle bundle)
  {
    return bundle;
  }
  
  public final void setActivity(Activity activity)
  {
    this.activity = activity;
  }
  
  public final Activity getActivity()
  {
    return activity;
  }
  
  public void drawScreen()
  {

  }
  
  public void drawSplash()
  {

  }
  
  public void updateLevel()
  {

  }
  
  public void onFadeComplete()
  {

  }

  /**
   * setActivity must have run first, as both this and getAssetManager read activity without a
   * check.
   */
  public final void finishActivity()
  {
    activity.setResult(Activity.RESULT_OK);
    activity.finish();
  }
  
  public final AssetManager getAssetManager()
  {
    return activity.getAssets();
  }
  
  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
  {

  }
  
  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder)
  {
    // Build.VERSION.SDK is the API level as a string; ECLAIR is level 5, the first with
    // multi-pointer data in MotionEvent.
    if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR)
    {
      modernApi = false;
    }
    else
    {
      modernApi = true;
    }
    
    // The render thread stores the holder into this.holder, which it then locks on each frame.
    renderThread = new RenderThread(this, surfaceHolder);
    
    if (modernApi)
    {
      // Only one touch thread exists at a time; the touch and key listeners pick a handler by
      // checking which field is non-null.
      multiTouchThread = new MultiTouchThread(this);
    }
    else
    {
      singleTouchThread = new SingleTouchThread(this);
    }
    
    // Restarting the one-second window here keeps the first fps reading from counting time when no
    // surface existed.
    fpsStartTime = System.currentTimeMillis();
    
    renderThread.running = true;
    if (!renderThread.isAlive()) renderThread.start();
    
    if (modernApi)
    {
      multiTouchThread.running = true;
      if (!multiTouchThread.isAlive()) multiTouchThread.start();
    }
    else
    {
      singleTouchThread.running = true;
      if (!singleTouchThread.isAlive()) singleTouchThread.start();
    }
  }
 
  /**
   * Clears every running flag and then joins the touch threads and the render thread, retrying if
   * interrupted, so that no frame is drawn on the destroyed surface once this returns.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder)
  {
    if (this.singleTouchThread != null) this.singleTouchThread.running = false;
    if (this.multiTouchThread != null) this.multiTouchThread.running = false;
    this.renderThread.running = false;
    
    int retry = 1;
    while (retry != 0)
    {
      try
      {
        if (this.singleTouchThread != null) this.singleTouchThread.join();
        if (this.multiTouchThread != null) this.multiTouchThread.join();
        this.renderThread.join();

        retry = 0;
      }
      catch (InterruptedException e) {}
    }
    
    // With both touch threads null, the touch and key listeners handle nothing and return false
    // until the next surfaceCreated.
    this.multiTouchThread = null;
    this.singleTouchThread = null;
    this.renderThread = null;
  }

}
