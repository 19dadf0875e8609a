import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** MyMIDlet starts in MicroEmulator, GameScreen's loop runs the logo state, then the title. */
public class StartTest {
    @BeforeClass public static void up() throws Exception { GameHost.start(); }
    @AfterClass public static void down() { GameHost.stop(); }

    @Test public void logoThenTitle() throws Exception {
        // The logo state (0) must be reached first, within two seconds of start.
        GameHost.waitFor("GameScreen.gameState", 0, 2000);
        GameHost.waitFor("GameScreen.gameState", 2, 8000);
    }
}
