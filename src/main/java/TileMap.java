/*
 * Loads a numbered .sce resource into memory and parses it as little-endian sections: a header
 * with map size and flag bits, a table of 32-byte image names whose sheets are cut into tile
 * images, optional per-layer tile-id grids, an optional byte cell grid, and optional animation
 * records. Every reader advances the shared cursor readPos, so the readers must run in file order
 * after loadResource has filled data. For display, cacheTiles copies one layer's visible ids into
 * tileCache, and draw then paints that cache; both need the same scroll position.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//地图加载、管理、动画、绘制
public final class TileMap {
    private InputStream resourceStream;
    private int fileLength;
    /**
     * Holds the whole file only while loadResource parses it; it is set to null afterwards.
     */
    private byte[] data;
    /**
     * Cursor into data; each read method moves it past the bytes it consumed.
     */
    private int readPos;
    private byte byteValue;
    private short shortValue;
    private int intValue;
    private String stringValue;
    private short flags;
    private int[] frameWidths;          //地图块的横向块数
    private int[] frameHeights;         //地图块的纵向块数
    private int viewWidth;               //显示的屏幕宽度（横坐标）
    private int viewHeight;              //显示的屏幕高度（纵坐标）
    private int cacheCols;               //感观上看到的地图的横向块数
    private int cacheRows;               //感观上看到的地图的纵向块数
    private byte[][] cells;
    private int stringCount;
    private String[] strings;
    private short imageCount;            //地图的小方块的总数
    private Image[] images;              //用来做地图的图片
    private boolean[] wrapX;
    private boolean[] wrapY;
    /**
     * Indexed [layer][screen column][screen row]; -1 marks a slot with nothing to draw.
     */
    private short[][][] tileCache;      //存放临时地图块信息
    /**
     * Indexed [layer][column][row], although the file stores ids row by row.
     */
    private short[][][] tileIds;        //存放所有地图块信息
    private int startCol;
    private int startRow;
    private int endCol;
    private int endRow;
    private short tileId;
    private int outX;
    private int outY;
    public int animCount;
    public short[] animIds;
    public int[] animStartFrames;
    public int[] animEndFrames;
    public int[] animFrameCounts;
    /**
     * Indexed by animation, then frame; a frame's type decides which one of animBytes, animShorts,
     * animInts or animStrings holds its payload.
     */
    public short[][] animTypes;
    public short[][] animParams;
    public byte[][] animBytes;
    public short[][] animShorts;
    public int[][] animInts;
    public String[][] animStrings;
    public int layerCount;
    public int mapCols;                 //地图横向总块数
    public int mapRows;                 //地图纵向总块数
    public byte tileWidth;               //地图块的宽度
    public byte tileHeight;              //地图块的高度

    public TileMap(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void loadResource(int mapId) {
        try {
            // The resource is opened twice: the first pass only counts bytes to size data, and the
            // second fills it with readFully. Any failure prints a message and returns, leaving
            // earlier parse results untouched.
            resourceStream = getClass().getResourceAsStream(mapId + ".sce");
            fileLength = 0;
            while (resourceStream.read() != -1) {
                fileLength++;
            }
            resourceStream.close();
            resourceStream = getClass().getResourceAsStream(mapId + ".sce");
            data = new byte[fileLength];
            new DataInputStream(resourceStream).readFully(data, 0, fileLength);
            resourceStream.close();
        } catch (Exception e) {
            System.out.println(mapId + ".sce not exist!");
            return;
        }
        readPos = 0;
        readHeader();
        // Parsed values now live in fields, so the raw bytes are dropped.
        data = null;
    }

    public void release() {
        // Drops every parsed array, tile images included, so a map must be loaded again before
        // cacheTiles or draw.
        frameWidths = null;
        frameHeights = null;
        cells = (byte[][]) null;
        strings = null;
        images = null;
        wrapX = null;
        wrapY = null;
        tileCache = (short[][][]) null;
        tileIds = (short[][][]) null;
        animIds = null;
        animStartFrames = null;
        animEndFrames = null;
        animFrameCounts = null;
        animTypes = (short[][]) null;
        animParams = (short[][]) null;
        animBytes = (byte[][]) null;
        animShorts = (short[][]) null;
        animInts = (int[][]) null;
        animStrings = (String[][]) null;
    }

    private byte readByte() {
        byteValue = data[readPos++];
        return byteValue;
    }

    private short readShort() {
        // (b + 256 & 0xff) parses as (b + 256) & 0xff, which maps a signed byte to 0 to 255. The
        // low byte comes first, so bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF gives -1 after the
        // short cast.
        shortValue = (short) ((data[readPos++] + 256 & 0xff) + ((data[readPos++] + 256 & 0xff) << 8));
        return shortValue;
    }

    private int readInt() {
        intValue = (data[readPos++] + 256 & 0xff) + ((data[readPos++] + 256 & 0xff) << 8) + ((data[readPos++] + 256 & 0xff) << 16)
                + ((data[readPos++] + 256 & 0xff) << 24);
        return intValue;
    }

    private String readString(int maxLen) {
        byte[] buf = new byte[maxLen];
        int i;
        for (i = 0; i < maxLen; i++) {
            buf[i] = readByte();
            // Names occupy fixed-width fields. On a zero byte the cursor skips the rest of the
            // field: with maxLen 32 and a zero at i = 5, the loop consumes 6 bytes and the skip
            // 26. The zero itself is left out of the string.
            if (buf[i] == 0) {
                readPos += maxLen - 1 - i;
                break;
            }
        }
        stringValue = new String(buf, 0, i);
        return stringValue;
    }

    private void readHeader() {
        readMapHeader();
        readStrings();
        // The four low flag bits announce tile layers, bit 32 the cell grid and bit 16 the
        // animations. The readers consume these sections back to back, so this call order must
        // match the file.
        if ((flags & 15) != 0) {
            readFrames();
        }

        if ((flags & 32) == 32) {
            readLayers();
        }
        if ((flags & 16) == 16) {
            readAnimations();
        }
    }

    private void readMapHeader() {
        mapCols = readInt();
        mapRows = readInt();
        tileWidth = readByte();
        tileHeight = readByte();
        // The stored size bytes are still read, which keeps the cursor aligned, and are then
        // replaced.
        tileWidth = 24;                 //这里被强制设为24*24
        tileHeight = 24;
        // Tiles needed to span the view plus one, since a scrolled view shows partial tiles at
        // both edges: a 176-pixel view with 24-pixel tiles gives (176 + 23) / 24 + 1 = 9.
        cacheCols = ((viewWidth + tileWidth) - 1) / tileWidth + 1;
        cacheRows = ((viewHeight + tileHeight) - 1) / tileHeight + 1;
        mapCols >>= 4;
        mapRows >>= 4;
        flags = readShort();
        layerCount = 0;
        // layerCount counts the set bits among the four low flags and sizes every per-layer array.
        if ((flags & 1) == 1) {
            layerCount++;
        }
        if ((flags & 2) == 2) {
            layerCount++;
        }
        if ((flags & 4) == 4) {
            layerCount++;
        }
        if ((flags & 8) == 8) {
            layerCount++;
        }
    }

    private void readStrings() {
        stringCount = readInt();
        strings = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            strings[i] = readString(32);
        }
        // loadImages runs after images is sized here and after readMapHeader has set tileWidth and
        // tileHeight, both of which it needs.
        imageCount = readShort();
        images = new Image[imageCount];
        loadImages();
    }

    private void readFrames() {
        wrapX = new boolean[layerCount];
        wrapY = new boolean[layerCount];
        frameWidths = new int[layerCount];
        frameHeights = new int[layerCount];
        tileIds = new short[layerCount][][];
        tileCache = new short[layerCount][][];
        for (int layer = 0; layer < layerCount; layer++) {
            wrapX[layer] = false;
            wrapY[layer] = false;
            frameWidths[layer] = readInt();
            frameHeights[layer] = readInt();
            tileIds[layer] = new short[frameWidths[layer]][frameHeights[layer]];
            // The cache has the viewport's size, not the layer's, because cacheTiles keeps only
            // what is on screen.
            tileCache[layer] = new short[cacheCols][cacheRows];
            for (int y = 0; y < frameHeights[layer]; y++) {
                for (int x = 0; x < frameWidths[layer]; x++) {
                    tileIds[layer][x][y] = readShort();
                }
            }
        }
    }

    private void readLayers() {
        cells = new byte[mapCols][mapRows];
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                cells[x][y] = readByte();
            }
        }
    }

    private void readAnimations() {
        animCount = readInt();
        // With zero animations the arrays are not reallocated, so they may still be null or hold
        // earlier data.
        if (animCount == 0) {
            return;
        }
        animIds = new short[animCount];
        animStartFrames = new int[animCount];
        animEndFrames = new int[animCount];
        animFrameCounts = new int[animCount];
        animTypes = new short[animCount][];
        animParams = new short[animCount][];
        animBytes = new byte[animCount][];
        animShorts = new short[animCount][];
        animInts = new int[animCount][];
        animStrings = new String[animCount][];
        for (int i = 0; i < animCount; i++) {
            animIds[i] = readShort();
            animStartFrames[i] = readInt();
            animEndFrames[i] = readInt();
            readPos += 36;
            animFrameCounts[i] = readInt();
            animTypes[i] = new short[animFrameCounts[i]];
            animParams[i] = new short[animFrameCounts[i]];
            animBytes[i] = new byte[animFrameCounts[i]];
            animShorts[i] = new short[animFrameCounts[i]];
            animInts[i] = new int[animFrameCounts[i]];
            animStrings[i] = new String[animFrameCounts[i]];
            for (int frame = 0; frame < animFrameCounts[i]; frame++) {
                animTypes[i][frame] = readShort();
                animParams[i][frame] = readShort();
                // Types 0 to 2 carry a byte, short or int payload; types outside 0 to 3 carry
                // none.
                switch (animTypes[i][frame]) {
                    default:
                        break;

                    case 0:
                        animBytes[i][frame] = readByte();
                        break;

                    case 1:
                        animShorts[i][frame] = readShort();
                        break;

                    case 2:
                        animInts[i][frame] = readInt();
                        break;

                    case 3:
                        animStrings[i][frame] = readString(animTypes[i][frame] - 3);
                        break;
                }
            }
        }
    }

    /**
     * Wraps coordinates into the layer. Java's % keeps the dividend's sign, so negatives add the
     * width back: with width 10, col -3 gives 7, col -10 gives 0 and col 13 gives 3.
     */
    private short getTile(int layer, int col, int row) {
        if (col >= frameWidths[layer]) {
            col %= frameWidths[layer];
        } else if (col < 0) {
            col = (frameWidths[layer] + (col % frameWidths[layer])) % frameWidths[layer];
        }
        if (row >= frameHeights[layer]) {
            row %= frameHeights[layer];
        } else if (row < 0) {
            row = (frameHeights[layer] + (row % frameHeights[layer])) % frameHeights[layer];
        }
        return tileIds[layer][col][row];
    }

    public void releaseAnimations() {
        animIds = null;
        animStartFrames = null;
        animEndFrames = null;
        animFrameCounts = null;
        animTypes = (short[][]) null;
        animParams = (short[][]) null;
        animBytes = (byte[][]) null;
        animShorts = (short[][]) null;
        animInts = (int[][]) null;
        animStrings = (String[][]) null;
    }

    public void setCell(int col, int row, int value) {
        // The value is truncated to a byte, so 300 is stored as 44.
        cells[col][row] = (byte) value;
    }

    public void setWrap(int layer, boolean wrapXFlag, boolean wrapYFlag) {
        wrapX[layer] = wrapXFlag;
        wrapY[layer] = wrapYFlag;
    }

    public byte getCell(int mapX, int mapY) {
        // With no cell grid loaded, every position reads as 0; positions off the grid read as 1.
        if (cells == null) {
            return 0;
        }
        return (mapX >= mapCols || mapY >= mapRows || mapX < 0 || mapY < 0) ? (byte) 1 : cells[mapX][mapY];
    }

    public Image getImage(int layer, int col, int row) {
        // Unlike getTile, this does no wrapping, so col and row must lie inside the layer and the
        // stored id must be a valid image index.
        return images[tileIds[layer][col][row]];
    }

    public void cacheTiles(int layer, int startX, int startY) {
        for (int x = 0; x < cacheCols; x++) {
            for (int y = 0; y < cacheRows; y++) {
                // Clearing first means slots left unwritten (skipped columns or rows, or negative
                // ids) draw nothing.
                tileCache[layer][x][y] = -1;
            }
        }

        outX = 0;
        // Columns run from startX / tileWidth to (startX + viewWidth) / tileWidth inclusive. With
        // 24-pixel tiles, a 176-pixel view and startX 30, that is columns 1 to 8, which fits the
        // nine cache columns.
        startCol = startX / tileWidth;
        endCol = (startX + viewWidth) / tileWidth;
        for (int mapX = startCol; mapX <= endCol; mapX++) {
            if (wrapX[layer] || (mapX >= 0 && mapX < frameWidths[layer])) {
                outY = 0;
                startRow = startY / tileHeight;
                endRow = (startY + viewHeight) / tileHeight;
                for (int mapY = startRow; mapY <= endRow; mapY++) {
                    if (wrapY[layer] || (mapY >= 0 && mapY < frameHeights[layer])) {
                        tileId = getTile(layer, mapX, mapY);
                        if (tileId > -1) {
                            tileCache[layer][outX][outY] = tileId;
                        }
                    }
                    outY++;
                }
            }
            // outX advances even for a skipped column, so cache column k stays aligned with the
            // k-th on-screen column.
            outX++;
        }

    }

    public void draw(Graphics g, int layer, int startX, int startY) {
        g.setClip(0, 0, viewWidth, viewHeight);
        // Starting part of a tile to the left scrolls within a tile: startX 30 with 24-pixel tiles
        // gives -6. The values must match what cacheTiles was given.
        outX = -(startX % tileWidth);
        for (int x = 0; x < cacheCols; x++) {
            if (wrapX[layer] || (x >= 0 && x < frameWidths[layer])) {
                outY = -(startY % tileHeight);
                for (int y = 0; y < cacheRows; y++) {
                    if (tileCache[layer][x][y] > -1) {
                        g.drawImage(images[tileCache[layer][x][y]], outX, outY, 20);
                    }
                    outY += tileHeight;
                }
            }
            outX += tileWidth;
        }
        g.setClip(0, 0, viewWidth, viewHeight);
    }

    public void loadImages() {
        int imgCnt = 0;
        int stride = 16;

        ResourceImageLoader imgLoader = new ResourceImageLoader();

        for (int i = 0; i < stringCount; i++) {
            Image loadImg = imgLoader.loadImage(strings[i]);
            // A 72 by 48 sheet with 24-pixel tiles gives j = 3 and h = 2: slots 0-2 and 16-18 get
            // images and imgCnt advances by 32. The next sheet therefore starts at index 32, and
            // images needs 16 slots per tile row of every sheet.
            int h = loadImg.getHeight() / tileHeight;
            int j = loadImg.getWidth() / tileWidth;
            // tile sheets are laid out 16 tiles per row; slots past the sheet width stay empty
            for (int cnt = 0; cnt < stride * h; cnt++) {
                if (cnt % stride < j) {
                    images[imgCnt] = Image.createImage(loadImg, cnt % stride * tileWidth,
                            cnt / stride * tileHeight, tileWidth, tileHeight, 0);
                }
                imgCnt++;
            }

        }

        imgLoader = null;
    }

    public void releaseImages() {
        // Only the entries are cleared; the array itself is kept.
        for (int i = 0; i < imageCount; i++) {
            images[i] = null;
        }
    }
}
