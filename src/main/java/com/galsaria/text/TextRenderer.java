/*
 * Lays out text a page at a time in a box 170 pixels wide and 274 tall below a chosen origin, and
 * remembers where the page stopped so nextPage can continue. A word ends at a space, ';' breaks
 * the line, '%' ends the page, and a word starting with '#' draws a 20-pixel icon chosen by the
 * digit after it. The cursor and layout are static, so every instance shares them, and setLayout
 * must run before drawText.
 */
package com.galsaria.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class TextRenderer
{
  private Rect iconDest;
  private Rect iconSrc;
  
  private static int[] lineStarts;
  
  private static int maxWidth;
  private static int maxHeight;
  
  private static int textPosition;
  private static int nextStart;
  private static int iconIndex;
  
  private static int originX;
  private static int originY;
  
  public TextRenderer()
  {
    this.iconDest = new Rect();
    this.iconSrc = new Rect();
    
    nextStart = -1;

    lineStarts = new int[100];
    lineStarts[0] = 0;
    iconIndex = 0;
  }
  
  public static void resetCursor()
  {
    textPosition = 0;
    iconIndex = 0;
  }
  
  /**
   * Moves to the page after the one last drawn, or back to the first once the text is used up.
   */
  public static void nextPage()
  {
    if (nextStart < 0) textPosition = 0; else textPosition = nextStart;
    iconIndex = 0;
  }
  
  public static void setLayout(int startX)
  {
    textPosition = 0;
    iconIndex = 0;
    originX = startX;
    originY = 24;

    maxWidth = 170;
    maxHeight = 274;
  }
  
  public final void drawText(Bitmap image, StringBuffer s, Canvas canvas, Paint paint)
  {
    int yPos = originY;
    int xPos = originX;
    int endPos;
    int start;
    endPos = s.length() - 1;
    start = textPosition;
    
    int caret = start;
    
    // Each word plus its trailing space must fit in 32 chars, since getChars copies it here.
    char[] word = new char[32];
    
    boolean breakNow = false;
    // The first baseline sits one text size below originY; with text size 20 the baselines run 44,
    // 64 and on to 264, twelve lines, before the height checks stop the page.
    yPos += paint.getTextSize();
    
    while(!breakNow)
    {
        //read a word
        while (caret < endPos)
        {
          if (s.charAt(caret) == ' ' || s.charAt(caret) == ';' || s.charAt(caret) == '%')
          {
            break;
          }
          caret++;
        }
        // Steps past a space so it stays with the word, but leaves ';' and '%' under the caret for
        // the checks below.
        if (s.charAt(caret) != ';' && s.charAt(caret) != '%' && caret <= endPos) caret++;
        
        s.getChars(start, caret, word, 0);
        //draw word if fits in.
        if (word[0] != '#')
        {
          if (xPos + paint.measureText(word, 0, caret - start)> originX + maxWidth)
          {
              //MoveToNextline
              yPos += paint.getTextSize();
              xPos = originX;
          }
          // Draws only if a further line of text would still fit in the box; otherwise the caret
          // goes back to this word so the next page begins with it.
          if ((yPos + paint.getTextSize() <= originY + maxHeight))
          {
            canvas.drawText(word, 0, caret - start, xPos, yPos, paint);
            xPos += paint.measureText(word, 0, caret - start);
          }
          else
          {
            //reset the caret location to the undrawn word
            caret = start;
            breakNow = true;
          }
        }
        else
        {
          // '#' followed by a digit draws a 20x20 icon from the image strip
          iconDest.set(xPos, yPos - 20, xPos + 20, yPos);
          // word[1] - 48 turns a digit character into its value, so '#3' copies x 60 to 80 of the
          // strip.
          iconSrc.set((word[1]-48)*20, 0, ((word[1]-48)*20) + 20, 20);
          canvas.drawBitmap(image, iconSrc, iconDest, paint);
          xPos += 20;
          
          
        }
        
        if (caret < endPos && s.charAt(caret) == ';')
        {
          // ';' starts a new line
          yPos += paint.getTextSize();
          
          if (caret < endPos)
          {
            caret++;
            xPos = originX;
          }
          else
          {
            xPos = originX;
          }
        }
        
        // '%' ends the current page
        if (caret < endPos && s.charAt(caret) == '%')
        {
          if (caret < endPos) caret++;
          breakNow = true;
        }
        
        if (yPos + paint.getTextSize() > originY + maxHeight || caret >= endPos) breakNow = true;
          
        start = caret;
    }
    
    if (caret >= endPos)
    {
      // -1 makes nextPage go back to the start of the text.
      nextStart = -1;
    }
    else
    {
     nextStart = caret;
    }
  }
  
}
