package solvafen;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The furthest level reached, one byte in record 1 of the "progress" record store. The record is
 * added the first time and overwritten afterwards.
 */
public final class ProgressStore {
    public static void saveLevel(byte level) {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            byte[] record = {level};
            if (store.getNumRecords() <= 0) {
                store.addRecord(record, 0, 1);
            } else {
                store.setRecord(1, record, 0, 1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {}
    }

    /**
     * 0 when nothing is saved or the store fails.
     */
    public static int getLevel() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            int level = 0;
            if (store.getNumRecords() > 0) {
                level = store.getRecord(1)[0];
            }
            store.closeRecordStore();
            return level;
        } catch (RecordStoreException e) {
            return 0;
        }
    }
}
