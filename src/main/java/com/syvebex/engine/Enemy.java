package com.syvebex.engine;

import android.graphics.Rect;

/**
 * One ground tile in the enemy pool; myCanvas.spawnEnemy sets it up by kind and drawWorld moves
 * and draws it. sourceRect is its source rectangle in sprites[4] and frameRect that of its
 * decoration in sprites[7]. A new tile is a free pool slot.
 */
public final class Enemy {
	boolean free = true;
	boolean hit;
	boolean damaging;
	int kind;
	int variant;
	int state;
	int timer;
	int x, y;
	int startX, startY;
	int homeX, homeY;
	int speedX, speedY;
	int width, height;
	int srcX, srcY;
	int drawX, drawY;
	int frameX, frameY, frameWidth, frameHeight;
	final Rect sourceRect = new Rect();
	final Rect frameRect = new Rect();
}
