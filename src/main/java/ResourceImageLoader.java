/*
 * Turns a packed .rsp resource into a PNG Image. loadImage drops any extension from the name,
 * reads an 8-byte header holding a marker and a payload length, and loads the payload at offset 16
 * of a new buffer. It then transforms every eighth byte from offset 16 on, writes the standard PNG
 * start into bytes 0 to 15, and passes the whole buffer to Image.createImage.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceImageLoader {
    private final int magic = 0x30322E31;  // resource file header marker

    private InputStream stream;
    private int dataSize;
    private byte[] buffer;
    private int readPos = 0;

    private byte[] pngSignature = new byte[]
        {(byte)0x89,0x50,0x4E,0x47,0x0D,0x0A,0x1A,0x0A,0,0,0,0x0D,0x49,0x48,0x44,0x52};

    /**
     * Builds a little-endian int from four bytes; adding 256 and masking makes a negative byte
     * count as 0 to 255, so bytes 01 00 00 00 give 1.
     */
    private int readInt() {
        return (buffer[readPos++] + 256 & 0xFF) + ((buffer[readPos++] + 256 & 0xFF) << 8)
            + ((buffer[readPos++] + 256 & 0xFF) << 16) + ((buffer[readPos++] + 256 & 0xFF) << 24);
    }

    public ResourceImageLoader() {
    }

    public void reset() {
        readPos = 0;
        buffer = null;
        dataSize = 0;
    }

    // Loads an encoded .rsp resource and decodes it into a PNG image
    public Image loadImage(String imageName) {
        String base = imageName;
        int dotIdx = imageName.indexOf(".");
        if (dotIdx > -1) {
            base = imageName.substring(0, dotIdx);
        }

        try {
            stream = getClass().getResourceAsStream(base + ".rsp");
            if (stream == null) return null;

            // Read and validate header
            buffer = new byte[8];
            new DataInputStream(stream).readFully(buffer, 0, 8);
            readPos = 0;
            if (readInt() != magic) return null;
            // The stored length excludes the first 16 bytes, so a length of 100 gives a 116-byte
            // buffer with data at offsets 16 to 115.
            dataSize = 16 + readInt();
            buffer = null;
            buffer = new byte[dataSize];
            new DataInputStream(stream).readFully(buffer, 16, dataSize - 16);
            readPos = 0;
            stream.close();
        }
        catch (IOException e) {
            System.out.println("Resource() error:" + e);
        }

        // Decode every 8th byte after the header
        for (int i = 16; i < dataSize; i += 8) {
            buffer[i] = (byte)(~(buffer[i] - 170));
        }
        // Restore the PNG signature and IHDR chunk header
        for (int i = 0; i < 16; i++) {
        	buffer[i] = pngSignature[i];
        }
        // Create image from processed data
        Image img = null;
        return Image.createImage(buffer, 0, dataSize);
    }
}
