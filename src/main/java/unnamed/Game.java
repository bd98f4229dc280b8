package unnamed;

import java.io.InputStream;
import java.util.Vector;

import com.action.ActorGroup;
import com.action.Backdrop;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Shared state and drawing helpers: screen size, texts, level names, the version flags, the soft
 * keys, the scroll text, music and the save bytes.
 */
public final class Game
{
    public static short screenWidth = 240, screenHeight = 320;
    public static int charWidth = 12, lineHeight = 14;
    public static String texts[] = new String[0];
    /**
     * 0 the more-games address opened, 1 the more-games site shown, 2 publisher, 3 service phone.
     */
    public static String links[] = { "http://games.example.com/more", "games.example.com", "\u793a\u4f8b\u53d1\u884c\u516c\u53f8", "010-00000000" };
    public static String level = "", nextScreen = "";
    /**
     * 1: the charge version, whose levels past lv1 need the magic purchase.
     */
    public static byte chargeMode = 1;
    public static byte fullVersion = 1;
    public static byte unlockFlags[] = { 0, 0 };
    public static int priceLimit = 30;
    public static byte softKeyLayout = 0;
    public static boolean soundOn = true;
    public static int keyConfirm = -6, keyBack = -7;
    private static TextPanel scrollPanel = new TextPanel(null, 0, 0);
    private static String scrollString;
    private static int scrollX, scrollY, scrollWidth, scrollHeight;
    private static Player music;

    /**
     * The lines of a UTF-8 text resource, or none when it is missing.
     */
    public static String[] readLines(String path)
    {
        Vector lines = new Vector();
        try
        {
            InputStream in = Game.class.getResourceAsStream(path);
            byte data[] = new byte[in.available()];
            int n = 0;
            for(int r; n < data.length && (r = in.read(data, n, data.length - n)) > 0; n += r);
            in.close();
            String s = new String(data, 0, n, "UTF-8");
            int start = 0;
            for(int i = 0; i <= s.length(); i++)
                if(i == s.length() || s.charAt(i) == '\n')
                {
                    String line = s.substring(start, i);
                    if(line.endsWith("\r"))
                        line = line.substring(0, line.length() - 1);
                    if(i < s.length() || line.length() > 0)
                        lines.addElement(line);
                    start = i + 1;
                }
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("readLines=").append(path).append(exception.toString()).toString());
        }
        String a[] = new String[lines.size()];
        lines.copyInto(a);
        return a;
    }

    /**
     * Sets the area of the scroll text; drawScrollText puts its text there from the top.
     */
    public static void initScrollText(int length, int x, int y, int width, int height)
    {
        scrollX = x;
        scrollY = y;
        scrollWidth = width;
        scrollHeight = height;
        scrollString = null;
    }

    /**
     * UP/DOWN (or 2/8) scroll, FIRE/5/OK pages down. False when the key ends the text: FIRE at
     * its end, or any other key. No key (0), LEFT/RIGHT (or 4/6, so that walking into a dialog
     * does not close it) and the release codes 10-14 leave it open.
     */
    public static boolean scrollTextKey(int key)
    {
        if(key == 0 || key >= 10 && key <= 14 || key == Canvas.LEFT || key == Canvas.RIGHT || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6)
            return true;
        if(key == Canvas.UP || key == Canvas.KEY_NUM2)
        {
            if(scrollPanel.canScrollUp())
                scrollPanel.scrollUp();
            return true;
        }
        if(key == Canvas.DOWN || key == Canvas.KEY_NUM8)
        {
            if(scrollPanel.canScrollDown())
                scrollPanel.scrollDown();
            return true;
        }
        if((key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == keyConfirm) && scrollPanel.canScrollDown())
        {
            for(int i = 0; i < scrollHeight / (lineHeight + 1) && scrollPanel.canScrollDown(); i++)
                scrollPanel.scrollDown();
            return true;
        }
        return false;
    }

    public static void drawScrollText(Graphics graphics, String s, int color)
    {
        if(s != scrollString)
        {
            scrollPanel.setText(s, scrollX, scrollY, scrollWidth, scrollHeight, false, 0);
            scrollString = s;
        }
        scrollPanel.paintText(graphics, color);
    }

    /**
     * One line at (x, y); shadowed draws it over a white copy 1 px down and right.
     */
    public static void drawText(Graphics graphics, String s, int x, int y, int color, boolean shadowed)
    {
        graphics.setFont(Session.font);
        if(shadowed)
        {
            graphics.setColor(0xFFFFFF);
            graphics.drawString(s, x + 1, y + 1, 0);
        }
        graphics.setColor(color);
        graphics.drawString(s, x, y, 0);
    }

    /**
     * The soft key labels: 0 both, 1 the left (OK) only, 2 the right (back) only.
     */
    public static void drawSoftKeys(Graphics graphics, int keys)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int y = screenHeight - lineHeight - 2;
        if(keys != 2)
            drawText(graphics, "\u786e\u5b9a", 2, y, 0, true);
        if(keys != 1)
            drawText(graphics, "\u8fd4\u56de", screenWidth - 2 - Session.font.stringWidth("\u8fd4\u56de"), y, 0, true);
    }

    /**
     * Draws a region of an image at an alpha of 0-255; 255 and over draw it opaque.
     */
    public static void drawImageAlpha(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform, int anchor, int alpha)
    {
        if(alpha >= 255)
        {
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
            return;
        }
        int argb[] = new int[width * height];
        image.getRGB(argb, 0, width, srcX, srcY, width, height);
        for(int i = 0; i < argb.length; i++)
            argb[i] = (argb[i] & 0xFFFFFF) | (Math.max(alpha, 0) << 24);
        graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, 0);
    }

    public static void drawRegion(Image image, Graphics graphics, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * Frame `digit` of a strip of width x height frames, at (x, y).
     */
    public static void drawDigit(Graphics graphics, Image strip, int x, int y, int width, int height, int digit, int rows)
    {
        graphics.drawRegion(strip, digit * width, 0, width, height, 0, x, y, 0);
    }

    /**
     * Starts the looping music when sound is on.
     */
    public static void playMusic()
    {
        if(!soundOn)
            return;
        try
        {
            if(music == null)
            {
                music = Manager.createPlayer(Game.class.getResourceAsStream("/music/bg.mid"), "audio/midi");
                music.setLoopCount(-1);
            }
            music.start();
        }
        catch (Throwable throwable)
        {
            System.out.println((new StringBuffer()).append("music=").append(throwable.toString()).toString());
        }
    }

    public static void stopMusic()
    {
        try
        {
            if(music != null)
                music.stop();
        }
        catch (Throwable throwable)
        {
            System.out.println((new StringBuffer()).append("music=").append(throwable.toString()).toString());
        }
    }

    /**
     * A column of the actor's attribute row: 0 kind, 1 damage, 2 max life.
     */
    public static short getAttribute(short dataId, int column)
    {
        return (short)ActorGroup.attributes[dataId][column];
    }

    /**
     * Whether two actors' boxes overlap; reach widens the first box on the side it faces.
     */
    public static boolean touches(ActorGroup a, int i, ActorGroup b, int j, int reach)
    {
        int left = a.getX(i) + a.getBoxX(i) - (a.isFlipped(i) ? reach : 0);
        int top = a.getY(i) + a.getBoxY(i);
        int otherLeft = b.getX(j) + b.getBoxX(j);
        int otherTop = b.getY(j) + b.getBoxY(j);
        return left < otherLeft + b.getBoxWidth(j) && otherLeft < left + a.getBoxWidth(i) + reach && top < otherTop + b.getBoxHeight(j) && otherTop < top + a.getBoxHeight(i);
    }

    /**
     * Solid for actors other than the hero: tile 1, and everything outside the map.
     */
    public static boolean solid(int x, int y)
    {
        return x < 0 || y < 0 || x >= Backdrop.getMapWidth() || y >= Backdrop.getMapHeight() || Backdrop.getTile(x, y) == 1;
    }

    /**
     * Fills a free row of hero.spawns with the actor's kind and start point, so that Hero brings
     * it back after 200 frames: partner 0 for an enemy, 1 for a partner.
     */
    public static void queueRespawn(ActorGroup group, int index, int partner)
    {
        short spawns[][] = Session.hero.spawns;
        for(int row = 0; row < spawns.length; row++)
            if(spawns[row][0] == -1)
            {
                spawns[row][0] = group.getKind(index);
                spawns[row][1] = 0;
                spawns[row][2] = (short)group.getStartX(index);
                spawns[row][3] = (short)group.getStartY(index);
                spawns[row][4] = 0;
                spawns[row][5] = (short)partner;
                break;
            }
    }

    public static boolean containsActor(ActorGroup group, int index)
    {
        return index >= 0 && index < group.getCapacity();
    }

    /**
     * The save: the 84 levelSlots bytes row by row, bossProgress, then the four item counts.
     */
    public static byte[] getSaveData()
    {
        byte data[] = new byte[89];
        for(int i = 0; i < 84; i++)
            data[i] = Session.hero.levelSlots[i / 7][i % 7];
        data[84] = Session.hero.bossProgress;
        for(int i = 0; i < 4; i++)
            data[85 + i] = Session.hero.itemCounts[i];
        return data;
    }

    public static void setSaveData(byte data[])
    {
        for(int i = 0; i < 84; i++)
            Session.hero.levelSlots[i / 7][i % 7] = data[i];
        Session.hero.bossProgress = data[84];
        for(int i = 0; i < 4; i++)
            Session.hero.itemCounts[i] = data[85 + i];
    }
}
