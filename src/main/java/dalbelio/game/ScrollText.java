/*
 * Wraps one loaded string to a pixel width and draws it as a scrollable box of lines with a thin
 * scrollbar. The constructor looks the text up in BitmapFont.strings and wraps it, narrowing the
 * width by 4 when the result is taller than the box so the bar has room. scrollUp and scrollDown
 * move scrollOffset, which paint then uses as the first line to draw. Wrapping honours '^' as a
 * forced break and '_' as a preferred break point.
 */
package dalbelio.game;

import javax.microedition.lcdui.Graphics;

public final class ScrollText {

    protected String text;
    protected String[] lines;
    protected int stringIndex;
    private int scrollOffset = 0;
    private int visibleCount = 0;
    private int alignment;
    /**
     * Used only for textHeight; drawn lines always step 12 pixels.
     */
    int lineSpacing = 2;
    public int textHeight;

    public ScrollText(int stringIndex, int width, int height, int alignment) {
        init( stringIndex, width, alignment );
        // Text too tall for the box is wrapped again 4 pixels narrower to leave room for the
        // scrollbar.
        if (height < textHeight) {
            init( stringIndex, width - 4, alignment );
        }
        // One line per 12 pixels of height: 11 for the glyph cell and 1 between lines.
        visibleCount = height / 12;
    }

    private void init(int stringIndex, int width, int alignment) {
        this.stringIndex = stringIndex;
        this.alignment = alignment;
        text = (String)BitmapFont.strings.elementAt( stringIndex );
        layoutLines( width );
    }

    public final void scrollDown() {
        if (lines.length > visibleCount) {
            scrollOffset++;
            // Clamps so the last page stays full: 10 lines and 4 visible stop scrollOffset at 6.
            if (lines.length - visibleCount < scrollOffset) {
                scrollOffset = lines.length - visibleCount;
            }
        }
    }

    public final void scrollUp() {
        scrollOffset--;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    private void drawScrollbar(Graphics graphics, int top, int height) {
        // Only reached when there are more lines than the box shows, so the divisor is at least 1.
        int step = height / (lines.length - visibleCount) + 1;
        // With height 48, 20 lines and 4 visible, step is 48/16+1 = 4 and the thumb is 16 tall; at
        // offset 16 its y of top+64 is pulled back to top+32 so it ends at the bottom.
        int thumbLength = Math.max( step * visibleCount, 10 );
        int y = top + step * scrollOffset;
        if (y + thumbLength > top + height) {
            y = top + height - thumbLength;
        }
        graphics.setColor( 0xFFAED3 );
        // The bar sits at a fixed x of 121, 2 pixels wide.
        graphics.setClip( 121, y, 2, thumbLength );
        graphics.fillRect( 121, y, 2, thumbLength );
    }

    public final void paint(int x, int y, int width, int height, Graphics graphics) {
        // Text shorter than the box is centred vertically and gets no scrollbar; taller text with
        // more lines than fit gets one.
        if (textHeight < height) {
            y += (height - textHeight) / 2;
        } else if (lines.length > visibleCount) {
            drawScrollbar( graphics, y, height );
        }
        drawLines( x, y, width, graphics, scrollOffset, visibleCount );
        // A one-pixel rule is drawn along the bottom edge of the box.
        graphics.drawLine( x, y + height, x + width, y + height );
    }

    private int drawLines(int x, int y, int right, Graphics graphics, int first, int count) {
        // Returns the index after the last line drawn, so a caller can continue from there.
        int end = Math.min( lines.length, first + count );
        for (int index = first; index < end; index++) {
            String line = lines[index];
            int lineWidth = BitmapFont.measureText( line, 1 );
            int lineX = x;
            // Alignment 0 is right-aligned to right, 1 centres between x and right, anything else
            // is left-aligned at x.
            if (alignment == 0) {
                lineX = right - lineWidth;
            } else if (alignment == 1) {
                lineX = x + (right - x - lineWidth) / 2;
            }
            BitmapFont.drawText( graphics, lineX, y, line, 1 );
            y += 12;
        }

        return end;
    }

    /**
     * Public form of the same line drawing, letting callers draw any range of wrapped lines.
     */
    public final int drawLinesAligned(int x, int y, int right, Graphics graphics, int first, int count) {
        int end = Math.min( lines.length, first + count );
        for (int index = first; index < end; index++) {
            String line = lines[index];
            int lineWidth = BitmapFont.measureText( line, 1 );
            int lineX = x;
            if (alignment == 0) {
                lineX = right - lineWidth;
            } else if (alignment == 1) {
                lineX = x + (right - x - lineWidth) / 2;
            }
            BitmapFont.drawText( graphics, lineX, y, line, 1 );
            y += 12;
        }

        return end;
    }

    private void layoutLines(int width) {
        String[] wrapped = wrapText( text, width );
        // Lines are 11 pixels plus lineSpacing, with no gap after the last: 3 lines give 3*13-2 =
        // 37.
        textHeight = wrapped.length * (11 + lineSpacing) - lineSpacing;
        for (int i = 0; i < wrapped.length; i++) {
            BitmapFont.measureText( wrapped[i], 1 );
        }
        lines = wrapped;
    }

    // '^' forces a line break, '_' marks a place where a line may wrap
    private static String[] wrapText(String text, int maxWidth) {
        boolean explicitBreak = text.indexOf('^') != -1;
        int fullWidth = BitmapFont.measureText(text, 1);
        char[] chars = text.toCharArray();

        // Text that fits is split only at each '^', and the '^' itself is dropped.
        if (fullWidth <= maxWidth) {
            if (!explicitBreak) {
                return new String[]{text};
            }

            int lineStart = 0;
            ObjectList lineList = null;
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '^') {
                    if (lineList == null) {
                        lineList = new ObjectList();
                    }
                    lineList.add(new String(chars, lineStart, i - lineStart));
                    lineStart = i + 1;
                }
            }
            if (lineList == null) {
                return new String[]{text};
            }
            lineList.add(new String(chars, lineStart, chars.length - lineStart));

            String[] result = new String[lineList.size()];
            lineList.toArray(result);
            return result;
        }

        ObjectList lines = new ObjectList();
        if (!explicitBreak) {
            // Average glyph width in hundredths of a pixel: 50 characters 300 pixels wide give
            // 600.
            int pixelsPerChar = (fullWidth * 100) / chars.length;
            int lineStart = 0;

            while (true) {
                // Cuts by character count from the average, not by measuring each line: maxWidth
                // 120 at 600 gives 20 characters.
                int wrapStep = (maxWidth * 100) / pixelsPerChar;
                int wrapIndex = lineStart + wrapStep;
                if (wrapIndex >= chars.length) {
                    lines.add(new String(chars, lineStart, chars.length - lineStart));
                    break;
                }

                int scanIndex = wrapIndex;
                char breakChar;
                // Scans back from the cut for a '_' no earlier than the line start; with none, the
                // line is cut hard at wrapIndex.
                while (true) {
                    breakChar = chars[scanIndex];
                    if (breakChar == '_') {
                        break;
                    }
                    scanIndex--;
                    if (scanIndex < lineStart) {
                        scanIndex = wrapIndex;
                        break;
                    }
                }

                lines.add(new String(chars, lineStart, scanIndex - lineStart));
                // A '_' break point is dropped from the output, while a hard cut starts the next
                // line on the cut character.
                if (chars[scanIndex] == '_') {
                    lineStart = scanIndex + 1;
                } else {
                    lineStart = scanIndex;
                }
            }
        } else {
            int lineStart = 0;
            for (int i = 0; i < chars.length; i++) {
                // Segments end at each '^' or at the last character, which is kept in the final
                // segment.
                if (chars[i] == '^' || i == chars.length - 1) {
                    String segment = (i == chars.length - 1)
                            ? new String(chars, lineStart, i + 1 - lineStart)
                            : new String(chars, lineStart, i - lineStart);
                    int segmentWidth = BitmapFont.measureText(segment, 1);

                    // Only segments wider than maxWidth are wrapped, each using its own average
                    // glyph width.
                    if (segmentWidth > maxWidth) {
                        char[] segChars = segment.toCharArray();
                        int pixelsPerChar = (segmentWidth * 100) / segChars.length;
                        int lineStartSeg = 0;

                        while (true) {
                            int wrapStep = (maxWidth * 100) / pixelsPerChar;
                            int wrapIndex = lineStartSeg + wrapStep;
                            if (wrapIndex >= segChars.length) {
                                lines.add(new String(segChars, lineStartSeg, segChars.length - lineStartSeg));
                                break;
                            }

                            int scanIndex = wrapIndex;
                            char breakChar;
                            while (true) {
                                breakChar = segChars[scanIndex];
                                if (breakChar == '_') {
                                    break;
                                }
                                scanIndex--;
                                if (scanIndex < lineStartSeg) {
                                    scanIndex = wrapIndex;
                                    break;
                                }
                            }

                            lines.add(new String(segChars, lineStartSeg, scanIndex - lineStartSeg));
                            if (segChars[scanIndex] == '_') {
                                lineStartSeg = scanIndex + 1;
                            } else {
                                lineStartSeg = scanIndex;
                            }
                        }
                    } else {
                        lines.add(segment);
                    }
                    lineStart = i + 1;
                }
            }
        }

        String[] result = new String[lines.size()];
        lines.toArray(result);
        return result;
    }

}
