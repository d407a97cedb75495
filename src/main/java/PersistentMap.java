import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps name-value pairs in memory and persists them to the named record store,
 * one "name|value" record per pair.
 */
public final class PersistentMap {
	/* Private members. */
	private String storeName;
	private int authMode;
	private Hashtable values;


	/**
	 * Create a PersistentMap object
	 * and read values from the named RecordStore.
     * @param name the record store name
     * @param shared whether other suites may access the store
     * @throws javax.microedition.rms.RecordStoreException
	 */
	public PersistentMap(String name, boolean shared) throws RecordStoreException {
		if(shared)
			authMode = RecordStore.AUTHMODE_ANY;
		else
			authMode = RecordStore.AUTHMODE_PRIVATE;

		storeName = name;
		values = new Hashtable();

		load();
	}
	
	/**
	 * Gets a stored value from the hash table.
     * @param name the key
     * @return the value, or null if absent
	 */
	public final String getValue(String name) {
		return (String)values.get(name);
	}

	/**
	 * Sets a value to store to the Hashtable; null is stored as "".
     * @param name the key
     * @param value the value
	 */
	public final void setValue(String name, String value) {
		if(value == null)
			value = "";

		values.put(name, value);
	}

	/**
	 * Loads names values into the table from the record set.
     * @throws javax.microedition.rms.RecordStoreException
	 */
	private void load() throws RecordStoreException {
		RecordStore store = null;
		RecordEnumeration enumeration = null;

		try {
			// open the store...
			store = RecordStore.openRecordStore(storeName, true, authMode,
				true);

			// read all records...
			enumeration = store.enumerateRecords(null, null, false);
			while(enumeration.hasNextElement()) {
				byte[] data = enumeration.nextRecord();
				String pair = new String(data);
				int i = pair.indexOf('|');
				setValue(pair.substring(0, i), pair.substring(i+1));
			}
		}
		finally {
			if(enumeration != null)
				enumeration.destroy();
			if(store != null)
				store.closeRecordStore();
		}
	}

	/**
	 * Stores all the value pairs to the RecordStore.
	 * All existing records are deleted first.
     * @throws javax.microedition.rms.RecordStoreException
	 */
	public final void save() throws RecordStoreException {
		RecordStore store = null;
		RecordEnumeration enumeration = null;

		try {
			// open the store...
			store = RecordStore.openRecordStore(storeName, true, authMode,
				true);

			// clear the existing records...
			enumeration = store.enumerateRecords(null, null, false);
			while(enumeration.hasNextElement()) {
				int id = enumeration.nextRecordId();
				store.deleteRecord(id);
			}

			// begin storing values...
			Enumeration keys = values.keys();
			while(keys.hasMoreElements()) {
				String name = (String)keys.nextElement();
				String value = getValue(name);
				String pair = name + "|" + value;
				byte[] data = pair.getBytes();
				store.addRecord(data, 0, data.length);
			}
		}
		finally {
			if(enumeration != null)
				enumeration.destroy();
			if(store != null)
				store.closeRecordStore();
		}
	}
}
