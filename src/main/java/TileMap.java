import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map engine with scrolling, tile collision and optional buffered drawing.
 */
public final class TileMap {

    // map
    public String name;
    public int cellWidth, cellHeight,
			   tileCount;
    public byte[] tileType;
    public byte[] tileTransform;
    public int[] tileImageIndex,
			          tileParam;
    public boolean[][][] tileMasks;
    public Image[] tileImages;
    public Image blankTile;
    public Image[] tileBitmaps;
    public byte[] tileKind;
    public boolean clampX, clampY;
    public int[] hitCols = new int[5],
                 hitRows = new int[5];
    // animations
    public int animCount;
    public byte[] animDelay;
    public byte[][] animFrames;
    public byte[] animTicks,
			              animFrame;
    // cells
    public int mapRows, mapHeightPx,
			   mapCols, mapWidthPx;
    public byte[][] cells;
    // mask for referencing tiles
    public int indexMask = 127,
			   flagMask = 128;
    // background color
    public int backgroundColor = 0x7f00007f;
    // focus point
    public int focusX, focusY;
    // offset subtracted from the focus point
    public int originX, originY;
    int scrollX, scrollY;
    // buffering support
    public Image buffer;
    private Graphics bufferGraphics;
    private DirectGraphics directGraphics;
    // tiles to cache at a time
    public int cachedCols, cachedRows;
    // buffered image size
    private int cacheWidth, cacheHeight,
			    slackX, slackY;
    // buffered image draw offsets
    private int wrapRowOffset, wrapColOffset,
			    prevWrapRowOffset, prevWrapColOffset;
    // view
    public int viewRow, viewCol;
    public boolean buffered, cacheTileImages,
			        xInRange, yInRange;
    // tiles needing to be drawn and their positions
    private boolean[][] dirtyCells;
    // upper-left corner of area to paint
    public int screenX, screenY,
			   viewWidth, viewHeight;
    // view offsets
    public int pixelOffsetX, pixelOffsetY;
    // angles to rotate tiles
    public int transformAngles[] = new int[] {0, 270, 180, 90, 16384, 16654,
                                              16564, 16474, 8192, 8462,
                                              8372, 8282};

    public TileMap(byte[] tileHeaderBuffer, int tileHeaderOffset,
                   byte[] tileBuffer, int tileOffset,
                   byte[] mapBuffer, int mapOffset,
                   String imageResource1, String imageResource2,
                   int screenY, int screenX, int viewWidth, int viewHeight,
				   boolean buffered, boolean cacheTileImages) {
		// set scene view size and position
        this.screenX = screenX;
        this.screenY = screenY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.buffered = buffered;
        this.cacheTileImages = cacheTileImages;
        // read tile header data
        byte nBitmaps = 0, secondBufferStart = 0, nLoadedBitmaps = 0;
        ByteArrayInputStream bAIS = new ByteArrayInputStream(
            tileHeaderBuffer, tileHeaderOffset,
            tileHeaderBuffer.length - tileHeaderOffset);
        DataInputStream dIS = new DataInputStream(bAIS);
        try {
            nBitmaps = dIS.readByte();
            nLoadedBitmaps = dIS.readByte();
            clampX = dIS.readByte() != 0;
            clampY = dIS.readByte() != 0;
            cellWidth = dIS.readByte();
            cellHeight = dIS.readByte();
            tileCount = dIS.readByte();
            secondBufferStart = dIS.readByte();
            indexMask = dIS.readByte() & 0xff;
            flagMask = dIS.readByte() & 0xff;
            backgroundColor = dIS.readInt();
        } catch (IOException e) {
        }
        // read bitmaps
        tileImages = new Image[nBitmaps];
        PackedResourceReader prR= null;
		if (imageResource1 != null) {
            prR = new PackedResourceReader(imageResource1);
            for (int i = 0; i < nLoadedBitmaps; i++) {
                byte[] b = prR.readEntry();
                tileImages[i] = Image.createImage(b, 0, b.length);
		    }
        }
        if (imageResource2 != null && nLoadedBitmaps < nBitmaps) {
            prR = new PackedResourceReader(imageResource2);
            for (int i = nLoadedBitmaps; i < nBitmaps; i++) {
                byte[] b = prR.readEntry();
                tileImages[i] = Image.createImage(b, 0, b.length);
			}
        }
        // read animations
        try {
            animCount = dIS.readByte();
            if (animCount > 0) {
                animFrames = new byte[animCount][];
                animDelay = new byte[animCount];
                animFrame = new byte[animCount];
                animTicks = new byte[animCount];
                for (int i = 0; i < animCount; i++) {
                    // skip unused byte
                    dIS.readByte();
                    // frame delay
                    animDelay[i] = dIS.readByte();
                    // frame count
                    byte nFrames = dIS.readByte();
                    animFrames[i] = new byte[nFrames];
                    animTicks[i] = animDelay[i];
                    for (int j = 0; j < nFrames; j++) {
                        animFrames[i][j] = dIS.readByte();
                    }
                }
            }
        } catch (IOException e) {
        }
        // allocate tile arrays
        tileType = new byte[tileCount];
        tileKind = new byte[tileCount];
        tileMasks = new boolean[tileCount][][];
        tileParam = new int[tileCount];
        tileTransform = new byte[tileCount];
        tileImageIndex = new int[tileCount];
        if (cacheTileImages)
            tileBitmaps = new Image[tileCount];
        // read tiles
        try {
            for (int i = 0; i < tileCount; i++) {
                // Tiles before index secondBufferStart follow the header in the first buffer; from
                // that index on they are read from tileBuffer.
                if (i == secondBufferStart) {
                    bAIS.close();
                    dIS.close();
                    // remaining tiles come from the second buffer
                    bAIS = new ByteArrayInputStream(tileBuffer, tileOffset,
                                                    tileBuffer.length - tileOffset);
                    dIS = new DataInputStream(bAIS);
                }
                // skip unused byte
                dIS.readByte();
                tileType[i] = dIS.readByte();
                tileImageIndex[i] = dIS.readByte();
                tileTransform[i] = dIS.readByte();
                tileKind[i] = dIS.readByte();
                // kind 1 carries its own collision mask
                if (tileKind[i] == 1) {
                    // Masks are stored as [row][column], as cellCollides reads them, and read row by
                    // row from the stream.
                    tileMasks[i] = new boolean[cellHeight][cellWidth];
                    for (int j = 0; j < cellHeight; j++)
                        for (int k = 0; k < cellWidth; k++)
							tileMasks[i][j][k] = dIS.readBoolean();
                }
				tileParam[i] = dIS.readInt();
                // if kind == 3, tile is a transformed copy of another tile,
                // so reuse mask of other tile
                if (tileKind[i] == 3)
                    tileMasks[i] = tileMasks[tileParam[i]];
            }
            bAIS.close();
            dIS.close();
        } catch (IOException ex) {
        }
        // transform, rotate and cache tile images
        if (cacheTileImages) {
            for (int i = 0; i < tileCount; i++) {
                if (tileType[i] == 1 || tileType[i] == 5) {
                    Image image = tileImages[tileImageIndex[i]];
                    if (tileTransform[i] == 0) {
                        tileBitmaps[i] = image;
                    } else {
                        // Transformed tiles are pre-rendered once so painting needs no rotation;
                        // transformAngles maps the transform code to the Nokia angle and flip
                        // value.
                        tileBitmaps[i] = DirectUtils.createImage(
                            image.getWidth(), image.getHeight(), 0);
                        DirectGraphics g = DirectUtils.getDirectGraphics(
                            tileBitmaps[i].getGraphics());
                        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT,
                                    transformAngles[tileTransform[i]]);
                    }
                }
            }
            // After caching, source images are released; painting then uses only tileBitmaps.
            for (int i = 0; i < tileImages.length; i++)
                tileImages[i] = null;
            tileImages = null;
        } else {
            // free unused tile images
            boolean[] usedImage = new boolean[tileImages.length];
            for (int i = 0; i < tileCount; i++)
                if (tileType[i] == 1 || tileType[i] == 5)
                    usedImage[tileImageIndex[i]] = true;
            for (int i = 0; i < tileImages.length; i++)
                if (!usedImage[i])
                    tileImages[i] = null;
        }
        // layout
        int index = mapOffset;
        // Map size bytes are signed, so sizes above 127 read as negative.
        mapRows = mapBuffer[index++];
        mapCols = mapBuffer[index++];
        // pixel width and height of map
        mapWidthPx = mapCols * cellWidth;
        mapHeightPx = mapRows * cellHeight;
        // read cells
        cells = new byte[mapRows][mapCols];
		for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                cells[i][j] = mapBuffer[index++];
            }
        }
        // The clear tile is fixed at 12 by 12 pixels regardless of cell size.
        Image blank = Image.createImage(12, 12);
        Graphics g = blank.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 12, 12);
        // Copying gives an immutable image of the filled square.
        blankTile = Image.createImage(blank);
        createBuffer();
    }

	/**
	 * Set focus point.
	 */
	public void setFocus(int x, int y) {
		// window corner must be within 0 to mapwidth and 0 to mapheight
		if (clampX)
			focusX = TileMap.clamp(x, mapWidthPx);
		else
			focusX = TileMap.wrap(x, mapWidthPx);
		if (clampY)
			focusY = TileMap.clamp(y, mapHeightPx);
		else
			focusY = TileMap.wrap(y, mapHeightPx);
    }

	/**
	Update animations, set viewRow and viewCol and pixel offset values within
	buffered image; these are used to paint the scene at another call. View
	coordinates are based on screen focus coordinate position.
	 */
	public void update() {
        if (animCount != 0) {
            for (int i = 0; i < animCount; i++)	{
                // Ticks count down from the delay; at zero the next frame is shown and the count
                // restarts.
                animTicks[i]--;
                if (animTicks[i] == 0) {
                    animTicks[i] = animDelay[i];
                    animFrame[i]++;
                    if (animFrame[i] == animFrames[i].length)
                        animFrame[i] = 0;
                }
            }
        }
        // Unbuffered maps only recompute the view here and draw in paint; buffered maps redraw
        // changed cells into the cache now.
        if (!buffered)
            updateView();
    	else
            paintView(moveView());
    }

	/**
	Collision test for a tile at the passed pixel coordinates. If array of
	collision masks has a shape at passed cell index, return collision result.
	 */
    public boolean collides(int x, int y, int width, int height,
						boolean[][] mask, boolean checkAll) {
        boolean collided = false;
    	int collisions = 0;
		for (int i = 0; i < hitCols.length; i++) {
            // Unused slots stay at -1 so callers can tell where the list of hits ends.
            hitCols[i] = hitRows[i] = -1;
        }
		// Right and bottom edges use x + width, so a box ending exactly on a cell boundary also
		// tests the next cell; for example x 0, width 12 with 12-pixel cells gives columns 0 to 1.
		int col1 = x / cellWidth, col2 = (x + width) / cellWidth,
			row1 = y / cellHeight, row2 = (y + height) / cellHeight;
		try {
			for (int i = col1; i <= col2; i++) {
		    	for (int j = row1; j <= row2; j++) {
					// The value is masked with indexMask so flag bits never select the tile; a box
					// reaching past the map raises an out-of-bounds error that is caught below and
					// counted as a hit.
					int index = cells[j][i] & indexMask;
				if (tileKind[index] != 0) {
					if (cellCollides(j, i, x, y, width, height, mask)) {
						if (checkAll) {
							collided = true;
							// hitCols and hitRows hold five entries, so more than five hits with
							// checkAll set throws out of bounds and the catch returns true.
							hitCols[collisions] = i;
                            hitRows[collisions] = j;
                            collisions++;
                        } else
							return true;
					}
				}
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Leaving the map counts as a collision, which keeps objects inside clamped maps.
            return true;
        }
        return collided;
    }

    /**
     * @param col Map column.
     * @param row Map row.
     */
    private boolean cellCollides(int row, int col, int x, int y, int width,
                                 int height, boolean[][] mask) {
        int tileX = col * cellWidth, tileY = row * cellHeight,
            maxX = cellWidth - 1, maxY = cellHeight - 1;
        int index = cells[row][col] & 0xff & indexMask;
        byte kind = tileKind[index], transform = tileTransform[index];
        int rotation = transform & 3;
        boolean[][] tileMask = tileMasks[index];
        int tileCol = 0, tileRow = 0, objCol = 0, objRow = 0,
            colCount = 0, pad = 0, rowCount = 0, tx, ty, ttx, tty;
        // colCount and rowCount give the overlap of object and cell; objCol/objRow offset into the
        // object, tileCol/tileRow into the cell.
        if (x < tileX) {
            objCol = tileX - x;
            colCount = width - objCol;
            if (colCount > cellWidth)
                colCount = cellWidth;
        } else if (x > tileX) {
            tileCol = x - tileX;
            colCount = cellWidth - tileCol;
            if (colCount > width)
                colCount = width;
        } else if (x == tileX) {
            colCount = cellWidth;
            if (colCount > width)
                colCount = width;
        }
        if (y < tileY) {
            objRow = tileY - y;
            rowCount = height - objRow;
            if (rowCount > cellHeight)
                rowCount = cellHeight;
        } else if (y > tileY) {
            tileRow = y - tileY;
            rowCount = cellHeight - tileRow;
            if (rowCount > height)
                rowCount = height;
        } else {
            rowCount = cellHeight;
            if (rowCount > height)
                rowCount = height;
        }
        for (ty = rowCount - 1; ty >= 0; ty--) {
            for (tx = colCount - 1; tx >= 0; tx--) {
                // The object mask is indexed by column first, then row, offset by where the object
                // starts inside this cell.
                if (mask[tx + objCol][ty + objRow]) {
                    if (kind == 3) {
                        // mask of another tile, mapped through this tile's transform
                        ttx = tx + tileCol;
                        tty = ty + tileRow;
                        int tx2 = ttx, ty2 = tty;
                        if ((transform & 8) != 0)
                            ttx = maxX - ttx;
                        if ((transform & 4) != 0)
                            tty = maxY - tty;
                        // Rotation values come from the low two bits of the transform, applied
                        // after any flips, mapping the point back into the source tile's mask.
                        if (rotation == 3) {
                            int temp = tty;
                            tty = ttx;
                            ttx = maxY - temp;
                        }
                        if (rotation == 1) {
                            int temp = ttx;
                            ttx = tty;
                            tty = maxY - temp;
                        }
                        if (rotation == 2) {
                            ttx = maxX - ttx;
                            tty = maxY - tty;
                        }
                        // Here the source mask is read as [row][column], the opposite order to the
                        // object mask.
                        if (tileMask[tty][ttx])
                            return true;
                    } else if (kind == 2 ||
                               tileMask[ty + tileRow][tx + tileCol]) {
                        return true;
					}
                }
            }
        }
        return false;
    }

    /**
	Clip region to view rectangle, translate to view coords and paint image.
	 */
    public void paint(Graphics g) {
		g.setClip(screenX, screenY, viewWidth, viewHeight);
        g.translate(screenX, screenY);
        if (buffered) {
            if (buffer == null)
                return;
            // draw the cache image at offset pixelOffsetX, pixelOffsetY
            g.drawImage(buffer, -pixelOffsetX, -pixelOffsetY,
                        Graphics.TOP | Graphics.LEFT);
            // right edge of the cache image lies inside the view,
            // draw a second copy to its right
            if (pixelOffsetX > slackX) {
                g.drawImage(buffer, cacheWidth - pixelOffsetX, -pixelOffsetY,
                            Graphics.TOP | Graphics.LEFT);
            }
            // bottom edge of the cache image lies inside the view,
            // draw a second copy below it
            if (pixelOffsetY > slackY) {
                g.drawImage(buffer, -pixelOffsetX, cacheHeight - pixelOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                if (pixelOffsetX > slackX) {
                    // both edges inside the view, draw the
                    // bottom-right corner copy, too.
                    g.drawImage(buffer, cacheWidth - pixelOffsetX,
                                cacheHeight - pixelOffsetY,
                                Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            if (bufferGraphics != g) {
                // Unbuffered painting draws straight onto the screen context passed in.
                bufferGraphics = g;
                directGraphics = DirectUtils.getDirectGraphics(g);
            }
            paintView(true);
        }
    }

    /**
	  Transform source x-coordinate to screen coordinate.
	 */
    public int toScreenX(int x) {
        // Map pixel to screen: subtract the view's first cell and the pixel offset, add the view's
        // screen position.
        return x + screenX - (viewCol - wrapColOffset) * cellWidth - pixelOffsetX;
    }

    /**
	  Transform source y-coordinate to screen coordinate.
	 */
    public int toScreenY(int y) {
        return y + screenY - (viewRow - wrapRowOffset) * cellHeight - pixelOffsetY;
    }

    /**
	  Determine cache dimensions, create buffer image and offscreen graphics
	  context and cache image.
	 */
    public void createBuffer() {
        if (buffer != null)
            return;
        // number of cells to cache at a time
        cachedCols = (viewWidth - 1) / cellWidth + 2;
        cachedRows = (viewHeight - 1) / cellHeight + 2;
        // cache image size
        cacheWidth = cachedCols * cellWidth;
        cacheHeight = cachedRows * cellHeight;
        slackX = cacheWidth - viewWidth;
        slackY = cacheHeight - viewHeight;
        // Sizes are kept even when unbuffered, since moveView and updateView use them.
        if (!buffered)
            return;
        buffer = Image.createImage(cacheWidth, cacheHeight);
        bufferGraphics = buffer.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
        // reset wrap offsets and compute the initial view
        wrapRowOffset = wrapColOffset = 0;
        updateView();
        // initialize drawing region to entire cache image
        dirtyCells = new boolean[cachedRows][cachedCols];
        for (int i = 0; i < cachedRows; i++)
            for (int j = 0; j < cachedCols; j++)
                dirtyCells[i][j] = true;
    }

    /**
     * Mark the cells which have scrolled into view as dirty. If the view
     * jumped by at least the cached size on either axis, the whole buffer is
     * repainted instead.
     *
     * @return true if all cells must be repainted.
     */
    private boolean moveView() {
        boolean dirtyAll = false;
        prevWrapRowOffset = wrapRowOffset;
        prevWrapColOffset = wrapColOffset;
        int prevViewRow = viewRow, prevViewCol = viewCol;
        updateView();	// sets viewRow and viewCol
        // The difference counts whole cells crossed since the last update.
        int rows = viewRow - prevViewRow, cols = viewCol - prevViewCol;
        if (!clampY) {
            // on a wrapping map, take the shorter way round
            int halfRows = mapRows >> 1;
            // Taking the short way round on a wrapping axis keeps a step from the last row to the
            // first at 1 rather than mapRows - 1.
            if (rows >= halfRows)
                rows -= mapRows;
            else if (rows <= -halfRows)
                rows += mapRows;
        }
        if (!clampX) {
            int halfCols = mapCols >> 1;
            if (cols >= halfCols)
                cols -= mapCols;
            else if (cols <= -halfCols)
                cols += mapCols;
        }
        if (rows == 0 && cols == 0) {
            // view stayed on the same tile
            return false;
        } else if ((Math.abs(rows) >= cachedRows ||
										Math.abs(cols) >= cachedCols)) {
			// moved too far, repaint the whole buffer
			if (clampY) wrapRowOffset = 0;
            if (clampX) wrapColOffset = 0;
            dirtyAll = true;
        } else {
            // Advancing the ring offsets reuses cached cells; only the bands that scrolled in are
            // marked dirty.
            wrapRowOffset = wrap(wrapRowOffset + rows, cachedRows);
            wrapColOffset = wrap(wrapColOffset + cols, cachedCols);
            // fill in horizontal bands at top and/or bottom
            int firstRow = prevWrapRowOffset;
            if (rows < 0)
                firstRow = wrap(firstRow - 1, cachedRows);
            int lastRow = wrap((firstRow + rows), cachedRows);
            int step = (rows < 0) ? -1 : 1;
            for (int i = firstRow; i != lastRow; i = wrap(i + step, cachedRows))
                for (int j = 0; j < cachedCols; j++)
                    dirtyCells[i][j] = true;
            // fill in vertical bands at left and/or right
            int firstCol = prevWrapColOffset;
            if (cols < 0)
                firstCol = wrap(firstCol - 1, cachedCols);
            int lastCol = wrap((firstCol + cols), cachedCols);
            step = (cols < 0) ? -1 : 1;
            for (int i = firstCol; i != lastCol; i = wrap(i + step, cachedCols))
                for (int j = 0; j < cachedRows; j++)
                    dirtyCells[j][i] = true;
        }
        // Repeated so pixel offsets reflect the new wrap offsets.
        updateView();
        return dirtyAll;
    }

    /**
     * Paint view, either writing entire map view to screen or performing a repaint of
     * only the cells marked dirty.
     *
     * @param dirtyAll Repaint all cells of the buffer, not only the dirty ones.
     */
    private void paintView(boolean dirtyAll) {
        if (buffered)
    		paintDirty(dirtyAll);
    	else
			paintAll();
    }

	/**
	 * Paint the dirty tiles in the buffer.
	 * @param dirtyAll All tiles are dirty.
	 */
	private void paintDirty(boolean dirtyAll) {
        for (int i = cachedRows - 1; i >= 0; i--) {
            for (int j = cachedCols - 1; j >= 0; j--) {
                if (!dirtyAll && !dirtyCells[i][j])
                    continue;
                // Cache slot i maps to map row viewRow + (i - wrapRowOffset), wrapped within the
                // cache span, then within the map.
                int row = viewRow + i - wrapRowOffset;
                if (row < viewRow)
                    row += cachedRows;
                row = wrap(row, mapRows);
                int col = viewCol + j - wrapColOffset;
                if (col < viewCol)
                    col += cachedCols;
                col = wrap(col, mapCols);
				paintCell(cells[row][col], j * cellWidth, i * cellHeight, true, 0);
				if (!dirtyAll)
                    dirtyCells[i][j] = false;
            }
        }
    }

	/**
	 * Paint the entire view directly, skipping empty cells.
	 */
    private void paintAll() {
        int startY = -pixelOffsetY;
        int startX = -pixelOffsetX;
        int row = viewRow;
		// Draws tiles from the partial first cell onward until the view is covered; clamped axes
		// rely on the view staying within the map.
		while (startY < viewHeight) {
			if (!clampY)
				row = wrap(row, mapRows);
            int col = viewCol;
            int x = startX;
            while (x < viewWidth) {
                if (!clampX)
                    col = wrap(col, mapCols);
                    int rawValue = cells[row][col];
                    int index = rawValue & indexMask;
                    // Empty tiles are skipped unless a flag bit requests a clear.
                    if (tileType[index] != 0 || rawValue != index)
                        paintCell(rawValue, x, startY, false, 0);
                    col++;
                    x += cellWidth;
            }
            row++;
            startY += cellHeight;
        }
    }

    /**
	 * Paint a single cell. Can be recursive in case of tile animation.
	 */
    private void paintCell(int value, int x, int y, boolean buffered,
                           int transform) {
        int index = value & indexMask,
			mask = value & 0xff & flagMask;
		// A set flag bit first clears the cell to the background color.
		boolean clear = mask != 0;
		byte kind = tileType[index];
        int angle;
        if (clear) {
            // fill the cell area with background color
            bufferGraphics.setColor(backgroundColor);
            bufferGraphics.fillRect(x, y, cellWidth, cellHeight);
        }
        if (kind == 0)
            return;
        if (kind == 5 || kind == 2) {
        // fill the cell area with cell's built-in color
            bufferGraphics.setColor(tileParam[index]);
            bufferGraphics.fillRect(x, y, cellWidth, cellHeight);
        }
        switch (kind) {
		case 1:
		case 5:
            if (cacheTileImages) {
                if (transform == 0) {
                    angle = 0;
                    bufferGraphics.drawImage(tileBitmaps[index], x, y,
                                             Graphics.TOP | Graphics.LEFT);
                } else {
                    angle = transformAngles[transform];
                    directGraphics.drawImage(tileBitmaps[index], x, y,
                                             Graphics.TOP | Graphics.LEFT, angle);
                }
			} else {
                // An explicit transform from an animation overrides the tile's own transform.
                angle = (transform == 0) ? tileTransform[index] : transform;
                if (angle == 0)
                    bufferGraphics.drawImage(tileImages[tileImageIndex[index]], x, y,
                                             Graphics.TOP | Graphics.LEFT);
                else
                    directGraphics.drawImage(tileImages[tileImageIndex[index]], x, y,
                                             Graphics.TOP | Graphics.LEFT, transformAngles[angle]);
            }
            break;
        case 3:
			// param is the animation index; paint its current frame
            int anim = tileParam[index];
            // recursive paint
            paintCell(animFrames[anim][animFrame[anim]],
							x, y, buffered, tileTransform[index]);
            break;
        default:
            break;
        }
    }

    /**
	  Update viewRow and viewCol coords and the pixel offset values to reflect the
      current view.
	 */
    private void updateView() {
        yInRange = true;
        xInRange = true;
		// find cache pixel position to start drawing tiles
		scrollX = focusX - originX - (viewWidth >> 1);
		if (!clampX)
            scrollX = wrap(scrollX, mapWidthPx);
        scrollY = focusY - originY - (viewHeight >> 1);
        if (!clampY)
            scrollY = wrap(scrollY, mapHeightPx);
        // find tile to start drawing
        this.viewRow = scrollY / cellHeight;
        this.viewCol = scrollX / cellWidth;
		// offsets from cached image upper-left corner
		pixelOffsetX = scrollX - this.viewCol * cellWidth + wrapColOffset * cellWidth;
		pixelOffsetY = scrollY - this.viewRow * cellHeight + wrapRowOffset * cellHeight;
    	// correct view position if scrolling beyond map edge
        if (clampX) {
            // adjust horizontal start if off edge
            if (scrollX < 0) {
                viewCol = 0;
                scrollX = 0;
                pixelOffsetX = wrapColOffset * cellWidth;
                xInRange = false;
            } else if (scrollX >= mapWidthPx - viewWidth) {
                // column at right edge of screen
                viewCol = mapCols - cachedCols;
                scrollX = viewCol * cellWidth;
                pixelOffsetX = mapWidthPx - viewWidth - viewCol * cellWidth
                	+ wrapColOffset * cellWidth;
                xInRange = false;
            }
        } else {
            // A negative offset is moved into the cache's range so drawing still lands inside it.
            if (pixelOffsetX < 0)
                pixelOffsetX += cacheWidth;
            if (viewCol < 0)
                viewCol += mapCols;
            else if (viewCol > mapCols)
                viewCol -= mapCols;
        }
        if (clampY) {
            // adjust vertical start if off-edge
            if (scrollY < 0) {
                viewRow = 0;
                scrollY = 0;
                pixelOffsetY = wrapRowOffset * cellHeight;
                yInRange = false;
            } else if (scrollY >= mapHeightPx - viewHeight) {
                // row on bottom edge of screen
                viewRow = mapRows - cachedRows;
                scrollY = viewRow * cellHeight;
                pixelOffsetY = mapHeightPx - viewHeight - viewRow * cellHeight
                	+ wrapRowOffset * cellHeight;
                yInRange = false;
            }
        } else {
            if (pixelOffsetY < 0)
                pixelOffsetY += cacheHeight;
            // if y positioned off-map, ...
            if (viewRow < 0)
                viewRow += mapRows;
            else if (viewRow > mapRows)
                viewRow -= mapRows;
        }
    }

    /**
	* @param n The number to wrap.
	* @param maxN The value at which to wrap.
    */
	public static int wrap(int n, int maxN) {
        // remap value into range of 0..maxN-1, wrapping at edges
        while (n >= maxN)
            n -= maxN;
        while (n < 0)
            n += maxN;
        return n;
    }

    /**
    * @param value The number to clamp.
    * @param maxValue The exclusive upper bound; the result lies in 0..maxValue-1.
    */
    public static int clamp(int value, int maxValue) {
        // Values outside the range go to 0 or maxValue - 1; clamp(300, 240) gives 239.
        int n = value;
        if (value < 0)
            n = 0;
        else if (value >= maxValue)
            n = maxValue - 1;
        return n;
    }
}
