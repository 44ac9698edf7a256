import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas that is shown, its thread, and the figures of the running game. startApp makes a
 * first instance that only holds the loading progress (loader); initGame makes the one that is
 * shown, whose thread runs the states: 1 loading, 3 exit, 144 and 176 play, and 0 for the menus
 * with no game started.
 */
public class GameCanvas extends Canvas implements Runnable
{
    // states
    private static final int             STATE_MENUS          = 0;
    static final         int             STATE_LOADING        = 1;
    static final         int             STATE_EXIT           = 3;
    /**
     * A practice game (startRequested) or the saved game (continueRequested).
     */
    static final         int             STATE_PLAY_LOADED    = 144;
    /**
     * A game in the mode GameLogic.selectMode chose.
     */
    static final         int             STATE_PLAY           = 176;
    /**
     * 50 ms a frame gives at most 20 frames a second.
     */
    private static final int             FRAME_MILLIS         = 50;
    /**
     * The captions of the Play menu's items for modes 1 to 3, which name the mode in play.
     */
    private static final int[]           MODE_NAMES           = {131107, 112, 106};

    // virtual keys: the arrows and FIRE by their game action, the soft keys by their key code
    static final         int             KEY_UP               = 55;
    static final         int             KEY_DOWN             = 56;
    static final         int             KEY_SELECT           = 65;
    private static final int             KEY_SOFT_LEFT        = -6;
    private static final int             KEY_SOFT_RIGHT       = -7;

    // text box columns: position and size, anchor, clip bounds, sideways scroll
    private static final int             BOX_X                = 0;
    private static final int             BOX_Y                = 1;
    private static final int             BOX_WIDTH            = 2;
    private static final int             BOX_ANCHOR           = 3;
    private static final int             BOUNDS_X             = 4;
    private static final int             BOUNDS_Y             = 5;
    private static final int             BOUNDS_WIDTH         = 6;
    private static final int             BOUNDS_HEIGHT        = 7;
    private static final int             SCROLL_SPEED         = 8;
    private static final int             SCROLL_OFFSET        = 9;

    /**
     * The first canvas, whose progress loadImages moves on while the shown canvas draws it.
     */
    static               GameCanvas      loader               = null;
    int                                  progress;
    private final        HG              owner;
    Thread                               thread;
    /**
     * 2 while the thread runs; any other value ends its loop.
     */
    static               int             threadState          = 0;
    static               int             currentState         = STATE_MENUS;
    private static       int             loadStep             = 0;

    static               int             screenWidth;
    static               int             screenHeight;
    static               int             scaleNumerator       = 1;
    static               int             scaleDenominator     = 1;
    static               int[]           colors;
    static               Font[]          fonts;
    static               int[]           fontMetrics;

    /**
     * The virtual key held down, -1 for none; isKeyDown reads it.
     */
    private static       int             heldKey              = -1;
    /**
     * Virtual keys pressed and not yet handled by the thread.
     */
    private static final Vector          keyQueue             = new Vector();
    /**
     * Boxes 0 (captions), 1 (the selected caption) and 2; columns as named above.
     */
    private static final int[][]         textBoxes            = new int[3][10];
    /**
     * True while the pause menu is open over a game in play.
     */
    boolean                              overlayVisible       = false;

    // figures of the game, read and written by HG, GameData and GameLogic
    static               int             score                = 0;
    static               int             lastScore            = 0;
    static               int             bestScore            = 0;
    static               int             bestLevel            = 1;
    /**
     * The stage of the saved game, which continuing starts from.
     */
    static               int             savedProgress        = 0;
    /**
     * 1 while a slot holds a saved game; all slots share store 3, and GameData writes slot 0.
     */
    static               int[]           saveSlots            = new int[3];
    static               int             stageIndex           = 0;
    /**
     * The mode GameLogic.selectMode chose, 1 to 3.
     */
    static               int             gameType             = 1;
    static               boolean         practiceMode         = false;
    static               boolean         startRequested       = false;
    static               boolean         continueRequested    = false;
    /**
     * 32 in a level, 64 plays sound 11 in menus, -1 with no game in play.
     */
    static               int             currentMode          = -1;
    /**
     * True while a tutorial voice plays instead of the level music.
     */
    static               boolean         modeFlag             = false;
    /**
     * The sound id of the level's music.
     */
    static               int             levelMusic           = 2;
    static               boolean         modeUnlocked         = false;
    static               boolean         itemUnlocked1        = false;
    static               boolean         itemUnlocked2        = false;
    static               boolean         itemUnlocked3        = false;
    static               boolean         itemUnlocked4        = false;
    static               boolean         itemUnlocked5        = false;
    static               boolean         keepSelection        = false;
    static               boolean         menuRefresh          = false;
    /**
     * Palettes for recoloured art (HG.decodePatchedPng); none of the art loaded today uses them.
     */
    static               int[][]         sourcePalettes;
    static               int[][]         targetPalettes;
    static               int[][]         paletteMappings;

    /**
     * The loader: it keeps the loading progress, which starts at progress.
     */
    GameCanvas(final HG owner, final int progress)
    {
        this.owner = owner;
        this.progress = progress;
    }

    /**
     * The canvas that is shown, in full-screen mode.
     */
    GameCanvas(final HG owner)
    {
        this(owner, 0);
        setFullScreenMode(true);
        // The size is read after full-screen mode is set, so it is the full-screen size.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Keeps this canvas as the loader and has the MIDlet make and show the real one.
     */
    void launch()
    {
        // loader is set before initGame, because the shown canvas's paint reads loader.progress
        // while loading.
        loader = this;
        owner.initGame();
    }

    static void setState(final int state)
    {
        currentState = state;
        switch (state)
        {
            case STATE_EXIT:
                // run loops only while threadState is 2, so this ends the canvas thread after its
                // current frame.
                threadState = STATE_EXIT;
                break;

            case STATE_PLAY_LOADED:
                // The loaded game goes on from the saved progress; a practice game starts as
                // command 8 set it up.
                if (continueRequested)
                {
                    practiceMode = false;
                    stageIndex = savedProgress;
                }
                // Both requests are cleared either way, so a later entry into state 144 does not
                // repeat them.
                startRequested = false;
                continueRequested = false;
                startPlay();
                break;

            case STATE_PLAY:
                startPlay();
                break;

            default:
                break;
        }
    }

    private static void startPlay()
    {
        HG.gameCanvas.closeOverlay();
        // While this is not -1, GameData.save keeps the stage as the saved game unless in
        // practice.
        currentMode = 32;
        HG.releaseAllSounds();
        HG.playSoundGroup(levelMusic);
    }

    public void run()
    {
        while (threadState == 2)
        {
            long frameStart = System.currentTimeMillis();
            // The frame is drawn before the keys are handled, so that after exit (state 3) the
            // loop ends without waiting for a display that is gone.
            repaint();
            serviceRepaints();
            // Key handling and loading hold the canvas's lock, which the synchronized paint and
            // pause also take, so none of them runs in the middle of another.
            synchronized (this)
            {
                handleKeys();
                if (currentState == STATE_LOADING)
                {
                    loadNext();
                }
            }
            // The sleep makes up the rest of the 50 ms frame. A frame that took 30 ms sleeps 20;
            // one that took 70 ms gives -20 and sleeps just 1 ms, so a slow frame still sleeps a
            // little.
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            try
            {
                // An interrupt only cuts the sleep short; the loop goes on while threadState is 2.
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException ex)
            {
            }
        }
    }

    /**
     * One loading step a frame, so that the loading screen is drawn between them.
     */
    private static void loadNext()
    {
        // Steps 0 to 2 run once each. The fourth call and any later one take the default, which
        // moves the state off loading, so run stops calling this.
        switch (loadStep++)
        {
            case 0:
                HG.loadLanguage();
                HG.setLanguage(System.getProperty("microedition.locale"));
                break;

            case 1:
                // The menus use the art of groups 1 and 2, images 0 to 5.
                for (int row = 0; row < HG.images.length; row++)
                {
                    // imageData holds 12 ints per image row, so row 3's column 8 is index 44 and
                    // its column 11 is index 47. Column 11 is set to 1 only for rows of groups 1
                    // and 2; other rows keep their value.
                    if ((HG.imageData[row * 12 + 8] == 1) || (HG.imageData[row * 12 + 8] == 2))
                    {
                        HG.imageData[row * 12 + 11] = 1;
                    }
                }
                HG.loadImages();
                break;

            case 2:
                HG.loadSoundTable();
                break;

            default:
                GameLogic.loadSavedGame();
                currentState = STATE_MENUS;
                // The state leaves loading before menu 14 is pushed. paint keeps the loading
                // screen while the state is loading or currentMenu is -1, so both must change
                // before the menu is drawn.
                HG.pushMenu(14);
                HG.openMenuState();
                break;
        }
    }

    private void handleKeys()
    {
        // Every queued key is handled in the same frame, oldest first.
        while (!keyQueue.isEmpty())
        {
            final int key = ((Integer) keyQueue.elementAt(0)).intValue();
            keyQueue.removeElementAt(0);
            if (HG.menuOpen)
            {
                switch (key)
                {
                    case KEY_UP:
                        HG.moveUp();
                        break;

                    case KEY_DOWN:
                        HG.moveDown();
                        break;

                    case KEY_SELECT:
                        HG.activateItem();
                        break;

                    case KEY_SOFT_LEFT:
                        if (HG.softKeyLeftCommand != -1)
                        {
                            HG.menuCommand(HG.softKeyLeftCommand, 0);
                        }
                        break;

                    case KEY_SOFT_RIGHT:
                        if (HG.softKeyRightCommand != -1)
                        {
                            HG.menuCommand(HG.softKeyRightCommand, 0);
                        }
                        break;

                    default:
                        break;
                }
            } else if (inPlay() && (key == KEY_SOFT_RIGHT))
            {
                // Outside a menu only the right soft key does anything, and only in play; other
                // keys are dropped.
                openPauseMenu();
            }
        }
    }

    private static boolean inPlay()
    {
        return (currentState == STATE_PLAY_LOADED) || (currentState == STATE_PLAY);
    }

    private void openPauseMenu()
    {
        HG.openMenuState();
        // The stack is emptied before menu 13 is pushed, so no earlier menu stays under it.
        HG.menuStack.removeAllElements();
        HG.pushMenu(13);
        overlayVisible = true;
    }

    void closeOverlay()
    {
        overlayVisible = false;
    }

    /**
     * pauseApp: the sounds stop and are remembered for resumeApp, and a game in play gets its
     * pause menu.
     */
    synchronized void pause()
    {
        HG.pauseSounds();
        // A menu already open is kept; the pause menu opens only over play itself.
        if (inPlay() && !HG.menuOpen)
        {
            openPauseMenu();
        }
    }

    private int virtualKey(final int keyCode)
    {
        if ((keyCode == KEY_SOFT_LEFT) || (keyCode == KEY_SOFT_RIGHT))
        {
            return keyCode;
        }
        // Soft keys are matched by their code before any game action. A key with no UP, DOWN or
        // FIRE action gives 0, which keyPressed drops.
        switch (getGameAction(keyCode))
        {
            case UP:
                return KEY_UP;

            case DOWN:
                return KEY_DOWN;

            case FIRE:
                return KEY_SELECT;

            default:
                return 0;
        }
    }

    protected void keyPressed(final int keyCode)
    {
        final int key = virtualKey(keyCode);
        if (key != 0)
        {
            // Each press replaces the held key and any release clears it, so with two keys down,
            // releasing either leaves none held.
            heldKey = key;
            // The event thread adds here and the canvas thread removes in handleKeys. Vector's
            // methods are synchronized, so both threads can use the queue.
            keyQueue.addElement(new Integer(key));
        }
    }

    protected void keyReleased(final int keyCode)
    {
        heldKey = -1;
    }

    static boolean isKeyDown(final int key)
    {
        return heldKey == key;
    }

    static void releaseKeys()
    {
        heldKey = -1;
    }

    /**
     * Drops the keys pressed and not yet handled.
     */
    static void resetInput()
    {
        keyQueue.removeAllElements();
    }

    /**
     * Nothing here takes pointer input (the MAIN_POINTER pack is never loaded), so there is no
     * pointer state to drop.
     */
    static void resetPointer()
    {
    }

    protected synchronized void paint(final Graphics g)
    {
        HG.setDrawArea(g, 0, 0, screenWidth, screenHeight);
        // Until loading opens the first menu, the loading screen is shown.
        if ((currentState == STATE_LOADING) || (HG.currentMenu == -1))
        {
            g.setColor(colors[1]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            final int barWidth = screenWidth - 40;
            g.setColor(colors[2]);
            // The fill is the bar's width times progress over 100, multiplied first so integer
            // division keeps it. On a 176 px screen the bar is 136 px and progress 50 fills 68,
            // where 136 * (50 / 100) would give 0. loader must be set before this is drawn.
            g.fillRect(20, screenHeight >> 1, barWidth * loader.progress / 100, 8);
            g.setColor(colors[3]);
            g.drawRect(20, screenHeight >> 1, barWidth, 8);
            return;
        }
        if (HG.menuOpen)
        {
            HG.paintMenu(g);
            return;
        }
        drawBackground(g);
        if (inPlay())
        {
            // The play screen: the figures of the running game, under the name of its mode.
            final String mode = practiceMode ? HG.getText(119) : HG.getText(MODE_NAMES[gameType - 1]);
            final int lineHeight = HG.getTextFontHeight(1) + 4;
            final int y = HG.topPad + lineHeight;
            HG.drawText(g, screenWidth >> 1, y, mode, 1, 1, 3, colors[3], colors[4]);
            // The stage is shown counting from 1, so stageIndex 0 reads as 1.
            HG.drawText(g, screenWidth >> 1, y + lineHeight, HG.getText(171) + ": " + (stageIndex + 1), 1, 1, 3,
                    colors[3], colors[4]);
            HG.drawText(g, screenWidth >> 1, y + 2 * lineHeight, HG.getText(160) + ": " + score, 1, 1, 3,
                    colors[3], colors[4]);
        }
    }

    /**
     * Fills the screen with colour 1 and draws the header, image 0, at the top centre.
     */
    static void drawBackground(final Graphics g)
    {
        g.setColor(colors[1]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        HG.drawImage(g, screenWidth >> 1, 0, 0, 0);
    }

    /**
     * The background is drawn afresh every frame, so a refresh that pushMenu asks for is done
     * once it has been drawn.
     */
    static void updateBackground()
    {
        menuRefresh = false;
    }

    void setTextBox(final int box, final int x, final int y, final int width, final int height, final int anchor)
    {
        // Text is drawn from the top of the box, so its height is not needed.
        textBoxes[box][BOX_X] = x;
        textBoxes[box][BOX_Y] = y;
        textBoxes[box][BOX_WIDTH] = width;
        // Only the low 8 bits of the anchor are kept; drawTextBox tests just their HCENTER bit.
        textBoxes[box][BOX_ANCHOR] = anchor & 0xFF;
    }

    void setTextBoxBounds(final int box, final int x, final int y, final int width, final int height)
    {
        textBoxes[box][BOUNDS_X] = x;
        textBoxes[box][BOUNDS_Y] = y;
        textBoxes[box][BOUNDS_WIDTH] = width;
        textBoxes[box][BOUNDS_HEIGHT] = height;
    }

    void setTextBoxScroll(final int box, final int speed, final int offset)
    {
        textBoxes[box][SCROLL_SPEED] = speed;
        textBoxes[box][SCROLL_OFFSET] = offset;
    }

    /**
     * Draws text in a box, clipped to the box's bounds. Text wider than the box scrolls sideways by
     * the box's speed each call, which is once a frame, and comes in again from the other side
     * once it has left; text that fits is placed by the anchor's HCENTER bit.
     */
    void drawTextBox(final String text, final int box, final int font, final Graphics g, final int style,
                     final int color, final int outline)
    {
        final int[] b = textBoxes[box];
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        // clipRect only narrows the current clip, so the clip is saved above and restored below;
        // drawing after this call is not held to the box.
        g.clipRect(b[BOUNDS_X], b[BOUNDS_Y], b[BOUNDS_WIDTH], b[BOUNDS_HEIGHT]);
        final int textWidth = fonts[font].stringWidth(text);
        int x = b[BOX_X];
        int anchor = 0;
        // Scrolling needs both text wider than the box and a nonzero speed; otherwise the text
        // stands still at the anchor's place.
        if ((textWidth > b[BOX_WIDTH]) && (b[SCROLL_SPEED] != 0))
        {
            x += b[SCROLL_OFFSET];
            // The offset drawn is the one before this step. With width 100, text 150 and speed -2
            // it runs 0, -2, -4 and so on, then once below -150 jumps to 100, so the text comes in
            // from the right again. A positive speed wraps the other way.
            b[SCROLL_OFFSET] += b[SCROLL_SPEED];
            if (b[SCROLL_OFFSET] < -textWidth)
            {
                b[SCROLL_OFFSET] = b[BOX_WIDTH];
            } else if (b[SCROLL_OFFSET] > b[BOX_WIDTH])
            {
                b[SCROLL_OFFSET] = -textWidth;
            }
        } else if ((b[BOX_ANCHOR] & Graphics.HCENTER) != 0)
        {
            // Half the width moves x to the box's middle: x 10 and width 100 give 60.
            x += b[BOX_WIDTH] >> 1;
            anchor = 1;
        }
        HG.drawText(g, x, b[BOX_Y], text, font, anchor, style, color, outline);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
