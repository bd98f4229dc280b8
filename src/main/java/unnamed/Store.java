package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * One record of the game's record store: record 1 is the save and record 3 the bought upgrades.
 */
public final class Store
{
    private static final String NAME = "actsave";
    private final int record;

    public Store(int record)
    {
        this.record = record;
    }

    /**
     * The record's bytes, or {-1} when it is missing or empty.
     */
    public final byte[] read(byte unused, short recordId)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(NAME, true);
            try
            {
                if(recordId < store.getNextRecordID())
                {
                    byte data[] = store.getRecord(recordId);
                    if(data != null && data.length > 0)
                        return data;
                }
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("readRecord=").append(exception.toString()).toString());
        }
        return new byte[] { -1 };
    }

    /**
     * Writes this store's record, adding empty records before it as its id needs.
     */
    public final void write(byte data[], byte unused)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(NAME, true);
            try
            {
                while(store.getNextRecordID() <= record)
                    store.addRecord(new byte[0], 0, 0);
                store.setRecord(record, data, 0, data.length);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("writeRecord=").append(exception.toString()).toString());
        }
    }
}
