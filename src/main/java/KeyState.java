/*
 * Keeps the pressed state of the arrows, select, back and the ten digit keys as plain flags. The
 * canvas calls pressKey and releaseKey from its key events, and the screens poll the flags. A flag
 * stays set until its key is released or a reader clears it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;

public final class KeyState {

	boolean upKey;
	boolean downKey, leftKey, rightKey, selectKey, backKey;
	boolean[] digitKeys;
	
	public KeyState() {
		// Initialize all numbers
		digitKeys = new boolean[10];
		for (int i = 0; i < 10; i++) {
			digitKeys[i] = false;
		}
	}
	
	// Call when a key is pressed
	public final void pressKey(int keyCode) {
		if (keyCode == FullCanvas.KEY_UP_ARROW) upKey = true;
		if (keyCode == FullCanvas.KEY_DOWN_ARROW) downKey = true;
		if (keyCode == FullCanvas.KEY_LEFT_ARROW) leftKey = true;
		if (keyCode == FullCanvas.KEY_RIGHT_ARROW) rightKey = true;
		// The left soft key and the middle select key set the same flag.
		if (keyCode == FullCanvas.KEY_SOFTKEY1 || keyCode == FullCanvas.KEY_SOFTKEY3) selectKey = true;
		if (keyCode == FullCanvas.KEY_SOFTKEY2) backKey = true;
		// KEY_NUM0 to KEY_NUM9 are consecutive codes, so KEY_NUM7 sets digitKeys[7]. Any other
		// code changes no digit flag.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)  digitKeys[keyCode - Canvas.KEY_NUM0] = true;
	}
	
	// Call when a key is released
	public final void releaseKey(int keyCode) {
		if (keyCode == FullCanvas.KEY_UP_ARROW) upKey = false;
		if (keyCode == FullCanvas.KEY_DOWN_ARROW) downKey = false;
		if (keyCode == FullCanvas.KEY_LEFT_ARROW) leftKey = false;
		if (keyCode == FullCanvas.KEY_RIGHT_ARROW) rightKey = false;
		if (keyCode == FullCanvas.KEY_SOFTKEY1 || keyCode == FullCanvas.KEY_SOFTKEY3) selectKey = false;
		if (keyCode == FullCanvas.KEY_SOFTKEY2) backKey = false;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)  digitKeys[keyCode - Canvas.KEY_NUM0] = false;
	}
}
