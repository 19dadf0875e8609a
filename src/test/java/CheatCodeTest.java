import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cheat codes typed as raw keys, `*` code `#` then value `#`, on the in-game Status screen (it ignores digits). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatCodeTest {
    @BeforeClass public static void up() throws Exception {
        GameHost.start();
        GameHost.waitFor("GameScreen.gameState", 2, 8000);
        GameHost.press(53);
        SmsUnpaidTest.toTopMenu();
        SmsUnpaidTest.play();
        SmsUnpaidTest.keys(-6, 98, 53); // in-game menu, Status
        // The codes must be typed on Status (menuState 1), which ignores digits.
        assertEquals(1, GameHost.getInt("GameScreen.menuState"));
    }
    @AfterClass public static void down() { GameHost.stop(); }

    /**
     * Each char is sent as its own key code: '*' 42, '#' 35, '0'-'9' 48-57.
     */
    static void type(String s) throws InterruptedException { for (char c : s.toCharArray()) GameHost.press(c); }
    static int i(String path) { return GameHost.getInt(path); }
    static Object overlay(String field) { return GameHost.get(GameHost.get("MyMIDlet.gameCanvas.inputHandler"), field); }

    /** Each code applies its value (level, score as gold, power as attack, lives); 2264948 / 6342486 show the list / memory overlay, 377 clears it; a wrong code does nothing. */
    @Test public void a1CodesApplyAsCheatOverlayHasThem() throws Exception {
        type("*6464#99#");
        assertEquals(99, i("GameScreen.lives"));
        type("*943#7#");
        assertEquals(7, i("GameScreen.player.level"));
        type("*7426#1234#");
        assertEquals(1234, i("GameScreen.player.gold"));
        type("*4664#55#");
        assertEquals(55, i("GameScreen.player.attack"));
        type("*2264948#");
        assertEquals(true, overlay("capturing"));
        type("#");
        assertEquals(false, overlay("capturing"));
        // The tests share one game and run in name order, so later checks build on these values.
        assertEquals(0, overlay("selectedCode"));
        type("*6342486##");
        assertEquals(1, overlay("selectedCode"));
        type("*377##");
        assertEquals(2, overlay("selectedCode"));
        // 1234 is no code: selectedCode, lives and gold keep their earlier values.
        type("*1234#5#");
        assertEquals(2, overlay("selectedCode"));
        assertEquals(false, overlay("capturing"));
        assertEquals(99, i("GameScreen.lives"));
        assertEquals(1234, i("GameScreen.player.gold"));
        assertEquals(1, i("GameScreen.menuState"));
    }

    /** The value: leading zeros, `*` cancels, over 15 typed chars the value restarts, an int overflow below 0 becomes 0. */
    @Test public void a2ValueParsing() throws Exception {
        type("*6464#007#");
        assertEquals(7, i("GameScreen.lives"));
        type("*6464#12*#");
        assertEquals(7, i("GameScreen.lives"));
        // Sixteen 1s pass the 15-char limit, so the value restarts and only the 5 counts.
        type("*6464#1111111111111111" + "5#");
        assertEquals(5, i("GameScreen.lives"));
        // 3000000000 exceeds Integer.MAX_VALUE (2147483647), wraps below 0 and is stored as 0.
        type("*6464#3000000000#");
        assertEquals(0, i("GameScreen.lives"));
    }

    /** `#` as the sixteenth key, which empties the buffer, is an ordinary key (no exception out of the overlay). */
    @Test public void a3PoundEmptiesAFullBuffer() throws Exception {
        // Fifteen digits fill the buffer, so the next key is the sixteenth.
        type("123456789012345");
        // 35 is '#'. It goes straight to onKey, so an exception from the overlay fails this test.
        GameHost.call(GameHost.get("MyMIDlet.gameCanvas.inputHandler"), "onKey", 35);
        type("*6464#4#");
        assertEquals(4, i("GameScreen.lives"));
    }
}
