package com.syvebex.engine;

public final class JumpPhysics {
	
	private static final int MAX_SPEED = 192;
	private static final int GRAVITY = 8;
	private static final int ACCEL_Y = 8;
	private static final int JUMP_DELAY = 16;
	private static final int JUMP_ACCEL_Y = 8;

	// fixed point math
	private int yFixed;
	int x;
	int xFixed;
	
	int animFrame;
	int
		animTick;
	private int
		animStep;
	
	int
		y,
		verticalSpeed,
		gravity;

	boolean
		visible,
		airborne,
		dying,
		stunned,
		buttonLeft,
		buttonRight,
		buttonUp,
		buttonDown;


	boolean
		finished,
		blinkVisible;
	int
		blinkTimer,
		stepCounter;
	
	// Jump sprite stuff.
	private int
		jumpPhase,
		jumpDelay;

	long
		startTime,
		endTime;
	
	// If already jumping, don't re-apply vertical boost.
	public final void jump() {
		if (!airborne && !stunned && !finished) {
			jumpPhase = 0;
			jumpDelay = JUMP_DELAY;

			// Initial velocity to shoot jumper upwards.
			verticalSpeed = -128;
			airborne = true;
		}
	}
	
	/*
	 * Reset the physics state at the given position.
	 */
	public final void reset(int startY, int startX) {
		y = startY;
		x = startX;
		yFixed = y << 4;
		xFixed = x << 4;
		animFrame = 0;
		animStep = 1;
		animTick = 0;
		verticalSpeed = 0;

		gravity = 80;

		visible = true;
		airborne = false;
		dying = false;
		stunned = false;
		
		blinkTimer = 0;
		blinkVisible = true;
		stepCounter = 0;
		finished = false;
	}

	public final void update() {
		buttonLeft = false;
		buttonRight = false;
		buttonUp = false;
		buttonDown = false;

		if (blinkTimer > 0) { blinkTimer--; } else { stunned = false; }
		if ((blinkTimer % 8) > 4) {
			blinkVisible = false;
		} else {
			blinkVisible = true;
		}
		


		if (airborne && !finished) {
			switch (jumpPhase) {
			case 0: {
				if (verticalSpeed < 0) { verticalSpeed += JUMP_ACCEL_Y; }

				// Count down the delay before switching to phase 1.
				if (jumpDelay > 0) {
					jumpDelay--;
				} else {
					jumpPhase = 1;
				}
			} break;

			case 1: {
				if (verticalSpeed < MAX_SPEED) { verticalSpeed += GRAVITY; }
			} break;
			}
			xFixed += verticalSpeed;
			x = xFixed >> 4;

		} else {
			animFrame += 13;
			
			if (animFrame > 52)
				animFrame = 13;
			
			yFixed += gravity;
			y = yFixed >> 4;
			xFixed += verticalSpeed;
			x = xFixed >> 4;
			
			if (verticalSpeed < MAX_SPEED && y >= 0)
				verticalSpeed += ACCEL_Y;
		}
	}
}
