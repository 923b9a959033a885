/*
 * Draws a horizontally scrolling tile layer from level data loaded from a resource. Tiles are
 * rendered into a background image that holds one more column than the view and is used as a ring.
 * scroll redraws the column leaving the view with the next level column, and drawBackground draws
 * the ring twice so the wrap seam is covered. A second TileMap can share an existing one's
 * tileset, overlay sprites and level data. drawSprites places overlay sprites separately, driven
 * by the timer.
 */
import java.io.IOException;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	
	int columns;
	int drawnColumns;
	
	int rows;
	
	int startRow;
	
	int tileWidth;
	int tileHeight;
	
	int tilesPerRow;
	
	private int viewWidth;
	private int viewHeight;
	
	private int timer;
	private int scrollX;
	
	byte[] columnInfo;
	
	int cycleLength;
	
	int mapRows;
	
	Image background;
	Image tileset;
	
	AnimatedSprite[] overlaySprites;
	
	byte[] tileData;
	
	int stride;
	
	/**
	 * When shared is non-null, its tileset, sprites and level data are shared instead of loaded.
	 */
	public TileMap(int cols, int rows, int startRow, int tileSetIndex, int tileWidth, int tileHeight, TileMap shared, Image background) {
		viewWidth  = cols * tileWidth;
		viewHeight = rows * tileHeight;
		
		this.background = background;
		
		// One spare column, so a partly scrolled view always has a column to fill its right edge.
		this.columns = cols + 1;
		this.rows    = rows;
		
		this.startRow = startRow;
		
		this.tileWidth  = tileWidth;
		this.tileHeight = tileHeight;
		
		int imageIndex = tileSetIndex;
		
		if (shared == null) {
			try {
				// Set 9 draws its tiles from the tile_06 image, while its overlays and level file
				// still use 9.
				if (tileSetIndex == 9) imageIndex = 6;
				this.tileset = Image.createImage(new StringBuffer().append("/gfx/tile_0").append(imageIndex).append(".png").toString());
			} catch (IOException ioe) { }
			overlaySprites = new AnimatedSprite[5];
			for (int i = 0; i < 5; i++) {
				// Overlay files use suffix letters b to f for indices 0 to 4.
				overlaySprites[i] = new AnimatedSprite(new StringBuffer().append("/gfx/tile_0").append(tileSetIndex).append("_").append((char)(i+98)).append(".png").toString(),1,1,true);
			}
		} else {
			this.tileset = shared.tileset;
			overlaySprites = shared.overlaySprites;
		}
		
		this.tilesPerRow = tileset.getWidth() / tileWidth;  // Per tileset image
		
		if (shared == null) { 
			loadLevel(new StringBuffer().append("/level/level_0").append(tileSetIndex).append(".lyr").toString());
		} else {
			this.tileData = shared.tileData;
			this.cycleLength  = shared.cycleLength;
			this.mapRows     = shared.mapRows;
			this.stride       = shared.stride;
			this.columnInfo   = shared.columnInfo;
		}
		
		initColumns();
	}
	
	private void initColumns() {
		int i;
		for (i = 0; i < columns; i++) {
			// Fills each ring slot with level columns 0 up to columns-1. drawnColumns then names
			// the next level column to render.
			drawColumn(i,i);
		}
		drawnColumns = i;
	}
		
	private void drawColumn(int column, int tileColumn) {
		column = column % columns;
		Graphics g = background.getGraphics();
		for (int r = 0; r < rows; r++) {
			g.setClip(column*tileWidth,r*tileHeight,tileWidth,tileHeight);
			int tx, ty;
			// tileData is stored row by row, with stride bytes per row. Values are 1-based tile
			// numbers, so value 1 is the tileset's top-left tile.
			int tileIndex = tileData[ tileColumn + (r + startRow) * stride ];
			tileIndex--;
			tx = tileIndex % tilesPerRow;
			ty = tileIndex / tilesPerRow;
			g.drawImage(tileset,
				column*tileWidth - tx * tileWidth,
				r*tileHeight - ty * tileHeight, 0);
		}
	}
		
	public final void scroll(int speedX) {
		int col = scrollX / tileWidth;
		// Only when the move crosses a tile boundary. With 24-pixel tiles, moving from 20 to 26
		// redraws slot 0 with the next level column, and that column count wraps to 0 at
		// cycleLength.
		if (col != (scrollX + speedX) / tileWidth) {
			drawColumn(col, drawnColumns++);
			if (drawnColumns >= cycleLength) drawnColumns = 0;
		}
		scrollX += speedX; // Move
		// Keeps scrollX within the ring width, 168 pixels for seven 24-pixel columns.
		if (scrollX > columns*tileWidth) scrollX %= (columns*tileWidth);
	}
	
	public final void tick(int timeCycle) {
		timer += timeCycle;
	}
	
	public final void drawBackground(Graphics g, int dX, int dY) {
		g.setClip(dX,dY,viewWidth,viewHeight);
		g.drawImage(background,dX - scrollX,dY,0);               // Stage first part
		g.drawImage(background,dX - scrollX + (columns*tileWidth),dY,0); // Then the second that come from the right
	}
	
	public final void drawSprites(Graphics g, int dX, int dY, int startRow) {
		// timer gives the leftmost column and the pixel offset inside it. For example, timer 50
		// with 24-pixel tiles gives column 2 and offset 2.
		int start = timer / tileWidth;
		int sub = timer % tileWidth;
		int i = (start + startRow * stride );
		while (i >= (mapRows*cycleLength)) {
			i -= cycleLength;
		}
		for (int c = 0; c < columns; c++) {
			// Values from 29 up select overlaySprites[value-29], so only 29..33 have sprites. Each is
			// drawn with its bottom at dY.
			if ((tileData[i])!= 0 && tileData[i] >= 29) overlaySprites[tileData[i]-29].drawFrame(g,dX-sub,dY-overlaySprites[tileData[i]-29].frameHeight);
			i++;
			if (i == (mapRows*cycleLength)) i -= cycleLength;
			dX += tileWidth;
		}
	}
	
	private static int unsigned(byte i) {
		int j = i;
		// Maps a signed byte to 0..255, so -1 becomes 255.
		if (i < 0) {
			j = (256 + i);
		}
		return j;
	}
	
	private void loadLevel(String path) {
		drawnColumns = columns;
		scrollX = 0;
		timer   = 0;
		tileData = null;
		columnInfo = null;
		System.gc();
		byte b[] = new byte[8];
		DataInputStream is = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			int i;
			is.readFully(b,0,4);
			
			// The header holds two big-endian 16-bit values: the columns per map row and the row
			// count. Bytes 0x01 0x2C give 300.
			cycleLength  = unsigned(b[1]) + (unsigned(b[0]) << 8);
			
			mapRows = unsigned(b[3]) + (unsigned(b[2]) << 8);
			
			stride = cycleLength;
			
			tileData = new byte[cycleLength * mapRows];
			
			columnInfo = new byte[cycleLength];
			
			// After the header come the tile bytes, then a 16-bit entry count, then that many
			// 3-byte entries.
			is.readFully(tileData,0,cycleLength * mapRows);
			is.readFully(b,0,2);
			
			int entryCount = unsigned(b[1]) + (unsigned(b[0]) << 8);
			
			for (i = 0; i < cycleLength; i++) columnInfo[i]=0;

			for (i = 0; i < entryCount; i++) {
				is.readFully(b,0,3);
				// The first entry for a column stores b[2]-30 as it is. Later entries for the same
				// column add b[2]-30 shifted four bits left.
				if (columnInfo[unsigned(b[0])]==0) {
					columnInfo[unsigned(b[0])] = (byte)(b[2]-30);
				} else {
					columnInfo[unsigned(b[0])] += (b[2]-30 << 4);
				}
			}

		} catch (Exception ex) { } finally {
			try { is.close(); } catch (Exception ex) { }
		}
		System.gc();
	}
}
