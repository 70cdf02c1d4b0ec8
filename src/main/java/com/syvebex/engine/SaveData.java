/*
 * Holds the player's settings and progress and copies them to and from one SharedPreferences file.
 * load reads each key with a default when it is absent, and save clears the file, writes the
 * fields back and commits. Because save clears first, rxlastscoreupload, which load reads but save
 * does not write, is gone after the first save and loads as 0 afterwards. The array entries use
 * keys formed by appending the slot index to a fixed prefix.
 */
package com.syvebex.engine;

import android.content.Context;
import android.content.SharedPreferences;

public final class SaveData {

	boolean sfxEnabled;
	boolean musicEnabled;
	
	int playTime, starCount, superStarCount, headJumpCount, savedScore,
	fishy, tripleTapCount; 
	
	/**
	 * Defaults to 3 when no value is stored.
	 */
	private int hintCountDown;
	
	private boolean savedGame;
	boolean miniGameUnlocked, freePlayUnlocked;
	

	/**
	 * All 32 slots of these three world arrays are loaded and saved.
	 */
	int[] personalBests = new int[32];
	int[] savedWorlds = new int[32];
	boolean[] savedWorldBonus = new boolean[32];
	/**
	 * Only indices 0 to 5 are read by load and written by save; indices 6 and 7 are not stored.
	 */
	int[] miniBests = new int[8];
	
	// Loaded from preferences but not written back on save.
	private int lastScoreUpload;
	
	public final void load(Context context, String prefFile) {
		SharedPreferences prefs = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
		sfxEnabled = prefs.getBoolean("usesfx", true);
		musicEnabled = prefs.getBoolean("usemusic", true);
		lastScoreUpload = prefs.getInt("rxlastscoreupload", 0);
		playTime = prefs.getInt("playTime", 0);
		hintCountDown = prefs.getInt("hintCountDown", 3);
		starCount = prefs.getInt("starCount", 0);
		superStarCount = prefs.getInt("superStarCount", 0);
		savedGame = prefs.getBoolean("savedGame", false);
		
		// Counts i down from 31 to 0; slot 5, for example, uses the keys savedworlds5,
		// savedworldbonus5 and personalBest5.
		for (int i = 32; --i >= 0;) {
			savedWorlds[i] = prefs.getInt("savedworlds" + i, 0);
			savedWorldBonus[i] = prefs.getBoolean("savedworldbonus" + i, false);
			personalBests[i] = prefs.getInt("personalBest" + i, 0);
		}
		headJumpCount = prefs.getInt("headjumpCount", 0);
		for (int i = 6; --i >= 0;) {
			miniBests[i] = prefs.getInt("minibest" + i, 0);
		}
		fishy = prefs.getInt("fishy", 0);
		miniGameUnlocked = prefs.getBoolean("newMiniGameUnlocked", false);
		freePlayUnlocked = prefs.getBoolean("newFreePlayUnlocked", false);
		tripleTapCount = prefs.getInt("trippleTapCount", 0);
		savedScore = prefs.getInt("savedscore", 0);
	}

	public final void save(Context context, String prefFile) {
		SharedPreferences.Editor save = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE).edit();
		// Clearing first means the file afterwards holds exactly the keys written below.
		save.clear();
		
		save.putBoolean("usesfx", sfxEnabled);
		save.putBoolean("usemusic", musicEnabled);
		save.putInt("playTime", playTime);
		save.putInt("hintCountDown", hintCountDown);
		save.putInt("starCount", starCount);
		save.putInt("superStarCount", superStarCount);
		save.putInt("headjumpCount", headJumpCount);
		save.putBoolean("savedGame", savedGame);
		
		
		for (int i = 32; --i >= 0;) {
			save.putInt("savedworlds" + i, savedWorlds[i]);
			save.putBoolean("savedworldbonus" + i, savedWorldBonus[i]);
			save.putInt("personalBest" + i, personalBests[i]);
		}
		
		save.putInt("savedscore", savedScore);
		
		for (int i = 6; --i >= 0;) {
			save.putInt("minibest" + i, miniBests[i]);
		}
		
		save.putInt("fishy", fishy);
		save.putBoolean("newMiniGameUnlocked", miniGameUnlocked);
		save.putBoolean("newFreePlayUnlocked", freePlayUnlocked);
		save.putInt("trippleTapCount", tripleTapCount);
		
		// commit writes the changes to storage before returning.
		save.commit();
	}

	
	
}
