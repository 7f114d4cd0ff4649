package dalbelio.game;

import javax.microedition.lcdui.Graphics;

public final class ScrollText {

    protected String text;
    protected String[] lines;
    protected int stringIndex;
    private int scrollOffset = 0;
    private int visibleCount = 0;
    private int alignment;
    int lineSpacing = 2;
    public int textHeight;

    public ScrollText(int i, int j, int k, int l) {
        init( i, j, l );
        // If the laid-out text is taller than the box, it is laid out again 4 pixels narrower to
        // leave room for the scrollbar.
        if (k < textHeight) {
            init( i, j - 2 - 2, l );
        }
        // Rows are 12 pixels apart, so a 50-pixel box shows 4 lines.
        visibleCount = k / 12;
    }

    private void init(int i, int j, int k) {
        stringIndex = i;
        alignment = k;
        text = (String)BitmapFont.strings.elementAt( stringIndex );
        layoutLines( j );
    }

    public final void scrollDown() {
        if (lines.length > visibleCount) {
            scrollOffset++;
            // Keeps the last page full: with 10 lines and 4 visible, the offset stops at 6.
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

    private void drawScrollbar(Graphics graphics, int i, int j) {
        // Only reached when there are more lines than the box shows, so the divisor is at least 1.
        int k = j / (lines.length - visibleCount) + 1;
        int i1 = k;
        // Thumb length is the per-line step times the visible lines, at least 10 pixels, and is
        // kept inside the track.
        k = Math.max( k * visibleCount, 10 );
        int y = i + i1 * scrollOffset;
        if (y + k > i + j) {
            y = i + j - k;
        }
        graphics.setColor( 0xFFAED3 );
        graphics.setClip( 186 - 65, y, 2, k );
        graphics.fillRect( 186 - 65, y, 2, k );
    }

    public final void paint(int i, int j, int k, int l, Graphics graphics) {
        if (textHeight < l) {
            // Text shorter than the box is centred vertically and gets no scrollbar.
            j += (l - textHeight) / 2;
        } else if (lines.length > visibleCount) {
            drawScrollbar( graphics, j, l );
        }
        drawLines( i, j, k, graphics, scrollOffset, visibleCount );
        graphics.drawLine( i, j + l, i + k, j + l );
    }

    private int drawLines(int i, int j, int k, Graphics graphics, int l, int i1) {
        int end = Math.min( lines.length, l + i1 );
        for (int j1 = l; j1 < end; j1++) {
            String s = lines[j1];
            i1 = BitmapFont.measureText( s, 1 );
            int l1 = i;
            // Alignment 0 is right-aligned to k, 1 centres between i and k, anything else is
            // left-aligned at i.
            if (alignment == 0) {
                l1 = k - i1;
            } else if (alignment == 1) {
                l1 = i + (k - i - i1) / 2;
            }
            BitmapFont.drawText( graphics, l1, j, s, 1 );
            j += 12;
        }

        return end;
    }

    public final int drawLinesAligned(int i, int j, int k, Graphics graphics, int l, int i1) {
        int end = Math.min( lines.length, l + i1 );
        for (int j1 = l; j1 < end; j1++) {
            String s = lines[j1];
            int l1 = BitmapFont.measureText( s, 1 );
            int i2 = i;
            if (alignment == 0) {
                i2 = k - l1;
            } else if (alignment == 1) {
                i2 = i + (k - i - l1) / 2;
            }
            BitmapFont.drawText( graphics, i2, j, s, 1 );
            j += 12;
        }

        return end;
    }

    private void layoutLines(int i) {
        String[] as = wrapText( text, i );
        // Each line takes 11 pixels plus spacing, minus the trailing gap: 3 lines give 3*13-2 =
        // 37.
        textHeight = as.length * (11 + lineSpacing) - lineSpacing;
        for (int j = 0; j < as.length; j++) {
            BitmapFont.measureText( as[j], 1 );
        }
        lines = as;
    }

    // '^' forces a line break, '_' marks a place where a line may wrap
    private static String[] wrapText(String text, int maxWidth) {
        boolean explicitBreak = text.indexOf('^') != -1;
        int fullWidth = BitmapFont.measureText(text, 1);
        char[] chars = text.toCharArray();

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
            // Average width per char, times 100: 120 pixels over 40 chars gives 300, so a 90-pixel
            // line steps 30 chars.
            int charsPerPixel = (fullWidth * 100) / chars.length;
            int lineStart = 0;

            while (true) {
                int wrapStep = (maxWidth * 100) / charsPerPixel;
                int wrapIndex = lineStart + wrapStep;
                if (wrapIndex >= chars.length) {
                    lines.add(new String(chars, lineStart, chars.length - lineStart));
                    break;
                }

                int scanIndex = wrapIndex;
                char breakChar;
                while (true) {
                    // Scans back for '_' from the estimated break; with none, the line is cut at
                    // the estimate and no char is skipped.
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
                // A '_' at the break is consumed; otherwise the next line starts at the cut char.
                if (chars[scanIndex] == '_') {
                    lineStart = scanIndex + 1;
                } else {
                    lineStart = scanIndex;
                }
            }
        } else {
            int lineStart = 0;
            for (int i = 0; i < chars.length; i++) {
                // Each '^' ends a segment, and the last char closes the final one; only too-wide
                // segments are wrapped again.
                if (chars[i] == '^' || i == chars.length - 1) {
                    String segment = (i == chars.length - 1)
                            ? new String(chars, lineStart, i + 1 - lineStart)
                            : new String(chars, lineStart, i - lineStart);
                    int segmentWidth = BitmapFont.measureText(segment, 1);

                    if (segmentWidth > maxWidth) {
                        char[] segChars = segment.toCharArray();
                        int charsPerPixel = (segmentWidth * 100) / segChars.length;
                        int lineStartSeg = 0;

                        while (true) {
                            int wrapStep = (maxWidth * 100) / charsPerPixel;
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
