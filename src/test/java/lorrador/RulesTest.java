/*
 * Checks the game's rules on the board and canvas by calling their methods directly, without keys.
 * `begin` buys the game, starts a round and disables repainting, after which each test sets up
 * cells with `put` and steps frames itself through `settle`. The tests cover path finding, line
 * marking and scoring, spawning, undo, the score and board record layouts, the burst animation and
 * how the purchase text is wrapped. Only the purchase-page test drives keys, because it needs the
 * screens.
 */
package lorrador;

import static lorrador.Phone.DOWN;
import static lorrador.Phone.LEFT;
import static lorrador.Phone.RIGHT;
import static lorrador.Phone.SELECT;
import static lorrador.Phone.UP;
import static lorrador.Phone.press;
import static lorrador.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the jobs rest on. Each test buys the game through its own sms connector, starts a
 * round and then stops the run loop, so that it steps the board itself.
 */
public class RulesTest {

    /**
     * Canvas of the started phone.
     */
    GameScreen2 c;

    /**
     * Board of the bought round that begin starts.
     */
    PuzzleBoard game;

    @After
    public void stop() {
        Phone.stop();
    }

    /**
     * Title, main menu, purchase, then SELECT on entry 0 starts a bought round.
     */
    void begin() throws Exception {
        c = Phone.start();
        press(SELECT);
        Phone.purchase(c);
        press(SELECT);
        game = c.game;
        waitFor(() -> game.state == PuzzleBoard.STATE_PICK);
        // With repainting off the run loop no longer steps the board, so the test's own update
        // calls are the only ones.
        c.repaintEnabled = false;
        // Three frame delays let a frame already in progress finish, and sync then drains queued
        // events.
        Thread.sleep(3 * c.delayMs);
        Phone.sync();
        game.clearGrid();
        game.score = 0;
    }

    /** Runs the board's frames until it is back in picking, or the round ends. */
    void settle() {
        // At most 500 frames, so a state that never settles fails the test's checks instead of
        // hanging.
        for (int i = 0; i < 500 && game.state != PuzzleBoard.STATE_PICK
                && game.state != PuzzleBoard.STATE_OVER; i++) {
            game.update();
        }
    }

    void select(int x, int y) {
        game.cursorX = x;
        game.cursorY = y;
        // Calls the board's select handler directly, with no key event.
        game.onSelect();
    }

    void put(int colour, int[][] cells) {
        for (int i = 0; i < cells.length; i++) {
            // Cells are {x, y} pairs, while the grid is indexed [y][x].
            game.grid[cells[i][1]][cells[i][0]] = colour;
        }
    }

    @Test
    public void thePathIsTheShortestAroundAWallAndOneStepToANeighbour() throws Exception {
        begin();
        for (int y = 0; y < 8; y++) {
            // A wall of colour 7 fills column 1 from row 0 to row 7, leaving a gap only at row 8.
            game.grid[y][1] = 7;
        }
        game.grid[0][0] = 3;
        select(0, 0);
        select(2, 0);
        assertEquals(PuzzleBoard.STATE_MOVE_DONE, game.state);
        // Around the wall the shortest path is 8 down, 2 across and 8 up, 18 steps, not counting
        // the start cell.
        assertEquals(18, game.path.size());
        int x = 0;
        int y = 0;
        for (int i = 0; i < game.path.size(); i++) {
            int[] step = (int[]) game.path.elementAt(i);
            // Each step is one cell away from the one before and lands on an empty cell.
            assertEquals(1, Math.abs(step[0] - x) + Math.abs(step[1] - y));
            assertEquals(0, game.grid[step[1]][step[0]]);
            x = step[0];
            y = step[1];
        }
        assertEquals(2, x);
        assertEquals(0, y);
        settle();
        assertEquals(3, game.grid[0][2]);
        // Empties (2, 1) so the next move goes to a neighbouring cell, which needs one step.
        game.grid[1][2] = 0;
        select(2, 0);
        select(2, 1);
        assertEquals(1, game.path.size());
        assertArrayEquals(new int[]{2, 1}, new int[]{((int[]) game.path.elementAt(0))[0],
                ((int[]) game.path.elementAt(0))[1]});
    }

    @Test
    public void fivesClearInEveryDirectionFoursDoNotAndACrossOfTwoFivesGives50()
            throws Exception {
        begin();
        // Vertical, diagonal and anti-diagonal fives; marking from the last cell of each finds all
        // five.
        int[][][] fives = {{{2, 0}, {2, 1}, {2, 2}, {2, 3}, {2, 4}},
                {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}},
                {{0, 8}, {1, 7}, {2, 6}, {3, 5}, {4, 4}}};
        for (int i = 0; i < fives.length; i++) {
            game.clearGrid();
            put(4, fives[i]);
            game.clearMarks();
            game.markLinesAt(fives[i][4][0], fives[i][4][1]);
            assertEquals(5, game.countMarks());
        }
        game.clearGrid();
        // Four in a row mark nothing.
        put(4, new int[][]{{0, 8}, {1, 8}, {2, 8}, {3, 8}});
        game.clearMarks();
        game.markLinesAt(3, 8);
        assertEquals(0, game.countMarks());
        game.clearGrid();
        // A row and a column of colour 5 sharing (4, 4) mark nine cells, which score 50.
        put(5, new int[][]{{0, 4}, {1, 4}, {2, 4}, {3, 4}, {4, 4}, {4, 5}, {4, 6}, {4, 7},
                {4, 8}});
        game.clearMarks();
        game.markLinesAt(4, 4);
        game.matchCount = game.countMarks();
        assertEquals(9, game.matchCount);
        game.startClearing('W');
        settle();
        assertEquals(50, game.score);
        assertEquals(81, game.countEmpty());
    }

    @Test
    public void spawnedBallsFillTheLastCellsAndTheLinesTheyMakeClear() throws Exception {
        begin();
        JobsTest.fillBoard(game);
        // Row 0 gets two balls of colour 3 and three holes; three new balls of colour 3 fill the
        // holes and complete five.
        put(3, new int[][]{{0, 0}, {1, 0}});
        put(0, new int[][]{{2, 0}, {3, 0}, {4, 0}});
        game.nextColors = new int[]{3, 3, 3};
        game.spawnBalls();
        assertEquals(3, game.spawned.size());
        assertEquals(0, game.countEmpty());
        game.startPlacement();
        settle();
        // The placed line clears, scoring 10 and leaving five empty cells; the slide step is back
        // at 0.
        assertEquals(10, game.score);
        assertEquals(5, game.countEmpty());
        assertEquals(0, game.slideStep);
        JobsTest.fillBoard(game);
        // Two holes with three preview colours get two balls, filling the board and ending the
        // round.
        put(0, new int[][]{{8, 8}, {8, 7}});
        game.spawnBalls();
        assertEquals(2, game.spawned.size());
        game.startPlacement();
        settle();
        assertEquals(PuzzleBoard.STATE_OVER, game.state);
    }

    @Test
    public void undoWorksOnceAndNeverTakesTheScoreBelowZero() throws Exception {
        begin();
        game.grid[0][0] = 2;
        game.score = 10;
        select(0, 0);
        select(0, 2);
        settle();
        // A move leaves a snapshot for undo.
        assertTrue(game.hasSnapshot);
        game.stepUndo();
        assertEquals(PuzzleBoard.STATE_UNDO, game.state);
        settle();
        // Undo costs 30 points but stops at 0, and the ball returns to (0, 0).
        assertEquals(0, game.score);
        assertEquals(2, game.grid[0][0]);
        // The snapshot is used up, so a second undo stays in picking.
        game.stepUndo();
        assertEquals(PuzzleBoard.STATE_PICK, game.state);
    }

    @Test
    public void theScoreTableKeepsItsOrderAndRecordOneItsLayout() throws Exception {
        begin();
        c.scores = new int[]{50, 40, 30, 20, 10};
        int[] scores = {35, 20, 40};
        for (int i = 0; i < scores.length; i++) {
            game.score = scores[i];
            c.saveScore();
        }
        // 35 and 40 are inserted in place, while 20 ties with the last entry and drops out.
        assertArrayEquals(new int[]{50, 40, 40, 35, 30}, c.scores);
        c.insertScore(1234);
        byte[] record = c.recordStore.getRecord(1);
        assertEquals(12, record.length);
        // Byte 0 is the bought flag, then each score is a hundreds byte and a remainder byte, so
        // 1234 is 12, 34; byte 11 is the sent-message count, 5.
        assertArrayEquals(new byte[]{1, 12, 34, 0, 50, 0, 40, 0, 40, 0, 35, 5}, record);
        c.scores = new int[5];
        c.loadSettings();
        assertArrayEquals(new int[]{1234, 50, 40, 40, 35}, c.scores);
        assertEquals(5, c.lastScore);
    }

    @Test
    public void boardRecordsHoldDateScoreAndCellsInContiguousSlots() throws Exception {
        begin();
        game.grid[1][2] = 6;
        game.score = 205;
        c.saveBoard(0);
        // Saving the same slot twice overwrites it, so the count stays 1.
        c.saveBoard(0);
        assertEquals(1, c.savedCount);
        game.grid[1][2] = 7;
        game.grid[8][8] = 1;
        c.saveBoard(1);
        assertEquals(2, c.savedCount);
        // Slot 1 is record 3, since slots start at record 2.
        byte[] record = c.recordStore.getRecord(3);
        // 86 bytes: 5 for date and score, then 81 cells; 205 is stored as 2, 5.
        assertEquals(86, record.length);
        assertEquals(2, record[3]);
        assertEquals(5, record[4]);
        // Cell (2, 1) is at 5 + 9 + 2 = 16 and (8, 8) at the last byte, 85.
        assertEquals(7, record[5 + 9 + 2]);
        assertEquals(1, record[85]);
        c.boards = new byte[5][9][9];
        // Reading back finds both slots and their cells.
        c.loadBoards();
        assertEquals(2, c.savedCount);
        assertEquals(6, c.boards[0][1][2]);
        assertEquals(7, c.boards[1][1][2]);
    }

    @Test
    public void aBurstRisesAndSpreadsThenEndsAfter15Steps() throws Exception {
        begin();
        Ball ball = game.cells[4][4];
        ball.reset();
        // The first update after reset makes the burst active.
        ball.update();
        assertEquals(Ball.STATE_ACTIVE, ball.state);
        ball.update();
        for (int i = 0; i < 8; i++) {
            // After the second update all 8 pieces sit above the centre, the first four right of
            // it and the rest not.
            assertTrue(ball.positions[i][1] < ball.centerY);
            assertEquals(i < 4, ball.positions[i][0] > ball.centerX);
        }
        for (int i = 0; i < 14; i++) {
            ball.update();
        }
        assertEquals(Ball.STATE_ACTIVE, ball.state);
        // After 16 updates the burst is still active, and the next one returns it to reset.
        ball.update();
        assertEquals(Ball.STATE_RESET, ball.state);
    }

    static String join(Vector lines) {
        // Concatenates the lines with no separator, so wrapped lines can be compared with the
        // source text.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            text.append(lines.elementAt(i));
        }
        return text.toString();
    }

    @Test
    public void purchasePagesWrapAtTwoWidthsAndScrollToTheirLastLine() {
        c = Phone.start("--rms", "memory", "--resizableDevice", "128", "128");
        press(SELECT);
        press(LEFT);
        press(SELECT);
        assertEquals(c.STATE_BUY_HELP, c.state);
        for (int page = 0; page < c.pageCount; page++) {
            String text = c.buyHelpPages[page][0];
            Vector lines = c.pageLines[page];
            // Lines needed at full width, rounded up; e.g. 50 characters at 12 per line need 5.
            int firstPass = (text.length() + c.charsPerLine - 1) / c.charsPerLine;
            // A page needing more than linesPerPage - 1 lines is wrapped at the smaller width
            // instead.
            int width = firstPass > c.linesPerPage - 1 ? c.charsPerLineSmall : c.charsPerLine;
            assertEquals(text, join(lines));
            for (int i = 0; i < lines.size() - 1; i++) {
                // Every line but the last is full width, and the lines joined give the page text
                // back.
                assertEquals(width, ((String) lines.elementAt(i)).length());
            }
        }
        assertEquals(c.charsPerLineSmall, ((String) c.pageLines[2].elementAt(0)).length());
        assertEquals(c.charsPerLine, ((String) c.pageLines[4].elementAt(0)).length());
        press(RIGHT, 2);
        press(DOWN, 20);
        // Scrolling stops once the last line is shown, at the page's line count less linesPerPage
        // - 1, and upward at 0.
        assertEquals(c.pageScroll[2][0] - (c.linesPerPage - 1), c.pageScroll[2][1]);
        press(UP, 20);
        assertEquals(0, c.pageScroll[2][1]);
        // SELECT on the purchase page sends through the host's sms connector, which fails.
        press(SELECT);
        Phone.awaitResult(c);
        assertFalse(c.purchased);
        assertEquals(c.failMessage, join(c.resultLines));
        press(DOWN, 30);
        // The result text scrolls the same way, stopping at its line count less linesPerPage - 1.
        assertEquals(c.resultScroll[0] - (c.linesPerPage - 1), c.resultScroll[1]);
    }
}
