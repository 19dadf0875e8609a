import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In play in W0L0: in-game menu, bag, merchant shop, Save & quit then Continue; then their rules. In order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPlayTest {
    /**
     * Key codes passed to GameHost.press. The soft keys are the negative codes.
     */
    static final int OK = 53, LSK = -6, RSK = -7, UP = 116, DOWN = 98, LEFT = 102, RIGHT = 104, BAG = 106;

    /**
     * Runs once for the whole class. Every test continues in the same running game from where the
     * previous one stopped, and the method names fix that order.
     */
    @BeforeClass public static void up() throws Exception {
        GameHost.start();
        GameHost.waitFor("GameScreen.gameState", 2, 8000);
        keys(OK);
        slideIn();
        keys(OK);
        slideIn();
        keys(OK, OK, OK); // New game, outfit 0, world 0
        Thread.sleep(1000);
        keys(OK);
        // The New game path is the same as SmsUnpaidTest.play: wait for the level, then press OK
        // through its opening dialog until play (screenState 0) resumes.
        GameHost.waitPlay(20000);
        GameHost.waitFor("GameScreen.screenState", 7, 15000); // the level's opening dialog
        while (i("GameScreen.screenState") == 7) keys(OK);
    }
    @AfterClass public static void down() { GameHost.stop(); }

    static void keys(int... codes) throws InterruptedException { for (int c : codes) GameHost.press(c); }
    static int i(String path) { return GameHost.getInt(path); }
    static boolean on(String path) { return (Boolean) GameHost.get(path); }
    /**
     * Tests write into this array and expect the game to see the change, so it must be the game's
     * own bag.
     */
    static int[] bag() { return (int[]) GameHost.get("GameScreen.bagCounts"); }
    static Object player() { return GameHost.get("GameScreen.player"); }
    static void slideIn() throws InterruptedException { GameHost.waitFor("GameScreen.slideDone", true, 3000); }

    /**
     * Counts only enemies that are active and have hp above 0. An active enemy at 0 hp is not
     * standing.
     */
    static boolean standing() {
        for (Object e : (Object[]) GameHost.get("GameScreen.enemies"))
            if ((Boolean) GameHost.call(e, "isActive") && (Integer) GameHost.get(e, "hp") > 0) return true;
        return false;
    }

    /** Finishes enemies with the game's kill-all (as a beaten boss does); waits until they are gone and their drops have landed. */
    static void calm() throws InterruptedException {
        GameHost.callStatic("GameScreen.knockDownEnemies", true);
        GameHost.waitUntil(() -> {
            for (Object e : (Object[]) GameHost.get("GameScreen.enemies")) if ((Boolean) GameHost.call(e, "isActive")) return false;
            return true;
        }, 8000);
        // Drops are waited for by time only, a fixed 2 s after the last enemy goes inactive.
        Thread.sleep(2000);
    }

    /** Paints the current screen once into an offscreen image (fails if its drawing throws). */
    static void paint() throws Exception {
        Class<?> img = GameHost.cls("javax.microedition.lcdui.Image");
        // A 320x240 offscreen target. paint is called directly on the canvas, so any exception in
        // the drawing code fails the test.
        Object im = img.getMethod("createImage", int.class, int.class).invoke(null, 320, 240);
        GameHost.call(GameHost.canvas(), "paint", img.getMethod("getGraphics").invoke(im));
    }

    /** The left soft key opens the menu (wrapping cursor); Status and Help (paged) and back; back resumes play. */
    @Test public void a1InGameMenu() throws Exception {
        keys(LSK);
        assertEquals(2, i("GameScreen.screenState"));
        assertEquals(0, i("GameScreen.menuSelection"));
        // UP from item 0 wraps to the last item, 3, so the menu holds four items.
        keys(UP);
        assertEquals(3, i("GameScreen.menuSelection"));
        // From item 3, two DOWNs wrap through 0 to 1, which is Status.
        keys(DOWN, DOWN, OK);
        assertEquals(1, i("GameScreen.menuState")); // Status: level, hp, skill, exp, rank, points, outfit portrait
        paint();
        // Back keeps the cursor on item 1. One DOWN reaches item 2, which opens Help as menuState
        // 4, not 2.
        keys(RSK, DOWN, OK);
        assertEquals(4, i("GameScreen.menuState"));
        int pages = i("GameScreen.menuScrollMax");
        assertTrue("help pages " + pages, pages >= 1);
        // pages + 1 presses is one more than needed. DOWN stops at the last page (e.g. 3 pages:
        // scroll 2) rather than wrapping.
        for (int n = 0; n <= pages; n++) keys(DOWN);
        assertEquals(pages - 1, i("GameScreen.menuScroll"));
        // Likewise UP stops at page 0.
        for (int n = 0; n <= pages; n++) keys(UP);
        assertEquals(0, i("GameScreen.menuScroll"));
        // The first back leaves Help for the menu list. The second closes the menu.
        keys(RSK);
        assertEquals(0, i("GameScreen.menuState"));
        keys(RSK);
        assertEquals(0, i("GameScreen.screenState"));
    }

    /** j opens the 5x4 bag; left/right step 1, up/down step 5, held at the edges; OK uses a held item, nothing on an empty slot; RSK closes. */
    @Test public void a2Bag() throws Exception {
        // Two items and hp 50, so one use shows as count 2 -> 1 and hp 50 -> 60.
        bag()[14] = 2;
        GameHost.call(player(), "setHp", 50);
        keys(BAG);
        assertTrue(on("GameScreen.bagOpen"));
        // At slot 0, LEFT and UP leave the cursor at 0: it is held at the edges, not wrapped.
        keys(LEFT, UP);
        assertEquals(0, i("GameScreen.bagCursor"));
        // Three DOWNs reach 15 and the fourth is held. Four RIGHTs reach 19 and the fifth is held.
        keys(DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(19, i("GameScreen.bagCursor"));
        keys(LEFT, LEFT, LEFT, LEFT, LEFT, OK); // slot 14: hp +10
        assertEquals(1, bag()[14]);
        assertEquals(60, i("GameScreen.player.hp"));
        keys(LEFT, OK); // slot 13 is empty
        assertEquals(0, bag()[13]);
        // Slot 13 is in the skill band (7-13), so a use from it would have raised dander.
        assertEquals(0, i("GameScreen.player.dander"));
        keys(RSK);
        assertFalse(on("GameScreen.bagOpen"));
        assertEquals(0, i("GameScreen.screenState"));
    }

    /**
     * Past the trial gate (the test's own "m1" record), standing by the merchant at x 422 OK opens the shop; OK buys,
     * or refuses when gold is short or the count is 9; RSK closes. Enemies on the way are finished by the kill-all.
     */
    @Test public void a3MerchantShop() throws Exception {
        // m1 = 3 opens the trial gate at x 200, so the walk to x 422 is not stopped by the
        // activation screen.
        GameHost.call(GameHost.get("MyMIDlet.gameCanvas.dialogScreen"), "writeStoreInt", 3, "m1");
        // Up to 40 s. Each pass presses through a dialog, knocks down standing enemies, or takes
        // one step, until the game requests the shop.
        long end = System.currentTimeMillis() + 40000;
        while (!on("GameScreen.shopRequested") && System.currentTimeMillis() < end) {
            if (i("GameScreen.screenState") == 7) keys(OK);
            else if (standing()) GameHost.callStatic("GameScreen.knockDownEnemies", true);
            else GameHost.hold(i("GameScreen.player.zPos") > 186 ? UP : i("GameScreen.player.xPos") < 422 ? RIGHT : LEFT,
                    Math.abs(i("GameScreen.player.xPos") - 422) > 40 ? 600 : 200);
            Thread.sleep(450); // longer than the double-tap window, so no dash
        }
        // Enemies that came in during the walk are cleared so the shop checks run with none
        // active.
        calm();
        assertEquals(0, i("GameScreen.screenState"));
        keys(OK);
        assertTrue(on("GameScreen.shopOpen"));
        // Empty bag and 15 gold: item 1 (20) is refused, and item 0 (10) leaves 5.
        Arrays.fill(bag(), 0);
        GameHost.call(player(), "setGold", 15);
        keys(RIGHT, OK); // item 1 costs 20
        assertEquals("Kh\u00f4ng \u0111\u1ee7 v\u00e0ng", GameHost.get("GameScreen.buyMessage"));
        assertEquals(0, bag()[1]);
        keys(LEFT, OK); // item 0 costs 10
        assertEquals("Mua th\u00e0nh c\u00f4ng", GameHost.get("GameScreen.buyMessage"));
        assertEquals(1, bag()[0]);
        assertEquals(5, i("GameScreen.player.gold"));
        bag()[0] = 9;
        // At a count of 9 the buy is refused: count and gold both stay.
        keys(OK);
        assertEquals(9, bag()[0]);
        assertEquals(5, i("GameScreen.player.gold"));
        keys(RSK);
        assertFalse(on("GameScreen.shopOpen"));
        assertEquals(0, i("GameScreen.screenState"));
    }

    /** Shop rules: gold equal to the price buys (to 0), a count of 8 still buys (to 9); short gold is told before a full count. */
    @Test public void a4ShopEdges() throws Exception {
        // This relies on the player still standing where a3 left them, by the merchant. The cursor
        // must be on item 0.
        keys(OK);
        assertTrue(on("GameScreen.shopOpen"));
        // Count 8 and gold exactly the price of 10: the buy goes through, to 9 and 0.
        bag()[0] = 8;
        GameHost.call(player(), "setGold", 10);
        keys(OK);
        assertEquals(9, bag()[0]);
        assertEquals(0, i("GameScreen.player.gold"));
        // Now both gold (0) and count (9) fail. The short-gold message shows that gold is checked
        // first.
        keys(OK);
        assertEquals("Kh\u00f4ng \u0111\u1ee7 v\u00e0ng", GameHost.get("GameScreen.buyMessage"));
        assertEquals(9, bag()[0]);
        keys(RSK);
    }

    /** In-game menu item 3: Save & quit writes "ZD" and goes to the top menu; Continue resumes with the saved stats, outfit and bag. */
    @Test public void a5SaveAndQuitThenContinue() throws Exception {
        int[] saved = new int[20];
        // Slot k holds k % 10, e.g. slot 13 holds 3.
        for (int k = 0; k < 20; k++) saved[k] = k % 10;
        System.arraycopy(saved, 0, bag(), 0, 20);
        Object p = player();
        GameHost.call(p, "setLevel", 2);
        GameHost.call(p, "setExp", 120);
        GameHost.call(p, "setGold", 77);
        GameHost.call(p, "setHp", 44);
        GameHost.call(p, "setDander", 30);
        keys(LSK);
        // At most four DOWNs find item 3 wherever the cursor rests.
        for (int n = 0; n < 4 && i("GameScreen.menuSelection") != 3; n++) keys(DOWN);
        keys(OK);
        GameHost.waitFor("GameScreen.gameState", 3, 2000);
        // gameState 3 with subState 0 is the top menu.
        assertEquals(0, i("GameScreen.subState"));
        assertTrue(Arrays.asList(GameHost.rmsNames()).contains("ZD"));

        // Bag, outfit, gold and level are changed after the save, so Continue must restore each of
        // them from the record.
        Arrays.fill(bag(), 0); // as after a village visit in outfit 2
        GameHost.set("Actor2.costumeType", 2);
        GameHost.call(p, "setGold", 0);
        GameHost.call(p, "setLevel", 0);
        slideIn();
        keys(OK);
        slideIn();
        // DOWN moves to item 1 of the Start submenu, Continue. Item 0 is New game.
        keys(DOWN, OK);
        GameHost.waitPlay(20000);
        assertArrayEquals(saved, bag());
        // The outfit comes back as 0, the one in play at the save.
        assertEquals(0, i("Actor2.costumeType"));
        assertEquals(0, i("GameScreen.worldIndex"));
        assertEquals(0, i("GameScreen.levelIndex"));
        assertEquals(2, i("GameScreen.player.level"));
        assertEquals(120, i("GameScreen.player.experience"));
        assertEquals(77, i("GameScreen.player.gold"));
        assertEquals(44, i("GameScreen.player.hp"));
        assertEquals(30, i("GameScreen.player.dander"));
    }

    /** Bag rule: slots 0-6 add experience, 7-13 skill, 14-19 hp, each by the slot's price (10..100). */
    @Test public void b1BagSlotBands() throws Exception {
        // Enemies are cleared first so that none changes the stats being checked.
        calm();
        Object p = player();
        GameHost.call(p, "setExp", 0);
        GameHost.call(p, "setDander", 0);
        GameHost.call(p, "setHp", 20);
        keys(BAG);
        // One use from each band edge: slot 6 (exp, 100), 7 (skill, 10), 13 (skill, 100), 14 (hp,
        // 10). That gives exp 100, dander 110 and hp 20 -> 30.
        for (int slot : new int[] {6, 7, 13, 14}) {
            bag()[slot] = 1;
            // The cursor is set directly instead of being moved with keys.
            GameHost.set("GameScreen.bagCursor", slot);
            keys(OK);
            assertEquals(0, bag()[slot]);
        }
        keys(RSK);
        assertEquals(100, i("GameScreen.player.experience"));
        assertEquals(10 + 100, i("GameScreen.player.dander"));
        assertEquals(30, i("GameScreen.player.hp"));
    }

    /**
     * Save rule: "ZD" holds one record of 34 big-endian ints (outfit, world, level, lives, player level, exp, gold, max hp,
     * hp, max skill, skill, 20 bag counts, skin, shield, weapon); a later save replaces it, and readGame restores it all.
     */
    @Test public void b2SaveRecordRoundTrip() throws Exception {
        Object p = player();
        // Distinct values let each field be found at its index: lives 2 at 3, max hp 130 at 7,
        // skin, shield and weapon 4, 5, 6 at 31-33.
        GameHost.set("GameScreen.lives", 2);
        GameHost.set(p, "maxHp", 130);
        GameHost.set(p, "skinId", 4);
        GameHost.set(p, "shieldId", 5);
        GameHost.set(p, "weaponId", 6);
        // Slot k holds 9 - k % 10, so slot 0 is 9 (index 11) and slot 19 is 0 (index 30).
        for (int k = 0; k < 20; k++) bag()[k] = 9 - k % 10;
        GameHost.call(p, "setGold", 1);
        assertEquals(true, GameHost.callStatic("GameStorage.saveGame"));
        // A second save with different gold. One record holding 321 shows that it replaced the
        // first record rather than adding one.
        GameHost.call(p, "setGold", 321);
        assertEquals(true, GameHost.callStatic("GameStorage.saveGame"));

        Class<?> rs = GameHost.cls("javax.microedition.rms.RecordStore");
        // false: the store must already exist from the saves, or openRecordStore throws.
        Object store = rs.getMethod("openRecordStore", String.class, boolean.class).invoke(null, "ZD", false);
        assertEquals(1, GameHost.call(store, "getNumRecords"));
        // RMS record ids start at 1.
        byte[] rec = (byte[]) GameHost.call(store, "getRecord", 1);
        GameHost.call(store, "closeRecordStore");
        // 34 ints of 4 bytes each: 136 bytes.
        assertEquals(34 * 4, rec.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
        int[] v = new int[34];
        for (int k = 0; k < 34; k++) v[k] = in.readInt();
        // Outfit 0, world 0, level 0, lives 2.
        assertArrayEquals(new int[] {0, 0, 0, 2}, Arrays.copyOfRange(v, 0, 4));
        assertEquals(321, v[6]);
        assertEquals(130, v[7]);
        assertEquals(9, v[11]);
        assertEquals(0, v[30]);
        assertArrayEquals(new int[] {4, 5, 6}, Arrays.copyOfRange(v, 31, 34));

        // Fields are changed before readGame so each assert below proves a restore.
        Arrays.fill(bag(), 0);
        GameHost.set(p, "maxHp", 100);
        GameHost.set(p, "skinId", 0);
        GameHost.set(p, "weaponId", 0);
        assertEquals(true, GameHost.callStatic("GameStorage.readGame"));
        assertEquals(9, bag()[0]);
        assertEquals(0, bag()[19]);
        assertEquals(130, i("GameScreen.player.maxHp"));
        assertEquals(4, i("GameScreen.player.skinId"));
        assertEquals(6, i("GameScreen.player.weaponId"));
    }
}
