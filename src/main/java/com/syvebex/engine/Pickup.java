package com.syvebex.engine;

/**
 * One effect or text in the pickup pool; myCanvas.spawnPickup sets it up by kind and
 * updatePickups moves, animates and draws it. A new pickup is a free pool slot.
 */
public final class Pickup {
	boolean inactive = true;
	boolean hidden;
	boolean finished;
	int kind;
	int value;
	int spriteIndex;
	int x, y;
	int width, height;
	int velocityX, velocityY;
	int animPos, animBase, animStep;
	int animInterval, animCountdown;
	int lifetime;
	int alpha;
	int angle;
}
