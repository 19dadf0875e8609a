/*
 * Holds a non-player character and the static per-kind tables it reads from. Each instance stays
 * inactive until configure sets its kind, state and position, and picks its frame sequence from
 * frameSets by kind. render draws only active instances and then advances the frame counter. Kind
 * 0 also drives GameScreen's shop-request flag from its alerted field.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc extends Actor2 {
    /**
     * Indexed by kind, then sequence 0. Kind 0 runs 15 ticks over the values 0 to 3, holding each
     * for 3 or 4 ticks. Every value stays below the row count of frameLayouts for the same kind.
     */
    public static final short[][][] frameSets = {
        { { 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3 } },
        { { 0 } },
        { { 0 } },
        { { 0 } }
    };

    public static final short[][][] frameLayouts = {
        { { 0, 1, -13, -50 }, { 0, 1, -13, -50 }, { 0, 2, -13, -50 }, { 0, 2, -13, -50 } },
        { { 1, 1, -17, -47 } },
        { { 2, 1, -17, -33 } },
        { { 3, 1, -17, -47 } }
    };

    public static final short[][][] partRects = {
        { { 0, 0, 25, 50 }, { 25, 0, 25, 50 }, { 0, 0, 61, 27 } },
        { { 0, 0, 79, 49 } },
        { { 0, 0, 29, 33 } },
        { { 0, 0, 39, 47 } }
    };

    public static Image[] sprites = new Image[2];

    public static int[] linkTable = buildLinkTable();

    /**
     * Built once when the class loads, like linkTable.
     */
    public static int[][] placements = buildPlacements();

    public boolean alerted;

    public int kind;

    public int id;

    public short[] animFrames;

    /**
     * A state of -1 marks the instance as inactive, so render skips it until configure is called.
     */
    public Npc() {
        state = -1;
    }

    public final void configure(int newId, int newKind, int newState, int x, int y, int z) {
        id = newId;
        kind = newKind;
        state = newState;
        xPos = x;
        yPos = y;
        zPos = z;
        animFrames = frameSets[kind][0];
    }

    public final boolean isActive() {
        return state != -1;
    }

    public final void advanceFrame() {
        frame++;
        // Wraps to the start: for kind 0 the frame goes from 14 to 15 and then back to 0.
        // Single-frame kinds always stay at 0.
        if (frame >= animFrames.length) {
            frame = 0;
        }
    }

    public final void updateFlags() {
        switch (kind) {
            case 0:
                // The flag is recomputed on every call. It is true only while this NPC is alerted
                // and the shop is closed, and it is cleared otherwise. Other kinds leave it
                // untouched.
                if (alerted && !GameScreen.shopOpen) {
                    GameScreen.shopRequested = true;
                } else {
                    GameScreen.shopRequested = false;
                }
                return;
            case 1:
                return;
            default:
                return;
        }
    }

    public final void render(Graphics g) {
        if (state != -1) {
            drawParts(g);
            advanceFrame();
        }
    }

    public final int currentFrame() {
        return animFrames[frame];
    }

    public final short[] getFrameParts(int idx) {
        return frameLayouts[kind][idx];
    }

    public final short[] getBodyPart(int idx) {
        // idx is 1-based and its sign is ignored, so 2 and -2 both select partRects[kind][1]. An
        // idx of 0 gives index -1 and throws.
        return partRects[kind][Math.abs(idx) - 1];
    }

    public final Image getImage(int idx) {
        return sprites[idx];
    }

    public final boolean isWithin(int px, int pz, int range) {
        int dx = px - xPos;
        int dz = pz - zPos;
        // Compares squared distances on the x/z plane, so no square root is needed. The test is
        // strict: with dx 3, dz 4 and range 5, 25 < 25 fails.
        return (dx * dx) + (dz * dz) < range * range;
    }

    public static final void loadSprites() throws Exception {
        // Loads /npc/N0.png and /npc/N1.png. getImage returns null for any slot not yet loaded,
        // and a failure stops the loop before the later slots are filled.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = ImageUtil.loadImage(new StringBuffer().append("/npc/N").append(i).append(".png").toString());
        }
    }

    private static final int[] buildLinkTable() {
        // Holds 34 entries, all -1 except 0 and 3 (both 0), 9 (1) and 15 (2).
        int[] values = new int[34];
        values[0] = 0;
        values[1] = -1;
        values[2] = -1;
        values[3] = 0;
        values[4] = -1;
        values[5] = -1;
        values[6] = -1;
        values[7] = -1;
        values[8] = -1;
        values[9] = 1;
        values[10] = -1;
        values[11] = -1;
        values[12] = -1;
        values[13] = -1;
        values[14] = -1;
        values[15] = 2;
        values[16] = -1;
        values[17] = -1;
        values[18] = -1;
        values[19] = -1;
        values[20] = -1;
        values[21] = -1;
        values[22] = -1;
        values[23] = -1;
        values[24] = -1;
        values[25] = -1;
        values[26] = -1;
        values[27] = -1;
        values[28] = -1;
        values[29] = -1;
        values[30] = -1;
        values[31] = -1;
        values[32] = -1;
        values[33] = -1;
        return values;
    }

    private static final int[][] buildPlacements() {
        int[][] result = new int[31][];
        for (int i = 0; i < result.length; i++) {
            // Every slot gets an empty array, so entries are never null. Only slots 0, 3 and 6
            // hold four values.
            result[i] = new int[0];
        }
        result[0] = new int[] { 0, 422, 0, 170 };
        result[3] = new int[] { 0, 422, 0, 190 };
        result[6] = new int[] { 0, 422, 0, 190 };
        return result;
    }
}
