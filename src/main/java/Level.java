import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level being played: its map, the player, the exit, the entities and the HUD.<p />
 *
 * Levels come from the packed resource /res/l (see PackedResourceReader). Entry 0 holds the
 * number of levels in one byte, then the tile set as TileMap reads it: the header (bitmap count,
 * loaded bitmap count, clampX, clampY, cell width, cell height, tile count, the index of the
 * first tile read from the second buffer, index mask and flag mask as bytes, then the background
 * colour as a big-endian int), the animations (a count byte, then for each an unused byte, the
 * frame delay, the frame count and the frames) and one record per tile (an unused byte, type,
 * image index, transform and kind, a kind-1 mask of cell width x cell height booleans row by
 * row, then a big-endian int parameter). The tile images are the PNG entries of /res/t.<p />
 *
 * Entries 1 to the level count hold one level each: the map bytes as TileMap reads them (rows,
 * columns, then the cells row by row), then big-endian shorts for the player's start x and y and
 * the top-left pixel of the 24 x 36 exit box, then an entity count byte and, for each entity,
 * the bytes kind, row, column, x offset, y offset, dx and dy.
 */
public class Level extends Canvas implements Runnable {
    // width of the HUD strip right of the map view
    private static final int HUD_WIDTH = 32;
    // placeholder colour of each entity kind
    private static final int[] ENTITY_COLOURS = {0xff2020, 0xff8000, 0xc0c0c0};

    public CrystalMidlet game;
    public TileMap map;
    public Player player;
    // HUD countdown in seconds, shown while above 0
    public int hudIndex;
    public boolean hudDirty;
    // cells turning empty: ticks left, row and column
    public int[] effectTimers = new int[8],
                 effectRows = new int[8],
                 effectCols = new int[8];
    public int entityCount;
    // {row, column} of each entity's cell and its {x, y} pixel offset from it
    public int[][] entityTiles, entityOffsets;
    public int[] entityKinds;
    // {dx, dy} of each entity
    public byte[][] entityDirections;
    public boolean exitArmed, levelComplete;
    public int exitX, exitY;
    public int levelScore, pickupsLeft;
    public int levelIndex, levelCount;
    private PackedResourceReader reader;
    private byte[] tileSet;
    private Image hud;
    // the cells as the map buffer last painted them
    private byte[][] shownCells;
    private PeriodicTask task;
    // a solid mask as large as the largest entity, to test entity boxes against the map
    private boolean[][] solid = new boolean[24][24];

    public Level(CrystalMidlet game) {
        this.game = game;
        reader = new PackedResourceReader("/res/l");
        tileSet = reader.readEntry();
        // The level count is the first byte of entry 0.
        levelCount = tileSet[0];
        // The HUD strip takes the canvas height as it is when the level is built.
        hud = Image.createImage(HUD_WIDTH, getHeight());
        // Every pixel of an entity box counts against the map; 24 x 24 fits the largest entity,
        // kind 0.
        for (int i = 0; i < 24; i++)
            for (int j = 0; j < 24; j++)
                solid[i][j] = true;
        load(0);
    }

    /**
     * Load a level of the pack and put the player at its start.
     */
    public void load(int index) {
        levelIndex = index;
        // Entry 0 is the tile set, so level i is entry i + 1.
        byte[] data = reader.readEntryAt(index + 1);
        map = new TileMap(tileSet, 1, tileSet, 1, data, 0, "/res/t", null,
                          0, 0, getWidth() - HUD_WIDTH, getHeight(), true, true);
        // The map bytes are rows and columns plus one byte per cell, so 20 x 100 cells put the
        // player's start at offset 2002.
        int offset = 2 + map.mapRows * map.mapCols, x = 0, y = 0;
        DataInputStream in = new DataInputStream(
            new ByteArrayInputStream(data, offset, data.length - offset));
        try {
            x = in.readShort();
            y = in.readShort();
            exitX = in.readShort();
            exitY = in.readShort();
            // The count and every entity field are signed bytes, so a dx of -1 moves left.
            entityCount = in.readByte();
            entityKinds = new int[entityCount];
            entityTiles = new int[entityCount][2];
            entityOffsets = new int[entityCount][2];
            entityDirections = new byte[entityCount][2];
            for (int i = 0; i < entityCount; i++) {
                entityKinds[i] = in.readByte();
                entityTiles[i][0] = in.readByte();
                entityTiles[i][1] = in.readByte();
                entityOffsets[i][0] = in.readByte();
                entityOffsets[i][1] = in.readByte();
                entityDirections[i][0] = in.readByte();
                entityDirections[i][1] = in.readByte();
            }
        } catch (IOException e) {
        }
        // the pairs 97/98 and 101/102 count once
        pickupsLeft = 0;
        for (int i = 0; i < map.mapRows; i++) {
            for (int j = 0; j < map.mapCols; j++) {
                // Bit 7 is a flag, so it is masked off before the tile is compared.
                int tile = map.cells[i][j] & 0x7f;
                if (tile == 93 || tile == 94 || tile == 97 || tile == 101)
                    pickupsLeft++;
            }
        }
        // A fresh table is all zero; filling it now keeps the first tick from counting every
        // loaded cell as a change.
        shownCells = new byte[map.mapRows][map.mapCols];
        cellsChanged();
        // A level with no pickups has its exit armed at once.
        exitArmed = pickupsLeft == 0;
        levelComplete = false;
        levelScore = 0;
        // The player is built once and only reset on later loads.
        if (player == null)
            player = new Player(x, y, 0, this, game);
        else
            player.reset(x, y, 0);
    }

    private int entityX(int entity) {
        // 12 pixels per column, so column 88 with offset 46 gives x 1102.
        return entityTiles[entity][1] * 12 + entityOffsets[entity][0];
    }

    private int entityY(int entity) {
        return entityTiles[entity][0] * 12 + entityOffsets[entity][1];
    }

    public int getEntityWidth(int entity) {
        // Kind 0 is 24 x 24, kind 1 is 12 x 12 and any other kind is 18 x 9.
        return entityKinds[entity] == 0 ? 24 : entityKinds[entity] == 1 ? 12 : 18;
    }

    public int getEntityHeight(int entity) {
        return entityKinds[entity] == 0 ? 24 : entityKinds[entity] == 1 ? 12 : 9;
    }

    /**
     * Tell whether the rectangle from (x1, y1) to (x2, y2) overlaps the one from (x3, y3) to
     * (x4, y4).
     */
    public boolean rectOverlaps(int x1, int y1, int x2, int y2,
                                int x3, int y3, int x4, int y4) {
        // The far corners are exclusive, so boxes from 0 to 10 and from 10 to 20 only touch and do
        // not overlap.
        return x1 < x4 && x3 < x2 && y1 < y4 && y3 < y2;
    }

    /**
     * Start play: the level ticks 30 times a second.
     */
    public void start() {
        // A second start makes no second task; 1000 / 30 is a 33 ms period.
        if (task == null)
            task = new PeriodicTask(this, 1000 / 30);
    }

    public void stop() {
        if (task != null)
            task.stop();
        // Clearing the task lets a later start make a new one.
        task = null;
    }

    /**
     * One tick of play.
     */
    public void run() {
        // an entity whose box would hit the map turns back
        for (int i = 0; i < entityCount; i++) {
            byte[] direction = entityDirections[i];
            // The box is tested one step ahead; a turning entity stays put this tick and moves
            // back on the next.
            if (map.collides(entityX(i) + direction[0], entityY(i) + direction[1],
                             getEntityWidth(i), getEntityHeight(i), solid, false)) {
                direction[0] = (byte) -direction[0];
                direction[1] = (byte) -direction[1];
            } else {
                entityOffsets[i][0] += direction[0];
                entityOffsets[i][1] += direction[1];
            }
        }
        // a broken brick empties when its timer runs out
        for (int i = 0; i < effectTimers.length; i++) {
            // 0 marks a free slot; a timer set to 15 empties its cell on the 15th tick after.
            if (effectTimers[i] != 0 && --effectTimers[i] == 0)
                map.cells[effectRows[i]][effectCols[i]] = 0;
        }
        player.update();
        if (levelComplete) {
            if (levelIndex + 1 < levelCount) {
                // The tick goes on and paints the new level; after the last level it returns
                // before painting.
                load(levelIndex + 1);
            } else {
                game.gameOver();
                return;
            }
        }
        // exitArmed only ever turns on during play; only load clears it.
        if (pickupsLeft == 0)
            exitArmed = true;
        // the buffer repaints only cells that scroll in, so a changed cell repaints it whole
        if (cellsChanged()) {
            map.buffer = null;
            map.createBuffer();
        }
        map.setFocus(player.posX, player.posY);
        map.update();
        repaint();
    }

    /**
     * Each changed cell is copied as it is found, so a change is reported once; the whole map is
     * scanned every tick.
     */
    private boolean cellsChanged() {
        boolean changed = false;
        for (int i = 0; i < map.mapRows; i++) {
            for (int j = 0; j < map.mapCols; j++) {
                if (shownCells[i][j] != map.cells[i][j]) {
                    shownCells[i][j] = map.cells[i][j];
                    changed = true;
                }
            }
        }
        return changed;
    }

    protected void paint(Graphics g) {
        map.paint(g);
        g.translate(-map.screenX, -map.screenY);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(exitArmed ? 0xffff00 : 0x808080);
        // drawRect covers width + 1 and height + 1 pixels, so 23 x 35 outlines the 24 x 36 exit
        // box.
        g.drawRect(map.toScreenX(exitX), map.toScreenY(exitY), 23, 35);
        for (int i = 0; i < entityCount; i++) {
            // The kind indexes the colour table, so it must be 0, 1 or 2.
            g.setColor(ENTITY_COLOURS[entityKinds[i]]);
            g.fillRect(map.toScreenX(entityX(i)), map.toScreenY(entityY(i)),
                       getEntityWidth(i), getEntityHeight(i));
        }
        player.draw(g);
        // The HUD is redrawn only when flagged; otherwise the cached image is drawn again.
        if (hudDirty) {
            hudDirty = false;
            Graphics h = hud.getGraphics();
            h.setColor(0);
            h.fillRect(0, 0, HUD_WIDTH, hud.getHeight());
            h.setColor(0xffffff);
            h.drawString("L " + game.lives, 2, 2, Graphics.TOP | Graphics.LEFT);
            h.drawString("P " + pickupsLeft, 2, 22, Graphics.TOP | Graphics.LEFT);
            // The countdown is hidden once it reaches 0.
            if (hudIndex > 0)
                h.drawString("" + hudIndex, 2, 42, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(hud, getWidth() - HUD_WIDTH, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        player.pressButton(button(keyCode));
    }

    protected void keyReleased(int keyCode) {
        player.releaseButton(button(keyCode));
    }

    /**
     * The buttons are bits, left 1, right 2, down 4, up and fire 8, so held buttons can be
     * combined; other keys give 0.
     */
    private int button(int keyCode) {
        switch (getGameAction(keyCode)) {
        case LEFT:
            return 1;
        case RIGHT:
            return 2;
        case DOWN:
            return 4;
        case UP:
        case FIRE:
            return 8;
        default:
            return 0;
        }
    }
}
