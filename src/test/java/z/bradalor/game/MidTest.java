package z.bradalor.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.*;

/** The record stores: written padded to 8-byte blocks and XTEA encrypted, read back decrypted. */
public class MidTest {

    @BeforeClass
    public static void recordStores() {
        // Common registers itself with MIDletBridge, which RecordStore asks for its manager
        new Common(null).setRecordStoreManager(new MemoryRecordStoreManager());
    }

    private static byte[] storedRecord(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        assertEquals("records in " + name, 1, store.getNumRecords());
        // The record's id is not known here, so the store's single record is read through an
        // enumeration.
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        byte[] record = records.nextRecord();
        store.closeRecordStore();
        return record;
    }

    @Test
    public void recordsAreEncryptedInWholeBlocksAndReadBack() throws Exception {
        // Before any write, the reader answers null, not an empty stream.
        assertNull(Mid.openRecordStoreInput("gd"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        out.writeShort(-2);
        out.writeInt(123456789);
        out.writeUTF("Bradalor"); // 17 bytes: two blocks and a padded third
        byte[] plain = bytes.toByteArray();
        Mid.writeRecordStore("gd", bytes);

        byte[] stored = storedRecord("gd");
        // The 17 bytes (1 + 2 + 4 + 2 + 8) round up to 24, which is three 8-byte blocks.
        assertEquals(24, stored.length);
        for (int block = 0; block < 24; block += 8) // every block is encrypted, the padded one too
            assertFalse("block at " + block, Arrays.equals(Arrays.copyOfRange(plain, block, block + 8),
                    Arrays.copyOfRange(stored, block, block + 8)));

        DataInputStream in = Mid.openRecordStoreInput("gd");
        assertEquals(3, in.readByte());
        assertEquals(-2, in.readShort());
        assertEquals(123456789, in.readInt());
        assertEquals("Bradalor", in.readUTF());
        // Decryption keeps the padding, so seven zero bytes follow the 17 written.
        byte[] padding = new byte[in.available()];
        in.readFully(padding);
        assertArrayEquals(new byte[7], padding);

        // a second write replaces the record; a whole block is not padded further
        bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeLong(-5L);
        Mid.writeRecordStore("gd", bytes);
        // 8 bytes already fill one block, so nothing is added.
        assertEquals(8, storedRecord("gd").length);
        in = Mid.openRecordStoreInput("gd");
        assertEquals(-5L, in.readLong());
        assertEquals(0, in.available());
    }
}
