package com.action;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A fixed-size group of actors; an actor's slot is its index. Each kind's states are animations
 * read by loadData: a frame count, a box, per-frame speeds, and the state that follows. Actors
 * are drawn as flat boxes in their kind's colour.
 */
public class ActorGroup
{
    /**
     * Attribute rows; the row is an actor's data id. Columns: 0 kind, 1 damage, 2 max life,
     * 3 colour.
     */
    public static int attributes[][] = new int[0][];
    /**
     * kind * 100 + state -> {next, loop, boxX, boxY, boxWidth, boxHeight, frames, dx..., dy...}.
     */
    private static Hashtable animations = new Hashtable();

    private int x[], y[], startX[], startY[], speedX[], speedY[];
    private int state[], frame[], queued[];
    private short kind[], dataId[], life[];
    private boolean flipped[], removed[];

    /**
     * Reads the data lines: "k kind damage maxLife colour" adds an attribute row and "s kind state
     * next loop boxX boxY boxWidth boxHeight frames dx,.. dy,.." an animation; a next of -1 removes the
     * actor at the end of the animation. A list of one value holds for every frame.
     */
    public static void loadData(String lines[])
    {
        Vector rows = new Vector();
        for(int i = 0; i < lines.length; i++)
        {
            String t[] = tokens(lines[i]);
            if(t.length == 0)
                continue;
            if(t[0].equals("k"))
                rows.addElement(new int[] {
                    Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4])
                });
            else
            if(t[0].equals("s"))
            {
                int frames = Math.max(Integer.parseInt(t[9]), 1);
                int dx[] = list(t[10]);
                int dy[] = list(t[11]);
                int a[] = new int[7 + frames * 2];
                for(int j = 0; j < 7; j++)
                    a[j] = Integer.parseInt(t[3 + j]);
                a[6] = frames;
                for(int j = 0; j < frames; j++)
                {
                    a[7 + j] = dx[Math.min(j, dx.length - 1)];
                    a[7 + frames + j] = dy[Math.min(j, dy.length - 1)];
                }
                animations.put(new Integer(Integer.parseInt(t[1]) * 100 + Integer.parseInt(t[2])), a);
            }
        }
        attributes = new int[rows.size()][];
        rows.copyInto(attributes);
    }

    public static String[] tokens(String line)
    {
        Vector v = new Vector();
        int start = 0;
        line = line + " ";
        for(int i = 0; i < line.length(); i++)
            if(line.charAt(i) == ' ')
            {
                if(i > start)
                    v.addElement(line.substring(start, i));
                start = i + 1;
            }
        if(v.size() > 0 && ((String)v.elementAt(0)).equals("#"))
            v.removeAllElements();
        String t[] = new String[v.size()];
        v.copyInto(t);
        return t;
    }

    private static int[] list(String s)
    {
        Vector v = new Vector();
        int start = 0;
        s = s + ",";
        for(int i = 0; i < s.length(); i++)
            if(s.charAt(i) == ',')
            {
                v.addElement(new Integer(Integer.parseInt(s.substring(start, i))));
                start = i + 1;
            }
        int a[] = new int[v.size()];
        for(int i = 0; i < a.length; i++)
            a[i] = ((Integer)v.elementAt(i)).intValue();
        return a;
    }

    /**
     * Empties the group and sizes it; every slot starts removed.
     */
    public final void init(int capacity, byte layer)
    {
        x = new int[capacity];
        y = new int[capacity];
        startX = new int[capacity];
        startY = new int[capacity];
        speedX = new int[capacity];
        speedY = new int[capacity];
        state = new int[capacity];
        frame = new int[capacity];
        queued = new int[capacity];
        kind = new short[capacity];
        dataId = new short[capacity];
        life = new short[capacity];
        flipped = new boolean[capacity];
        removed = new boolean[capacity];
        for(int i = 0; i < capacity; i++)
            removed[i] = true;
    }

    public final int getCapacity()
    {
        return removed.length;
    }

    /**
     * Puts an actor in the first free slot and returns that slot, or -1 when the group is full.
     * Its data id is the attribute row of its kind and its life that row's maximum.
     */
    public int spawn(int px, int py, short actorKind, byte variant, byte layer, boolean isFlipped, String tag, byte mark, byte icon, byte actorState)
    {
        for(int i = 0; i < removed.length; i++)
            if(removed[i])
            {
                removed[i] = false;
                x[i] = startX[i] = px;
                y[i] = startY[i] = py;
                speedX[i] = speedY[i] = 0;
                kind[i] = actorKind;
                dataId[i] = 0;
                for(short row = 0; row < attributes.length; row++)
                    if(attributes[row][0] == actorKind)
                        dataId[i] = row;
                life[i] = (short)(attributes.length > 0 ? attributes[dataId[i]][2] : 0);
                flipped[i] = isFlipped;
                setState(i, actorState, 0);
                return i;
            }
        return -1;
    }

    public final int getState(int index)
    {
        return state[index];
    }

    public final void setState(int index, int newState, int newFrame)
    {
        state[index] = newState;
        frame[index] = newFrame;
        queued[index] = -1;
    }

    /**
     * The state to take when the current non-looping animation ends, instead of its next state.
     */
    public final void queueState(int index, int newState)
    {
        queued[index] = newState;
    }

    private int[] animation(int index)
    {
        return (int[])animations.get(new Integer(kind[index] * 100 + state[index]));
    }

    /**
     * One frame: moves by the frame's speed, forward for the facing (flipped faces left), then
     * steps the frame; past the last frame a looping animation restarts, another one goes to the
     * queued state or else to its next state.
     */
    public final void animate(int index)
    {
        int a[] = animation(index);
        speedX[index] = speedY[index] = 0;
        if(a == null || removed[index])
            return;
        int f = frame[index] % a[6];
        speedX[index] = scaleX(index, flipped[index] ? -a[7 + f] : a[7 + f]);
        speedY[index] = a[7 + a[6] + f];
        x[index] += speedX[index];
        y[index] += speedY[index];
        if(++frame[index] < a[6])
            return;
        if(a[1] == 1)
            frame[index] = 0;
        else
        {
            int next = queued[index] != -1 ? queued[index] : a[0];
            if(next == -1)
                removed[index] = true;
            else
                setState(index, next, 0);
        }
    }

    /**
     * The horizontal move of one frame; a group that moves at its own pace overrides it.
     */
    protected int scaleX(int index, int dx)
    {
        return dx;
    }

    /**
     * The group's own rules for one actor, each frame; this group has none.
     */
    public void updateAi(int index)
    {
    }

    public final int getX(int index)
    {
        return x[index];
    }

    public final int getY(int index)
    {
        return y[index];
    }

    public final void setPosition(int index, int px, int py)
    {
        x[index] = px;
        y[index] = py;
    }

    public final int getSpeedX(int index)
    {
        return speedX[index];
    }

    public final int getSpeedY(int index)
    {
        return speedY[index];
    }

    private int box(int index, int column)
    {
        int a[] = animation(index);
        return a == null ? 0 : a[column];
    }

    public final int getBoxX(int index)
    {
        return box(index, 2);
    }

    public final int getBoxY(int index)
    {
        return box(index, 3);
    }

    public final byte getBoxWidth(int index)
    {
        return (byte)box(index, 4);
    }

    public final byte getBoxHeight(int index)
    {
        return (byte)box(index, 5);
    }

    public final void setFlipped(int index, boolean isFlipped)
    {
        flipped[index] = isFlipped;
    }

    public final boolean isFlipped(int index)
    {
        return flipped[index];
    }

    public final void setRemoved(int index, boolean isRemoved)
    {
        removed[index] = isRemoved;
    }

    public final boolean isRemoved(int index)
    {
        return removed[index];
    }

    public final short getKind(int index)
    {
        return kind[index];
    }

    public final int getStartX(int index)
    {
        return startX[index];
    }

    public final int getStartY(int index)
    {
        return startY[index];
    }

    public final short getDataId(int index)
    {
        return dataId[index];
    }

    public final short getLife(int index)
    {
        return life[index];
    }

    public final void setLife(int index, int value)
    {
        life[index] = (short)value;
    }

    /**
     * Draws the actor's box in its kind's colour, darker on the side it faces.
     */
    public final void paintActor(Graphics graphics, int index)
    {
        if(removed[index] || attributes.length == 0)
            return;
        int left = x[index] + getBoxX(index) - Backdrop.getViewX();
        int top = y[index] + getBoxY(index) - Backdrop.getViewY();
        int width = getBoxWidth(index);
        graphics.setColor(attributes[dataId[index]][3]);
        graphics.fillRect(left, top, width, getBoxHeight(index));
        graphics.setColor(0);
        graphics.fillRect(flipped[index] ? left : left + width - 3, top + 2, 3, 4);
    }
}
