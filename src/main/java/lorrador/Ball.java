/*
 * Animates a burst of eight sprites thrown from a fixed centre along parabolic paths. initialize
 * picks four distinct rightward angles and four distinct leftward angles from ANGLE_TABLE, gives
 * each sprite a random launch speed and puts all of them at the centre. advance then places each
 * sprite by elapsed time under a constant downward pull. update runs the cycle: a reset burst is
 * re-initialized, and an active one advances until elapsed reaches 1500 and then resets.
 */
package lorrador;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Ball {

    GameScreen canvas;

    int state;

    static final int STATE_ACTIVE = 0;

    static final int STATE_RESET = 1;

    /**
     * Each row holds an angle in degrees, its sine times 1000 and its cosine times 1000. Rows 0 to
     * 10 (30 to 80 degrees) have a positive cosine and move right; rows 11 to 21 (100 to 150
     * degrees) move left.
     */
    int[][] ANGLE_TABLE = new int[][]{new int[]{30, 500, 866}, new int[]{35, 574, 819},
            new int[]{40, 643, 766}, new int[]{45, 707, 707}, new int[]{50, 766, 643},
            new int[]{55, 819, 574}, new int[]{60, 866, 500}, new int[]{65, 906, 423},
            new int[]{70, 939, 342}, new int[]{75, 966, 259}, new int[]{80, 984, 173},
            new int[]{100, 984, -173}, new int[]{105, 966, -259},
            new int[]{110, 939, -342}, new int[]{115, 906, -423}, new int[]{120, 866, -500},
            new int[]{125, 819, -574}, new int[]{130, 766, -643}, new int[]{135, 707, -707},
            new int[]{140, 643, -766}, new int[]{145, 574, -819}, new int[]{150, 500, -866},};

    int spareCount;

    int spareFlag;

    int centerX;

    int centerY;

    int[] amounts = new int[8];

    int[][] positions = new int[8][2];

    int[] offsetX = new int[8];

    int[] offsetY = new int[8];

    int[] dx = new int[8];

    int[] dy = new int[8];

    int[] indices = new int[8];

    int elapsed;

    int speed;

    Random random = new Random();

    /**
     * Returns a value in the inclusive range from the absolute remainder. For 0..10, nextInt % 11
     * lies in -10..10, so abs gives 0..10. Expects max >= min.
     */
    public int randomBetween(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    public boolean isIndexUsed(int value, int startIndex, int endIndex) {
        for (int i = startIndex; i <= endIndex; i++) {
            if (indices[i] == value) {
                return true;
            }
        }
        return false;
    }

    public Ball(GameScreen canvas, int x, int y) {
        this.canvas = canvas;
        centerX = x;
        centerY = y;
        // Seeding from the centre makes two balls with the same centre produce identical burst
        // sequences.
        random = new Random(centerX * 1000 + centerY * 500);
        speed = 100;
        reset();
    }

    public void initialize() {
        state = STATE_ACTIVE;
        elapsed = 0;
        int index = 0;
        for (int i = 0; i < 4; i++) {
            // Redraws until the pick differs from the earlier picks in the same group, so the four
            // angles in each half are distinct.
            while (true) {
                index = randomBetween(0, 10);
                indices[i] = index;
                if (i == 0) {
                    break;
                }
                if (!isIndexUsed(index, 0, i - 1)) {
                    break;
                }
            }
        }
        for (int i = 4; i < 8; i++) {
            while (true) {
                index = randomBetween(11, 21);
                indices[i] = index;
                if (i == 4) {
                    break;
                }
                if (!isIndexUsed(index, 4, i - 1)) {
                    break;
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            // Launch speed is 3000..6000 in steps of 10. For example, 3000 at row 3 (45 degrees)
            // gives offsetX = offsetY = 3000*707/1000 = 2121.
            amounts[i] = randomBetween(300, 600) * 10;
            offsetX[i] = amounts[i] * ANGLE_TABLE[indices[i]][2] / 1000;
            offsetY[i] = amounts[i] * ANGLE_TABLE[indices[i]][1] / 1000;
            positions[i][0] = centerX;
            positions[i][1] = centerY;
        }
    }

    public void reset() {
        state = STATE_RESET;
    }

    public void update() {
        if (state == STATE_ACTIVE) {
            // With speed 100, elapsed equals 1500 exactly after fifteen advances. The equality
            // test depends on speed dividing 1500.
            if (elapsed == 1500) {
                reset();
            } else {
                advance();
            }
        } else if (state == STATE_RESET) {
            initialize();
        }
    }

    public void resetIfActive() {
        if (state == STATE_ACTIVE) {
            reset();
        }
    }

    public void advance() {
        elapsed += speed;
        for (int i = 0; i < 8; i++) {
            dx[i] = offsetX[i] * elapsed;
            // Vertical travel is v*t - 5*t*t scaled by 1/10000, which is a parabola. With offsetY
            // 2121 and elapsed 100, dy = (2121-500)*100/10000 = 16 after truncation, and dx = 21.
            dy[i] = (offsetY[i] - 5 * elapsed) * elapsed;
            dx[i] = dx[i] / 10000;
            dy[i] = dy[i] / 10000;
            positions[i][0] = centerX + dx[i];
            // Screen y grows downward, so a positive dy is subtracted to move the sprite up.
            positions[i][1] = centerY - dy[i];
        }
    }

    public void draw(Graphics g) {
        for (int i = 0; i < 8; i++) {
            // The offsets of 5 and 6 centre the 11x12 image region on the sprite position.
            canvas.drawRegionByDir(g, canvas.lightSmallImage, 0, 0, 11, 12, positions[i][0] - 5,
                    positions[i][1] - 6, 'A');
        }
    }

    /**
     * Does nothing in the reset state, unlike update, so a burst that has been reset stays idle
     * until update is called.
     */
    public void tick() {
        if (state == STATE_ACTIVE) {
            update();
        }
    }
}
