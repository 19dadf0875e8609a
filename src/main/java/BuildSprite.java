import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BuildSprite extends Actor {
    public static Image[] images = new Image[17];
    private static short[][][] partFrames = null;
    private static short[][][] frameParts = null;
    private static short[][][] stateFrames = null;
    public static int[][] boundsData = null;
    public static int[] values = null;
    public static int[][][] layouts = null;
    public static int[][][] placements = null;

    public BuildSprite() {
        state = -1;// 未激活
    }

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

    public final void setState(int newState) {
        frame = 0;
        this.state = newState;
        if (this.state != -1) {
            this.frameSeq = stateFrames[this.type][this.state];
        }
    }

    // 由部件序号的正负决定绘制方式
    public final int signOf(int opType) {
        if (opType > 0) {
            return 0;
        } else if (opType < 0) {
            return 1;
        } else {// ==0
            return -1;
        }
    }

    public final void paint(Graphics graphics) {
        if (this.state != -1) {
            drawParts(graphics);
            advance();// 每进行一次绘制，就进入下一帧
            paintClip(graphics);
        }
    }

    public final void advance() {
        frame++;
        if (frame >= this.frameSeq.length) {
            frame = 0;
        }
    }

    public final void drawParts(Graphics graphics) {
        if (frame < 0) {
            return;
        }
        short[] s = getParts(currentIndex());
        for (int j = 0; j < s.length >> 2; j++) {
            short[] frames = getPartFrame(s[(j << 2) + 1]);// 获取该部件的图片区域和坐标偏移
            int drawMode = signOf(s[(j << 2) + 1]);// 为画图方式
            Image gfx;
            if ((gfx = getImage(s[j << 2])) != null) {
                switch (this.mirror) {
                    case 0:
                        ImageUtil.drawSpriteFlipped(graphics, frames,
                                x - GameScreen.cameraX - s[j * 4 + 2] - frames[2],
                                y + z - GameScreen.cameraY + s[j * 4 + 3], drawMode, gfx);
                        break;
                    case 1:
                        ImageUtil.drawSpriteFrame(graphics, frames, x - GameScreen.cameraX + s[j * 4 + 2],
                                y + z - GameScreen.cameraY + s[j * 4 + 3], drawMode, gfx);
                }
            } else {
                System.out.println(new StringBuffer("2PIC NOT EXIST ERROR = ").append(s[j * 4]).toString());
            }
        }

    }

    public final void paintClip(Graphics graphics) {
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

    public final int[] getBounds() {
        int[] partFrame = boundsData[this.type];

        return new int[] { x + partFrame[0], y + z + partFrame[1], partFrame[2], partFrame[3],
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

    public static final void loadBuildData() {
        int state = 0;
        try {
            DataInputStream input = new DataInputStream(Runtime.getRuntime().getClass()
                    .getResourceAsStream("/res/data/build"));
            partFrames = new short[input.readInt()][][];
            for (int i1 = 0; i1 < partFrames.length; i1++) {
                partFrames[i1] = new short[input.readInt()][];
                for (int j = 0; j < partFrames[i1].length; j++) {
                    partFrames[i1][j] = new short[input.readInt()];
                    for (int k = 0; k < partFrames[i1][j].length; k++) {
                        partFrames[i1][j][k] = input.readShort();
                    }

                }

            }
            state = 1;
            frameParts = new short[input.readInt()][][];
            for (int i1 = 0; i1 < frameParts.length; i1++) {
                frameParts[i1] = new short[input.readInt()][];
                for (int j = 0; j < frameParts[i1].length; j++) {
                    frameParts[i1][j] = new short[input.readInt()];
                    for (int k = 0; k < frameParts[i1][j].length; k++) {
                        frameParts[i1][j][k] = input.readShort();
                    }

                }

            }
            state = 2;
            stateFrames = new short[input.readInt()][][];
            for (int i1 = 0; i1 < stateFrames.length; i1++) {
                stateFrames[i1] = new short[input.readInt()][];
                for (int j = 0; j < stateFrames[i1].length; j++) {
                    stateFrames[i1][j] = new short[input.readInt()];
                    for (int k = 0; k < stateFrames[i1][j].length; k++) {
                        stateFrames[i1][j][k] = input.readShort();
                    }

                }

            }
            state = 3;
            boundsData = new int[input.readInt()][];
            for (int i1 = 0; i1 < boundsData.length; i1++) {
                boundsData[i1] = new int[input.readInt()];
                for (int j = 0; j < boundsData[i1].length; j++) {
                    boundsData[i1][j] = input.readInt();

                }
            }
            int state2 = 4;
            state = 5;
            values = new int[input.readInt()];
            for (int i1 = 0; i1 < values.length; i1++) {
                values[i1] = input.readInt();
            }
            state = 6;
            layouts = new int[input.readInt()][][];
            for (int i1 = 0; i1 < layouts.length; i1++) {
                layouts[i1] = new int[input.readInt()][];
                for (int j = 0; j < layouts[i1].length; j++) {
                    layouts[i1][j] = new int[input.readInt()];
                    for (int k = 0; k < layouts[i1][j].length; k++) {
                        layouts[i1][j][k] = input.readInt();
                    }
                }
            }
            placements = new int[input.readInt()][][];
            for (int i1 = 0; i1 < placements.length; i1++) {
                placements[i1] = new int[input.readInt()][];
                for (int j = 0; j < placements[i1].length; j++) {
                    placements[i1][j] = new int[input.readInt()];
                    for (int k = 0; k < placements[i1][j].length; k++) {
                        placements[i1][j][k] = input.readInt();
                    }
                }
            }
            state = 7;
            input.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer("load_Build_Data_error").append(e).append(state).toString());
        }
    }

    public int mirror = 1;
    public short[] frameSeq;
    public int x;
    public int z;
    public int y;
}
