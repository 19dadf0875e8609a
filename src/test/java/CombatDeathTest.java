import static org.junit.Assert.*;

import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Death and game over in W0L0 of a new game, the lightning and the snow of world 4. In order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatDeathTest {
    static final int OK = 53, LSK = -6, RSK = -7, DOWN = 98;

    @BeforeClass public static void up() throws Exception { GameHost.start(); CombatTest.play(); }
    @AfterClass public static void down() { GameHost.stop(); }

    static int g(String f) { return GameHost.getInt("GameScreen." + f); }

    /** Enemies walk up and attack at once (every roll 99); the player, at 5 hp, dies on the first blow. Returns the player states seen (-1: red edge fade). */
    static Set<Integer> dieOnce() throws Exception {
        // Every roll is 99, above the attack threshold of 95, so each enemy attacks as soon as it
        // can.
        GameHost.set("ImageUtil.random", CombatTest.fixed(99));
        GameHost.set("GameScreen.player.hp", 5);
        Set<Integer> states = new TreeSet<>();
        // Polls every 10 ms for up to 20 s until the player reaches state 2.
        for (long end = System.currentTimeMillis() + 20000; CombatTest.p("state") != 2 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            states.add(CombatTest.p("state"));
            // -1 is no player state; it records that the red fade was seen.
            if ((Boolean) GameHost.get("GameScreen.fadeActive")) states.add(-1);
        }
        assertEquals(2, CombatTest.p("state"));
        return states;
    }

    /** At hp 0 the player falls, lies blinking and dies; a life is lost with lightning; with lives left the restore prompt follows, not game over. */
    @Test public void a1DeathCostsALife() throws Exception {
        Set<Integer> states = dieOnce();
        assertTrue(states.toString(), states.containsAll(java.util.Arrays.asList(-1, 4, 5)));
        // A new game starts with 3 lives, so one death leaves 2.
        assertEquals(2, g("lives"));
        assertEquals(true, GameHost.get("GameScreen.lightning.active"));
        GameHost.waitFor("GameScreen.screenState", 9, 3000); // SMS restore prompt
        // Declining the unpaid restore leads to the top menu (gameState 3), where a2 starts.
        CombatTest.keys(RSK); // unpaid: back to the top menu
        GameHost.waitFor("GameScreen.gameState", 3, 2000);
    }

    /** With lives at 0 (cheat *6464# 0#) the next death closes the game-over bars in, then the top menu returns with 3 lives. */
    @Test public void a2GameOverBelowZeroLives() throws Exception {
        CombatTest.newGame();
        // Types *6464#0#: 42 '*', 54 '6', 52 '4', 35 '#', 48 '0'.
        for (int c : new int[] {42, 54, 52, 54, 52, 35, 48, 35}) GameHost.press(c);
        assertEquals(0, g("lives"));
        dieOnce();
        GameHost.waitFor("GameScreen.screenState", 4, 1000);
        // The game-over bars count as closed once deathPanelHeight passes 100.
        GameHost.waitUntil(() -> ((Number) GameHost.get(GameHost.canvas(), "deathPanelHeight")).intValue() > 100, 8000);
        GameHost.waitFor("GameScreen.gameState", 3, 5000);
        GameHost.waitFor("GameScreen.subState", 0, 1000);
        assertEquals(3, g("lives"));
    }

    /** World 4 snows (the village is world 4): the flakes fall every frame. */
    @Test public void b1SnowInWorld4() throws Exception {
        // Starts at the top menu that a2 leaves, so a2 must run first.
        GameHost.waitFor("GameScreen.slideDone", true, 4000);
        CombatTest.keys(OK);
        GameHost.waitFor("GameScreen.slideDone", true, 4000);
        CombatTest.keys(DOWN, DOWN, OK, OK);
        GameHost.waitPlay(15000);
        assertEquals(4, g("worldIndex"));
        GameHost.waitUntil(() -> GameHost.get("SnowEffect.flakeY") != null, 3000); // SnowEffect.init in initScene
        int[] flakes = (int[]) GameHost.get("SnowEffect.flakeY");
        int y0 = flakes[0];
        GameHost.waitUntil(() -> flakes[0] != y0, 1000);
    }
}
