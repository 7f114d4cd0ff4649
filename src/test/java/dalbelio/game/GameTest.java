/*
 * Drives the MIDlet in a headless MicroEmulator by feeding it key presses, then reads and writes
 * the canvas's private fields by reflection to check the results. start() launches the MIDlet and
 * waits for the main menu (state 9), and the @After quit() stops it again, so each test begins
 * from a freshly started game. Every key press is handled on the game's own thread, so tests
 * follow each press with await(), which polls a field until it reaches the expected value or
 * twenty seconds pass. Saves go to a record store under a temporary user.home that all tests in
 * the class share.
 */
package dalbelio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game in MicroEmulator, headless, through its keys. MicroEmulator loads the game's
 * classes with its own class loader, so the game is reached by reflection and not by casting.
 */
public class GameTest {
    /**
     * UP, DOWN and FIRE are the MIDP key codes of the number keys 2, 8 and 5.
     */
    static final int UP = 50, DOWN = 56, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    MIDlet midlet;
    /**
     * Typed as Object because its class comes from the emulator's class loader, so a cast to the
     * game's class would fail.
     */
    Object canvas;

    @BeforeClass
    public static void keepSavesApart() throws Exception {
        // "--rms file" keeps the record store under user.home; the player's own saves stay apart.
        File home = Files.createTempDirectory("game-test").toFile();
        // Set once for the class, so every test that uses "--rms file" reads and writes the same
        // temporary directory.
        System.setProperty("user.home", home.getPath());
    }

    /** Starts the MIDlet as the phone does and waits for the main menu. */
    void start(String... rms) throws Exception {
        // The record-store options go first, then the application class path and the MIDlet class,
        // giving rms.length + 3 arguments.
        String[] args = new String[rms.length + 3];
        System.arraycopy(rms, 0, args, 0, rms.length);
        args[rms.length] = "--appclasspath";
        args[rms.length + 1] = new File("target/classes").getAbsolutePath();
        args[rms.length + 2] = "dalbelio.game.Midlet";
        // MIDletBridge can still hold the previous test's MIDlet, so the wait below lasts until a
        // different, non-null MIDlet appears.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        long deadline = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
            assertTrue("the MIDlet did not start", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        // The canvas can only be read once the MIDlet is current; every field helper reads from
        // it.
        canvas = field(midlet, "canvas");
        await("state", 9);
    }

    /** Quits as the game does, on its event thread between two frames, and waits for it. */
    @After
    public void quit() throws Exception {
        // Skips the quit when start failed or the game has already exited, for example after the
        // exit tests.
        if (canvas != null && running()) {
            final Method quit = midlet.getClass().getMethod("quit");
            // callSerially runs the call between two frames on the display's thread, so it never
            // interrupts the game loop.
            Display.getDisplay(midlet).callSerially(() -> {
                try {
                    // quit is static, so it is invoked with a null target.
                    quit.invoke(null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            awaitExit();
        }
    }

    boolean running() throws Exception {
        // running() reads the static instance field, which the exit tests and awaitExit treat as
        // null once the game has gone.
        Field instance = midlet.getClass().getDeclaredField("instance");
        instance.setAccessible(true);
        return instance.get(null) != null;
    }

    /**
     * Only fields declared on the target's own class are found, not inherited ones.
     */
    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Fails with a ClassCastException if the field is not an int.
     */
    int get(String name) throws Exception {
        return (Integer) field(canvas, name);
    }

    void set(String name, int value) throws Exception {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(canvas, value);
    }

    /** Waits, with a deadline, until an int field of the canvas holds the value. */
    void await(String name, int value) throws Exception {
        await(canvas, name, value);
    }

    /**
     * Polls every 10 ms; the failure message shows the value the field is stuck at.
     */
    static void await(Object target, String name, int value) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while ((Integer) field(target, name) != value) {
            assertTrue(name + " stays " + field(target, name) + ", not " + value,
                    System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key as the phone does; the game takes it on its event thread. */
    void press(int key) {
        // Both events go straight to the emulator's display and return before the game handles
        // them, so callers must wait on a field.
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
    }

    /**
     * For example, press(DOWN, "cursor", 1) returns only once the cursor is on entry 1.
     */
    void press(int key, String name, int value) throws Exception {
        press(key);
        await(name, value);
    }

    /** Moves the cursor down, wrapping, to the entry. */
    void moveTo(int entry) throws Exception {
        // Category 5, the system menu, has 4 entries and the others have 5; from cursor 3 in the
        // system menu, DOWN is expected to wrap to (3 + 1) % 4 = 0.
        int entries = get("category") == 5 ? 4 : 5;
        while (get("cursor") != entry) {
            press(DOWN, "cursor", (get("cursor") + 1) % entries);
        }
    }

    /** From the main menu, opens the system menu through its last entry. */
    void openSystemMenu() throws Exception {
        moveTo(4);
        press(FIRE, "state", 3);
    }

    /** From the main menu, chooses item n of category c (1 to 4) and waits for the outcome. */
    void choose(int c, int n) throws Exception {
        choose(c, n, 14);
    }

    /**
     * For example, choose(2, 0) moves to entry 1, waits for state 11, moves to entry 0 and waits
     * for state 14.
     */
    void choose(int c, int n, int screen) throws Exception {
        moveTo(c - 1);
        press(FIRE, "state", 9 + c);
        moveTo(n);
        press(FIRE, "state", screen);
    }

    /**
     * Reads which string the canvas's scroll text is showing.
     */
    int shownText() throws Exception {
        return (Integer) field(field(canvas, "scrollText"), "stringIndex");
    }

    Class<?> game(String name) throws Exception {
        // Loads through the canvas's class loader so that static fields are those of the running
        // game, not those of a second copy of the class.
        return canvas.getClass().getClassLoader().loadClass("dalbelio.game." + name);
    }

    @SuppressWarnings("unchecked")
    Vector<Object> strings() throws Exception {
        // Tests replace entries of this shared vector to control what the game displays.
        return (Vector<Object>) game("BitmapFont").getField("strings").get(null);
    }

    /** Paints the displayable as the phone does, into a screen-sized image. */
    static void paint(Object displayable, Object... args) throws Exception {
        // Each extra argument becomes an int parameter, and a Graphics is always last; paint(text,
        // 11, 102, 114, 50) therefore calls paint(int, int, int, int, Graphics).
        Class<?>[] types = new Class<?>[args.length + 1];
        Object[] values = new Object[args.length + 1];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        types[args.length] = Graphics.class;
        // Paints onto an off-screen 132 by 176 image.
        values[args.length] = Image.createImage(132, 176).getGraphics();
        Method paint = displayable.getClass().getDeclaredMethod("paint", types);
        paint.setAccessible(true);
        paint.invoke(displayable, values);
    }

    /**
     * Writes four ints in save order (day, last day, progress, coins) and then the values 0 to
     * balances - 1 as the balances.
     */
    byte[] record(int day, int lastDay, int progress, int coins, int balances) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(day);
        out.writeInt(lastDay);
        out.writeInt(progress);
        out.writeInt(coins);
        for (int i = 0; i < balances; i++) {
            out.writeInt(i);
        }
        return bytes.toByteArray();
    }

    void writeSave(byte[] bytes) throws Exception {
        // RecordStore.setRecord only replaces a record that already exists, so record 1 must
        // already be in the store.
        RecordStore store = RecordStore.openRecordStore("tam", true);
        store.setRecord(1, bytes, 0, bytes.length);
        store.closeRecordStore();
    }

    void awaitExit() throws Exception {
        // Waits up to twenty seconds for the game to clear its instance.
        long deadline = System.currentTimeMillis() + 20000;
        while (running()) {
            assertTrue("the game did not exit", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void startLoadsIntoTheMainMenuWithANewGame() throws Exception {
        start();
        // The canvas must be the displayable the emulator is showing.
        assertSame(canvas, MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent());
        assertEquals(40, get("frameDelay"));
        assertEquals(0, get("day"));
        assertEquals(500, get("coins"));
        assertEquals(0, get("progress"));
        assertEquals(0, get("category"));
    }

    @Test
    public void menusMoveWrapOpenAndComeBack() throws Exception {
        start();
        // UP from entry 0 wraps to the last of the main menu's five entries.
        press(UP, "cursor", 4);
        press(DOWN, "cursor", 0);
        press(DOWN, "cursor", 1);
        press(FIRE, "state", 11);
        assertEquals(2, get("category"));
        // The right soft key goes back from a category menu to the main menu.
        press(RIGHT_SOFT, "state", 9);
        press(DOWN, "cursor", 2);
        press(FIRE, "state", 12);
        press(RIGHT_SOFT, "state", 9);
        openSystemMenu();
        assertEquals(5, get("category"));
        assertEquals(0, get("cursor"));
        // UP from entry 0 of the system menu wraps to its fourth and last entry.
        press(UP, "cursor", 3);
        press(RIGHT_SOFT, "state", 9);
    }

    @Test
    public void freeItemShowsItsOutcomeAndAddsItsProgress() throws Exception {
        start();
        // item 5 starts at balance -15: the worst row, -15, and progress stays at 0
        choose(2, 0);
        // Compares the index of the shown string, not its text.
        assertEquals(90, shownText());
        press(FIRE, "state", 9);
        assertEquals(0, get("progress"));
        assertEquals(500, get("coins"));
        // item 0 is now at balance 18: the best row, +15
        choose(1, 0);
        assertEquals(65, shownText());
        press(FIRE, "state", 9);
        assertEquals(15, get("progress"));
        // an outcome six lines tall scrolls one line down to its last line, and paints
        ((int[]) field(canvas, "balances"))[0] = 30;
        strings().setElementAt("a^a^a^a^a^a", ((int[][]) field(canvas, "itemTable"))[5][2]);
        choose(1, 0);
        paint(canvas);
        // The first DOWN scrolls to index 1; the second is at the last line, so the UP below leads
        // to 0 only if the index stayed at 1.
        press(DOWN, "scrollIndex", 1);
        press(DOWN);
        press(UP, "scrollIndex", 0);
        paint(canvas);
    }

    @Test
    public void pricedItemCostsCoinsAndTooFewCoinsBuyNothing() throws Exception {
        start();
        // This item costs 25: 500 becomes 475.
        choose(3, 1);
        assertEquals(475, get("coins"));
        press(FIRE, "state", 9);
        choose(4, 0);
        press(FIRE, "state", 9);
        choose(4, 0);
        press(FIRE, "state", 9);
        // Each of the two purchases of item 0 in category 4 cost 200: 475 - 400 = 75.
        assertEquals(75, get("coins"));
        int progress = get("progress");
        // With 75 coins the third purchase is refused, and state 17 is expected instead of the
        // outcome screen.
        choose(4, 0, 17);
        assertEquals(56, shownText());
        assertEquals(75, get("coins"));
        // The left soft key leaves the refusal without buying anything.
        press(LEFT_SOFT, "state", 9);
        assertEquals(progress, get("progress"));
    }

    @Test
    public void helpScrollsDownAndBackUp() throws Exception {
        start();
        openSystemMenu();
        press(FIRE, "state", 5);
        Object help = field(canvas, "scrollText");
        assertEquals(0, shownText());
        // More than four lines are needed for DOWN to scroll at all.
        assertTrue(((String[]) field(help, "lines")).length > 4);
        press(DOWN);
        // scrollOffset belongs to the help text object, not to the canvas.
        await(help, "scrollOffset", 1);
        press(DOWN);
        await(help, "scrollOffset", 2);
        press(UP);
        await(help, "scrollOffset", 1);
        press(UP);
        await(help, "scrollOffset", 0);
        press(LEFT_SOFT, "state", 3);
    }

    @Test
    public void infoOpensAndTheLeftSoftKeyGoesToTheMainMenu() throws Exception {
        start();
        openSystemMenu();
        press(DOWN, "cursor", 1);
        press(FIRE, "state", 6);
        // From the info screen the left soft key goes to the main menu, not back to the system
        // menu.
        press(LEFT_SOFT, "state", 9);
    }

    @Test
    public void newGameResetsOnlyWhenConfirmed() throws Exception {
        start();
        choose(3, 0);
        press(FIRE, "state", 9);
        int progress = get("progress");
        openSystemMenu();
        moveTo(2);
        press(FIRE, "state", 8);
        // Declining the confirmation returns to the system menu and leaves coins (500 - 10 = 490)
        // and progress unchanged.
        press(LEFT_SOFT, "state", 3);
        assertEquals(490, get("coins"));
        assertEquals(progress, get("progress"));
        moveTo(2);
        press(FIRE, "state", 8);
        set("day", 2);
        press(RIGHT_SOFT, "state", 9);
        assertEquals(0, get("day"));
        assertEquals(500, get("coins"));
        assertEquals(0, get("progress"));
    }

    @Test
    public void exitShowsTheExitScreenSavesAndDestroysTheMidlet() throws Exception {
        start();
        choose(3, 0);
        press(FIRE, "state", 9);
        int progress = get("progress");
        openSystemMenu();
        press(UP, "cursor", 3);
        press(FIRE, "state", 4);
        // State 7 comes before the MIDlet is destroyed.
        press(RIGHT_SOFT, "state", 7);
        awaitExit();
        // Opens without create, so the test fails if the exit did not save.
        RecordStore store = RecordStore.openRecordStore("tam", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(0, saved.readInt());
        // The last day is skipped because it depends on today's date.
        saved.readInt();
        assertEquals(progress, saved.readInt());
        assertEquals(490, saved.readInt());
    }

    @Test
    public void savedGameComesBackOnTheNextStart() throws Exception {
        // "--rms file" keeps the store on disk, so a second start can read what the first one
        // saved.
        start("--rms", "file");
        quit();
        Calendar date = Calendar.getInstance();
        int today = date.get(Calendar.DAY_OF_MONTH);
        // Saved yesterday on day 3 with 100 coins and 20 balances: one day passes, giving day 4
        // and 100 + 200 = 300 coins.
        writeSave(record(3, today - 1, 40, 100, 20));
        start("--rms", "file");
        assertEquals(4, get("day"));
        assertEquals(today, get("lastDay"));
        assertEquals(300, get("coins"));
        assertEquals(40, get("progress"));
        quit();
        // saved on the last day of the month before: today's day of month is the days gone by
        // (the case needs a later day of month, which the 30th or 31st may not have)
        date.add(Calendar.DAY_OF_MONTH, -today);
        // Going back by today's day of month lands in the previous month; if that day is later
        // than today, a month-end save works out as today days gone by.
        if (date.get(Calendar.DAY_OF_MONTH) > today) {
            writeSave(record(3, date.get(Calendar.DAY_OF_MONTH), 40, 100, 20));
            start("--rms", "file");
            // For example, on the 5th: day 3 + 5 = 8 and coins 100 + 200 * 5 = 1100.
            assertEquals(3 + today, get("day"));
            assertEquals(100 + 200 * today, get("coins"));
            quit();
        }
        // The test expects this record, with only five balances and saved today, to give a new
        // game.
        writeSave(record(3, today, 40, 100, 5));
        start("--rms", "file");
        assertEquals(0, get("day"));
        assertEquals(500, get("coins"));
        assertEquals(0, get("progress"));
    }

    @Test
    public void reachingNineHundredOpensTheFinalScreen() throws Exception {
        start();
        set("progress", 890);
        choose(1, 0);
        press(FIRE, "state", 15);
        press(LEFT_SOFT, "state", 9);
        // The left soft key on the final screen starts a new game.
        assertEquals(0, get("progress"));
        assertEquals(500, get("coins"));
        set("progress", 890);
        choose(1, 1);
        press(FIRE, "state", 15);
        // From state 16, the left soft key returns to the final screen and the right soft key goes
        // on to state 7 and the exit.
        press(RIGHT_SOFT, "state", 16);
        press(LEFT_SOFT, "state", 15);
        press(RIGHT_SOFT, "state", 16);
        press(RIGHT_SOFT, "state", 7);
        awaitExit();
    }

    @Test
    public void outcomeRowFollowsTheBalanceOfTheChosenItem() throws Exception {
        start();
        int[] balances = {-30, -10, 0, 3, 7, 30};
        for (int row = 0; row < balances.length; row++) {
            ((int[]) field(canvas, "balances"))[0] = balances[row];
            choose(1, 0);
            // selectedItem holds the chosen row of the outcome.
            assertEquals(row, get("selectedItem"));
            press(FIRE, "state", 9);
        }
    }

    @Test
    public void purchaseMovesTheBalances() throws Exception {
        start();
        // crossing into the next hundred adds 2, or 4 for rate 20; -26 is floored at -25; the
        // chosen balance then spreads 22 / 7 = 3, and then 25 / 7 = 3, to every slot; the chosen
        // one loses 8
        set("progress", 95);
        choose(1, 0);
        assertArrayEquals(new int[] {17, 25, 0, 15, 5, -10, -20, -20, 0, 0, 20, 12, 12, 5, -8, 10, 0, 15, 0, -22},
                (int[]) field(canvas, "balances"));
    }

    @Test
    public void scrollTextWrapsAtGapsAndBreaksAndPaints() throws Exception {
        start();
        // wrapText is static and is invoked with a null target.
        Method wrap = game("ScrollText").getDeclaredMethod("wrapText", String.class, int.class);
        wrap.setAccessible(true);
        // 'a' is 7 pixels wide with its spacing, '_' 4
        assertArrayEquals(new String[] {"aa_a"}, (String[]) wrap.invoke(null, "aa_a", 100));
        assertArrayEquals(new String[] {"aa", "bb"}, (String[]) wrap.invoke(null, "aa^bb", 100));
        // "aaaa_aaaa" is 8 * 7 + 4 = 60 pixels wide and fits exactly, so the third word moves to a
        // new line at the gap.
        assertArrayEquals(new String[] {"aaaa_aaaa", "aaaa"}, (String[]) wrap.invoke(null, "aaaa_aaaa_aaaa", 60));
        // With no gap, the break falls inside the word after 5 * 7 = 35 pixels.
        assertArrayEquals(new String[] {"aaaaa", "aaaaa"}, (String[]) wrap.invoke(null, "aaaaaaaaaa", 35));
        assertArrayEquals(new String[] {"aaaa_aaaa", "aaaa", "aa"},
                (String[]) wrap.invoke(null, "aaaa_aaaa_aaaa^aa", 60));
        // four lines just fill a 50-pixel box, so nothing scrolls
        strings().setElementAt("a^a^a^a", 0);
        // The last argument, 1, and the first, 0, both go to the constructor; the test only needs
        // the text to paint without scrolling.
        Object text = game("ScrollText").getConstructor(int.class, int.class, int.class, int.class)
                .newInstance(0, 104, 50, 1);
        paint(text, 11, 102, 114, 50);
    }
}
