/*
 * Writes two ints, saves them, and checks that a new SaveStore reads them back. It then zeroes
 * both slots and saves, so the in-memory record store shared by every test in this JVM starts at
 * zero again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveStoreTest {

	@Test
	public void savedIntsAreReadBackByANewStore() throws Exception {
		Phone.start();
		SaveStore store = new SaveStore();
		store.setInt(1, 4);
		store.setInt(0, 17);
		store.save();
		SaveStore again = new SaveStore();
		assertEquals(4, again.savedInts[1]);
		assertEquals(17, again.savedInts[0]);
		again.setInt(1, 0);
		again.setInt(0, 0);
		again.save();
		assertEquals(0, new SaveStore().savedInts[1]);
	}
}
