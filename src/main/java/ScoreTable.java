import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The local top five (highest first), the highest unlocked level index and the last entry as
 * "name::email::country::", kept in one record so they survive a restart.
 */
public class ScoreTable
{
    String[] names = {"", "", "", "", ""};
    int[] scores = new int[5];
    int count;
    String saved;

    /**
     * Reads back what save wrote. On a first start the table stays empty and saved stays null.
     */
    public ScoreTable()
    {
        try {
            RecordStore store = RecordStore.openRecordStore("RefreshMan", true);
            if (store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 5; i++)
                {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
                count = in.readInt();
                if (in.readBoolean())
                    saved = in.readUTF();
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    public void save()
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 5; i++)
            {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            out.writeInt(count);
            out.writeBoolean(saved != null);
            if (saved != null)
                out.writeUTF(saved);
            byte[] data = bytes.toByteArray();

            RecordStore store = RecordStore.openRecordStore("RefreshMan", true);
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }
}
