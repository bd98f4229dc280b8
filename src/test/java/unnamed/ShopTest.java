/*
 * Tests the pause menu and the shop on lv2, entered through Play's level(), which has already
 * bought magic, plus the level menu's gate on magic for lv2. Purchases send through the SMS
 * Connection class, whose static paid flag decides whether send throws, together with
 * Game.priceLimit, which boot sets to Integer.MAX_VALUE. State is read from hero().shopState,
 * Session.billing and the records written to Session.settings (3) and Session.saves (1). Statics a
 * test changes are put back at its end, and in a finally block where a failure could skip that.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import org.junit.Test;

/**
 * The pause menu, the shop, its SMS billing through the stand-in gateway, and the charge gate.
 */
public class ShopTest
{
    /**
     * Pauses and picks an entry; in the charge version outside jx they are shop, resume, help,
     * sound and quit. The cursor stays where it was, so it goes to the top first.
     */
    static void pauseEntry(int entry)
    {
        // OK pauses into mode 2. Four UP presses reach the top from any of the five entries only
        // if UP stops at the first entry.
        press(OK);
        assertEquals(2, Session.mode);
        for(int i = 0; i < 4; i++)
            press(UP);
        for(int i = 0; i < entry; i++)
            press(DOWN);
        press(FIRE);
    }

    @Test
    public void pauseResumesShowsHelpTogglesSoundAndQuits() throws Exception
    {
        level("lv2");
        // Entry 1 resumes into mode 1. Entry 2 opens help in pauseMode 1, which DOWN scrolls and
        // '1' closes.
        pauseEntry(1);
        assertEquals(1, Session.mode);
        pauseEntry(2);
        assertEquals(1, hero().pauseMode);
        press(DOWN);
        press('1');
        assertEquals(0, hero().pauseMode);
        boolean sound = Game.soundOn;
        // Here three DOWN presses land on sound. The saved value is restored at the end because
        // Game.soundOn is shared by every test.
        for(int i = 0; i < 3; i++)
            press(DOWN);
        press(FIRE);
        assertEquals(!sound, Game.soundOn);
        press(BACK);
        assertEquals(1, Session.mode);
        // Entry 4 quits: two frames later the main menu is back in mode 0.
        pauseEntry(4);
        frames(2);
        assertEquals(0, Session.mode);
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
        Game.soundOn = sound;
    }

    @Test
    public void theTutorialPausesWithoutAShopEntry() throws Exception
    {
        newGame();
        // FIRE closes teacher0. In jx the first pause entry resumes instead of opening a shop, so
        // shopState stays -1.
        press(FIRE);
        pauseEntry(0);
        assertEquals(1, Session.mode);
        assertEquals(-1, hero().shopState);
    }

    @Test
    public void shopListPagesAndAnUnpaidPurchaseChangeNothing() throws Exception
    {
        level("lv2");
        pauseEntry(0);
        assertEquals(0, hero().shopState);
        // DOWN then FIRE opens an item page (state 1), and BACK returns to the list. Two FIREs
        // reach state 3, with billing at 1.
        press(DOWN);
        press(FIRE);
        assertEquals(1, hero().shopState);
        press(BACK);
        assertEquals(0, hero().shopState);
        press(FIRE);
        press(FIRE);
        assertEquals(3, hero().shopState);
        assertEquals(1, Session.billing.state);
        press(BACK);
        assertEquals(1, hero().shopState);
        // Each deeper FIRE advances billing, to 3 and then 5. Because paid is false, send throws
        // and the item stays at speedLevel 1 with moveSpeed 30.
        press(FIRE);
        press(FIRE);
        assertEquals(3, Session.billing.state);
        press(BACK);
        assertEquals(1, hero().shopState);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals(5, Session.billing.state);
        assertEquals(1, hero().speedLevel);
        assertEquals(30, hero().moveSpeed);
        press(FIRE);
        assertEquals(0, hero().shopState);
        press(BACK);
        assertEquals(-1, hero().shopState);
    }

    @Test
    public void withoutMagicLevelsPastLv1OpenTheMagicPageAndBackLeaves() throws Exception
    {
        // With record 3 set to {1, 1, 0} by levelMenu, choosing the second level opens lv2 on the
        // magic page (state 2, cursor 6). BACK goes back to gmenu, while the first level, lv1,
        // opens with no shop.
        levelMenu(new byte[89]);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        frames(3);
        assertEquals("lv2", Game.level);
        assertEquals(2, hero().shopState);
        assertEquals(6, hero().shopCursor);
        press(BACK);
        frames(2);
        assertEquals("gmenu", Game.level);
        press(FIRE);
        press(FIRE);
        frames(3);
        assertEquals("lv1", Game.level);
        assertEquals(-1, hero().shopState);
    }

    /** The shop's page as it was last painted, inside its frame. */
    static int[] shopPage()
    {
        // Copies the 234 by 314 area starting at (3, 3), which leaves a 3-pixel frame on each side
        // of the 240 by 320 screen.
        int argb[] = new int[234 * 314];
        screen.getRGB(argb, 0, 234, 3, 3, 234, 314);
        return argb;
    }

    /** Paid purchases, one past the cap, a maxed item, then quit and Load restore record 3. */
    @Test
    public void paidPurchasesApplyOnceAndLoadRestoresThem() throws Exception
    {
        try
        {
            levelMenu(new byte[89]);
            press(FIRE);
            press(FIRE);
            frames(3);
            // paid is set only for these purchases and cleared both below and in finally.
            // Otherwise every later test would see sends succeed.
            org.microemu.cldc.sms.Connection.paid = true;
            pauseEntry(0);
            press(DOWN);
            for(int i = 0; i < 4; i++)
                press(FIRE);
            int paidResult[] = shopPage();
            // moveSpeed follows 30 per speedLevel: 1 gives 30, 2 gives 60 and 4 gives 120. Five
            // frames later the level is still 2, so the purchase applied once.
            assertEquals(2, hero().speedLevel);
            assertEquals(60, hero().moveSpeed);
            frames(5);
            assertEquals(2, hero().speedLevel);
            // The purchase is stored at once: the first byte of record 3 follows speedLevel from 1
            // to 2, and record 1 equals Game.getSaveData().
            assertArrayEquals(new byte[] { 2, 1, 0 }, Session.settings.read((byte)0, (short)3));
            assertArrayEquals(Game.getSaveData(), Session.saves.read((byte)0, (short)1));
            press(FIRE);
            press(DOWN);
            for(int i = 0; i < 4; i++)
                press(FIRE);
            assertEquals(600, hero().hpMax);
            org.microemu.cldc.sms.Connection.paid = false;
            // With paid false and priceLimit 2, the billing still reports a purchase and
            // speedLevel reaches 4. The page painted afterwards matches the one after the first
            // paid purchase.
            Game.priceLimit = 2;
            press(FIRE);
            press(UP);
            for(int i = 0; i < 3; i++)
                press(FIRE);
            assertTrue(Session.billing.isPurchased());
            assertEquals(4, hero().speedLevel);
            assertArrayEquals(paidResult, shopPage());
            for(int i = 0; i < 3; i++)
                press(FIRE);
            assertEquals(0, hero().shopState);
            press(BACK);
            // After quitting and choosing Load (RIGHT, FIRE), the records restore 120 and 600
            // without any new purchase.
            pauseEntry(4);
            frames(2);
            press(RIGHT);
            press(FIRE);
            frames(2);
            assertEquals(120, hero().moveSpeed);
            assertEquals(600, hero().hpMax);
            press(FIRE);
            press(FIRE);
            frames(12);
            int x = hero().getX(0);
            // Holding RIGHT for hold's five frames plus its release frame moves the hero exactly
            // 80 pixels at the restored speed.
            hold(RIGHT, 5);
            assertEquals(x + 80, hero().getX(0));
        }
        finally
        {
            org.microemu.cldc.sms.Connection.paid = false;
            Game.priceLimit = Integer.MAX_VALUE;
        }
    }
}
