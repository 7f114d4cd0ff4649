/*
 * Runs a MIDP game as a frame-driven state machine on one full-screen canvas. run re-queues itself
 * through callSerially each frame: it repaints, advances timers and animations in updateFrame, and
 * calls enterState when keyPressed or a timer has set nextState apart from state. enterState runs
 * the leaving and entering actions and draws each screen's static parts once into backBuffer.
 * paint copies that buffer and adds the moving backdrop, HUD numbers, lists and text. Day, coins,
 * progress and twenty balances are kept in record 1 of the store "tam", and purchaseItem spends
 * coins, picks an outcome row of itemTable from a balance and reshapes all balances.
 */
package dalbelio.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Stay 0 until loading step 1 fixes them at 132 by 176, whatever the real display size; every
     * layout calculation in this class reads them.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    ScrollText scrollText;
    /**
     * Days played, shown as day + 1 in the HUD; lastDay is the day of month when the count last
     * moved, which loadGame compares with today to add elapsed days.
     */
    private int day = 0;
    private int lastDay = 0;
    /**
     * Points whose hundreds digit picks the progress image, /0.png upwards; 900 or more loads
     * /9.png and leads to state 15.
     */
    private int progress = 0;
    private int coins = 0;
    private long splashStart = 0;
    /**
     * -1 means idle; otherwise the time the progress figure (lastActionTime) or coin figure
     * (lastPurchaseTime) started shaking, cleared by updateFrame 1.5 seconds later.
     */
    private long lastActionTime = -1;
    private long lastPurchaseTime = -1;
    /**
     * Pixel offsets added to the x of the day, coin and progress numbers in drawHud; 1 is the
     * resting position.
     */
    private int dayAnimation = 1;
    private int progressAnimation = 1;
    private int coinAnimation = 1;
    /**
     * First visible line of scrollText and its upper bound, both set when states 5, 14 and 17 are
     * entered; states 14 and 17 move scrollIndex with the cursor keys.
     */
    private int scrollIndex = 0;
    private int scrollMax = 0;
    /**
     * Row of itemTable picked by purchaseItem and read when state 14 is entered and confirmed;
     * leaving state 14 sets it back to -1.
     */
    private int selectedItem = -1;
    /**
     * One value per purchasable item, indexed categoryIndex * 5 + cursor (0 to 19); purchaseItem
     * turns the bought item's value into its outcome and then reshapes all twenty, and saveGame
     * writes them after the four header ints.
     */
    private int[] balances = { 20, 20, -5, 10, 0, -15, -25, -25, -5, -5, 15, 7, 7, 0, -15, 15, -5, 10, -5, -30 };
    /**
     * Per-item multipliers, read only when a purchase moves progress across a hundreds boundary.
     */
    private int[] rates = { -10, 0, 12, -10, -10, 15, 17, 17, 17, 7, -3, 0, -10, 4, 20, -3, 0, -10, -3, 20 };
    /**
     * Six outcome rows per item, 120 in all, so rows 6*i to 6*i+5 belong to balance i and column 1
     * holds i. Column 2 is the string index of the outcome text, column 3 a cost and column 4 the
     * progress change, which runs -15, -10, -5, 5, 10, 15 across each group.
     */
    private int[][] itemTable = { { 0, 0, 60, 0, -15, -1, 0 }, { 0, 0, 61, 0, -10, -1, 0 }, { 0, 0, 62, 0, -5, 0, -1 },
            { 1, 0, 63, 0, 5, 0, -1 }, { 1, 0, 64, 0, 10, 0, -1 }, { 1, 0, 65, 0, 15, -1, 0 },
            { 0, 1, 66, 0, -15, -1, 1 }, { 0, 1, 67, 0, -10, -1, 1 }, { 0, 1, 68, 0, -5, 1, -1 },
            { 1, 1, 69, 0, 5, 1, -1 }, { 1, 1, 70, 0, 10, 1, -1 }, { 1, 1, 71, 0, 15, -1, 1 },
            { 0, 2, 72, 0, -15, -1, 2 }, { 0, 2, 73, 0, -10, -1, 2 }, { 0, 2, 74, 0, -5, 2, -1 },
            { 1, 2, 75, 0, 5, 2, -1 }, { 1, 2, 76, 0, 10, 2, -1 }, { 1, 2, 77, 0, 15, -1, 2 },
            { 0, 3, 78, 0, -15, -1, 3 }, { 0, 3, 79, 0, -10, -1, 3 }, { 0, 3, 80, 0, -5, 3, -1 },
            { 1, 3, 81, 0, 5, 3, -1 }, { 1, 3, 82, 0, 10, 3, -1 }, { 1, 3, 83, 0, 15, -1, 3 },
            { 0, 4, 84, 0, -15, -1, 4 }, { 0, 4, 85, 0, -10, -1, 4 }, { 0, 4, 86, 0, -5, 4, -1 },
            { 1, 4, 87, 0, 5, 4, -1 }, { 1, 4, 88, 0, 10, 4, -1 }, { 1, 4, 89, 0, 15, -1, 4 },
            { 0, 5, 90, 0, -15, -1, 5 }, { 0, 5, 91, 0, -10, -1, 5 }, { 0, 5, 92, 0, -5, 5, -1 },
            { 1, 5, 93, 0, 5, 5, -1 }, { 1, 5, 94, 0, 10, 5, -1 }, { 1, 5, 95, 0, 15, -1, 5 },
            { 0, 6, 96, 0, -15, -1, 6 }, { 0, 6, 97, 0, -10, -1, 6 }, { 0, 6, 98, 0, -5, 6, -1 },
            { 1, 6, 99, 0, 5, 6, -1 }, { 1, 6, 100, 0, 10, 6, -1 }, { 1, 6, 101, 0, 15, -1, 6 },
            { 0, 7, 102, 0, -15, -1, 7 }, { 0, 7, 103, 0, -10, -1, 7 }, { 0, 7, 104, 0, -5, 7, -1 },
            { 1, 7, 105, 0, 5, 7, -1 }, { 1, 7, 106, 0, 10, 7, -1 }, { 1, 7, 107, 0, 15, -1, 7 },
            { 0, 8, 108, 0, -15, -1, 8 }, { 0, 8, 109, 0, -10, -1, 8 }, { 0, 8, 110, 0, -5, 8, -1 },
            { 1, 8, 111, 0, 5, 8, -1 }, { 1, 8, 112, 0, 10, 8, -1 }, { 1, 8, 113, 0, 15, -1, 8 },
            { 0, 9, 114, 0, -15, -1, 9 }, { 0, 9, 115, 0, -10, -1, 9 }, { 0, 9, 116, 0, -5, 9, -1 },
            { 1, 9, 117, 0, 5, 9, -1 }, { 1, 9, 118, 0, 10, 9, -1 }, { 1, 9, 119, 0, 15, -1, 9 },
            { 0, 10, 120, 0, -15, -1, 10 }, { 0, 10, 121, 0, -10, -1, 10 }, { 0, 10, 122, 0, -5, 10, -1 },
            { 1, 10, 123, 0, 5, 10, -1 }, { 1, 10, 124, 0, 10, 10, -1 }, { 1, 10, 125, 0, 15, -1, 10 },
            { 0, 11, 126, 0, -15, -1, 11 }, { 0, 11, 127, 0, -10, -1, 11 }, { 0, 11, 128, 0, -5, 11, -1 },
            { 1, 11, 129, 0, 5, 11, -1 }, { 1, 11, 130, 0, 10, 11, -1 }, { 1, 11, 131, 0, 15, -1, 11 },
            { 0, 12, 132, 0, -15, -1, 12 }, { 0, 12, 133, 0, -10, -1, 12 }, { 0, 12, 134, 0, -5, 12, -1 },
            { 1, 12, 135, 0, 5, 12, -1 }, { 1, 12, 136, 0, 10, 12, -1 }, { 1, 12, 137, 0, 15, -1, 12 },
            { 0, 13, 138, 0, -15, -1, 13 }, { 0, 13, 139, 0, -10, -1, 13 }, { 0, 13, 140, 0, -5, 13, -1 },
            { 1, 13, 141, 0, 5, 13, -1 }, { 1, 13, 142, 0, 10, 13, -1 }, { 1, 13, 143, 0, 15, -1, 13 },
            { 0, 14, 144, 0, -15, -1, 14 }, { 0, 14, 145, 0, -10, -1, 14 }, { 0, 14, 146, 0, -5, 14, -1 },
            { 1, 14, 147, 0, 5, 14, -1 }, { 1, 14, 148, 0, 10, 14, -1 }, { 1, 14, 149, 0, 15, -1, 14 },
            { 0, 15, 150, 0, -15, -1, 15 }, { 0, 15, 151, 0, -10, -1, 15 }, { 0, 15, 152, 0, -5, 15, -1 },
            { 1, 15, 153, 0, 5, 15, -1 }, { 1, 15, 154, 0, 10, 15, -1 }, { 1, 15, 155, 0, 15, -1, 15 },
            { 0, 16, 156, 0, -15, -1, 16 }, { 0, 16, 157, 0, -10, -1, 16 }, { 0, 16, 158, 0, -5, 16, -1 },
            { 1, 16, 159, 0, 5, 16, -1 }, { 1, 16, 160, 0, 10, 16, -1 }, { 1, 16, 161, 0, 15, -1, 16 },
            { 0, 17, 162, 0, -15, -1, 17 }, { 0, 17, 163, 0, -10, -1, 17 }, { 0, 17, 164, 0, -5, 17, -1 },
            { 1, 17, 165, 0, 5, 17, -1 }, { 1, 17, 166, 0, 10, 17, -1 }, { 1, 17, 167, 0, 15, -1, 17 },
            { 0, 18, 168, 0, -15, -1, 18 }, { 0, 18, 169, 0, -10, -1, 18 }, { 0, 18, 170, 0, -5, 18, -1 },
            { 1, 18, 171, 0, 5, 18, -1 }, { 1, 18, 172, 0, 10, 18, -1 }, { 1, 18, 173, 0, 15, -1, 18 },
            { 0, 19, 174, 0, -15, -1, 19 }, { 0, 19, 175, 0, -10, -1, 19 }, { 0, 19, 176, 0, -5, 19, -1 },
            { 1, 19, 177, 0, 5, 19, -1 }, { 1, 19, 178, 0, 10, 19, -1 }, { 1, 19, 179, 0, 15, -1, 19 } };
    /**
     * String indices of each list: row 0 is the state 9 list, rows 1 to 4 the item lists of states
     * 10 to 13 with five entries each to match the balances slots, and row 5 the four-entry state
     * 3 menu. category selects the row.
     */
    private int[][] menuTable = { { 26, 27, 29, 28, 30 }, { 31, 32, 33, 34, 35 }, { 36, 37, 38, 39, 40 },
            { 41, 44, 45, 46, 43 }, { 47, 48, 49, 50, 51 }, { 52, 53, 54, 55 } };
    /**
     * Bounces between -1 and 34, one step per frame, and drives the pulsing highlight colour.
     */
    private int wobble = 0;
    private int wobbleStep = 1;
    /**
     * Amounts aligned with menuTable; load step 8 appends the absolute value to each label where
     * it is non-zero, and a positive entry starts the coin animation when a purchase result is
     * confirmed.
     */
    private int[][] bonusTable = { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 10, 25, 5, 50, 30 },
            { 200, 75, 10, 15, 150 }, { 0, 0, 0, 0 } };
    /**
     * Prices aligned with menuTable rows; purchaseItem reads row categoryIndex + 1, which is the
     * row of the list on screen. It holds the same numbers as bonusTable, so the label suffix
     * equals the price charged.
     */
    private int[][] costTable = { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 10, 25, 5, 50, 30 },
            { 200, 75, 10, 15, 150 }, { 0, 0, 0, 0 } };
    /**
     * Runs from 0 down to -48 and wraps, sliding the tiled backdrop one pixel per frame.
     */
    private int bgOffset = 0;
    /**
     * Row of menuTable that paint shows and the cursor keys move through; set on entering states
     * 3, 9 and 10 to 13.
     */
    private int category = 5;
    /**
     * Milliseconds slept per frame; replaced by Midlet.instance.frameDelay at load step 2.
     */
    private int frameDelay = 5;
    /**
     * Action code from mapKeyCode for the key being held; keyReleased sets it back to 0.
     */
    private int keyAction;
    /**
     * Frame counter used twice: for the loading steps of state 0 and for the countdown before
     * saving in state 7; both end at 20.
     */
    private int loadStep = 0;
    /**
     * Scratch image: after the start and splash images are drawn it is set to null, and
     * drawBackground then loads bg.png into it once and keeps reusing it.
     */
    private Image tempImage;
    private Image animImage;
    private Image progressImage;
    /**
     * Off-screen copy of the static part of the current screen, drawn by enterState and copied by
     * paint every frame.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * Screen shown and screen requested; handlers only set nextState, and the switch waits for
     * enterState in the next run, which makes the two equal again.
     */
    private int state = 0;
    private int nextState = 0;
    /**
     * Highlighted entry of the current list; it is not reset between state 9 and states 10 to 13,
     * which stays in range because those rows each have five entries.
     */
    private int cursor = 0;
    /**
     * state - 10 of the last purchase attempt, 0 to 3, and -1 before any; the state 14
     * confirmation reads it to look up bonusTable.
     */
    private int categoryIndex = -1;

    /**
     * A new game starts at day 0 with 500 coins and the progress image for hundreds bucket 0.
     */
    private void resetGame() {
        // Storing today's day of month makes the next loadGame count elapsed days from this reset.
        this.lastDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        this.day = 0;
        this.progress = 0;
        this.coins = 500;
        // Runs after progress is zeroed, so bucket 0 gives /0.png.
        this.progressImage = BitmapFont.loadImage("/" + this.progress / 100 + ".png");
        this.balances = new int[] { 20, 20, -5, 10, 0, -15, -25, -25, -5, -5, 15, 7, 7, 0, -15, 5, -5, 10, -5, -30 };
    }

    /**
     * Reads record 1 of "tam", creating the store if absent, and credits days passed since the
     * save. Returns false after calling resetGame when the store is empty or any read fails;
     * failures are also shown through BitmapFont.showAlert, an empty store is not.
     */
    private boolean loadGame() {
        boolean ok = true;
        try {
            RecordStore store = RecordStore.openRecordStore("tam", true);
            int slots = store.getNumRecords();
            if (0 == slots) {
                ok = false;
                resetGame();
            } else {
                try {
                    // Record 1 is the one saveGame adds to an empty store, since the first record
                    // added to a new store gets ID 1.
                    byte[] record = store.getRecord(1);
                    ByteArrayInputStream buffer = new ByteArrayInputStream(record);
                    DataInputStream input = new DataInputStream(buffer);
                    this.day = input.readInt();
                    // The delta below compares day-of-month numbers. Example: a save on the 3rd
                    // opened on the 5th adds 2 days and 400 coins.
                    int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    this.lastDay = input.readInt();
                    this.progress = input.readInt();
                    this.coins = input.readInt();
                    // each new day adds to the day counter and grants 200 coins
                    int dayDelta = today - this.lastDay;
                    // A smaller day of month means the month has turned, so the days of the month
                    // before are added: a save on the 30th of November opened on the 2nd of
                    // December adds 2 days. Going back from noon keeps a daylight-saving hour from
                    // changing the day.
                    if (dayDelta < 0) {
                        Calendar monthEnd = Calendar.getInstance();
                        monthEnd.set(Calendar.HOUR_OF_DAY, 12);
                        monthEnd.setTime(new Date(monthEnd.getTime().getTime() - today * 86400000L));
                        dayDelta += monthEnd.get(Calendar.DAY_OF_MONTH);
                    }
                    // Moving lastDay to today makes the next comparison start from this load.
                    if (dayDelta != 0) {
                        this.lastDay = today;
                        this.day += dayDelta;
                        this.coins += dayDelta * 200;
                    }
                    // The read order must match saveGame: day, lastDay, progress, coins, then
                    // twenty balances; a shorter record makes DataInputStream throw and the catch
                    // resets the game.
                    this.balances = new int[20];
                    for (int index = 0; index < 20; ++index) {
                        this.balances[index] = input.readInt();
                    }
                    input.close();
                } catch (Exception e) {
                    ok = false;
                    resetGame();
                    BitmapFont.showAlert("RMS  " + e);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            ok = false;
            resetGame();
            BitmapFont.showAlert("RMS  " + e);
        }
        return ok;
    }

    /**
     * Writes day, lastDay, progress, coins and the twenty balances as 96 bytes of big-endian ints
     * to record 1 of "tam", adding the record when the store is empty and overwriting it
     * otherwise. updateFrame calls it at the end of the state 7 countdown; failures are shown
     * through BitmapFont.showAlert.
     */
    public final void saveGame() {
        ByteArrayOutputStream buffer = null;
        RecordStore store = null;
        try {
            buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeInt(this.day);
            output.writeInt(this.lastDay);
            output.writeInt(this.progress);
            output.writeInt(this.coins);
            for (int index = 0; index < 20; ++index) {
                output.writeInt(this.balances[index]);
            }
            store = RecordStore.openRecordStore("tam", true);
            byte[] bytes = buffer.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            BitmapFont.showAlert("RMS  " + e);
            // A failed write must not leave the store open.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
        }
    }

    /**
     * Only switches to full-screen mode; screen size, images and saved data are set up by the
     * loading steps driven from run.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        repaint();
    }

    /**
     * Draws by state: screens copy backBuffer and then add what changes between frames, such as
     * the scrolling backdrop, HUD numbers, lists, markers or text.
     */
    protected final void paint(Graphics graphics) {
        switch (state) {
        case 1:
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (backBuffer != null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backBuffer, 0, 0, 0);
            }
            break;
        case 0:
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // backBuffer is null until load step 1, so the first loading frames show white only.
            if (backBuffer != null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backBuffer, 0, 0, 0);
            }
            // The bar length follows loadStep, so it grows across the twenty loading frames.
            drawProgressBar(graphics);
            break;
        case 8:
            drawBackdrop(graphics);
            int labelX = (screenWidth - BitmapFont.measureLine(6, 0)) / 2;
            BitmapFont.drawStringAt(graphics, labelX, 121, 6, 0);
            break;
        case 14:
            drawBackdrop(graphics);
            // Centres the outcome text in the 51-pixel body: a text 33 pixels high starts at 102 +
            // 9 = 111.
            int scrollY = 102 + (51 - scrollText.textHeight) / 2;
            scrollText.drawLinesAligned(11, scrollY, 114, graphics, scrollIndex, 5);
            // The marker has scrollMax + 1 positions, one for each possible top line.
            drawMarker(graphics, scrollIndex, scrollMax + 1);
            break;
        case 4:
        case 16:
            drawBackdrop(graphics);
            int confirmX = (screenWidth - BitmapFont.measureLine(7, 0)) / 2;
            BitmapFont.drawStringAt(graphics, confirmX, 121, 7, 0);
            break;
        case 15: {
            drawBackdrop(graphics);
            int y = 102;
            int x = 6;
            int maxHeight = 153;
            // Draws string indices 1 to 5 centred in the 114-pixel body from y 102, 11 pixels
            // apart, stopping once y reaches 153.
            for (int index = 0; index < 5; ++index) {
                int labelId = index + 1;
                int labelXPos = x + (114 - BitmapFont.measureLine(labelId, 0)) / 2;
                int height = 11;
                BitmapFont.drawStringAt(graphics, labelXPos, y, labelId, 0);
                if ((y += height) >= maxHeight) break;
            }
            break;
        }
        case 17: {
            drawBackdrop(graphics);
            scrollText.drawLinesAligned(11, 102, 114, graphics, scrollIndex, 5);
            drawMarker(graphics, scrollIndex, scrollMax + 1);
            break;
        }
        case 6: {
            drawBackdrop(graphics);
            int y = 102;
            int x = 6;
            int maxHeight = 153;
            // Same five labels and layout as state 15.
            for (int index = 0; index < 5; ++index) {
                int labelId = index + 1;
                int labelXPos = x + (114 - BitmapFont.measureLine(labelId, 0)) / 2;
                int height = 11;
                BitmapFont.drawStringAt(graphics, labelXPos, y, labelId, 0);
                if ((y += height) >= maxHeight) break;
            }
            break;
        }
        case 3:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
            drawMenuScreen(graphics);
            break;
        case 5:
            drawBackdrop(graphics);
            // State 5 leaves scrolling to scrollText itself, which the up and down keys drive
            // through scrollUp and scrollDown.
            scrollText.paint(11, 102, 114, 51, graphics);
            break;
        case 7:
            // Shows the message enterState drew into backBuffer when state 7 was entered.
            graphics.drawImage(backBuffer, 0, 0, 0);
            break;
        }
    }

    private void drawMenuScreen(Graphics graphics) {
        drawBackdrop(graphics);
        drawCategoryList(graphics, category);
    }

    /**
     * Tiles animImage over the 114 by 51 body at 6,102 on a 48-pixel grid shifted by bgOffset, so
     * the pattern drifts right and down one pixel per frame; four columns and three rows cover the
     * body for every offset from 0 to 48. The progress image and HUD are drawn on top.
     */
    private void drawBackdrop(Graphics graphics) {
        graphics.drawImage(backBuffer, 0, 0, 0);
        int clipWidth = 114;
        int clipHeight = 51;
        graphics.setClip(6, 102, clipWidth, clipHeight);
        for (int col = -1; col < 3; ++col) {
            for (int row = -1; row < 2; ++row) {
                graphics.drawImage(animImage, -bgOffset + col * 48, 102 - bgOffset + row * 48, 0);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(progressImage, 0, 20, 0);
        drawHud(graphics);
    }

    /**
     * Draws menuTable row index with the marker at cursor. Short lists are centred vertically:
     * four entries need 44 pixels and start at 102 + 3 = 105, while five need 55 and start at 102.
     */
    private void drawCategoryList(Graphics graphics, int index) {
        drawMarker(graphics, cursor, menuTable[index].length);
        int count = menuTable[index].length;
        int startY = 102;
        if (count * 11 < 51) {
            startY += (51 - count * 11) / 2;
        }
        int y = startY;
        int x = 6;
        int maxHeight = 102 + 51;
        for (int i = 0; i < count; ++i) {
            int labelId = menuTable[index][i];
            x = 6 + (114 - BitmapFont.measureLine(labelId, 0)) / 2;
            int lineHeight = 11;
            if (i == cursor) {
                // highlight bar with a pulsing colour
                graphics.setClip(6 + 1, y, 114 - 2, lineHeight);
                // + binds tighter than &, so the mask applies to the sum: wobble 34 gives green
                // 223 and blue 238, wobble -1 gives 153 and 203.
                int green = 155 + 2 * wobble & 255;
                int blue = 204 + wobble & 255;
                graphics.setColor(255, green, blue);
                graphics.fillRect(6 + 1, y, 114 - 2, lineHeight);
            }
            BitmapFont.drawStringAt(graphics, x, y, labelId, 0);
            if ((y += lineHeight) >= maxHeight) {
                break;
            }
            if (y >= 102 + 51 + 11) {
                break;
            }
        }
    }

    /**
     * Clearing here means that a later key the mapping cannot resolve leaves 0 rather than the
     * previous action.
     */
    protected final void keyReleased(int keyCode) {
        keyAction = 0;
    }

    /**
     * Maps the key, then acts for the current state by setting nextState, moving cursor or
     * scrollIndex, resetting the game or calling purchaseItem; the screen itself changes in the
     * next run.
     */
    protected final void keyPressed(int keyCode) {
        mapKeyCode(keyCode);
        switch (state) {
        case 5:
            switch (keyAction) {
            case 1:
                scrollText.scrollUp();
                return;
            case 3:
                scrollText.scrollDown();
                return;
            case 5:
            case 9:
                nextState = 3;
                return;
            }
            return;
        case 1:
            // Any key leaves the splash; with 900 or more progress it goes to state 15 with the
            // last progress image instead of the main list.
            if (progress / 100 >= 9) {
                progressImage = BitmapFont.loadImage("/9.png");
                nextState = 15;
                return;
            }
            nextState = 9;
            return;
        case 3:
            switch (keyAction) {
            case 1:
                if (cursor > 0) {
                    --cursor;
                    return;
                }
                // Up from the first entry wraps to the last, and down from the last wraps to the
                // first.
                cursor = menuTable[category].length - 1;
                return;
            case 3:
                if (cursor < menuTable[category].length - 1) {
                    ++cursor;
                    return;
                }
                cursor = 0;
                return;
            case 5:
            case 9:
                // Entry 0 opens the scroll text of string 0 (state 5), 1 opens state 6, 2 the
                // state 8 question and 3 the state 4 question.
                switch (cursor) {
                case 0:
                    nextState = 5;
                    return;
                case 1:
                    nextState = 6;
                    return;
                case 2:
                    nextState = 8;
                    return;
                case 3:
                    nextState = 4;
                    return;
                }
                return;
            case 6:
                nextState = 9;
                return;
            }
            return;
        case 14:
            switch (keyAction) {
            case 1:
                if (scrollIndex > 0) {
                    --scrollIndex;
                    return;
                }
                return;
            case 3:
                if (scrollIndex < scrollMax) {
                    ++scrollIndex;
                    return;
                }
                return;
            case 5:
            case 9:
                // Applies the chosen row's progress change. Example: progress 290 with a +15 row
                // gives 305, the bucket moves from 2 to 3 and /3.png is loaded; 900 or more loads
                // /9.png and goes to state 15 instead.
                int oldHundreds = progress / 100;
                progress += itemTable[selectedItem][4];
                // cursor still holds the entry bought, because entering state 14 does not reset
                // it.
                if (bonusTable[categoryIndex + 1][cursor] > 0) {
                    lastPurchaseTime = System.currentTimeMillis();
                }
                lastActionTime = System.currentTimeMillis();
                if (progress < 0) {
                    progress = 0;
                }
                if (coins < 0) {
                    coins = 0;
                }
                if (progress / 100 >= 9) {
                    progressImage = BitmapFont.loadImage("/9.png");
                    nextState = 15;
                    return;
                }
                nextState = 9;
                if (progress / 100 != oldHundreds) {
                    progressImage = BitmapFont.loadImage("/" + progress / 100 + ".png");
                    return;
                }
                return;
            }
            return;
        case 16:
            switch (keyAction) {
            case 5:
                nextState = 15;
                return;
            case 6:
                // Resetting before state 7 makes the fresh game the one saveGame writes at the end
                // of the countdown.
                resetGame();
                nextState = 7;
                return;
            }
            return;
        case 8:
            switch (keyAction) {
            case 5:
                nextState = 3;
                return;
            case 6:
                // This reset returns to the main list without saving.
                resetGame();
                nextState = 9;
                return;
            }
            return;
        case 15:
            switch (keyAction) {
            case 5:
                resetGame();
                nextState = 9;
                return;
            case 6:
                nextState = 16;
                return;
            }
            return;
        case 6:
        case 17:
            switch (keyAction) {
            case 5:
            case 9:
                nextState = 9;
                return;
            }
            return;
        case 4:
            switch (keyAction) {
            case 5:
                nextState = 3;
                return;
            case 6:
                nextState = 7;
                return;
            }
            return;
        case 9:
            switch (keyAction) {
            case 1:
                if (cursor > 0) {
                    --cursor;
                    return;
                }
                cursor = menuTable[category].length - 1;
                return;
            case 3:
                if (cursor < menuTable[category].length - 1) {
                    ++cursor;
                    return;
                }
                cursor = 0;
                return;
            case 5:
            case 9:
                // Entries 0 to 3 open the item lists of states 10 to 13, and entry 4 the state 3
                // menu.
                switch (cursor) {
                case 0:
                    nextState = 10;
                    return;
                case 1:
                    nextState = 11;
                    return;
                case 2:
                    nextState = 12;
                    return;
                case 3:
                    nextState = 13;
                    return;
                case 4:
                    nextState = 3;
                    return;
                }
                return;
            }
            return;
        case 10:
            switch (keyAction) {
            case 1:
                if (cursor > 0) {
                    --cursor;
                    return;
                }
                cursor = menuTable[category].length - 1;
                return;
            case 3:
                if (cursor < menuTable[category].length - 1) {
                    ++cursor;
                    return;
                }
                cursor = 0;
                return;
            case 5:
            case 9:
                // purchaseItem chooses nextState 14 or 17 from its coin check.
                purchaseItem();
                return;
            case 6:
                nextState = 9;
                return;
            }
            return;
        case 11:
            switch (keyAction) {
            case 1:
                if (cursor > 0) {
                    --cursor;
                    return;
                }
                cursor = menuTable[category].length - 1;
                return;
            case 3:
                if (cursor < menuTable[category].length - 1) {
                    ++cursor;
                    return;
                }
                cursor = 0;
                return;
            case 5:
            case 9:
                purchaseItem();
                return;
            case 6:
                nextState = 9;
                return;
            }
            return;
        case 12:
            switch (keyAction) {
            case 1:
                if (cursor > 0) {
                    --cursor;
                    return;
                }
                cursor = menuTable[category].length - 1;
                return;
            case 3:
                if (cursor < menuTable[category].length - 1) {
                    ++cursor;
                    return;
                }
                cursor = 0;
                return;
            case 5:
            case 9:
                purchaseItem();
                return;
            case 6:
                nextState = 9;
                return;
            }
            return;
        case 13:
            switch (keyAction) {
            case 1:
                if (cursor > 0) {
                    --cursor;
                    return;
                }
                cursor = menuTable[category].length - 1;
                return;
            case 3:
                if (cursor < menuTable[category].length - 1) {
                    ++cursor;
                    return;
                }
                cursor = 0;
                return;
            case 5:
            case 9:
                purchaseItem();
                return;
            case 6:
                nextState = 9;
                return;
            }
            return;
        default:
            return;
        }
    }

    // translates raw key codes into actions: 1 up, 3 down, 2 right, 4 left, 9 fire, 5 left soft key, 6 right soft key
    private void mapKeyCode(int keyCode) {
        // The first five cases take raw codes equal to the Canvas game action values UP 1, DOWN 6,
        // RIGHT 5, LEFT 2 and FIRE 8, alongside the number keys 2, 8, 6, 4 and 5.
        switch (keyCode) {
        case 1:
        case KEY_NUM2:
            keyAction = 1;
            return;
        case 6:
        case KEY_NUM8:
            keyAction = 3;
            return;
        case 5:
        case KEY_NUM6:
            keyAction = 2;
            return;
        case 2:
        case KEY_NUM4:
            keyAction = 4;
            return;
        case 8:
        case KEY_NUM5:
            keyAction = 9;
            return;
        case KEY_STAR:
            keyAction = 5;
            return;
        case KEY_POUND:
            keyAction = 6;
            return;
        case -6:
            keyAction = 5;
            return;
        case -7:
            keyAction = 6;
            return;
        default:
            // Other codes go through getGameAction; if it throws, keyAction keeps its value, which
            // is 0 after a release.
            try {
                switch (getGameAction(keyCode)) {
                case UP:
                    keyAction = 1;
                    break;
                case DOWN:
                    keyAction = 3;
                    break;
                case RIGHT:
                    keyAction = 2;
                    break;
                case LEFT:
                    keyAction = 4;
                    break;
                case FIRE:
                    keyAction = 9;
                    break;
                default:
                    keyAction = 0;
                    break;
                }
            } catch (Exception e) {
            }
            return;
        }
    }

    /**
     * One frame: request a repaint, advance timers, switch state if asked, sleep frameDelay
     * milliseconds, then queue itself again through callSerially on the display's event thread.
     * The loop stops once Midlet.instance is null.
     */
    public final void run() {
        repaint();
        updateFrame();
        if (state != nextState) {
            enterState();
        }
        try {
            Thread.sleep(frameDelay);
        } catch (Exception e) {
        }
        if (Midlet.instance != null) {
            Display.getDisplay(Midlet.instance).callSerially(this);
        }
    }

    /**
     * Handles work driven by time: the splash timeout, the loading steps and the exit countdown,
     * then the wobble, backdrop and HUD animations that run in every state.
     */
    private void updateFrame() {
        switch (state) {
        case 1:
            // The splash stays just over 2 seconds before the main list unless a key moved on
            // first.
            if (System.currentTimeMillis() - splashStart > 2000L) {
                nextState = 9;
            }
            break;
        case 0:
            // loading is spread over several frames, one step per frame
            switch (loadStep) {
            // Steps run in loadStep order, not in the order of these cases: strings load at step 4
            // before steps 7 and 8 rewrite them, and the saved game loads at step 5 before step 6
            // picks its progress image. Steps 0 and 10 to 19 only advance the bar.
            case 1:
                screenWidth = 132;
                screenHeight = 176;
                backBuffer = Image.createImage(screenWidth, screenHeight);
                backGraphics = backBuffer.getGraphics();
                tempImage = BitmapFont.loadImage("/start.png");
                backGraphics.drawImage(tempImage, (screenWidth - tempImage.getWidth()) / 2,
                        (screenHeight - tempImage.getHeight()) / 2, 0);
                tempImage = null;
                break;
            case 3:
                BitmapFont.glyphImage = BitmapFont.loadImage("/font.png");
                break;
            case 4:
                BitmapFont.loadStrings("/string");
                break;
            case 5:
                if (!loadGame()) {
                    resetGame();
                }
                break;
            case 6:
                progressImage = BitmapFont.loadImage("/" + progress / 100 + ".png");
                break;
            case 9:
                animImage = BitmapFont.loadImage("/anim.png");
                break;
            case 7:
                // Appends each outcome's signed progress change and any non-zero cost to its text,
                // so a bonus of -10 adds "^%____-10".
                for (int index = 0; index < itemTable.length; ++index) {
                    int id = itemTable[index][2];
                    int bonus = itemTable[index][4];
                    int cost = itemTable[index][3];
                    String text = (String) BitmapFont.strings.elementAt(id);
                    if (bonus != 0) {
                        text = text + "^%____" + formatSigned(bonus);
                    }
                    if (cost != 0) {
                        text = text + "^$____" + formatSigned(cost);
                    }
                    BitmapFont.strings.setElementAt(text, id);
                }
                break;
            case 8:
                for (int row = 0; row < menuTable.length; ++row) {
                    for (int col = 0; col < menuTable[row].length; ++col) {
                        int bonus = bonusTable[row][col];
                        int id = menuTable[row][col];
                        if (bonus != 0) {
                            String text = (String) BitmapFont.strings.elementAt(id);
                            // Example: an amount of 200 appends "__$:_200".
                            text = text + "__$:_" + Math.abs(bonus);
                            BitmapFont.strings.setElementAt(text, id);
                        }
                    }
                }
                break;
            case 2:
                Midlet.instance.readConfig();
                frameDelay = Midlet.instance.frameDelay;
            }
            // On the twentieth frame the splash, state 1, is requested.
            if (++loadStep >= 20) {
                nextState = 1;
            }
            break;
        case 7:
            // Twenty frames of the exit message pass before saving; the next enterState, leaving
            // state 7, calls Midlet.quit before the state 9 entry runs.
            if (++loadStep >= 20) {
                saveGame();
                nextState = 9;
            }
            break;
        }
        wobble += wobbleStep;
        // At 34 the step turns negative and at -1 positive again, so wobble stays within -1 to 34.
        if (wobble > 33 || wobble < 0) {
            wobbleStep = -wobbleStep;
        }
        --bgOffset;
        if (bgOffset < -48) {
            bgOffset = 0;
        }
        long now = System.currentTimeMillis();
        long timeout = 1500L;
        if (lastActionTime != -1L) {
            // While active, the progress offset cycles 2, 3, 0, 1 from rest for 1.5 seconds and
            // then settles at 1.
            progressAnimation = (progressAnimation + 1) % 4;
            if (now - lastActionTime > timeout) {
                lastActionTime = -1L;
                progressAnimation = 1;
            }
        }
        if (lastPurchaseTime != -1L) {
            // Two up modulo 4, then one down: the coin offset cycles 1, 2, -1, 0 while it animates.
            coinAnimation = (coinAnimation + 2) % 4;
            coinAnimation--;
            if (now - lastPurchaseTime > timeout) {
                lastPurchaseTime = -1L;
                coinAnimation = 1;
            }
        }
    }

    /**
     * Prefixes a plus sign on positive values only: 5 gives "+5", while 0 and -5 keep their own
     * form.
     */
    private static String formatSigned(int value) {
        if (value > 0) {
            return "+" + value;
        }
        return "" + value;
    }

    /**
     * Draws a 2-pixel bar in the 4-pixel column right of the body, one slot per position; count
     * must be at least 1, and callers pass a list length or scrollMax + 1. Example: count 5 gives
     * slots of 51 / 5 + 1 = 11 pixels, so index 2 starts at 103 + 22 = 125.
     */
    private static void drawMarker(Graphics graphics, int index, int count) {
        int bodyHeight = 51;
        int markerWidth = 4;
        graphics.setClip(114 + 6, 102 + 1, markerWidth, bodyHeight);
        int itemHeight = bodyHeight / count + 1;
        int markerY = 102 + 1 + itemHeight * index;
        graphics.setColor(0xFFAED3);
        graphics.fillRect(114 + 6 + 1, markerY, markerWidth - 2, itemHeight);
    }

    /**
     * Example at width 132: the frame is 112 wide, and at loadStep 10 the fill is 112 * 10 / 19 -
     * 3 = 55 pixels.
     */
    private void drawProgressBar(Graphics graphics) {
        int barWidth = screenWidth - 20;
        int filled = barWidth * loadStep / 19;
        graphics.setColor(0);
        graphics.drawRect(10, screenHeight - 10 - 2, barWidth, 10);
        graphics.fillRect(12, screenHeight - 10, filled - 3, 7);
    }

    /**
     * Runs the leaving actions of the current state, then draws the new state's static screen into
     * backBuffer and sets its fields, and only then stores nextState in state; System.gc runs
     * after each switch.
     */
    private void enterState() {
        switch (state) {
        case 5:
        case 17:
            cursor = 0;
            break;
        case 14:
            cursor = 0;
            selectedItem = -1;
            break;
        // Leaving state 7 ends the application; updateFrame only requests this after saveGame.
        case 7:
            Midlet.quit();
            break;
        }
        switch (nextState) {
        case 1:
            tempImage = BitmapFont.loadImage("/splash.png");
            // backGraphics exists here because load step 1 runs before the splash is requested.
            backGraphics.drawImage(tempImage, 0, 0, 0);
            tempImage = null;
            splashStart = System.currentTimeMillis();
            break;
        case 7:
            loadStep = 0;
            backGraphics.setColor(0xffffff);
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            // Centres string 12 on a white screen as the exit message.
            int x = (screenWidth - BitmapFont.measureLine(12, 1)) / 2;
            int y = (screenHeight - 11) / 2;
            BitmapFont.drawStringAt(backGraphics, x, y, 12, 1);
            break;
        case 9:
            // category picks the menuTable row that paint and the cursor keys use from now on.
            category = 0;
            drawBackground();
            drawFooter(23, -1);
            break;
        case 6:
            drawBackground();
            drawFooter(21, -1);
            break;
        case 10:
            category = 1;
            drawBackground();
            drawFooter(23, 21);
            break;
        case 11:
            category = 2;
            drawBackground();
            drawFooter(23, 21);
            break;
        case 12:
            category = 3;
            drawBackground();
            drawFooter(23, 21);
            break;
        case 13:
            category = 4;
            drawBackground();
            drawFooter(23, 21);
            break;
        case 14:
            scrollIndex = 0;
            drawBackground();
            drawFooter(23, -1);
            int itemId = itemTable[selectedItem][2];
            // Wraps the outcome text of the chosen itemTable row.
            scrollText = new ScrollText(itemId, 104, 51, 1);
            // Five lines fit on screen, so scrollMax is the last top line. Example: 10 lines give
            // 5, and a text of five lines or fewer gives 0.
            scrollMax = Math.max(0, scrollText.lines.length - 5);
            break;
        case 4:
        case 8:
        case 16:
            drawBackground();
            drawFooter(19, 20);
            break;
        case 3:
            cursor = 0;
            category = 5;
            drawBackground();
            drawFooter(23, 21);
            break;
        case 17:
            scrollIndex = 0;
            drawBackground();
            drawFooter(21, -1);
            // Loads string 56, the screen shown when coins are short.
            scrollText = new ScrollText(56, 104, 51, 1);
            scrollMax = Math.max(0, scrollText.lines.length - 5);
            break;
        case 5:
            scrollIndex = 0;
            drawBackground();
            drawFooter(21, -1);
            // Loads string 0 for the scrolling text of state 5.
            scrollText = new ScrollText(0, 104, 51, 1);
            scrollMax = Math.max(0, scrollText.lines.length - 5);
            break;
        case 15:
            drawBackground();
            drawFooter(25, 22);
            break;
        }
        state = nextState;
        System.gc();
    }

    /**
     * Draws bg.png over the whole back buffer, loading it only when tempImage is null.
     */
    private void drawBackground() {
        if (tempImage == null) {
            tempImage = BitmapFont.loadImage("/bg.png");
        }
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        backGraphics.drawImage(tempImage, 0, 0, 0);
    }

    /**
     * Writes footer labels on the bottom line of the back buffer: leftId from x 2 and rightId
     * right-aligned 2 pixels from the edge; -1 skips that side.
     */
    private void drawFooter(int leftId, int rightId) {
        int footerY = screenHeight - 12 - 1;
        if (leftId != -1) {
            BitmapFont.drawStringAt(backGraphics, 2, footerY, leftId, 1);
        }
        if (rightId != -1) {
            int labelX = screenWidth - BitmapFont.measureLine(rightId, 1) - 2;
            BitmapFont.drawStringAt(backGraphics, labelX, footerY, rightId, 1);
        }
    }

    /**
     * Writes day + 1, coins and progress along y 4, each shifted by its animation offset.
     */
    private void drawHud(Graphics graphics) {
        BitmapFont.drawNumber(graphics, 16 + dayAnimation, 4, day + 1, 0);
        BitmapFont.drawNumber(graphics, 57 + coinAnimation, 4, coins, 0);
        BitmapFont.drawNumber(graphics, 100 + progressAnimation, 4, progress, 0);
    }

    // pays for the selected item, picks the outcome text and rebalances all item weights
    private void purchaseItem() {
        // state is 10 to 13 here, so categoryIndex is 0 to 3 and index covers 0 to 19; state 12
        // with cursor 4 is item 14.
        categoryIndex = this.state - 10;
        int index = categoryIndex * 5 + cursor;
        // Row categoryIndex + 1 is the row of the list on screen. Too few coins goes to state 17
        // and changes nothing else, as with 40 coins against a price of 50.
        int price = costTable[categoryIndex + 1][cursor];
        if (coins - price < 0) {
            nextState = 17;
            return;
        }
        nextState = 14;
        coins -= price;
        lastPurchaseTime = System.currentTimeMillis();
        // Outcome from the balance, truncated toward zero and clamped to -2..3: 20 gives 2 + 1 =
        // 3, 10 gives 2, 5 gives 1, 0 and -5 give 0, -7 gives -1 and -25 gives -2.
        int result = balances[index] / 7;
        if (result > 0) {
            ++result;
        }
        if (result == 0 && balances[index] <= 0) {
            result = 0;
        }
        if (result == 0 && balances[index] > 0) {
            result = 1;
        }
        if (result < -2) {
            result = -2;
        }
        if (result > 3) {
            result = 3;
        }
        // Picks offset 0 to 5 in the item's group of six rows, so result -2 takes the -15 row and
        // 3 the +15 row; item 0 with result 3 is row 5, string 65.
        selectedItem = 6 * index + 2 + result;
        // result is scaled by 15 and halved. Example: result 3 gives progress + 22.
        int projected = progress + result * 15 / 2;
        // When this projection leaves the current hundreds bucket, every balance moves by a
        // rate-scaled step evaluated left to right; the change applied on confirmation is column 4
        // of the row instead. Rising from progress 290 with rate 12: 3480 / 600 = 5, / 3 = 1, * 2
        // + 2 adds 4; with rate -10: -2900 / 600 = -4, / 3 = -1, * 2 + 2 adds 0.
        if (projected >= 0) {
            int oldHundreds = progress / 100;
            int newHundreds = projected / 100;
            if (newHundreds > oldHundreds) {
                for (int slot = 0; slot < 20; ++slot) {
                    balances[slot] += rates[slot] * progress / 600 / 3 * 2 + 2;
                }
            }
            if (newHundreds < oldHundreds) {
                for (int slot = 0; slot < 20; ++slot) {
                    balances[slot] -= rates[slot] * progress / 600 / 3 * 2 - 2;
                }
            }
        }
        // Keeps the largest balance between 5 and 25: below 5 only that first largest slot is
        // raised to 5, above 25 every slot drops by the excess, so 31 shifts all down by 6.
        // Afterwards no balance is left below -25.
        int best = -100;
        int bestIndex = 0;
        for (int slot = 0; slot < 20; ++slot) {
            if (best < balances[slot]) {
                best = balances[slot];
                bestIndex = slot;
            }
        }
        if (best < 5) {
            balances[bestIndex] = 5;
        }
        if (best > 25) {
            for (int slot = 0; slot < 20; ++slot) {
                balances[slot] -= best - 25;
            }
        }
        for (int slot = 0; slot < 20; ++slot) {
            if (balances[slot] < -25) {
                balances[slot] = -25;
            }
        }
        // Adds one step to every slot from the bought item's balance minus progress / 120, divided
        // by 7, 5 or 1 as that balance's magnitude shrinks below 5 and 2. The slot at index
        // changes inside the loop, so later slots use its new value. Example: balance 25 and
        // progress 240 give (25 - 2) / 7 = 3.
        for (int slot = 0; slot < 20; ++slot) {
            int divisor = 7;
            if (Math.abs(balances[index]) < 5) {
                divisor = 5;
            }
            if (Math.abs(balances[index]) < 2) {
                divisor = 1;
            }
            int delta = (balances[index] - progress / 120) / divisor;
            balances[slot] += delta;
        }
        balances[index] -= 8;
        // If no balance reaches 1 after the bought item loses 8, every slot gets
        // BitmapFont.randomInt(5) added.
        int maxAfter = -100;
        for (int slot = 0; slot < 20; ++slot) {
            if (maxAfter < balances[slot]) {
                maxAfter = balances[slot];
            }
        }
        if (maxAfter < 1) {
            for (int slot = 0; slot < 20; ++slot) {
                balances[slot] += BitmapFont.randomInt(5);
            }
        }
    }
}
