/*
 * Reads key presses for a code entry and draws its feedback. Outside capture mode every key is
 * buffered; '*', digits, then '#' matching a stored code selects that code and switches to capture
 * mode. In capture mode, digits followed by '#' are read as a decimal number and applied to game
 * state through GameScreen. paintOverlay draws extra panels for the first two codes and, while
 * capturing, a status bar with the selected code. A '*' press at any time resets the entry.
 */
import javax.microedition.lcdui.Graphics;

public final class CheatOverlay {
	/**
	 * A code's position in this array is the id used by applyCheat and paintOverlay.
	 */
	private final String[] codes = { "2264948", "6342486", "377", "54243", "943", "7426", "4664", "6464" };

    private String input = "";

    private boolean capturing;

    /**
     * Stays -1 until a code matches and is not reset when capture ends, so the panels for ids 0
     * and 1 keep drawing afterwards.
     */
    private int selectedCode = -1;

    private StringBuffer buffer;

    /**
     * Static, so it holds the GameScreen passed to the most recently built instance.
     */
    private static GameScreen canvas;

    public CheatOverlay(GameScreen gameScreen) {
        canvas = gameScreen;
        this.buffer = new StringBuffer();
    }

    public final void onKey(int key) {
        // 42 is '*': it clears all entry state, and because capturing is then false the same key
        // falls through to handleFirstKey as the first character of a new entry.
        if (key == 42) {
            this.input = "";
            this.clearBuffer();
            this.capturing = false;
        }
        if (!this.capturing) {
            this.handleFirstKey(key);
            return;
        }
        // 35 is '#': the digits are combined as decimal, e.g. "42" gives 4 * 10 + 2 * 1 = 42, and
        // an empty buffer gives 0.
        if (key == 35) {
            final char[] chars = this.buffer.toString().toCharArray();
            int value = 0;
            for (int i = 0; i < chars.length; ++i) {
                value += (chars[i] - '0') * powerOf(10, chars.length - i - 1);
            }
            this.applyCheat(value);
            this.input = "";
            this.clearBuffer();
            this.capturing = false;
        }
        else if (key >= '0' && key <= '9') {
            this.buffer.append((char)key);
            if (this.buffer.length() > 15) {
                this.clearBuffer();
            }
            this.input = this.buffer.toString();
        }
    }

    private void handleFirstKey(int key) {
        this.buffer.append((char)key);
        if (this.buffer.length() > 15) {
            this.clearBuffer();
        }
        if (key == 35) {
            // The text between the leading '*' and the final '#' is compared with each code, so
            // "*377#" yields "377".
            if (this.buffer.length() > 0 && this.buffer.charAt(0) == '*') {
                this.input = this.buffer.toString().substring(1, this.buffer.length() - 1);
                for (int i = 0; i < this.codes.length; ++i) {
                    final String code = this.codes[i];
                    if (this.input.equals(code)) {
                        this.capturing = true;
                        this.selectedCode = i;
                        // The status bar shows this fixed text, and the buffer is emptied to
                        // collect the number.
                        this.input = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05bb\ufffd#\ufffd\ufffd";
                        this.clearBuffer();
                        return;
                    }
                }
            }
            // With no match or no leading '*', the whole entry is discarded.
            this.input = "";
            this.clearBuffer();
        }
    }

    private void clearBuffer() {
        this.buffer.delete(0, this.buffer.length());
        this.buffer.ensureCapacity(0);
    }

    private static int powerOf(int base, int exponent) {
        // Exponent 0 gives 1; otherwise base is multiplied in exponent - 1 more times, so
        // powerOf(10, 2) is 100.
        int result = base;
        if (exponent == 0) {
            result = 1;
        }
        else {
            for (int i = 1; i < exponent; ++i) {
                result *= base;
            }
        }
        return result;
    }

    private void applyCheat(int value) {
        // A negative total, such as an int that wrapped on long input, becomes 0.
        if (value < 0) {
            value = 0;
        }
        // Only ids 4 to 7 change anything; id 4 sets the player's level field and also calls
        // setLevel with the same value.
        switch (this.selectedCode) {
            case 3: {
                break;
            }
            case 4: {
                GameScreen.player.level = value;
                GameScreen.player.setLevel(value);
                break;
            }
            case 5: {
                GameScreen.player.setGold(value);
                break;
            }
            case 6: {
                GameScreen.player.setAttack(value);
                break;
            }
            case 7: {
                GameScreen.lives = value;
            }
        }
    }

    public final void paintOverlay(Graphics graphics) {
        int lineHeight = 20;
        // Id 0 draws a black panel inset 3 px with every code listed 20 px apart from y 30; id 1
        // prints total and free memory and requests garbage collection on every paint.
        switch (this.selectedCode) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(3, 3, canvas.getWidth() - 6, canvas.getHeight() - 6);
                graphics.setColor(16773120);
                graphics.drawString("\ufffd\ufffd\ufffd\u073c\ufffd\ufffd\u0431\ufffd", canvas.getWidth() >> 1, 20, 17);
                for (int i = 0; i < this.codes.length; ++i) {
                    graphics.drawString(this.codes[i], 6, 30 + i * 20, 20);
                }
                break;
            }
            case 1: {
                graphics.setColor(16773120);
                graphics.drawString(new StringBuffer("totalMemory:").append(Runtime.getRuntime().totalMemory()).toString(), 5, canvas.getHeight() >> 1, 20);
                graphics.drawString(new StringBuffer("freeMemory").append(Runtime.getRuntime().freeMemory()).toString(), 5, (canvas.getHeight() >> 1) + lineHeight, 20);
                System.gc();
            }
        }
        if (this.capturing) {
            final StringBuffer str = new StringBuffer();
            str.append("[").append(this.codes[this.selectedCode]).append("] ").append(this.input);
            // Resets the clip to the whole canvas, since a smaller clip left by earlier drawing
            // would cut off the bar.
            graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            graphics.setColor(16777215);
            // White 20 px strip under a black rectangle 1 px smaller on each side, leaving a white
            // border.
            graphics.fillRect(0, 0, canvas.getWidth(), lineHeight);
            graphics.setColor(0);
            graphics.fillRect(1, 1, canvas.getWidth() - 2, lineHeight - 2);
            graphics.setColor(16773120);
            graphics.drawString(str.toString(), 5, 5, 20);
        }
    }
}
