package com.action;

import javax.microedition.lcdui.Graphics;

/**
 * The level's tile map and the view onto it. Tiles are 16 px: 0 open, 1 solid, 2 water, 3
 * one-way platform, 4 hang bar. Map rows are text, one character a tile: '.' open, '#' solid,
 * '~' water, '=' platform, '-' bar.
 */
public final class Backdrop
{
    private static final String TILE_CHARS = ".#~=-";
    private static final int TILE_COLOURS[] = { 0, 0x6b4a2b, 0x3070c0, 0xa08040, 0x505050 };
    private static byte tiles[][];
    private static int viewX, viewY, viewWidth, viewHeight, scrollX, scrollY;

    /**
     * Loads the map rows (null for none) and sizes the view to the screen.
     */
    public static void setMap(String rows[], int width, int height)
    {
        viewWidth = width;
        viewHeight = height;
        viewX = viewY = scrollX = scrollY = 0;
        tiles = null;
        if(rows == null)
            return;
        tiles = new byte[rows.length][];
        for(int r = 0; r < rows.length; r++)
        {
            tiles[r] = new byte[rows[r].length()];
            for(int c = 0; c < tiles[r].length; c++)
                tiles[r][c] = (byte)Math.max(TILE_CHARS.indexOf(rows[r].charAt(c)), 0);
        }
    }

    /**
     * The tile under a map point; outside the map it is open.
     */
    public static int getTile(int x, int y)
    {
        if(tiles == null || x < 0 || y < 0 || y / 16 >= tiles.length || x / 16 >= tiles[y / 16].length)
            return 0;
        return tiles[y / 16][x / 16];
    }

    public static int toRow(long y)
    {
        return (int)(y / 16);
    }

    public static int getMapWidth()
    {
        return tiles == null ? viewWidth : tiles[0].length * 16;
    }

    public static int getMapHeight()
    {
        return tiles == null ? viewHeight : tiles.length * 16;
    }

    public static int getViewX()
    {
        return viewX;
    }

    public static int getViewY()
    {
        return viewY;
    }

    public static int getViewWidth()
    {
        return viewWidth;
    }

    public static int getViewHeight()
    {
        return viewHeight;
    }

    public static void setView(int x, int y)
    {
        viewX = x;
        viewY = y;
    }

    public static int toScreenX(int x)
    {
        return x - viewX;
    }

    public static int toScreenY(int y)
    {
        return y - viewY;
    }

    /**
     * A view move that update applies.
     */
    public static void setScrollX(int dx)
    {
        scrollX = dx;
    }

    public static void setScrollY(int dy)
    {
        scrollY = dy;
    }

    /**
     * Applies the pending move, keeps the view inside the map and clears the move.
     */
    public static void update()
    {
        viewX = Math.max(0, Math.min(viewX + scrollX, getMapWidth() - viewWidth));
        viewY = Math.max(0, Math.min(viewY + scrollY, getMapHeight() - viewHeight));
        scrollX = scrollY = 0;
    }

    /**
     * With no map a plain fill; with one, the tiles in view.
     */
    public static void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        if(tiles == null)
        {
            graphics.setColor(0xE3AF58);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            return;
        }
        for(int r = viewY / 16; r <= (viewY + viewHeight) / 16 && r < tiles.length; r++)
            for(int c = viewX / 16; c <= (viewX + viewWidth) / 16 && c < tiles[r].length; c++)
            {
                int tile = tiles[r][c];
                if(tile == 0)
                    continue;
                graphics.setColor(TILE_COLOURS[tile]);
                graphics.fillRect(c * 16 - viewX, r * 16 - viewY, 16, tile == 3 || tile == 4 ? 4 : 16);
            }
    }
}
