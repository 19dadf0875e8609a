import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Boss levels (boss dialog, boss clear, world change, final win, ranking, credits) and the level-flow rules. In order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowBossTest {
    static final int OK = 53, LSK = -6, UP = 116, DOWN = 98;

    @BeforeClass public static void up() throws Exception { GameHost.start(); }
    @AfterClass public static void down() { GameHost.stop(); }

    static int ss() { return FlowLevelTest.ss(); }
    /**
     * Counts active enemies whose isBoss flag equals boss.
     */
    static int alive(boolean boss) {
        int n = 0;
        for (Object e : FlowLevelTest.all("enemies")) if (FlowLevelTest.on(e) && (Boolean) GameHost.get(e, "isBoss") == boss) n++;
        return n;
    }
    static int drops() { int n = 0; for (Object g : FlowLevelTest.all("goods")) if (FlowLevelTest.on(g)) n++; return n; }

    /** Fights the boss level: its dialog (task eventId) on the way, the boss alone cut to 1 HP and struck while its men still stand. */
    static void beatBoss(int eventId) throws Exception {
        boolean dialog = false;
        // Ends once the boss dialog has been seen and the screen is back to play (0), or after 150
        // steps.
        for (int k = 0; k < 150 && !(dialog && ss() == 0); k++) {
            dialog |= ss() == 7 && GameHost.getInt("GameScreen.eventId") == eventId;
            FlowLevelTest.fight(true);
        }
        assertTrue("boss dialog " + eventId, dialog);
        assertTrue(alive(true) > 0 && alive(false) > 0);
        // While enemies stand, cameraMaxX equals column 1 of the current scene's section bounds.
        int scene = ((short[][]) GameHost.get("GameScreen.worldScenes"))[GameHost.getInt("GameScreen.worldIndex")][GameHost.getInt("GameScreen.levelIndex")];
        assertEquals(((int[][]) GameHost.get("GameScreen.levelSectionBounds"))[scene][1], GameHost.getInt("GameScreen.cameraMaxX")); // section lock
        for (int k = 0; k < 100 && alive(true) > 0; k++) FlowLevelTest.fight(true);
        assertEquals(0, alive(true));
    }

    /** W0L2's boss dialog; while enemies stand the camera keeps to section 0 (540 of 813);
     *  the boss' death clears its men, bursts drops, marks world 0 cleared;
     *  the spotlight follows, then outfit and world select with world 1 unlocked. */
    @Test public void b1BossClearThenWorldChange() throws Exception {
        GameHost.waitFor("GameScreen.gameState", 2, 8000);
        // Stores m1 = 3, which keeps the trial gate quiet.
        GameHost.call(GameHost.get(GameHost.canvas(), "dialogScreen"), "writeStoreInt", 3, "m1");
        FlowLevelTest.continueAt(0, 2);
        beatBoss(1);
        // -1 in sceneClears[0] marks world 0 cleared.
        GameHost.waitFor("GameScreen.sceneClears[0]", -1, 1000);
        // The boss' death bursts at least 8 drops.
        assertTrue("drops " + drops(), drops() >= 8);
        GameHost.waitUntil(() -> alive(false) == 0, 3000);
        GameHost.waitFor("GameScreen.screenState", 6, 8000);
        GameHost.waitFor("GameScreen.gameState", 3, 8000);
        // subState 11 is outfit select and 12 is world select.
        assertEquals(11, GameHost.getInt("GameScreen.subState"));
        assertEquals(1, GameHost.getInt("GameScreen.worldIndex"));
        GameHost.waitFor("GameScreen.slideDone", true, 3000);
        FlowLevelTest.keys(OK);
        assertEquals(12, GameHost.getInt("GameScreen.subState"));
        assertEquals(1, GameHost.getInt("GameScreen.targetSceneIndex")); // the new world, preselected
        FlowLevelTest.keys(DOWN);
        assertEquals(0, GameHost.getInt("GameScreen.targetSceneIndex"));
        FlowLevelTest.keys(UP);
        assertEquals(1, GameHost.getInt("GameScreen.targetSceneIndex"));
        FlowLevelTest.keys(OK);
        GameHost.waitPlay(20000);
        assertEquals(1, GameHost.getInt("GameScreen.worldIndex"));
    }

    static Object player() { return GameHost.get("GameScreen.player"); }
    /** Types a name into the "you name" form and answers it with "ok" (or "back"), as the platform does. */
    static void answer(String name, int gold, String command) {
        GameHost.call(player(), "setGold", gold);
        GameHost.call(GameHost.get("GameScreen.nameField"), "setString", name);
        GameHost.call(GameHost.canvas(), "commandAction", GameHost.get("GameScreen." + command), GameHost.get("GameScreen.nameForm"));
    }
    /** The ranking's names, best first. */
    static String ranking() {
        // rankingScores holds score and nameList index pairs, best first. {500, 0, 400, 1} with
        // names A, B reads "A:500 B:400".
        String[] names = (String[]) GameHost.get("GameScreen.nameList");
        int[] pairs = (int[]) GameHost.get("GameScreen.rankingScores");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < names.length; i++) b.append(names[pairs[2 * i + 1]]).append(':').append(pairs[2 * i]).append(' ');
        return b.toString().trim();
    }

    /** Beating W6L3's boss opens the "you name" form; ok stores name and gold in "cgw"; the credits scroll, then the top menu. */
    @Test public void b2FinalWinNameRankingCredits() throws Exception {
        // OK closes dialogs (7); LSK opens the in-game menu, until screenState 2.
        for (int i = 0; i < 20 && ss() != 2; i++) FlowLevelTest.keys(ss() == 7 ? OK : LSK); // in-game menu: Save & quit
        // Item 3 is Save & quit; at most 4 steps down.
        for (int i = 0; i < 4 && GameHost.getInt("GameScreen.menuSelection") != 3; i++) FlowLevelTest.keys(DOWN);
        FlowLevelTest.keys(OK);
        GameHost.waitFor("GameScreen.gameState", 3, 3000);
        FlowLevelTest.continueAt(6, 3);
        // Waits for W6L3's own minimap height before the fight.
        GameHost.waitFor("MapRenderer.minimapOffsetY", 125, 2000); // the last level's own minimap height
        beatBoss(12);
        GameHost.waitFor("GameScreen.screenState", 8, 8000);
        assertEquals(0, GameHost.getInt("GameScreen.levelIndex"));
        // After the final win the first seven sceneClears are all reset to 0.
        assertArrayEquals(new int[7], Arrays.copyOf((int[]) GameHost.get("GameScreen.sceneClears"), 7));
        assertSame(GameHost.get("GameScreen.nameForm"), Display.getDisplay(GameHost.midlet()).getCurrent());
        int gold = GameHost.getInt("GameScreen.player.gold");
        answer("ABC", gold, "okCommand");
        assertEquals("ABC:" + gold, ranking());
        assertEquals(1, GameHost.getInt("GameScreen.rankingCount"));
        assertTrue(Arrays.asList(GameHost.rmsNames()).contains("cgw"));
        assertEquals(3, ss());
        FlowLevelTest.keys(OK); // the canvas comes back paused from the form
        int y = GameHost.getInt("GameScreen.creditsY");
        Thread.sleep(500);
        assertTrue(GameHost.getInt("GameScreen.creditsY") < y);
        GameHost.waitFor("GameScreen.gameState", 3, 15000);
        GameHost.waitFor("GameScreen.subState", 0, 1000);
    }

    /** Rules: ranking insert sorted, the fifth replaced only by a higher score, back stores nothing, "cgw" reads back;
     *  an exit only with no enemy alive or pending and every row spawned; the scene clear counts only on the boss scene. */
    @Test public void b3RankingExitAndSceneClearRules() throws Exception {
        // rankingScores[0] is the best score, here ABC's.
        int gold = GameHost.getInt("GameScreen.rankingScores[0]");
        answer("TOP", gold + 1000, "okCommand");
        assertEquals("TOP:" + (gold + 1000) + " ABC:" + gold, ranking());
        GameHost.set("GameScreen.nameList", new String[] {"A", "B", "C", "D", "E"});
        GameHost.set("GameScreen.rankingScores", new int[] {500, 0, 400, 1, 300, 2, 200, 3, 100, 4});
        GameHost.set("GameScreen.rankingCount", 5);
        // 90 is below the fifth score of 100, so the list is unchanged.
        answer("LOW", 90, "okCommand");
        assertEquals("A:500 B:400 C:300 D:200 E:100", ranking());
        // 250 goes between 300 and 200, and the lowest, E, drops out.
        answer("MID", 250, "okCommand");
        assertEquals("A:500 B:400 C:300 MID:250 D:200", ranking());
        answer("BAK", 999, "backCommand");
        // With nameList cleared, the list can only come back from the "cgw" store.
        GameHost.set("GameScreen.nameList", null);
        assertEquals(true, GameHost.callStatic("GameStorage.readNames"));
        assertEquals("A:500 B:400 C:300 MID:250 D:200", ranking());

        Object exit = GameHost.get("GameScreen.exits[0]");
        GameHost.set("GameScreen.worldIndex", 0);
        GameHost.set("MapRenderer.levelIndex", 0);
        GameHost.set("GameScreen.totalEnemies", 2);
        int[][] table = (int[][]) GameHost.get("GameScreen.spawnTable");
        // Every row starts at -1; case {0, 0, 2} sets entry 0 to 0 so one row is left pending.
        for (int[] row : table) row[0] = -1;
        int[][] cases = {{1, -1, 2}, {0, 0, 2}, {0, -1, 1}, {0, -1, 2}}; // {live enemies, entry 0 state, spawned}
        for (int[] c : cases) {
            GameHost.call(exit, "reset");
            GameHost.set("GameScreen.pendingSpawns", c[0]);
            table[0][0] = c[1];
            GameHost.set("GameScreen.spawnedCount", c[2]);
            GameHost.callStatic("GameScreen.spawnExits");
            // Only {0, -1, 2} opens the exit: no enemy live or pending, and spawnedCount equals
            // totalEnemies (2).
            assertEquals(Arrays.toString(c), c == cases[3], FlowLevelTest.on(exit));
        }
        assertEquals(((int[][][]) GameHost.get("PickupObject.rects"))[0][0][0], FlowLevelTest.i(exit, "x"));

        GameHost.set("GameScreen.worldIndex", 3); // scenes 9-12, boss scene 12
        GameHost.set("GameScreen.sceneClears[3]", -1);
        for (int level = 0; level < 4; level++) {
            GameHost.set("GameScreen.levelIndex", level);
            // Clears spawnDelay, so only checkSceneClear can set it to 1.
            GameHost.callStatic("GameScreen.resetSpawnDelay");
            GameHost.callStatic("GameScreen.checkSceneClear");
            // Only level 3, boss scene 12, counts the clear.
            assertEquals("level " + level, level == 3 ? 1 : 0, GameHost.getInt("GameScreen.spawnDelay"));
        }
    }
}
