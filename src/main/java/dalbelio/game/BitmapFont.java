/*
 * Loads a text table and a character map from resources, then draws text and numbers by clipping
 * single cells out of one glyph sheet image, and measures text width in pixels. A character's
 * glyph is its position in charMap, so loadStrings must run before any draw or measure call, and
 * glyphImage must hold the sheet before drawing. Text is handled as single bytes with no encoding
 * step. Image loading, an error alert and a bounded random number are also kept here as shared
 * static helpers.
 */
package dalbelio.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * One entry per line of the loaded text resource, indexed by stringId; null until loadStrings
     * gets past reading the font map.
     */
    public static Vector strings;
    /**
     * Holds the font map bytes in file order; loadStrings appends without clearing, and lookups
     * use indexOf, so the first match wins.
     */
    public static Vector charMap = new Vector();
    public static int[][] lineFlags = new int[0][];
    public static Image glyphImage;
    /**
     * Pen advance in pixels per glyph index; 82 entries (0 to 81), with the end-of-text and
     * plain-advance glyphs 79 and 80 both 0 wide.
     */
    public static final int[] glyphWidths = {6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 3, 4, 6, 3, 5, 3, 6, 6, 6, 6, 8,
        6, 7, 6, 6, 6, 6, 6, 7, 6, 6, 6, 6, 6, 7,
        6, 7, 7, 7, 6, 7, 8, 7, 8, 6, 6, 8, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 6, 7, 6,
        6, 6, 7, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 9,
        7, 8, 0, 0, 3};
    private static Random random;

    public static void loadStrings(String name) {
        strings = null;
        InputStream inputStream = null;
        DataInputStream inputDataStream = null;
        try {
            // Each byte becomes one char, so the resource is read as single-byte text.
            inputStream = name.getClass().getResourceAsStream( name + ".str" );
            inputDataStream = new DataInputStream( inputStream );
            inputStream = "/font.str".getClass().getResourceAsStream( "/font.str" );
            DataInputStream fontStream = new DataInputStream( inputStream );
            int nextByte;
            while ((nextByte = fontStream.read()) != -1) {
                charMap.addElement( new Integer( nextByte ) );
            }
            strings = new Vector();
            int lineCount = 0;
            String line = "";
            while ((nextByte = inputDataStream.read()) != -1) {
                // Byte 10 ends a line and byte 13 is dropped, so LF and CRLF files give the same
                // lines.
                if (nextByte == 10) {
                    strings.addElement( line );
                    line = "";
                    lineCount++;
                } else
                    if (nextByte != 13) {
                    line = line + (char)nextByte;
                }
            }
            // A last line with no newline after it is kept too.
            if (line.length() > 0) {
                strings.addElement( line );
                lineCount++;
            }
            // Keeps one zeroed slot per loaded line, so its length matches strings.
            lineFlags = new int[lineCount][];
            for( int j = 0 ; j < lineCount ; ++j ) {
                lineFlags[j] = new int[1];
                for( int k = 0 ; k < 1 ; ++k ) {
                    lineFlags[j][k] = 0;
                }
            }
            inputDataStream.close();
            fontStream.close();
        } catch (Exception exception) {
            // Any read failure is shown as an alert with the exception text; if it happens before
            // the font map is fully read, strings stays null.
            showAlert( "" + exception );
        }
    }

    // glyph 78 starts a new line, 79 ends the text, 80 only advances the pen
    public static void drawText(Graphics graphics, int x, int y, String text, int spacing) {
        int startX = x;
        for (int index = 0; index < text.length(); index++) {
            // The glyph index is the character's position in charMap.
            int glyph = charMap.indexOf( new Integer( text.charAt( index ) ) );
            if (glyph == 78) {
                y = y + 11 + spacing;
                x = startX;
            } else if (glyph != 80) {
                if (glyph == 79) {
                    return;
                }
                drawGlyph( graphics, x, y, glyph );
                // A drawn glyph moves the pen by its width plus spacing; a newline steps down 11
                // pixels plus spacing.
                x += glyphWidths[glyph] + spacing;
            } else {
                x += glyphWidths[glyph] + spacing;
            }
        }
    }

    /**
     * Same as drawText, with the text taken from the loaded strings by stringId.
     */
    public static void drawStringAt(Graphics graphics, int x, int y, int stringId, int spacing) {
        int startX = x;
        String text = (String)strings.elementAt( stringId );
        for (int index = 0; index < text.length(); index++) {
            int glyph = charMap.indexOf( new Integer( text.charAt( index ) ) );
            if (glyph == 78) {
                y = y + 11 + spacing;
                x = startX;
            } else if (glyph != 80) {
                if (glyph == 79) {
                    return;
                }
                drawGlyph( graphics, x, y, glyph );
                x += glyphWidths[glyph] + spacing;
            } else {
                x += glyphWidths[glyph] + spacing;
            }
        }
    }

    /**
     * Draws value as decimal digits left to right using glyphs 0 to 9 as the digits.
     */
    public static void drawNumber(Graphics graphics, int x, int y, int value, int spacing) {
        int divisor = 1;
        int rest = value;
        // Digits are drawn from most significant down; the glyph index is the digit. For
        // value = 305, divisor starts at 100 and gives glyphs 3, 0, 5. A negative value gives
        // wrong digits, since the '-' is counted in the length.
        int digitCount = String.valueOf( value ).length();
        for (int i = 0; i < digitCount - 1; i++) {
            divisor *= 10;
        }
        for (int i = 0; i < digitCount; i++) {
            int digit = rest / divisor;
            rest %= divisor;
            divisor /= 10;
            drawGlyph( graphics, x, y, digit );
            x += glyphWidths[digit] + spacing;
        }

    }

    // glyph sheet is 8 glyphs per row, each cell 8x11
    private static void drawGlyph(Graphics graphics, int x, int y, int glyph) {
        // For glyph 19: column 3, row 2, so the sheet is shifted left by 24 and up by 22 and the
        // clip shows only that cell.
        int column = glyph & 7;
        int row = (glyph & 0xf8) >> 3;
        // The clip is left set to this cell on return, so later drawing on the same Graphics stays
        // clipped until it is reset.
        graphics.setClip( x, y, 8, 11 );
        graphics.drawImage( glyphImage, x - column * 8, y - row * 11, 0 );
    }

    /**
     * Width in pixels of loaded string stringId, summed the same way as measureText.
     */
    public static int measureLine(int stringId, int spacing) {
        int width = 0;
        String text = (String)strings.elementAt( stringId );
        for (int index = 0; index < text.length(); index++) {
            int glyph;
            // An index of 255 is measured as glyph 80.
            if ((glyph = charMap.indexOf( new Integer( text.charAt( index ) ) )) == 255) {
                glyph = 80;
            }
            // Control glyphs such as 78 count their table width; indexes of 82 and up add nothing.
            if (glyphWidths.length > glyph) {
                width += glyphWidths[glyph] + spacing;
            }
        }

        return width;
    }

    /**
     * Sums width plus spacing per character; glyphs 10 and 11 with spacing 1 give 3+1+4+1 = 9.
     */
    public static int measureText(String text, int spacing) {
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            int glyph;
            if ((glyph = charMap.indexOf( new Integer( text.charAt( index ) ) )) == 255) {
                glyph = 80;
            }
            if (glyphWidths.length > glyph) {
                width += glyphWidths[glyph] + spacing;
            }
        }

        return width;
    }

    public static Image loadImage(String path) {
        try {
            // Any failure to create the image returns null rather than throwing.
            return Image.createImage( path );
        } catch (Exception exception) {
        }
        return null;
    }

    public static final void showAlert(String message) {
        Alert alert = new Alert( "ex" );
        alert.setString( message );
        alert.setType( AlertType.CONFIRMATION );
        alert.setTimeout( Alert.FOREVER );
        // The alert replaces whatever is on the MIDlet's display and stays until the user
        // dismisses it.
        Display.getDisplay( Midlet.instance ).setCurrent( alert );
    }

    public static int randomInt(int bound) {
        if (random == null) {
            random = new Random();
        }
        // Result is in 0..bound-1; a bound of 0 throws ArithmeticException.
        return Math.abs( random.nextInt() % bound );
    }

}
