/*
 * Runs an Android side-scrolling game as one view: drawScreen steps a state machine through logo,
 * sprite loading, menus, maps, level setup, pause, credits and two mini games, while updateLevel
 * runs each frame of a scrolling level. Ground tiles (enemies), objects and pickups live in three
 * pools of 129 preallocated entries made in onFadeComplete; the spawn methods reuse the lowest
 * free slot and raise a count that bounds every scan, and clearEntities frees them all. drawWorld
 * draws the backdrop, updates and draws tiles, then calls drawObjects and updatePickups and draws
 * the player. Many screen changes are queued in nextState and carried out by updateFade once its
 * fade stops. Nearly all state is static and shared between instances, and saveData keeps toggles,
 * stars and best scores under one profile id.
 */
package com.syvebex.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.openfeint.api.a.aw;
import com.openfeint.api.a.bc;
import com.openfeint.api.a.m;
import com.openfeint.api.ui.Dashboard;
import com.galsaria.audio.MusicPlayer;
import com.galsaria.game.ArcadeCanvas;
import com.galsaria.text.TextRenderer;
import com.galsaria.text.UsageLimiter;

/**
 * Main game view. drawScreen runs the screen state machine, updateLevel advances the running level
 * one frame, and drawSplash draws the sliding splash. Most fields are static, so pools, sprites
 * and progress are shared by every instance.
 */
public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {

	// what States should we use?
	private final static int STATE_INTRO = 1;
	private final static int STATE_LOADING_SPRITES=3;

	/**
	 * Playing is 2 and loading 3, while the menu and map screens start at 50; updateFade also
	 * dispatches the bare nextState values 57 and 58, so a new state constant must avoid them.
	 */
	private final static int STATE_PLAYING=2;
	private final static int STATE_WORLD_MAP=51;
	private final static int STATE_REGIONS=52;
	private final static int STATE_PREP_LEVEL=53;
	private final static int STATE_HELP=54;
	private final static int STATE_PAUSED=55;
	private final static int STATE_CREDITS=56;
	private final static int STATE_MINI_MAP=59;
	private final static int STATE_MOUNTAIN=60;
	private final static int STATE_LOGO=50;
	private final static int STATE_AIRSHIP=61;
	
	// what modes can we play?
    private final static int MODE_STORY = 1;
    /**
     * gameMode picks the HUD layout in drawHud, how levelEndX is kept, whether points text is
     * shown and which stars count toward levelCoins; the two mini-game modes choose the branch in
     * startMiniGame.
     */
    private final static int MODE_FREE = 2;
    private final static int MODE_MINI_GAME = 3;
    private final static int MODE_AIRSHIP = 4;
    
	// What Menus
    private final static int MENU_MAIN = 0;
    /**
     * menuSelection chooses the row of buttons STATE_INTRO draws; callers of showMainMenu that
     * want another row set it after the call, because showMainMenu resets it to MENU_MAIN.
     */
    private final static int MENU_STORYMODE=1;
    private final static int MENU_MORE =2;

	/**
	 * Set true only by the airship rule in drawObjects and read by the mini-game states, which run
	 * the game-over banner and stop spawning drops while it holds.
	 */
	static boolean gameOver;
	/**
	 * One-based world index during levels (worldStars[worldId-1]); -1 asks showStoryMap to pick
	 * the first unfinished region, and the help screen reuses it as its page number 1 to 3.
	 */
	static int worldId;
	/**
	 * Score multiplier 1 to 3 that also selects the per-difficulty bitmaps in loadWorldSprites; in
	 * free mode the fade for nextState 57 raises it.
	 */
	static int difficulty;
	/**
	 * World x of the screen's left edge; drawing subtracts it from world x. STATE_REGIONS briefly
	 * stores the target region id in it for showStoryMap, and clearEntities resets it to 0.
	 */
	static int cameraX;
	static int score;

	/**
	 * Created in onFadeComplete and dropped when loading ends; the loading steps themselves call
	 * the static UsageLimiter methods.
	 */
	private static UsageLimiter assetLoader;
	/**
	 * Scratch coordinates shared by drawing and spawning code; callers set them right before the
	 * code that reads them, and calls such as spawnWave overwrite them.
	 */
	private static int drawX, drawY;
	/**
	 * Overlay scaled up during the opening zoom in drawWorld; set to null when a new mode is
	 * chosen and decoded again by STATE_PREP_LEVEL and startMiniGame.
	 */
	private static Bitmap fadeBitmap;
	private static Bitmap backdrop;
	private static Bitmap menuSheet;
	private static Bitmap gameOverBitmap;
	private static int splashOffset;
	/**
	 * Full-screen image of the current screen: the world background during play, the menu or logo
	 * art on menus, the storybook on the region screen.
	 */
	private static Bitmap sceneBitmap;
	private static int[] scratchInts;

	/**
	 * bonusPending means a bonus-room entrance still has to be spawned in this level. hardMode
	 * means the current level is the bonus room, with a 320-pixel backdrop, a floor near y 248 and
	 * no ground generation. resumeGame makes the next STATE_PREP_LEVEL continue the main level at
	 * resumeX instead of starting over.
	 */
	private static boolean bonusPending, hardMode, resumeGame;
	private static boolean[] bonusFound;
	/**
	 * player.stepCounter kept when entering the bonus room and given back when the main level
	 * resumes.
	 */
	private static int savedStars;
	private static JumpPhysics player;

	/**
	 * spawnColumnX is the world x of the next ground column updateLevel spawns. dropInterval is
	 * the x of the next ground gap during levels but the drop spacing in frames in the airship
	 * game. groundY is the current ground top, and nextGroundChangeX the x where its height
	 * changes next.
	 */
	private static int spawnColumnX, dropInterval, groundY, nextGroundChangeX;
	/**
	 * Cleared for a column that got an obstacle or a row of blocks, so no ground-based hazard is
	 * placed there in the same pass.
	 */
	private static boolean canSpawnGround;
	/**
	 * World-x thresholds: when spawnColumnX or cameraX passes one, updateLevel spawns the matching
	 * thing and moves the threshold on; 9999999 keeps one from firing and nextBossX -1 disables
	 * boss waves. speedUpTime is read only by the airship game.
	 */
	private static int nextEventX, nextDropX, nextHazardX, nextBossX, nextObstacleX, speedUpTime;

	/**
	 * Six clouds in a space that scrolls at twice the camera speed; cloudFrame picks one of three
	 * 32-pixel rows and nextCloudX is where the next recycled cloud goes.
	 */
	private static int[] cloudX;
	private static int[] cloudFrame;
	private static int cloudTick, nextCloudX;

	/**
	 * 0 while alive; on death it starts at 36 and counts down under the game-over banner, and
	 * while nonzero the player can neither jump nor land on tiles.
	 */
	private static int deathTimer;
	/**
	 * Nine digits each, most significant first, filled by setDigits for the HUD.
	 */
	private static int[] scoreDigits;
	private static int[] distanceDigits;

	/**
	 * 32 bitmap slots whose roles are fixed by the draw code: 0 holds HUD panels and digits, 1 and
	 * 2 the player's upper and lower halves, 4 the ground tiles (map spots on map screens), 11
	 * stars and arrow buttons, 14 clouds; loadWorldSprites swaps several per world.
	 */
	private static Bitmap[] sprites;
	/**
	 * Pending screen, -1 for none; updateFade and several states act on it. While paused it
	 * instead holds the state to go back to.
	 */
	private static int nextState;
	private static int gameMode;
	private static int menuSelection, pendingMenu;
	/**
	 * Frames the mini-game game-over banner stays up, starting from 48.
	 */
	private static int gameOverTimer;

	/**
	 * Each pool keeps its entries for the whole run; the matching count grows when the slot handed
	 * out is the one at the count, bounds every scan, and only clearEntities lowers it.
	 */
	private static Pickup[] pickups;
	private static int pickupCount;
	private static Enemy[] enemies;
	private static int enemyCount;
	private static Sprite[] objects;
	private static int objectCount;

	/**
	 * Stars (1 to 3) picked on the region screen; the level end writes it into worldStars when the
	 * quota is met and it beats the stored value.
	 */
	private static int selectedStars;
	/**
	 * Counted up from the saved worlds when Play is tapped and reset to 0 when story or free mode
	 * starts; free-mode obstacle spacing shrinks by 128 per count.
	 */
	private static int levelsCleared;
	/**
	 * Stars collected in the current level; story mode compares it with starQuota, free mode
	 * raises difficulty at the 25th and 50th.
	 */
	private static int levelCoins;
	private static int resumeX;
	/**
	 * Stars needed in a story level, 20*worldId+20, so 40 in world 1 and 140 in world 6.
	 */
	private static int starQuota;
	/**
	 * World x where the level ends; story mode sets it from the world number and may push it out
	 * by 512, free mode keeps it 10000 ahead of the camera, and the airship game uses it as a
	 * frame counter.
	 */
	private static int levelEndX;
	/**
	 * Number of spawnObject calls with type 1 in the level; a story level only ends once it
	 * reaches starQuota+8.
	 */
	private static int spawnedCoins;
	/**
	 * Best stars per world, 0 to 3; more than 2 opens that world's map node and the next-region
	 * arrow.
	 */
	private static int[] worldStars;
	/**
	 * World-map animation: every third frame bobOffset moves by bobStep (22) and turns at 0 and
	 * 66, giving 0, 22, 44, 66, 44, 22, 0. The region screen reuses blinkTimer as an 8-to-0 blink
	 * counter.
	 */
	private static int blinkTimer, bobOffset, bobStep;

	private static MusicPlayer music;
	private static SoundPool soundPool;
	/**
	 * Each sound id stays -1 until the constructor loads it; since they are static, every instance
	 * uses the ids of the pool built last.
	 */
	private static int sfxJump = -1;
	private static int sfxCoin = -1;
	private static int sfxDrop = -1;
	private static int sfxQuake = -1;
	private static int sfxExplode = -1;
	private static int sfxStep = -1;
	private static int sfxRock = -1;
	private static int sfxKill = -1;
	private static int sfxHdJump = -1;
	private static int sfxPowerup = -1;
	private static int sfxBomb = -1;
	private static int sfxWind = -1;
	private static int sfxStarDrop = -1;
	private static int sfxSplash = -1;
	private static int sfxDie = -1;
	private static int sfxLava = -1;
	private static int sfxBbJump = -1;
	private static int sfxExtend = -1;
	private static int sfxBonusRoom = -1;
	private static int sfxSword = -1;
	private static int sfxDrawCube = -1;
	private static int sfxLaser = -1;
	private static int sfxWater1 = -1;
	private static int sfxWater2 = -1;
	private static int sfxCanon = -1;

	/**
	 * updateFade's overlay alpha and its per-frame change; a fade runs while fadeStep is nonzero
	 * and stops when the alpha leaves 0 to 255. fadeWhite picks a white overlay instead of black.
	 */
	private int fadeAlpha2, fadeStep;
	private boolean fadeWhite;
	/**
	 * Scale of the opening zoom overlay; while it is below 4 the overlay is still drawn.
	 */
	private float zoomScale;
	/**
	 * panelY is the top of the sliding button panel; titleX, titleVelocity and titleDamping drive
	 * the bounce of the toggle column; spinAngle turns the star about to be earned on the region
	 * screen.
	 */
	private int panelY, titleX, titleVelocity, titleDamping, spinAngle;
	private Typeface font;
	private TextRenderer textRenderer;
	private StringBuffer textBuffer;
	/**
	 * Shown in small text at the bottom left of the main menu; nothing in this class sets it.
	 */
	public String statusText;
	/**
	 * Shared by every draw call, so no Rect is allocated per frame; each use sets the rectangles
	 * it needs first.
	 */
	private Rect dstRect = new Rect();
	private Rect srcRect = new Rect();
	// achievements already sent, in case the unlock has to be requested again
	private int[] recentAchievements = new int[48];
	/**
	 * Shared rotation and zoom matrix; users reset it after restoring the canvas.
	 */
	private Matrix matrix = new Matrix();

	// Save Data Object
    private SaveData saveData;
    /**
     * Name the save data is loaded and stored under; saveState also writes it into the Bundle.
     */
    private static final String PROFILEID = "dktouch";

    /**
     * Frames left before the star-drop and laser sounds may play again; updateLevel lowers both by
     * one per running frame.
     */
    private int starDropCooldown, laserCooldown;

	/**
	 * Decodes the splash image that drawSplash slides in, loads the saved profile and builds a new
	 * SoundPool with the game's 25 effects; pools, sprites and the player are allocated later in
	 * onFadeComplete.
	 */
	public myCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        backdrop=BitmapFactory.decodeResource(resources, R.drawable.spl);

        // Horizontal distance between the two splash halves. drawSplash cuts it by a quarter each
        // frame: 640, 480, 360, 270, ...
        splashOffset=640;
        saveData = new SaveData();
        saveData.load(getContext(),PROFILEID );
         	 
        starDropCooldown=0;
        laserCooldown=0;
        
        // The pool is static, so one left by an earlier instance is released before the new one
        // takes its place; the ids loaded below are valid only for the new pool.
        if (soundPool!=null) soundPool.release();
        // Up to 12 effects can play at once, on the music stream, so the media volume controls
        // them.
        soundPool= new SoundPool(12, AudioManager.STREAM_MUSIC, 0);

		sfxJump=soundPool.load(getContext(), R.raw.fxjump, 1);
		sfxCoin=soundPool.load(getContext(), R.raw.fxcoin, 1);
		sfxDrop=soundPool.load(getContext(), R.raw.fxdrop, 1);
		sfxQuake=soundPool.load(getContext(), R.raw.fxquake, 1);
		sfxExplode=soundPool.load(getContext(), R.raw.fxexplode, 1);
		sfxStep=soundPool.load(getContext(), R.raw.fxstep, 1);
		sfxRock=soundPool.load(getContext(), R.raw.fxrock, 1);
		sfxKill=soundPool.load(getContext(), R.raw.fxkill, 1);
		sfxHdJump=soundPool.load(getContext(), R.raw.fxhdjump, 1);
		sfxPowerup=soundPool.load(getContext(), R.raw.fxpu, 1);
		sfxBomb=soundPool.load(getContext(), R.raw.fxbomb, 1);
		sfxWind=soundPool.load(getContext(), R.raw.fxwind, 1);
		sfxStarDrop=soundPool.load(getContext(), R.raw.fxstardrop, 1);
		sfxSplash=soundPool.load(getContext(), R.raw.fxsplash, 1);
		sfxDie=soundPool.load(getContext(), R.raw.fxdie, 1);
		sfxLava=soundPool.load(getContext(), R.raw.fxlava, 1);
		sfxBbJump=soundPool.load(getContext(), R.raw.fxbbjump, 1);
		sfxExtend=soundPool.load(getContext(), R.raw.fxextend, 1);
		sfxBonusRoom=soundPool.load(getContext(), R.raw.fxbonusroom, 1);
		sfxSword=soundPool.load(getContext(), R.raw.fxsword, 1);
		sfxDrawCube=soundPool.load(getContext(), R.raw.fxdrawcube, 1);
		sfxLaser=soundPool.load(getContext(), R.raw.fxlaser, 1);
		sfxWater1=soundPool.load(getContext(), R.raw.fxwater1, 1);
		sfxWater2=soundPool.load(getContext(), R.raw.fxwater2, 1);
		sfxCanon=soundPool.load(getContext(), R.raw.fxcanon, 1);
    } 
    
    /**
     * Lays the six clouds out 128 apart, index 5 at x 0 up to index 0 at 640, each on a random
     * frame, and leaves nextCloudX at 768, where drawWorld puts the next recycled cloud.
     */
    private static void initClouds() {
    	nextCloudX=0;
		cloudTick=0;
    	int cloudLimit=6;
		while(--cloudLimit>=0) {
			cloudX[cloudLimit]=nextCloudX;
			cloudFrame[cloudLimit]=randomInt(2);
			nextCloudX+=128;
		}
    }
    
    /**
     * Decodes the world's bitmaps into fixed sprite slots: 12 (replaced again in world 5), and per
     * world 9, 10, the tile sheet 4, 13 and in some worlds 14 and 15; slot 7 and sceneBitmap also
     * depend on difficulty 1 to 3. A worldId or difficulty with no case leaves those slots as they
     * were, and each call decodes fresh bitmaps.
     */
    private void loadWorldSprites() {
    	sprites[12]= BitmapFactory.decodeResource(resources, R.drawable.a05);
		switch(worldId) {
			case 1:
				sprites[9]= BitmapFactory.decodeResource(resources, R.drawable.a02);
				sprites[10]= BitmapFactory.decodeResource(resources, R.drawable.a03);
				sprites[4]= BitmapFactory.decodeResource(resources, R.drawable.t01);
				sprites[13]=	BitmapFactory.decodeResource(resources, R.drawable.a06);
	
				// In world 1 the bonus room needs only its background; this break leaves the world
				// switch, so the difficulty choice is skipped and slot 7 keeps its current bitmap.
				// Only world 1 checks hardMode.
				if (hardMode) {
					sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p01b);  // background
					break;
				}
				switch(difficulty) {
					case 1:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p01c);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p01g);  // background
						break;
					case 2:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p01c2);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p01g2);  // background
						break;
					case 3:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p01c2);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p01g3);  // background
						break;
				}	
				break;
			case 2:
				sprites[9]= BitmapFactory.decodeResource(resources, R.drawable.a02);
				sprites[10]= BitmapFactory.decodeResource(resources, R.drawable.a03);
				sprites[4]= BitmapFactory.decodeResource(resources, R.drawable.t02);
				sprites[13]=	BitmapFactory.decodeResource(resources, R.drawable.a06);

				switch(difficulty) {
					case 1:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p02c);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p02g);  // background
						break;
					case 2:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p02c2);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p02g2);  // background
						break;
					case 3:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p02c2);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p02g3);  // background
						break;
				}	
				break;
			case 3:
				sprites[9]= BitmapFactory.decodeResource(resources, R.drawable.a09);
				sprites[10]= BitmapFactory.decodeResource(resources, R.drawable.a03b);
				sprites[4]= BitmapFactory.decodeResource(resources, R.drawable.t03);
				sprites[14]= BitmapFactory.decodeResource(resources, R.drawable.p03d);  // clouds
				sprites[13]= BitmapFactory.decodeResource(resources, R.drawable.a06);
				sprites[15]= BitmapFactory.decodeResource(resources, R.drawable.a08);
				switch(difficulty) {
					case 1:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p03c);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p03g);  // background
						break;
					case 2:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p03c2);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p03g2);  // background
						break;
					case 3:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p03c2);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p03g3);  // background
						break;
				}	
				break;
			case 4:
				sprites[9]= BitmapFactory.decodeResource(resources, R.drawable.a10);
				sprites[10]= BitmapFactory.decodeResource(resources, R.drawable.a03c);
				sprites[4]= BitmapFactory.decodeResource(resources, R.drawable.t04);
				sprites[13]=	BitmapFactory.decodeResource(resources, R.drawable.a06b);
				sprites[15]= BitmapFactory.decodeResource(resources, R.drawable.a08);
				switch(difficulty) {
					case 1:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p04c);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p04g);  // background
						break;
					case 2:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p04c2);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p04g2);  // background
						break;
					case 3:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p04c2);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p04g3);  // background
						break;
				}	
				break;
			case 5:
				sprites[9]= BitmapFactory.decodeResource(resources, R.drawable.a02b);
				sprites[10]= BitmapFactory.decodeResource(resources, R.drawable.a03d);
				sprites[4]= BitmapFactory.decodeResource(resources, R.drawable.t05);
				sprites[12]=	BitmapFactory.decodeResource(resources, R.drawable.a05b);
				sprites[13]=	BitmapFactory.decodeResource(resources, R.drawable.a06b);
				sprites[14]= BitmapFactory.decodeResource(resources, R.drawable.a11);
				sprites[15]= BitmapFactory.decodeResource(resources, R.drawable.a08);
				
				switch(difficulty) {
					case 1:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p05c);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p05g);  // background
						break;
					case 2:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p05c2);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p05g2);  // background
						break;
					case 3:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p05c2);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p05g3);  // background
						break;
				}	
				break;
			case 6:
				sprites[9]= BitmapFactory.decodeResource(resources, R.drawable.a07);
				sprites[10]= BitmapFactory.decodeResource(resources, R.drawable.a03);
				sprites[4]= BitmapFactory.decodeResource(resources, R.drawable.t06);
				sprites[13]=	BitmapFactory.decodeResource(resources, R.drawable.a06);
				sprites[14]= BitmapFactory.decodeResource(resources, R.drawable.p06d);  // clouds
				sprites[15]= BitmapFactory.decodeResource(resources, R.drawable.a12);
				switch(difficulty) {
					case 1:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p06c);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p06g);  // background
						break;
					case 2:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p06c2);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p06g2);  // background
						break;
					case 3:
						sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p06c2);
						sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.p06g3);  // background
						break;
				}	
				break;
		}
    }
    
    // mini game selection menu
    private void showMiniGames() {
    	// Uses the same slide-in values as showMainMenu, then switches straight to STATE_MINI_MAP
    	// with nothing pending.
    	menuPressed=false;
    	sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.logo3);
    	menuSheet= BitmapFactory.decodeResource(resources, R.drawable.mingames);
    	titleX=-60;
    	titleVelocity=0;
    	titleDamping=-4;
    	panelY=canvasHeight;
    	menuSelection=MENU_MAIN;
    	nextState=-1;
    	state=STATE_MINI_MAP;
    	System.gc();
    }
    
    /**
     * Starts the mini game chosen by gameMode: it clears the pools, resets the score and game-over
     * values (banner for 48 frames), loads bitmaps and sets the state. A gameMode other than the
     * two mini-game modes only gets the reset.
     */
    private void startMiniGame() {
    	// free resources
    	clearEntities();
    	score=0;

    	fadeBitmap=BitmapFactory.decodeResource(resources, R.drawable.fader);
    	gameOverBitmap=BitmapFactory.decodeResource(resources, R.drawable.gameover);
    	zoomScale=1.0f;
    	gameOver=false;
    	gameOverTimer=48;
    	menuPressed=false;
    
    	switch(gameMode) {
    		case MODE_MINI_GAME:
		    	// The mountain game borrows world 1's difficulty-3 bitmaps, lays one screen of
		    	// ground tiles 128 apart on groundY and puts one kind 3 object, level 1, centred
		    	// above them.
		    	worldId=1;
		    	difficulty=3;
				loadWorldSprites();
		    	cameraX=0;
		    	spawnColumnX=0;
				groundY = canvasHeight-64;
		    	while(spawnColumnX<cameraX+canvasWidth) {
		    		spawnEnemy(spawnColumnX, groundY, 0, 0);
		    		spawnColumnX+=128;
		    	}
		    	spawnObject(3, cameraX+(canvasWidth>>1)-16, groundY - 36, 10, 1);
		    	state=STATE_MOUNTAIN;
    		break;       
    		
    		case MODE_AIRSHIP:
		    	// World 3's difficulty-3 bitmaps are loaded first and difficulty is set to 1
		    	// afterwards, so the art comes from the third set while points use multiplier 1.
		    	// levelEndX counts frames from 0, drops start at frame 16 with 16 frames between
		    	// them, and the first hazard waits for frame 24.
		    	worldId=3;
		    	difficulty=3;
		    	levelEndX = 0;
		    	nextDropX= 16;
		    	speedUpTime=200;
		    	dropInterval=16;
		    	nextHazardX=24;

		    	loadWorldSprites();	
		    	difficulty=1;
		    	// stepCounter counts kind 4 objects removed in state 10; the airship HUD fills one
		    	// sphere per count and the third ends the game.
		    	player.stepCounter=0;
		    	state=STATE_AIRSHIP;
    		break;
    	}
    }
    
    /**
     * Builds a bc from the decimal form of the id and calls its a() with an
     * AchievementProgressTask holding this view and the progress value.
     */
    private void submitProgress(int achievementId, float progress) {
    	bc achievement=new bc(Integer.toString(achievementId));
    	achievement.a(new AchievementProgressTask(this, achievement, progress));
    }
    
    /**
     * Clips to a 23x16 window and draws the tile sheet behind it 29 pixels to the left; once world
     * 1's bonus is found the sheet moves up 16 pixels, so the window shows its second 16-pixel row
     * instead of the first.
     */
    private static void drawBonusMarker(int spriteX, int spriteY) {
    	canvas.clipRect( spriteX, spriteY, spriteX + 23, spriteY  + 16, Region.Op.REPLACE );		

    	if (bonusFound[0]) canvas.drawBitmap(sprites[4], spriteX-29, spriteY-16, paint);
    	else canvas.drawBitmap(sprites[4], spriteX-29, spriteY, paint);
    }
    
    /**
     * Takes the lowest free pickup slot and sets it up by kind: kinds 1 to 3 are text (1 and 2 a
     * number, 3 the text of the string resource whose id is value), the others sprites from sheet
     * 3 whose frame x is animPos, row animBase and advance per frame animStep. updatePickups
     * moves, animates, draws and retires them.
     */
    public static void spawnPickup(int spriteX, int spriteY, int type, int value) {
    	Pickup newPickUp;
    	int pickupLimit;

    	// The scan stops at the first inactive slot or at pickupCount, whichever comes first, so
    	// the pool fills from index 0 upward.
    	pickupLimit=0;   
    	while(!pickups[pickupLimit].inactive && pickupLimit<pickupCount) pickupLimit++;
    	// Only indices below 128 are filled; a request beyond that sets nothing.
    	if (pickupLimit<128) {
	    	newPickUp=pickups[pickupLimit];
	    	newPickUp.inactive=false;
	    	newPickUp.spriteIndex=3;
	    	newPickUp.x=spriteX;
	    	newPickUp.y=spriteY;
	    	newPickUp.kind=type;
	    	newPickUp.value=value;
	    	newPickUp.velocityY=0;
	    	newPickUp.velocityX=0;
	    	newPickUp.animInterval=2;
	    	newPickUp.animCountdown=2;
	    	newPickUp.animStep=0;
	    	newPickUp.alpha=255;
	    	newPickUp.hidden=false;
	    	newPickUp.angle=0;
	    	switch(newPickUp.kind) {
		    	case 0:
	    			newPickUp.width=16;
	    			newPickUp.height=16;
	    			newPickUp.animPos=newPickUp.value*16;
	    			newPickUp.animStep=0;
	    			newPickUp.animCountdown=4;
	    			// Drifts by randomInt(8)-4 in each axis; updatePickups adds gravity up to 8
	    			// and retires it after 4 frames.
	    			newPickUp.velocityY= randomInt(8)-4;
	    			newPickUp.velocityX= randomInt(8)-4;
		    	break;

		    	// Rises at 4, slowed by 1 per frame until still, and disappears when its 48-frame
		    	// countdown ends; in story mode updatePickups drops it at once.
		    	case 1: // points text
		    		newPickUp.velocityY =-4;
		    		newPickUp.alpha=255;
		    		newPickUp.animCountdown=48;
		    	break;

		    	case 2: // small points
		    		newPickUp.velocityY =-8;
		    		newPickUp.alpha=255;
		    		newPickUp.animCountdown=32;
		    	break;

		    	// value must be a string resource id; the 32-frame lifetime is counted down in
		    	// updatePickups.
		    	case 3: // string resource message
		    		newPickUp.velocityY =-4;
		    		newPickUp.alpha=255;
		    		newPickUp.lifetime=32;
		    	break;

		    	case 4:
		    		newPickUp.width=16;
		    		newPickUp.height=16;
		    		newPickUp.alpha=255;
		    		newPickUp.animBase=16;
		    		newPickUp.animPos=newPickUp.value*16;
		    	break;

		    	case 5:
		    		newPickUp.width=16;
		    		newPickUp.height=16;
		    		newPickUp.animBase=16;
		    		newPickUp.animPos=0;
		    		newPickUp.animStep=newPickUp.value*16;
		    	break;

		    	case 6:
		    		newPickUp.width=16;
		    		newPickUp.height=16;
		    		newPickUp.alpha=255;
		    		newPickUp.animBase=32;
		    		newPickUp.animPos=newPickUp.value*16;
		    	break;

		    	case 7:
		    		newPickUp.width=8;
		    		newPickUp.height=8;
		    		newPickUp.animPos=(newPickUp.value*8)+64;
		    		newPickUp.animBase=32;
		    		newPickUp.animStep=8;
		    		newPickUp.animInterval=3;
	   				// Rises at value+1 per frame; frames step by 8 every 3 frames from 64+value*8
	   				// and end once animPos passes 88, so value 1 shows 72, 80 and 88 before
	   				// retiring.
	   				newPickUp.velocityY=-(newPickUp.value+1); 
		    	break;

		    	case 8:
		    		newPickUp.width=16;
		    		newPickUp.height=16;
		    		newPickUp.animPos=0;
		    		newPickUp.animBase=64;
		    		newPickUp.animInterval=2;
		    		// value 1 falls at 8, any other value rises at 8; updatePickups slows a rising
		    		// one to a stop.
		    		if (newPickUp.value==1) newPickUp.velocityY=8; else newPickUp.velocityY=-8; 
		    		newPickUp.animStep=16;
		    	break;

		    	case 9:
		    		newPickUp.width=16;
		    		newPickUp.height=16;
		    		newPickUp.animPos=0;
		    		newPickUp.animBase=80;
		    		newPickUp.animInterval=2;
		    		newPickUp.velocityY=-2;
		    		newPickUp.animStep=16;
		    		newPickUp.velocityX=newPickUp.value;
		    	break;

		    	case 10:
		    		newPickUp.width=8;
		    		newPickUp.height=8;
		    		newPickUp.animPos=(newPickUp.value*8)+64;
		    		newPickUp.animBase=40;
		    		newPickUp.animStep=8;
		    		newPickUp.animInterval=3;
		    	break;

		    	case 11:
		    		newPickUp.width=14;
		    		newPickUp.height=14;
		    		newPickUp.animPos=64;
		    		// value picks the start row, 48 or 62; updatePickups keeps toggling between
		    		// those two rows.
		    		newPickUp.animBase=(newPickUp.value*14)+48;
		    		newPickUp.animStep=14;
		    		newPickUp.animInterval=3;
		    	break;

		    	case 12:
		    		newPickUp.width=25;
		    		newPickUp.height=10;
		    		newPickUp.animPos=0;
		    		// Frames are as wide as the pickup, so animPos runs 0, 25, 50, 75 and the
		    		// pickup ends at 100; the first step waits 16 frames.
		    		newPickUp.animStep=newPickUp.width;
		    		newPickUp.animBase=96;
		    		newPickUp.animInterval=2;
		    		newPickUp.velocityY=-2;
		    		newPickUp.animCountdown=16;
		    	break;
	    	}
	    	newPickUp.finished=false;
    	}
    	// The count only grows when the slot taken was the one at the count.
    	if (pickupLimit==pickupCount) pickupCount++;
    }
  
    /**
     * Takes the lowest free object slot: type goes to kind and subValue to level, which several
     * kinds read as a variant (pieces for kind 2, the falling start at 100 for kinds 4 and 11, the
     * credit line for kind 12, the exit door for kind 15, the beam length for kind 16). Common
     * fields are reset first, then each kind sets its size, sheet position (frame is the source x,
     * progress the source y) and motion; drawObjects updates and draws it afterwards.
     */
    public static void spawnObject(int type, int xPosition, int yPosition, int spriteSheet, int subValue) {
    	Sprite newObject;
    	int spriteLimit;

    	spriteLimit=0;
    	while(!objects[spriteLimit].free && spriteLimit<objectCount) spriteLimit++;
    	if (spriteLimit<128) {
	    	newObject=objects[spriteLimit];
	    	newObject.free=false;
	    	newObject.landedFlag=false;
	    	newObject.hitFlag=false;
	    	newObject.shotFired=false;
	    	newObject.kind=type;
	    	newObject.level=subValue;
	    	newObject.x=xPosition;
	    	newObject.y=yPosition;
	    	// wobbleTimer and limitY start as copies of x and y; several kinds overwrite them
	    	// below.
	    	newObject.wobbleTimer=newObject.x;
	    	newObject.limitY=newObject.y;
	    	newObject.spriteIndex=spriteSheet;
	    	newObject.removeFlag=false;
	    	newObject.turnFlag=true;
	    	newObject.state=0;
	    	newObject.counter=0;
	    	newObject.angle=0;
	    	newObject.resetFlag=false;
	    	// 800 lies below any ground until drawWorld finds a tile under the object, passes that
	    	// tile's y in and sets resetFlag.
	    	newObject.groundY=800;

	    	switch(newObject.kind) {
		    	case 1:
		    		newObject.width=16;
		    		newObject.height=16;
		    		newObject.frame=0;
		    		newObject.progress=0;
		    		newObject.velocityY=0;
		    		newObject.bounceVelocity=0;
		    		newObject.turnFlag=false;
		    		newObject.state=0;
		    	break;
		    	
		    	case 2:
		    		// Level 0 is a 48-pixel object; levels 1 and 2 are 16-pixel pieces with random
		    		// speeds, and drawObjects spawns four level 1 pieces when a level 0 one is
		    		// removed.
		    		switch(newObject.level) {
		    			case 0:
			    			newObject.width=48;
			    			newObject.height=48;
			    			newObject.velocityX=-4;
			    			newObject.velocityY=12;
			    			newObject.state=0;
			    			newObject.frame=0;
			    			newObject.progress=0;
		    			break;
		    		
		    			case 1:
			    			newObject.width=16;
				    		newObject.height=16;
				    		newObject.velocityX=-(randomInt(8)-4);
				    		newObject.velocityY=-randomInt(6);
				    		newObject.state=0;
				    		// World 5 takes its pieces from sheet column 80, the others from 64.
				    		if (worldId==5) newObject.frame=80; else newObject.frame=64;
				    		newObject.progress=16;
				    		newObject.counter=12;
		    			break;

		    			case 2:
			    			newObject.width=16;
				    		newObject.height=16;
				    		newObject.velocityX=-(randomInt(8)-4);
				    		newObject.velocityY=-randomInt(6);
				    		newObject.state=0;
				    		newObject.frame=64;
				    		newObject.progress=80;
				    		newObject.counter=12;
		    			break;
		    		}
		    	break;
		    	
		    	case 3:
		    		newObject.width=32;
		    		newObject.height=32;
		    		newObject.frame=0;
		    		newObject.progress=0;
		    		newObject.frameStep=32;
		    		newObject.delayTimer=2;
		    		newObject.state=1;
		    		// Level 1 starts in state 10 on frame column 192 with counter 16, the form the
		    		// mountain game spawns.
		    		if (newObject.level==1) {
		    			newObject.state=10;
		    			newObject.frame=192;
		    			newObject.counter=16;
		    		}
		    	break;
		    	
		    	case 4:
		    		newObject.width=32;
		    		newObject.height=32;
		    		newObject.progress=0;
		    		newObject.frame=0;
		    		newObject.state=0;
		    		newObject.limitY=newObject.y;
		    		newObject.turnFlag=false;
		    		// Level 100 is the form the airship game drops from the top: state 10,
		    		// velocityY -2 and sheet row 64.
		    		if (newObject.level==100) {
		    			newObject.state=10;
		    			newObject.velocityY=-2;
		    			newObject.progress=64;
		    		}
		    	break;
		    	
		    	case 5:
		    		newObject.width=32;
		    		newObject.height=32;
		    		newObject.frame=0;
		    		newObject.progress=0;
		    		newObject.state=0;
		    		newObject.counter=32;
	    			newObject.velocityX=-1;
	    			newObject.velocityY=2;
	    			newObject.swayStep=1;
		    		newObject.bounceVelocity=-1;
		    		newObject.wobbleTimer=32;
		    		newObject.limitY=16;
		    		newObject.delayTimer=0;
		    	break;
		    	
		    	case 6:
		    		newObject.width=16;
		    		newObject.height=20;
		    		newObject.frame=64;
		    		newObject.progress=32;
		    		newObject.velocityY=0;
		    	break;
		
		    	case 7:
		    		newObject.width=32;
		    		newObject.height=15;
		    		newObject.frame=0;
		    		newObject.progress=16;
		    	break;
    	
		    	case 8:
		    		newObject.width=32;
		    		newObject.height=32;
		    		newObject.level=2;
		    		newObject.frame=96;
		    		newObject.progress=0;
		    		// Whatever subValue was, kind 8 gets level 2: it is raised by 64 pixels and
		    		// drawObjects draws two 32-pixel segments under it.
		    		newObject.y-=(newObject.level*32);
		    		newObject.limitY=newObject.y;
		    	break;
		    	
		    	case 9:
		    		newObject.width=64;
		    		newObject.height=64;
		    		newObject.state=1;
		    		newObject.counter=16;
		    		newObject.wobbleTimer=newObject.x;
	    			newObject.limitY=newObject.y;
		    	break;
		    	
		    	case 10:
		    		newObject.width=64;
		    		newObject.height=128;
		    		newObject.limitY=newObject.y+16;
		    		newObject.wobbleTimer=newObject.limitY;
		    		newObject.frame=0;
		    		newObject.progress=0;
		    		// Starts at y 640, off the bottom of the screen; limitY keeps the spawn y plus
		    		// 16 and wobbleTimer a copy of it. World 4 uses the sheet column at 256.
		    		newObject.y=640;
		    		newObject.velocityY=0;
		    		newObject.bounceVelocity=-1;
		    		if (worldId==4) newObject.frame=256;
		    		newObject.state=0;
		    		newObject.counter=8;
		    	break;
		    	
		    	case 11:
		    		newObject.width=24;
		    		newObject.height=24;
		    		newObject.frame=0;
		    		newObject.progress=0;
		    		newObject.state=0;
		    		if (newObject.level==100) {
		    			newObject.state=10;
		    			newObject.frame=72;
		    			newObject.velocityY=-2;
		    		}
		    	break;
		    	
		     	case 12:
		     		newObject.width=134;
		     		newObject.height=46;
		     		newObject.state=0;
		     		newObject.velocityY=-8;
		     		newObject.bounceVelocity=randomInt(32)-2;
		     		newObject.swayStep=1;
		     		newObject.angle=0;
		     		
		     		switch(newObject.level) {
			     		case 0:
			     			newObject.frame=0;
			     			newObject.progress=0;
			     			newObject.counter=300;
			     			newObject.x=18;
		     			break;
		     			
		     			case 1:
			     			newObject.frame=0;
			     			newObject.progress=46;
			     			newObject.counter=280;
			     			newObject.x=298;
		     			break;		
		     			
		     			case 2:
			     			newObject.frame=0;
			     			newObject.progress=92;
			     			newObject.counter=300;
			     			newObject.x=184;
		     			break;

		     			case 3:
		     				newObject.width=72;
			     			newObject.frame=134;
			     			newObject.progress=92;
			     			newObject.counter=220;
			     			newObject.x=100;
		     			break;

		     			case 4:
			     			newObject.frame=0;
			     			newObject.progress=138;
			     			newObject.counter=240;
			     			newObject.x=308;
		     			break;

		     			case 5:
			     			newObject.frame=0;
			     			newObject.progress=184;
			     			newObject.counter=230;
			     			newObject.x=24;
		     			break;
		     		}
		     		// The left edge of a 64-pixel span centred on the line and a y 80 above it,
		     		// matching the 64x80 piece drawObjects puts above a line still in state 0.
		     		newObject.wobbleTimer=newObject.x+(newObject.width>>1)-32;
		     		newObject.limitY=newObject.y-80;
		 		break;
		    		
		    	case 13:
		    		newObject.width=72;
		    		newObject.height=32;
		    		newObject.frame=0;
		    		newObject.progress=0;
		    		newObject.velocityX=0;
		    		newObject.velocityY=12;
		    		newObject.delayTimer=2;
		    		if (newObject.level==1) {
		    			newObject.width=64;
			    		newObject.height=64;
		    		}
		    	break;
		    	
		    	case 14:
		    		newObject.width=18;
		    		newObject.height=4;
		    		newObject.y-=4;
		    		newObject.frame=64;
		    		newObject.progress=64;
		    		newObject.state=0;
		    		newObject.counter=52;
		    	break;
    	
		    	case 15:
		    		newObject.width=48;
		    		newObject.height=64;
		    		newObject.frame=160;
		    		newObject.progress=0;
		    		newObject.state=0;
		    		newObject.counter=16;
		    		newObject.frameStep=0;
		    		if (newObject.level==1){
		    			newObject.progress=128;
		    			newObject.state=3;
		    		}
		    	break;
		    	
		    	case 16:
		    		newObject.width=64;
		    		newObject.height=48;
		    		newObject.frame=0;
		    		newObject.progress=0;
		    		newObject.state=0;
		    		newObject.counter=0;
		    	break;
		    	
		    	case 17:
		    		newObject.width=16;
		    		newObject.height=16;
		    		newObject.frame=33;
		    		newObject.progress=48;
		    		newObject.state=0;
			    	newObject.counter=randomInt(64)+16;
			    	newObject.velocityY=-randomInt(16);
			    	newObject.velocityX=0-randomInt(4);
			    	newObject.limitY=newObject.y-newObject.height;
			    	// The object is lifted by its own height, that top is kept in limitY, and
			    	// height then becomes 0.
			    	newObject.y-=newObject.height;
			    	newObject.height=0;
		    	break;
		    	
		    	case 18:
		    		newObject.width=52;
		    		newObject.height=24;
		    		newObject.frame=0;
		    		newObject.progress=0;
		    		newObject.state=0;
		    	break;

		    	case 19:
		    		newObject.state=0;
		    		newObject.width=48;
		    		newObject.height=48;
		    		newObject.frame=0;
		    		newObject.progress=0;
		    		// Launched with velocityY -20 while moving left at 4.
		    		newObject.velocityY=-20;
		    		newObject.delayTimer=1;
		    		newObject.counter=newObject.delayTimer;
		    		newObject.angle=0;
		    		newObject.velocityX=-4;
		    	break;
		    	
		    	case 20:
		    		newObject.width=48;
		    		newObject.height=48;
		    		newObject.frame=0;
		    		newObject.progress=48;
		    		newObject.state=0;
		    		newObject.counter=16;
		    	break;

		    	case 21:
		    		newObject.width=32;
		    		newObject.height=32;
		    		newObject.frame=96;
		    		newObject.progress=64;
		    		newObject.velocityX=-4;
		    		newObject.velocityY=-4;
		    		newObject.counter=2;
		    	break;
	    	}
    	}
    	// Same count rule as the other pools.
    	if (spriteLimit==objectCount) objectCount++;
    	// Counted for every call with type 1; a story level's end compares it with starQuota+8.
    	if (type==1) spawnedCoins++;
    }

    /**
     * Draws one node of the free-mode world map. A locked node shows a 46x15 label from sprites[0]
     * 24 pixels above it; an unlocked one shows the map spot, and a touch within a 96x96 box
     * around it sets worldId and STATE_PREP_LEVEL.
     */
    private void drawMapNode(int regionId, int spriteX, int spriteY, boolean unlocked) {
    	canvas.clipRect( spriteX, spriteY, spriteX + 29, spriteY  + 22, Region.Op.REPLACE );		

    	// The label lies outside the 29x22 node window, so the clip is widened before drawing it.
    	if (!unlocked) {
    		canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
    		int labelY=spriteY-24;
    		dstRect.set(spriteX, labelY, spriteX+46, labelY+15);
    		srcRect.set(176, 48, 222, 64);
    		canvas.drawBitmap(sprites[0], srcRect, dstRect, paint);
    	} else {
    		// bobOffset moves in 22s, so shifting the sheet up by it shows rows 0, 22, 44 or 66
    		// through the 22-pixel clip, stepping through the spot's frames.
    		canvas.drawBitmap(sprites[4], spriteX, spriteY-bobOffset, paint);
    		// The test reads the last touch position without checking released; the caller then
    		// sees the changed state and skips its map upkeep.
    		if (touchX>=spriteX-32 && touchX<=spriteX+64 && touchY>=spriteY-32 && touchY<=spriteY+64) {
    			state=STATE_PREP_LEVEL;
    			worldId=regionId;
    		}
    	}
    	
    	canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );	
    }

	/**
	 * Writes source's decimal digits right-aligned into target and zero-fills the rest; 407 into
	 * nine slots gives 0,0,0,0,0,0,4,0,7. When source has more digits than target holds, only the
	 * low ones are kept.
	 */
	private static void setDigits(int source, int[] target) {
		int dCount=0;

		while(dCount<target.length) {
			target[dCount]=0;
			dCount++;
		}

		dCount=target.length-1;
		while(dCount>=0) {
			target[dCount]=source%10;
			source=source/10;
			// Stops after the most significant nonzero digit, so 0 writes a single 0 in the last
			// slot.
			if (source==0) dCount=-1;
			else dCount--;
		}
	}
	
	/**
	 * Right-aligns text against canvasWidth on baseline y, after calling clipBand with the full
	 * canvas size.
	 */
	private static void drawTextRight(String text, int y ) {
		int textX=(int) paint.measureText(text);
		textX=canvasWidth-textX;
		clipBand(0,canvas.getWidth(), canvas.getHeight());
		canvas.drawText(text,textX , y,  paint) ;
	}
	
	/**
	 * Takes the lowest free ground-tile slot. kind picks the tile's size and its rectangle in the
	 * tile sheet, and variant 1 or 2 adds a 64-pixel-wide decoration from sprites[7] standing on
	 * the tile; drawWorld moves, collides and draws them.
	 */
	private static void spawnEnemy(int xPosition, int yPosition, int enemyType, int variant) {
		int freeEnemy;
		Enemy newEnemy;
		
		freeEnemy=0;   
		while(!enemies[freeEnemy].free && freeEnemy<enemyCount) freeEnemy++;
		
		// Only indices below 128 are filled.
		if (freeEnemy<128) {
			newEnemy=enemies[freeEnemy];
			newEnemy.free=false;
			newEnemy.x=xPosition;
			newEnemy.y=yPosition;
			newEnemy.kind=enemyType;
			newEnemy.startX=newEnemy.x;
			newEnemy.startY=newEnemy.y;
			newEnemy.homeX=newEnemy.x;
			newEnemy.homeY=newEnemy.y;
			newEnemy.hit=false;
			newEnemy.speedX=0;
			newEnemy.speedY=0;
			newEnemy.state=0;
			newEnemy.timer=0;
			newEnemy.variant=variant;
			newEnemy.srcX=0;
			switch(newEnemy.kind) {
				case 0:
					newEnemy.width=128;
					newEnemy.height=64;
					newEnemy.srcY=0;
					newEnemy.damaging=true;
				break;

				case 1:
					newEnemy.width=128;
					newEnemy.height=64;
					newEnemy.srcY=0;
					newEnemy.damaging=true;
				break;

				case 2:
					newEnemy.height=29;
					newEnemy.width=128;
					newEnemy.srcY=64;
					newEnemy.damaging=true;
				break;

				case 3:
					newEnemy.width=32;
					newEnemy.height=32;
					newEnemy.srcY=0;
					newEnemy.srcX=128;
					newEnemy.state=0;
					newEnemy.damaging=false;
					// A negative variant starts the block hidden in state 3 with a delay of
					// -(variant>>1) frames: -1 and -2 give 1, -3 and -4 give 2, so a row spawned
					// with -1, -2, -3 and on rises left to right.
					if (variant<0) {
						newEnemy.state=3;
						newEnemy.timer=-(variant>>1);
					}
				break;

				case 4:
					newEnemy.height=29;
					newEnemy.width=128;
					newEnemy.srcY=93;
					newEnemy.damaging=true;
					// Variant 0 sets the far end of its travel 128 pixels to the right.
					if (newEnemy.variant==0) newEnemy.homeX=newEnemy.x+128;
					newEnemy.state=0;
					newEnemy.speedX=0;
				break;

				case 5:
					newEnemy.width=70;
					newEnemy.height=29;
					newEnemy.srcY=64;
					newEnemy.srcX=0;
					newEnemy.damaging=true;
					// variant picks whether the bob starts upward or downward; it is then zeroed
					// so no decoration is drawn.
					if (newEnemy.variant==1) {
						newEnemy.speedY=-4;
						newEnemy.speedX=-1;
					} else {
						newEnemy.speedY=4;
						newEnemy.speedX=1;
					}
					newEnemy.variant=0;
				break;

				case 6:
					newEnemy.width=128;
					newEnemy.height=16;
					newEnemy.srcY=122;
					newEnemy.srcX=0;
					newEnemy.damaging=true;
				break;
			}
		
			// Other variants leave the frame fields from the slot's earlier use, but drawWorld
			// draws a decoration only for a variant above 0.
			switch(newEnemy.variant) {
				case 1:
					newEnemy.frameWidth=64;
					newEnemy.frameHeight=32;
					newEnemy.frameX=0;
					newEnemy.frameY=0;
				break;

				case 2:
					newEnemy.frameWidth=64;
					newEnemy.frameHeight=64;
					newEnemy.frameX=0;
					newEnemy.frameY=32;
				break;
			}

			newEnemy.drawY=newEnemy.y-newEnemy.frameHeight;
			// The decoration stands on the tile top and is centred on a 128-pixel tile, so a
			// 64-wide frame goes at x+32.
			newEnemy.drawX=(newEnemy.x+64)-(newEnemy.frameWidth>>1);

			// sourceRect is the rectangle of sprites[4] drawn for the tile. drawWorld recomputes it
			// for kind 3 when srcY changes.
			newEnemy.sourceRect.set(newEnemy.srcX, newEnemy.srcY, newEnemy.srcX+newEnemy.width, newEnemy.srcY+newEnemy.height);
			newEnemy.frameRect.set(0, newEnemy.frameY, newEnemy.frameWidth, newEnemy.frameHeight+newEnemy.frameY );	
		}
		// Same count rule as spawnPickup.
		if (freeEnemy==enemyCount) enemyCount++;
	}

	/**
	 * Plays sFX only when sound effects are on, except the splash sound, which always plays.
	 * Star-drop and laser sounds are throttled: after one plays, the same sound is ignored until
	 * updateLevel has counted its cooldown of 4 back to 0, so at most one plays every 4 running
	 * frames.
	 */
	private void playSound(int sFX) {
		if (sFX==sfxSplash || saveData.sfxEnabled==true) {	 
			if (sFX==sfxStarDrop && starDropCooldown>0) ;
			else {
				if (sFX==sfxStarDrop) starDropCooldown=4;
				if (sFX==sfxLaser && laserCooldown>0);
				else {
					if (sFX==sfxLaser) laserCooldown=4;
					soundPool.play(sFX, 1.0f,1.0f,1,0,1.0f);
				}
			}
		}
	}
	     
	/**
	 * Spawns a small pattern at the right edge of the screen, mostly kind 1 objects on sheet 8
	 * placed relative to groundY; a waveType with no case, such as 5, spawns nothing.
	 */
	private static void spawnWave(int waveType) {
		int coinsLeft;

		drawX=cameraX+canvasWidth;

		switch(waveType) {
			// Four objects 24 apart in a low arc: skew steps of -8, 0 and +8 give heights 0, -8,
			// -8 and 0 relative to groundY-80.
			case 0:
				drawY=groundY-80;
				coinsLeft=4;
				int dropY=0;
				int skew=-8;
				while(--coinsLeft>=0) {
					spawnObject(1,drawX,drawY,8,0);
					drawY+=skew;
					if (skew<=-8) dropY=8;
					else if (skew>=8) dropY=-8;
					skew+=dropY;
					drawX+=24;
				}
			break;

			// A row of five, 24 pixels above the ground.
			case 1:
				drawY=groundY-24;
				coinsLeft=5;
				while(--coinsLeft>=0) {
					spawnObject(1,drawX,drawY,8,0);
					drawX+=24;
				}
			break;

			// A column of five at one x, each 24 higher.
			case 2:
				drawY=groundY-16;
				coinsLeft=5;
				while(--coinsLeft>=0) {
					spawnObject(1,drawX,drawY,8,0);
					drawY-=24;
				}
			break;

			// A 2x2 block, 24 pixels apart both ways.
			case 3:
				drawY=groundY-72;
				// 2 top
				spawnObject(1,drawX,drawY,8,0);
				spawnObject(1,drawX+24,drawY,8,0);
				// 2 bottom
				drawY+=24;
				spawnObject(1,drawX,drawY,8,0);
				spawnObject(1,drawX+24,drawY,8,0);
			break;

			// A floating tile (kind 6, with no decoration since the variant is negative) 72 above
			// the ground, with five objects in a row 24 above it.
			case 4:
				drawY=groundY-72;
				spawnEnemy(drawX, drawY, 6, -1);
				drawY-=24;
				coinsLeft=5;
				while(--coinsLeft>=0) {
					spawnObject(1,drawX,drawY,8,0);
					drawX+=24;
				}
			break;

			// A single kind 4 object at y 90, which updateLevel uses for boss waves.
			case 6:
				drawY=90;
				spawnObject(4,drawX+24,drawY,11,0);
			break;

			// One object at height 232-randomInt(96); the bonus room drops these every 24 pixels.
			case 7:
				drawY=232-randomInt(96);
				spawnObject(1,drawX,drawY,8,0);
			break;
		}
	}
	    
	/**
	 * Requests each id's unlock at most once per view while it fits in recentAchievements. Nothing
	 * happens when k.a returns true for the id; otherwise an id already listed is skipped, and a
	 * new one is stored in the last slot holding 0 or less before a bc for it gets an
	 * AchievementCompletionTask.
	 */
	private void unlockAchievement(int achid) {
		boolean cachedAchievements;
		int availableSlot;

		if (!com.openfeint.internal.k.a(Integer.toString(achid))) {
			availableSlot=-1;
			int achLimit=0;

			while(true) {
				if (achLimit>=recentAchievements.length) {
					recentAchievements[availableSlot]=achid;
					cachedAchievements=false;
					break;
				}
				if (recentAchievements[achLimit]==achid) {
					cachedAchievements=true;
					break;
				}
				if (recentAchievements[achLimit]<=0) availableSlot=achLimit;
				achLimit++;
			}

			if (!cachedAchievements) {
				bc achievement=new bc(Integer.toString(achid));
				achievement.a(new AchievementCompletionTask(this, achievement));
			}
		}
	}

    /**
     * Empties all three pools and sets cameraX to 0, so later spawns start again at index 0.
     * Callers that need a camera position set it afterwards, as the region arrows do.
     */
    private static void clearEntities() {
    	int entityLimit;
    	
    	pickupCount=0;
    	enemyCount=0;
    	objectCount=0;
    	cameraX=0;
    	
    	entityLimit=pickups.length-1;
    	while(entityLimit>=0) {
    		pickups[entityLimit].inactive=true;
    		entityLimit--;
    	}
    	
    	entityLimit=objects.length-1;
    	while(entityLimit>=0) {
    		objects[entityLimit].free=true;
    		entityLimit--;
    	}
    	
    	entityLimit=enemies.length-1;
    	while(entityLimit>=0) {
    		enemies[entityLimit].free=true;
    		entityLimit--;
    	}
    	
    	// Only a hint to the VM to collect now.
    	System.gc();
    }

	/**
	 * Returns to the main menu: loads the menu art, restarts the slide-in of panel and toggle
	 * column, saves the profile, unlocks reached achievements and, when leaving a level, reports
	 * progress toward the rest. It ends on STATE_INTRO with MENU_MAIN and nextState -1.
	 */
	private void showMainMenu() {
		menuPressed=false;
		sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.logo2);
	    menuSheet= BitmapFactory.decodeResource(resources, R.drawable.uimenu);
	    titleX=-60;
    	titleVelocity=0;
    	titleDamping=-4;
    	panelY=canvasHeight;
	    
	    saveData.save(getContext(),PROFILEID);

	    // Skipped when called from the sprite-loading state.
	    if (state!=STATE_LOADING_SPRITES) {
			// playTime is kept in seconds, so playTime/60 is whole minutes: these fire at 120 and
			// 60 minutes.
			if (saveData.playTime/60>=120) unlockAchievement(655282);
			if (saveData.playTime/60>=60) unlockAchievement(655232);
			if (saveData.starCount>=50000) unlockAchievement(655382);
			if (saveData.starCount>=10000) unlockAchievement(655362);
			if (saveData.starCount>=5000) unlockAchievement(655352);
			if (saveData.starCount>=1000) unlockAchievement(655332);
		}

		// Only when leaving a level. Each progress value is a percentage of its target: 0.1 per
		// star toward 1000, so 250 stars report 25.0, and 0.8333333 per minute toward 120 minutes,
		// so 60 minutes report 50.0.
		if (state==STATE_PLAYING || state==STATE_PAUSED) {
			if (saveData.starCount<1000) {
				submitProgress(655332,0.1f*saveData.starCount);
			}
			if (saveData.starCount<5000) {
				submitProgress(655352,0.02f*saveData.starCount);
			}
			if (saveData.starCount<10000) {
				submitProgress(655362,0.01f*saveData.starCount);
			}
			if (saveData.fishy<50) {
				submitProgress(662182,2.0f*saveData.fishy);
			}
			if (saveData.starCount<50000) {
				submitProgress(655382,0.002f*saveData.starCount);
			}
			if (saveData.headJumpCount<100) {
				submitProgress(655452,1.0f*saveData.headJumpCount);
			}
			if (saveData.playTime/60<120) {
				submitProgress(655282,0.8333333f*(saveData.playTime/60));
			}
			if (saveData.playTime/60<60) {
				submitProgress(655232,1.6666666f*(saveData.playTime/60));
			}
		}

		menuSelection=MENU_MAIN;
		nextState=-1;
		initClouds();
		state=STATE_INTRO;
		menuPressed=false;
		System.gc();
	}

    /**
     * Updates and draws every used object slot below objectCount, turning the flags and states
     * Sprite.update leaves into sounds, points, new objects and player reactions. Objects that
     * left the screen on the left or carry removeFlag are freed, and flagged ones first give their
     * reward by kind. Most reactions move the object on to another state so they fire only once.
     */
    private void drawObjects() {
    	int entityLimit;
    	
    	canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
		
    	entityLimit=0;
    	// objectCount is read on every pass, so objects spawned during the loop are updated and
    	// drawn in the same frame.
    	while(entityLimit<objectCount) {
    		if (!objects[entityLimit].free) {
				drawX=objects[entityLimit].x-cameraX;
				drawY=objects[entityLimit].y;

				if (!menuPressed) {
					// The touch is passed in world coordinates; while menuPressed is set, update
					// is skipped and objects stand still.
					objects[entityLimit].update((int)touchX+cameraX, (int) touchY, pointerX, pointerY, cameraX, player);
				}

				// These one-frame event flags come from update; each is cleared here after its
				// sound.
				if (objects[entityLimit].landedFlag) {
					if (objects[entityLimit].kind==19)  playSound(sfxWater1);
					else if (objects[entityLimit].kind==20) playSound(sfxCanon);
					objects[entityLimit].landedFlag=false;
				}

				if (objects[entityLimit].hitFlag) {
					if (objects[entityLimit].kind==19)  playSound(sfxWater2);
					objects[entityLimit].hitFlag=false;
				}

				if (objects[entityLimit].shotFired) {
					if (objects[entityLimit].kind==19)  playSound(sfxRock);
					else if (objects[entityLimit].kind==3) playSound(sfxKill);
					objects[entityLimit].shotFired=false;
				}

				// Anything further left than its own width, or flagged for removal, goes to the
				// else branch and is freed.
				if (drawX>=-objects[entityLimit].width && !objects[entityLimit].removeFlag){

					if (objects[entityLimit].kind==1 && objects[entityLimit].state==1) {
						playSound(sfxStarDrop);
						objects[entityLimit].state=2;
					}

					if (objects[entityLimit].kind==3) {
						switch(objects[entityLimit].state) {
							case 2: // kill block
								// Points are counter times difficulty, so counter 3 at difficulty
								// 2 gives 6; state 3 stops a repeat.
								spawnPickup(objects[entityLimit].x, objects[entityLimit].y,1,objects[entityLimit].counter*difficulty);
								score+=objects[entityLimit].counter*difficulty;
								playSound(sfxKill);
								objects[entityLimit].state=3;
								// The first time counter reaches 3, tripleTapCount becomes 1 and
								// the mini-game badge is set; STATE_MINI_MAP opens the mountain
								// game once tripleTapCount is above 0.
								if (objects[entityLimit].counter==3) {
									unlockAchievement(648332);
									saveData.tripleTapCount++;
									if (saveData.tripleTapCount==1) saveData.miniGameUnlocked=true;
								}
							break;
							
							// The player is snapped onto the object and his velocityY lowered by
							// 64, half the 128 a jump uses; state -1 ends the case.
							case 997: // headjump kill block
								player.y=objects[entityLimit].y;
								// yFixed holds y shifted left by 4 and is set together with y
								// wherever y is set here.
								player.yFixed=player.y<<4;
								player.velocityY-=64;
								spawnPickup(objects[entityLimit].x, objects[entityLimit].y, 1, difficulty*25);
								score+=difficulty*25;
								objects[entityLimit].state=-1;
								unlockAchievement(648322);
								saveData.headJumpCount++;
								if (saveData.headJumpCount>=100) unlockAchievement(655452);
								playSound(sfxHdJump);
							break;
						}
					}

					// delayTimer and state 2 are one-shot signals: the first plays the wind sound,
					// the second drops a kind 6 object 16 pixels in and moves to state 3.
					if (objects[entityLimit].kind==5) {
						if (objects[entityLimit].delayTimer!=0) {
							playSound(sfxWind);
							objects[entityLimit].delayTimer=0;
						}
						if (objects[entityLimit].state==2) {
							objects[entityLimit].state=3;
							spawnObject(6, objects[entityLimit].x+16, objects[entityLimit].y+16, objects[entityLimit].spriteIndex, 0);
							playSound(sfxBomb);
						}
					}
	 
					if (objects[entityLimit].kind==4 && objects[entityLimit].state==1 && objects[entityLimit].delayTimer>0) {
						objects[entityLimit].delayTimer=0;
						playSound(sfxPowerup);
					}

					// The state is not changed here, so the explosion sound is requested on every
					// frame in state 1; points come only on the frame where counter is 4.
					if (objects[entityLimit].kind==8 && objects[entityLimit].state==1) {
						playSound(sfxExplode);
						if (objects[entityLimit].counter==4) {
							score+=difficulty*1;
							spawnPickup(objects[entityLimit].x, objects[entityLimit].y,1,difficulty*1);	
						}
					}

					// counter goes to 2, so this runs once; outside world 3 the object also moves
					// to state 3.
					if (objects[entityLimit].kind==10 && objects[entityLimit].state==2 && objects[entityLimit].counter==1) {
						if (worldId==3) playSound(sfxLava);
						else {
							playSound(sfxSword);
							objects[entityLimit].state=3;
						}
						objects[entityLimit].counter++;
					}

					if (objects[entityLimit].kind==11 && objects[entityLimit].state==1 && objects[entityLimit].counter==0) {
					 	playSound(sfxBbJump);
						objects[entityLimit].counter++;
					}

					if (objects[entityLimit].kind==15 && objects[entityLimit].state==1) {
						playSound(sfxBonusRoom);
						objects[entityLimit].state=2;
					}

					if (objects[entityLimit].kind==17 && objects[entityLimit].state==1) {
						playSound(sfxDrawCube);
						objects[entityLimit].state=2;
					}

					// The save here and the restore below test the same angle, and nothing in
					// between changes it, so they always pair.
					if (objects[entityLimit].angle!=0) {
						canvas.save();
						matrix.setRotate(objects[entityLimit].angle, drawX+(objects[entityLimit].width>>1),drawY+(objects[entityLimit].height>>1));
						canvas.concat(matrix);
					}

					// make the kid look at objects near him
					if ( objects[entityLimit].y<player.y-32 && objects[entityLimit].turnFlag) {
						// These flags only choose the head frame drawWorld draws for a standing
						// player; objects with turnFlag above him set left, right or up by their x
						// range, and low ones near him set down.
						if (objects[entityLimit].x>player.x+48 && objects[entityLimit].x<player.x+200) player.buttonLeft=true;
						else if (objects[entityLimit].x>player.x-24 && objects[entityLimit].x<player.x+200) player.buttonRight=true;
						else if (objects[entityLimit].x<player.x-24) player.buttonUp=true;
					} else if (objects[entityLimit].y>player.y+20 && objects[entityLimit].turnFlag && objects[entityLimit].x>player.x-48 && objects[entityLimit].x<player.x+160) {
						player.buttonDown=true;
					}

					dstRect.set(drawX, drawY, drawX+objects[entityLimit].width, drawY+objects[entityLimit].height);
					// frame is the source x and progress the source y in the object's own sheet.
					srcRect.set(objects[entityLimit].frame,objects[entityLimit].progress, objects[entityLimit].frame+objects[entityLimit].width, objects[entityLimit].progress+objects[entityLimit].height);
					canvas.drawBitmap(sprites[objects[entityLimit].spriteIndex],  srcRect, dstRect, paint);	

					// A 64x64 piece from row 32 is drawn 64 above and 16 left of the object.
					if (objects[entityLimit].kind==5) {
						drawY-=64;
						drawX-=16;
						dstRect.set(drawX, drawY, drawX+64, drawY+64);
						srcRect.set(0, 32, 64, 96);
						canvas.drawBitmap(sprites[objects[entityLimit].spriteIndex],  srcRect, dstRect, paint);	
					}	
					
					// level segments of 32 pixels hang below the top, each shifted sideways by
					// randomInt(4) minus 2, with segment n drawn from sheet column n*32.
					if (objects[entityLimit].kind==8 && objects[entityLimit].level>0) {
						int segment=objects[entityLimit].level;
						while(--segment>=0) {
							drawY+=32;
							drawX=objects[entityLimit].x-(cameraX+2)+randomInt(4);
							dstRect.set(drawX, drawY, drawX+32, drawY+32);
							srcRect.set(segment<<5, 0, (segment<<5)+32,  32);
							canvas.drawBitmap(sprites[objects[entityLimit].spriteIndex],  srcRect, dstRect, paint);
						}
					}
			
					// A 64x80 piece from column 134 sits above a line still in state 0, centred on
					// it.
					if (objects[entityLimit].kind==12 && objects[entityLimit].state==0) {
						drawY-=80;
						drawX=objects[entityLimit].x+(objects[entityLimit].width>>1)-32-cameraX;
						dstRect.set(drawX, drawY, drawX+64, drawY+80);
						srcRect.set(134, 0, 198, 80);
						canvas.drawBitmap(sprites[objects[entityLimit].spriteIndex],  srcRect, dstRect, paint);	
					}	
		
					// Kind 16 is a beam whose height is level. updateLevel spawns it at y 32 with
					// level groundY-80, so the beam runs from y 80 down to groundY. The laser
					// sound is requested every frame and throttled in playSound.
					if (objects[entityLimit].kind==16 && objects[entityLimit].state==0) {
						drawY+=48;
						drawX+=15;
						dstRect.set(drawX, drawY, drawX+33, drawY+objects[entityLimit].level);
						srcRect.set(0, 48, 33, 96);
						canvas.drawBitmap(sprites[objects[entityLimit].spriteIndex],  srcRect, dstRect, paint);	
						playSound(sfxLaser);
					}	

					// A 23x16 piece from row 96 is drawn 32 left and 3 down.
					if (objects[entityLimit].kind==18 && objects[entityLimit].state==2 && objects[entityLimit].counter==0) {
						drawY+=3;
						drawX-=32;
						dstRect.set(drawX, drawY, drawX+23, drawY+16);
						srcRect.set(0, 96, 32,112);
						canvas.drawBitmap(sprites[objects[entityLimit].spriteIndex],  srcRect, dstRect, paint);	
					}	

					if (objects[entityLimit].angle!=0) {
						canvas.restore();
						matrix.reset();
					}	
					
				} else {
					// Rewards run only for removeFlag; objects that merely scrolled off the left
					// edge are freed without one.
					if (objects[entityLimit].removeFlag) {
						switch(objects[entityLimit].kind) {
							case 1:
								// State 11 gives one point and does not count as a star.
								if (objects[entityLimit].state==11) {
									score++;
									spawnPickup(objects[entityLimit].x, objects[entityLimit].y,4,1);
									playSound(sfxCoin);
									break;
								}
								// States from 10 up, other than 11, give nothing. Below that, the
								// bonus room gives 1 point, state 0 twice difficulty and other
								// states difficulty; each such star raises starCount.
								if (objects[entityLimit].state<10) {
									if (hardMode) {
										score++;
										spawnPickup(objects[entityLimit].x, objects[entityLimit].y,1,1);
									} else if (objects[entityLimit].state==0) {
										score+=difficulty*2;
										spawnPickup(objects[entityLimit].x, objects[entityLimit].y,1,difficulty*2);
									} else {
										score+=difficulty*1;
										spawnPickup(objects[entityLimit].x, objects[entityLimit].y,1,difficulty*1);
									}
									saveData.starCount++;
									// In the bonus room levelCoins counts only in story mode.
									if (!hardMode || gameMode==MODE_STORY) {
										levelCoins++;
										// In free mode the 25th and 50th star start a white fade
										// whose end (nextState 57) raises difficulty; in story
										// mode reaching starQuota shows a message once.
										if (gameMode!=MODE_STORY && (levelCoins==25 || levelCoins==50)) {
											fadeAlpha2=0;
											fadeStep=48;
											fadeWhite=true;
											nextState=57;
											spawnPickup(cameraX+(canvasWidth>>1), canvasHeight>>1, 3, R.string.multiplier);
										} else if (gameMode==MODE_STORY && levelCoins==starQuota) {
											spawnPickup(cameraX+(canvasWidth>>1), canvasHeight>>1, 3, R.string.starquota);
											playSound(sfxExtend);
										}
									}
									spawnPickup(objects[entityLimit].x, objects[entityLimit].y,4,1);
									playSound(sfxCoin);
								}
							break;

							case 2:
								// State 999 calls player.die() instead of scoring.
								if (objects[entityLimit].state==999) {
									player.die();
									break;
								}
								playSound(sfxExplode);
								// A level 0 object bursts into four level 1 pieces at its spot and
								// gives 2*difficulty points.
								if (objects[entityLimit].level==0) {
									spawnObject(2,objects[entityLimit].x, objects[entityLimit].y,3,1);
									spawnObject(2,objects[entityLimit].x, objects[entityLimit].y,3,1);
									spawnObject(2,objects[entityLimit].x, objects[entityLimit].y,3,1);
									spawnObject(2,objects[entityLimit].x, objects[entityLimit].y,3,1);
									spawnPickup(objects[entityLimit].x, objects[entityLimit].y,1,difficulty*2);
									score+=difficulty*2;
								}
								spawnPickup(objects[entityLimit].x, objects[entityLimit].y,4,0);
							break;

							case 3:
								if (objects[entityLimit].state==999) player.die();
							break;

							case 4:
								if (objects[entityLimit].state==11) {
									score++;
									spawnPickup(objects[entityLimit].x, objects[entityLimit].y,4,1);
									playSound(sfxCoin);
									break;
								}
								// In state 10 the object counts a hit in stepCounter and the third
								// sets gameOver; otherwise it is a collected item worth
								// 25*difficulty points.
								if (objects[entityLimit].state==10) {
									player.stepCounter++;
									if (player.stepCounter>=3) gameOver=true;
									playSound(sfxDie);
									break;
								}
								score+=difficulty*25;
								player.stepCounter++;
								saveData.superStarCount++;
								// The message shows when the third is collected, unless
								// levelsCleared is 5 or more.
								if (player.stepCounter==3 && levelsCleared<5) {
									spawnPickup(cameraX+(canvasWidth>>1), canvasHeight>>1, 3, R.string.extended);
									playSound(sfxExtend);
								}
								spawnPickup(objects[entityLimit].x, objects[entityLimit].y,1,difficulty*25);
								spawnPickup(objects[entityLimit].x, objects[entityLimit].y,4,1);
								playSound(sfxCoin);
							break;

							case 6:
								if (objects[entityLimit].state==999) {
									player.die();
									break;
								}
								score+=difficulty*2;
								playSound(sfxExplode);
								spawnPickup(objects[entityLimit].x, objects[entityLimit].y,1,difficulty*2);
								spawnPickup(objects[entityLimit].x, objects[entityLimit].y,4,0);
							break;

							case 8:
								if (objects[entityLimit].state==999) {
									player.die();
									break;
								}
								playSound(sfxExplode);
								spawnPickup(objects[entityLimit].x-16, objects[entityLimit].y+32,5,1);
								spawnPickup(objects[entityLimit].x+32, objects[entityLimit].y+32,5,1);
							break;

							case 11:
								playSound(sfxExplode);
								if (objects[entityLimit].state==999) {
									spawnPickup(objects[entityLimit].x, objects[entityLimit].y,1,difficulty*2);
									score+=difficulty*2;
								}
								// After game over, removing this kind fades to white and
								// dispatches STATE_MINI_MAP in updateFade.
								if (gameOver) {
									fadeAlpha2=0;
									fadeStep=48;
									fadeWhite=true;
									nextState=STATE_MINI_MAP;
								}
							break;

							case 13:
								if (objects[entityLimit].state==999) {
									player.die();
									break;
								}
								playSound(sfxExplode);
								if (objects[entityLimit].level==0) {
									spawnPickup(objects[entityLimit].x, objects[entityLimit].y,1,difficulty*2);
									score+=difficulty*2;
								}
								spawnPickup(objects[entityLimit].x, objects[entityLimit].y,6,0);
								spawnPickup(objects[entityLimit].x+24, objects[entityLimit].y,6,0);
								spawnPickup(objects[entityLimit].x+48, objects[entityLimit].y,6,0);
							break;

							case 19:
								// State 2 adds to fishy, and the 50th unlocks its achievement.
								if (objects[entityLimit].state==2) {
									saveData.fishy++;
									if (saveData.fishy>49) unlockAchievement(662182);
								}
							break;

							case 21:
								playSound(sfxExplode);
								if (objects[entityLimit].state==999) {
									spawnPickup(objects[entityLimit].x, objects[entityLimit].y,1,difficulty*2);
									score+=difficulty*2;
								}
							break;
						}
					}
					// The rewards above run before this, so objects they spawn cannot take this
					// slot; it becomes free only here.
					objects[entityLimit].free=true;
				}
    		}
	    	entityLimit++;
    	}
    }

    /**
     * Advances, animates and draws every live pickup and retires finished ones. A frame countdown
     * reloads from animInterval and moves animPos by animStep, each kind tests its own end, then
     * each kind adjusts its speed before x and y move. Kinds 1 to 3 are drawn as text, the rest as
     * sprites with alpha; a finished pickup is freed without being drawn.
     */
    private void updatePickups() {
    	int pickupLimit;
    	Pickup activePickUp;
    	
    	pickupLimit=0;    
    	while(pickupLimit<pickupCount) {
	    	// Hidden pickups are neither moved, drawn nor retired.
	    	if (!pickups[pickupLimit].inactive && !pickups[pickupLimit].hidden) {
	    		if (!menuPressed) {
		    		activePickUp=pickups[pickupLimit];
					activePickUp.animCountdown--;
					
					// Kind 12 shows how the timer works: it waits 16 frames, then steps every 2
					// frames through 25, 50 and 75, and ends when animPos reaches 100.
					if (activePickUp.animCountdown==0) {
				    	activePickUp.animCountdown=activePickUp.animInterval;
				    	activePickUp.animPos+=activePickUp.animStep;
				    	// Kinds 0 and 1 end when their first countdown runs out: 4 frames for kind
				    	// 0, 48 for kind 1.
				    	switch(activePickUp.kind) {
				    		case 0:
				    			activePickUp.finished=true;
				    		break;
				    		
				    		case 1:
				    			activePickUp.finished=true;
				    		break;
				    	
				    		case 5:
				    			if (activePickUp.animPos>48) activePickUp.finished=true;
				    		break;
				    		
				    		case 7:
				    			if (activePickUp.animPos>88) activePickUp.finished=true;
				    		break;
				
				    		case 8:
				    			if (activePickUp.animPos>48) activePickUp.finished=true;
				    		break;
				
				    		case 9:
				    			if (activePickUp.animPos>48) activePickUp.finished=true;
				    		break;
				
				    		case 10:
				    			// Swings around 72: from 64 the sequence is 64, 72, 80, 72, 64 and
				    			// on, since the step flips only above or below 72.
				    			if (activePickUp.animPos>72) activePickUp.animStep=-8; else if (activePickUp.animPos<72) activePickUp.animStep=8;
				    		break;
				
				    		case 11: // toggle between two rows
				    			// From 64 the next step gives 78 and the one after 92, which is
				    			// past 78, so animPos returns to 64 and the row swaps between 48
				    			// and 62.
				    			if (activePickUp.animPos>78) {
				    				if (activePickUp.animBase==48)  activePickUp.animBase=62;
				    				else activePickUp.animBase=48;
				    				activePickUp.animPos=64;
				    			}
				    		break;

				    		case 12:
				    			if (activePickUp.animPos>75) activePickUp.finished=true;
				    		break;
				    	}
				    }
	
					switch(activePickUp.kind) {
						case 0:
							// Gravity capped at a fall speed of 8.
							if (activePickUp.velocityY<8) activePickUp.velocityY++;
						break;
	
						case 1:
							if (activePickUp.velocityY<0) activePickUp.velocityY++;
						break;
	
						case 2:
							// Kinds 2 and 3 end by lifetime, not by the frame countdown.
							if (activePickUp.lifetime>0) activePickUp.lifetime--;
							else activePickUp.finished=true;
							if (activePickUp.velocityY<2) activePickUp.velocityY++;
						break;
	
						case 3:
							if (activePickUp.lifetime>0) activePickUp.lifetime--;
							else activePickUp.finished=true;
							if (activePickUp.velocityY<0) activePickUp.velocityY++;
						break;
	
						case 4:
							// Fades by 16 per frame and ends once alpha drops below 0, after 16
							// frames.
							activePickUp.alpha-=16;
							if (activePickUp.alpha<0) {
								activePickUp.alpha=0;
								activePickUp.finished=true;
							}
						break;
	
						case 6:
							activePickUp.alpha-=16;
							if (activePickUp.alpha<0) {
								activePickUp.alpha=0;
								activePickUp.finished=true;
							}
						break;
	
						case 8:
							if (activePickUp.velocityY<0) activePickUp.velocityY++;
						break;
							
						case 9:
							if (activePickUp.velocityY<12) activePickUp.velocityY++;
						break;
	
						case 12:
							// Before the first frame step animPos is 0, and this cancels the move
							// added below, so the pickup holds still during its 16-frame wait and
							// then rises 2 per frame.
							if (activePickUp.animPos==0) activePickUp.y-=activePickUp.velocityY;
						break;
					}
	
					activePickUp.x+=activePickUp.velocityX;
					activePickUp.y+=activePickUp.velocityY;
	    		}
		
				// no points text in story mode
				if (gameMode==MODE_STORY && pickups[pickupLimit].kind==1) pickups[pickupLimit].finished=true;
		
				if (pickups[pickupLimit].finished) {
					pickups[pickupLimit].inactive=true;
				} else if (pickups[pickupLimit].kind==1) {
					drawX=pickups[pickupLimit].x-cameraX;
					drawY=pickups[pickupLimit].y;
			
					// Text is dark at difficulty 1 and 2 and white at 3, at the pickup's alpha.
					if (difficulty<3) paint.setARGB(pickups[pickupLimit].alpha,0,0,48); else paint.setARGB(pickups[pickupLimit].alpha,255,255,255);

					canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );	
					paint.setTextSize(16.0F);
					canvas.drawText("+"+Integer.toString(pickups[pickupLimit].value), drawX,drawY, paint) ;
				} else if (pickups[pickupLimit].kind==2) {
					drawX=pickups[pickupLimit].x-cameraX;
					drawY=pickups[pickupLimit].y;
	
					if (difficulty<3) paint.setARGB(pickups[pickupLimit].alpha,0,0,48); else paint.setARGB(pickups[pickupLimit].alpha,255,255,255);
					
					// Kind 2 draws a 32x32 piece from column 96 through a clip, then its number 24
					// below and 8 right.
					canvas.clipRect( drawX, drawY, drawX + 32, drawY  + 32, Region.Op.REPLACE );		
					canvas.drawBitmap(sprites[pickups[pickupLimit].spriteIndex], drawX-96,drawY, paint);
					
					drawY+=24;
					drawX+=8;

					canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
					paint.setTextSize(16.0F);
					canvas.drawText(Integer.toString(pickups[pickupLimit].value), drawX,drawY, paint) ;
				} else if (pickups[pickupLimit].kind==3) {
					drawX=pickups[pickupLimit].x-cameraX;
					drawY=pickups[pickupLimit].y;
				
					if (difficulty<3) paint.setARGB(pickups[pickupLimit].alpha,0,0,48); else paint.setARGB(pickups[pickupLimit].alpha,255,255,255);
				
					canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
					paint.setTextSize(16.0F);
					canvas.drawText(getResources().getString(pickups[pickupLimit].value), drawX,drawY, paint);
				} else {
					if (pickups[pickupLimit].angle!=0) {
						canvas.save();
					}

					drawX=pickups[pickupLimit].x-cameraX;
		    		drawY=pickups[pickupLimit].y;

		    		if (pickups[pickupLimit].angle!=0) {
		    			matrix.setRotate(pickups[pickupLimit].angle, drawX+(pickups[pickupLimit].width>>1),drawY+(pickups[pickupLimit].height>>1));
						canvas.concat(matrix);
					}

		    		canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
		
				    // Sprites wholly off screen are skipped, with 24 pixels of slack on the top
				    // and left.
				    if (drawY>=-24 && drawY<canvasHeight && drawX>-24 && drawX<canvasWidth) {
				    	paint.setAlpha(pickups[pickupLimit].alpha);
						dstRect.set(drawX, drawY, drawX+pickups[pickupLimit].width, drawY+pickups[pickupLimit].height);
						srcRect.set(pickups[pickupLimit].animPos, pickups[pickupLimit].animBase, pickups[pickupLimit].animPos+pickups[pickupLimit].width, pickups[pickupLimit].animBase+pickups[pickupLimit].height);
						canvas.drawBitmap(sprites[pickups[pickupLimit].spriteIndex],  srcRect, dstRect,  paint);	
				    }

					if (pickups[pickupLimit].angle!=0) {
						canvas.restore();
						matrix.reset();
					}
				}
			}
	    	pickupLimit++;
	    }
    	
    	// paint is shared, so alpha goes back to full for whatever draws next.
    	paint.setAlpha(255);
    }

    /**
     * Fills the screen with sceneBitmap: screens wider than 569 stretch its full 569x320 area,
     * narrower ones scale its leftmost canvasWidth columns to the screen height.
     */
    private void drawLogoScreen() {
		canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
    	paint.setAlpha(255);
    	dstRect.set(0, 0, canvasWidth, canvasHeight);
    	if (canvasWidth>569) srcRect.set(0, 0, 569, 320); else srcRect.set(0, 0, canvasWidth, 320);

    	canvas.drawBitmap(sceneBitmap, srcRect,dstRect, paint);
    }

    /**
     * Draws one play frame below the HUD: the tiled backdrop, then each ground tile updated by
     * kind, tested for a landing and drawn, then drawObjects, the player, clouds in worlds 3 and
     * 6, updatePickups and the opening zoom. While menuPressed is set, tiles and objects are drawn
     * but not moved.
     */
    private void drawWorld() { 
    	int entityLimit;
    	boolean touchMob;
    	Enemy activeEnemy;
    	
		canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
    	paint.setAlpha(255);
    	
    	// 256-pixel backdrop tiles scroll at half camera speed, or at full speed in the bonus
    	// room: at cameraX 700 the first tile starts at -(350%256), which is -94.
    	if (hardMode) drawX=0-cameraX%256; else drawX=0-(cameraX>>1)%256;
    	
    	srcRect.set(0, 0, 256, 320);
    	while(drawX<canvasWidth) {
    		// The bonus room keeps its 320-pixel height, and the strip below is painted black
    		// next.
    		if (hardMode) dstRect.set(drawX, 0, drawX+256, 320); else dstRect.set(drawX, 0, drawX+256, canvasHeight);
    		canvas.drawBitmap(sceneBitmap, srcRect, dstRect, paint);
    		drawX+=256;
    	} 
    	
    	if (hardMode && canvasHeight>320) { // black below the 320 pixel high bonus room
			paint.setARGB(255,0,0,0);
			canvas.clipRect( 0.0F, 320.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
			canvas.drawPaint(paint);
			canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
    	}
    	
    	canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
    	
    	entityLimit=0;
    	while(entityLimit<enemyCount) {
    		if (!enemies[entityLimit].free) {
				drawX=enemies[entityLimit].x-cameraX;
				drawY=enemies[entityLimit].y;
				
				if (!menuPressed) {
					touchMob=false;
					int pointer=pointerX.length;
					while(--pointer>=0) {
						// Any pointer within 16 pixels of the tile counts as a touch on it.
						if (pointerX[pointer]>=drawX-16 && pointerX[pointer]<drawX+enemies[entityLimit].width+16 && pointerY[pointer]>drawY-16 && pointerY[pointer]<drawY+enemies[entityLimit].height+16) {
							touchMob=true;	
						}
					}
					
					activeEnemy=enemies[entityLimit];
					// Kept in step with y each frame, so the decoration follows the tile up and
					// down.
					activeEnemy.drawY=activeEnemy.y-activeEnemy.frameHeight;
			
					switch(activeEnemy.kind) {
						// Kind 1 tiles crumble: a landing puts them in state 1, they shake for 16
						// frames while dropping dust, then fall with speed growing to 8.
						case 1:
							switch(activeEnemy.state) {
								case 0: // waiting
									// hit was set by last frame's landing test; it is cleared
									// below before this frame's test, so these states always react
									// one frame after the landing.
									if (activeEnemy.hit) {
										activeEnemy.timer=16;
										activeEnemy.state=1;
									}
								break;
		
								case 1: // shake
									if (activeEnemy.timer>0) activeEnemy.timer--;
									else {
										activeEnemy.state=2;
										activeEnemy.homeY=900;
										activeEnemy.speedY=0;
									}
									activeEnemy.x=activeEnemy.startX-4+randomInt(8);
									spawnPickup(activeEnemy.x+randomInt(128), activeEnemy.y-8, 5, 2);
								break;
	
								case 2: // falling
									if (activeEnemy.speedY<8) activeEnemy.speedY++;
									activeEnemy.x=activeEnemy.startX;
								break;
							}
						break;
		
						// Kind 3 is a hidden block: each touch in state 0 spawns a sparkle and
						// moves srcY down one 32-pixel row, so from 0 the second touch reaches 64,
						// where it becomes solid and pops up at -4. The sound check below moves it
						// to state 2, where it falls back to homeY.
						case 3:
							if (touchMob && activeEnemy.state==0) {
								spawnPickup(activeEnemy.x,activeEnemy.y,0,randomInt(3));
								activeEnemy.srcY+=activeEnemy.height;
								if (activeEnemy.srcY>=64) {
									activeEnemy.state=1;
									// damaging gates the landing test below, so a block only
									// carries the player once it is set.
									activeEnemy.damaging=true;
									activeEnemy.srcY=64;
									activeEnemy.speedY=-4;
								}
							}
	
							if (activeEnemy.state==2) {
								if (activeEnemy.speedY<6) activeEnemy.speedY++;
								activeEnemy.y+=activeEnemy.speedY;
								if (activeEnemy.y>=activeEnemy.homeY) {
									activeEnemy.y=activeEnemy.homeY;
									activeEnemy.speedY=0;
								}
							}
	
							// Delayed pop-up used by the respawn row: when timer runs out the
							// block becomes solid like a touched one.
							if (activeEnemy.state==3) {
								if (activeEnemy.timer>0) activeEnemy.timer--;
								else {
									activeEnemy.damaging=true;
									activeEnemy.srcY=64;
									activeEnemy.speedY=-4;
									activeEnemy.state=1;
								}
							}

							// srcY may have changed above, so the sheet rectangle is rebuilt.
							activeEnemy.sourceRect.set(activeEnemy.srcX, activeEnemy.srcY, activeEnemy.srcX+activeEnemy.width, activeEnemy.srcY+activeEnemy.height);
						break;
		
						// Kind 4 waits until the player is less than 296 pixels to its left, then
						// travels between startX and homeX, turning by 2 per frame at each end
						// with speed up to 4, and leaves a trail of kind 6 pickups behind it.
						case 4:
							if (activeEnemy.state==0) {
								if (player.x>activeEnemy.x-296) {
									activeEnemy.state=1;
									activeEnemy.speedX=4;
								}
								break;
							}
							if (activeEnemy.x>=activeEnemy.homeX && activeEnemy.speedX>-4) {
								if (activeEnemy.speedX>-4) activeEnemy.speedX-=2;
							} else if (activeEnemy.x<=activeEnemy.startX && activeEnemy.speedX<4 && activeEnemy.speedX<4) {
								activeEnemy.speedX+=2;
							}
		
							if (activeEnemy.speedX>0) spawnPickup(activeEnemy.x-16,activeEnemy.y, 6,randomInt(4));
							else spawnPickup(activeEnemy.x+activeEnemy.width,activeEnemy.y, 6,randomInt(4));
						break;

						// Bobs vertically: speedY swings between -5 and 5 as speedX flips between
						// 1 and -1. Subtracting speedX here cancels the addition after the switch,
						// so x does not change.
						case 5:
							activeEnemy.speedY+=activeEnemy.speedX;
							if (activeEnemy.speedY<-4) activeEnemy.speedX=1;
							else if (activeEnemy.speedY>4) activeEnemy.speedX=-1;
							activeEnemy.x-=activeEnemy.speedX;
						break;
					}
					
					activeEnemy.hit=false;
					activeEnemy.x+=activeEnemy.speedX;
					activeEnemy.y+=activeEnemy.speedY;
				}
				
				// Tiles more than 128 pixels past the left edge are freed.
				if (drawX<-128) enemies[entityLimit].free=true;
				else {
					if (enemies[entityLimit].kind==3 && enemies[entityLimit].state==1) {
						playSound(sfxDrawCube);
						enemies[entityLimit].state=2;
					}
	
					if (enemies[entityLimit].damaging && deathTimer==0) {
		    			// The player is 24 wide with feet 13 below y; he lands when his feet are
		    			// within the tile's top 16 pixels while not rising, and is placed so his
		    			// feet sit one pixel into the tile. A landing faster than 8 plays the drop
		    			// sound.
		    			if (player.x>0 && player.x<enemies[entityLimit].x+enemies[entityLimit].width && player.x+24>enemies[entityLimit].x && player.y+13>enemies[entityLimit].y && player.y+13<enemies[entityLimit].y+16 && player.velocityY>=0) {
	    					if (player.velocityY>8) playSound(sfxDrop);
	    					
		    				player.onGround=true;
	    					player.velocityY=0;
							player.y=enemies[entityLimit].y-12;
	    					player.yFixed=player.y<<4;
	    					enemies[entityLimit].hit=true;
	    					
	    					// The first landing on a crumbling tile plays the quake and sets
	    					// buttonDown for the head frame.
	    					if (enemies[entityLimit].kind==1) {
	    						if (enemies[entityLimit].state==0) playSound(sfxQuake);
			    				player.buttonDown=true;
	    					}
		    			}

						// see if there's an object to put back on this ground
						int objectIndex=objectCount;
						while(--objectIndex>=0) { 
							if (!objects[objectIndex].free && objects[objectIndex].velocityY>=0
									&& objects[objectIndex].x<enemies[entityLimit].x+128
									&& objects[objectIndex].x+objects[objectIndex].width>enemies[entityLimit].x
									&& objects[objectIndex].y<enemies[entityLimit].y-12
									&& objects[objectIndex].y+objects[objectIndex].height>enemies[entityLimit].y-4 ) {
								// Objects that are not rising and overlap a band just above this
								// tile get its y as their ground.
								objects[objectIndex].resetFlag=true;
								objects[objectIndex].groundY=enemies[entityLimit].y;
							}
						}
	    			}
					
					// Kind 5 is 70 wide but drawn as the same 35-pixel piece twice, side by side.
					if (enemies[entityLimit].kind==5)  {
						dstRect.set(drawX, drawY,drawX+35, drawY+enemies[entityLimit].height);
						srcRect.set(enemies[entityLimit].srcX, enemies[entityLimit].srcY, enemies[entityLimit].srcX+35, enemies[entityLimit].srcY+enemies[entityLimit].height);
						canvas.drawBitmap(sprites[4], srcRect, dstRect, null);
					
						drawX+=35;
						dstRect.set(drawX, drawY,drawX+35, drawY+enemies[entityLimit].height);
						srcRect.set(enemies[entityLimit].srcX, enemies[entityLimit].srcY, enemies[entityLimit].srcX+35, enemies[entityLimit].srcY+enemies[entityLimit].height);
						canvas.drawBitmap(sprites[4], srcRect, dstRect, null);
					} else {
						dstRect.set(drawX, drawY,drawX+enemies[entityLimit].width, drawY+enemies[entityLimit].height);
						canvas.drawBitmap(sprites[4],  enemies[entityLimit].sourceRect, dstRect, null);
					}
		
					// The decoration's x was computed once at spawn and its y on each unpaused
					// frame.
					if (enemies[entityLimit].variant>0)  {
						drawX=enemies[entityLimit].drawX-cameraX;
						drawY=enemies[entityLimit].drawY;
						dstRect.set(drawX, drawY, drawX+enemies[entityLimit].frameWidth, drawY+enemies[entityLimit].frameHeight);
						canvas.drawBitmap(sprites[7], enemies[entityLimit].frameRect, dstRect, null);
					}
				}
    		}
    		entityLimit++;
    	}
    	drawObjects();
    	
    	// Draw the player sprite
    	if (player.blinkVisible) {
    		// The player is drawn in two parts: 24x13 legs from sprites[2] at y and a 24x23 body
    		// from sprites[1] 19 above. The branches pick frames for the bonus room, dying,
    		// rising, standing and falling, in that order.
    		drawX=player.x-cameraX;
    		drawY=player.y;

		    if (player.inBonusRoom) {
		    	dstRect.set(drawX, drawY, drawX+24, drawY+13);
				srcRect.set(0,0,24,13);
				canvas.drawBitmap(sprites[2], srcRect, dstRect, null);
				drawY-=19;
		    	dstRect.set(drawX, drawY, drawX+24, drawY+23);
				srcRect.set(0,230,24,253);
				canvas.drawBitmap(sprites[1], srcRect, dstRect, null);
		    } else if (player.dead) {
		    	dstRect.set(drawX, drawY, drawX+24, drawY+13);
				// deathTimer%2 and %3 flicker legs and body at different rates.
				if (deathTimer%2==0) srcRect.set(0,78,24,91); else srcRect.set(0,91,24,104);
				canvas.drawBitmap(sprites[2], srcRect, dstRect, null);
				drawY-=19;
		    	dstRect.set(drawX, drawY, drawX+24, drawY+23);
				if (deathTimer%3==0) srcRect.set(0,184,24,207); else srcRect.set(0,208,24,231);
				canvas.drawBitmap(sprites[1], srcRect, dstRect, null);
			} else if (player.velocityY<0) {
		    	dstRect.set(drawX, drawY, drawX+24, drawY+13);
				srcRect.set(0,78,24,91);
				canvas.drawBitmap(sprites[2], srcRect, dstRect, null);
				drawY-=19;
		    	dstRect.set(drawX, drawY, drawX+24, drawY+23);
				srcRect.set(0,69,24,92);
				canvas.drawBitmap(sprites[1], srcRect, dstRect, null);
			} else if (player.velocityY<=0 && player.onGround) {
		    	dstRect.set(drawX, drawY, drawX+24, drawY+13);
				// animFrame selects the legs row; the body row comes from the look flags set in
				// drawObjects, otherwise a random pick now and then shows the alternate frame.
				srcRect.set(0,player.animFrame,24,player.animFrame+13);
				canvas.drawBitmap(sprites[2], srcRect, dstRect, null);
				drawY-=19;
		    	dstRect.set(drawX, drawY, drawX+24, drawY+23);
				if (player.buttonLeft) srcRect.set(0,46,24,69);
				else if (player.buttonRight) srcRect.set(0,115,24,138);
				else if (player.buttonUp) srcRect.set(0,139,24,162);
				else if (player.buttonDown) srcRect.set(0,161,24,184);
				else if (randomInt(20)>16) srcRect.set(0,23,24,46);
				else srcRect.set(0,0,24,23);
				canvas.drawBitmap(sprites[1], srcRect, dstRect, null);
				
				// animTick rises by 10 every second frame and wraps after 20, giving 0, 10, 20, 0.
				if (getFrameCount()%2==0) {
					player.animTick+=10;
					if (player.animTick>20) player.animTick=0;
				}
			} else {
		    	dstRect.set(drawX, drawY, drawX+24, drawY+13);
				srcRect.set(0,78,24,91);
				canvas.drawBitmap(sprites[2], srcRect, dstRect, null);
				drawY-=19;
		    	dstRect.set(drawX, drawY, drawX+24, drawY+23);
				srcRect.set(0,93,24,116);
				canvas.drawBitmap(sprites[1], srcRect, dstRect, null);
			}
    	}
    	
    	// Clouds scroll at twice camera speed; one more than 128 pixels off the left is moved to
    	// nextCloudX, 128 past the last one, and skips drawing that frame.
    	if (worldId==3 || worldId==6) {
    		int cloud=6;
    		while(--cloud>=0) {
    			drawX=cloudX[cloud]-(cameraX<<1);
    			drawY=canvasHeight-32;

    			if (drawX<-128) { // spawn new cloud
    				cloudX[cloud]=nextCloudX;
    				cloudFrame[cloud]=randomInt(2);
    				nextCloudX+=128;
    				continue;
    			}

				dstRect.set(drawX, drawY, drawX+128, drawY+32);
				srcRect.set(0, cloudFrame[cloud]*32, 128, cloudFrame[cloud]*32+32);
				canvas.drawBitmap(sprites[14],  srcRect, dstRect, paint);	
				// Frames advance every fourth frame as cloudTick counts 3, 2, 1, 0, and frames 0
				// to 2 repeat.
				if (cloudTick==0) {
					cloudFrame[cloud]++;
					if (cloudFrame[cloud]>2) cloudFrame[cloud]=0;
				}
    		}
    		if (cloudTick>0) cloudTick--; else cloudTick=3;
    	}
    	
    	updatePickups();
    	
    	// Opening zoom: fadeBitmap is scaled about the screen centre by 0.2 more each frame, from
    	// 1 to 4, roughly fifteen frames. startMiniGame and STATE_PREP_LEVEL reset zoomScale to 1.
    	if (zoomScale<4.0f) {
    		zoomScale+=0.2f;
    		canvas.save();
    		matrix.reset();
    		matrix.postScale(zoomScale, zoomScale, canvasWidth>>1, canvasHeight>>1);
    		canvas.setMatrix(matrix);
	    	canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
	    	dstRect.set(0, 0, canvasWidth, canvasHeight);
	    	// The overlay's 533x320 area is stretched to the screen before scaling.
	    	srcRect.set(0,0,533,320);
	    	canvas.drawBitmap(fadeBitmap, srcRect, dstRect, paint);
    		canvas.restore();
    	}
    }

    /**
     * Draws the HUD over the play frame. Free mode shows the score panel top left and, outside the
     * bonus room, a panel top right with the multiplier and levelCoins plus three star slots
     * bottom left lit up to stepCounter. Story mode shows a 256-pixel progress bar with the
     * player's marker and, outside the bonus room, levelCoins top right.
     */
    private void drawHud() {
		canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
    	if (gameMode==MODE_FREE) {
    		paint.setARGB(255,255,255,255);
    		
    		drawX=4;
    		drawY=8;
    		dstRect.set(drawX, drawY, drawX+133, drawY+48);
    		srcRect.set(0, 0, 133, 48);
    		canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);	
    		
    		setDigits(score,scoreDigits);

    		drawX=56;
    		drawY+=19;
    		boolean started=false;
    		// Leading zeros are skipped but the last digit always shows, so 0 reads as one digit;
    		// digits are 16 pixels wide from row 48 and spaced 12 apart.
    		for (int digit=0; digit<9; digit++) {
    			if (scoreDigits[digit]!=0 || started || digit==8 ) {
    				started=true;
    				dstRect.set(drawX, drawY, drawX+16, drawY+16);
    				srcRect.set(scoreDigits[digit]*16, 48, scoreDigits[digit]*16+16, 64);
    				canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);
    				drawX+=12;
    			}
    		}

    		if (!hardMode) {
    			paint.setTextSize(20.0F);
    			drawX=canvasWidth-164;
    			drawY=8;
    			dstRect.set(drawX, drawY, drawX+160, drawY+48);
    			srcRect.set(133, 0, 293, 48);
    			canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);	
    				
    			drawX+=10;
    			drawY+=19;
    			dstRect.set(drawX, drawY, drawX+16, drawY+16);
    			srcRect.set(160, 48, 176, 64);
    			canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);
    			drawX+=12;

    			dstRect.set(drawX, drawY, drawX+16, drawY+16);
    			// The multiplier digit follows the icon taken from column 160.
    			srcRect.set(difficulty*16, 48, difficulty*16+16, 64);
    			canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);
    			drawX-=12;
    				
    			setDigits(levelCoins,distanceDigits);

    			drawX+=62;
    			started=false;
    			for (int digit=0; digit<9; digit++) {
    				if (distanceDigits[digit]!=0 || started || digit==8 ) {
    					started=true;
    					dstRect.set(drawX, drawY, drawX+16, drawY+16);
    					srcRect.set(distanceDigits[digit]*16, 48, distanceDigits[digit]*16+16, 64);
    					canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);
    					drawX+=12;
    				}
    			}

    			drawX=4;
    			drawY=canvasHeight-38;
    			for (int life=0; life<3; life++) {
    				// Slot n is bright while n is below stepCounter and faint otherwise.
    				if (life<player.stepCounter) paint.setAlpha(255); else paint.setAlpha(20);
    				dstRect.set(drawX, drawY, drawX+32, drawY+32);
    				srcRect.set(0, 64, 32, 96);
    				canvas.drawBitmap(sprites[11],  srcRect, dstRect, paint);
    				drawX+=36;
    			}
    		}
    	}
    	   	
    	if (gameMode==MODE_STORY) {
    		// level progress bar
    		drawX=24;
    		drawY=16;
    		// The bar is white above difficulty 1 and black at 1.
    		if (difficulty>1) paint.setARGB(255,255,255,255); else paint.setARGB(255,0,0,0);
    		canvas.drawLine(drawX, drawY, drawX+256, drawY, paint);
    		drawY-=7;
    		
    		drawX=272;
    		dstRect.set(drawX, drawY, drawX+16, drawY+16);
			srcRect.set(304, 48, 320, 64);
			canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);

			// The marker's x is the player's share of levelEndX+canvasWidth spread over 256
			// pixels, plus 16: with levelEndX 6000, width 480 and player.x 3240, 3240/6480 is 0.5,
			// giving 144.
			drawX=(int)(2.56F*(100.0F/(levelEndX+canvasWidth)*player.x))+16;
    		dstRect.set(drawX, drawY, drawX+16, drawY+16);
			srcRect.set(288, 48, 304, 64);
			canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);
    		
    		if (!hardMode) {
    			paint.setTextSize(20.0F);
    			drawX=canvasWidth-98;
    			drawY=8;
    			dstRect.set(drawX, drawY, drawX+96, drawY+48);
    			srcRect.set(196, 0, 292, 48);
    			canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);	
    			
    			setDigits(levelCoins,distanceDigits);
    			drawX+=4;
    			drawY+=19;
    			boolean started=false;
    			for (int digit=0; digit<9; digit++) {
    				if (distanceDigits[digit]!=0 || started || digit==8 ) {
    					started=true;
    					dstRect.set(drawX, drawY, drawX+16, drawY+16);
    					srcRect.set(distanceDigits[digit]*16, 48, distanceDigits[digit]*16+16, 64);
    					canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);
    					drawX+=12;
    				}
    			}
    		}
    	}
    }
    
    /**
     * Starts the credits: clears the pools, puts the credits sheet in slot 10 (replacing the world
     * sheet until loadWorldSprites runs again) and spawns six kind 12 lines below the 320-pixel
     * screen, 64 apart, for drawObjects to move.
     */
    private void showCredits() {
    	paint.setARGB(255,255,255,255);
    	menuPressed=false;
    	clearEntities();
    	sprites[10]= BitmapFactory.decodeResource(resources, R.drawable.credits);  // credits scroller
    	
    	int line=6;
    	while(--line>=0) spawnObject(12, 0, (line<<6)+320, 10, line);
    	
    	state=STATE_CREDITS;
    }
    
    private void showHelp() {
    	paint.setTextSize(16.0F);
  		paint.setARGB(255,255,255,255);
    	backdrop=BitmapFactory.decodeResource(resources, R.drawable.help);
    	// worldId holds the help page number until a level sets it again.
    	worldId=1;
    	fadeStep=0;
    	fadeAlpha2=255;
    	state=STATE_HELP;
    }
    
    /**
     * Opens the free-mode world map: clears the pools, loads the map and spot sheet, resets the
     * node animation and places decorative pickups. On screens wider than 569 the 569x320 map is
     * centred, and STATE_WORLD_MAP computes the same origin.
     */
    private void showMap() {
    	paint.setTextSize(16.0F);
  		paint.setARGB(255,255,255,255);
  		
  		clearEntities();
    
  		backdrop=BitmapFactory.decodeResource(resources, R.drawable.map);
  		sprites[4]=BitmapFactory.decodeResource(resources, R.drawable.mapspot);
  		
  		blinkTimer=2;
  		bobOffset=0;
  		bobStep=22;
  		
  		if (canvasWidth>569) {
  			drawX=(canvasWidth>>1)-284;
  			drawY=(canvasHeight>>1)-160;
  		} else {
  			drawX=0;
  			drawY=0;
  		}
  		
  		spawnPickup(drawX+234,drawY+200, 10, randomInt(2));
		spawnPickup(drawX+190,drawY+190, 10, randomInt(2));
		spawnPickup(drawX+104,drawY+184, 11,0);
		spawnPickup(drawX+128,drawY+186, 11,1);
			
  		cameraX=0;
  		state=STATE_WORLD_MAP;
    }

    /**
     * Opens the story region screen for worldId, picking the first unfinished region when it is
     * negative, and prepares its decorations, text page and starQuota. Music restarts only when
     * arriving from another state, not when moving between regions.
     */
    private void showStoryMap() {
    	sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.storybook);
    	backdrop=BitmapFactory.decodeResource(resources, R.drawable.islands);
    	sprites[4]=BitmapFactory.decodeResource(resources, R.drawable.mapspot);
    	
    	clearEntities();
		if (state!=STATE_REGIONS) {
			if (music!=null) music.release();
			music=new MusicPlayer(getContext(),R.raw.tunes);
    		startMusic();
		}
		state=STATE_REGIONS;

		// Each region with 3 stars unlocks its achievement and moves on; the final increment makes
		// the result one-based. With worldStars 3, 3, 1 worldId ends at 3; with all six done it
		// ends at 7, which the worldId<=6 checks in STATE_REGIONS handle.
		if (worldId<0) { // find the first region that isn't completed yet
			worldId=0;
			
			if (worldStars[0]>2) {
				unlockAchievement(648342);
				worldId++;
			}
			if (worldId==1 && worldStars[worldId]>2) {
				unlockAchievement(648352);
				worldId++;
			}
			if (worldId==2 && worldStars[worldId]>2) {
				unlockAchievement(648362);
				worldId++;
			}
			if (worldId==3 && worldStars[worldId]>2) {
				unlockAchievement(648372);
				worldId++;
			}
			if (worldId==4 && worldStars[worldId]>2) {
				unlockAchievement(648382);
				worldId++;
			}
			if (worldId==5 && worldStars[worldId]>2) {
				unlockAchievement(653762);
				worldId++;
			}
			worldId++;
		}

		switch(worldId) {
			case 2:
				spawnPickup(128,152, 10, randomInt(2));
				spawnPickup(170,162, 10, randomInt(2));
			break;

			case 4:
				spawnPickup(124,82, 11,0);
				spawnPickup(156,84, 11,1);
			break;
		}
		
		textBuffer.delete(0,textBuffer.length());		
	  	// The string id is regiontext1 plus worldId-1, so the per-world texts need consecutive ids
	  	// from it.
	  	textBuffer.append(resources.getString(R.string.regiontext1+(worldId-1)));
		TextRenderer.resetCursor();
		// 40 for world 1, 80 for world 3.
		starQuota=(worldId*20)+20;
		// In STATE_REGIONS fadeStep is the current alpha and fadeAlpha2 the target, so the region
		// art fades in by 32 per frame.
		fadeStep=0;
		fadeAlpha2=255;
    }

	/**
	 * Opens the pause menu. Time since startTime is added to playTime only when leaving
	 * STATE_PLAYING, and nextState keeps the state to resume until Play restores it.
	 */
	private void pauseLevel() {
	 	panelY=canvasHeight;
    	titleX=-60;
    	titleVelocity=0;
    	titleDamping=-4;
    	
	 	if (state==STATE_PLAYING) {
	 		player.endTime=System.currentTimeMillis();
	 		saveData.playTime+=((player.endTime-player.startTime)/1000L);
	 	}
    	// The pause screen draws its toggles from this sheet.
    	menuSheet= BitmapFactory.decodeResource(resources, R.drawable.uimenu);
    	stopMusic();
    	nextState=state;
    	state=STATE_PAUSED;
	}
    
    /**
     * Draws the fade overlay while fadeStep is nonzero, moves the alpha, and stops the fade when
     * it leaves 0 to 255. On any call where fadeStep is 0 it acts on nextState, so a nextState set
     * without starting a fade is taken up on the next call. The cases for 58 and STATE_MINI_MAP,
     * and 57 when difficulty was below 3, start a fade back in and clear nextState themselves.
     */
    private void updateFade() {
    	if (fadeStep!=0) {
    		if (fadeWhite) paint.setARGB(fadeAlpha2,255,255,255);
    		else paint.setARGB(fadeAlpha2,0,0,0);
    		canvas.clipRect( 0.0F, 0.0F, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE );
			canvas.drawPaint(paint);
		}

    	fadeAlpha2+=fadeStep;
    	// A step of 16 from 0 reaches 256 on the 16th frame and is clamped to 255; a step of 48
    	// takes 6 frames.
    	if (fadeAlpha2>255) { 
			fadeAlpha2=255;
			fadeStep=0;
		} else if (fadeAlpha2<0) {
			fadeAlpha2=0;
			fadeStep=0;
		}
    	
    	if (fadeStep==0) {
    		switch(nextState) { 
    			case STATE_INTRO:
    				stopMusic();
	    			showMainMenu();
	    		break;

    			case STATE_WORLD_MAP:
    				stopMusic();
    				showMap();
	    		break;

    			case STATE_REGIONS:
    				stopMusic();
	    			showStoryMap(); 
	    		break;
	    		
    			case STATE_PREP_LEVEL:
    				stopMusic();				
    		    	// Entering the bonus room sets hardMode and keeps stepCounter for the return;
    		    	// any other trip here clears hardMode.
    		    	if (player.inBonusRoom) {
    		    		hardMode=true;
    		    		savedStars=player.stepCounter;
    		    	} else {
    		    		hardMode=false;
    		    	}
    				state=STATE_PREP_LEVEL;
    			break;

    			case 57: // difficulty multiplier up
    				// Difficulty stops at 3; below that the world bitmaps are reloaded for the new
    				// difficulty and the fade runs back from white.
    				if (++difficulty>3) {
						difficulty=3;
					} else {
						loadWorldSprites();
						fadeAlpha2=255;
						fadeStep=-48;
					}
					nextState=-1;
				break;

    			case 58: // respawn on a row of blocks
    				fadeAlpha2=255;
					fadeStep=-48;
					nextState=-1;
					drawX=cameraX-128;
					drawY=1;
					// From 128 left of the camera to 320 right, one block every 32 pixels with
					// variants -1, -2 and on, so the row rises left to right; the player returns
					// above it, invincible for 64.
					while(drawX<cameraX+320) {
						spawnEnemy(drawX, groundY-48, 3, -drawY);
						drawX+=32;
						drawY++;
					}
					player.reset(cameraX+128,groundY-72);
					player.invincible=true;
					player.invincibleTimer=64;
				break;

    			case STATE_MINI_MAP:
    				fadeAlpha2=255;
    				fadeStep=-48;
    				nextState=-1;
    			break;
    		}
    	}
    }
 
	/**
	 * Plays the current track looping at lowered volume, only when music is enabled.
	 */
	private void startMusic() {
		if (saveData.musicEnabled) {
			music.playLooping();
			music.lowerVolume();
		}
	}

	/**
	 * Pauses the current track if one exists and is playing; with music disabled nothing is
	 * called.
	 */
	private void stopMusic() {
		if (saveData.musicEnabled && music!=null && music.isPlaying()) music.pause();
	}
 
	/**
	 * Stores the state, profile id and released flag in the given Bundle, stops music and saves
	 * the profile, then returns the same Bundle.
	 */
	@Override
	public final Bundle saveState(Bundle map) {
		map.putInt("GameState", state);
		map.putString("PROFILEID", PROFILEID);
		map.putBoolean("touchreleased", released);
	
		if (music!=null) music.stop();
		if (saveData!=null) saveData.save(getContext(), PROFILEID);
		return map;
	}
 
	/**
	 * Runs the screen state machine for one frame. STATE_PLAYING has no case here; updateLevel
	 * advances the level.
	 */
	@Override
	public final void drawScreen() {
    	paint.setTypeface(font);
				
		// Menu handlers break to this label after opening another screen, so nothing else in the
		// frame acts on the old one.
		stateSwitch:
		switch(state) {
			case STATE_INTRO:
				drawLogoScreen();

				drawY=panelY;
				paint.setAlpha(180);
				dstRect.set(0, drawY, canvasWidth, drawY+41);
				// The panel strip comes from rows 320 to 361 of the menu art, drawn at alpha 180.
				if (canvasWidth>569) srcRect.set(0, 320, 569, 361); else srcRect.set(0, 320, canvasWidth, 361);
				canvas.drawBitmap(sceneBitmap, srcRect,dstRect, paint);
    	
				// With nothing pending the panel moves half the way to canvasHeight-55 each frame;
				// on a 320-high screen it goes 320, 292, 278, 271, 268, 266, 265 and stays.
				if (nextState==-1) {
					if (panelY>canvasHeight-55) panelY+=((canvasHeight-55)-panelY)>>1;
				} else {
					if (panelY<canvasHeight) panelY+=(canvasHeight-panelY)>>1;
					// A row change swaps rows on this same frame and clears nextState, so the
					// panel takes one step down before sliding back; any other target switches
					// state at once.
					if (nextState==STATE_INTRO) {
						menuSelection=pendingMenu;
						nextState=-1;
					} else state=nextState;
				}
				
				paint.setAlpha(255);
				drawX=(canvasWidth>>1);
    			drawY=119;
			
				paint.setTextSize(12.0F);
				paint.setARGB(164,255,255,255);
				canvas.drawText( statusText, 0.0F, canvasHeight-1,  paint) ;

				paint.setTextSize(20.0F);
				paint.setARGB(255,255,255,255);
				paint.setTextSize(24.0F);
				
				titleX+=titleVelocity;
				if (titleVelocity<13) titleVelocity++;
				// On reaching 2 the column bounces once with speed -4; the damping then becomes 0,
				// so the next contact stops it.
				if (titleX>2) {
					titleX=2;
					titleVelocity=titleDamping;
					titleDamping=titleDamping>>1;
					if (titleDamping<-1) titleDamping=0;
				}

				// sound fx toggle
				drawX=titleX;
    			drawY=(canvasHeight>>1)-116;
    			dstRect.set(drawX, drawY, drawX+48, drawY+48);
    			if (saveData.sfxEnabled) srcRect.set(0, 0, 48, 48); else srcRect.set(48, 0, 96, 48);
    			canvas.drawBitmap(menuSheet, srcRect, dstRect, paint);

       	    	// A tap must land inside the 48-pixel icon on a released touch; clearing released
       	    	// keeps one tap from firing a second button.
       	    	if (released && touchX>=drawX && touchY>=drawY && touchX<=drawX+48 && touchY<=drawY+48) {
					released=false;
    				saveData.sfxEnabled=!saveData.sfxEnabled;
    				saveData.save(getContext(), PROFILEID);
    				playSound(sfxDrawCube);	
    			}

       	    	// music toggle
       	    	drawY+=60;
       	    	dstRect.set(drawX, drawY, drawX+48, drawY+48);
    			if (saveData.musicEnabled) srcRect.set(144, 0, 192, 48); else srcRect.set(192, 0, 240, 48);
    			canvas.drawBitmap(menuSheet, srcRect, dstRect, paint);
       	    	
       	    	if (released && touchX>=drawX && touchY>=drawY && touchX<=drawX+48 && touchY<=drawY+48) {
					released=false;
    				saveData.musicEnabled=!saveData.musicEnabled;
    				saveData.save(getContext(), PROFILEID);
    				playSound(sfxDrawCube);	
    			}
       	    	
       	    	// social link
       	    	drawY+=60;
       	    	dstRect.set(drawX, drawY, drawX+48, drawY+48);
    			srcRect.set(96, 0, 144, 48);
    			canvas.drawBitmap(menuSheet, srcRect, dstRect, paint);

       	    	if (released && touchX>=drawX && touchY>=drawY && touchX<=drawX+48 && touchY<=drawY+48) {
					released=false;
					playSound(sfxDrawCube);	
					// Opens an external page through an ACTION_VIEW intent on the host activity.
					Intent linkIntent = new Intent(Intent.ACTION_VIEW);
					linkIntent.setData(Uri.parse("http://twitter.com/gamestudio/"));
					getActivity().startActivity(linkIntent);
    			}
				
				switch(menuSelection) { 
					case MENU_MAIN: 
						drawY=panelY+32;
						drawX=80;
						canvas.drawText(getResources().getString(R.string.menu_play), drawX, drawY,  paint) ;
						// Buttons test x within their width and y only from 48 above the baseline
						// downward.
						if (released && touchX>=drawX && touchX<drawX+80 && touchY>=drawY-48 ) {
							released=false;
							playSound(sfxDrawCube);
							nextState=STATE_INTRO;
							pendingMenu=MENU_STORYMODE;
					
							// Copies saved stars and bonus flags into the working arrays before
							// the story submenu shows; levelsCleared counts worlds with any stars.
							int world=6;
							while(--world>=0) {
								worldStars[world]=saveData.savedWorlds[world];
								if (worldStars[world]>0) levelsCleared++;
								bonusFound[world]=saveData.savedWorldBonus[world];
							}
							break stateSwitch;
						}
		
						drawX+=80;
						canvas.drawText(getResources().getString(R.string.menu_howto), drawX, drawY,  paint) ;
						if (released && touchX>=drawX && touchX<drawX+100 && touchY>=drawY-48 ) {
							released=false;
							playSound(sfxDrawCube);
							showHelp();
							break stateSwitch;
						}
						
						drawX+=100;
						canvas.drawText(getResources().getString(R.string.menu_feint), drawX, drawY,  paint) ;
						if (released && touchX>=drawX && touchX<drawX+80 && touchY>=drawY-48 ) {
							released=false;
							playSound(sfxDrawCube);
							Dashboard.a() ;
						}

						drawX+=80;
						canvas.drawText(getResources().getString(R.string.menu_about), drawX, drawY,  paint) ;
						if (released && touchX>=drawX && touchX<drawX+80 && touchY>=drawY-48 ) {
							released=false;
							playSound(sfxDrawCube);
							nextState=STATE_INTRO;
							pendingMenu=MENU_MORE;
						}
					break;

					case MENU_STORYMODE: 
						drawY=panelY+32;
						drawX=80;
						canvas.drawText(getResources().getString(R.string.menu_story), drawX, drawY,  paint) ;
						if (released && touchX>=drawX && touchX<drawX+80 && touchY>=drawY-48 ) {
							released=false;
							playSound(sfxDrawCube);
							// worldId -1 makes showStoryMap pick the first unfinished region.
							clearEntities(); // free resources, stop entity processing
							fadeBitmap=null;
							score=0;
							worldId=0;
							difficulty=1;
							resumeGame=false;
							hardMode=false;
							int world=bonusFound.length;
							while(--world>=0) bonusFound[world]=false;
							levelsCleared=0;
							gameMode=MODE_STORY;
							worldId=-1;
							showStoryMap();
							break stateSwitch;
						}

						drawX+=100;
						canvas.drawText(getResources().getString(R.string.menu_free), drawX, drawY,  paint) ;
						if (released && touchX>=drawX && touchX<drawX+80 && touchY>=drawY-48 ) {
							released=false;
							playSound(sfxDrawCube);
							clearEntities(); // free resources, stop entity processing
							fadeBitmap=null;
							score=0;
							worldId=0;
							difficulty=1;
							resumeGame=false;
							hardMode=false;
							int world=bonusFound.length;
							while(--world>=0) bonusFound[world]=false;
							levelsCleared=0;
							gameMode=MODE_FREE;
							// freePlayUnlocked marks newly opened free play with an icon; choosing
							// free play clears it, as the mini-game option does below.
							saveData.freePlayUnlocked=false;
							showMap();
							break stateSwitch;
						}
						
						if (saveData.freePlayUnlocked) {
    			    		dstRect.set(drawX-4, drawY-26, drawX+12, drawY-10);
	    			    	srcRect.set(0, 0, 16, 16);
	    					canvas.drawBitmap(sprites[8], srcRect, dstRect, paint);
    			    	}
						
						drawX+=100;
						canvas.drawText(getResources().getString(R.string.menu_mini), drawX, drawY,  paint) ;
						if (released && touchX>=drawX && touchX<drawX+80 && touchY>=drawY-48 ) {
							released=false;
							playSound(sfxDrawCube);
							clearEntities(); // free resources, stop entity processing
							fadeBitmap=null;
							saveData.miniGameUnlocked=false;
							gameMode=MODE_MINI_GAME;
							showMiniGames();
							break stateSwitch;
						}
						
						if (saveData.miniGameUnlocked) {
    			    		dstRect.set(drawX-4, drawY-26, drawX+12, drawY-10);
	    			    	srcRect.set(0, 0, 16, 16);
	    					canvas.drawBitmap(sprites[8], srcRect, dstRect, paint);
    			    	}
					break;
			
					case MENU_MORE: 
						drawY=panelY+32;
						drawX=80;
						canvas.drawText(getResources().getString(R.string.menu_credits), drawX, drawY,  paint) ;
						if (released && touchX>=drawX && touchX<drawX+80 && touchY>=drawY-48 ) {
							released=false;
							playSound(sfxDrawCube);
							showCredits();
						}

						drawX+=100;
						canvas.drawText(getResources().getString(R.string.menu_blog), drawX, drawY,  paint) ;
						if (released && touchX>=drawX && touchX<drawX+80 && touchY>=drawY-48 ) {
							released=false;
							playSound(sfxDrawCube);
							Intent linkIntent = new Intent(Intent.ACTION_VIEW);
							linkIntent.setData(Uri.parse("http://gamestudio.example/dynamokid"));
							getActivity().startActivity(linkIntent);
						}
						
						drawX+=100;
						canvas.drawText(getResources().getString(R.string.menu_more), drawX, drawY,  paint) ;
						if (released && touchX>=drawX && touchX<drawX+80 && touchY>=drawY-48 ) {
							released=false;
							playSound(sfxDrawCube);
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
							marketIntent.setData(Uri.parse("market://search?q=pub:GameStudio"));
							getActivity().startActivity(marketIntent);
						}
					break;
				}				

				// Back goes from a submenu to the main row and from the main row closes the
				// activity; backHandled stops one press acting twice.
				if (backPressed && !backHandled && nextState==-1) {
					backHandled=true;
					playSound(sfxDrawCube);
					if (menuSelection!=MENU_MAIN) {
						nextState=STATE_INTRO;
						pendingMenu=MENU_MAIN;
						break;
					}
					if (menuSelection==MENU_MAIN) finishActivity();
				}
			break;
	    	
			case STATE_LOADING_SPRITES:
				drawLogoScreen();
				paint.setARGB(255,255,255,255);
				paint.setTextSize(24.0F);
				drawTextRight(getResources().getString(R.string.loading), canvasHeight-8);
	
				drawX=(canvas.getWidth()>>1)-64;
				drawY=canvas.getHeight()-48;
		
				// load the sprites a few at a time
				if (UsageLimiter.tick()) {
					// Each frame where tick() returns true loads the batch for getCount() and
					// leaves; the first frame it returns false ends loading and opens the main
					// menu.
					switch(UsageLimiter.getCount()) {
						case 1:
							sprites[0]= BitmapFactory.decodeResource(resources, R.drawable.stat01);
							sprites[1]= BitmapFactory.decodeResource(resources, R.drawable.dkh);
							sprites[2]= BitmapFactory.decodeResource(resources, R.drawable.dkf);
						break;
		
						case 2:
							sprites[3]= BitmapFactory.decodeResource(resources, R.drawable.fx);
						break;
		
						case 3:
							sprites[4]= BitmapFactory.decodeResource(resources, R.drawable.t01);
							sprites[7]= BitmapFactory.decodeResource(resources, R.drawable.p01c);
						break;
		
						case 4:
							sprites[8]= BitmapFactory.decodeResource(resources, R.drawable.a01);
							sprites[9]= BitmapFactory.decodeResource(resources, R.drawable.a02);
							sprites[10]= BitmapFactory.decodeResource(resources, R.drawable.a03);
						break;
		
						case 5:
							sprites[11]= BitmapFactory.decodeResource(resources, R.drawable.a04);
						break;
				
						case 6:
							sprites[13]=	BitmapFactory.decodeResource(resources, R.drawable.a06);
							gameOverBitmap=BitmapFactory.decodeResource(resources, R.drawable.gameover);
							sprites[15]= BitmapFactory.decodeResource(resources, R.drawable.a08);
						break;
					}
					break;
				}
				assetLoader=null;
				showMainMenu();
			break;
			
			// Shows the logo in two bands on white until frame 72, then moves to loading and
			// recycles the logo bitmap.
			case STATE_LOGO:
				clipBand(0,canvas.getWidth(), canvas.getHeight());
	    		paint.setAlpha(255);
				canvas.drawRGB(255,255,255);

				clipBand((canvas.getHeight()>>1)-100,canvas.getWidth(), 155);
				canvas.drawBitmap(backdrop, (canvas.getWidth()>>1)-126,(canvas.getHeight()>>1)-100, paint);
					
				clipBand((canvas.getHeight()>>1)+55,canvas.getWidth(), canvas.getHeight());
				canvas.drawBitmap(backdrop, (canvas.getWidth()>>1)-126,(canvas.getHeight()>>1)-100, paint);
		
				if (getFrameCount() >72)  {
					state=STATE_LOADING_SPRITES;
					backdrop.recycle();
				}
			break; 

			// Free-mode world map: on wide screens the map is centred over a solid colour fill.
			// Region n's node opens when worldStars[n-1] is above 2, and world 1's bonus marker is
			// drawn beside it.
			case STATE_WORLD_MAP:
				menuPressed=false;
                drawX=0;
                drawY=0;
                
                if (canvasWidth>569) {
                	drawX=(canvasWidth>>1)-284;
                    drawY=(canvasHeight>>1)-160;
                    dstRect.set(drawX, drawY, drawX+569, drawY+320);
                    paint.setARGB(255,136,201,235);
        			canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
        	    	canvas.drawPaint(paint);
    			} else {
                    dstRect.set(0, 0, canvasWidth, 320);
                }

                if (canvasWidth>569) srcRect.set(0, 0, 569, 320); else srcRect.set(0, 0, canvasWidth, 320);
                canvas.drawBitmap(backdrop,  srcRect, dstRect, paint);
                
                if (worldStars[0]>2) drawMapNode(1,drawX+160,drawY+90, true); else drawMapNode(1,drawX+160,drawY+90, false);

                drawBonusMarker(drawX+213,drawY+62);
                
    		    if (worldStars[1]>2) drawMapNode(2,drawX+200,drawY+192, true);  else drawMapNode(2,drawX+200,drawY+192, false);
    		    if (worldStars[2]>2) drawMapNode(3,drawX+300,drawY+128, true);  else drawMapNode(3,drawX+300,drawY+128, false);
    		    if (worldStars[3]>2) drawMapNode(4,drawX+108,drawY+233, true);  else drawMapNode(4,drawX+108,drawY+233, false);
                if (worldStars[4]>2) drawMapNode(5,drawX+371,drawY+31, true);  else drawMapNode(5,drawX+371,drawY+31, false);
                if (worldStars[5]>2) drawMapNode(6,drawX+86,drawY+155, true);  else drawMapNode(6,drawX+86,drawY+155, false);
                    
                // a node may have started a level
                if (state==STATE_WORLD_MAP) {
                	// Node animation and decorations run only when no node was tapped this frame.
                	if (blinkTimer>0) blinkTimer--; else {
                		blinkTimer=2;
                		bobOffset+=bobStep;
                		if (bobOffset==66 || bobOffset==0) bobStep=-bobStep;
                	}
                	
                	spawnPickup(drawX+290+randomInt(26),drawY+72, 7, randomInt(2));
                	updatePickups();
            			
	            	if (backPressed && !backHandled) {
	            		backHandled=true;
	            		playSound(sfxDrawCube);
	            		showMainMenu();
	            		// showMainMenu resets the row, so the story submenu is chosen after it
	            		// returns.
	            		menuSelection=MENU_STORYMODE;
					}
                }
    	    break;

			case STATE_REGIONS:	
				menuPressed=false;
				dstRect.set(0, 0, canvasWidth, canvasHeight);
				if (canvasWidth>569) srcRect.set(0, 0,569,320); else srcRect.set(0, 0, canvasWidth, 320);
				canvas.drawBitmap(sceneBitmap,  srcRect, dstRect, paint);
				
				// fadeStep is the current alpha here, fadeAlpha2 the target
				if (fadeStep<fadeAlpha2) {
					fadeStep+=32;
					if (fadeStep>fadeAlpha2) fadeStep=fadeAlpha2;
				} else if (fadeStep>=fadeAlpha2 && fadeAlpha2==0) {
					fadeStep-=32;
					if (fadeStep<fadeAlpha2) {
						fadeStep=fadeAlpha2;
						if (nextState==STATE_INTRO) {
							stopMusic();
							showMainMenu();
							menuSelection=MENU_STORYMODE;
						} else if (nextState==STATE_REGIONS) {
							worldId=cameraX;
							showStoryMap();
						} else {
							stopMusic();
							state=STATE_PREP_LEVEL;
							nextState=-1;
						}
					}
				}
	    		paint.setAlpha(fadeStep);

	    		drawY=(canvasHeight>>1)-64;

				switch(worldId) {
					case 1:
						// Region art is centred on a quarter of the screen width, leaving the
						// right half for the text box.
						drawX = (canvasWidth>>1>>1) - 56;
						dstRect.set(drawX, drawY, drawX + 113, drawY + 83);
						srcRect.set(0, 0, 113, 83);
						canvas.drawBitmap(backdrop, srcRect, dstRect, paint);
					break;

					case 2:
						drawX = (canvasWidth>>1>>1) - 57;
						dstRect.set(drawX, drawY, drawX + 115, drawY + 99);
						srcRect.set(113, 0, 228, 99);
						canvas.drawBitmap(backdrop, srcRect, dstRect, paint);
					break;

					case 3:
						drawX = (canvasWidth>>1>>1) - 47;
						dstRect.set(drawX, drawY, drawX+94, drawY+110);
						srcRect.set(0, 83, 94, 193);
						canvas.drawBitmap(backdrop, srcRect, dstRect, paint);
						spawnPickup(drawX + 30 + randomInt(26), drawY - 4, 7, randomInt(2));
					break;

					case 4:
						drawX = (canvasWidth>>1>>1) - 64;
						dstRect.set(drawX, drawY, drawX + 128, drawY + 88);
						srcRect.set(95, 100, 223, 188);
						canvas.drawBitmap(backdrop, srcRect, dstRect, paint);
					break;

					case 5:
						drawX = (canvasWidth>>1>>1) - 48;
						dstRect.set(drawX, drawY, drawX + 96, drawY + 60);
						srcRect.set(228, 0, 324, 90);
						canvas.drawBitmap(backdrop, srcRect, dstRect, paint);
					break;

					case 6:
						drawX = (canvasWidth>>1>>1) - 52;
						dstRect.set(drawX, drawY, drawX + 105, drawY + 104);
						srcRect.set(224, 97, 329, 201);
						canvas.drawBitmap(backdrop, srcRect, dstRect, paint);
					break;
				}

				spinAngle+=26;
				if (spinAngle>360) spinAngle-=360;
	    		
	    		if (worldId<=6) {
	    			// difficulty stars
		    		drawX = (canvasWidth>>1>>1)-91;
		    		drawY=(canvasHeight>>1)-128;
		    		dstRect.set(drawX, drawY, drawX+32, drawY+32);
		    		srcRect.set(0, 64, 32, 96);
		    		// Star n can be chosen only when n-1 stars are earned; the one about to be
		    		// earned spins once chosen, and unearned stars blink while blinkTimer is below
		    		// 4.
		    		if (nextState==STATE_PREP_LEVEL && worldStars[worldId-1]==0) {
		    			canvas.save();
		    			matrix.setRotate(spinAngle, drawX+16,drawY+16);
		    			canvas.concat(matrix);
		    		} 
		    		if (worldStars[worldId-1]>0 || blinkTimer<4) canvas.drawBitmap(sprites[11],  srcRect, dstRect, paint);
	    			if (nextState==STATE_PREP_LEVEL && worldStars[worldId-1]==0) {
	    				canvas.restore();
	    			}
		    		// Choosing a star sets the target stars and difficulty and starts the fade out
		    		// toward level setup.
		    		if (released && touchX>=drawX && touchY>=drawY && touchX<=drawX+32 && touchY <=drawY+32)  {
	    				released=false;
	    				playSound(sfxDrawCube);
	    				selectedStars=1;
	    				difficulty=1;
	    				fadeAlpha2=0;
						nextState=STATE_PREP_LEVEL;
		    		}
		    		
		    		drawX+=80;
		    		dstRect.set(drawX, drawY, drawX+32, drawY+32);
		    		if (worldStars[worldId-1]<=0)  {
		    			srcRect.set(0, 0, 32, 32);
		    			canvas.drawBitmap(sprites[11],  srcRect, dstRect, paint);
		    		} else {
		    			srcRect.set(0, 64, 32, 96);
		    			if (nextState==STATE_PREP_LEVEL && worldStars[worldId-1]==1) {
			    			canvas.save();
			    			matrix.setRotate(spinAngle, drawX+16,drawY+16);
			    			canvas.concat(matrix);
			    		} 
		    			if (worldStars[worldId-1]>1 || blinkTimer<4) canvas.drawBitmap(sprites[11],  srcRect, dstRect, paint);
		    			if (nextState==STATE_PREP_LEVEL && worldStars[worldId-1]==1) {
		    				canvas.restore();
		    			}	
			    		if (released && touchX>=drawX && touchY>=drawY && touchX<=drawX+32 && touchY <=drawY+32)  {
		    				released=false;
							playSound(sfxDrawCube);
		    				selectedStars=2;
		    				difficulty=2;
		    				fadeAlpha2=0;
		    				nextState=STATE_PREP_LEVEL;
			    		}
		    		}
		    		
		    		drawX+=80;
		    		dstRect.set(drawX, drawY, drawX+32, drawY+32);
		    		if (worldStars[worldId-1]<2)  {
		    			srcRect.set(0, 0, 32, 32);
		    			canvas.drawBitmap(sprites[11],  srcRect, dstRect, paint);
		    		} else {
		    			srcRect.set(0, 64, 32, 96);
		    			if (nextState==STATE_PREP_LEVEL && worldStars[worldId-1]==2) {
			    			canvas.save();
			    			matrix.setRotate(spinAngle, drawX+16,drawY+16);
			    			canvas.concat(matrix);
			    		} 
		    			if (worldStars[worldId-1]>2 || blinkTimer<4) canvas.drawBitmap(sprites[11],  srcRect, dstRect, paint);
		    			if (nextState==STATE_PREP_LEVEL && worldStars[worldId-1]==2) {
		    				canvas.restore();
		    			}
			    		if (released && touchX>=drawX && touchY>=drawY && touchX<=drawX+32 && touchY <=drawY+32)  {
		    				released=false;
							playSound(sfxDrawCube);
		    				selectedStars=3;
		    				difficulty=3;
		    				fadeAlpha2=0;
		    				nextState=STATE_PREP_LEVEL;
		    			}
		    		}
	    		}
	    		
	    		// previous region
	    		if (worldId>1) {
	    			drawX=48;
		    		drawY=canvasHeight-48;
		    		dstRect.set(drawX, drawY, drawX+32, drawY+32);
		    		srcRect.set(32, 0, 64, 32);
		    		canvas.drawBitmap(sprites[11],  srcRect, dstRect, paint);
		    		// The target region goes into cameraX after clearEntities, since clearEntities
		    		// sets it to 0.
		    		if (released && touchX>=drawX && touchY>=drawY && touchX<=drawX+48 && touchY <=drawY+48)  {
	    				released=false;
						playSound(sfxDrawCube);
	    				clearEntities();
	    				cameraX=worldId-1;
	    				fadeAlpha2=0;
	    				nextState=STATE_REGIONS;
	        		}
		    	}

	    		// next region
	    		if (worldId<=6 && worldStars[worldId-1]>2) {
	    			// The next arrow appears only when this region has 3 stars.
	    			if (canvasWidth>480) drawX=canvasWidth-64; else drawX=canvasWidth-38;
    				drawY=canvasHeight-48;
		    		dstRect.set(drawX, drawY, drawX+32, drawY+32);
		    		srcRect.set(32, 32, 64, 64);
		    		canvas.drawBitmap(sprites[11],  srcRect, dstRect, paint);
		    		if (released && touchX>=drawX && touchY>=drawY && touchX<=drawX+48 && touchY <=drawY+48)  {
	    				released=false;
						playSound(sfxDrawCube);
	    				clearEntities();
	    				cameraX=worldId+1;
	    				fadeAlpha2=0;
	    				nextState=STATE_REGIONS;
		    		}
	    		}
	
	    		paint.setARGB(fadeStep,80,46,6);
	    		paint.setTextSize(32.0F);
	    		// The region name is a string id counted on from region1, in worldId order.
	    		drawX=(canvasWidth>>1>>1)-(int)(paint.measureText(getResources().getString(R.string.region1+worldId-1))/2.0F);
				drawY=canvasHeight-96;
	    		canvas.drawText(getResources().getString(R.string.region1+worldId-1), drawX,drawY, paint) ;

	    		paint.setTextSize(14.0F);
	    		
	    		if (worldId<=6) {
	    			drawY=canvasHeight-54;		
	    			drawX=(canvasWidth>>1>>1)-(int)(paint.measureText(getResources().getString(R.string.starquota2))/2.0F);
	    			canvas.drawText(getResources().getString(R.string.starquota2), drawX,drawY, paint) ;

					drawX=(canvasWidth>>1>>1)-38;
	    			drawY=canvasHeight-48;
	    			dstRect.set(drawX, drawY, drawX+16, drawY+16);
	    			srcRect.set(0, 0, 16, 16);
	    			canvas.drawBitmap(sprites[8], srcRect, dstRect, paint);

	    			drawX+=16;
	    			dstRect.set(drawX, drawY, drawX+16, drawY+16);
	    			srcRect.set(160, 48, 176,64);
	    			canvas.drawBitmap(sprites[0], srcRect, dstRect, paint);

	    			// The quota is drawn as digits: worlds 4 to 6 (100 to 140) draw 1,
	    			// (worldId-4)*2 and 0, so world 5 reads 120; lower worlds draw worldId*2+2 and
	    			// 0, so world 3 reads 80.
	    			if (starQuota>99) {
		    			drawX+=16;
		    			dstRect.set(drawX, drawY, drawX+16, drawY+16);
		    			srcRect.set(16, 48, 32,64);
		    			canvas.drawBitmap(sprites[0], srcRect, dstRect, paint);

		    			drawX+=16;
		    			dstRect.set(drawX, drawY, drawX+16, drawY+16);
		    			srcRect.set((worldId-4)*2*16, 48, (worldId-4)*2*16+16,64);
		    			canvas.drawBitmap(sprites[0], srcRect, dstRect, paint);

		    			drawX+=16;
		    			dstRect.set(drawX, drawY, drawX+16, drawY+16);
		    			srcRect.set(0, 48, 16,64);
		    			canvas.drawBitmap(sprites[0], srcRect, dstRect, paint);
	    			} else {
	    				drawX+=16;
		    			dstRect.set(drawX, drawY, drawX+16, drawY+16);
		    			srcRect.set((worldId*2+2)*16, 48, (worldId*2+2)*16+16,64);
		    			canvas.drawBitmap(sprites[0], srcRect, dstRect, paint);

		    			drawX+=16;
		    			dstRect.set(drawX, drawY, drawX+16, drawY+16);
		    			srcRect.set(0, 48, 16,64);
		    			canvas.drawBitmap(sprites[0], srcRect, dstRect, paint);
	    			}
				}
				textRenderer.drawText(sprites[0], textBuffer, canvas, paint);
				// A tap on the text box shows the next page of the text.
				drawX=(canvasWidth>>1)+(canvasWidth>>1>>1)-85;
				if (released && touchX>=drawX && touchY>=24 && touchX<=drawX+170 && touchY<=298) {
					released=false;
					playSound(sfxDrawCube);
					TextRenderer.nextPage();
				}
				
				updatePickups();
				
				// Counts 8 down to 0 and repeats.
				if (blinkTimer>0) blinkTimer--; else blinkTimer=8;
				
				// Back fades out to the main menu.
				if (backPressed && !backHandled) {
					backHandled=true;
					fadeAlpha2=0;
					nextState=STATE_INTRO;
				}
				break;
			
			// Builds a level in one frame and switches to STATE_PLAYING: resets counters unless
			// resuming or entering the bonus room, loads bitmaps, places player and camera, fills
			// the first screen with ground, sets every spawn threshold and starts the world's
			// music and a fade in from black.
			case STATE_PREP_LEVEL:
				clearEntities();
				menuPressed=false;
				setFrameCount(99);

				bonusPending=false;
				// A fresh level decides whether a bonus room will appear: in story mode only in
				// world 1 at 2 stars, in free mode in world 1, and in both only while its bonus is
				// unfound.
				if (!resumeGame && !hardMode) {
					if (gameMode!=MODE_STORY) difficulty=1;

					levelCoins=0;
					deathTimer=0;

					if (gameMode==MODE_STORY) {
			    		if (worldId==1 && selectedStars==2 && !bonusFound[worldId-1]) {
			    			bonusPending=true;
			    		}
			    		// World 1 ends at 6000 and each later world 2600 further, so world 3 ends
			    		// at 11200.
			    		levelEndX=(worldId-1)*2600+6000;
						spawnedCoins=0;
					} else {
						if (worldId==1 && !bonusFound[worldId-1]) {
			    			bonusPending=true;
			    		}
			    		// Free levels keep extending, because updateLevel sets levelEndX to
			    		// cameraX+10000 every frame.
			    		levelEndX=cameraX+10000;
					}
				}

	    		loadWorldSprites();
	    	
		    	fadeBitmap=BitmapFactory.decodeResource(resources, R.drawable.fader);
		    	zoomScale=1.0f;
		    	groundY = canvasHeight-64;
		
		    	// A resumed level puts the player back where he entered the bonus room with the
		    	// camera 128 behind; a fresh one starts him 64 left of x 0.
		    	if (resumeGame) {
		    		player.reset(resumeX,groundY-16);
		    		cameraX=resumeX-128;
		    	} else {
		    		cameraX=0;
		    		player.reset(cameraX-64,groundY-16);
		    	}
		    	
		    	if (resumeGame) {
		    		player.stepCounter=savedStars;
		    	}
	
				if (!hardMode) {
					// Ground & obstacles
					spawnColumnX=cameraX-128;
					while(spawnColumnX<cameraX+canvasWidth) {
						spawnEnemy(spawnColumnX, groundY, 0, randomInt(3));
						spawnColumnX+=128;
	        		}
	
					// Ground height first changes after four screen widths.
					nextGroundChangeX=canvasWidth<<2;
	
					if (gameMode==MODE_STORY) {
						switch(worldId) {
							case 1:
								// Story worlds other than 1 keep the old nextEventX, which is read
								// only while a bonus room is pending.
								nextEventX=randomInt(3)*1000+1000;
							break;
	    				}
	    			} else {
	    				nextEventX=randomInt(4)*1000+4000;
	    			}
	
					// A resumed level places the kind 15 exit (level 1) at the spawn point.
					if (resumeGame) spawnObject(15,cameraX+8,groundY-64,4,1); 
	
					// Here dropInterval is the x of the next gap in the ground; see the end of the
					// spawn loop in updateLevel.
					dropInterval=(canvasWidth<<1) + randomInt(4)*128;
					nextDropX=cameraX+canvasWidth;
					nextObstacleX=cameraX+(canvasWidth<<2);
					nextHazardX=cameraX+(canvasWidth+(canvasWidth>>1));
					if (!resumeGame) nextBossX=cameraX+canvasWidth+256; else nextBossX=resumeX+canvasWidth+256;
					// Story mode never spawns boss waves.
					if (gameMode==MODE_STORY) nextBossX=-1;
	        	} else {
					// The bonus room builds no ground and no hazards; only the coin rain from
					// nextDropX runs, and the player gets velocityX 160.
					spawnColumnX=9999999;
					nextEventX=9999999;
					nextDropX=cameraX+canvasWidth;
					nextObstacleX=9999999;
					nextHazardX=9999999;
					nextBossX=-1;
					player.velocityX=160;
				}
	    	
				initClouds();
				speedUpTime=3000;

				// Worlds 2 to 4 have their own tracks; the rest use the first.
				if (music!=null) music.release();
				switch(worldId) {
					case 2:
						music=new MusicPlayer(getContext(), R.raw.tune2);
					break;
					case 3:
						music=new MusicPlayer(getContext(), R.raw.tune3);
					break;
					case 4:
						music=new MusicPlayer(getContext(), R.raw.tune4);
					break;
					default:
						music=new MusicPlayer(getContext(), R.raw.tune1);
					break;
				}
				startMusic();
				player.startTime=System.currentTimeMillis();
				// A fade in from black by 16 per frame.
				fadeAlpha2=255;
				fadeStep=-16;
				fadeWhite=false;
				nextState=-1;
				state=STATE_PLAYING;
				resumeGame=false;
			break;
    	
			case STATE_HELP:
				paint.setAlpha(255);
				menuPressed=false;

				canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
				dstRect.set(0, 0, canvasWidth, canvasHeight);
				if (canvasWidth>569) srcRect.set(0, 0,569,320); else srcRect.set(0, 0, canvasWidth, 320);
				canvas.drawBitmap(backdrop,  srcRect, dstRect, paint);
	    			
				// Three help pages, stepped by the arrows while worldId is between 1 and 3.
				if (worldId>1) {
    				drawX=48;
    				drawY=canvasHeight-48;
    				dstRect.set(drawX, drawY, drawX+32, drawY+32);
    				srcRect.set(32, 0, 64, 32);
    				canvas.drawBitmap(sprites[11],  srcRect, dstRect, paint);
    			
    				if (released && touchX>=drawX && touchY>=drawY && touchX<=drawX+48 && touchY <=drawY+48)  {
						released=false;
						playSound(sfxDrawCube);
						switch(--worldId) {
							case 1:
								backdrop=BitmapFactory.decodeResource(resources, R.drawable.help);
							break;
							case 2:
								backdrop=BitmapFactory.decodeResource(resources, R.drawable.help2);
							break;
							case 3:
								backdrop=BitmapFactory.decodeResource(resources, R.drawable.help3);
							break;
						}
    				}
    			}

    			if (worldId<3) {
    				if (canvasWidth>480) drawX=canvasWidth-64; else drawX=canvasWidth-38;
					drawY=canvasHeight-48;
					dstRect.set(drawX, drawY, drawX+32, drawY+32);
		    		srcRect.set(32, 32, 64, 64);
		    		canvas.drawBitmap(sprites[11],  srcRect, dstRect, paint);
			
	    			if (released && touchX>=drawX && touchY>=drawY && touchX<=drawX+48 && touchY <=drawY+48)  {
	    				released=false;
	    				playSound(sfxDrawCube);
	    				switch(++worldId) {
	    					case 1:
	    						backdrop=BitmapFactory.decodeResource(resources, R.drawable.help);
	    					break;
	    					case 2:
	    						backdrop=BitmapFactory.decodeResource(resources, R.drawable.help2);
	    					break;
	    					case 3:
	    						backdrop=BitmapFactory.decodeResource(resources, R.drawable.help3);
	    					break;
	    				}
	    			}
		    	}
				
				if (backPressed && !backHandled) {
					backHandled=true;
					playSound(sfxDrawCube);
					showMainMenu();
				}
			break;	
    	
			// Draws the frozen level (menuPressed stays set, so nothing moves) under a dark panel
			// with the two toggles, Play and Quit.
			case STATE_PAUSED:
				drawWorld();
				drawHud();
	
				drawY=panelY;
				paint.setARGB(180,0,0,0);
				canvas.clipRect( 0.0F, drawY, canvasWidth,drawY+41, Region.Op.REPLACE );		
				canvas.drawPaint(paint);
				canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
				
				if (panelY>canvasHeight-55) panelY+=((canvasHeight-55)-panelY)>>1;
				
				paint.setAlpha(255);
				paint.setARGB(255,255,255,255);
				paint.setTextSize(24.0F);
				
				titleX+=titleVelocity;
				if (titleVelocity<13) titleVelocity++;
				if (titleX>2) {
					titleX=2;
					titleVelocity=titleDamping;
					titleDamping=titleDamping>>1;
					if (titleDamping<-1) titleDamping=0;
				}

				// sound fx toggle
				drawX=titleX;
    			drawY=(canvasHeight>>1)-40;
    			dstRect.set(drawX, drawY, drawX+48, drawY+48);
    			if (saveData.sfxEnabled) srcRect.set(0, 0, 48, 48); else srcRect.set(48, 0, 96, 48);
    			canvas.drawBitmap(menuSheet, srcRect, dstRect, paint);

       	    	if (released && touchX>=drawX && touchY>=drawY && touchX<=drawX+48 && touchY<=drawY+48) {
					released=false;
    				saveData.sfxEnabled=!saveData.sfxEnabled;
    				saveData.save(getContext(), PROFILEID);
    				playSound(sfxDrawCube);	
    			}

       	    	// music toggle
       	    	drawY+=60;
       	    	dstRect.set(drawX, drawY, drawX+48, drawY+48);
    			if (saveData.musicEnabled) srcRect.set(144, 0, 192, 48); else srcRect.set(192, 0, 240, 48);
    			canvas.drawBitmap(menuSheet, srcRect, dstRect, paint);
       	    	
       	    	if (released && touchX>=drawX && touchY>=drawY && touchX<=drawX+48 && touchY<=drawY+48) {
					released=false;
    				saveData.musicEnabled=!saveData.musicEnabled;
    				saveData.save(getContext(), PROFILEID);
    				playSound(sfxDrawCube);	
    			}
				
				drawY=panelY+32;
				drawX=80;
				canvas.drawText(getResources().getString(R.string.menu_play), drawX, drawY,  paint) ;
				if (released && touchX>=drawX && touchX<drawX+80 && touchY>=drawY-48 ) {
					released=false;
					playSound(sfxDrawCube);
					// Play resumes timing and music only when going back to a running level.
					if (nextState==STATE_PLAYING) {
						player.startTime=System.currentTimeMillis();
						startMusic();
					}
					state=nextState;
					nextState=-1;
					menuPressed=false;
					break;
				}

				drawX+=80;
				canvas.drawText(getResources().getString(R.string.menu_quit), drawX, drawY,  paint) ;
				if (released && touchX>=drawX && touchX<drawX+100 && touchY>=drawY-48 ) {
					released=false;
					playSound(sfxDrawCube);
					// Quit goes through showMainMenu while state is still STATE_PAUSED, so
					// progress is reported.
					nextState=STATE_INTRO;
					showMainMenu();
					break;
				}

				paint.setAlpha(255);
			break;

			// The kind 12 credit lines move and draw over the logo art until Back.
			case STATE_CREDITS:
				drawLogoScreen();
				menuPressed=false;
				drawObjects();
				updatePickups();
				paint.setTextSize(20.0F);
				
				if (backPressed && !backHandled) {
					backHandled=true;
					playSound(sfxDrawCube);
					showMainMenu();
					menuSelection=MENU_MORE;
				}
    		break;
			
			case STATE_MINI_MAP: 
				drawLogoScreen();
				drawX=(canvasWidth>>1) - 160;
	    		drawY=52;
				dstRect.set(drawX, drawY, drawX+320, drawY+90);
    			srcRect.set(0, 0, 320, 90);
				canvas.drawBitmap(menuSheet, srcRect, dstRect, paint);

				// The mountain game opens after the first triple tap, the airship game once world
				// 3 has 3 stars saved.
				if (saveData.tripleTapCount<=0) { // locked
    			   dstRect.set(drawX+20, drawY+32, drawX+66, drawY+47);
    			   srcRect.set(176, 48, 222, 64);
    			   canvas.drawBitmap(sprites[0], srcRect, dstRect, paint);
				} else if (released && touchX>=drawX && touchY>=drawY && touchX<=drawX+320 && touchY<=drawY+90) {
					released=false;
    				playSound(sfxDrawCube);
    				gameMode=MODE_MINI_GAME;
        			startMiniGame();
	    		}
								
				drawX=(canvasWidth>>1) - 160;
				drawY+=100;
				dstRect.set(drawX, drawY, drawX+320, drawY+90);
    			srcRect.set(0, 90, 320, 180);
				canvas.drawBitmap(menuSheet, srcRect, dstRect, paint);

				if (saveData.savedWorlds[2]<3) { // locked
    			   dstRect.set(drawX+20, drawY+32, drawX+66, drawY+47);
    			   srcRect.set(176, 48, 222, 64);
    			   canvas.drawBitmap(sprites[0], srcRect, dstRect, paint);
				} else if (released && touchX>=drawX && touchY>=drawY && touchX<=drawX+320 && touchY<=drawY+90) {
					released=false;
    				playSound(sfxDrawCube);
    				gameMode=MODE_AIRSHIP;
        			startMiniGame();
	    		}
				
				if (backPressed && !backHandled) {
	    			backHandled=true;
	    			playSound(sfxDrawCube);
	    			showMainMenu();
	    			menuSelection=MENU_STORYMODE;
				}
			break;
	
			// Mountain game frame: world, large score and the best from miniBests[0]; after game
			// over a 48-frame banner with confetti, then the best is stored, handed to a new aw
			// through a() with an m, and the selection screen returns.
			case STATE_MOUNTAIN: {
				drawWorld();
				setDigits(score, scoreDigits);
			
				drawX=4;
				drawY=19;
				boolean started=false;
				for (int digit=0; digit<9; digit++) {
					if (scoreDigits[digit]!=0 || started || digit==8 ) {
						dstRect.set(drawX, drawY, drawX+32, drawY+33);
						srcRect.set(scoreDigits[digit]*32, 64, scoreDigits[digit]*32+32, 97);
						canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);
						drawX+=28;
						started=true;
					}
				}

				// best score
				setDigits(saveData.miniBests[0],scoreDigits);
				drawX=4;
				drawY+=32;
				dstRect.set(drawX, drawY, drawX+28, drawY+16);
				srcRect.set(224, 48, 252, 64);
				canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);
				drawX+=30;

				started=false;
				for (int digit=0; digit<9; digit++) {
					if (scoreDigits[digit]!=0 || started || digit==8 ) {
						dstRect.set(drawX, drawY, drawX+16, drawY+16);
						srcRect.set(scoreDigits[digit]*16, 48, scoreDigits[digit]*16+16, 64);
						canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);
						drawX+=14;
						started=true;
					}
				}
				
				if (gameOver) {
					if (gameOverTimer>0) {
						gameOverTimer--;
						canvas.drawBitmap(gameOverBitmap, (canvasWidth>>1)-71,(canvasHeight>>1)-45, paint);
						spawnPickup(randomInt(canvasWidth), randomInt(canvasHeight), 8, 0);	
					} else {
						if (score>saveData.miniBests[0]) saveData.miniBests[0]=score;
				    	new aw(saveData.miniBests[0]).a(new m("528184"));	
						showMiniGames();
					}
				}
				
				if (menuPressed) pauseLevel();
				updateFade();
			break;
			}
	
			case STATE_AIRSHIP: {
				// Drifting pickups as in world 3, every frame.
				spawnPickup(cameraX+randomInt(480), randomInt(canvasHeight-32), 7, randomInt(2));
				drawWorld();

				if (!gameOver) {
					// levelEndX counts frames here. Each slot where nextDropX falls behind it
					// drops a hazard if nextHazardX has passed, or else a kind 4 item: frame 17
					// brings an item and the next slot at 33 the first hazard.
					levelEndX++;
					while(nextDropX<levelEndX) {
						if (nextHazardX<levelEndX) {
							spawnObject(11, randomInt(canvasWidth-16), -16, 9, 100);
							nextHazardX+=(randomInt(8)+1)*16;
						} else {
							spawnObject(4, randomInt(canvasWidth-48)+16, -16, 11, 100);
						}
						nextDropX+=dropInterval;
					}
					// Every 200 frames the gap between drops shrinks by one frame, from 16 down to
					// 2.
					if (speedUpTime<levelEndX && dropInterval>2) {
						dropInterval--;
						speedUpTime+=200;
					}
				}
				
				setDigits(score, scoreDigits);
				drawX=4;
				drawY=19;
				boolean started=false;
				for (int digit=0; digit<9; digit++) {
					if (scoreDigits[digit]!=0 || started || digit==8 ) {
						dstRect.set(drawX, drawY, drawX+32, drawY+33);
						srcRect.set(scoreDigits[digit]*32, 64, scoreDigits[digit]*32+32, 97);
						canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);
						drawX+=28;
						started=true;
					}
				}

				// best score
				setDigits(saveData.miniBests[1],scoreDigits);
				drawX=4;
				drawY+=32;
				dstRect.set(drawX, drawY, drawX+28, drawY+16);
				srcRect.set(224, 48, 252, 64);
				canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);
				drawX+=30;

				started=false;
				for (int digit=0; digit<9; digit++) {
					if (scoreDigits[digit]!=0 || started || digit==8 ) {
						dstRect.set(drawX, drawY, drawX+16, drawY+16);
						srcRect.set(scoreDigits[digit]*16, 48, scoreDigits[digit]*16+16, 64);
						canvas.drawBitmap(sprites[0],  srcRect, dstRect, paint);
						drawX+=14;
						started=true;
					}
				}

				// draw spheres
				drawX=canvasWidth-108;
				drawY=4;
				for (int life=0; life<3; life++) {
					dstRect.set(drawX, drawY, drawX+32, drawY+32);
					// One filled sphere per hit counted in stepCounter.
					if (life<player.stepCounter) srcRect.set(0, 64, 32, 96);
					else srcRect.set(0, 0, 32, 32);
					canvas.drawBitmap(sprites[11],  srcRect, dstRect, paint);
					drawX+=36;
				}

				if (gameOver) {
					if (gameOverTimer>0) {
						gameOverTimer--;
						canvas.drawBitmap(gameOverBitmap, (canvasWidth>>1)-71,(canvasHeight>>1)-45, paint);
						spawnPickup(randomInt(canvasWidth), randomInt(canvasHeight), 8, 0);	
					} else {
						if (score>saveData.miniBests[1]) saveData.miniBests[1]=score;
				    	new aw(saveData.miniBests[1]).a(new m("528414"));	
						showMiniGames();
					}
				}
				
				updateFade();
				if (menuPressed) pauseLevel();
			break;
			}
		}
    }

	@Override
    public final void drawSplash() {
		// Draws the splash during the fade-in: the two halves of the logo, in separate bands,
		// slide toward the centre from opposite sides while getFadeAlpha sets the alpha.
		clipBand(0,canvas.getWidth(), canvas.getHeight());
   		paint.setAlpha(255);
    	canvas.drawRGB(255,255,255);
		paint.setAlpha(getFadeAlpha());

    	// Integer shifts stop the shrink at 3, since 3>>2 is 0, so the halves settle 3 pixels from
    	// centre.
    	splashOffset-=splashOffset>>2;

		clipBand((canvas.getHeight()>>1)-100,canvas.getWidth(), 155);
		canvas.drawBitmap(backdrop, (canvas.getWidth()>>1)-(splashOffset+126),(canvas.getHeight()>>1)-100, paint);
					
		clipBand((canvas.getHeight()>>1)+55,canvas.getWidth(), canvas.getHeight());
		canvas.drawBitmap(backdrop, (canvas.getWidth()>>1)-126+splashOffset ,(canvas.getHeight()>>1)-100, paint);
    }

	@Override
    public final void updateLevel() {
    	// Runs one frame of a level in order: input, physics, death and bonus checks, camera,
    	// ground generation ahead of the camera, bonus-room and level-end rules, drawing, the
    	// death banner and the fade. The pause menu opens here when menuPressed is set.
    	paint.setTypeface(font);
    
    	// Sound cooldowns count down here, so they advance only while a level runs.
    	if (starDropCooldown>0) starDropCooldown--;
    	if (laserCooldown>0) laserCooldown--;

    	if (menuPressed) pauseLevel();

    	drawX=player.x-cameraX;
    	drawY=player.y;
    	
    	// any touch left of the kid makes him jump
    	boolean touchJump=false;
    	// A released touch at or left of 56 pixels past the player's screen x, and no higher than
    	// 40 above his y, is a jump; pointers with x below -1 are ignored.
    	int pointer=pointerX.length;
		while(--pointer>=0) {
			if (pointerX[pointer]>=-1 && pointerX[pointer]<=drawX+56 && pointerY[pointer]>=drawY-40 && released) {
				touchJump=true;
			}
		}

    	// Every such touch spawns dust, but only a player on the ground jumps.
    	if (deathTimer==0 && touchJump) {
    		if (player.onGround) {
	    		player.onGround=false;
	    		player.velocityY=-128;
	    		playSound(sfxJump);
    		}
    		spawnPickup(drawX+cameraX, drawY, 0, randomInt(3));
    	}

    	player.update();

    	if (player.blinkVisible) spawnPickup(player.x-16, player.y, 4, randomInt(4));
    	// The step sound plays on the frame whose animFrame is 26, outside the bonus room.
    	if (player.onGround && player.animFrame==26 && !player.inBonusRoom) playSound(sfxStep);
    	if (worldId==3) spawnPickup(cameraX+randomInt(480), randomInt(canvasHeight-32), 7, randomInt(2));
    	
    	// Falling below the screen, or being left behind the camera past x 400, calls
    	// player.die().
    	if (player.y>canvasHeight) player.die();
    	if (player.x<cameraX && player.x>400) player.die();

    	// entered the bonus room
    	if (player.inBonusRoom && nextState==-1) {
    		// The fade to black ends in updateFade's STATE_PREP_LEVEL case, which sets hardMode
    		// because the player is in the bonus room.
    		resumeX=player.x;
    		nextState=STATE_PREP_LEVEL;
    		player.velocityX=0;
    		fadeAlpha2=0;
    		fadeStep=16;
    	}
    	
	    if (player.dead && deathTimer==0) {
    		// The banner runs 36 frames unless stars are spent on a respawn.
    		deathTimer=36;
    		playSound(sfxDie);
    		
    		// With three stars collected they are spent: the player is put above the screen, the
    		// banner is cancelled and the white fade ends in nextState 58, which builds a row of
    		// blocks to land on.
    		if (player.stepCounter>2) {
				player.stepCounter=0;
				player.reset(cameraX+128,-48);
				deathTimer=0;
				fadeAlpha2=0;
	    		fadeStep=48;
	    		fadeWhite=true;
	    		nextState=58;
			} else if (gameMode==MODE_FREE) {
				// Free-mode death adds the play time, keeps the best score per world and hands it
				// to aw.a with a different m per world, then does the same for starCount.
				player.endTime=System.currentTimeMillis();
	    		saveData.playTime+=((player.endTime-player.startTime)/1000L);
				
				if (score>saveData.personalBests[worldId-1]) saveData.personalBests[worldId-1]=score;

	    		aw bestScore = new aw(saveData.personalBests[worldId-1]);
	    		switch(worldId){
		    		case 1:
		    			bestScore.a(new m("524214"));	
		    		break;
		    		case 2:
		    			bestScore.a(new m("524224"));		    		
		    		break;
		    		case 3:
		    			bestScore.a(new m("524234"));		    		
		    		break;
		    		case 4:
		    			bestScore.a(new m("524244"));		    		
		    		break;
		    		case 5:
		    			bestScore.a(new m("524254"));		    		
		    		break;
		    		case 6:
		    			bestScore.a(new m("527434"));		    		
			    	break;
	    		}
				new aw(saveData.starCount).a(new m("524264"));	
			} else if (gameMode==MODE_STORY) {
	    		player.endTime=System.currentTimeMillis();
	    		saveData.playTime+=((player.endTime-player.startTime)/1000L);
				new aw(saveData.starCount).a(new m("524264"));	
			}
		}

    	// The camera follows 128 pixels behind the player and never goes left of 0.
    	cameraX=player.x-128;
    	if (cameraX<0) cameraX=0;

    	if (gameMode==MODE_FREE) {
        	levelEndX=cameraX+10000;
        }
    
		// Spawns one column per pass until the right screen edge is filled; a column holds an
		// obstacle pattern or plain ground and may also bring coins, the bonus entrance, a hazard
		// and a gap.
		while(spawnColumnX<cameraX+canvasWidth) {
			if (nextGroundChangeX<spawnColumnX) {
				// Ground steps down by (randomInt(2)+1)*32 while it is above the base height,
				// otherwise up.
				if (groundY<canvasHeight-64) groundY+=(randomInt(2)+1)<<5; else groundY-=(randomInt(2)+1)<<5;
				nextGroundChangeX+=randomInt(9)*128;
			}

			canSpawnGround=true;

			// Obstacles appear only before the last screen of the level; drawX holds the chosen
			// pattern, and each world allows a different set.
			if (cameraX<levelEndX-canvasWidth && nextObstacleX<spawnColumnX) {
				canSpawnGround=false;
				switch(worldId) {
					case 2:
						drawX=randomInt(3);
					break;

					case 3:
						drawX=randomInt(6);
						if (drawX>3) drawX=3;
					break;

					// In world 4 a roll above 8 picks pattern 4, rolls 4 to 8 become 3.
					case 4:
						drawX=randomInt(14);
						if (drawX>8) {
							drawX=4;
							break;
						}
						if (drawX>3) drawX=3;
					break;

					// In world 6 any roll above 2 picks pattern 5.
					case 6:
						drawX=randomInt(12);
						if (drawX>2) drawX=5;
					break;

					default:
						drawX=randomInt(2);
					break;
				}

				switch(drawX) {
					case 0: 
						spawnEnemy(spawnColumnX, groundY, 1, randomInt(3));
					break;

					// Pattern 1 uses two columns: the platform's tile and the space it travels
					// over.
					case 1:
						spawnEnemy(spawnColumnX, groundY, 4, 0);
	    				spawnColumnX+=128;
	    			break;

	    			case 2:
						spawnEnemy(spawnColumnX+32, groundY, 5, 0);	
					break;

					// Pattern 3 resets the ground to base height and lays three kind 2 tiles with
					// a kind 10 object over the second, 8 pixels higher outside world 4.
					case 3:
						groundY = canvasHeight-64;
						spawnEnemy(spawnColumnX, groundY, 2, 0);
						spawnColumnX+=128; 
	    				if (worldId==4) spawnObject(10,spawnColumnX+32,canvasHeight-120,15, 0); 
	    				else spawnObject(10,spawnColumnX+32,canvasHeight-128,15, 0); 
						spawnEnemy(spawnColumnX, groundY, 2, 0);
						spawnColumnX+=128;
						spawnEnemy(spawnColumnX, groundY, 2, 0);
	    			break;

					case 4:
						spawnEnemy(spawnColumnX, groundY, 2, 0);
						spawnObject(14, spawnColumnX+60, groundY, 12, 0);
						spawnObject(14, spawnColumnX+80, groundY, 12, 0);
						spawnColumnX+=128;
						spawnEnemy(spawnColumnX, groundY, 2, 0);
	    			break;

	    			// Pattern 5 drops a kind 13 object from y 64 and pushes nextHazardX further
	    			// away.
	    			case 5:
						groundY = canvasHeight-64;
						spawnEnemy(spawnColumnX, groundY, 2, 0);
						spawnObject(13,cameraX+canvasWidth,64, 9, 1);
						playSound(sfxRock);
						nextHazardX+=randomInt(4)*128+64;
					break;
	    		}

				// Story obstacles come every 1400 plus randomInt(6)*128 pixels; free-mode spacing
				// starts from 1024 and shrinks by 128 per levelsCleared.
				if (gameMode==MODE_STORY) nextObstacleX+=(randomInt(6)<<7)+1400; else nextObstacleX+=1024-levelsCleared*128+(randomInt(6)<<7);
	    	} else {
	    		// ground based encounters
	    		drawX=randomInt(100);
	    		// Rolls 31 to 59 lay a kind 2 tile, 11 to 27 a row of four hidden blocks filling
	    		// the column, and anything else plain ground with a random decoration.
	    		if (drawX>30 && drawX<60) spawnEnemy(spawnColumnX, groundY, 2, randomInt(3));
	    		else if (drawX>10 && drawX<28) {
	    			canSpawnGround=false;
	    			spawnEnemy(spawnColumnX, groundY, 3, 0);
	    			spawnEnemy(spawnColumnX+32, groundY, 3, 0);
	    			spawnEnemy(spawnColumnX+64, groundY, 3, 0);
	    			spawnEnemy(spawnColumnX+96, groundY, 3, 0);
	    		}
	    		else spawnEnemy(spawnColumnX, groundY, 0, randomInt(3));
	    	}

			// Once the column passes nextDropX a coin wave, or a boss wave when nextBossX has also
			// passed, spawns, and the next waits until one screen plus 256 past the camera.
			while(nextDropX<spawnColumnX) {
				if (nextBossX<spawnColumnX && nextBossX!=-1) {
					spawnWave(6);
					nextBossX+=((randomInt(4)+2)<<8)+4000;
				} else spawnWave(randomInt(6));
				nextDropX=cameraX+canvasWidth+256;
			}

			// The bonus entrance spawns once, when the column passes nextEventX.
			if (nextEventX<spawnColumnX && bonusPending) { // bonus room entrance
				spawnObject(15,spawnColumnX+32, groundY-64, 4,0);
				bonusPending=false;
			} 
			
			// Hazards stop 320 pixels before the level end; world 5 rolls over a wider range than
			// the others.
			if (nextHazardX<cameraX && cameraX<levelEndX-320)  {
				if (worldId==5) drawX=randomInt(22); else drawX=randomInt(15);

				// A tile at y 0 off the right edge carries a kind 16 beam reaching down to
				// groundY.
				if (drawX>15) {
					spawnEnemy(cameraX+canvasWidth,0, 0, 0);
					spawnObject(16,cameraX+canvasWidth+32,32, 14, groundY-80);
				} else if (drawX>10) {
					if (worldId==3) {
						drawY=24;
						// drawX is assigned inside the call: a floating tile at y 48 with three
						// kind 11 objects on it at 8, 34 and 66 pixels in.
						spawnEnemy(drawX=cameraX+canvasWidth,drawY+24, 6, -1);
						drawX+=8;
						spawnObject(11,drawX,drawY,9,0);
						drawX+=26;
						spawnObject(11,drawX,drawY,9,0);
						drawX+=32;
						spawnObject(11,drawX,drawY,9,0);
						nextHazardX+=randomInt(3)*128+16;
					} else if (worldId==4) {
						spawnObject(13,cameraX+canvasWidth,-48,9,0);
						playSound(sfxRock);
						nextHazardX+=randomInt(4)*128+64;
					} else if (worldId==5) {
						spawnObject(2,cameraX+canvasWidth,-48,9,0);
						nextHazardX+=randomInt(4)*128+64;
					} else if (worldId==6) {	
						spawnObject(19,spawnColumnX+60,canvasHeight+14,15,0);
						nextHazardX+=randomInt(4)*64+64;
					} else {
						spawnObject(2,cameraX+canvasWidth,-48,9,0);
						playSound(sfxRock);
						nextHazardX+=randomInt(4)*128+64;
					}	
	    		} else if (drawX>5 && canSpawnGround && cameraX>2000) {
		    		// Only on clear ground past x 2000; otherwise the roll falls through to the
		    		// ground hazard. When canSpawnGround is false no hazard spawns and nextHazardX
		    		// stays, so the next column tries again.
		    		spawnObject(5,cameraX+canvasWidth, 80,12,0);
		    		nextHazardX+=randomInt(4)*128+32;
				} else if (canSpawnGround) {
					// Ground hazards by world: kind 3 in worlds 1 and 5, kind 20 in world 6, kind
					// 8 in world 2, and in worlds 3 and 4 kind 3 or kind 8 by a second roll.
					if (worldId==1) {
	    				spawnObject(3,cameraX+canvasWidth+8, groundY-36, 10,0);
		            } else if (worldId!=2) {
		            	if (worldId==5) {
			            	spawnObject(3,cameraX+canvasWidth+8, groundY-36, 10,0);
			            } else if (worldId==6) {
			                spawnObject(20,cameraX+canvasWidth+8, groundY-48,15,0);
			            } else if ((drawX=randomInt(25))<12) {
			            	spawnObject(3,cameraX+canvasWidth+8, groundY-36, 10,0);
			            } else {
			            	spawnObject(8,cameraX+canvasWidth+8, groundY-32, 13,0);
			            }
		            } else {
		            	spawnObject(8,cameraX+canvasWidth+8, groundY-32, 13,0);
            		}
					// Story hazards are spaced wider than free-mode ones.
					if (gameMode==MODE_STORY) nextHazardX+=randomInt(4)*256+640;
    				else nextHazardX+=randomInt(4)*128+320; 
				}
			} 
	    
			// leave a gap in the ground now and then
			if (spawnColumnX>dropInterval && cameraX<levelEndX-320) {
	    		// A gap moves the column on by 176 plus randomInt(3)*16 instead of 128, leaving a
	    		// hole at least 48 wide; the next gap comes 128 plus a multiple of 128 further on.
	    		// No gaps are made in the last 320 pixels.
	    		spawnColumnX+=(randomInt(3)<<4)+176;
				dropInterval+=randomInt(6)*128+128;
			} else {
    			spawnColumnX+=128;
    		}
		}

    	// Cleared after generation; the landing test in drawWorld sets it again this frame, so the
    	// next frame's jump check sees this frame's contact.
    	player.onGround=false;
    	
    	if (hardMode) {
	    	// The bonus room ends at camera x 6000; walking off its right edge marks the world's
	    	// bonus found and resumes the main level through STATE_PREP_LEVEL.
	    	if (cameraX>6000) {
	    		cameraX=6000;
	    		// left the bonus room at its right side
	    		if (player.x>cameraX+canvasWidth && nextState==-1) {
	    			player.x=cameraX+canvasWidth;
	    			bonusFound[worldId-1]=true;
	    			resumeGame=true;
	    			nextState=STATE_PREP_LEVEL;
					fadeAlpha2=0;
					fadeStep=16;
	    		}
	    	}
	    	
	    	// Coins rain in, one every 24 pixels ahead of the screen.
	    	while(nextDropX<cameraX+canvasWidth) {
    			spawnWave(7);
    			nextDropX+=24;
    		}

	    	// floor of the bonus room
	    	if (player.y+13>248) {
	    		// The room's floor: feet below 248 put the player at y 236.
	    		if (player.velocityY>8) playSound(sfxDrop);
	    		player.onGround=true;
    			player.velocityY=0;
	    		player.y=236;
    			player.yFixed=player.y<<4;
	    	}
	    }
	    
    	if (player.x>levelEndX) {
    		player.pastEnd=true;
    	}

    	if (gameMode==MODE_STORY) {
    		// Past levelEndX the camera stops only once starQuota+8 stars have spawned; otherwise
    		// the end moves 512 further. World 1 needs 48.
    		if (cameraX>levelEndX) {
    			if (spawnedCoins>=starQuota+8) cameraX=levelEndX;
    			else levelEndX+=512;
    		}

    		// walked off the right side: level finished
    		if (deathTimer==0 && player.x>cameraX+canvasWidth) {
    			// The player is hidden and invincible while the level-end fade runs.
    			player.x=cameraX+canvasWidth;
	    		player.y=0;
	    		player.blinkVisible=false;
	    		player.invincible=true;	
    			if (nextState==-1) {
    				// Stars are awarded when the quota is met and they improve the stored count; 3
    				// stars in world 3 set the mini-game badge, matching the airship game's unlock
    				// rule, and any 3-star result sets the free-play badge.
    				if (levelCoins>=starQuota && worldStars[worldId-1]<selectedStars) {
    					if (worldId==3 && worldStars[worldId-1]<selectedStars && selectedStars==3) {
    						saveData.miniGameUnlocked=true;
    					}
    					worldStars[worldId-1]=selectedStars;
    					if (selectedStars==3) {
    						saveData.freePlayUnlocked=true;
    					}
    				}
    			
    				fadeAlpha2=0;
					fadeStep=16;

    				// All six worlds' stars and bonus flags are copied to the save before it is
    				// written.
    				int world=6;
					while(--world>=0) {
						saveData.savedWorlds[world]=worldStars[world];
						saveData.savedWorldBonus[world]=bonusFound[world];
					}
	    		
					player.endTime=System.currentTimeMillis();
		    		saveData.playTime+=((player.endTime-player.startTime)/1000L);
					new aw(saveData.starCount).a(new m("524264"));	
					saveData.savedScore=score;
					saveData.save(getContext(), PROFILEID);
	    			nextState=STATE_REGIONS;
	    		}
    		}
    	}
    	
    	drawWorld();
        // Clears the canvas matrix before the HUD.
        canvas.setMatrix(null); 
		drawHud();

    	// The banner counts down; at 2 it starts the fade to the region screen in story mode or
    	// the menu otherwise, and from then on the timer is held at 1, keeping the banner up until
    	// the fade dispatches.
    	if (deathTimer>0) {
    		deathTimer--;
			canvas.clipRect( 0.0F, 0.0F, canvasWidth, canvasHeight, Region.Op.REPLACE );		
			if (difficulty<3) paint.setARGB(255,0,0,0); else paint.setARGB(255,255,255,255);
			paint.setTextSize(48.0F);
			canvas.drawBitmap(gameOverBitmap, (canvasWidth>>1)-71,(canvasHeight>>1)-45, paint);
	
			if (deathTimer<3) {
				if (deathTimer==2) {
					if (gameMode==MODE_STORY) nextState=STATE_REGIONS;
					else nextState=STATE_INTRO;
					fadeAlpha2=0;
					fadeStep=16;
					fadeWhite=false;
				}
				deathTimer=1;
			}
		}
		// Last, so the overlay covers everything drawn this frame.
		updateFade();
    }
    
	@Override
    public final void onFadeComplete() {
    	// Allocates the pools (129 entries each), sprite slots, cloud and progress arrays, the
    	// player and the text renderer after the splash fade, plays the splash sound, which
    	// ignores the sound setting, and starts the logo screen.
    	font=Typeface.createFromAsset(getAssetManager(), "fonts/font.ttf");
    	sprites=new Bitmap[32];
    	assetLoader=new UsageLimiter();
    	sceneBitmap= BitmapFactory.decodeResource(resources, R.drawable.logo2);

    	pickups=new Pickup[129];
    	for (int i=pickups.length-1; i>=0; i--) pickups[i]=new Pickup();
    	pickupCount=0;

    	enemies=new Enemy[129];
    	for (int i=enemies.length-1; i>=0; i--) enemies[i]=new Enemy();
    	enemyCount=0;

    	objects=new Sprite[129];
    	for (int i=objects.length-1; i>=0; i--) objects[i]=new Sprite();
    	objectCount=0;

    	cloudX=new int[6];
    	cloudFrame=new int[6];
    	worldStars=new int[6];
    	bonusFound=new boolean[6];
    	scratchInts=new int[18];
    	player=new JumpPhysics();
    	setFrameCount(0);
    	scoreDigits=new int[9];
    	distanceDigits=new int[9];
    	textRenderer=new TextRenderer();
    	// The text layout x matches the tap area tested on the region screen.
    	TextRenderer.setLayout((canvasWidth>>1)+(canvasWidth>>1>>1)-85);
    	textBuffer=new StringBuffer();
    	playSound(sfxSplash);
    	state=STATE_LOGO;
    }
    
    public final void requestPause() {
    	// Only sets a flag; the running state sees it on its next frame and opens the pause menu.
    	menuPressed=true;
    }
}
