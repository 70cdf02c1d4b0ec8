/*
 * Holds one pooled game object whose update method advances it by one frame, first by kind and
 * then by a per-kind state number. Each call first works out whether the player's box touches the
 * sprite and whether any shot falls inside a margin around it. It then runs that kind's logic,
 * which moves the sprite, counts down timers, kills the player, calls spawn methods on myCanvas
 * and sets removeFlag. Several fields mean different things to different kinds, so read a field's
 * role from the kind that uses it. resetFlag is treated as ground contact during the call and
 * cleared at its end, so it must be set again before each call.
 */
package com.syvebex.engine;

public final class Sprite {
   /**
    * Per-kind state number. Values 997, 998 and 999 match no case in any state switch, so setting
    * one stops that kind's state logic; they are often set together with removeFlag.
    */
   int state;
   /**
    * Animation offset set by the kind logic, for example 0, 32 and 64 for a walking kind 3, or 0
    * and 72 for kind 13.
    */
   int frame;
   /**
    * General countdown that most kinds run down to zero before acting; kind 3 states 3 and 11 use
    * it as a hit count instead.
    */
   int counter;
   int height;
   int width;
   /**
    * A resetFlag frame snaps y so the bottom edge rests on groundY, that is y = groundY - height;
    * kinds 3 and 17 sink 1 pixel lower and kind 13 sits 8 higher.
    */
   int groundY;
   /**
    * x and y are the top-left corner in world space; shot x values are shifted by scrollOffset
    * before they are compared with them.
    */
   int x;
   int y;
   int spriteIndex;
   /**
    * Kind-specific setting: gravity cap and lifetime mode for kind 2, remaining segment count for
    * kind 8, and the random y spread of kind 16's spawns.
    */
   int level;
   int velocityX;
   int velocityY;
   /**
    * Fill amount for kinds 4 and 15, which grows by height per qualifying hit up to 64 or 128; for
    * kind 18 it is an extension moved in steps of 24 between 0 and 72.
    */
   int progress;
   /**
    * Reused per kind: a floor y for kinds 4, 8 and 17, the top turning point for kind 10, and the
    * countdown for kind 5's vertical sway.
    */
   int limitY;
   /**
    * Not read or written by update.
    */
   boolean free;
   /**
    * Only ever set to true here, by kinds 19 and 20.
    */
   boolean landedFlag;
   /**
    * Countdown for kind 5's horizontal sway; for kind 10 it is the lower turning point, raised by
    * 2 on each bounce.
    */
   int wobbleTimer;
   int frameStep;
   /**
    * Rebound speed for kinds 1 and 4, vertical sway step for kind 5, and tilt for kind 12.
    */
   int bounceVelocity;
   int delayTimer;
   boolean removeFlag;
   /**
    * Direction, +1 or -1, of the sway for kinds 5 and 12.
    */
   int swayStep;
   int kind;
   /**
    * Widens the shot margin from 8 to 48 pixels; kinds 3 and 17 clear it when they are shot.
    */
   boolean turnFlag;
   boolean hitFlag;
   /**
    * Only ever set to true here, when a shot scores in kinds 3 and 19.
    */
   boolean shotFired;
   /**
    * Rotation in degrees; spinning kinds keep it within 0 to 359 by adding or subtracting 360
    * after each step.
    */
   int angle;
   /**
    * Read by every kind as contact with the ground at groundY.
    */
   boolean resetFlag;

   /**
    * New sprites start free (an unused pool slot); every other field starts at zero or false.
    */
   public Sprite() {
      this.free = true;
   }

   /**
    * Advances one frame. hitX and hitY come from the caller and are replaced by the matched shot's
    * position if there is one; kinds 3, 8 and 11 test against them. scrollOffset shifts shot x
    * into sprite space. The player box compares player.x with this sprite's x span (24 wide) and
    * player.y with its y span (33 tall).
    */
   public final void update(int hitX, int hitY, int[] shotXs, int[] shotYs, int scrollOffset, JumpPhysics player) {
      // These centre values are used only by kind 8's hit area.
      int centerX = this.x + (this.width >> 1);
      int centerY = this.y + (this.height >> 1);
      boolean playerHit = false;
      // player's bounding box overlaps this sprite
      if(!player.dead && player.x < this.x + this.width && player.x + 24 > this.x && player.y - 20 < this.y + this.height && player.y + 13 > this.y) {
         playerHit = true;
      }

      // any shot inside this sprite's hit area; the last match found is the lowest index
      boolean shotHit = false;
      int index;
      if(this.turnFlag || this.kind == 4) {
         for(index = shotXs.length; --index >= 0; ) {
            // Worked example: with x = 100 and width = 32, the 48-pixel margin accepts a shifted
            // shot x from 52 to 180 and the 8-pixel margin below accepts 92 to 140; the y upper
            // bound is exclusive in both.
            if(shotXs[index] + scrollOffset >= this.x - 48 && shotXs[index] + scrollOffset <= this.x + this.width + 48 && shotYs[index] >= this.y - 48 && shotYs[index] < this.y + this.height + 48) {
               shotHit = true;
               // If no shot matches, hitX and hitY keep the caller's values, and kinds 8 and 11
               // test those values directly even when shotHit is false.
               hitX = shotXs[index] + scrollOffset;
               hitY = shotYs[index];
            }
         }
      } else {
         for(index = shotXs.length; --index >= 0; ) {
            if(shotXs[index] + scrollOffset >= this.x - 8 && shotXs[index] + scrollOffset <= this.x + this.width + 8 && shotYs[index] >= this.y - 8 && shotYs[index] < this.y + this.height + 8) {
               shotHit = true;
               hitX = shotXs[index] + scrollOffset;
               hitY = shotYs[index];
            }
         }
      }

      switch(this.kind) {
      case 1:
         // A player touch sets removeFlag at once, but the rest of this frame's logic still runs.
         if(playerHit) {
            this.removeFlag = true;
            myCanvas.spawnPickup(this.x, this.y - 12, 8, 0);
         }

         this.angle += 8;
         if(this.angle > 359) {
            this.angle -= 360;
         }

         // State 0 waits; ground contact moves it into the bouncing state 2 with bounceVelocity
         // -8.
         switch(this.state) {
         case 0:
            if(shotHit) {
               this.state = 1;
               this.velocityY = -2;
               this.bounceVelocity = -8;
            }

            if(this.resetFlag) {
               this.state = 2;
               this.velocityY = -2;
               this.bounceVelocity = -8;
            }
            break;
         case 2:
            if(this.resetFlag) {
               this.y = this.groundY - this.height;
               // Each landing raises bounceVelocity by one before launching with it, so the
               // rebounds go -7, -6 and so on until they reach 0 and it rests on groundY.
               if(this.bounceVelocity < 0) {
                  ++this.bounceVelocity;
               }

               this.velocityY = this.bounceVelocity;
            } else {
               // In the air, gravity adds 1 per frame up to a fall speed of 8.
               if(this.velocityY < 8) {
                  ++this.velocityY;
               }

               this.y += this.velocityY;
            }
         }
         break;
      case 2:
         this.x += this.velocityX;
         this.y += this.velocityY;
         // Level 0 falls with a speed cap of 12 and level 1 with a cap of 6; higher levels keep
         // velocityY unchanged.
         if(this.level == 0 && this.velocityY < 12) {
            ++this.velocityY;
         } else if(this.level == 1 && this.velocityY < 6) {
            ++this.velocityY;
         }

         if(this.resetFlag) {
            this.y = this.groundY - this.height;
            this.velocityY = -12;
         }

         if(this.counter > 0) {
            --this.counter;
         }

         // Levels above 0 are timed and removed when counter reaches 0, which happens at once if
         // counter starts at 0. Level 0 ends instead on a shot (998) or a player touch (999); the
         // touch is checked last, so it wins when both happen.
         if(this.level > 0 && this.counter == 0) {
            this.removeFlag = true;
         } else if(this.level == 0) {
            if(shotHit) {
               this.state = 998;
               this.removeFlag = true;
            }

            if(playerHit) {
               this.state = 999;
               this.removeFlag = true;
            }
         }

         if(this.level == 0) {
            this.angle -= 16;
            if(this.angle < 0) {
               this.angle += 360;
            }
         }
         break;
      case 3:
         switch(this.state) {
         case 0:
            // Wakes once player.x passes x - 148.
            if(player.x > this.x - 148) {
               this.state = 1;
               this.frame = 20;
            }

            // The shot test comes after the wake test, so a shot in the same frame wins. A hitX
            // left of x + 10 knocks the sprite left, otherwise right.
            if(shotHit) {
               this.state = 2;
               this.velocityY = -12;
               if(hitX < this.x + 10) {
                  this.velocityX = -4;
               } else {
                  this.velocityX = 4;
               }

               myCanvas.spawnPickup(this.x, this.y, 5, 1);
            }
            break;
         case 1:
            // The frame advances once every three frames, because delayTimer counts 2, 1, 0 and is
            // then reset. With frameStep 32 the frame runs 0, 32, 64, 32, 0, reversing at 64 and
            // at 0.
            if(this.delayTimer > 0) {
               --this.delayTimer;
            } else {
               this.delayTimer = 2;
               this.frame += this.frameStep;
               if(this.frame == 64 || this.frame == 0) {
                  this.frameStep = -this.frameStep;
               }
            }

            // On the ground it sits one pixel into groundY with no vertical speed. In the air it
            // falls with a cap of 12, and the walk animation restarts at frame 0 with step 32.
            if(this.resetFlag) {
               this.y = this.groundY - this.height + 1;
               this.velocityY = 0;
            } else {
               this.y += this.velocityY;
               if(this.velocityY < 12) {
                  ++this.velocityY;
               }

               this.frame = 0;
               this.frameStep = 32;
            }

            // Walks left 4 pixels every frame, on the ground or not.
            this.x -= 4;
            if(shotHit) {
               this.state = 2;
               // counter starts at 1 here and counts further hits in state 3, which allows
               // rebounds only while counter < 3.
               this.counter = 1;
               this.velocityY = -12;
               this.turnFlag = false;
               if(hitX < this.x + 10) {
                  this.velocityX = -6;
               } else {
                  this.velocityX = 6;
               }

               myCanvas.spawnPickup(this.x, this.y, 5, 1);
            }

            if(playerHit && this.level == 0) {
               // A touch counts as a stomp only when player.y + 8 is above y + 4 and
               // player.onGround is false. Any other touch removes the sprite as 999.
               if(player.y + 8 < this.y + 4 && !player.onGround) {
                  this.state = 997;
                  this.frame = 96;
                  this.turnFlag = false;
               } else {
                  this.state = 999;
                  this.removeFlag = true;
               }
            }

            this.resetFlag = false;
            break;
         case 3:
            if(this.delayTimer > 0) {
               --this.delayTimer;
            } else {
               this.frame = 160;
               this.delayTimer = 2;
            }

            // While tumbling, gravity adds up to a speed of 13 per frame and velocityX eases by 1
            // per frame toward the range -2 to 2.
            if(this.velocityY < 13) {
               ++this.velocityY;
            }

            if(this.velocityX < -2) {
               ++this.velocityX;
            } else if(this.velocityX > 2) {
               --this.velocityX;
            }

            this.x += this.velocityX;
            this.y += this.velocityY;
            // Only a falling sprite can be knocked up again.
            if(shotHit && this.velocityY > 0 && this.counter < 3) {
               this.velocityY = -8;
               if(hitX < this.x + 10) {
                  this.velocityX = -6;
               } else {
                  this.velocityX = 6;
               }

               myCanvas.spawnPickup(this.x, this.y, 5, 1);
               this.state = 2;
               ++this.counter;
            }
            break;
         case 10:
            // State 10 ignores shots until counter reaches 0.
            if(this.counter > 0) {
               --this.counter;
            } else if(shotHit) {
               this.state = 11;
               this.counter = 1;
               this.delayTimer = 0;
               this.velocityY = -12;
               if(hitX < this.x + 16) {
                  this.velocityX = -myCanvas.randomInt(4);
               } else {
                  this.velocityX = myCanvas.randomInt(4);
               }

               myCanvas.spawnPickup(this.x, this.y, 5, 1);
               ++myCanvas.score;
               this.shotFired = true;
            }
            break;
         case 11:
            boolean directHit = false;

            for(index = shotXs.length; --index >= 0; ) {
               // Unlike the shared test, this one also requires the unshifted shot coordinates to
               // be non-negative.
               if(shotXs[index] + scrollOffset >= this.x - 8 && shotXs[index] + scrollOffset <= this.x + this.width + 8 && shotYs[index] >= this.y - 8 && shotYs[index] < this.y + this.height + 8 && shotXs[index] >= 0 && shotYs[index] >= 0) {
                  directHit = true;
               }
            }

            if(this.delayTimer > 0) {
               --this.delayTimer;
            } else {
               this.frame = 160;
               this.delayTimer = 2;
            }

            if(this.velocityY < 13) {
               ++this.velocityY;
            }

            if(this.velocityX < -2) {
               ++this.velocityX;
            } else if(this.velocityX > 2) {
               --this.velocityX;
            }

            this.x += this.velocityX;
            this.y += this.velocityY;
            // y is clamped at 0, so the sprite never rises above the top edge.
            if(this.y < 0) {
               this.y = 0;
               this.velocityY = 0;
            }

            myCanvas.spawnPickup(this.x + 8, this.y + 16, 4, myCanvas.randomInt(4));
            // Bounces off the visible span from cameraX to cameraX + canvasWidth. velocityX is
            // reflected only when it points outward, so the sprite cannot stick at an edge.
            if(this.x < myCanvas.cameraX && this.velocityX < 0) {
               this.x = myCanvas.cameraX;
               this.velocityX = -this.velocityX;
            } else if(this.x + this.width > myCanvas.cameraX + myCanvas.canvasWidth && this.velocityX > 0) {
               this.x = myCanvas.cameraX + myCanvas.canvasWidth - this.width;
               this.velocityX = -this.velocityX;
            }

            // Spins 16 degrees per frame in the direction of travel.
            if(this.velocityX > 0) {
               this.angle += 16;
               if(this.angle > 359) {
                  this.angle -= 360;
               }
            } else if(this.velocityX < 0) {
               this.angle -= 16;
               if(this.angle < 0) {
                  this.angle += 360;
               }
            }

            // Only a falling sprite can be juggled again; each hit adds to counter and to score.
            if(directHit && this.velocityY > 0) {
               this.velocityY = -(myCanvas.randomInt(20) + 10);
               this.velocityX += myCanvas.randomInt(32) - 16;
               ++this.counter;
               myCanvas.spawnPickup(this.x, this.y, 5, 1);
               ++myCanvas.score;
               this.shotFired = true;
            }

            // Landing, or dropping to within 64 pixels of the screen bottom, ends the mini game.
            if(this.resetFlag || this.y > myCanvas.canvasHeight - 64) {
               this.y = this.groundY - this.height;
               this.velocityY = 0;
               this.state = 12;
               myCanvas.gameOver = true;
               this.removeFlag = true;
            }
         }
         break;
      // Kind 4 always uses the 48-pixel shot margin.
      case 4:
         switch(this.state) {
         case 0:
            // Each shot adds height to progress. With height 16, the fifth hit makes 80, which
            // passes 64 and starts the bounce; progress is then clamped to 64.
            if(shotHit) {
               myCanvas.spawnPickup(this.x, this.y, 0, myCanvas.randomInt(3));
               this.progress += this.height;
               if(this.progress > 64) {
                  this.state = 1;
                  this.velocityY = -4;
                  this.bounceVelocity = -8;
                  this.progress = 64;
                  this.delayTimer = 10;
               }
            }
            break;
         case 1:
            this.angle -= 24;
            if(this.angle < 0) {
               this.angle += 360;
            }

            // Same decaying bounce as kind 1, but with a fall cap of 12 while airborne and a spin
            // of 24 degrees per frame.
            if(this.resetFlag) {
               this.y = this.groundY - this.height;
               if(this.bounceVelocity < 0) {
                  ++this.bounceVelocity;
               }

               this.velocityY = this.bounceVelocity;
            } else {
               if(this.velocityY < 12) {
                  ++this.velocityY;
               }

               this.y += this.velocityY;
            }

            if(playerHit) {
               myCanvas.spawnPickup(this.x, this.y, 5, 1);
               this.removeFlag = true;
            }
            break;
         case 2:
            // Falls at most 4 pixels per frame and is removed once it passes limitY.
            this.y += this.velocityY;
            if(this.velocityY < 4) {
               ++this.velocityY;
            }

            if(this.y > this.limitY) {
               this.y = this.limitY;
               myCanvas.spawnPickup(this.x, this.y, 5, 1);
               this.removeFlag = true;
            }
            break;
         case 10:
            boolean directHit = false;

            for(index = shotXs.length; --index >= 0; ) {
               // This hit test has no margin: the shot must lie inside the sprite itself.
               if(shotXs[index] + scrollOffset >= this.x && shotXs[index] + scrollOffset <= this.x + this.width && shotYs[index] >= this.y && shotYs[index] < this.y + this.height) {
                  directHit = true;
               }
            }

            this.angle -= 24;
            if(this.angle < 0) {
               this.angle += 360;
            }

            // Hits stop counting once the mini game is over.
            if(directHit && !myCanvas.gameOver) {
               this.state = 11;
               this.removeFlag = true;
            }

            // Past canvasHeight - 16 the sprite is parked off screen at (-width, -height) and
            // removed, whether it was hit or not.
            if(this.y > myCanvas.canvasHeight - 16) {
               this.x = -this.width;
               this.y = -this.height;
               this.state = 10;
               this.removeFlag = true;
            } else {
               if(this.velocityY < 8) {
                  ++this.velocityY;
               }

               this.y += this.velocityY;
            }
         }
         break;
      case 5:
         // States step from 0 to 1 to 2 on 8-frame counters, changing frame at each step; state 3
         // returns to state 0 after its counter and sets a 24-frame wait.
         switch(this.state) {
         case 0:
            if(this.counter > 0) {
               --this.counter;
            } else {
               this.state = 1;
               this.counter = 8;
               this.frame = 32;
            }
            break;
         case 1:
            if(this.counter > 0) {
               --this.counter;
            } else {
               this.state = 2;
               this.counter = 8;
               this.frame = 64;
            }
            break;
         case 3:
            if(this.counter > 0) {
               --this.counter;
            } else {
               this.state = 0;
               this.counter = 24;
               this.frame = 0;
            }
         }

         // A shot knocks it back at 12 pixels per frame, and the damping below shrinks that by 1
         // each frame.
         if(shotHit) {
            this.velocityX = -12;
            this.delayTimer = 10;
         }

         this.x += this.velocityX;
         this.y += this.velocityY;
         // Horizontal sway: once wobbleTimer has run down from 16, so every 17 frames, velocityX
         // moves by swayStep, and swayStep flips when velocityX reaches 1 or -1.
         if(this.wobbleTimer > 0) {
            --this.wobbleTimer;
         } else if(this.swayStep > 0) {
            this.velocityX += this.swayStep;
            if(this.velocityX == 1) {
               this.swayStep = -1;
            }

            this.wobbleTimer = 16;
         } else {
            this.velocityX += this.swayStep;
            if(this.velocityX == -1) {
               this.swayStep = 1;
            }

            this.wobbleTimer = 16;
         }

         // Vertical sway works the same way with limitY as its timer, so velocityY changes every 9
         // frames and swings between -1 and 1 through 0.
         if(this.limitY > 0) {
            --this.limitY;
         } else if(this.bounceVelocity > 0) {
            this.velocityY += this.bounceVelocity;
            if(this.velocityY == 1) {
               this.bounceVelocity = -1;
            }

            this.limitY = 8;
         } else {
            this.velocityY += this.bounceVelocity;
            if(this.velocityY == -1) {
               this.bounceVelocity = 1;
            }

            this.limitY = 8;
         }

         // Damps velocityX by 1 each frame toward the range -1 to 1.
         if(this.velocityX < -1) {
            ++this.velocityX;
         } else if(this.velocityX > 1) {
            --this.velocityX;
         }
         break;
      case 6:
         // Falls with a cap of 4 and spawns a trail each frame. The checks run in the order shot,
         // ground, player, so the last one that is true sets the final state.
         if(this.velocityY < 4) {
            ++this.velocityY;
         }

         this.y += this.velocityY;
         myCanvas.spawnPickup(this.x, this.y - 12, 6, myCanvas.randomInt(4));
         if(shotHit) {
            this.state = 998;
            this.removeFlag = true;
         }

         if(this.resetFlag) {
            this.state = 997;
            this.removeFlag = true;
         }

         if(playerHit && this.level == 0) {
            this.state = 999;
            this.removeFlag = true;
         }
         break;
      case 8:
         // The hit area uses hitX and hitY, so it counts either the matched shot or the caller's
         // point. It spans 64 pixels on each side of centerX, and from 32 above centerY down to
         // level * 32 below it, so it grows with the remaining segments.
         if(hitX >= centerX - 64 && hitX <= centerX + 64 && hitY >= centerY - 32 && hitY < centerY + this.level * 32) {
            shotHit = true;
         }

         // The player box reaches level * 32 below the sprite; a touch sets 999 and removes it.
         if(!player.dead && player.x < this.x + this.width && player.x + 24 > this.x && player.y - 20 < this.y + this.height + this.level * 32 && player.y + 13 > this.y) {
            this.state = 999;
            this.removeFlag = true;
         }

         switch(this.state) {
         case 0:
            // Each hit strips one segment and lowers the resting floor limitY by 32; with no
            // segments left the sprite is removed as 997.
            if(shotHit) {
               if(this.level > 0) {
                  --this.level;
                  this.state = 1;
                  this.counter = 4;
               } else {
                  this.state = 997;
                  this.removeFlag = true;
               }

               myCanvas.spawnPickup(this.x - 16, this.y + 32, 5, 1);
               myCanvas.spawnPickup(this.x + 32, this.y + 32, 5, 1);
               this.velocityY = -2;
               this.limitY += 32;
            }
            break;
         case 1:
            // Stays in state 1 while shots keep landing: four frames count counter down and one
            // more returns to state 0. Continuous fire therefore removes a segment at most every
            // six frames.
            if(shotHit && this.counter != 0) {
               --this.counter;
            } else {
               this.state = 0;
            }
         }

         // Falls with a cap of 4 and stops on limitY.
         if(this.velocityY < 4) {
            ++this.velocityY;
         }

         this.y += this.velocityY;
         if(this.y > this.limitY) {
            this.y = this.limitY;
            this.velocityY = 0;
         }
         break;
      case 9:
         // After its countdown it rises one pixel per frame; nothing in this kind removes it.
         switch(this.state) {
         case 1:
            if(this.counter > 0) {
               --this.counter;
            } else {
               this.state = 2;
            }
            break;
         case 2:
            --this.y;
         }
         break;
      case 10:
         // Kills the player only where the player overlaps the part more than 32 pixels below
         // y.
         if(!player.dead && player.x < this.x + this.width && player.x + 24 > this.x && player.y - 20 < this.y + this.height && player.y + 13 > this.y + 32) {
            player.die();
         }

         // Only when worldId is 3 does the frame step through 0, 64, 128 and 192 every three
         // frames and sparks spawn at random points. Sparks left of x + 32 get -2 and the others
         // get 2.
         if(myCanvas.worldId == 3) {
            if(this.delayTimer > 0) {
               --this.delayTimer;
            } else {
               this.delayTimer = 2;
               this.frame += 64;
               if(this.frame > 192) {
                  this.frame = 0;
               }

               int sparkX = this.x - 16 + myCanvas.randomInt(this.width);
               if(sparkX < this.x + 32) {
                  myCanvas.spawnPickup(sparkX, this.y + myCanvas.randomInt(this.height), 9, -2);
               } else {
                  myCanvas.spawnPickup(sparkX, this.y + myCanvas.randomInt(this.height), 9, 2);
               }
            }
         }

         switch(this.state) {
         case 0:
            if(this.counter > 0) {
               --this.counter;
            } else {
               this.state = 1;
               this.counter = 0;
            }
            break;
         // Rises with a speed of up to 8 until it passes limitY, then is held there and starts
         // falling.
         case 1:
            if(this.velocityY > -8) {
               --this.velocityY;
            }

            this.y += this.velocityY;
            if(this.y < this.limitY) {
               this.state = 2;
               this.y = this.limitY;
               if(this.counter == 0) {
                  ++this.counter;
               }
            }
            break;
         case 2:
            if(this.velocityY < 8) {
               ++this.velocityY;
            }

            this.y += this.velocityY;
            // wobbleTimer is the bottom turning point. Each bounce raises it by 2 until it equals
            // limitY, so the motion narrows and settles at the top.
            if(this.y > this.wobbleTimer) {
               this.state = 1;
               this.wobbleTimer -= 2;
               if(this.wobbleTimer < this.limitY) {
                  this.wobbleTimer = this.limitY;
               }
            }
         }
         break;
      case 11:
         switch(this.state) {
         case 0:
            if(this.delayTimer > 0) {
               --this.delayTimer;
            } else {
               this.delayTimer = 2;
               // Every three frames the frame flips between its value and 24 minus it, for example
               // between 0 and 24.
               this.frame = 24 - this.frame;
            }

            // Wakes when the player comes within 180 pixels, with a hop of -4.
            if(player.x > this.x - 180) {
               this.state = 1;
               this.velocityY = -4;
               this.counter = 0;
            }
            break;
         case 1:
            // Tests hitX and hitY against a box that extends further below than above: 24 pixels
            // above y and 32 below the bottom edge.
            if(hitX >= this.x - 8 && hitX <= this.x + this.width + 8 && hitY >= this.y - 24 && hitY < this.y + this.height + 32) {
               this.removeFlag = true;
            }

            if(this.velocityY < 0) {
               this.frame = 48;
            } else {
               this.frame = 72;
            }

            this.y += this.velocityY;
            if(this.velocityY < 13) {
               ++this.velocityY;
            }

            if(playerHit) {
               this.removeFlag = true;
               player.die();
               this.state = 999;
            }

            myCanvas.spawnPickup(this.x, this.y, 6, 0);
            // Lands only once velocityY exceeds 12, that is after reaching the cap of 13; ground
            // contact at a lower speed is ignored.
            if(this.resetFlag && this.velocityY > 12) {
               this.y = this.groundY - this.height;
               this.velocityY = 0;
            }
            break;
         case 10:
            boolean directHit = false;

            for(index = shotXs.length; --index >= 0; ) {
               if(shotXs[index] + scrollOffset >= this.x && shotXs[index] + scrollOffset <= this.x + this.width && shotYs[index] >= this.y && shotYs[index] < this.y + this.height) {
                  directHit = true;
               }
            }

            // A direct hit ends the mini game.
            if(directHit) {
               this.removeFlag = true;
               myCanvas.gameOver = true;
            }

            // Falls with a cap of 8 and is removed below canvasHeight.
            if(this.y > myCanvas.canvasHeight) {
               this.removeFlag = true;
            } else {
               if(this.velocityY < 8) {
                  ++this.velocityY;
               }

               this.y += this.velocityY;
            }
         }
         break;
      case 12:
         switch(this.state) {
         case 0:
            // Rises while velocityY eases toward -1, so it keeps rising at least one pixel per
            // frame.
            this.y += this.velocityY;
            if(this.velocityY < -1) {
               ++this.velocityY;
            }

            // Above y 340 the counter runs down; the sprite then starts falling and spawns four
            // effects at the corners of a 16-pixel square.
            if(this.y < 340) {
               if(this.counter > 0) {
                  --this.counter;
               } else {
                  this.state = 1;
                  myCanvas.spawnPickup(this.x + 8, this.y + 8, 8, 0);
                  myCanvas.spawnPickup(this.x + 24, this.y + 8, 8, 0);
                  myCanvas.spawnPickup(this.x + 24, this.y + 24, 8, 0);
                  myCanvas.spawnPickup(this.x + 8, this.y + 24, 8, 0);
               }
            }

            // The tilt moves by swayStep whenever counter is a multiple of 3, bouncing between -2
            // and 2; angle takes that tilt directly.
            if(this.counter % 3 == 0) {
               this.bounceVelocity += this.swayStep;
               if(this.bounceVelocity > 2) {
                  this.bounceVelocity = 2;
                  this.swayStep = -1;
               } else if(this.bounceVelocity < -2) {
                  this.bounceVelocity = -2;
                  this.swayStep = 1;
               }
            }

            this.angle = this.bounceVelocity;
            break;
         case 1:
            // Falls with a cap of 23 and is removed past y 640.
            if(this.velocityY < 23) {
               ++this.velocityY;
            }

            this.y += this.velocityY;
            if(this.y > 640) {
               this.removeFlag = true;
            }
         }
         break;
      case 13:
         this.y += this.velocityY;
         if(this.velocityY < 12) {
            ++this.velocityY;
         }

         // Hops: ground contact places it 8 pixels higher than the usual rest line and launches it
         // at -12.
         if(this.resetFlag) {
            this.y = this.groundY - (this.height + 8);
            this.velocityY = -12;
         }

         if(this.counter > 0) {
            --this.counter;
         }

         if(shotHit) {
            this.state = 998;
            this.removeFlag = true;
         }

         if(playerHit) {
            this.state = 999;
            this.removeFlag = true;
         }

         // Level 0 flips the frame between 0 and 72 every three frames.
         if(this.level == 0) {
            if(this.delayTimer > 0) {
               --this.delayTimer;
            } else {
               this.delayTimer = 2;
               if(this.frame == 72) {
                  this.frame = 0;
               } else {
                  this.frame = 72;
               }
            }
         }
         break;
      case 14:
         switch(this.state) {
         case 0:
            if(this.counter > 0) {
               --this.counter;
            } else {
               this.state = 1;
            }
            break;
         case 1:
            // Grows 2 pixels per frame upward while keeping its bottom edge still; from height 0
            // it takes 16 frames to reach 32.
            if(this.height < 32) {
               this.height += 2;
               this.y -= 2;
            } else {
               this.state = 2;
            }
            break;
         case 2:
            // Kills only a player that is not moving up, and only once, since state 999 has no
            // case.
            if(playerHit && player.velocityY >= 0) {
               player.die();
               this.state = 999;
            }
         }
         break;
      case 15:
         // counter absorbs the first hits. After that, frameStep counts hits and every sixth one
         // adds height to progress; with height 32 it takes 24 such hits to reach 128 and state 1.
         if(shotHit && this.state == 0) {
            myCanvas.spawnPickup(this.x, this.y, 0, myCanvas.randomInt(3));
            if(this.counter > 0) {
               --this.counter;
            } else {
               ++this.frameStep;
               if(this.frameStep > 5) {
                  this.frameStep = 0;
                  this.progress += this.height;
                  if(this.progress >= 128) {
                     this.state = 1;
                     this.progress = 128;
                  }
               }
            }
         }

         // In state 2 a touch takes the player into the bonus room, only while player.onGround is set.
         if(this.state == 2 && playerHit && player.onGround) {
            player.inBonusRoom = true;
         }
         break;
      case 16:
         switch(this.state) {
         case 0:
            // In state 0, counter cycles from 12 down to 0.
            if(this.counter > 0) {
               --this.counter;
            } else {
               this.counter = 12;
            }

            // The deadly zone spans x + 16 to x + 48 and applies only when player.y is past y +
            // 32.
            if(!player.dead && player.x < this.x + 48 && player.x + 24 > this.x + 16 && player.y > this.y + 32) {
               player.die();
            }

            // A shot switches it to state 1 for 48 frames with frame 64. That stops the deadly
            // zone and the spawns until it returns to state 0 with frame 0.
            if(shotHit) {
               this.state = 1;
               this.frame = 64;
               this.counter = 48;
            }

            // Spawns every frame in state 0, within 48 pixels across and randomInt(level) below y
            // + 32.
            myCanvas.spawnPickup(this.x + myCanvas.randomInt(48), this.y + 32 + myCanvas.randomInt(this.level), 8, 1);
            break;
         case 1:
            if(this.counter > 0) {
               --this.counter;
            } else {
               this.counter = 16;
               this.state = 0;
               this.frame = 0;
            }
         }
         break;
      case 17:
         switch(this.state) {
         case 0:
            // After its countdown it enters state 1 with height 16. State 2 falls with a cap of 13
            // while moving sideways, and switches to the walking state 3 at limitY.
            if(this.counter > 0) {
               --this.counter;
            } else {
               this.state = 1;
               this.height = 16;
            }
            break;
         case 2:
            if(this.velocityY < 13) {
               ++this.velocityY;
            }

            this.y += this.velocityY;
            this.x += this.velocityX;
            if(this.y > this.limitY) {
               this.y = this.limitY;
               this.state = 3;
            }

            if(shotHit) {
               this.turnFlag = false;
               myCanvas.spawnPickup(this.x, this.y, 5, 1);
               this.removeFlag = true;
            }

            // Contact kills the player but does not remove the sprite.
            if(playerHit) {
               player.die();
            }
            break;
         case 3:
            // On the ground it sits one pixel into groundY; otherwise it falls with a cap of 12.
            // Its sideways speed is kept either way.
            if(this.resetFlag) {
               this.y = this.groundY - this.height + 1;
               this.velocityY = 0;
            } else {
               this.y += this.velocityY;
               if(this.velocityY < 12) {
                  ++this.velocityY;
               }

               this.frameStep = 32;
            }

            this.x += this.velocityX;
            if(shotHit) {
               this.turnFlag = false;
               myCanvas.spawnPickup(this.x, this.y, 5, 1);
               this.removeFlag = true;
            }

            if(playerHit) {
               player.die();
            }

            this.resetFlag = false;
         }
         break;
      case 18:
         switch(this.state) {
         case 0:
            // Wakes when the player comes within 220 pixels.
            if(player.x > this.x - 220) {
               this.state = 1;
            }
            break;
         case 1:
            if(this.delayTimer > 0) {
               --this.delayTimer;
            } else {
               // delayTimer only counts down here, so once it is 0 progress grows by 24 every
               // frame: 24, 48, 72, then 96 is clamped to 72 and state 2 starts.
               this.progress += 24;
               if(this.progress > 72) {
                  this.progress = 72;
                  this.state = 2;
                  this.counter = 12;
                  myCanvas.spawnPickup(this.x + 30, this.y - 8, 5, 0);
               }
            }

            // Shots in states 1 and 3 start the retraction; shots in state 2 are ignored.
            if(shotHit) {
               this.state = 4;
            }
            break;
         case 2:
            if(this.counter > 0) {
               --this.counter;
            } else {
               this.state = 3;
            }
            break;
         case 3:
            if(shotHit) {
               this.state = 4;
            }

            if(this.counter > 0) {
               --this.counter;
            } else {
               this.counter = 2;
            }
            break;
         case 4:
            if(this.delayTimer > 0) {
               --this.delayTimer;
            } else {
               // Retracts by 24 per frame; dropping below 0 clamps progress to 0 and waits 16
               // frames in state 5 before rearming.
               this.progress -= 24;
               if(this.progress < 0) {
                  this.progress = 0;
                  this.state = 5;
                  this.counter = 16;
               }
            }
            break;
         case 5:
            if(this.counter > 0) {
               --this.counter;
            } else {
               this.state = 0;
            }
         }
         break;
      case 19:
         switch(this.state) {
         case 0:
            // Wakes when the player comes within 220 pixels and sets landedFlag.
            if(player.x > this.x - 220) {
               this.state = 1;
               this.landedFlag = true;
            }
            break;
         case 1:
            if(this.velocityY < 8) {
               ++this.velocityY;
            }

            // The off-screen test uses y from before this frame's move; falling off the bottom
            // removes the sprite with hitFlag set.
            if(this.y > myCanvas.canvasHeight && this.velocityY > 0) {
               this.removeFlag = true;
               this.hitFlag = true;
            }

            this.y += this.velocityY;
            this.x += this.velocityX;
            // angle is -3 times velocityY, for example -24 at the fall cap of 8.
            this.angle = -(this.velocityY * 3);
            myCanvas.spawnPickup(this.x + 8, this.y + 8, 4, myCanvas.randomInt(4));
            // A shot beats a player touch in the same frame. It makes four spawnObject calls with
            // 2 and raises score by twice difficulty.
            if(shotHit) {
               this.state = 2;
               this.frame = 96;
               this.shotFired = true;
               myCanvas.spawnObject(2, this.x, this.y, 3, 2);
               myCanvas.spawnObject(2, this.x, this.y, 3, 2);
               myCanvas.spawnObject(2, this.x, this.y, 3, 2);
               myCanvas.spawnObject(2, this.x, this.y, 3, 2);
               myCanvas.spawnPickup(this.x, this.y, 1, myCanvas.difficulty * 2);
               myCanvas.score += myCanvas.difficulty * 2;
            } else if(playerHit && !player.dead) {
               player.die();
               player.blinkVisible = false;
               this.frame = 48;
            }
            break;
         case 2:
            if(this.velocityY < 8) {
               ++this.velocityY;
            }

            if(this.y > myCanvas.canvasHeight && this.velocityY > 0) {
               this.removeFlag = true;
               this.landedFlag = true;
            }

            this.y += this.velocityY;
            this.x += this.velocityX;
            this.angle = -(this.velocityY * 3);
            // In state 2 the tilt is clamped to the range -90 to 90 degrees.
            if(this.angle > 90) {
               this.angle = 90;
            } else if(this.angle < -90) {
               this.angle = -90;
            }
         }
         break;
      case 20:
         switch(this.state) {
         case 0:
            // Arms when the player comes within 320 pixels. In state 1, once the player is within
            // 64 pixels it stops for good in state 2.
            if(player.x > this.x - 320) {
               this.state = 1;
               this.counter = 0;
               this.landedFlag = true;
            }
            break;
         case 1:
            if(player.x > this.x - 64) {
               this.state = 2;
            }

            // Calls spawnObject with 21 at (x - 16, y - 16) whenever counter is 0 and player.x is
            // still below x - 48. counter then gives a 32-frame cooldown, and frame 48 shows for
            // its last 4 frames.
            if(this.counter > 0) {
               --this.counter;
               if(this.counter < 4) {
                  this.frame = 48;
               }
            } else if(player.x < this.x - 48) {
               this.landedFlag = true;
               myCanvas.spawnObject(21, this.x - 16, this.y - 16, this.spriteIndex, 0);
               this.counter = 32;
               this.frame = 0;
            }
            break;
         case 2:
            this.frame = 0;
         }
         break;
      case 21:
         this.x += this.velocityX;
         this.y += this.velocityY;
         myCanvas.spawnPickup(this.x + 8, this.y + 8, 4, myCanvas.randomInt(4));
         // Gravity adds 1 only every third frame, up to a speed of 12.
         if(this.counter > 0) {
            --this.counter;
         } else {
            if(this.velocityY < 12) {
               ++this.velocityY;
            }

            this.counter = 2;
         }

         // A touch kills the player and removes the sprite; the shot check after it sets state
         // 999.
         if(playerHit) {
            player.die();
            this.removeFlag = true;
         }

         if(shotHit) {
            this.removeFlag = true;
            this.state = 999;
         }
      }

      // Clearing resetFlag here means a ground contact counts for one update only.
      this.resetFlag = false;
   }
}
