import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// gameplay scene: scrolling side-scroller with player, waves of enemies, hud and input handling
public final class GameScene {

  private boolean cheatEnabled = false;
  private boolean ready = false;
  boolean paused = false;

  // runtime state
	int screenWidth;
	int screenHeight;
	KeyState input;
	private Random rng;
	private int frameCounter = 0;

	// background layers
	TileMap frontLayer;
	TileMap backLayer;

	AnimatedSprite goSprite; // 'go' prompt

	int scrollX;
	public int stage;

	// tile threshold per stage to determine walkable ground
	private int[] tileThreshold = { 0, 17, 19, 20, 17, 20, 19, 10, 10, 10 };

	// player
	AnimatedSprite playerSprite;
	int playerX;
	int playerY;
	int animFrame = 0;
	int hurtTimer = 0;
	boolean facingLeft = false;
	int health;

	AnimatedSprite heartSprite; // health item (heart)
	AnimatedSprite shadowSprite;
	AnimatedSprite splatSprite;

	// player state machine: walking, attacking, dying
	int state = 0;
	int cooldown; // player attack cooldown
	boolean invertControls = false; // inverted direction mapping

	// per-enemy-type stats (indexed by enemy type)
	int[] enemyMaxHp = { 0, 16, 24, 4, 8, 12, 4, 1, 0, 0, 0 };
	int[] enemyDamage = { 0, 3, 4, 1, 1, 2, 2, 4, 0, 0, 0 };
	int[] enemySpeed = { 0, 1, 2, 2, 4, 3, 4, 1, 0, 0, 0 };
	int[] enemyGroupSize = { 0, 2, 2, 5, 2, 2, 4, 6, 0, 0, 0 }; // how many enemies a group of this type has
	boolean[] enemyKnockedBack = { false, true, false, false, true, true, false, false, false, false }; // type is knocked
																								// back when hit
	int[] enemyKnockbackTime = { 0, 22, 0, 0, 15, 5, 0, 0, 0, 0, 0 }; // knockback duration after being hit

	// active enemy pool (max 12 on screen simultaneously)
	private int activeEnemies = 0;
	private int enemiesAlive = 0;
	private int[] enemyX = new int[12];
	private int[] enemyY = new int[12];
	// enemy AI state machine:
	//  0=inactive, 1=waiting, 2=following, 3=attacking, 4=dying, 5=recovering, 6=knocked back, 7=heart bonus
	private int[] enemyState = new int[12];
	private int[] enemyTimer = new int[12];
	private boolean[] enemyFacingLeft = new boolean[12];
	private int[] enemyOwner = new int[12]; // 0=belongs to type A group, 1=type B group
	private int[] enemyHp = new int[12];
	private int[] enemyVelocity = new int[12]; // knockback time, walk direction, fall offset or bonus lifetime
	private int[] drawOrder = new int[12]; // painter's algorithm sort buffer
	public AnimatedSprite firstEnemySprite;
	public AnimatedSprite secondEnemySprite;
	private int firstEnemyType = 0;
	private int secondEnemyType = 0;

	ScreenText hud;
	boolean spawning = false; // true while a wave is active
	boolean vibrationEnabled;

	// per-stage fixed scroll speed of the back layer (0 = follow the camera)
	int[] levelSpeedBoosts = { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	int speedBoost = 0;
	boolean reachedEnd = false; // set when scrolled to last column cycle
	int endCountdown = 0; // frames before advancing to next level
	Image frontTileImage;
	Image backTileImage;
	boolean introducing = false; // player sliding in from left at level start
	boolean exiting = false;     // player sliding out to right at level end
	int firstEnemyKind = -1;
	int secondEnemyKind = -1;
	int scrollStep = 0; // pixels to scroll this frame

	boolean dying = false;
	boolean showingTitle = true;
	boolean drawing = false;

	public GameScene(int stage, int playerIndex,
			int screenWidth, int screenHeight,
			KeyState input, ScreenText hud,
			boolean vibrationEnabled, Image frontTileImage,
			Image backTileImage) {

		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.hud = hud;
		this.input = input;

		this.stage = stage;
		this.vibrationEnabled = vibrationEnabled;
		this.frontTileImage = frontTileImage;
		this.backTileImage = backTileImage;
		rng = new Random();

		// load player sprite
		loadPlayerSprite(playerIndex);

		health = 12; // full hp to start

		// load hud overlay sprites
		goSprite = new AnimatedSprite("/gfx/go.png", 1, 1, true);

		heartSprite = new AnimatedSprite("/gfx/bonus_coeur.png", 1, 1, true);
		shadowSprite = new AnimatedSprite("/gfx/shadow.png", 1, 1, true);
		splatSprite = new AnimatedSprite("/gfx/a.png", 2, 1, true);

		resetLevel();
	}

	// ── level init ───────────────────────────────────────────

	// reset level state: clear layers, place player at edge,
	// init enemies
	private void resetLevel() {
		activeEnemies = 0;
		enemiesAlive = 0;

		firstEnemySprite = null;
		secondEnemySprite = null;
		System.gc();

		playerX = -30;
		playerY = 10;
		introducing = true; // player slides in from off-screen left

		scrollX = 0;
		speedBoost = levelSpeedBoosts[stage];

		// create tilemap layers
		frontLayer = new TileMap(6, 3, 1, stage, 24, 24, null, frontTileImage);
		backLayer = new TileMap(6, 1, 0, stage, 24, 24, frontLayer, backTileImage);

		for (int i = 0; i < 12; i++) {
			enemyState[i] = 0;
		}
	}

	// loads the player sprite sheet for the given index
	private void loadPlayerSprite(int playerIndex) {
		// Dropping the old sheet before calling gc lets it be reclaimed before the new one is
		// allocated.
		playerSprite = null;
		System.gc();
		playerSprite = new AnimatedSprite(
				"/gfx/p" + playerIndex + ".png", 5, 1, true);
		playerSprite.cacheIconStrip();
	}

	// loads/unloads enemy sprites when wave changes
	private void loadEnemySprites(int firstEnemy, int secondEnemy) {
		ready = true;

		// only reload first enemy sprite if type changed
		if (firstEnemyKind != firstEnemy) {
			firstEnemyKind = firstEnemy;

			firstEnemySprite = null;
			System.gc();
			if (firstEnemy == 6) {
				firstEnemySprite = new AnimatedSprite("/gfx/e6.png", 2, 1, true);
				firstEnemySprite.cacheFrames();
			} else if (firstEnemy == 7) {
				firstEnemySprite = new AnimatedSprite("/gfx/e7.png", 7, 1, true);
			} else {
				firstEnemySprite = new AnimatedSprite(
						"/gfx/e" + firstEnemy + ".png", 5, 1, true);
				firstEnemySprite.cacheIconStrip();
			}
		}

		// only reload second enemy sprite if type changed and needed
		if (secondEnemyKind != secondEnemy) {
			secondEnemyKind = secondEnemy;

			secondEnemySprite = null;
			System.gc();

			// For a single-type wave the second sprite stays null. No owner-1 enemies exist then,
			// so it is never drawn.
			if (secondEnemy > 0) {
				if (secondEnemy == 6) {
					secondEnemySprite = new AnimatedSprite("/gfx/e6.png", 2, 1, true);
					secondEnemySprite.cacheFrames();
				} else if (secondEnemy == 7) {
					secondEnemySprite = new AnimatedSprite("/gfx/e7.png", 7, 1, true);
				} else {
					secondEnemySprite = new AnimatedSprite(
							"/gfx/e" + secondEnemy + ".png", 5, 1, true);
					secondEnemySprite.cacheIconStrip();
				}
			}

		}
	}

	// ── update ───────────────────────────────────────────────

	public final boolean update() {
		if (paused) {
			// Each key flag is cleared when handled, so one press triggers only one action.
			if (input.backKey) { // resume
				input.backKey = false;
				paused = false;
				showingTitle = true;
			}

			if (input.selectKey) { // quit
				input.selectKey = false;

				return false;

			}

			return true;
		}

		ready = true;

		if (input.backKey) {
			input.backKey = false;
			paused = true;
		}
		// cheat mode: select skips stage, 7 restores health

		if (input.selectKey && cheatEnabled) {
			input.selectKey = false;

			// Stage wraps from 6 back to 1, so only indices 1..6 of the per-stage tables are
			// reached through this wrap.
			if (++stage == 7) {
				stage = 1;
			}

			resetLevel();
		}

		if (input.digitKeys[7] && cheatEnabled) {
			health = 12;
		}

		// Intro and exit return early, skipping enemies, scrolling and the depth sort.
		if (introducing || exiting) {
			// auto-walk player to the right (entering or leaving the level)
			facingLeft = false;
			playerX += 4;

			// animate walk
			animFrame = (animFrame + 1) % 8;

			// done walking in - give player control
			if (introducing && playerX > 30) {
				introducing = false;
				reachedEnd = false;
			}

			// level complete - after delay advance to next stage
			if (exiting) {
				// resetLevel nulls both enemy sprites but leaves the kinds alone, so they are
				// cleared here; otherwise loadEnemySprites would see an unchanged kind in the next
				// stage and never rebuild the sprites.
				firstEnemyKind = -1;
				secondEnemyKind = -1;

				// The first exiting frame loads 22, and the stage changes after the countdown
				// returns to 0. The player walks 4 pixels per frame during that time.
				if (endCountdown == 0) {
					endCountdown = 22;
				} else {
					endCountdown--;
				}

				if (endCountdown == 0) {
					reachedEnd = false;
					if (++stage == 7) {
						stage = 1;
					}

					resetLevel(); // load next level
					exiting = false;
				}

			}

			return true;
		}

		// normal gameplay begins here

		reachedEnd = false;

		if (spawning) {
			updateEnemies();
		}

		// check if front layer reached final tile - trigger level exit
		int tileCol = scrollX / frontLayer.tileWidth + frontLayer.columns - 1;
		if (tileCol >= frontLayer.cycleLength - 1) {
			exiting = true; // begin auto-walk out
			reachedEnd = true; // show end-of-stage message
		}

		// check for wave trigger tiles under player
		byte waveCode;
		if ((waveCode = frontLayer.columnInfo[tileCol]) != 0) {
			frontLayer.columnInfo[tileCol] = 0; // consume tile so wave only fires once

			// The +12 puts the wave at the middle of a 24-pixel column. For example, column 7
			// gives x 180.
			spawnWave(waveCode, tileCol * frontLayer.tileWidth + 12);
		}

		if (hurtTimer > 0) {
			hurtTimer--;
		}

		switch (state) {
		case 0: { // normal movement
			// player state machine: 0=walk, 1=attack, 2=dying

			// death check - health depleted
			if (health <= 0) {
				state = 2;
				animFrame = 0;
			}

			scrollStep = 0;

			int dx = 0;
			int dy = 0;

			if (input.digitKeys[1] || input.digitKeys[2] || input.digitKeys[3]) { // up
				dy = -3;
			}

			if (input.digitKeys[7] || input.digitKeys[8] || input.digitKeys[9]) { // down
				dy = 3;
			}

			if (input.digitKeys[1] || input.digitKeys[4] ||
					input.digitKeys[7]) { // left
				dx = -4;
				invertControls = false;
			}

			if (input.digitKeys[3] || input.digitKeys[6] ||
					input.digitKeys[9]) { // right
				dx = 4;
				invertControls = false;
			}

			// This runs after the left/right checks, so keys 1 and 3 still move diagonally but
			// turn the player to face away from the direction of travel. Keys 7 and 9 do not.
			if (input.digitKeys[1] || input.digitKeys[3]) // 1 and 3 mirror the facing direction
				invertControls = true;

			if ((dx == 0 && dy == 0) || reachedEnd) {
				animFrame = 0; // idle pose
			}

			// trigger attack with 5 key
			if (input.digitKeys[5] && cooldown == 0 && !reachedEnd) {
				state = 1;
				animFrame = 0;
			}

			if (cooldown > 0) {
				cooldown--;
			}

			if (!reachedEnd) {
				if (movePlayer(dx, dy))
					animFrame = (animFrame + 1) % 8; // advance walk cycle on movement
			}

			// camera scroll - only scrolls when player reaches near
			// the right edge
			scrollStep = (playerX - scrollX) - 52;

			if (scrollStep < 0 || spawning) {
				scrollStep = 0; // don't scroll while enemies alive
			}

			if (scrollStep > 5) {
				scrollStep = 5; // cap scroll speed per frame
			}

			scrollX += scrollStep;

			frontLayer.scroll(scrollStep);
			frontLayer.tick(scrollStep << 1);

			// Stage 1 moves its back layer a fixed 1 pixel every frame, even while the camera is
			// held.
			if (speedBoost > 0) {
				backLayer.scroll(speedBoost);
			} else {
				backLayer.scroll(scrollStep);
			}

			break;
		}

		case 1: // player state machine: 1=attack animation
			if (health <= 0) {
				state = 2;
				animFrame = 0;
			}

			// The attack lasts 4 frames and the hit test happens only at its end, after which
			// cooldown blocks a new attack for 4 frames.
			if ((++animFrame) == 4) {
				state = 0;
				cooldown = 4;
				animFrame = 0;

				checkPlayerHits(); // check if attack connected
			}

			break;
		case 2: // player state machine: 2=dying
			// death animation, then signal game over
			if ((++animFrame) == 48) {
				return false; // scene finished
			}

			break;
		}

		sortDrawOrder();

		return true;
	}

	// ── enemy AI ─────────────────────────────────────────────

	private void updateEnemies() {
		for (int i = 0; i < activeEnemies; i++) {
			int type = secondEnemyType; // default to second enemy type
			if (enemyOwner[i] == 0) {
				type = firstEnemyType; // first enemy type
			}

			int inReach = 1; // stays 1 while the enemy is within reach of the player
			int dx = 0;
			int dy = 0;
			int moveSpeedX = enemySpeed[type];
			int moveSpeedY = enemySpeed[type];

			// enemy AI state machine:
			// 0=inactive, 1=waiting, 2=following, 3=attacking,
			// 4=dying, 5=recovering, 6=knocked back, 7=heart bonus
			switch (enemyState[i]) {
			case 1: // waiting before following
			case 5: // recovering after an attack
				if (--enemyTimer[i] == 0) {
					enemyState[i] = 2; // delay expired - start following
				}

				// type 6: walk toward the player's side
				if (type == 6) {
					if (enemyX[i] > playerX) {
						enemyVelocity[i] = -1;
					} else {
						enemyVelocity[i] = 1;
					}
				}

				// type 7: random drop position
				if (type == 7) {
					// Type 7 keeps enemyX in screen space, with no scrollX added, and it is drawn
					// and hit-tested that way. Its drop spot is re-rolled on every waiting frame,
					// so it lands where the last roll put it.
					enemyVelocity[i] = -screenHeight;
					int spawnRange = screenWidth - 20;
					// The remainder is taken before Math.abs, so the value is never
					// Integer.MIN_VALUE and the result stays within 0..spawnRange-1.
					enemyX[i] = 10 + Math.abs(rng.nextInt() % spawnRange);
					enemyY[i] = 6 + Math.abs(rng.nextInt() % 36);
				}
				break;

			case 2: // following player
			case 6: // knocked back after taking a hit
			case 7: { // heart bonus
				int distX = enemyX[i] - playerX;
				int distY = enemyY[i] - playerY;

				// knocked back: move away from the player
				if (enemyState[i] == 6) {
					if (--enemyVelocity[i] <= 0) {
						enemyState[i] = 2; // knockback finished - resume following
					}

					inReach = 0;
					if (distX > 0) {
						dx = moveSpeedX;
					} else {
						dx = -moveSpeedX;
					}
					dy = 0;
					enemyFacingLeft[i] = !enemyFacingLeft[i];
				} else { // following - move toward player
					if (distX > firstEnemySprite.frameWidth >> 1) {
						inReach = 0;
						dx = -moveSpeedX; // horizontal toward player
					}

					// Unary minus binds before >>, so this is (-w)>>1 and it rounds toward
					// negative infinity. For w 15 that gives -8, while the test above uses 7.
					if (distX < -firstEnemySprite.frameWidth >> 1) {
						inReach = 0;
						dx = moveSpeedX;
					}

					if (distY > moveSpeedY) {
						inReach = 0;
						dy = -moveSpeedY; // vertical toward player
					}

					if (distY < -moveSpeedY) {
						inReach = 0;
						dy = moveSpeedY;
					}

					// heart bonus: expires, or is collected when the player reaches it
					if (enemyState[i] == 7) {
						// The bonus is collected when the player is within reach (inReach still 1),
						// and it adds one health point. Otherwise it expires after 45 frames.
						if ((--enemyVelocity[i]) <= 0 ||
								inReach != 0) {
							enemyState[i] = 0;
							enemiesAlive--;

							if (inReach != 0) {
								health++;
							}

						}

						inReach = 0;
						dx = 0;
						dy = 0;
					}
				}

				enemyFacingLeft[i] = false;

				if (distX > 0) {
					enemyFacingLeft[i] = true;
				}

				if (enemyState[i] == 6) {
					enemyFacingLeft[i] = !enemyFacingLeft[i];
				}

				// attempt to move enemy on tilemap walkability
				boolean stepped = false;
				// stepped is set once either axis step succeeds. A following enemy that moved on
				// neither axis and sits outside the view is sent to dying.
				if (type < 6) { // tiles-based movement for regular types
					if (dx != 0) {
						if (canOccupy(enemyX[i] + dx, enemyY[i])) {
							enemyX[i] += dx;
							stepped = true;
						}
					}

					if (dy != 0) {
						if (canOccupy(enemyX[i], enemyY[i] + dy)) {
							enemyY[i] += dy;
							stepped = true;
						}
					}

					// stuck off screen - enemy is removed
					if (!stepped && enemyState[i] == 2) {
						if (enemyX[i] < scrollX || enemyX[i] > scrollX + screenWidth) {
							enemyTimer[i] = 0;
							enemyState[i] = 4;
						}

					}
				} else { // types 6 and 7 use their own motion
					if (type == 6) {
						int nextX = enemyX[i] + enemySpeed[type] * enemyVelocity[i];
						if (canOccupy(nextX, enemyY[i])) {
							enemyX[i] += enemySpeed[type] * enemyVelocity[i];
						} else {
							enemyVelocity[i] = -enemyVelocity[i]; // bounce

							// A blocked type 6 turns around and has a 1 in 16 chance of being
							// removed.
							if ((rng.nextInt() & 15) == 0) {
								enemyTimer[i] = 0;
								enemyState[i] = 4;
							}

						}

						enemyFacingLeft[i] = true;
						if (enemyVelocity[i] > 0) {
							enemyFacingLeft[i] = false;
						}

						if (enemyX[i] < -50 + scrollX || enemyX[i] > screenWidth + scrollX + 50) {
							enemyTimer[i] = 0;
							enemyState[i] = 4;
						}

					}

					if (type == 7) { // falls from above and hits on landing
						// The fall runs from -screenHeight up by 4 each frame and ends once it
						// passes 0. With screenHeight 128 the landing test below fires near -64,
						// halfway down, because starY then meets enemyY+60 within the same 4-pixel
						// band.
						enemyVelocity[i] += 4;

						if (enemyVelocity[i] > 0) {
							enemiesAlive--;
							enemyState[i] = 0;
						}

						int starY = enemyY[i] + 60 + enemyVelocity[i] + (screenHeight >> 1);

						if (starY / 4 == (enemyY[i] + 60) / 4) {
							vibrate(100, 1000);

							// playerX is turned into screen space here to match the type 7 X.
							int dx2 = Math.abs(enemyX[i] - (playerX - scrollX));
							int dy2 = Math.abs(starY - playerY - 60 - 7 - 2);

							if (dx2 < 18 && dy2 < 7) {
								health -= enemyDamage[7];
								hurtTimer = 80;
							}

						}
					}

				}

				if (dx != 0 || dy != 0) {
					enemyTimer[i]++;
				}

				// type 6: check contact damage with player
				if (type == 6) {
					int spriteWidth;

					if (enemyOwner[i] == 0) {
						spriteWidth = firstEnemySprite.frameWidth;
					} else {
						spriteWidth = secondEnemySprite.frameWidth;
					}

					if (playerX > enemyX[i] - (spriteWidth >> 1) &&
							playerX < enemyX[i] + (spriteWidth >> 1) &&
							playerY > enemyY[i] - 8 && playerY < enemyY[i] + 8 &&
							hurtTimer == 0) {
						hurtTimer = 80;
						health -= enemyDamage[6];
					}
				}

				// chance to attack (for regular types when in reach)
				if (inReach != 0 && (rng.nextInt() & 3) == 0 && type < 6) {
					enemyState[i] = 3;
					enemyTimer[i] = 0;
				}

				break;

			}

			case 3: // attacking
				// attack animation phase
				if ((++enemyTimer[i]) == 4) {
					if (hurtTimer == 0) {
						if (enemyOwner[i] == 0) { // deal damage to player
							health -= enemyDamage[firstEnemyType];
						} else {
							health -= enemyDamage[secondEnemyType];
						}

						hurtTimer = 20;
					}

					enemyState[i] = 5; // recover after attacking
					enemyTimer[i] = 4;
				}

				break;

			case 4: // dying
				if ((++enemyTimer[i]) == 4) {
					// types other than 6 and 7 sometimes leave a heart bonus
					if (Math.abs((rng.nextInt()) % 100) <= 21 && type != 7 && type != 6) {
						enemyState[i] = 7;
						enemyVelocity[i] = 45;

						if (enemyX[i] > playerX) {
							enemyX[i] += 20;
						} else {
							enemyX[i] -= 20;
						}

						// keep the bonus within horizontal screen bounds
						if (enemyX[i] - scrollX < 5) {
							enemyX[i] = scrollX + 5;
						}

						if (enemyX[i] - scrollX > screenWidth - 5) {
							enemyX[i] = screenWidth + scrollX - 5;
						}

					} else {
						enemyState[i] = 0;
						enemiesAlive--;
					}

				}

				break;
			}
		}

		// all enemies gone - wave cleared, scrolling resumes
		if (enemiesAlive == 0 && spawning) {
			spawning = false;
			activeEnemies = 0;
			scrollX++;
		}
	}

	// ── player attack hit detection ──────────────────────────

	private void checkPlayerHits() {
		// enemies of types 6 and 7 cannot be hit
		for (int i = 0; i < activeEnemies; i++) {
			boolean isInvincible = false;

			int type = firstEnemyType;

			if (enemyOwner[i] == 1) {
				type = secondEnemyType;
			}

			if (enemyOwner[i] == 0) {
				if (firstEnemyType == 6 || firstEnemyType == 7) {
					isInvincible = true;
				}
			}

			if (enemyOwner[i] == 1) {
				if (secondEnemyType == 6 || secondEnemyType == 7) {
					isInvincible = true;
				}
			}

			// only damage active enemies that are not a heart bonus
			if (!isInvincible &&
					enemyState[i] != 0 && enemyState[i] != 7) {
				int dx = playerX - enemyX[i];

				if (((facingLeft && dx >= 0 && dx < playerSprite.frameWidth) ||
						(!facingLeft && dx <= 0 &&
								dx > -playerSprite.frameWidth))) {
					// Each hit removes 4 hp, so type 1 (16 hp) needs four hits.
					enemyHp[i] -= 4;

					if (enemyHp[i] <= 0) {
						enemyTimer[i] = 0;
						enemyState[i] = 4;
					} else if (enemyKnockedBack[type]) {
						enemyState[i] = 6;
						enemyVelocity[i] = enemyKnockbackTime[type];
					} else {
						// A non-hopping enemy pauses for damage+20 frames, 21 for type 3. While in
						// state 1 it flickers and is hidden on even timer values.
						enemyTimer[i] = enemyDamage[type] + 20;
						enemyState[i] = 1;
					}

				}
			}
		}
	}

	// ── enemy spawning ───────────────────────────────────────

	// add one enemy to the pool; owner selects its group (0 or 1)
	private void spawnEnemy(int xPos, int yPos, int owner) {
		enemyOwner[activeEnemies] = owner;
		enemyState[activeEnemies] = 1;

		// delay varies with position to stagger multiple enemies
		enemyTimer[activeEnemies] = 1 + 12 * activeEnemies +
				rng.nextInt() % 10;

		if (owner == 1) {
			enemyTimer[activeEnemies] += 4;
		}

		if (enemyTimer[activeEnemies] < 1) {
			enemyTimer[activeEnemies] = 1;
		}

		enemyX[activeEnemies] = xPos;
		enemyY[activeEnemies] = yPos;

		// hp based on type
		if (owner == 0) {
			enemyHp[activeEnemies] = enemyMaxHp[firstEnemyType];
		} else {
			enemyHp[activeEnemies] = enemyMaxHp[secondEnemyType];
		}

		activeEnemies++;
		enemiesAlive++;
	}

	// spawn all enemies of a wave (called when trigger tile hit)
	// waveCode: low nibble = type of first group, high nibble = secondEnemy group
	// baseX: world X of enemy display position
	private void spawnWave(byte waveCode, int baseX) {
		int backupLaneX = 0; // offset of the alternate spawn point left of the screen
		boolean alternateLanes = false;
		boolean onLeftLane = true;

		// reset active enemies
		activeEnemies = 0;
		enemiesAlive = 0;
		// The low nibble is the first group's type and the high nibble is the second's. For
		// example 0x23 gives enemyA 3 and enemyB 2.
		int enemyA = waveCode & 0xf;
		int enemyB = waveCode >> 4;
		int groups = 1;

		// when both groups are the same type, spawn one group of double size
		if (enemyA == enemyB) {
			enemyB = 0;
			groups = 2;
		}

		// large waves alternate between the trigger column and a point left of the screen
		// A lone group of 2 stays in one lane. Anything over 2, such as type 1 doubled (4),
		// alternates.
		if ((enemyGroupSize[enemyA] + enemyGroupSize[enemyB]) * groups > 2) {
			alternateLanes = true;
		}

		firstEnemyType = enemyA;
		secondEnemyType = enemyB;

		loadEnemySprites(enemyA, enemyB);

		int enemiesSpawned = 0;
		for (int i = 0; i < enemyGroupSize[enemyA] * groups; i++) {
			if (alternateLanes) {
				backupLaneX = 0;
				// onLeftLane starts true and is flipped before use, so the first enemy takes the
				// trigger column and every second one takes the point left of the screen. With
				// screenWidth 128 and tileWidth 24 that point is baseX-182.
				if (onLeftLane = !onLeftLane) {
					backupLaneX = -screenWidth - (frontLayer.tileWidth << 1) - 6;
				}

			}

			int spawnY = 16;

			if (enemyA == 6) {
				spawnY = 18 + rng.nextInt() % 18;
			}

			spawnEnemy(baseX + backupLaneX, spawnY, 0);

			// Java fixes the array index before the post-increment runs, so this stores k into
			// drawOrder[k] and leaves the buffer as the identity order 0, 1, 2… for sortDrawOrder
			// to start from.
			drawOrder[enemiesSpawned] = enemiesSpawned++;
		}

		// secondEnemy group (if any)
		if (enemyB != 0) {
			for (int i = 0; i < enemyGroupSize[enemyB]; i++) {
				if (alternateLanes) {
					backupLaneX = 0;
					if (onLeftLane = !onLeftLane) {
						backupLaneX = -screenWidth - (frontLayer.tileWidth << 1) - 6;
					}

				}

				int spawnY = 16;

				if (enemyB == 6) {
					spawnY = 18 + rng.nextInt() % 18;
				}

				spawnEnemy(baseX + backupLaneX, spawnY, 1);

				drawOrder[enemiesSpawned] = enemiesSpawned++;
			}
		}

		spawning = true;
		activeEnemies = enemiesSpawned;
		enemiesAlive = enemiesSpawned;
	}

	// walkability check at world (x, y):
	// returns true if the tile at that position is below the
	// stage's threshold
	private boolean canOccupy(int worldX, int worldY) {
		// y == 16 is always free; below it tile row 2 is checked, above it row 3

		int col = worldX / frontLayer.tileWidth;
		int row = 0;

		// Enemies spawn at y 16, so this row never blocks them.
		if (worldY == 16) {
			return true;
		}

		if (worldY > 16) {
			row = 1;
		}

		if (frontLayer.tileData[col + (2 + row) * frontLayer.stride] <
				tileThreshold[stage]) {
			return true; // walkable
		}

		return false; // blocked

	}

	// ── player movement ─────────────────────────────────────

	// move player by (dx, dy) applying scroll, bounds, and tile
	// walkability
	private boolean movePlayer(int dx, int dy) {
		if (invertControls) {
			if (dx < 0) {
				facingLeft = false;
			}

			if (dx > 0) {
				facingLeft = true;
			}

		} else {
			if (dx < 0) {
				facingLeft = true;
			}

			if (dx > 0) {
				facingLeft = false;
			}

		}

		int worldX = playerX + dx;
		int worldY = playerY + dy;
		boolean moved = false;

		if (dy != 0) {
			// With tileHeight 24 this lets playerY run over 0..35, the same band enemy spawn Y
			// values fall in.
			if (worldY < 0 || worldY >= (frontLayer.tileHeight >> 1) * 3) {
				worldY = playerY;
			} else {
				moved = true;
			}

		}

		if (dx != 0) {
			if (worldX <= scrollX + (playerSprite.frameWidth >> 1) ||
					worldX >= scrollX + screenWidth - (playerSprite.frameWidth >> 1)) {
				worldX = playerX;
			} else {
				moved = true;
			}

		}

		// The tile test uses the combined position after any out-of-range axis was reset. A
		// blocked tile there cancels both axes.
		if (moved && canOccupy(worldX, worldY)) {
			playerY = worldY;
			playerX = worldX;
		}

		// This reports movement whenever a direction was requested, even if the move was blocked,
		// so the walk cycle keeps animating against walls and screen edges.
		return dx != 0 || dy != 0;
	}

	// ── rendering ────────────────────────────────────────────

	// sort enemy drawOrder indices by Y ascending (painter's algorithm)
	private void sortDrawOrder() {
		boolean sorted = false;

		// This bubble sort over at most 12 slots never swaps equal Y values, so their order is
		// kept.
		while (!sorted) {
			sorted = true;

			for (int i = 0; i < activeEnemies - 1; i++) {
				int indexA = drawOrder[i];
				int indexB = drawOrder[i + 1];

				if (enemyY[indexA] > enemyY[indexB]) {
					sorted = false;
					drawOrder[i] = indexB;
					drawOrder[i + 1] = indexA;
				}
			}
		}
	}

	// draw all enemies and player in painter's order
	private void drawEnemies(Graphics g) {
		// draw player drop shadow (always behind)
		shadowSprite.drawFrame(g, playerX - scrollX -
				(shadowSprite.frameWidth >> 1),
				12 + playerY + 60 - 2);

		// if no enemies, just draw the player
		if (enemiesAlive == 0) {
			drawPlayer(g);
			return;
		}

		int frame = 0;
		boolean drawnPlayer = false;

		// iterate enemies in depth order, interleave player draw
		for (int idx = 0; idx < activeEnemies; idx++) {
			boolean visible = true;
			int slot = drawOrder[idx];

			if (!drawnPlayer) {
				// The player is drawn just before the first enemy at or below its Y. On equal Y
				// the player goes behind that enemy.
				if (enemyY[slot] >= playerY) {
					drawPlayer(g);
					drawnPlayer = true;
				}

			}

			int type = firstEnemyType;
			if (enemyOwner[slot] == 1) {
				type = secondEnemyType;
			}

			// falling enemy (type 7) uses special draw path
			if (type == 7) {
				if (enemyState[slot] == 2) { // fall in progress
					int arcOffset = -(enemyVelocity[slot] * 7 + 6) / screenHeight + 1;

					if (enemyOwner[slot] == 0) {
						frame = (firstEnemySprite.columns << 1) - arcOffset;
					} else {
						frame = (secondEnemySprite.columns << 1) - arcOffset;
					}

					int swirlFrame = 11;
					int swirlY = enemyY[slot] + 60 + enemyVelocity[slot] + (screenHeight >> 1);

					if (frame > 10) {
						swirlFrame = frame;
						frame = 20 - frame;
					} else {
						swirlY = ((swirlY - 96) << 1) + 96;
					}

					if (swirlY > enemyY[slot] + 60) {
						swirlY = enemyY[slot] + 60;
					}

					if (enemyOwner[slot] == 0) {
						firstEnemySprite.drawCentered(g, enemyX[slot],
								enemyY[slot] + 60, frame - 7);
						firstEnemySprite.drawCentered(g, enemyX[slot],
								swirlY, swirlFrame - 7);
					} else {
						secondEnemySprite.drawCentered(g, enemyX[slot],
								enemyY[slot] + 60, frame - 7);
						secondEnemySprite.drawCentered(g, enemyX[slot],
								swirlY, swirlFrame - 7);
					}

				}
			} else { // regular enemy draws
				switch (enemyState[slot]) {
				case 0: // inactive - not drawn
					visible = false;
					frame = 10;
					break;

				case 1: // waiting - flicker
				case 5: // recovering
					if ((enemyTimer[slot] & 1) == 0) {
						if (enemyState[slot] == 1) {
							visible = false;
						}

					}

					if (enemyFacingLeft[slot]) {
						frame = 2;
					} else {
						frame = 6;
					}
					break;

				case 2: // following
				case 6: { // knocked back - walking cycle
					int walkFrame;

					// The walk cycle runs 0,1,2,1, changing every two timer ticks.
					if ((walkFrame = (enemyTimer[slot] >> 1) % 4) == 3) {
						walkFrame = 1;
					}

					if (enemyFacingLeft[slot]) {
						frame = 4 - walkFrame;
					} else {
						frame = 5 + walkFrame;
					}
					break;
				}

				case 3: // attacking
					if (enemyFacingLeft[slot]) {
						frame = 1 - ((enemyTimer[slot] >> 1) % 2);
					} else {
						frame = 8 + ((enemyTimer[slot] >> 1) % 2);
					}
					break;

				case 4: // dying - splat animation
					frame = (enemyTimer[slot] >> 1);
					splatSprite.drawCell(g, enemyX[slot] - scrollX,
							enemyY[slot] + 60 + 12 - splatSprite.frameHeight,
							frame);
					visible = false;

					break;

				default:
					break;
				}

				if (visible) {
					int drawX = enemyX[slot] - scrollX;
					int drawY = enemyY[slot] + 60 + 12;

					// enemy drop shadow
					shadowSprite.drawFrame(g, drawX - (shadowSprite.frameWidth >> 1),
							drawY - (shadowSprite.frameHeight >> 1));

					if (type == 6) {
						if (enemyFacingLeft[slot]) {
							frame = (enemyTimer[slot] >> 1) & 1;
						} else {
							frame = 2 + ((enemyTimer[slot] >> 1) & 1);
						}

					}

					if (enemyState[slot] == 7) {
						heartSprite.drawFrame(g, drawX - (heartSprite.frameWidth >> 1),
								drawY - heartSprite.frameHeight);
					} else if (enemyOwner[slot] == 0) {
						firstEnemySprite.drawCell(g, drawX - (firstEnemySprite.frameWidth >> 1),
								drawY - firstEnemySprite.frameHeight, frame);
					} else {
						secondEnemySprite.drawCell(g, drawX - (secondEnemySprite.frameWidth >> 1),
								drawY - secondEnemySprite.frameHeight, frame);
					}

				}
			}
		}

		if (!drawnPlayer) {
			drawPlayer(g);
		}

	}

	// draw the player sprite at correct position
	private void drawPlayer(Graphics g) {
		// flicker when invulnerable
		if (hurtTimer > 0) {
			// The player is hidden on even hurtTimer values, which makes it blink at half rate.
			if ((hurtTimer & 1) == 0) {
				return;
			}
		}

		int frame = 0;
		boolean visible = true;

		int x = playerX - scrollX - (playerSprite.frameWidth >> 1);
		int y = 12 + playerY + 60 - playerSprite.frameHeight;

		switch (state) {
		case 0: { // walking
			int walkFrame;
			// animFrame 0..7 gives the steps 0,1,2,1.
			if ((walkFrame = (animFrame >> 1)) == 3) {
				walkFrame = 1;
			}

			if (facingLeft) {
				frame = 4 - walkFrame; // frames 2-4
			} else {
				frame = 5 + walkFrame; // frames 5-7
			}
			break;
		}

		case 1: // attacking
			if (facingLeft) {
				frame = 1 - (animFrame >> 1); // frames 0-1
			} else {
				frame = 8 + (animFrame >> 1); // frames 8-9
			}
			break;

		case 2: // dying - splat
			if ((frame = animFrame >> 3) < 2) {
				splatSprite.drawCell(g, x, y, frame);
			}

			dying = true;

			// flash the death message
			if ((frameCounter >> 1 & 1) == 0) {
				hud.drawLines(g, hud.levelTexts[1]);
			}

			visible = false;
			break;
		}

		if (visible) {
			playerSprite.drawCell(g, x, y, frame);
		}

	}

	public final void paint(Graphics g) {
		// ready is set by update and by loadEnemySprites, so painting waits until the first update
		// has run.
		if (!ready) {
			return;
		}

		drawing = true;

		// draw foreground and background tiled maps
		frontLayer.drawBackground(g, 0, 12 + frontLayer.tileHeight);
		backLayer.drawBackground(g, 0, 12);

		// draw enemies (depth-sorted)
		drawEnemies(g);

		// death message flicker
		if (dying && ((frameCounter >> 1) & 1) == 0) {
			hud.drawLines(g, hud.levelTexts[1]);
		}

		// 'go' prompt bobs left and right while no wave is active
		if (!spawning && !paused) {
			int go;
			if ((go = frameCounter & 7) > 4) {
				go = 8 - go;
			}

			// frameCounter&7 folds to the offsets 0,1,2,3,4,3,2,1.
			goSprite.drawAligned(g, -6 + go, 0, Graphics.RIGHT | Graphics.VCENTER);
		}

		// front layer overlay at the foot of the screen
		frontLayer.drawSprites(g, 0, 108, 4);

		if (showingTitle) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, 12);
			g.fillRect(0, screenHeight - 20, screenWidth, screenHeight);

			hud.drawAligned(g, -1, -1, hud.menuLabels[2], Graphics.BOTTOM | Graphics.RIGHT);
		}

		if (paused) { // draw pause dialog
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, 12);
			g.fillRect(0, screenHeight - 20, screenWidth, screenHeight);

			hud.drawAligned(g, -1, -1, hud.menuLabels[0], Graphics.BOTTOM | Graphics.RIGHT);
			hud.drawAligned(g, 1, -1, hud.menuLabels[1], Graphics.BOTTOM);
			hud.drawCentered(g, 0, screenHeight >> 1, hud.menuLabels[2]);
		}

		// draw hud
		ScreenText.drawString(g, 1, 1, hud.statLabels[0]);

		// The clamp happens only at paint time, so between paints update can see a negative
		// health. Its death checks use <= 0.
		if (health < 0) {
			health = 0;
		}

		ScreenText.drawString(g, ScreenText.charWidth * 6, 1, String.valueOf(health));

		// The heart goes one character after the number, and a two-digit health adds a column. For
		// example, 12 places it at 8 characters.
		int pos = ScreenText.charWidth * (7 + health / 10);

		// heart icon after health number
		heartSprite.drawFrame(g, pos, 1);

		// flash the end-of-stage message
		if (reachedEnd && ((frameCounter >> 1 & 1) == 0)) {
			hud.drawLines(g, hud.levelTexts[0]);
		}

		if (cheatEnabled) {
			ScreenText.drawString(g, 1, 13, "Cheat");
		}

		drawing = false;

		frameCounter++;
	}

	// vibrate using device controller - silently ignore if Exception thrown
	private void vibrate(int intensity, int durationMs) {
		if (vibrationEnabled) {
			try {
				// Any exception from the vibration call is ignored, so the game continues without
				// vibration.
				DeviceControl.startVibra(intensity, durationMs);
			} catch (Exception swallowed) {
			}

		}
	}

}
