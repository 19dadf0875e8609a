import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level flow in play (level-start dialog, traps/buildings/animal/merchant, exits, next-world exit). In order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowLevelTest {
    /**
     * Key codes passed to the canvas's keyPressed and keyReleased; the front end tests use the
     * same values.
     */
    static final int OK = 53, UP = 116, DOWN = 98, LEFT = 102, RIGHT = 104;

    @BeforeClass public static void up() throws Exception { GameHost.start(); }
    @AfterClass public static void down() { GameHost.stop(); }

    /**
     * Keys are sent one after another, and each takes about 2 × GameHost.KEY_MS, so long sequences
     * add up.
     */
    static void keys(int... codes) throws InterruptedException { for (int c : codes) GameHost.press(c); }
    static int gs() { return GameHost.getInt("GameScreen.gameState"); }
    static int ss() { return GameHost.getInt("GameScreen.screenState"); }
    static int px() { return GameHost.getInt("GameScreen.player.xPos"); }
    static int i(Object o, String f) { return ((Number) GameHost.get(o, f)).intValue(); }
    static boolean on(Object o) { return (Boolean) GameHost.call(o, "isActive"); }
    static Object[] all(String f) { return (Object[]) GameHost.get("GameScreen." + f); }
    /**
     * A good counts as a coin only when it is active and its type is 4 or less.
     */
    static int coins() { int n = 0; for (Object g : all("goods")) if (on(g) && i(g, "type") <= 4) n++; return n; }

    /** Title or top menu → Start submenu → Continue of a "ZD" save of world w level l (GameStorage.saveGame, new-game stats) → play. */
    static void continueAt(int w, int l) throws Exception {
        GameHost.set("GameScreen.worldIndex", w);
        GameHost.set("GameScreen.levelIndex", l);
        GameHost.call(GameHost.get("GameScreen.player"), "resetStats");
        assertEquals(true, GameHost.callStatic("GameStorage.saveGame"));
        if (gs() == 2) { keys(OK); GameHost.waitFor("GameScreen.gameState", 3, 2000); }
        GameHost.waitFor("GameScreen.slideDone", true, 3000);
        keys(OK);
        GameHost.waitFor("GameScreen.subState", 7, 2000);
        GameHost.waitFor("GameScreen.slideDone", true, 3000);
        for (int k = 0; k < 5 && ((Number) GameHost.get(GameHost.canvas(), "startMenuCursor")).intValue() != 1; k++) keys(DOWN);
        keys(OK);
        GameHost.waitPlay(20000);
        assertEquals(w, GameHost.getInt("GameScreen.worldIndex"));
        assertEquals(l, GameHost.getInt("GameScreen.levelIndex"));
    }

    /** Steps next to enemy e on its depth (the test moves the player), turns to it and attacks twice. */
    static void strike(Object e) throws InterruptedException {
        // Both positions are read before any move, so the facing chosen below follows the side the
        // player started on.
        int ex = i(e, "xPos"), x = px();
        GameHost.set("GameScreen.player.zPos", i(e, "zPos"));
        // Only a player more than 40 px away is moved, to 35 px from the enemy on the same side.
        // For example, x 100 and ex 300 puts the player at 265, still left of the enemy.
        if (Math.abs(x - ex) > 40) GameHost.set("GameScreen.player.xPos", x < ex ? ex - 35 : ex + 35);
        // A 90 ms hold turns the player toward the enemy; the two OKs are the attacks.
        GameHost.hold(x < ex ? RIGHT : LEFT, 90);
        keys(OK, OK);
    }

    /** One fighting step: OK through a dialog, else cut live enemies (all, or only the boss) to 1 HP and strike one; none → walk right. */
    static void fight(boolean bossOnly) throws InterruptedException {
        // Screen state 7 is an open dialog. Only OK is pressed so the dialog pages before any
        // fighting.
        if (ss() == 7) { keys(OK); return; }
        for (Object e : all("enemies")) {
            if (!on(e) || (bossOnly && !(Boolean) GameHost.get(e, "isBoss"))) continue;
            // An enemy at 1 HP should fall to the two hits of strike.
            if (i(e, "hp") > 1) GameHost.set(e, "hp", 1);
            strike(e);
            // This handles one enemy per call; callers loop until their own condition holds.
            return;
        }
        // With nothing to fight, walking right moves the camera on toward the next row or the
        // exit.
        GameHost.hold(RIGHT, 300);
    }

    static int[] zd() throws Exception {
        // With false, a missing store throws instead of being created empty, so zd fails when
        // nothing was saved.
        RecordStore rs = RecordStore.openRecordStore("ZD", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // Record 1 starts with three ints in this order; the tests read index 1 as the world and
        // index 2 as the level.
        return new int[] {in.readInt(), in.readInt(), in.readInt()};
    }

    /** W0L0's opening dialog (task 0) after the first enemy: typed out with the speaker's head, OK reveals and pages, play frozen until it ends. */
    @Test public void a1OpeningDialogFreezesPlayAndPages() throws Exception {
        GameHost.waitFor("GameScreen.gameState", 2, 8000);
        GameHost.call(GameHost.get(GameHost.canvas(), "dialogScreen"), "writeStoreInt", 3, "m1"); // activated: past the trial gate
        // OK on the title opens the top menu (game state 3).
        keys(OK);
        GameHost.waitFor("GameScreen.gameState", 3, 2000);
        GameHost.waitFor("GameScreen.slideDone", true, 3000);
        // OK on item 0 opens the start submenu.
        keys(OK);
        GameHost.waitFor("GameScreen.slideDone", true, 3000);
        // These OKs choose New game, outfit 0 and world 0, in that order.
        keys(OK, OK, OK);
        GameHost.waitPlay(20000);
        GameHost.waitFor("Enemy.paused", true, 5000); // the dialog is pending: player input and enemy AI wait 20 frames
        GameHost.waitFor("GameScreen.screenState", 7, 3000);
        Object e = null;
        // The last active enemy in the array is the one watched for movement.
        for (Object o : all("enemies")) if (on(o)) e = o;
        int x = px(), ex = i(e, "xPos");
        assertEquals(0, GameHost.getInt("GameScreen.eventId"));
        // Each page of task 0 begins with a two-digit speaker number, and the rest is the text
        // shown.
        String[] seg = ((String[]) GameHost.get("TaskDataLoader.taskNames"))[0].split("\f");
        for (String s : seg) {
            int speaker = Integer.parseInt(s.substring(0, 2));
            assertEquals(s.substring(2), GameHost.get("GameScreen.dialogCurrentText"));
            assertEquals(speaker, GameHost.getInt("GameScreen.dialogSpeaker"));
            // Speaker 0 has no head; speaker n draws headImages[n - 1].
            if (speaker > 0) assertNotNull(GameHost.get("GameScreen.headImages[" + (speaker - 1) + "]"));
            int typed = GameHost.getInt("GameScreen.dialogCharIndex");
            // The page must still be typing when checked, or the reveal-on-OK step below proves
            // nothing.
            assertTrue("typed " + typed, typed < s.length() - 2);
            GameHost.hold(RIGHT, 300);
            assertEquals(x, px()); // frozen
            assertEquals(ex, i(e, "xPos"));
            keys(OK);
            assertEquals(true, GameHost.get("GameScreen.dialogPageEnd")); // the page revealed at once
            // Extra OKs, at most 8, until this page's text is gone or the dialog closes.
            for (int k = 0; k < 8 && s.substring(2).equals(GameHost.get("GameScreen.dialogCurrentText")) && ss() == 7; k++) keys(OK);
        }
        // Once the last page is dismissed, the screen returns to play and enemies are released.
        assertEquals(0, ss());
        assertEquals(false, GameHost.get("Enemy.paused"));
        GameHost.hold(RIGHT, 400);
        assertTrue(px() > x);
    }

    /** W0L0's second row waits until the camera reaches its trigger x (the section lock: FlowBossTest.beatBoss). */
    @Test public void a2RowWaitsForCamera() throws Exception {
        short[] info = (short[]) GameHost.get("Enemy.enemyInfo");
        // The entry enemyInfoSkipCount + 9 of the enemy table is taken as the second row's trigger
        // x.
        int trigger = info[GameHost.getInt("Enemy.enemyInfoSkipCount") + 9];
        // The camera's right edge is cameraX + 320 on the 320 px wide screen, and it must start
        // left of the trigger.
        assertTrue(GameHost.getInt("GameScreen.cameraX") + 320 < trigger);
        assertEquals(0, GameHost.getInt("GameScreen.spawnedFlags[1]"));
        // Walking is bounded to 30 holds of 200 ms so a row that never spawns fails instead of
        // hanging.
        for (int k = 0; k < 30 && GameHost.getInt("GameScreen.spawnedFlags[1]") == 0; k++) GameHost.hold(RIGHT, 200);
        // Once the row is spawned, the right edge must be no more than 10 px short of the trigger.
        assertTrue(GameHost.getInt("GameScreen.cameraX") + 320 + 10 >= trigger);
    }

    /** Scene 0's traps stand per TrapObject.slots; a hit knocks them away, a type-1 trap then breaks into a coin;
     *  the merchant stands per Npc.placements[0]; a level's blocking building (type < 6) stops the player walking up past its edge. */
    @Test public void a3TrapsMerchantAndBuilding() throws Exception {
        // Slot row 0 describes scene 0's traps. Index 0 is the first trap's x, 2 its z, 5 the
        // second group's x and 8 that group's type.
        int[] slot = ((int[][]) GameHost.get("TrapObject.slots"))[0];
        GameHost.set("GameScreen.player.zPos", slot[2]);
        // Standing 34 px left and holding right faces the trap within reach.
        GameHost.set("GameScreen.player.xPos", slot[0] - 34);
        Object trap = null;
        for (Object t : all("traps")) if (on(t) && i(t, "x") == slot[0]) trap = t;
        assertNotNull("trap at " + slot[0], trap);
        GameHost.hold(RIGHT, 90);
        // At most 4 attacks are made until the trap's state leaves 0.
        for (int k = 0; k < 4 && i(trap, "state") == 0; k++) keys(OK);
        assertTrue(i(trap, "state") != 0); // knocked (1), then gone (-1)
        Object knocked = trap;
        GameHost.waitUntil(() -> !on(knocked), 3000);

        assertEquals(1, slot[8]); // the second group is of type 1 (drops a coin when broken)
        GameHost.set("GameScreen.player.xPos", slot[5] - 34);
        GameHost.hold(RIGHT, 90);
        GameHost.waitUntil(() -> { for (Object t : all("traps")) if (on(t) && i(t, "type") == 1) return true; return false; }, 3000);
        // The coin count is taken once the type-1 trap is standing, so any increase comes from
        // breaking it.
        int coins = coins();
        for (int k = 0; k < 4; k++) keys(OK);
        GameHost.waitUntil(() -> { for (Object t : all("traps")) if (on(t) && i(t, "type") == 1) return false; return true; }, 4000);
        assertTrue(coins + " -> " + coins(), coins() > coins);

        int[] npc = ((int[][]) GameHost.get("Npc.placements"))[0];
        Object m = GameHost.get("GameScreen.npcs[0]");
        assertTrue(on(m));
        // A placement row is {kind, x, y, z}, compared field by field with the live merchant.
        assertArrayEquals(npc, new int[] {i(m, "kind"), i(m, "xPos"), i(m, "yPos"), i(m, "zPos")});

        Object b = null;
        for (Object o : all("buildings")) if (on(o) && i(o, "type") < 6) b = o;
        assertNotNull("a blocking building (type < 6) in W0L0", b);
        int[] box = (int[]) GameHost.call(b, "getBounds");
        // The blocking edge is box[1] + box[3]. For example, box[1] 100 and box[3] 40 give an edge
        // of 140, and a player started at z 170 must stop at 135 or more.
        int bx = i(b, "x"), edge = box[1] + box[3];
        GameHost.set("GameScreen.player.xPos", bx);
        GameHost.set("GameScreen.player.zPos", edge + 30);
        GameHost.hold(UP, 1200);
        assertTrue(GameHost.getInt("GameScreen.player.zPos") >= edge - 5); // held at the edge (less one step)
        // A hundred pixels left of the building nothing blocks, so the same walk must pass the
        // edge.
        GameHost.set("GameScreen.player.xPos", bx - 100);
        GameHost.hold(UP, 1200);
        assertTrue(GameHost.getInt("GameScreen.player.zPos") < edge - 5);
    }

    /** Once W0L0's waves are spent its exit rect appears; touching it loads W0L1 and saves "ZD" there. */
    @Test public void a4ExitLoadsNextLevelAndSaves() throws Exception {
        // No "ZD" store exists until the first exit saves one.
        assertFalse(java.util.Arrays.asList(GameHost.rmsNames()).contains("ZD"));
        Object exit = GameHost.get("GameScreen.exits[0]");
        // The exit only turns active after the level's waves are spent; at most 200 fight steps
        // are allowed.
        for (int k = 0; k < 200 && !on(exit); k++) fight(false);
        // Exit rect 0 of world 0, level 0 gives the x the live exit must stand at.
        int[] rect = ((int[][][]) GameHost.get("PickupObject.rects"))[0][0];
        assertEquals(rect[0], i(exit, "x"));
        assertEquals(1, i(exit, "kind"));
        // Fighting with no enemies left walks right into the exit; at most 40 steps are allowed.
        for (int k = 0; k < 40 && GameHost.getInt("GameScreen.levelIndex") == 0; k++) fight(false);
        assertEquals(1, GameHost.getInt("GameScreen.levelIndex"));
        GameHost.waitPlay(20000); // the exit's frame saves after it starts the load
        int[] z = zd();
        assertEquals(0, z[1]);
        assertEquals(1, z[2]);
    }

    /** Touches an exit rect of target -1 laid at the player (dialogs OK'd on the way) and waits for the next world to load. */
    static void exitToNextWorld() throws Exception {
        GameHost.waitPlay(20000);
        int w = GameHost.getInt("GameScreen.worldIndex");
        Object exit = GameHost.get("GameScreen.exits[0]");
        for (int k = 0; k < 30 && GameHost.getInt("GameScreen.worldIndex") == w; k++) {
            // A dialog is paged first. An exit with target -1 is spawned only in play (state 4)
            // with none active, 5 px left of the player.
            if (ss() == 7) keys(OK);
            else if (gs() == 4 && !on(exit)) GameHost.call(exit, "spawn", px() - 5, 160, 10, 100, -1);
            Thread.sleep(200);
        }
        // The wait continues past the frame that changed the world, so the new scene is set up
        // before any checks.
        GameHost.waitPlay(20000);
    }

    /** An exit of target -1 (a world's last level) leads to level 0 of the next world, saved to "ZD"; its merchant is its linked path's. */
    @Test public void a5ExitMinusOneOpensNextWorld() throws Exception {
        // This relies on a4 leaving the game in world 0, so the next world is 1.
        exitToNextWorld();
        assertEquals(1, GameHost.getInt("GameScreen.worldIndex"));
        assertEquals(0, GameHost.getInt("GameScreen.levelIndex"));
        int[] z = zd();
        assertEquals(1, z[1]);
        assertEquals(0, z[2]);
        // The merchant's placement row is the one named by Npc.linkTable[3], not row 0.
        int[] npc = ((int[][]) GameHost.get("Npc.placements"))[((int[]) GameHost.get("Npc.linkTable"))[3]];
        Object m = GameHost.get("GameScreen.npcs[0]");
        assertArrayEquals(npc, new int[] {i(m, "kind"), i(m, "xPos"), i(m, "yPos"), i(m, "zPos")});
    }

    /** In world 2 the animal (AnimalSprite table row 2) runs left across the screen and leaves it. */
    @Test public void a6World2AnimalRunsAcross() throws Exception {
        // Starting from world 1 after a5, one more exit reaches world 2.
        exitToNextWorld();
        assertEquals(2, GameHost.getInt("GameScreen.worldIndex"));
        Object a = GameHost.get("GameScreen.animals[0]");
        GameHost.waitUntil(() -> on(a), 3000);
        int x = i(a, "xPos");
        // Dialogs are paged while waiting; the wait is bounded to 60 rounds.
        for (int k = 0; k < 60 && on(a); k++) { if (ss() == 7) keys(OK); else Thread.sleep(200); }
        assertFalse(on(a));
        // The animal must have gone more than 100 px left of where it was first seen.
        assertTrue(x + " -> " + i(a, "xPos"), i(a, "xPos") < x - 100);
    }
}
