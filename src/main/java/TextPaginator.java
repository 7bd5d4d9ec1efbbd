/*
 * Wraps a string into lines that fit the area width in the current font, groups them into pages of
 * linesPerPage lines, and draws one page or the whole text centered horizontally. setText scans
 * the text once: for each line it records start and end character indexes in lineBounds, and for
 * each page it records the number of lines before that page in pageStarts. drawPage and drawText
 * cut substrings from those pairs. A run of letters stays whole where it fits, any other character
 * is measured alone, and "/n" or "/p" forces a line or page break. setSize and setFont recompute
 * the limits and rerun setText on the current text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPaginator {

    private String text;
    private int textLength;
    private int width;
    private int height;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private int linesPerPage;
    private int maxLineWidth;
    private int pageCount;
    /**
     * pageStarts[k] is the number of lines before page k, so page k has pageStarts[k + 1] -
     * pageStarts[k] lines.
     */
    private int[] pageStarts;
    /**
     * Pairs per line: lineBounds[2i] is the first and lineBounds[2i + 1] the last character index
     * of line i, both inclusive.
     */
    private int[] lineBounds;
    private int lineWidth;
    private int wordLength;
    private int charWidth;
    private int position;
    private int lineCount;
    private int totalLines;
    private int boundIndex;
    private int pageIndex;

    public TextPaginator() {
        // The area stays 24 by 22 pixels until setSize is called.
        setSize(24, 22);
    }

    public void clear() {
        text = null;
        pageStarts = null;
        lineBounds = null;
    }

    private void layout() {
        // Two pixels of margin on each side, and each line takes the font height plus 2; for
        // example, height 100 with a 16-pixel font gives 98 / 18 = 5 lines.
        maxLineWidth = width - 4;
        linesPerPage = (height - 2) / (font.getHeight() + 2);
        if (text != null) {
            setText(text);
        }
        return;
    }

    private void breakLine(int back) {
        lineCount++;
        lineWidth = 0;
        // Ends the current line at position - 2*back and starts the next at position + 1. With
        // back 1 from a "/n" whose '/' is at index 10, position is 11, so the line ends at 9 and
        // the next starts at 12, dropping both marker characters.
        lineBounds[++boundIndex] = position - (back << 1);
        lineBounds[++boundIndex] = position + 1;
        // A full page stores its starting line count here; a partly filled page is closed after
        // the scan.
        if (lineCount == linesPerPage) {
            pageCount++;
            totalLines += lineCount;
            pageStarts[++pageIndex] = totalLines;
            lineCount = 0;
        }

    }

    public void setText(String text) {
        this.text = text;
        textLength = text.length();
        // The worst case is one line and one page per character, which sets the size of both
        // arrays.
        pageStarts = new int[textLength + 2];
        lineBounds = new int[(textLength << 1) + 1];
        position = 0;
        wordLength = 0;
        charWidth = 0;
        lineWidth = 0;
        lineCount = 0;
        totalLines = 0;
        pageIndex = 0;
        boundIndex = 0;
        pageStarts[pageIndex] = 0;
        lineBounds[boundIndex] = 0;
        pageCount = 0;

        while (position < textLength) {
            String glyph;
            glyph = text.substring(position, position + 1);
            // Single-character strings are compared, so the range "A" to "z" also takes the
            // characters between 'Z' and 'a', such as '[' and '_'.
            if (glyph.compareTo("A") >= 0 && glyph.compareTo("z") <= 0) {
                wordLength = 1;
                while (position + wordLength < textLength &&
                        text.substring(position + wordLength, position + wordLength + 1).compareTo("A") >= 0 &&
                        text.substring(position + wordLength, position + wordLength + 1).compareTo("z") <= 0) {
                    wordLength++;
                }
                charWidth = font.substringWidth(text, position, wordLength);
                if (charWidth > maxLineWidth) {
                    // the word is wider than a line: break it character by character
                    for (int i = 0; i < wordLength; i++) {
                        String char1 = text.substring(position, position + 1);
                        charWidth = font.stringWidth(char1);
                        if (lineWidth + charWidth > maxLineWidth) {
                            // the overflowing character starts the next line, counted there
                            position--;
                            breakLine(0);
                            position++;
                            lineWidth = charWidth;
                        } else {
                            lineWidth += charWidth;
                        }
                        position++;
                    }

                } else if (lineWidth + charWidth > maxLineWidth) {
                    // A word that fits on a line but not in the rest of this one moves down whole:
                    // the line ends before the word and the next line starts with it. With the
                    // default limit of 20, a 10-pixel word after 15 pixels moves down.
                    position--;
                    breakLine(0);
                    position += wordLength + 1;
                    lineWidth = charWidth;
                } else {
                    position += wordLength;
                    lineWidth += charWidth;
                }
            } else if (glyph.equals("/")) {
                // "/n" starts a new line, "/p" starts a new page
                position++;
                if (position < textLength) {
                    String char2;
                    char2 = text.substring(position, position + 1);
                    if (char2.equals("n")) {
                        // A marker in the last two characters ends the scan without a break, and
                        // the closing block below then ends the final line before the '/'.
                        if (position == textLength - 1) {
                            position--;
                            break;
                        }
                        breakLine(1);
                    } else if (char2.equals("p")) {
                        if (position == textLength - 1) {
                            position--;
                            break;
                        }
                        // Like breakLine(1), but it also closes the page even when the page is not
                        // full.
                        lineCount++;
                        lineWidth = 0;
                        lineBounds[++boundIndex] = position - 2;
                        lineBounds[++boundIndex] = position + 1;
                        pageCount++;
                        totalLines += lineCount;
                        pageStarts[++pageIndex] = totalLines;
                        lineCount = 0;
                    } else {
                        // A '/' not followed by n or p is laid out as an ordinary character.
                        position--;
                        lineWidth += font.stringWidth("/");
                        if (lineWidth >= maxLineWidth) {
                            if (lineWidth > maxLineWidth) {
                                position--;
                            }
                            breakLine(0);
                        }
                    }
                    position++;
                }
            } else {
                lineWidth += font.stringWidth(glyph);
                // Reaching the limit exactly keeps the character on this line. Going past it steps
                // back so the line ends before the character, which is then measured again at the
                // start of the next line.
                if (lineWidth >= maxLineWidth) {
                    if (lineWidth > maxLineWidth) {
                        position--;
                    }
                    breakLine(0);
                }
                position++;
            }
        }
        // Leftover lines make up the last page; the +1 counts the unfinished line, whose end is
        // the character before position.
        if (lineCount != 0 || lineWidth != 0) {
            pageCount++;
            totalLines += lineCount + 1;
            lineBounds[++boundIndex] = position - 1;
            pageStarts[++pageIndex] = totalLines;
        }
        return;
    }

    public void setFont(Font font) {
        this.font = font;
        layout();
        return;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        layout();
        return;
    }

    public int getPageCount() {
        // Empty text still reports one page.
        return Math.max(1, pageCount);
    }

    public void drawPage(Graphics graphics, int x, int y, int color, int page) {
        graphics.setColor(color);
        graphics.setFont(font);
        // A page's lines are centered vertically by halving the height left after the lines are
        // drawn. Anchor 17 is HCENTER | TOP, so x + width / 2 centers each line horizontally.
        for (int line = 0; line < pageStarts[page + 1] - pageStarts[page]; line++) {
            // Shift binds more loosely than +, so line + pageStarts[page] << 1 is the pair index 2
            // * (line + first line of the page).
            graphics.drawString(text.substring(lineBounds[line + pageStarts[page] << 1], lineBounds[(line + pageStarts[page] << 1) + 1] + 1), x + (width >> 1), y + (height - (pageStarts[page + 1] - pageStarts[page]) * (font.getHeight() + 2) >> 1) + line * (font.getHeight() + 2), 17);
        }

    }

    public void drawText(Graphics graphics, int x, int y, int color) {
        graphics.setColor(color);
        graphics.setFont(font);
        // Lines run down from y without vertical centering; getTextHeight returns the total height
        // of these lines.
        for (int line = 0; line < totalLines; line++) {
            graphics.drawString(text.substring(lineBounds[line << 1], lineBounds[(line << 1) + 1] + 1), x + (width >> 1), y + line * (font.getHeight() + 2), 17);
        }

    }

    public int getTextHeight() {
        return totalLines * (font.getHeight() + 2);
    }
}
