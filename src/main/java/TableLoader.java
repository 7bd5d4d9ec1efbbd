/*
 * Loads animation tables from ".anj" resources, one per id, together with the images they name,
 * and draws their frames. load keeps the tables and images of the previous load whose id or image
 * name appears again, reads the rest from resources and drops what is left; release drops
 * everything, so the next load reuses nothing. A caller goes from an id to a table with indexOfId,
 * from a clip id to a sub-table with findIndex, from a time to an entry with findEntry, and draws
 * it with drawFrame. Image names are shared by all tables: names and images are parallel, and each
 * table's tableIds maps its own image numbers into them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TableLoader {
   /**
    * Each resource file must begin with this value; reuseOld compares the first int against it.
    */
   public static final int MAGIC = 1634349568;
   /**
    * tables and ids are parallel with count entries; names and images are parallel with nameCount
    * entries.
    */
   private ResourceTable[] tables;
   private short[] ids;
   private String[] names;
   private int count;
   private int nameCount;
   private Image[] images;
   /**
    * The previous load, kept only while load runs so reuseOld and loadImages can take from it.
    */
   private int oldCount;
   private short[] oldIds;
   private ResourceTable[] oldTables;
   private String[] oldNames;
   private int oldNameCount;
   private Image[] oldImages;
   /**
    * Stream of the resource being read, shared by readTable and readString.
    */
   private DataInputStream input;
   private String resourceName;
   private String string;
   /**
    * Scratch values for drawFrame: the frame of the current entry and the cell of the current
    * element.
    */
   private int clipIndex;
   private int frameIndex;

   /**
    * Order matters: moveToOld saves the current tables before they are replaced, reuseOld and
    * loadImages read the saved ones, and clearOld drops them last. newIds must hold at least
    * newCount ids.
    */
   public void load(int newCount, short[] newIds) {
      this.moveToOld();
      this.count = newCount;
      this.ids = new short[this.count];
      this.tables = new ResourceTable[this.count];
      this.names = new String[this.count];

      // Ids are copied element by element, so later changes to newIds do not reach the table.
      for(int i = 0; i < this.count; ++i) {
         this.ids[i] = newIds[i];
      }

      this.reuseOld();
      this.loadImages();
      this.clearOld();
   }

   /**
    * count and nameCount keep their values but the arrays become null, so moveToOld saves nothing
    * on the next load.
    */
   public void release() {
      this.ids = null;
      this.tables = null;
      this.names = null;
      this.images = null;
      System.gc();
   }

   /**
    * Reads exactly length bytes and builds a String with the platform default encoding; the result
    * is also kept in string.
    */
   private String readString(int length) throws Exception {
      byte[] bytes = new byte[length];

      for(int i = 0; i < length; ++i) {
         bytes[i] = this.input.readByte();
      }

      this.string = new String(bytes, 0, bytes.length);
      return this.string;
   }

   /**
    * Linear search through GameConstants.ENTITY_TYPES, returning the name at the same position in
    * GameConstants.RESOURCE_NAMES; the id must be present there.
    */
   private String findName(short id) {
      int i;
      for(i = 0; id != GameConstants.ENTITY_TYPES[i]; ++i) {
      }

      return GameConstants.RESOURCE_NAMES[i];
   }

   /**
    * Returns the position of name in names and adds it at the end when absent, so each name is
    * stored once. Example: with names A and B, adding B returns 1, while adding C returns 2 and
    * grows a full array by one slot.
    */
   private int addName(String name) {
      int index = 0;
      if (this.nameCount != 0) {
         while(!name.equals(this.names[index])) {
            if (++index == this.nameCount) {
               break;
            }
         }

         if (index == this.nameCount) {
            if (this.nameCount == this.names.length) {
               String[] previous = this.names;
               this.names = new String[previous.length + 1];

               for(int i = 0; i < previous.length; ++i) {
                  this.names[i] = previous[i];
               }

               previous = null;
            }

            this.names[index] = name;
            ++this.nameCount;
         }

         return index;
      } else {
         this.names[0] = name;
         ++this.nameCount;
         return index;
      }
   }

   /**
    * count and nameCount are reset in every case, so addName starts a fresh name list.
    */
   private void moveToOld() {
      if (this.tables != null) {
         this.oldCount = this.count;
         this.oldIds = this.ids;
         this.oldTables = this.tables;
         this.oldNames = this.names;
         this.oldNameCount = this.nameCount;
         this.oldImages = this.images;
         this.ids = null;
         this.tables = null;
         this.names = null;
         this.images = null;
      }
      this.count = 0;
      this.nameCount = 0;
   }

   private void clearOld() {
      this.oldCount = 0;
      this.oldIds = null;
      this.oldTables = null;
      this.oldNames = null;
      this.oldNameCount = 0;
      this.oldImages = null;
   }

   /**
    * A table whose id was loaded before is taken over, and its tableIds are renumbered into the
    * new names list, since names starts empty again. Example: an old table using old names 3 and 5
    * gets the positions addName gives those names now.
    */
   private void reuseOld() {
      int i;
      int j;
      for(i = 0; i < this.count; ++i) {
         j = 0;

         while(j < this.oldCount) {
            if (this.ids[i] != this.oldIds[j]) {
               ++j;
            } else {
               this.tables[i] = this.oldTables[j];

               for(int k = 0; k < this.oldTables[j].tableCount; ++k) {
                  this.tables[i].tableIds[k] = this.addName(this.oldNames[this.oldTables[j].tableIds[k]]);
               }
               break;
            }
         }
      }

      // The old tables are no longer needed once every reusable one is taken over.
      this.oldTables = null;

      // Tables still null are read from the ".anj" resource whose name findName gives for the id.
      for(i = 0; i < this.count; ++i) {
         if (this.tables[i] == null) {
            this.tables[i] = new ResourceTable();
            this.resourceName = this.findName(this.ids[i]);

            try {
               this.input = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append(this.resourceName).append(".anj").toString()));
            } catch (Exception e) {
            }

            // the file must start with the expected header value; a table without it stays empty
            try {
               if (this.input.readInt() != 1634349568) {
                  this.input.close();
                  continue;
               }
            } catch (IOException e) {
            }

            // Read errors are caught, so a partly read table stays in place with the fields it
            // got.
            try {
               this.tables[i].readTable();
            } catch (Exception e) {
            }

            try {
               this.input.close();
               this.input = null;
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * An old image whose name matches a current name is reused; every image still missing is then
    * loaded by name.
    */
   private void loadImages() {
      ResourceImageLoader loader = new ResourceImageLoader();
      this.images = new Image[this.nameCount];

      int i;
      for(i = 0; i < this.nameCount; ++i) {
         for(int j = 0; j < this.oldNameCount; ++j) {
            if (this.names[i].equals(this.oldNames[j])) {
               this.images[i] = this.oldImages[j];
               break;
            }
         }
      }

      this.oldImages = null;

      for(i = 0; i < this.nameCount; ++i) {
         if (this.images[i] == null) {
            this.images[i] = loader.loadImage(this.names[i]);
         }
      }
   }

   /**
    * The id must be among the loaded ids; the first matching table position is returned.
    */
   public int indexOfId(short id) {
      int i;
      for(i = 0; id != this.ids[i]; ++i) {
      }

      return i;
   }

   /**
    * Returns the position of the sub-table whose id equals tableId; that id must exist in the
    * table.
    */
   public int findIndex(int table, int tableId) {
      int i;
      for(i = 0; tableId != this.tables[table].tableId[i]; ++i) {
      }

      return i;
   }

   public int getEntryCount(int table, int animation) {
      return this.tables[table].tableEntryCount[animation];
   }

   /**
    * Returns the position of partId among the parts of the frame the entry points to, or -1 when
    * that frame has no parts or lacks partId.
    */
   public int findFrame(int table, int animation, int entry, int partId) {
      if (this.tables[table].partCount[this.tables[table].tableEntryValues[animation][entry]] == 0) {
         return -1;
      } else {
         int i = 0;

         while(partId != this.tables[table].partIds[this.tables[table].tableEntryValues[animation][entry]][i]) {
            ++i;
            if (i == this.tables[table].partCount[this.tables[table].tableEntryValues[animation][entry]]) {
               return -1;
            }
         }

         return i;
      }
   }

   /**
    * The four getters each read one byte of a part, found by findFrame, of the frame the entry
    * points to.
    */
   public byte getPartFirstValue(int table, int animation, int entry, int part) {
      return this.tables[table].partFirstValues[this.tables[table].tableEntryValues[animation][entry]][part];
   }

   public byte getPartSecondValue(int table, int animation, int entry, int part) {
      return this.tables[table].partSecondValues[this.tables[table].tableEntryValues[animation][entry]][part];
   }

   public byte getPartThirdValue(int table, int animation, int entry, int part) {
      return this.tables[table].partThirdValues[this.tables[table].tableEntryValues[animation][entry]][part];
   }

   public byte getPartFourthValue(int table, int animation, int entry, int part) {
      return this.tables[table].partFourthValues[this.tables[table].tableEntryValues[animation][entry]][part];
   }

   /**
    * Returns the last entry whose key is at most time, with keys read in stored order as start
    * times. Example: keys 0, 3 and 6 give entry 1 for time 4 and entry 2 for time 7 or more; a
    * time below the first key gives -1.
    */
   public short findEntry(int table, int animation, int time) {
      short i;
      for(i = 0; i < this.tables[table].tableEntryCount[animation]; ++i) {
         if (time < this.tables[table].tableEntryKeys[animation][i]) {
            return (short)(i - 1);
         }
      }

      return (short)(i - 1);
   }

   /**
    * For each element of the entry's frame, the clip is the cell's size placed at x, y plus the
    * frame and element offsets, and the image is shifted back by the cell's source offset so only
    * that cell shows; anchor 20 is TOP and LEFT.
    */
   public void drawFrame(Graphics g, int x, int y, int table, int animation, int entry) {
      this.clipIndex = this.tables[table].tableEntryValues[animation][entry];

      for(int i = 0; i < this.tables[table].frameElementCount[this.clipIndex]; ++i) {
         this.frameIndex = this.tables[table].frameElements[this.clipIndex][i];
         g.setClip(x + this.tables[table].frameOffsetX[this.clipIndex] + this.tables[table].elementX[this.clipIndex][i], y + this.tables[table].frameOffsetY[this.clipIndex] + this.tables[table].elementY[this.clipIndex][i], this.tables[table].dataWidth[this.frameIndex], this.tables[table].dataHeight[this.frameIndex]);
         // elementImage gives the table's own image number and tableIds turns it into a position
         // in images.
         g.drawImage(this.images[this.tables[table].tableIds[this.tables[table].elementImage[this.frameIndex]]], x + this.tables[table].frameOffsetX[this.clipIndex] + this.tables[table].elementX[this.clipIndex][i] - this.tables[table].dataOffsetX[this.frameIndex], y + this.tables[table].frameOffsetY[this.clipIndex] + this.tables[table].elementY[this.clipIndex][i] - this.tables[table].dataOffsetY[this.frameIndex], 20);
      }

   }

   /**
    * Unlike loadImages, reuses nothing and loads every image again by name.
    */
   public void reloadImages() {
      ResourceImageLoader loader = new ResourceImageLoader();
      this.images = new Image[this.nameCount];

      for(int i = 0; i < this.nameCount; ++i) {
         this.images[i] = loader.loadImage(this.names[i]);
      }
   }

   /**
    * Keeps names and the array size, so reloadImages can load the images again.
    */
   public void clearImages() {
      for(int i = 0; i < this.nameCount; ++i) {
         this.images[i] = null;
      }

   }

   /**
    * One parsed ".anj" file: image names, image cells, frames built from parts and cell elements,
    * and sub-tables of timed entries pointing at frames.
    */
   private final class ResourceTable {
      private byte tableCount;
      private int[] tableIds;
      private short dataByte;
      private byte[] elementImage;
      private short[] dataOffsetX;
      private short[] dataOffsetY;
      private short[] dataWidth;
      private short[] dataHeight;
      private short frameCount;
      private byte[] frameOffsetX;
      private byte[] frameOffsetY;
      private byte[] partCount;
      private byte[][] partIds;
      private byte[][] partFirstValues;
      private byte[][] partSecondValues;
      private byte[][] partThirdValues;
      private byte[][] partFourthValues;
      private byte[] frameElementCount;
      private byte[][] frameElements;
      private byte[][] elementX;
      private byte[][] elementY;
      private byte[][] elementExtra;
      private int subTableCount;
      private short[] tableId;
      private short[] tableEntryCount;
      private short[][] tableEntryKeys;
      private short[][] tableEntryValues;

      /**
       * Fields are read in file order, names, cells, frames and then sub-tables, with each count
       * before its records, so the order of reads must not change.
       */
      private void readTable() throws Exception {
         this.tableCount = TableLoader.this.input.readByte();
         this.tableIds = new int[this.tableCount];

         for(int i = 0; i < this.tableCount; ++i) {
            // stored length includes three extra bytes
            this.tableIds[i] = TableLoader.this.addName(TableLoader.this.readString(TableLoader.this.input.readShort() - 3));
         }

         // The cell count is unsigned, up to 255; each cell has an image number and then four
         // unsigned bytes of source offset and size.
         this.dataByte = (short)TableLoader.this.input.readUnsignedByte();
         this.elementImage = new byte[this.dataByte];
         this.dataOffsetX = new short[this.dataByte];
         this.dataOffsetY = new short[this.dataByte];
         this.dataWidth = new short[this.dataByte];
         this.dataHeight = new short[this.dataByte];

         for(int i = 0; i < this.dataByte; ++i) {
            this.elementImage[i] = TableLoader.this.input.readByte();
            this.dataOffsetX[i] = (short)TableLoader.this.input.readUnsignedByte();
            this.dataOffsetY[i] = (short)TableLoader.this.input.readUnsignedByte();
            this.dataWidth[i] = (short)TableLoader.this.input.readUnsignedByte();
            this.dataHeight[i] = (short)TableLoader.this.input.readUnsignedByte();
         }

         // Each frame holds a signed offset, a part list of five bytes per part, and an element
         // list of four bytes per element: cell, x, y and one further byte.
         this.frameCount = TableLoader.this.input.readShort();
         this.frameOffsetX = new byte[this.frameCount];
         this.frameOffsetY = new byte[this.frameCount];
         this.partCount = new byte[this.frameCount];
         this.partIds = new byte[this.frameCount][];
         this.partFirstValues = new byte[this.frameCount][];
         this.partSecondValues = new byte[this.frameCount][];
         this.partThirdValues = new byte[this.frameCount][];
         this.partFourthValues = new byte[this.frameCount][];
         this.frameElementCount = new byte[this.frameCount];
         this.frameElements = new byte[this.frameCount][];
         this.elementX = new byte[this.frameCount][];
         this.elementY = new byte[this.frameCount][];
         this.elementExtra = new byte[this.frameCount][];

         for(int i = 0; i < this.frameCount; ++i) {
            this.frameOffsetX[i] = TableLoader.this.input.readByte();
            this.frameOffsetY[i] = TableLoader.this.input.readByte();
            this.partCount[i] = TableLoader.this.input.readByte();
            // Frames without parts keep null part arrays; findFrame checks partCount before
            // touching them.
            if (this.partCount[i] > 0) {
               this.partIds[i] = new byte[this.partCount[i]];
               this.partFirstValues[i] = new byte[this.partCount[i]];
               this.partSecondValues[i] = new byte[this.partCount[i]];
               this.partThirdValues[i] = new byte[this.partCount[i]];
               this.partFourthValues[i] = new byte[this.partCount[i]];

               for(int j = 0; j < this.partCount[i]; ++j) {
                  this.partIds[i][j] = TableLoader.this.input.readByte();
                  this.partFirstValues[i][j] = TableLoader.this.input.readByte();
                  this.partSecondValues[i][j] = TableLoader.this.input.readByte();
                  this.partThirdValues[i][j] = TableLoader.this.input.readByte();
                  this.partFourthValues[i][j] = TableLoader.this.input.readByte();
               }
            }

            this.frameElementCount[i] = TableLoader.this.input.readByte();
            this.frameElements[i] = new byte[this.frameElementCount[i]];
            this.elementX[i] = new byte[this.frameElementCount[i]];
            this.elementY[i] = new byte[this.frameElementCount[i]];
            this.elementExtra[i] = new byte[this.frameElementCount[i]];

            for(int j = 0; j < this.frameElementCount[i]; ++j) {
               this.frameElements[i][j] = TableLoader.this.input.readByte();
               this.elementX[i][j] = TableLoader.this.input.readByte();
               this.elementY[i][j] = TableLoader.this.input.readByte();
               this.elementExtra[i][j] = TableLoader.this.input.readByte();
            }
         }

         // Each sub-table has an id, an entry count and pairs of key and frame value, read later
         // by findIndex, findEntry and drawFrame.
         this.subTableCount = TableLoader.this.input.readByte();
         this.tableId = new short[this.subTableCount];
         this.tableEntryCount = new short[this.subTableCount];
         this.tableEntryKeys = new short[this.subTableCount][];
         this.tableEntryValues = new short[this.subTableCount][];

         for(int i = 0; i < this.subTableCount; ++i) {
            this.tableId[i] = TableLoader.this.input.readShort();
            this.tableEntryCount[i] = TableLoader.this.input.readShort();
            this.tableEntryKeys[i] = new short[this.tableEntryCount[i]];
            this.tableEntryValues[i] = new short[this.tableEntryCount[i]];

            for(int j = 0; j < this.tableEntryCount[i]; ++j) {
               this.tableEntryKeys[i][j] = TableLoader.this.input.readShort();
               this.tableEntryValues[i][j] = TableLoader.this.input.readShort();
            }
         }
      }
   }
}
