/*
 * Static helpers for random numbers, loading images from resources and drawing clipped or flipped
 * image regions, plus instance methods that recolor a PNG by editing its palette bytes before
 * decoding. Sprite drawing goes through drawSpriteFrame or drawSpriteFlipped into drawClipped,
 * which clips to the target rectangle so only the chosen region of a sheet shows.
 * loadRecoloredImage reads a whole resource, lets recolorPng patch the palette and rewrite its
 * checksum with crcUpdate, then decodes the bytes. Errors in image loading, recoloring and clipped
 * drawing are printed and swallowed.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
	public static Random random=new java.util.Random();
	public final static int randomBelow(int max) {
		// Masking the sign bit keeps the value non-negative, so the result is 0 to max - 1; max 0
		// throws ArithmeticException.
		return (random.nextInt()&0x7fffffff) % (max);
	}
	public final static int randomModulo(int max) {
		// Without the mask the remainder keeps nextInt's sign, so results range from -(max - 1) to
		// max - 1.
		return (random.nextInt()) % (max);
	}
    public final Image loadRecoloredImage(String pngName, int[] fromColor, int[] toColor) {
        Image image = null;
        try {
            // A missing resource makes the read fail, and the catch turns any failure into a null
            // return.
            InputStream resourceAsStream = this.getClass().getResourceAsStream(pngName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = resourceAsStream.read(chunk)) != -1; ) {
                bytes.write(chunk, 0, n);
            }
            byte[] pngBytes = bytes.toByteArray();
            resourceAsStream.close();
            recolorPng(pngBytes, fromColor, toColor);
            image = Image.createImage(pngBytes, 0, pngBytes.length);
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("getColoredImage error ").append(e).toString());
        }
        return image;
    }

    // Replaces matching entries in the PNG's PLTE chunk and rewrites the chunk CRC.
    public final void recolorPng(byte[] pngData, int[] fromColor, int[] toColor) {
        try {
            // 80, 76, 84, 69 are the ASCII bytes of "PLTE"; the first match is taken as the chunk
            // type, and the four bytes before it hold the big-endian data length.
            int plteIndex = 0;
            int crc = -1;
            for (int i = 0; i < pngData.length; ++i) {
                if (pngData[i] == 80 && pngData[i + 1] == 76 && pngData[i + 2] == 84 && pngData[i + 3] == 69) {
                    plteIndex = i;
                    break;
                }
            }
            int dataLen = ((pngData[plteIndex - 4] & 0xFF) << 24) | ((pngData[plteIndex - 3] & 0xFF) << 16) | ((pngData[plteIndex - 2] & 0xFF) << 8) | (pngData[plteIndex - 1] & 0xFF);
            for (int n = 0; n < fromColor.length; ++n) {
                // Each from/to pair scans the whole palette in order, so a color changed by one
                // pair can match a later pair: from {A, B} and to {B, C} turn A into C.
                for (int j = 0; j < dataLen / 3; ++j) {
                    int p = plteIndex + 4 + j * 3;
                    int r = pngData[p] & 0xFF;
                    int g = pngData[p + 1] & 0xFF;
                    int b = pngData[p + 2] & 0xFF;
                    if (r == (fromColor[n] >> 16 & 0xFF) && g == (fromColor[n] >> 8 & 0xFF) && b == (fromColor[n] & 0xFF)) {
                        pngData[p] = (byte)(toColor[n] >> 16 & 0xFF);
                        pngData[p + 1] = (byte)(toColor[n] >> 8 & 0xFF);
                        pngData[p + 2] = (byte)(toColor[n] & 0xFF);
                    }
                }
            }
            // The checksum covers the four type bytes plus the data, starting from all ones; with
            // dataLen 12 it runs over 16 bytes and is stored at plteIndex + 16 to plteIndex + 19.
            for (int i = plteIndex; i < plteIndex + dataLen + 4; ++i) {
                crc = crcUpdate(pngData[i], crc);
            }
            // The final inversion completes standard CRC-32, and the result is written big-endian
            // right after the data.
            crc ^= -1;
            pngData[plteIndex + 4 + dataLen] = (byte)(crc >> 24);
            pngData[plteIndex + 4 + dataLen + 1] = (byte)(crc >> 16);
            pngData[plteIndex + 4 + dataLen + 2] = (byte)(crc >> 8);
            pngData[plteIndex + 4 + dataLen + 3] = (byte)crc;
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("imgConvert error ").append(e).toString());
        }
    }

    public final int crcUpdate(byte c, int crc) {
        // Folds one byte into a reflected CRC-32, a bit at a time, with polynomial 0xEDB88320 and
        // no lookup table.
        crc ^= (c & 0xFF);
        for (int n = 0; n < 8; ++n) {
            crc = ((crc & 0x1) != 0) ? (crc >>> 1 ^ 0xEDB88320) : (crc >>> 1);
        }
        return crc;
    }

    public final static void drawSpriteFrame(Graphics g, short[] region, int dx, int dy, int flipMode, Image image) {
        // region is {x, y, width, height} in the source image, the layout of
        // AnimalSprite.partSources.
        drawClipped(g, region[0], region[1], region[2], region[3], dx, dy, flipMode, image);
    }

    public final static void  drawSpriteFlipped(Graphics g, short[] region, int dx, int dy, int flipMode, Image image) {
        // Swaps modes 0 and 1 and modes 2 and 3, so parts stored plain draw mirrored and the
        // reverse.
        byte[] flippedModes = { 1, 0, 3, 2 };
        drawClipped(g, region[0], region[1], region[2], region[3], dx, dy, flippedModes[flipMode], image);
    }

    public final static void drawClipped(Graphics g, int x, int y, int width, int height, int dx, int dy, int flipMode, Image image) {
        try {
            // The clip limits drawing to the target rectangle, so mode 0 can draw the whole image
            // shifted by -x, -y and only the region shows.
            g.setClip(dx, dy, width, height);
            switch (flipMode) {
                case 0: {
                    g.drawImage(image, dx - x, dy - y, 20);
                    break;
                }
                case 1: {
                    g.clipRect(dx, dy, width, height);
                    // Transform 2 is Sprite.TRANS_MIRROR; anchor 20 is TOP | LEFT.
                    g.drawRegion(image, x, y, width, height, 2, dx, dy, 20);
                    break;
                }
                case 2: {
                    g.clipRect(dx, dy, width, height);
                    // Transform 1 is Sprite.TRANS_MIRROR_ROT180, a vertical flip; any other mode
                    // draws nothing.
                    g.drawRegion(image, x, y, width, height, 1, dx, dy, 20);
                    break;
                }
            }
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("drawclip error  = ").append(e).toString());
        }
    }

    public final static void drawDigits(Graphics g, String text, int width, int height, int dx, int dy, Image image, boolean center) {
        int len = text.length();
        byte[] digits = new byte[len];
        for (int i = 0; i < len; ++i) {
            // Each character must be a digit or parseInt throws, and that exception is not caught
            // here.
            digits[i] = (byte)Integer.parseInt(text.substring(i, i + 1));
        }
        // Digit d is the d-th cell of a horizontal strip; centering shifts left by half the total
        // width, so "42" with width 8 starts at dx - 8.
        for (int i = 0; i <= len - 1; ++i) {
            if (center) {
                drawClipped(g, digits[i] * width, 0, width, height, dx + i * width - (len * width >> 1), dy, 0, image);
            }
            else {
                drawClipped(g, digits[i] * width, 0, width, height, dx + i * width, dy, 0, image);
            }
        }
    }

    public final static void drawShadowText(String text, int x, int y, int shadow, int foreground, Graphics g) {
        // The shadow is drawn first, 1 px down and right, so the foreground covers most of it.
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, 20);
        g.setColor(foreground);
        g.drawString(text, x, y, 20);
    }

    public final static int widthOf(Image image) {
        return image.getWidth();
    }

    public final static int heightOf(Image image) {
        return image.getHeight();
    }

    public final static Image loadImage(String path) {
        Image image = null;
        try {
            // Paths are resolved under /res; on failure the error is printed and null returned.
            image = Image.createImage(new StringBuffer("/res").append(path).toString());
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("createImage error = ").append(e).append(path).toString());
        }
        return image;
    }
}
