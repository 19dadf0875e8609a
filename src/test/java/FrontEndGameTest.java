import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Front end, game side: new game to play, continue a save, the more-games link. In order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndGameTest {
    /**
     * Key codes passed to the canvas; LSK and RSK are the soft keys.
     */
    static final int OK = 53, LSK = -6, RSK = -7, UP = 116, DOWN = 98, LEFT = 102, RIGHT = 104;
    /**
     * Written by the emulator's message thread and read by the polling thread, hence volatile.
     */
    static volatile String message = "";

    @BeforeClass public static void up() throws Exception { GameHost.start(); }
    @AfterClass public static void down() { GameHost.stop(); }

    static void keys(int... codes) throws InterruptedException { for (int c : codes) GameHost.press(c); }
    static int sub() { return GameHost.getInt("GameScreen.subState"); }
    static int cursor() { return ((Number) GameHost.get(GameHost.canvas(), "startMenuCursor")).intValue(); }
    static void slideIn() throws InterruptedException { GameHost.waitFor("GameScreen.slideDone", true, 3000); }

    /** From play: in-game menu, Save & quit (item 3) back to the top menu. */
    static void saveAndQuit() throws InterruptedException {
        // Screen state 0 is plain play; the menu key is ignored while a dialog or other overlay is
        // up.
        GameHost.waitFor("GameScreen.screenState", 0, 5000);
        keys(LSK);
        GameHost.waitFor("GameScreen.screenState", 2, 1000);
        // At most 4 presses toward item 3 (Save & quit), so a menu with fewer items cannot loop
        // forever.
        for (int i = 0; i < 4 && GameHost.getInt("GameScreen.menuSelection") != 3; i++) keys(DOWN);
        keys(OK);
        GameHost.waitFor("GameScreen.gameState", 3, 2000);
        slideIn();
    }

    /** OK on the title, then New game resets the progress of an earlier game and opens the outfit select. */
    @Test public void b1NewGameResetsProgressAndOpensOutfits() throws Exception {
        GameHost.waitFor("GameScreen.gameState", 2, 8000);
        keys(OK);
        GameHost.waitFor("GameScreen.gameState", 3, 2000);
        slideIn();
        keys(OK);
        assertEquals(7, sub());
        slideIn();
        // Progress is dirtied before New game so the reset can be seen.
        GameHost.set("GameScreen.worldIndex", 3);
        GameHost.set("GameScreen.levelIndex", 2);
        GameHost.set("GameScreen.lives", 0);
        keys(OK);
        assertEquals(11, sub());
        assertEquals(0, GameHost.getInt("GameScreen.worldIndex"));
        assertEquals(0, GameHost.getInt("GameScreen.levelIndex"));
        // New game sets 3 lives, whatever was there.
        assertEquals(3, GameHost.getInt("GameScreen.lives"));
    }

    /** Left/right cycle the 3 outfits with wrap, up/down page the description, outfit 0 goes on to the world select. */
    @Test public void b2OutfitSelectCyclesPagesAndPicksOutfit0() throws Exception {
        assertEquals(0, GameHost.getInt("GameScreen.equipCursor"));
        // The cursor wraps: left from 0 goes to 2 and right from 2 goes to 0.
        keys(LEFT);
        assertEquals(2, GameHost.getInt("GameScreen.equipCursor"));
        keys(RIGHT);
        assertEquals(0, GameHost.getInt("GameScreen.equipCursor"));
        keys(RIGHT);
        assertEquals(1, GameHost.getInt("GameScreen.equipCursor"));
        // Back on outfit 0 before paging, so OK below picks outfit 0.
        keys(LEFT);
        int pages = GameHost.getInt("GameScreen.equipPageCount");
        assertTrue("description pages " + pages, pages >= 2);
        // Pressing down pages + 1 times checks that the page stops at the last one instead of
        // going past it.
        for (int i = 0; i <= pages; i++) keys(DOWN);
        assertEquals(pages - 1, GameHost.getInt("GameScreen.equipPage"));
        keys(UP);
        assertEquals(pages - 2, GameHost.getInt("GameScreen.equipPage"));
        keys(OK);
        assertEquals(12, sub());
        assertEquals(0, GameHost.getInt("Actor2.costumeType"));
    }

    /** Only the worlds up to the reached one can be chosen, with wrap; right soft key goes back to the outfits. */
    @Test public void b3WorldSelectOffersReachedWorldsOnly() throws Exception {
        assertEquals(0, GameHost.getInt("GameScreen.targetSceneIndex"));
        // With only world 0 reached, every direction leaves the choice at 0.
        keys(DOWN, RIGHT, UP);
        assertEquals(0, GameHost.getInt("GameScreen.targetSceneIndex"));
        keys(RSK);
        assertEquals(11, sub());
        // This is set on the outfit screen, and the world select reads it when it opens.
        GameHost.set("GameScreen.worldIndex", 2); // as after two world clears (the spotlight path leads here too)
        keys(OK);
        assertEquals(12, sub());
        // Up from 0 wraps to the highest reached world, 2; down from 2 wraps back to 0.
        keys(UP);
        assertEquals(2, GameHost.getInt("GameScreen.targetSceneIndex"));
        keys(DOWN);
        assertEquals(0, GameHost.getInt("GameScreen.targetSceneIndex"));
        keys(RIGHT, RIGHT);
        assertEquals(2, GameHost.getInt("GameScreen.targetSceneIndex"));
        keys(LEFT, LEFT);
        assertEquals(0, GameHost.getInt("GameScreen.targetSceneIndex"));
        keys(OK);
        // Choosing world 0 overwrites the worldIndex of 2 set above; game state 7 is the loading
        // screen.
        assertEquals(0, GameHost.getInt("GameScreen.worldIndex"));
        assertEquals(7, GameHost.getInt("GameScreen.gameState"));
    }

    /** Level 0 of a world types out its tip, which ends by itself; then the progress bar, then play. */
    @Test public void b4LoadingTypesTipThenBarThenPlay() throws Exception {
        // Text status is 0 while typing and 1 once the tip has been typed out without a key.
        assertEquals(0, GameHost.getInt("GameScreen.textStatus"));
        String tip = (String) GameHost.get("GameScreen.dialogCurrentText");
        assertTrue(tip, tip.startsWith("M\u1eb9o:"));
        GameHost.waitUntil(() -> GameHost.getInt("GameScreen.dialogCharIndex") > 3, 3000);
        GameHost.waitFor("GameScreen.textStatus", 1, 15000);
        assertEquals(7, GameHost.getInt("GameScreen.gameState"));
        assertEquals(GameHost.getInt("GameScreen.dialogLineCount") - 1, GameHost.getInt("GameScreen.dialogLineIndex")); // typed to the end
        GameHost.waitPlay(10000);
        assertEquals(0, GameHost.getInt("GameScreen.screenState"));
        assertEquals(0, GameHost.getInt("GameScreen.worldIndex"));
        assertEquals(0, GameHost.getInt("GameScreen.levelIndex"));
        // A new game starts the player at 100 HP.
        assertEquals(100, GameHost.getInt("GameScreen.player.hp"));
    }

    /** Continue resumes a "ZD" save at its world and level with its stats; lives of 1 or less become 3. */
    @Test public void b5ContinueResumesSave() throws Exception {
        saveAndQuit();
        // Save values that differ from a new game, so each can only have come from the save.
        GameHost.set("GameScreen.worldIndex", 1);
        GameHost.set("GameScreen.levelIndex", 1);
        GameHost.set("GameScreen.lives", 1);
        Object p = GameHost.get("GameScreen.player");
        GameHost.call(p, "setLevel", 4);
        GameHost.call(p, "setGold", 321);
        GameHost.set(p, "maxHp", 140);
        GameHost.call(p, "setHp", 90);
        assertEquals(true, GameHost.callStatic("GameStorage.saveGame"));
        // Progress and stats are wiped after saving, so Continue must restore them from the store.
        GameHost.callStatic("GameScreen.resetProgress");
        GameHost.call(p, "setLevel", 0);
        GameHost.call(p, "setGold", 0);

        keys(OK);
        assertEquals(7, sub());
        slideIn();
        // At most 5 presses to reach item 1 (Continue).
        for (int i = 0; i < 5 && cursor() != 1; i++) keys(DOWN);
        keys(OK);
        GameHost.waitPlay(20000);
        assertEquals(0, GameHost.getInt("GameScreen.screenState"));
        assertEquals(1, GameHost.getInt("GameScreen.worldIndex"));
        assertEquals(1, GameHost.getInt("GameScreen.levelIndex"));
        // The saved lives of 1 come back as 3.
        assertEquals(3, GameHost.getInt("GameScreen.lives"));
        assertEquals(4, GameHost.getInt("GameScreen.player.level"));
        assertEquals(321, GameHost.getInt("GameScreen.player.gold"));
        assertEquals(140, GameHost.getInt("GameScreen.player.maxHp"));
        assertEquals(90, GameHost.getInt("GameScreen.player.hp"));
    }

    /** Last, as it ends the MIDlet: the more-games item asks the platform for the portal address, then exits. */
    @Test public void z9MoreGamesRequestsPortalThenExits() throws Exception {
        saveAndQuit();
        assertTrue(Arrays.asList(GameHost.rmsNames()).contains("ZD"));
        // The platform request shows up as an emulator message; only its text is kept.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) { message = text; }
        });
        // Item 3 of the top menu is the more-games entry.
        for (int i = 0; i < 5 && GameHost.getInt("GameScreen.menuSelection") != 3; i++) keys(DOWN);
        keys(OK);
        GameHost.waitUntil(() -> message.endsWith("http://m.portal.example"), 3000);
        GameHost.waitUntil(() -> Boolean.TRUE.equals(GameHost.get(GameHost.midlet(), "destroyed")), 3000);
    }
}
