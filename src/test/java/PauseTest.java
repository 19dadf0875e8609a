import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** An interruption (another screen takes the display: hideNotify, then showNotify on return). In order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * One game for both tests. 53 (OK) leaves the first screen, then New game leads into W0L0.
     */
    @BeforeClass public static void up() throws Exception {
        GameHost.start();
        GameHost.waitFor("GameScreen.gameState", 2, 8000);
        GameHost.press(53);
        SmsUnpaidTest.toTopMenu();
        SmsUnpaidTest.play();
    }
    @AfterClass public static void down() { GameHost.stop(); }

    static int i(String path) { return GameHost.getInt(path); }
    /**
     * Read on the canvas itself. It is false while the game is paused.
     */
    static boolean painting() { return (Boolean) GameHost.get(GameHost.canvas(), "canPaint"); }
    static void interrupt(boolean on) throws InterruptedException {
        Display d = Display.getDisplay(GameHost.midlet());
        // Showing another Displayable hides the canvas (hideNotify), and setting the canvas back
        // shows it (showNotify). The 300 ms lets those callbacks run.
        d.setCurrent(on ? new Form("call") : (Displayable) GameHost.canvas());
        Thread.sleep(300);
    }

    /** In play: the loop and the music stop (screen 5); on return music plays again, play waits for OK. */
    @Test public void a1PlayPausesUntilOk() throws Exception {
        Object music = GameHost.get("MyMIDlet.gameCanvas.soundManager");
        GameHost.call(music, "play", 0); // no reachable screen starts the music; the game's own call does
        Object midi = GameHost.get(music, "players[0]");
        assertEquals(400, GameHost.call(midi, "getState")); // STARTED
        interrupt(true);
        assertEquals(5, i("GameScreen.screenState"));
        assertFalse(painting());
        // 300 is PREFETCHED, the state a stopped MIDP player returns to.
        assertEquals(300, GameHost.call(midi, "getState")); // stopped
        int tick = i("GameScreen.frameTick");
        interrupt(false);
        assertEquals(0, i("GameScreen.screenState"));
        assertEquals(400, GameHost.call(midi, "getState"));
        int x = i("GameScreen.player.xPos");
        // RIGHT is held 400 ms while still paused. Neither the tick nor x may move.
        GameHost.hold(104, 400);
        assertFalse(painting());
        assertEquals(tick, i("GameScreen.frameTick"));
        assertEquals(x, i("GameScreen.player.xPos"));
        GameHost.press(53);
        assertTrue(painting());
        // After OK the loop runs again, so the tick must change within 500 ms.
        GameHost.waitUntil(() -> i("GameScreen.frameTick") != tick, 500);
    }

    /** Outside play (in-game menu) the screen stays; the left soft key un-pauses too, and is used up by it. */
    @Test public void a2MenuKeepsItsScreenAndLeftSoftUnpauses() throws Exception {
        GameHost.press(-6);
        assertEquals(2, i("GameScreen.screenState"));
        interrupt(true);
        assertEquals(2, i("GameScreen.screenState"));
        assertFalse(painting());
        interrupt(false);
        assertEquals(2, i("GameScreen.screenState"));
        // This press only un-pauses. It does not also act on the menu, which stays open at
        // menuState 0.
        GameHost.press(-6);
        assertTrue(painting());
        assertEquals(2, i("GameScreen.screenState"));
        assertEquals(0, i("GameScreen.menuState"));
    }
}
