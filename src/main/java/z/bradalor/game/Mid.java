/*
 * Runs the application lifecycle: startApp shows a placeholder canvas once and starts a thread.
 * That thread's run method reads the descriptor properties, loads the saved language, trims the
 * main menu, then blocks in the canvas game loop and quits when the loop returns. Saved state is
 * one int in the "ud" record store. writeRecordStore pads it to 8-byte blocks and XTEA-encrypts
 * each block, and openRecordStoreInput decrypts the first record back into a stream. instance,
 * canvas and the configuration flags are static, so other classes read them directly.
 */
package z.bradalor.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import bradalor.audio.AudioHub;
import bradalor.audio.MidiPlayer;

/**
 * Main MIDlet entry point. Handles application lifecycle and saved-state management.
 */
public class Mid extends MIDlet implements Runnable {
   private Display display;
   private Thread   thread;
   /**
    * Set by the first startApp and used there to tell whether initialization has already run;
    * run() reads app properties through it.
    */
   public static Mid instance;
   public static String version;
   public static GameCanvas canvas;
   private static String gmgMode;
   public static String gmgUrl;
   /**
    * Stays true only while both GMG-Mode and GMG-URL are present; run() clears it otherwise and
    * then drops menu item 8.
    */
   private static boolean configValid = true;
   public static boolean gmgEnabled;
   public static boolean soundEnabled;
   public static short[] languageItems = { 0, 1, 2, 3, 4 };

   static {
      gmgMode = "";
      gmgUrl = "";
      gmgEnabled = false;
   }

   /**
    * languageKeys, languageNames and languageCodes are parallel five-entry tables indexed by
    * language, so index 2 gives SPRACHE, DEUTSCH and de together; a new language must take the
    * same index in all three.
    */
   public static final String[] languageKeys = {
      "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"
   };

   public static final String[] languageNames = {
      "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"
   };

   public static String[] languageCodes = { "en", "fr", "de", "it", "es" };
   /**
    * Holds -1 when no saved state could be read; otherwise it holds the int restored by loadState
    * and written by saveState.
    */
   public static int language = -1;

   /**
    * Nothing to release here; cleanup is done in {@link #quit()}.
    */
   protected void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
   }

   /**
    * Stops MIDI playback and shuts the audio hub down before notifying the platform, so sound is
    * released even though destroyApp itself does nothing; run() calls this once the game loop
    * returns.
    */
   protected final void quit() {
      MidiPlayer.stop();
      AudioHub.shutdown();
      try {
         this.destroyApp(true);
         this.notifyDestroyed();
      } catch (MIDletStateChangeException e) {
         e.printStackTrace();
      }
   }

   /**
    * Forwards the pause to the canvas, if one is shown.
    */
   public void pauseApp() {
      if(canvas != null) {
         // Before run() creates the real canvas, canvas is null and the pause is not forwarded.
         canvas.hideNotify();
      }
   }

   /**
    * On the first call shows a temporary canvas and starts the main thread;
    * afterwards re-shows the current canvas.
    */
  public void startApp() {
      if(instance == null) {
         this.display = Display.getDisplay(this);
         canvas = new GameCanvas();

         // The first canvas is shown with the game flag off and painted once, then dropped so that
         // run() builds the real canvas; instance is set before the thread starts because run()
         // reads properties through it.
         GameCanvas.running = false;
         this.display.setCurrent(canvas);
         canvas.repaint();
         canvas = null;
         instance = this;
         this.display = Display.getDisplay(this);
         this.thread = new Thread(this);
         this.thread.start();
      }
      // On a later resume, canvas is the one run() created, so it is put back on screen.
      if(canvas != null) {
         this.display.setCurrent(canvas);
      }
   }

   /**
    * Reads the JAD properties, builds the menu, runs the game loop and quits when it ends.
    */

   public void run() {
      version = instance.getAppProperty("MIDlet-Version");
      // Runs before the menu is built; loadState falls back to -1 and writes a fresh record when
      // the store is missing or unreadable.
      loadState();
      if ((gmgMode = instance.getAppProperty("GMG-Mode")) == null) {
          configValid = false;
          gmgMode = "";
      }
      if ((gmgUrl = instance.getAppProperty("GMG-URL")) == null) {
          configValid = false;
          gmgUrl = "";
      }
      final String sflags = instance.getAppProperty("sflags");
      // The mode check ignores case, so On or ON also enable it, but an empty URL keeps it off.
      if (gmgMode.toLowerCase().equals("on") && !gmgUrl.equals("")) {
          gmgEnabled = true;
      }
      if (sflags != null && sflags.length() >= 1) {
          sflags.charAt(0);
      }
      // Item 8 is only offered when the GMG properties are present.
      final short[] array = new short[GameCanvas.menuItemTables[0].length - (configValid ? 0 : 1)];
      int n = 0;
       // The copy is one entry shorter when configValid is false, which relies on the table
       // holding a single item 8; the other entries keep their order.
       for (int i = 0; i < GameCanvas.menuItemTables[0].length; ++i) {
           if (configValid || GameCanvas.menuItemTables[0][i] != 8) {
               array[n++] = GameCanvas.menuItemTables[0][i];
           }
       }
      GameCanvas.menuItemTables[0] = array;
      // canvas is null here after the first startApp, so the real canvas is created and shown now.
      if (canvas == null) {
         canvas = new GameCanvas();
         this.display.setCurrent(canvas);
      }
      // gameLoop blocks this thread for the whole session; quit follows only when it returns.
      canvas.gameLoop();
      this.quit();
   }

   /**
    * Writes the saved state to the "ud" record store.
    */
   public static void saveState() {
      try {
         final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
         // Only the language int is saved: 4 bytes, which writeRecordStore pads to one 8-byte
         // block. The record is written before the streams close, because DataOutputStream passes
         // each write straight through to the byte array.
         dataOutputStream.writeInt(language);
         writeRecordStore("ud", byteArrayOutputStream);
         dataOutputStream.close();
         byteArrayOutputStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Loads saved state.
    */
   private static void loadState() {
      try {
         final DataInputStream dataInputStream;
         if ((dataInputStream = openRecordStoreInput("ud")) != null) {
            language = dataInputStream.readInt();
         }
         else {
            language = -1;
            saveState();
         }
      } catch (Exception ex) {
         language = -1;
         saveState();
      }
   }

   /**
    * Wipes RMS store.
    * @param name Name of RecordStore to wipe.
    */
   public static void clearRecordStore(final String name) {
      try {
         // Opening with create true means a missing store is briefly created and then removed.
         // Each record is deleted, then the store itself; any failure is printed and otherwise
         // ignored.
         final RecordStore store = RecordStore.openRecordStore(name, true);
         final RecordEnumeration records = store.enumerateRecords(null, null, false);
         while (records.hasNextElement()) {
            store.deleteRecord(records.nextRecordId());
         }
         store.closeRecordStore();
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Writes data to RMS, replacing any existing records. The data is padded to
    * 8-byte blocks and encrypted in the process.
    * @param name Name of RecordStore to write data to
    * @param byteArrayOutputStream Data to write
    */
   public static void writeRecordStore(final String name, final ByteArrayOutputStream byteArrayOutputStream) {
       byte[] data = byteArrayOutputStream.toByteArray();
      RecordStore store = null;
      try {
         // Existing records are deleted first so the store holds only this record, which
         // openRecordStoreInput reads as the first in its enumeration.
         store = RecordStore.openRecordStore(name, true);
         final RecordEnumeration records = store.enumerateRecords(null, null, false);
         while (records.hasNextElement()) {
            store.deleteRecord(records.nextRecordId());
         }
         final byte[] plain = data;
         // The block count rounds up: 4 bytes give 4/8 = 0, plus 1 for the remainder, so one block
         // of 8 with 4 zero bytes appended; 16 bytes give exactly 2 blocks with no padding.
         int blocks = data.length / 8;
         if(plain.length % 8 > 0) {
        	 blocks++;
         }
         // blocks << 3 is blocks times 8; padded starts zero-filled, so every byte past the plain
         // data is a zero.
         final byte[] padded = new byte[blocks << 3];
         data = new byte[padded.length];
         System.arraycopy(plain, 0, padded, 0, plain.length);
         for(int i = 0; i < blocks; ++i) {
           // Each 8-byte block at offset i*8 is encrypted on its own, with no chaining between
           // blocks.
           System.arraycopy(xteaBlock(padded, i << 3, false), 0, data, i << 3, 8);
         }
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
         // On failure the store is closed if it was opened; records deleted before the failure
         // stay deleted.
         e.printStackTrace();
         closeQuietly(store);
      }
      try {
         byteArrayOutputStream.close();
      } catch (IOException e2) {
         e2.printStackTrace();
      }
   }

   public static DataInputStream openRecordStoreInput(final String recordStoreName) {
      DataInputStream dataInputStream;
      RecordStore store = null;
      try {
         // With create false, a missing store throws and the method returns null; an empty store
         // does the same because nextRecord then throws. The stream wraps an in-memory array, so
         // it stays readable after the store is closed.
         store = RecordStore.openRecordStore(recordStoreName, false);
         final RecordEnumeration records = store.enumerateRecords(null, null, false);
         final byte[] record = decryptBytes(records.nextRecord());
         final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
         dataInputStream = new DataInputStream(byteArrayInputStream);
         store.closeRecordStore();
      } catch (Exception e) {
         dataInputStream = null;
         closeQuietly(store);
      }
      return dataInputStream;
   }

   // Closes a record store that an error left open
   private static void closeQuietly(final RecordStore store) {
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }


   // Record store encryption key.
   private static int[] xteaKey = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };

   /**
    * XTEA encrypt/decrypt of one 8-byte block.
    * @param data		Source bytes
    * @param offset		Start of the block in data
    * @param decrypt	True = decrypt, False = encrypt
    * @return			The resulting 8 bytes
    */
   private static byte[] xteaBlock(final byte[] data, final int offset, final boolean decrypt) {
       // Bytes are read little-endian into two 32-bit halves; the top byte needs no mask because
       // the shift by 24 pushes its sign-extension bits out of the int.
       int v0 = data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | data[offset + 3] << 24;
       int v1 = data[offset + 4] & 0xFF | (data[offset + 5] & 0xFF) << 8 | (data[offset + 6] & 0xFF) << 16 | data[offset + 7] << 24;
       // 32 rounds each update both halves while sum advances by a fixed step; decryption starts
       // sum at that step times 32 (the << 5) and runs the rounds in reverse, undoing encryption.
       int rounds = 32;
       if (!decrypt) {
           int sum = 0;
           while (rounds-- > 0) {
               v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 0x3];
               sum += -1640531527;
               v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 0x3];
           }
       }
       else {
           int sum = -1640531527 << 5;
           while (rounds-- > 0) {
               v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 0x3];
               sum += 1640531527;
               v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 0x3];
           }
       }
       // Written back little-endian, in the same byte order as read.
       return new byte[] { (byte) v0, (byte)(v0 >>> 8), (byte)(v0 >>> 16), (byte)(v0 >> 24), (byte) v1, (byte)(v1 >>> 8), (byte)(v1 >>> 16), (byte)(v1 >> 24) };
   }
   
   /**
    * XTEA decrypts every whole 8-byte block of the given array.
    * @param data	Encrypted bytes
    * @return		The decrypted array
    */
   private static byte[] decryptBytes(byte[] data) {
	   byte[] xteaBuffer = new byte[data.length];
	   // data.length >> 3 counts only whole blocks, so a trailing partial block is not decrypted
	   // and stays zero in the result: 12 bytes give one decrypted block plus 4 zero bytes.
	   int blocks = data.length >> 3;
	   int offset = 0;
	   for(int i = 0; i < blocks; i++) {
		   offset = i << 3;
		   System.arraycopy(xteaBlock(data, offset, true), 0, xteaBuffer, offset, 8);
	   }
	   return xteaBuffer;
   }

   /**
    * Maps a key code onto a small index: each listed negative code has its own value, and every
    * other code, positive ones included, maps to 8.
    */
   public static char keyToChar(final int keyCode) {
      switch (keyCode) {
         case -6: {
            return 0;
         }
         case -7: {
            return 1;
         }
         case -5: {
            return 2;
         }
         case -4: {
            return 4;
         }
         case -3: {
            return 3;
         }
         case -2: {
            return 6;
         }
         case -1: {
            return 5;
         }
         case -8: {
            return 9;
         }
         default: {
            return 8;
         }
      }
   }

}
