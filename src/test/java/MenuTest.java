/*
 * Drives MenuScreen directly, with each key held for exactly one update() and a slide between
 * screens taking 32 updates. A menu built with a given highest stage is opened by setting screen
 * directly. The tests check cursor wrap, the choices on each screen, and which keys move between
 * screens. A false return from update() marks either the start of a stage or, when finished is
 * also set, the exit.
 */
import static org.junit.Assert.*;
import static com.nokia.mid.ui.FullCanvas.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The menu's screens, driven as GameView drives them: a key, then one update. */
public class MenuTest {

	KeyState keys = new KeyState();
	MenuScreen menu;

	@Before
	public void up() throws Exception {
		Phone.start();
		menu = menuWith(0);
	}

	MenuScreen menuWith(int maxLevel) {
		return new MenuScreen(128, 128, maxLevel, keys, new ScreenText(128, 128),
				Image.createImage(176, 80), Image.createImage(176, 24));
	}

	boolean key(int code) {
		// Held for one update() and then released, so the next key starts from a clean state.
		keys.pressKey(code);
		boolean stays = menu.update();
		keys.releaseKey(code);
		return stays;
	}

	/** Runs the 32 updates of a slide, which must end on the given screen. */
	void slideTo(int screen) {
		assertTrue(menu.scroll || menu.back);
		for (int i = 0; i < 32; i++) menu.update();
		assertFalse(menu.scroll || menu.back);
		assertEquals(screen, menu.screen);
	}

	@Test
	public void mainMenuMovesAndWrapsAndConfirmOpensTheScreen() {
		// Up from 0 wraps to 4, and two downs go 4, 0, 1. Digits 3 and 7 leave the cursor where it
		// is.
		key(KEY_UP_ARROW);
		assertEquals(4, menu.cursor);
		key(KEY_DOWN_ARROW);
		key(KEY_DOWN_ARROW);
		assertEquals(1, menu.cursor);
		key('3');
		key('7');
		assertEquals(1, menu.cursor);
		// Soft key 1 acts as confirm here, opening screen 4 from cursor 1; digit 5 opens screen 5
		// from cursor 2.
		key(KEY_SOFTKEY1);
		slideTo(4);
		key(KEY_SOFTKEY3);
		slideTo(1);
		menu.cursor = 2;
		key('5');
		slideTo(5);
	}

	@Test
	public void characterChoiceWrapsAndGoesOnOrBack() {
		menu.screen = 2;
		// Starting from 1, right goes to 2 and then wraps to 0. Left wraps back to 2, and digit 4
		// also moves left, to 1.
		key(KEY_RIGHT_ARROW);
		assertEquals(2, menu.optionIndex);
		key(KEY_RIGHT_ARROW);
		assertEquals(0, menu.optionIndex);
		key(KEY_LEFT_ARROW);
		key('4');
		assertEquals(1, menu.optionIndex);
		key(KEY_SOFTKEY2);
		slideTo(1);
		menu.screen = 2;
		key(KEY_SOFTKEY3);
		slideTo(3);
	}

	@Test
	public void stageChoiceOffersOnlyTheStagesReached() {
		menu.screen = 3;
		// With a highest stage of 0, down stays on stage 1. With 2, three stages are offered, and
		// up and down wrap between 1 and 3.
		key(KEY_DOWN_ARROW);
		assertEquals("only stage 1 is open", 1, menu.levelChoice);
		menu = menuWith(2);
		menu.screen = 3;
		key(KEY_UP_ARROW);
		assertEquals(3, menu.levelChoice);
		key(KEY_DOWN_ARROW);
		assertEquals(1, menu.levelChoice);
		key(KEY_DOWN_ARROW);
		key(KEY_DOWN_ARROW);
		assertEquals(3, menu.levelChoice);
		// Confirm returns false without setting finished, which tells starting a stage apart from
		// exiting.
		assertFalse("confirm starts the stage", key(KEY_SOFTKEY3));
		assertFalse(menu.finished);
		menu.screen = 3;
		assertTrue(key(KEY_SOFTKEY2));
		slideTo(2);
	}

	@Test
	public void vibrationSettingTogglesAndConfirmReturns() {
		menu.screen = 4;
		// Each soft key 2 flips soundOn, so after three presses the setting is the opposite of its
		// start, and confirm keeps it.
		boolean on = menu.soundOn;
		key(KEY_SOFTKEY2);
		assertEquals(!on, menu.soundOn);
		key(KEY_SOFTKEY2);
		assertEquals(on, menu.soundOn);
		key(KEY_SOFTKEY2);
		key(KEY_SOFTKEY3);
		slideTo(1);
		assertEquals(!on, menu.soundOn);
	}

	@Test
	public void helpReturnsOnConfirmOnly() {
		menu.screen = 5;
		// Help has no timeout: 400 idle updates leave it open.
		for (int i = 0; i < 400; i++) menu.update();
		assertEquals(5, menu.screen);
		key(KEY_SOFTKEY3);
		slideTo(1);
	}

	@Test
	public void creditsReturnAfter385TicksOrOnConfirm() {
		menu.screen = 6;
		// 384 idle updates leave the credits open, and the 385th starts the slide back.
		for (int i = 0; i < 384; i++) menu.update();
		assertFalse(menu.back);
		menu.update();
		slideTo(1);
		menu.screen = 6;
		key(KEY_SOFTKEY1);
		slideTo(1);
	}

	@Test
	public void exitEndsTheMenu() {
		key(KEY_UP_ARROW);
		assertFalse(key(KEY_SOFTKEY3));
		assertTrue(menu.finished);
	}
}
