/*
 * Wraps one MediaPlayer, built from a resource id, for looping background music. The volume is
 * kept apart from the player, so a change made while nothing plays takes effect at the next
 * playLooping. After release the player reference is null, and lowerVolume must not be called from
 * then on.
 */
package com.galsaria.audio;

import android.content.Context;
import android.media.MediaPlayer;

public final class MusicPlayer
{
  private MediaPlayer player;
  private float volume = 1.0f;
  
  public MusicPlayer(Context c, int resId)
  {
    if (player != null)
    {
      try
      {
        if (player != null)
        {
          player.stop();
          player.release();
          player = null;
        }
      }
      catch(Exception ex)
      {
      
      }
    }
    
    // MediaPlayer.create returns a player that is already prepared, or null if creation fails; the
    // null checks in the other methods cover that case.
    player = MediaPlayer.create(c, resId);
  }

  public final void lowerVolume()
  {
    this.volume = 0.6f;
    if (player.isPlaying()) player.setVolume(this.volume, this.volume);
  }  
  
  public final void playLooping()
  {
    // Looping and the stored volume are applied just before each start.
    if (player != null && !player.isPlaying())
    {
    
      player.setLooping(true);
      player.setVolume(this.volume, this.volume);
      player.start();
    }
  }
  
  public final boolean isPlaying()
  {
    if (player == null) return false;
    return  player.isPlaying();
  }

  /**
   * A player that is not playing is left untouched. A stopped player is prepared again, so that
   * playLooping can start it later.
   */
  public final void stop()
  {
    if (player != null && player.isPlaying())
    {
      player.stop();
      try
      {
        player.prepare();
      }
      catch (Exception ex)
      {
      
      }
    }
  }

  public final void pause()
  {
    if (player != null && player.isPlaying()) player.pause();
  }

  public final void release()
  {
    if (player != null) player.release();
    // Clearing the reference turns each later call that checks for null into a no-op.
    player = null;
  }

}
