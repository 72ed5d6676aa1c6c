/*
 * Builds small TileMaps from the shipped tile set in /res/l and the tile images in /res/t, each
 * with a 24 x 24 view at the screen origin. The tests then check mask collision, focus clamping
 * and wrapping, and the painted pixels, both with and without the off-screen buffer. The helpers
 * patch tile-set bytes in place, such as the clamp flags, the cell size, the tile count or a
 * tile's type. They pack a grid of cells as TileMap reads map data. paint calls update before
 * drawing and returns the pixels with their alpha byte dropped.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TileMap on small maps of the shipped tile set.
 */
public class TileMapTest {
    /**
     * These are the RGB colours the expected pixels show for each tile kind and for the
     * background.
     */
    private static final int WALL = 0x8080a0, HAZARD = 0xff2020, GEM = 0x40ffff,
                             LIFE = 0x40ff40, SLOPE = 0x40a0c0, BACKGROUND = 0x101040;
    /**
     * A one-pixel solid mask makes collides test a single point.
     */
    private static final boolean[][] DOT = {{true}};

    @BeforeClass
    public static void device() throws Exception {
        Device.start();
    }

    private static TileMap map(boolean clamp, boolean buffered, byte[][] cells) {
        return map(new PackedResourceReader("/res/l").readEntry(), clamp, buffered, cells);
    }

    private static TileMap map(byte[] tiles, boolean clamp, boolean buffered, byte[][] cells) {
        // clampX and clampY of the header, which follows the level count
        tiles[3] = tiles[4] = (byte) (clamp ? 1 : 0);
        // The map data is the row count, the column count, and then the cells row by row.
        byte[] data = new byte[2 + cells.length * cells[0].length];
        data[0] = (byte) cells.length;
        data[1] = (byte) cells[0].length;
        for (int i = 0; i < cells.length; i++)
            System.arraycopy(cells[i], 0, data, 2 + i * cells[0].length, cells[0].length);
        // Both tile buffers are the same array, read from offset 1, past the level count.
        return new TileMap(tiles, 1, tiles, 1, data, 0, "/res/t", null, 0, 0, 24, 24,
                           buffered, true);
    }

    private static int[] paint(TileMap map) {
        Image screen = Image.createImage(24, 24);
        map.update();
        map.paint(screen.getGraphics());
        int[] pixels = new int[24 * 24];
        screen.getRGB(pixels, 0, 24, 0, 0, 24, 24);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xffffff;
        return pixels;
    }

    @Test
    public void slopesCollideOnTheirTriangleAlsoWhenTransformed() {
        // tile 3 has its own mask, tile 4 is tile 3 mirrored and tile 114 tile 3 turned
        // tile 52, the low ramp, has a mask that is not symmetric
        TileMap map = map(true, false, new byte[][] {{3, 4, 114, 52, 0}, {0, 0, 0, 0, 0}});
        // With 12-pixel cells, tile 3 is solid at (11, 0) and (6, 6) and empty at (5, 5) and (0,
        // 0). Tile 4, in x 12 to 23, holds the same triangle flipped left to right: solid at local
        // (0, 0) and (5, 6), empty at (6, 5) and (11, 0).
        assertTrue(map.collides(11, 0, 1, 1, DOT, false));
        assertTrue(map.collides(6, 6, 1, 1, DOT, false));
        assertFalse(map.collides(5, 5, 1, 1, DOT, false));
        assertFalse(map.collides(0, 0, 1, 1, DOT, false));
        assertTrue(map.collides(12, 0, 1, 1, DOT, false));
        assertTrue(map.collides(12 + 5, 6, 1, 1, DOT, false));
        assertFalse(map.collides(12 + 6, 5, 1, 1, DOT, false));
        assertFalse(map.collides(12 + 11, 0, 1, 1, DOT, false));
        assertTrue(map.collides(24 + 5, 6, 1, 1, DOT, false));
        assertFalse(map.collides(24 + 11, 0, 1, 1, DOT, false));
        assertTrue(map.collides(36, 11, 1, 1, DOT, false));
        assertFalse(map.collides(36 + 11, 0, 1, 1, DOT, false));
        // a box over both slopes lists each cell it hits
        assertTrue(map.collides(10, 10, 4, 2, new boolean[][] {{true, true}, {true, true},
            {true, true}, {true, true}}, true));
        assertArrayEquals(new int[] {0, 1, -1, -1, -1}, map.hitCols);
        assertArrayEquals(new int[] {0, 0, -1, -1, -1}, map.hitRows);
    }

    @Test
    public void theFocusIsClampedOrWrapped() {
        byte[][] cells = new byte[3][4];
        TileMap clamped = map(true, false, cells), wrapping = map(false, false, cells);
        // The 3 x 4 map is 48 pixels wide and 36 tall. Clamping holds x -5 at 0 and y 40 at 35;
        // wrapping takes -5 to 48 - 5 = 43 and 40 to 40 - 36 = 4.
        clamped.setFocus(-5, 40);
        assertEquals(0, clamped.focusX);
        assertEquals(35, clamped.focusY);
        wrapping.setFocus(-5, 40);
        assertEquals(43, wrapping.focusX);
        assertEquals(4, wrapping.focusY);
    }

    @Test
    public void bufferedAndUnbufferedMapsPaintTheCellsInView() {
        // tile 114 is the slope image turned, drawn where it collides
        byte[][] cells = {{2, 1, 30, 12}, {12, 2, 1, 30}, {30, 12, 114, 1}, {1, 30, 12, 2}};
        for (int buffered = 0; buffered < 2; buffered++) {
            TileMap map = map(true, buffered == 1, cells);
            // A focus of (24, 24) centres the view, so the expected pixels show rows 1 and 2 and
            // columns 1 and 2: tile 2 top left, tile 1 top right, tile 12 bottom left and tile 114
            // bottom right.
            map.setFocus(24, 24);
            // the second frame is painted on a new screen
            paint(map);
            int[] pixels = paint(map);
            assertEquals(WALL, pixels[6 * 24 + 6]);
            assertEquals(HAZARD, pixels[6 * 24 + 18]);
            assertEquals(LIFE, pixels[18 * 24 + 6]);
            // Inside tile 114's cell, local (2, 9) is on the slope, while local (9, 2) shows the
            // background.
            assertEquals(SLOPE, pixels[21 * 24 + 14]);
            assertEquals(BACKGROUND, pixels[14 * 24 + 21]);
        }
    }

    @Test
    public void aTileOfType5IsDrawnWithItsImage() {
        byte[] tiles = new PackedResourceReader("/res/l").readEntry();
        // the type of tile 3, the slope, in its record after the level count, the header and
        // three records of 9 bytes
        tiles[44] = 5;
        TileMap map = map(tiles, true, false, new byte[][] {{3, 3, 3}, {3, 3, 3}, {3, 3, 3}});
        map.setFocus(12, 12);
        int[] pixels = paint(map);
        // With its type set to 5, the slope tile paints this colour at the corner pixel of the
        // view's centre.
        assertEquals(0xc08040, pixels[11 * 24 + 11]);
    }

    @Test
    public void cellsWiderThanTallArePaintedInPlaceAtTheRightEdge() {
        byte[] tiles = new PackedResourceReader("/res/l").readEntry();
        // 12 x 6 cells, and only the tiles without masks
        tiles[6] = 6;
        tiles[7] = 3;
        byte[][] cells = new byte[6][4];
        for (int i = 0; i < 6; i++)
            cells[i][3] = 1;
        // a flagged cell is cleared first, above the cell checked below
        cells[2][3] = (byte) 0x81;
        for (int buffered = 0; buffered < 2; buffered++) {
            TileMap map = map(tiles, true, buffered == 1, cells);
            // x 47 is the last pixel of the 48-pixel-wide map, so clamping pins the view to the
            // right edge, and column 3 then starts at screen x 12.
            map.setFocus(47, 18);
            int[] pixels = paint(map);
            assertEquals(HAZARD, pixels[12 * 24 + 12]);
            assertEquals(BACKGROUND, pixels[12 * 24 + 11]);
        }
    }

    @Test
    public void aBufferedWrappingMapIsRepaintedWholeAfterAJumpOfTheCachedSize() {
        byte[][] cells = {{2, 1, 30, 12, 0, 2, 0, 1}, {12, 0, 1, 30, 2, 0, 30, 0},
                          {0, 30, 12, 1, 0, 12, 2, 30}, {1, 2, 0, 2, 30, 0, 12, 0}};
        TileMap buffered = map(false, true, cells), direct = map(false, false, cells);
        buffered.setFocus(12, 12);
        paint(buffered);
        // three cells, the cached width of a 24-pixel view
        buffered.setFocus(12 + 36, 12);
        direct.setFocus(12 + 36, 12);
        // After the jump, the buffered map must paint the same pixels as a map drawn without a
        // buffer at the same focus.
        assertArrayEquals(paint(direct), paint(buffered));
    }

    @Test
    public void spritesFollowTheBufferedViewAsItScrolls() {
        byte[][] cells = new byte[4][8];
        cells[1][3] = 30;
        TileMap map = map(true, true, cells);
        map.setFocus(12, 24);
        paint(map);
        map.setFocus(30, 24);
        int[] pixels = paint(map);
        // Moving the focus from x 12 to 30 shifts the view origin from 0 to 18. Cell row 1, column
        // 3 starts at map (36, 12), which is screen (18, 0), so the gem colour lies 2 pixels
        // inside it and the background 2 pixels to its left.
        int x = map.toScreenX(3 * 12), y = map.toScreenY(12);
        assertEquals(18, x);
        assertEquals(0, y);
        assertEquals(GEM, pixels[(y + 6) * 24 + x + 2]);
        assertEquals(BACKGROUND, pixels[(y + 6) * 24 + x - 2]);
    }
}
