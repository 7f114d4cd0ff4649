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
    public static Vector strings;
    public static Vector charMap = new Vector();
    public static int[][] lineFlags = new int[0][];
    public static Image glyphImage;
    public static final int[] glyphWidths = {6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 3, 4, 6, 3, 5, 3, 6, 6, 6, 6, 8,
        6, 7, 6, 6, 6, 6, 6, 7, 6, 6, 6, 6, 6, 7,
        6, 7, 7, 7, 6, 7, 8, 7, 8, 6, 6, 8, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 6, 7, 6,
        6, 6, 7, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 9,
        7, 8, 0, 0, 3};
    private static Random random;

    public static void loadStrings(String string) {
        strings = null;
        InputStream inputStream = null;
        DataInputStream inputDataStream = null;
        try {
            inputStream = string.getClass().getResourceAsStream( string + ".str" );
            inputDataStream = new DataInputStream( inputStream );
            // The font map is appended to charMap on every call, so a second load leaves
            // duplicates after the first; indexOf still finds the first copy.
            inputStream = "/font.str".getClass().getResourceAsStream( "/font.str" );
            DataInputStream inputDataStream2 = new DataInputStream( inputStream );
            int readed;
            while ((readed = inputDataStream2.read()) != -1) {
                charMap.addElement( new Integer( readed ) );
            }
            strings = new Vector();
            int i = 0;
            String string1 = "";
            while ((readed = inputDataStream.read()) != -1) {
                if (readed == 10) {
                    strings.addElement( string1 );
                    string1 = "";
                    i++;
                } else
                    if (readed != 13) {
                    string1 = string1 + (char)readed;
                }
            }
            // A last line with no newline after it is kept too.
            if (string1.length() > 0) {
                strings.addElement( string1 );
                i++;
            }
            // One single-element zeroed flag row per loaded line.
            lineFlags = new int[i][];
            for( int j = 0 ; j < i ; ++j ) {
                lineFlags[j] = new int[1];
                for( int k = 0 ; k < 1 ; ++k ) {
                    lineFlags[j][k] = 0;
                }
            }
            inputDataStream.close();
            inputDataStream2.close();
        } catch (Exception exception) {
            showAlert( "" + exception );
        }
    }

    // glyph 78 starts a new line, 79 ends the text, 80 only advances the pen
    public static void drawText(Graphics graphics, int i, int j, String string, int k) {
        int l = i;
        for (int i3 = 0; i3 < string.length(); i3++) {
            // The glyph index is the position of the char code in the font map, so font.str must
            // list codes in glyph-sheet order; a char missing from the map gives -1 and fails on
            // glyphWidths.
            int i1 = charMap.indexOf( new Integer( string.charAt( i3 ) ) );
            if (i1 == 78) {
                // A new line moves down by the 11-pixel cell height plus the spacing and returns
                // to the starting x.
                j = j + 11 + k;
                i = l;
            } else if (i1 != 80) {
                if (i1 == 79) {
                    return;
                }
                drawGlyph( graphics, i, j, i1 );
                i += glyphWidths[i1] + k;
            } else {
                i += glyphWidths[i1] + k;
            }
        }
    }

    /**
     * Same as drawText, with the text taken from the loaded strings by index l.
     */
    public static void drawStringAt(Graphics graphics, int i, int j, int l, int i1) {
        int k = i;
        String string = (String)strings.elementAt( l );
        for (int j1 = 0; j1 < string.length(); j1++) {
            int k1 = charMap.indexOf( new Integer( string.charAt( j1 ) ) );
            if (k1 == 78) {
                j = j + 11 + i1;
                i = k;
            } else if (k1 != 80) {
                if (k1 == 79) {
                    return;
                }
                drawGlyph( graphics, i, j, k1 );
                i += glyphWidths[k1] + i1;
            } else {
                i += glyphWidths[k1] + i1;
            }
        }
    }

    public static void drawNumber(Graphics graphics, int i, int j, int k, int l) {
        int i1 = 1;
        int j1 = 0;
        int k1 = k;
        // Digits are drawn from most significant down; glyph index equals the digit, since j1 is
        // always 0. For k = 305, i1 starts at 100 and gives glyphs 3, 0, 5. Negative k gives wrong
        // digits, since the '-' is counted in the length.
        int l1 = String.valueOf( k ).length();
        for (int i2 = 0; i2 < l1 - 1; i2++) {
            i1 *= 10;
        }
        for (int j2 = 0; j2 < l1; j2++) {
            int k2 = k1 / i1 + j1;
            k1 %= i1;
            i1 /= 10;
            drawGlyph( graphics, i, j, k2 );
            i += glyphWidths[k2] + l;
        }

    }

    // glyph sheet is 8 glyphs per row, each cell 8x11
    private static void drawGlyph(Graphics graphics, int i, int j, int k) {
        // For k = 19: column 3, row 2, so the sheet is shifted left by 24 and up by 22 and the
        // clip shows only that cell.
        int l = k & 7;
        int i1 = (k & 0xf8) >> 3;
        graphics.setClip( i, j, 8, 11 );
        graphics.drawImage( glyphImage, i - l * 8, j - i1 * 11, 0 );
    }

    public static int measureLine(int i, int j) {
        int k = 0;
        String s = (String)strings.elementAt( i );
        for (int l = 0; l < s.length(); l++) {
            int i1;
            // The 255 check only matches a map of at least 256 entries; chars missing from the map
            // give -1 and fail on glyphWidths.
            if ((i1 = charMap.indexOf( new Integer( s.charAt( l ) ) )) == 255) {
                i1 = 80;
            }
            // Indices beyond the width table add nothing to the width.
            if (glyphWidths.length > i1) {
                k += glyphWidths[i1] + j;
            }
        }

        return k;
    }

    public static int measureText(String string, int i) {
        int j = 0;
        for (int k = 0; k < string.length(); k++) {
            int l;
            if ((l = charMap.indexOf( new Integer( string.charAt( k ) ) )) == 255) {
                l = 80;
            }
            if (glyphWidths.length > l) {
                j += glyphWidths[l] + i;
            }
        }

        return j;
    }

    public static Image loadImage(String string) {
        try {
            return Image.createImage( string );
        } catch (Exception exception) {
        }
        return null;
    }

    public static final void showAlert(String string) {
        Alert alert = new Alert( "ex" );
        alert.setString( string );
        alert.setType( AlertType.CONFIRMATION );
        alert.setTimeout( Alert.FOREVER );
        Display.getDisplay( Midlet.instance ).setCurrent( alert );
    }

    public static int randomInt(int i) {
        if (random == null) {
            random = new Random();
        }
        // Result is in 0..i-1; i of 0 throws ArithmeticException.
        return Math.abs( random.nextInt() % i );
    }

}
