/*
 * Parses a packed sprite resource and draws its frames and timed animations on a MIDP Graphics
 * through the Nokia DirectGraphics extension. The second header byte selects the layout. With 5, a
 * composite is built whose frames are drawn by nested SpriteSets loaded by name. A negative value
 * gives one Image per tile. Any other value keeps each tile as run-length index bytes into a
 * colour table, which drawTile expands into a shared 4444 ARGB cache on first use. Frames are
 * lists of 4-byte tile entries, placed from packed offsets and per-tile transforms combined with
 * the caller's flip, and updateAnimation walks per-step durations to pick the frame to draw.
 */
package bradalor.sprite;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import bradalor.audio.ResourceLoader;

public final class SpriteSet {
    /**
     * Flip values that drawFrame compares alongside the DirectGraphics constants;
     * INVERTED_TRANSFORM_R and INVERTED_TRANSFORM_MY both hold 180, and both MX values hold 8282,
     * so a test naming either member of a pair matches the same flip.
     */
    private static short   TRANSFORM_R = 16384;
    private static short INVERTED_TRANSFORM_R = 180;
    private static short       TRANSFORM_RMY = 270;
    private static short INVERTED_TRANSFORM_RMY = 90;
    private static short       TRANSFORM_MY  = 8192;
    private static short INVERTED_TRANSFORM_MY  = 180;
    private static short       TRANSFORM_MX  = 8282;
    private static short INVERTED_TRANSFORM_MX  = 8282;
    /**
     * Number of high bits in each index byte that carry a run length minus one; 0 means every run
     * is a single pixel.
     */
    private int bitDepth;
    /**
     * Colour entries per row of the pixel table; rows holds the row count, and idxAct picks one
     * row.
     */
    private int colums;
    /**
     * pixelMask keeps the low 8 - bitDepth bits of an index byte (the column), and pixelShift
     * brings the high bitDepth bits down to the run length.
     */
    private int pixelMask;
    private byte pixelShift;
    private int format;
    /**
     * Set at construction: it picks which block is spliced into images for negative formats, and
     * otherwise which pixel-table row and which band of cacheIndex are used.
     */
    private byte idxAct = 0;
    /**
     * Next free slot in pixelCache; drawTile appends decoded tiles here and resets it to 0 when
     * the next tile would not fit.
     */
    private int cacheUsed;
    private short[] activeBuffer;
    private short[] pixelCache = null;
    private int cacheSize;
    /**
     * Width then height of each tile, two shorts per tile index, filled by readOffsets.
     */
    private short[] offsets = null;
    /**
     * Start of each decoded tile in pixelCache, keyed by frameCount * idxAct + tile index, or -1
     * when the tile is not cached.
     */
    private int[] cacheIndex;
    /**
     * CRC-32 lookup table, built on the first image decode and then shared by every instance.
     */
    private static int[] crcTable = null;

    public short[] frameOffsets; //the coords etc for each of the frames
    private byte[] frameData; //all the frame data
    private byte rows;
    /**
     * Colour table expanded so each entry repeats cellWidth times, which lets one arraycopy emit a
     * whole run.
     */
    private short[] pixels;
    private byte[] indexTable;
    public short[] widths;
    private int cellWidth;
    /**
     * Start of each tile's run bytes in indexTable, plus a final entry equal to the table length,
     * so tile i spans frameStarts[i] up to frameStarts[i + 1].
     */
    private int[] frameStarts;
    public int frameCount;

    public short[] heights;

    private byte setCount;

    private SpriteSet[] subSets;
    private String[] names;

    /**
     * Format 5 tables: partFrameCounts holds how many (sub-set, frame) pairs each composite frame
     * has, and partStarts holds where those pairs begin in partSprites and partOffsets.
     */
    private byte[] partFrameCounts;
    private byte[] partSprites;
    private short[] partOffsets;
    private byte partCount;
    /**
     * tileCounts holds each animation's step count and tileStarts its first step; tileData holds a
     * (duration, composite frame) pair for each step.
     */
    private byte[] tileCounts;
    private short[] tileData;
    private byte[] tileStarts;
    private byte[] partStarts;
    private Image[] images;

    /**
     * For formats other than 5, two bytes per animation step: a frame index for drawFrame and a
     * duration in 10 ms ticks.
     */
    public byte[] pixelData;
    /**
     * Total ticks of each animation, summed at load so updateAnimation can wrap or clamp without
     * summing again.
     */
    private int[] frameDurations;
    public short frameTotal;
    /**
     * Byte start of each animation's steps in pixelData, plus an end sentinel.
     */
    public short[] pixelStarts;
    private boolean finished;

    /**
     * Of the three header bytes, only the middle one is kept, as format, and it chooses the
     * loader. imgIdx becomes idxAct, and cacheSize is a lower bound for pixelCache. An exception
     * is printed and leaves the set only partly filled.
     */
    public SpriteSet(byte[] bytes, int imgIdx, int cacheSize, boolean loadAll, boolean fromZip) {
        try {
            this.idxAct = (byte) imgIdx;
            ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes, 0, bytes.length);
            DataInputStream dataIn = new DataInputStream(byteIn);
            dataIn.readByte();
            format = dataIn.readByte();
            dataIn.readByte();

            //project
            if (format == 0x05) {
                loadPlainProject(dataIn);
                return;
            }
            readBody(cacheSize, dataIn, fromZip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads only the tile section of a resource into this set. It forces cacheSize to 1, so
     * pixelCache ends up sized to the largest tile. When embbed is given, it marks per tile
     * whether a negative-format image is decoded; frame, size and animation tables are left
     * untouched.
     */
    public final void load(final byte[] data, final int size, final boolean[] embbed) {
        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data, 0, data.length);
            DataInputStream dataIn = new DataInputStream(byteIn);
            dataIn.readByte();
            format = dataIn.readByte();
            dataIn.readByte();

            //project
            if (format == 0x05) {
                loadPlainProject(dataIn);
                return;
            }

            if (dataIn.readBoolean()) skipHeader(dataIn);

            frameCount = dataIn.readShort();
            cacheSize = 1;
            readFrames(dataIn, frameCount, true, embbed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readBody(int cacheSize, DataInputStream dataIn, boolean fromZip) throws IOException {

        if (dataIn.readBoolean()) skipHeader(dataIn);

        frameCount = dataIn.readShort();
        this.cacheSize = cacheSize;
        readFrames(dataIn, frameCount, fromZip, null);

        // Stored values are positions in 4-byte units, shifted into byte positions, and frame i
        // spans frameOffsets[i] to frameOffsets[i + 1]; stored values 2 and 5 give offsets 0, 8
        // and 20.
        int frameOffsetsLenght = dataIn.readShort();
        frameOffsets = new short[frameOffsetsLenght + 1];
        frameOffsets[0] = 0;

        int i;
        for (i = 0; i < frameOffsetsLenght; i++) {
            frameOffsets[i + 1] = (short) (dataIn.readShort() << 2);
        }
        // After the loop, i equals the count, so frameData is sized to the last end offset.
        frameData = new byte[frameOffsets[i]];
        dataIn.read(frameData);

        // Each size array gets a spare trailing entry left at 0; height and width need
        // frameOffsets and frameData filled first.
        heights = new short[frameOffsetsLenght + 1];
        for (int x = 0; x < frameOffsetsLenght; ++x) {
            heights[x] = (short) height(this, x);
        }

        widths = new short[frameOffsetsLenght + 1];
        for (int x = 0; x < frameOffsetsLenght; ++x) {
            widths[x] = (short) width(this, x);
        }

        frameTotal = dataIn.readShort();
        pixelStarts = new short[frameTotal + 1];
        pixelStarts[0] = 0;
        // Animation steps are two bytes each, so stored values are doubled into byte positions.
        for (i = 0; i < frameTotal; i++) {
            pixelStarts[i + 1] = (short) (dataIn.readShort() << 1);
        }

        pixelData = new byte[pixelStarts[i]];
        dataIn.read(this.pixelData);

        // Each total sums the odd bytes of the animation's step pairs: pixelStarts 4 and 10 give 3
        // steps, whose durations are read at bytes 5, 7 and 9.
        frameDurations = new int[this.pixelStarts.length - 1];
        for (int frame = 0; frame < this.frameDurations.length; ++frame) {
            this.frameDurations[frame] = 0;
            for (int count = (this.pixelStarts[frame + 1] - this.pixelStarts[frame]) / 2, step = 0; step < count; ++step) {
                this.frameDurations[frame] += (0xFF & this.pixelData[this.pixelStarts[frame] + (step << 1) + 1]);
            }
        }

        System.gc();
    }

    /**
     * Width of tile idx, read as unsigned.
     */
    private int getTileWidth(int idx) {
        return this.offsets[idx << 1] & 0xFFFF;
    }

    /**
     * Skips 4 bytes, then a big-endian count n followed by n * 4 bytes; n = 3 skips 12 more.
     */
    private static void skipHeader(DataInputStream dataIn) throws IOException {
        dataIn.skipBytes(4);
        int temp2 = dataIn.readShort() << 1;
        int cacheSizeSkip = temp2 << 1;
        dataIn.skipBytes(cacheSizeSkip);
    }

    /**
     * Big-endian: bytes 0x01 0x2C give 300, and both bytes are masked so their sign bits do not
     * spread.
     */
    private static short getShort(byte[] byteArray, int position) {
        return (short) (((0xFF & byteArray[position]) << 8) | (0xFF & byteArray[position + 1]));
    }

    // builds a signed 10-bit value from a low byte and two high bits
    private static short byteToShort(byte[] bArray, int position) {
        // Bit 1 of the high part is the sign; when it is set, XOR with 0xFC fills bits 10 to 15.
        // Low byte 0x05 with high bits 2 gives 0xFE05, which is -507; with high bits 1 it gives
        // 261.
        int inverter = bArray[1] & 2;

        if (inverter == 0)
            inverter = 0;
        else
            inverter = -1;

        return (short) (((byte) (0xFF & bArray[0]) & 0xFF) | (((byte) (bArray[1] ^ (inverter & (255 & 0xfc)))) << 8 & 65280));
    }

    private void readFrames(DataInputStream dataIn, int framesCount, boolean fromZip, boolean embbed[]) throws IOException {
        // Negative formats join shared leading bytes, one selected block, a tile's own data and
        // shared trailing bytes into one buffer for each Image; other formats fill the run-length
        // tables that drawTile uses.
        if (format < 0) {
            this.offsets = new short[framesCount << 2];

            for (int i = 0; i < framesCount; i++) {
                readOffsets(dataIn, i);
            }

            // Every block is projlen bytes long; only the one at position idxAct is read and the
            // rest are skipped, so zproj is never read unless idxAct is below ammProjs.
            int ammProjs = dataIn.read(); //projs
            int projlen = dataIn.readInt(); //zproj size
            byte[] zproj = new byte[projlen];

            for (int proj = 0; proj < ammProjs; ++proj) {
                if (proj == idxAct) {
                    dataIn.read(zproj);
                    dataIn.skip((ammProjs - proj - 1) * projlen);
                    break;
                }
                dataIn.skip(projlen);
            }
            byte[] imgHeader = new byte[dataIn.readInt()]; //img header
            dataIn.read(imgHeader);

            byte[] imgLastBytes = new byte[dataIn.readInt()];
            dataIn.read(imgLastBytes);
            // The buffer holds the header, the block, a stored capacity for tile data and the
            // trailing bytes; each tile overwrites only the data and trailing region, so the
            // header and block are written once.
            byte[] imgBytes = new byte[dataIn.readInt() + imgHeader.length + zproj.length + imgLastBytes.length];
            System.arraycopy(imgHeader, 0, imgBytes, 0, imgHeader.length);
            System.arraycopy(zproj, 0, imgBytes, imgHeader.length, zproj.length);

            images = new Image[framesCount];
            for (int i = 0; i < images.length; ++i) {
                int x = i << 1;
                if (embbed != null) {
                    // embbed overrides fromZip per tile: an embedded tile is decoded, and any
                    // other tile has its bytes consumed and gets no Image.
                    fromZip = !embbed[i];
                }
                if (fromZip) {
                    dataIn.read(imgBytes, imgHeader.length + zproj.length, dataIn.readInt());
                    images[i] = null;
                } else {
                    int imgW = 0xFFFF & this.offsets[x];
                    int imgH = 0xFFFF & this.offsets[x + 1];

                    int dataStart = imgHeader.length + zproj.length;
                    int dataLength = dataIn.readInt();
                    dataIn.read(imgBytes, dataStart, dataLength);

                    System.arraycopy(imgLastBytes, 0, imgBytes, dataStart + dataLength, imgLastBytes.length);

                    // fill in the size fields of the image header and recompute its CRC
                    writeInt(imgW, imgBytes, 16);
                    writeInt(imgH, imgBytes, 20);
                    // Reflected CRC-32 table with polynomial 0xEDB88320, built once for all
                    // instances.
                    if (crcTable == null) {
                        crcTable = new int[256];
                        for (int entry = 0; entry < 256; ++entry) {
                            int value = entry;
                            for (int bit = 8; --bit >= 0; ) {
                                if ((value & 0x1) != 0x0) {
                                    value = (0xEDB88320 ^ value >>> 1);
                                } else {
                                    value >>>= 1;
                                }
                            }
                            crcTable[entry] = value;
                        }
                    }
                    // The CRC runs over the 17 bytes from 12 to 28, which include both size fields
                    // just written, and its inverted value is stored at 29 to 32, so the checksum
                    // matches the new sizes.
                    int crc = -1;
                    int pos = 12;
                    int remaining = 17;
                    while (--remaining >= 0) {
                        crc = (crcTable[(crc ^ imgBytes[pos++]) & 0xFF] ^ crc >>> 8);
                    }
                    writeInt((int) ((crc ^ -1) & 0xFFFFFFFFL), imgBytes, 29);
                    // The length counts only this tile's data, so leftover bytes from a longer
                    // earlier tile are excluded.
                    this.images[i] = Image.createImage(imgBytes, 0, dataStart + dataLength + imgLastBytes.length);
                }
            }
            return;
        }

        // Tracks the largest width * height, so pixelCache can hold at least one whole tile.
        this.offsets = new short[framesCount << 1];
        int biggerWigthHeight = 0;
        for (int i = 0; i < framesCount; i++) {
            readOffsets(dataIn, i);
            int currentWigthHeight = (0xFFFF & offsets[i << 1]) * (0xFFFF & offsets[(i << 1) + 1]);
            biggerWigthHeight = currentWigthHeight > biggerWigthHeight ? currentWigthHeight : biggerWigthHeight;
        }

        this.rows = dataIn.readByte();
        this.colums = dataIn.readByte() & 0xFF;
        this.bitDepth = dataIn.readByte() & 0xFF;
        // cellWidth is 2^bitDepth, the longest run one index byte can encode: bitDepth 3 gives 8.
        this.cellWidth = (bitDepth == 0) ? 1 : 2 << (bitDepth - 1);

        byte[] byteArray = new byte[(rows * colums) << 1];
        dataIn.read(byteArray);

        // Colour (row, c) is copied to cellWidth consecutive slots starting at cellWidth * colums
        // * row + cellWidth * c; with colums 4 and cellWidth 8, colour (1, 2) fills 48 to 55.
        this.pixels = new short[rows * colums * cellWidth];
        for (int row = 0; row < rows; row++) {
            int x = 0;
            int y = (row * colums) << 1;
            while (x < colums) {
                short s = getShort(byteArray, y);
                for (int m = 0; m < cellWidth; m++) {
                    pixels[cellWidth * colums * row + (cellWidth * x + m)] = s;
                }
                x++;
                y += 2;
            }
        }

        int indexTableLenght = dataIn.readInt();
        this.frameStarts = new int[framesCount + 1];
        for (int i = 0; i < framesCount; i++) {
            this.frameStarts[i] = dataIn.readInt();
        }
        this.frameStarts[framesCount] = indexTableLenght;

        this.indexTable = new byte[indexTableLenght];
        for (int i = 0; i < indexTableLenght; i++) {
            this.indexTable[i] = dataIn.readByte();
        }

        // bitDepth 3 gives pixelShift 5 and pixelMask 31, so the byte 0x45 means column 5 with a
        // run of 3.
        this.pixelShift = (byte) (8 - this.bitDepth);
        this.pixelMask = 255 >>> this.bitDepth;

        // The cache must fit at least one tile, so the larger of the biggest tile area and the
        // requested size is used.
        cacheSize = biggerWigthHeight > cacheSize ? biggerWigthHeight : cacheSize;
        pixelCache = new short[cacheSize];
        cacheIndex = new int[(framesCount * rows) << 1];
        clearCache();

        System.gc();
    }

    // two 12-bit sizes packed into three bytes
    private void readOffsets(DataInputStream dataIn, int x) throws IOException {
        byte[] wa = new byte[3];

        dataIn.read(wa, 0, 3);
        byte[] heBE = new byte[2];
        byte[] wiBE = new byte[2];
        // The high nibble of byte 0 tops the width and the low nibble tops the height: bytes 0x12
        // 0x34 0x56 give width 0x134 (308) and height 0x256 (598).
        wiBE[0] = (byte) (wa[0] >> 4 & 0xF);
        wiBE[1] = wa[1];
        heBE[0] = (byte) (wa[0] & 0xF);
        heBE[1] = wa[2];
        short w = getShort(wiBE, 0);
        short h = getShort(heBE, 0);

        this.offsets[x << 1] = w;
        this.offsets[(x << 1) + 1] = h;
    }

    /**
     * Stores value big-endian in four bytes starting at posI.
     */
    private static void writeInt(int value, byte[] buffer, int posI) {
        buffer[posI] = (byte) (value >> 24);
        buffer[posI + 1] = (byte) (value >> 16 & 0xFF);
        buffer[posI + 2] = (byte) (value >> 8 & 0xFF);
        buffer[posI + 3] = (byte) (value & 0xFF);
    }

    private void loadPlainProject(DataInputStream d) {
        try {
            System.out.println("CAGADAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAa en loadPlainProject");

            // Each name is a length byte followed by that many two-byte chars. It names a resource
            // that is loaded as a sub-set with idxAct 0 and a pixel cache of at least 10000
            // entries.
            setCount = d.readByte();
            names = new String[setCount];
            subSets = new SpriteSet[setCount];
            for(int setIdx = 0; setIdx < setCount; ++setIdx) {
                final int nameLength = d.readByte();
                final char[] imgName = new char[nameLength];

                for(int j = 0; j < nameLength; ++j) {
                    imgName[j] = d.readChar();
                }

                names[setIdx] = new String(imgName);
                subSets[setIdx] = new SpriteSet(ResourceLoader.get().read(names[setIdx]), 0, 10000,true,false);
            }

            partCount = d.readByte();
            partFrameCounts = new byte[partCount];
            d.read(partFrameCounts);

            int partSum = 0;

            for(int z = 0; z < partCount; ++z) {
                partSum += partFrameCounts[z];
            }

            partSprites = new byte[partSum];
            partOffsets = new short[partSum];

            // Each pair is a sub-set index and a frame index inside that sub-set; drawFrame passes
            // both straight to the sub-set.
            for(int j = 0; j < partSum; ++j) {
                partSprites[j] = d.readByte();
                partOffsets[j] = d.readShort();
            }

            frameTotal = d.readByte();
            tileCounts = new byte[frameTotal];
            d.read(tileCounts);

            int tileSum = 0;

            for(int z = 0; z < frameTotal; ++z) {
                tileSum += tileCounts[z];
            }

            tileData = new  short[tileSum << 1];

            // Each animation step is a duration followed by a composite frame index.
            for(int j = 0; j < tileSum; ++j) {
                tileData[j << 1] = d.readShort();
                tileData[(j << 1) + 1] = d.readShort();
            }

            partStarts = new byte[partCount];

            // Prefix sums: part counts 2 and 3 give starts 0 and 2. They are stored as bytes, so
            // running totals must stay below 128.
            for(int k = 0; k < partCount; ++k) {
                partStarts[k] =(byte) ((k == 0) ? 0 : (partStarts[k - 1] + partFrameCounts[k - 1]));
            }

            frameDurations = new int[frameTotal];
            tileStarts = new byte[frameTotal];
            int tileIdx = 0;

            // For each animation, sums its step durations while tileIdx walks through tileData
            // across all animations in order.
            for(int frame = 0; frame < frameTotal; ++frame){
                int sum = 0;

                for(int tile = 0; tile < tileCounts[frame]; ++tile) {
                    sum += tileData[tileIdx++ << 1];
                }

                frameDurations[frame] = sum;
                tileStarts[frame] = (frame == 0) ? 0 : (byte) (tileCounts[frame - 1] + tileStarts[frame - 1]);
            }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the step of animation index that is current at millis, counted in 10 ms ticks, with n
     * passed on as the flip. Returns that step's position, or -1 once a non-looping animation has
     * run its full length. For format 5 the position is absolute in tileData, and for other
     * formats it is counted within the animation.
     */
    public final int updateAnimation(final Graphics graphics, int index, long millis, final int x, final int y,
                               final int n, boolean loop) {
        finished = false;
        int currentPart = 0;

        long million = millis / 10L;

        // With loop set the time wraps, so the animation's total must be nonzero; without loop it
        // clamps to the total, which selects the last step.
        if(loop)
            million %= this.frameDurations[index];
        else if(million >= this.frameDurations[index]){
            finished = true;
            million = this.frameDurations[index];
        }

        if(this.format == 5)
            currentPart = this.tileStarts[index];

        int auxIndex = 0;

        int elapsed = 0;
        // Advances while the running sum is below the target. Durations 5, 3 and 4 with millis 95
        // give 9 ticks: sums 5 and 8 advance twice, 12 stops, and step 2 is drawn. At 0 ticks the
        // body never runs and the first step is drawn.
        while (elapsed < million) {
            if(this.format == 5)
                elapsed += this.tileData[currentPart << 1];
            else
                elapsed += (0xFF & this.pixelData[this.pixelStarts[index] + (currentPart << 1) + 1]);
            if(elapsed < million)
                currentPart++;
        }

        auxIndex = currentPart;

        // A format 5 step names a composite frame in tileData; other formats read the frame byte
        // at the step's even position in pixelData.
        if (this.format == 5) {
            currentPart = this.tileData[(currentPart << 1) + 1];
        } else {
            currentPart = this.pixelStarts[index] + (currentPart << 1);
        }

        if (format == 5) {
            drawFrame(graphics, currentPart, x, y, n);
        } else {
            drawFrame(graphics, (0xFF & pixelData[currentPart]), x, y, n);
        }
        if(finished)
            return -1;

        return auxIndex;
    }

    public final void drawFrame(Graphics graphics, int frameIdx, int x, int y, int flip) {
        // Format 5 draws each (sub-set, frame) part of the composite at the same origin and flip.
        // Other formats split each 4-byte entry into a tile id, x and y offsets and a 3-bit tile
        // transform, adjust the offsets for the caller's flip, and draw the tile.
        if (this.format == 5) {
            int frameCount = partStarts[frameIdx];

            for(byte k = 0; k < partFrameCounts[frameIdx]; ++k) {
                final short xF = partOffsets[frameCount + k];

                final byte n2 = partSprites[frameCount + k];
                subSets[n2].drawFrame(graphics, xF, x, y, flip);
            }
        } else {
            for (int startFrame = frameOffsets[frameIdx]; startFrame < frameOffsets[frameIdx + 1]; startFrame += 4) {
                short tileID = getTileID(getEntry(startFrame));
                int tileX = 0;
                int tileY = 0;
                tileX = getTileX(getEntry(startFrame));
                tileY = getTileY(getEntry(startFrame));

                int wFrame = getTileWidth(tileID);
                int hFrame = tileX;


                int yTransform = tileY;

                // Mirroring flips reflect the tile across the frame origin: x 10 with tile width 8
                // becomes -18.
                if (flip == TRANSFORM_MY || flip == INVERTED_TRANSFORM_MY
                    || flip == TRANSFORM_MX || flip == TRANSFORM_RMY) {
                    hFrame = -hFrame - wFrame;
                }

                // The vertical offset for each flip uses the tile height and this frame's entry in
                // heights; any other flip keeps tileY.
                int  wFrame2 = getTileHeight(tileID);
                int shiftedX = yTransform;
                int wFrame3 = heights[frameIdx];
                if (flip == INVERTED_TRANSFORM_RMY) {
                    shiftedX = yTransform - wFrame3;

                } else if (flip == TRANSFORM_R || flip == INVERTED_TRANSFORM_R) {
                    shiftedX = -yTransform - wFrame2;
                } else if (flip == TRANSFORM_RMY ) {
                    shiftedX = -yTransform + wFrame3  - wFrame2;

                } else if (flip == TRANSFORM_MX) {
                    shiftedX = -yTransform - wFrame2;
                }
                int yA = shiftedX;

                // from here on yTransform is added to x and hFrame to y
                yTransform = hFrame;
                hFrame = yA;



                // The low three bits of the entry's first byte hold the tile's own transform; only
                // code 2 is remapped, and other codes are used as given.
                int toCompare = (0x7 & (frameData[startFrame]));

                if (toCompare == 2) {

                    toCompare = TRANSFORM_MY;

                }
                // Rotating flips exchange the horizontal and vertical offsets.
                if (flip == DirectGraphics.ROTATE_90
                    || flip == DirectGraphics.ROTATE_270
                    || flip == INVERTED_TRANSFORM_MX
                    || flip == 8462) {
                    int aux = yTransform;
                    yTransform = hFrame;
                    hFrame = aux;
                }

                // A rotated tile is re-centred by half its width minus half its height on each
                // axis: width 8 and height 4 move it 2 right and 2 up.
                if (toCompare == DirectGraphics.ROTATE_90
                    || toCompare == DirectGraphics.ROTATE_270
                    || toCompare == INVERTED_TRANSFORM_MX
                    || toCompare == 8462) {
                    yTransform += (wFrame / 2);
                    hFrame += (wFrame2 / 2);
                    yTransform -= (wFrame2 / 2);
                    hFrame -= (wFrame / 2);
                }

                // For these flips, entries with a non-negative tileX are shifted right by the
                // frame's width.
                if (flip == DirectGraphics.FLIP_HORIZONTAL || flip == DirectGraphics.ROTATE_180 || flip == DirectGraphics.ROTATE_270 || flip == INVERTED_TRANSFORM_MX) {
                    if (tileX >= 0) {
                        yTransform += widths[frameIdx];
                    }
                }
                // XOR merges the caller's flip with the tile's own transform before drawTile.
                drawTile(graphics, tileID, x + yTransform, y + hFrame, flip ^ toCompare);
            }
        }
    }

    /**
     * Copies the 4-byte entry that starts at byte index of frameData; callers step by 4 inside a
     * frame's range, so index + 4 never passes that frame's end.
     */
    public final byte[] getEntry(int index) {
        byte[] entry = new byte[4];
        System.arraycopy(this.frameData, index, entry, 0, 4);
        return entry;
    }

    private static short getTileY(byte[] word) {
        // Bits 3 and 4 of byte 0 are the top bits and byte 3 is the low byte.
        byte highBits = (byte) ((word[0] >> 3) & 0x3);
        return byteToShort(new byte[]{word[3], highBits}, 0);
    }

    private static short getTileX(byte[] entry) {
        // Bits 5 and 6 of byte 0 are the top bits and byte 2 is the low byte.
        byte highBits = (byte) (entry[0] >> 5 & 3);
        return byteToShort(new byte[]{entry[2], highBits}, 0);
    }

    public static short getTileID(byte[] w) {
        // A 9-bit id, with bit 7 of byte 0 above byte 1, so 0x80 and 0x05 give 261.
        byte highBit = (byte) (0x1 & (w[0] >>> 7));
        return getShort(new byte[]{highBit, w[1]}, 0);
    }

    private int getTileHeight(int idx) {
        return this.offsets[(idx << 1) + 1] & 0xFFFF;
    }

    private void clearCache() {
        // Setting every entry to -1 forces each tile to be decoded again on its next draw.
        for (int i = 0, length = this.cacheIndex.length; i < length; i++) {
            this.cacheIndex[i] = -1;
        }
    }

    public final void drawTile(Graphics graphics, int index, int x, int y, int flip) {
        // Negative formats draw the tile's Image with anchor 0x14, which is Graphics.TOP |
        // Graphics.LEFT. Other formats decode the tile's runs into pixelCache once, then draw from
        // there with drawPixels as 4444 ARGB with transparency.
        if (this.format < 0) {
            DirectGraphics dG = DirectUtils.getDirectGraphics(graphics);
            dG.drawImage(images[index], x, y, 0x14, flip);
        } else {
            index = index << 1;
            int imageX = offsets[index];
            int imageY = offsets[index + 1];

            index /= 2;

            int cacheIdx;
            // A missing tile is appended at cacheUsed. If width * height would pass cacheSize,
            // every entry is dropped and writing restarts at 0, so earlier tiles must be decoded
            // again.
            if ((cacheIdx = this.cacheIndex[this.frameCount * this.idxAct + index]) == -1) {
                int writePos = this.cacheUsed;

                if (this.cacheSize - (writePos + imageX * imageY) < 0) {
                    clearCache();
                    writePos = 0;
                }

                this.cacheIndex[this.frameCount * this.idxAct + index] = writePos;
                cacheIdx = writePos;

                // Each index byte copies run-length colour slots from the idxAct row of pixels:
                // the low bits pick the column, and the high bits give the run length minus one.
                for (int k = this.frameStarts[index]; k < this.frameStarts[index + 1]; ++k) {
                    final int data1 = this.pixelMask & this.indexTable[k];
                    final int data2 = (this.indexTable[k] & 0xFF) >>> this.pixelShift;
                    final int data3 = (data2 + 1);
                    System.arraycopy(this.pixels, this.idxAct * this.cellWidth * this.colums + data1 * this.cellWidth, this.pixelCache, writePos, data3);
                    writePos += data3;
                }
                this.cacheUsed = writePos;
            }

            int dxTr = 0;
            int dyTr = 0;
            boolean needtrans = false;

            activeBuffer = pixelCache;

            // A negative x or y is moved into a translation so drawPixels gets 0, 0; the
            // translation is undone afterwards, so callers see the Graphics origin unchanged.
            if (x < 0 || y < 0) {
                needtrans = true;
                dxTr = x;
                dyTr = y;
                x = 0;
                y = 0;
                graphics.translate(dxTr, dyTr);
            }

            DirectGraphics dG = DirectUtils.getDirectGraphics(graphics);
            // The scan length equals the tile width because decoded rows sit back to back from
            // cacheIdx.
            dG.drawPixels(this.activeBuffer, true, cacheIdx, imageX, x, y, imageX, imageY,
                flip, DirectGraphics.TYPE_USHORT_4444_ARGB);

            if (needtrans)
                graphics.translate(-dxTr, -dyTr);
        }
    }

    /**
     * Vertical span of frame index, from the smallest tileY to the largest tileY plus tile height:
     * tiles at y -3 height 10 and y 5 height 4 give 9 - (-3) = 12.
     */
    private int height(SpriteSet src, int index) {
        int firstGroupOffset = src.frameOffsets[index];

        int lowestY = Integer.MAX_VALUE;
        int highestY = Integer.MIN_VALUE;

        int[][] tileBounds = new int[2][];

        for (int k = firstGroupOffset; k < src.frameOffsets[index + 1]; k += 4) {
            byte bArray[] = src.getEntry(k);
            short tileId = getTileID(bArray);
            tileBounds[0] = new int[]{getTileY(bArray), src.getTileHeight(tileId)};

            if (tileBounds[0][0] < lowestY)
                lowestY = tileBounds[0][0];

            if (tileBounds[0][0] + tileBounds[0][1] > highestY)
                highestY = tileBounds[0][0] + tileBounds[0][1];
        }
        return highestY - lowestY;
    }

    /**
     * Works like height on the x axis with tile widths; the final negation works out to highest
     * minus lowest.
     */
    private int width(SpriteSet src, int index) {
        int highestX = Integer.MIN_VALUE;
        int lowestX = Integer.MAX_VALUE;

        int[][] tileBounds = new int[2][];
        int firstIndex = src.frameOffsets[index];

        for (int n = firstIndex; n < src.frameOffsets[index + 1]; n += 4) {


            byte entry[] = src.getEntry(n);

            short wordA;
            wordA = getTileID(entry);

            tileBounds[0] = new int[]{getTileX(entry), src.getTileWidth(wordA)};

            if (tileBounds[0][0] < lowestX) {
                lowestX = tileBounds[0][0];
            }
            if (tileBounds[0][0] + tileBounds[0][1] > highestX) {
                highestX = tileBounds[0][0] + tileBounds[0][1];
            }

        }

        int Result = -(lowestX - highestX);
        return Result;
    }

}
