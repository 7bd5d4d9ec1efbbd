/*
 * Static drawing helpers for a 176 by 220 pixel screen, drawn through a MIDP Graphics. The
 * animated helpers read GameCanvas.tick, so calls on successive ticks pulse or bob, and randomInt
 * draws from GameCanvas.random. drawWedge and drawSoftKeyLabel reset the clip to the full screen
 * first, and drawTiledImage resets it when done. drawHoverImage leaves the clip narrowed to its
 * image.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {
    /**
     * Range 0 returns 0 instead of dividing by zero. Otherwise Math.abs folds the remainder's
     * sign: a draw of -7 with range 5 gives -7 % 5 = -2, then 2, so results lie in 0 to |range|-1.
     */
    public static int randomInt(int range) {
        return range == 0 ? 0 : Math.abs(GameCanvas.random.nextInt() % range);
    }

    public static void drawWedge(Graphics g, int x, int y, int type) {
        g.setClip(0, 0, 176, 220);
        g.setColor(100, 50, 50);
        // With a = |4 - (tick & 7)| cycling 4,3,2,1,0,1,2,3, each case draws lines for i from a to
        // 8 - a: one line at a = 4 and nine at a = 0, so the wedge widens and narrows over eight
        // ticks. Type 0 fans out from a point on the left, type 1 narrows to a point on the right,
        // and other types draw nothing.
        switch (type) {
            case 0:
                for (int i = Math.abs(4 - (GameCanvas.tick & 7)); i < 9 - Math.abs(4 - (GameCanvas.tick & 7)); i++) {
                    g.drawLine(x, y + 4, x + 10, y + i);
                }
                break;
            case 1:
                for (int i = Math.abs(4 - (GameCanvas.tick & 7)); i < 9 - Math.abs(4 - (GameCanvas.tick & 7)); i++) {
                    g.drawLine(x, y + i, x + 10, y + 4);
                }
                break;
        }
    }

    public static void drawSoftKeyLabel(Graphics g, String text, int side) {
        g.setClip(0, 0, 176, 220);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        int anchor;
        int x;
        // When KeyMap.invertFlag(side) returns 1, the label is anchored BOTTOM|RIGHT (40) at x
        // 174; otherwise it is anchored BOTTOM|LEFT (36) at x 2. Both sit at y 218, two pixels
        // above the clip's bottom.
        if (KeyMap.invertFlag(side) == 1) {
            anchor = 40;
            x = 174;
        } else {
            anchor = 36;
            x = 2;
        }
        drawOutlinedString(g, text, x, 218, anchor, 0, 13489377);
    }

    public static void drawHoverImage(Graphics g, int x, int y) {
        // tick % 4 runs 0 to 3, so the offset 1 - |2 - tick % 4| goes -1, 0, 1, 0 and the image
        // bobs by a pixel. The clip follows the same offset.
        g.setClip(x, y + 1 - Math.abs(2 - GameCanvas.tick % 4), GameCanvas.commandImage.getWidth(), GameCanvas.commandImage.getHeight());
        g.drawImage(GameCanvas.commandImage, x, y + 1 - Math.abs(2 - GameCanvas.tick % 4), 20);
    }

    public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int outlineColor, int textColor) {
        // The four one-pixel shifts in the outline colour come first, and the centred draw comes
        // last so the fill stays on top.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Treats image as a 3 by 3 grid of 16-pixel cells and clips each 16 by 16 slot of the box. The
     * image is shifted so the right cell shows through: offset 0 gives the left or top cell, -16
     * the middle cell, and -32 from the last slot the right or bottom cell. Corners therefore stay
     * fixed and edges and centre repeat.
     */
    public static void drawTiledImage(Graphics g, Image image, int x, int y, int width, int height) {
        int tileWidth = 16;
        int tileHeight = 16;
        for (int tx = 0; tx < width; tx += tileWidth) {
            for (int ty = 0; ty < height; ty += tileHeight) {
                // When width is 16 or less, only tx = 0 occurs, so only this left-column branch
                // runs.
                if (tx == 0) {
                    if (ty == 0) {
                        g.setClip(x + tx, y + ty, tileWidth, tileHeight);
                        g.drawImage(image, x + tx, y + ty, 20);
                    } else if (height - ty <= tileHeight) {
                        // The last row is pinned flush to the bottom. A height of 40 puts it at
                        // 24, where it overlaps the middle slot at 16 by eight pixels; the last
                        // column works the same way.
                        g.setClip(x + tx, y + height - tileHeight, tileWidth, tileHeight);
                        g.drawImage(image, x + tx, y + height - tileHeight - (tileHeight << 1), 20);
                    } else {
                        g.setClip(x + tx, y + ty, tileWidth, tileHeight);
                        g.drawImage(image, x + tx, y + ty - tileHeight, 20);
                    }
                } else if (width - tx <= tileWidth) {
                    if (ty == 0) {
                        g.setClip(x + width - tileWidth, y + ty, tileWidth, tileHeight);
                        g.drawImage(image, x + width - tileWidth - (tileWidth << 1), y + ty, 20);
                    } else if (height - ty <= tileHeight) {
                        g.setClip(x + width - tileWidth, y + height - tileHeight, tileWidth, tileHeight);
                        g.drawImage(image, x + width - tileWidth - (tileWidth << 1), y + height - tileHeight - (tileHeight << 1), 20);
                    } else {
                        g.setClip(x + width - tileWidth, y + ty, tileWidth, tileHeight);
                        g.drawImage(image, x + width - tileWidth - (tileWidth << 1), y + ty - tileHeight, 20);
                    }
                } else if (ty == 0) {
                    g.setClip(x + tx, y + ty, tileWidth, tileHeight);
                    g.drawImage(image, x + tx - tileWidth, y + ty, 20);
                } else if (height - ty <= tileHeight) {
                    g.setClip(x + tx, y + height - tileHeight, tileWidth, tileHeight);
                    g.drawImage(image, x + tx - tileWidth, y + height - tileHeight - (tileHeight << 1), 20);
                } else {
                    g.setClip(x + tx, y + ty, tileWidth, tileHeight);
                    g.drawImage(image, x + tx - tileWidth, y + ty - tileHeight, 20);
                }
            }
        }
        g.setClip(0, 0, 176, 220);
    }
}
