/*
 * Loads, places and draws animated building sprites made of image parts. loadImages must run
 * first: it fills the shared static tables from the "/res/data/build" resource and loads the
 * seventeen part images. place then resets an instance, and setState picks that type's frame
 * sequence from stateFrames. Each paint draws the parts of the current frame, then advances the
 * frame with wraparound. The parts come from frameParts, their regions from partFrames, and each
 * is offset from the camera by GameScreen.cameraX and cameraY.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BuildSprite extends Actor {
    /**
     * Part images shared by every instance, indexed by the first short of each part record;
     * loadImages fills slots 0 to 16 from "/build/<i>.png".
     */
    public static Image[] images = new Image[17];
    /**
     * Per type, the part regions; getPartFrame reads entry abs(id) - 1, so part ids are 1-based
     * and their sign only chooses the draw mode.
     */
    private static short[][][] partFrames = null;
    /**
     * Per type, per frame index, a flat list of 4-short part records: image index, signed part id,
     * x offset, y offset.
     */
    private static short[][][] frameParts = null;
    /**
     * Per type, per animation state, the sequence of frame indices to play in order; setState
     * reads it, so it must be loaded before any place call.
     */
    private static short[][][] stateFrames = null;
    /**
     * Per type, at least four ints that getBounds adds to the sprite position: x offset, y offset,
     * and two size values.
     */
    public static int[][] boundsData = null;
    public static int[] values = null;
    public static int[][][] layouts = null;
    public static int[][][] placements = null;

    public BuildSprite() {
        state = -1;// 未激活
    }

    /**
     * Stores the slot, type, mirror and position, but the state argument is replaced right away by
     * setState(0), so a placed sprite always starts in state 0 at frame 0.
     */
    public final void place(int slot, int type, int mirror, int state, int x, int z, int y, int extra) {
        this.slot = slot;
        this.type = type;
        this.mirror = mirror;// 是否反转
        this.state = state;
        this.x = x;
        this.z = z;
        this.y = y;
        frame = 0;
        setState(0);
    }

    /**
     * Passing -1 deactivates the sprite and keeps the previous frameSeq, so stateFrames is only
     * read for active states.
     */
    public final void setState(int newState) {
        frame = 0;
        this.state = newState;
        if (this.state != -1) {
            this.frameSeq = stateFrames[this.type][this.state];
        }
    }

    // 由部件序号的正负决定绘制方式
    public final int signOf(int partId) {
        if (partId > 0) {
            return 0;
        } else if (partId < 0) {
            return 1;
        } else {// ==0
            return -1;
        }
    }

    public final void paint(Graphics graphics) {
        // Draws before advancing, so the first paint after place or setState shows frame 0 of the
        // sequence.
        if (this.state != -1) {
            drawParts(graphics);
            advance();// 每进行一次绘制，就进入下一帧
            paintClip(graphics);
        }
    }

    public final void advance() {
        frame++;
        // Wraps to the start, so a sequence of 3 frames plays 0, 1, 2, 0 and so on for as long as
        // the sprite is painted.
        if (frame >= this.frameSeq.length) {
            frame = 0;
        }
    }

    public final void drawParts(Graphics graphics) {
        if (frame < 0) {
            return;
        }
        short[] parts = getParts(currentIndex());
        // Each part takes four shorts, so a record list of 12 shorts yields 3 parts; any leftover
        // shorts past a multiple of four are ignored.
        for (int j = 0; j < parts.length >> 2; j++) {
            short[] partFrame = getPartFrame(parts[(j << 2) + 1]);// 获取该部件的图片区域和坐标偏移
            int drawMode = signOf(parts[(j << 2) + 1]);// 为画图方式
            Image gfx;
            if ((gfx = getImage(parts[j << 2])) != null) {
                // With mirror 0 the x offset is negated and partFrame[2] is also subtracted, so a
                // part laid out to the right of the anchor lands to its left. With mirror 1 the
                // offset is added as stored. Any other mirror value draws nothing. Height z is
                // added to y in both cases, so a raised sprite moves up or down on screen.
                switch (this.mirror) {
                    case 0:
                        ImageUtil.drawSpriteFlipped(graphics, partFrame,
                                x - GameScreen.cameraX - parts[j * 4 + 2] - partFrame[2],
                                y + z - GameScreen.cameraY + parts[j * 4 + 3], drawMode, gfx);
                        break;
                    case 1:
                        ImageUtil.drawSpriteFrame(graphics, partFrame, x - GameScreen.cameraX + parts[j * 4 + 2],
                                y + z - GameScreen.cameraY + parts[j * 4 + 3], drawMode, gfx);
                }
            } else {
                System.out.println(new StringBuffer("2PIC NOT EXIST ERROR = ").append(parts[j * 4]).toString());
            }
        }

    }

    public final void paintClip(Graphics graphics) {
        // Resets the clip to the whole screen and the colour to black after the parts are drawn,
        // so later drawing isn't limited to the last part's region.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(0);
        getBounds();
    }

    public final int currentIndex() {
        return this.frameSeq[frame];// 返回当前帧的序号
    }

    public final short[] getParts(int index) {
        return frameParts[this.type][index];
    }

    public final short[] getPartFrame(int index) {
        return partFrames[this.type][Math.abs(index) - 1];
    }

    public final Image getImage(int index) {
        return images[index];
    }

    /**
     * Returns a new five-element array each call: screen-independent left and top, including
     * height z, the two size values from boundsData, and the plain ground y as the fifth entry.
     */
    public final int[] getBounds() {
        int[] bounds = boundsData[this.type];

        return new int[] { x + bounds[0], y + z + bounds[1], bounds[2], bounds[3],
                y };
    }

    public final boolean isActive() {
        if (state != -1) {
            return true;
        }
        return false;
    }

    public static final void loadImages() throws Exception {
        loadBuildData();
        for (int i = 0; i < images.length; i++) {
            images[i] = ImageUtil.loadImage(new StringBuffer("/build/").append(i).append(".png").toString());
        }
    }

    /**
     * The resource is read strictly in sequence: three short tables, then the bounds, values,
     * layouts and placements int tables. Each jagged level is prefixed by its own int length, so
     * the field order here must match the file exactly.
     */
    public static final void loadBuildData() {
        int loadStep = 0;
        try {
            DataInputStream input = new DataInputStream(Runtime.getRuntime().getClass()
                    .getResourceAsStream("/res/data/build"));
            partFrames = new short[input.readInt()][][];
            for (int i = 0; i < partFrames.length; i++) {
                partFrames[i] = new short[input.readInt()][];
                for (int j = 0; j < partFrames[i].length; j++) {
                    partFrames[i][j] = new short[input.readInt()];
                    for (int k = 0; k < partFrames[i][j].length; k++) {
                        partFrames[i][j][k] = input.readShort();
                    }

                }

            }
            // loadStep records the last table that finished, so the error message below shows how
            // far reading got.
            loadStep = 1;
            frameParts = new short[input.readInt()][][];
            for (int i = 0; i < frameParts.length; i++) {
                frameParts[i] = new short[input.readInt()][];
                for (int j = 0; j < frameParts[i].length; j++) {
                    frameParts[i][j] = new short[input.readInt()];
                    for (int k = 0; k < frameParts[i][j].length; k++) {
                        frameParts[i][j][k] = input.readShort();
                    }

                }

            }
            loadStep = 2;
            stateFrames = new short[input.readInt()][][];
            for (int i = 0; i < stateFrames.length; i++) {
                stateFrames[i] = new short[input.readInt()][];
                for (int j = 0; j < stateFrames[i].length; j++) {
                    stateFrames[i][j] = new short[input.readInt()];
                    for (int k = 0; k < stateFrames[i][j].length; k++) {
                        stateFrames[i][j][k] = input.readShort();
                    }

                }

            }
            loadStep = 3;
            boundsData = new int[input.readInt()][];
            for (int i = 0; i < boundsData.length; i++) {
                boundsData[i] = new int[input.readInt()];
                for (int j = 0; j < boundsData[i].length; j++) {
                    boundsData[i][j] = input.readInt();

                }
            }
            loadStep = 5;
            values = new int[input.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = input.readInt();
            }
            loadStep = 6;
            layouts = new int[input.readInt()][][];
            for (int i = 0; i < layouts.length; i++) {
                layouts[i] = new int[input.readInt()][];
                for (int j = 0; j < layouts[i].length; j++) {
                    layouts[i][j] = new int[input.readInt()];
                    for (int k = 0; k < layouts[i][j].length; k++) {
                        layouts[i][j][k] = input.readInt();
                    }
                }
            }
            placements = new int[input.readInt()][][];
            for (int i = 0; i < placements.length; i++) {
                placements[i] = new int[input.readInt()][];
                for (int j = 0; j < placements[i].length; j++) {
                    placements[i][j] = new int[input.readInt()];
                    for (int k = 0; k < placements[i][j].length; k++) {
                        placements[i][j][k] = input.readInt();
                    }
                }
            }
            loadStep = 7;
            input.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer("load_Build_Data_error").append(e).append(loadStep).toString());
        }
    }

    public int mirror = 1;
    public short[] frameSeq;
    public int x;
    public int z;
    public int y;
}
