import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The paid branches of the four SMS offers. The SMS still never delivers: the test begins behind each check by writing the record
 * the check reads (m1 = 3, m2 = 1, m3 = 1, m5 = 1) with the game's own RMS code, before any check runs. One game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsPaidTest {
    static final int OK = 53, LSK = -6, RSK = -7, RIGHT = 104;

    @BeforeClass public static void up() throws Exception {
        GameHost.start();
        // The records are written right after start, before the first wait, so no check can read
        // them unset.
        Object sms = SmsUnpaidTest.sms();
        GameHost.call(sms, "writeStoreInt", 3, "m1");
        GameHost.call(sms, "writeStoreInt", 1, "m2");
        GameHost.call(sms, "writeStoreInt", 1, "m3");
        GameHost.call(sms, "writeStoreInt", 1, "m5");
        GameHost.waitFor("GameScreen.gameState", 2, 8000);
        GameHost.press(OK);
        SmsUnpaidTest.toTopMenu();
    }
    @AfterClass public static void down() { GameHost.stop(); }

    static int i(String path) { return GameHost.getInt(path); }

    /** Skills paid: outfit 1 goes straight on to the world select with its skill enabled. */
    @Test public void a1OutfitSkillEnabled() throws Exception {
        SmsUnpaidTest.pickOutfit(0, 1);
        // subState 12 is the world select. Unpaid, it would be 13, the skill screen.
        assertEquals(12, i("GameScreen.subState"));
        assertEquals(1, i("Actor2.costumeType"));
        SmsUnpaidTest.enterWorld();
    }

    /** Gold paid: Ok on the gold offer shows Success and adds 2000 gold; m5 becomes 4. */
    @Test public void a2GoldOfferAdds2000() throws Exception {
        int gold = i("GameScreen.player.gold");
        GameHost.press(RSK);
        // The right soft key in a level shows the gold offer, SmsBilling screen 13.
        assertEquals(13, i("SmsBilling.screen"));
        GameHost.press(LSK);
        assertEquals(true, GameHost.get(SmsUnpaidTest.sms(), "success"));
        assertEquals(gold + 2000, i("GameScreen.player.gold"));
        // m5 goes from 1 to 4 once the offer is paid. m2 below does the same.
        assertEquals(4, SmsUnpaidTest.store("m5"));
        GameHost.press(LSK);
        assertEquals(0, i("GameScreen.screenState"));
    }

    /** Restore paid: at death Ok on the restore screen shows Success; back in play the player revives with full hp. */
    @Test public void a3RestoreRevivesWithFullHp() throws Exception {
        SmsUnpaidTest.dieByEnemy();
        assertEquals(11, i("SmsBilling.screen"));
        GameHost.press(LSK);
        assertEquals(true, GameHost.get(SmsUnpaidTest.sms(), "success"));
        assertEquals(4, SmsUnpaidTest.store("m2"));
        GameHost.press(LSK);
        // player.state 0 once revived. Unpaid, it stays 2.
        GameHost.waitFor("GameScreen.player.state", 0, 1000);
        assertEquals(0, i("GameScreen.screenState"));
        assertEquals(i("GameScreen.player.maxHp"), i("GameScreen.player.hp"));
        assertEquals(false, GameHost.get(SmsUnpaidTest.sms(), "purchased"));
    }

    /** Activation paid: past x 200 with no enemy left play goes on; the player walks further. */
    @Test public void a4TrialGateLetsPlayContinue() throws Exception {
        SmsUnpaidTest.walkToGate();
        assertTrue(i("GameScreen.cameraX") >= 200);
        // This is the same spot where the unpaid gate stops play, but here screenState stays 0.
        assertEquals(true, GameHost.get("GameScreen.scrollLocked"));
        int x = i("GameScreen.player.xPos");
        GameHost.hold(RIGHT, 500);
        assertEquals(0, i("GameScreen.screenState"));
        assertTrue(i("GameScreen.player.xPos") > x);
    }
}
