/*
 * Steps one character's motion per frame in fixed point with four fractional bits: reset places it
 * and sets its forward speed, update runs once per tick, and die switches update from running to a
 * death arc. The int fields x and y are the fixed values shifted right by 4, so xFixed and yFixed
 * hold the real position. While alive, update moves both axes and adds downward acceleration; once
 * dead and not past the end, only y moves, first rising and then falling. update clears the four
 * button flags each time it runs.
 */
package com.syvebex.engine;

public final class JumpPhysics {
	
	private static final int MAX_SPEED = 192;
	private static final int GRAVITY = 8;
	private static final int ACCEL_Y = 8;
	private static final int JUMP_DELAY = 16;
	private static final int JUMP_ACCEL_Y = 8;

	// fixed point math
	private int xFixed;
	int y;
	int yFixed;
	
	int animFrame;
	int
		animTick;
	private int
		animStep;
	
	int
		x,
		velocityY,
		velocityX;

	boolean
		onGround,
		dead,
		inBonusRoom,
		invincible,
		buttonLeft,
		buttonRight,
		buttonUp,
		buttonDown;


	boolean
		pastEnd,
		blinkVisible;
	int
		invincibleTimer,
		stepCounter;
	
	// Jump sprite stuff.
	private int
		jumpPhase,
		jumpDelay;

	long
		startTime,
		endTime;
	
	// The death pop: it does nothing once dead, while invincible or past the level end.
	public final void die() {
		if (!dead && !invincible && !pastEnd) {
			jumpPhase = 0;
			jumpDelay = JUMP_DELAY;

			// Initial velocity to shoot jumper upwards.
			velocityY = -128;
			dead = true;
		}
	}
	
	/*
	 * Reset the physics state at the given position.
	 */
	public final void reset(int startX, int startY) {
		x = startX;
		y = startY;
		// Four fractional bits: startX 10 becomes xFixed 160, and a velocityX of 80 then moves x
		// by 5 pixels per update.
		xFixed = x << 4;
		yFixed = y << 4;
		animFrame = 0;
		animStep = 1;
		animTick = 0;
		velocityY = 0;

		velocityX = 80;

		onGround = true;
		dead = false;
		inBonusRoom = false;
		invincible = false;
		
		invincibleTimer = 0;
		blinkVisible = true;
		stepCounter = 0;
		pastEnd = false;
	}

	public final void update() {
		buttonLeft = false;
		buttonRight = false;
		buttonUp = false;
		buttonDown = false;

		// When the timer reaches zero on this tick, invincibility still holds and ends only on the
		// next update.
		if (invincibleTimer > 0) { invincibleTimer--; } else { invincible = false; }
		// The sprite hides when the timer mod 8 is 5, 6 or 7, so it is hidden three of every eight
		// ticks while the timer runs; at 0 it is visible.
		if ((invincibleTimer % 8) > 4) {
			blinkVisible = false;
		} else {
			blinkVisible = true;
		}
		


		if (dead && !pastEnd) {
			switch (jumpPhase) {
			case 0: {
				// Starting from -128 and adding 8 per tick, the upward speed reaches 0 after 16
				// ticks, the same 16 ticks the delay counts before phase 1 begins.
				if (velocityY < 0) { velocityY += JUMP_ACCEL_Y; }

				// Count down the delay before switching to phase 1.
				if (jumpDelay > 0) {
					jumpDelay--;
				} else {
					jumpPhase = 1;
				}
			} break;

			case 1: {
				// Falling speed grows by 8 per tick from 0 and stops at 192.
				if (velocityY < MAX_SPEED) { velocityY += GRAVITY; }
			} break;
			}
			yFixed += velocityY;
			y = yFixed >> 4;

		} else {
			// animFrame cycles 13, 26, 39, 52 and back to 13; reset sets it to 0, so the first
			// update gives 13.
			animFrame += 13;
			
			if (animFrame > 52)
				animFrame = 13;
			
			xFixed += velocityX;
			x = xFixed >> 4;
			yFixed += velocityY;
			y = yFixed >> 4;
			
			// Downward acceleration applies only while x is not negative, so a character placed
			// left of zero keeps its vertical speed until it crosses.
			if (velocityY < MAX_SPEED && x >= 0)
				velocityY += ACCEL_Y;
		}
	}
}
