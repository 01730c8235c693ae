/*
 * Moves and draws a character whose position is kept in fixed point, as whole pixels shifted left
 * by 10. move sets a target one step away and enters the walking state. update then tests the
 * leading edge of the footprint at that target against MapView and commits the target when it is
 * clear. For the player, a blocked step instead starts a slide around the corner, tracked in
 * static slide flags. drawAnim renders the current animation and marks non-looping ones finished,
 * which update waits on to leave state 2.
 */
package z.bradalor.game;

import javax.microedition.lcdui.Graphics;

import bradalor.audio.MathUtil;

public final class Walker extends Sprite {
   private byte width;
   private byte height;
   /**
    * When not -1, replaces the default two-pixel step for the next beginMove only, which resets it
    * to -1 as soon as it is read.
    */
   private static int pendingMove = -1;
   /**
    * Animation tables are indexed by facing 0 to 3; facings 2 and 3 share an entry, with facing 3
    * drawn mirrored.
    */
   public static final byte[] idleAnims = { 0, 1, 2, 2 };
   public static final byte[] talkAnims = { 3, 4, 5, 5 };
   private static byte[] walkAnims = { 6, 7, 8, 8 };
   public static final byte[] firstGestureAnims = { 9, 10, 11, 11 };
   public static final byte[] secondGestureAnims = { 12, 13, 14, 14 };
   public static final byte[] thirdGestureAnims = { 15, 16, 17, 17 };
   private byte facing;
   public int targetX;
   public int targetY;
   /**
    * Slide state is static and so shared by every Walker, but update sets or clears it only for
    * the player.
    */
   private static boolean pendingSlideUp;
   private static boolean pendingSlideDown;
   private static boolean pendingSlideLeft;
   private static boolean pendingSlideRight;
   private static boolean sliding;
   /**
    * Pixel X at which a left or right slide stops; vertical slides do not use it.
    */
   private static int targetPos;

   public Walker(final int x, final int y) {
      this.frameWidth = 10;
      this.frameHeight = 37;
      this.visible = true;
      this.facing = 0;
      this.width = 10;
      // The collision footprint is 10 by 8 pixels centred on the position, separate from the 10 by
      // 37 drawn frame.
      this.height = 8;
      // Fixed point with 10 fractional bits: x = 20 becomes 20480.
      this.pixelX = x << 10;
      this.pixelY = y << 10;
      this.targetX = this.pixelX;
      this.targetY = this.pixelY;
      this.looping = true;
      this.resetAnimation();
   }

   public final void updateGlobals() {
      // Snaps the camera and its target to this walker's whole-pixel position and stops any camera
      // motion.
      GameCanvas.cameraX = this.pixelX >> 10;
      GameCanvas.cameraY = this.pixelY >> 10;
      GameCanvas.cameraTargetX = this.pixelX >> 10;
      GameCanvas.cameraTargetY = this.pixelY >> 10;
      GameCanvas.cameraMoving = false;
   }

   public final byte getKind() {
      return -100;
   }

   public final int getPixelX() {
      return this.pixelX >> 10;
   }

   public final int getPixelY() {
      return this.pixelY >> 10;
   }

   public final byte getWidth() {
      return this.width;
   }

   public final byte getHeight() {
      return this.height;
   }

   private int toLeftEdge(final int x) {
      // The footprint is centred on the position: width 10 gives x - 5 for the left edge and
      // height 8 gives y - 4 for the top edge.
      return x - (this.width >> 1);
   }

   private int toTopEdge(final int y) {
      return y - (this.height >> 1);
   }

   public final void setPixelX(final int x) {
      this.pixelX = x << 10;
   }

   public final void setPixelY(final int y) {
      this.pixelY = y << 10;
   }

   public final byte getDirection() {
      return this.facing;
   }

   public final void resetAnimation() {
      this.setState((byte)0, MapView.tickTime);
      this.setAnimation((byte)0, idleAnims[this.facing], true);
   }

   public final void setDirection(final byte facing) {
      this.facing = facing;
      this.mirrored = false;
      if(this.facing == 3) {
         this.mirrored = true;
      }
   }

   public final void faceTarget(final int targetX, final int targetY) {
      final int dx = (this.pixelX >> 10) - targetX;
      final int dy = (this.pixelY >> 10) - targetY;
      int direction;
      // dx and dy run from the target to this walker, so dx > 0 means the target lies to the left
      // and gives facing 2. Ties go to the horizontal axis: a walker at (50, 40) facing (40, 30)
      // has |dx| = |dy| = 10 and faces 2.
      if(MathUtil.abs(dx) >= MathUtil.abs(dy)) {
         if(dx > 0) {
            direction = 2;
         }
         else {
            direction = 3;
         }
      }
      else if(dy > 0) {
         direction = 1;
      }
      else {
         direction = 0;
      }
      this.setDirection((byte)direction);
   }

   public final void update(final long time) {
      switch(this.state) {
      case 1: {
         int hit = 0;
         int checkX = 0;
         int checkY = 0;
         // Test the leading corners of the footprint at the target position.
         switch(this.facing) {
         case 0: {
            // Facing 0 moves down (beginMove adds to Y), so the bottom edge is tested; checkX and
            // checkY keep whichever corner was blocked, for the slide search below.
            checkX = this.toLeftEdge(this.targetX >> 10);
            checkY = this.height + this.toTopEdge(this.targetY >> 10);
            if(MapView.isBlocked(checkX, checkY)) {
               hit = 1;
               break;
            }
            if(MapView.isBlocked(checkX + this.width, checkY)) {
               hit = 1;
               checkX += this.width;
               break;
            }
            break;
         }
         case 1: {
            checkX = this.toLeftEdge(this.targetX >> 10);
            checkY = this.toTopEdge(this.targetY >> 10);
            if(MapView.isBlocked(checkX, checkY)) {
               hit = 1;
               break;
            }
            if(MapView.isBlocked(checkX + this.width, checkY)) {
               hit = 1;
               checkX += this.width;
               break;
            }
            break;
         }
         case 2: {
            // Facing 2 moves left, so the top-left and bottom-left corners are tested.
            checkX = this.toLeftEdge(this.targetX >> 10);
            checkY = this.toTopEdge(this.targetY >> 10);
            if(MapView.isBlocked(checkX, checkY)) {
               hit = 1;
               break;
            }
            if(MapView.isBlocked(checkX, checkY + this.height)) {
               hit = 1;
               checkY += this.height;
               break;
            }
            break;
         }
         case 3: {
            // Facing 3 moves right, so the right edge is tested, top corner first.
            checkX = this.toLeftEdge(this.targetX >> 10) + this.width;
            checkY = this.toTopEdge(this.targetY >> 10);
            if(MapView.isBlocked(checkX, checkY)) {
               hit = 1;
               break;
            }
            if(MapView.isBlocked(checkX, checkY + this.height)) {
               hit = 1;
               checkY += this.height;
               break;
            }
            break;
         }
         }
      turnCheck: {
         // Sliding is tried only for the player and only when the blocked corner lies inside the
         // view rectangle relative to MapView's camera; otherwise the hit is handled below as a
         // plain stop.
         if(hit == 0 || checkX - (MapView.cameraX - GameCanvas.viewOffsetX) <= GameCanvas.viewOffsetX || checkY - MapView.cameraY <= 0 || checkX - (MapView.cameraX - GameCanvas.viewOffsetX) >= GameCanvas.viewWidth || checkY - MapView.cameraY >= GameCanvas.viewHeight) {
            break turnCheck;
         }
         if(this != GameCanvas.player) {
            break turnCheck;
         }
         // A slide already under way continues in its direction instead of searching again. move
         // calls beginMove at once, so pendingMove shortens this very step: at x = 29 with
         // targetPos 28 the distance is 1, the step is 1024 (one pixel), and the walker lands on
         // 28.
         if(pendingSlideLeft) {
            final int distance = (this.pixelX >> 10) - targetPos;
            if(distance < 2) {
               pendingMove = distance << 10;
            }
            this.move((byte)2);
            // The position then jumps straight to the new target's whole pixel, dropping the
            // fractional bits.
            this.setPixelX(this.targetX >> 10);
            break turnCheck;
         }
         if(pendingSlideRight) {
            final int distance = targetPos - (this.pixelX >> 10);
            if(distance < 2) {
               pendingMove = distance << 10;
            }
            this.move((byte)3);
            this.setPixelX(this.targetX >> 10);
            break turnCheck;
         }
         if(pendingSlideUp) {
            this.move((byte)1);
            this.setPixelY(this.targetY >> 10);
            break turnCheck;
         }
         if(pendingSlideDown) {
            this.move((byte)0);
            this.setPixelY(this.targetY >> 10);
            break turnCheck;
         }
         // Blocked: look for a free lane to slide into.
         switch(this.facing) {
         case 0:
         case 1: {
            // Rounds the blocked X down to its tile's left edge, so 33 becomes 28. If the walker
            // is more than 7 pixels past that edge the column to the right is tried, otherwise the
            // column to the left; the blocked row and the walker's own row must both have tile
            // type 1.
            final int tileX = checkX / 14 * 14;
            if((this.pixelX >> 10) - tileX > 7) {
               final byte tile1 = MapView.tileTypeAt(tileX + 14, checkY);
               final byte tile2 = MapView.tileTypeAt(tileX + 14, this.pixelY >> 10);
               if(tile1 == 1 && tile2 == 1) {
                  // targetPos is the centre of the neighbouring column: if clampTileX gives 2,
                  // this is 3*14 + 7 = 49.
                  targetPos = (MapView.clampTileX(this.pixelX >> 10) + 1) * 14 + 7;
                  pendingSlideRight = true;
                  sliding = true;
               }
               break;
            }
            final byte tile1 = MapView.tileTypeAt(tileX - 14, checkY);
            final byte tile2 = MapView.tileTypeAt(tileX - 14, this.pixelY >> 10);
            if(tile1 == 1 && tile2 == 1) {
               targetPos = (MapView.clampTileX(this.pixelX >> 10) - 1) * 14 + 7;
               pendingSlideLeft = true;
               sliding = true;
            }
            break;
         }
         case 2: {
            // The same test runs on rows: past the middle of the blocked tile the row below is
            // tried, otherwise the row above. No targetPos is set, so a vertical slide lasts until
            // a step is clear.
            final int tileY = checkY / 14 * 14;
            if((this.pixelY >> 10) - tileY > 7) {
               final byte tile1 = MapView.tileTypeAt(checkX, tileY + 14);
               final byte tile2 = MapView.tileTypeAt(checkX + 14, tileY + 14);
               if(tile1 == 1 && tile2 == 1) {
                  pendingSlideDown = true;
                  sliding = true;
               }
               break;
            }
            final byte tile1 = MapView.tileTypeAt(checkX, tileY - 14);
            final byte tile2 = MapView.tileTypeAt(this.pixelX >> 10, tileY - 14);
            if(tile1 == 1 && tile2 == 1) {
               pendingSlideUp = true;
               sliding = true;
            }
            break;
         }
         case 3: {
            final int tileY = checkY / 14 * 14;
            if((this.pixelY >> 10) - tileY > 7) {
               final byte tile1 = MapView.tileTypeAt(checkX, tileY + 14);
               final byte tile2 = MapView.tileTypeAt(checkX - 14, tileY + 14);
               if(tile1 == 1 && tile2 == 1) {
                  pendingSlideDown = true;
                  sliding = true;
               }
               break;
            }
            final byte tile1 = MapView.tileTypeAt(checkX, tileY - 14);
            final byte tile2 = MapView.tileTypeAt(this.pixelX >> 10, tileY - 14);
            if(tile1 == 1 && tile2 == 1) {
               pendingSlideUp = true;
               sliding = true;
            }
            break;
         }
         }
      }
         if(hit == 0) {
            // A clear step ends any slide: the player returns to idle state 0 and all slide flags
            // are cleared.
            if(this == GameCanvas.player && sliding) {
               this.resetAnimation();
               pendingSlideUp = false;
               pendingSlideDown = false;
               pendingSlideLeft = false;
               pendingSlideRight = false;
               sliding = false;
            }
            if(this.targetX != this.pixelX || this.targetY != this.pixelY) {
               // Commits the target; passing through whole pixels drops any fractional part.
               this.setPixelX(this.targetX >> 10);
               this.setPixelY(this.targetY >> 10);
               return;
            }
         }
         else if(!sliding) {
            this.resetAnimation();
            return;
         }
         break;
      }
      case 2: {
         // drawAnim sets finished when a non-looping animation ends, so this state advances only
         // through drawing.
         if(this.finished) {
            this.resetAnimation();
            GameCanvas.minigameState = 4;
         }
         break;
      }
      }
   }

   public final int getLeft() {
      return (this.pixelX >> 10) - (this.getFrameWidth() >> 1);
   }

   public final int getTop() {
      // The drawn frame hangs above the position, its bottom at the position's Y and centred
      // across X: at (50, 100) the left is 45 and the top 63.
      return (this.pixelY >> 10) - this.getFrameHeight();
   }

   public final void move(final byte direction) {
      switch(this.getState()) {
      case 0: {
         // From idle, walking starts and the state clock restarts; while already walking, only the
         // target and animation are renewed and the state time keeps running.
         this.beginMove(direction);
         this.setState((byte)1, MapView.tickTime);
         this.setAnimation((byte)0, walkAnims[direction], true);
         break;
      }
      case 1: {
         this.beginMove(direction);
         this.setAnimation((byte)0, walkAnims[direction], true);
         break;
      }
      }
   }

   private void beginMove(final byte direction) {
      // The target is rebuilt from the current position, so a target left unapplied by a blocked
      // step is discarded.
      this.targetX = this.pixelX;
      this.targetY = this.pixelY;
      this.setDirection(direction);
      int step;
      if(pendingMove != -1) {
         step = pendingMove;
      }
      else {
         // The default step of 2048 is two pixels in fixed point.
         step = 2048;
      }
      pendingMove = -1;
      switch(direction) {
      case 0: {
         this.targetY += step;
         break;
      }
      case 1: {
         this.targetY -= step;
         break;
      }
      case 2: {
         this.targetX -= step;
         break;
      }
      case 3: {
         this.targetX += step;
         break;
      }
      }
   }

   public final void drawAnim(final Graphics graphics, final long time, final int offsetX, final int offsetY) {
      final long elapsed = time - this.animStartTime;
      // Drawing is clipped to the game view rectangle taken from GameCanvas.
      graphics.setClip(GameCanvas.viewOffsetX, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
      switch(this.animMode) {
      case 0: {
         // A looping animation never sets finished; a non-looping one sets it once updateAnimation
         // returns -1.
         if(this.looping) {
            this.animIndex = this.sheet.updateAnimation(graphics, this.frameIndex, elapsed, (this.pixelX >> 10) - offsetX, (this.pixelY >> 10) - offsetY, this.mirrored ? 8192 : 0, this.looping);
            break;
         }
         this.animIndex = this.sheet.updateAnimation(graphics, this.frameIndex, elapsed, (this.pixelX >> 10) - offsetX, (this.pixelY >> 10) - offsetY, this.mirrored ? 8192 : 0, this.looping);
         if(this.animIndex == -1) {
            this.finished = true;
            break;
         }
         break;
      }
      case 1: {
         this.sheet.drawFrame(graphics, this.frameIndex, (this.pixelX >> 10) - offsetX, (this.pixelY >> 10) - offsetY, this.mirrored ? 8192 : 0);
         break;
      }
      case 2: {
         this.sheet.drawTile(graphics, this.frameIndex, (this.pixelX >> 10) - offsetX, (this.pixelY >> 10) - offsetY, this.mirrored ? 8192 : 0);
         break;
      }
      }
   }

   static {
      pendingSlideUp = false;
      pendingSlideDown = false;
      pendingSlideLeft = false;
      pendingSlideRight = false;
      sliding = false;
   }
}
