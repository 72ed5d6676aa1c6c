/*
 * Simulates one player character on a tile map. Each update() tick applies input, timers, jumps
 * and the pull, then moves the player one pixel at a time, first along Y and then along X. Every
 * blocked pixel is resolved slot by slot against the cells and entities that the tracked collision
 * checks report. Positions are the pixel centre of the current frame, and velocities are held in
 * local copies that are written back near the end of the tick. A countdown in stateTimer drives
 * the three-tick frame sequences started by queueStandChange, queueStun and animateTo, and the
 * busy flag keeps a second sequence from starting while one runs. Tile effects change score,
 * lives, checkpoints and map cells on the shared game and level objects, and draw() renders the
 * current frame or, while dying, one clipped cell of a death strip.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player physics, collision and animation state for one character; positions are in pixels on a
 * grid of 12-pixel tiles.<p />
 *
 * Its art is the packed resource /res/b (see PackedResourceReader): entry 0 holds the collision
 * masks (a count byte, then for each mask a width byte, a height byte and width*height booleans
 * row by row; mask 0 for frames 0-8 and 20-22, mask 1 for frames 9-19), entries 1 to 25 the PNG
 * frames 0 to 24: lying frames of one 12-pixel cell, larger standing frames 9-19, and the death
 * strips 23 and 24, three cells of 15 and of 23 pixels stacked.
 */
public class Player {

   /**
    * Receives score and lives changes and plays the sounds and music for pickups, triggers, death
    * and the exit.
    */
   private CrystalMidlet game;

   /**
    * Supplies the entities, HUD fields, effect slots and exit box; its map is read again on every
    * reset().
    */
   private Level level;

   /**
    * Cached from level.map by reset(), which is the only place it is assigned, so a new map takes
    * effect only through reset().
    */
   private TileMap map;

   /**
    * Pixel X of the player's centre: draw() subtracts halfWidth, and restart() puts the centre in
    * the middle of a tile, so column 2 gives 2 * 12 + 6 = 30.
    */
   public int posX;

   /**
    * Pixel Y of the player's centre, on the same terms as posX.
    */
   public int posY;

   /**
    * Tile row of the respawn point; it starts at the start tile and moves to each checkpoint tile
    * (type 34) that is collected.
    */
   public int checkpointRow;

   /**
    * Tile column of the respawn point, paired with checkpointRow.
    */
   public int checkpointCol;

   /**
    * Sideways speed in tenths of a pixel per tick. update() moves speed / 10 pixels, at least one
    * pixel when the speed is nonzero and at most six.
    */
   public int velocityX;

   /**
    * Speed along the pull in tenths of a pixel per tick: positive values move with the pull, which
    * is down on screen unless pullReversed flips it. update() moves |speed| / 10 pixels, at most
    * ten.
    */
   public int velocityY;

   /**
    * Next rebound speed, zero or negative, kept between landings so that each bounce is weaker
    * than the one before. Zero means the next landing starts a new bounce from the impact speed,
    * and update() clears it whenever atWall is set at the end of a tick.
    */
   public int bounceSpeed;

   /**
    * Extra jump speed, zero or negative, that builds up over consecutive jumps off tile 2 down to
    * -70. Other landings drop it back to zero.
    */
   public int carry;

   /**
    * Size of frames[frame], kept in step with the frame by reset(), restart() and setFrame().
    */
   public int frameWidth;

   public int frameHeight;

   /**
    * Half sizes place the image around posX and posY, and they give the edges used by the platform
    * and passage checks.
    */
   public int halfWidth;

   public int halfHeight;

   /**
    * Held buttons as bits: 8 is jump, 4 cancels the jump, and 2 and 1 push velocityX up and down.
    * pressButton() never sets any other bit.
    */
   private int inputFlags;

   /**
    * Index of the entity found by the last tracked collision check, or -1. update() uses it to
    * turn an empty hit slot into an entity hit.
    */
   private int targetIndex;

   /**
    * Countdown shared by the three-tick frame sequences and by the death sequence, which starts at
    * 25. update() decrements it before the handlers read it, so they see 2, 1 and then 0.
    */
   public int stateTimer;

   /**
    * Index into frames; it also selects the collision mask in collides().
    */
   public int frame;

   public Image[] frames;

   /**
    * Masks indexed [mask][column][row], so .length is the width and [0].length is the height.
    */
   private boolean[][][] collisionMasks;

   /**
    * Set while the player rests against a surface. It suppresses the pull's acceleration and is
    * the state from which update() starts a jump.
    */
   public boolean atWall;

   /**
    * Whether restart() brings the player back standing. reset() sets it from the start frame, and
    * each checkpoint records the current standing value.
    */
   public boolean respawnStanding;

   /**
    * Standing form (frames 9 to 19 and mask 1) rather than lying. It changes jump strength, bounce
    * limits, passage rules and which death strip is drawn.
    */
   public boolean standing;

   /**
    * Set at the end of the stun sequence. While it is set, hazards and harmful entities stop or
    * turn the player instead of killing it, and blocked moving platforms get reversed.
    */
   public boolean stunned;

   /**
    * While set, update() does nothing but count stateTimer down, and draw() shows the death strip.
    */
   public boolean dying;

   /**
    * Flips the direction of the pull, so the positive sense of velocityY becomes up on screen.
    * Tile 15 sets it for speedTimer ticks.
    */
   public boolean pullReversed;

   /**
    * Raises sideways acceleration to 18 and the sideways cap to 100; tile 39 sets it for
    * speedTimer ticks.
    */
   public boolean fast;

   /**
    * Makes jumps and bounce limits a quarter larger in size (see jumpSpeed and fallLimit); tile 26
    * sets it.
    */
   public boolean slow;

   /**
    * High bit of the cell under the player's centre, recomputed each tick. It weakens the pull
    * and, for a standing player, turns the acceleration negative.
    */
   public boolean onSpecialTile;

   /**
    * Set while a frame sequence runs. While it is set, queueStandChange, queueStun and every
    * animateTo call in update() are skipped.
    */
   public boolean busy;

   /**
    * Ticks left on the pull-reversal, fast or slow effect, 450 when set; at zero all three flags
    * clear together.
    */
   public int speedTimer;

   /**
    * Ticks left in the stun, 550 when set; at zero update() queues action 2, which ends the stun.
    */
   public int stunTimer;

   /**
    * Pending posture change: 1 stands up through frames 9, 10 and 11, 2 lies down through frames
    * 10, 9 and 0, and 0 means none.
    */
   public byte queuedMove;

   /**
    * Pending stun step: 1 plays frames 20, 21 and 22 and stuns; 2 plays 21, 20 and 0 and unstuns;
    * 3 lies down first and then chains into 1.
    */
   public byte queuedAction;

   /**
    * Reads the mask entry and then the 25 image entries from one reader, strictly in entry order,
    * before reset() sets up the rest of the state.
    */
   public Player(int x, int y, int startFrame, Level level,
                 CrystalMidlet game) {
      this.level = level;
      this.game = game;
      PackedResourceReader reader = new PackedResourceReader("/res/b");
      byte[] maskData = reader.readEntry();
      int offset = 0;
      ByteArrayInputStream byteStream = new ByteArrayInputStream(maskData);
      DataInputStream dataStream = new DataInputStream(byteStream);
      try {
         byte maskCount = dataStream.readByte();
         collisionMasks = new boolean[maskCount][][];
         for (int mask = 0; mask < maskCount; mask++) {
            byte width = dataStream.readByte();
            byte height = dataStream.readByte();
            // The array is allocated [width][height] while the data arrives row by row, so the
            // inner loop fills it column-major. For a mask 3 wide and 2 high, the fourth boolean
            // is row 1, column 0, stored at [0][1].
            collisionMasks[mask] = new boolean[width][height];
            for (int row = 0; row < height; row++) {
               for (int column = 0; column < width; column++)
                  collisionMasks[mask][column][row] = dataStream.readBoolean();
            }
         }
      } catch (IOException ioexception) {
         // ignored
      }
      // Twenty-five images follow the masks in the same packed stream. Indices 23 and 24 are the
      // death animation strips used by draw().
      frames = new Image[25];
      // Each readEntry() call takes the next entry in the packed stream, so the loop index lines
      // up with the entry order right after the masks.
      for (int index = 0; index < 25; index++) {
         byte[] imageData = reader.readEntry();
         frames[index] = Image.createImage(imageData, 0, imageData.length);
      }
      // reset() reads frames[startFrame] for the frame size, so it can run only after the image
      // loop has filled the array.
      reset(x, y, startFrame);
   }

   /**
    * Puts the player at a start position with every timer, flag and queue cleared and makes the
    * start tile the checkpoint. A startFrame other than 0 marks later respawns as standing.
    */
   public void reset(int x, int y, int startFrame) {
      clearButtons();
      // Picks up the level's current map, so calling reset() is how a new map takes effect.
      map = level.map;
      posX = x;
      posY = y;
      frame = startFrame;
      // The HUD counter goes back to zero and is marked for redraw.
      level.hudIndex = 0;
      level.hudDirty = true;
      velocityY = 0;
      velocityX = 0;
      bounceSpeed = 0;
      carry = 0;
      stunTimer = 0;
      speedTimer = 0;
      // Tile of the start pixel: x = 30 gives column 30 / 12 = 2.
      checkpointCol = posX / 12;
      checkpointRow = posY / 12;
      respawnStanding = frame != 0;
      atWall = false;
      dying = false;
      stunned = false;
      standing = false;
      pullReversed = false;
      busy = false;
      fast = false;
      slow = false;
      onSpecialTile = false;
      queuedMove = (byte) 0;
      queuedAction = (byte) 0;
      targetIndex = -1;
      stateTimer = 0;
      // The size is set directly here, without the wall nudge that setFrame() applies.
      frameWidth = frames[frame].getWidth();
      frameHeight = frames[frame].getHeight();
      halfWidth = frameWidth >> 1;
      halfHeight = frameHeight >> 1;
   }

   /**
    * Respawns at the centre of the checkpoint tile and costs one life. The player first gets frame
    * 0 and its size; when respawnStanding is set it then switches to frame 11 through setFrame(),
    * whose nudge can shift it out of nearby walls.
    */
   public void restart() {
      clearButtons();
      posX = checkpointCol * 12 + 6;
      posY = checkpointRow * 12 + 6;
      // update() calls restart() only when lives is not already zero, so this never takes the
      // count below zero from that path.
      game.lives--;
      level.hudIndex = 0;
      level.hudDirty = true;
      velocityY = 0;
      velocityX = 0;
      bounceSpeed = 0;
      carry = 0;
      stunTimer = 0;
      speedTimer = 0;
      atWall = false;
      dying = false;
      stunned = false;
      standing = false;
      pullReversed = false;
      busy = false;
      fast = false;
      slow = false;
      onSpecialTile = false;
      queuedMove = (byte) 0;
      queuedAction = (byte) 0;
      targetIndex = -1;
      stateTimer = 0;
      frame = 0;
      frameWidth = frames[frame].getWidth();
      frameHeight = frames[frame].getHeight();
      halfWidth = frameWidth >> 1;
      halfHeight = frameHeight >> 1;
      // standing is set after setFrame(), so the nudge runs while the player still counts as
      // lying; the mask follows the frame either way.
      if (respawnStanding) {
         setFrame(11);
         standing = true;
      }
   }

   /**
    * Starts the death sequence. update() counts stateTimer down from 25, draw() shows the strip
    * while it is above 13, and at zero the player restarts or the game ends. In most of its calls
    * update() returns right after die(), so no more movement runs that tick.
    */
   public void die() {
      dying = true;
      stateTimer = 25;
      game.playSound(0);
      game.playMusic(0);
   }

   /**
    * Overwrites the whole cell with 105, which drops its high bit, and starts a 15-tick effect in
    * the first free slot (timer 0). If every slot is in use, the cell still changes but no effect
    * is recorded.
    */
   public void spawnEffect(int row, int col) {
      map.cells[row][col] = (byte) 105;
      for (int slot = 0; slot < level.effectTimers.length; slot++) {
         if (level.effectTimers[slot] == 0) {
            level.effectTimers[slot] = 15;
            level.effectCols[slot] = col;
            level.effectRows[slot] = row;
            break;
         }
      }
   }

   /**
    * Records one of the four button bits; any other value is ignored, so a combined value such as
    * 3 has no effect.
    */
   public void pressButton(int button) {
      if (button == 8 || button == 4 || button == 2 || button == 1)
         inputFlags |= button;
   }

   /**
    * Releases one of the same four button bits and ignores any other value.
    */
   public void releaseButton(int button) {
      if (button == 8 || button == 4 || button == 2 || button == 1)
         inputFlags &= ~button;
   }

   public void clearButtons() {
      // Clears all four button bits at once. reset() and restart() call it, so no button counts as
      // held across a respawn.
      inputFlags &= ~0xf;
   }

   /**
    * Tests a box against each entity in index order and stops at the first overlap. With track
    * set, targetIndex ends as that entity or as -1; without track it is left untouched.
    */
   private boolean overlapsEntity(int left, int top, int width,
                                  int height, boolean track) {
      int x2 = left + width;
      int y2 = top + height;
      if (track)
         targetIndex = -1;
      for (int entity = 0; entity < level.entityCount; entity++) {
         int entityWidth = level.getEntityWidth(entity);
         int entityHeight = level.getEntityHeight(entity);
         // Entity tiles are stored as [row, col] and offsets as [x, y]. An entity in column 3 with
         // an x offset of 4 starts at 3 * 12 + 4 = 40.
         int entityX = (level.entityTiles[entity][1] * 12
            + level.entityOffsets[entity][0]);
         int entityY = (level.entityTiles[entity][0] * 12
            + level.entityOffsets[entity][1]);
         // Both boxes are passed as left, top, right and bottom.
         if (level.rectOverlaps(left, top, x2, y2, entityX, entityY,
            entityX + entityWidth, entityY + entityHeight)) {
            if (track)
               targetIndex = entity;
            return true;
         }
      }
      return false;
   }

   /**
    * Reports whether the current frame's mask, centred on (x, y), hits the map or an entity. The
    * map result is computed first and the entity check still runs in the return, so both calls
    * always run and track reaches each of them.
    */
   private boolean collides(int x, int y, boolean track) {
      // Frames 0 to 8 and 20 to 22 share mask 0, and frames 9 to 19 share mask 1. Any other frame
      // number is used as the mask index itself.
      int mask = frame;
      if ((mask < 0 || mask > 8)
         && (mask < 20 || mask > 22)) {
         if (mask >= 9 && mask <= 19)
            mask = 1;
      } else
         mask = 0;
      int maskWidth = collisionMasks[mask].length;
      int maskHeight = collisionMasks[mask][0].length;
      // Centres the mask on the point: a mask 11 pixels wide at x = 30 starts at 30 - 5 = 25.
      int left = x - (maskWidth >> 1);
      int top = y - (maskHeight >> 1);
      boolean hitsMap = (map.collides(left, top, maskWidth, maskHeight,
         collisionMasks[mask], track));
      return overlapsEntity(left, top, maskWidth, maskHeight, track) || hitsMap;
   }

   /**
    * Switches the frame and its size. If the new mask overlaps something, it searches for the
    * nearest free spot: first purely sideways (right before left), then purely vertical (down
    * before up), then diagonally, each out to the size change plus one. If no spot is free, the
    * position stays as it is.
    */
   public void setFrame(int newFrame) {
      frame = newFrame;
      int oldWidth = frameWidth;
      int oldHeight = frameHeight;
      frameWidth = frames[frame].getWidth();
      frameHeight = frames[frame].getHeight();
      halfWidth = frameWidth >> 1;
      halfHeight = frameHeight >> 1;
      // nudge the player out of walls when the new frame is larger
      if (collides(posX, posY, false)) {
         // Going from a 12-pixel-wide frame to a 20-pixel-wide one gives rangeX = 9, so offsets 1
         // to 9 are tried on each side.
         int rangeX = Math.abs(frameWidth - oldWidth) + 1;
         int rangeY = Math.abs(frameHeight - oldHeight) + 1;
         for (int dx = 1; dx <= rangeX; dx++) {
            if (!collides(posX + dx, posY, false)) {
               posX += dx;
               return;
            }
            if (!collides(posX - dx, posY, false)) {
               posX -= dx;
               return;
            }
         }
         for (int dy = 1; dy <= rangeY; dy++) {
            if (!collides(posX, posY + dy, false)) {
               posY += dy;
               return;
            }
            if (!collides(posX, posY - dy, false)) {
               posY -= dy;
               return;
            }
         }
         // Diagonal offsets are tried in the order right-down, right-up, left-down, left-up for
         // each dx before dy grows.
         for (int dy = 1; dy <= rangeY; dy++) {
            for (int dx = 1; dx <= rangeX; dx++) {
               if (!collides(posX + dx, posY + dy, false)) {
                  posY += dy;
                  posX += dx;
                  return;
               }
               if (!collides(posX + dx, posY - dy, false)) {
                  posY -= dy;
                  posX += dx;
                  return;
               }
               if (!collides(posX - dx, posY + dy, false)) {
                  posY += dy;
                  posX -= dx;
                  return;
               }
               if (!collides(posX - dx, posY - dy, false)) {
                  posY -= dy;
                  posX -= dx;
                  return;
               }
            }
         }
      }
   }

   /**
    * Applies a pickup at a cell. The low seven bits pick the effect, the high bit is kept in any
    * cell it rewrites, and types that are not listed do nothing.
    */
   private void collectItem(int row, int col) {
      byte cell = map.cells[row][col];
      int type = cell & 0x7f;
      int flags = cell & 0x80;
      switch (type) {
         // 2500 points, and the cell is emptied down to its high bit.
         case 30:
            game.score += 2500;
            level.levelScore += 2500;
            game.playSound(2);
            map.cells[row][col] = (byte) flags;
            break;
         // 1000 points plus one life, with lives capped at 9.
         case 12:
            game.score += 1000;
            level.levelScore += 1000;
            if (game.lives < 9) {
               game.lives++;
               level.hudDirty = true;
            }
            game.playSound(2);
            map.cells[row][col] = (byte) flags;
            break;
         // Checkpoint: the previous checkpoint cell goes back to empty if it still shows type 35,
         // and this cell becomes 35. A start tile of another type is left unchanged.
         case 34:
            game.score += 200;
            level.levelScore += 200;
            byte oldCheckpoint = map.cells[checkpointRow][checkpointCol];
            if ((oldCheckpoint & 0x7f) == 35)
               map.cells[checkpointRow][checkpointCol] = (byte) (oldCheckpoint & 0x80);
            checkpointRow = row;
            checkpointCol = col;
            // The checkpoint records the current standing state so that restart() can bring it
            // back through respawnStanding.
            respawnStanding = standing;
            game.playSound(2);
            map.cells[row][col] = (byte) (35 | flags);
            break;
         // Passage pickups add 500 to game.score only and count down pickupsLeft, but they leave
         // the cell alone. The passage code in update() rewrites the cell right after each of
         // these calls, so each pickup is taken once.
         case 93:
         case 94:
         case 97:
         case 98:
         case 101:
         case 102:
            game.score += 500;
            level.pickupsLeft--;
            level.hudDirty = true;
            game.playSound(1);
            break;
      }
   }

   /**
    * Steps the stun sequences by stateTimer, which update() has just decremented, so a sequence
    * started with stateTimer = 3 shows its frames over the next three ticks. Action 1 ends with
    * the player stunned and busy still set, which keeps queueStun and queueStandChange blocked for
    * the whole stun; action 2 clears both.
    */
   private void handleQueuedAction() {
      if (queuedAction == 1) {
         if (stateTimer == 2)
            setFrame(20);
         else if (stateTimer == 1)
            setFrame(21);
         else if (stateTimer == 0) {
            setFrame(22);
            stunned = true;
            // 550 ticks of stun; update() counts them down and queues action 2 at zero.
            stunTimer = 550;
            queuedAction = (byte) 0;
         }
      }
      if (queuedAction == 2) {
         if (stateTimer == 2)
            setFrame(21);
         else if (stateTimer == 1)
            setFrame(20);
         else if (stateTimer == 0) {
            setFrame(0);
            stunned = false;
            busy = false;
            queuedAction = (byte) 0;
         }
      }
      if (queuedAction == 3) {
         if (stateTimer == 2)
            setFrame(10);
         else if (stateTimer == 1)
            setFrame(9);
         else if (stateTimer == 0) {
            setFrame(0);
            standing = false;
            // Chains into the stun. stateTimer is set back to 3 in this tick, so the next
            // decrement gives 2 and action 1 starts with frame 20.
            queuedAction = (byte) 1;
            stateTimer = 3;
         }
      }
   }

   /**
    * Plays the three-frame posture change. standing changes only on the last step, so for two
    * ticks the player shows frames of the new posture while jump strength and bounce limits still
    * follow the old one.
    */
   private void handleQueuedMove() {
      if (queuedMove == 1) {
         if (stateTimer == 2)
            setFrame(9);
         else if (stateTimer == 1)
            setFrame(10);
         else if (stateTimer == 0) {
            setFrame(11);
            standing = true;
            busy = false;
            queuedMove = (byte) 0;
         }
      }
      if (queuedMove == 2) {
         if (stateTimer == 2)
            setFrame(10);
         else if (stateTimer == 1)
            setFrame(9);
         else if (stateTimer == 0) {
            setFrame(0);
            standing = false;
            busy = false;
            queuedMove = (byte) 0;
         }
      }
   }

   /**
    * Finishes a plain animation started by animateTo(f): f shows at once, and the next three ticks
    * show f + 1, f and then the base frame. For example, animateTo(frame + 1) from frame 0 gives
    * 1, 2, 1, 0.
    */
   private void handleAnimation() {
      if (stateTimer == 2)
         setFrame(frame + 1);
      else if (stateTimer == 1)
         setFrame(frame - 1);
      else if (stateTimer == 0) {
         if (standing)
            setFrame(11);
         else
            setFrame(0);
         busy = false;
      }
   }

   /**
    * Starts a change to the other posture unless a sequence is running. A call made while busy is
    * dropped, not deferred.
    */
   public void queueStandChange() {
      if (!busy) {
         if (standing)
            queuedMove = (byte) 2;
         else
            queuedMove = (byte) 1;
         busy = true;
         stateTimer = 3;
      }
   }

   /**
    * Starts a stun; a standing player goes through action 3, so it lies down before the stun
    * frames play. A call made while busy is dropped.
    */
   public void queueStun() {
      if (!busy) {
         if (standing)
            queuedAction = (byte) 3;
         else
            queuedAction = (byte) 1;
         busy = true;
         stateTimer = 3;
      }
   }

   /**
    * This cancels a plain animation and snaps to the base frame (11 when standing, otherwise 0).
    * It does nothing while a queued move or action is pending or while stunned.
    */
   public void settle() {
      if (!stunned && queuedMove == 0 && queuedAction == 0) {
         stateTimer = 0;
         busy = false;
         if (standing)
            setFrame(11);
         else
            setFrame(0);
      }
   }

   /**
    * Applies a trigger tile the player touched; types that are not listed do nothing. The speed
    * tiles 15, 39 and 26 replace one another and restart speedTimer at 450, with a sound only when
    * the effect is newly entered.
    */
   public void interactTile(int row, int col) {
      byte cell = map.cells[row][col];
      int type = cell & 0x7f;
      int flags = cell & 0x80;
      switch (type) {
         case 18:
            // Tile 18 stands a lying player up. settle() first ends any plain animation so that
            // the busy check in queueStandChange passes.
            if (!standing && !stunned && queuedMove == 0) {
               settle();
               queueStandChange();
               game.playSound(3);
            }
            break;
         case 15:
            if (!pullReversed)
               game.playSound(6);
            pullReversed = true;
            slow = false;
            fast = false;
            // Reversing the pull also clears atWall, so the pull acts on the player from the next
            // tick.
            atWall = false;
            speedTimer = 450;
            break;
         // Tile 11 is the opposite of tile 18 and lays a standing player down.
         case 11:
            if (standing && !stunned && queuedMove == 0) {
               settle();
               queueStandChange();
               game.playSound(4);
            }
            break;
         case 39:
            if (!fast)
               game.playSound(6);
            pullReversed = false;
            slow = false;
            fast = true;
            speedTimer = 450;
            break;
         case 26:
            if (!slow)
               game.playSound(6);
            pullReversed = false;
            slow = true;
            fast = false;
            speedTimer = 450;
            break;
         // Tile 22 stuns. If the player is already stunned, only stunTimer is refreshed: busy
         // stays set through the stun and settle() does nothing while stunned, so queueStun has no
         // effect.
         case 22:
            if (!stunned)
               game.playSound(5);
            else
               stunTimer = 550;
            settle();
            queueStun();
      }
   }

   /**
    * Shows newFrame now and lets handleAnimation finish it over three ticks. Every caller in
    * update() checks !busy first, so a running sequence is never cut short by it.
    */
   public void animateTo(int newFrame) {
      setFrame(newFrame);
      stateTimer = 3;
      busy = true;
   }

   /**
    * Worked numbers: a lying player gets -105, and slow adds -105 >> 2 = -27 for -132. A flagged
    * tile subtracts the same quarter instead, giving -78. When both apply, slow comes first: -132
    * becomes -132 + 33 = -99.
    */
   private int jumpSpeed() {
      // Velocities are in tenths of a pixel per tick, and negative values point up the Y axis.
      // A standing ball jumps harder and a stunned one weaker.
      int speed = -105;
      if (standing)
         speed = -150;
      else if (stunned)
         speed = -75;
      if (slow)
         speed += speed >> 2;
      if (onSpecialTile)
         speed -= speed >> 2;
      return speed;
   }

   /**
    * Most negative rebound allowed, so a bounce never leaves faster than the size of this limit.
    * With slow, a lying player's -70 becomes -70 + (-18) = -88.
    */
   private int fallLimit() {
      int limit;
      if (standing)
         limit = -100;
      else if (stunned)
         limit = -50;
      else
         limit = -70;
      if (slow)
         limit += limit >> 2;
      return limit;
   }

   /**
    * Resolves contact with a plain surface. A jump replaces the speed; an impact above 20 bounces
    * back and halves bounceSpeed for the next landing; a speed from -19 to 20 leaves the player
    * resting with speed 20; faster motion away from the surface is returned unchanged.
    */
   private int clampSpeed(int speed, boolean jump) {
      if (jump) {
         speed = jumpSpeed();
         atWall = false;
         bounceSpeed = 0;
      } else if (speed > 20) {
         // Lying impact at 80: -80 is clamped to the limit -70 and returned, leaving -35 stored.
         // The next landing returns -35 and leaves -18. The one after that computes -9, which is
         // above -10, so the player comes to rest instead.
         if (bounceSpeed == 0) {
            bounceSpeed = -speed;
            int limit = fallLimit();
            if (bounceSpeed < limit)
               bounceSpeed = limit;
         }
         speed = bounceSpeed;
         bounceSpeed >>= 1;
         if (bounceSpeed > -10) {
            atWall = true;
            speed = 20;
            bounceSpeed = 0;
         }
      } else if (speed > -20) {
         // A resting player keeps a speed of 20 into the surface, so the next tick's steps run
         // into it again and the contact is handled again.
         atWall = true;
         speed = 20;
         bounceSpeed = 0;
      }
      return speed;
   }

   /**
    * Advances the player one tick. Dying and reaching the armed exit each take the whole tick.
    * Otherwise it runs the sequence and effect timers, the jump and the pull, then the vertical
    * steps and the sideways steps, with each pixel checked by collides(..., true) and each blocked
    * pixel resolved slot by slot, and it finally stores the velocities.
    */
   public void update() {
      // One flag per entity, so a stunned player reverses each moving platform at most once per
      // tick even if several steps or slots touch it.
      boolean[] reversed = null;
      if (level.entityDirections != null)
         reversed = new boolean[level.entityDirections.length];
      // While dying, the timer counts down the death animation. At zero the player either
      // respawns or the game ends, and nothing else runs that tick.
      if (dying) {
         stateTimer--;
         if (stateTimer == 0) {
            if (game.lives == 0)
               level.game.gameOver();
            else
               restart();
         }
      } else if (level.exitArmed && level.exitX < posX
         && posX < level.exitX + 24 && level.exitY < posY
         && posY < level.exitY + 36) {
         // The exit box is 24 by 36 pixels from exitX and exitY, with strict bounds, so a centre
         // lying exactly on an edge does not count. Clearing exitArmed makes completion fire once.
         level.exitArmed = false;
         game.playSound(7);
         game.playMusic(1);
         level.levelComplete = true;
      } else {
         // The tick works on copies. velocityY is stored after the vertical loop and velocityX at
         // the very end, so a return through die() leaves the previous velocities in place.
         int newVelocityX = velocityX;
         int newVelocityY = velocityY;
         int newCarry = carry;
         // Sequences advance before any movement, so a frame change here, with its setFrame()
         // nudge, happens before this tick's collisions.
         if (stateTimer != 0) {
            stateTimer--;
            // Action and move handlers run in that order. handleAnimation runs only when neither
            // is pending and the player is not stunned, so a plain animation never overrides a
            // queued sequence.
            if (queuedAction != 0)
               handleQueuedAction();
            if (queuedMove != 0)
               handleQueuedMove();
            if (busy && !stunned && queuedMove == 0 && queuedAction == 0)
               handleAnimation();
         }
         if (speedTimer != 0) {
            speedTimer--;
            // The HUD shows speedTimer / 30 and is redrawn only when that value changes: 450
            // counts down to 449, which gives 14.
            int seconds = speedTimer / 30;
            if (level.hudIndex != seconds) {
               level.hudIndex = seconds;
               level.hudDirty = true;
            }
            if (speedTimer == 0) {
               pullReversed = false;
               fast = false;
               slow = false;
            }
         }
         // The stun countdown runs after the speed countdown, so when both are active its value is
         // the one left in hudIndex.
         if (stunTimer != 0) {
            stunTimer--;
            int seconds = stunTimer / 30;
            if (level.hudIndex != seconds) {
               level.hudIndex = seconds;
               level.hudDirty = true;
            }
            if (stunTimer == 0) {
               // When the stun ends, action 2 plays the reverse animation that clears stunned.
               queuedAction = (byte) 2;
               stateTimer = 3;
            }
         }
         // Holding button 4 cancels the jump button.
         boolean jumpPressed = (inputFlags & 0x8) != 0 && (inputFlags & 0x4) == 0;
         // Tile under the player's centre. row is overwritten later by the vertical steps, and the
         // sideways part reads whatever value it has by then.
         int col = posX / 12;
         int row = posY / 12;
         // low 7 bits hold the tile type, the high bit marks a special tile
         byte cell = map.cells[row][col];
         int tile = cell & 0x7f;
         onSpecialTile = (cell & 0x80) != 0;
         // A jump starts here only from rest against a surface; otherwise a jump press is handled
         // on landing, inside the step loop.
         if (jumpPressed && atWall) {
            newVelocityY = jumpSpeed();
            atWall = false;
         }
         // Gravity-like acceleration along velocityY applies unless the player rests at a wall. On
         // a flagged tile while standing it applies anyway, with a negative acceleration, so the
         // pull reverses.
         if (!atWall || onSpecialTile && standing) {
            // A normal fall adds 8 per tick up to 80, so from rest it reaches 8 pixels per tick
            // after 10 ticks. On a flagged tile a lying player gets 6 up to 20 (80 when stunned),
            // and a standing player gets -5 down to -20 (-80 when stunned), so it moves against
            // the pull.
            int maxSpeed = 80;
            int acceleration = 8;
            if (onSpecialTile) {
               if (!stunned)
                  maxSpeed = 20;
               if (standing) {
                  acceleration = -5;
                  atWall = false;
               } else
                  acceleration = 6;
            }
            newVelocityY += acceleration;
            if (newVelocityY > maxSpeed)
               newVelocityY = maxSpeed;
            else if (onSpecialTile && standing && -newVelocityY > maxSpeed)
               newVelocityY = -maxSpeed;
         }
         boolean onBooster = false;
         // Booster tiles push by 80, or by 40 on tile 75, while newVelocityY is at least -80. In
         // screen terms the push is always upward: subtracting works against a downward pull, and
         // adding works along an upward one.
         if (tile == 45 || tile == 51 || tile == 53
            || tile == 55 || tile == 67 || tile == 71
            || tile == 75) {
            if (newVelocityY >= -80) {
               if (pullReversed)
                  newVelocityY += (tile == 75) ? 40 : 80;
               else
                  newVelocityY -= (tile == 75) ? 40 : 80;
            }
            atWall = false;
            onBooster = true;
         }
         // The sign is flipped so that the step direction is in screen terms when pullReversed
         // reverses the axis; it is flipped back two lines below.
         if (pullReversed)
            newVelocityY = -newVelocityY;
         // Example: newVelocityY = 57 gives 5 one-pixel steps this tick, and the remaining 7
         // tenths are not carried over. A speed of 110 or more still gives only 10 steps.
         int steps = Math.abs(newVelocityY) / 10;
         int dir = newVelocityY == 0 ? 0 : (newVelocityY < 0 ? -1 : 1);
         // falling is true when moving with the pull or when newVelocityY is 0; it picks which of
         // the two tile-resolution branches below runs.
         boolean falling = ((dir >= 0 && !pullReversed)
            || (dir <= 0 && pullReversed));
         if (steps > 10)
            steps = 10;
         if (pullReversed)
            newVelocityY = -newVelocityY;
         for (int step = 0; step < steps; step++) {
            // Each step tests one pixel ahead with tracking, which refreshes targetIndex for the
            // slot loop below.
            boolean hit = collides(posX, posY + dir, true);
            row = (posY + dir) / 12;
            tile = map.cells[row][col] & 0x7f;
            // Passage cells 101 to 104 in the next row are put into the first free hit slot (-1)
            // and force a hit, so the passage case in the switch runs for them.
            if (tile == 101 || tile == 102 || tile == 103 || tile == 104) {
               for (int slot = 0; slot < map.hitCols.length; slot++) {
                  if (map.hitCols[slot] == -1) {
                     map.hitCols[slot] = col;
                     map.hitRows[slot] = row;
                     hit = true;
                     break;
                  }
               }
            }
            if (hit) {
               boolean stop = false;
               int count = map.hitCols.length;
               // Every slot is visited, including empty ones. An empty slot stands for the tracked
               // entity when there is one; otherwise its code stays 0 and case 0 skips it.
               for (int index = 0; index < count; index++) {
                  int hitTile = 0;
                  int hitFlags = 0;
                  int hitRow = map.hitRows[index];
                  int hitCol = map.hitCols[index];
                  if (hitRow != -1 && hitCol != -1) {
                     byte hitCell = map.cells[hitRow][hitCol];
                     hitTile = hitCell & 0x7f;
                     hitFlags = hitCell & 0x80;
                  } else if (targetIndex != -1) {
                     // entities are mapped to pseudo tile codes 200..202
                     switch (level.entityKinds[targetIndex]) {
                        // Moving with the pull, kinds 0 and 1 are harmful pseudo codes (201, 202)
                        // unless the player is stunned, and all kinds become the platform code 200
                        // when stunned.
                        case 0:
                           if (stunned)
                              hitTile = 200;
                           else
                              hitTile = 201;
                           break;
                        case 1:
                           if (stunned)
                              hitTile = 200;
                           else
                              hitTile = 202;
                           break;
                        case 2:
                           hitTile = 200;
                           break;
                        default:
                           break;
                     }
                  }
                  // The label lets nested cases leave the whole tile switch with break tileSwitch,
                  // which skips the carry reset and slip attempt that follow the inner switch.
                  tileSwitch: switch (hitTile) {
                     case 0:
                        break;
                     case 1:
                     case 62:
                     case 63:
                     case 64:
                     case 65:
                     case 85:
                     case 86:
                     case 87:
                     case 88:
                     case 89:
                     case 90:
                     case 91:
                     case 92:
                        // Hazard tiles kill unless stunned. While stunned they stop the player, and
                        // when falling the player rests against the wall.
                        if (stunned) {
                           if (falling) {
                              atWall = true;
                              stop = true;
                              newVelocityY = 20;
                              break;
                           }
                           // Moving against the pull into a hazard while stunned only turns the
                           // speed back to 20; the scan is not stopped.
                           newVelocityY = 20;
                           break;
                        }
                        die();
                        return;
                     case 11:
                     case 15:
                     case 18:
                     case 22:
                     case 26:
                     case 39:
                        // Trigger tiles fire their effect and then block like any other solid
                        // tile.
                        interactTile(map.hitRows[index], map.hitCols[index]);
                        /* fall through */
                     default:
                        // The remaps below turn some slope codes into the plain floor 2 or into
                        // 110, depending on the pull; the branch for moving against the pull
                        // remaps the opposite pairs.
                        if (falling) {
                           if (!pullReversed) {
                              if (hitTile == 6 || hitTile == 5)
                                 hitTile = 2;
                              if (hitTile == 116 || hitTile == 115)
                                 hitTile = 110;
                           } else {
                              if (hitTile == 3 || hitTile == 4)
                                 hitTile = 2;
                              if (hitTile == 113 || hitTile == 114)
                                 hitTile = 110;
                           }
                           switch (hitTile) {
                              // Plain floor: first try a one-pixel diagonal slip, right before
                              // left, so that contact at a corner becomes a sideways slip instead
                              // of a landing.
                              case 2: {
                                 boolean slid = false;
                                 if (!collides(posX + 1, posY + dir, false)) {
                                    posY += dir;
                                    posX++;
                                    slid = true;
                                 } else if (!collides(posX - 1, posY + dir, false)) {
                                    posY += dir;
                                    posX--;
                                    slid = true;
                                 }
                                 if (slid)
                                    break tileSwitch;
                                 // A hard landing (above 40) with no sequence running only starts
                                 // the squash animation. busy is now set, so a later step or tick
                                 // takes the jump, bounce or rest path below.
                                 if (newVelocityY > 40 && !busy) {
                                    animateTo(frame + 1);
                                    newCarry = carry;
                                    break tileSwitch;
                                 }
                                 // Carry example for a lying player: the first jump leaves at -105
                                 // - 20 = -125 with carry -40, the next at -145 with -60, then
                                 // -165 with -80 clamped to -70. After that each jump leaves at
                                 // -175.
                                 if (jumpPressed) {
                                    bounceSpeed = 0;
                                    newCarry = carry;
                                    if (newCarry == 0)
                                       newCarry = -20;
                                    newVelocityY = jumpSpeed() + newCarry;
                                    atWall = false;
                                    newCarry -= 20;
                                    if (newCarry < -70)
                                       newCarry = -70;
                                    break tileSwitch;
                                 }
                                 // Bounces off plain floor lose a quarter each time. A lying
                                 // impact at 80 leaves at -70 (the limit), then at -53, -40, -30
                                 // and so on, until the stored value rises above -10 and the
                                 // player rests.
                                 if (newVelocityY > 20 && !atWall) {
                                    if (bounceSpeed == 0) {
                                       bounceSpeed = -newVelocityY;
                                       int limit = fallLimit();
                                       if (bounceSpeed < limit)
                                          bounceSpeed = limit;
                                    }
                                    newVelocityY = bounceSpeed;
                                    bounceSpeed = 3 * bounceSpeed >> 2;
                                    if (bounceSpeed > -10) {
                                       atWall = true;
                                       newVelocityY = 20;
                                       bounceSpeed = 0;
                                    }
                                    break tileSwitch;
                                 }
                                 // A slow contact rests the player with speed 20 and no pending
                                 // bounce.
                                 if (newVelocityY > -20) {
                                    atWall = true;
                                    newVelocityY = 20;
                                    bounceSpeed = 0;
                                 }
                                 break tileSwitch;
                              }
                              // Slopes 3, 6, 52, 113 and 116 after the remap; only 3 and 6 keep
                              // the jump carry.
                              case 3:
                              case 6:
                              case 52:
                              case 113:
                              case 116:
                                 if (hitTile != 6 && hitTile != 3)
                                    newCarry = 0;
                                 // A landing at 80 or more with no sequence running starts a roll
                                 // animation, frame + 5 or frame + 7 by pull direction. The
                                 // mirrored slopes below swap the two offsets.
                                 if (newVelocityY >= 80 && !busy) {
                                    if (pullReversed) {
                                       animateTo(frame + 7);
                                       break tileSwitch;
                                    }
                                    animateTo(frame + 5);
                                    break tileSwitch;
                                 }
                                 // At 60: bounceSpeed = -(60 >> 1) = -30, which is within the half
                                 // limit -35 for a lying player. The player leaves at -30 and,
                                 // when velocityX is not positive, also at -30 sideways; the
                                 // stored bounce becomes -23.
                                 if (newVelocityY > 40 && !atWall) {
                                    if (bounceSpeed == 0) {
                                       bounceSpeed = -(newVelocityY >> 1);
                                       int limit = fallLimit() >> 1;
                                       if (bounceSpeed < limit)
                                          bounceSpeed = limit;
                                    }
                                    newVelocityY = bounceSpeed;
                                    if (newVelocityX <= 0)
                                       newVelocityX = bounceSpeed;
                                    bounceSpeed = 3 * bounceSpeed >> 2;
                                    if (bounceSpeed > -10) {
                                       atWall = true;
                                       newVelocityY = 20;
                                       bounceSpeed = 0;
                                    }
                                    break tileSwitch;
                                 }
                                 // With no sideways speed and a slow contact, the player moves one
                                 // pixel along the pull and one toward negative X and then rests.
                                 // A standing player on a flagged tile stays put.
                                 if (newVelocityX == 0) {
                                    if (onSpecialTile && standing
                                       || collides(posX - 1, posY + dir, false))
                                       break tileSwitch;
                                    posY += dir;
                                    posX--;
                                    atWall = true;
                                    newVelocityY = 20;
                                    bounceSpeed = 0;
                                    stop = true;
                                    break tileSwitch;
                                 }
                                 if (newVelocityY > -20) {
                                    atWall = true;
                                    newVelocityY = 20;
                                    bounceSpeed = 0;
                                 }
                                 break tileSwitch;
                              // Mirror of the previous case for slopes 4, 5, 114 and 115: the
                              // sideways push is positive and the bounce threshold is 20 instead
                              // of 40.
                              case 4:
                              case 5:
                              case 114:
                              case 115:
                                 if (hitTile != 5 && hitTile != 4)
                                    newCarry = 0;
                                 if (newVelocityY >= 80 && !busy) {
                                    if (pullReversed) {
                                       animateTo(frame + 5);
                                       break tileSwitch;
                                    }
                                    animateTo(frame + 7);
                                    break tileSwitch;
                                 }
                                 if (newVelocityY > 20 && !atWall) {
                                    if (bounceSpeed == 0) {
                                       bounceSpeed = -(newVelocityY >> 1);
                                       int limit = fallLimit() >> 1;
                                       if (bounceSpeed < limit)
                                          bounceSpeed = limit;
                                    }
                                    newVelocityY = bounceSpeed;
                                    if (newVelocityX <= 0)
                                       newVelocityX = -bounceSpeed;
                                    bounceSpeed = 3 * bounceSpeed >> 2;
                                    if (bounceSpeed > -10) {
                                       atWall = true;
                                       newVelocityY = 20;
                                       bounceSpeed = 0;
                                    }
                                    break tileSwitch;
                                 }
                                 if (newVelocityX == 0) {
                                    if (onSpecialTile && standing
                                       || collides(posX + 1, posY + dir, false))
                                       break tileSwitch;
                                    posY += dir;
                                    posX++;
                                    atWall = true;
                                    newVelocityY = 20;
                                    bounceSpeed = 0;
                                    stop = true;
                                    break tileSwitch;
                                 }
                                 if (newVelocityY > -20) {
                                    atWall = true;
                                    newVelocityY = 20;
                                    bounceSpeed = 0;
                                 }
                                 break tileSwitch;
                              // Contact with a moving platform, or with an entity while stunned,
                              // when moving with the pull. The box size follows the kind: 18 by 9
                              // for kind 2, 24 by 24 for kind 0 and 12 by 12 otherwise.
                              case 200: {
                                 int entityTop = level.entityTiles[targetIndex][0] * 12
                                    + level.entityOffsets[targetIndex][1];
                                 int entityLeft = level.entityTiles[targetIndex][1] * 12
                                    + level.entityOffsets[targetIndex][0];
                                 int entityHeight;
                                 int entityWidth;
                                 if (level.entityKinds[targetIndex] == 2) {
                                    entityHeight = 9;
                                    entityWidth = 18;
                                 } else if (level.entityKinds[targetIndex] == 0) {
                                    entityHeight = 24;
                                    entityWidth = 24;
                                 } else {
                                    entityHeight = 12;
                                    entityWidth = 12;
                                 }
                                 byte moveX = level.entityDirections[targetIndex][0];
                                 if (level.entityDirections[targetIndex][1] != 0) {
                                    // A vertically moving platform hit on its far side pushes the
                                    // player onto the opposite face. While stunned it reverses the
                                    // platform instead, at most once per tick through reversed[].
                                    if (!pullReversed && posY - halfHeight >= entityTop
                                       || pullReversed && posY + halfHeight <= entityTop + entityHeight) {
                                       int targetY = entityTop + entityHeight + halfHeight;
                                       if (pullReversed)
                                          targetY = entityTop - halfHeight;
                                       // The entity is copied because the later paths use it after
                                       // collides() calls.
                                       int entity = targetIndex;
                                       if (!collides(posX, targetY, false)) {
                                          posY = targetY;
                                          newVelocityY = 20;
                                          stop = true;
                                          break;
                                       }
                                       if (stunned) {
                                          if (!reversed[entity]) {
                                             if (level.entityDirections[entity][1] != 0)
                                                level.entityDirections[entity][1]
                                                   = (byte) -level.entityDirections[entity][1];
                                             else
                                                level.entityDirections[entity][0]
                                                   = (byte) -level.entityDirections[entity][0];
                                          }
                                          reversed[entity] = true;
                                          break;
                                       }
                                       die();
                                       return;
                                    }
                                    // Player on the near side of a vertical mover: a jump leaves
                                    // at full jump speed, with the squash animation when no
                                    // sequence runs.
                                    if (jumpPressed) {
                                       newVelocityY = jumpSpeed();
                                       atWall = false;
                                       if (!busy)
                                          animateTo(frame + 1);
                                       break tileSwitch;
                                    }
                                    // At rest, the player is snapped to stand on the surface, and
                                    // steps = 0 ends the step loop after this step.
                                    if (atWall) {
                                       int targetY = entityTop - halfHeight;
                                       if (pullReversed)
                                          targetY = entityTop + entityHeight + halfHeight;
                                       // Copied before the tracked check, which overwrites
                                       // targetIndex.
                                       int entity = targetIndex;
                                       if (!collides(posX, targetY, true)) {
                                          posY = targetY;
                                          steps = 0;
                                          newVelocityY = 20;
                                          stop = true;
                                          break;
                                       }
                                       if (stunned) {
                                          if (!reversed[entity]) {
                                             if (level.entityDirections[entity][1] != 0)
                                                level.entityDirections[entity][1]
                                                   = (byte) -level.entityDirections[entity][1];
                                             else
                                                level.entityDirections[entity][0]
                                                   = (byte) -level.entityDirections[entity][0];
                                             reversed[entity] = true;
                                          }
                                          break;
                                       }
                                       // After the tracked check, targetIndex is -1 only when no
                                       // entity overlaps the spot. So the player dies only when
                                       // the map itself blocks it; a block by another entity
                                       // leaves it in place.
                                       if (targetIndex == -1) {
                                          die();
                                          return;
                                       }
                                    }
                                    break;
                                 }
                                 // Horizontal mover: the player is pushed out to the side it is
                                 // on. If it is on the pull's near side of the platform, it is
                                 // placed on the surface instead.
                                 if (moveX != 0) {
                                    int targetX = posX;
                                    int targetY = posY;
                                    if (posX > entityLeft + entityWidth)
                                       targetX = entityLeft + entityWidth + halfWidth;
                                    else if (posX < entityLeft)
                                       targetX = entityLeft - halfWidth;
                                    if (!pullReversed && posY < entityTop
                                       || pullReversed && posY > entityTop + entityHeight) {
                                       targetX = posX;
                                       targetY = entityTop - halfHeight;
                                       if (pullReversed)
                                          targetY = entityTop + entityHeight + halfHeight;
                                    }
                                    int entity = targetIndex;
                                    if (!collides(targetX, targetY, true)) {
                                       posX = targetX;
                                       posY = targetY;
                                       stop = true;
                                       break;
                                    }
                                    if (stunned) {
                                       if (!reversed[entity]) {
                                          level.entityDirections[entity][0]
                                             = (byte) -level.entityDirections[entity][0];
                                          reversed[entity] = true;
                                       }
                                       break;
                                    }
                                    if (targetIndex == -1) {
                                       die();
                                       return;
                                    }
                                 }
                                 break;
                              }
                              default:
                                 break;
                           }
                           // Reached by plain solids and by the platform case when it exits
                           // through a plain break. The carry resets, and the player tries a
                           // one-pixel diagonal slip, right first.
                           newCarry = 0;
                           boolean slid = false;
                           if (!collides(posX + 1, posY + dir, false)) {
                              posY += dir;
                              posX++;
                              slid = true;
                           } else if (!collides(posX - 1, posY + dir, false)) {
                              posY += dir;
                              posX--;
                              slid = true;
                           }
                           // A stunned player turns tiles 7 and 8 into 105 and starts a timed
                           // effect there, whether or not it slipped.
                           if ((hitTile == 7 || hitTile == 8) && stunned)
                              spawnEffect(hitRow, hitCol);
                           if (!slid) {
                              if (newVelocityY > 40 && !busy)
                                 animateTo(frame + 1);
                              // clampSpeed bounces the player or brings it to rest, except for a
                              // standing player on a flagged tile, whose speed is left as is.
                              if (!onSpecialTile || !standing)
                                 newVelocityY = clampSpeed(newVelocityY, jumpPressed);
                              // Side-push cells: 84, 108 and 83 move the player one pixel toward
                              // positive X, and 79, 109 and 82 one pixel toward negative X. When
                              // the push is blocked and the player is not stunned, the first hit
                              // slot is checked for hazard codes that kill, and index is rewound
                              // so the scan goes on from slot 1.
                              if (hitTile != 84 && hitTile != 108 && hitTile != 83) {
                                 if (hitTile == 79 || hitTile == 109 || hitTile == 82) {
                                    if (!collides(posX - 1, posY, true))
                                       posX--;
                                    else if (!stunned) {
                                       int firstRow = map.hitRows[0];
                                       int firstCol = map.hitCols[0];
                                       if (firstRow != -1 && firstCol != -1)
                                          hitTile = map.cells[firstRow][firstCol] & 0x7f;
                                       if (hitTile == 85 || hitTile == 86 || hitTile == 87
                                          || hitTile == 88 || hitTile == 89
                                          || hitTile == 63 || hitTile == 64
                                          || hitTile == 92)
                                          die();
                                       index = 0;
                                       count = map.hitCols.length;
                                       stop = false;
                                    }
                                 }
                              } else if (!collides(posX + 1, posY, true))
                                 posX++;
                              else if (!stunned) {
                                 int firstRow = map.hitRows[0];
                                 int firstCol = map.hitCols[0];
                                 if (firstRow != -1 && firstCol != -1)
                                    hitTile = map.cells[firstRow][firstCol] & 0x7f;
                                 if (hitTile == 85 || hitTile == 86 || hitTile == 87
                                    || hitTile == 88 || hitTile == 89
                                    || hitTile == 63 || hitTile == 64
                                    || hitTile == 92)
                                    die();
                                 index = 0;
                                 count = map.hitCols.length;
                                 stop = false;
                              }
                           }
                        } else {
                           // Moving against the pull, the remap is mirrored: the pairs that stay
                           // slopes here are the ones flattened when falling.
                           if (!pullReversed) {
                              if (hitTile == 113 || hitTile == 114)
                                 hitTile = 110;
                              if (hitTile == 3 || hitTile == 4)
                                 hitTile = 2;
                           } else {
                              if (hitTile == 116 || hitTile == 115)
                                 hitTile = 110;
                              if (hitTile == 6 || hitTile == 5)
                                 hitTile = 2;
                           }
                           switch (hitTile) {
                              case 3:
                              case 6:
                              case 113:
                              case 116:
                                 // A slope hit while on a booster nudges the player one pixel
                                 // diagonally toward negative X. A fast hit (-40 or less) with no
                                 // sequence running starts the roll animation. Otherwise the speed
                                 // becomes sideways speed of half its size: -30 gives velocityX
                                 // -15 and newVelocityY 0.
                                 if (onBooster) {
                                    if (!collides(posX - 1, posY + dir, false)) {
                                       posY += dir;
                                       posX--;
                                    }
                                 } else if (newVelocityY <= -40 && !busy) {
                                    if (pullReversed)
                                       animateTo(frame + 5);
                                    else
                                       animateTo(frame + 7);
                                 } else {
                                    if (newVelocityY != 0)
                                       newVelocityX = newVelocityY >> 1;
                                    newVelocityY = 0;
                                 }
                                 // Every path in this case ends the slot scan for this step.
                                 stop = true;
                                 break;
                              // Mirror of the previous case: the sideways speed becomes
                              // -(newVelocityY >> 1), so -30 gives +15.
                              case 4:
                              case 5:
                              case 114:
                              case 115:
                                 if (onBooster) {
                                    if (!collides(posX + 1, posY + dir, false)) {
                                       posY += dir;
                                       posX++;
                                    }
                                 } else if (newVelocityY <= -40 && !busy) {
                                    if (pullReversed)
                                       animateTo(frame + 7);
                                    else
                                       animateTo(frame + 5);
                                 } else {
                                    if (newVelocityY != 0)
                                       newVelocityX = -(newVelocityY >> 1);
                                    newVelocityY = 0;
                                 }
                                 stop = true;
                                 break;
                              // Platform contact while moving against the pull, on the same terms
                              // as the falling case but with the box height taken as 9 for every
                              // kind.
                              case 200: {
                                 int entityTop = level.entityTiles[targetIndex][0] * 12
                                    + level.entityOffsets[targetIndex][1];
                                 int entityLeft = level.entityTiles[targetIndex][1] * 12
                                    + level.entityOffsets[targetIndex][0];
                                 int entityWidth;
                                 if (level.entityKinds[targetIndex] == 2) {
                                    entityWidth = 18;
                                 } else if (level.entityKinds[targetIndex] == 0) {
                                    entityWidth = 24;
                                 } else {
                                    entityWidth = 12;
                                 }
                                 byte moveX = level.entityDirections[targetIndex][0];
                                 if (level.entityDirections[targetIndex][1] != 0) {
                                    // The player's top is at or beyond the platform's top on the
                                    // pull side, so it is caught by a vertical mover.
                                    if (!pullReversed && posY - halfHeight <= entityTop
                                       || pullReversed && posY + halfHeight >= entityTop + 9) {
                                       // When the scan is at slot 0 and slot 1 is empty, the
                                       // player just stops; otherwise it reverses the platform
                                       // when stunned or dies.
                                       if (index == 0 && map.hitCols[index + 1] == -1) {
                                          stop = true;
                                          break;
                                       }
                                       int entity = targetIndex;
                                       if (stunned) {
                                          if (!reversed[entity]) {
                                             if (level.entityDirections[entity][1] != 0)
                                                level.entityDirections[entity][1]
                                                   = (byte) -level.entityDirections[entity][1];
                                             else
                                                level.entityDirections[entity][0]
                                                   = (byte) -level.entityDirections[entity][0];
                                          }
                                          reversed[entity] = true;
                                          break;
                                       }
                                       die();
                                       return;
                                    }
                                    // Otherwise the player is placed past the platform's far side,
                                    // using a fixed 9-pixel thickness and a 2-pixel gap; with
                                    // pullReversed it is placed on the other side.
                                    int targetY = entityTop + 9 + halfHeight + 2;
                                    if (pullReversed)
                                       targetY = entityTop - halfHeight;
                                    int entity = targetIndex;
                                    if (!collides(posX, targetY, false)) {
                                       posY = targetY;
                                       steps = 0;
                                       newVelocityY = 20;
                                       stop = true;
                                       break;
                                    }
                                    if (stunned) {
                                       if (!reversed[entity]) {
                                          if (level.entityDirections[entity][1] != 0)
                                             level.entityDirections[entity][1]
                                                = (byte) -level.entityDirections[entity][1];
                                          else
                                             level.entityDirections[entity][0]
                                                = (byte) -level.entityDirections[entity][0];
                                          reversed[entity] = true;
                                       }
                                       break;
                                    }
                                    die();
                                    return;
                                 }
                                 if (moveX != 0) {
                                    int targetX = posX;
                                    int targetY = posY;
                                    // When the centre lies within the platform's width there is no
                                    // side to push to. If the spot is free, the rise ends instead,
                                    // with speed 20 and the step loop finished.
                                    boolean inside = false;
                                    if (posX > entityLeft + entityWidth)
                                       targetX = entityLeft + entityWidth + halfWidth;
                                    else if (posX < entityLeft)
                                       targetX = entityLeft - halfWidth;
                                    else
                                       inside = true;
                                    int entity = targetIndex;
                                    if (!collides(targetX, targetY, true)) {
                                       posX = targetX;
                                       posY = targetY;
                                       if (inside) {
                                          steps = 0;
                                          newVelocityY = 20;
                                       }
                                       stop = true;
                                       break;
                                    }
                                    if (stunned) {
                                       if (!reversed[entity]) {
                                          level.entityDirections[entity][0]
                                             = (byte) -level.entityDirections[entity][0];
                                          reversed[entity] = true;
                                       }
                                       break;
                                    }
                                    if (targetIndex == -1) {
                                       die();
                                       return;
                                    }
                                 }
                                 break;
                              }
                              // Any other blocking tile stops the rise at once.
                              default:
                                 newVelocityY = 0;
                                 if (hitTile != 7 && hitTile != 8 || !stunned)
                                    break;
                                 spawnEffect(hitRow, hitCol);
                                 break;
                           }
                        }
                        break;
                     // Item cells do not block: the slot is collected and the scan moves on, but
                     // the player does not advance on this step.
                     case 12:
                     case 30:
                     case 34:
                        collectItem(map.hitRows[index], map.hitCols[index]);
                        break;
                     // Vertical passage: a lying player whose left edge lines up exactly with the
                     // tile's left edge passes through. Otherwise it slips diagonally around the
                     // passage, bounces or rests.
                     case 94:
                     case 96:
                        if (standing
                           || posX - halfWidth != hitCol * 12) {
                           if (!collides(posX + 1, posY + dir, false)) {
                              posY += dir;
                              posX++;
                           } else if (!collides(posX - 1, posY + dir,
                              false)) {
                              posY += dir;
                              posX--;
                           } else if (falling)
                              newVelocityY = clampSpeed(newVelocityY, jumpPressed);
                           else
                              newVelocityY = 0;
                        } else {
                           posY += dir;
                           // Collected at the tile's centre row, 3 * 12 + 6 = 42 for row 3, after
                           // which the cell becomes 96, so the pickup happens once.
                           if (hitTile == 94 && posY == hitRow * 12 + 6) {
                              collectItem(hitRow, hitCol);
                              map.cells[hitRow][hitCol]
                                 = (byte) (96 | hitFlags);
                           }
                        }
                        break;
                     // Horizontal passage pair 101 and 102, with its passed forms 103 and 104: the
                     // player moves straight if it can, else diagonally right, else diagonally
                     // left. Collecting at the centre row rewrites the pair as 103 and 104,
                     // keeping each cell's high bit.
                     case 101:
                     case 102:
                     case 103:
                     case 104:
                        if (!collides(posX, posY + dir, false)) {
                           posY += dir;
                           if ((hitTile == 102 || hitTile == 101)
                              && posY == hitRow * 12 + 6) {
                              collectItem(hitRow, hitCol);
                              if (hitTile == 102) {
                                 // &= 0x80 keeps only the flag bit, and |= 0x67 then sets type
                                 // 103, so the left neighbour of a 102 becomes 103.
                                 map.cells[hitRow][hitCol - 1] &= 0x80;
                                 map.cells[hitRow][hitCol - 1]
                                    |= 0x67;
                                 map.cells[hitRow][hitCol]
                                    = (byte) (0x68 | hitFlags);
                              } else if (hitTile == 101) {
                                 map.cells[hitRow][hitCol]
                                    = (byte) (0x67 | hitFlags);
                                 map.cells[hitRow][hitCol + 1] &= 0x80;
                                 map.cells[hitRow][hitCol + 1]
                                    |= 0x68;
                              }
                           }
                        } else if (!collides(posX + 1, posY + dir, false)) {
                           // The collection and rewrite are the same when the diagonal move to the
                           // right is taken.
                           posY += dir;
                           posX++;
                           if ((hitTile == 102 || hitTile == 101)
                              && posY == hitRow * 12 + 6) {
                              collectItem(hitRow, hitCol);
                              if (hitTile == 102) {
                                 map.cells[hitRow][hitCol - 1] &= 0x80;
                                 map.cells[hitRow][hitCol - 1]
                                    |= 0x67;
                                 map.cells[hitRow][hitCol]
                                    = (byte) (0x68 | hitFlags);
                              } else if (hitTile == 101) {
                                 map.cells[hitRow][hitCol]
                                    = (byte) (0x67 | hitFlags);
                                 map.cells[hitRow][hitCol + 1] &= 0x80;
                                 map.cells[hitRow][hitCol + 1]
                                    |= 0x68;
                              }
                           }
                        } else if (!collides(posX - 1, posY + dir, false)) {
                           posY += dir;
                           posX--;
                           if ((hitTile == 102 || hitTile == 101)
                              && posY == hitRow * 12 + 6) {
                              collectItem(hitRow, hitCol);
                              if (hitTile == 102) {
                                 map.cells[hitRow][hitCol - 1] &= 0x80;
                                 map.cells[hitRow][hitCol - 1]
                                    |= 0x67;
                                 map.cells[hitRow][hitCol]
                                    = (byte) (0x68 | hitFlags);
                              } else if (hitTile == 101) {
                                 map.cells[hitRow][hitCol]
                                    = (byte) (0x67 | hitFlags);
                                 map.cells[hitRow][hitCol + 1] &= 0x80;
                                 map.cells[hitRow][hitCol + 1]
                                    |= 0x68;
                              }
                           }
                        } else if (falling)
                           newVelocityY = clampSpeed(newVelocityY, jumpPressed);
                        else
                           newVelocityY = 0;
                        break;
                     // Harmful entities kill when met while moving with the pull and not stunned;
                     // stunned contacts were mapped to 200 above.
                     case 201:
                     case 202:
                        die();
                        return;
                  }
                  // stop ends the slot scan for this step only; the step loop goes on unless a
                  // case also set steps to 0.
                  if (stop)
                     break;
               }
            } else {
               // A free pixel means the player moves and no longer rests against anything.
               posY += dir;
               atWall = false;
            }
         }
         // The carry is stored only here, so a change made by an earlier slot can be replaced by a
         // later one before the tick ends.
         carry = newCarry;
         velocityY = newVelocityY;
         // Buttons 2 and 1 accelerate velocityX in opposite directions; holding both does nothing.
         // The cap is 60, or 100 when fast.
         if ((inputFlags & 0x2) != 0 && (inputFlags & 0x1) == 0) {
            // With friction applied afterwards, holding button 2 from rest gives 13, 26, 39, 52
            // and then 58 every tick: the cap of 60 minus 2 for friction.
            newVelocityX += fast ? 18 : 15;
            if (fast && newVelocityX > 100)
               newVelocityX = 100;
            else if (!fast && newVelocityX > 60)
               newVelocityX = 60;
         } else if ((inputFlags & 0x2) == 0 && (inputFlags & 0x1) != 0) {
            newVelocityX -= fast ? 18 : 15;
            if (fast && newVelocityX < -100)
               newVelocityX = -100;
            else if (!fast && newVelocityX < -60)
               newVelocityX = -60;
         }
         // Current tiles set the push to -150, or to -75 on tile 76.
         if (tile == 44 || tile == 50 || tile == 76) {
            if (newVelocityX > 0)
               newVelocityX -= atWall ? 6 : 2;
            else if (newVelocityX < 0)
               newVelocityX += atWall ? 6 : 2;
            newVelocityX = (tile == 76) ? -75 : -150;
         } else if (tile == 43 || tile == 49 || tile == 52
            || tile == 54 || tile == 66 || tile == 69
            || tile == 73) {
            // This conveyor group sets 150 and then applies friction, so the tick ends at 148, or
            // 144 while at a wall.
            newVelocityX = 150;
            if (newVelocityX > 0)
               newVelocityX -= atWall ? 6 : 2;
            else if (newVelocityX < 0)
               newVelocityX += atWall ? 6 : 2;
         } else if (newVelocityX > 0) {
            newVelocityX -= atWall ? 6 : 2;
            if (newVelocityX < 0)
               newVelocityX = 0;
         } else if (newVelocityX < 0) {
            newVelocityX += atWall ? 6 : 2;
            if (newVelocityX > 0)
               newVelocityX = 0;
         }
         int speed = Math.abs(newVelocityX);
         // Speeds from 1 to 9 still move one pixel; otherwise speed / 10 is used, capped at six,
         // so 45 gives 4 and 100 gives 6.
         int sideSteps = speed < 10 && speed != 0 ? 1 : speed / 10;
         int sideDir = sideSteps == 0 ? 0 : (newVelocityX < 0 ? -1 : 1);
         if (sideSteps > 6)
            sideSteps = 6;
         for (int step = 0; step < sideSteps; step++) {
            // row holds whatever the vertical part last set: the start tile's row, or the row
            // probed by the last vertical step.
            boolean hit = collides(posX + sideDir, posY, true);
            int nextCol = (posX + sideDir) / 12;
            int nextTile = map.cells[row][nextCol] & 0x7f;
            // Vertical passage cells 97 to 100 in the next column are put into the first free hit
            // slot and force a hit, so the passage case runs for them.
            if (nextTile == 97 || nextTile == 98 || nextTile == 99 || nextTile == 100) {
               for (int slot = 0; slot < map.hitCols.length; slot++) {
                  if (map.hitCols[slot] == -1) {
                     map.hitCols[slot] = nextCol;
                     map.hitRows[slot] = row;
                     hit = true;
                     break;
                  }
               }
            }
            if (hit) {
               boolean stop = false;
               for (int index = 0; index < map.hitCols.length; index++) {
                  int hitTile = 0;
                  int hitFlags = 0;
                  int hitRow = map.hitRows[index];
                  int hitCol = map.hitCols[index];
                  if (hitRow != -1 && hitCol != -1) {
                     byte hitCell = map.cells[hitRow][hitCol];
                     hitTile = hitCell & 0x7f;
                     hitFlags = hitCell & 0x80;
                  } else if (targetIndex != -1) {
                     // Sideways, kinds 0 and 1 always count as harmful and kind 2 as a platform,
                     // whatever the stun state. The hazard case below lets a stunned player pass
                     // them.
                     switch (level.entityKinds[targetIndex]) {
                        case 0:
                           hitTile = 201;
                           break;
                        case 1:
                           hitTile = 202;
                           break;
                        case 2:
                           hitTile = 200;
                           break;
                        default:
                           break;
                     }
                  }
                  if (sideDir > 0) {
                     if (hitTile == 114)
                        hitTile = 110;
                     if (hitTile == 5)
                        hitTile = 2;
                  } else if (sideDir < 0) {
                     if (hitTile == 113)
                        hitTile = 110;
                     if (hitTile == 6)
                        hitTile = 2;
                  }
                  switch (hitTile) {
                     case 0:
                        break;
                     case 1:
                     case 62:
                     case 63:
                     case 64:
                     case 65:
                     case 85:
                     case 86:
                     case 87:
                     case 88:
                     case 89:
                     case 90:
                     case 91:
                     case 92:
                     case 201:
                     case 202:
                        // Hazards and harmful entities kill unless the player is stunned; a
                        // stunned player is neither killed nor stopped by them.
                        if (!stunned) {
                           die();
                           return;
                        }
                        break;
                     // Up-ramps under the normal pull: the player climbs one pixel per step while
                     // moving. If even that is blocked, it still rises one pixel and the scan goes
                     // on from slot 1, unless it is standing on a flagged tile.
                     case 3:
                     case 4:
                     case 113:
                     case 114: {
                        if (pullReversed)
                           break;
                        int dy = -1;
                        if (!collides(posX + sideDir, posY + dy, true)) {
                           posX += sideDir;
                           posY += dy;
                           break;
                        }
                        if (onSpecialTile && standing)
                           break;
                        posY += dy;
                        index = 0;
                        break;
                     }
                     case 5:
                     case 6:
                     case 115:
                     case 116: {
                        // Mirror for the reversed pull, or for a standing player on a flagged
                        // tile, whose acceleration is negative.
                        if (!pullReversed && (!onSpecialTile || !standing))
                           break;
                        int dy = 1;
                        if (!collides(posX + sideDir, posY + dy, true)) {
                           posX += sideDir;
                           posY += dy;
                           break;
                        }
                        posY += dy;
                        index = 0;
                        break;
                     }
                     case 11:
                     case 15:
                     case 18:
                     case 22:
                     case 26:
                     case 39:
                        interactTile(hitRow, hitCol);
                        /* fall through */
                     default:
                        // Against a wall at speeds up to 90, the sideways speed is zeroed. Above
                        // 90 with no sequence running, the impact animation (frame + 3) plays and
                        // the speed is kept. Only when busy and at a wall is a speed above 90
                        // reversed.
                        if (newVelocityX <= 90 && newVelocityX >= -90 || busy) {
                           if (atWall && (newVelocityX > 90 || newVelocityX < -90))
                              newVelocityX = -newVelocityX;
                           else
                              newVelocityX = 0;
                        } else
                           animateTo(frame + 3);
                        if ((hitTile == 7 || hitTile == 8) && stunned)
                           spawnEffect(hitRow, hitCol);
                        stop = true;
                        break;
                     // Item cells do not block sideways movement; the slot is collected and the
                     // scan goes on.
                     case 12:
                     case 30:
                     case 34:
                        collectItem(hitRow, hitCol);
                        break;
                     // Step tiles: try one pixel diagonally against the pull, then along it. If
                     // both are blocked, the player does not move this step, but the scan goes on.
                     case 52:
                     case 53:
                     case 54:
                     case 55: {
                        int dy = pullReversed ? 1 : -1;
                        if (!collides(posX + sideDir, posY + dy, true)) {
                           posX += sideDir;
                           posY += dy;
                           break;
                        }
                        if (!collides(posX + sideDir, posY - dy, true)) {
                           posX += sideDir;
                           posY -= dy;
                        }
                        break;
                     }
                     // Horizontal passage: a lying player whose top edge is exactly on the tile's
                     // top passes through. On 93 at the tile's centre column it collects, and the
                     // cell becomes 95 (0x5f), so the pickup happens once. Otherwise the player
                     // simply stays put this step.
                     case 93:
                     case 95:
                        if (!standing && posY - halfHeight == hitRow * 12) {
                           posX += sideDir;
                           if (hitTile == 93 && posX == hitCol * 12 + 6) {
                              collectItem(hitRow, hitCol);
                              map.cells[hitRow][hitCol]
                                 = (byte) (0x5f | hitFlags);
                           }
                        }
                        break;
                     // Vertical passage pair: 97 lies above 98. Collecting at the centre column
                     // rewrites them as 99 (0x63) and 100 (0x64), keeping each cell's high bit.
                     case 97:
                     case 98:
                     case 99:
                     case 100: {
                        if (!collides(posX + sideDir, posY, false)) {
                           posX += sideDir;
                           if ((hitTile == 97 || hitTile == 98)
                              && posX == hitCol * 12 + 6) {
                              collectItem(hitRow, hitCol);
                              if (hitTile == 97) {
                                 map.cells[hitRow][hitCol]
                                    = (byte) (0x63 | hitFlags);
                                 map.cells[hitRow + 1][hitCol] &= 0x80;
                                 map.cells[hitRow + 1][hitCol]
                                    |= 0x64;
                              } else if (hitTile == 98) {
                                 map.cells[hitRow - 1][hitCol] &= 0x80;
                                 map.cells[hitRow - 1][hitCol]
                                    |= 0x63;
                                 map.cells[hitRow][hitCol]
                                    = (byte) (0x64 | hitFlags);
                              }
                           }
                           break;
                        }
                        // When the straight move is blocked, the player climbs one pixel against
                        // the pull if that spot is free.
                        int dy = pullReversed ? 1 : -1;
                        if (!collides(posX + sideDir, posY + dy, false)) {
                           posX += sideDir;
                           posY += dy;
                        }
                        break;
                     }
                  }
               }
               if (stop)
                  break;
            } else {
               // After a free sideways move, a player resting on the ground also steps one pixel
               // along the pull if that is free, which keeps it in contact with a surface that
               // falls away. The step is skipped when the cell ahead at the new row holds 101, 102
               // or 94.
               posX += sideDir;
               if (atWall && (!onSpecialTile || !standing)) {
                  int dy = pullReversed ? -1 : 1;
                  if (!collides(posX, posY + dy, false)) {
                     int checkCol = (posX + sideDir) / 12;
                     row = (posY + dy) / 12;
                     int checkTile = map.cells[row][checkCol] & 0x7f;
                     if (checkTile != 101 && checkTile != 102 && checkTile != 94)
                        posY += dy;
                  }
               }
            }
         }
         // A resting player carries no pending bounce into the next tick.
         if (atWall)
            bounceSpeed = 0;
         velocityX = newVelocityX;
      }
   }

   /**
    * Renders the player centred on its position: the current frame while alive, one strip cell
    * during the first part of the death timer, and nothing after that.
    */
   public void draw(Graphics graphics) {
      // During the first part of the death timer, a strip image is stepped through: cell 0 above
      // 21, cell 1 from 21 to 18, cell 2 from 17 to 14. It is clipped to one cell of 23 pixels
      // when standing or 15 otherwise, and nothing is drawn after that.
      if (dying && stateTimer > 13) {
         // The caller's clip is saved here and restored after the strip, so only this draw is
         // confined to one cell.
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         int size = standing ? 23 : 15;
         int half = size >> 1;
         // Strip 24 holds the 23-pixel cells for the standing form, and strip 23 the 15-pixel
         // cells for the lying form.
         int image = standing ? 24 : 23;
         int screenX = map.toScreenX(posX) - half;
         int screenY = map.toScreenY(posY) - half;
         graphics.setClip(screenX, screenY, size, size);
         int cellIndex = 0;
         if (stateTimer <= 21 && stateTimer > 17)
            cellIndex = 1;
         else if (stateTimer <= 17 && stateTimer > 13)
            cellIndex = 2;
         // Shifting the strip up by cellIndex * size brings the chosen cell into the clip area.
         graphics.drawImage(frames[image], screenX,
            screenY - cellIndex * size, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      } else if (!dying) {
         // The frame is drawn centred: the half sizes are subtracted from the converted position
         // of the centre.
         int screenX = map.toScreenX(posX) - halfWidth;
         int screenY = map.toScreenY(posY) - halfHeight;
         graphics.drawImage(frames[frame], screenX, screenY, Graphics.TOP | Graphics.LEFT);
      }
   }
}
