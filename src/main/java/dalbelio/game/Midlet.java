package dalbelio.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    GameCanvas canvas;
    static Midlet instance;
    public int frameDelay = 3;

    public Midlet() {
        instance = this;
        canvas = new GameCanvas();
    }

    protected void startApp() {
        // The display is taken before the frame thread starts: two threads that both ask for the
        // MIDlet's first Display each get one, and the canvas can be shown on the one dropped.
        Display.getDisplay( this ).setCurrent( canvas );
        // A new thread is started on every startApp, including a resume after pauseApp.
        new Thread( canvas ).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.saveGame();
    }

    /**
     * Saves through destroyApp before notifyDestroyed, then clears the static instance, so later
     * calls that use Midlet.instance fail.
     */
    public static void quit() {
        Midlet.instance.destroyApp( true );
        Midlet.instance.notifyDestroyed();
        Midlet.instance = null;
    }

    public final String readConfig() {
        String result = "";
        InputStream inputStream = null;

        try {
            // A missing resource leaves frameDelay at its default and returns an empty string.
            if ((inputStream = getClass().getResourceAsStream( "/cfg" )) != null) {
                DataInputStream inputDataStream = new DataInputStream( inputStream );
                int nextByte;
                int i = 0;
                // Bytes are read one at a time, so each byte becomes one char; a line is only
                // processed when a byte 10 ends it, so text after the last newline stays in result
                // and is returned.
                while (( nextByte = inputDataStream.read() ) != -1) {
                    if( nextByte == 10 ) {
                        // Drops the last char of the line, which assumes a CR before the LF; an
                        // empty line here throws, and the outer catch then ends reading.
                        result = result.substring( 0 , result.length()-1 );
                        // Only the third line (index 2) is used; a non-numeric value falls back to
                        // frameDelay 3.
                        switch( i ) {
                            case 2:
                                try {
                                    this.frameDelay = Integer.parseInt( result );
                                } catch (Exception exception) {
                                    this.frameDelay = 3;
                                }
                                break;
                        }
                        result = "";
                        i++;
                    } else
                        // single-byte Cyrillic range is shifted into the Unicode Cyrillic block
                        if( nextByte >= 'À' && nextByte <= 'ÿ' )
                            result = result +(char)(nextByte + 0x350);
                    else
                        result = result + (char)nextByte;
                }
                inputDataStream.close();
            }
        } catch (Exception exception) {
            // A read that fails part way must still close the stream.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception closeError) {
                }
            }
        }

        return result;
    }
}
