/*
 * Drives the player character and most of the interface around it, with actor index 0 of this
 * ActorGroup as the hero. setKeyState latches key events into flags, and handleKeyPress turns them
 * into hero states, partner placement and riding, menu moves and shop actions. moveHero runs each
 * tick: it follows the camera, animates, corrects the hero against map tiles through updateWithMap
 * and isBlocked, and counts down the respawn table. The paint methods draw the gmenu level select,
 * the HUD, the memory puzzle, messages, the pause list, the shop and the death screen. beginHero
 * must run after Game.level is set and before the tick and paint methods, since it loads the level
 * images, rebuilds spawns and places the hero.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import com.action.ActorGroup;
import com.action.Backdrop;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Hero extends ActorGroup
{
    /**
     * Key latches for the arrows and action: -1 means released and 0 means pressed but not yet
     * consumed. While actionPressed is not -1, moveHero adds 1 to it each tick, so its value is
     * how long action has been held. The kind 301 ride uses a value over 30 to choose partner
     * state 11.
     */
    private byte leftPressed;
    private byte rightPressed;
    private byte upPressed;
    private byte downPressed;
    private byte actionPressed;
    /**
     * Last key code from setKeyState, cut to one byte. Handlers compare it with Canvas constants
     * and set it to 0 once they have used it, so a key acts once.
     */
    private byte keyCode;
    /**
     * Both start at -1. updateWithMap lets ground states fall into stateFall only while targetX is
     * -1.
     */
    public short targetX, targetY;
    /**
     * State ids for setState; 26 is not assigned. States 21–24 (stateFloat, stateSwimUp,
     * stateSwimDown, stateSwim) form the tile 2 (water) group, tested as > 20 && < 25.
     */
    private byte stateStill, stateIdleA, stateIdleB, stateTurn;
    public byte stateWalk;
    private byte stateJump, stateFall, stateSecondJump, stateSecondFall;
    private byte stateHang, stateHangMove, stateHangJump;
    public byte stateAttack;
    public byte stateStrike, stateStrikeCombo, stateJumpStrike;
    public byte stateCast, stateRide;
    private byte stateDrop, stateHurt;
    public byte stateRest, stateFloat;
    public byte stateSwimUp, stateSwimDown, stateSwim;
    private byte stateLand, stateDead;
    /**
     * hpMax is 300 times powerLevel once restored or bought. Healing caps hpCurrent at hpMax, and
     * takeDamage floors it at 0.
     */
    public short hpCurrent, hpMax;
    /**
     * Hero speed, where 30 is normal. scaleX multiplies the hero's dx by moveSpeed / 30, so 60
     * doubles every step.
     */
    public short moveSpeed;
    /**
     * Hit points restored by one healing item (key 1), for the hero or for the ridden partner.
     */
    public byte healAmount;
    public int jumpOffset;
    /**
     * Actor indices into Session.partners, -1 for none. riddenPartner is the partner carried in
     * stateRide, and selectedPartner is the one key 0 starts the memory puzzle for. moveHero
     * resets either one to -1 once that partner is removed or no longer in the group.
     */
    public short riddenPartner, selectedPartner;
    public boolean inWater;
    public byte bubbleTimer;
    /**
     * Respawn table with one row per pending actor. [0] is the kind, or -1 for an empty row. [1]
     * is the byte passed as the spawn's fourth argument. [2] and [3] are x and y, [4] is the ticks
     * waited, and [5] is 0 to spawn into Session.enemies and anything else to spawn into
     * Session.partners.
     */
    public short[][] spawns;
    public Image mapBackground, levelBackground, headIcon, backIcon, clawImage, clawBack;
    public Image numberFont, uiIcon, partnerHeads, numberSprite;
    public byte stepCounter;
    /**
     * Level-select table, row lane * 4 + row for lanes 0 to 2 and rows 0 to 3. Column 0 holds the
     * slot count. Slot s keeps an item frame in column 1 + 2s and a flag in column 2 + 2s, which
     * is drawn faint while 0. A lane's boss row unlocks once the nine flags of its three level
     * rows sum to 9.
     */
    public byte[][] levelSlots;
    /**
     * Exactly 30 makes lane 3 selectable on gmenu and, while flashNow is set, fades the menu bar
     * in once.
     */
    public byte bossProgress;
    /**
     * Item stock. [0] is healing items, clamped to 99 by paintUi. [1] to [3] are the items that
     * place partners of kind 301, 305 and 307, clamped to 9.
     */
    public byte[] itemCounts;
    /**
     * Fall tracking. jumpingFlag is set when an airborne state loses ground under both feet, and
     * jumpStartY keeps the Y of that moment. Landing more than 200 px lower kills the hero.
     */
    private boolean jumpingFlag;
    private short jumpStartY;
    /**
     * Radius of the black circle that covers the screen after death. paintUi grows it by 10 px per
     * frame, and the death menu accepts input only once it reaches the screen width or height.
     */
    private short deathRadius;
    public boolean flashNow;
    /**
     * Alpha of the menu bar fade, starting at 2 and rising 20 per frame. It goes back to 2 when it
     * reaches 250.
     */
    private short flashAlpha;
    /**
     * Index in this group of the last live non-hero actor that moveHero saw, or -1. The kind 307
     * ride fires again only once this actor is removed.
     */
    public short shotIndex;
    /**
     * -1 while no message shows. showMessage sets it. paintMessage clears it after 60 frames, and
     * on gmenu FIRE or 5 also clears it.
     */
    public byte messageType;
    private byte messageTimer;
    private String messageText;
    /**
     * Wrapped line count of messageText. It stays 0 until paintMessage measures it on the
     * message's first frame.
     */
    private byte messageLines;
    /**
     * Memory puzzle state. memoryCards[level][cell] is 0 for a free cell, 1 for a marked cell
     * still to press and 2 for a pressed one. memoryLevel is 0 or 1, and memoryFlips counts
     * presses on the current level. memoryTimer counts paintPuzzle frames toward the 100-frame
     * limit.
     */
    public boolean memoryActive;
    public byte memoryFlips;
    private byte memoryLevel;
    public short memoryTimer;
    private byte[][] memoryCards;
    /**
     * 0 during play. Once something sets it non-zero, moveHero counts it up each tick and, past
     * 50, switches to the gmenu level. The pause key is ignored while it runs.
     */
    public byte levelEndTimer;
    private Image menuBackground, menuBar, packImage, selectFrame, arrowPointer, itemIcon, gemIcon;
    /**
     * Level-select cursor. selectedLane runs 0 to 3, where 3 is only reachable at bossProgress 30.
     * selectedRow runs 0 to 3 inside the open pack.
     */
    public byte selectedLane, selectedRow;
    /**
     * 0 while choosing a lane on the map, 1 while the pack panel with the lane's rows is open.
     */
    private byte menuPhase;
    private byte ammo;
    private byte bobTimer;
    /**
     * Marquee offset of the menu title text, advanced 3 px per frame by paintMenu.
     */
    private short scrollX;
    private byte deathCursor;
    Random random;
    /**
     * hitCooldown is 0 when the hero can be hit; takeDamage sets it to 1, and moveHero counts it
     * up and clears it past 50. slideY moves the HUD panels between 0 and -56 in steps of 8 while
     * a partner is ridden. blinkTimer cycles 0 to 3 to bob the soft-key arrow.
     */
    private byte hitCooldown, slideY, blinkTimer;
    private boolean shakeOn;
    /**
     * Screen shake. shakeTicks counts down from 16, and shakeAmount, the vertical offset, is set
     * to shakeTicks / 4 at every multiple of 4.
     */
    private byte shakeAmount, shakeTicks;
    /**
     * pauseMode 0 is the option list and 1 is the help text. pauseCursor is the highlighted row,
     * from 0 to pauseMax.
     */
    public byte pauseMode, pauseCursor;
    private Image pauseFrame, pauseArrow, pauseLoad, pauseHelp, pauseSound, pauseQuit, pauseMj;
    /**
     * pauseOffset is 0 on level jx and Game.chargeMode elsewhere. It shifts the four standard
     * pause rows down so row 0 can open the shop. pauseMax is 3 + pauseOffset.
     */
    private byte pauseMax, pauseOffset;
    /**
     * Shop state. shopState is -1 when closed, 0 for the item list, 1 and 2 for an item's details,
     * and 3 and 4 for billing. shopCursor is the row on screen and shopScroll the list offset.
     * shopVisibleRows is how many of the shopMaxRows rows fit the screen.
     */
    public byte tickCounter, shopCursor, shopState, shopVisibleRows, shopMaxRows;
    /**
     * Bought upgrades. speedLevel and powerLevel double on each purchase (1, 2, 4) and count as
     * owned at 4. hasMagic becomes 1 once shop item 6 is bought.
     */
    public byte powerLevel, speedLevel, hasMagic;
    /**
     * Marquee offset of the shop's price-limit banner, advanced 2 px per frame.
     */
    public short bannerScroll;
    public byte shopScroll;

    /**
     * Sets every field to its start value, then builds the group and spawns the hero, calling
     * session.advanceLoading after each step. The state ids fixed here are the values every state
     * test in the class compares against.
     */
    public Hero(Session session)
    {
        leftPressed = -1;
        rightPressed = -1;
        upPressed = -1;
        downPressed = -1;
        actionPressed = -1;
        keyCode = 0;
        targetX = -1;
        targetY = -1;
        stateStill = 0;
        stateIdleA = 1;
        stateIdleB = 2;
        stateTurn = 3;
        stateWalk = 4;
        stateJump = 5;
        stateFall = 6;
        stateSecondJump = 7;
        stateSecondFall = 8;
        stateHang = 9;
        stateHangMove = 10;
        stateHangJump = 11;
        stateAttack = 12;
        stateStrike = 13;
        stateStrikeCombo = 14;
        stateJumpStrike = 15;
        stateCast = 16;
        stateRide = 17;
        stateDrop = 18;
        stateHurt = 19;
        stateRest = 20;
        stateFloat = 21;
        stateSwimUp = 22;
        stateSwimDown = 23;
        stateSwim = 24;
        stateLand = 25;
        stateDead = 27;
        hpCurrent = 300;
        hpMax = 300;
        moveSpeed = 30;
        healAmount = 100;
        jumpOffset = 0;
        riddenPartner = -1;
        selectedPartner = -1;
        inWater = false;
        bubbleTimer = 0;
        spawns = new short[10][6];
        stepCounter = 0;
        levelSlots = new byte[12][7];
        bossProgress = 0;
        itemCounts = new byte[4];
        jumpingFlag = false;
        jumpStartY = 0;
        deathRadius = 0;
        flashNow = false;
        flashAlpha = 2;
        shotIndex = -1;
        messageType = -1;
        messageTimer = 0;
        messageLines = 0;
        memoryActive = false;
        memoryFlips = 0;
        memoryLevel = 0;
        memoryTimer = 0;
        memoryCards = new byte[2][9];
        levelEndTimer = 0;
        selectedLane = 0;
        menuPhase = 0;
        selectedRow = 0;
        ammo = 0;
        bobTimer = 0;
        scrollX = 0;
        deathCursor = 0;
        random = new Random();
        hitCooldown = 0;
        slideY = 0;
        blinkTimer = 0;
        shakeOn = false;
        shakeAmount = 0;
        shakeTicks = 0;
        pauseMode = 0;
        pauseCursor = 0;
        // Initial pause row count. handlePauseKey and paintPause recompute it from the level on
        // every call.
        pauseMax = (byte)(3 + Game.chargeMode);
        pauseOffset = 0;
        tickCounter = 0;
        shopCursor = 0;
        shopState = -1;
        shopVisibleRows = 0;
        shopMaxRows = 6;
        powerLevel = 1;
        speedLevel = 1;
        hasMagic = 0;
        bannerScroll = 0;
        shopScroll = 0;
        try
        {
            // The group is set up before the hero is spawned. From here on the hero is addressed
            // as actor index 0.
            init(5, (byte)4);
            session.advanceLoading();
            // Temporary spawn point. beginHero moves the hero to the level's start through
            // setBeginSpace.
            spawn(50, 50, (short)0, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)1);
            session.advanceLoading();
            byte record[];
            // Runs only under Game.chargeMode 1, and only when the first bytes of settings records
            // 1 and 3 are not -1. Record 3 holds speed, power and magic in bytes 0, 1 and 2.
            // moveSpeed and hpMax are rebuilt from their bases, so speed 2 and power 4 give
            // moveSpeed 60 and hpMax 1200, with health full.
            if(Game.chargeMode == 1 && Session.settings.read((byte)0, (short)1)[0] != -1 && (record = Session.settings.read((byte)0, (short)3))[0] != -1)
            {
                hasMagic = record[2];
                speedLevel = record[0];
                moveSpeed = 30;
                moveSpeed *= speedLevel;
                powerLevel = record[1];
                hpMax = 300;
                hpMax *= powerLevel;
                hpCurrent = hpMax;
            }
        }
        catch (Exception exception)
        {
            // A failure here is only printed, so the hero keeps the default stats set above.
            System.out.println((new StringBuffer()).append("NewHero=").append(exception.toString()).toString());
        }
    }

    /**
     * Sets the level, HUD, menu and pause images and the respawn table to null. beginHero reloads
     * the in-level images for any level other than gmenu and rebuilds spawns.
     */
    public final void releaseImages()
    {
        mapBackground = null;
        levelBackground = null;
        headIcon = null;
        backIcon = null;
        menuBackground = null;
        menuBar = null;
        packImage = null;
        gemIcon = null;
        selectFrame = null;
        arrowPointer = null;
        spawns = null;
        partnerHeads = null;
        numberSprite = null;
        itemIcon = null;
        clawImage = null;
        clawBack = null;
        numberFont = null;
        uiIcon = null;
        pauseFrame = null;
        pauseArrow = null;
        pauseHelp = null;
        pauseLoad = null;
        pauseSound = null;
        pauseQuit = null;
        pauseMj = null;
    }

    /**
     * Loads the level-select images. If one file fails, the stack trace is printed and the images
     * after it in the list stay unloaded.
     */
    public final void loadImages()
    {
        try
        {
            menuBackground = Image.createImage("/im/g_menu.png");
            menuBar = Image.createImage("/im/g_menu0.png");
            selectFrame = Image.createImage("/im/g_select.png");
            arrowPointer = Image.createImage("/im/p_jian.png");
            itemIcon = Image.createImage("/im/ljicon.png");
            packImage = Image.createImage("/im/pack.png");
            gemIcon = Image.createImage("/im/gicon.png");
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    /**
     * Sets only the level-select images to null. arrowPointer is among them, although paintUi also
     * draws it, which is why beginHero loads it again.
     */
    public final void unloadMenuImages()
    {
        menuBackground = null;
        menuBar = null;
        gemIcon = null;
        selectFrame = null;
        packImage = null;
        arrowPointer = null;
        itemIcon = null;
    }

    /**
     * Draws the level select each frame: background, scrolling title, the menu bar once
     * bossProgress reaches 30, the frame on the selected lane and, in phase 1, the pack listing
     * the lane's four rows with their item slots. It also advances the title marquee, the bar fade
     * and bobTimer, so it must run exactly once per frame.
     */
    public final void paintMenu(Graphics graphics)
    {
        graphics.drawImage(menuBackground, 0, 0, 0);
        // The marquee wraps once it has moved the text's full pixel width plus the screen width.
        // For example, 10 characters at charWidth 7 on a 240 px screen give 10 * 8 + 240 = 320 px,
        // about 107 frames at 3 px each.
        if(scrollX < Game.texts[3].length() * (Game.charWidth + 1) + Game.screenWidth)
            scrollX += 3;
        else
            scrollX = 0;
        // The text enters at the right screen edge and moves left as scrollX grows.
        Game.drawText(graphics, Game.texts[3], Game.screenWidth - scrollX, 10, 3, true);
        if(bossProgress >= 30)
        {
            // The fade draws alpha 2, 22 and so on up to 242 over 13 frames. Then flashNow is
            // cleared and the bar is drawn opaque from the next frame on.
            if(flashNow && bossProgress == 30)
            {
                Game.drawImageAlpha(graphics, menuBar, 0, 184, 0, 0, menuBar.getWidth(), menuBar.getHeight(), 0, 0, flashAlpha);
                if(flashAlpha < 250)
                    flashAlpha += 20;
                if(flashAlpha >= 250)
                {
                    flashAlpha = 2;
                    flashNow = false;
                }
            } else
            {
                graphics.drawImage(menuBar, 0, 184, 0);
            }
        }
        // Fixed screen positions of the selection frame for lanes 3, 0, 1 and 2.
        if(selectedLane == 3)
            graphics.drawImage(selectFrame, 73, 210, 0);
        else
            if(selectedLane == 0)
                graphics.drawImage(selectFrame, 43, 120, 0);
            else
                if(selectedLane == 1)
                    graphics.drawImage(selectFrame, 187, 131, 0);
                else
                    if(selectedLane == 2)
                        graphics.drawImage(selectFrame, 156, 199, 0);
        // The pack is centered on screen. packHeight centers the 88 px block of four 22 px rows
        // inside it.
        int packX = (Game.screenWidth - packImage.getWidth()) / 2;
        int packY = (Game.screenHeight - packImage.getHeight()) / 2;
        int packHeight = packImage.getHeight();
        if(menuPhase > 0)
        {
            if(menuPhase == 1)
                graphics.drawImage(packImage, packX, packY, 0);
            // bobTimer cycles 0 to 5 while the pack is open or closing.
            bobTimer++;
            if(bobTimer > 5)
                bobTimer = 0;
        }
        if(menuPhase == 1)
        {
            int bossUnlocked = 0;
            // Lane 0 checks rows 0 to 2, lane 1 rows 4 to 6 and lane 2 rows 8 to 10. Each row has
            // flag columns 2, 4 and 6, so a sum of 9 means every slot of the lane is flagged.
            if(selectedLane == 0 && levelSlots[0][2] + levelSlots[0][4] + levelSlots[0][6] + levelSlots[1][2] + levelSlots[1][4] + levelSlots[1][6] + levelSlots[2][2] + levelSlots[2][4] + levelSlots[2][6] == 9 || selectedLane == 1 && levelSlots[4][2] + levelSlots[4][4] + levelSlots[4][6] + levelSlots[6][2] + levelSlots[6][4] + levelSlots[6][6] + levelSlots[5][2] + levelSlots[5][4] + levelSlots[5][6] == 9 || selectedLane == 2 && levelSlots[8][2] + levelSlots[8][4] + levelSlots[8][6] + levelSlots[9][2] + levelSlots[9][4] + levelSlots[9][6] + levelSlots[10][2] + levelSlots[10][4] + levelSlots[10][6] == 9)
                bossUnlocked = 1;
            for(int row = 0; row < 4; row++)
            {
                // Each row cell is 20 px square at a 22 px pitch, with a 1 px border in the first
                // color around the 18 px fill.
                int cellX = packX + 22 + 2;
                int cellY = packY + (packHeight - 88) / 2 + row * 22 + 1;
                if(row == selectedRow)
                    Game.drawRegion(arrowPointer, graphics, 0, 0, arrowPointer.getWidth(), arrowPointer.getHeight(), Sprite.TRANS_ROT90, cellX - 8, cellY + 4, 0);
                graphics.setColor(3347725);
                graphics.fillRect(cellX, cellY, 20, 20);
                graphics.setColor(15584642);
                graphics.fillRect(cellX + 1, cellY + 1, 18, 18);
                // The 16 px clip shows one frame of gemIcon, chosen by shifting the image left by
                // a multiple of 16. Rows 0 to 2 show frames 0 to 2. Row 3 shows frame 4 once the
                // lane's boss is unlocked and frame 3 before that.
                graphics.setClip(cellX + 2, cellY + 2, 16, 16);
                if(row < 3)
                    graphics.drawImage(gemIcon, cellX + 2 - row * 16, cellY + 2, 0);
                else
                if(bossUnlocked == 1)
                    graphics.drawImage(gemIcon, cellX + 2 - (row + 1) * 16, cellY + 2, 0);
                else
                    graphics.drawImage(gemIcon, cellX + 2 - row * 16, cellY + 2, 0);
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                // The slot count comes from column 0 of the row's entry. For slot 1 the item frame
                // is in column 3 and its flag in column 4. The item is drawn at alpha 100 while
                // its flag is 0 and at 255 once set.
                for(int slot = 0; slot < levelSlots[selectedLane * 4 + row][0]; slot++)
                {
                    graphics.setColor(3347725);
                    graphics.fillRect(cellX + 26 + slot * 20, cellY, 20, 20);
                    graphics.setColor(15584642);
                    graphics.fillRect(cellX + 26 + slot * 20 + 1, cellY + 1, 18, 18);
                    if(levelSlots[selectedLane * 4 + row][1 + slot * 2 + 1] == 0)
                        Game.drawImageAlpha(graphics, itemIcon, cellX + 26 + slot * 20 + 2, cellY + 2, levelSlots[selectedLane * 4 + row][1 + slot * 2] * 16, 0, 16, 16, 0, 0, 100);
                    else
                        Game.drawImageAlpha(graphics, itemIcon, cellX + 26 + slot * 20 + 2, cellY + 2, levelSlots[selectedLane * 4 + row][1 + slot * 2] * 16, 0, 16, 16, 0, 0, 255);
                }

            }

            // Soft keys are drawn only while the pack is open.
            Game.drawSoftKeys(graphics, 0);
        }
    }

    /**
     * Places the hero at map point (x, y) in stateRest with the given facing. It moves the view so
     * the hero sits at a fixed screen offset that depends on the screen size, clamped to the map
     * edges. Failures are printed and leave the rest undone.
     */
    public final void setBeginSpace(int x, int y, boolean flipped)
    {
        try
        {
            // The defaults 114 and 150 apply to screen sizes not listed below. Example on a 176 x
            // 208 screen with x = 76 and y = 325: viewX = -22 clamps to 0, and viewY = 325 - 114 =
            // 211 unless 211 plus the view height passes the map bottom.
            int viewX = x - 114;
            int viewY = y - 150;
            if(Game.screenHeight == 208)
                viewY = y - 114;
            else
                if(Game.screenHeight == 240)
                    viewY = y - 122;
            if(Game.screenWidth == 176)
                viewX = x - 98;
            else
                if(Game.screenWidth == 320)
                    viewX = x - 150;
                else
                    if(Game.screenWidth == 208)
                        viewX = x - 110;
            if(viewX < 0)
                viewX = 0;
            else
                if(viewX + Backdrop.getViewWidth() > Backdrop.getMapWidth())
                    viewX = Backdrop.getMapWidth() - Backdrop.getViewWidth();
            if(viewY < 0)
                viewY = 0;
            else
                if(viewY + Backdrop.getViewHeight() > Backdrop.getMapHeight())
                    viewY = Backdrop.getMapHeight() - Backdrop.getViewHeight();
            setPosition(0, x, y);
            setFlipped(0, flipped);
            Backdrop.setView(viewX, viewY);
            setState(0, stateRest, 0);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            System.out.println((new StringBuffer()).append("SetBeginSpace=").append(exception.toString()).toString());
        }
    }

    /**
     * Prepares the hero for the level in Game.level: it seeds the level table once, resets
     * per-level state and loads the level images unless on gmenu. It then rebuilds the respawn
     * table and places the hero at the level's start. An exception is printed and stops the setup
     * at that point.
     */
    public final void beginHero()
    {
        try
        {
            // On gmenu the cursor returns to lane 0, row 0.
            if(Game.level.equals("gmenu"))
            {
                System.out.println("biegngmenu");
                selectedLane = 0;
                selectedRow = 0;
            }
            // levelSlots[0][0] is 0 only before seeding, so the table is seeded once and then kept.
            if(levelSlots[0][0] == 0)
            {
                // Each lane's three level rows get 3 slots, with item frames in columns 1, 3 and
                // 5; for example, lane 0 uses frames 0, 1, 2, then 3, 4, 5, then 6, 7, 8. The boss
                // rows 3, 7 and 11 get one slot with frame 9. The flag columns are not written
                // here.
                levelSlots[0][0] = 3;
                levelSlots[4][0] = 3;
                levelSlots[8][0] = 3;
                levelSlots[0][1] = 0;
                levelSlots[4][1] = 1;
                levelSlots[8][1] = 8;
                levelSlots[0][3] = 1;
                levelSlots[4][3] = 3;
                levelSlots[8][3] = 4;
                levelSlots[0][5] = 2;
                levelSlots[4][5] = 4;
                levelSlots[8][5] = 3;
                levelSlots[1][0] = 3;
                levelSlots[5][0] = 3;
                levelSlots[9][0] = 3;
                levelSlots[1][1] = 3;
                levelSlots[5][1] = 0;
                levelSlots[9][1] = 1;
                levelSlots[1][3] = 4;
                levelSlots[5][3] = 8;
                levelSlots[9][3] = 7;
                levelSlots[1][5] = 5;
                levelSlots[5][5] = 2;
                levelSlots[9][5] = 2;
                levelSlots[2][0] = 3;
                levelSlots[6][0] = 3;
                levelSlots[10][0] = 3;
                levelSlots[2][1] = 6;
                levelSlots[6][1] = 5;
                levelSlots[10][1] = 0;
                levelSlots[2][3] = 7;
                levelSlots[6][3] = 7;
                levelSlots[10][3] = 2;
                levelSlots[2][5] = 8;
                levelSlots[6][5] = 6;
                levelSlots[10][5] = 6;
                levelSlots[3][0] = 1;
                levelSlots[7][0] = 1;
                levelSlots[11][0] = 1;
                levelSlots[3][1] = 9;
                levelSlots[7][1] = 9;
                levelSlots[11][1] = 9;
            }
            // Resets per-level state: menu phase, puzzle, level-end countdown and both partner
            // links, so indices from the previous level's partner group are not reused.
            menuPhase = 0;
            ammo = 0;
            bobTimer = 0;
            jumpingFlag = false;
            memoryActive = false;
            levelEndTimer = 0;
            selectedPartner = -1;
            riddenPartner = -1;
            setState(0, stateRest, 0);
            if(!Game.level.equals("gmenu"))
            {
                // Backgrounds by level group. jx, lv1 to lv3, b1 and boss share one image, lv4 to
                // lv6 with b2 use another, and lv7 to lv9 with b3 a third. Any other name keeps
                // the previous mapBackground.
                if(Game.level.equals("jx") || Game.level.equals("lv1") || Game.level.equals("lv2") || Game.level.equals("lv3") || Game.level.equals("b1") || Game.level.equals("boss"))
                    mapBackground = Image.createImage("/im/beijingl1.png");
                else
                if(Game.level.equals("lv4") || Game.level.equals("lv5") || Game.level.equals("lv6") || Game.level.equals("b2"))
                {
                    mapBackground = Image.createImage("/im/l3.png");
                } else
                {
                    if(Game.level.equals("lv7") || Game.level.equals("lv8") || Game.level.equals("lv9") || Game.level.equals("b3"))
                        mapBackground = Image.createImage("/im/l4.png");
                }
                // HUD, puzzle and pause images. arrowPointer is loaded again here because
                // unloadMenuImages sets it to null.
                levelBackground = Image.createImage("/im/level12.png");
                headIcon = Image.createImage("/im/u_tou.png");
                backIcon = Image.createImage("/im/u_back.png");
                clawImage = Image.createImage("/im/zhua.png");
                clawBack = Image.createImage("/im/zhuaback.png");
                numberFont = Image.createImage("/im/number1.png");
                uiIcon = Image.createImage("/im/uiicon.png");
                partnerHeads = Image.createImage("/im/g_tou.png");
                numberSprite = Image.createImage("/im/p_number.png");
                pauseFrame = Image.createImage("/im/m_select.png");
                pauseArrow = Image.createImage("/im/m_jian.png");
                pauseLoad = Image.createImage("/im/m_load.png");
                pauseHelp = Image.createImage("/im/m_help.png");
                pauseSound = Image.createImage("/im/m_sound.png");
                pauseQuit = Image.createImage("/im/quit.png");
                pauseMj = Image.createImage("/im/mj.png");
                arrowPointer = Image.createImage("/im/p_jian.png");
            }
            // The respawn table is rebuilt (releaseImages drops it) and every row starts empty.
            spawns = new short[10][6];
            for(int i = 0; i < spawns.length; i++)
                spawns[i][0] = -1;

            // Start point for each level name. An unknown name leaves the hero where it was, still
            // in stateRest from above. Level jx also opens its first dialog.
            if(Game.level.equals("jx"))
            {
                setBeginSpace(32, 405, false);
                Session.tutorial.dialog.show("teacher0");
            } else
                if(Game.level.equals("lv1"))
                    setBeginSpace(76, 325, false);
                else
                    if(Game.level.equals("lv2"))
                        setBeginSpace(84, 277, false);
                    else
                        if(Game.level.equals("lv3"))
                            setBeginSpace(73, 709, false);
                        else
                            if(Game.level.equals("b1"))
                                setBeginSpace(83, 261, false);
                            else
                                if(Game.level.equals("lv4"))
                                    setBeginSpace(86, 501, false);
                                else
                                    if(Game.level.equals("lv5"))
                                        setBeginSpace(102, 517, false);
                                    else
                                        if(Game.level.equals("lv6"))
                                            setBeginSpace(75, 469, false);
                                        else
                                            if(Game.level.equals("b2"))
                                                setBeginSpace(67, 232, false);
                                            else
                                                if(Game.level.equals("lv7"))
                                                    setBeginSpace(75, 837, false);
                                                else
                                                    if(Game.level.equals("lv8"))
                                                        setBeginSpace(95, 821, false);
                                                    else
                                                        if(Game.level.equals("lv9"))
                                                            setBeginSpace(80, 645, false);
                                                        else
                                                            if(Game.level.equals("b3"))
                                                                setBeginSpace(67, 245, false);
                                                            else
                                                                if(Game.level.equals("boss"))
                                                                    setBeginSpace(49, 277, false);
            // Closes any shop left open when the level begins.
            shopState = -1;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            System.out.println((new StringBuffer()).append("beginHero:").append(exception.toString()).toString());
        }
    }

    public final void paintOverlay(Graphics graphics, int mode)
    {
        if(mode > 0)
            return;
    }

    /**
     * Latches one key event. An arrow, FIRE, or the matching number key sets its flag to 0.
     * Nothing here sets actionPressed back to -1, so action stays latched until a handler consumes
     * it.
     */
    public final void setKeyState(int key)
    {
        // Only the low byte of the key is kept, so codes outside -128..127 wrap. 10 to 13 release
        // left, right, up and down.
        keyCode = (byte)key;
        if(keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
            leftPressed = 0;
        if(keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
            rightPressed = 0;
        if(keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
            actionPressed = 0;
        if(keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2)
            upPressed = 0;
        if(keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
            downPressed = 0;
        if(keyCode == 10)
            leftPressed = -1;
        if(keyCode == 11)
            rightPressed = -1;
        if(keyCode == 12)
            upPressed = -1;
        if(keyCode == 13)
            downPressed = -1;
    }

    /**
     * Releases every latch and the key code. The menu, puzzle, tutorial, shop and pause paths call
     * it so one key press acts only once.
     */
    public final void clearKeys()
    {
        leftPressed = -1;
        rightPressed = -1;
        actionPressed = -1;
        downPressed = -1;
        upPressed = -1;
        keyCode = 0;
    }

    /**
     * Handles input in a fixed order: death menu, gmenu level select, memory puzzle, tutorial
     * dialog, shop, pause key, healing, and finally riding or on-foot moves and item use. The
     * death and gmenu branches return early. The puzzle, tutorial and shop branches clear the
     * keys, so the later steps see no key in that call.
     */
    public final void handleKeyPress()
    {
        try
        {
            // While dead, only the death menu reacts, and every other key is ignored.
            if(getState(0) == stateDead)
            {
                // Input waits until the circle drawn by paintUi covers the screen.
                if(deathRadius < Game.screenWidth && deathRadius < Game.screenHeight)
                    return;
                // deathCursor: 0 for the first line of the death menu, 1 for the second.
                if(upPressed == 0 && deathCursor > 0)
                {
                    deathCursor = 0;
                    upPressed = -1;
                }
                if(downPressed == 0 && deathCursor == 0)
                {
                    deathCursor = 1;
                    downPressed = -1;
                }
                // With deathCursor 0, Session.reload is set and health is restored to hpMax. With
                // 1, the session goes back to the main menu state.
                if(actionPressed == 0 || keyCode == Canvas.KEY_NUM5 || keyCode == Game.keyConfirm)
                {
                    actionPressed = -1;
                    keyCode = 0;
                    Session.reload = true;
                    if(deathCursor == 0)
                        hpCurrent = hpMax;
                    else
                    {
                        Session.reload = true;
                        Session.mode = 0;
                        MenuScreen.currentState = MenuScreen.STATE_MENU;
                    }
                }
                return;
            }
            if(Game.level.equals("gmenu"))
            {
                // Left and right move across lanes 0 to lastLane. Lane 3 is the final boss entry.
                int lastLane = 2;
                boolean bossUnlocked = false;
                // Lane 3 is reachable only once bossProgress is exactly 30.
                if(bossProgress == 30)
                    lastLane = 3;
                // Same unlock test as paintMenu: the lane's nine slot flags must sum to 9.
                if(selectedLane == 0 && levelSlots[0][2] + levelSlots[0][4] + levelSlots[0][6] + levelSlots[1][2] + levelSlots[1][4] + levelSlots[1][6] + levelSlots[2][2] + levelSlots[2][4] + levelSlots[2][6] == 9 || selectedLane == 1 && levelSlots[4][2] + levelSlots[4][4] + levelSlots[4][6] + levelSlots[6][2] + levelSlots[6][4] + levelSlots[6][6] + levelSlots[5][2] + levelSlots[5][4] + levelSlots[5][6] == 9 || selectedLane == 2 && levelSlots[8][2] + levelSlots[8][4] + levelSlots[8][6] + levelSlots[9][2] + levelSlots[9][4] + levelSlots[9][6] + levelSlots[10][2] + levelSlots[10][4] + levelSlots[10][6] == 9)
                    bossUnlocked = true;
                // While a message is open, only FIRE or 5 do anything, and they close
                // it.
                if(messageType != -1)
                {
                    if(keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
                    {
                        messageType = -1;
                        clearKeys();
                    }
                    return;
                }
                // Left and right wrap: left from lane 0 goes to lastLane, and right from lastLane
                // goes to 0.
                if(keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                {
                    if(menuPhase == 0)
                        if(selectedLane > 0)
                            selectedLane--;
                        else
                            selectedLane = (byte)lastLane;
                }
                else
                if(keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                {
                    if(menuPhase == 0)
                        if(selectedLane < lastLane)
                            selectedLane++;
                        else
                            selectedLane = 0;
                }
                else
                if(keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2)
                {
                    // On the first row, up lowers ammo instead of moving the cursor.
                    if(menuPhase == 1)
                        if(selectedRow == 0 && ammo > 0)
                            ammo--;
                        else
                            if(selectedRow > 0)
                                selectedRow--;
                }
                else
                if(keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                {
                    // Down stops at row 3, the boss row.
                    if(menuPhase == 1 && selectedRow < 3)
                        selectedRow++;
                }
                else
                if(keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == Game.keyConfirm)
                {
                    // Confirm on lanes 0 to 2 opens the lane's pack. Lane 3 sets level boss and
                    // Session.reload at once.
                    if(menuPhase == 0)
                    {
                        if(selectedLane != 3)
                            menuPhase = 1;
                        else
                        {
                            Session.reload = true;
                            Game.level = "boss";
                        }
                    } else
                    if(menuPhase == 1)
                        if(selectedRow < 3)
                        {
                            // Row r of lane 0 loads lv1 to lv3, lane 1 loads lv7 to lv9 and lane 2
                            // loads lv4 to lv6. For lane 0 the expression is 0 * 3 + r + 1.
                            if(selectedLane == 0)
                                Game.level = (new StringBuffer()).append("lv").append(selectedLane * 3 + selectedRow + 1).toString();
                            else
                                if(selectedLane == 1)
                                    Game.level = (new StringBuffer()).append("lv").append(6 + selectedRow + 1).toString();
                                else
                                    if(selectedLane == 2)
                                        Game.level = (new StringBuffer()).append("lv").append(3 + selectedRow + 1).toString();
                            Session.reload = true;
                        } else
                        if(bossUnlocked)
                        {
                            // Row 3 opens the lane's boss level (b1, b3 or b2 for lanes 0, 1 and
                            // 2) only when unlocked. Otherwise a message with Game.texts[1] is
                            // shown, and the menu waits for FIRE or 5 to close it.
                            if(selectedLane == 0)
                                Game.level = (new StringBuffer()).append("b").append(selectedLane + 1).toString();
                            else
                                if(selectedLane == 1)
                                    Game.level = "b3";
                                else
                                    if(selectedLane == 2)
                                        Game.level = "b2";
                            Session.reload = true;
                        } else
                        {
                            showMessage(0, Game.texts[1]);
                        }
                } else
                if(keyCode == Game.keyBack && menuPhase == 1)
                {
                    // Back closes the pack and returns the cursor to row 0.
                    menuPhase = 0;
                    selectedRow = 0;
                }
                // Every gmenu key acts once: the latches are cleared whether or not the key did
                // anything.
                clearKeys();
                return;
            }
            int heldState;
            // During the puzzle, every key is consumed here and never reaches movement.
            if(memoryActive)
            {
                if(keyCode != 0)
                {
                    // number keys pick a cell of the 3x3 grid
                    switch(keyCode)
                    {
                    case Canvas.KEY_NUM1:
                        keyCode = 0;
                        break;

                    case Canvas.KEY_NUM2:
                        keyCode = 1;
                        break;

                    case Canvas.KEY_NUM3:
                        keyCode = 2;
                        break;

                    case Canvas.KEY_NUM4:
                        keyCode = 3;
                        break;

                    case Canvas.KEY_NUM5:
                        keyCode = 4;
                        break;

                    case Canvas.KEY_NUM6:
                        keyCode = 5;
                        break;

                    case Canvas.KEY_NUM7:
                        keyCode = 6;
                        break;

                    case Canvas.KEY_NUM8:
                        keyCode = 7;
                        break;

                    case Canvas.KEY_NUM9:
                        keyCode = 8;
                        break;

                    default:
                        keyCode = -1;
                        break;
                    }
                    // Pressing a cell that is not 1, whether free or already pressed, fails the
                    // puzzle. The partner is removed with effects 102 and 115. On jx a fresh
                    // partner is spawned at its start point while item 1 is empty, and dialog
                    // teacher21 is shown if no dialog is open.
                    if(keyCode != -1)
                        if(memoryCards[memoryLevel][keyCode] != 1)
                        {
                            memoryActive = false;
                            Session.partners.setRemoved(selectedPartner, true);
                            if(Game.level.equals("jx") && Session.hero.itemCounts[1] == 0)
                                Session.partners.spawn(Session.partners.getStartX(selectedPartner), Session.partners.getStartY(selectedPartner), Session.partners.getKind(selectedPartner), (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                            Session.effects.spawn(Session.partners.getX(selectedPartner), Session.partners.getY(selectedPartner), (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                            Session.effects.spawn(Session.partners.getX(selectedPartner), Session.partners.getY(selectedPartner) + Session.partners.getBoxY(selectedPartner), (short)115, (byte)0, (byte)0, false, "", (byte)1, (byte)0, (byte)0);
                            if(Game.level.equals("jx") && !Session.tutorial.visible)
                                Session.tutorial.dialog.show("teacher21");
                        } else
                        {
                            // A marked cell becomes 2. Level 0 has three marked cells and ends
                            // after 3 presses. Level 1 has six and ends after 6, which grants the
                            // reward and removes the partner.
                            memoryFlips++;
                            memoryCards[memoryLevel][keyCode] = 2;
                            if(memoryLevel == 0 && memoryFlips == 3)
                            {
                                memoryLevel++;
                                memoryFlips = 0;
                            } else
                            if(memoryLevel == 1 && memoryFlips == 6)
                            {
                                // The reward follows the partner kind: 301 gives item 1, 305 item
                                // 2 and 307 item 3, each only while that count is below 9.
                                if(Session.partners.getKind(selectedPartner) == 301 && itemCounts[1] < 9)
                                    itemCounts[1]++;
                                else
                                    if(Session.partners.getKind(selectedPartner) == 305 && itemCounts[2] < 9)
                                        itemCounts[2]++;
                                    else
                                        if(Session.partners.getKind(selectedPartner) == 307 && itemCounts[3] < 9)
                                            itemCounts[3]++;
                                Session.partners.setRemoved(selectedPartner, true);
                                Game.queueRespawn(Session.partners, selectedPartner, 1);
                                Session.effects.spawn(Session.partners.getX(selectedPartner), Session.partners.getY(selectedPartner), (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                                // The 115 effect's second-to-last byte, 1, 5 or 7, follows the
                                // partner kind 301, 305 or 307.
                                if(Session.partners.getKind(selectedPartner) == 301)
                                    Session.effects.spawn(Session.partners.getX(selectedPartner), Session.partners.getY(selectedPartner) + Session.partners.getBoxY(selectedPartner), (short)115, (byte)0, (byte)0, false, "", (byte)0, (byte)1, (byte)0);
                                else
                                    if(Session.partners.getKind(selectedPartner) == 305)
                                        Session.effects.spawn(Session.partners.getX(selectedPartner), Session.partners.getY(selectedPartner) + Session.partners.getBoxY(selectedPartner), (short)115, (byte)0, (byte)0, false, "", (byte)0, (byte)5, (byte)0);
                                    else
                                        if(Session.partners.getKind(selectedPartner) == 307)
                                            Session.effects.spawn(Session.partners.getX(selectedPartner), Session.partners.getY(selectedPartner) + Session.partners.getBoxY(selectedPartner), (short)115, (byte)0, (byte)0, false, "", (byte)0, (byte)7, (byte)0);
                                // selectedPartner is kept here. moveHero drops it on the next tick
                                // once the partner is removed.
                                memoryActive = false;
                                if(Game.level.equals("jx") && stepCounter == 7)
                                    Session.tutorial.dialog.show("teacher7");
                            }
                        }
                }
                clearKeys();
            }
            // While a tutorial dialog is shown, keys scroll its text. When Game.scrollTextKey
            // returns false, the dialog closes and, for steps below 20, stepCounter advances.
            // Reaching 11 switches to the gmenu level.
            if(Session.tutorial.visible)
            {
                if(!Game.scrollTextKey(keyCode))
                {
                    Session.tutorial.visible = false;
                    if(Session.tutorial.step < 20)
                        stepCounter++;
                    if(stepCounter == 11)
                    {
                        Game.level = "gmenu";
                        Session.reload = true;
                    }
                }
                clearKeys();
                System.out.println("showTeacher.........");
            }
            if(keyCode != 0)
                System.out.println((new StringBuffer()).append("Key=================").append(keyCode).toString());
            // An open shop takes the key first. handleShopKey sees keyCode before clearKeys wipes
            // it.
            if(shopState != -1)
            {
                handleShopKey(keyCode);
                clearKeys();
            }
            // Which soft key opens the pause screen depends on softKeyLayout. It is ignored while
            // levelEndTimer is running.
            if(levelEndTimer == 0 && (keyCode == Game.keyConfirm && Game.softKeyLayout == 0 || keyCode == Game.keyBack && Game.softKeyLayout != 0))
            {
                Session.mode = 2;
                clearKeys();
            }
            // Key 1 spends a healing item on the ridden partner if there is one, otherwise on
            // the hero. Nothing is spent when the target is already full.
            if(keyCode == Canvas.KEY_NUM1)
            {
                if(itemCounts[0] <= 0)
                    return;
                if(riddenPartner == -1)
                {
                    // Example: hpCurrent 250, hpMax 300 and healAmount 100 give 350, clamped to
                    // 300, and one item is spent. At full health nothing is spent.
                    if(hpCurrent < hpMax)
                    {
                        itemCounts[0]--;
                        hpCurrent += healAmount;
                        if(hpCurrent > hpMax)
                            hpCurrent = hpMax;
                    }
                } else
                {
                    short dataId;
                    // attribute 2 is the partner's maximum life
                    if(Game.getAttribute(dataId = Session.partners.getDataId(riddenPartner), 2) > Session.partners.getLife(riddenPartner))
                    {
                        // When the gap to the maximum is at most healAmount, the partner is set
                        // straight to its maximum; otherwise it gains healAmount. For example,
                        // life 150 of 200 becomes 200.
                        if(Game.getAttribute(dataId, 2) - Session.partners.getLife(riddenPartner) <= healAmount)
                            Session.partners.setLife(riddenPartner, Game.getAttribute(dataId, 2));
                        else
                            Session.partners.setLife(riddenPartner, Session.partners.getLife(riddenPartner) + healAmount);
                        itemCounts[0]--;
                    }
                }
                // Key 1 is consumed here whether or not health changed. With no items, the method
                // returns earlier with keyCode still set.
                keyCode = 0;
            }
            // In stateRide the hero rides riddenPartner. The arrow and action keys steer the
            // partner, not the hero.
            if(getState(0) == stateRide)
            {
                short heldKind;
                // Kind 301: while the partner state is below 10, left and right turn both riders
                // and move state 9 to 8. Releasing the side being faced returns state 8 to 9.
                if((heldKind = Session.partners.getKind(riddenPartner)) == 301)
                {
                    if(leftPressed == 0)
                    {
                        if(Session.partners.getState(riddenPartner) == 9)
                            Session.partners.setState(riddenPartner, 8, 0);
                        if(Session.partners.getState(riddenPartner) < 10)
                        {
                            setFlipped(0, true);
                            Session.partners.setFlipped(riddenPartner, true);
                        }
                    }
                    if(rightPressed == 0)
                    {
                        if(Session.partners.getState(riddenPartner) == 9)
                            Session.partners.setState(riddenPartner, 8, 0);
                        if(Session.partners.getState(riddenPartner) < 10)
                        {
                            setFlipped(0, false);
                            Session.partners.setFlipped(riddenPartner, false);
                        }
                    }
                    if(leftPressed == -1 && Session.partners.getState(riddenPartner) == 8 && Session.partners.isFlipped(riddenPartner))
                        Session.partners.setState(riddenPartner, 9, 0);
                    if(rightPressed == -1 && Session.partners.getState(riddenPartner) == 8 && !Session.partners.isFlipped(riddenPartner))
                        Session.partners.setState(riddenPartner, 9, 0);
                    // Key code 14 with action latched picks the partner's attack by hold time:
                    // over 30 ticks gives state 11, otherwise 10. It acts only from states below
                    // 10.
                    if(actionPressed != -1 && keyCode == 14)
                    {
                        if(Session.partners.getState(riddenPartner) < 10)
                            if(actionPressed > 30)
                                Session.partners.setState(riddenPartner, 11, 0);
                            else
                                Session.partners.setState(riddenPartner, 10, 0);
                        actionPressed = -1;
                    }
                    // Key 0 dismounts. The hero is placed at the partner, a 102 effect is spawned
                    // and the partner is removed.
                    if(keyCode == Canvas.KEY_NUM0)
                    {
                        // On jx at step 9, a fresh 301 partner is spawned at the ridden one's
                        // start point before the ridden one is removed.
                        if(Game.level.equals("jx") && stepCounter == 9)
                            Session.partners.spawn(Session.partners.getStartX(riddenPartner), Session.partners.getStartY(riddenPartner), (short)301, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                        // The hero is put at the partner's x and box top and enters stateJump with
                        // 3 as the last argument. The 102 effect gets the partner index as its
                        // string.
                        setPosition(0, Session.partners.getX(riddenPartner), Session.partners.getY(riddenPartner) + Session.partners.getBoxY(riddenPartner));
                        setState(0, stateJump, 3);
                        Session.effects.spawn(Session.partners.getX(riddenPartner), Session.partners.getY(riddenPartner) + Session.partners.getBoxY(riddenPartner) + Session.partners.getBoxHeight(riddenPartner) / 2, (short)102, (byte)0, (byte)0, false, String.valueOf(riddenPartner), (byte)0, (byte)0, (byte)0);
                        Session.partners.setRemoved(riddenPartner, true);
                        riddenPartner = -1;
                    }
                } else
                if(heldKind == 305)
                {
                    // Up and down only act from partner states below 6. Releasing them returns
                    // the partner to state 5.
                    if(upPressed == 0 && Session.partners.getState(riddenPartner) < 6)
                        Session.partners.setState(riddenPartner, 9, 0);
                    if(downPressed == 0 && Session.partners.getState(riddenPartner) < 6)
                        Session.partners.setState(riddenPartner, 10, 0);
                    if(upPressed == -1 && Session.partners.getState(riddenPartner) == 9)
                        Session.partners.setState(riddenPartner, 5, 0);
                    if(downPressed == -1 && Session.partners.getState(riddenPartner) == 10)
                        Session.partners.setState(riddenPartner, 5, 0);
                    if(leftPressed == 0)
                    {
                        if(Session.partners.getState(riddenPartner) == 5)
                            Session.partners.setState(riddenPartner, 4, 0);
                        if(!Session.partners.isFlipped(riddenPartner))
                        {
                            setFlipped(0, true);
                            Session.partners.setFlipped(riddenPartner, true);
                        }
                    }
                    if(rightPressed == 0)
                    {
                        if(Session.partners.getState(riddenPartner) == 5)
                            Session.partners.setState(riddenPartner, 4, 0);
                        if(Session.partners.isFlipped(riddenPartner))
                        {
                            setFlipped(0, false);
                            Session.partners.setFlipped(riddenPartner, false);
                        }
                    }
                    if(leftPressed == -1 && Session.partners.getState(riddenPartner) == 4 && Session.partners.isFlipped(riddenPartner))
                        Session.partners.setState(riddenPartner, 5, 0);
                    if(rightPressed == -1 && Session.partners.getState(riddenPartner) == 4 && !Session.partners.isFlipped(riddenPartner))
                        Session.partners.setState(riddenPartner, 5, 0);
                    if(actionPressed == 0)
                    {
                        // Action picks state 6 when the point at the partner box's bottom-right
                        // corner is tile 2, and state 8 otherwise. Both apply only from partner
                        // states below 6. In state 6, moveHero also spawns 117 bubbles each tick.
                        if(Session.partners.getState(riddenPartner) < 6 && (Backdrop.getTile(Session.partners.getX(riddenPartner) + Session.partners.getBoxX(riddenPartner) + Session.partners.getBoxWidth(riddenPartner), Session.partners.getY(riddenPartner) + Session.partners.getBoxY(riddenPartner) + Session.partners.getBoxHeight(riddenPartner)) == 2 || Backdrop.getTile(Session.partners.getX(riddenPartner) + Session.partners.getBoxX(riddenPartner) + Session.partners.getBoxWidth(riddenPartner), Session.partners.getY(riddenPartner) + Session.partners.getBoxY(riddenPartner) + Session.partners.getBoxHeight(riddenPartner)) == 2))
                            Session.partners.setState(riddenPartner, 6, 0);
                        else
                            if(Session.partners.getState(riddenPartner) < 6)
                                Session.partners.setState(riddenPartner, 8, 0);
                        actionPressed = -1;
                    }
                    if(keyCode == Canvas.KEY_NUM0)
                    {
                        // Dismounting a 305 drops the hero 3 px below the partner box in
                        // stateFloat instead of stateJump.
                        setPosition(0, Session.partners.getX(riddenPartner), Session.partners.getY(riddenPartner) + Session.partners.getBoxY(riddenPartner) + Session.partners.getBoxHeight(riddenPartner) + 3);
                        setState(0, stateFloat, 3);
                        Session.effects.spawn(Session.partners.getX(riddenPartner), Session.partners.getY(riddenPartner) + Session.partners.getBoxY(riddenPartner) + Session.partners.getBoxHeight(riddenPartner) / 2, (short)102, (byte)0, (byte)0, false, String.valueOf(riddenPartner), (byte)0, (byte)0, (byte)0);
                        Session.partners.setRemoved(riddenPartner, true);
                        riddenPartner = -1;
                    }
                } else
                if(heldKind == 307)
                {
                    // heldState is read once, so every test below sees the partner state from
                    // before this call's changes.
                    heldState = Session.partners.getState(riddenPartner);
                    if(upPressed == 0)
                    {
                        // Up from states 8, 9, 10, 14 or 20 gives 19, and releasing up returns 19
                        // to 14. Down from 14 or 19 gives 20, and releasing down returns 20 to 14.
                        if(heldState == 8 || heldState == 9 || heldState == 10 || heldState == 14 || heldState == 20)
                            Session.partners.setState(riddenPartner, 19, 0);
                    } else
                    if(upPressed == -1 && heldState == 19)
                        Session.partners.setState(riddenPartner, 14, 0);
                    if(downPressed == 0)
                    {
                        if(heldState == 14 || heldState == 19)
                            Session.partners.setState(riddenPartner, 20, 0);
                    } else
                    if(downPressed == -1 && heldState == 20)
                        Session.partners.setState(riddenPartner, 14, 0);
                    // Left and right give state 10 from 14, 19 or 20, and state 9 from 8, and turn
                    // the partner from those states. Releasing the side being faced returns 10 to
                    // 14 and 9 to 8. The hero's own facing is not changed for this kind.
                    if(leftPressed == 0)
                    {
                        if(heldState == 14 || heldState == 19 || heldState == 20)
                            Session.partners.setState(riddenPartner, 10, 0);
                        else
                        if(heldState == 8)
                            Session.partners.setState(riddenPartner, 9, 0);
                        if(heldState == 14 || heldState == 19 || heldState == 20 || heldState == 10 || heldState == 9)
                            Session.partners.setFlipped(riddenPartner, true);
                    } else
                    if(leftPressed == -1)
                        if(heldState == 10 && Session.partners.isFlipped(riddenPartner))
                            Session.partners.setState(riddenPartner, 14, 0);
                        else
                        if(heldState == 9 && Session.partners.isFlipped(riddenPartner))
                            Session.partners.setState(riddenPartner, 8, 0);
                    if(rightPressed == 0)
                    {
                        if(heldState == 14 || heldState == 19 || heldState == 20)
                            Session.partners.setState(riddenPartner, 10, 0);
                        else
                        if(heldState == 8)
                            Session.partners.setState(riddenPartner, 9, 0);
                        if(heldState == 14 || heldState == 19 || heldState == 20 || heldState == 10 || heldState == 9)
                            Session.partners.setFlipped(riddenPartner, false);
                    } else
                    if(rightPressed == -1)
                        if(heldState == 10 && !Session.partners.isFlipped(riddenPartner))
                            Session.partners.setState(riddenPartner, 14, 0);
                        else
                        if(heldState == 9 && !Session.partners.isFlipped(riddenPartner))
                            Session.partners.setState(riddenPartner, 8, 0);
                    // Code 14 moves states 8 and 9 to 7, and states 10, 14, 19 and 20 to 11.
                    if(keyCode == 14)
                    {
                        // The action release (14) only acts when there is no live shot: shotIndex
                        // is -1 or that actor is removed.
                        if(shotIndex == -1 || shotIndex != -1 && isRemoved(shotIndex))
                            if(heldState == 8 || heldState == 9)
                                Session.partners.setState(riddenPartner, 7, 0);
                            else
                            if(heldState == 10 || heldState == 14 || heldState == 19 || heldState == 20)
                                Session.partners.setState(riddenPartner, 11, 0);
                        actionPressed = -1;
                    }
                    if(keyCode == Canvas.KEY_NUM0)
                    {
                        // Dismounting a 307 puts the hero at the partner's origin in stateJump.
                        setPosition(0, Session.partners.getX(riddenPartner), Session.partners.getY(riddenPartner));
                        setState(0, stateJump, 3);
                        Session.effects.spawn(Session.partners.getX(riddenPartner), Session.partners.getY(riddenPartner) + Session.partners.getBoxY(riddenPartner) + Session.partners.getBoxHeight(riddenPartner) / 2, (short)102, (byte)0, (byte)0, false, String.valueOf(riddenPartner), (byte)0, (byte)0, (byte)0);
                        Session.partners.setRemoved(riddenPartner, true);
                        riddenPartner = -1;
                    }
                }
            } else
            {
                // On foot, up starts a jump from resting states, a second jump from stateJump, and
                // a jump off from the hang states.
                if(upPressed == 0)
                {
                    if(Game.level.equals("jx"))
                    {
                        // In the tutorial, up is refused before step 2, and before step 4 also
                        // in stateJump or stateFall.
                        if(stepCounter < 2)
                        {
                            clearKeys();
                            return;
                        }
                        if(stepCounter < 4 && (getState(0) == stateJump || getState(0) == stateFall))
                        {
                            clearKeys();
                            return;
                        }
                    }
                    if(getState(0) > 20 && getState(0) < 25)
                    {
                        // In the tile 2 group, up only works while the hero's x at half box
                        // height is still on tile 2. Otherwise the hero jumps out and the press
                        // is dropped.
                        if(Backdrop.getTile(getX(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2) != 2)
                        {
                            setState(0, stateJump, 0);
                            upPressed = -1;
                            keyCode = 0;
                        } else
                        if(getState(0) != stateSwimUp)
                            setState(0, stateSwimUp, 0);
                    } else
                    if(getState(0) == stateStill || getState(0) == stateIdleA || getState(0) == stateIdleB || getState(0) == stateTurn || getState(0) == stateRest)
                        setState(0, stateJump, 0);
                    else
                    if(getState(0) == stateJump)
                        setState(0, stateSecondJump, 0);
                    else
                    if(getState(0) == stateHangMove || getState(0) == stateHang)
                        setState(0, stateHangJump, 0);
                    // In stateJump, stateSecondJump and stateHangJump an up press acts once and
                    // must be pressed again.
                    if(getState(0) == stateJump || getState(0) == stateSecondJump || getState(0) == stateHangJump)
                        upPressed = -1;
                }
                // Down drops from the hang states and dives while in the tile 2 group.
                if(downPressed == 0)
                {
                    if(getState(0) == stateHangMove || getState(0) == stateHang)
                        setState(0, stateDrop, 0);
                    else
                    if(getState(0) > 20 && getState(0) < 25 && getState(0) != stateSwimDown)
                        setState(0, stateSwimDown, 0);
                    else
                    if(getState(0) == stateHangMove || getState(0) == stateHang)
                        setState(0, stateDrop, 0);
                    // Down stays held only while it keeps the hero in stateSwimDown or stateDrop,
                    // so a later release can end those states.
                    if(getState(0) != stateSwimDown && getState(0) != stateDrop)
                        downPressed = -1;
                }
                // Left sets flipped and right clears it; the strike states keep their facing.
                // Ground states 0–3 and stateRest go to stateWalk, and the tile 2 group goes to
                // stateSwim. stateSecondFall and stateHangJump move the hero 2 px.
                if(leftPressed == 0)
                {
                    if(getState(0) > 20 && getState(0) < 25 && getState(0) != stateSwim)
                        setState(0, stateSwim, 0);
                    else
                    if(getState(0) < 4 || getState(0) == stateRest)
                        setState(0, stateWalk, 0);
                    else
                    if(getState(0) == stateSecondFall)
                        setPosition(0, getX(0) - 2, getY(0));
                    else
                    if(getState(0) == stateHang)
                        setState(0, stateHangMove, 0);
                    else
                    if(getState(0) == stateHangJump)
                        setPosition(0, getX(0) - 2, getY(0));
                    // Pressing the side opposite the facing during stateAttack switches to
                    // stateWalk before the turn below.
                    if(getState(0) == stateAttack && !isFlipped(0))
                        setState(0, stateWalk, 0);
                    if(getState(0) != stateStrike && getState(0) != stateStrikeCombo && getState(0) != stateJumpStrike)
                        setFlipped(0, true);
                }
                if(rightPressed == 0)
                {
                    if(getState(0) > 20 && getState(0) < 25 && getState(0) != stateSwim)
                        setState(0, stateSwim, 0);
                    else
                    if(getState(0) < 4 || getState(0) == stateRest)
                        setState(0, stateWalk, 0);
                    else
                    if(getState(0) == stateSecondFall)
                        setPosition(0, getX(0) + 2, getY(0));
                    else
                    if(getState(0) == stateHang)
                        setState(0, stateHangMove, 0);
                    else
                    if(getState(0) == stateHangJump)
                        setPosition(0, getX(0) + 2, getY(0));
                    if(getState(0) == stateAttack && isFlipped(0))
                        setState(0, stateWalk, 0);
                    if(getState(0) != stateStrike && getState(0) != stateStrikeCombo && getState(0) != stateJumpStrike)
                        setFlipped(0, false);
                }
                // Releasing left or right while facing that way returns walk, attack and stateSwim
                // to a resting state, and stateHangMove back to hang.
                if(leftPressed == -1)
                    if(getState(0) == stateWalk && isFlipped(0))
                        setState(0, stateRest, 0);
                    else
                    if(getState(0) == stateSwim && isFlipped(0))
                        setState(0, stateFloat, 0);
                    else
                    if(getState(0) == stateAttack && isFlipped(0))
                        setState(0, stateRest, 0);
                    else
                    if(getState(0) == stateHangMove && isFlipped(0))
                        setState(0, stateHang, 0);
                if(rightPressed == -1)
                    if(getState(0) == stateWalk && !isFlipped(0))
                        setState(0, stateRest, 0);
                    else
                    if(getState(0) == stateSwim && !isFlipped(0))
                        setState(0, stateFloat, 0);
                    else
                    if(getState(0) == stateAttack && !isFlipped(0))
                        setState(0, stateRest, 0);
                    else
                    if(getState(0) == stateHangMove && !isFlipped(0))
                        setState(0, stateHang, 0);
                // Releasing up or down while swimming that way returns the hero to stateFloat.
                if(upPressed == -1 && getState(0) == stateSwimUp)
                    setState(0, stateFloat, 0);
                if(downPressed == -1 && getState(0) == stateSwimDown)
                    setState(0, stateFloat, 0);
                // From the ground, stateRest or the tile 2 group, action enters stateStrike.
                // During stateStrike it queues stateStrikeCombo, and from stateJump or
                // stateSecondJump it goes to stateJumpStrike.
                if(actionPressed == 0)
                {
                    if(getState(0) < 5 || getState(0) == stateRest || getState(0) > 20 && getState(0) < 25)
                        setState(0, stateStrike, 0);
                    else
                    if(getState(0) == stateStrike)
                        queueState(0, stateStrikeCombo);
                    else
                    if(getState(0) == stateJump || getState(0) == stateSecondJump)
                        setState(0, stateJumpStrike, 0);
                    actionPressed = -1;
                }
                // Key 0 starts the memory puzzle with a selected partner. It only works from the
                // ground, stateRest or stateFloat, and not while a puzzle runs.
                if(keyCode == Canvas.KEY_NUM0 && selectedPartner != -1 && (getState(0) < 5 || getState(0) == stateRest || getState(0) == stateFloat) && !memoryActive)
                    startPuzzle();
                // Key 3 places a 301 partner, from ground states or stateRest. Probes 8, 16 and
                // 24 px out on each side, 12 px above the feet, pick the spot. Both sides clear
                // puts it on the hero, a blocked right side moves it 24 px left, and a blocked
                // left side moves it 24 px right.
                if(keyCode == Canvas.KEY_NUM3 && (getState(0) < 5 || getState(0) == stateRest))
                {
                    if(itemCounts[1] <= 0)
                        return;
                    if(Game.level.equals("jx") && Session.hero.stepCounter == 8)
                        Session.tutorial.dialog.show("teacher8");
                    if(!isBlocked(getX(0) + getBoxX(0) - 8, getY(0) + getBoxY(0) + getBoxHeight(0) - 12, (byte)0) && !isBlocked(getX(0) + getBoxX(0) - 16, getY(0) + getBoxY(0) + getBoxHeight(0) - 12, (byte)0) && !isBlocked(getX(0) + getBoxX(0) - 24, getY(0) + getBoxY(0) + getBoxHeight(0) - 12, (byte)0))
                    {
                        // Example: hero box from x 100 to 130 with a wall starting at x 150. The
                        // left probes at 92, 84 and 76 are clear, and the right probes at 138 and
                        // 146 are clear, but 154 is blocked, so the partner appears at getX(0) -
                        // 24.
                        if(!isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + 8, getY(0) + getBoxY(0) + getBoxHeight(0) - 12, (byte)0) && !isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + 16, getY(0) + getBoxY(0) + getBoxHeight(0) - 12, (byte)0) && !isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + 24, getY(0) + getBoxY(0) + getBoxHeight(0) - 12, (byte)0))
                            Session.partners.spawn(getX(0), getY(0), (short)301, (byte)0, (byte)0, isFlipped(0), "", (byte)0, (byte)0, (byte)9);
                        else
                            Session.partners.spawn(getX(0) - 24, getY(0), (short)301, (byte)0, (byte)0, isFlipped(0), "", (byte)0, (byte)0, (byte)9);
                    } else
                    {
                        Session.partners.spawn(getX(0) + 24, getY(0), (short)301, (byte)0, (byte)0, isFlipped(0), "", (byte)0, (byte)0, (byte)9);
                    }
                    Session.effects.spawn(getX(0), getY(0), (short)102, (byte)0, (byte)0, isFlipped(0), "", (byte)0, (byte)0, (byte)0);
                    itemCounts[1]--;
                    setState(0, stateRide, 0);
                    keyCode = 0;
                }
                // Key 7 works only in states 21 to 24, the tile 2 group.
                if(keyCode == Canvas.KEY_NUM7 && getState(0) >= 21 && getState(0) <= 24)
                {
                    if(itemCounts[2] <= 0)
                        return;
                    // Key 7 places a 305 partner, only from the tile 2 group. Each axis moves 10
                    // px away from a side that is blocked 10 px out. When both sides of an axis
                    // are blocked, the two shifts cancel.
                    int boxX = getX(0) + getBoxX(0);
                    int boxY = getY(0) + getBoxY(0);
                    byte boxWidth = getBoxWidth(0);
                    byte boxHeight = getBoxHeight(0);
                    int spawnX = getX(0);
                    int spawnY = getY(0);
                    // Example: with only a wall 10 px above the box, spawnY gains 10 and the
                    // partner appears lower. With walls both above and below, +10 and -10 leave it
                    // at getY(0).
                    if(isBlocked(boxX, boxY - 10, (byte)0) || isBlocked(boxX + boxWidth, boxY - 10, (byte)0))
                        spawnY += 10;
                    if(isBlocked(boxX, boxY + boxHeight + 10, (byte)0) || isBlocked(boxX + boxWidth, boxY + boxHeight + 10, (byte)0))
                        spawnY -= 10;
                    if(isBlocked(boxX - 10, boxY, (byte)0) || isBlocked(boxX - 10, boxY + boxHeight, (byte)0))
                        spawnX += 10;
                    if(isBlocked(boxX + boxWidth + 10, boxY, (byte)0) || isBlocked(boxX + boxWidth + 10, boxY + boxHeight, (byte)0))
                        spawnX -= 10;
                    Session.partners.spawn(spawnX, spawnY, (short)305, (byte)0, (byte)0, isFlipped(0), "", (byte)0, (byte)0, (byte)5);
                    Session.effects.spawn(getX(0), getY(0), (short)102, (byte)0, (byte)0, isFlipped(0), "", (byte)0, (byte)0, (byte)0);
                    itemCounts[2]--;
                    setState(0, stateRide, 0);
                    keyCode = 0;
                }
                // Key 9 places a 307 partner on the hero, from ground states or stateRest.
                if(keyCode == Canvas.KEY_NUM9 && (getState(0) < 5 || getState(0) == stateRest))
                {
                    if(itemCounts[3] <= 0)
                        return;
                    Session.partners.spawn(getX(0), getY(0), (short)307, (byte)0, (byte)0, isFlipped(0), "", (byte)0, (byte)0, (byte)8);
                    Session.effects.spawn(getX(0), getY(0), (short)102, (byte)0, (byte)0, isFlipped(0), "", (byte)0, (byte)0, (byte)0);
                    itemCounts[3]--;
                    setState(0, stateRide, 0);
                    keyCode = 0;
                }
            }
            // Any key left unhandled is dropped, so it cannot act on the next call.
            keyCode = 0;
        }
        catch (Exception exception)
        {
            // An exception ends the call after printing it, and the latches stay as they were.
            System.out.println((new StringBuffer()).append("HeroKeyPress=").append(exception.toString()).toString());
        }
    }

    /**
     * Draws the 3 x 3 puzzle grid over the game and counts toward the time limit. After 100 frames
     * the puzzle fails as a wrong press does, and here selectedPartner is also cleared.
     */
    public final void paintPuzzle(Graphics graphics)
    {
        if(!memoryActive)
            return;
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // memoryTimer counts painted frames, so the limit is 100 paints, not a fixed time.
        memoryTimer++;
        if(memoryTimer > 100)
        {
            Session.partners.setRemoved(selectedPartner, true);
            if(Game.level.equals("jx") && Session.hero.itemCounts[1] == 0)
                Session.partners.spawn(Session.partners.getStartX(selectedPartner), Session.partners.getStartY(selectedPartner), Session.partners.getKind(selectedPartner), (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
            if(Game.level.equals("jx") && !Session.tutorial.visible)
                Session.tutorial.dialog.show("teacher21");
            Session.effects.spawn(Session.partners.getX(selectedPartner), Session.partners.getY(selectedPartner), (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
            Session.effects.spawn(Session.partners.getX(selectedPartner), Session.partners.getY(selectedPartner) + Session.partners.getBoxY(selectedPartner), (short)115, (byte)0, (byte)0, false, "", (byte)1, (byte)0, (byte)0);
            selectedPartner = -1;
            memoryActive = false;
        }
        // Cell i is drawn at column i % 3 and row i / 3, 32 px apart, so cell 4 (key 5) is the
        // centre. Marked cells use the left 32 px frame of clawBack and pressed ones the right
        // frame, both at alpha 127.
        int left = (Game.screenWidth - clawImage.getWidth()) / 2;
        int top = (Game.screenHeight - clawImage.getHeight()) / 2;
        Game.drawImageAlpha(graphics, clawImage, left, top, 0, 0, clawImage.getWidth(), clawImage.getHeight(), 0, 0, 190);
        for(int i = 0; i < memoryCards[memoryLevel].length; i++)
            if(memoryCards[memoryLevel][i] == 1)
                Game.drawImageAlpha(graphics, clawBack, left + 6 + i % 3 * 32, top + 6 + i / 3 * 32, 0, 0, 32, 32, 0, 0, 127);
            else
            if(memoryCards[memoryLevel][i] == 2)
                Game.drawImageAlpha(graphics, clawBack, left + 6 + i % 3 * 32, top + 6 + i / 3 * 32, 32, 0, 32, 32, 0, 0, 127);

    }

    /**
     * Starts a puzzle with newly drawn cards and zeroed counters. Level 0 gets one marked cell per
     * row, three in all. Level 1 gets two distinct cells per row, six in all, matching the 3 and 6
     * presses that handleKeyPress waits for.
     */
    public final void startPuzzle()
    {
        memoryActive = true;
        memoryFlips = 0;
        memoryLevel = 0;
        memoryCards = new byte[2][9];
        for(int i = 0; i < 3; i++)
        {
            // nextInt() % 3 lies in -2..2, so Math.abs gives column 0, 1 or 2 within row i.
            memoryCards[0][Math.abs(random.nextInt() % 3) + 3 * i] = 1;
            memoryCards[1][Math.abs(random.nextInt() % 3) + 3 * i] = 1;
            // keeps drawing until a second free cell of this row is marked
            for(int j = 0; j < 2; j = 0, j++)
            {
                int cell = Math.abs(random.nextInt() % 3) + 3 * i;
                if(memoryCards[1][cell] != 1)
                {
                    memoryCards[1][cell] = 1;
                    break;
                }
            }

        }

        memoryTimer = 0;
    }

    /**
     * Idle variety: in stateRest, each call plays one random state out of still, idleA and idleB
     * and queues stateRest after it. Any other actor reaching state 1 is removed.
     */
    public final void updateAi(int index)
    {
        if(getState(0) == stateRest)
        {
            // Math.abs of nextInt() % 3 is 0, 1 or 2, so the default case never runs.
            switch(Math.abs(random.nextInt() % 3))
            {
            case 0:
                setState(0, stateStill, 0);
                break;

            case 1:
                setState(0, stateIdleA, 0);
                break;

            case 2:
                setState(0, stateIdleB, 0);
                break;

            default:
                break;
            }
            queueState(0, stateRest);
        }
        if(index != 0 && getState(index) == 1)
            setRemoved(index, true);
    }

    /**
     * The hero moves along x at moveSpeed (30 per speed level); its shots at their own pace.
     */
    protected int scaleX(int index, int dx)
    {
        // Example: speedLevel 2 gives moveSpeed 60, so a step of 4 becomes 4 * 60 / 30 = 8. Every
        // other index keeps dx.
        return index == 0 ? dx * moveSpeed / 30 : dx;
    }

    /**
     * Per-tick update for one actor index. Index 0 runs the hero logic. Every index runs shot
     * tracking and the respawn timers, and other indices are animated at the end. An exception
     * ends the tick.
     */
    public final void moveHero(int index)
    {
        try
        {
            // In Session.mode 0 the hero only walks while in stateWalk and animates. No map
            // collision runs.
            if(Session.mode == 0)
            {
                if(!isFlipped(0) && getState(0) == stateWalk)
                    setPosition(0, getX(0) - 2, getY(0));
                else
                    if(isFlipped(0) && getState(0) == stateWalk)
                        setPosition(0, getX(0) + 3, getY(0));
                animate(0);
                return;
            }
            // Hero-only work: shop gate, timers, partner links, riding position, camera,
            // animation, map correction, shake, fall tracking and bubbles.
            if(index == 0)
            {
                // Under Game.chargeMode 1 without item 6, every level except gmenu, jx and lv1
                // reopens the shop on item 6 each tick.
                if(Game.chargeMode == 1 && hasMagic == 0 && !Game.level.equals("gmenu") && !Game.level.equals("jx") && !Game.level.equals("lv1"))
                    openShop(6);
                // Once levelEndTimer is non-zero it counts up each tick. Past 50 the level reloads
                // into the level menu, except on "boss".
                if(levelEndTimer != 0)
                    levelEndTimer++;
                // On level boss the counter keeps running but does not switch levels here.
                if(levelEndTimer > 50 && !Game.level.equals("boss"))
                {
                    Session.reload = true;
                    Game.level = "gmenu";
                }
                // A hit gives about 50 ticks of immunity: takeDamage sets 1, this counts it to 51,
                // and then it is cleared.
                if(hitCooldown != 0)
                    hitCooldown++;
                if(hitCooldown > 50)
                    hitCooldown = 0;
                // Links to partners that were removed or have left the group are dropped before
                // the riding code below uses them.
                if(riddenPartner != -1 && (Session.partners.isRemoved(riddenPartner) || !Game.containsActor(Session.partners, riddenPartner)))
                    riddenPartner = -1;
                if(selectedPartner != -1 && (Session.partners.isRemoved(selectedPartner) || !Game.containsActor(Session.partners, selectedPartner)))
                    selectedPartner = -1;
                // While action is latched, its count grows by one each hero tick, giving the hold
                // length.
                if(actionPressed != -1)
                    actionPressed++;
                // The hero is carried by the ridden partner, 5 px behind its facing side. It sits
                // 54 px above a 301 and 34 px above a 305 or 307.
                if(getState(0) == stateRide && riddenPartner != -1)
                    if(Session.partners.getKind(riddenPartner) == 301)
                    {
                        if(!Session.partners.isFlipped(riddenPartner))
                            setPosition(0, Session.partners.getX(riddenPartner) - 5, Session.partners.getY(riddenPartner) - 54);
                        else
                            setPosition(0, Session.partners.getX(riddenPartner) + 5, Session.partners.getY(riddenPartner) - 54);
                    } else
                    if(Session.partners.getKind(riddenPartner) == 305)
                    {
                        if(!Session.partners.isFlipped(riddenPartner))
                            setPosition(0, Session.partners.getX(riddenPartner) - 5, Session.partners.getY(riddenPartner) - 34);
                        else
                            setPosition(0, Session.partners.getX(riddenPartner) + 5, Session.partners.getY(riddenPartner) - 34);
                    } else
                    if(Session.partners.getKind(riddenPartner) == 307)
                        if(!Session.partners.isFlipped(riddenPartner))
                            setPosition(0, Session.partners.getX(riddenPartner) - 5, Session.partners.getY(riddenPartner) - 34);
                        else
                            setPosition(0, Session.partners.getX(riddenPartner) + 5, Session.partners.getY(riddenPartner) - 34);
                // updateWithMap runs after animate, so it can undo this tick's speed when the new
                // position collides.
                followCamera();
                animate(index);
                updateWithMap();
                shakeScreen();
                // A fall starts when nothing is under either foot in stateJump, stateSecondJump,
                // stateFall or stateSecondFall. The Y at that moment is kept to measure the drop.
                if(!jumpingFlag && !blockedBelowLeft() && !blockedBelowRight() && (getState(0) == stateJump || getState(0) == stateSecondJump || getState(0) == stateFall || getState(0) == stateSecondFall))
                {
                    jumpingFlag = true;
                    jumpStartY = (short)getY(0);
                    System.out.println((new StringBuffer()).append("Jump==").append(jumpStartY).toString());
                } else
                if(jumpingFlag && (getState(0) == stateLand || getState(0) == stateRest || getState(0) < 5))
                {
                    jumpingFlag = false;
                    // Example: a fall that starts at y 300 and lands at y 520 drops 220 px, over
                    // 200, so the hero dies.
                    if(getY(0) > jumpStartY + 200)
                    {
                        setState(0, stateDead, 0);
                        deathRadius = 0;
                    }
                }
                // Entering the tile 2 group ends fall tracking, so no drop that ends there can
                // kill.
                if(jumpingFlag && getState(0) >= 21 && getState(0) <= 24)
                    jumpingFlag = false;
                // Bubbles run in the tile 2 group or while riding a 305. Leaving both resets
                // bubbleTimer.
                if(getState(0) >= 21 && getState(0) <= 24 || riddenPartner != -1 && Session.partners.getKind(riddenPartner) == 305)
                {
                    // A 305 in state 6 spawns a 117 bubble every tick near the hero, up to 9 px
                    // off along each axis.
                    if(riddenPartner != -1 && Session.partners.getKind(riddenPartner) == 305 && Session.partners.getState(riddenPartner) == 6)
                        Session.partners.spawn(getX(0) + getBoxX(0) + random.nextInt() % 10, getY(0) + getBoxY(0) + getBoxHeight(0) / 2 + random.nextInt() % 10, (short)117, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)Math.abs(random.nextInt() % 4));
                    // bubbleTimer runs 1 to 100, so the % 5 test keeps firing and the byte never
                    // overflows.
                    bubbleTimer++;
                    if(bubbleTimer > 100)
                        bubbleTimer = 1;
                    // The regular bubble comes every 5th tick, up to 19 px to either side of the
                    // box centre and 9 px above or below its middle.
                    if(bubbleTimer % 5 == 0)
                        Session.partners.spawn(getX(0) + getBoxX(0) + getBoxWidth(0) / 2 + random.nextInt() % 20, getY(0) + getBoxY(0) + getBoxHeight(0) / 2 + random.nextInt() % 10, (short)117, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)Math.abs(random.nextInt() % 4));
                } else
                {
                    bubbleTimer = 0;
                }
            }
            // The remembered shot is removed once its box has fully left the screen on the side
            // it faces.
            if(shotIndex != -1 && index == shotIndex && (isFlipped(index) && getX(index) + getBoxX(index) + getBoxWidth(index) - Backdrop.getViewX() < 0 || !isFlipped(index) && getX(index) + getBoxX(index) - Backdrop.getViewX() > Game.screenWidth))
                setRemoved(index, true);
            // The last live non-hero index passed in becomes shotIndex.
            if(index != 0 && !isRemoved(index))
                shotIndex = (short)index;
            if(index != 0 && !isRemoved(index))
                System.out.println((new StringBuffer()).append("Index====").append(index).toString());
            // Respawn rows count once per moveHero call, so once for every actor index updated. A
            // row fires on the count after 200. On jx only kind 301 rows count. Firing spawns the
            // actor and effect 102 at the saved point and frees the row.
            for(int j = 0; j < spawns.length; j++)
            {
                if(spawns[j][0] == -1)
                    continue;
                if(!Game.level.equals("jx") || Game.level.equals("jx") && spawns[j][0] == 301)
                {
                    spawns[j][4]++;
                    if(spawns[j][4] > 200)
                    {
                        if(spawns[j][5] == 0)
                            Session.enemies.spawn(spawns[j][2], spawns[j][3], spawns[j][0], (byte)spawns[j][1], (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                        else
                            Session.partners.spawn(spawns[j][2], spawns[j][3], spawns[j][0], (byte)spawns[j][1], (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                        Session.effects.spawn(spawns[j][2], spawns[j][3], (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                        spawns[j][0] = -1;
                    }
                }
            }

            // Index 0 was animated above. Other actors are animated after shot tracking and the
            // respawn pass.
            if(index != 0)
                animate(index);
        }
        catch (Exception exception)
        {
            // An exception ends this index's update after printing, skipping its respawn pass and
            // animation.
            System.out.println((new StringBuffer()).append("HeroMove=").append(exception.toString()).toString());
        }
    }

    /**
     * Corner probes around the hero's box, shifted by this tick's x speed. The top and bottom
     * probes sit on the box edges, and the below probes sit 1 px under the feet to test for
     * ground. The byte is a probe id that isBlocked uses only for the tile 3 rule.
     */
    private boolean blockedTopLeft()
    {
        return isBlocked(getX(0) + getBoxX(0) + getSpeedX(0), getY(0) + getBoxY(0), (byte)0);
    }

    public final boolean blockedBottomLeft()
    {
        return isBlocked(getX(0) + getBoxX(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0), (byte)2);
    }

    private boolean blockedTopRight()
    {
        return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + getSpeedX(0), getY(0) + getBoxY(0), (byte)1);
    }

    public final boolean blockedBottomRight()
    {
        return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0), (byte)3);
    }

    private boolean blockedBelowLeft()
    {
        return isBlocked(getX(0) + getBoxX(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) + 1, (byte)4);
    }

    private boolean blockedBelowRight()
    {
        return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) + 1, (byte)5);
    }

    /**
     * Extra probes by side id. 1 and 2 are the top and bottom centre. 3 and 4 are the left and
     * right edges 8 px above the feet, and 5 is the centre 8 px above the feet. 6 is the centre 1
     * px below the feet. 7 and 8 are the left and right edges at half height. Any other id returns
     * false.
     */
    public final boolean checkSideCollision(byte side)
    {
        if(side == 1)
            return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) / 2 + getSpeedX(0), getY(0) + getBoxY(0), (byte)6);
        if(side == 2)
            return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) / 2 + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0), (byte)7);
        if(side == 3)
            return isBlocked(getX(0) + getBoxX(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) - 8, (byte)8);
        if(side == 4)
            return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) - 8, (byte)9);
        if(side == 5)
            return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) / 2 + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) - 8, (byte)10);
        if(side == 6)
            return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) / 2 + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) + 1, (byte)11);
        if(side == 7)
            return isBlocked(getX(0) + getBoxX(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2, (byte)12);
        if(side == 8)
            return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2, (byte)13);
        else
            return false;
    }

    /**
     * Tells whether a map point stops the hero. Points off the map, or at or past the view's right
     * or bottom edge, count as blocked. Other points that Backdrop maps outside the screen count
     * as open. Tile 1 always blocks. An exception is printed and gives false.
     */
    public final boolean isBlocked(int x, int y, byte probe)
    {
        try
        {
            if(x < 0 || y < 0 || x - Backdrop.getViewX() >= Game.screenWidth || y - Backdrop.getViewY() >= Game.screenHeight || x >= Backdrop.getMapWidth() || y >= Backdrop.getMapHeight())
                return true;
            if(Backdrop.toScreenX(x) < 0 || Backdrop.toScreenX(x) > Game.screenWidth || Backdrop.toScreenY(y) < 0 || Backdrop.toScreenY(y) > Game.screenHeight)
                return false;
            // Tile 3 blocks only probes 2, 3, 4, 5, 7 and 11, the ones at or under the feet. It
            // also needs the point 10 px above to be neither tile 1 nor tile 3, and the point 20
            // px above not to be tile 1, so a point deep inside a run of tile 3 does not block.
            if(Backdrop.getTile(x, y) == 1)
                return true;
            // one-way platforms only block the lower probes while not rising
            if((getSpeedY(0) > 0 || getSpeedY(0) == 0) && (probe == 4 || probe == 5 || probe == 11 || probe == 2 || probe == 3 || probe == 7) && Backdrop.getTile(x, y) == 3 && Backdrop.getTile(x, y - 10) != 1 && Backdrop.getTile(x, y - 20) != 1 && Backdrop.getTile(x, y - 10) != 3)
                return true;
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("playisWith:").append(exception.toString()).toString());
        }
        return false;
    }

    /**
     * Corrects the hero against the map after this tick's move. Returns true when a move along X
     * or Y was undone. stateStrike and stateStrikeCombo are never corrected.
     */
    public final boolean updateWithMap()
    {
        boolean moved = false;
        if(getState(0) == stateStrike || getState(0) == stateStrikeCombo)
            return false;
        try
        {
            // A side of the box at half height on tile 2 switches the hero to stateFloat,
            // entering the 21–24 group. This needs downward speed, a state below 5 or stateRest;
            // stateSwimDown is left alone.
            if((Backdrop.getTile(getX(0) + getBoxX(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2) == 2 || Backdrop.getTile(getX(0) + getBoxX(0) + getBoxWidth(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2) == 2) && (getSpeedY(0) > 0 || getState(0) < 5 || getState(0) == stateRest) && getState(0) != stateSwimDown)
                setState(0, stateFloat, 0);
            // In the tile 2 group, movement is undone axis by axis: falling into a floor or rising
            // into a ceiling gives back the y speed, and a blocked side gives back the x speed.
            // The method then returns without the landing and hanging checks below.
            if(getState(0) > 20 && getState(0) < 25)
            {
                if(getSpeedY(0) > 0 && (blockedBelowLeft() || blockedBelowRight()) || getSpeedY(0) < 0 && (blockedTopLeft() || blockedTopRight()))
                {
                    setPosition(0, getX(0), getY(0) - getSpeedY(0));
                    moved = true;
                }
                if(getSpeedX(0) > 0 && (blockedTopRight() || blockedBottomRight()) || getSpeedX(0) < 0 && (blockedTopLeft() || blockedBottomLeft()))
                {
                    setPosition(0, getX(0) - getSpeedX(0), getY(0));
                    moved = true;
                }
                // In stateSwimUp, once neither side at half height is on tile 2, the hero jumps
                // out (stateJump).
                if(getState(0) == stateSwimUp && Backdrop.getTile(getX(0) + getBoxX(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2) != 2 && Backdrop.getTile(getX(0) + getBoxX(0) + getBoxWidth(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2) != 2)
                    setState(0, stateJump, 0);
                return moved;
            }
            // inWater means a side of the box at half height is on tile 2.
            if(Backdrop.getTile(getX(0) + getBoxX(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2) == 2 || Backdrop.getTile(getX(0) + getBoxX(0) + getBoxWidth(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2) == 2)
                inWater = true;
            else
                inWater = false;
            // When rising, a blocked top corner on the moving side undoes x unless the top centre
            // is also blocked. Any top hit puts the box top 1 px below the next 16 px row
            // boundary, so a top in row r moves to (r + 1) * 16 + 1.
            if(getSpeedY(0) < 0)
            {
                if(getSpeedX(0) > 0 && (blockedTopRight() && !checkSideCollision((byte)1) || blockedTopRight() && (checkSideCollision((byte)4) || blockedBottomRight()) && !checkSideCollision((byte)1) && !blockedTopLeft()))
                {
                    moved = true;
                    setPosition(0, getX(0) - getSpeedX(0), getY(0));
                }
                if(getSpeedX(0) < 0 && (blockedTopLeft() && !checkSideCollision((byte)1) || blockedTopLeft() && (checkSideCollision((byte)3) || blockedBottomLeft()) && !checkSideCollision((byte)1) && !blockedTopRight()))
                {
                    moved = true;
                    setPosition(0, getX(0) - getSpeedX(0), getY(0));
                }
                if(blockedTopLeft() || checkSideCollision((byte)1) || blockedTopRight())
                    setPosition(0, getX(0), (Backdrop.toRow(getY(0) + getBoxY(0)) + 1) * 16 + 1 - getBoxY(0));
            } else
            if(getSpeedY(0) > 0)
            {
                // stateSecondFall with the right key held is pushed back along X as well. It is
                // moved another 2 px the other way, cancelling the 2 px the right key adds in
                // handleKeyPress.
                if((getSpeedX(0) > 0 || getState(0) == stateSecondFall && rightPressed == 0) && (checkSideCollision((byte)4) || blockedTopRight()) && !checkSideCollision((byte)2) && !blockedBottomLeft())
                {
                    moved = true;
                    setPosition(0, getX(0) - getSpeedX(0), getY(0));
                    if(getState(0) == stateSecondFall && rightPressed == 0)
                        setPosition(0, getX(0) - 2, getY(0));
                }
                if((getSpeedX(0) < 0 || getState(0) == stateSecondFall && leftPressed == 0) && (checkSideCollision((byte)3) || blockedTopLeft()) && !checkSideCollision((byte)2) && !blockedBottomRight())
                {
                    moved = true;
                    setPosition(0, getX(0) - getSpeedX(0), getY(0));
                    if(getState(0) == stateSecondFall && leftPressed == 0)
                        setPosition(0, getX(0) + 2, getY(0));
                }
                // Ground under the centre counts as landing. Ground under the foot on the facing
                // side also counts, while that side's probe 8 px above the feet is clear.
                if(checkSideCollision((byte)6) || isFlipped(0) && blockedBelowLeft() && !checkSideCollision((byte)3) || !isFlipped(0) && blockedBelowRight() && !checkSideCollision((byte)4))
                {
                    // Only stateDrop, stateFall and stateSecondFall become stateLand, and only
                    // while not on tile 2.
                    if(!inWater && (getState(0) == stateDrop || getState(0) == stateFall || getState(0) == stateSecondFall))
                        setState(0, stateLand, 0);
                    // The feet are snapped to 1 px above the 16 px row boundary. Example: y 100
                    // with boxY -40 and boxHeight 40 puts the feet at 100, and (101 / 16) * 16 =
                    // 96, so y becomes 95 and the feet sit at 95.
                    setPosition(0, getX(0), (getY(0) + getBoxY(0) + getBoxHeight(0) + 1) / 16 * 16 - 1 - getBoxHeight(0) - getBoxY(0));
                }
                // Both top corners inside tile 4, with the down key not held, catch the hero into
                // stateHang.
                if(Backdrop.getTile(getX(0) + getBoxX(0), getY(0) + getBoxY(0)) == 4 && Backdrop.getTile(getX(0) + getBoxX(0) + getBoxWidth(0), getY(0) + getBoxY(0)) == 4 && downPressed == -1)
                {
                    // The box top is aligned to the start of its 16 px row, so a top at 53 becomes
                    // 48.
                    setPosition(0, getX(0), (getY(0) + getBoxY(0)) / 16 * 16 - getBoxY(0));
                    setState(0, stateHang, 0);
                }
            }
            // Moving sideways into a top or bottom corner, or into the edge probe above the feet,
            // undoes the x move whatever the vertical speed.
            if(getSpeedX(0) > 0)
            {
                if(checkSideCollision((byte)4) || blockedBottomRight() || blockedTopRight() || checkSideCollision((byte)4) || blockedBottomRight())
                {
                    moved = true;
                    System.out.println("vx>0");
                    setPosition(0, getX(0) - getSpeedX(0), getY(0));
                }
            } else
            if(getSpeedX(0) < 0 && (checkSideCollision((byte)3) || blockedBottomLeft() || blockedTopLeft() || checkSideCollision((byte)3) || blockedBottomLeft()))
            {
                moved = true;
                System.out.println("vx<0");
                setPosition(0, getX(0) - getSpeedX(0), getY(0));
            }
            // While moving along the bar, the hero cannot move past the last tile 4 on the side it
            // is moving toward.
            if(getState(0) == stateHangMove && (getSpeedX(0) < 0 && Backdrop.getTile(getX(0) + getBoxX(0), getY(0) + getBoxY(0)) != 4 || getSpeedX(0) > 0 && Backdrop.getTile(getX(0) + getBoxX(0) + getBoxWidth(0), getY(0) + getBoxY(0)) != 4))
                setPosition(0, getX(0) - getSpeedX(0), getY(0));
            // With no vertical speed, a bottom corner and the probe 1 px under it both blocked
            // means the feet sank into the floor, so they are snapped back to the row boundary.
            if(getSpeedY(0) == 0 && (blockedBottomLeft() && blockedBelowLeft() && !checkSideCollision((byte)3) || blockedBottomRight() && blockedBelowRight() && !checkSideCollision((byte)4)))
                setPosition(0, getX(0), (getY(0) + getBoxY(0) + getBoxHeight(0) + 1) / 16 * 16 - 1 - getBoxHeight(0) - getBoxY(0));
            // targetX is -1 here. With nothing under either foot, nothing under the centre and no
            // tile 2, a ground, strike or stateRest state falls into stateFall.
            if(targetX == -1 && (getState(0) < 5 || getState(0) == stateStrike || getState(0) == stateStrikeCombo || getState(0) == stateRest) && !blockedBelowLeft() && !blockedBelowRight() && !checkSideCollision((byte)6) && Backdrop.getTile(getX(0) + getBoxX(0) + getBoxWidth(0) / 2, getY(0) + getBoxY(0) + getBoxHeight(0) / 2) != 2 && !inWater)
                setState(0, stateFall, 0);
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("HeroWithMap=").append(exception.toString()).toString());
        }
        return moved;
    }

    /**
     * Scrolls the view toward the hero each tick, with a 20 px dead zone around the screen centre
     * and at most 8 px per axis per tick. Example on a 240 px wide screen: a hero 150 px from the
     * view's left edge is 20 past 130, so the view scrolls 8; at 135 it scrolls 5.
     */
    private void followCamera()
    {
        Backdrop.setScrollX(0);
        Backdrop.setScrollY(0);
        if(getX(0) - Backdrop.getViewX() > Game.screenWidth / 2 + 10)
            if(getX(0) - Backdrop.getViewX() - (Game.screenWidth / 2 + 10) > 8)
                Backdrop.setScrollX(8);
            else
                Backdrop.setScrollX(getX(0) - Backdrop.getViewX() - (Game.screenWidth / 2 + 10));
        else
        if(getX(0) - Backdrop.getViewX() < Game.screenWidth / 2 - 10)
            if(getX(0) - Backdrop.getViewX() - (Game.screenWidth / 2 - 10) < -8)
                Backdrop.setScrollX(-8);
            else
                Backdrop.setScrollX(getX(0) - Backdrop.getViewX() - (Game.screenWidth / 2 - 10));
        if(getY(0) - Backdrop.getViewY() > Game.screenHeight / 2 + 10)
        {
            if(getY(0) - Backdrop.getViewY() - (Game.screenHeight / 2 + 10) > 8)
                Backdrop.setScrollY(8);
            else
                Backdrop.setScrollY(getY(0) - Backdrop.getViewY() - (Game.screenHeight / 2 + 10));
        } else
        if(getY(0) - Backdrop.getViewY() < Game.screenHeight / 2 - 10)
            if(getY(0) - Backdrop.getViewY() - (Game.screenHeight / 2 - 10) < -8)
                Backdrop.setScrollY(-8);
            else
                Backdrop.setScrollY(getY(0) - Backdrop.getViewY() - (Game.screenHeight / 2 - 10));
    }

    /**
     * Applies a hit to the hero or, while riding, to the partner, then spawns effect 100 at
     * whichever was hit. Hits are ignored entirely while hitCooldown runs or the hero is dead.
     */
    public final void takeDamage(int damage)
    {
        if(hitCooldown != 0)
            return;
        if(getState(0) == stateDead)
            return;
        int hitX;
        int hitY;
        if(riddenPartner == -1)
        {
            hitX = getX(0);
            hitY = getY(0);
            // In stateRide with no ridden partner, a hit only spawns the effect.
            if(hitCooldown == 0 && getState(0) != stateDead && getState(0) != stateRide)
            {
                if(getState(0) != stateHurt)
                    setState(0, stateHurt, 0);
                // The tutorial level never takes hit points away, though the hero still enters
                // stateHurt.
                if(!Game.level.equals("jx"))
                    hpCurrent -= damage;
                if(hpCurrent <= 0)
                {
                    hpCurrent = 0;
                    setState(0, stateDead, 0);
                    deathRadius = 0;
                }
                hitCooldown = 1;
            }
        } else
        {
            hitX = Session.partners.getX(riddenPartner);
            hitY = Session.partners.getY(riddenPartner);
            // While riding, the partner takes the whole hit and the hero's health is untouched.
            if(hitCooldown == 0 && getState(0) != stateDead)
            {
                Session.partners.setLife(riddenPartner, Session.partners.getLife(riddenPartner) - damage);
                if(Session.partners.getLife(riddenPartner) <= 0)
                {
                    Session.partners.setRemoved(riddenPartner, true);
                    // A partner out of life is removed and the hero drops off: stateFloat after
                    // a 305, stateJump after any other kind.
                    if(Session.partners.getKind(riddenPartner) != 305)
                        setState(0, stateJump, 0);
                    else
                        setState(0, stateFloat, 0);
                    riddenPartner = -1;
                }
                hitCooldown = 1;
            }
        }
        Session.effects.spawn(hitX, hitY, (short)100, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
    }

    /**
     * Draws a bar that is 47 px wide at full and 7 px tall, with value/max in 3 x 5 px digits
     * centred over it. Style 1 uses the second pair of colors. Example: 150 of 300 is 500 per
     * mille, a 23 px bar, and "150/300" is 7 glyphs 4 px apart, offset (47 - 28) / 2 = 9 px.
     */
    public final void drawProgressBar(Graphics graphics, int x, int y, int value, int max, int style)
    {
        int barColor = 15537243;
        int shadeColor = 10354745;
        if(style == 1)
        {
            barColor = 16760862;
            shadeColor = 9856267;
        }
        int permille = 0;
        // A max of 0 leaves the bar empty instead of dividing by zero.
        if(max > 0)
            permille = 1000 * value / max;
        int barWidth = (47 * permille) / 1000;
        int textOffset = (47 - (String.valueOf(value).length() + String.valueOf(max).length() + 1) * 4) / 2;
        String s = (new StringBuffer()).append(value).append("/").append(max).toString();
        graphics.setColor(barColor);
        graphics.fillRect(x, y, barWidth, 6);
        graphics.setColor(shadeColor);
        graphics.fillRect(x, y + 6, barWidth, 1);
        for(int k = 0; k < s.length(); k++)
        {
            graphics.setClip(x + k * 3, y + 2, 3, 5);
            // The "/" glyph is frame 10 of numberSprite, and each digit uses its own value as the
            // frame.
            if(s.substring(k, k + 1).equals("/"))
                Game.drawDigit(graphics, numberSprite, x + textOffset + k * 4, y + 1, 3, 5, 10, 1);
            else
                Game.drawDigit(graphics, numberSprite, x + textOffset + k * 4, y + 1, 3, 5, Integer.parseInt(s.substring(k, k + 1)), 1);
        }

    }

    /**
     * Draws the HUD each frame: hero panel and health, four item counters, the puzzle, the ridden
     * partner's panel, the soft-key arrow and the death screen. It also clamps item counts, slides
     * the panels and grows the death circle, so its calls change state.
     */
    public final void paintUi(Graphics graphics)
    {
        try
        {
            graphics.drawImage(backIcon, 0, slideY, 0);
            graphics.drawImage(headIcon, 13, 1 + slideY, 0);
            drawProgressBar(graphics, 44, 12 + slideY, hpCurrent, hpMax, 0);
            // Each counter shows one 16 px frame of uiIcon through a 16 x 16 clip. The image
            // offsets 0, 16, 48 and 32 pick frames 0, 1, 3 and 2 for items 0 to 3.
            graphics.setClip(20, Game.screenHeight - 20, 16, 16);
            graphics.drawImage(uiIcon, 20, Game.screenHeight - 20, 0);
            // Counts are clamped in the array itself, not just on screen, so purchases past a cap
            // are cut back here.
            if(itemCounts[0] > 99)
                itemCounts[0] = 99;
            drawNumber(graphics, itemCounts[0], 36, Game.screenHeight - 17);
            graphics.setClip(Game.screenWidth - 104, Game.screenHeight - 20, 16, 16);
            graphics.drawImage(uiIcon, Game.screenWidth - 104 - 16, Game.screenHeight - 20, 0);
            if(itemCounts[1] > 9)
                itemCounts[1] = 9;
            drawNumber(graphics, itemCounts[1], (Game.screenWidth - 104) + 17, Game.screenHeight - 17);
            graphics.setClip(Game.screenWidth - 76, Game.screenHeight - 20, 16, 16);
            graphics.drawImage(uiIcon, (Game.screenWidth - 76) - 48, Game.screenHeight - 20, 0);
            if(itemCounts[2] > 9)
                itemCounts[2] = 9;
            drawNumber(graphics, itemCounts[2], (Game.screenWidth - 76) + 17, Game.screenHeight - 17);
            graphics.setClip(Game.screenWidth - 48, Game.screenHeight - 20, 16, 16);
            graphics.drawImage(uiIcon, (Game.screenWidth - 48) - 32, Game.screenHeight - 20, 0);
            if(itemCounts[3] > 9)
                itemCounts[3] = 9;
            drawNumber(graphics, itemCounts[3], (Game.screenWidth - 48) + 17, Game.screenHeight - 17);
            paintPuzzle(graphics);
            if(riddenPartner != -1)
            {
                // The panels swap over 7 frames as slideY goes from 0 to -56 in steps of 8. The
                // hero panel, drawn at slideY, moves up and out while the partner panel, drawn at
                // -56 - slideY, comes down to y 0. Without a partner, slideY climbs back.
                if(slideY > -56)
                    slideY -= 8;
                int headWidth = 0;
                int headOffset = 0;
                short dataId = Session.partners.getDataId(riddenPartner);
                short life = Session.partners.getLife(riddenPartner);
                short maxLife = Game.getAttribute(dataId, 2);
                graphics.drawImage(backIcon, 0, -56 - slideY, 0);
                // Attribute 0 gives the partner kind, which picks the head's frame offset and
                // width in partnerHeads.
                if(Game.getAttribute(dataId, 0) == 301)
                {
                    headWidth = 24;
                    headOffset = 0;
                } else
                if(Game.getAttribute(dataId, 0) == 305)
                {
                    headWidth = 28;
                    headOffset = 76;
                } else
                if(Game.getAttribute(dataId, 0) == 307)
                {
                    headWidth = 25;
                    headOffset = 129;
                }
                // The head is clipped to headWidth at x 15, with partnerHeads shifted left by
                // headOffset to pick the kind's frame.
                graphics.setClip(15, -57 - slideY, headWidth, partnerHeads.getHeight());
                graphics.drawImage(partnerHeads, 15 - headOffset, -57 - slideY, 0);
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawProgressBar(graphics, 44, -44 - slideY, life, maxLife, 0);
            } else
            if(slideY < 0)
                slideY += 8;
            blinkTimer++;
            if(blinkTimer > 3)
                blinkTimer = 0;
            // In Session.mode 1, a bobbing arrow marks a bottom corner: left when
            // Game.softKeyLayout is below 2, right otherwise.
            if(Session.mode == 1)
                if(Game.softKeyLayout < 2)
                    Game.drawRegion(arrowPointer, graphics, 0, 0, arrowPointer.getWidth(), arrowPointer.getHeight(), Sprite.TRANS_ROT180, 2, Game.screenHeight - arrowPointer.getHeight() - blinkTimer, 0);
                else
                    Game.drawRegion(arrowPointer, graphics, 0, 0, arrowPointer.getWidth(), arrowPointer.getHeight(), Sprite.TRANS_ROT180, Game.screenWidth - arrowPointer.getWidth() - 2, Game.screenHeight - arrowPointer.getHeight() - blinkTimer, 0);
            if(getState(0) == stateDead)
            {
                // deathCursor is held at 0 until the circle is complete.
                if(deathRadius < Game.screenWidth && deathRadius < Game.screenHeight)
                {
                    // At 10 px per frame, a 240 px wide screen is covered after 24 frames.
                    deathRadius += 10;
                    deathCursor = 0;
                }
                graphics.setColor(0, 0, 0);
                // The arc is a filled circle of radius deathRadius centred on the screen.
                graphics.fillArc(Game.screenWidth / 2 - deathRadius, Game.screenHeight / 2 - deathRadius, deathRadius * 2, deathRadius * 2, 0, 360);
                // Once the screen is covered, the two options, the cursor on row deathCursor and
                // the hero are drawn.
                if(deathRadius >= Game.screenWidth || deathRadius >= Game.screenHeight)
                {
                    // The arrow sits left of the two options and moves down one lineHeight per
                    // deathCursor step. The options sit 3 and 2 line heights above the bottom.
                    Game.drawRegion(arrowPointer, graphics, 0, 0, arrowPointer.getWidth(), arrowPointer.getHeight(), Sprite.TRANS_ROT90, Game.screenWidth / 2 - Game.charWidth * 2 - 3 - arrowPointer.getHeight(), Game.screenHeight - Game.lineHeight * 3 + deathCursor * Game.lineHeight, 0);
                    drawWrappedText(graphics, Game.texts[15], 100, Game.screenWidth / 2 - Game.charWidth * 2, Game.screenHeight - Game.lineHeight * 3, Game.lineHeight + 1, 0xFFFFFF);
                    drawWrappedText(graphics, Game.texts[16], 100, Game.screenWidth / 2 - Game.charWidth * 2, Game.screenHeight - Game.lineHeight * 2, Game.lineHeight + 1, 0xFFFFFF);
                    Game.drawSoftKeys(graphics, 1);
                }
                if(deathRadius >= Game.screenWidth || deathRadius >= Game.screenHeight)
                {
                    // The hero is drawn above the options at a fixed screen point, turned into map
                    // coordinates by adding the view origin.
                    setPosition(0, Game.screenWidth / 2 + Backdrop.getViewX(), Game.screenHeight / 3 + Backdrop.getViewY());
                    paintActor(graphics, 0);
                }
            }
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("pantUI:").append(exception.toString()).toString());
            exception.printStackTrace();
        }
    }

    /**
     * Draws value with numberFont as 10 px digit frames. Each digit gets a 10 x 10 clip, and the
     * image is shifted left by digit * 10, so 27 shows frame 2 then frame 7. The clip is reset to
     * the full screen afterwards.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y)
    {
        String s = String.valueOf(value);
        for(int l = 0; l < s.length(); l++)
        {
            graphics.setClip(x + l * 10, y, 10, 10);
            graphics.drawImage(numberFont, x + l * 10 - Integer.parseInt(s.substring(l, l + 1)) * 10, y, 0);
        }

        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Starts a 16-tick shake unless one is running. A call during a shake does not restart it.
     */
    public final void startShake()
    {
        if(shakeOn)
        {
            return;
        } else
        {
            shakeOn = true;
            shakeAmount = 16;
            shakeTicks = 16;
            return;
        }
    }

    /**
     * Applies one shake step. The amount is ticks / 4 at each multiple of 4, and the sign flips
     * every tick, so ticks 16, 15, 14 and 13 give +4, -4, +4, -4, then ticks 12 to 9 use 3, down
     * to 1. It is skipped while the shop is open, which also holds the countdown.
     */
    private void shakeScreen()
    {
        if(!shakeOn || Session.hero.shopState != -1)
            return;
        Backdrop.update();
        if(shakeTicks % 4 == 0)
            shakeAmount = (byte)(shakeTicks / 4);
        if(shakeTicks % 2 == 0)
            Backdrop.setScrollY(shakeAmount);
        else
            Backdrop.setScrollY(-shakeAmount);
        Backdrop.update();
        shakeTicks--;
        if(shakeTicks == 0)
            shakeOn = false;
    }

    /**
     * Shows text s for 60 frames. The line count is measured on the next paintMessage.
     */
    public final void showMessage(int type, String s)
    {
        messageType = (byte)type;
        messageTimer = 0;
        messageText = s;
        messageLines = 0;
    }

    public final void paintMessage(Graphics graphics)
    {
        try
        {
            if(messageType == -1)
                return;
            messageTimer++;
            // After 60 frames the message ends and its text is emptied.
            if(messageTimer > 60)
            {
                messageType = -1;
                messageText = "";
                return;
            }
            // On the first frame messageLines is 0, so top is the screen middle and the text is
            // drawn once in color 0 just to count lines. From the second frame on, the box is
            // centred on the counted lines.
            int top = (Game.screenHeight - (Game.lineHeight + 1) * messageLines) / 2;
            if(messageLines == 0)
                messageLines = (byte)drawWrappedText(graphics, messageText, Game.screenWidth - 40, 20, top, Game.lineHeight + 1, 0);
            // Several lines get a box across the screen. One line gets a box sized to its
            // characters, charWidth + 1 px each, plus 10 px on each side.
            if(messageLines > 1)
            {
                graphics.setColor(3347725);
                graphics.fillRect(10, top - 5, Game.screenWidth - 20, (Game.lineHeight + 1) * messageLines + 10);
                graphics.setColor(15584642);
                graphics.fillRect(11, top - 4, Game.screenWidth - 22, (Game.lineHeight + 1) * messageLines + 8);
                drawWrappedText(graphics, messageText, Game.screenWidth - 40, 20, top, Game.lineHeight + 1, 0);
            } else
            {
                int left = (Game.screenWidth - (Game.charWidth + 1) * messageText.length()) / 2;
                graphics.setColor(3347725);
                graphics.fillRect(left - 10, top - 5, (Game.charWidth + 1) * messageText.length() + 20, (Game.lineHeight + 1) * messageLines + 10);
                graphics.setColor(15584642);
                graphics.fillRect(left - 9, top - 4, (Game.charWidth + 1) * messageText.length() + 18, (Game.lineHeight + 1) * messageLines + 8);
                drawWrappedText(graphics, messageText, Game.screenWidth - 40, left, top, Game.lineHeight + 1, 0);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            System.out.println((new StringBuffer()).append("paintMessger=").append(exception.toString()).toString());
        }
    }

    /**
     * Moves the pause cursor and acts on confirm. Rows pauseOffset + 0 to 3 are resume, help,
     * sound and quit, and row 0 opens the shop when pauseOffset is non-zero. Back resumes play. In
     * help mode, keys scroll the text until Game.scrollTextKey returns false.
     */
    public final void handlePauseKey(int key)
    {
        if(Game.level.equals("jx"))
            pauseOffset = 0;
        else
            pauseOffset = Game.chargeMode;
        pauseMax = (byte)(3 + pauseOffset);
        if(pauseMode == 0)
        {
            if(key == Canvas.UP)
            {
                if(pauseCursor > 0)
                    pauseCursor--;
            } else
            if(key == Canvas.DOWN)
            {
                // Down stops at pauseMax, the last row.
                if(pauseCursor < pauseMax)
                    pauseCursor++;
            } else
            if(key == Canvas.FIRE || key == Game.keyConfirm || key == Canvas.KEY_NUM5)
            {
                // The tests run in this order, so with pauseOffset 0 row 0 resumes play and the
                // final shop branch is not reached.
                if(pauseCursor == 0 + pauseOffset)
                {
                    Session.mode = 1;
                    Game.playMusic();
                } else
                if(pauseCursor == 2 + pauseOffset)
                {
                    Game.soundOn = !Game.soundOn;
                    if(Game.soundOn)
                        Game.playMusic();
                    else
                        Game.stopMusic();
                } else
                if(pauseCursor == 1 + pauseOffset)
                {
                    // The help text is laid out inside the tutorial panel, 22 px and 17 px in from
                    // its corner, in an 85 x 85 area.
                    Game.initScrollText(Game.texts[0].length(), (Game.screenWidth - Session.tutorial.panel.getWidth()) / 2 + 22, (Game.screenHeight - Session.tutorial.panel.getHeight()) / 2 + 17, 85, 85);
                    pauseMode = 1;
                    pauseCursor = 0;
                } else
                if(pauseCursor == 3 + pauseOffset)
                {
                    // Quit sets the main menu state and Session.reload.
                    Session.mode = 0;
                    MenuScreen.currentState = MenuScreen.STATE_MENU;
                    Session.reload = true;
                } else
                if(pauseCursor == 0)
                {
                    // The shop opens on its list, and Session.mode returns to 1 with music
                    // playing.
                    openShop(0);
                    Session.mode = 1;
                    Game.playMusic();
                }
            } else
            if(key == Game.keyBack)
            {
                Session.mode = 1;
                Game.playMusic();
            }
        } else
        if(pauseMode == 1 && !Game.scrollTextKey(key))
        {
            pauseMode = 0;
            pauseCursor = 0;
        }
    }

    /**
     * Draws either the pause list or the help panel. It recomputes pauseOffset and pauseMax the
     * same way handlePauseKey does, and cycles tickCounter 0 to 5 to swing the arrows.
     */
    public final void paintPause(Graphics graphics)
    {
        try
        {
            if(Game.level.equals("jx"))
                pauseOffset = 0;
            else
                pauseOffset = Game.chargeMode;
            pauseMax = (byte)(3 + pauseOffset);
            tickCounter++;
            if(tickCounter > 5)
                tickCounter = 0;
            if(pauseMode == 0)
            {
                int left = (Game.screenWidth - pauseFrame.getWidth()) / 2;
                // The column of pauseMax + 1 frames, spaced by image height plus 10 px, is centred
                // vertically.
                int top = (Game.screenHeight - (pauseFrame.getHeight() + 10) * (pauseMax + 1)) / 2;
                for(int j = 0; j < pauseMax + 1; j++)
                {
                    graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    graphics.drawImage(pauseFrame, left, top + (pauseFrame.getHeight() + 10) * j, 0);
                    if(j == pauseCursor)
                    {
                        graphics.drawImage(pauseArrow, left - pauseArrow.getWidth() - 5 + tickCounter, top + 8 + (pauseFrame.getHeight() + 10) * j, 0);
                        Game.drawRegion(pauseArrow, graphics, 0, 0, pauseArrow.getWidth(), pauseArrow.getHeight(), Sprite.TRANS_MIRROR, left + pauseFrame.getWidth() + 5 - tickCounter, top + 8 + (pauseFrame.getHeight() + 10) * j, 0);
                    }
                    // Row labels are pauseLoad at offset 0, the help label at 1, sound at 2 and
                    // quit at 3. pauseMj is drawn on row 0 only when the offset pushes the others
                    // down.
                    if(j == 0 + pauseOffset)
                        graphics.drawImage(pauseLoad, left + 29, top + 9 + (pauseFrame.getHeight() + 10) * j, 0);
                    else
                    if(j == 1 + pauseOffset)
                    {
                        // The help row shows an 80 x 16 window starting 29 px into the frame.
                        // pauseLoad is drawn 29 px left of that window and pauseHelp 29 px right
                        // of it.
                        graphics.setClip(left + 29, top + 9 + (pauseFrame.getHeight() + 10) * j, 80, 16);
                        graphics.drawImage(pauseLoad, (left - 29) + 29, top + 9 + (pauseFrame.getHeight() + 10) * j, 0);
                        graphics.drawImage(pauseHelp, (left + 29) + 29, top + 9 + (pauseFrame.getHeight() + 10) * j, 0);
                    } else
                    if(j == 2 + pauseOffset)
                    {
                        // The sound row shows a 45 px window of pauseSound. When sound is off, a
                        // 40 px window further right is redrawn from the same image shifted 43 px
                        // left.
                        graphics.setClip(left + 37, top + 9 + (pauseFrame.getHeight() + 10) * j, 45, 16);
                        graphics.drawImage(pauseSound, left + 37, top + 9 + (pauseFrame.getHeight() + 10) * j, 0);
                        if(!Game.soundOn)
                        {
                            graphics.setClip((left + 29) + 37, top + 9 + (pauseFrame.getHeight() + 10) * j, 40, 16);
                            graphics.drawImage(pauseSound, ((left + 29) - 43) + 37, top + 9 + (pauseFrame.getHeight() + 10) * j, 0);
                        }
                    } else
                    if(j == 3 + pauseOffset)
                        graphics.drawImage(pauseQuit, left + 29, top + 9 + (pauseFrame.getHeight() + 10) * j, 0);
                    else
                    if(j == 0)
                        graphics.drawImage(pauseMj, left + 29, top + 9 + (pauseFrame.getHeight() + 10) * j, 0);
                }

            } else
            {
                int left = (Game.screenWidth - Session.tutorial.panel.getWidth()) / 2;
                int top = (Game.screenHeight - Session.tutorial.panel.getHeight()) / 2;
                graphics.drawImage(Session.tutorial.panel, left, top, 0);
                Game.drawScrollText(graphics, Game.texts[0], 0);
            }
            Game.drawSoftKeys(graphics, 0);
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("pause=").append(exception.toString()).toString());
        }
    }

    /**
     * Draws the shop full screen for the current shopState. In the billing states it also applies
     * a purchase once Session.billing reports success. Camera scroll is stopped first.
     */
    public final void paintShop(Graphics graphics)
    {
        Backdrop.setScrollX(0);
        Backdrop.setScrollY(0);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        int fillColor = 15912599;
        int frameColor = 4463616;
        int borderColor = 5055249;
        int edgeColor = 8277038;
        short width = Game.screenWidth;
        short height = Game.screenHeight;
        graphics.setColor(edgeColor);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(borderColor);
        graphics.fillRect(1, 1, width - 2, height - 2);
        graphics.setColor(frameColor);
        graphics.drawRect(2, 2, width - 4, height - 4);
        graphics.setColor(fillColor);
        graphics.fillRect(3, 3, width - 6, height - 6);
        int top = 10 + Game.lineHeight + 5;
        int rowWidth = Game.screenWidth - 20;
        int areaHeight = Game.screenHeight - 20;
        // Rows are 25 px tall. A 208 px screen fits (208 - 20) / 25 = 7 rows, capped at
        // shopMaxRows 6. A 160 px screen fits 5 and scrolls. Leftover height is split above and
        // below.
        shopVisibleRows = (byte)((Game.screenHeight - 20) / 25);
        if(shopVisibleRows > shopMaxRows)
            shopVisibleRows = shopMaxRows;
        int usedHeight = areaHeight / 25 * 25;
        top += (areaHeight - usedHeight) / 2;
        if(shopState == 0)
        {
            Game.drawText(graphics, "\u79d8\u7c4d\u5546\u5e97", (Game.screenWidth - (Game.charWidth + 1) * 4) / 2, top, 0, true);
            // Keeps the cursor inside the visible rows after a size change. Row r shows
            // Game.texts[8 + r + shopScroll].
            if(shopCursor > shopVisibleRows - 1)
                shopCursor = (byte)(shopVisibleRows - 1);
            for(int row = 0; row < shopVisibleRows; row++)
            {
                if(shopCursor == row)
                    graphics.setColor(10379057);
                else
                    graphics.setColor(14857594);
                graphics.fillRect(10, top + Game.lineHeight + 5 + row * 25, rowWidth, 23);
                if(shopCursor == row)
                    graphics.setColor(14857594);
                else
                    graphics.setColor(10379057);
                graphics.drawString(Game.texts[8 + row + shopScroll], 20, top + Game.lineHeight + 5 + row * 25 + 2, 0);
            }

            graphics.setColor(10635008);
            // Small arrows show that rows are hidden above or below the visible list.
            if(shopScroll > 0)
            {
                graphics.drawLine(Game.screenWidth / 2 - 4, top + Game.lineHeight + 4, Game.screenWidth / 2 + 4, top + Game.lineHeight + 4);
                graphics.drawLine(Game.screenWidth / 2 - 4, top + Game.lineHeight + 4, Game.screenWidth / 2, top + Game.lineHeight);
                graphics.drawLine(Game.screenWidth / 2 + 4, top + Game.lineHeight + 4, Game.screenWidth / 2, top + Game.lineHeight);
            }
            if(shopScroll + shopVisibleRows < shopMaxRows)
            {
                graphics.drawLine(Game.screenWidth / 2 - 4, Game.screenHeight - 15, Game.screenWidth / 2 + 4, Game.screenHeight - 15);
                graphics.drawLine(Game.screenWidth / 2 - 4, Game.screenHeight - 15, Game.screenWidth / 2, Game.screenHeight - 11);
                graphics.drawLine(Game.screenWidth / 2 + 4, Game.screenHeight - 15, Game.screenWidth / 2, Game.screenHeight - 11);
            }
            if(Game.priceLimit != 0)
            {
                // The banner is drawn only below 999, but bannerScroll advances whenever a limit is
                // set. It wraps after the text width plus the screen width.
                if(Game.priceLimit < 999)
                    graphics.drawString((new StringBuffer()).append("\u672c\u6e38\u620f\u6d88\u8d39\u4e0a\u9650").append(Game.priceLimit).append("\u5143\uff0c\u8fbe\u5230\u4e0a\u9650\u540e\u5c06\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u8d39\u7528\u3002").toString(), Game.screenWidth - bannerScroll, 12, 0);
                bannerScroll += 2;
                if(bannerScroll > graphics.getFont().stringWidth((new StringBuffer()).append("\u672c\u6e38\u620f\u6d88\u8d39\u4e0a\u9650").append(Game.priceLimit).append("\u5143\uff0c\u8fbe\u5230\u4e0a\u9650\u540e\u5c06\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u8d39\u7528\u3002").toString()) + Game.screenWidth)
                    bannerScroll = 0;
            }
        } else
        if(shopState == 1 || shopState == 2)
        {
            // Items already owned (speed or power at 4, or item 6 bought) or at their cap show one
            // of two fixed strings. Any other item shows Session.billing's text for that row.
            if(shopCursor == 1 && speedLevel == 4 || shopCursor == 2 && powerLevel == 4 || shopCursor == 6 && hasMagic == 1)
                drawWrappedText(graphics, "\u5df2\u62e5\u6709\u6b64\u529f\u80fd\uff01\u65e0\u9700\u518d\u8d2d\u4e70\uff01", rowWidth, 10, 10, 25, 10635008);
            else
            if(shopCursor == 0 && Session.hero.itemCounts[0] >= 99 || shopCursor == 3 && Session.hero.itemCounts[1] == 9 || shopCursor == 4 && Session.hero.itemCounts[2] == 9 || shopCursor == 5 && Session.hero.itemCounts[3] == 9)
                drawWrappedText(graphics, "\u5df2\u8fbe\u5230\u6570\u91cf\u4e0a\u9650\uff01\u65e0\u9700\u518d\u8d2d\u4e70\uff01", rowWidth, 10, 10, 25, 10635008);
            else
                drawWrappedText(graphics, Session.billing.getInfo(shopCursor), rowWidth, 10, 10, 25, 10635008);
        } else
        if(shopState == 3 || shopState == 4)
        {
            Session.billing.paint(graphics);
            // On success the state moves to stateFinished first, so the reward below is applied
            // only once.
            if(Session.billing.state == Session.billing.stateSuccess)
            {
                Session.billing.state = Session.billing.stateFinished;
                switch(shopCursor)
                {
                case 0:
                    // Healing items gain 10, and paintUi later clamps the count to 99.
                    Session.hero.itemCounts[0] += 10;
                    break;

                case 1:
                    // Each purchase doubles the level and its stat: speed 1, 2, 4 with moveSpeed
                    // 30, 60, 120, and power likewise with hpMax 300, 600, 1200. hpCurrent is not
                    // refilled.
                    speedLevel += speedLevel;
                    Session.hero.moveSpeed += Session.hero.moveSpeed;
                    break;

                case 2:
                    powerLevel += powerLevel;
                    Session.hero.hpMax += Session.hero.hpMax;
                    break;

                case 3:
                    // Partner items are filled to their cap of 9.
                    Session.hero.itemCounts[1] = 9;
                    break;

                case 4:
                    Session.hero.itemCounts[2] = 9;
                    break;

                case 5:
                    Session.hero.itemCounts[3] = 9;
                    break;

                case 6:
                    hasMagic = 1;
                    break;

                default:
                    break;
                }
                // Progress goes to the save store. The three upgrades also go to the settings
                // store, in the byte order speed, power, magic that the constructor reads.
                Session.saves.write(Game.getSaveData(), (byte)0);
                if(shopCursor == 1 || shopCursor == 2 || shopCursor == 6)
                {
                    byte upgrades[] = new byte[3];
                    upgrades[0] = speedLevel;
                    upgrades[1] = powerLevel;
                    upgrades[2] = hasMagic;
                    Session.settings.write(upgrades, (byte)0);
                }
            }
        }
        // Soft keys are drawn in states below 3 only.
        if(shopState < 3)
            Game.drawSoftKeys(graphics, 0);
    }

    /**
     * Navigates the shop. Up and down move the cursor and scroll in state 0, confirm steps forward
     * and back steps out. In the billing states, keys drive Session.billing. Confirm from state 1
     * or 2 returns right after moving to 3 or 4, so the billing block only sees keys pressed while
     * already in those states.
     */
    public final void handleShopKey(int key)
    {
        if(key == Canvas.UP)
        {
            if(shopState == 0)
                if(shopCursor > 0)
                    shopCursor--;
                else
                if(shopScroll > 0)
                    shopScroll--;
        } else
        if(key == Canvas.DOWN)
        {
            // Example with 5 visible rows: down moves the cursor to row 4, then scrolls until
            // cursor plus scroll reaches 5, the last of 6 rows.
            if(shopState == 0)
                if(shopCursor < shopVisibleRows - 1)
                    shopCursor++;
                else
                if(shopCursor + shopScroll < shopMaxRows - 1)
                    shopScroll++;
        } else
        if(key == Canvas.FIRE || key == Game.keyConfirm || key == Canvas.KEY_NUM5)
        {
            if(shopState == 0)
                shopState = 1;
            else
            if(shopState == 1 || shopState == 2)
                if(shopCursor == 1 && speedLevel == 4 || shopCursor == 2 && powerLevel == 4 || shopCursor == 6 && hasMagic == 1 || shopCursor == 0 && Session.hero.itemCounts[0] >= 99 || shopCursor == 3 && Session.hero.itemCounts[1] == 9 || shopCursor == 4 && Session.hero.itemCounts[2] == 9 || shopCursor == 5 && Session.hero.itemCounts[3] == 9)
                {
                    // Confirming an owned or capped item steps back one state instead of buying: 1
                    // goes to 0 and 2 goes to 1.
                    shopState--;
                    return;
                } else
                {
                    Session.billing.prepare(shopCursor, 0);
                    // States 1 and 2 move on to billing states 3 and 4.
                    shopState += 2;
                    return;
                }
        } else
        if(key == Game.keyBack)
            if(shopState < 2)
                shopState--;
            else
            if(shopState == 2)
                if(Game.level.equals("lv1"))
                {
                    // Back from state 2, which openShop(6) opens, sets Session.reload on lv1 and
                    // switches other levels to gmenu. Back from state 0 closes the shop (-1), and
                    // back from 1 returns to the list.
                    Session.reload = true;
                } else
                {
                    Game.level = "gmenu";
                    Session.reload = true;
                }
        if(shopState == 3 || shopState == 4)
        {
            System.out.println((new StringBuffer()).append("State==").append(Session.billing.state).toString());
            // The cases are Session.billing state numbers. In 1, confirm jumps to stateSuccess
            // when isPurchased() is true and to stateConfirm otherwise. In 3, confirm sends and
            // back cancels. In 5, confirm returns to the list for items 0 to 5, while item 6
            // closes the shop and leaves lv1 for gmenu.
            switch(Session.billing.state)
            {
            case 1:
                if(key == Canvas.FIRE || key == Game.keyConfirm || key == Canvas.KEY_NUM5)
                {
                    if(Session.billing.isPurchased())
                    {
                        Session.billing.state = Session.billing.stateSuccess;
                        return;
                    } else
                    {
                        Session.billing.state = Session.billing.stateConfirm;
                        return;
                    }
                } else
                if(key == Game.keyBack)
                {
                    shopState -= 2;
                    return;
                }
                break;

            case 3:
                if(key == Canvas.FIRE || key == Game.keyConfirm || key == Canvas.KEY_NUM5)
                {
                    Session.billing.send();
                    return;
                } else
                if(key == Game.keyBack)
                {
                    Session.billing.cancel();
                    shopState -= 2;
                    return;
                }
                break;

            case 5:
                if(key == Game.keyConfirm || key == Canvas.FIRE || key == Canvas.KEY_NUM5)
                {
                    if(shopCursor < 6)
                    {
                        shopState = 0;
                        return;
                    }
                    if(Game.level.equals("lv1"))
                    {
                        Game.level = "gmenu";
                        Session.reload = true;
                    }
                    shopState = -1;
                }
                break;
            }
        }
    }

    /**
     * Mode 6 jumps straight to item 6's details in state 2. Any other mode opens the list at row
     * 0.
     */
    public final void openShop(int mode)
    {
        shopCursor = 0;
        if(mode == 6)
        {
            shopState = 2;
            shopCursor = 6;
        } else
        {
            shopState = 0;
        }
    }

    // draws the text wrapped to the given width and returns the number of lines
    public static final int drawWrappedText(Graphics graphics, String s, int width, int x, int y, int lineStep, int color)
    {
        // Each pass cuts the text at the index from findLineBreak and drops a trailing newline
        // from the piece. Lines at or below the screen bottom are counted but not drawn. Example:
        // width 40 with 8 px glyphs splits "abcdefghij" into "abcde" and "fghij" and returns 2.
        int lines = 0;
        int firstY = y;
        int breakAt;
        for(graphics.setColor(color); (breakAt = findLineBreak(s, Session.font, width)) != 0; s = s.substring(breakAt, s.length()))
        {
            String line;
            if(s.charAt(breakAt - 1) == '\n')
                line = s.substring(0, breakAt - 1);
            else
                line = s.substring(0, breakAt);
            if(y >= firstY && y < Game.screenHeight)
                graphics.drawString(line, x, y, 0);
            lines++;
            y += lineStep;
        }

        // The rest that fits is drawn last and counted even when empty, so the result is the
        // number of breaks plus 1.
        if(y >= firstY && y < Game.screenHeight)
            graphics.drawString(s, x, y, 0);
        lines++;
        return lines;
    }

    /**
     * Returns where the next line starts: one past a newline, the index of the first character
     * that overflows width, or 0 when the whole string fits. Widths come from the given Font.
     */
    public static final int findLineBreak(String s, Font font, int width)
    {
        int lineWidth = 0;
        for(int k = 0; k < s.length(); k++)
        {
            char ch;
            if((ch = s.charAt(k)) == '\n')
                return k + 1;
            lineWidth += font.charWidth(ch);
            if(lineWidth > width)
                return k;
        }

        return 0;
    }
}
