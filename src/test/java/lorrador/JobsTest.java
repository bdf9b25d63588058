/*
 * Drives the game through simulated key presses, one test per feature the player can reach from
 * MyMIDlet. Each test starts a fresh emulated phone through Phone and reads or sets state fields
 * on the canvas `c` and the round's board `game`. Some tests place balls straight into `game.grid`
 * and then act through keys. The helpers `menu`, `play`, `select` and `move` must run in that
 * order, because `game` is only set once a round has begun. After each test the running loop is
 * stopped so the next start is not disturbed.
 */
package lorrador;

import static lorrador.Phone.DOWN;
import static lorrador.Phone.LEFT;
import static lorrador.Phone.RIGHT;
import static lorrador.Phone.SELECT;
import static lorrador.Phone.SOFT_LEFT;
import static lorrador.Phone.SOFT_RIGHT;
import static lorrador.Phone.UP;
import static lorrador.Phone.press;
import static lorrador.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;

/** One test for each job of ../shared/jobs.md, reached from MyMIDlet through the keys. */
public class JobsTest {

    /**
     * Canvas returned by Phone.start; the tests read its state fields and menu indexes directly.
     */
    GameScreen2 c;

    /**
     * Board of the current round, set by play(); null until a round starts.
     */
    PuzzleBoard game;

    @After
    public void stop() {
        // Stops the run loop and music left by this test, so the next test's start has no old loop
        // still stepping.
        Phone.stop();
    }

    /**
     * With no options Phone.start uses its default in-memory record store; any option list
     * replaces those defaults entirely.
     */
    void menu(String... options) {
        c = options.length == 0 ? Phone.start() : Phone.start(options);
        press(SELECT);
        assertEquals(c.STATE_MAIN_MENU, c.state);
    }

    /** From the main menu's first entry: a new round, once its preview colours have come. */
    void play() {
        // From the title or main menu, SELECT on entry 0 starts play; the board is taken after the
        // press so it is the round's own.
        press(SELECT);
        game = c.game;
        // The round's setup finishes in the run loop, so reading the grid before picking is
        // reached would race with it.
        waitFor(() -> game.state == PuzzleBoard.STATE_PICK);
    }

    /**
     * Sets the cursor directly instead of walking it with keys, so the SELECT acts on exactly (x,
     * y).
     */
    void select(int x, int y) {
        game.cursorX = x;
        game.cursorY = y;
        press(SELECT);
    }

    void move(int fromX, int fromY, int toX, int toY) {
        select(fromX, fromY);
        select(toX, toY);
        // Picking is not the only end state: a move that leaves the board full ends the round
        // instead.
        waitFor(() -> game.state == PuzzleBoard.STATE_PICK || game.state == PuzzleBoard.STATE_OVER);
    }

    int balls() {
        // The board is 9 by 9, so 81 cells minus the empty ones gives the ball count.
        return 81 - game.countEmpty();
    }

    /** A full board with no two neighbours alike in any direction, so it holds no line. */
    static void fillBoard(PuzzleBoard game) {
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                // Colour (x + 2y) % 7 + 1 lies in 1..7; neighbours differ by 1 across, 2 down and
                // 1 or 3 diagonally, never by 7, so no two touching cells match; e.g. (0,0)=1,
                // (1,0)=2, (0,1)=3.
                game.grid[y][x] = (x + 2 * y) % 7 + 1;
            }
        }
    }

    /** Fills the board but the cell (8, 8), moves (7, 8) there and so ends the round. */
    void finishRound() {
        fillBoard(game);
        // Leaving one hole means the move frees (7, 8), the new balls fill it and the board is
        // full.
        game.grid[8][8] = 0;
        move(7, 8, 8, 8);
        assertEquals(PuzzleBoard.STATE_OVER, game.state);
    }

    @Test
    public void j01StartShowsTheSplashThenTheTitleWithMusic() {
        long start = System.currentTimeMillis();
        c = Phone.start();
        // Start only returns at the title, so at least two seconds passing shows the splash was
        // held that long.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertNotNull(c.secondImage);
        assertEquals(Player.STARTED, c.player.getState());
        assertNotNull(c.volumeControl);
        assertEquals("LORRADOR", c.smsText);
    }

    @Test
    public void j02AnyKeyBuildsTheBoardAndTheMainMenuCycles() {
        c = Phone.start();
        // Any key, here '#', leaves the title; the board and menu image are built then and the
        // title image is freed.
        press('#');
        assertEquals(c.STATE_MAIN_MENU, c.state);
        assertNotNull(c.game);
        assertNotNull(c.diamondImage);
        assertNull(c.secondImage);
        // LEFT from entry 0 wraps to 7, and RIGHT wraps back, so the unbought main menu has eight
        // entries.
        press(LEFT);
        assertEquals(7, c.menuIndex);
        press(RIGHT);
        assertEquals(0, c.menuIndex);
        // '6' and '5' act like RIGHT and SELECT, reaching entry 1, which is help.
        press('6');
        press('5');
        assertEquals(c.STATE_HELP, c.state);
    }

    @Test
    public void j03ABallMovesAlongAFreePathToACellItCanReach() {
        menu();
        play();
        assertEquals(5, balls());
        for (int i = 0; i < 3; i++) {
            // The three preview colours of the next balls are each in 1..7.
            assertTrue(game.nextColors[i] >= 1 && game.nextColors[i] <= 7);
        }
        // Holding a key repeats the move until the cursor reaches the wanted cell.
        Phone.hold(RIGHT, () -> game.cursorX == 2);
        Phone.hold('8', () -> game.cursorY == 1);
        game.clearGrid();
        game.grid[1][2] = 3;
        // Balls at (7, 8) and (8, 7) wall off the corner (8, 8), so the picked ball cannot reach
        // it.
        game.grid[8][7] = 1;
        game.grid[7][8] = 1;
        press(SELECT);
        assertEquals(PuzzleBoard.STATE_MOVE, game.state);
        select(8, 8);
        // An unreachable target keeps the ball picked at its anchor rather than cancelling.
        assertEquals(PuzzleBoard.STATE_MOVE, game.state);
        assertEquals(2, game.anchorX);
        assertEquals(1, game.anchorY);
        select(2, 5);
        waitFor(() -> game.state == PuzzleBoard.STATE_PICK);
        assertEquals(3, game.grid[5][2]);
        // Six balls: the moved one, the two walls, and three new ones added after a move that
        // makes no line.
        assertEquals(6, balls());
        // Selecting a ball picks it; SELECT again on the same cell drops the pick and clears the
        // anchor to -1.
        select(2, 5);
        assertEquals(PuzzleBoard.STATE_MOVE, game.state);
        press(SELECT);
        assertEquals(PuzzleBoard.STATE_PICK, game.state);
        assertEquals(-1, game.anchorX);
    }

    @Test
    public void j04AMoveThatMakesALineClearsItAndAFullBoardEndsTheRound() {
        menu();
        play();
        game.clearGrid();
        for (int x = 0; x < 4; x++) {
            // Four of colour 2 at x 0..3 in row 4; moving the ball from (4, 0) to (4, 4) makes
            // five in a row.
            game.grid[4][x] = 2;
        }
        game.grid[0][4] = 2;
        move(4, 0, 4, 4);
        assertEquals(10, game.score);
        // A line of five scores 10, and no new balls follow a clearing move, so the board is
        // empty.
        assertEquals(0, balls());
        finishRound();
        // SELECT after the round ends goes back to the main menu.
        press(SELECT);
        assertEquals(c.STATE_MAIN_MENU, c.state);
    }

    @Test
    public void j05TheTrialEndsARoundAfter15MovesAndLocksSaveAndLoad() {
        menu();
        play();
        game.clearGrid();
        game.grid[0][0] = 1;
        // In the unbought game the fifteenth move ends the round, and its 40 points are not
        // entered in the score table.
        game.turnCount = 14;
        game.score = 40;
        move(0, 0, 0, 1);
        assertEquals(PuzzleBoard.STATE_OVER, game.state);
        assertEquals(0, c.scores[0]);
        press(SELECT);
        play();
        press(SOFT_RIGHT);
        // SOFT_RIGHT opens the in-game menu; entry 5 is save and entry 6 load, and both leave the
        // trial in that menu.
        press(RIGHT, 5);
        press(SELECT);
        assertEquals(c.STATE_GAME_MENU, c.state);
        press(RIGHT);
        press(SELECT);
        assertEquals(c.STATE_GAME_MENU, c.state);
    }

    @Test
    public void j06UndoRestoresTheBoardAndPreviewColoursFor30Points() {
        menu();
        play();
        game.clearGrid();
        game.grid[0][0] = 4;
        game.score = 50;
        // Each row is cloned because the move changes the grid arrays in place.
        int[][] before = new int[9][];
        for (int y = 0; y < 9; y++) {
            before[y] = game.grid[y].clone();
        }
        int[] colours = game.nextColors.clone();
        move(0, 0, 0, 3);
        assertEquals(4, game.grid[3][0]);
        // '*' undoes the move; undo costs 30 points, taking 50 to 20.
        press('*');
        waitFor(() -> game.state == PuzzleBoard.STATE_PICK);
        assertArrayEquals(before, game.grid);
        assertArrayEquals(colours, game.nextColors);
        assertEquals(20, game.score);
    }

    @Test
    public void j07TheScoreTableShowsInPlayAndTakesFinishedAndRestartedRounds() throws Exception {
        menu();
        play();
        game.score = 70;
        int ball = game.grid[game.cursorY][game.cursorX];
        // '#' shows the score table during play, and SOFT_LEFT returns with the round untouched.
        press('#');
        assertEquals(c.STATE_SCORES, c.state);
        press(SOFT_LEFT);
        assertEquals(c.STATE_PLAY, c.state);
        assertEquals(70, game.score);
        assertEquals(ball, game.grid[game.cursorY][game.cursorX]);
        finishRound();
        // The unbought round's score is not recorded.
        assertEquals(0, c.scores[0]);
        press(SELECT);
        Phone.purchase(c);
        play();
        game.score = 70;
        press(SOFT_RIGHT);
        // Entry 2 of the in-game menu restarts; the bought round's 70 points enter the table
        // before the score resets.
        press(RIGHT, 2);
        press(SELECT);
        assertEquals(0, game.score);
        waitFor(() -> game.state == PuzzleBoard.STATE_PICK);
        game.score = 90;
        finishRound();
        // The table stays in descending order with unused places at 0.
        assertArrayEquals(new int[]{90, 70, 0, 0, 0}, c.scores);
        byte[] record = c.recordStore.getRecord(1);
        // Record 1 stores each score as a hundreds byte and a remainder byte after one leading
        // byte, so 90 is 0, 90 and 70 is 0, 70.
        assertEquals(90, record[2]);
        assertEquals(70, record[4]);
    }

    @Test
    public void j08TheInGameMenuContinuesOrRestartsTheRound() {
        menu();
        play();
        game.score = 30;
        press(SOFT_RIGHT);
        assertEquals(c.STATE_GAME_MENU, c.state);
        press(LEFT);
        // LEFT from entry 0 wraps to 9: the unbought in-game menu has ten entries.
        assertEquals(9, c.subMenuIndex);
        press(RIGHT);
        // Entry 0 continues the same round with its score.
        press(SELECT);
        assertEquals(c.STATE_PLAY, c.state);
        assertEquals(30, game.score);
        press(SOFT_RIGHT);
        press(RIGHT, 2);
        press(SELECT);
        assertEquals(c.STATE_PLAY, c.state);
        assertEquals(0, game.score);
        // Restarting an unbought round records nothing, and the new round begins with five balls.
        assertEquals(0, c.scores[0]);
        waitFor(() -> game.state == PuzzleBoard.STATE_PICK);
        assertEquals(5, balls());
    }

    @Test
    public void j09HelpPagesWrapScrollAndReturnToTheirMenu() {
        // A 128 by 160 screen makes the help text longer than one page, so it scrolls.
        menu("--rms", "memory", "--resizableDevice", "128", "160");
        press(RIGHT);
        press(SELECT);
        assertEquals(c.STATE_HELP, c.state);
        press(LEFT);
        // LEFT from page 0 wraps to 2: there are three help pages.
        assertEquals(2, c.helpPage);
        press(RIGHT, 2);
        assertEquals(1, c.helpPage);
        // helpScroll[page][0] holds the page's line count and [page][1] its first shown line.
        int lines = c.helpScroll[1][0];
        assertTrue(lines > c.linesPerPage);
        press(DOWN, lines);
        // Scrolling down stops once the last line is at the bottom, at lines - linesPerPage;
        // scrolling up stops at 0.
        assertEquals(lines - c.linesPerPage, c.helpScroll[1][1]);
        press(UP, lines);
        assertEquals(0, c.helpScroll[1][1]);
        press(SELECT);
        assertEquals(c.STATE_MAIN_MENU, c.state);
        press(LEFT);
        // Back at main menu entry 0, so play starts a round.
        play();
        press(SOFT_RIGHT);
        // Help from the in-game menu opens at page 0, and SOFT_RIGHT leaves it for the in-game
        // menu it came from.
        press(RIGHT);
        press(SELECT);
        assertEquals(0, c.helpPage);
        press(SOFT_RIGHT);
        assertEquals(c.STATE_GAME_MENU, c.state);
    }

    @Test
    public void j10AboutShowsTheOperatorAndReturns() {
        menu();
        press(RIGHT, 2);
        press(SELECT);
        assertEquals(c.STATE_ABOUT, c.state);
        // The first about line is checked against the expected operator text.
        assertEquals("运营：示例游戏", c.authorLines[0]);
        press(SOFT_RIGHT);
        assertEquals(c.STATE_MAIN_MENU, c.state);
    }

    @Test
    public void j11TheSpeedIsKeptOnlyOnConfirmAndStaysWithin20To200() {
        menu();
        press(RIGHT, 3);
        press(SELECT);
        assertEquals(c.STATE_SPEED, c.state);
        assertEquals(100, c.gameSpeed);
        // The speed stops at its ceiling of 200 however many times RIGHT is pressed.
        press(RIGHT, 6);
        assertEquals(200, c.gameSpeed);
        press(SOFT_LEFT);
        // SOFT_LEFT confirms, copying the speed into delayMs.
        assertEquals(200, c.delayMs);
        assertEquals(c.STATE_MAIN_MENU, c.state);
        press(SELECT);
        // Ten LEFT presses reach the floor of 20; SOFT_RIGHT then cancels, so delayMs keeps 200.
        press(LEFT, 10);
        assertEquals(20, c.gameSpeed);
        press(SOFT_RIGHT);
        assertEquals(200, c.delayMs);
        assertEquals(c.STATE_MAIN_MENU, c.state);
    }

    /** In a bought game's round: a ball at (3, 2) and 1234 points, saved from the menu. */
    void saveRound() {
        game.clearGrid();
        game.grid[2][3] = 5;
        game.score = 1234;
        press(SOFT_RIGHT);
        // Entry 5 of the bought game's in-game menu opens save; SELECT saves into the chosen slot.
        press(RIGHT, 5);
        press(SELECT);
        assertEquals(c.STATE_SAVE, c.state);
        press(SELECT);
        assertEquals(c.STATE_GAME_MENU, c.state);
    }

    @Test
    public void j12SaveWritesTheBoardScoreAndDateToTheRecordStore() throws Exception {
        menu();
        Phone.purchase(c);
        play();
        press(SOFT_RIGHT);
        // The bought in-game menu wraps from 0 to 8, so it has nine entries.
        press(LEFT);
        assertEquals(8, c.subMenuIndex);
        press(RIGHT);
        press(SELECT);
        saveRound();
        // Record 2 holds the first save slot.
        byte[] record = c.recordStore.getRecord(2);
        Calendar now = Calendar.getInstance();
        // Bytes 0 to 2 hold the year less 2000, the month counted from 1, and the day.
        assertEquals(now.get(Calendar.YEAR) - 2000, record[0]);
        assertEquals(now.get(Calendar.MONTH) + 1, record[1]);
        assertEquals(now.get(Calendar.DATE), record[2]);
        // The score 1234 is split as 12 and 34.
        assertEquals(12, record[3]);
        assertEquals(34, record[4]);
        // Cells follow row by row from byte 5, so (3, 2) is at 5 + 2 * 9 + 3 = 26.
        assertEquals(5, record[5 + 2 * 9 + 3]);
        assertEquals(1, c.savedCount);
        press(SELECT);
        press(UP);
        // With one save the slot choice ends at 1, the first unused slot.
        press(DOWN, 3);
        assertEquals(1, c.saveSlot);
    }

    @Test
    public void j13LoadResumesASavedBoardAndWithNoSavesReturns() {
        menu();
        Phone.purchase(c);
        play();
        press(SOFT_RIGHT);
        press(RIGHT, 6);
        press(SELECT);
        assertEquals(c.STATE_LOAD, c.state);
        // With no saves, loading returns to the in-game menu.
        press(SELECT);
        assertEquals(c.STATE_GAME_MENU, c.state);
        // From load, six LEFT presses wrap to entry 0, continue.
        press(LEFT, 6);
        press(SELECT);
        saveRound();
        game.clearGrid();
        game.score = 0;
        press(RIGHT);
        press(SELECT);
        assertEquals(c.STATE_LOAD, c.state);
        // Choosing the saved slot resumes the saved board and score in play.
        press(SELECT);
        assertEquals(c.STATE_PLAY, c.state);
        assertEquals(5, game.grid[2][3]);
        assertEquals(1234, game.score);
        waitFor(() -> game.state == PuzzleBoard.STATE_PICK);
        // Loading adds no new balls: only the saved one is there.
        assertEquals(1, balls());
        finishRound();
        press(SELECT);
        // From the main menu, entry 4 opens the saved boards and SELECT loads the first.
        press(RIGHT, 4);
        press(SELECT);
        press(SELECT);
        assertEquals(1234, game.score);
        press(SOFT_RIGHT);
        press(LEFT, 5);
        press(SELECT);
        // SELECT from this help page returns to the in-game menu.
        assertEquals(c.STATE_HELP, c.state);
        press(SELECT);
        assertEquals(c.STATE_GAME_MENU, c.state);
    }

    @Test
    public void j14RecordsAreReadBackAtTheNextStart() {
        // Removes the host's file-based record stores so earlier runs leave no records.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        menu("--rms", "file");
        Phone.purchase(c);
        play();
        saveRound();
        // Three LEFT presses from save reach restart, which enters 1234 in the score table.
        press(LEFT, 3);
        press(SELECT);
        // A second start on the same files reads the score table, the count of sent messages and
        // the saved board back.
        c = Phone.start("--rms", "file");
        assertTrue(c.recordLoaded);
        assertEquals(1234, c.scores[0]);
        // lastScore holds the number of purchase messages sent, five once bought.
        assertEquals(5, c.lastScore);
        assertEquals(1, c.savedCount);
        assertEquals(5, c.boards[0][2][3]);
    }

    static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        // Children are deleted first because a directory that still has entries cannot be deleted.
        file.delete();
    }

    @Test
    public void j15OtherGamesBrowseSevenImagesWithWrap() {
        menu();
        press(LEFT, 2);
        press(SELECT);
        assertEquals(c.STATE_OTHER_GAMES, c.state);
        assertNotNull(c.otherGameImage);
        press(LEFT);
        // LEFT from image 0 wraps to 6, so there are seven images; each step loads the new one.
        assertEquals(6, c.otherGameIndex);
        assertNotNull(c.otherGameImage);
        press(RIGHT, 2);
        assertEquals(1, c.otherGameIndex);
        press(SELECT);
        assertEquals(c.STATE_MAIN_MENU, c.state);
        // Leaving the screen drops the image.
        assertNull(c.otherGameImage);
    }

    @Test
    public void j16ExitStopsTheGameAndDestroysTheMidlet() throws Exception {
        menu();
        MyMIDlet midlet = MyMIDlet.instance;
        press(RIGHT, 5);
        // Only the press is sent, without release or sync, because the press destroys the MIDlet
        // these helpers work through.
        Phone.display().keyPressed(SELECT);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(c.running);
        assertNull(c.player);
        try {
            // The closed record store makes any read throw, so reaching fail means it stayed open.
            c.recordStore.getNumRecords();
            fail("the record store is still open");
        } catch (RecordStoreNotOpenException expected) {
        }
    }

    /** A volume control that keeps its level, in place of the host's, which ignores levels. */
    static class Volume implements VolumeControl {
        /**
         * Last level set, read back by the test.
         */
        int level;

        public void setMute(boolean mute) {
        }

        public boolean isMuted() {
            return false;
        }

        public int setLevel(int level) {
            // Returns the level as set, with no clamping, so any limits seen come from the game.
            return this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

    @Test
    public void j17KeysOneAndThreeStepTheVolumeWithin0To100() {
        c = Phone.start();
        Volume volume = new Volume();
        c.volumeControl = volume;
        // '3' raises the level and stops at 100; '1' lowers 100 to 90, and from 5 it stops at 0.
        volume.level = 95;
        press('3');
        assertEquals(100, volume.level);
        press('1');
        assertEquals(90, volume.level);
        // The volume keys are checked again after play's SELECT, which leaves the title.
        play();
        volume.level = 5;
        press('1');
        assertEquals(0, volume.level);
    }

    @Test
    public void j18WithTheHostsSmsThePurchaseFailsUnpaid() throws Exception {
        menu();
        press(LEFT);
        // The unbought menu's last entry, 7, opens the purchase help.
        press(SELECT);
        assertEquals(c.STATE_BUY_HELP, c.state);
        assertEquals(6, c.pageCount);
        // The first page gives the price and counts of sent and still-needed messages.
        assertTrue(c.buyHelpPages[0][0].contains("资费5元"));
        assertTrue(c.buyHelpPages[0][0].contains("已经发送0条，点击购买后还需发送5条"));
        // SOFT_LEFT sends through the host's sms connector, which fails, so nothing is bought.
        press(SOFT_LEFT);
        Phone.awaitResult(c);
        assertFalse(c.purchased);
        assertFalse(c.recordLoaded);
        assertEquals(0, c.lastScore);
        assertTrue(c.failMessage.contains("已经发送0条，还需发送5条"));
        assertTrue(c.resultLines.size() > 1);
        // Byte 0 of record 1 is the bought flag and stays 0.
        assertEquals(0, c.recordStore.getRecord(1)[0]);
        press(SELECT);
        assertEquals(c.STATE_MAIN_MENU, c.state);
        press(RIGHT);
        // RIGHT from 7 wraps to 0, so the unbought menu keeps eight entries.
        assertEquals(0, c.menuIndex);
    }

    @Test
    public void j18OwnSmsConnectorSendsTheRestKeepsTheCountAndUnlocks() throws Exception {
        menu();
        // The connector fails on the third message, so two are sent and counted before the
        // failure.
        Object failing = Phone.registerSms(3);
        try {
            Phone.buy(c);
        } finally {
            ImplFactory.unregistedGCF("sms", failing);
        }
        assertFalse(c.purchased);
        assertEquals(2, c.lastScore);
        // Byte 11 of record 1 keeps that count, so a later purchase sends only the rest.
        assertEquals(2, c.recordStore.getRecord(1)[11]);
        assertTrue(c.failMessage.contains("已经发送2条，还需发送3条"));
        press(SELECT);
        Phone.purchase(c);
        // The purchase's own connector records three messages, bringing the total to five.
        assertEquals(3, Phone.sent.size());
        assertEquals("sms://6655 LORRADOR", Phone.sent.get(0));
        assertTrue(c.purchased);
        byte[] record = c.recordStore.getRecord(1);
        assertEquals(1, record[0]);
        assertEquals(5, record[11]);
        assertEquals(c.STATE_MAIN_MENU, c.state);
        press(LEFT);
        // Once bought the main menu wraps from 0 to 6, one entry shorter.
        assertEquals(6, c.menuIndex);
    }

    @Test
    public void j19TheSmallLayoutScrollsTheBoardAfterTheCursorAndTheLargeOneLoads() {
        menu("--rms", "memory", "--resizableDevice", "128", "160");
        // The 128-pixel-wide screen gets 20-pixel cells, too small for 9 cells, so the board
        // scrolls.
        assertEquals(20, c.cellPixels);
        play();
        Phone.hold(RIGHT, () -> game.cursorX == 8);
        Phone.hold(DOWN, () -> game.cursorY == 8);
        // The run loop updates the offsets after the cursor moves, hence the wait; at (8, 8) they
        // are 3 across and 2 down.
        waitFor(() -> c.scrollOffsetX == 3 && c.scrollOffsetY == 2);
        Phone.hold(LEFT, () -> game.cursorX == 0);
        waitFor(() -> c.scrollOffsetX == 0 && c.scrollOffsetY == 2);
        // A fresh start on a 240 by 320 screen picks the large layout.
        menu("--rms", "memory", "--resizableDevice", "240", "320");
        assertEquals(22, c.cellPixels);
        assertEquals(30, c.topMargin);
        assertEquals(231, c.diamondImage.getWidth());
    }

    @Test
    public void j20HideNotifyFreezesTheGameAndShowNotifyResumesIt() throws Exception {
        menu();
        play();
        game.clearGrid();
        game.grid[0][0] = 6;
        select(0, 0);
        // Starts a long move so that the ball is still travelling when the game is hidden.
        select(0, 8);
        Display display = Display.getDisplay(MyMIDlet.instance);
        // Showing another screen hides the canvas, which must stop the game's frames.
        display.setCurrent(new Form("call"));
        Phone.sync();
        int step = game.pathStep;
        Thread.sleep(2000);
        // The path step and state stay unchanged over two seconds while hidden.
        assertEquals(step, game.pathStep);
        assertEquals(PuzzleBoard.STATE_MOVE_DONE, game.state);
        // Restarting the app must bring the canvas back and let the move finish at (0, 8).
        MIDletBridge.getMIDletAccess().startApp();
        Phone.sync();
        assertSame(c, display.getCurrent());
        waitFor(() -> game.state == PuzzleBoard.STATE_PICK);
        assertEquals(6, game.grid[8][0]);
    }
}
