import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SMS paywalls as a player meets them with the served SMS connection, which never delivers:
 * every purchase answers unpaid. No purchase record is written here, except in the rule tests that restore it.
 * Each test starts and ends at the top menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsUnpaidTest {
    static final int OK = 53, LSK = -6, RSK = -7, DOWN = 98, RIGHT = 104;

    @BeforeClass public static void up() throws Exception {
        GameHost.start();
        GameHost.waitFor("GameScreen.gameState", 2, 8000);
        keys(OK);
        toTopMenu();
    }
    @AfterClass public static void down() { GameHost.stop(); }

    static void keys(int... codes) throws InterruptedException { for (int c : codes) GameHost.press(c); }
    static int i(String path) { return GameHost.getInt(path); }
    static Object sms() { return GameHost.get("MyMIDlet.gameCanvas.dialogScreen"); }
    /**
     * A record never written, or left after a failed send, reads -1 in these tests.
     */
    static int store(String id) { return (Integer) GameHost.call(sms(), "readStoreInt", id); }

    /**
     * Each wait is bounded. A top menu reached before its slide finishes would lose the next key.
     */
    static void toTopMenu() throws InterruptedException {
        GameHost.waitFor("GameScreen.gameState", 3, 3000);
        GameHost.waitFor("GameScreen.subState", 0, 1000);
        GameHost.waitFor("GameScreen.slideDone", true, 3000);
    }

    /** Top menu -> Start submenu item -> outfit select, then OK on the given outfit. */
    static void pickOutfit(int startItem, int outfit) throws InterruptedException {
        keys(OK);
        GameHost.waitFor("GameScreen.slideDone", true, 3000);
        // At most five DOWNs, stopping as soon as the cursor is on the item.
        for (int n = 0; n < 5 && (Integer) GameHost.get(GameHost.canvas(), "startMenuCursor") != startItem; n++) keys(DOWN);
        keys(OK);
        assertEquals(11, i("GameScreen.subState"));
        // At most three RIGHTs, stopping once on the outfit.
        for (int n = 0; n < 3 && i("GameScreen.equipCursor") != outfit; n++) keys(RIGHT);
        keys(OK);
    }

    /** PLAY: New game, outfit 0 (free), world 0. */
    static void play() throws InterruptedException {
        pickOutfit(0, 0);
        assertEquals(12, i("GameScreen.subState"));
        enterWorld();
    }

    /** From the world select: world 0, loading, then OK through the opening dialog. */
    static void enterWorld() throws InterruptedException {
        keys(OK);
        // One second for the loading screen before the OK that starts the level.
        Thread.sleep(1000);
        keys(OK);
        GameHost.waitPlay(15000);
        // The opening dialog is screenState 7. OK is pressed until it ends.
        GameHost.waitFor("GameScreen.screenState", 7, 15000);
        while (i("GameScreen.screenState") == 7) keys(OK);
        assertEquals(0, i("GameScreen.screenState"));
    }

    /**
     * Walks right through W0L0 (short of its exit at x 640) until play stops or the camera is past x 200 with no enemy
     * left. Enemies met on the way are finished with the game's own kill-all (knockDownEnemies(true), as a beaten boss does);
     * a fight by keys takes a minute or more.
     */
    static void walkToGate() throws InterruptedException {
        // 30 s bound. The loop also ends when play stops (e.g. the activation screen, 9) or at the
        // gate condition if play goes on.
        long end = System.currentTimeMillis() + 30000;
        while (i("GameScreen.screenState") == 0 && System.currentTimeMillis() < end
                && !(i("GameScreen.cameraX") >= 200 && (Boolean) GameHost.get("GameScreen.scrollLocked"))) {
            boolean standing = false;
            for (Object e : (Object[]) GameHost.get("GameScreen.enemies"))
                standing |= (Boolean) GameHost.call(e, "isActive") && (Integer) GameHost.get(e, "hp") > 0;
            if (standing) GameHost.callStatic("GameScreen.knockDownEnemies", true);
            // Walks only while no enemy stands and x is below 560, short of the exit at 640.
            // Otherwise it waits 300 ms for the kill-all or the gate.
            if (!standing && i("GameScreen.player.xPos") < 560) GameHost.hold(RIGHT, 300);
            else Thread.sleep(300);
        }
    }

    /** With hp 1, walks up to the first enemy and waits for its hit, until the restore screen asks. */
    static void dieByEnemy() throws InterruptedException {
        // hp 1, so the first hit kills.
        GameHost.call(GameHost.get("GameScreen.player"), "setHp", 1);
        long end = System.currentTimeMillis() + 30000;
        while (i("GameScreen.screenState") != 9 && System.currentTimeMillis() < end) {
            Object t = null;
            // The target is the first active enemy. With none, dx and dz stay 0 and the loop only
            // waits.
            for (Object e : (Object[]) GameHost.get("GameScreen.enemies")) if (t == null && (Boolean) GameHost.call(e, "isActive")) t = e;
            int dx = t == null ? 0 : (Integer) GameHost.get(t, "xPos") - i("GameScreen.player.xPos");
            int dz = t == null ? 0 : (Integer) GameHost.get(t, "zPos") - i("GameScreen.player.zPos");
            // Closes x to within 50 first, then z to within 6, in 150 ms steps (102 is LEFT, 116
            // is UP). Once hp is 0, it only waits for screenState 9.
            if (i("GameScreen.player.hp") > 0 && Math.abs(dx) > 50) GameHost.hold(dx > 0 ? RIGHT : 102, 150);
            else if (i("GameScreen.player.hp") > 0 && Math.abs(dz) > 6) GameHost.hold(dz > 0 ? DOWN : 116, 150);
            else Thread.sleep(150);
        }
        assertEquals(9, i("GameScreen.screenState"));
    }

    /** Activation: past x 200 with no enemy left the activation screen shows; Ok fails to pay ("Fail") and leaves; so does back. */
    @Test public void a1TrialGateStopsPlayUnpaid() throws Exception {
        play();
        walkToGate();
        assertEquals(9, i("GameScreen.screenState"));
        assertEquals(10, i("SmsBilling.screen"));
        assertTrue(i("GameScreen.cameraX") >= 200);
        assertEquals(true, GameHost.get("GameScreen.scrollLocked"));
        // Ok sends the purchase. Unpaid, the billing screen goes to 0 and success is false.
        keys(LSK);
        assertEquals(0, i("SmsBilling.screen"));
        assertEquals(false, GameHost.get(sms(), "success")); // paints "Fail"
        // m1 stays -1: a failed send writes nothing.
        assertEquals(-1, store("m1"));
        keys(LSK);
        toTopMenu();

        // A second pass checks that back leaves the activation screen as well.
        play();
        walkToGate();
        assertEquals(10, i("SmsBilling.screen"));
        keys(RSK);
        toTopMenu();
    }

    /** Skills: outfits 1 and 2 show the skill screen; unpaid (Ok -> Fail -> Ok, or back) returns to the top menu. The village is free. */
    @Test public void a2OutfitSkillsUnpaidLeaveToMenu() throws Exception {
        pickOutfit(0, 1);
        // subState 13 is the skill screen, and SmsBilling 12 is the skill offer.
        assertEquals(13, i("GameScreen.subState"));
        assertEquals(12, i("SmsBilling.screen"));
        keys(LSK);
        assertEquals(0, i("SmsBilling.screen"));
        assertEquals(false, GameHost.get(sms(), "success"));
        keys(LSK);
        toTopMenu();
        // The refused skill leaves the outfit unchanged.
        assertEquals(0, i("Actor2.costumeType"));
        assertEquals(-1, store("m3"));

        pickOutfit(0, 2);
        assertEquals(13, i("GameScreen.subState"));
        keys(RSK);
        toTopMenu();
        assertEquals(0, i("Actor2.costumeType"));

        // Start item 2, the village, plays in outfit 2 with no skill check.
        pickOutfit(2, 2); // village: any outfit, no skill screen
        GameHost.waitPlay(15000);
        assertEquals(true, GameHost.get("GameScreen.inVillage"));
        assertEquals(2, i("Actor2.costumeType"));
        keys(RSK); // in the village the right soft key leaves; no gold offer
        GameHost.waitFor("GameScreen.gameState", 3, 3000);
        // subState 7 after leaving the village. A second back goes to the top menu.
        assertEquals(7, i("GameScreen.subState"));
        GameHost.waitFor("GameScreen.slideDone", true, 3000);
        keys(RSK);
        toTopMenu();
    }

    /** Restore: at death a life is lost and the restore screen asks every frame; Ok fails and it asks again; back leaves. */
    @Test public void a3RestoreOnDeathUnpaid() throws Exception {
        play();
        dieByEnemy();
        assertEquals(11, i("SmsBilling.screen"));
        // The life is already taken (lives 2, state 2) when the restore screen first asks.
        assertEquals(2, i("GameScreen.player.state"));
        assertEquals(2, i("GameScreen.lives"));
        keys(LSK);
        assertEquals(0, i("SmsBilling.screen"));
        assertEquals(false, GameHost.get(sms(), "purchased"));
        assertEquals(-1, store("m2"));
        keys(LSK);
        GameHost.waitFor("SmsBilling.screen", 11, 1000); // asked again, still dead
        assertEquals(9, i("GameScreen.screenState"));
        assertEquals(0, i("GameScreen.player.hp"));
        keys(RSK);
        toTopMenu();
    }

    /** Gold: the right soft key in a level shows the gold offer; unpaid (Ok -> Fail -> Ok, or back) play resumes without gold. */
    @Test public void a4GoldOfferUnpaidResumesPlay() throws Exception {
        play();
        int gold = i("GameScreen.player.gold");
        keys(RSK);
        assertEquals(9, i("GameScreen.screenState"));
        assertEquals(13, i("SmsBilling.screen"));
        keys(LSK);
        assertEquals(0, i("SmsBilling.screen"));
        assertEquals(false, GameHost.get(sms(), "success"));
        keys(LSK);
        assertEquals(0, i("GameScreen.screenState"));
        // Second pass: back on the offer also resumes play.
        keys(RSK);
        assertEquals(13, i("SmsBilling.screen"));
        keys(RSK);
        assertEquals(0, i("GameScreen.screenState"));
        assertEquals(gold, i("GameScreen.player.gold"));
        assertEquals(-1, store("m5"));
        int x = i("GameScreen.player.xPos");
        GameHost.hold(RIGHT, 500);
        // The player moves again, so play is not left paused after the offer.
        assertTrue("play resumed", i("GameScreen.player.xPos") > x);
        keys(LSK); // in-game menu, Save & quit
        for (int n = 0; n < 4 && i("GameScreen.menuSelection") != 3; n++) keys(DOWN);
        keys(OK);
        toTopMenu();
    }

    /** checkAccess gates only W0L0 at x >= 200 with no enemy left (scrollLocked), until m1 is 3; a failed send leaves m1 where it stopped. */
    @Test public void b1GateHoldsUntilM1Is3AndFailedSendsKeepM1() throws Exception {
        Object sms = sms();
        // Each checkAccess call runs with its conditions set by hand. screenState 9 means the gate
        // stopped play.
        GameHost.set("GameScreen.screenState", 0);
        GameHost.set("GameScreen.scrollLocked", true); // at the top menu the loop leaves these alone
        GameHost.set("GameScreen.cameraX", 199);
        // Camera at 199 is short of the gate: no stop.
        GameHost.call(sms, "checkAccess", 0, 0);
        assertEquals(0, i("GameScreen.screenState"));
        GameHost.set("GameScreen.cameraX", 200);
        // The same spot with (0, 1) is not gated. Only (0, 0) is.
        GameHost.call(sms, "checkAccess", 0, 1);
        assertEquals(0, i("GameScreen.screenState"));
        // Without scrollLocked (enemies still left), there is no stop.
        GameHost.set("GameScreen.scrollLocked", false);
        GameHost.call(sms, "checkAccess", 0, 0);
        assertEquals(0, i("GameScreen.screenState"));
        GameHost.set("GameScreen.scrollLocked", true);
        // Every m1 below 3, including -1, stops play. checkPayment answers -1 and leaves m1 as it
        // was.
        for (int m1 = -1; m1 <= 2; m1++) {
            GameHost.call(sms, "writeStoreInt", m1, "m1");
            assertEquals(-1, ((Byte) GameHost.call(sms, "checkPayment", (byte) 14, "m1")).intValue());
            assertEquals(m1, store("m1"));
            GameHost.set("GameScreen.screenState", 0);
            GameHost.call(sms, "checkAccess", 0, 0);
            assertEquals("m1=" + m1, 9, i("GameScreen.screenState"));
        }
        GameHost.call(sms, "writeStoreInt", 3, "m1");
        GameHost.set("GameScreen.screenState", 0);
        GameHost.call(sms, "checkAccess", 0, 0);
        assertEquals(0, i("GameScreen.screenState"));
        // Resets m1 to -1 so that later tests meet the gate unpaid.
        GameHost.call(sms, "writeStoreInt", -1, "m1");
    }

    /** checkSkill: outfit 0 is free, outfit 1 needs m3 = 1, outfit 2 needs its own m4 = 1. */
    @Test public void b2EachOutfitHasItsOwnStore() throws Exception {
        Object sms = sms();
        // Outfit 0 passes with no record written.
        assertEquals(true, GameHost.call(sms, "checkSkill", 0));
        GameHost.call(sms, "writeStoreInt", 0, "m3");
        assertEquals(false, GameHost.call(sms, "checkSkill", 1));
        GameHost.call(sms, "writeStoreInt", 1, "m3");
        assertEquals(true, GameHost.call(sms, "checkSkill", 1));
        // m3 = 1 does not pay for outfit 2, which reads m4.
        assertEquals(false, GameHost.call(sms, "checkSkill", 2));
        // A refusal moves the game to the skill screen, so the menu is put back to 0 for the tests
        // that follow.
        assertEquals(13, i("GameScreen.subState"));
        GameHost.call(sms, "writeStoreInt", -1, "m3");
        GameHost.callStatic("GameScreen.changeMenuState", 0);
    }
}
