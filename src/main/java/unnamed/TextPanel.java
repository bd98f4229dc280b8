/*
 * Keeps a text as a list of display lines and paints a window of them inside a box. setText splits
 * the text at each "#r", wraps each part to the box width with Hero.findLineBreak and stores the
 * box. The scroll calls move top, the first line shown, and paintText draws as many lines from top
 * as the box height holds, each optionally over a shadow.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text in a box, wrapped to its width, with "#r" as a line break, scrolled a line at a time.
 */
public final class TextPanel
{
    /**
     * palette[1], when set, is the shadow drawn under the text.
     */
    private static int palette[];
    /**
     * Null until setText when the constructor got null; setText then takes Session.font.
     */
    private Font font;
    private Vector lines = new Vector();
    private int x, y, width, height, top;

    /**
     * A null font means the game's font.
     */
    public TextPanel(Font font, int x, int y)
    {
        this.font = font;
        this.x = x;
        this.y = y;
    }

    public static void setPalette(int colors[])
    {
        palette = colors;
    }

    public final void setText(String text, int left, int topY, int w, int h, boolean keepScroll, int unused)
    {
        if(font == null)
            font = Session.font;
        x = left;
        y = topY;
        width = w;
        height = h;
        if(!keepScroll)
            top = 0;
        lines.removeAllElements();
        // The appended "#r" ends the last part, so an empty text gives one empty line and a text
        // ending in "#r" gets an empty last line.
        for(String rest = text + "#r"; rest.length() > 0;)
        {
            int end = rest.indexOf("#r");
            String line = rest.substring(0, end);
            rest = rest.substring(end + 2);
            // Cuts pieces off the front while findLineBreak returns a break; the remainder becomes
            // the part's last line.
            for(int k; (k = Hero.findLineBreak(line, font, width)) != 0; line = line.substring(k))
                lines.addElement(line.substring(0, k).trim());
            lines.addElement(line.trim());
        }
    }

    private int visibleLines()
    {
        // Each line takes the font height plus one pixel; a box shorter than that still shows one
        // line.
        return font == null ? 1 : Math.max(1, height / (font.getHeight() + 1));
    }

    public final boolean canScrollUp()
    {
        return top > 0;
    }

    public final void scrollUp()
    {
        // Not bounded here; callers check canScrollUp or canScrollDown first.
        top--;
    }

    public final boolean canScrollDown()
    {
        return top + visibleLines() < lines.size();
    }

    public final void scrollDown()
    {
        top++;
    }

    public final void paintText(Graphics graphics, int color)
    {
        graphics.setFont(font);
        graphics.setClip(x, y, width + 1, height + 1);
        for(int i = top; i < lines.size() && i < top + visibleLines(); i++)
        {
            int lineY = y + (i - top) * (font.getHeight() + 1);
            // The shadow sits one pixel down and right, and is skipped when it would match the
            // text colour.
            if(palette != null && palette.length > 1 && palette[1] != color)
            {
                graphics.setColor(palette[1]);
                graphics.drawString((String)lines.elementAt(i), x + 1, lineY + 1, 0);
            }
            graphics.setColor(color);
            graphics.drawString((String)lines.elementAt(i), x, lineY, 0);
        }
        // The clip goes back to the whole screen for the painting that follows.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public final void release()
    {
        // setText and paintText both use the list, so neither may follow this.
        lines = null;
    }
}
