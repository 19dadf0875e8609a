/*
 * Animates a snowfall overlay on the screen. init builds per-flake arrays of position, fall speed,
 * drift speed and size. Each drawSnow call moves every flake, wraps it around the screen edges,
 * adjusts its drift at random and draws it as a small rectangle. A shared wind value changes every
 * 121 to 279 calls and pushes all flakes sideways.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SnowEffect {
    /**
     * Copied from GameScreen once, when this class is first initialized, so later changes to the
     * screen size are not picked up.
     */
    public static int width = GameScreen.screenWidth;
    public static int height = GameScreen.screenHeight;

    private static int count = 60;
    private static int windTimer;
    private static int wind;
    private static int[] flakeX;
    private static int[] flakeY;
    private static byte[] fallSpeed;
    private static byte[] driftSpeed;
    private static int[] flakeSize;

    private static final Random random = new Random();

    /**
     * nextInt() % 100 lies between -99 and 99, so starting x and y can be off screen to the left
     * or top. Fall speeds lie between 1 and 11, drift speeds between -1 and 7, and sizes between
     * -1 and 1. drawSnow walks count (60) flakes, so n must be at least 60.
     */
    public static final void init( final int n) {
        wind = 0;
        windTimer = 0;
        flakeX = new int[n];
        flakeY = new int[n];
        fallSpeed = new byte[n];
        driftSpeed = new byte[n];
        flakeSize = new int[n];
        for (int i = 0; i < n; ++i) {
            SnowEffect.flakeX[i] = SnowEffect.random.nextInt() % 100 * SnowEffect.width / 100;
            SnowEffect.flakeY[i] = SnowEffect.random.nextInt() % 100 * SnowEffect.height / 100;
            SnowEffect.fallSpeed[i] = (byte)(6 + (SnowEffect.random.nextInt() % 100 * 6 / 100));
            SnowEffect.driftSpeed[i] = (byte)(3 + (SnowEffect.random.nextInt() % 100 * 5 / 100));
            SnowEffect.flakeSize[i] = SnowEffect.random.nextInt() % 2;
        }
    }

    public static final void drawSnow( final Graphics graphics, final int color) {
        int digits = 0;
        graphics.setClip(0, 0, SnowEffect.width, SnowEffect.height);
        graphics.setColor(color);
        // When the gust timer runs out it restarts at 200 plus a value between -79 and 79, and the
        // wind takes a new value between -9 and 9.
        if (SnowEffect.windTimer > 1) {
            --SnowEffect.windTimer;
        }
        else {
            SnowEffect.windTimer = 200 + SnowEffect.random.nextInt() % 100 * 80 / 100;
            SnowEffect.wind = SnowEffect.random.nextInt() % 100 * 10 / 100;
        }
        for (int i = 0; i < SnowEffect.count; ++i) {
            // One non-negative random int has up to ten decimal digits, so drawing a new one every
            // nine flakes gives each flake its own digit.
            if (i % 9 == 0) {
                digits = SnowEffect.random.nextInt() & 0x7fffffff;
            }
            SnowEffect.flakeY[i] += SnowEffect.fallSpeed[i];
            if (SnowEffect.flakeY[i] > SnowEffect.height) {
                SnowEffect.flakeY[i] = 0;
            }
            SnowEffect.flakeX[i] += SnowEffect.driftSpeed[i] + SnowEffect.wind;
            if (SnowEffect.flakeX[i] > SnowEffect.width) {
                SnowEffect.flakeX[i] = 0;
            }
            if (SnowEffect.flakeX[i] < 0) {
                SnowEffect.flakeX[i] += SnowEffect.width;
            }
            // 每片雪花取随机数的一位十进制数字来微调横向速度
            final int digit = digits % 10;
            digits /= 10;
            // A digit of 9 speeds the flake's drift up by one, and a digit of 0 or 1 slows it by
            // one; other digits leave it unchanged.
            if (digit > 8) {
                ++SnowEffect.driftSpeed[i];
            }
            if (digit < 2) {
                --SnowEffect.driftSpeed[i];
            }
            // Drift speed is kept between 0 and 5: a negative value becomes 0 and a value above 5
            // becomes 4.
            if (SnowEffect.driftSpeed[i] < 0) {
                SnowEffect.driftSpeed[i] = 0;
            }
            if (SnowEffect.driftSpeed[i] > 5) {
                SnowEffect.driftSpeed[i] = 4;
            }
            // The wind is also added to the drawn y, so gusts shift the whole field vertically
            // without changing the stored positions.
            graphics.drawRect(SnowEffect.flakeX[i], SnowEffect.flakeY[i] + SnowEffect.wind, SnowEffect.flakeSize[i], SnowEffect.flakeSize[i]);
        }
    }
}
