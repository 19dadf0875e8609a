import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Village practice mode: a free outfit, ConfigTable's enemies, ScriptRunner's walk-through, the right soft key leaves. */
public class VillageScriptTest {
    static final int OK = 53, RSK = -7, DOWN = 98, RIGHT = 104;

    @BeforeClass public static void up() throws Exception {
        GameHost.start();
        GameHost.waitFor("GameScreen.gameState", 2, 8000);
        GameHost.press(OK);
        GameHost.waitFor("GameScreen.slideDone", true, 3000);
    }
    @AfterClass public static void down() { GameHost.stop(); }

    static void keys(int... codes) throws InterruptedException { for (int c : codes) GameHost.press(c); }
    static int i(String path) { return GameHost.getInt(path); }
    static int step() { return ((int[]) GameHost.get("ScriptRunner.stepIndex"))[0]; }

    /**
     * Outfit 2 without an SMS; the script walks the player right and back, shows its messages (speakers 0 and 2, OK pages
     * them), spawns its 3 enemies beside ConfigTable's 6, runs the four attacks and the finisher, then the jump (step 19).
     * Moves finish when they reach or pass their target: the walk and run start off their step, the enemies past their depth.
     */
    @Test public void villageRunsItsScriptAndLeaves() throws Exception {
        keys(OK);
        GameHost.waitFor("GameScreen.slideDone", true, 3000);
        keys(DOWN, DOWN, OK);
        assertEquals(11, i("GameScreen.subState"));
        keys(RIGHT, RIGHT, OK);
        GameHost.waitPlay(20000);
        assertEquals(true, GameHost.get("GameScreen.inVillage"));
        assertEquals(2, i("Actor2.costumeType"));
        // Enemies must read ConfigTable's own array object, so assertSame rather than equality.
        assertSame(GameHost.get("ConfigTable.entries"), GameHost.get("Enemy.enemyInfo"));
        assertEquals(4, i("ScriptRunner.scriptCount"));

        Set<Integer> speakers = new HashSet<>(), states = new HashSet<>();
        int enemies = 0, shifted = -1;
        long end = System.currentTimeMillis() + 60000;
        while (step() < 19 && System.currentTimeMillis() < end) {
            if ((step() == 0 || step() == 7) && shifted != step()) { // walk and run start off their 4-pixel steps: they pass the target
                // Recording the step limits the one-pixel nudge to a single time per step.
                shifted = step();
                GameHost.set("GameScreen.player.xPos", i("GameScreen.player.xPos") + 1);
            }
            // While a message shows (screen state 7), record its speaker and page with OK,
            // skipping the samples below.
            if (i("GameScreen.screenState") == 7) {
                speakers.add(i("GameScreen.dialogSpeaker"));
                keys(OK);
                continue;
            }
            states.add(i("GameScreen.player.state"));
            int n = 0;
            for (Object e : (Object[]) GameHost.get("GameScreen.enemies")) if ((Boolean) GameHost.call(e, "isActive")) n++;
            // The peak must reach 9: ConfigTable's 6 plus the script's 3.
            enemies = Math.max(enemies, n);
            if (step() == 18 && i("GameScreen.player.state") == 10) keys(48); // the scripted dash runs on until any key (Cat.handleDashInput)
            Thread.sleep(40);
        }
        assertTrue("script step " + step(), step() >= 19);
        int[] steps = (int[]) GameHost.get("ScriptRunner.stepIndex");
        assertTrue("enemy moves (step 9) finish past their depth: " + Arrays.toString(steps), steps[1] > 9 && steps[3] > 9);
        assertEquals(new HashSet<>(Arrays.asList(0, 2)), speakers);
        assertTrue("player states " + states, states.containsAll(Arrays.asList(1, 6, 7, 8, 9, 10, 17)));
        assertEquals(9, enemies);

        // The right soft key leaves the village for game state 3, sub-state 7.
        keys(RSK);
        GameHost.waitFor("GameScreen.gameState", 3, 3000);
        assertEquals(7, i("GameScreen.subState"));
        assertEquals(false, GameHost.get("GameScreen.inVillage"));
    }
}
