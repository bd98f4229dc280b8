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

    public final void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.drawImage(panel, (Game.screenWidth - panel.getWidth()) / 2, (Game.screenHeight - panel.getHeight()) / 2, 0);
        Game.drawScrollText(graphics, text, 0);
        Game.drawSoftKeys(graphics, 1);
    }
}
