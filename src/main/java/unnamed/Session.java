package unnamed;

import java.util.Vector;

import com.action.ActorGroup;
import com.action.Backdrop;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas and its loop: scene changes, level loads, one frame of the current mode, the
 * painting of each mode and the keys.
 */
public final class Session extends Canvas implements Runnable
{
    public static Hero hero;
    public static ActorGroup partners, enemies, effects;
    public static Tutorial tutorial;
    public static Billing billing;
    public static Store saves, settings;
    public static Font font;
    /**
     * 0 main menu, 1 play, 2 pause.
     */
    public static byte mode;
    public static boolean reload, sceneChanged, loadRequested, running;
    public static int sceneId;
    private MIDACT midlet;
    private MenuScreen menu;
    private int loadingStep;
    private int fadeBuffer[];
    /**
     * The level's three slot points: x, y.
     */
    private int points[][] = new int[0][];

    public Session(MIDACT midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        Game.screenWidth = (short)getWidth();
        Game.screenHeight = (short)getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Game.charWidth = font.charWidth('\u4e2d');
        Game.lineHeight = font.getHeight();
        Game.texts = Game.readLines("/data/texts.txt");
        ActorGroup.loadData(Game.readLines("/data/actors.txt"));
        Backdrop.setMap(null, Game.screenWidth, Game.screenHeight);
        saves = new Store(1);
        settings = new Store(3);
        try
        {
            tutorial = new Tutorial();
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("Tutorial=").append(exception.toString()).toString());
        }
        billing = new Billing();
        menu = new MenuScreen();
        mode = 0;
        running = true;
        Game.playMusic();
    }

    public void run()
    {
        while(running)
        {
            long start = System.currentTimeMillis();
            frame();
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(Math.max(10, 60 - (System.currentTimeMillis() - start)));
            }
            catch (InterruptedException interruptedexception) { }
        }
    }

    /**
     * One frame: a pending scene change, then a pending reload, then the current mode.
     */
    final void frame()
    {
        try
        {
            if(sceneChanged)
                changeScene();
            if(reload)
                load();
            if(mode == 0 && MenuScreen.currentState == MenuScreen.STATE_SPLASH)
                menu.fadeAlpha += 5;
            else
            if(mode == 1)
                play();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * From the menu into the game at Game.nextScreen, with a new hero and groups.
     */
    private void changeScene()
    {
        sceneChanged = false;
        if(menu != null)
            menu.release();
        menu = null;
        Game.level = Game.nextScreen;
        partners = new Partners();
        enemies = new Enemies();
        effects = new ActorGroup();
        hero = new Hero(this);
        loadingStep = 0;
        if(loadRequested)
            Game.setSaveData(saves.read((byte)0, (short)1));
        loadRequested = false;
        mode = 1;
        reload = true;
    }

    /**
     * Mode 0 goes back to the main menu; otherwise Game.level loads: the level menu writes the
     * save, a level loads its map and actors.
     */
    private void load()
    {
        reload = false;
        points = new int[0][];
        tutorial.visible = false;
        if(mode == 0)
        {
            if(hero != null)
                hero.releaseImages();
            hero = null;
            Backdrop.setMap(null, Game.screenWidth, Game.screenHeight);
            menu = new MenuScreen();
            return;
        }
        partners.init(20, (byte)0);
        enemies.init(20, (byte)0);
        effects.init(20, (byte)0);
        for(int i = 1; i < hero.getCapacity(); i++)
            hero.setRemoved(i, true);
        if(Game.level.equals("gmenu"))
        {
            Backdrop.setMap(null, Game.screenWidth, Game.screenHeight);
            hero.beginHero();
            hero.loadImages();
            saves.write(Game.getSaveData(), (byte)0);
            return;
        }
        String lines[] = Game.readLines((new StringBuffer()).append("/data/").append(Game.level).append(".txt").toString());
        Vector rows = new Vector();
        Vector pointList = new Vector();
        Vector triggerList = new Vector();
        for(int i = 0; i < lines.length; i++)
        {
            String t[] = ActorGroup.tokens(lines[i]);
            if(t.length == 1)
                rows.addElement(t[0]);
            else
            if(t.length > 0 && t[0].equals("a"))
            {
                short kind = Short.parseShort(t[1]);
                (kind >= 300 ? partners : enemies).spawn(Integer.parseInt(t[2]), Integer.parseInt(t[3]), kind, (byte)0, (byte)0, false, "", (byte)0, (byte)0, Byte.parseByte(t[4]));
            } else
            if(t.length > 0 && t[0].equals("p"))
                pointList.addElement(new int[] { Integer.parseInt(t[1]), Integer.parseInt(t[2]) });
            else
            if(t.length > 0 && t[0].equals("t"))
                triggerList.addElement(new int[] { Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]) });
        }
        String map[] = new String[rows.size()];
        rows.copyInto(map);
        Backdrop.setMap(map, Game.screenWidth, Game.screenHeight);
        points = new int[pointList.size()][];
        pointList.copyInto(points);
        tutorial.triggers = new int[triggerList.size()][];
        triggerList.copyInto(tutorial.triggers);
        hero.unloadMenuImages();
        hero.beginHero();
    }

    /**
     * One frame of play: the hero's keys; in a level the hero group, the view, the other groups
     * and the level's slot points. Only the keys run while the shop is open or a load is pending.
     */
    private void play()
    {
        hero.handleKeyPress();
        if(reload || Game.level.equals("gmenu") || hero.shopState != -1 || mode != 1)
            return;
        for(int i = 0; i < hero.getCapacity(); i++)
            if(!hero.isRemoved(i))
            {
                hero.moveHero(i);
                hero.updateAi(i);
            }
        Backdrop.update();
        tick(partners);
        tick(enemies);
        tick(effects);
        tutorial.update();
        int row = levelRow();
        for(int i = 0; i < points.length && row != -1; i++)
            if(hero.levelSlots[row][2 + i * 2] == 0 && Math.abs(points[i][0] - hero.getX(0)) < 14 && points[i][1] > hero.getY(0) - 4 && points[i][1] < hero.getY(0) + 46)
            {
                hero.levelSlots[row][2 + i * 2] = 1;
                effects.spawn(points[i][0], points[i][1], (short)115, (byte)0, (byte)0, false, "", (byte)0, hero.levelSlots[row][1 + i * 2], (byte)0);
                if(hero.levelSlots[row][2] + hero.levelSlots[row][4] + hero.levelSlots[row][6] == 3)
                    hero.levelEndTimer = 1;
            }
        // The final boss beaten: back to the main menu, as the death menu's second line goes.
        if(hero.levelEndTimer > 50 && Game.level.equals("boss"))
        {
            mode = 0;
            MenuScreen.currentState = MenuScreen.STATE_MENU;
            reload = true;
        }
    }

    /**
     * The row of hero.levelSlots that the current level fills, or -1: lane 0 holds lv1-lv3 and b1,
     * lane 1 lv7-lv9 and b3, lane 2 lv4-lv6 and b2.
     */
    private static int levelRow()
    {
        int at = "lv1lv2lv3b1 lv7lv8lv9b3 lv4lv5lv6b2 ".indexOf(Game.level.length() == 2 ? Game.level + " " : Game.level);
        return Game.level.length() < 2 || Game.level.length() > 3 || at == -1 ? -1 : at / 3;
    }

    /**
     * A boss is beaten: its level row is done and the level ends; the first win of each of b1-b3
     * adds 10 to bossProgress, and the third opens lane 3 with the bar's fade.
     */
    public static void bossBeaten()
    {
        int row = levelRow();
        if(row != -1 && hero.levelSlots[row][2] == 0)
        {
            hero.levelSlots[row][2] = 1;
            hero.bossProgress += 10;
            hero.flashNow = hero.bossProgress == 30;
        }
        hero.levelEndTimer = 1;
    }

    private static void tick(ActorGroup group)
    {
        for(int i = 0; i < group.getCapacity(); i++)
            if(!group.isRemoved(i))
            {
                group.updateAi(i);
                if(!group.isRemoved(i))
                    group.animate(i);
            }
    }

    private static void paintGroup(ActorGroup group, Graphics graphics)
    {
        for(int i = 0; i < group.getCapacity(); i++)
            if(!group.isRemoved(i))
                group.paintActor(graphics, i);
    }

    /**
     * One step of the loading bar, painted at once.
     */
    public final void advanceLoading()
    {
        loadingStep++;
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setFont(font);
        if(loadingStep > 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            graphics.setColor(0xDA9719);
            graphics.fillRect(20, Game.screenHeight / 2, (Game.screenWidth - 40) * Math.min(loadingStep, 4) / 4, 6);
            return;
        }
        if(mode == 0)
        {
            if(menu == null)
                return;
            menu.paint(graphics);
            if(menu.fadeAlpha > 2)
                fade(graphics, Math.min(menu.fadeAlpha, 255));
            return;
        }
        if(hero == null || reload)
            return;
        if(Game.level.equals("gmenu"))
        {
            hero.paintMenu(graphics);
            hero.paintMessage(graphics);
            return;
        }
        if(mode == 2)
        {
            graphics.drawImage(hero.levelBackground, 0, 0, 0);
            hero.paintPause(graphics);
            return;
        }
        graphics.drawImage(hero.mapBackground, 0, 0, 0);
        Backdrop.paint(graphics);
        graphics.setColor(0xFFD700);
        for(int i = 0; i < points.length; i++)
            if(hero.levelSlots[levelRow()][2 + i * 2] == 0)
                graphics.fillRect(Backdrop.toScreenX(points[i][0]) - 4, Backdrop.toScreenY(points[i][1]) - 4, 8, 8);
        paintGroup(hero, graphics);
        paintGroup(partners, graphics);
        paintGroup(enemies, graphics);
        paintGroup(effects, graphics);
        hero.paintUi(graphics);
        hero.paintMessage(graphics);
        if(tutorial.visible)
            tutorial.paint(graphics);
        if(hero.shopState != -1)
            hero.paintShop(graphics);
    }

    /**
     * Black over the whole screen at an alpha of 0-255.
     */
    private void fade(Graphics graphics, int alpha)
    {
        if(fadeBuffer == null)
            fadeBuffer = new int[Game.screenWidth * Game.screenHeight];
        for(int i = 0; i < fadeBuffer.length; i++)
            fadeBuffer[i] = alpha << 24;
        graphics.drawImage(Image.createRGBImage(fadeBuffer, Game.screenWidth, Game.screenHeight, true), 0, 0, 0);
    }

    /**
     * Digits and the soft keys pass as they are, other keys as their game action.
     */
    private int toKey(int keyCode)
    {
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == Game.keyConfirm || keyCode == Game.keyBack)
            return keyCode;
        try
        {
            return getGameAction(keyCode);
        }
        catch (Exception exception)
        {
            return 0;
        }
    }

    protected void keyPressed(int keyCode)
    {
        int key = toKey(keyCode);
        if(mode == 0 && menu != null)
            menu.handleKey(key, midlet);
        else
        if(mode == 1 && hero != null)
            hero.setKeyState(key);
        else
        if(mode == 2 && hero != null)
            hero.handlePauseKey(key);
    }

    /**
     * In play a release sends Hero's release code: LEFT 10, RIGHT 11, UP 12, DOWN 13, FIRE 14.
     */
    protected void keyReleased(int keyCode)
    {
        int key = toKey(keyCode);
        if(mode != 1 || hero == null)
            return;
        if(key == LEFT || key == KEY_NUM4)
            hero.setKeyState(10);
        else
        if(key == RIGHT || key == KEY_NUM6)
            hero.setKeyState(11);
        else
        if(key == UP || key == KEY_NUM2)
            hero.setKeyState(12);
        else
        if(key == DOWN || key == KEY_NUM8)
            hero.setKeyState(13);
        else
        if(key == FIRE || key == KEY_NUM5)
            hero.setKeyState(14);
    }
}
