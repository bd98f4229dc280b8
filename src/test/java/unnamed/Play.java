package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM in MicroEmulator's headless host, stops its loop and plays it
 * from here: keys into the canvas, frames of the loop, paint into an offscreen screen.
 */
final class Play
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;
    static MIDACT midlet;
    static Session session;
    static Image screen;
    static Host host;

    static synchronized void boot() throws Exception
    {
        if(session != null)
            return;
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "unnamed.MIDACT" });
        midlet = (MIDACT)MIDletBridge.getCurrentMIDlet();
        while(!(Display.getDisplay(midlet).getCurrent() instanceof Session))
            Thread.sleep(20);
        Session.running = false;
        Thread.sleep(300);
        session = (Session)Display.getDisplay(midlet).getCurrent();
        screen = Image.createImage(240, 320);
        host = new Host(MIDletBridge.getMicroEmulator());
        MIDletBridge.setMicroEmulator(host);
        // No spending cap unless a test sets one: every purchase is billed.
        Game.priceLimit = Integer.MAX_VALUE;
    }

    static void frames(int n)
    {
        Graphics g = screen.getGraphics();
        for(int i = 0; i < n; i++)
        {
            session.frame();
            session.paint(g);
        }
    }

    static void press(int key)
    {
        session.keyPressed(key);
        frames(1);
        session.keyReleased(key);
        frames(1);
    }

    static void hold(int key, int n)
    {
        session.keyPressed(key);
        frames(n);
        session.keyReleased(key);
        frames(1);
    }

    static int pixel(int x, int y)
    {
        int argb[] = new int[1];
        screen.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    /**
     * Back to the main menu as the game goes there, with or without a save in record 1.
     */
    static void mainMenu(byte save[]) throws Exception
    {
        boot();
        Session.saves.write(save == null ? new byte[] { -1 } : save, (byte)0);
        Session.mode = 0;
        MenuScreen.currentState = MenuScreen.STATE_MENU;
        Session.reload = true;
        frames(10);
    }

    /**
     * A new game from the main menu, the intro skipped: the tutorial level with teacher0 open.
     */
    static void newGame() throws Exception
    {
        mainMenu(null);
        press(FIRE);
        press(FIRE);
        frames(2);
    }

    /** level(save, name) from a fresh save. */
    static void level(String name) throws Exception
    {
        level(new byte[89], name);
    }

    /**
     * Loads that save, buys magic on lv2's magic page with the SMS stand-in set to paid, then
     * goes to the level as the level menu does.
     */
    static void level(byte save[], String name) throws Exception
    {
        levelMenu(save);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        frames(3);
        org.microemu.cldc.sms.Connection.paid = true;
        for(int i = 0; i < 4; i++)
            press(FIRE);
        org.microemu.cldc.sms.Connection.paid = false;
        Game.level = name;
        Session.reload = true;
        frames(12);
    }

    /**
     * A save record: the given level rows of hero.levelSlots with their three done flags set, and
     * bossProgress.
     */
    static byte[] save(int bossProgress, int doneRows[])
    {
        byte data[] = new byte[89];
        for(int i = 0; i < doneRows.length; i++)
            data[doneRows[i] * 7 + 2] = data[doneRows[i] * 7 + 4] = data[doneRows[i] * 7 + 6] = 1;
        data[84] = (byte)bossProgress;
        return data;
    }

    /**
     * Load from the main menu with that save and no magic in record 3: the level menu.
     */
    static void levelMenu(byte save[]) throws Exception
    {
        mainMenu(save);
        Session.settings.write(new byte[] { 1, 1, 0 }, (byte)0);
        press(RIGHT);
        press(FIRE);
        frames(2);
    }

    static Hero hero()
    {
        return Session.hero;
    }

    /**
     * The host as the MIDlet sees it, but recording what it asks of the platform: the last url
     * handed to platformRequest, and notifyDestroyed instead of tearing the MIDlet down.
     */
    static final class Host implements MicroEmulator
    {
        final MicroEmulator host;
        String url;
        boolean destroyed;

        Host(MicroEmulator host)
        {
            this.host = host;
        }

        public RecordStoreManager getRecordStoreManager()
        {
            return host.getRecordStoreManager();
        }

        public Launcher getLauncher()
        {
            return host.getLauncher();
        }

        public String getAppProperty(String key)
        {
            return host.getAppProperty(key);
        }

        public InputStream getResourceAsStream(String name)
        {
            return host.getResourceAsStream(name);
        }

        public void notifyDestroyed(MIDletContext context)
        {
            destroyed = true;
        }

        public void destroyMIDletContext(MIDletContext context)
        {
        }

        public int checkPermission(String permission)
        {
            return host.checkPermission(permission);
        }

        public boolean platformRequest(String request)
        {
            url = request;
            return false;
        }
    }
}
