import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class RecordStorage {
	static RecordStore store;					// store reference, obviously
	static boolean opened = false;				// Detects whether a store has been read yet
	static String data;							// All storable data
	
	private RecordStorage() { // Obviously, these variables are static. We aren't going to instantiate this class.
		// Empty private constructor to prevent instantiating this class
	} // End constructor stub
	
	private static void writeDefault() {
		// Store is empty: write the default data as the first record
		final ByteArrayOutputStream st = new ByteArrayOutputStream();
		final DataOutputStream ds = new DataOutputStream(st);
		try {
			try {
				final String New = "A@0/B*0~C^0(D)0!E#0%F&0$::::::lv0";
				data = New;
				ds.writeUTF(New);
				final byte[] usable = st.toByteArray();
				ds.close();
				store.addRecord(usable, 0, usable.length);
			} catch (IOException e) {
				System.out.println(e);
				// Rethrown so that the outer handler closes the store for both kinds of failure.
				throw new RecordStoreException();
			}
		} catch (RecordStoreException e) {
			// This block should catch any IOexceptions and Recordstoreexceptions
			close();
			System.out.println(e);
		} // end to-create-default block
	} // End writeDefault()
	
	private static void open() {
		try {
			// This creates the store if it does not exist yet; each call reopens the handle.
			store = RecordStore.openRecordStore("Agency33", true);
			// Records are loaded only on the first successful open; later calls just reopen the
			// store for writing.
			if (opened == true) {
			} else { // Otherwise load it
				if (store.getNumRecords() == 0) {
					writeDefault();
				} else { // Otherwise, try to place the data into a usable form
					byte[] loaded = null;
					// The data always lives in record 1, the ID the first addRecord gets in a new
					// store.
					loaded = store.getRecord(1);
					if (loaded != null) {
						try {
							ByteArrayInputStream b = new ByteArrayInputStream(loaded);
							DataInputStream ds = new DataInputStream(b);
							data = ds.readUTF();
							ds.close();
							if (data.equals("") || data == null) {
								// Empty record: restore the default data
								// Note that save() sets data 
								data = "A@0/B*0~C^0(D)0!E#0%F&0$::::::lv0";
								// The store is still open here, so save writes to it directly
								// without reopening.
								save(data);
							}
						} catch (IOException e) { 
							// Unreadable record: the default data is restored below
						}
					} // Also end for the load-data If-statement
					if (data == null) { // Unreadable or empty record (getRecord gives null): restore the default data
						data = "A@0/B*0~C^0(D)0!E#0%F&0$::::::lv0";
						save(data);
					}
				} // else => there are records, so load it
			}
			// This is set even if writeDefault failed and closed the store, so no later load is
			// attempted.
			opened = true;
		} catch (RecordStoreException e) {
			// Catch anything that the recordstorage throws at us
			e.printStackTrace();
			System.out.println(e);
		} // end to-try-to-not-crash block
	} // End open() 
	
	private static void close() {
		if (store != null) { // if there is something to close.
			try { store.closeRecordStore(); } catch (RecordStoreException re) { 
				// Errors on closing are ignored.
			}
			store = null;
		} // end to-close-anything-if-possible
	} // End close()
	
	static void save(final String saved) {
		// Errors are swallowed; save never throws
		try {
			// Tell DataOutputStream to write a UTF String
			byte[] toSave = null;
			try {
				final ByteArrayOutputStream o = new ByteArrayOutputStream();
				final DataOutputStream ds = new DataOutputStream(o);
				ds.writeUTF(saved);
				toSave = o.toByteArray();
				ds.close();
			} catch (IOException e) {
				throw new RecordStoreException();
			} // end IO/RSexception catcher	
			// setRecord(1) needs record 1 to exist; on first use, open() adds the default record
			// to an empty store.
			if (store == null) { // store not open yet: open it just for this save
				open();
				try {
					if (store != null) { // open failed: nothing to save to
						store.setRecord(1, toSave, 0, toSave.length);
					}
				} finally {
					close(); // also when setRecord throws
				}
			} else {
				store.setRecord(1, toSave, 0, toSave.length); // save to the open store
			}
		} catch (RecordStoreException e) {
		} // both Exceptions above are caught and ignored here
		// This is updated even when writing failed, so getData returns the new value for the rest
		// of the run.
		data = saved;
	} // End save(String)
	
	static String getData() {
		// Only the first call touches the store; later calls return the cached data.
		if (opened == false) {
			open();
			close();
		} // end to-open-the-resource block
		return data;
	} // End getData()
}
//[EOF]
