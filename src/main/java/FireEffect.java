/*
 * Draws an animated fire sprite that follows the camera, and paints a striped banner with text
 * when the player is at full health or has a level-up pending. updateFlags reads GameScreen.player
 * on each call to set the two flags and run a short timer, and paintOverlay reads those flags. The
 * sprite uses a single image loaded once, the source rectangles in partRects and the per-frame
 * rows in frameLayouts. render places the actor and advances frame, which currentFrame maps
 * through frameIndexes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 火焰特效实体类
 * 用于显示火焰动画效果和状态提示
 */
public final class FireEffect extends Actor2 {
    // flags数组：索引0表示满血状态，索引1表示显示点数状态
    public boolean[] flags = new boolean[10];
    /**
     * Counts updateFlags calls while flags[1] is set, and returns to 0 when that flag is cleared.
     */
    public int timer;

    // 边框偏移与尺寸 {x, y, 宽, 高}
    public static short[][] sideOffsets = {
        {0, 0, 33, 12},
        {33, 0, 33, 12},
        {0, 12, 58, 20},
        {0, 32, 58, 20}
    };

    // 格式：类型, x偏移, y偏移
    public static short[][] spawnTable = {
        {2, -16, -12},
        {1, -16, -12},
        {3, -29, -20},
        {4, -29, -20}
    };

    public short[][] partRects;
    public short[][] frameLayouts;
    public Image fireImage;
    public short[] frameIndexes;

    /**
     * 构造函数 - 初始化组件表
     */
    public FireEffect() {
        // 各帧在图片中的源区域 {x, y, 宽, 高}
        partRects = new short[][]{
            {0, 0, 25, 32},
            {25, 0, 25, 31},
            {50, 0, 27, 30},
            {77, 0, 26, 29},
            {103, 0, 25, 29},
            {128, 0, 26, 29},
            {154, 0, 26, 29},
            {180, 0, 28, 28}
        };

        // 各帧绘制参数 {0, 帧号, x偏移, y偏移}
        frameLayouts = new short[][]{
            {0, 6, -13, -29},
            {0, 4, -13, -29},
            {0, 5, -13, -29},
            {0, 3, -13, -30},
            {0, 1, -13, -32},
            {0, 2, -14, -31},
            {0, 7, -13, -29},
            {0, 8, -14, -28}
        };

        // 帧索引表
        frameIndexes = new short[]{ 1, 2, 3, 4, 5, 6, 7, 8 };
    }

    /**
     * 初始化方法 - 加载图片资源
     */
    public final void initialize() {
        loadImage();  // 加载火焰图片
    }

    /**
     * 更新方法 - 更新提示状态
     */
    public final void updateFlags() {
        // 检查玩家是否满血
        if (GameScreen.player.hp == GameScreen.player.maxHp) {
            // Recomputed on every call, so the full-health banner disappears as soon as hp drops
            // below maxHp.
            flags[0] = true;  // 满血状态
        } else flags[0] = false;
        // Only sets the flag and never clears it here, so if levelUpReady stays true the flag is
        // set again on the next call after the timer clears it.
        if (GameScreen.player.levelUpReady) {
            flags[1] = true;
        }
        if (flags[1]) {
            timer++;
            // The timer clears the flag on the 41st call after it was set, when timer reaches 41.
            if (timer > 40) {
                timer = 0;
                flags[1] = false;
            }
        }
    }

    /**
     * 绘制方法 - 绘制提示信息
     * @param g 图形绘制上下文
     */
    public final void paintOverlay(Graphics g) {
        // 重置裁剪区域，确保完整绘制
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // flags[0] is checked first, so the full-health banner wins when both flags are set.
        if (flags[0]) {
            // 绘制背景条
            drawStripes(g, 0, 100, GameScreen.screenWidth, 40);
            // 绘制提示文字
            g.setColor(0xFFFFFF);  // 白色文字
            g.setFont(GameScreen.font);

            g.drawString("\u016d\ufffd\ufffd\u05b5\ufffd\ufffd", GameScreen.screenWidth >> 1, 100, Graphics.TOP | Graphics.HCENTER);
            g.drawString("\ufffd\ufffd7\ufffd\ufffd\ufffd9\ufffd\ufffd\u02b9\ufffd\u00f1\ufffd\u0271", GameScreen.screenWidth >> 1, 118, Graphics.TOP | Graphics.HCENTER);
        }
        else if (flags[1]) {
            // This banner is 60 pixels tall, which leaves room for three text rows at y 100, 118
            // and 136, each 18 pixels apart.
            drawStripes(g, 0, 100, GameScreen.screenWidth, 60);
            // 绘制提示文字
            g.setColor(0xFFFFFF);  // 白色文字
            g.setFont(GameScreen.font);
            g.drawString("\ufffd\u023c\ufffd+1", GameScreen.screenWidth >> 1, 100, Graphics.TOP | Graphics.HCENTER);
            g.drawString("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd+2", GameScreen.screenWidth >> 1, 118, Graphics.TOP | Graphics.HCENTER);
            g.drawString("\u046a\ufffd\ufffd\ufffd\ufffd+10", GameScreen.screenWidth >> 1, 136, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void drawStripes(Graphics g, int x, int y, int length, int height) {
        g.setColor(0x000000);  // 黑色背景条
        // Draws one vertical line every second pixel, leaving gaps so the scene shows through. For
        // example, length 4 draws lines at x, x+2, x+4 and x+6.
        for (int i = 0; i < length; i++)
        {
            g.drawLine(x + i*2, y, x + i*2, y + height);

        }
    }

    /**
     * 绘制火焰并推进动画帧
     * @param g 图形绘制上下文
     */
    public final void render(Graphics g) {
        // Keeps the fire at a fixed spot relative to the camera: 20 pixels right of cameraX, and
        // with a z value 180 below cameraY.
        this.xPos = GameScreen.cameraX + 20;
        this.yPos = -100;
        this.zPos = GameScreen.cameraY + 180;
        this.drawParts(g);
        g.setColor(0x0000ff);
        // 更新帧索引（循环显示动画帧）
        frame++;
        // frameIndexes has 8 entries, so frame wraps to 0 when it reaches 7. The cycle therefore
        // runs over indices 0 to 6.
        if (frame >= frameIndexes.length - 1) {
            frame = 0;  // 循环播放
        }
    }

    /**
     * 获取实体边界框
     * @return 边界框数组 [x, y, width, height, posY]
     */
    public final int[] getBounds() {
        // The box is 25 by 32, the size of the first source rectangle. Its left edge is 12 pixels
        // left of xPos, and its top is zPos + yPos - 32. zPos is appended as the fifth value.
        return new int[]{this.xPos - 12, this.zPos + this.yPos - 32, 25, 32, this.zPos};
    }

    // 帧参数访问方法
    public final int currentFrame() {
        return frameIndexes[frame];
    }
    public final short[] getFrameParts(int index) {
        return frameLayouts[index];
    }

    public final short[] getBodyPart(int partIndex) {
        // Part numbers start at 1, and the sign is dropped. For example, 3 and -3 both select
        // partRects[2].
        return partRects[Math.abs(partIndex) - 1];
    }
    /**
     * 获取图片对象
     * @param imageType 图片类型
     * @return Image对象
     */
    public final Image getImage(int imageType) {
        // The argument is ignored, and fireImage is null until loadImage has run.
        return fireImage;  // 只有一个图片
    }

    /**
     * 加载火焰图片
     */
    public final void loadImage() {
        // The null check means repeated initialize calls load the image only once.
        if (fireImage == null) {
            this.fireImage = ImageUtil.loadImage("/fire.png");
        }
    }
}
