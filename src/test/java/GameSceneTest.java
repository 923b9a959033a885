/*
 * Checks GameScene by building it as the game does and advancing it one update() at a time, with
 * the keys set before each update. Digit keys are written straight into the scene's KeyState.
 * Tests read its fields directly, or read private ones by reflection, and overwrite them to stage
 * a case such as an enemy placed next to the player or the health set to zero. stage() and step()
 * are static so that GameViewTest can prepare a scene the same way. Each scene is built only after
 * Phone.start() has the emulator running.
 */
import static org.junit.Assert.*;
import static com.nokia.mid.ui.FullCanvas.*;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A stage as GameView builds it, driven one update at a time. */
public class GameSceneTest {

	/**
	 * Shared by hold() and by the scene that play() builds, so every digit that hold() sets is
	 * what the next update() reads.
	 */
	KeyState keys = new KeyState();
	GameScene scene;

	/**
	 * Runs update() until the intro ends, so each test starts with the player in control.
	 */
	static GameScene stage(int stage, KeyState keys, boolean vibration) throws Exception {
		Phone.start();
		GameScene s = new GameScene(stage, 1, 128, 128, keys, new ScreenText(128, 128), vibration,
				Image.createImage(176, 80), Image.createImage(176, 24));
		while (s.introducing) s.update();
		return s;
	}

	void play(int stage) throws Exception {
		scene = stage(stage, keys, true);
	}

	/** Holds one digit (or none, -1) for n updates; false once the scene has ended. */
	boolean hold(int digit, int n) {
		// Sets all ten slots, so at most one digit is down; a digit of -1 matches none and
		// releases them all.
		for (int i = 0; i < 10; i++) keys.digitKeys[i] = i == digit;
		// Stops early as soon as update() reports that the scene has ended, so the rest of n is
		// skipped.
		for (int i = 0; i < n; i++) if (!scene.update()) return false;
		return true;
	}

	/** One update of a player who walks right and, in a wave, turns about and attacks. */
	static void step(GameScene s, int t) {
		// Health is refilled before every update, so a long scripted run can't end in death.
		s.health = 12;
		// Outside a wave it walks right on 6; in a wave it cycles every 12 updates: at t%12 == 0
		// it presses 4, at 6 it presses 6, and otherwise 5. For example t = 13 gives 13 % 12 = 1,
		// so 5.
		int digit = !s.spawning ? 6 : t % 12 == 0 ? 4 : t % 12 == 6 ? 6 : 5;
		// Writes to s.input rather than to the keys field, so it works on any scene that stage()
		// built.
		for (int i = 0; i < 10; i++) s.input.digitKeys[i] = i == digit;
		s.update();
	}

	void walkToWave() {
		for (int i = 0; i < 400 && !scene.spawning; i++) hold(6, 1);
		assertTrue(scene.spawning);
	}

	/**
	 * The array comes back by reference, so writes into it change the scene's own enemy data.
	 */
	int[] enemy(String name) throws Exception {
		return (int[]) field(name);
	}

	/** Puts an enemy dx from the player, at its height, following it. */
	void follow(int slot, int dx) throws Exception {
		enemy("enemyX")[slot] = scene.playerX + dx;
		enemy("enemyY")[slot] = scene.playerY;
		enemy("enemyState")[slot] = 2;
	}

	Object field(String name) throws Exception {
		Field f = GameScene.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(scene);
	}

	@Test
	public void keypadMovesThePlayerAndOneAndThreeWalkBackwards() throws Exception {
		play(1);
		// Each move is checked against the start: 2 moves up 3, 4 moves left 4, and 1 moves up and
		// left without turning. 9 undoes that move, and 3 and 7 move down and up while facing
		// left.
		int x = scene.playerX, y = scene.playerY;
		hold(2, 1);
		assertEquals(y - 3, scene.playerY);
		hold(8, 1);
		hold(4, 1);
		assertEquals(x - 4, scene.playerX);
		assertTrue(scene.facingLeft);
		hold(6, 1);
		assertFalse(scene.facingLeft);
		hold(1, 1);
		assertEquals(x - 4, scene.playerX);
		assertEquals(y - 3, scene.playerY);
		assertFalse("1 walks backwards", scene.facingLeft);
		hold(9, 1);
		assertEquals(x, scene.playerX);
		assertEquals(y, scene.playerY);
		hold(3, 1);
		assertTrue("3 walks backwards", scene.facingLeft);
		hold(7, 1);
		assertEquals(y, scene.playerY);
		assertTrue(scene.facingLeft);
		Image shot = Image.createImage(128, 128);
		scene.paint(shot.getGraphics());
		int[] pixel = new int[1];
		// Samples one pixel just after eight character widths of text, on row 4, where the heart
		// is drawn.
		shot.getRGB(pixel, 0, 1, ScreenText.charWidth * 8 + 2, 4, 1, 1);
		assertEquals("the heart after the health", 0xFF64A0, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void cameraFollowsPastTheMiddleAtMostFivePixelsAFrame() throws Exception {
		play(1);
		// The first three steps right leave scrollX at 0; after that, each step may move the
		// camera by no more than 5.
		hold(6, 3);
		assertEquals(0, scene.scrollX);
		for (int i = 0; i < 15; i++) {
			int before = scene.scrollX;
			hold(6, 1);
			assertTrue(scene.scrollX - before <= 5);
		}
		// After 18 steps the player sits 52 pixels right of the camera's left edge.
		assertEquals(52, scene.playerX - scene.scrollX);
		// A 30-pixel jump with no key held shows the cap: the camera moves exactly 5 in one
		// update.
		scene.playerX += 30;
		int before = scene.scrollX;
		hold(-1, 1);
		assertEquals(5, scene.scrollX - before);
	}

	@Test
	public void blockedGroundStopsThePlayerUntilItGoesRound() throws Exception {
		play(1);
		// Three steps down put the player on a row where column 6 (x = 144) is blocked. The player
		// stops within one 4-pixel step of it, and only passes column 7 after going back up.
		hold(8, 3);
		hold(6, 60);
		assertTrue(scene.playerX < 6 * 24);
		assertTrue(scene.playerX >= 6 * 24 - 4);
		hold(2, 2);
		hold(6, 10);
		assertTrue(scene.playerX > 7 * 24);
	}

	@Test
	public void aWaveHoldsTheCameraUntilItIsCleared() throws Exception {
		play(1);
		walkToWave();
		assertEquals(1, scene.firstEnemyKind);
		// activeEnemies is private, so it is read by reflection; stage 1's first wave has two
		// enemies.
		assertEquals(2, field("activeEnemies"));
		int held = scene.scrollX;
		hold(6, 60);
		assertTrue(scene.spawning);
		assertEquals(held, scene.scrollX);
		// Fights for up to 3000 updates with the scripted attacker until the wave is over.
		for (int t = 0; t < 3000 && scene.spawning; t++) step(scene, t);
		assertFalse(scene.spawning);
		hold(6, 10);
		assertTrue(scene.scrollX > held + 10);
	}

	@Test
	public void aSecondEntryMixesTwoTypesOrDoublesOne() throws Exception {
		play(2);
		for (int t = 0; t < 5000 && scene.firstEnemyKind != 4; t++) step(scene, t);
		// A second kind of 0 with four active enemies means the single kind was doubled. On stage
		// 4, kinds 2 and 1 together also give four.
		assertEquals(0, scene.secondEnemyKind);
		assertEquals("type 4 doubled", 4, field("activeEnemies"));
		play(4);
		for (int t = 0; t < 5000 && scene.secondEnemyKind != 1; t++) step(scene, t);
		assertEquals(2, scene.firstEnemyKind);
		assertEquals("two of type 2 and two of type 1", 4, field("activeEnemies"));
	}

	/** TileMap loaded anew by a class loader whose streams give at most one byte a read. */
	@Test
	public void aLevelLoadsWholeFromAStreamThatGivesOneByteAtATime() throws Exception {
		// Defines TileMap in this loader from its own class bytes. That makes this loader the one
		// behind TileMap's class-relative resource lookups, while every other class comes from the
		// parent.
		ClassLoader trickle = new ClassLoader(getClass().getClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals("TileMap")) return super.loadClass(name, resolve);
				try {
					byte[] b = getParent().getResourceAsStream("TileMap.class").readAllBytes();
					return defineClass(name, b, 0, b.length);
				} catch (IOException e) { throw new ClassNotFoundException(name, e); }
			}
			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(getParent().getResourceAsStream(name)) {
					// Each bulk read returns at most one byte. A map that depended on full reads
					// would end up with partly filled arrays, and its data would differ from the
					// normally loaded map's.
					public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 1)); }
				};
			}
		};
		Phone.start();
		Class c = trickle.loadClass("TileMap");
		// Uses the same arguments as the normally loaded map below, so their tile and column
		// arrays must be equal byte for byte.
		Object map = c.getConstructors()[0].newInstance(6, 3, 1, 2, 24, 24, null, Image.createImage(176, 80));
		TileMap whole = new TileMap(6, 3, 1, 2, 24, 24, null, Image.createImage(176, 80));
		for (String name : new String[] {"tileData", "columnInfo"}) {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			assertArrayEquals(name, (byte[]) TileMap.class.getDeclaredField(name).get(whole), (byte[]) f.get(map));
		}
	}

	@Test
	public void typeSixRollsSidewaysAndHurtsOnTouchAndTypeSevenFalls() throws Exception {
		play(3);
		walkToWave();
		assertEquals(6, scene.firstEnemyKind);
		int[] x = enemy("enemyX"), y = enemy("enemyY"), state = enemy("enemyState");
		// Waits up to 200 updates for the first enemy to reach state 2.
		for (int i = 0; i < 200 && state[0] != 2; i++) hold(-1, 1);
		int x0 = x[0], y0 = y[0];
		hold(-1, 2);
		assertEquals(y0, y[0]);
		// Two updates move it 8 pixels sideways with no change in height, which is 4 per update.
		assertEquals(8, Math.abs(x[0] - x0));
		follow(1, 0);
		// Clearing hurtTimer lets the touch of the enemy placed on the player cost exactly 2
		// health.
		scene.hurtTimer = 0;
		int health = scene.health;
		hold(-1, 1);
		assertEquals(health - 2, scene.health);
		for (int i = 0; i < 1000 && scene.spawning; i++) hold(-1, 1);
		assertFalse("they leave by themselves", scene.spawning);
		walkToWave();
		assertEquals(7, scene.firstEnemyKind);
		int[] fall = enemy("enemyVelocity");
		for (int i = 0; i < 200 && state[0] != 2; i++) hold(-1, 1);
		int start = fall[0];
		hold(-1, 5);
		// Five updates raise its velocity by 20, which is 4 per update.
		assertEquals(start + 20, fall[0]);
		for (int i = 0; i < 1000 && scene.spawning; i++) hold(-1, 1);
		assertFalse(scene.spawning);
	}

	@Test
	public void anAttackInReachTakesFourHpAndKnocksAHopperBack() throws Exception {
		play(1);
		walkToWave();
		int[] state = enemy("enemyState"), hp = enemy("enemyHp");
		// Faces right first, so the enemy 10 pixels ahead is in reach and the one 10 pixels behind
		// is not.
		hold(6, 1);
		follow(0, 10);
		follow(1, -10);
		hold(5, 5);
		// Five updates of 5 take 4 HP from the enemy ahead; the untouched one behind still has 16.
		assertEquals(12, hp[0]);
		assertEquals("type 1 hops back", 6, state[0]);
		assertEquals("behind the player", 16, hp[1]);
		hold(-1, 8);
		// With 4 HP left, one more hit puts it in state 4, and four updates later it is in state 0
		// or 7.
		hp[0] = 4;
		follow(0, 10);
		hold(5, 5);
		assertEquals(4, state[0]);
		hold(-1, 4);
		assertTrue(state[0] == 0 || state[0] == 7);
	}

	@Test
	public void aNonHopperPausesAndAHeartGivesOneHealth() throws Exception {
		play(2);
		walkToWave();
		int[] state = enemy("enemyState");
		hold(6, 1);
		follow(0, 10);
		hold(5, 5);
		assertEquals(20, enemy("enemyHp")[0]);
		assertEquals(1, state[0]);
		assertTrue(enemy("enemyTimer")[0] > 20);
		// A slot in state 7 placed on the player gives one health, 5 to 6, and is cleared to state
		// 0.
		follow(0, 0);
		state[0] = 7;
		enemy("enemyVelocity")[0] = 45;
		scene.health = 5;
		hold(-1, 1);
		assertEquals(6, scene.health);
		assertEquals(0, state[0]);
	}

	@Test
	public void noHealthEndsTheSceneAfterTheSplat() throws Exception {
		play(1);
		scene.health = 0;
		// The first update at zero health moves the scene to state 2. It keeps running for 47 more
		// updates, and the 49th update returns false.
		assertTrue(hold(-1, 1));
		assertEquals(2, scene.state);
		assertTrue(hold(-1, 47));
		assertFalse(hold(-1, 1));
	}

	@Test
	public void rightSoftKeyPausesAndResumesAndLeftSoftKeyQuits() throws Exception {
		play(1);
		// The soft keys go through pressKey/releaseKey, not digitKeys; one update with soft key 2
		// down pauses.
		keys.pressKey(KEY_SOFTKEY2);
		hold(6, 1);
		keys.releaseKey(KEY_SOFTKEY2);
		assertTrue(scene.paused);
		int x = scene.playerX;
		hold(6, 10);
		assertEquals(x, scene.playerX);
		keys.pressKey(KEY_SOFTKEY2);
		hold(6, 2);
		assertFalse(scene.paused);
		assertTrue(scene.playerX > x);
		// After pausing again, soft key 1 makes update() return false.
		keys.pressKey(KEY_SOFTKEY2);
		scene.update();
		keys.pressKey(KEY_SOFTKEY1);
		assertFalse(scene.update());
	}

	@Test
	public void theStageExitLoadsTheNextStage() throws Exception {
		play(1);
		boolean walkedOut = false;
		for (int t = 0; t < 5000 && scene.stage == 1; t++) {
			step(scene, t);
			// Notes whether exiting and reachedEnd were both true on any update before the stage
			// number changed.
			walkedOut |= scene.exiting && scene.reachedEnd;
		}
		assertTrue(walkedOut);
		assertEquals(2, scene.stage);
		// The front layer now holds the next stage's map, checked through one of its column
		// entries.
		assertEquals(2, scene.frontLayer.columnInfo[10]);
		assertTrue(scene.introducing);
	}

	@Test
	public void stageSixRunsPastTheVictoryTextBeforeItsExit() throws Exception {
		play(6);
		// Stage 6 runs past scrollX 2200 without starting its exit.
		for (int t = 0; t < 8000 && scene.scrollX <= 2200; t++) step(scene, t);
		assertTrue(scene.scrollX > 2200);
		assertEquals(6, scene.stage);
		assertFalse(scene.exiting);
	}

	@Test
	public void aLandingTypeSevenVibratesOnlyWhenVibrationIsOn() throws Exception {
		assertTrue(vibrationsInTheFirstFall(true) > 0);
		assertEquals(0, vibrationsInTheFirstFall(false));
	}

	/**
	 * The DeviceControl stub prints a line for each vibration request, so the fall is counted by
	 * capturing System.out. The finally block restores the stream even if an update throws.
	 */
	int vibrationsInTheFirstFall(boolean on) throws Exception {
		scene = stage(3, keys, on);
		for (int t = 0; t < 3000 && scene.firstEnemyKind != 7; t++) step(scene, t);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			for (int i = 0; i < 1000 && scene.spawning; i++) hold(-1, 1);
		} finally {
			System.setOut(out);
		}
		// The limit of -1 keeps trailing empty parts, so each match adds one part; output holding
		// two requests splits into 3 parts, giving 2.
		return printed.toString().split("startVibra", -1).length - 1;
	}
}
