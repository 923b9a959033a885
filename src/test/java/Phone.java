import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator, headless, in this JVM (shared/HOST.md).
 */
public final class Phone {

	static game midlet;
	static GameView view;

	static synchronized GameView start() throws Exception {
		if (midlet == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game"});
			for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof game); i++) Thread.sleep(50);
			midlet = (game) MIDletBridge.getCurrentMIDlet();
			for (int i = 0; i < 200 && !(Display.getDisplay(midlet).getCurrent() instanceof GameView); i++) Thread.sleep(50);
			view = (GameView) Display.getDisplay(midlet).getCurrent();
		}
		return view;
	}

	/** Presses and releases a key through the view, holding it for two loop ticks. */
	static void press(GameView view, int keyCode) throws Exception {
		view.keyPressed(keyCode);
		Thread.sleep(120);
		view.keyReleased(keyCode);
		Thread.sleep(60);
	}
}
