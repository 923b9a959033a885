/**
 * Holds the held state of each key; MenuScreen reads the flags and then clears them on every
 * update.
 */
public final class KeyState {

	boolean left1;
	boolean right1, up1, down1, lup1, ldown1;
	boolean[] nums;
	
	public KeyState() {
		// Initialize all numbers
		nums = new boolean[10];
		for (int i = 0; i < 10; i++) {
			nums[i] = false;
		}
	}
	
	// Call when a key is pressed
	public final void pressKey(int keyCode) {
		if (keyCode == -1) left1 = true;
		if (keyCode == -2) right1 = true;
		if (keyCode == -3) up1 = true;
		if (keyCode == -4) down1 = true;
		// Both -5 and -6 set the same flag.
		if (keyCode == -6 || keyCode == -5)lup1 = true;
		if (keyCode == -7) ldown1 = true;
		// 48..57 are the codes of '0'..'9', so '5' (53) sets nums[5].
		if (keyCode >=48 && keyCode <=57)  nums[keyCode - 48] = true;
	}
	
	// Call when a key is released
	public final void releaseKey(int keyCode) {
		if (keyCode == -1) left1   = false;
		if (keyCode == -2) right1  = false;
		if (keyCode == -3) up1 = false;
		if (keyCode == -4) down1 = false;
		if (keyCode == -6 || keyCode == -5) lup1 = false;
		if (keyCode == -7) ldown1 = false;
		if (keyCode >=48 && keyCode <=57)  nums[keyCode - 48] = false;
	}
}
