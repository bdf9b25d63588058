/*
 * Runs a 9 x 9 coloured-ball game in which the player hovers a cursor, picks a ball, then picks an
 * empty cell the ball can reach through empty orthogonal neighbours, and the ball walks a shortest
 * path there. After a move, or after new balls land, runs of five or more same-coloured balls
 * through those cells (row, column or either diagonal) flash and are removed for (count - 4) * 10
 * points. A move that clears nothing drops up to three balls of the previewed colours into random
 * empty cells. Input handlers (onDirection, onSelect, stepUndo) and update() all act through the
 * int state, and each animation phase ends by calling the start method of the next; paint reads
 * the same grid, timers and state to draw. resetGame seeds the first five balls and the preview;
 * until some state is set, state is 0 and update() dispatches nothing.
 */
package lorrador;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 九宫格棋盘类，负责棋盘数据、状态机、渲染三大功能
public class PuzzleBoard {
    /**
     * Shared game object supplying layout sizes, images, scroll offsets, the record flag and score
     * saving; every draw method reads from it.
     */
    GameScreen game;
    /**
     * Holds one of the STATE_ constants below; update(), the input handlers and the draw methods
     * all branch on it.
     */
    int state;
    /**
     * Transitions: PICK to MOVE on choosing a ball, MOVE back to PICK or on to MOVE_DONE once a
     * path exists, MOVE_DONE to OVER, CLEAR ('W') or PLACE, PLACE to CLEAR ('A'), NEXT or OVER,
     * CLEAR and NEXT to PICK, and PICK or MOVE to UNDO and back to PICK.
     */
    static final int STATE_PICK = 1;
    static final int STATE_MOVE = 2;
    static final int STATE_MOVE_DONE = 3;
    static final int STATE_PLACE = 4;
    static final int STATE_CLEAR = 5;
    static final int STATE_NEXT = 6;
    static final int STATE_UNDO = 7;
    static final int STATE_OVER = 8;

    /**
     * Colour per cell indexed [row][column], that is [y][x]: 0 is empty and 1-7 a ball colour,
     * since every colour is made as abs(nextInt() % 7) + 1. Search and draw loops treat any value
     * above 0 as occupied.
     */
    int[][] grid = new int[9][9];
    int boardX;
    int boardY;
    /**
     * Pixel size of one cell; the board spans cellSize * 9 pixels, and the cell sprites are
     * cellSize - 1 wide so they fit inside the one-pixel grid lines.
     */
    int cellSize;
    /**
     * Cursor cell as column then row, kept within 0-8 by moveCursor and used as
     * grid[cursorY][cursorX].
     */
    int cursorX;
    int cursorY;
    /**
     * Hovered ball, or -1/-1 when the cursor is on an empty cell; selectAtCursor keeps it equal to
     * the cursor whenever the cursor rests on a ball other than the anchor.
     */
    int selX = -1;
    int selY = -1;
    /**
     * Ball chosen to move, -1/-1 when none. In STATE_MOVE_DONE it follows the ball cell by cell
     * along the path, so after the walk it names the destination.
     */
    int anchorX = -1;
    int anchorY = -1;
    /**
     * Target empty cell of the current move and the root, at distance 0, of the distance flood.
     */
    int endX = -1;
    int endY = -1;
    static final int MODE_NONE = 0;
    static final int MODE_A = 1;
    static final int MODE_B = 2;
    static final int MODE_C = 3;
    /**
     * Free-cell cursor frame, cycling 0-3 once per tickAnimations call.
     */
    int animFrame;
    /**
     * Hover frame of the selected ball, 0-3; reset to 0 whenever the selection moves to a
     * different ball.
     */
    int cursorFrame;
    /**
     * Anchor pulse counter, 0-7, advanced only while an anchor is set in STATE_MOVE.
     */
    int pulseTick;
    /**
     * Waypoints as int[]{x, y, timer}, the anchor's first step first and the end cell last. timer
     * is -1 until the ball enters that cell, then climbs to 10 for the trailing glow.
     */
    Vector path;
    int pathStep;
    /**
     * Steps from each empty cell to the end cell through empty orthogonal neighbours; -1 means
     * unreached or occupied.
     */
    int[][] distances;
    /**
     * Final value of each spawn timer; isSpawnDone waits for every new ball to reach it, and
     * drawBalls ends the glow there.
     */
    int frameLimit;
    /**
     * Scratch list of empty cells, rebuilt on each spawnBalls call as int[]{x, y, -1}.
     */
    Vector emptyCells;
    /**
     * Colours of the next balls, shown by drawOverlay and written to the grid in this order by
     * spawnBalls.
     */
    int[] nextColors;
    /**
     * Balls placed by the latest spawnBalls call as int[]{x, y, timer}; timer starts at -1 and
     * climbs to frameLimit in updateSpawnTimers.
     */
    Vector spawned;
    /**
     * 1 on every cell belonging to a run of five or more, set by the mark methods and zeroed by
     * clearMarks.
     */
    int[][] clearMask;
    /**
     * Clear animation counter, 1 to flashMax (17); marked cells are emptied on the tick it equals
     * flashMax.
     */
    int flashStep;
    int flashMax;
    /**
     * Count of distinct marked cells at the last check; the score for a clear comes from it.
     */
    int matchCount;
    /**
     * 'W' when the clear follows a player move, 'A' when it follows a spawn.
     */
    char clearTrigger;
    /**
     * Preview slide counter for STATE_NEXT, 1-5; updateSpawn returns to STATE_PICK at 5.
     */
    int slideStep;
    /**
     * True from the start of a move until an undo consumes it or resetGame runs; gates undo and
     * the undo icon in drawOverlay.
     */
    boolean hasSnapshot;
    /**
     * Undo animation counter, 0 to undoLimit (26), reset to 0 when the undo completes.
     */
    int undoTick;
    int undoLimit;
    /**
     * Grid as it stood when the last move began; savedColors holds the preview colours of that
     * moment.
     */
    int[][] snapshotGrid;
    /**
     * Per-cell undo mark written by markUndoDiff: 0 unchanged, 1 ball gone since the snapshot, 2
     * ball added since the snapshot.
     */
    int[][] diffGrid;
    int[] savedColors;
    int score;
    /**
     * Completed moves since resetGame; with no record loaded, reaching turnLimit (15) ends the
     * game.
     */
    int turnCount;
    int turnLimit;
    Random rng;
    /**
     * One Ball per cell, built at the cell centre; the board calls their update() at set animation
     * ticks, and update() and paint tick and draw those in Ball.STATE_ACTIVE.
     */
    Ball[][] cells;
    /**
     * HUD positions: previewX for the undo icon, nextBallsX for the three preview balls, scoreX as
     * the right edge of the score, and infoY as the shared top line.
     */
    int previewX;
    int nextBallsX;
    int scoreX;
    int infoY;

    /**
     * Copies the board origin and cell size from the game, picks HUD positions for the screen size
     * and builds a Ball at each cell centre; state stays 0 until a start method sets it.
     */
    public PuzzleBoard(GameScreen game) {
        this.path = new Vector();
        this.distances = new int[9][9];
        this.frameLimit = 17;
        this.emptyCells = new Vector();
        this.nextColors = new int[3];
        this.spawned = new Vector();
        this.clearMask = new int[9][9];
        this.flashMax = 17;
        this.hasSnapshot = false;
        this.undoLimit = 26;
        this.snapshotGrid = new int[9][9];
        this.diffGrid = new int[9][9];
        this.savedColors = new int[3];
        this.turnLimit = 15;
        this.rng = new Random();
        this.cells = new Ball[9][9];
        this.game = game;
        this.boardX = game.boardOffset;
        this.boardY = game.boardOffsetY;
        this.cellSize = game.cellPixels;
        // Screens narrower than 176 px get tighter HUD offsets and a score ending 8 px from the
        // screen edge; wider ones end the score 20 px inside the board's right edge.
        if (game.screenWidth < 176) {
            this.previewX = this.boardX + 4;
            this.nextBallsX = this.boardX + 30;
            this.scoreX = game.screenWidth - 8;
        } else {
            this.previewX = this.boardX + 15;
            this.nextBallsX = this.boardX + 60;
            this.scoreX = (this.boardX + (this.cellSize * 9)) - 20;
        }
        // Screens 160 px tall or less put the HUD at y = 5; taller ones put it 16 px above the
        // board.
        if (game.screenHeight <= 160) {
            this.infoY = 5;
        } else {
            this.infoY = this.boardY - 16;
        }
        for (int ri = 0; ri < 9; ri++) {
            for (int ci = 0; ci < 9; ci++) {
                this.grid[ri][ci] = 0;
                this.distances[ri][ci] = 0;
                this.clearMask[ri][ci] = 0;
                this.snapshotGrid[ri][ci] = 0;
                // Centre example: boardX 10, cellSize 20 and column 2 give x = 10 + 40 + 10 = 60.
                this.cells[ri][ci] = new Ball(game, this.boardX + (ci * this.cellSize) + (this.cellSize / 2), this.boardY + (ri * this.cellSize) + (this.cellSize / 2));
            }
        }
    }

    /**
     * Drops the anchor and selects the ball under the cursor if there is one, so the hover shows
     * at once instead of waiting for the next selectAtCursor.
     */
    public void startPick() {
        this.state = STATE_PICK;
        clearAnchor();
        if (this.grid[this.cursorY][this.cursorX] > 0) {
            this.selX = this.cursorX;
            this.selY = this.cursorY;
        } else {
            this.selX = -1;
            this.selY = -1;
            this.cursorFrame = 0;
        }
    }

    /**
     * Enters STATE_MOVE with the given ball as anchor; onSelect clears the selection first because
     * drawBalls tests selection before anchor and would otherwise draw the anchor with hover
     * frames.
     */
    public void beginDrag(int cx, int cy) {
        this.state = STATE_MOVE;
        setAnchor(cx, cy);
    }

    /**
     * Called once a path is found and before any ball moves, so the snapshot holds the pre-move
     * grid and preview colours.
     */
    public void saveState() {
        this.state = STATE_MOVE_DONE;
        saveSnapshot();
    }

    /**
     * Entered after spawnBalls has filled spawned; the selection is recomputed from the cursor
     * because a new ball may have landed under it.
     */
    public void startPlacement() {
        this.state = STATE_PLACE;
        clearSelection();
        if (this.grid[this.cursorY][this.cursorX] > 0) {
            this.selX = this.cursorX;
            this.selY = this.cursorY;
            this.cursorFrame = 0;
        } else {
            this.selX = -1;
            this.selY = -1;
            this.cursorFrame = 0;
        }
        // Kicks the first spawned ball's timer from -1 to 0 so the staggered chain starts on this
        // tick.
        updateSpawnTimers();
    }

    /**
     * Expects clearMask and matchCount already set; advanceFlash takes flashStep from 0 to 1, so
     * the first drawn glow uses column 0.
     */
    public void startClearing(char trigger) {
        this.state = STATE_CLEAR;
        this.clearTrigger = trigger;
        advanceFlash();
    }

    /**
     * Rolls the colours for the coming spawn and starts the slide at slideStep 1; the grid is not
     * touched here.
     */
    public void startSpawn() {
        this.state = STATE_NEXT;
        rollNextColors();
        advanceSpawnStep();
    }

    /**
     * Compares snapshot and current grid to decide which cells animate during undo; cells holding
     * a ball in both stay 0 even if the colour differs.
     */
    public void markUndoDiff() {
        this.state = STATE_UNDO;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                this.diffGrid[i][j] = 0;
                // The moved ball's old cell and any cleared ball end up as 1; the moved ball's new
                // cell and any spawned ball end up as 2.
                if (this.snapshotGrid[i][j] > 0 && this.grid[i][j] == 0) {
                    this.diffGrid[i][j] = 1;
                } else if (this.snapshotGrid[i][j] == 0 && this.grid[i][j] > 0) {
                    this.diffGrid[i][j] = 2;
                }
            }
        }
    }

    /**
     * Update() has no handler for STATE_OVER, so the board freezes here; the score is saved only
     * when the game reports a loaded record.
     */
    public void endGame() {
        this.state = STATE_OVER;
        if (this.game.recordLoaded) {
            this.game.saveScore();
        }
    }

    /**
     * Direction codes are 0 left, 1 right, 2 up, 3 down; the cursor moves only in STATE_PICK and
     * STATE_MOVE.
     */
    public void onDirection(int dir) {
        if (this.state == STATE_PICK) {
            moveCursor(dir);
        } else if (this.state == STATE_MOVE) {
            moveCursor(dir);
        }
    }

    /**
     * In STATE_PICK a ball under the cursor becomes the anchor. In STATE_MOVE a ball re-targets or
     * releases the anchor, and an empty cell starts pathfinding toward it.
     */
    public void onSelect() {
        if (this.state == STATE_PICK) {
            if (this.grid[this.cursorY][this.cursorX] > 0) {
                clearSelection();
                beginDrag(this.cursorX, this.cursorY);
            }
        } else if (this.state == STATE_MOVE) {
            if (this.grid[this.cursorY][this.cursorX] > 0) {
                // Choosing the anchor again cancels the pick and returns to STATE_PICK.
                if (this.cursorX == this.anchorX && this.cursorY == this.anchorY) {
                    clearAnchor();
                    startPick();
                } else if (this.cursorX == this.selX && this.cursorY == this.selY) {
                    // The hovered ball becomes the new anchor; dropping the hover first lets
                    // drawBalls give it the pulse frames.
                    clearSelection();
                    setAnchor(this.cursorX, this.cursorY);
                } else {
                    setAnchor(this.cursorX, this.cursorY);
                }
            } else {
                // Distances flood out from the chosen empty cell, and the anchor's best neighbour
                // decides reachability; with no reachable neighbour the state stays STATE_MOVE and
                // nothing moves.
                setEnd(this.cursorX, this.cursorY);
                computeDistances();
                int minDist = minNeighborDistance();
                // -1 means no neighbour of the anchor was reached; 0 means the end cell is
                // adjacent, so the path is that single cell.
                if (minDist != -1) {
                    buildPath(minDist);
                    saveState();
                }
            }
        }
    }

    /**
     * Undo starts only from STATE_PICK or STATE_MOVE, and only while a snapshot exists. In
     * STATE_UNDO each tick advances undoTick; once it equals undoLimit (26), the pre-move grid and
     * next colours come back, 30 points are taken (floored at 0) and the snapshot is consumed.
     * Only the last move can be undone.
     */
    public void stepUndo() {
        if (this.state != STATE_PICK && this.state != STATE_MOVE) {
            if (this.state == STATE_UNDO) {
                if (this.undoTick == this.undoLimit) {
                    this.hasSnapshot = false;
                    this.undoTick = 0;
                    this.score -= 30;
                    if (this.score < 0) {
                        this.score = 0;
                    }
                    // Copying the whole snapshot back reverses the move together with any clear or
                    // spawn that followed it in the same turn.
                    for (int ri = 0; ri < 9; ri++) {
                        for (int ci = 0; ci < 9; ci++) {
                            this.grid[ri][ci] = this.snapshotGrid[ri][ci];
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        this.nextColors[i] = this.savedColors[i];
                    }
                    // STATE_PICK again, with hasSnapshot false, so further stepUndo calls do
                    // nothing until the next move saves a snapshot.
                    startPick();
                    return;
                }
                advanceUndo();
                return;
            }
            return;
        }
        if (this.hasSnapshot) {
            markUndoDiff();
        }
    }

    /**
     * Advances the free-cell cursor frame and refreshes the hover; only STATE_MOVE also advances
     * the anchor pulse.
     */
    public void updateSelection() {
        if (this.state == STATE_PICK) {
            tickAnimations();
            selectAtCursor();
        } else if (this.state == STATE_MOVE) {
            tickAnimations();
            selectAtCursor();
            advancePulseIfAnchored();
        }
    }

    /**
     * Every waypoint must reach 10, and an empty path counts as done. The last waypoint is entered
     * on the nth stepPath call at 1 and needs nine more, so an n-cell path finishes after n + 9
     * calls.
     */
    public boolean isPathDone() {
        int size = this.path.size();
        for (int i = 0; i < size; i++) {
            int[] waypoint = (int[]) this.path.elementAt(i);
            if (waypoint[2] != 10) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the ball one waypoint per tick; once done it checks lines at the destination, counts
     * the move and goes on to the turn limit, a clear or a spawn.
     */
    public void finishMove() {
        if (this.state == STATE_MOVE_DONE) {
            tickAnimations();
            if (isPathDone()) {
                clearEnd();
                clearPath();
                clearMarks();
                // anchorX/anchorY now name the destination because stepPath moved them with the
                // ball, so marking must come before clearAnchor sets them to -1.
                markLinesAt(this.anchorX, this.anchorY);
                clearAnchor();
                this.turnCount++;
                // Without a loaded record the game ends at exactly turnLimit moves, before that
                // move's lines are counted.
                if (!this.game.recordLoaded && this.turnCount == this.turnLimit) {
                    endGame();
                    return;
                }
                // Five is the minimum because each mark method only marks runs of five or more.
                this.matchCount = countMarks();
                if (this.matchCount >= 5) {
                    startClearing('W');
                    return;
                } else {
                    // A move that clears nothing brings new balls; a move that clears brings none
                    // this turn and keeps the same preview colours.
                    spawnBalls();
                    startPlacement();
                    return;
                }
            }
            stepPath();
        }
    }

    /**
     * True once every spawned ball's timer equals frameLimit; an empty spawned list counts as done
     * at once.
     */
    public boolean isSpawnDone() {
        int size = this.spawned.size();
        for (int i = 0; i < size; i++) {
            int[] entry = (int[]) this.spawned.elementAt(i);
            if (entry[2] != this.frameLimit) {
                return false;
            }
        }
        return true;
    }

    /**
     * Animates the new balls; when all timers finish, lines are checked at each new ball, and the
     * turn then clears, shows the next preview or ends on a full board.
     */
    public void updatePlacement() {
        if (this.state == STATE_PLACE) {
            tickAnimations();
            selectAtCursor();
            if (isSpawnDone()) {
                clearMarks();
                // Runs through different new balls may share cells; countMarks counts each cell
                // once, so overlaps are not scored twice.
                for (int i = 0; i < this.spawned.size(); i++) {
                    int[] entry = (int[]) this.spawned.elementAt(i);
                    markLinesAt(entry[0], entry[1]);
                }
                this.matchCount = countMarks();
                if (this.matchCount >= 5) {
                    startClearing('A');
                    return;
                } else if (countEmpty() > 0) {
                    startSpawn();
                    return;
                } else {
                    endGame();
                    return;
                }
            }
            updateSpawnTimers();
        }
    }

    /**
     * Counts flashStep up to flashMax; on that tick marked cells are emptied, the score is added
     * and control returns to STATE_PICK.
     */
    public void updateFlash() {
        if (this.state == STATE_CLEAR) {
            if (this.flashStep == this.flashMax) {
                this.flashStep = 0;
                for (int ri = 0; ri < 9; ri++) {
                    for (int ci = 0; ci < 9; ci++) {
                        if (this.clearMask[ri][ci] == 1) {
                            this.grid[ri][ci] = 0;
                        }
                    }
                }
                // Ten points per ball beyond four: 5 balls give 10, 6 give 20, and two crossing
                // runs of five sharing a cell mark 9 cells for 50.
                this.score += (this.matchCount - 4) * 10;
                // Only a clear caused by placed balls ('A') rolls fresh next colours. startPick
                // runs last either way, so the state always ends at STATE_PICK and the STATE_NEXT
                // preview does not play here; only the colours are rolled and slideStep stays 0.
                if (this.clearTrigger == 'A') {
                    rollNextColors();
                }
                startPick();
                return;
            }
            advanceFlash();
        }
    }

    /**
     * After the fifth step slideStep is reset so the next startSpawn counts again from 1.
     */
    public void updateSpawn() {
        if (this.state == STATE_NEXT) {
            tickAnimations();
            selectAtCursor();
            if (this.slideStep == 5) {
                this.slideStep = 0;
                startPick();
                return;
            }
            advanceSpawnStep();
        }
    }

    /**
     * Each direction stops at the board edge instead of wrapping.
     */
    public void moveCursor(int dir) {
        if (dir == 0) {
            if (this.cursorX > 0) {
                this.cursorX--;
                return;
            }
            return;
        }
        if (dir == 1) {
            if (this.cursorX < 8) {
                this.cursorX++;
                return;
            }
            return;
        }
        if (dir == 2) {
            if (this.cursorY > 0) {
                this.cursorY--;
                return;
            }
            return;
        }
        if (dir == 3 && this.cursorY < 8) {
            this.cursorY++;
        }
    }

    public void tickAnimations() {
        advanceFrame();
    }

    /**
     * Cycles 0-3 and wraps to 0 on reaching 4.
     */
    public void advanceFrame() {
        this.animFrame++;
        if (this.animFrame == 4) {
            this.animFrame = 0;
        }
    }

    public boolean isSelected(int x, int y) {
        return x == this.selX && y == this.selY;
    }

    /**
     * Advanced only while the cursor stays on the same selected ball.
     */
    public void advanceCursorFrame() {
        this.cursorFrame++;
        if (this.cursorFrame == 4) {
            this.cursorFrame = 0;
        }
    }

    public void clearSelection() {
        this.selX = -1;
        this.selY = -1;
        this.cursorFrame = 0;
    }

    /**
     * The cursor on the anchor leaves the selection alone; a different ball is selected with frame
     * 0, the same ball advances its frame, and an empty cell clears it.
     */
    public void selectAtCursor() {
        if (this.cursorX != this.anchorX || this.cursorY != this.anchorY) {
            if (this.selX == -1 && this.selY == -1) {
                if (this.grid[this.cursorY][this.cursorX] > 0) {
                    this.selX = this.cursorX;
                    this.selY = this.cursorY;
                    this.cursorFrame = 0;
                    return;
                }
                return;
            }
            if (this.grid[this.cursorY][this.cursorX] > 0) {
                if (this.cursorX == this.selX && this.cursorY == this.selY) {
                    advanceCursorFrame();
                } else {
                    this.selX = this.cursorX;
                    this.selY = this.cursorY;
                    this.cursorFrame = 0;
                }
            } else {
                clearSelection();
            }
        }
    }

    public boolean isAnchor(int x, int y) {
        return x == this.anchorX && y == this.anchorY;
    }

    /**
     * Runs 0-7; drawCursor maps values to frames and drawAnchorBall adds it to sprite column 3.
     */
    public void advancePulse() {
        this.pulseTick++;
        if (this.pulseTick == 8) {
            this.pulseTick = 0;
        }
    }

    /**
     * Resets pulseTick too, unlike clearAnchorCoords, so the next anchor starts its pulse at 0.
     */
    public void clearAnchor() {
        this.anchorX = -1;
        this.anchorY = -1;
        this.pulseTick = 0;
    }

    /**
     * Holds the pulse still while no anchor is set.
     */
    public void advancePulseIfAnchored() {
        if (this.anchorX < 0 && this.anchorY < 0) {
            return;
        }
        advancePulse();
    }

    public void setAnchor(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
        this.pulseTick = 0;
    }

    public void setEnd(int x, int y) {
        this.endX = x;
        this.endY = y;
    }

    /**
     * Empties grid, path and distances, zeroes score, turns and the snapshot, drops five random
     * balls, then enters the preview slide, which rolls the first three next colours.
     */
    public void resetGame() {
        resetCursor();
        clearAnchorCoords();
        clearEnd();
        clearGrid();
        clearDistances();
        clearPath();
        this.score = 0;
        this.turnCount = 0;
        this.hasSnapshot = false;
        placeInitialBalls();
        startSpawn();
    }

    public void resetCursor() {
        this.cursorX = 0;
        this.cursorY = 0;
    }

    public void clearAnchorCoords() {
        this.anchorX = -1;
        this.anchorY = -1;
    }

    public void clearEnd() {
        this.endX = -1;
        this.endY = -1;
    }

    public void clearGrid() {
        for (int ri = 0; ri < 9; ri++) {
            for (int ci = 0; ci < 9; ci++) {
                this.grid[ri][ci] = 0;
            }
        }
    }

    /**
     * -1 marks every cell unreached before a flood; floodDistances and canFlood use it to tell
     * fresh cells from visited ones.
     */
    public void clearDistances() {
        for (int ri = 0; ri < 9; ri++) {
            for (int ci = 0; ci < 9; ci++) {
                this.distances[ri][ci] = -1;
            }
        }
    }

    /**
     * Also rewinds pathStep so the next walk starts at the first waypoint.
     */
    public void clearPath() {
        this.path.removeAllElements();
        this.pathStep = 0;
    }

    /**
     * Also zeroes matchCount so an old count is never reused.
     */
    public void clearMarks() {
        for (int ri = 0; ri < 9; ri++) {
            for (int ci = 0; ci < 9; ci++) {
                this.clearMask[ri][ci] = 0;
            }
        }
        this.matchCount = 0;
    }

    /**
     * Retries random cells until five distinct empty ones get a colour 1-7; the loop needs five
     * empty cells, which holds right after clearGrid.
     */
    public void placeInitialBalls() {
        int count = 0;
        while (true) {
            // abs() of nextInt() % 9 stays within 0-8, since the remainder already lies in -8 to
            // 8.
            int rx = Math.abs(this.rng.nextInt() % 9);
            int ry = Math.abs(this.rng.nextInt() % 9);
            if (this.grid[ry][rx] <= 0) {
                this.grid[ry][rx] = Math.abs(this.rng.nextInt() % 7) + 1;
                count++;
                if (count == 5) {
                    return;
                }
            }
        }
    }

    public void rollNextColors() {
        for (int i = 0; i < 3; i++) {
            this.nextColors[i] = Math.abs(this.rng.nextInt() % 7) + 1;
        }
    }

    /**
     * Writes up to three balls, taking nextColors in order, into distinct random empty cells and
     * lists them in spawned; fewer empty cells mean fewer balls, none means none.
     */
    public void spawnBalls() {
        this.emptyCells.removeAllElements();
        for (int ri = 0; ri < 9; ri++) {
            for (int ci = 0; ci < 9; ci++) {
                if (this.grid[ri][ci] == 0) {
                    this.emptyCells.addElement(new int[]{ci, ri, -1});
                }
            }
        }
        this.spawned.removeAllElements();
        int emptyCount = this.emptyCells.size();
        int spawnCount = emptyCount < 3 ? emptyCount : 3;
        int placed = 0;
        // Rejection sampling: a pick already in spawned is redrawn, so the loop ends once
        // spawnCount distinct cells are found. Example: two empty cells give spawnCount 2 and use
        // nextColors[0] and [1].
        while (placed < spawnCount) {
            int[] pick = (int[]) this.emptyCells.elementAt(Math.abs(this.rng.nextInt() % emptyCount));
            boolean dup = false;
            for (int i = 0; i < this.spawned.size(); i++) {
                int[] existing = (int[]) this.spawned.elementAt(i);
                if (pick[0] == existing[0] && pick[1] == existing[1]) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                // The grid is filled at once, so line checks see the ball before its appearance
                // animation ends.
                this.grid[pick[1]][pick[0]] = this.nextColors[placed];
                this.spawned.addElement(pick);
                placed++;
            }
        }
    }

    /**
     * updateSpawn watches this counter for 5.
     */
    public void advanceSpawnStep() {
        this.slideStep++;
    }

    /**
     * One tick of the walk: the ball jumps to the next waypoint, whose counter starts at 0, and
     * the anchor follows; then every counter in 0-9 grows by one, so the cell just entered reads 1
     * and older cells fade on toward 10.
     */
    public void stepPath() {
        int n = this.path.size();
        if (this.pathStep < n) {
            int[] step = (int[]) this.path.elementAt(this.pathStep);
            step[2] = 0;
            this.grid[step[1]][step[0]] = this.grid[this.anchorY][this.anchorX];
            this.grid[this.anchorY][this.anchorX] = 0;
            this.anchorX = step[0];
            this.anchorY = step[1];
            this.pathStep++;
        }
        for (int i = 0; i < n; i++) {
            int[] w = (int[]) this.path.elementAt(i);
            if (w[2] >= 0 && w[2] < 10) {
                w[2] = w[2] + 1;
            }
        }
    }

    /**
     * Linear scan; spawned never holds more than three entries.
     */
    public boolean isPlacedAt(int x, int y) {
        for (int i = 0; i < this.spawned.size(); i++) {
            int[] entry = (int[]) this.spawned.elementAt(i);
            if (x == entry[0] && y == entry[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * -1 for cells not in spawned, which keeps drawBoard's 1-7 range test false for them.
     */
    public int getPlacedTimer(int x, int y) {
        for (int i = 0; i < this.spawned.size(); i++) {
            int[] entry = (int[]) this.spawned.elementAt(i);
            if (x == entry[0] && y == entry[1]) {
                return entry[2];
            }
        }
        return -1;
    }

    /**
     * Ball 0 counts up from -1 at once; each later ball waits at -1 until its predecessor reads 4,
     * then starts at 0 and trails it by four. Counters stop at frameLimit.
     */
    public void updateSpawnTimers() {
        for (int i = 0; i < this.spawned.size(); i++) {
            int[] entry = (int[]) this.spawned.elementAt(i);
            // Update() runs once per ball, on the call that finds its counter at 8 before
            // incrementing it.
            if (entry[2] == 8) {
                this.cells[entry[1]][entry[0]].update();
            }
            if (i == 0) {
                if (entry[2] < this.frameLimit) {
                    entry[2] = entry[2] + 1;
                }
            } else if (entry[2] == -1) {
                int[] prev = (int[]) this.spawned.elementAt(i - 1);
                if (prev[2] == 4) {
                    entry[2] = 0;
                }
            } else if (entry[2] < this.frameLimit) {
                entry[2] = entry[2] + 1;
            }
        }
    }

    /**
     * Zero after a spawn with no match ends the game in updatePlacement.
     */
    public int countEmpty() {
        int count = 0;
        for (int ri = 0; ri < 9; ri++) {
            for (int ci = 0; ci < 9; ci++) {
                if (this.grid[ri][ci] == 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Adds every run of five or more through (x, y), in all four directions, to clearMask without
     * clearing earlier marks, so calls for several cells add up.
     */
    public void markLinesAt(int x, int y) {
        markHorizontal(x, y);
        markVertical(x, y);
        markDiagonalDown(x, y);
        markDiagonalUp(x, y);
    }

    public int countMarks() {
        int count = 0;
        for (int ri = 0; ri < 9; ri++) {
            for (int ci = 0; ci < 9; ci++) {
                if (this.clearMask[ri][ci] == 1) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean isMarked(int x, int y) {
        return this.clearMask[y][x] == 1;
    }

    /**
     * At step 10, update() runs on marked cells in Ball.STATE_RESET. drawBalls stops drawing
     * those balls after step 8 and shows their glow up to step 10; drawBoard shows block frames
     * from step 11.
     */
    public void advanceFlash() {
        this.flashStep++;
        if (this.flashStep == 10) {
            for (int ri = 0; ri < 9; ri++) {
                for (int ci = 0; ci < 9; ci++) {
                    if (this.clearMask[ri][ci] == 1 && this.cells[ri][ci].state == Ball.STATE_RESET) {
                        this.cells[ri][ci].update();
                    }
                }
            }
        }
    }

    /**
     * Overwrites any earlier snapshot and turns undo on.
     */
    public void saveSnapshot() {
        this.hasSnapshot = true;
        for (int ri = 0; ri < 9; ri++) {
            for (int ci = 0; ci < 9; ci++) {
                this.snapshotGrid[ri][ci] = this.grid[ri][ci];
            }
        }
        for (int i = 0; i < 3; i++) {
            this.savedColors[i] = this.nextColors[i];
        }
    }

    /**
     * Undo timeline: ticks 0-9 glow over cells marked 2, ticks 10-16 flash every changed cell, and
     * ticks 17-26 redraw cells marked 1 from the snapshot. update() runs once at tick 3 for cells
     * marked 2 and once at tick 18 for cells marked 1, and only on cells in Ball.STATE_RESET.
     */
    public void advanceUndo() {
        this.undoTick++;
        if (this.undoTick == 3) {
            for (int ri = 0; ri < 9; ri++) {
                for (int ci = 0; ci < 9; ci++) {
                    if (this.diffGrid[ri][ci] == 2 && this.cells[ri][ci].state == Ball.STATE_RESET) {
                        this.cells[ri][ci].update();
                    }
                }
            }
            return;
        }
        if (this.undoTick == 18) {
            for (int ri2 = 0; ri2 < 9; ri2++) {
                for (int ci2 = 0; ci2 < 9; ci2++) {
                    if (this.diffGrid[ri2][ci2] == 1 && this.cells[ri2][ci2].state == Ball.STATE_RESET) {
                        this.cells[ri2][ci2].update();
                    }
                }
            }
        }
    }

    /**
     * Resets every distance to -1, then floods from the end cell, which takes distance 0.
     */
    public void computeDistances() {
        clearDistances();
        floodDistances(this.endX, this.endY, -1);
    }

    /**
     * A cell takes dist + 1 if unreached, or lowers an existing positive value, so a shorter route
     * found later still wins; the end cell keeps 0. Recursion enters only empty neighbours that
     * are unreached or hold a larger value. Occupied cells, the anchor included, stay -1.
     */
    public void floodDistances(int x, int y, int dist) {
        if (x >= 0 && x < 9 && y >= 0 && y < 9) {
            if (this.grid[y][x] != 0) {
                return;
            }
            if (this.distances[y][x] == -1) {
                this.distances[y][x] = dist + 1;
            } else if (this.distances[y][x] > 0) {
                this.distances[y][x] = Math.min(this.distances[y][x], dist + 1);
            }
            if (canFlood(x - 1, y, this.distances[y][x])) {
                floodDistances(x - 1, y, this.distances[y][x]);
            }
            if (canFlood(x + 1, y, this.distances[y][x])) {
                floodDistances(x + 1, y, this.distances[y][x]);
            }
            if (canFlood(x, y - 1, this.distances[y][x])) {
                floodDistances(x, y - 1, this.distances[y][x]);
            }
            if (canFlood(x, y + 1, this.distances[y][x])) {
                floodDistances(x, y + 1, this.distances[y][x]);
            }
        }
    }

    /**
     * Off-board and occupied cells are never entered, so distances spread only through empty
     * cells.
     */
    public boolean canFlood(int x, int y, int refDist) {
        if (x >= 0 && x < 9 && y >= 0 && y < 9 && this.grid[y][x] == 0) {
            return this.distances[y][x] == -1 || this.distances[y][x] > refDist;
        }
        return false;
    }

    /**
     * Smallest distance among the anchor's four neighbours, -1 if none was reached. Example:
     * anchor (0,0), end (2,0) on an empty board: (1,0) holds 1 and (0,1) holds 3, so the result is
     * 1.
     */
    public int minNeighborDistance() {
        int minDist = minDistanceStep(-1, this.anchorX - 1, this.anchorY);
        minDist = minDistanceStep(minDist, this.anchorX + 1, this.anchorY);
        minDist = minDistanceStep(minDist, this.anchorX, this.anchorY - 1);
        return minDistanceStep(minDist, this.anchorX, this.anchorY + 1);
    }

    /**
     * Off-board and unreached neighbours leave the running minimum alone, and the first reached
     * one replaces -1.
     */
    public int minDistanceStep(int minDist, int nx, int ny) {
        if (nx >= 0 && nx < 9 && ny >= 0 && ny < 9) {
            if (this.distances[ny][nx] == -1) {
                return minDist;
            }
            if (minDist == -1) {
                return this.distances[ny][nx];
            }
            return Math.min(minDist, this.distances[ny][nx]);
        }
        return minDist;
    }

    /**
     * Walks from the anchor down the distance values: each pass takes the first neighbour, in
     * left, right, up, down order, whose distance equals the current count, then lowers the count.
     * The end cell, at distance 0, is appended last.
     */
    public void buildPath(int minDist) {
        this.path.removeAllElements();
        int cx = this.anchorX;
        int cy = this.anchorY;
        int dist = minDist;
        // Example: anchor (0,0), end (2,0), minDist 1: the first pass adds (1,0) and drops dist to
        // 0, then (2,0) is appended, giving a two-cell path.
        while (dist > 0) {
            if (hasDistance(cx - 1, cy) && this.distances[cy][cx - 1] == dist) {
                this.path.addElement(new int[]{cx - 1, cy, -1});
                cx--;
            } else if (hasDistance(cx + 1, cy) && this.distances[cy][cx + 1] == dist) {
                this.path.addElement(new int[]{cx + 1, cy, -1});
                cx++;
            } else if (hasDistance(cx, cy - 1) && this.distances[cy - 1][cx] == dist) {
                this.path.addElement(new int[]{cx, cy - 1, -1});
                cy--;
            } else if (hasDistance(cx, cy + 1) && this.distances[cy + 1][cx] == dist) {
                this.path.addElement(new int[]{cx, cy + 1, -1});
                cy++;
            }
            dist--;
        }
        this.path.addElement(new int[]{this.endX, this.endY, -1});
    }

    /**
     * In bounds and reached; occupied cells never pass, since the flood leaves them at -1.
     */
    public boolean hasDistance(int x, int y) {
        return x >= 0 && x < 9 && y >= 0 && y < 9 && this.distances[y][x] != -1;
    }

    /**
     * Example: the same colour in columns 2-6 gives start 2, end 6 and length 5, so five cells are
     * marked.
     */
    public void markHorizontal(int x, int y) {
        int startX = findRunStart(x, y);
        int endX = findRunEnd(x, y);
        int runLen = (endX - startX) + 1;
        if (runLen < 5) {
            return;
        }
        for (int i = startX; i <= endX; i++) {
            this.clearMask[y][i] = 1;
        }
    }

    /**
     * Same as markHorizontal, along column x.
     */
    public void markVertical(int x, int y) {
        int startY = findColumnStart(x, y);
        int endY = findColumnEnd(x, y);
        int runLen = (endY - startY) + 1;
        if (runLen < 5) {
            return;
        }
        for (int i = startY; i <= endY; i++) {
            this.clearMask[i][x] = 1;
        }
    }

    /**
     * up counts matching balls above-left and down those below-right; the second loop starts at j
     * = 0 so (x, y) itself is marked. Example: up 1 and down 3 make a run of 5.
     */
    public void markDiagonalDown(int x, int y) {
        int up = countDiagonalUpLeft(x, y);
        int down = countDiagonalDownRight(x, y);
        if (up + down + 1 < 5) {
            return;
        }
        for (int i = 1; i <= up; i++) {
            this.clearMask[y - i][x - i] = 1;
        }
        for (int j = 0; j <= down; j++) {
            this.clearMask[y + j][x + j] = 1;
        }
    }

    /**
     * Same scheme on the bottom-left to top-right diagonal; again the j = 0 pass marks (x, y).
     */
    public void markDiagonalUp(int x, int y) {
        int down = countDiagonalDownLeft(x, y);
        int up = countDiagonalUpRight(x, y);
        if (down + up + 1 < 5) {
            return;
        }
        for (int i = 1; i <= down; i++) {
            this.clearMask[y + i][x - i] = 1;
        }
        for (int j = 0; j <= up; j++) {
            this.clearMask[y - j][x + j] = 1;
        }
    }

    /**
     * A run that reaches column 0 starts there. At an empty cell this returns x + 1 and findRunEnd
     * returns x - 1, which gives a length of -1 and marks nothing.
     */
    public int findRunStart(int x, int y) {
        for (int i = x; i >= 0; i--) {
            if (this.grid[y][i] == 0) {
                return i + 1;
            }
            if (this.grid[y][i] != this.grid[y][x]) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Mirror of findRunStart to the right; a run reaching column 8 ends there.
     */
    public int findRunEnd(int x, int y) {
        for (int i = x; i <= 8; i++) {
            if (this.grid[y][i] == 0) {
                return i - 1;
            }
            if (this.grid[y][i] != this.grid[y][x]) {
                return i - 1;
            }
        }
        return 8;
    }

    /**
     * Same scan as findRunStart, upward along column x; a run reaching row 0 starts there.
     */
    public int findColumnStart(int x, int y) {
        for (int i = y; i >= 0; i--) {
            if (this.grid[i][x] == 0) {
                return i + 1;
            }
            if (this.grid[i][x] != this.grid[y][x]) {
                return i + 1;
            }
        }
        return 0;
    }

    public int findColumnEnd(int x, int y) {
        for (int i = y; i <= 8; i++) {
            if (this.grid[i][x] == 0) {
                return i - 1;
            }
            if (this.grid[i][x] != this.grid[y][x]) {
                return i - 1;
            }
        }
        return 8;
    }

    /**
     * Counts consecutive balls of (x, y)'s colour up-left, capped at min(x, y) so it never leaves
     * the board. All four diagonal counters share this pattern and exclude (x, y).
     */
    public int countDiagonalUpLeft(int x, int y) {
        int count = 0;
        int steps = Math.min(x, y);
        for (int i = 1; i <= steps && this.grid[y - i][x - i] == this.grid[y][x]; i++) {
            count++;
        }
        return count;
    }

    public int countDiagonalDownRight(int x, int y) {
        int count = 0;
        int steps = Math.min(8 - x, 8 - y);
        for (int i = 1; i <= steps && this.grid[y + i][x + i] == this.grid[y][x]; i++) {
            count++;
        }
        return count;
    }

    public int countDiagonalUpRight(int x, int y) {
        int count = 0;
        int steps = Math.min(8 - x, y);
        for (int i = 1; i <= steps && this.grid[y - i][x + i] == this.grid[y][x]; i++) {
            count++;
        }
        return count;
    }

    public int countDiagonalDownLeft(int x, int y) {
        int count = 0;
        int steps = Math.min(x, 8 - y);
        for (int i = 1; i <= steps && this.grid[y + i][x - i] == this.grid[y][x]; i++) {
            count++;
        }
        return count;
    }

    /**
     * Debug dump of the grid to standard output, one row per line.
     */
    public void printMap(String label) {
        System.out.println("map:" + label);
        String row = "";
        for (int ri = 0; ri < 9; ri++) {
            row = "";
            for (int ci = 0; ci < 9; ci++) {
                row = row + this.grid[ri][ci] + ", ";
            }
            System.out.println(row);
        }
        System.out.println("-----------------");
    }

    /**
     * Debug dump of the end cell and distance table; -1 entries are occupied or unreached cells.
     */
    public void printDistances() {
        System.out.println("xEnd:" + this.endX + " yEnd:" + this.endY);
        String row = "";
        for (int ri = 0; ri < 9; ri++) {
            row = "";
            for (int ci = 0; ci < 9; ci++) {
                row = row + this.distances[ri][ci] + ", ";
            }
            System.out.println(row);
        }
        System.out.println("-----------------");
    }

    /**
     * The call order sets the layering: board, balls, cursor and overlay, then Ball cells in
     * Ball.STATE_ACTIVE on top, then the end banner.
     */
    public void paint(Graphics g) {
        drawBoard(g);
        drawBalls(g);
        drawCursor(g);
        drawOverlay(g);
        for (int ri = 0; ri < 9; ri++) {
            for (int ci = 0; ci < 9; ci++) {
                if (this.cells[ri][ci].state == Ball.STATE_ACTIVE) {
                    this.cells[ri][ci].draw(g);
                }
            }
        }
        // The first 20-px strip of finishImage is used without a loaded record, the second with
        // one, centred by the image's width and 10 px above the screen's middle.
        if (this.state == STATE_OVER) {
            if (!this.game.recordLoaded) {
                this.game.drawRegionByDir(g, this.game.finishImage, 0, 0, 100, 20, (this.game.screenWidth / 2) - (this.game.finishImage.getWidth() / 2), (this.game.screenHeight / 2) - 10, 'A');
            } else {
                this.game.drawRegionByDir(g, this.game.finishImage, 0, 20, 100, 20, (this.game.screenWidth / 2) - (this.game.finishImage.getWidth() / 2), (this.game.screenHeight / 2) - 10, 'A');
            }
        }
    }

    /**
     * Right-aligns num so its last digit ends at rx, using 8-px digit cells at x = digit * 8.
     * Example: 120 at rx 100 draws at 76, 84 and 92. Every character is parsed as a digit; score
     * stays at 0 or above in this class.
     */
    public void drawNumber(Graphics g, int num, int rx, int cy) {
        String str = String.valueOf(num);
        int len = str.length();
        for (int i = 0; i < len; i++) {
            int digit = Integer.parseInt(str.substring(i, i + 1));
            this.game.drawRegionByDir(g, this.game.numberImage, digit * 8, 0, 8, 8, (rx - (len * 8)) + (i * 8), cy, 'A');
        }
    }

    /**
     * row picks the colour (grid value - 1) and col the frame, with 3 the plain ball, 0-3 the
     * hover cycle and 3-10 the pulse. Example: cellSize 20, colour 2, frame 3 reads source (57,
     * 19).
     */
    public void drawCell(Graphics g, int row, int col, int lx, int ty) {
        this.game.drawRegionByDir(g, this.game.diamondImage, (this.cellSize - 1) * col, (this.cellSize - 1) * row, this.cellSize - 1, this.cellSize - 1, lx, ty, 'A');
    }

    /**
     * Inclusive at both ends.
     */
    public boolean inRange(int val, int min, int max) {
        return val >= min && val <= max;
    }

    /**
     * Every position is shifted by scrollOffset * scrollStep on each axis. Block frame 0 is the
     * idle cell; frames 1-7 carry the spawn, clear and undo animations.
     */
    public void drawBoard(Graphics g) {
        g.setColor(0);
        g.fillRect(0, this.game.topMargin, this.game.viewWidth, this.game.viewHeight);
        // Border bars repeat spacingB times at a stride of 2 * barSize along each side, starting 3
        // px before the board edge.
        for (int i = 0; i < this.game.spacingB; i++) {
            g.drawImage(this.game.barNorth, (this.boardX - 3) + (i * 2 * this.game.barSize) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY - 4) - (this.game.scrollOffsetY * this.game.scrollStepY), Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.game.barSouth, (this.boardX - 3) + (i * 2 * this.game.barSize) - (this.game.scrollOffsetX * this.game.scrollStepX), ((this.boardY + (this.cellSize * 9)) + 1) - (this.game.scrollOffsetY * this.game.scrollStepY), Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.game.barWest, (this.boardX - 4) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY - 3) + (i * 2 * this.game.barSize) - (this.game.scrollOffsetY * this.game.scrollStepY), Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.game.barEast, (this.boardX + (this.cellSize * 9) + 1) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY - 3) + (i * 2 * this.game.barSize) - (this.game.scrollOffsetY * this.game.scrollStepY), Graphics.TOP | Graphics.LEFT);
        }
        this.game.drawRegionByDir(g, this.game.boardCorner, 0, 0, 4, 4, (this.boardX - 4) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY - 4) - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
        this.game.drawRegionByDir(g, this.game.boardCorner, 0, 0, 4, 4, ((this.boardX + (this.cellSize * 9)) + 1) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY - 4) - (this.game.scrollOffsetY * this.game.scrollStepY), 'B');
        this.game.drawRegionByDir(g, this.game.boardCorner, 0, 0, 4, 4, (this.boardX - 4) - (this.game.scrollOffsetX * this.game.scrollStepX), ((this.boardY + (this.cellSize * 9)) + 1) - (this.game.scrollOffsetY * this.game.scrollStepY), 'C');
        this.game.drawRegionByDir(g, this.game.boardCorner, 0, 0, 4, 4, ((this.boardX + (this.cellSize * 9)) + 1) - (this.game.scrollOffsetX * this.game.scrollStepX), ((this.boardY + (this.cellSize * 9)) + 1) - (this.game.scrollOffsetY * this.game.scrollStepY), 'D');
        g.setColor(100, 100, 100);
        // Ten lines per axis bound nine cells; k = 9 is the far edge at cellSize * 9.
        for (int k = 0; k < 10; k++) {
            int bxOff = this.boardX - (this.game.scrollOffsetX * this.game.scrollStepX);
            int byOff = this.boardY - (this.game.scrollOffsetY * this.game.scrollStepY);
            g.drawLine(bxOff + (this.cellSize * k), byOff, bxOff + (this.cellSize * k), byOff + (this.cellSize * 9));
            g.drawLine(bxOff, byOff + (this.cellSize * k), bxOff + (this.cellSize * 9), byOff + (this.cellSize * k));
        }
        for (int ri = 0; ri < 9; ri++) {
            for (int ci = 0; ci < 9; ci++) {
                int timer;
                // Spawn counters 1-7 pick block frame timer and a 40-px glow frame timer - 1
                // centred on the cell; from 8 on the ball itself is drawn by drawBalls.
                if (this.state == STATE_PLACE && inRange(timer = getPlacedTimer(ci, ri), 1, 7)) {
                    this.game.drawRegionByDir(g, this.game.blockImage, (this.cellSize - 1) * timer, 0, this.cellSize - 1, this.cellSize - 1, (this.boardX + 1 + (ci * this.game.cellPixels)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri * this.game.cellPixels)) - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                    this.game.drawRegionByDir(g, this.game.lightMiddleImage, (timer - 1) * 40, 0, 40, 40, (this.boardX + 1 + (ci * this.game.cellPixels) + (this.cellSize / 2)) - 20 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri * this.game.cellPixels) + (this.cellSize / 2)) - 20 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                } else if (this.state == STATE_CLEAR && isMarked(ci, ri) && this.flashStep > 10) {
                    this.game.drawRegionByDir(g, this.game.blockImage, (this.flashStep - 10) * (this.cellSize - 1), 0, this.cellSize - 1, this.cellSize - 1, (this.boardX + 1 + (ci * this.game.cellPixels)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri * this.game.cellPixels)) - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                    this.game.drawRegionByDir(g, this.game.lightMiddleImage, (this.flashStep - 11) * 40, 0, 40, 40, (this.boardX + 1 + (ci * this.game.cellPixels) + (this.cellSize / 2)) - 20 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri * this.game.cellPixels) + (this.cellSize / 2)) - 20 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                } else if (this.state == STATE_UNDO && this.diffGrid[ri][ci] > 0 && inRange(this.undoTick, 10, 16)) {
                    this.game.drawRegionByDir(g, this.game.blockImage, (this.undoTick - 9) * (this.cellSize - 1), 0, this.cellSize - 1, this.cellSize - 1, (this.boardX + 1 + (ci * this.game.cellPixels)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri * this.game.cellPixels)) - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                    this.game.drawRegionByDir(g, this.game.lightMiddleImage, (this.undoTick - 10) * 40, 0, 40, 40, (this.boardX + 1 + (ci * this.game.cellPixels) + (this.cellSize / 2)) - 20 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri * this.game.cellPixels) + (this.cellSize / 2)) - 20 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                } else {
                    this.game.drawRegionByDir(g, this.game.blockImage, 0, 0, this.cellSize - 1, this.cellSize - 1, (this.boardX + 1 + (ci * this.game.cellPixels)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri * this.game.cellPixels)) - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                }
            }
        }
        // Glint over the anchor cell, cycling four frames of cellSize + 1 px while pulseTick runs
        // 0-7.
        if (this.state == STATE_MOVE) {
            this.game.drawRegionByDir(g, this.game.glintFrame, (this.pulseTick % 4) * (this.cellSize + 1), 0, this.cellSize + 1, this.cellSize + 1, (this.boardX + (this.anchorX * this.game.cellPixels)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.anchorY * this.game.cellPixels)) - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
        }
    }

    /**
     * Cursor frames are 27-px squares in frameImage, centred on the cell by the -13 offset. On a
     * hovered ball the frame x is 0/27/54 by cursorFrame; on a free cell it is 162/189/216 by
     * animFrame; on the anchor in STATE_MOVE it is 81/135/108 by pulseTick. Frame 3 reuses frame
     * 1's image, so each cycle runs 0, 1, 2, 1. No cursor is drawn in STATE_CLEAR, STATE_UNDO and
     * STATE_OVER.
     */
    public void drawCursor(Graphics g) {
        // The four listed states share the code after this block; inside it only STATE_MOVE draws,
        // and anchor frames take priority over hover and free-cell frames.
        if (this.state != STATE_PICK && this.state != STATE_MOVE_DONE && this.state != STATE_PLACE && this.state != STATE_NEXT) {
            if (this.state == STATE_MOVE) {
                if (isAnchor(this.cursorX, this.cursorY)) {
                    if (this.pulseTick == 0 || this.pulseTick == 4) {
                        this.game.drawRegionByDir(g, this.game.frameImage, 81, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                        return;
                    } else if (this.pulseTick == 2 || this.pulseTick == 6) {
                        this.game.drawRegionByDir(g, this.game.frameImage, 135, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                        return;
                    } else {
                        this.game.drawRegionByDir(g, this.game.frameImage, 108, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                        return;
                    }
                }
                if (!isSelected(this.cursorX, this.cursorY)) {
                    if (this.animFrame == 0) {
                        this.game.drawRegionByDir(g, this.game.frameImage, 162, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                        return;
                    } else if (this.animFrame == 1 || this.animFrame == 3) {
                        this.game.drawRegionByDir(g, this.game.frameImage, 189, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                        return;
                    } else {
                        if (this.animFrame == 2) {
                            this.game.drawRegionByDir(g, this.game.frameImage, 216, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                            return;
                        }
                        return;
                    }
                }
                if (this.cursorFrame == 0) {
                    this.game.drawRegionByDir(g, this.game.frameImage, 0, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                    return;
                } else if (this.cursorFrame == 1 || this.cursorFrame == 3) {
                    this.game.drawRegionByDir(g, this.game.frameImage, 27, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                    return;
                } else {
                    if (this.cursorFrame == 2) {
                        this.game.drawRegionByDir(g, this.game.frameImage, 54, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                        return;
                    }
                    return;
                }
            }
            return;
        }
        // Outside STATE_MOVE there is no anchor, so only the hover or the free-cell frames apply.
        if (isSelected(this.cursorX, this.cursorY)) {
            if (this.cursorFrame == 0) {
                this.game.drawRegionByDir(g, this.game.frameImage, 0, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                return;
            } else if (this.cursorFrame == 1 || this.cursorFrame == 3) {
                this.game.drawRegionByDir(g, this.game.frameImage, 27, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                return;
            } else {
                if (this.cursorFrame == 2) {
                    this.game.drawRegionByDir(g, this.game.frameImage, 54, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                    return;
                }
                return;
            }
        }
        if (this.animFrame == 0) {
            this.game.drawRegionByDir(g, this.game.frameImage, 162, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
        } else if (this.animFrame == 1 || this.animFrame == 3) {
            this.game.drawRegionByDir(g, this.game.frameImage, 189, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
        } else if (this.animFrame == 2) {
            this.game.drawRegionByDir(g, this.game.frameImage, 216, 0, 27, 27, (this.boardX + (this.cursorX * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (this.cursorY * this.cellSize) + (this.cellSize / 2)) - 13 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
        }
    }

    /**
     * STATE_PICK, STATE_MOVE_DONE, STATE_NEXT and STATE_OVER draw every ball plainly, with the
     * hover animation on the selected one. STATE_MOVE adds the anchor pulse, STATE_PLACE hides new
     * balls until timer 8, and STATE_CLEAR and STATE_UNDO run their fade timelines.
     */
    public void drawBalls(Graphics g) {
        if (this.state != STATE_PICK && this.state != STATE_MOVE_DONE && this.state != STATE_NEXT && this.state != STATE_OVER) {
            // Selection is tested before anchor, so a cell that is both draws with the hover
            // frames.
            if (this.state == STATE_MOVE) {
                for (int ri = 0; ri < 9; ri++) {
                    for (int ci = 0; ci < 9; ci++) {
                        if (this.grid[ri][ci] > 0) {
                            if (isSelected(ci, ri)) {
                                drawHoveredBall(g, ri, ci);
                            } else if (isAnchor(ci, ri)) {
                                drawAnchorBall(g, ri, ci);
                            } else {
                                drawCell(g, this.grid[ri][ci] - 1, 3, (this.boardX + 1 + (ci * this.cellSize)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri * this.cellSize)) - (this.game.scrollOffsetY * this.game.scrollStepY));
                            }
                        }
                    }
                }
                return;
            }
            if (this.state != STATE_PLACE) {
                if (this.state == STATE_CLEAR) {
                    for (int ri2 = 0; ri2 < 9; ri2++) {
                        for (int ci2 = 0; ci2 < 9; ci2++) {
                            if (this.grid[ri2][ci2] > 0) {
                                if (isMarked(ci2, ri2)) {
                                    if (this.flashStep <= 8) {
                                        drawCell(g, this.grid[ri2][ci2] - 1, 3, (this.boardX + 1 + (ci2 * this.cellSize)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri2 * this.cellSize)) - (this.game.scrollOffsetY * this.game.scrollStepY));
                                    }
                                    if (this.flashStep <= 10) {
                                        // Glow column (flashStep - 1) * 32 spans 0-288 over steps
                                        // 1-10; the row follows the ball colour unless the game
                                        // sets smallBoard, and -15 centres the 32-px sprite.
                                        this.game.drawRegionByDir(g, this.game.lightBigImage, (this.flashStep - 1) * 32, this.game.smallBoard ? 0 : (this.grid[ri2][ci2] - 1) * 32, 32, 32, (this.boardX + (ci2 * this.cellSize) + (this.cellSize / 2)) - 15 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (ri2 * this.cellSize) + (this.cellSize / 2)) - 15 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                                    }
                                } else {
                                    drawCell(g, this.grid[ri2][ci2] - 1, 3, (this.boardX + 1 + (ci2 * this.cellSize)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri2 * this.cellSize)) - (this.game.scrollOffsetY * this.game.scrollStepY));
                                }
                            }
                        }
                    }
                    return;
                }
                if (this.state == STATE_UNDO) {
                    for (int ri3 = 0; ri3 < 9; ri3++) {
                        for (int ci3 = 0; ci3 < 9; ci3++) {
                            if (this.undoTick >= 0 && this.undoTick <= 9) {
                                if (this.grid[ri3][ci3] > 0) {
                                    drawCell(g, this.grid[ri3][ci3] - 1, 3, (this.boardX + 1 + (ci3 * this.cellSize)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri3 * this.cellSize)) - (this.game.scrollOffsetY * this.game.scrollStepY));
                                }
                                if (this.diffGrid[ri3][ci3] == 2) {
                                    this.game.drawRegionByDir(g, this.game.lightBigImage, this.undoTick * 32, this.game.smallBoard ? 0 : (this.grid[ri3][ci3] - 1) * 32, 32, 32, (this.boardX + (ci3 * this.cellSize) + (this.cellSize / 2)) - 15 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (ri3 * this.cellSize) + (this.cellSize / 2)) - 15 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                                }
                            } else if (this.undoTick >= 10 && this.undoTick <= 16) {
                                if (this.grid[ri3][ci3] > 0 && this.diffGrid[ri3][ci3] == 0) {
                                    drawCell(g, this.grid[ri3][ci3] - 1, 3, (this.boardX + 1 + (ci3 * this.cellSize)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri3 * this.cellSize)) - (this.game.scrollOffsetY * this.game.scrollStepY));
                                }
                            } else if (this.undoTick >= 17 && this.undoTick <= 26) {
                                // Vanished balls come back in their snapshot colour with glow
                                // frames 0-9, while cells marked 2 stay blank until the restore at
                                // tick 26.
                                if (this.grid[ri3][ci3] > 0 && this.diffGrid[ri3][ci3] == 0) {
                                    drawCell(g, this.grid[ri3][ci3] - 1, 3, (this.boardX + 1 + (ci3 * this.cellSize)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri3 * this.cellSize)) - (this.game.scrollOffsetY * this.game.scrollStepY));
                                } else if (this.diffGrid[ri3][ci3] == 1) {
                                    drawCell(g, this.snapshotGrid[ri3][ci3] - 1, 3, (this.boardX + 1 + (ci3 * this.cellSize)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri3 * this.cellSize)) - (this.game.scrollOffsetY * this.game.scrollStepY));
                                    this.game.drawRegionByDir(g, this.game.lightBigImage, (this.undoTick - 17) * 32, this.game.smallBoard ? 0 : (this.snapshotGrid[ri3][ci3] - 1) * 32, 32, 32, (this.boardX + (ci3 * this.cellSize) + (this.cellSize / 2)) - 15 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (ri3 * this.cellSize) + (this.cellSize / 2)) - 15 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                                }
                            }
                        }
                    }
                    return;
                }
                return;
            }
            // A hovered ball takes the hover frames even if it was just spawned, since selection
            // is tested first.
            for (int ri4 = 0; ri4 < 9; ri4++) {
                for (int ci4 = 0; ci4 < 9; ci4++) {
                    if (this.grid[ri4][ci4] > 0) {
                        if (isSelected(ci4, ri4)) {
                            drawHoveredBall(g, ri4, ci4);
                        } else if (isPlacedAt(ci4, ri4)) {
                            // newly spawned balls stay hidden until their timer reaches 8
                            int timer = getPlacedTimer(ci4, ri4);
                            if (timer >= 8) {
                                drawCell(g, this.grid[ri4][ci4] - 1, 3, (this.boardX + 1 + (ci4 * this.cellSize)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri4 * this.cellSize)) - (this.game.scrollOffsetY * this.game.scrollStepY));
                                // Glow columns (timer - 8) * 32 run 0-8 for counters 8-16 and stop
                                // at frameLimit.
                                if (timer < this.frameLimit) {
                                    this.game.drawRegionByDir(g, this.game.lightBigImage, (timer - 8) * 32, this.game.smallBoard ? 0 : (this.grid[ri4][ci4] - 1) * 32, 32, 32, (this.boardX + (ci4 * this.cellSize) + (this.cellSize / 2)) - 15 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (ri4 * this.cellSize) + (this.cellSize / 2)) - 15 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
                                }
                            }
                        } else {
                            drawCell(g, this.grid[ri4][ci4] - 1, 3, (this.boardX + 1 + (ci4 * this.cellSize)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri4 * this.cellSize)) - (this.game.scrollOffsetY * this.game.scrollStepY));
                        }
                    }
                }
            }
            return;
        }
        for (int ri5 = 0; ri5 < 9; ri5++) {
            for (int ci5 = 0; ci5 < 9; ci5++) {
                if (this.grid[ri5][ci5] > 0) {
                    if (isSelected(ci5, ri5)) {
                        drawHoveredBall(g, ri5, ci5);
                    } else {
                        drawCell(g, this.grid[ri5][ci5] - 1, 3, (this.boardX + 1 + (ci5 * this.cellSize)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (ri5 * this.cellSize)) - (this.game.scrollOffsetY * this.game.scrollStepY));
                    }
                }
            }
        }
        // Only STATE_MOVE_DONE goes on to draw the trail glow over the path.
        if (this.state != STATE_MOVE_DONE) {
            return;
        }
        int n = this.path.size();
        for (int i = 0; i < n; i++) {
            int[] waypoint = (int[]) this.path.elementAt(i);
            // Counters 1-9 pick glow columns 0-8, tinted by the moving ball's colour read at the
            // anchor, which stepPath keeps on the ball.
            if (inRange(waypoint[2], 1, 9)) {
                this.game.drawRegionByDir(g, this.game.lightBigImage, (waypoint[2] - 1) * 32, this.game.smallBoard ? 0 : (this.grid[this.anchorY][this.anchorX] - 1) * 32, 32, 32, (this.boardX + (waypoint[0] * this.cellSize) + (this.cellSize / 2)) - 15 - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + (waypoint[1] * this.cellSize) + (this.cellSize / 2)) - 15 - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
            }
        }
    }

    /**
     * Plain sprite column 3 is replaced by hover frame cursorFrame (0-3).
     */
    public void drawHoveredBall(Graphics g, int row, int col) {
        drawCell(g, this.grid[row][col] - 1, this.cursorFrame, (this.boardX + 1 + (col * this.cellSize)) - (this.game.scrollOffsetX * this.game.scrollStepX), (this.boardY + 1 + (row * this.cellSize)) - (this.game.scrollOffsetY * this.game.scrollStepY));
    }

    /**
     * Sprite columns 3-10 follow pulseTick, plus an 11 x 12 highlight for pulse 0-3 placed 2 px in
     * from the cell's left edge.
     */
    public void drawAnchorBall(Graphics g, int row, int col) {
        int sy = (this.boardY + 1 + (row * this.cellSize)) - (this.game.scrollOffsetY * this.game.scrollStepY);
        drawCell(g, this.grid[row][col] - 1, this.pulseTick + 3, (this.boardX + 1 + (col * this.cellSize)) - (this.game.scrollOffsetX * this.game.scrollStepX), sy);
        if (this.pulseTick <= 3) {
            int sx = (this.boardX + (col * this.cellSize) + 2) - (this.game.scrollOffsetX * this.game.scrollStepX);
            this.game.drawRegionByDir(g, this.game.lightSmallImage, this.pulseTick * 11, 0, 11, 12, sx, (this.boardY + (row * this.cellSize)) - (this.game.scrollOffsetY * this.game.scrollStepY), 'A');
        }
    }

    /**
     * The undo icon shows while a snapshot exists; the three preview colours slide as glow sprites
     * in STATE_NEXT, sit as 11-px flags otherwise and vanish in STATE_OVER; the score is always
     * drawn.
     */
    public void drawOverlay(Graphics g) {
        if (this.hasSnapshot) {
            g.drawImage(this.game.withdrawImage, this.previewX, this.infoY, Graphics.TOP | Graphics.LEFT);
        }
        if (this.state != STATE_OVER) {
            if (this.state == STATE_NEXT) {
                // Slide column (slideStep + 4) * 32: slideStep 1 reads x 160 and 5 reads x 288.
                for (int i = 0; i < 3; i++) {
                    this.game.drawRegionByDir(g, this.game.lightBigImage, (this.slideStep + 4) * 32, this.game.smallBoard ? 0 : (this.nextColors[i] - 1) * 32, 32, 32, (this.nextBallsX + (i * 15)) - 11, this.infoY - 10, 'A');
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    this.game.drawRegionByDir(g, this.game.flagImage, (this.nextColors[i] - 1) * 11, 0, 11, 11, this.nextBallsX + (i * 15), this.infoY - 2, 'A');
                }
            }
        }
        drawNumber(g, this.score, this.scoreX, this.infoY);
    }

    /**
     * Per-frame dispatch. STATE_OVER has no handler, so the board stops changing while Ball cells
     * in Ball.STATE_ACTIVE keep ticking.
     */
    public void update() {
        if (this.state == STATE_PICK) {
            updateSelection();
        } else if (this.state == STATE_MOVE) {
            updateSelection();
        } else if (this.state == STATE_MOVE_DONE) {
            finishMove();
        } else if (this.state == STATE_PLACE) {
            updatePlacement();
        } else if (this.state == STATE_CLEAR) {
            updateFlash();
        } else if (this.state == STATE_NEXT) {
            updateSpawn();
        } else if (this.state == STATE_UNDO) {
            stepUndo();
        }
        // Ball cells in Ball.STATE_ACTIVE tick on every call, whatever the board state.
        for (int ri = 0; ri < 9; ri++) {
            for (int ci = 0; ci < 9; ci++) {
                if (this.cells[ri][ci].state == Ball.STATE_ACTIVE) {
                    this.cells[ri][ci].tick();
                }
            }
        }
    }
}
