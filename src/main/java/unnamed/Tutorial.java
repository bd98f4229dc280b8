package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tutorial's teacher dialogs on "jx": dialog.show opens one, Hero's keys page and close it.
 */
public final class Tutorial
{
    public boolean visible;
    public int step;
    public Image panel;
    /**
     * The dialog is the tutorial itself.
     */
    public final Tutorial dialog = this;
    /**
     * The jx map's trigger points: step, x, y.
     */
    public int triggers[][] = new int[0][];
    private String texts[];
    private String text = "";

    public Tutorial() throws IOException
    {
        panel = Image.createImage("/im/panel.png");
        texts = Game.readLines("/data/teacher.txt");
    }

    /**
     * Opens the text named "teacherN" (a line "teacherN text" of teacher.txt); step becomes N.
     */
    public final void show(String name)
    {
        step = Integer.parseInt(name.substring(7));
        for(int i = 0; i < texts.length; i++)
            if(texts[i].startsWith(name + " "))
                text = texts[i].substring(name.length() + 1);
        visible = true;
        Game.initScrollText(text.length(), (Game.screenWidth - panel.getWidth()) / 2 + 22, (Game.screenHeight - panel.getHeight()) / 2 + 17, 85, 85);
    }

    /**
     * With no dialog open, the trigger point of the current step opens that step's text when the
     * hero reaches it.
     */
    public final void update()
    {
        Hero hero = Session.hero;
        for(int i = 0; i < triggers.length && !visible; i++)
            if(triggers[i][0] == hero.stepCounter && Math.abs(triggers[i][1] - hero.getX(0)) < 16 && Math.abs(triggers[i][2] - hero.getY(0) - 21) < 60)
                show((new StringBuffer()).append("teacher").append(hero.stepCounter).toString());
    }

    public final void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.drawImage(panel, (Game.screenWidth - panel.getWidth()) / 2, (Game.screenHeight - panel.getHeight()) / 2, 0);
        Game.drawScrollText(graphics, text, 0);
        Game.drawSoftKeys(graphics, 1);
    }
}
