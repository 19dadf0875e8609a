import static org.junit.Assert.*;

import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Combat in W0L0 of a new game (outfit 0), keys as a player would,
 * then the rules they rest on. One game, methods in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    /**
     * Raw key codes; JUMP_R jumps to the right, SPECIAL1 is the v special and SPECIAL2 the n
     * special.
     */
    static final int OK = 53, UP = 116, DOWN = 98, LEFT = 102, RIGHT = 104, JUMP_R = 121, SPECIAL1 = 118, SPECIAL2 = 110;

    @BeforeClass public static void up() throws Exception { GameHost.start(); play(); }
    @AfterClass public static void down() { GameHost.stop(); }

    static int g(String f) { return GameHost.getInt("GameScreen." + f); }
    static int p(String f) { return GameHost.getInt("GameScreen.player." + f); }
    static void setP(String f, int v) { GameHost.set("GameScreen.player." + f, v); }
    static int v(Object o, String f) { return ((Number) GameHost.get(o, f)).intValue(); }
    static boolean active(Object o) { return (Boolean) GameHost.call(o, "isActive"); }
    static Object[] arr(String f) { return (Object[]) GameHost.get("GameScreen." + f); }
    static void keys(int... codes) throws InterruptedException { for (int c : codes) GameHost.press(c); }
    static void idle() throws InterruptedException { GameHost.waitUntil(() -> p("state") == 0, 5000); }

    /** Holds a key until cond holds (AssertionError after ms). */
    static void holdUntil(int code, java.util.function.BooleanSupplier cond, long ms) throws InterruptedException {
        // The finally releases the key even when the wait times out, so no key stays held into
        // later tests.
        GameHost.call(GameHost.canvas(), "keyPressed", code);
        try { GameHost.waitUntil(cond, ms); } finally { GameHost.call(GameHost.canvas(), "keyReleased", code); }
    }

    /** A fixed stream for ImageUtil.random (drops, AI rolls): every draw returns n. */
    static Random fixed(int n) { return new Random() { protected int next(int bits) { return n; } }; }

    /** Title, then a new game. */
    static void play() throws Exception {
        GameHost.waitFor("GameScreen.gameState", 2, 8000);
        keys(OK);
        newGame();
    }

    /** From the top menu: Start, New game, outfit 0, world 0, loading; the level-start dialog is closed. Store m1 = 3 keeps the trial gate quiet. */
    static void newGame() throws Exception {
        GameHost.waitFor("GameScreen.slideDone", true, 4000);
        keys(OK);
        GameHost.waitFor("GameScreen.slideDone", true, 4000);
        // Written before the outfit and world keys, while the slide is done.
        GameHost.call(GameHost.get(GameHost.canvas(), "dialogScreen"), "writeStoreInt", 3, "m1");
        keys(OK, OK, OK);
        Thread.sleep(1000);
        keys(OK);
        GameHost.waitPlay(15000);
        // screenState 7 is the level-start dialog; each OK advances it until it closes.
        GameHost.waitFor("GameScreen.screenState", 7, 8000);
        while (g("screenState") == 7) keys(OK);
    }

    /** Damage of the outfit's first hit: its attackBoxes row (damage) plus the player's attack (Actor2.getAttackBox). */
    static int firstHit() { return ((int[][][]) GameHost.get("Actor2.attackBoxes"))[0][0][0] + p("attack"); }

    /** Cell c of row r of the level's enemy table (Enemy.enemyInfo): [0] type, [9] trigger x. */
    static int row(int r, int c) { return ((short[]) GameHost.get("Enemy.enemyInfo"))[r * GameHost.getInt("Enemy.enemyInfoSkipCount") + c]; }

    /**
     * Returns the first active enemy with hp left, or null when none stands.
     */
    static Object foe() {
        for (Object e : arr("enemies")) if (active(e) && v(e, "hp") > 0) return e;
        return null;
    }

    /** Walks to the enemy's depth, then within reach, then faces it. */
    static void approach(Object e) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            int st = p("state");
            // State 10 is the dash; a key ends it before the player is steered.
            if (st == 10) keys(DOWN);
            // In any other non-idle state, waits 80 ms and retries; this counts toward the 60
            // tries.
            if (st != 0) { Thread.sleep(80); continue; }
            int dz = v(e, "zPos") - p("zPos"), dx = v(e, "xPos") - p("xPos");
            // Depth comes first, within 6: 16 ms per unit, capped at 400 (dz 20 holds 320 ms).
            if (Math.abs(dz) > 6) GameHost.hold(dz > 0 ? DOWN : UP, Math.min(400, 16 * Math.abs(dz)));
            else if (Math.abs(dx) > 45) GameHost.hold(dx > 0 ? RIGHT : LEFT, Math.min(600, 13 * (Math.abs(dx) - 30)));
            else if ((dx > 0 ? 1 : 0) != p("facing")) GameHost.hold(dx > 0 ? RIGHT : LEFT, 80);
            else return;
            Thread.sleep(450); // longer than the 5-frame double-tap window: no dash
        }
        fail("could not reach the enemy");
    }

    /** Hits the enemy until its hp is at most hp. */
    static void beatTo(Object e, int hp) throws InterruptedException {
        // Up to 40 swings; a swing that misses still counts.
        for (int i = 0; i < 40 && v(e, "hp") > hp; i++) {
            approach(e);
            keys(OK);
            Thread.sleep(300);
        }
        assertTrue("enemy hp " + v(e, "hp"), v(e, "hp") <= hp);
    }

    /** The first table row (trigger x 0) spawns its enemy type (4); the camera locks while it lives; it walks up to the player. */
    @Test public void a1FirstRowSpawnsAndLocksCamera() throws Exception {
        Object e = foe();
        assertNotNull(e);
        assertEquals(0, row(0, 9));
        assertEquals(row(0, 0), v(e, "typeIndex"));
        assertEquals(1, ((int[]) GameHost.get("GameScreen.spawnedFlags"))[0]);
        assertEquals(0, ((int[]) GameHost.get("GameScreen.spawnedFlags"))[1]);
        // The flag reads backwards: false means the camera is locked.
        assertEquals(false, GameHost.get("GameScreen.scrollLocked")); // true means free (forward hint)
        int x0 = v(e, "xPos");
        // A drop of more than 20 in xPos shows the enemy walking left, toward the player.
        GameHost.waitUntil(() -> v(e, "xPos") < x0 - 20, 8000);
    }

    /** One swing lands one hit; OK again inside the combo window chains hits 2-4, the 4th shakes; dander +5 per landed hit. */
    @Test public void b1ComboChainsFourHits() throws Exception {
        GameHost.set("ImageUtil.random", fixed(90)); // from here enemies walk up but never attack (roll 90 < 95)
        Object e = foe();
        approach(e);
        int hp0 = v(e, "hp"), d0 = p("dander");
        keys(OK);
        Thread.sleep(300);
        // The hp must drop by exactly one hit, so a second landed hit fails this.
        assertEquals("one swing, one hit: row damage + attack", hp0 - firstHit(), v(e, "hp"));
        assertEquals(d0 + 5, p("dander"));
        // comboStep counts hits in the open window; 1 means the chain has begun.
        assertEquals(1, p("comboStep"));
        assertTrue(v(e, "state") == 3 || v(e, "state") == 4); // hit reaction
        GameHost.waitFor("GameScreen.player.comboStep", 0, 2000); // the window (10 frames) closed
        idle();
        approach(e);
        GameHost.set(e, "maxHp", 200); GameHost.set(e, "hp", 200); // the row's only enemy outlives the chain: c1 kills it
        Set<Integer> states = new TreeSet<>();
        boolean[] shook = {false, false};
        Object fx = GameHost.get(e, "effect");
        // Samples every 10 ms for 3 s while the main thread presses OK, so short-lived states are
        // caught.
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                states.add(p("state"));
                // Or-ing keeps a shake that lasted only one sample.
                shook[0] |= (Boolean) GameHost.get("GameScreen.shakeActive");
                shook[1] |= active(fx); // the hit effect on the enemy
                try { Thread.sleep(10); } catch (InterruptedException x) { return; }
            }
        });
        t.start();
        keys(OK, OK, OK, OK, OK, OK);
        t.join();
        // States 14-17 are the four chained hits.
        assertTrue(states.toString(), states.containsAll(java.util.Arrays.asList(14, 15, 16, 17)));
        assertTrue(shook[0]);
        assertTrue(shook[1]);
        // At +5 per landed hit, at least one hit after the single-swing check must land.
        assertTrue(p("dander") >= d0 + 10);
    }

    /** An enemy at hp 0 falls, blinks and dies; score +50 (type 4) with its popup, exp +10 (level-up at 200), its drop; walking over the drop adds 30 gold. */
    @Test public void c1KillGivesScoreExpDropAndPickup() throws Exception {
        Object e = foe();
        // 190 plus the kill's 10 reaches the 200 level-up step.
        setP("experience", 190);
        // Leaves the enemy at one first hit, so the next hit kills it.
        beatTo(e, firstHit());
        Object rnd = GameHost.get("ImageUtil.random");
        GameHost.set("ImageUtil.random", fixed(0)); // drop = dropTables[4][0] = coin type 2
        int gold = p("gold");
        Set<Integer> states = new TreeSet<>();
        // Swings while hp remains, then samples the state 10 times at 30 ms until the enemy goes
        // inactive.
        for (int i = 0; i < 40 && active(e); i++) {
            if (v(e, "hp") > 0) { approach(e); keys(OK); }
            for (int k = 0; k < 10 && active(e); k++) { states.add(v(e, "state")); Thread.sleep(30); }
        }
        // Restores the earlier stream (90) so later enemies still do not attack.
        GameHost.set("ImageUtil.random", rnd);
        assertFalse(active(e));
        assertTrue(states.toString(), states.contains(5)); // lying, blinking
        // The kill's score of 50 is counted in gold.
        assertEquals(gold + 50, p("gold"));
        boolean popup = false;
        for (Object m : arr("effects")) popup |= active(m) && "50".equals(GameHost.get(m, "text"));
        assertTrue(popup);
        GameHost.waitFor("GameScreen.player.level", 1, 3000);
        // Experience resets to 0 on level-up; these are the level-1 stats for outfit 0.
        assertEquals(0, p("experience"));
        assertEquals(12, p("attack"));
        assertEquals(110, p("maxHp"));
        assertEquals(1, p("defense"));
        Object drop = null;
        // Keeps the last active drop.
        for (Object d : arr("goods")) if (active(d)) drop = d;
        assertNotNull(drop);
        assertEquals(2, v(drop, "type"));
        idle();
        // A drop's y is its depth, compared with the player's zPos.
        int dz = v(drop, "y") - p("zPos");
        if (Math.abs(dz) > 4) GameHost.hold(dz > 0 ? DOWN : UP, 16 * Math.abs(dz));
        Thread.sleep(300);
        int dx = v(drop, "x") - p("xPos");
        if (Math.abs(dx) > 10) GameHost.hold(dx > 0 ? RIGHT : LEFT, 13 * Math.abs(dx));
        Object got = drop;
        // State -2 or inactive means it was picked up.
        GameHost.waitUntil(() -> v(got, "state") == -2 || !active(got), 2000);
        // 50 for the kill plus 30 for the coin.
        assertEquals(gold + 80, p("gold"));
    }

    /** With the row done and the next row's trigger not reached, the camera is free and the forward hint animates. */
    @Test public void c2ClearedWaveFreesCamera() throws Exception {
        // True here means free, the reverse of what the name suggests.
        GameHost.waitFor("GameScreen.scrollLocked", true, 3000);
        assertEquals(0, ((int[]) GameHost.get("GameScreen.spawnedFlags"))[1]);
        Set<Integer> frames = new TreeSet<>();
        // Ten samples over about 500 ms; more than one distinct frame shows the hint moving.
        for (int i = 0; i < 10; i++) { frames.add(((Number) GameHost.get(GameHost.canvas(), "hintFrame")).intValue()); Thread.sleep(50); }
        assertTrue(frames.size() > 1);
    }

    /** Walk in depth and along the ground within the section and the ground band; double tap dashes; jump, OK in the air dives. */
    @Test public void d1MoveDashJumpDive() throws Exception {
        idle();
        // Stops 6 short of the left bound, then checks the player never passes cameraMinX.
        holdUntil(LEFT, () -> p("xPos") < g("cameraMinX") + 6, 8000);
        Thread.sleep(300);
        assertEquals(0, p("facing"));
        assertTrue(p("xPos") >= g("cameraMinX"));
        int top = g("rangeMin"), bottom = g("rangeMax");
        // rangeMin and rangeMax bound the ground band in depth; holding past them must not leave
        // it.
        holdUntil(UP, () -> p("zPos") < top + 5, 5000);
        GameHost.hold(UP, 500); // against the edge
        assertTrue(p("zPos") >= top);
        holdUntil(DOWN, () -> p("zPos") > bottom - 5, 5000);
        GameHost.hold(DOWN, 500);
        assertTrue(p("zPos") <= bottom);
        Thread.sleep(300);
        int x = p("xPos");
        // Moves off the edge first, so the dash that follows has room.
        holdUntil(RIGHT, () -> p("xPos") > x + 20, 3000);
        Thread.sleep(500);
        // Two taps 120 ms apart land inside the 5-frame double-tap window and start a dash.
        GameHost.hold(RIGHT, 120);
        Thread.sleep(120);
        GameHost.hold(RIGHT, 150);
        assertEquals(10, p("state"));
        // Dash speed is 10.
        assertEquals(10, p("velX"));
        keys(UP); // any key ends the dash
        idle();
        GameHost.hold(JUMP_R, 100);
        assertEquals(12, p("state"));
        // yPos is below 0 while airborne; landing brings it back to 0 or above.
        assertTrue(p("yPos") < 0);
        GameHost.hold(OK, 100);
        assertEquals(13, p("state"));
        idle();
        assertTrue(p("yPos") >= 0);
    }

    /** The second row fires when cameraX + 320 + |speed| reaches its trigger x, not before, and locks the camera again. */
    @Test public void e1SecondRowSpawnsAtTriggerX() throws Exception {
        idle();
        int[] flags = (int[]) GameHost.get("GameScreen.spawnedFlags");
        assertEquals(0, flags[1]);
        int[] cam = {0};
        // Keeps the last cameraX from before the row fired.
        holdUntil(RIGHT, () -> { if (flags[1] == 0) cam[0] = g("cameraX"); return flags[1] == 1; }, 8000);
        // Allows |speed| up to 12. A trigger at 1000 may fire once cameraX reaches 668.
        assertTrue("fired at cameraX " + cam[0], cam[0] + 320 + 12 >= row(1, 9));
        // False: locked again while the new row lives.
        assertEquals(false, GameHost.get("GameScreen.scrollLocked"));
        assertEquals(row(1, 0), v(foe(), "typeIndex"));
    }

    /** The specials act only above 100 dander: v costs 100 and its wide hit lands, n sets dander to 50; at 100 both do nothing. */
    @Test public void f1SpecialsNeedRageAndCostIt() throws Exception {
        Object e = foe();
        // Waits out enemy states 20 and 26 before the enemy is used.
        GameHost.waitUntil(() -> v(e, "state") != 20 && v(e, "state") != 26, 5000);
        GameHost.set("ImageUtil.random", fixed(0)); // enemies on screen stand still
        idle();
        // More than 160 away, so the specials below hit nothing.
        holdUntil(LEFT, () -> v(e, "xPos") - p("xPos") > 160, 3000); // away from the enemy, facing away
        Thread.sleep(600);
        // At exactly 100 both specials are refused and nothing is spent.
        setP("dander", 100);
        keys(SPECIAL1, SPECIAL2);
        assertEquals(0, p("state"));
        assertEquals(100, p("dander"));
        // 101 minus the cost of 100 leaves 1.
        setP("dander", 101);
        GameHost.hold(SPECIAL1, 100);
        assertEquals(19, p("state"));
        assertEquals(1, p("dander"));
        assertEquals(true, GameHost.get("GameScreen.player.specialActive")); // the kill banner
        idle();
        // n sets dander to 50 whatever it held, so 150 becomes 50.
        setP("dander", 150);
        GameHost.hold(SPECIAL2, 100);
        assertEquals(18, p("state"));
        assertEquals(50, p("dander"));
        idle();
        approach(e);
        int hp = v(e, "hp");
        setP("dander", 150);
        GameHost.hold(SPECIAL1, 100);
        idle();
        assertTrue(v(e, "hp") < hp);
        // 150 - 100 leaves 50; only dander from the landed hit can raise it above 50.
        assertTrue(p("dander") > 50);
    }

    /** The status bar draws hp and skill in proportion, the last enemy hit's hp bar, and the combo counter from 2 up. Before f1, whose special kills row 1's only enemy. */
    @Test public void e2HudBarsFollowState() throws Exception {
        GameHost.waitUntil(() -> foe() != null && v(foe(), "state") != 20 && v(foe(), "state") != 26, 8000);
        Object e = foe();
        idle();
        approach(e);
        int hp0 = v(e, "hp");
        keys(OK);
        GameHost.waitUntil(() -> v(e, "hp") < hp0, 1000);
        Thread.sleep(100);
        // An off-screen 320x240 image, so the bars can be counted pixel by pixel.
        Object img = GameHost.cls("javax.microedition.lcdui.Image").getMethod("createImage", int.class, int.class).invoke(null, 320, 240);
        GameHost.call(GameHost.canvas(), "drawStatusBar", GameHost.call(img, "getGraphics"));
        // Each bar is 100 px at full, one pixel per percent: hp 55 of 110 gives 50 red pixels on
        // row 11.
        assertEquals(p("hp") * 100 / p("maxHp"), count(img, 11, 0xE03030));
        assertEquals(p("dander") * 100 / p("maxDander"), count(img, 25, 0x3070E0));
        int focused = ((Number) GameHost.get(GameHost.canvas(), "focusedEnemy")).intValue();
        assertSame(e, arr("enemies")[focused]);
        assertEquals(v(e, "hp") * 100 / v(e, "maxHp"), count(img, 203, 0xE07020));
        // 12 has two digits, so the combo is drawn; rows 66-77 hold its text.
        setP("comboHits", 12);
        GameHost.call(GameHost.canvas(), "drawCombo", GameHost.call(img, "getGraphics"));
        int digits = 0;
        for (int y = 66; y < 78; y++) digits += count(img, y, 0xFF8040);
        assertTrue(digits > 0);
    }

    /**
     * Counts pixels of one RGB on row y of a 320-wide image; alpha is masked off.
     */
    static int count(Object img, int y, int rgb) {
        int[] row = new int[320];
        GameHost.call(img, "getRGB", row, 0, 320, 0, y, 320, 1);
        int n = 0;
        for (int c : row) if ((c & 0xFFFFFF) == rgb) n++;
        return n;
    }

    /** Rule: an enemy of a shooting type (6) fires at the end of its throw; the bullet hits the player (its damage a touch, hit reaction, red edge fade). */
    @Test public void h1EnemyBulletHitsPlayer() throws Exception {
        idle();
        Object[] es = arr("enemies");
        int slot = (Integer) GameHost.callStatic("GameScreen.findFreeSlot", (Object) es);
        // Spawns the shooter on the side with more room: to the right when the player is in the
        // left half of the 320-wide view.
        int hp = p("hp"), side = p("xPos") - g("cameraX") < 160 ? 1 : -1; // in view, in front of the player
        GameHost.call(es[slot], "init", slot, 6, 0, p("xPos") + 120 * side, 0, p("zPos"), side > 0 ? 0 : 1, 60, -1);
        GameHost.call(es[slot], "setState", 8);
        GameHost.waitUntil(() -> p("hp") < hp, 4000);
        // The hp lost is a whole number of bullet hits, each Bullet.bounds[1][0].
        assertEquals(0, (hp - p("hp")) % ((int[][]) GameHost.get("Bullet.bounds"))[1][0]);
        assertEquals(3, p("state"));
        assertEquals(true, GameHost.get("GameScreen.fadeActive"));
        // Kills and retires the shooter so it does not fire during later tests.
        GameHost.call(es[slot], "setHp", 0);
        GameHost.call(es[slot], "setState", 2);
    }

    /** Rule: drops 0-4 add score, 5-16 add hp (capped at max hp), each by GoodsSprite.VALUES. */
    @Test public void h2PickupByType() throws Exception {
        idle();
        int[] values = (int[]) GameHost.get("GoodsSprite.VALUES");
        // Covers both ends of each range (0, 4, 5, 16); 12 is a value from the middle.
        for (int type : new int[] {0, 4, 5, 16, 12}) {
            // Starting at hp 10 leaves room below maxHp, so the cap only bites when a value is
            // large.
            setP("hp", 10);
            int gold = p("gold");
            Object[] fx = arr("goods");
            int slot = (Integer) GameHost.callStatic("GameScreen.findFreeSlot", (Object) fx);
            GameHost.call(fx[slot], "spawn", slot, type, 0, p("xPos"), 0, p("zPos"));
            GameHost.waitUntil(() -> v(fx[slot], "state") == -2, 2000);
            assertEquals("type " + type, type <= 4 ? gold + values[type] : gold, p("gold"));
            assertEquals("type " + type, type <= 4 ? 10 : Math.min(10 + values[type], p("maxHp")), p("hp"));
        }
    }

    /** Rule: each kill gives 10 exp; a level-up waits for exactly 200 and then for the idle state. */
    @Test public void h3LevelUpAtExperienceStep() throws Exception {
        Object cat = GameHost.get("GameScreen.player");
        int level = p("level");
        setP("experience", 180);
        GameHost.call(cat, "addExperience");
        // 180 + 10 = 190 stays below the 200 step, so no level-up is pending.
        assertEquals(190, p("experience"));
        assertEquals(false, GameHost.get(cat, "levelUpReady"));
        GameHost.call(cat, "addExperience");
        // 190 + 10 = 200 resets experience at once; the level changes only after the idle state.
        assertEquals(0, p("experience"));
        GameHost.waitFor("GameScreen.player.level", level + 1, 2000);
    }

    /** Rule: the dash attack (29 for outfit 0) reaches 30 in depth, a plain hit only 10: an enemy 20 below is struck by it. */
    @Test public void h4DashAttackReachesWiderInDepth() throws Exception {
        idle();
        GameHost.set("ImageUtil.random", fixed(0)); // enemies stand still
        Object[] es = arr("enemies");
        int slot = (Integer) GameHost.callStatic("GameScreen.findFreeSlot", (Object) es);
        // Spawned 300 ahead and 20 deeper, so the dash has room before meeting it.
        GameHost.call(es[slot], "init", slot, 4, 0, p("xPos") + 300, 0, p("zPos") + 20, 0, 60, -1);
        GameHost.hold(RIGHT, 120);
        Thread.sleep(120);
        GameHost.hold(RIGHT, 150);
        assertEquals(10, p("state"));
        // Placed 40 ahead at depth +20: inside the dash attack's 30, outside a plain hit's 10.
        GameHost.set(es[slot], "xPos", p("xPos") + 40);
        GameHost.set(es[slot], "zPos", p("zPos") + 20);
        int hp = v(es[slot], "hp");
        GameHost.hold(OK, 100);
        assertEquals(29, p("state"));
        GameHost.waitUntil(() -> v(es[slot], "hp") < hp, 1500);
        // Retires the enemy so later tests find its slot free.
        GameHost.call(es[slot], "setHp", 0);
        GameHost.call(es[slot], "setState", 2);
    }
}
