import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of columns x rows equal frames. Loading is retried on every draw call until it succeeds.
 */
public final class AnimatedSprite {

    // Attributes

    public int columns     = 1;     // Number of horizontal frames
    public int rows        = 1;     // Number of vertical frames
    public int imageWidth  = 0;     // Total width of the image
    public int imageHeight = 0;     // Total height of the image
    public int frameWidth  = 1;     // Width of a single frame
    public int frameHeight = 1;     // Height of a single frame
    public int areaWidth   = 128;   // Position area width
    public int areaHeight  = 128;   // Postion area height

    public Image image;             // The image
    public Image cache;             // Frames cached in one image
    
    private String path;            // Path to the image
    private boolean loaded;         // Has the image been loaded?
    private int frameIndex = 0;

    boolean iconStripCached = false;
    boolean framesCached = false;
    
	/**
	 * The columns and rows values must be non-zero by the time the image loads, because frame size
	 * is divided from them.
	 */
	public AnimatedSprite(String path, int columns, int rows, boolean loadImmediately) {
        this.path    = path;            // Store path
        this.columns = columns;         // Store number of columns
        this.rows    = rows;	
        image        = null;            // Image not yet loaded
        loaded       = false;
        if (loadImmediately) {          // Load image immediately?
            loadImage();                // Try loading it
        }
    }
    
    
    /**
     * Requires a loaded image. The cache holds the whole sheet mirrored.
     */
    public final void cacheFrames() {
    	cache = DirectUtils.createImage(frameWidth * columns, imageHeight,0x00000000);
    	Graphics cacheGraphics  = cache.getGraphics();
    	DirectGraphics dgc = DirectUtils.getDirectGraphics(cacheGraphics);
    	dgc.drawImage(image,0,0,0, DirectGraphics.FLIP_HORIZONTAL);
    	framesCached = true;
    }
    
    
    /**
     * The flag is set before the cache exists. drawCell then takes frames 0..4 from the cache and
     * 5 and up from the image.
     */
    public final void cacheIconStrip() {
    	iconStripCached = true;
    	cache = DirectUtils.createImage(frameWidth * 5, imageHeight,0x00000000);
    	Graphics cacheGraphics  = cache.getGraphics();
    	DirectGraphics dgc = DirectUtils.getDirectGraphics(cacheGraphics);
    	dgc.drawImage(image,frameWidth*5,0,0,0);
    	dgc.drawImage(image,0,0,0, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * On any exception the image stays unloaded and the size fields keep their earlier values.
     */
    private boolean loadImage() {
        try {
            image       = Image.createImage(path);
            imageWidth  = image.getWidth();
            imageHeight = image.getHeight();
            frameWidth  = imageWidth / columns;
            frameHeight = imageHeight / rows;
            loaded      = true;
        } catch (Exception e) {
            loaded = false;
        }
        return loaded;
    }

    public final void drawAligned(Graphics g, int x, int y, int anchor) {
        if (!loaded) loadImage();
        if (loaded) {
            int dx = 0;
            int dy = 0;
            // The centre checks run last, so they override RIGHT and BOTTOM.
            if ((anchor & Graphics.BOTTOM) != 0) dy = areaHeight - frameHeight;
            if ((anchor & Graphics.RIGHT) != 0) dx = areaWidth  - frameWidth;
            // For example, an area of 128 and a frame of 24 give dx = 52.
            if ((anchor & Graphics.HCENTER) != 0) dx = (areaWidth  - frameWidth ) / 2;
            if ((anchor & Graphics.VCENTER) != 0) dy = (areaHeight - frameHeight) / 2;
            drawFrame(g, dx + x, dy + y);
        } 
    }
    
    public final void drawFrame(Graphics g, int x, int y) {
        if (!loaded) loadImage();
        if (loaded) {
        	// frameIndex is private and never changed, so this always draws frame 0.
        	int frame = frameIndex;
            // The clip shows one cell, then the whole sheet is shifted so that cell lands at x,y.
            // The clip is left set afterwards.
            g.setClip(x, y, frameWidth, frameHeight);
            int fx = frame % columns;
            // Java's % keeps the sign of a negative frame, so it is negated here.
            if (fx < 0) fx = -fx;
            int ix = x - fx * frameWidth;
            int iy = y - (frame / columns) * frameHeight;
            g.drawImage(image, ix, iy, 0);
        } 
    }
    
    final void drawCentered(Graphics g, int x, int y, int frame) {
        drawCell(g, x - (frameWidth >> 1), y - (frameHeight >> 1), frame);
    }
    
    public final void drawCell(Graphics g, int x, int y, int frame) {
        if (!loaded) loadImage();
        if (loaded) {
            // Low frames come from the flipped cache, the rest from the original image
            boolean fromCache = true;
            if (iconStripCached) {
            	if (frame > 4) { fromCache = false; frame-=5; }
            } else if (framesCached) {
            	// For example, with columns = 6, frame 7 draws original frame 1.
            	if (frame >= columns) {
            		fromCache = false;
            		frame-=columns;
            	}
            } else fromCache = false;
            g.setClip(x, y, frameWidth, frameHeight);
            int fx = frame % columns;
            if (fx < 0) fx = -fx;
            int ix = x - fx * frameWidth;
            int iy = y - (frame / columns) * frameHeight;
            if (fromCache) {
            	g.drawImage(cache, ix, iy, 0);
            } else {
            	g.drawImage(image, ix, iy, 0);
            }
        } 
    }

}
