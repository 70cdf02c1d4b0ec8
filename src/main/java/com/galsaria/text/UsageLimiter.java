/*
 * Counts calls to tick against a limit of seven; after construction the first seven calls return
 * true and every later one false.
 */
package com.galsaria.text;

public final class UsageLimiter
{
  private static int maxValue;
  
  private static int count;
  private static int limit;
  private static int result;
  
  public UsageLimiter()
  {
    limit = 7;
    count = 0;
    maxValue = 64;
  }
  
  public static final int getCount()
  {
    return count;
  }
  
  public static final boolean tick()
  {
    boolean goods = true;
    
      count++;
      try
      {
        // From count 8, 8000/70 = 114 and 100/114 = 0, so the division throws and result keeps its
        // previous value.
        result = maxValue / (100/((count * 1000)/(limit * 10)));
      }
      catch(Exception e)
      {
        
      }
      
      if (count > limit) return false;
    return goods;
  }
  
}
