import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * One named record store, opened for each call; records are read and written whole by id.
 */
public class SaveStore {

    private String name;

    public SaveStore(String name) {
        this.name = name;
    }

    /**
     * Returns null when there is no such record or the store cannot be read.
     */
    public byte[] loadRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                return store.getRecord(id);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the record when it exists and adds it otherwise; a new store gives its first record
     * id 1.
     */
    public void saveRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                store.setRecord(id, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("SaveStore error:" + e);
        }
    }
}
