/*
 * Drives pickup items that pop out of a spot, fall back to the ground, show their value and then
 * vanish. spawn places an item inside the camera's horizontal view and gives it a random upward
 * launch. update then moves it each tick until it lands, ticks its text effect and counts down a
 * lifetime of 200 ticks. paint draws a ground shadow beneath the animated parts, which are read
 * from static tables that loadData fills from "/res/data/good". spawnBurst fills up to eight free
 * slots of GameScreen.goods at once.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GoodsSprite extends Actor {
    private static short[][][] partFrames = null;
    private static short[][][] frameParts = null;
    private static short[][][] stateFrames = null;
    private static int[][] boundsData = null;
    /**
     * Indexed by item type to give the amount an item is worth; spawn copies it into amount, so
     * type 0 is worth 200 and type 16 is worth 20.
     */
    public static final int[] VALUES = new int[] { // 各类掉落物的数值
            200, 100, 30, 50, 20,
            20, 50, 100, 100, 100,
            30, 80, 100, 80, 50,
            30, 20 };
    public static Image[] images = new Image[3];
    public int amount;
    public int mirror;
    public EffectObject effect = new EffectObject();
    /**
     * Stays -2 in the shown code. It is compared against both this sprite's state and its effect's
     * state, so those checks hold only when either is set to -2.
     */
    public int lastState = -2;
    /**
     * Lifetime in update ticks; spawn sets it to 200, and reaching 0 deactivates the item even if
     * it is still in the air.
     */
    public int timer;// 计时器
    public int gravity;
    public int stepCount;
    private short[] frameSeq;
    public int x;
    public int y;
    public int z;
    public int vx;
    public int vy;
    public int vz;

    public GoodsSprite() {
        state = -1;// 未激活
    }

    /**
     * The x position is clamped into the camera's horizontal range. For example, with cameraX 100,
     * screenWidth 240 and x 400, the item appears at 340.
     */
    public final void spawn(int slot, int type, int reserved, int x, int z, int y) {
        this.slot = slot;
        this.type = type;
        System.out.println(new StringBuffer("type = ").append(this.type).toString());
        this.state = 0;
        this.x = x;
        if (this.x > GameScreen.cameraX + GameScreen.screenWidth) {
            this.x = (GameScreen.cameraX + GameScreen.screenWidth);
        } else if (this.x < GameScreen.cameraX) {
            this.x = GameScreen.cameraX;
        }
        this.z = z;
        this.y = y;
        this.amount = VALUES[this.type];
        this.timer = 200;
        this.gravity = 4;
        // The upward speed comes from calcLaunchSpeed for a random height of 50 plus a random
        // term, so the item first rises and gravity then pulls it back down.
        setVelocity(ImageUtil.randomModulo(3),
                calcLaunchSpeed(this.gravity, 50 + ImageUtil.randomModulo(11)),
                ImageUtil.randomModulo(2));// 随机初速度，先弹起再下落
        setFrames(stateFrames[this.type], this.state);
    }

    /**
     * Makes eight attempts, each taking a free slot and a random type from effectTypes. When the
     * pool is full an attempt is skipped, so fewer than eight items may appear.
     */
    public static final void spawnBurst(int xPos, int yPos, int zPos, int[] effectTypes) {// 从类型数组中随机选取
        if (GameScreen.goods != null) {
            for (int j = 0; j < 8; j++) {
                int freeSlot;
                if ((freeSlot = GameScreen.findFreeSlot(GameScreen.goods)) ==
                        -1) {
                    continue;
                }
                GameScreen.goods[freeSlot].spawn(freeSlot,
                        effectTypes[ImageUtil.randomBelow(effectTypes.length)],
                        0, xPos, yPos, zPos);// 获取效果类型
            }

        }
    }

    public final void setState(int newState) {
        frame = 0;
        this.state = newState;
        setFrames(stateFrames[this.type], this.state);
        // The text effect shows the item's amount only when the new state equals lastState and the
        // amount is positive.
        if (this.state == this.lastState && this.amount > 0) {// 进入停止状态时显示数值
            this.effect.spawnText(0, 1 << 2, this.x, z, this.y, this.z,
                    new StringBuffer().append(this.amount).toString(), this.type);
        }
    }

    public final void setVelocity(int velX, int velZ, int velY) {
        vx = velX;
        this.vz = velZ;
        this.vy = velY;
    }

    public final void setFrames(short[][] frames, int state) {
        // A negative state keeps the current frameSeq, so deactivating never reads the frame
        // tables.
        if (state >= 0) {
            this.frameSeq = frames[state];
        }
    }

    // 求在给定加速度下升到指定高度所需的初速度
    public final int calcLaunchSpeed(int accel, int height) {
        int risen = 0;
        int speed = 0;
        this.stepCount = 0;
        for (; risen < height; this.stepCount += 2) {
            speed += accel;
            risen += speed;
        }
        return -speed;
    }

    /**
     * Height always changes, but x moves only if GameScreen.canMove allows the step and y only if
     * GameScreen.isOnGround accepts the new y.
     */
    public final void move() {
        this.z += vz;
        if (GameScreen.canMove(x, vx)) {
            this.x += vx;
        }
        if (GameScreen.isOnGround(y + vy)) {
            this.y += vy;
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
        // The shadow is drawn first, so the item's parts are painted over it.
        if (this.state != this.lastState) {
            if (z >= 0) {
                drawShadow(graphics);
                drawParts(graphics);
            } else {
                drawShadow(graphics);
                drawParts(graphics);
            }
            nextFrame();
        }
        if (this.state != -1) {
            if (this.effect.state != -1) {
                this.effect.render(graphics);
            }
        }

    }

    /**
     * Moves first, then adds gravity to the vertical speed. Negative z is above the ground, so
     * once z reaches 0 or more the item is snapped to the ground and its horizontal speeds are
     * zeroed. The timer counts down on every call, even for an inactive item.
     */
    public final void update() {
        if (this.state != this.lastState) {
            move();
            setVelocity(vx, this.vz + this.gravity, this.vy);
            if (z >= 0) {
                this.z = 0;
                this.vx = 0;
                this.vy = 0;
            }
        }
        if (this.state != -1)// 激活
        {
            if (this.effect.state != -1) {
                this.effect.update();
            }
            // When the effect reports the lastState value, both the effect and the item are
            // deactivated together.
            if (this.effect.state == this.lastState) {
                this.effect.state = -1;
                this.state = -1;// 执行退出
            }

        }
        this.timer--;
        if (this.timer <= 0) {
            this.timer = 0;
            this.state = -1;
        }
    }

    public final void nextFrame() {
        frame++;
        if (frame >= this.frameSeq.length) {
            frame = 0;
        }
    }

    /**
     * Same part-record layout and mirror handling as the building sprites: each record holds four
     * shorts, and height z is added to the screen y.
     */
    public final void drawParts(Graphics graphics) {
        if (frame < 0) {
            return;
        }
        short[] parts = getParts(currentIndex());
        for (int j = 0; j < parts.length >> 2; j++) {
            short[] partFrame = getPartFrame(parts[(j << 2) + 1]);// 获取该部件的图片区域和坐标偏移
            int drawMode = signOf(parts[(j << 2) + 1]);// 为画图方式
            Image gfx;
            if ((gfx = getImage(parts[j << 2])) != null) {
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
                System.out.println(new StringBuffer("5PIC NOT EXIST ERROR = ").append(parts[j * 4]).toString());
            }
        }

    }

    /**
     * Uses only x and y, not z, so the 20 by 6 filled ellipse stays on the ground under the item
     * while it is in the air.
     */
    public final void drawShadow(Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(0);
        graphics.fillArc(
                this.x - 10 - GameScreen.cameraX,
                this.y - 6 - GameScreen.cameraY,
                20,
                6,
                0,
                360);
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
     * Returns left and top including height z, the two size values, and the ground y as a fifth
     * entry.
     */
    public final int[] getBounds() {
        int[] bounds = boundsData[this.type];

        return new int[] { this.x + bounds[0], this.y + this.z + bounds[1], bounds[2],
                bounds[3], this.y };
    }

    public final boolean isActive() {
        if (state != -1) {
            return true;
        }
        return false;
    }

    public static final void loadImages() throws Exception {
        loadData();
        System.out.println("goodData success");

        for (int i = 0; i < images.length; i++) {
            // Only empty slots are loaded, so calling this again doesn't reload the three images.
            if (images[i] == null) {
                images[i] = ImageUtil.loadImage(new StringBuffer("/goods/").append(i).append(".png").toString());
            }
        }
    }

    /**
     * Reads the same jagged layout as the building data: a length before each level, shorts for
     * the three frame tables, then ints for the bounds. Unlike the building loader it has no
     * progress counter, so a failure prints only the exception.
     */
    public static final void loadData() {
        try {
            DataInputStream dataInputStream = new DataInputStream(Runtime.getRuntime().getClass()
                    .getResourceAsStream("/res/data/good"));
            {
                partFrames = new short[dataInputStream.readInt()][][];
                for (int i = 0; i < partFrames.length; i++) {
                    partFrames[i] = new short[dataInputStream.readInt()][];
                    for (int j = 0; j < partFrames[i].length; j++) {
                        partFrames[i][j] = new short[dataInputStream.readInt()];
                        for (int k = 0; k < partFrames[i][j].length; k++) {
                            partFrames[i][j][k] = dataInputStream.readShort();

                        }

                    }

                }
                frameParts = new short[dataInputStream.readInt()][][];
                for (int i = 0; i < frameParts.length; i++) {
                    frameParts[i] = new short[dataInputStream.readInt()][];
                    for (int j = 0; j < frameParts[i].length; j++) {
                        frameParts[i][j] = new short[dataInputStream.readInt()];
                        for (int k = 0; k < frameParts[i][j].length; k++) {
                            frameParts[i][j][k] = dataInputStream.readShort();
                        }

                    }

                }
                stateFrames = new short[dataInputStream.readInt()][][];
                for (int i = 0; i < stateFrames.length; i++) {
                    stateFrames[i] = new short[dataInputStream.readInt()][];
                    for (int j = 0; j < stateFrames[i].length; j++) {
                        stateFrames[i][j] = new short[dataInputStream.readInt()];
                        for (int k = 0; k < stateFrames[i][j].length; k++) {
                            stateFrames[i][j][k] = dataInputStream.readShort();
                        }

                    }

                }
                boundsData = new int[dataInputStream.readInt()][];
                for (int i = 0; i < boundsData.length; i++) {
                    boundsData[i] = new int[dataInputStream.readInt()];
                    for (int j = 0; j < boundsData[i].length; j++) {
                        boundsData[i][j] = dataInputStream.readInt();

                    }
                }
                dataInputStream.close();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("load_Goods_Data_error").append(ex).toString());
        }
    }

}
