/*
 * Runs the game on one loop thread and paints whatever screen is current. The constructor starts
 * run on a new thread. run first waits while paint counts down the splash, then switches between a
 * menu loop and a play loop. Each loop calls update on a MenuScreen or GameScene about every 50 ms
 * and then asks for a repaint. Key events go straight into a KeyState that both kinds of screen
 * read. The loop thread and paint share the menu, level and ready fields, and the best level
 * reached is kept in a SaveStore record.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameView extends FullCanvas implements Runnable {
 
    game midlet;
    MenuScreen menu = null;      // Menu
    ScreenText textRenderer;     // Text (menus)
    KeyState keys;               // Input
    int frameCounter = 0;           // Frame counter
    GameScene level = null;        // Game
    boolean enableSound = true;   // Sound setting
    boolean ready;               // Ready to paint?
    /**
     * Counts down in paint, one step per painted frame, and run waits until it reaches zero. The
     * starting value 10 marks the first paint, the only one that draws the splash image.
     */
    int splashFrames = 10;       // Splash delay
    boolean painting;            // Busy painting
    boolean paintingbg;          // Busy updating
    
    public GameView(game midlet) {
        super();                 // Canvas fullscreen
        ready        = false;    // Not ready
        this.midlet  = midlet;   // Store java application
        textRenderer = new ScreenText(128,128);  // Init
        keys         = new KeyState();           // Key/state
        (new Thread(this)).start(); // Start loop thread
    }

    public final void keyPressed(int keyCode) {
        keys.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keys.releaseKey(keyCode);
    }

    public final void run() {

        // Let the splash logo display
        while (splashFrames != 0) {
            // paint is what decrements splashFrames, so this loop ends only after that many
            // repaints have been served.
            repaint();
            sleepFor(50);
        }

        boolean running = true;        // Still alive
        int maxLevel = loadMaxLevel();
        boolean inMenu = true;         // Show menu?
        boolean playing = false;        // Game started?
        
        // Two off-screen images reused as tile backgrounds by every MenuScreen and handed on to
        // each GameScene. A ring of 7 columns by 3 rows of 24-pixel tiles needs 168×72, which fits
        // in 176×80, and the one-row strip needs 168×24.
        Image layer1 = Image.createImage(176,80);
        Image layer2 = Image.createImage(176,24);
        
        menu = new MenuScreen(128,128,maxLevel,keys,textRenderer,layer1,layer2);               // Create menu
        menu.soundOn = enableSound;  // Update sound value
        // paint draws nothing until this is set.
        ready  = true;               // Ok set to ready
         
        while (running) {           // Main loop

            // MENU LOOP
            while (inMenu) {

                // MENU SELECTED: FALSE, MAIN MENU UP TO GAME:
                if (!menu.update()) {
                    // update returns false in two cases: to quit, with finished set, or once a
                    // level has been chosen on the level screen.
                    if (menu.finished) {
                        inMenu  = false;
                        running = false;
                    } else {
                        // ready stays false while the menu is dropped and the scene is built, so
                        // paint draws neither of them halfway.
                        ready = false;
                        inMenu  = false;
                        playing = true;
                        int newLevel = menu.levelChoice;           // Set new level
                        // Character choice 0..2 from the menu becomes control type 1..3.
                        int controlType = menu.optionIndex + 1;
                        enableSound = menu.soundOn;
                        // The menu is dropped before System.gc so its images can be reclaimed
                        // before the scene loads its own.
                        menu = null;
                        System.gc();
                        level = new GameScene(newLevel,controlType,128,128,keys,textRenderer, enableSound,layer1,layer2);  // Create level
                        ready = true;
                    }
                }
                
                paintingbg = false;
                repaint();
                paintingbg = true;
                
                // PAUSE THREAD
                sleepFor(50);
            }
            
            // GAME LOOP
            while (playing) {            // Main loop
            	
            	// While digit key 6 is flagged, every tick asks for a garbage collection.
            	if (keys.digitKeys[6]) {
            		System.gc();
            	}
            	
                if (level != null) {
                    // stage is one past the best finished level. For example, reaching stage 4
                    // with maxLevel 2 saves 3.
                    if (level.stage-1 > maxLevel) {
                        maxLevel = level.stage-1;
                        saveMaxLevel( maxLevel );
                    }
                    // If reachedEnd is set, the scene is kept and only its two enemy sprites are
                    // released. Otherwise play ends and a new menu is built with the updated
                    // maxLevel.
                    if (!level.update()) {
                        // LEVEL OVER
                        if (level.reachedEnd) {
                        	// End of game
                        	level.firstEnemySprite = null;
                        	level.secondEnemySprite = null;
                        	System.gc();
                        } else {
                        	level = null;
                            System.gc();
                            playing = false;
                            inMenu = true;
                            menu = new MenuScreen(128,128,maxLevel,keys,textRenderer,layer1,layer2);
                            menu.soundOn = enableSound;
                        }
                    }
                    if (level != null) {
                    	// On stage 6, once scrollX passes 2200 the game returns to a menu opened
                    	// directly on screen 6, the credits. Between 1971 and 2200, paint shows
                    	// levelTexts[2] over the scene.
                    	if (level.stage == 6) {
                    		if (level.scrollX > 1971) {
                    			if (level.scrollX > 2200) {
                    				level = null;
                    				System.gc();
                    				playing = false;
	                                inMenu = true;
	                                menu = new MenuScreen(128,128,maxLevel,keys,textRenderer,layer1,layer2);
	                                menu.soundOn = enableSound;
	                                menu.screen = 6;
                    			}
                    		}
                    	}
                    	
                    }
                }
                paintingbg = false;
                repaint();
                paintingbg = true;
                // PAUSE THREAD
                sleepFor(50);
            }
        }
        
        paintingbg = false;
        // Reached only after the menu reports finished, since that is the only place running
        // becomes false.
        midlet.exit();
    }

    // DATA HANDLING

    private static void saveMaxLevel(int maxLevel) {
        SaveStore store = new SaveStore();
        // Integer slot 1, which SaveStore keeps in its fourth record.
        store.setInt(1,maxLevel);
        store.save();
        System.gc();
    }

    private static int loadMaxLevel() {
        SaveStore store = new SaveStore();
        // Gives 0 for an empty or unreadable record, because SaveStore reads missing data as 0.
        int levelReached = store.savedInts[1];
        System.gc();
        return levelReached;
    }

    public final void paint(Graphics g) {
        painting = true;
        if (splashFrames == 10) {
            AnimatedSprite splash = new AnimatedSprite("/gfx/mediaplazza.png",1,1,true);
            splash.drawFrame(g,4,22);
            System.gc();
        }
        // Later splash paints draw nothing and only count down.
        if (splashFrames != 0) {
            splashFrames--;
            painting = false;
            return;
        }
        // ready is false before the first menu exists and while a level is being built.
        if (!ready) return;
        // The loop thread may null these fields while this paints, so paint draws local copies.
        MenuScreen menu = this.menu;
        GameScene level = this.level;
        if (menu != null) {menu.paint(g);} 
        if (level != null) {
        	level.paint(g);
        	if (level.stage == 6) {
        		if (level.scrollX > 1971) {
        			textRenderer.drawLines(g,textRenderer.levelTexts[2]);
        		}
        	}
        	// On stage 1, three help texts appear at set scroll ranges, 0–79, 86–189 and 201–289,
        	// with no text in the gaps between them.
        	if (level.stage == 1) {
        		int i = level.scrollX;
        		if (i < 80)                   {textRenderer.drawCenteredLines(g,textRenderer.helpTexts[0],0,-27);}
        		if (i > 85 && i < 190)        {textRenderer.drawCenteredLines(g,textRenderer.helpTexts[1],0,-27);}
        		if (i > 200 && i < 290)       {textRenderer.drawCenteredLines(g,textRenderer.helpTexts[2],0,-27);}
        	}
    	}
        frameCounter++;
        painting = false;
    }

    // BASIC UTILITY

    private static void sleepFor(int sleepTime) {
        try { Thread.sleep(sleepTime); }
        catch (InterruptedException ie) { }
    }

}
