/*
 * Builds the Session canvas on the first start, shows it and runs its loop on its own thread;
 * later starts only show it again. Destroying clears Session.running so the loop ends, and stops
 * the music.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it shows the game canvas and runs its loop.
 */
public final class MIDACT extends MIDlet
{
    private Session session;

    protected void startApp()
    {
        if(session == null)
        {
            session = new Session(this);
            Display.getDisplay(this).setCurrent(session);
            new Thread(session).start();
        } else
            Display.getDisplay(this).setCurrent(session);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        Session.running = false;
        Game.stopMusic();
    }

    public final void openLink(String url)
    {
        try
        {
            // A failed request is printed and ignored.
            platformRequest(url);
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("openLink=").append(exception.toString()).toString());
        }
    }

    public final void exitApp()
    {
        // Stopping the loop and music before notifyDestroyed.
        destroyApp(true);
        notifyDestroyed();
    }
}
