/*
 * Runs the title menus: main menu, character choice, level choice, sound option, help and credits,
 * each a numbered screen. update reads and then clears the shared key flags once per tick, moves
 * the cursor or the current choice, and can start a sliding transition to nextScreen. paint draws
 * the tiled backdrop and the items of the current screen, or of both screens while one slides over
 * the other. GameView reads soundOn, optionIndex, levelChoice and finished after update returns
 * false.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
	
	int screenWidth, screenHeight;
	/**
	 * Highest level finished, so levels 1 to maxLevel+1 can be chosen.
	 */
	private int maxLevel;
	
	TileMap topTiles, bottomTiles;
	
	ScreenText textRenderer;
	
	AnimatedSprite arrowSprite;
	AnimatedSprite selectorSprite;
	AnimatedSprite fireSprite;
	AnimatedSprite titleSprite;
	
	KeyState keys;
	
	public boolean soundOn = false;
	public int optionIndex = 1;
	public int levelChoice = 1;
	
	/**
	 * 1 main menu, 2 character choice, 3 level choice, 4 sound, 5 help, 6 credits, as drawn by
	 * drawMenuItems.
	 */
	public int screen = 1;
	
	public boolean finished = false;
	
	int cursor = 0;
	
	/**
	 * x,y pairs for the three playerSprites, indexed by 2*optionIndex.
	 */
	int[] posData = {12,65,41,53,79,63};
	
	int nextScreen = 1;
	/**
	 * scroll slides forward to nextScreen and back slides the other way. While either is set, key
	 * input is ignored.
	 */
	boolean scroll, back;
	
	private boolean initialized = false;
	
	public MenuScreen(int screenWidth, int screenHeight, int maxLevel, KeyState keys, ScreenText textRenderer, Image topImage, Image bottomImage) {
		
		this.screenWidth  = screenWidth;
		this.screenHeight = screenHeight;
		this.maxLevel = maxLevel;
		
		this.keys = keys;
		
		this.textRenderer = textRenderer;
		
		// Both maps use tile set 9. The one-row map shares the three-row map's tileset, overlays
		// and level data, takes its row from map row 0, and is drawn at y 12, above the three-row
		// map at y 36.
		topTiles = new TileMap(6,3,1,9,24,24,null,topImage);
		bottomTiles = new TileMap(6,1,0,9,24,24,topTiles,bottomImage);
		
		arrowSprite = new AnimatedSprite("/gfx/menuscreen_arrow.png",6,1,true);
		
		selectorSprite = new AnimatedSprite("/gfx/menu_arrow.png",1,1,true);
		fireSprite = new AnimatedSprite("/gfx/menu_fire.png",3,1,true);
		
		// playerSprites is declared further down, but field initializers run before the
		// constructor body, so the array already exists here.
		playerSprites[0] = new AnimatedSprite("/gfx/p1.png",5,1,true);
		playerSprites[1] = new AnimatedSprite("/gfx/p2.png",5,1,true);
		playerSprites[2] = new AnimatedSprite("/gfx/p3.png",5,1,true);
		
		titleSprite = new AnimatedSprite("/gfx/title.png",1,1,true);
		
		initialized = true;
	}

	
	
	int scrollPos;
	
	public final boolean update() {
		
		updating = true;
		
		// Digits act as a keypad: 1/2/3 up, 7/8/9 down, 1/4/7 left, 3/6/9 right, 5 select.
		boolean upKey     = keys.upKey     | keys.digitKeys[1] | keys.digitKeys[2] | keys.digitKeys[3];
		boolean downKey   = keys.downKey   | keys.digitKeys[7] | keys.digitKeys[8] | keys.digitKeys[9];
		boolean leftKey   = keys.leftKey   | keys.digitKeys[1] | keys.digitKeys[4] | keys.digitKeys[7];
		boolean rightKey  = keys.rightKey  | keys.digitKeys[3] | keys.digitKeys[6] | keys.digitKeys[9];
		boolean selectKey = keys.selectKey | keys.digitKeys[5];
		boolean backKey   = keys.backKey;
		
		int i;
		// Every flag is cleared once read, so a key acts once per press rather than once per tick.
		for (i = 0; i < 10; i++) {
			keys.digitKeys[i] = false;
		}
		
		keys.upKey     = false;
		keys.selectKey = false;
		keys.downKey   = false;
		keys.rightKey  = false;
		keys.leftKey   = false;
		keys.backKey   = false;
		
		if (!scroll && !back) {
		
			switch (screen) {
			
			case 1:
			
				// Reset while on the main menu, so the credits timer starts from 0 on each visit.
				screenTimer = 0;
				
				if (upKey) {
					cursor--;
					if (cursor == -1) { cursor = 4; }
				}
				
				if (downKey) {
					cursor++;
					if (cursor ==  5) { cursor = 0; }
				}
				
				if (selectKey) {
					if (cursor == 0) {
						nextScreen = 2; // Go to the character choice
					} else {
						// Cursor 1, 2 and 3 lead to screens 4, 5 and 6. Cursor 4 quits before any
						// slide starts.
						nextScreen = 3+cursor;
					}
					if (cursor == 4) {
						finished = true;
						updating = false;
						return false;
					}
					scroll = true;
					scrollPos = 0;
				}
				
				break;
				
			case 2:
				
				if (selectKey) {
					scroll = true;
					nextScreen = 3;
					scrollPos = 0;
				}
				
				if (leftKey) {
					optionIndex--;
					if (optionIndex == -1) { optionIndex = 2; }
				}
				
				if (rightKey) {
					optionIndex++;
					if (optionIndex ==  3) { optionIndex = 0; }
				}
				
				if (backKey) {
					nextScreen = 1;
					back = true;
					scrollPos = 0;
				}
				
				break;
				
			case 3:
				
				if (backKey) {
					nextScreen = 2;
					back = true;
					scrollPos = 0;
				}
				
				// Returning false with levelChoice set tells GameView to start that level.
				if (selectKey) {
					updating = false;
					return false;
				}
				
				if (upKey) {
					// With maxLevel 0 only level 1 exists. With maxLevel 2, moving up from 1
					// wraps to 3. The choice is capped at 6.
					if (maxLevel > 0) {
						levelChoice--;
						if (levelChoice == 0) {
							levelChoice = maxLevel+1;
							if (levelChoice > 6) levelChoice = 6;
						}
					}
				}
				
				if (downKey) {
					// Down wraps to 1 after maxLevel+1, or after 6. With maxLevel 2 it runs 1, 2,
					// 3, 1.
					levelChoice++;
					if (levelChoice > maxLevel+1) levelChoice = 1;
					if (levelChoice  > 6) levelChoice = 1;
				}
				break;

			case 4:
				// There is no break, so the sound screen falls through. There, back toggles sound,
				// and select returns to the main menu as it does on help and credits.
				if (backKey) soundOn = !soundOn;
			case 5:
			case 6:					
				screenTimer++;
				// The credits screen also returns on its own after 385 ticks.
				if ((selectKey || (screenTimer>=385 && screen ==6))) {
					nextScreen = 1;
					back = true;
					scrollPos = 0;
				}
				break;

			default:
				break;
			}
		} else {
			// Four pixels per tick, so a 128-pixel slide takes 32 ticks before screen becomes
			// nextScreen.
			scrollPos+=4;
			if (scrollPos >= screenWidth) {
				scrollPos = 0;
				scroll = false;
				back = false;
				screen = nextScreen;
			}
		}
		updating = false;
		return true;
	}
	
	AnimatedSprite[] playerSprites = new AnimatedSprite[3];
	
	// Menu drawing
	private void drawMenuItems(Graphics g, int screen, int translation) {
		
		// frame runs 0, 1, 2, 1 and changes every two paints, which makes the arrows bounce. frame
		// + 3 takes the matching cell from the sheet's other three cells.
		int frame = animTimer >> 1;
		frame %= 4; if (frame == 3)  frame = 1;
		
		switch (screen) {
		case 1:
							
			titleSprite.drawFrame(g, ((screenWidth - titleSprite.frameWidth)>>1) + translation,14);
			
			for (int i = 0; i <= 4; i++) {
				int by = 35 + i * 15;
				textRenderer.drawCentered(g, -5+translation, by, textRenderer.optionLabels[i]);
				textRenderer.drawCentered(g, -4+translation, by, textRenderer.optionLabels[i]);
				if (i == cursor) {
					arrowSprite.drawCell(g, 26+translation,               by, frame);
					arrowSprite.drawCell(g, 102-arrowSprite.frameWidth + translation, by, frame + 3);
				}
			}
			break;
			
		case 2:
			
			textRenderer.drawCentered(g, -20 + translation, 26, textRenderer.promptTexts[0]);
			
			for (int i = 0; i < 3; i++) {
				playerSprites[i].drawCell(g, posData[2*i]+translation,posData[2*i+1],0);
			}
			
			
			int offset = Math.abs((animTimer>>1)%4);
			if (offset == 3) offset = 1;
			selectorSprite.drawFrame(g, 10+posData[2*optionIndex]+translation-optionIndex,posData[2*optionIndex+1]-7-offset);
			
			fireSprite.drawCentered(g, (screenWidth>>1) + translation, screenHeight - 39,(animTimer >> 1)%3);
			
			break;
			
		case 3:
			
			for (int i = 0; i < 6; i++) {
				// Rows sit at y 17, 32 and so on up to 92. Rows for levels above maxLevel+1 show
				// mapNames[6] instead of a name.
				int ly = 5 + (i*15) + 12;
				if (i <= maxLevel) {
					textRenderer.drawCentered(g, 8+translation, ly, textRenderer.mapNames[i]);
				} else {
					textRenderer.drawCentered(g, -10+translation, ly, textRenderer.mapNames[6]);
				}
				if (i == levelChoice - 1) {
					arrowSprite.drawCell(g, 7+translation,               ly, frame);
					arrowSprite.drawCell(g, 128-arrowSprite.frameWidth+translation - 7, ly, frame + 3);
				}
			}
			
			break;
			
		case 4:
			textRenderer.drawCentered(g,-5+translation, 30,textRenderer.optionLabels[5]);
			
			if (soundOn) {
				textRenderer.drawCentered(g, translation, 60, textRenderer.optionLabels[6]);
			} else {
				textRenderer.drawCentered(g, translation, 60, textRenderer.optionLabels[7]);
			}
			break;
		case 5:
			textRenderer.drawCenteredLines(g, textRenderer.helpLines,translation, - 10);
			break;
			
		case 6:
			// The credits start at y 188 and rise one pixel per update tick.
			textRenderer.drawCenteredLines(g, textRenderer.creditsLines, translation, 185 - screenTimer + 3);
			break;

		default:
			break;
		}
	}
	
	// Tile drawing
	private void drawScrollingTiles(Graphics g, int scrollX) {
		topTiles.drawBackground(g, scrollX, 12 + topTiles.tileHeight);
		bottomTiles.drawBackground(g, scrollX, 12);
	}
	
	// Ticks on the current screen, drives the credits scroll
	int screenTimer;
	
	int animTimer = 0;
	
	boolean updating, paintingbg;
	
	public final void paint(Graphics g) {
		
		if (!initialized) return;
		
		paintingbg = true;
		
		g.setColor(0,0,0);
		g.setClip(0,0,screenWidth, screenHeight);
		// Black bands cover the 12 pixels above the backdrop and one tile height at the bottom.
		g.fillRect(0,0,screenWidth,12);
		g.fillRect(0,screenHeight - topTiles.tileHeight,screenWidth,screenHeight);
		
		if (!scroll && !back) {	
			drawScrollingTiles(g,0);
			drawMenuItems(g,screen, 0);
			g.setClip(0,0,screenWidth, screenHeight);
			g.drawString(textRenderer.optionLabels[8], 3,112,0);
			if ((screen==2)||(screen==3)) g.drawString(textRenderer.optionLabels[9], 103, 112,0);
			if (screen==4) {
				g.drawString(textRenderer.optionLabels[10], 103, 112,0);
			}
		} else {
		
			// A forward slide moves the current screen left and brings nextScreen in from the
			// right. A back slide mirrors this.
			if (scroll) {
				drawScrollingTiles(g,-scrollPos);
				drawScrollingTiles(g,screenWidth - scrollPos);
				drawMenuItems(g,screen, -scrollPos);
				drawMenuItems(g,nextScreen, screenWidth-scrollPos);
			} else {
				drawScrollingTiles(g,scrollPos - screenWidth);
				drawScrollingTiles(g,scrollPos);
				drawMenuItems(g,screen, scrollPos);
				drawMenuItems(g,nextScreen, scrollPos - screenWidth);
			}
		}

		
		animTimer++;
		paintingbg = false;
	}
	
}
