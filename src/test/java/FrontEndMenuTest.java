import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Front end, menu side: title, top menu, help, about, start submenu, ranking, exit. In order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndMenuTest {
    static final int OK = 53, LSK = -6, RSK = -7, UP = 116, DOWN = 98;

    @BeforeClass public static void up() throws Exception { GameHost.start(); }
    @AfterClass public static void down() { GameHost.stop(); }

    static void keys(int... codes) throws InterruptedException { for (int c : codes) GameHost.press(c); }
    static int sub() { return GameHost.getInt("GameScreen.subState"); }
    static int sel() { return GameHost.getInt("GameScreen.menuSelection"); }
    static int cursor() { return ((Number) GameHost.get(GameHost.canvas(), "startMenuCursor")).intValue(); }
    /** Menus ignore keys until their slide-in ends. */
    static void slideIn() throws InterruptedException { GameHost.waitFor("GameScreen.slideDone", true, 3000); }

    /** The title reacts only to the left soft key or OK, whatever its caption says. */
    @Test public void a1TitleOpensMenuOnLeftSoftKeyOnly() throws Exception {
        GameHost.waitFor("GameScreen.gameState", 2, 8000);
        // Neither up, these other codes nor the right soft key leave the title.
        keys(UP, 104, 35, RSK);
        assertEquals(2, GameHost.getInt("GameScreen.gameState"));
        keys(LSK);
        GameHost.waitFor("GameScreen.gameState", 3, 2000);
        assertEquals(0, sub());
        // The top menu opens with item 0 selected.
        assertEquals(0, sel());
    }

    /** Item 1 opens help; up/down turn its pages within range; right soft key goes back. */
    @Test public void a2HelpPagesScrollAndGoBack() throws Exception {
        slideIn();
        Object small = GameHost.get("GameScreen.font");
        // The game font is replaced for the duration of this test.
        GameHost.set("GameScreen.font", Font.getFont(64, 0, 16)); // a device font wide enough to wrap the help onto 2 pages
        try {
            keys(DOWN, OK);
            assertEquals(4, sub());
            int pages = GameHost.getInt("GameScreen.menuScrollMax");
            assertTrue("help pages " + pages, pages >= 2);
            keys(DOWN);
            assertEquals(1, GameHost.getInt("GameScreen.menuScroll"));
            // Pressing down pages times from page 1 checks that scrolling stops at the last page.
            for (int i = 0; i < pages; i++) keys(DOWN);
            assertEquals(pages - 1, GameHost.getInt("GameScreen.menuScroll"));
            for (int i = 0; i < pages; i++) keys(UP);
            assertEquals(0, GameHost.getInt("GameScreen.menuScroll"));
        } finally {
            // The original font is put back even on failure, so later tests keep the original
            // layout.
            GameHost.set("GameScreen.font", small);
        }
        keys(RSK);
        assertEquals(0, sub());
        // Going back keeps the top menu on the item that was opened.
        assertEquals(1, sel());
    }

    /** Item 2 shows the about text, right soft key goes back. */
    @Test public void a3AboutShowsAboutText() throws Exception {
        slideIn();
        keys(DOWN, OK);
        assertEquals(5, sub());
        String[] lines = (String[]) GameHost.get("GameScreen.aboutLines");
        assertEquals("Version 1.0", lines[0]);
        assertTrue(Arrays.asList(lines).contains("Tel: +10000000000"));
        keys(RSK);
        assertEquals(0, sub());
    }

    /** Item 0 opens the start submenu; its Back item and the right soft key return to the top menu. */
    @Test public void a4StartSubmenuBackAndRightSoftKey() throws Exception {
        slideIn();
        // From item 2 (left there by a3), two ups reach item 0.
        keys(UP, UP, OK);
        assertEquals(7, sub());
        slideIn();
        keys(DOWN, DOWN, DOWN, DOWN);
        // Item 4 of the start submenu is Back.
        assertEquals(4, cursor());
        keys(OK);
        assertEquals(0, sub());
        slideIn();
        keys(OK);
        assertEquals(7, sub());
        slideIn();
        keys(RSK);
        assertEquals(0, sub());
    }

    /** The ranking shows the names and scores read from RMS "cgw" by GameStorage.readNames, best first. */
    @Test public void a5RankingShowsStoredNamesSorted() throws Exception {
        GameHost.set("GameScreen.nameList", new String[] {"AN", "BA", "CU"});
        // Pairs 3 and 4 lie beyond rankingCount, so only the first three are saved and shown.
        GameHost.set("GameScreen.rankingScores", new int[] {300, 1, 200, 2, 100, 0, 0, 3, 0, 4}); // (score, name) pairs as the name form sorts them
        GameHost.set("GameScreen.rankingCount", 3);
        assertEquals(true, GameHost.callStatic("GameStorage.saveNames"));
        // The in-memory values are cleared so the ranking can only show what readNames loads.
        GameHost.set("GameScreen.nameList", null);
        GameHost.set("GameScreen.rankingScores", new int[] {0, 0, 0, 1, 0, 2, 0, 3, 0, 4});
        GameHost.set("GameScreen.rankingCount", 0);
        assertEquals(true, GameHost.callStatic("GameStorage.readNames"));

        slideIn();
        keys(OK);
        slideIn();
        keys(UP, OK); // the cursor kept Back (4) from the last visit
        assertEquals(8, sub());
        final List<String> rows = new ArrayList<String>();
        // The stub Graphics records only the strings drawn, one per row.
        GameHost.call(GameHost.canvas(), "drawRanking", new Graphics() {
            public void drawString(String s, int x, int y, int a) { rows.add(s); }
            public void drawImage(Image img, int x, int y, int a) { }
            public void setClip(int x, int y, int w, int h) { }
            public void setColor(int c) { }
            public void setFont(Font f) { }
        });
        // One row per ranked name, matching rankingCount.
        assertEquals(3, rows.size());
        assertEquals("\u0110i\u1ec1u1t\u00ean:BAt\u00edch ph\u00e2n:300", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).endsWith(":CUt\u00edch ph\u00e2n:200"));
        assertTrue(rows.get(2), rows.get(2).endsWith(":ANt\u00edch ph\u00e2n:100"));
        keys(RSK);
        // The right soft key returns from the ranking to the start submenu, not to the top menu.
        assertEquals(7, sub());
    }

    /** Refusal: Continue with no "ZD" record does nothing, the submenu stays. */
    @Test public void a6ContinueWithoutSaveStaysOnSubmenu() throws Exception {
        // RMS starts empty in each JVM, and nothing in this class saves a game.
        assertFalse(Arrays.asList(GameHost.rmsNames()).contains("ZD"));
        slideIn();
        keys(UP, UP); // from Ranking (3)
        assertEquals(1, cursor());
        keys(OK);
        // This gives a refused Continue time to show any change of state.
        Thread.sleep(500);
        assertEquals(3, GameHost.getInt("GameScreen.gameState"));
        assertEquals(7, sub());
        assertEquals(1, cursor());
    }

    /** Top menu and start submenu: up from the first item goes to the last (Back/Exit), down from the last to the first. */
    @Test public void a7MenusWrapAround() throws Exception {
        // From item 1, left there by a6.
        keys(UP);
        assertEquals(0, cursor());
        keys(UP);
        assertEquals(4, cursor());
        keys(DOWN);
        assertEquals(0, cursor());
        keys(RSK);
        assertEquals(0, sub());
        slideIn();
        // a2 to a4 left the top menu on item 0.
        assertEquals(0, sel());
        keys(UP);
        assertEquals(4, sel());
        keys(DOWN);
        assertEquals(0, sel());
    }

    /** The ranking sort (score, name index) pairs: highest score first, each name index moving with its score. */
    @Test public void a8RankingSortKeepsPairs() {
        int[] pairs = {10, 0, 50, 1, 30, 2, 60, 3, 40, 4};
        // The array is sorted in place.
        GameHost.callStatic("GameScreen.sortRanking", pairs);
        assertArrayEquals(new int[] {60, 3, 50, 1, 40, 4, 30, 2, 10, 0}, pairs);
    }

    /** Last, as it ends the MIDlet: the Exit item stops the game loop and the MIDlet is destroyed. */
    @Test public void z9ExitEndsLoopAndMidlet() throws Exception {
        assertEquals(0, sub());
        // Up from item 0 wraps to item 4, Exit.
        keys(UP);
        assertEquals(4, sel());
        keys(OK);
        // The loop flag is already false when the key handling returns.
        assertEquals(false, GameHost.get("GameScreen.threadRunning"));
        GameHost.waitUntil(() -> Boolean.TRUE.equals(GameHost.get(GameHost.midlet(), "destroyed")), 3000);
    }
}
