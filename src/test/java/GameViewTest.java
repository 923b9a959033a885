/*
 * Drives the running MIDlet through its GameView with real key events and sleeps, in alphabetical
 * method order, because each test starts where the last one left the shared view. b ends on the
 * main menu, and c leaves a stage-2 game running that ca and d then use. Helpers poll with a 50 ms
 * sleep for up to 100 tries, so a stuck screen fails after about five seconds instead of hanging.
 */
import static org.junit.Assert.*;
import static com.nokia.mid.ui.FullCanvas.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The real MIDlet in the emulator, played with keys through its GameView, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameViewTest {

	static GameView view;

	/** Waits for a menu slide to end on the given screen. */
	static void onScreen(int screen) throws Exception {
		// Ready only when the menu exists, shows the screen, and no slide forward or back is still
		// running.
		for (int i = 0; i < 100 && !(view.menu != null && view.menu.screen == screen && !view.menu.scroll && !view.menu.back); i++) Thread.sleep(50);
		assertEquals(screen, view.menu.screen);
	}

	@Test
	public void a_startShowsTheSplashThenTheMenu() throws Exception {
		view = Phone.start();
		for (int i = 0; i < 100 && !view.ready; i++) Thread.sleep(50);
		assertEquals(0, view.splashFrames);
		onScreen(1);
		Image shot = Image.createImage(128, 128);
		view.paint(shot.getGraphics());
		int[] pixel = new int[1];
		shot.getRGB(pixel, 0, 1, 64, 20, 1, 1);
		assertEquals("the title", 0xF0DC28, pixel[0] & 0xFFFFFF);
	}

	/** From the main menu: 开始, the character on offer, then the stage that many steps down. */
	static void startGame(int down) throws Exception {
		// Confirms 开始, then the character, then moves down through the stage list before
		// confirming, and waits for the level to exist.
		Phone.press(view, KEY_SOFTKEY3);
		onScreen(2);
		Phone.press(view, KEY_SOFTKEY3);
		onScreen(3);
		for (int i = 0; i < down; i++) Phone.press(view, KEY_DOWN_ARROW);
		Phone.press(view, KEY_SOFTKEY3);
		for (int i = 0; i < 100 && view.level == null; i++) Thread.sleep(50);
	}

	/** Pauses, then quits to the main menu. */
	static void quit() throws Exception {
		Phone.press(view, KEY_SOFTKEY2);
		Phone.press(view, KEY_SOFTKEY1);
		onScreen(1);
		assertNull(view.level);
	}

	@Test
	public void b_vibrationOffIsHandedIntoTheGame() throws Exception {
		// Cursor 1 opens the vibration screen (4), where soft key 2 toggles it off. Confirm
		// returns to the main menu, and up moves the cursor back to 0.
		Phone.press(view, KEY_DOWN_ARROW);
		Phone.press(view, KEY_SOFTKEY3);
		onScreen(4);
		Phone.press(view, KEY_SOFTKEY2);
		Phone.press(view, KEY_SOFTKEY3);
		onScreen(1);
		Phone.press(view, KEY_UP_ARROW);
		startGame(0);
		assertFalse(view.level.vibrationEnabled);
		assertEquals(1, view.level.stage);
		quit();
	}

	/** Hands the running game a stage walked up to scrollX, and holds 6. */
	static void walkOn(int stage, int scrollX) throws Exception {
		// Builds a separate scene with vibration off and walks it until it is past scrollX with no
		// wave running. It then switches the scene's input to the view's keys and installs it as
		// the level, so the view's loop goes on from there with 6 held.
		GameScene s = GameSceneTest.stage(stage, new KeyState(), false);
		for (int t = 0; t < 20000 && (s.scrollX < scrollX || s.spawning); t++) GameSceneTest.step(s, t);
		s.input = view.keys;
		view.level = s;
		view.keyPressed('6');
	}

	@Test
	public void c_finishingAStageSavesItAndTheStageChoiceOffersIt() throws Exception {
		startGame(0);
		walkOn(1, 700);
		// Waits up to ten seconds for stage 2 and then gives the save time to finish before
		// reading slot 1.
		for (int i = 0; i < 200 && view.level.stage == 1; i++) Thread.sleep(50);
		view.keyReleased('6');
		assertEquals(2, view.level.stage);
		Thread.sleep(200);
		assertEquals(1, new SaveStore().savedInts[1]);
		quit();
		// With one more stage reached, one step down in the stage choice now starts stage 2.
		startGame(1);
		assertEquals(2, view.level.stage);
	}

	/** The loop thread drops the level while a paint is drawing it, as when a stage ends. */
	@Test
	public void ca_aPaintFinishesTheLevelItBegan() throws Exception {
		final GameScene s = view.level;
		final Graphics g = Image.createImage(128, 128).getGraphics();
		// The first drawImage clears view.level, so the paint must finish with the level it
		// fetched at its start.
		view.paint(new Graphics() {
			public void drawImage(Image img, int x, int y, int anchor) {
				view.level = null;
				g.drawImage(img, x, y, anchor);
			}
			public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
			public void setColor(int rgb) { g.setColor(rgb); }
			public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
			public void setFont(Font font) { g.setFont(font); }
			public void drawString(String str, int x, int y, int anchor) { g.drawString(str, x, y, anchor); }
		});
		view.level = s;
	}

	@Test
	public void d_dyingReturnsToTheMenu() throws Exception {
		// Zero health in the running stage-2 game must bring back the main menu without any key
		// press.
		view.level.health = 0;
		onScreen(1);
		assertNull(view.level);
	}

	@Test
	public void e_theEndOfStageSixOpensTheCredits() throws Exception {
		startGame(0);
		walkOn(6, 2150);
		onScreen(6);
		view.keyReleased('6');
		assertNull(view.level);
		Phone.press(view, KEY_SOFTKEY3);
		onScreen(1);
	}

	@Test
	public void z_exitEndsTheMidlet() throws Exception {
		// Up wraps the cursor to 4, and confirming there ends the MIDlet, seen when the emulator's
		// current MIDlet changes.
		Phone.press(view, KEY_UP_ARROW);
		assertEquals(4, view.menu.cursor);
		Phone.press(view, KEY_SOFTKEY3);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Phone.midlet; i++) Thread.sleep(50);
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
