/*
 * Drives the main menu through Play's helpers. Each test first calls mainMenu to put the shared
 * Session back on the menu, with or without a save in record 1. It then presses keys, runs frames
 * and checks MenuScreen.currentState, Session and Game fields, or colours read back with pixel
 * from the offscreen screen. All tests share one booted MIDlet and its static state, so a test
 * that changes a static such as Game.unlockFlags resets it in a finally block. Entries are reached
 * by select, which counts RIGHT presses from the first entry, as entriesWrapBothWaysInEitherLayout
 * confirms mainMenu leaves the cursor there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * The splash and the main menu's entries, from the MIDlet's start.
 */
public class MenuTest
{
    /** The colour of each entry's placeholder icon where the menu draws it. */
    static final int NEW = 0xC83C3C, LOAD = 0x3CA03C, MORE = 0xF08C28, QUIT = 0x5A5A5A;

    /**
     * Reads the single pixel at (110, 225) of the last painted frame and compares it against the
     * colour constants above. It reflects the current entry only because press paints a frame
     * after each key.
     */
    static int icon()
    {
        return pixel(110, 225);
    }

    /** Selects entry `index` of the seven from the first and presses FIRE. */
    static void select(int index)
    {
        // Each press runs two frames, so select(6) costs six RIGHT presses, then FIRE, for
        // fourteen frames in all.
        for(int i = 0; i < index; i++)
            press(RIGHT);
        press(FIRE);
    }

    @Test
    public void splashEndsByItselfOrOnFire() throws Exception
    {
        mainMenu(null);
        // The state is forced back to the splash and reload set, as mainMenu does for the menu.
        // After 20 frames the splash still shows, and by 60 frames it has ended by itself.
        MenuScreen.currentState = MenuScreen.STATE_SPLASH;
        Session.reload = true;
        frames(20);
        assertEquals(MenuScreen.STATE_SPLASH, MenuScreen.currentState);
        frames(40);
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
        MenuScreen.currentState = MenuScreen.STATE_SPLASH;
        Session.reload = true;
        // One frame runs first so the reloaded splash is up when FIRE arrives; FIRE then leaves it
        // at once instead of after the timeout.
        frames(1);
        press(FIRE);
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
    }

    @Test
    public void entriesWrapBothWaysInEitherLayout() throws Exception
    {
        mainMenu(null);
        assertEquals(NEW, icon());
        // LEFT from the first entry wraps to QUIT. The digit '6' then steps right like RIGHT does,
        // landing on LOAD, and six more RIGHTs from LOAD return to NEW, which shows seven entries
        // in the plain layout.
        press(LEFT);
        assertEquals(QUIT, icon());
        press(RIGHT);
        press('6');
        assertEquals(LOAD, icon());
        for(int i = 0; i < 6; i++)
            press(RIGHT);
        assertEquals(NEW, icon());
        // With this flag set, two RIGHTs from NEW reach an entry drawn 0x3CA0A0. Three LEFTs from
        // there wrap past the first entry to QUIT. The flag is static and shared, so finally
        // restores it.
        Game.unlockFlags[0] = 1;
        try
        {
            press(RIGHT);
            press(RIGHT);
            assertEquals(0x3CA0A0, icon());
            press(LEFT);
            press(LEFT);
            press(LEFT);
            assertEquals(QUIT, icon());
        }
        finally
        {
            Game.unlockFlags[0] = 0;
        }
    }

    @Test
    public void newGameWithoutSaveRunsTheIntroIntoTheTutorial() throws Exception
    {
        mainMenu(null);
        select(0);
        // Without a save, FIRE starts the intro at once. The intro's colour is at (60, 60) by
        // frame 50, and after 190 frames in all play mode 1 runs level jx.
        assertEquals(MenuScreen.STATE_INTRO, MenuScreen.currentState);
        frames(50);
        assertEquals(0xE6C896, pixel(60, 60));
        frames(140);
        assertEquals(1, Session.mode);
        assertEquals("jx", Game.level);
    }

    @Test
    public void newGameOverSaveAsksFirstAndFireSkipsTheIntro() throws Exception
    {
        // An 89-byte save in record 1 makes the first entry ask before starting. The prompt is
        // checked by its colour at (168, 200), and 60 frames later the intro still has not begun.
        mainMenu(new byte[89]);
        select(0);
        assertEquals(0xE3AF58, pixel(168, 200));
        frames(60);
        assertNotEquals(0xE6C896, pixel(60, 60));
        press(BACK);
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
        // BACK dropped the prompt without moving the cursor, so FIRE reopens it and OK accepts.
        // FIRE during the intro then reaches jx one frame later, instead of after 190.
        press(FIRE);
        press(OK);
        frames(50);
        assertEquals(0xE6C896, pixel(60, 60));
        press(FIRE);
        frames(1);
        assertEquals("jx", Game.level);
    }

    @Test
    public void loadNeedsASave() throws Exception
    {
        mainMenu(null);
        select(1);
        // Without a save, Load changes nothing: mode stays 0 and the menu stays. With one, a
        // single frame reaches the level menu, gmenu.
        assertEquals(0, Session.mode);
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
        mainMenu(new byte[89]);
        select(1);
        frames(1);
        assertEquals(1, Session.mode);
        assertEquals("gmenu", Game.level);
    }

    @Test
    public void moreGamesOpensTheLink() throws Exception
    {
        mainMenu(null);
        select(2);
        assertEquals(MenuScreen.STATE_POPUP, MenuScreen.currentState);
        // OK hands Game.links[0] to platformRequest, which Play's Host only records in url.
        press(OK);
        assertEquals(Game.links[0], host.url);
        press(BACK);
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
    }

    @Test
    public void helpScrollsAndAnotherKeyClosesIt() throws Exception
    {
        mainMenu(null);
        select(3);
        assertEquals(MenuScreen.STATE_HELP, MenuScreen.currentState);
        // Both full 240 by 320 copies are taken after painted frames, so any change shows that
        // DOWN scrolled the help while its state held. Any other key, here '1', closes it.
        int before[] = new int[240 * 320];
        screen.getRGB(before, 0, 240, 0, 0, 240, 320);
        press(DOWN);
        int after[] = new int[240 * 320];
        screen.getRGB(after, 0, 240, 0, 0, 240, 320);
        assertFalse(java.util.Arrays.equals(before, after));
        assertEquals(MenuScreen.STATE_HELP, MenuScreen.currentState);
        press('1');
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
    }

    @Test
    public void aboutClosesOnBack() throws Exception
    {
        mainMenu(null);
        select(4);
        press(RIGHT);
        assertEquals(MenuScreen.STATE_ABOUT, MenuScreen.currentState);
        press(BACK);
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
    }

    @Test
    public void soundToggles() throws Exception
    {
        mainMenu(null);
        boolean on = Game.soundOn;
        select(5);
        // The sound entry toggles in place: the cursor stays on entry 5, so a second FIRE puts the
        // old value back.
        assertEquals(!on, Game.soundOn);
        press(FIRE);
        assertEquals(on, Game.soundOn);
    }

    @Test
    public void quitEndsTheMidlet() throws Exception
    {
        mainMenu(null);
        // Quitting may change MIDletBridge's registered context, so the one from before is put
        // back for the other tests sharing this JVM. Host only records notifyDestroyed.
        MIDletContext context = MIDletBridge.getMIDletContext();
        try
        {
            select(6);
            assertFalse(Session.running);
            assertTrue(host.destroyed);
        }
        finally
        {
            MIDletBridge.registerMIDletContext(context);
        }
    }
}
