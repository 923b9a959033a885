/*
 * Keeps two text values and two integers in a record store as decimal text, one record each: texts
 * in records 1 and 2, integers in records 3 and 4. The constructor opens or creates the store,
 * adds "0" records when it holds fewer than four, and reads all four values. setInt marks a value
 * dirty, and save writes only the dirty records.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
	
	public String[] textValues = new String[0]; // Empty
	public int[] intValues = new int[0];        // Empty
	
	private String[] savedTexts;
	public int[] savedInts;
	
	private boolean[] dirty;
	
	private RecordStore recordStore = null;

	public SaveStore() {
				
		
		try {
			recordStore = RecordStore.openRecordStore("mightsw", true);
			if (recordStore.getNumRecords() < 4) {
				String val = "0";
				byte[] data = val.getBytes();
				for (int i = 0; i <= 4; i++) {
					recordStore.addRecord(data, 0, data.length);
				}
			}
		} catch (Exception e) {
		}
		
		savedTexts = new String[2];
		savedInts  = new int   [2];
		
		
		int store = 1;
		
		for (int i = 0; i < 2; i++) {
			savedTexts[i] = readRecord(store++);
		}
		
		for (int i = 0; i < 2; i++) {
			savedInts[i] = readInt(store++);
		}
		
		dirty = new boolean[4];
		
		for (int i = 0; i < 4; i++) {
			dirty[i] = false;
		}
	}
	
	// Set flushed when saving
	
	public final void setInt(int index, int value) {
		savedInts[index] = value;
		// dirty lists the two texts first, so integer index 1 is flag 3.
		dirty[2+index] = true;
	}
	
	private void writeRecord(int recid, String value) {
		byte[] data = value.getBytes();
		try {
			recordStore.setRecord(recid, data, 0, data.length);
		} catch (RecordStoreException e) {
			return;
		}
	}
	
	private String readRecord(int recid) {
		try {
			String value = "";
			byte[] data = recordStore.getRecord(recid);
			if (data != null) {
				for (int i = 0; i < data.length; i++) {
					value = new StringBuffer().append(value).append(String.valueOf((char) data[i])).toString();
				}
			} else {
				value = "0";
			}
			return value;
		} catch (RecordStoreException e) {
			// File system error
		}
		// A null result is read as 0 by parseDigits.
		return null;
	}
	
	private int readInt(int recId) {
		return parseDigits(readRecord(recId));
	}
	
	private static int parseDigits(String src) {
		// Each character adds its digit after the running value is multiplied by ten. For example,
		// "305" gives 3, then 30, then 305.
		if (src == null) return 0;
		int val = 0;
		for (int i = 0; i < src.length(); i++) {
			val *= 10;
			val += src.charAt(i) - 48;
		}
		return val;
	}
	
	public final void save() {
		
		int store = 0;
		
		for (int i = 0; i < 2; i++) {
			// store is incremented before writeRecord is called, so flags 0..3 write records 1..4,
			// in the same order the constructor reads them.
			if (dirty[store++]) {
				writeRecord(store, savedTexts[i]);
			}
		}
		
		for (int i = 0; i < 2; i++) {
			if (dirty[store++]) {
				writeRecord(store, String.valueOf(savedInts[i]));
			}
		}
		
		for (int i = 0; i < 4; i++) {
			dirty[i] = false;
		}
	}
}
