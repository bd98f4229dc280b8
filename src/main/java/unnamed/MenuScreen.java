/*
 * Runs the title screens: a splash that gives way to the menu, a menu that shows one entry's icon
 * at a time, an intro slideshow that a confirmation dialog can hold, and help, about and link
 * pages. handleKey and paint share the static currentState plus menuIndex, dialogVisible and the
 * slide counters. handleKey changes state and prepares text with Game.initScrollText or
 * textBox.setText, and paint later draws that text, so a state's text must be set up by its key
 * handler before that state is painted. paint advances every animation on each call, and scene
 * changes are only requested through Session fields.
 */
package unnamed;

import com.action.Backdrop;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * MenuScreen - Main menu system.
 *
 * Handles the splash screen, the main menu, the intro slideshow
 * and the help / about / more-games pages.
 */
public final class MenuScreen {

    // --- Images ---
    private Image background;     // m_menu.png
    private Image arrowIcon;      // m_jian.png
    private Image selectFrame;    // m_select.png
    private Image newIcon;        // m_new.png (开始游戏)
    private Image loadIcon;       // m_load.png (载入进度)
    /**
     * Used as a strip: paint shows its first 30 columns, then columns 30–44 or 45–59 depending on
     * Game.soundOn.
     */
    private Image soundIcon;      // m_sound.png (音乐设置)
    private Image aboutIcon;      // m_about.png (关于)
    private Image helpIcon;       // m_help.png (帮助)
    private Image quitIcon;       // m_quit.png (退出)

    // Intro slideshow
    private Image[] slideImages = new Image[4];
    /**
     * Loaded with the menu images; paint shows it as entry 2 of the seven-item layout.
     */
    public Image moreGamesIcon;   // gd.png

    // --- States ---
    public static byte STATE_MENU      = 0;
    public static byte STATE_SPLASH    = 1;
    public static byte STATE_INTRO     = 2;
    public static byte STATE_BLANK     = 3;  // waiting/transition
    public static byte STATE_HELP      = 4;
    public static byte STATE_ABOUT     = 5;
    public static byte STATE_POPUP     = 7;

    /**
     * Static, so the state outlives any one MenuScreen; it starts at the splash, which a confirm
     * key or paint's fade check ends.
     */
    public static byte currentState = STATE_SPLASH;

    // Menu selection index (0-6)
    private byte menuIndex = 0;

    // Frame counter for blinking/animations
    private byte animFrame = 0;

    // Fade state
    public short fadeAlpha = 2;

    // Intro slide animation
    private short slideProgress = 0;
    /**
     * Index of the slide fading in; slides below it are drawn whole, and reaching 4 requests the
     * next scene.
     */
    private byte slideIndex = 0;

    // Whether confirmation dialog is showing
    private boolean dialogVisible = false;

    /**
     * Shared by the about page and the link popup; it is created without text and filled by
     * setText when either page opens.
     */
    private TextPanel textBox;

    /**
     * The text panel is created before the images, so it exists even if an image fails to load.
     */
    public MenuScreen() {
        textBox = new TextPanel(null, 0, 0);
        // All loads share one try: the first failure skips the rest, including the palette call,
        // and leaves later images null; the error is only printed.
        try {
            background  = Image.createImage("/im/m_menu.png");
            arrowIcon    = Image.createImage("/im/m_jian.png");
            selectFrame = Image.createImage("/im/m_select.png");
            newIcon     = Image.createImage("/im/m_new.png");
            loadIcon    = Image.createImage("/im/m_load.png");
            soundIcon   = Image.createImage("/im/m_sound.png");
            aboutIcon   = Image.createImage("/im/m_about.png");
            helpIcon    = Image.createImage("/im/m_help.png");
            quitIcon    = Image.createImage("/im/m_quit.png");

            slideImages[0] = Image.createImage("/im/s_1.png");
            slideImages[1] = Image.createImage("/im/s_2.png");
            slideImages[2] = Image.createImage("/im/s_3.png");
            slideImages[3] = Image.createImage("/im/s_4.png");

            moreGamesIcon = Image.createImage("/im/gd.png");

            // Reached only after every image above has loaded.
            TextPanel.setPalette(new int[]{ 0xFFFFFF, 0x000000 });
        } catch (Exception e) {
            System.out.println("Menu:" + e.toString());
        }
        menuIndex = 0;
    }

    /**
     * Drops every image and the text panel; paint and handleKey dereference these fields, so
     * neither may run after this.
     */
    public final void release() {
        slideImages = null;
        selectFrame = null;
        background = null;
        arrowIcon = null;
        newIcon = null;
        loadIcon = null;
        soundIcon = null;
        aboutIcon = null;
        helpIcon = null;
        quitIcon = null;
        moreGamesIcon = null;
        textBox.release();
        textBox = null;
    }

    /**
     * Handle key input.
     */
    public final void handleKey(int key, MIDACT midlet) {
        // Splash, help and about handle their own keys and return, so the navigation code below
        // only sees keys in the menu, intro and popup states.
        if (currentState == STATE_SPLASH) {
            if (key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == Game.keyConfirm) {
                // Skip / dismiss splash — go to menu
                currentState = STATE_MENU;
            }
            return;
        }

        // scrollTextKey reports whether it used the key; any key it does not use closes help.
        if (currentState == STATE_HELP) {
            // Dismiss popup on any key the popup does not handle
            if (!Game.scrollTextKey(key)) currentState = STATE_MENU;
            return;
        }

        if (currentState == STATE_ABOUT) {
            // Close on cancel, scroll otherwise
            if (key == Game.keyBack) {
                currentState = STATE_MENU;
                return;
            }
            // Left and right page the about text, guarded by canScrollUp and canScrollDown so
            // paging stops at either end.
            if (key == Canvas.LEFT || key == Canvas.KEY_NUM4) {
                if (textBox.canScrollUp()) textBox.scrollUp();
            } else if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
                if (textBox.canScrollDown()) textBox.scrollDown();
            }
            return;
        }

        // No return here: the key goes on into the code below, where only STATE_MENU and
        // STATE_INTRO branches act and the final back branch only tests help and about.
        if (currentState == STATE_POPUP) {
            if (key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == Game.keyConfirm) {
                midlet.openLink(Game.links[0]);
            } else if (key == Game.keyBack) {
                currentState = STATE_MENU;
            }
        }

        // While the dialog shows, the slideshow is held, because paint advances slideProgress only
        // when dialogVisible is false; confirm just hides the dialog so the slides run.
        if (currentState == STATE_INTRO && dialogVisible) {
            // During confirmation dialog
            if (key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == Game.keyConfirm) {
                // OK — confirm new game
                dialogVisible = false;
                return;
            }
            if (key == Game.keyBack) {
                // Cancel — back to menu
                dialogVisible = false;
                currentState = STATE_MENU;
                return;
            }
            // Pass other keys to the dialog
            Game.scrollTextKey(key);
            return;
        }

        // Menu navigation
        if (key == Canvas.LEFT || key == Canvas.KEY_NUM4) {
            // Seven entries when fullVersion is 1 and unlockFlags[0] is 0, otherwise six. For
            // example, left at index 0 wraps to 6 in the seven-item layout and to 5 in the
            // six-item one.
            if (Game.fullVersion == 1 && Game.unlockFlags[0] == 0) {
                // Seven-item layout (0-6)
                if (currentState == STATE_MENU && menuIndex > 0) {
                    menuIndex--;
                } else if (currentState == STATE_MENU && menuIndex <= 0) {
                    menuIndex = 6; // wrap to last
                }
            } else {
                // Six-item layout (0-5)
                if (currentState == STATE_MENU && menuIndex > 0) {
                    menuIndex--;
                } else if (currentState == STATE_MENU && menuIndex <= 0) {
                    menuIndex = 5; // wrap to last
                }
            }
        } else if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
            // Mirror of left: right at the last index, 6 or 5, wraps to 0.
            if (Game.fullVersion == 1 && Game.unlockFlags[0] == 0) {
                // Seven-item layout (0-6)
                if (currentState == STATE_MENU && menuIndex < 6) {
                    menuIndex++;
                } else if (currentState == STATE_MENU && menuIndex >= 6) {
                    menuIndex = 0; // wrap to first
                }
            } else {
                // Six-item layout (0-5)
                if (currentState == STATE_MENU && menuIndex < 5) {
                    menuIndex++;
                } else if (currentState == STATE_MENU && menuIndex >= 5) {
                    menuIndex = 0; // wrap to first
                }
            }
        } else if (key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == Game.keyConfirm) {
            // Select menu item
            if (currentState == STATE_INTRO) {
                // Skip the intro
                Session.sceneId = 1;
                // The same scene request paint makes after the last slide, so confirm during the
                // slideshow jumps straight to it.
                Game.nextScreen = "jx";
                Session.sceneChanged = true;
            } else if (currentState == STATE_MENU) {
                // Uses the same layout test as navigation, so menuIndex maps to the entry order
                // given by the labels below.
                if (Game.fullVersion == 1 && Game.unlockFlags[0] == 0) {
                    // Seven-item layout
                    if (menuIndex == 0) { // 开始游戏
                        // The state changes before the save check, so the slideshow screen opens
                        // whether or not the dialog appears.
                        currentState = STATE_INTRO;
                        // When the first byte read is -1, the slides start at once; otherwise a
                        // confirmation dialog opens and holds them.
                        byte[] save = Session.saves.read((byte)0, (short)1);
                        if (save[0] == -1) {
                            dialogVisible = false;
                        } else {
                            if (Game.fullVersion == 1) {
                                // The text area sits inside the 128x119 dialog that paint draws:
                                // on a 240x320 screen it starts at x 56+22=78 and y 100+17=117, 85
                                // pixels square. In this branch fullVersion is 1, so texts[18] is
                                // the one used.
                                Game.initScrollText(Game.texts[18].length(), (Game.screenWidth-128)/2+22, (Game.screenHeight-119)/2+17, 85, 85);
                            } else {
                                Game.initScrollText(Game.texts[17].length(), (Game.screenWidth-128)/2+22, (Game.screenHeight-119)/2+17, 85, 85);
                            }
                            dialogVisible = true;
                        }
                    } else if (menuIndex == 1) { // 载入进度
                        // Loading goes ahead only when the first byte is not -1; otherwise the key
                        // does nothing.
                        byte[] save = Session.saves.read((byte)0, (short)1);
                        if (save[0] == -1) {
                        } else {
                            // Requests the scene change with loadRequested set; the switch itself
                            // is left to whatever reads Session.
                            Game.nextScreen = "gmenu";
                            Session.loadRequested = true;
                            Session.sceneChanged = true;
                            Session.sceneId = 1;
                        }
                    } else if (menuIndex == 2) { // 更多游戏
                        currentState = STATE_POPUP;
                        // The popup text ends with Game.links[1]; confirm in the popup then opens
                        // links[0] through the midlet.
                        String text = "\u66f4\u591a\u6e38\u620f\u8bf7\u767b\u5f55 #r" + Game.links[1];
                        // The box leaves 10 pixels on each side and spans from y 30 to 30 pixels
                        // above the bottom.
                        textBox.setText(text, 10, 30, Game.screenWidth - 20, Game.screenHeight - 60, false, 0);
                    } else if (menuIndex == 3) { // 帮助
                        currentState = STATE_HELP;
                        // Help must be set up here because paint draws texts[0] with
                        // drawScrollText and does no setup itself.
                        Game.initScrollText(Game.texts[0].length(), 20, 20, Game.screenWidth - 40, Game.screenHeight - 50);
                    } else if (menuIndex == 4) { // 关于
                        currentState = STATE_ABOUT;
                        String text = "\u4ee3\u7406\u53d1\u884c: #r" + Game.links[2] + " #r" + "\u5185\u5bb9\u63d0\u4f9b\uff1a#r\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4";
                        // links[3] is appended only while unlockFlags[1] is 0.
                        if (Game.unlockFlags[1] == 0) {
                            text += "#r\u5ba2\u670d\u7535\u8bdd\uff1a #r" + Game.links[3];
                        }
                        textBox.setText(text, 10, 30, Game.screenWidth - 20, Game.screenHeight - 60, false, 0);
                    } else if (menuIndex == 5) { // 音乐开关
                        // Flips soundOn and starts or stops the music to match; paint reads
                        // soundOn to pick which half of the sound icon to show.
                        if (Game.soundOn == true) {
                            Game.soundOn = false;
                            Game.stopMusic();
                        } else {
                            Game.soundOn = true;
                            Game.playMusic();
                        }
                    } else if (menuIndex == 6) { // 退出
                        // running is cleared before exitApp is called.
                        Session.running = false;
                        midlet.exitApp();
                    }
                } else {
                    // Six-item layout
                    if (menuIndex == 0) { // 开始游戏
                        // Same start-game handling as in the seven-item layout.
                        currentState = STATE_INTRO;
                        byte[] save = Session.saves.read((byte)0, (short)1);
                        System.out.println("33333");
                        if (save[0] == -1) {
                            dialogVisible = false;
                        } else {
                            if (Game.fullVersion == 1) {
                                Game.initScrollText(Game.texts[18].length(), (Game.screenWidth-128)/2+22, (Game.screenHeight-119)/2+17, 85, 85);
                            } else {
                                Game.initScrollText(Game.texts[17].length(), (Game.screenWidth-128)/2+22, (Game.screenHeight-119)/2+17, 85, 85);
                            }
                            dialogVisible = true;
                        }
                    } else if (menuIndex == 1) { // 载入进度
                        byte[] save = Session.saves.read((byte)0, (short)1);
                        if (save[0] == -1) {
                        } else {
                            Game.nextScreen = "gmenu";
                            Session.loadRequested = true;
                            Session.sceneChanged = true;
                            Session.sceneId = 1;
                        }
                    } else if (menuIndex == 2) { // 帮助
                        // Help is index 2 here because this layout has no more-games entry.
                        currentState = STATE_HELP;
                        Game.initScrollText(Game.texts[0].length(), 20, 20, Game.screenWidth - 40, Game.screenHeight - 50);
                    } else if (menuIndex == 3) { // 关于
                        currentState = STATE_ABOUT;
                        // When fullVersion is not 1, the about page is built from texts[19] to
                        // texts[24], joined with #r, instead of from the links.
                        if (Game.fullVersion == 1) {
                            if (Game.fullVersion == 1) {
                                String text = "\u4ee3\u7406\u53d1\u884c: #r" + Game.links[2] + " #r" + "\u5185\u5bb9\u63d0\u4f9b\uff1a#r\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4";
                                if (Game.unlockFlags[1] == 0) {
                                    text += "#r\u5ba2\u670d\u7535\u8bdd\uff1a #r" + Game.links[3];
                                }
                                textBox.setText(text, 10, 30, Game.screenWidth - 20, Game.screenHeight - 60, false, 0);
                            } else {
                                String text = Game.texts[19] + " #r" + Game.texts[20] + " #r" + Game.texts[21] + " #r" + Game.texts[22] + " #r" + Game.texts[23] + " #r" + Game.texts[24];
                                textBox.setText(text, 10, 30, Game.screenWidth - 20, Game.screenHeight - 60, false, 0);
                            }
                        } else {
                            String text = Game.texts[19] + " #r" + Game.texts[20] + " #r" + Game.texts[21] + " #r" + Game.texts[22] + " #r" + Game.texts[23] + " #r" + Game.texts[24];
                            textBox.setText(text, 10, 30, Game.screenWidth - 20, Game.screenHeight - 60, false, 0);
                        }
                    } else if (menuIndex == 4) { // 音乐开关
                        if (Game.soundOn == true) {
                            Game.soundOn = false;
                            Game.stopMusic();
                        } else {
                            Game.soundOn = true;
                            Game.playMusic();
                        }
                    } else if (menuIndex == 5) { // 退出
                        Session.running = false;
                        midlet.exitApp();
                    }
                }
            }
        } else if (key == Game.keyBack) {
            if (currentState == STATE_HELP) {
                currentState = STATE_MENU;
            } else if (currentState == STATE_ABOUT) {
                currentState = STATE_MENU;
            }
        }
    }

    /**
     * Paint the menu.
     */
    public final void paint(Graphics g) {
        // Division comes first: on a 320-pixel screen, 320/3 is 106 and times 2 gives 212, the top
        // of the selection frame; icons sit 8 pixels lower.
        int menuY = Game.screenHeight / 3 * 2;

        // Increment frame counter
        animFrame++;
        // animFrame cycles 0 to 5 on every paint in every state and drives the arrow movement.
        if (animFrame > 5) animFrame = 0;

        if (currentState == STATE_SPLASH) {
            // The splash is the menu background with a band filled across the screen from y 35 to
            // y 200.
            g.drawImage(background, 0, 0, 0);
            // Draw the splash band
            g.setColor(0xDA9719);
            g.fillRect(0, 35, Game.screenWidth, 165);
        } else if (currentState == STATE_MENU) {
            // Drawn with seven entries when fullVersion is not 0 and unlockFlags[0] is not 1.
            if (Game.fullVersion != 0 && Game.unlockFlags[0] != 1) {
                g.drawImage(background, 0, 0, 0);
                g.drawImage(selectFrame, 61, menuY, 0);

                // Draw arrows
                g.drawImage(arrowIcon, 42 - animFrame, menuY+6, 0);
                // The left arrow at 42-animFrame and the mirrored one at 182+animFrame move apart
                // by up to 5 pixels, for example to 37 and 187 when animFrame is 5.
                Game.drawRegion(arrowIcon, g,
                    0, 0,
                        arrowIcon.getWidth(), arrowIcon.getHeight(),
                        Sprite.TRANS_MIRROR, 182 + animFrame, menuY+6, 0);

                // Draw current menu icon
                if (menuIndex == 0) {
                    g.drawImage(newIcon, 96, menuY + 8, 0);
                } else if (menuIndex == 1) {
                    g.drawImage(loadIcon, 92, menuY + 8, 0);
                } else if (menuIndex == 2) {
                    // More-games entry
                    g.drawImage(moreGamesIcon, 93, menuY + 8 + 1, 0);
                } else if (menuIndex == 3) {
                    g.drawImage(helpIcon, 102, menuY + 8, 0);
                } else if (menuIndex == 4) {
                    g.drawImage(aboutIcon, 102, menuY + 8, 0);
                } else if (menuIndex == 5) {
                    // The first clip shows columns 0–29 at x 96. A 15-pixel clip at x 126 then
                    // shows columns 30–44 (image drawn at 96) when sound is on, or columns 45–59
                    // (image drawn at 81) when it is off.
                    g.setClip(96, menuY + 8, 30, 30);
                    g.drawImage(soundIcon, 96, menuY + 8, 0);
                    g.setClip(126, menuY + 8, 15, 30);
                    if (Game.soundOn == true) {
                        g.drawImage(soundIcon, 96, menuY + 8, 0);
                    } else {
                        g.drawImage(soundIcon, 81, menuY + 8, 0);
                    }
                } else if (menuIndex == 6) {
                    g.drawImage(quitIcon, 102, menuY + 8, 0);
                }
            } else {
                // Same drawing as above without the more-games icon, so entries from help onward
                // sit one index lower.
                g.drawImage(background, 0, 0, 0);
                g.drawImage(selectFrame, 61, menuY, 0);

                // Draw arrows
                g.drawImage(arrowIcon, 42 - animFrame, menuY+6, 0);
                Game.drawRegion(arrowIcon, g,
                        0, 0,
                        arrowIcon.getWidth(), arrowIcon.getHeight(),
                        Sprite.TRANS_MIRROR, 182 + animFrame, menuY+6, 0);

                // Draw current menu icon
                if (menuIndex == 0) {
                    g.drawImage(newIcon, 96, menuY + 8, 0);
                } else if (menuIndex == 1) {
                    g.drawImage(loadIcon, 91, menuY + 8, 0);
                } else if (menuIndex == 2) {
                    g.drawImage(helpIcon, 102, menuY + 8, 0);
                } else if (menuIndex == 3) {
                    g.drawImage(aboutIcon, 102, menuY + 8, 0);
                } else if (menuIndex == 4) {
                    g.setClip(96, menuY + 8, 30, 30);
                    g.drawImage(soundIcon, 96, menuY + 8, 0);
                    g.setClip(126, menuY + 8, 15, 30);
                    if (Game.soundOn == true) {
                        g.drawImage(soundIcon, 96, menuY + 8, 0);
                    } else {
                        g.drawImage(soundIcon, 81, menuY + 8, 0);
                    }
                } else if (menuIndex == 5) {
                    g.drawImage(quitIcon, 102, menuY + 8, 0);
                }
            }
        } else if (currentState == STATE_INTRO) {
            // Intro slideshow mode
            g.setColor(0xDE9410);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

            if (!dialogVisible) {
                // Adds 20 per frame; passing 850 takes 43 frames (860), after which the counter
                // resets and the next slide starts.
                slideProgress += 20;
            }

            if (slideProgress > 850) {
                slideProgress = 0;
                slideIndex++;
                // After the fourth slide, slideIndex becomes 4 and the next scene is requested;
                // since no p equals 4, every slide is drawn whole until the switch happens.
                if (slideIndex > slideImages.length - 1) {
                    Game.nextScreen = "jx";
                    Session.sceneId = 1;
                    Session.sceneChanged = true;
                }
            }

            for (int p = 0; p < slideImages.length; p++) {
                int xs = 0;
                int ys = 0;
                int ws = 0;
                int hs = 0;
                switch (p) {
                    // Fixed rectangles that do not scale with the screen; each gets a 2-pixel
                    // black border and its image inset by 3, so slide 0 is drawn at (4,3).
                    case 0: xs = 1;   ys = 0;   ws = 146; hs = 126; break;
                    case 1: xs = 148; ys = 0;   ws = 91;  hs = 126; break;
                    case 2: xs = 2;   ys = 129; ws = 236; hs = 94;  break;
                    case 3: xs = 5;   ys = 226; ws = 230; hs = 94;  break;
                }

                g.setColor(0, 0, 0);
                g.fillRect(xs, ys, ws, hs);
                g.setColor(0xDE9410);
                g.fillRect(xs + 2, ys + 2, ws - 4, hs - 4);

                if (p < slideIndex) {
                    // Draw already-revealed slide
                    g.drawImage(slideImages[p], xs + 3, ys + 3, 0);
                } else if (p == slideIndex) {
                    // Animate fading in the current slide
                    short alpha = slideProgress;
                    // Progress below 2 draws nothing. Progress 20 to 240 fades the slide in
                    // through drawImageAlpha. From 260 on, the value is clamped to 253 and the
                    // slide is drawn plainly until it is replaced.
                    if (alpha < 2) alpha = 2;
                    else if (alpha > 250) alpha = 253;

                    if (alpha > 2 && alpha <= 250) {
                        Game.drawImageAlpha(g, slideImages[p], xs + 3, ys + 3, 0, 0,
                            slideImages[p].getWidth(), slideImages[p].getHeight(),
                            0,
                            0, alpha);
                    } else if (alpha > 250) {
                        g.drawImage(slideImages[p], xs + 3, ys + 3, 0);
                    }
                }
            }

            if (!dialogVisible) {
                Game.drawSoftKeys(g, 1);
            } else {
                // Draw confirmation dialog
                int cx = (Game.screenWidth - 128) / 2;
                int cy = (Game.screenHeight - 119) / 2;

                g.setColor(0x2E160E);
                g.fillRect(cx, cy, 128, 119);
                g.setColor(0xEBCE84);
                g.fillRect(cx + 3, cy + 3, 122, 113);
                g.setColor(0xB7722F);
                g.fillRect(cx + 9, cy + 9, 110, 101);
                g.setColor(0x744C21);
                g.fillRect(cx + 10, cy + 10, 108, 99);

                // Panel
                g.setColor(0x2E160E);
                g.fillRect(cx + 12, cy + 12, 104, 95);
                g.setColor(0xE3AF58);
                g.fillRect(cx + 13, cy + 13, 102, 93);

                // Confirmation text
                if (Game.fullVersion == 1) {
                    // Picks the same text index handleKey gave initScrollText, so the scroll
                    // length matches the string drawn.
                    Game.drawScrollText(g, Game.texts[18], 0);
                } else {
                    Game.drawScrollText(g, Game.texts[17], 0);
                }

                Game.drawSoftKeys(g, 0);
            }
        } else if (currentState == STATE_BLANK) {
            // Waiting state
        } else if (currentState == STATE_HELP) {
            // Draws inside the scroll area that initScrollText set when help was opened.
            Backdrop.paint(g);
            Game.drawScrollText(g, Game.texts[0], 0);
            Game.drawSoftKeys(g, 0);
        } else if (currentState == STATE_ABOUT) {
            // The clip is reset to the full screen after the backdrop, so the about text is not
            // cut by any narrower clip set earlier on this Graphics.
            Backdrop.paint(g);

            // Text
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            textBox.paintText(g, 0xFFFFFF);
            Game.drawSoftKeys(g, 2);
        } else if (currentState == STATE_POPUP) {
            Backdrop.paint(g);

            // Shows the link text that menu entry 2 placed in textBox.
            textBox.paintText(g, 0xFFFFFF);
            Game.drawSoftKeys(g, 0);
        }

        // Handle fade
        if (currentState != STATE_SPLASH) {
            // Outside the splash, fadeAlpha drops by 32 per frame down to 2: from 255 it goes 223,
            // 191 and so on to 31, then -1, which is clamped to 2 on the eighth frame.
            if (fadeAlpha > 2) {
                fadeAlpha -= 32;
            }
            if (fadeAlpha < 2) {
                fadeAlpha = 2;
            }
        } else {
            // During the splash the fade value is only read here; once the public field reaches
            // 255 or more, the menu takes over.
            if (fadeAlpha >= 0xFF) {
                currentState = STATE_MENU;
            }
        }
    }

}
