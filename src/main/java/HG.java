/*
 * Runs the MIDlet and holds, as static state, the loaders and services the game canvas uses. These
 * cover JAR resources for colors, fonts, language packs, images and sounds, record stores for
 * settings and saved data, a table-driven menu, sound through MMAPI players, and cropped drawing
 * helpers. initGame sets midlet first, since openResource, the language loaders and prepareSound
 * find resources through it; it then loads colors and fonts, measures font metrics, starts the
 * canvas thread and restores the seven setting bytes from store 1. Text flows from loadLanguage
 * and setLanguage into screenStrings and out through getText by packed id. Menus flow from
 * pushMenu through enterMenu into paintMenu, moveUp, moveDown, activateItem and menuCommand, which
 * all share the menu fields. loadSoundTable must run before any sound call because it allocates
 * the per-row player arrays, and setDrawArea sets the area that drawImage crops against.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every player that prepareSound creates gets this instance as its listener, so player events
 * arrive in playerUpdate; commandAction is empty, so Command events cause no action.
 */
public class HG extends MIDlet implements CommandListener, PlayerListener
{
    // delimiter tables (not referenced)
    private static final char[]          newlineCharacters    = {'\n', ' '};
    private static final char[]          breakCharacters      = {'-', ':', '/', '.'};
    private static final char[]          pauseCharacters      = {',', '?', ';', '!'};

    /**
     * Shared by randomInt, which masks the sign so callers get a nonnegative value below the
     * range.
     */
    private static       Random          random               = new Random();
    /**
     * Count read as the first int of resource c by readColors; initGame sets it to -1 beforehand,
     * so -1 remains when the resource cannot be opened.
     */
    private              int             colorCount;

    // record store information
    private static final String          RECORDSTORE_PREFIX   = "RECSTR";
    /**
     * Outcome of the last readRecord or writeRecord: 0 for success, -1 for a failed open, read or
     * write, and -2 when the store lacks room or is not found on write.
     */
    private static       int             recordStatus         = 0;
    /**
     * outBuffer and outStream are created once and reused by resetOutput, so data written through
     * outStream collects in outBuffer until the next reset; saveOutput then stores those bytes in
     * store 3.
     */
    static               ByteArrayOutputStream outBuffer;
    static               DataOutputStream      outStream;
    /**
     * Set by loadInput over the bytes of store 3; when that store has no record they keep whatever
     * streams they held before.
     */
    static               ByteArrayInputStream  inBuffer;
    static               DataInputStream       inStream;

    // language data
    private static final String          ELF_FILENAME         = "/ldf";
    private static final String          DEFAULT_LANGUAGE     = "";
    /**
     * ALWAYS packs are read by loadAllLanguages and NEVER packs are skipped there. SPECIAL packs
     * are read on demand by getText the first time one of their strings is asked for.
     */
    private static final byte            LOADFLAG_NEVER       = 0;
    private static final byte            LOADFLAG_ALWAYS      = 1;
    private static final byte            LOADFLAG_SPECIAL     = 4;

    /**
     * Indexed by the screen byte of a text id. Each name forms the resource name
     * /<language>.<name>.lng that loadLanguagePack reads. The last entry is the only screen whose
     * strings get $n substitution.
     */
    private static       String[]        screenNames          =
    {
            "MAIN",
            "MAIN_ADVANCED",
            "MAIN_LARGE",
            "MAIN_LARGE_2",
            "MAIN_LARGE_ADVANCED",
            "MAIN_POINTER",
            "S"
    };
    /**
     * Parallel to screenNames. With these values loadAllLanguages reads every screen except index
     * 5. Since index 5 is NEVER and getText only loads SPECIAL screens, ids in screen 5 resolve to
     * an empty string.
     */
    private static       byte[]          loadFlags            =
    {
            LOADFLAG_ALWAYS,
            LOADFLAG_ALWAYS,
            LOADFLAG_ALWAYS,
            LOADFLAG_ALWAYS,
            LOADFLAG_ALWAYS,
            LOADFLAG_NEVER,
            LOADFLAG_ALWAYS
    };
    /**
     * Marks a non-ALWAYS screen as wanted: loadAllLanguages loads such a screen while its flag is
     * set and drops its strings while it is clear.
     */
    private static       boolean[]       loadedFlags          = new boolean[screenNames.length];
    /**
     * Decoded strings per screen; null means not loaded, and an empty array means the pack's data
     * was shorter than its header declared.
     */
    private static       String[][]      screenStrings        = new String[screenNames.length][];
    /**
     * Raw pack bytes after the two-byte header. They are set only while loadLanguagePack decodes
     * and are read by readString; the finally block there clears them so the bytes can be
     * collected.
     */
    private static       byte[]          langData;

    /**
     * Language modes, taken from the second byte of the ldf resource; setLanguage chooses the
     * current language by them.
     */
    private static final byte            NONE                 = 0x00;
    private static final byte            DEFAULT_ONLY         = 0x01;
    private static final byte            REQUESTED_LANGUAGE   = 0x02;
    private static final byte            ELF_MULTI_LANGUAGE   = 0x03;
    /**
     * String encodings, taken from the first byte of each pack's data and applied by readString.
     */
    private static final byte            ELF_ENCODING_ANSI    = 0;
    private static final byte            ELF_ENCODING_UNICODE = 1;
    private static final byte            ELF_ENCODING_UTF8    = 2;

    /**
     * Stays NONE until loadLanguage reads a mode. While it is NONE, readString returns a fixed
     * placeholder and setLanguage fails.
     */
    private static       byte            langMode             = NONE;
    private static       String          defaultLang          = DEFAULT_LANGUAGE;
    /**
     * Pairs of requested code and language name, filled only in multi-language mode; setLanguage
     * matches column 0 and uses column 1.
     */
    private static       String[][]      langPairs            = null;
    /**
     * Language part of every pack file name; loadLanguagePack falls back to defaultLang when it is
     * null.
     */
    private static       String          currentLang          = DEFAULT_LANGUAGE;

    // sound data
    private static       int[][]         soundTable           = null;
    /**
     * Player per row, typed as Object. A row that shares another row's file has no entry of its
     * own here and reaches its player through playerState[row][2].
     */
    private static       Object[]        players;
    /**
     * Per row: [0] sound id, [1] file number and [2] the row whose player it uses, all -1 while
     * the row has no player.
     */
    public  static       int[][]         playerState;
    /**
     * Per-row status: -1 released, 0 playing, 1 stopped, 2 reached its end, 3 stopped by a pause
     * or a STOPPED event and due to resume, 4 requested while not playing.
     */
    public  static       byte[]          playerStatus;
    private static       int[]           volumes;
    /**
     * Sound id remembered for resumeSounds when a row goes to status 3; -1 otherwise.
     */
    private static       int[]           stoppedAt;
    public  static       long[]          startTimes;
    public  static       int             soundCount           = 0;
    private static       int             lastSound            = -1;
    /**
     * Levels on VolumeControl's 0 to 100 scale. startSound gives volumeHigh to plain effects, and
     * volumeLow to music, protected sounds and sound id 0.
     */
    private static       short           volumeHigh           = 85;
    private static       short           volumeLow            = 75;
    /**
     * While true, playIfNotPaused starts nothing and playerUpdate ignores every event.
     */
    public  static       boolean         paused               = false;
    private static       long            pauseTime            = 0L;
    /**
     * Indexed by column 2 of a sound row. The same index picks the MIME type in mimeTypes, so both
     * arrays must keep the same order and length.
     */
    private static       String[]        soundExtensions      =
    {
            ".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf",
            ".wav", ".aac", ".mp4", ".amr"
    };
    private static       String[]        mimeTypes            =
    {
            "audio/midi", "audio/amr", "audio/x-wav",
            "audio/mpeg", "", "audio/mmf", "", "audio/x-wav",
            "audio/aac", "audio/mp4", "audio/amr-wb"
    };
    /**
     * Created by loadSoundTable or playSoundGroup once a sound with flag bit 2 needs it.
     */
    private static       EventPump       soundThread;
    private static       boolean         soundsEnabled        = false;
    private static       boolean         musicEnabled         = false;
    private static       boolean         vibrateEnabled       = false;
    /**
     * When true, startSound rewinds a player to media time 0 before starting it, so a replayed
     * sound begins from the start.
     */
    private static       boolean         restartOnPlay        = true;
    private static       boolean         loopEnabled          = false;
    static               boolean         menuBusy             = false;
    static               boolean         menuLocked           = false;
    /**
     * When true, startSound leaves a playing sound alone when one of the old and new sounds uses
     * extension 0 (.mid) and the other extension 1 or 2 (.amr or .wav).
     */
    private static       boolean         chainSounds          = true;
    /**
     * Counts failed player creations in prepareSound; its retry runs only while this total is at
     * most 2.
     */
    private static       int             retryCount           = 0;
    /**
     * Limits the prepare-and-check loop in startSound to three passes; reset to 0 after each call.
     */
    private static       int             playRetries          = 0;

    // menu item types
    private static final int             MENUITEM_SWITCHMENU  = 101;
    /**
     * Item types inside menuTable rows. A switch item pushes the menu in its value field, a
     * command item calls menuCommand with value and payload, and a toggle item changes a setting.
     * Types 100 to 199 are selectable, moveUp and moveDown skip types below 100 or from 200 on,
     * and -1 hides an item.
     */
    private static final int             MENUITEM_COMMAND     = 102;
    private static final int             MENUITEM_TOGGLE      = 103;

    // every menu is a list of items: string id, value, type, payload
    private static       int[][]         menuTable            =
    {
            {116, 1, 101, -1, 119, 8, 102, -1, 127, 5, 101, -1, 117, 7, 101, -1, 122, 6, 101, -1, 111, 23, 101, -1},
            {112, 41, 102, -1, 131107, 40, 102, -1, 106, 65, 102, -1},
            {116, -1, 10, -1},
            {},
            {},
            {129, -1, 50, -1, 132, 0, 103, 1, 130, 1, 103, 1, 131, 2, 103, 1, 142, 7, 103, 1, 134, -1, 50, -1,
                    149, 3, 103, 2, 147, 4, 103, 2, -1, 15, 1, 1, -1, 16, 2, 2},
            {122, -1, 151, -1, -1, 1, 153, 0, -1, -1, 155, 10},
            {66, 17, 101, -1, 53, 9, 101, -1, 50, 43, 101, -1, 262159, 26, 101, -1, 48, 25, 101, -1, 70, 27, 101, -1,
                    52, 8, 101, -1, 65650, 32, 101, -1, 262165, 15, 101, -1, 65648, 31, 101, -1, 65652, 33, 101, -1,
                    75, 10, 101, -1, 262161, 40, 101, -1, 262155, 16, 101, -1, 64, 11, 101, -1},
            {21, 28, 101, 0, 22, 28, 101, 1, 23, 28, 101, 2},
            {-1, 2, 153, -1},
            {75, -1, 10, -1, 262167, 29, 101, 0, 262169, 29, 101, 1, 262171, 29, 101, 2, 262175, 29, 101, 3,
                    262173, 29, 101, 4, 262177, 29, 101, 5, 262179, 29, 101, 6, 262181, 29, 101, 7,
                    262183, 29, 101, 8, 262185, 29, 101, 9},
            {31, 30, 101, 0, 32, 30, 101, 1, 33, 30, 101, 2, 34, 30, 101, 3, 35, 30, 101, 4, 37, 30, 101, 6,
                    65642, 30, 101, 7, 65643, 30, 101, 8, 262163, 41, 101, -1, 262157, 42, 101, -1},
            {},
            {172, 44, 101, -1, 112, 7, 102, -1, 140, 24, 101, -1, 108, 18, 101, -1, 127, 5, 101, -1, 117, 7, 101, -1,
                    112, 7, 2, 2},
            {0, -1, 10, -1, 110, -1, 151, -1, 155, 17, 1, 1, 146, 18, 2, 0},
            {262164, -1, 151, -1},
            {262154, -1, 151, -1},
            {65, -1, 151, -1},
            {139, -1, 151, -1, -1, 13, 1, 1, -1, 2, 2, 0},
            {},
            {148, -1, 10, -1},
            {-1, -1, 10, -1},
            {-1, -1, 10, -1},
            {139, -1, 151, -1, 155, 11, 1, 1, 146, -1, 2, 0},
            {139, -1, 151, -1, -1, 70, 1, 1, -1, 2, 2, 0},
            {46, -1, 151, -1, 47, -1, 151, -1},
            {262158, -1, 151, -1},
            {-1, 4, 153, 0},
            {21, -1, 151, -1},
            {262166, -1, 151, -1},
            {55, -1, 151, -1},
            {65647, -1, 151, -1},
            {21, 34, 101, -1, 22, 35, 101, -1, 23, 36, 101, -1},
            {65651, -1, 151, -1},
            {65662, 37, 101, 0, 65663, 37, 101, 1, 65664, 37, 101, 2, 65665, 37, 101, 3, 65666, 37, 101, 4,
                    65667, 37, 101, 5, 65668, 37, 101, 6, 65669, 37, 101, 7, 65670, 37, 101, 8},
            {65671, 38, 101, 0, 65672, 38, 101, 1, 65673, 38, 101, 2, 65674, 38, 101, 3, 65675, 38, 101, 4,
                    65676, 38, 101, 5, 65677, 38, 101, 6, 65678, 38, 101, 7, 65679, 38, 101, 8},
            {65680, 39, 101, 0, 65681, 39, 101, 1, 65682, 39, 101, 2, 65683, 39, 101, 3, 65684, 39, 101, 4,
                    65685, 39, 101, 5, 65686, 39, 101, 6, 65687, 39, 101, 7, 65688, 39, 101, 8},
            {65689, -1, 151, -1},
            {65698, -1, 151, -1},
            {65707, -1, 151, -1},
            {262160, -1, 151, -1},
            {262162, -1, 151, -1},
            {262156, -1, 151, -1},
            {49, -1, 151, -1},
            {173, 168, 102, 0, 174, 168, 102, 1, 175, 168, 102, 2, 176, 168, 102, 3, 177, 168, 102, 4,
                    178, 168, 102, 5}
    };

    /**
     * Tracked by openMenuState and closeMenuState; command 3 of menuCommand saves the current menu
     * on menuStack only while this is true.
     */
    static               boolean         menuOpen             = true;
    /**
     * Row of menuTable being shown; pushMenu sets it before calling enterMenu, which reads
     * menuTable[currentMenu].
     */
    static               int             currentMenu          = -1;
    /**
     * Item number in the current menu, not an array offset; the item's four fields start at
     * selectedItem << 2.
     */
    private static       int             selectedItem         = 0;
    private static       int             firstSelectable      = 0;
    private static       int             lastSelectable       = 0;
    private static       boolean         scrollReset          = false;
    static               int             menuMargin           = 0;
    /**
     * Each push stores three Integers in the order menu, selected item, scroll offset; popMenu
     * takes them off in reverse order.
     */
    static               Stack           menuStack            = new Stack();
    /**
     * Caption per item, filled by enterMenu for items that are not text items; text items take
     * their lines from itemTexts.
     */
    private static       String[]        itemCaptions         = null;
    /**
     * Wrapped lines per text item (types 50 and 151 to 153), in the order those items appear.
     * paintMenu and computeMenuHeight find them by counting text items as they go.
     */
    private static       String[][]      itemTexts            = null;
    private static       int             itemCount            = 0;
    /**
     * One state per toggle item, in menu order: 1 means checked and 2 unchecked, as paintMenuItem
     * draws them.
     */
    private static       byte[]          checkBoxStates;
    /**
     * Vertical scroll of the menu content, kept between -(scrollLimit - contentHeight) and 0; a
     * negative value moves items up.
     */
    private static       int             scrollOffset         = 0;
    /**
     * Total height of all items as measured by computeMenuHeight, used to bound scrolling.
     */
    private static       int             scrollLimit          = 0;
    /**
     * Layout bounds that enterMenu recomputes from the frame heights of image rows 0 and 2 and
     * from the screen size.
     */
    static               int             topPad               = 0;
    static               int             textLeft             = 0;
    static               int             textRight            = 0;
    static               int             textBottom           = 0;
    /**
     * Content rectangle inside the text bounds, inset 10 pixels left and right and 2 pixels top
     * and bottom; items are painted and clipped inside it.
     */
    private static       int             contentX             = 0;
    private static       int             contentY             = 0;
    static               int             contentWidth         = 0;
    static               int             contentHeight        = 0;
    /**
     * Set from the value of a type 3 item in enterMenu; -1 when the menu has none.
     */
    static               int             selectableTop        = -1;
    /**
     * Command numbers run by the soft keys, -1 for no key; enterMenu fills them from type 1 and 2
     * items, or else with defaults.
     */
    static               int             softKeyLeftCommand   = -1;
    static               int             softKeyRightCommand  = -1;
    /**
     * Frame of image row 2 drawn for each soft key while that image is loaded; without it,
     * leftSoftText and rightSoftText are drawn instead.
     */
    private static       int             leftIconIndex        = -1;
    private static       int             rightIconIndex       = -1;
    private static       String          leftSoftText         = null;
    private static       String          rightSoftText        = null;
    /**
     * Recomputed by each paintMenu pass and read by moveDown and moveUp on the next key press, so
     * they describe the layout as last drawn.
     */
    private static       boolean         hasListItemBelow     = false;
    private static       boolean         hasTextItemAbove     = false;
    private static       boolean         hasListItem          = false;
    private static       int             lastListItem         = 0;
    private static       int             firstListItemBelow   = -1;
    private static       int             textItemAbove        = -1;
    /**
     * Seven persisted setting bytes, kept as record 1 of store 1. setCheckBoxState sets flags 1, 2
     * and 3 as one radio group, and isCheckBoxSet(0) reports true while none of the three is set.
     */
    private static       byte[]          settingsFlags        = new byte[7];

    // draw area
    public  static       int             drawY;
    /**
     * drawX, drawY, drawRight and drawBottom hold the area set by setDrawArea; drawImage skips
     * frames outside it and crops frames that cross its edges.
     */
    public  static       int             drawX;
    private static       int             drawRight;
    private static       int             drawBottom;
    public  static       int             drawWidth;
    public  static       int             drawHeight;
    /**
     * True when the draw area is the whole screen; drawImage then skips its own cropping.
     */
    private static       boolean         fullClip             = false;
    /**
     * Copies of the clip last set by applyClip; drawImage compares against them only while
     * clipActive is true, and applyClip clears that flag.
     */
    private static       int             clipTop;
    private static       int             clipLeft;
    private static       int             clipRight;
    private static       int             clipBottom;
    private static       boolean         clipActive           = false;

    // every image takes 12 entries: id, columns, rows, anchor, frame width, frame height,
    // x offset, y offset, group, palette, load mode, loaded flag
    public  static       short[]         imageData            =
    {
            0, 1, 1, 17, 0, 0, 0, 0, 1, 0, 1, 0,
            1, 4, 1, 20, 0, 0, 0, 0, 2, 0, 1, 0,
            2, 6, 1, 20, 0, 0, 0, 0, 2, 0, 1, 0,
            3, 4, 1, 3, 0, 0, 0, 0, 2, 0, 1, 0,
            4, 3, 1, 20, 0, 0, 0, 0, 2, 0, 1, 0,
            5, 3, 1, 20, 0, 0, 0, 0, 2, 0, 1, 0,
            350, 5, 5, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            351, 4, 4, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            352, 7, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            353, 4, 3, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            354, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            355, 5, 5, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            356, 4, 4, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            357, 7, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            358, 4, 3, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            359, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            360, 5, 5, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            361, 4, 4, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            362, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            363, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            364, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            365, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            366, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            367, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            368, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            369, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            370, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            371, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            372, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            373, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            374, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            375, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            376, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            377, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            378, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            379, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            380, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            381, 4, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            382, 5, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            383, 3, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            384, 4, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            385, 4, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            386, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            387, 9, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            388, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            389, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            390, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            391, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            392, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            393, 3, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            394, 3, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            395, 3, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            396, 6, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            397, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            398, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            399, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            400, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            401, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            402, 5, 1, 20, 0, 0, 0, 0, 3, 5, 1, 0,
            403, 5, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            404, 3, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            405, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            406, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            407, 1, 1, 20, 0, 0, 0, 0, 3, 4, 1, 0,
            408, 1, 1, 20, 0, 0, 0, 0, 3, 8, 1, 0,
            409, 5, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            410, 2, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            411, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            412, 4, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            413, 4, 1, 20, 0, 0, 0, 0, 3, 6, 1, 0,
            414, 4, 1, 20, 0, 0, 0, 0, 3, 7, 1, 0,
            415, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            416, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
            500, 4, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            501, 2, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            502, 2, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            503, 3, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            504, 3, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            505, 3, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            506, 1, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            507, 1, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            508, 1, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            509, 1, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            510, 1, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            511, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            512, 1, 2, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            513, 4, 4, 20, 0, 0, 0, 0, 4, 32, 2, 0,
            514, 3, 4, 20, 0, 0, 0, 0, 4, 32, 2, 0,
            515, 4, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            516, 3, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            517, 3, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            518, 1, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            519, 4, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            520, 1, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            521, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            522, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            523, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            524, 1, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            525, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            526, 4, 4, 20, 0, 0, 0, 0, 4, 32, 2, 0,
            527, 3, 4, 20, 0, 0, 0, 0, 4, 32, 2, 0,
            528, 4, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            529, 3, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            530, 4, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            531, 4, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            532, 1, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            533, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            534, 1, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            535, 3, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            536, 4, 4, 20, 0, 0, 0, 0, 4, 32, 2, 0,
            537, 3, 4, 20, 0, 0, 0, 0, 4, 32, 2, 0,
            538, 2, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            539, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            540, 2, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            541, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            542, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0,
            600, 4, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            601, 4, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            602, 4, 4, 20, 0, 0, 0, 0, 5, 9, 1, 0,
            603, 4, 4, 20, 0, 0, 0, 0, 5, 9, 1, 0,
            604, 4, 4, 20, 0, 0, 0, 0, 5, 10, 1, 0,
            605, 4, 4, 20, 0, 0, 0, 0, 5, 10, 1, 0,
            606, 4, 4, 20, 0, 0, 0, 0, 5, 11, 1, 0,
            607, 4, 4, 20, 0, 0, 0, 0, 5, 11, 1, 0,
            608, 4, 4, 20, 0, 0, 0, 0, 5, 12, 2, 0,
            609, 4, 4, 20, 0, 0, 0, 0, 5, 12, 2, 0,
            610, 2, 1, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            611, 2, 1, 20, 0, 0, 0, 0, 5, 0, 2, 0,
            612, 2, 2, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            613, 1, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            614, 2, 2, 20, 0, 0, 0, 0, 5, 13, 1, 0,
            615, 1, 4, 20, 0, 0, 0, 0, 5, 13, 1, 0,
            616, 2, 2, 20, 0, 0, 0, 0, 5, 14, 1, 0,
            617, 1, 4, 20, 0, 0, 0, 0, 5, 14, 1, 0,
            618, 2, 2, 20, 0, 0, 0, 0, 5, 15, 1, 0,
            619, 1, 4, 20, 0, 0, 0, 0, 5, 15, 1, 0,
            620, 1, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            621, 4, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            622, 1, 4, 20, 0, 0, 0, 0, 5, 16, 1, 0,
            623, 4, 4, 20, 0, 0, 0, 0, 5, 16, 1, 0,
            624, 1, 4, 20, 0, 0, 0, 0, 5, 17, 1, 0,
            625, 4, 4, 20, 0, 0, 0, 0, 5, 17, 1, 0,
            626, 1, 4, 20, 0, 0, 0, 0, 5, 18, 1, 0,
            627, 4, 4, 20, 0, 0, 0, 0, 5, 18, 1, 0,
            628, 1, 4, 20, 0, 0, 0, 0, 5, 19, 2, 0,
            629, 4, 4, 20, 0, 0, 0, 0, 5, 19, 2, 0,
            630, 3, 1, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            631, 3, 1, 20, 0, 0, 0, 0, 5, 31, 1, 0,
            632, 3, 1, 20, 0, 0, 0, 0, 5, 0, 2, 0,
            633, 4, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            634, 4, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            635, 4, 4, 20, 0, 0, 0, 0, 5, 28, 1, 0,
            636, 4, 4, 20, 0, 0, 0, 0, 5, 28, 1, 0,
            637, 4, 4, 20, 0, 0, 0, 0, 5, 29, 1, 0,
            638, 4, 4, 20, 0, 0, 0, 0, 5, 29, 1, 0,
            639, 4, 4, 20, 0, 0, 0, 0, 5, 30, 2, 0,
            640, 4, 4, 20, 0, 0, 0, 0, 5, 30, 2, 0,
            641, 1, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            642, 4, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            643, 1, 4, 20, 0, 0, 0, 0, 5, 24, 1, 0,
            644, 4, 4, 20, 0, 0, 0, 0, 5, 24, 1, 0,
            645, 1, 4, 20, 0, 0, 0, 0, 5, 25, 1, 0,
            646, 4, 4, 20, 0, 0, 0, 0, 5, 25, 1, 0,
            647, 1, 4, 20, 0, 0, 0, 0, 5, 26, 2, 0,
            648, 4, 4, 20, 0, 0, 0, 0, 5, 26, 2, 0,
            649, 4, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            650, 3, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            651, 4, 4, 20, 0, 0, 0, 0, 5, 20, 1, 0,
            652, 3, 4, 20, 0, 0, 0, 0, 5, 20, 1, 0,
            653, 4, 4, 20, 0, 0, 0, 0, 5, 21, 1, 0,
            654, 3, 4, 20, 0, 0, 0, 0, 5, 21, 1, 0,
            655, 4, 4, 20, 0, 0, 0, 0, 5, 22, 1, 0,
            656, 3, 4, 20, 0, 0, 0, 0, 5, 22, 1, 0,
            657, 4, 4, 20, 0, 0, 0, 0, 5, 23, 1, 0,
            658, 3, 4, 20, 0, 0, 0, 0, 5, 23, 1, 0,
            659, 2, 1, 20, 0, 0, 0, 0, 5, 0, 2, 0,
            660, 3, 1, 20, 0, 0, 0, 0, 5, 0, 2, 0,
            661, 2, 1, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            662, 2, 1, 20, 0, 0, 0, 0, 5, 27, 1, 0,
            663, 3, 1, 20, 0, 0, 0, 0, 5, 0, 1, 0,
            900, 8, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            901, 3, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            902, 3, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            903, 3, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            904, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            905, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            906, 10, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            907, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            908, 3, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            909, 2, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            910, 4, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            911, 5, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            912, 7, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            913, 5, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            914, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            915, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            916, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            917, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            918, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            919, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            920, 3, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            921, 3, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            922, 3, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            923, 3, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            924, 3, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            925, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            926, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            927, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            928, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            929, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            930, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            931, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            932, 4, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            933, 4, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            934, 4, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            935, 2, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            936, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            937, 2, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            938, 2, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            939, 2, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            940, 2, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
            1000, 6, 1, 20, 0, 0, 0, 0, 8, 0, 1, 0,
            1050, 1, 1, 20, 0, 0, 0, 0, 9, 0, 1, 0,
            1051, 1, 1, 20, 0, 0, 0, 0, 9, 0, 1, 0,
            1052, 1, 1, 20, 0, 0, 0, 0, 9, 0, 1, 0,
            1053, 3, 1, 20, 0, 0, 0, 0, 9, 0, 1, 0,
            1054, 2, 1, 20, 0, 0, 0, 0, 9, 0, 1, 0,
            1100, 1, 1, 20, 0, 0, 0, 0, 10, 0, 1, 0
    };
    /**
     * One Image per 12-entry row of imageData, so images[i] belongs to the row starting at
     * imageData[i * 12]. Fixed offsets elsewhere follow from this: imageData[5] is the frame
     * height of row 0, [16] and [17] the frame width and height of row 1, [28] and [29] those of
     * row 2, [41] the frame height of row 3, and [64] and [65] the frame size of row 5.
     */
    public  static       Image[]         images               = new Image[imageData.length / 12];
    /**
     * CRC-32 lookup table, built on the first crc32 call and kept for later calls.
     */
    private static       int[]           crcTable             = null;

    static               GameCanvas      gameCanvas           = null;
    static               HG              midlet               = null;
    /**
     * Counts the startApp calls that created the canvas; only the first builds it, and later calls
     * resume sound instead.
     */
    public  static       int             startCount           = 0;

    /**
     * Opens a JAR resource through the midlet's class, so midlet must already be set. A missing
     * resource or a failed lookup ends in a NullPointerException, which readColors and loadFonts
     * catch to keep their defaults. Names without a leading slash, such as c and f, are resolved
     * against the class's package.
     */
    private static DataInputStream openResource(final String name)
    {
        DataInputStream stream = null;
        try
        {
            InputStream resourceStream;
            if ((resourceStream = midlet.getClass().getResourceAsStream(name)) != null)
            {
                stream = new DataInputStream(resourceStream);
            }
        } catch (Exception ex)
        {
        }
        if (stream == null)
        {
            throw new NullPointerException();
        }
        return stream;
    }

    // splits a string at '|' and '\n' and wherever a line gets wider than the limit
    public static String[] wrapText(final String str, final Font fnt, final int maxWidth)
    {
        // Characters are measured one at a time. The current character's width is added first, and
        // if the line then passes maxWidth, the text so far becomes a line and the character
        // starts the next. With maxWidth 10 and every character 4 wide, abcd yields ab and cd,
        // since c would bring the width to 12.
        int index = 0;
        int start = 0;
        int width = 0;
        Vector vector = new Vector();
        int stringLength = str.length();
        vector.removeAllElements();
        while (index < stringLength)
        {
            char temp = str.charAt(index);
            width += fnt.charWidth(temp);
            // A '|' or '\n' ends the line and is dropped, and width restarts at 0 after it. Two
            // separators in a row give an empty line, as does a separator at the very end, since
            // the final substring is always added.
            if ((temp != '|') && (temp != '\n'))
            {
                // Breaks can fall between any two characters, not only at spaces. A single
                // character wider than maxWidth at the start of a line adds an empty line before
                // it.
                if (width > maxWidth)
                {
                    vector.addElement(str.substring(start, index));
                    width = fnt.charWidth(temp);
                    start = index;
                }
                index++;
            } else
            {
                vector.addElement(str.substring(start, index));
                width = 0;
                index++;
                start = index;
            }
        }
        // The remainder after the last break is added even when empty, so an empty input gives one
        // empty line and the result is never an empty array.
        vector.addElement(str.substring(start, index));
        int tempSize = vector.size();
        String[] string = new String[tempSize];
        for (int i = 0; i < tempSize; ++i)
        {
            string[i] = (String) vector.elementAt(i);
        }
        vector.removeAllElements();
        // Asks the VM to collect the temporary Vector; the returned array does not depend on it.
        System.gc();
        return string;
    }

    /** Generate a random number between zero and range_Num */
    public static final int randomInt(final int range_Num)
    {
        // A zero or negative range gives 0 instead of reaching the modulo.
        if (range_Num <= 0)
        {
            return 0;
        }
        // Clearing the sign bit makes the dividend nonnegative, so the result lies from 0 to
        // range_Num - 1. For example, a nextInt() of -7 becomes 2147483641, and modulo 5 that is
        // 1.
        return ((random.nextInt() & 0x7fffffff) % range_Num);
    }

    /**
     * Reads resource c as a count followed by that many ints, one per color, and stores the count
     * in colorCount. Any failure ends the read and returns what was built: null when the resource
     * is missing, or an array whose unread tail is 0 when the data is short.
     */
    private int[] readColors()
    {
        int[] array = null;
        DataInputStream dataInputStream = null;
        try
        {
            dataInputStream = new DataInputStream(openResource("c"));
            colorCount = dataInputStream.readInt();
            array = new int[colorCount];
            for (int loop = 0; loop < colorCount; ++loop)
            {
                array[loop] = dataInputStream.readInt();
                System.out.println("colorArray[" + loop + "]=" + array[loop]);
            }
        } catch (Exception ex)
        {
        } finally
        {
            try
            {
                // Closing in finally also covers a null stream when openResource threw; the
                // NullPointerException this raises is caught here.
                dataInputStream.close();
            } catch (Exception ex)
            {
            }
        }
        return array;
    }

    /**
     * Builds the three fonts for GameCanvas.fonts. Each slot starts as the default font, so any
     * slot the resource does not describe keeps it.
     */
    private static Font[] loadFonts()
    {
        Font[] fonts = new Font[3];
        for (int loop = 0; loop < 3; ++loop)
        {
            fonts[loop] = Font.getDefaultFont();
        }
        DataInputStream dataInputStream = null;
        try
        {
            dataInputStream = new DataInputStream(openResource("f"));
            // Resource f holds a short count and one short per font. Bit 0 selects a monospace
            // face, otherwise bit 2 a proportional one; bit 4 selects a small size, otherwise bit
            // 5 a large one; bits 6, 7 and 8 add bold, italic and underline. For example, 0x0051
            // sets bits 0, 4 and 6 and yields a small bold monospace font.
            short fontInfoCount = dataInputStream.readShort();
            for (int loop2 = 0; loop2 < fontInfoCount; ++loop2)
            {
                short fontInfo = dataInputStream.readShort();
                int face = Font.FACE_SYSTEM;
                int size = Font.SIZE_MEDIUM;
                int style = Font.STYLE_PLAIN;
                if ((fontInfo & 0x0001) == 1)
                {
                    face = Font.FACE_MONOSPACE;
                } else
                {
                    if (((fontInfo >> 2) & 0x0001) == 1)
                    {
                        face = Font.FACE_PROPORTIONAL;
                    }
                }
                if (((fontInfo >> 4) & 0x0001) == 1)
                {
                    size = Font.SIZE_SMALL;
                } else
                {
                    if (((fontInfo >> 5) & 0x0001) == 1)
                    {
                        size = Font.SIZE_LARGE;
                    }
                }
                if (((fontInfo >> 6) & 0x0001) == 1)
                {
                    style = Font.STYLE_BOLD;
                }
                if (((fontInfo >> 7) & 0x0001) == 1)
                {
                    style |= Font.STYLE_ITALIC;
                }
                if (((fontInfo >> 8) & 0x0001) == 1)
                {
                    style |= Font.STYLE_UNDERLINED;
                }
                // A count above three makes this index fail; the exception is caught and the fonts
                // built so far are returned.
                fonts[loop2] = Font.getFont(face, style, size);
            }
        } catch (Exception ex)
        {
        } finally
        {
            try
            {
                dataInputStream.close();
            } catch (Exception ex)
            {
            }
        }
        return fonts;
    }

    // measures the drawn glyph box of every font and packs x offset, y offset and height
    private static void buildFontMetrics()
    {
        // One packed int per font: byte 0 holds the x offset, byte 1 the y offset and byte 2 the
        // height. Each is a signed byte that drawText and getTextFontHeight read back with byte
        // casts.
        GameCanvas.fontMetrics = new int[3];
        // The white image is sized from font 0's line height and sample width plus 14, and the
        // sample is drawn at 7,7, leaving a 7-pixel margin on every side for ink that extends past
        // the font box.
        int height = GameCanvas.fonts[0].getHeight() + 14;
        int width = GameCanvas.fonts[0].stringWidth("(Fg?") + 14;
        int[] pixels = new int[height * width];
        Image metricImage = Image.createImage(width, height);
        Graphics graphics = metricImage.getGraphics();
        for (int loop = 0; loop < 3; ++loop)
        {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, width, height);
            graphics.setFont(GameCanvas.fonts[loop]);
            graphics.setColor(0, 0, 0);
            // The sample mixes a bracket, a capital, a descender and a question mark, so the scan
            // finds the full height that the font's glyphs actually use.
            graphics.drawString("(Fg?", 7, 7, Graphics.TOP | Graphics.LEFT);
            int minX = -1;
            int minY = -1;
            int maxY = -1;
            metricImage.getRGB(pixels, 0, width, 0, 0, width, height);
            // Pixel 0 lies inside the 7-pixel margin, so its color serves as the background and
            // the scan starts at index 1.
            int bkColorRGB = pixels[0] & 0x00FFFFFF;
            // Each pixel whose RGB differs from the background widens the ink box: minX is the
            // leftmost ink column, minY the topmost and maxY the lowest row.
            for (int loop2 = 1; loop2 < pixels.length; ++loop2)
            {
                int pixelY = loop2 / width;
                int pixelX = loop2 % width;
                if ((pixels[loop2] & 0x00FFFFFF) != bkColorRGB)
                {
                    if ((pixelX < minX) || (minX == -1))
                    {
                        minX = pixelX;
                    }
                    if ((pixelY < minY) || (minY == -1))
                    {
                        minY = pixelY;
                    }
                    if ((pixelY > maxY) || (maxY == -1))
                    {
                        maxY = pixelY;
                    }
                }
            }
            // When the measured ink is shorter than the font's line height, the missing rows are
            // split evenly above and below. With getHeight() 16 and maxY - minY of 11, diff is 2
            // and the stored height becomes 15.
            int fontHeight = maxY - minY;
            int diff = 0;
            if (fontHeight < GameCanvas.fonts[loop].getHeight())
            {
                diff = (GameCanvas.fonts[loop].getHeight() - fontHeight) / 2;
                fontHeight += diff * 2;
            }
            // The offsets move drawing so the ink starts where the caller asked: ink found at
            // column 9 gives -2, which drawText adds to x. The y offset also adds diff, so the
            // padding above is kept.
            int minDx = 7 - minX;
            int minDy = 7 - minY + diff;
            // Each field is cleared and then set from a byte cast. Masking the sign-extended value
            // keeps only its low 8 bits, so -2 is stored as 0xFE and read back as -2.
            GameCanvas.fontMetrics[loop] &= (~0x000000FF);
            GameCanvas.fontMetrics[loop] |= (byte) minDx & 0x000000FF;
            GameCanvas.fontMetrics[loop] &= (~0x0000FF00);
            GameCanvas.fontMetrics[loop] |= (byte) minDy << 8 & 0x0000FF00;
            GameCanvas.fontMetrics[loop] &= (~0x00FF0000);
            GameCanvas.fontMetrics[loop] |= (byte) fontHeight << 16 & 0x00FF0000;
        }
    }

    /**
     * Opens the store without creating it. Any failure to open, including a store that does not
     * exist, gives false, while a failure to close still gives true.
     */
    public static final boolean recordStoreExists(final int storeNumber)
    {
        RecordStore recStore;
        try
        {
            recStore = RecordStore.openRecordStore(RECORDSTORE_PREFIX + storeNumber, false);
        } catch (Exception ex)
        {
            return false;
        }
        if (recStore != null)
        {
            try
            {
                recStore.closeRecordStore();
            } catch (Exception ex)
            {
            }
        }
        return true;
    }

    /**
     * Returns record 1 of store RECSTR<n>, or null with recordStatus -1 when the store is missing,
     * has no record 1 or cannot be read. The store is closed in both cases.
     */
    private static byte[] readRecord(final int storeNumber)
    {
        RecordStore recStore = null;
        byte[] readData;
        recordStatus = -1;
        try
        {
            recStore = RecordStore.openRecordStore(RECORDSTORE_PREFIX + storeNumber, false);
            readData = recStore.getRecord(1);
            recordStatus = 0;
        } catch (Exception ex)
        {
            readData = null;
            recordStatus = -1;
        }
        if (recStore != null)
        {
            try
            {
                recStore.closeRecordStore();
            } catch (Exception ex)
            {
            }
        }
        return readData;
    }

    /**
     * Stores recordData as record 1 of store RECSTR<n>, creating the store when needed, and
     * returns recordStatus.
     */
    private static int writeRecord(final int storeNumber, final byte[] recordData)
    {
        RecordStore rs = null;
        boolean bAddRecord = false;
        recordStatus = 0;
        try
        {
            rs = RecordStore.openRecordStore(RECORDSTORE_PREFIX + storeNumber, true);
            // A new store first gets a one-byte record so that record 1 exists for setRecord;
            // bAddRecord notes that the store was just filled for this write.
            if (rs.getNumRecords() < 1)
            {
                rs.addRecord(recordData, 0, 1);
                bAddRecord = true;
            }
            // The write needs at least twice the data length free. For 100 bytes with 150
            // available, the status is -2 and record 1 is left as it was.
            if (rs.getSizeAvailable() < (recordData.length << 1))
            {
                recordStatus = -2;
            } else
            {
                // Clearing bAddRecord here keeps the store; the flag stays true only when the size
                // check or setRecord failed after the placeholder was added.
                rs.setRecord(1, recordData, 0, recordData.length);
                bAddRecord = false;
            }
        } catch (RecordStoreNotFoundException rse)
        {
            recordStatus = -2;
        } catch (Exception ex)
        {
            recordStatus = -1;
        }
        if (rs != null)
        {
            try
            {
                rs.closeRecordStore();
                // a newly created store that could not be written is removed again
                if (bAddRecord)
                {
                    if (recordStoreExists(storeNumber))
                    {
                        try
                        {
                            rs = RecordStore.openRecordStore(RECORDSTORE_PREFIX + storeNumber, false);
                            if (rs.getNumRecords() == 1)
                            {
                                rs.deleteRecord(1);
                            }
                            rs.closeRecordStore();
                            RecordStore.deleteRecordStore(RECORDSTORE_PREFIX + storeNumber);
                        } catch (Exception ex)
                        {
                        }
                    }
                }
            } catch (Exception ex)
            {
            }
        }
        return recordStatus;
    }

    /**
     * Empties the shared output buffer for a new save; outStream is created only once and keeps
     * writing into the same outBuffer object.
     */
    public static void resetOutput()
    {
        if (outBuffer == null)
        {
            outBuffer = new ByteArrayOutputStream();
        } else
        {
            outBuffer.reset();
        }
        if (outStream == null)
        {
            outStream = new DataOutputStream(outBuffer);
        }
    }

    /**
     * Writes the buffered bytes as record 1 of store 3; nothing is written when the buffer is
     * empty or was never created.
     */
    public static void saveOutput(final int slot)
    {
        byte[] data;
        if ((outBuffer != null) && ((data = outBuffer.toByteArray()).length > 0))
        {
            writeRecord(3, data);
        }
    }

    /**
     * Resets the output buffer and, when store 3 holds a record, opens inStream over its bytes so
     * they can be read back in the order they were written.
     */
    public static void loadInput(final int slot)
    {
        resetOutput();
        byte[] data;
        if ((data = readRecord(3)) != null)
        {
            inBuffer = new ByteArrayInputStream(data);
            inStream = new DataInputStream(inBuffer);
        }
    }

    /**
     * Reads resource /ldf: one skipped byte, the mode byte, a length byte and that many bytes of
     * default language code. In multi-language mode a pair count follows, then length-prefixed
     * code and language strings. Returns 0 on success, and -1 when the resource is missing, the
     * data cannot be read or the stream fails to close.
     */
    public static int loadLanguage()
    {
        final int STATUS_ERROR = -1;
        final int STATUS_SUCCESS = 0;
        boolean retval = false;

        InputStream inputStream;
        try
        {
            inputStream = midlet.getClass().getResourceAsStream(ELF_FILENAME);
        } catch (Exception e)
        {
            return STATUS_ERROR;
        }
        if (inputStream == null)
        {
            return STATUS_ERROR;
        }
        try
        {
            inputStream.read();

            langMode = (byte) inputStream.read();
            // Lengths are cast to signed bytes, so each string can be at most 127 bytes long. A
            // larger value turns negative, the array allocation throws and the method returns -1.
            byte[] strBuffer = new byte[(byte) inputStream.read()];
            inputStream.read(strBuffer);
            defaultLang = new String(strBuffer);
            System.out.println("m_languageDefault=" + defaultLang);
            if (langMode == ELF_MULTI_LANGUAGE)
            {
                byte pairCount = (byte) inputStream.read();
                langPairs = new String[pairCount][2];

                for (int loop = 0; loop < pairCount; loop++)
                {
                    strBuffer = new byte[(byte) inputStream.read()];
                    inputStream.read(strBuffer);
                    langPairs[loop][0] = new String(strBuffer);
                    strBuffer = new byte[(byte) inputStream.read()];
                    inputStream.read(strBuffer);
                    langPairs[loop][1] = new String(strBuffer);
                }
            }
            retval = true;
        } catch (Exception e)
        {
        } finally
        {
            try
            {
                inputStream.close();
            } catch (Exception e)
            {
                // A return in finally replaces the result of the try block, so a close failure
                // reports -1 even after a full read.
                return STATUS_ERROR;
            }
        }
        return (retval) ? STATUS_SUCCESS : STATUS_ERROR;
    }

    /**
     * Chooses currentLang by langMode and then loads the packs. Returns -1 in mode NONE, otherwise
     * the result of loadAllLanguages.
     */
    public static int setLanguage(final String strCode)
    {
        final int STATUS_ERROR = -1;
        final int STATUS_SUCCESS = 0;
        int statusCode = STATUS_SUCCESS;

        switch (langMode)
        {
            case NONE:
                statusCode = STATUS_ERROR;
                break;

            case DEFAULT_ONLY:
                currentLang = defaultLang;
                break;

            case REQUESTED_LANGUAGE:
                currentLang = strCode;
                break;

            // The first pair whose code equals strCode sets currentLang to its language. With no
            // match, currentLang keeps its previous value and the packs are loaded for that
            // language.
            case ELF_MULTI_LANGUAGE:
                boolean unfound = true;
                for (int loop = 0; ((loop < langPairs.length) && unfound); loop++)
                {
                    if (langPairs[loop][0].compareTo(strCode) == 0)
                    {
                        currentLang = langPairs[loop][1];
                        unfound = false;
                    }
                }
                break;

            default:
                break;
        }
        statusCode = (statusCode == STATUS_ERROR) ? STATUS_ERROR : loadAllLanguages();
        return statusCode;
    }

    /**
     * Goes through the screens in order and returns -1 at the first pack that fails to load. A
     * screen not yet loaded is read when its flag is ALWAYS, or when it is not NEVER and is marked
     * in loadedFlags. A loaded screen is dropped when it is not ALWAYS and not marked. Screens
     * that already hold strings are left as they are, so a language switch does not replace ALWAYS
     * screens already in memory.
     */
    public static int loadAllLanguages()
    {
        final int STATUS_ERROR = -1;
        final int STATUS_SUCCESS = 0;

        for (int loop = 0; loop < screenNames.length; loop++)
        {
            if (screenStrings[loop] == null)
            {
                if (((loadFlags[loop] == LOADFLAG_ALWAYS) || ((loadFlags[loop] != LOADFLAG_NEVER) && loadedFlags[loop]))
                        && (loadLanguagePack(loop) == STATUS_ERROR))
                {
                    return STATUS_ERROR;
                }
            } else
            {
                if ((loadFlags[loop] != LOADFLAG_ALWAYS) && !loadedFlags[loop])
                {
                    screenStrings[loop] = null;
                }
            }
        }
        return STATUS_SUCCESS;
    }

    /**
     * Reads /<currentLang>.<screen name>.lng into screenStrings[screenNumber]. Returns 0 after a
     * full read, and -1 when the file is missing, its length field is below 2, or the data is
     * shorter than declared (the screen then gets an empty array).
     */
    private static int loadLanguagePack(final int screenNumber)
    {
        final int STATUS_ERROR = -1;
        final int STATUS_SUCCESS = 0;
        int retval = STATUS_ERROR;

        InputStream inputStream = null;
        try
        {
            if (currentLang == null)
            {
                currentLang = defaultLang;
            }
            String name = "/" + currentLang + "." + screenNames[screenNumber] + "." + "lng";
            inputStream = midlet.getClass().getResourceAsStream(name);
            if (inputStream != null)
            {
                byte[] bytes = new byte[2];
                inputStream.read(bytes, 0, 2);
                // The first two bytes give the file length in little-endian order, header
                // included: bytes 0x10 and 0x01 give 272, leaving 270 bytes of data.
                int rawLength = ((((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF)) - 2);
                if (rawLength >= 0)
                {
                    bytes = new byte[rawLength];
                    if (inputStream.read(bytes) == rawLength)
                    {
                        // In the data, byte 0 is the encoding and bytes 1 and 2 hold the string
                        // count, little-endian; the offset table that readString uses starts at
                        // byte 3.
                        int len = ((bytes[2] & 0xFF) << 8) | (bytes[1] & 0xFF);
                        langData = bytes;
                        screenStrings[screenNumber] = new String[len];
                        for (int loop = 0; loop < len; loop++)
                        {
                            screenStrings[screenNumber][loop] = readString(loop);
                            // the last screen may include other strings of itself as "$n"
                            if (screenNumber == (screenStrings.length - 1))
                            {
                                int from = 0;
                                int to = 0;
                                final StringBuffer stringBuffer = new StringBuffer();
                                while (true)
                                {
                                    // Each $ is followed by one digit naming another string of
                                    // this screen, so only $0 to $9 work. The target should come
                                    // earlier in the file, since later strings are still null at
                                    // this point. For example, if string 2 is Bob and string 5 is
                                    // Hi $2!, string 5 becomes Hi Bob!.
                                    to = screenStrings[screenNumber][loop].indexOf("$", to);
                                    if (to == -1)
                                    {
                                        stringBuffer.append(screenStrings[screenNumber][loop].substring(from));
                                        screenStrings[screenNumber][loop] = stringBuffer.toString();
                                        break;
                                    }
                                    stringBuffer.append(screenStrings[screenNumber][loop].substring(from, to));
                                    stringBuffer.append(screenStrings[screenNumber][Integer.valueOf(
                                            screenStrings[screenNumber][loop].substring(to + 1, to + 2)).intValue()]);
                                    // Copying resumes after the two-character marker; the next
                                    // search starts one past the $, at the digit, which cannot
                                    // match.
                                    from = to + 2;
                                    to++;
                                }
                            }
                        }
                        retval = STATUS_SUCCESS;
                    } else
                    {
                        screenStrings[screenNumber] = new String[0];
                    }
                }
            }
        } catch (Exception e)
        {
            // An exception while reading still returns 0, so loadAllLanguages goes on to the next
            // screen with whatever strings were stored.
            retval = STATUS_SUCCESS;
        } finally
        {
            try
            {
                inputStream.close();
            } catch (Exception e)
            {
            }
            // langData is dropped after every pack, so only decoded strings stay in memory.
            langData = null;
        }
        return retval;
    }

    /**
     * Decodes string stringNumber from langData. The table of little-endian 16-bit offsets starts
     * at byte 3: string k begins at the offset stored in bytes 2k+3 and 2k+4 and ends at the next
     * entry. String 0 therefore runs from the offset in bytes 3 and 4 to the one in bytes 5 and 6.
     */
    private static String readString(final int stringNumber)
    {
        String retval = "";

        if (langMode == NONE)
        {
            return "null_3";
        }
        int n = (stringNumber + 1) << 1;
        // An index whose table entry lies past the data, or whose start offset does, gives an
        // empty string.
        if ((n < 0) || (n >= langData.length))
        {
            return "";
        }
        int endOffset = ((langData[4 + n] & 0xFF) << 8) | (langData[3 + n] & 0xFF);
        int startOffset = ((langData[2 + n] & 0xFF) << 8) | (langData[1 + n] & 0xFF);
        if (startOffset >= langData.length)
        {
            return "";
        }

        byte[] stringData = new byte[endOffset - startOffset];

        System.arraycopy(langData, startOffset, stringData, 0, stringData.length);
        // ANSI bytes are decoded with the platform's default charset. Unicode data is read as
        // little-endian 16-bit units, so 0x41 0x00 gives A and an odd trailing byte is ignored.
        // UTF-8 data gets a big-endian two-byte length prepended so that DataInputStream.readUTF
        // can decode it; a decoding failure leaves the empty string.
        switch (langData[0])
        {
            case ELF_ENCODING_ANSI:
                // Every encoding turns carriage returns into newlines, which wrapText treats as
                // line breaks.
                retval = new String(stringData, 0, stringData.length).replace('\r', '\n');
                break;

            case ELF_ENCODING_UNICODE:
                StringBuffer strBuffer = new StringBuffer(stringData.length / 2);
                for (int loop = 0; loop < (stringData.length - 1); loop += 2)
                {
                    strBuffer.append((char) (((stringData[loop + 1] & 0xFF) << 8) | (stringData[loop] & 0xFF)));
                }
                retval = strBuffer.toString().replace('\r', '\n');
                break;

            case ELF_ENCODING_UTF8:
                byte[] workingCopy = new byte[stringData.length + 2];
                workingCopy[0] = (byte) (stringData.length >>> 8);
                workingCopy[1] = (byte) (stringData.length);
                System.arraycopy(stringData, 0, workingCopy, 2, stringData.length);
                try
                {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(workingCopy));
                    retval = dis.readUTF().replace('\r', '\n');
                } catch (Exception e)
                {
                }
                break;

            default:
                break;
        }
        return retval;
    }

    // the low 16 bits select the string, the next 8 bits the screen
    public static String getText(final int id)
    {
        // Unpacking follows the layout above: an id of 0x20005 names string 5 of screen 2. Unknown
        // screens, out-of-range strings and screens that are not loaded give an empty string.
        String retval = "";

        int stringnum = id & 0xFFFF;
        int screennum = (id >> 16) & 0xFF;
        if ((screenStrings != null) && (screennum >= 0) && (screennum < screenStrings.length))
        {
            if (screenStrings[screennum] == null)
            {
                // A SPECIAL screen is loaded the first time it is asked for, and the lookup is
                // repeated once its strings exist; if the load leaves it null, the result stays
                // empty.
                if (loadFlags[screennum] == LOADFLAG_SPECIAL)
                {
                    loadLanguagePack(screennum);
                    if (screenStrings[screennum] != null)
                    {
                        retval = getText(id);
                    }
                }
            } else if ((stringnum >= 0) && (stringnum < screenStrings[screennum].length)
                    && (screenStrings[screennum][stringnum] != null))
            {
                retval = screenStrings[screennum][stringnum];
            }
        }
        return retval;
    }

    /**
     * Makes sure row soundIndex has a player. A row already bound to a file keeps its binding;
     * otherwise it joins another row with the same file number, or gets a new player created from
     * the JAR. If the bound player is still missing, every row on that file is cleared and the
     * method calls itself again while retryCount is at most 2.
     */
    private static void prepareSound(final int soundIndex)
    {
        if (soundIndex < 0)
        {
            return;
        }
        // Columns 0 to 2 of the row give the sound id, the file number and the extension index.
        int toPlay = soundTable[soundIndex][0];
        int fileNumber = soundTable[soundIndex][1];
        int fileExtension = soundTable[soundIndex][2];
        boolean newPlay = true;
        if (playerState[soundIndex][1] != -1)
        {
            newPlay = false;
        }
        if (newPlay)
        {
            // share the player of another entry that uses the same file
            for (int i = 0; i < soundCount; i++)
            {
                if (playerState[i][1] == fileNumber)
                {
                    newPlay = false;
                    // The joining row records the other row in [2] and gets no player of its own
                    // in players.
                    playerState[soundIndex][0] = toPlay;
                    playerState[soundIndex][1] = playerState[i][1];
                    playerState[soundIndex][2] = i;
                    break;
                }
            }
        }
        if (newPlay)
        {
            String prefix = "";
            // File numbers below 10 get a leading zero, so file 7 with extension 0 opens /07.mid,
            // and file 21 with extension 2 opens /21.wav.
            if (fileNumber < 10)
            {
                prefix = "0";
            }
            String fileName = "/" + prefix + fileNumber + soundExtensions[fileExtension];
            String mimeType = mimeTypes[fileExtension];
            InputStream inputStream = null;
            try
            {
                inputStream = midlet.getClass().getResourceAsStream(fileName);
            } catch (Exception anException)
            {
            }
            try
            {
                // A null stream from a missing resource throws here, so no player is created and
                // the retry below takes over.
                inputStream.available();
                players[soundIndex] = Manager.createPlayer(inputStream, mimeType);
            } catch (Exception anException)
            {
            }
            Player aPlayer = (Player) players[soundIndex];
            try
            {
                // realize and prefetch are each tried on their own so one failure does not skip
                // the next call; startSound later plays a player only when it reports PREFETCHED.
                aPlayer.realize();
            } catch (Exception anException)
            {
            }
            try
            {
                aPlayer.prefetch();
            } catch (Exception anException)
            {
            }
            try
            {
                // This instance becomes the player's listener, so the player's events reach
                // playerUpdate.
                aPlayer.addPlayerListener(midlet);
            } catch (Exception anException)
            {
            }
            players[soundIndex] = aPlayer;
            playerState[soundIndex][0] = toPlay;
            // A row that created its own player points [2] at itself.
            playerState[soundIndex][2] = soundIndex;
            playerState[soundIndex][1] = fileNumber;
            try
            {
                inputStream.close();
            } catch (Exception anException)
            {
            }
        }
        // A row that joined another row's player checks that row's slot, so a failed shared player
        // clears every row of the file together.
        if (players[playerState[soundIndex][2]] == null)
        {
            for (int i = 0; i < soundCount; i++)
            {
                if (playerState[i][1] == playerState[soundIndex][1])
                {
                    playerState[i][2] = -1;
                    playerState[i][1] = -1;
                    playerState[i][0] = -1;
                }
            }
            if (++retryCount <= 2)
            {
                prepareSound(soundIndex);
            }
        }
    }

    /**
     * Starts the sound with id toPlay when its priority beats every playing sound on its channel
     * (column 8). Lower-priority sounds on the same channel are released first; then the player is
     * prepared if needed, rewound, started and given a volume.
     */
    private static void startSound(final int toPlay)
    {
        Player aPlayer = null;
        int curSound = findSoundIndex(toPlay);
        int highestPriority = Integer.MIN_VALUE;
        if (curSound < 0)
        {
            return;
        }
        // Only rows in status 0 count, and the new sound must be strictly higher. A priority 2
        // sound on channel 2 cannot start while another priority 2 sound plays there, and a sound
        // that is already playing blocks its own restart.
        for (int loop = 0; loop < soundCount; loop++)
        {
            if (playerStatus[loop] == 0)
            {
                int priority = soundTable[loop][3];
                if ((highestPriority < priority) && (soundTable[curSound][8] == soundTable[loop][8]))
                {
                    highestPriority = priority;
                }
            }
        }
        boolean startingSoundFound = soundTable[curSound][3] > highestPriority;
        if (!startingSoundFound)
        {
            return;
        }
        int itemToPlay = findSoundIndex(toPlay);
        if (itemToPlay >= 0)
        {
            // stop lower priority sounds of the same channel
            int priority = soundTable[itemToPlay][3];
            boolean isProtected = ((soundTable[itemToPlay][4] >> 5) & 0x01) == 1;
            // A row is cut when its priority is lower and it is playing or requested (status 0 or
            // 4), and also, whatever its priority, when it has reached its end (status 2), subject
            // to the checks below.
            for (int loop = 0; loop < soundCount; loop++)
            {
                boolean shouldChopSound = soundTable[loop][3] < priority;
                if ((playerStatus[loop] != 0) && (playerStatus[loop] != 4))
                {
                    shouldChopSound = false;
                }
                if (playerStatus[loop] == 2)
                {
                    shouldChopSound = true;
                }
                if (shouldChopSound)
                {
                    int oldSound = playerState[loop][0];
                    int flags = soundTable[loop][4];
                    // Flag bit 3 marks music, bit 4 an exclusive sound and bit 5 a protected one.
                    // An exclusive sound is stopped only when it is music and the new sound is
                    // protected, or when neither is. A sound on another channel is never stopped
                    // here.
                    boolean isMusic = ((flags >> 3) & 0x01) == 1;
                    boolean exclusive = ((flags >> 4) & 0x01) == 1;
                    boolean shouldStop = false;
                    if (exclusive)
                    {
                        if ((isMusic && isProtected) || (!isMusic && !isProtected))
                        {
                            shouldStop = true;
                        }
                    } else
                    {
                        shouldStop = true;
                    }
                    if ((findSoundIndex(oldSound) >= 0)
                            && (soundTable[findSoundIndex(oldSound)][8] != soundTable[itemToPlay][8]))
                    {
                        shouldStop = false;
                    }
                    if (shouldStop)
                    {
                        boolean proceed = true;
                        int targetSound = findSoundIndex(oldSound);
                        if (targetSound >= 0)
                        {
                            // With chainSounds set, a .mid sound and a .amr or .wav sound do not
                            // cut each other, whichever of them is the new one.
                            if (chainSounds)
                            {
                                int oldType = soundTable[targetSound][2];
                                int newType = soundTable[findSoundIndex(toPlay)][2];
                                if (((oldType == 0) && ((newType == 1) || (newType == 2)))
                                        || (((oldType == 1) || (oldType == 2)) && (newType == 0)))
                                {
                                    proceed = false;
                                }
                            }
                            if (proceed)
                            {
                                playerStatus[targetSound] = 1;
                                releaseSound(oldSound);
                            }
                        }
                    }
                }
            }
        }
        // Row whose player this sound uses; -1 means it has none yet.
        int soundNum = playerState[curSound][2];
        boolean canPlay = false;
        // Up to three passes. A row without a player is prepared, and a player that is not
        // PREFETCHED makes all sounds release so the next pass can prepare it again. Only a
        // PREFETCHED player is started.
        while ((!canPlay) && (playRetries < 3))
        {
            if (soundNum < 0)
            {
                prepareSound(curSound);
                soundNum = playerState[curSound][2];
            }
            if ((soundNum >= 0) && (players[soundNum] != null))
            {
                aPlayer = (Player) players[soundNum];
                canPlay = aPlayer.getState() == Player.PREFETCHED;
                if (!canPlay)
                {
                    releaseAllSounds();
                }
            }
            playRetries++;
        }
        playRetries = 0;
        if (canPlay)
        {
            try
            {
                int status = aPlayer.getState();
                if ((status != Player.PREFETCHED) && (status != Player.CLOSED))
                {
                    aPlayer.prefetch();
                }
            } catch (Exception anException)
            {
                return;
            }
            try
            {
                if (restartOnPlay)
                {
                    aPlayer.setMediaTime(0L);
                }
            } catch (Exception anException)
            {
            }
            try
            {
                // One play per start; a sound plays again only when playerUpdate starts it anew
                // after it ends.
                aPlayer.setLoopCount(1);
                // Status 0 is set before start so that the events the player sends are matched to
                // this row by playerUpdate.
                playerStatus[curSound] = 0;
                aPlayer.start();
            } catch (Exception anException)
            {
            }
            try
            {
                VolumeControl vc = (VolumeControl) aPlayer.getControl("VolumeControl");
                int flags = soundTable[curSound][4];
                boolean protectedSound = ((flags >> 5) & 0x01) == 1;
                boolean isMusic = ((flags >> 3) & 0x01) == 1;
                // Plain effects get volumeHigh, except sound id 0, which gets volumeLow like music
                // and protected sounds. For example, sound 15 with flags 3 plays at 85, and sound
                // 1 with flags 8, which marks music, plays at 75.
                if (!protectedSound && !isMusic)
                {
                    if (toPlay == 0)
                    {
                        vc.setLevel(volumeLow);
                        volumes[curSound] = volumeLow;
                        return;
                    }
                    vc.setLevel(volumeHigh);
                    volumes[curSound] = volumeHigh;
                    return;
                }
                vc.setLevel(volumeLow);
                volumes[curSound] = volumeLow;
            } catch (Exception anException)
            {
            }
        }
    }

    /**
     * Stops the player that the row of sound toStop uses and marks the row stopped. Unless flag
     * bit 1 is set, the player is deallocated or closed and the row goes back to -1, so the next
     * start prepares a new one. In the shown table, rows with flags 3 keep their player and music
     * rows with flags 8 lose it.
     */
    public static void stopSound(final int toStop)
    {
        if (toStop < 0)
        {
            return;
        }
        int curSound = findSoundIndex(toStop);
        int soundIndex = playerState[curSound][2];
        if (soundIndex >= 0)
        {
            Player aPlayer = (Player) players[soundIndex];
            try
            {
                if (aPlayer.getState() != Player.CLOSED)
                {
                    aPlayer.stop();
                }
            } catch (Exception ex)
            {
            }
            playerStatus[curSound] = 1;
            // flag bit 1 keeps the player allocated
            boolean keepPlayer = ((soundTable[curSound][4] >> 1) & 0x01) == 1;
            if (!keepPlayer)
            {
                try
                {
                    // deallocate moves a PREFETCHED player back to REALIZED, so the next check
                    // then closes it.
                    if (aPlayer.getState() == Player.PREFETCHED)
                    {
                        aPlayer.deallocate();
                    }
                    if ((aPlayer.getState() == Player.REALIZED) || (aPlayer.getState() == Player.UNREALIZED))
                    {
                        aPlayer.close();
                    }
                } catch (Exception ex)
                {
                }
                players[curSound] = null;
                playerState[curSound][0] = -1;
                playerState[curSound][1] = -1;
                playerState[curSound][2] = -1;
                playerStatus[curSound] = -1;
            }
        }
    }

    /**
     * Maps a player event to a sound row: first the row whose own player sent it, then the first
     * playing row (status 0) that uses that row's player. Events for players that no playing row
     * uses are ignored.
     */
    public void playerUpdate(final Player player, String event, Object data1)
    {
        if (paused)
        {
            return;
        }
        int soundIndex = -1;
        // Only rows holding their own player match here; rows that joined them have no entry in
        // players and are found by the next loop.
        for (int i = 0; i < soundCount; i++)
        {
            if (player == players[i])
            {
                soundIndex = i;
                break;
            }
        }
        int soundNum = -1;
        int curSound = -1;
        for (int i = 0; i < soundCount; i++)
        {
            if ((soundIndex == playerState[i][2]) && (playerStatus[i] == 0))
            {
                soundNum = playerState[i][0];
                curSound = findSoundIndex(soundNum);
                break;
            }
        }
        if (curSound < 0)
        {
            return;
        }
        // The events are compared by reference, which matches when the player passes
        // PlayerListener's own constants.
        if (event == STOPPED)
        {
            // A STOPPED event counts only for a playing or requested row. The row goes to status 3
            // and remembers its id, so resumeSounds can start it again.
            if ((playerStatus[curSound] != 0) && (playerStatus[curSound] != 4))
            {
                return;
            }
            stoppedAt[curSound] = playerState[curSound][0];
            playerStatus[curSound] = 3;
            return;
        }
        if (event == END_OF_MEDIA)
        {
            // At the end of media the row is released and marked finished (2). Column 6 decides
            // what follows: 99 calls GameLogic.onTutorialSoundEnd, and a positive value is played
            // as the next sound, so sound 0 is followed by sound 1. Otherwise, music picks its
            // next track.
            releaseSound(soundNum);
            playerStatus[curSound] = 2;
            int finishedSound = playerState[curSound][0];
            boolean isMusic = ((soundTable[curSound][4] >> 3) & 0x01) == 1;
            if (soundTable[curSound][6] == 99)
            {
                playerStatus[curSound] = 2;
                GameLogic.onTutorialSoundEnd();
                return;
            }
            if (soundTable[curSound][6] > 0)
            {
                playerStatus[curSound] = 2;
                playSoundGroup(soundTable[curSound][6]);
                return;
            }
            if (isMusic)
            {
                // music continues with another sound of its group
                int nextSound = finishedSound;
                // Music with a group (column 5 at least 0) picks at random among the other sounds
                // of that group, and only when there are at least two of them; otherwise the same
                // sound plays again. In the shown table every group is -1, so a finished music
                // track restarts.
                if (soundTable[curSound][5] >= 0)
                {
                    int groupToPlay = soundTable[curSound][5];
                    Vector nums = new Vector(1, 1);
                    for (int i = 0; i < soundCount; i++)
                    {
                        if ((soundTable[curSound][5] >= 0) && (soundTable[i][5] == groupToPlay)
                                && (finishedSound != soundTable[i][0]))
                        {
                            nums.addElement(new Integer(soundTable[i][0]));
                        }
                    }
                    int size;
                    if ((size = nums.size()) > 1)
                    {
                        // The candidates exclude the finished sound, so this loop ends after its
                        // first draw.
                        while (nextSound == finishedSound)
                        {
                            nextSound = ((Integer) nums.elementAt(randomInt(size))).intValue();
                        }
                    }
                }
                if (nextSound < 0)
                {
                    nextSound = soundTable[curSound][0];
                }
                playerStatus[curSound] = 2;
                playSoundGroup(nextSound);
            }
        }
    }

    /**
     * Builds soundTable from the fixed rows below, keeping only rows whose file is in the JAR, and
     * resets all per-row state. Rows with flag bit 0 get their player prepared at once, and any
     * row with flag bit 2 makes the EventPump thread start.
     */
    public static void loadSoundTable()
    {
        int size = 0;
        // columns: id, file number, extension, priority, flags, group, follow-up sound, -, channel
        final int[][] initialToLoad =
        {
                {0, 0, 0, 1, 3, -1, 1, 4995, 1},
                {1, 1, 0, 1, 8, -1, -1, 48362, 1},
                {2, 2, 0, 1, 8, -1, -1, 38238, 1},
                {3, 3, 0, 1, 8, -1, -1, 37281, 1},
                {4, 4, 0, 1, 8, -1, -1, 37593, 1},
                {5, 5, 0, 1, 8, -1, -1, 35414, 1},
                {6, 6, 0, 1, 8, -1, -1, 71246, 1},
                {7, 7, 0, 1, 8, -1, -1, 36401, 1},
                {8, 8, 0, 1, 8, -1, -1, 38425, 1},
                {9, 9, 0, 1, 8, -1, -1, 67850, 1},
                {10, 10, 0, 1, 8, -1, -1, 36254, 1},
                {11, 11, 0, 1, 8, -1, -1, 64620, 1},
                {12, 13, 0, 2, 8, -1, 99, 6527, 1},
                {13, 14, 0, 2, 8, -1, 99, 7580, 1},
                {14, 15, 0, 2, 8, -1, 99, 3902, 1},
                {15, 21, 2, 2, 3, -1, -1, 1894, 2},
                {16, 22, 2, 2, 3, -1, -1, 1894, 2},
                {17, 23, 2, 2, 3, -1, -1, 1370, 2},
                {18, 24, 2, 2, 3, -1, -1, 1994, 2},
                {19, 25, 2, 3, 3, -1, -1, 1000, 2},
                {20, 26, 2, 2, 3, -1, -1, 1400, 2},
                {21, 27, 2, 3, 3, -1, -1, 681, 2},
                {22, 28, 2, 2, 3, -1, -1, 1800, 2},
                {23, 29, 2, 2, 3, -1, -1, 488, 2},
                {24, 30, 2, 2, 3, -1, -1, 639, 2},
                {25, 31, 2, 3, 3, -1, -1, 1800, 2},
                {26, 32, 2, 3, 3, -1, -1, 1000, 2}
        };

        // only sounds whose file exists are kept
        boolean[] loadThisSound = new boolean[initialToLoad.length];
        for (int loop = 0; loop < initialToLoad.length; loop++)
        {
            String resourcestring;
            if (initialToLoad[loop][1] < 10)
            {
                resourcestring = "/0" + initialToLoad[loop][1] + soundExtensions[initialToLoad[loop][2]];
            } else
            {
                resourcestring = "/" + initialToLoad[loop][1] + soundExtensions[initialToLoad[loop][2]];
            }
            // This lookup goes through String's class with an absolute path, so it does not depend
            // on midlet.
            InputStream is = "".getClass().getResourceAsStream(resourcestring);
            if (is == null)
            {
                loadThisSound[loop] = false;
            } else
            {
                loadThisSound[loop] = true;
                size++;
                try
                {
                    is.close();
                } catch (Exception ex)
                {
                }
            }
        }
        // Kept rows are copied in their original order, so when a file is missing every later row
        // moves up and its row number no longer equals its id.
        soundTable = new int[size][9];
        int tablesize = 0;
        for (int loop = 0; loop < initialToLoad.length; loop++)
        {
            if (loadThisSound[loop])
            {
                System.arraycopy(initialToLoad[loop], 0, soundTable[tablesize], 0, initialToLoad[loop].length);
                tablesize++;
            }
        }

        soundCount = soundTable.length;
        // The per-row arrays are sized on the first call only; later calls reuse them and reset
        // the first soundCount entries.
        if (players == null)
        {
            players = new Object[soundCount];
            playerState = new int[soundCount][4];
            playerStatus = new byte[soundCount];
            stoppedAt = new int[soundCount];
            startTimes = new long[soundCount];
            volumes = new int[soundCount];
        }
        for (int loop = 0; loop < soundCount; loop++)
        {
            playerState[loop][0] = -1;
            playerState[loop][1] = -1;
            playerState[loop][2] = -1;
            playerStatus[loop] = -1;
            volumes[loop] = -1;
            stoppedAt[loop] = -1;
            startTimes[loop] = -1L;
            players[loop] = null;
        }
        System.gc();
        boolean startedEventPump = false;
        for (int loop = 0; loop < soundCount; loop++)
        {
            int flags = soundTable[loop][4];
            boolean threaded = ((flags >> 2) & 0x01) == 1;
            // Bit 0 asks for preloading. In the shown table the rows with flags 3 (sounds 0 and 15
            // to 26) are prepared here, while music rows with flags 8 wait for their first play.
            // No shown row sets bit 2, so this table does not start the EventPump.
            if (((flags & 0x01) == 1) && (players[loop] == null))
            {
                prepareSound(loop);
            }
            if (threaded)
            {
                startedEventPump = true;
            }
        }
        if (startedEventPump && (soundThread == null))
        {
            soundThread = new EventPump();
            soundThread.start();
        }
    }

    /**
     * sound is looked up by its id. Nothing plays while all sound is off (setting 0).
     * Music needs setting 1 or 3; other sounds need setting 2 or 3 unless they sit in row 0. With
     * a group in column 5, one member, possibly this one, is picked at random.
     */
    public static void playSoundGroup(int sound)
    {
        // A negative id, or an id with no row, plays nothing.
        int itemToPlay;
        if ((sound < 0) || ((itemToPlay = findSoundIndex(sound)) < 0))
        {
            return;
        }
        int flags = soundTable[itemToPlay][4];
        boolean isMusic = ((flags >> 3) & 0x01) == 1;
        // With only flag 2 set, music returns here while effects play; with flag 3 set, both play;
        // with none of flags 1 to 3 set, nothing plays.
        if ((isMusic && !isCheckBoxSet(1) && !isCheckBoxSet(3))
                || (!isMusic && !isCheckBoxSet(2) && (itemToPlay != 0) && !isCheckBoxSet(3))
                || isCheckBoxSet(0))
        {
            return;
        }
        boolean threaded = ((flags >> 2) & 0x01) == 1;
        int soundToPlay = sound;
        // Group members are collected including this sound, so in a group of three each has a
        // one-in-three chance; a group of one plays the requested sound.
        if (soundTable[itemToPlay][5] >= 0)
        {
            Vector nums = new Vector(1, 1);
            int groupToPlay = soundTable[itemToPlay][5];
            for (int i = 0; i < soundCount; i++)
            {
                if ((soundTable[itemToPlay][5] >= 0) && (soundTable[i][5] == groupToPlay))
                {
                    nums.addElement(new Integer(soundTable[i][0]));
                }
            }
            int size;
            if ((size = nums.size()) > 1)
            {
                soundToPlay = ((Integer) nums.elementAt(randomInt(size))).intValue();
            }
        }
        if (threaded)
        {
            if (!EventPump.running)
            {
                soundThread = new EventPump();
                soundThread.start();
            }
            EventPump.enqueue(soundToPlay);
        } else
        {
            playIfNotPaused(soundToPlay);
        }
        // Status 4 marks a requested row that is not yet playing, while a row already playing
        // keeps status 0. The status goes to the row of the requested id even when another group
        // member was picked.
        if (playerStatus[itemToPlay] != 0)
        {
            playerStatus[itemToPlay] = 4;
        }
    }

    /**
     * Threaded sounds (flag bit 2) are handed to EventPump.dispatch; all others are stopped
     * directly through stopSound.
     */
    public static void releaseSound(final int releasedSound)
    {
        int curSound;
        if ((releasedSound < 0) || ((curSound = findSoundIndex(releasedSound)) < 0))
        {
            return;
        }
        boolean releaseThrough = ((soundTable[curSound][4] >> 2) & 0x01) == 1;
        if (releaseThrough)
        {
            EventPump.dispatch(releasedSound);
            return;
        }
        stopSound(releasedSound);
    }

    public static void releaseAllSounds()
    {
        // Rows without a player hold -1 in playerState[loop][0], which releaseSound ignores.
        for (int loop = 0; loop < soundCount; loop++)
        {
            releaseSound(playerState[loop][0]);
        }
    }

    public static void playIfNotPaused(final int sound)
    {
        if (!paused)
        {
            startSound(sound);
        }
    }

    /**
     * Clears the pause and restarts one remembered sound. Of all rows in status 3 the one with the
     * highest row number wins, and it goes through playSoundGroup, so the sound settings still
     * apply.
     */
    public static void resumeSounds()
    {
        paused = false;
        int soundToPlay = -1;
        for (int loop = 0; loop < soundCount; loop++)
        {
            if ((playerStatus[loop] == 3) && (stoppedAt[loop] > -1))
            {
                soundToPlay = stoppedAt[loop];
            }
        }
        if (soundToPlay > -1)
        {
            playSoundGroup(soundToPlay);
        }
    }

    /**
     * Releases every playing or requested sound. Music, protected sounds and sound 0 are
     * remembered with status 3 for resumeSounds, while other effects are dropped. pauseTime keeps
     * the time of the first pause while pauses repeat.
     */
    public static void pauseSounds()
    {
        if (!paused)
        {
            pauseTime = System.currentTimeMillis();
        }
        paused = true;
        for (int loop = 0; loop < soundCount; loop++)
        {
            if ((playerStatus[loop] == 0) || (playerStatus[loop] == 4))
            {
                int itemToRelease = playerState[loop][0];
                releaseSound(itemToRelease);
                int flags = soundTable[findSoundIndex(itemToRelease)][4];
                if ((((flags >> 3) & 0x01) == 1) || (((flags >> 5) & 0x01) == 1) || (itemToRelease == 0))
                {
                    stoppedAt[loop] = itemToRelease;
                    playerStatus[loop] = 3;
                }
            }
        }
    }

    /**
     * Returns the row of a sound id. Rows are searched by playerState first and then by soundTable
     * column 0; -1 when neither holds the id.
     */
    public static int findSoundIndex(final int soundToFind)
    {
        int index = -1;
        for (int loop = 0; loop < soundCount; loop++)
        {
            if (playerState[loop][0] == soundToFind)
            {
                index = loop;
                break;
            }
        }
        if (index == -1)
        {
            for (int loop = 0; loop < soundCount; loop++)
            {
                if (soundTable[loop][0] == soundToFind)
                {
                    return loop;
                }
            }
        }
        return index;
    }

    /**
     * Draws the background, the menu items and the soft keys. Each item is first measured with a
     * null Graphics and painted only when it touches the content area, is selected, or is not a
     * list item. The pass also recomputes the flags that moveDown and moveUp read.
     */
    public static void paintMenu(final Graphics g)
    {
        setDrawArea(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawBackground(g);
        GameCanvas.updateBackground();

        if (currentMenu != -1)
        {
            final int[] menu = menuTable[currentMenu];
            // Item positions start at the content top shifted by scrollOffset, so a negative
            // offset moves items up.
            int itemY = contentY + scrollOffset;
            int textCount = 0;
            int boxCount = 0;
            int index = 0;
            boolean hasAboveText = false;

            hasListItemBelow = false;
            hasTextItemAbove = false;
            hasListItem = false;
            firstListItemBelow = -1;
            textItemAbove = -1;

            setDrawArea(g, contentX, contentY, contentWidth, contentHeight);

            for (int loop = 0; loop < itemCount; loop++)
            {
                // Items are four ints each (string id, value, type, payload); a negative type
                // hides the item and takes no space.
                final int menuItemStyle = menu[(loop << 2) + 2];
                if (menuItemStyle < 0)
                {
                    continue;
                }
                final boolean selected = (loop == selectedItem);
                // The clip is reset to the draw area before each item because painting a selected
                // item changes the draw area.
                applyClip(g);
                switch (menuItemStyle)
                {
                    case 50:
                    case 151:
                    case 152:
                    case 153:
                        // Text items and toggles are numbered separately, so paintMenuItem finds
                        // their lines in itemTexts and their states in checkBoxStates.
                        index = textCount++;
                        break;

                    case MENUITEM_TOGGLE:
                        index = boxCount++;
                        break;

                    default:
                        break;
                }
                int itemHeight = paintMenuItem(null, menuItemStyle, itemCaptions[loop], index, itemY, selected,
                        menu[(loop << 2) + 1], menu[(loop << 2) + 3]);
                // only visible, selected or non-list items are painted
                if (((itemY + itemHeight > contentY) && (itemY < contentY + contentHeight)) || selected
                        || (menuItemStyle <= 99) || (menuItemStyle >= 200))
                {
                    itemHeight = paintMenuItem(g, menuItemStyle, itemCaptions[loop], index, itemY, selected,
                            menu[(loop << 2) + 1], menu[(loop << 2) + 3]);
                    if ((menuItemStyle != 151) && (menuItemStyle != 153) && (menuItemStyle != 154)
                            && (menuItemStyle != 155))
                    {
                        if ((menuItemStyle > 99) && (menuItemStyle < 200))
                        {
                            if (selected)
                            {
                                // scroll the selected item towards the middle of the view
                                final int center = (itemY - topPad) + (itemHeight >> 1);
                                // The offset that would center the selected item is clamped to the
                                // scroll range, and the move is halved each frame unless
                                // scrollReset asks for a jump. With offset 0, content height 100
                                // and the item's center at 130, the target is -80: the first frame
                                // moves to -40, the next to -60, and so on towards -80.
                                int diff = scrollOffset + (contentHeight >> 1) - center;
                                int limit = scrollLimit - contentHeight;
                                if (diff < -limit)
                                {
                                    diff = -limit;
                                }
                                if (diff > 0)
                                {
                                    diff = 0;
                                }
                                int temp = scrollOffset - diff;
                                if (!scrollReset)
                                {
                                    if (temp > 1)
                                    {
                                        temp >>= 1;
                                    }
                                    if (temp < -1)
                                    {
                                        // Steps of 1 or -1 are not halved, so the offset reaches
                                        // the target instead of stopping just short of it.
                                        temp >>= 1;
                                    }
                                } else
                                {
                                    scrollReset = false;
                                }
                                scrollOffset -= temp;
                            }
                            if (hasAboveText && (loop > selectedItem))
                            {
                                hasListItemBelow = true;
                                if (firstListItemBelow < 0)
                                {
                                    firstListItemBelow = loop;
                                }
                            }
                            hasListItem = true;
                            lastListItem = loop;
                        }
                    } else
                    {
                        // These flags steer moveDown and moveUp between list items and scrolling
                        // text. firstListItemBelow is the first list item after text that lies
                        // below the selection; textItemAbove is the text item that follows a list
                        // item above the selection.
                        hasAboveText = true;
                        if (hasListItem && (lastListItem < selectedItem))
                        {
                            hasTextItemAbove = true;
                            textItemAbove = loop;
                        }
                    }
                }
                // Heights are added even for items that were not painted, so the positions of the
                // items below stay correct.
                itemY += itemHeight;
            }

            // The full-screen area is restored before the soft keys, which draw outside the
            // content rectangle.
            setDrawArea(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        paintSoftKeys(g, true);
    }

    // Returns the height of the item ~
    private static int paintMenuItem(final Graphics g, final int type, final String caption, final int index,
                                     int itemY, final boolean selected, final int value, final int extraInfo)
    {
        // Returns the height an item takes and, when g is not null, also draws it;
        // computeMenuHeight and paintMenu pass null to measure only. The 4-pixel shift moves the
        // drawing only and is not part of the returned height.
        int itemHeight = 0;
        itemY += 4;
        switch (type)
        {
            // Types 12 and 13 only reset the draw area to the content rectangle and take no
            // height.
            case 12:
            case 13:
                if (g != null)
                {
                    setDrawArea(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    setDrawArea(g, contentX, contentY, contentWidth, contentHeight);
                }
                break;

            case 50:
            {
                String[] text;
                if ((text = itemTexts[index]) != null)
                {
                    int textlines = text.length;
                    int textHeight = getTextFontHeight(2);
                    // A text item is its line count times the height of font 2, plus 10 pixels.
                    // Lines outside the content area are skipped but still advance y.
                    itemHeight = textHeight * textlines + 10;
                    if (g != null)
                    {
                        for (int line = 0; line < textlines; line++)
                        {
                            if ((itemY + textHeight > contentY) && (itemY < contentY + contentHeight))
                            {
                                drawText(g, contentX + 1, itemY, text[line], 2, 0, 3,
                                        GameCanvas.colors[3], GameCanvas.colors[4]);
                            }
                            itemY += textHeight;
                        }
                    }
                }
                break;
            }

            case 100:
            case MENUITEM_SWITCHMENU:
            case MENUITEM_COMMAND:
            case MENUITEM_TOGGLE:
            {
                int fontHeight = getTextFontHeight(1);
                // List items take the frame height of image row 1 when that image is loaded, or
                // else the height of font 1, with 10 pixels of spacing added at the end.
                if (images[1] != null)
                {
                    itemHeight = imageData[17];
                } else
                {
                    itemHeight = fontHeight;
                }
                if (g != null)
                {
                    int textStyle = 3;
                    boolean wideBox = false;
                    int textcolor = GameCanvas.colors[selected ? 7 : 5];
                    int outlinecolor = GameCanvas.colors[selected ? 8 : 6];
                    // The caption is centered vertically within the item's height.
                    final int titleY = itemY + ((itemHeight - fontHeight) >> 1);
                    int xoffset = 1;
                    final boolean pressed = selected && GameCanvas.isKeyDown(GameCanvas.KEY_SELECT);
                    switch (type)
                    {
                        case 100:
                            if (selected)
                            {
                                textcolor = GameCanvas.colors[7];
                            } else
                            {
                                textcolor = GameCanvas.colors[9];
                            }
                            wideBox = true;
                            textStyle = 0;
                            break;

                        case MENUITEM_SWITCHMENU:
                        case MENUITEM_COMMAND:
                            wideBox = true;
                            textStyle = selected ? 3 : 1;
                            break;

                        case MENUITEM_TOGGLE:
                            // Toggle captions move right by the checkbox frame width plus 4, so
                            // the box drawn at contentX stays clear.
                            xoffset = imageData[16] + 4;
                            textStyle = selected ? 3 : 1;
                            break;

                        default:
                            break;
                    }
                    int boxAnchor;
                    if (wideBox)
                    {
                        boxAnchor = 276;
                    } else
                    {
                        boxAnchor = 273;
                    }
                    if (selected)
                    {
                        setDrawArea(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        setDrawArea(g, contentX, contentY, contentWidth, contentHeight);
                        // highlight bar made of left, middle and right frames
                        int left = contentX;
                        int width = contentWidth;
                        // The highlight is a row of equal frames from image row 5: the first uses
                        // frame 0, the last frame 2 and those between frame 1, centered by
                        // splitting the leftover width. A width of 100 with 30-pixel frames gives
                        // 3 frames starting 5 pixels in; when only one frame fits, just frame 0 is
                        // drawn.
                        int cycles = width / imageData[64];
                        int padding = (width - cycles * imageData[64]) / 2;
                        int midpoint = getTextFontHeight(1);
                        for (int loop = 0; loop < cycles; loop++)
                        {
                            int subimage;
                            if (loop == 0)
                            {
                                subimage = 0;
                            } else if (loop == cycles - 1)
                            {
                                subimage = 2;
                            } else
                            {
                                subimage = 1;
                            }
                            drawImage(g, left + padding + loop * imageData[64],
                                    titleY + midpoint / 2 - imageData[65] / 2, 5, subimage);
                        }
                        // The selected caption is drawn through text box 1 and all others through
                        // text box 0, whose scroll states resetMenuScroll sets separately.
                        setDrawArea(g, contentX + xoffset - 2, contentY, contentWidth - xoffset + 2, contentHeight);
                        gameCanvas.setTextBox(1, contentX + xoffset, titleY, contentWidth - xoffset, itemHeight, boxAnchor);
                        // While the select key is held on the selected item, its outline turns
                        // yellow (0xFFFF00).
                        gameCanvas.drawTextBox(caption, 1, 1, g, textStyle, textcolor, pressed ? 0xFFFF00 : outlinecolor);
                    } else
                    {
                        gameCanvas.setTextBox(0, contentX + xoffset, titleY, contentWidth - xoffset, itemHeight, boxAnchor);
                        gameCanvas.drawTextBox(caption, 0, 1, g, textStyle, textcolor, outlinecolor);
                    }
                    if (type == MENUITEM_TOGGLE)
                    {
                        setDrawArea(g, contentX, contentY, contentWidth, contentHeight);
                        if (selected)
                        {
                            drawImage(g, contentX, itemY, 1, 0);
                        }
                        // Frames of image row 1 are drawn over one another in this order: 0 marks
                        // the selected toggle, 1 the check and 2 the pressed state.
                        if (checkBoxStates[index] == 1)
                        {
                            drawImage(g, contentX, itemY, 1, 1);
                        }
                        if (pressed)
                        {
                            drawImage(g, contentX, itemY, 1, 2);
                        }
                    }
                }
                itemHeight += 10;
                break;
            }

            case 151:
            case 152:
            case 153:
            {
                String[] text;
                if ((itemTexts != null) && ((text = itemTexts[index]) != null))
                {
                    int textlines = text.length;
                    int textHeight = getTextFontHeight(2);
                    itemHeight = textHeight * textlines + 10;
                    if (g != null)
                    {
                        int color = GameCanvas.colors[11];
                        int align = 0;
                        int temptextLeft = contentX;
                        // Extra info 12 changes the color to colors[13]; the next test centers
                        // every type 151 to 153 at the middle of the content width anyway.
                        if (extraInfo == 12)
                        {
                            color = GameCanvas.colors[13];
                            align = 1;
                            temptextLeft = contentX + (contentWidth >> 1);
                        }
                        if ((type == 152) || (type == 153) || (type == 151))
                        {
                            align = 1;
                            temptextLeft = contentX + (contentWidth >> 1);
                        }
                        for (int line = 0; line < textlines; line++)
                        {
                            if ((itemY + textHeight > contentY) && (itemY < contentY + contentHeight))
                            {
                                drawText(g, temptextLeft, itemY, text[line], 2, align, 0, color, 0);
                            }
                            itemY += textHeight;
                        }
                    }
                }
                break;
            }

            case 154:
                // Type 154 shows frame 0 of image row value, centered horizontally, and is as tall
                // as that row's frame height.
                itemHeight = imageData[value * 12 + 5];
                if (g != null)
                {
                    drawImage(g, contentX + (contentWidth - imageData[value * 12 + 4]) / 2, itemY, value, 0);
                }
                break;

            case 155:
                // Type 155 is an empty gap whose height is the payload.
                itemHeight = extraInfo;
                break;

            default:
                break;
        }
        return itemHeight;
    }

    /**
     * Draws the soft keys and scroll arrows and returns the height the soft key bar takes from the
     * content area. That is 0 while the image in row 2 is loaded, because enterMenu subtracts that
     * image's frame height (imageData[29]) on its own; otherwise it is the height of font 1 for
     * the text bar.
     */
    private static int paintSoftKeys(final Graphics g, final boolean longMenus)
    {
        int itemHeight;
        boolean hasUpArrow = false;
        boolean hasDownArrow = false;
        int listItems = 0;
        final int[] menuDef = menuTable[currentMenu];
        int count = menuDef.length / 4;
        for (int loop = 0, offset = 0; loop < count; loop++, offset += 4)
        {
            final int style = menuDef[offset + 2];
            // Only types 100 to 149 count as list items here; without any, the arrows follow the
            // scroll position instead of the selection.
            if ((style > 99) && (style < 150))
            {
                listItems++;
            }
        }
        if (listItems > 0)
        {
            if (selectedItem > firstSelectable)
            {
                hasUpArrow = true;
            }
            if (selectedItem < lastSelectable)
            {
                hasDownArrow = true;
            }
        } else
        {
            if (scrollOffset > -(scrollLimit - contentHeight))
            {
                hasDownArrow = true;
            }
            if (scrollOffset < 0)
            {
                hasUpArrow = true;
            }
        }

        if (images[2] != null)
        {
            // Soft keys sit one frame height of image row 2 above the bottom edge, and the right
            // key ends at the screen's right edge.
            int softKeyY = GameCanvas.screenHeight - imageData[29];
            itemHeight = 0;
            if (g != null)
            {
                short softKeyWidth = imageData[28];
                if ((softKeyLeftCommand != -1) && (leftIconIndex != -1))
                {
                    drawImage(g, 0, softKeyY, 2, leftIconIndex);
                }
                if ((softKeyRightCommand != -1) && (rightIconIndex != -1))
                {
                    drawImage(g, GameCanvas.screenWidth - softKeyWidth, softKeyY, 2, rightIconIndex);
                }
                short arrowHeight = imageData[41];
                int contentRight = contentX + contentWidth;
                // Arrows from image row 3 are centered in the margin to the right of the content
                // area, above and below its middle; held up or down keys switch them to frames 2
                // and 3.
                int arrowX = contentRight + ((GameCanvas.screenWidth - contentRight) >> 1);
                int arrowY = contentY + (contentHeight >> 1);
                if (hasUpArrow)
                {
                    drawImage(g, arrowX, arrowY - (arrowHeight >> 1) - 1, 3,
                            GameCanvas.isKeyDown(GameCanvas.KEY_UP) ? 2 : 0);
                }
                if (hasDownArrow)
                {
                    drawImage(g, arrowX, arrowY + (arrowHeight >> 1) + 1, 3,
                            GameCanvas.isKeyDown(GameCanvas.KEY_DOWN) ? 3 : 1);
                }
            }
        } else
        {
            itemHeight = getTextFontHeight(1);
            int softKeyY = GameCanvas.screenHeight - itemHeight;
            if (g != null)
            {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(GameCanvas.colors[0]);
                // Without the image, a bar of colors[0] one font 1 line high is filled and the
                // texts are drawn into it, the right text right-aligned.
                g.fillRect(0, softKeyY, GameCanvas.screenWidth, itemHeight);
                if ((softKeyLeftCommand != -1) && (leftSoftText != null))
                {
                    drawText(g, 0, softKeyY, leftSoftText, 1, 0, 3, GameCanvas.colors[3], GameCanvas.colors[4]);
                }
                if ((softKeyRightCommand != -1) && (rightSoftText != null))
                {
                    drawText(g, GameCanvas.screenWidth, softKeyY, rightSoftText, 1, 2, 3,
                            GameCanvas.colors[3], GameCanvas.colors[4]);
                }
            }
        }
        return itemHeight;
    }

    /**
     * Runs a menu command. The low byte selects the action, and for commands 3, 4 and 5 the next
     * byte carries its argument: a value of 0x0503 (1283) pushes menu 5. Only command 168 reads
     * payload.
     */
    static void menuCommand(final int commandNum, final int payload)
    {
        System.out.println("menuCommand");
        switch (commandNum & 0xFF)
        {
            case 1:
                activateItem();
                return;

            case 2:
                popMenu();
                return;

            case 3:
                // Opening a submenu from an open menu saves the way back on menuStack; from
                // outside a menu the stack is cleared first, so back has nothing to return to.
                if (menuOpen && (currentMenu != -1))
                {
                    menuStack.push(new Integer(currentMenu));
                    menuStack.push(new Integer(selectedItem));
                    menuStack.push(new Integer(scrollOffset));
                } else
                {
                    menuStack.removeAllElements();
                    openMenuState();
                }
                pushMenu((commandNum >> 8) & 0xFF);
                return;

            case 4:
                // Commands 4 and 5 leave the menu: 4 switches GameCanvas to the state given by the
                // argument, and 5 creates an InfoScreen with it.
                closeMenuState();
                GameCanvas.setState((commandNum >> 8) & 0xFF);
                return;

            case 5:
                new InfoScreen(gameCanvas, (commandNum >> 8) & 0xFF, -1);
                closeMenuState();
                return;

            case 6:
                releaseAllSounds();
                menuStack.removeAllElements();
                openMenuState();
                pushMenu(0);
                break;

            case 7:
                // Command 7 releases all sounds and starts the sound that fits
                // GameCanvas.currentMode. It then goes back one menu level when one is stacked, or
                // else closes the overlay and the menu through command 12.
                releaseAllSounds();
                switch (GameCanvas.currentMode)
                {
                    case 32:
                        if (!GameCanvas.modeFlag)
                        {
                            if (isCheckBoxSet(3))
                            {
                                playSoundGroup(GameCanvas.levelMusic);
                                break;
                            }
                            if (isCheckBoxSet(1))
                            {
                                playSoundGroup(GameCanvas.levelMusic);
                            }
                            break;
                        }
                        playSoundGroup(1);
                        break;

                    case 64:
                        playSoundGroup(11);
                        break;

                    default:
                        playSoundGroup(1);
                        break;
                }
                if (menuStack.size() > 0)
                {
                    menuCommand(2, 0);
                    return;
                }
                menuCommand(12, 0);
                return;

            case 8:
                // Command 8 clears game data and starts a practice game at stage 0 of game type 1.
                GameData.reset();
                closeMenuState();
                GameCanvas.stageIndex = 0;
                GameCanvas.gameType = 1;
                GameCanvas.practiceMode = true;
                GameCanvas.startRequested = true;
                GameCanvas.setState(GameCanvas.STATE_PLAY_LOADED);
                return;

            case 10:
                if (gameCanvas.overlayVisible)
                {
                    gameCanvas.closeOverlay();
                }
                closeMenuState();
                return;

            case 11:
                GameCanvas.setState(GameCanvas.STATE_EXIT);
                midlet.destroyApp(false);
                return;

            case 12:
                gameCanvas.closeOverlay();
                closeMenuState();
                return;

            case 13:
                // Command 13 records the result: practice games save only a positive score, while
                // other games copy score into lastScore, raise bestScore when it is beaten, and
                // save. It then plays sound 1 and shows menu 0 with an empty stack.
                if (GameCanvas.practiceMode && (0 < GameCanvas.score))
                {
                    GameData.save();
                }
                if (!GameCanvas.practiceMode)
                {
                    GameCanvas.lastScore = GameCanvas.score;
                    if (GameCanvas.bestScore < GameCanvas.lastScore)
                    {
                        GameCanvas.bestScore = GameCanvas.lastScore;
                    }
                    GameData.save();
                }
                releaseAllSounds();
                GameCanvas.currentMode = -1;
                playSoundGroup(1);
                menuStack.removeAllElements();
                pushMenu(0);
                return;

            case 15:
                activateItem();
                return;

            case 16:
                popMenu();
                return;

            case 17:
                // Command 17 sets flag 3 and saves when sound was off, then shows menu 0 and plays
                // sound 0; command 18 turns all sound flags off and saves.
                if (isCheckBoxSet(0))
                {
                    setCheckBoxState(3, 1);
                    saveSettings();
                }
                pushMenu(0);
                playSoundGroup(0);
                GameCanvas.releaseKeys();
                return;

            case 18:
                setCheckBoxState(0, 1);
                saveSettings();
                pushMenu(0);
                GameCanvas.releaseKeys();
                return;

            case 40:
                closeMenuState();
                GameData.reset();
                GameLogic.selectMode(1);
                GameCanvas.setState(GameCanvas.STATE_PLAY);
                return;

            case 41:
                GameData.reset();
                closeMenuState();
                GameLogic.selectMode(2);
                GameCanvas.setState(GameCanvas.STATE_PLAY);
                return;

            case 51:
                GameData.save();
                menuCommand(13, 0);
                return;

            case 52:
                GameData.save();
                return;

            case 53:
                // Command 53 resets saved progress, best level and best score, saves them and goes
                // back one menu.
                GameCanvas.savedProgress = 0;
                GameCanvas.bestLevel = 1;
                GameCanvas.bestScore = 0;
                GameData.save();
                popMenu();
                return;

            case 65:
                // While the mode is locked, StatusCanvas.startTask decides: false keeps the menu
                // open, and true goes on to start the game in mode 3, as an unlocked mode does
                // directly.
                if (!GameCanvas.modeUnlocked && !StatusCanvas.getInstance().startTask(gameCanvas, 0,
                        getText(393234), getText(393235), 9))
                {
                    break;
                }
                closeMenuState();
                GameData.reset();
                GameLogic.selectMode(3);
                GameCanvas.setState(GameCanvas.STATE_PLAY);
                return;

            case 70:
                closeMenuState();
                GameLogic.loadSavedGame();
                GameCanvas.continueRequested = true;
                GameCanvas.setState(GameCanvas.STATE_PLAY_LOADED);
                return;

            case 168:
                // Payloads 0 to 5 pass task numbers 11 to 16. Payload 0 always starts its task,
                // while payloads 1 to 5 do so only while the matching item flag is false.
                switch (payload)
                {
                    case 0:
                        StatusCanvas.getInstance().startTask(gameCanvas, 0, getText(393234), getText(393235), 11);
                        break;

                    case 1:
                        if (!GameCanvas.itemUnlocked1)
                        {
                            StatusCanvas.getInstance().startTask(gameCanvas, 0, getText(393234), getText(393235), 12);
                        }
                        break;

                    case 2:
                        if (!GameCanvas.itemUnlocked2)
                        {
                            StatusCanvas.getInstance().startTask(gameCanvas, 0, getText(393234), getText(393235), 13);
                        }
                        break;

                    case 3:
                        if (!GameCanvas.itemUnlocked3)
                        {
                            StatusCanvas.getInstance().startTask(gameCanvas, 0, getText(393234), getText(393235), 14);
                        }
                        break;

                    case 4:
                        if (!GameCanvas.itemUnlocked4)
                        {
                            StatusCanvas.getInstance().startTask(gameCanvas, 0, getText(393234), getText(393235), 15);
                        }
                        break;

                    case 5:
                        if (!GameCanvas.itemUnlocked5)
                        {
                            StatusCanvas.getInstance().startTask(gameCanvas, 0, getText(393234), getText(393235), 16);
                        }
                        break;

                    default:
                        break;
                }
                return;

            default:
                break;
        }
    }

    /**
     * Puts text boxes 0 and 1 back to their start scroll positions.
     */
    private static void resetMenuScroll()
    {
        System.out.println("resetMenuTextBoxScrolling");
        gameCanvas.setTextBoxScroll(0, 0, 0);
        gameCanvas.setTextBoxScroll(1, -2, 0);
    }

    /**
     * Only the flag changes; the stack and the current menu are left as they are.
     */
    public static void openMenuState()
    {
        System.out.println("menuOpen");
        if (!menuOpen)
        {
            menuOpen = true;
        }
    }

    public static void closeMenuState()
    {
        if (menuOpen)
        {
            menuOpen = false;
        }
    }

    /**
     * Counts every item, hidden ones included, so the result equals the row length divided by 4.
     */
    private static int getMenuItemCount(final int menu)
    {
        System.out.println("getMenuListItemCount");
        int count = 0;

        final int[] menuitems = menuTable[menu];
        int menuitemcount = menuitems.length / 4;

        for (int loop = 0; loop < menuitemcount; loop++)
        {
            count++;
        }

        return count;
    }

    /**
     * Counts items of types 100 to 199; while there are none, moveDown and moveUp leave the
     * selection alone.
     */
    private static int getMenuListItemCount(final int menu)
    {
        System.out.println("    setMenuListItemCount");
        int count = 0;

        final int[] menuitems = menuTable[menu];
        final int menuitemcount = menuitems.length / 4;

        for (int loop = 0, offset = 0; loop < menuitemcount; loop++, offset += 4)
        {
            if ((menuitems[offset + 2] > 99) && (menuitems[offset + 2] < 200))
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Looks up the caption through getText; a negative string id gives an empty string.
     */
    private static String getMenuCaption(final int menu, final int menuitem)
    {
        System.out.println("           getMenuCaption");
        String result = "";

        final int stringID;
        if ((stringID = menuTable[menu][menuitem << 2]) >= 0)
        {
            result = getText(stringID);
        }

        return result;
    }

    /**
     * Returns the first item with a type from 100 to 199, or -1 when the menu has none; the loop
     * ends once the item offset passes the row length.
     */
    private static int getFirstSelectable(final int menu)
    {
        int result = -1;

        getMenuItemCount(menu);

        final int[] menuitems = menuTable[menu];

        boolean foundSelectableItem = false;

        for (int loop = 0; !foundSelectableItem; loop++)
        {
            final int type;
            final int offset = (loop << 2) + 2;

            if (offset <= menuitems.length)
            {
                if (((type = menuitems[offset]) > 99) && (type < 200))
                {
                    result = loop;
                    foundSelectableItem = true;
                }
            } else
            {
                foundSelectableItem = true;
            }
        }

        System.out.println("getFirstSelectableItem  " + result);
        return result;
    }

    /**
     * Moves the selection to the next selectable item, wrapping to the top with a reset scroll,
     * and skips unselectable items by calling itself again. On a text item the key scrolls down
     * one line of font 2 instead, and jumps to the first list item below when the last paint found
     * one.
     */
    static void moveDown()
    {
        boolean allow = getMenuListItemCount(currentMenu) > 0;
        if (allow)
        {
            final int[] menuitems = menuTable[currentMenu];
            final int type = menuitems[(selectedItem << 2) + 2];
            final int menuitemcount = menuitems.length / 4;

            // text items scroll instead of moving the selection
            if ((type == 151) || (type == 153) || (type == 154) || (type == 155))
            {
                scrollBy(scrollOffset - GameCanvas.fonts[2].getHeight());
                if (hasListItemBelow)
                {
                    if (firstListItemBelow >= 0)
                    {
                        selectedItem = firstListItemBelow;
                        return;
                    }
                    selectedItem++;
                }
                return;
            }
            // After a wrap, item 0 may not be selectable; the recursive call below then moves on
            // from it.
            if (++selectedItem >= menuitemcount)
            {
                selectedItem = 0;
                scrollOffset = 0;
                scrollReset = true;
            }

            final int nextType;
            if (((nextType = menuitems[(selectedItem << 2) + 2]) <= 99) || (nextType >= 200))
            {
                moveDown();
            }
        }

        // The text box scroll and the measured height are recomputed after every move, so the
        // measurement uses the new selection.
        resetMenuScroll();
        computeMenuHeight(currentMenu);
    }

    /**
     * From a list item, the selection jumps to the text item noted above if there is one, and
     * otherwise steps back by one. On a text item it scrolls up one line of font 2 until the top,
     * and then steps back. Below the first selectable item it wraps to the last one with a reset
     * scroll, and unselectable items are skipped by calling itself again.
     */
    static void moveUp()
    {
        boolean allow = getMenuListItemCount(currentMenu) > 0;
        int previousItem = selectedItem;
        if (allow)
        {
            final int[] menuitems = menuTable[currentMenu];
            final int type = menuitems[(selectedItem << 2) + 2];
            if ((type != 151) && (type != 153) && (type != 154) && (type != 155))
            {
                if ((textItemAbove >= 0) && (textItemAbove < selectedItem))
                {
                    selectedItem = textItemAbove;
                } else
                {
                    selectedItem--;
                }
            } else
            {
                if (scrollOffset < 0)
                {
                    scrollBy(scrollOffset + GameCanvas.fonts[2].getHeight());
                } else
                {
                    selectedItem--;
                }
                if (hasTextItemAbove && (previousItem == selectedItem))
                {
                    selectedItem--;
                }
            }

            int firstindex = getFirstSelectable(currentMenu);

            int lastindex = -1;
            final int menuitemcount = menuitems.length / 4;
            for (int loop = menuitemcount - 1; loop >= 0; loop--)
            {
                final int type2;
                if (((type2 = menuitems[(loop << 2) + 2]) > 99) && (type2 < 200))
                {
                    lastindex = loop;
                    break;
                }
            }

            // wrap around to the last selectable item
            if (selectedItem < firstindex)
            {
                selectedItem = lastindex;
                scrollOffset = 0;
                scrollReset = true;
            }

            final int newType;
            if (((newType = menuitems[(selectedItem << 2) + 2]) <= 99) || (newType >= 200))
            {
                moveUp();
            }
        }
        computeMenuHeight(currentMenu);
    }

    /**
     * Runs the selected item by its type. Switch items save the way back and push their menu,
     * command items call menuCommand with value and payload, and toggles change a setting. Keys
     * are released at the end in every case.
     */
    static void activateItem()
    {
        int itemcount = menuTable[currentMenu].length / 4;
        if ((selectedItem >= 0) && (selectedItem < itemcount))
        {
            final int[] menuitems = menuTable[currentMenu];
            final int index = selectedItem << 2;
            final int val = menuitems[index + 1];
            final int payload = menuitems[index + 3];
            switch (menuitems[index + 2])
            {
                case MENUITEM_SWITCHMENU:
                    menuStack.push(new Integer(currentMenu));
                    menuStack.push(new Integer(selectedItem));
                    menuStack.push(new Integer(scrollOffset));
                    pushMenu(val);
                    break;

                case MENUITEM_COMMAND:
                    menuCommand(val, payload);
                    break;

                case MENUITEM_TOGGLE:
                {
                    int toggleIndex = -1;
                    // toggleIndex becomes the position of the selected item among the menu's
                    // toggles, matching the order of checkBoxStates.
                    for (int loop = 0; loop <= selectedItem; loop++)
                    {
                        if (menuTable[currentMenu][(loop << 2) + 2] == MENUITEM_TOGGLE)
                        {
                            toggleIndex++;
                        }
                    }

                    final int count = getMenuItemCount(currentMenu);
                    // toggles sharing the payload act as radio buttons
                    if (payload >= 0)
                    {
                        // In menu 5, the toggles with values 0, 1, 2 and 7 share payload 1, and
                        // those with values 3 and 4 share payload 2. Choosing the value 1 item
                        // therefore unchecks the other three of its group.
                        int toggle = 0;
                        for (int loop = 0; loop < count; loop++)
                        {
                            if (menuitems[(loop << 2) + 2] == MENUITEM_TOGGLE)
                            {
                                if (menuitems[(loop << 2) + 3] == payload)
                                {
                                    checkBoxStates[toggle] = 0x02;
                                }
                                toggle++;
                            }
                        }
                    }
                    // The chosen toggle is checked last, after its group was cleared.
                    checkBoxStates[toggleIndex] = 0x01;

                    System.out.println("setCheckBoxState");
                    // Toggle values map to settings the same way getCheckBoxState reads them: 0 to
                    // 2 set options 0 to 2, 3 and 4 turn flag 4 on and off, and 7 sets flag 3.
                    switch (val)
                    {
                        case 0:
                            setCheckBoxState(0, 1);
                            break;

                        case 1:
                            setCheckBoxState(1, 1);
                            break;

                        case 2:
                            setCheckBoxState(2, 1);
                            break;

                        case 3:
                            setCheckBoxState(4, 1);
                            break;

                        case 4:
                            setCheckBoxState(4, 0);
                            break;

                        case 7:
                            setCheckBoxState(3, 1);
                            chainSounds = true;
                            break;

                        default:
                            break;
                    }

                    // After saving, all sounds are released and, unless music is off, music
                    // restarts: the level's track in menu 13 and sound 1 elsewhere.
                    saveSettings();
                    if (!isCheckBoxSet(1) && !isCheckBoxSet(3))
                    {
                        releaseAllSounds();
                        break;
                    }
                    releaseAllSounds();
                    if (currentMenu == 13)
                    {
                        playSoundGroup(GameCanvas.levelMusic);
                        break;
                    }
                    playSoundGroup(1);
                    break;
                }

                default:
                    break;
            }
        }
        GameCanvas.releaseKeys();
    }

    /**
     * Prepares the menu for display: computes the layout, applies per-menu edits to menuTable,
     * reads soft key and layout items, builds captions, checkbox states and wrapped texts, and
     * measures the total height. It reads menuTable[currentMenu] as menuitems, so pushMenu must
     * set currentMenu to menu first.
     */
    static void enterMenu(final int menu)
    {
        final int[] menuitems = menuTable[currentMenu];

        itemCount = getMenuItemCount(menu);

        if ((itemCaptions == null) || (itemCaptions.length != itemCount))
        {
            itemCaptions = new String[itemCount];
        }

        int textcount = 0;
        int checkboxcount = 0;
        boolean hasListItems = false;
        lastSelectable = -1;
        firstSelectable = -1;

        menuMargin = 8;
        topPad = 0;
        textLeft = 0;
        textRight = GameCanvas.screenWidth;
        textBottom = GameCanvas.screenHeight;
        scrollLimit = 0;
        selectableTop = -1;
        softKeyRightCommand = -1;
        softKeyLeftCommand = -1;
        rightIconIndex = -1;
        leftIconIndex = -1;

        rightSoftText = null;
        leftSoftText = null;

        System.out.println("                                 customMenuOnEnter");
        // topPad is the frame height of image row 0 plus 6. Side margins of 5 pixels and a bottom
        // gap of 2 are scaled by scaleNumerator / scaleDenominator, so with 3/2 the side margin is
        // 7 pixels.
        topPad = imageData[5] + 2 + 2 + 2;
        textLeft = 5 * GameCanvas.scaleNumerator / GameCanvas.scaleDenominator;
        textRight = GameCanvas.screenWidth - 5 * GameCanvas.scaleNumerator / GameCanvas.scaleDenominator;
        textBottom = GameCanvas.screenHeight - imageData[29] - 2 * GameCanvas.scaleNumerator / GameCanvas.scaleDenominator;
        // When fewer than three lines of font 1 fit below topPad, the soft key frame height is
        // taken off a second time.
        if ((GameCanvas.screenHeight - topPad) < getTextFontHeight(1) * 3)
        {
            textBottom -= imageData[29] + 2;
        }

        // menus whose items depend on the game state
        switch (menu)
        {
            case 1:
                if ((GameCanvas.saveSlots[0] == 0) && (GameCanvas.saveSlots[1] == 0) && (GameCanvas.saveSlots[2] == 0))
                {
                    // These edits write into the shared menuTable, so they stay until the menu is
                    // entered again. Menu 1 hides its first item when all three save slots are 0,
                    // and always makes its second item a command with value 40.
                    menuTable[1][2] = -1;
                    menuTable[1][6] = MENUITEM_COMMAND;
                    menuTable[1][5] = 40;
                    break;
                }
                menuTable[1][2] = MENUITEM_COMMAND;
                menuTable[1][6] = MENUITEM_COMMAND;
                menuTable[1][5] = 40;
                break;

            case 3:
                if (GameCanvas.bestScore > 0)
                {
                    menuTable[3][9] = 1027;
                    break;
                }
                menuTable[3][9] = -1;
                break;

            // Menu 13 shows its third item as a switch to menu 24 except in states 113, 145 and
            // 161, and hides its first item in practice mode.
            case 13:
                if ((GameCanvas.currentState != 113) && (GameCanvas.currentState != 145)
                        && (GameCanvas.currentState != 161))
                {
                    menuTable[13][10] = MENUITEM_SWITCHMENU;
                    menuTable[13][9] = 24;
                } else
                {
                    menuTable[13][10] = -1;
                    menuTable[13][9] = -1;
                }
                if (GameCanvas.practiceMode)
                {
                    menuTable[13][2] = -1;
                    break;
                }
                menuTable[13][2] = MENUITEM_SWITCHMENU;
                break;

            case 28:
                // The captions of menus 28, 30 and 37 to 39 follow the item chosen in the parent
                // menu. selectedItem still holds the parent's selection here, so item 1 of menu 8,
                // with payload 1, gives menu 28 the caption id 25.
                menuTable[28][0] = 24 + menuTable[8][(selectedItem << 2) + 3];
                break;

            case 29:
                // Menu 29 takes its caption id from a fixed list, indexed by the payload of the
                // item chosen in menu 10.
                switch (menuTable[10][(selectedItem << 2) + 3])
                {
                    case 0:
                        menuTable[29][0] = 262166;
                        break;

                    case 1:
                        menuTable[29][0] = 262168;
                        break;

                    case 2:
                        menuTable[29][0] = 262170;
                        break;

                    case 3:
                        menuTable[29][0] = 262174;
                        break;

                    case 4:
                        menuTable[29][0] = 262172;
                        break;

                    case 5:
                        menuTable[29][0] = 262176;
                        break;

                    case 6:
                        menuTable[29][0] = 262178;
                        break;

                    case 7:
                        menuTable[29][0] = 262180;
                        break;

                    case 8:
                        menuTable[29][0] = 262182;
                        break;

                    case 9:
                        menuTable[29][0] = 262184;
                        break;

                    default:
                        break;
                }
                break;

            case 30:
                menuTable[30][0] = 55 + menuTable[11][(selectedItem << 2) + 3];
                break;

            case 37:
                menuTable[37][0] = 65689 + menuTable[34][(selectedItem << 2) + 3];
                break;

            case 38:
                menuTable[38][0] = 65698 + menuTable[35][(selectedItem << 2) + 3];
                break;

            case 39:
                menuTable[39][0] = 65707 + menuTable[36][(selectedItem << 2) + 3];
                break;

            case 44:
                // Menu 44 shows one of its fourth to sixth items as a command, picked by
                // GameCanvas.gameType; any other type leaves them unchanged.
                if (GameCanvas.gameType == 1)
                {
                    menuTable[44][14] = MENUITEM_COMMAND;
                    menuTable[44][18] = -1;
                    menuTable[44][22] = -1;
                    break;
                }
                if (GameCanvas.gameType == 2)
                {
                    menuTable[44][14] = -1;
                    menuTable[44][18] = MENUITEM_COMMAND;
                    menuTable[44][22] = -1;
                    break;
                }
                if (GameCanvas.gameType == 3)
                {
                    menuTable[44][14] = -1;
                    menuTable[44][18] = -1;
                    menuTable[44][22] = MENUITEM_COMMAND;
                }
                break;

            default:
                break;
        }

        scrollOffset = 0;

        // The soft key bar height comes from a measuring call with a null Graphics.
        textBottom -= paintSoftKeys(null, true);

        // The content rectangle leaves 10 pixels inside the text bounds on each side, and 2 above
        // and below.
        contentX = textLeft + 10;
        contentY = topPad + 2;
        contentWidth = textRight - textLeft - 10 - 10;
        contentHeight = textBottom - topPad - 2 - 2;

        for (int loop2 = 0; loop2 < itemCount; loop2++)
        {
            int type = menuTable[menu][(loop2 << 2) + 2];
            int value = menuTable[menu][(loop2 << 2) + 1];

            switch (type)
            {
                case 1:
                    // Soft key entries: the value goes to softKeyLeftCommand or
                    // softKeyRightCommand, the string id to the key text and the payload to the
                    // image frame.
                    softKeyLeftCommand = value;
                    leftSoftText = getText(menuitems[loop2 << 2]);
                    leftIconIndex = menuitems[(loop2 << 2) + 3];
                    break;

                case 2:
                    softKeyRightCommand = value;
                    rightSoftText = getText(menuitems[loop2 << 2]);
                    rightIconIndex = menuitems[(loop2 << 2) + 3];
                    break;

                case 3:
                    selectableTop = value;
                    break;

                case 5:
                    menuMargin = value;
                    break;

                case 6:
                    menuMargin |= value;
                    break;

                case 7:
                    menuMargin &= (~value);
                    break;

                case 50:
                case 151:
                case 152:
                case 153:
                    textcount++;
                    break;

                // Toggles are counted and then fall through to get a caption like every other
                // non-text item.
                case MENUITEM_TOGGLE:
                    checkboxcount++;
                default:
                    itemCaptions[loop2] = getMenuCaption(menu, loop2);
                    break;
            }
            // firstSelectable and lastSelectable span types 100 to 199, while hasListItems counts
            // only types 100 to 149 and decides the default left soft key.
            if ((type > 99) && (type < 200))
            {
                if (firstSelectable == -1)
                {
                    firstSelectable = loop2;
                }
                lastSelectable = loop2;
                if ((type > 99) && (type < 150))
                {
                    hasListItems = true;
                }
            }
        }

        // States are read from the settings in the order the toggles appear, which matches the
        // index that paintMenuItem and activateItem use.
        if (checkboxcount > 0)
        {
            if ((checkBoxStates == null) || (checkBoxStates.length != checkboxcount))
            {
                checkBoxStates = new byte[checkboxcount];
            }
            int checkboxes = 0;
            for (int loop3 = 0; loop3 < itemCount; loop3++)
            {
                if (menuitems[(loop3 << 2) + 2] == MENUITEM_TOGGLE)
                {
                    int arg = menuitems[(loop3 << 2) + 1];
                    checkBoxStates[checkboxes] = (byte) getCheckBoxState(arg);
                    checkboxes++;
                }
            }
        }

        if (textcount > 0)
        {
            itemTexts = new String[textcount][];
            int texts = 0;
            for (int loop4 = 0; loop4 < itemCount; loop4++)
            {
                switch (menuitems[(loop4 << 2) + 2])
                {
                    case 50:
                    case 151:
                    case 152:
                        // Types 50, 151 and 152 wrap their caption to the content width in font 2;
                        // type 153 builds its text through createDynamicText from the item's
                        // value.
                        itemTexts[texts] = wrapText(getMenuCaption(menu, loop4), GameCanvas.fonts[2], contentWidth);
                        texts++;
                        break;

                    case 153:
                        final int arg2 = menuitems[(loop4 << 2) + 1];
                        itemTexts[texts] = createDynamicText(arg2, GameCanvas.fonts[2], contentWidth);
                        texts++;
                        break;

                    default:
                        break;
                }
            }
        }
        // Measured after the captions and texts exist, since item heights depend on them.
        scrollLimit = computeMenuHeight(menu);

        resetMenuScroll();
        gameCanvas.setTextBoxScroll(2, -2, 0);
        gameCanvas.setTextBoxBounds(0, contentX, contentY, contentWidth, contentHeight);
        gameCanvas.setTextBoxBounds(1, contentX, contentY, contentWidth, contentHeight);

        // keepSelection keeps selectedItem across one entry; it is cleared at the end, so the next
        // entry selects the first item again.
        if (!GameCanvas.keepSelection)
        {
            selectedItem = getFirstSelectable(menu);
        }

        // Menus with list items and no left key get command 1 (activate) with frame 1; menus
        // reached from another menu get command 2 (back) with frame 2.
        if ((softKeyLeftCommand == -1) && hasListItems)
        {
            softKeyLeftCommand = 1;
            leftSoftText = getText(148);
            leftIconIndex = 1;
        }

        if ((softKeyRightCommand == -1) && (menuStack.size() > 0))
        {
            softKeyRightCommand = 2;
            rightSoftText = getText(107);
            rightIconIndex = 2;
        }

        if (GameCanvas.keepSelection)
        {
            GameCanvas.keepSelection = false;
        }
    }

    /**
     * Returns 1 when the setting behind a toggle value is on and 2 when it is off. Value 4 is on
     * while flag 4 is clear, so values 3 and 4 always show opposite states, and unknown values
     * show as off.
     */
    private static int getCheckBoxState(final int option)
    {
        System.out.println("    getCheckBoxState");
        int state = 2;
        switch (option)
        {
            case 0:
                if (isCheckBoxSet(0))
                {
                    state = 1;
                }
                break;

            case 1:
                if (isCheckBoxSet(1))
                {
                    state = 1;
                }
                break;

            case 2:
                if (isCheckBoxSet(2))
                {
                    state = 1;
                }
                break;

            case 3:
                if (isCheckBoxSet(4))
                {
                    state = 1;
                }
                break;

            case 4:
                if (!isCheckBoxSet(4))
                {
                    state = 1;
                }
                break;

            case 7:
                if (isCheckBoxSet(3))
                {
                    state = 1;
                }
                break;

            default:
                break;
        }
        return state;
    }

    /**
     * Builds the wrapped text for type 153 items: 1 is a single string, 2 a list of label and
     * value pairs separated by blank lines, 3 the best score and best level, and 4 six strings
     * joined together. Unknown ids give null, which paintMenuItem treats as an item of height 0.
     */
    private static String[] createDynamicText(final int id, final Font font, final int width)
    {
        System.out.println("createDynamicText");
        String[] result = null;
        switch (id)
        {
            case 1:
                result = wrapText(getText(123), font, width);
                break;

            case 2:
            {
                String text = getText(82) + ", " + getText(85) + ": " + getText(74) + "\n\n"
                        + getText(79) + ", " + getText(91) + ": " + getText(71) + "\n\n"
                        + getText(80) + ", " + getText(87) + ": " + getText(72) + "\n\n"
                        + getText(81) + ", " + getText(89) + ": " + getText(73) + "\n\n"
                        + getText(78) + ", " + getText(88) + ": " + getText(28) + "\n\n"
                        + getText(99) + ": " + getText(29) + "\n\n";
                text = text + getText(84) + ": " + getText(76) + "\n\n"
                        + getText(90) + ": " + getText(77) + "\n\n"
                        + getText(86) + ": " + getText(96) + "\n\n"
                        + getText(92) + ": " + getText(97) + "\n\n";
                text = text + getText(94) + ": " + getText(95) + "\n\n"
                        + getText(93) + ": " + getText(98) + "\n\n";
                result = wrapText(text + getText(83) + ": " + getText(115), font, width);
                break;
            }

            case 3:
            {
                // The second score line always shows the literal 0.
                String text = getText(119) + "\n\n" + getText(160) + ": " + GameCanvas.bestScore + "\n\n";
                result = wrapText(text + getText(106) + "\n\n" + getText(160) + ": " + 0 + "\n"
                        + getText(171) + ": " + GameCanvas.bestLevel, font, width);
                break;
            }

            case 4:
            {
                String text = getText(67);
                text = text + getText(131108);
                text = text + getText(68);
                text = text + getText(65649);
                text = text + getText(69);
                result = wrapText(text + getText(131109), font, width);
                break;
            }

            default:
                break;
        }
        return result;
    }

    /**
     * Sums the measured heights of all items with a null Graphics, so itemCaptions and itemTexts
     * must already be built for this menu; it also resets itemCount.
     */
    private static int computeMenuHeight(final int menu)
    {
        int y = 0;
        final int[] menuitems = menuTable[menu];
        itemCount = getMenuItemCount(menu);
        int textcount = 0;
        int checkboxcount = 0;
        int index = 0;
        for (int loop = 0; loop < itemCount; loop++)
        {
            int type;
            switch (type = menuitems[(loop << 2) + 2])
            {
                case 50:
                case 151:
                case 152:
                case 153:
                    index = textcount++;
                    break;

                case MENUITEM_TOGGLE:
                    index = checkboxcount++;
                    break;

                default:
                    break;
            }
            y += paintMenuItem(null, type, itemCaptions[loop], index, y, loop == selectedItem,
                    menuitems[(loop << 2) + 1], menuitems[(loop << 2) + 3]);
        }
        return y;
    }

    /**
     * Moves scrollOffset to value, clamped between -(scrollLimit - contentHeight) and 0, and
     * returns how far it moved. With a limit of 300, a height of 100 and offset -190, asking for
     * -210 stops at -200 and returns 10; when everything fits, the offset stays 0.
     */
    private static int scrollBy(final int value)
    {
        int top = value;
        final int maxScroll = scrollLimit - contentHeight;
        if (top < -maxScroll)
        {
            top = -maxScroll;
        }
        if (top > 0)
        {
            top = 0;
        }
        final int diff = scrollOffset - top;
        scrollOffset -= diff;
        return diff;
    }

    /**
     * Pops in the reverse of the push order, re-enters the menu and then restores the selection
     * and scroll, which enterMenu resets.
     */
    static void popMenu()
    {
        if (!menuStack.empty())
        {
            final int scroll = ((Integer) menuStack.pop()).intValue();
            final int index = ((Integer) menuStack.pop()).intValue();
            final int menu = ((Integer) menuStack.pop()).intValue();
            pushMenu(menu);
            selectedItem = index;
            scrollOffset = scroll;
        }
    }

    /**
     * Sets GameCanvas.menuRefresh when entering menu 0 or leaving one of the listed menus, clears
     * input and the old menu's captions and texts, and sets currentMenu before enterMenu reads it.
     * The per-menu edits in enterMenu still see the parent's selectedItem, since it is replaced
     * only at the end of enterMenu.
     */
    static void pushMenu(final int menu)
    {
        if (menu == 0)
        {
            GameCanvas.menuRefresh = true;
        }
        if (((currentMenu == 17) || (currentMenu == 9) || (currentMenu == 43) || (currentMenu == 13)
                || (currentMenu == 26) || (currentMenu == 25) || (currentMenu == 27) || (currentMenu == 8)
                || (currentMenu == 28) || (currentMenu == 32) || (currentMenu == 15) || (currentMenu == 31)
                || (currentMenu == 33) || (currentMenu == 10) || (currentMenu == 29) || (currentMenu == 40)
                || (currentMenu == 16) || (currentMenu == 11) || (currentMenu == 30))
                && !GameCanvas.menuRefresh)
        {
            GameCanvas.menuRefresh = true;
        }

        GameCanvas.resetInput();
        GameCanvas.releaseKeys();
        GameCanvas.resetPointer();

        // Clearing the old captions makes enterMenu allocate an array sized for the new menu.
        itemCaptions = null;
        itemTexts = null;
        itemCount = 0;

        currentMenu = menu;

        enterMenu(menu);
    }

    /**
     * The settings bytes are stored as record 1 of store 1.
     */
    private static void saveSettings()
    {
        writeRecord(1, settingsFlags);
    }

    // flags 1 to 3 form one radio group; option 0 clears all of them
    private static void setCheckBoxState(final int item, final int value)
    {
        // Turning flag 1, 2 or 3 on clears the other two, and option 0 clears all three. Any other
        // item, or clearing one of 1 to 3, writes only its own byte. Values other than 0 and 1 are
        // ignored.
        if ((item < -1) || (item >= settingsFlags.length) || ((value != 0) && (value != 1)))
        {
            return;
        }
        if ((item == 1) && (value == 1))
        {
            settingsFlags[1] = 1;
            settingsFlags[2] = 0;
            settingsFlags[3] = 0;
            return;
        }
        if ((item == 2) && (value == 1))
        {
            settingsFlags[1] = 0;
            settingsFlags[2] = 1;
            settingsFlags[3] = 0;
            return;
        }
        if ((item == 0) && (value == 1))
        {
            settingsFlags[1] = 0;
            settingsFlags[2] = 0;
            settingsFlags[3] = 0;
            return;
        }
        if ((item == 3) && (value == 1))
        {
            settingsFlags[1] = 0;
            settingsFlags[2] = 0;
            settingsFlags[3] = 1;
            return;
        }
        settingsFlags[item] = (byte) value;
    }

    /**
     * Index 0 is not stored but derived: it is true exactly when flags 1 to 3 are all clear.
     */
    public static boolean isCheckBoxSet(final int index)
    {
        if ((index < -1) || (index >= settingsFlags.length))
        {
            return false;
        }
        if (index == 0)
        {
            return (settingsFlags[1] == 0) && (settingsFlags[2] == 0) && (settingsFlags[3] == 0);
        }
        return settingsFlags[index] == 1;
    }

    /**
     * Records the area for drawImage's culling and cropping and sets the Graphics clip to it; g
     * must not be null.
     */
    public static void setDrawArea(final Graphics g, final int x, final int y, final int width, final int height)
    {
        drawY = y;
        drawX = x;

        drawRight = x + width;
        drawBottom = y + height;

        drawWidth = width;
        drawHeight = height;

        fullClip = (x == 0) && (y == 0) && (width == GameCanvas.screenWidth) && (height == GameCanvas.screenHeight);
        applyClip(g);
    }

    /**
     * Copies the draw area to the clip fields and sets the Graphics clip to the same rectangle.
     */
    public static void applyClip(final Graphics g)
    {
        clipLeft = drawX;
        clipTop = drawY;
        g.setClip(drawX, drawY, drawWidth, drawHeight);
        clipRight = drawX + drawWidth;
        clipBottom = drawY + drawHeight;
        clipActive = false;
    }

    /**
     * Reads byte 2 of the packed metrics as a signed byte.
     */
    public static int getTextFontHeight(final int font)
    {
        return (byte) (GameCanvas.fontMetrics[font] >> 16);
    }

    // font 99 draws digits with the image given by style
    public static void drawText(final Graphics g, int x, int y, final String text, int font, final int anchor,
                                final int style, final int color, final int outlineColor)
    {
        // Fonts 0 to 2 are shifted by the offsets from buildFontMetrics, so their measured ink,
        // not the font box, starts at x and y.
        if (font < 3)
        {
            x += (byte) GameCanvas.fontMetrics[font];
            y += (byte) (GameCanvas.fontMetrics[font] >> 8);
        }
        if (text == null)
        {
            return;
        }
        // Font 99 falls back to font 0 when the digit image in row style is not loaded.
        if ((font == 99) && (images[style] == null))
        {
            font = 0;
        }
        if (font == 99)
        {
            // Each character takes one frame width. Anchor bits 0xF0 of 16 move up half a frame
            // and 32 a whole frame; bits 0x0F of 1 center the string and 2 right-align it.
            short charWidth = imageData[style * 12 + 4];
            int length = text.length();
            switch (anchor & 0xF0)
            {
                case 16:
                    y -= imageData[style * 12 + 5] >> 1;
                    break;

                case 32:
                    y -= imageData[style * 12 + 5];
                    break;

                default:
                    break;
            }
            switch (anchor & 0x0F)
            {
                case 1:
                    x -= charWidth * length >> 1;
                    break;

                case 2:
                    x -= charWidth * length;
                    break;

                default:
                    break;
            }
            for (int loop = 0; loop < length; loop++)
            {
                int digit;
                // Only characters from 0 up to the frame count are drawn, each as the frame of its
                // digit; other characters leave an empty cell. With frames 8 wide, 105 draws
                // frames 1, 0 and 5 at x, x + 8 and x + 16.
                if (((digit = text.charAt(loop) - 48) >= 0) && (digit < imageData[style * 12 + 1]))
                {
                    drawImage(g, x, y, style, digit);
                }
                x += charWidth;
            }
            return;
        }
        switch (anchor & 0xF0)
        {
            case 16:
                y -= getTextFontHeight(font) >> 1;
                break;

            case 32:
                y -= getTextFontHeight(font);
                break;

            default:
                break;
        }
        // For text fonts the same anchor bits shift by the measured height and the string width,
        // and every draw call then uses top-left (20).
        Font fnt = GameCanvas.fonts[font];
        g.setFont(fnt);
        switch (anchor & 0x0F)
        {
            case 1:
                x -= fnt.stringWidth(text) >> 1;
                break;

            case 2:
                x -= fnt.stringWidth(text);
                break;

            default:
                break;
        }
        // flame effect behind the text
        if ((style & 8) == 8)
        {
            // The flame is drawn in three layers of randomly jittered copies, from red-orange
            // above to yellow near the text: their green values range from 0 to 105, 60 to 165 and
            // 120 to 225 in steps of 15.
            for (int loop = 0; loop < 4; loop++)
            {
                g.setColor(255, randomInt(8) * 15, 0);
                g.drawString(text, x - 2 + randomInt(5), y - randomInt(8) - 4, 20);
            }
            for (int loop = 0; loop < 4; loop++)
            {
                g.setColor(255, (randomInt(8) + 4) * 15, 0);
                g.drawString(text, x - 2 + randomInt(5), y - randomInt(6) - 2, 20);
            }
            for (int loop = 0; loop < 5 + randomInt(5); loop++)
            {
                g.setColor(255, (randomInt(8) + 8) * 15, 0);
                g.drawString(text, x - 2 + randomInt(5), y + 2 - randomInt(6), 20);
            }
        }
        // Style 1 adds a shadow one pixel down and right in outlineColor, and style 3 an outline
        // in all eight directions. Style 2 draws color offset down and right, then outlineColor on
        // top, and returns without the final pass.
        switch (style & 7)
        {
            case 1:
                g.setColor(outlineColor);
                g.drawString(text, x + 1, y + 1, 20);
                break;

            case 2:
                g.setColor(color);
                g.drawString(text, x + 1, y + 1, 20);
                g.setColor(outlineColor);
                g.drawString(text, x, y, 20);
                return;

            case 3:
                g.setColor(outlineColor);
                g.drawString(text, x - 1, y - 1, 20);
                g.drawString(text, x + 1, y - 1, 20);
                g.drawString(text, x + 1, y + 1, 20);
                g.drawString(text, x - 1, y + 1, 20);
                g.drawString(text, x, y - 1, 20);
                g.drawString(text, x, y + 1, 20);
                g.drawString(text, x - 1, y, 20);
                g.drawString(text, x + 1, y, 20);
                break;

            default:
                break;
        }
        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    /**
     * Reads images from the archive /i. Rows whose column 11 is 0 are emptied, and rows whose
     * column 11 is 1 that are still empty are decoded, while GameCanvas.loader.progress rises from
     * its current value towards 100.
     */
    public static void loadImages()
    {
        System.out.println("    loadImages " + images.length);

        int newLoadStart = GameCanvas.loader.progress;
        int fileLength = 0;
        short fileIndex = -1;
        DataInputStream dis;
        try
        {
            dis = new DataInputStream(images.getClass().getResourceAsStream("/i"));
        } catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        for (int iCnt = 0; iCnt < images.length; iCnt++)
        {
            if (imageData[iCnt * 12 + 11] == 0)
            {
                images[iCnt] = null;
            }
        }

        Image imgTemp = null;
        for (int iCnt = 0; iCnt < images.length; iCnt++)
        {
            short imageId;
            if ((imageData[iCnt * 12 + 11] == 1) && (images[iCnt] == null)
                    && ((imageId = imageData[iCnt * 12]) != -1))
            {
                try
                {
                    // the archive holds id, length and data of each image in ascending order
                    while (fileIndex < imageId)
                    {
                        // The stream only moves forward, so the rows must be in ascending id
                        // order, as they are in imageData; entries before the wanted id are
                        // skipped by their length.
                        fileIndex = dis.readShort();
                        fileLength = dis.readInt();
                        if (fileIndex < imageId)
                        {
                            dis.skip(fileLength);
                        }
                    }
                    if (fileIndex == imageId)
                    {
                        final byte[] tmpData = new byte[fileLength];
                        // read may return fewer bytes than asked for; the count actually read is
                        // used for decoding.
                        fileLength = dis.read(tmpData, 0, fileLength);
                        short palette;
                        // Column 9 names a palette mapping for decodePatchedPng; images 925 and
                        // 928 come from their own PNG files instead of the archive data.
                        if ((palette = imageData[iCnt * 12 + 9]) > 0)
                        {
                            imgTemp = decodePatchedPng(tmpData, fileLength, palette);
                        } else if (imageId == 925)
                        {
                            imgTemp = Image.createImage("/925.png");
                        } else if (imageId == 928)
                        {
                            imgTemp = Image.createImage("/928.png");
                        } else
                        {
                            imgTemp = Image.createImage(tmpData, 0, fileLength);
                        }
                    }
                    Image scaled;
                    // A column 10 value of 2 doubles the image through scaleImage2x.
                    if (imageData[iCnt * 12 + 10] == 2)
                    {
                        scaled = scaleImage2x(imgTemp, 2);
                    } else
                    {
                        scaled = imgTemp;
                    }
                    images[iCnt] = scaled;
                    if (imgTemp != null)
                    {
                        // Frame size is the image size divided by columns and rows: image 1 has 4
                        // columns, so a 64 by 16 picture gives 16 by 16 frames.
                        imageData[iCnt * 12 + 4] = (short) (scaled.getWidth() / imageData[iCnt * 12 + 1]);
                        imageData[iCnt * 12 + 5] = (short) (scaled.getHeight() / imageData[iCnt * 12 + 2]);
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // Progress is spread over the rows: starting at 40 with 300 rows, row 150 reports 70.
            GameCanvas.loader.progress = (100 - newLoadStart) * iCnt / images.length + newLoadStart;

            // Yielding after each row gives other threads, such as the canvas thread, time to run
            // during the load.
            Thread.yield();
        }

        try
        {
            dis.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // frame: low nibble column, next nibble row, next byte transform
    public static void drawImage(final Graphics g, int x, int y, final int imageIndex, final int frame)
    {
        // Draws one frame of image row imageIndex, anchored by column 3, shifted by columns 6 and
        // 7, and cropped to the draw area. Frame 0x0213 takes column 3 and row 1 and passes
        // transform 2 to drawRegion.
        if (imageIndex == -1)
        {
            return;
        }
        final Image img;
        if (((img = images[imageIndex]) != null) && (frame != -1))
        {
            final int offset = imageIndex * 12;
            final short anchor = imageData[offset + 3];
            final int col = frame & 0x0F;
            final int row = (frame >> 4) & 0x0F;
            final int transform = (frame >> 8) & 0xFF;
            int width = imageData[offset + 4];
            int height = imageData[offset + 5];
            int srcX = width * col;
            int srcY = height * row;
            // Anchor bits follow Graphics: 20 (TOP | LEFT) needs no shift, 17 for row 0 centers
            // horizontally, and 3 for the arrows in row 3 centers both ways on the given point.
            if (anchor != 0)
            {
                if ((anchor & Graphics.HCENTER) != 0)
                {
                    x -= width >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0)
                {
                    x -= width;
                }
                if ((anchor & Graphics.VCENTER) != 0)
                {
                    y -= height >> 1;
                } else if ((anchor & Graphics.BOTTOM) != 0)
                {
                    y -= height;
                }
            }
            x += imageData[offset + 6];
            y += imageData[offset + 7];
            int drawnRight;
            int drawnBottom;
            // Frames lying wholly outside the draw area are skipped.
            if ((x > drawRight) || (y > drawBottom) || ((drawnRight = x + width) < drawX)
                    || ((drawnBottom = y + height) < drawY))
            {
                return;
            }
            int destX = x;
            int destY = y;
            if (!fullClip)
            {
                // Cropping moves the source rectangle along with the destination: with drawX 10, x
                // 4 and width 16, six columns are cut, so srcX grows by 6, width becomes 10 and
                // drawing starts at 10.
                if (x < drawX)
                {
                    width += x - drawX;
                    srcX -= x - drawX;
                    destX = drawX;
                }
                if (drawnRight > drawRight)
                {
                    width -= drawnRight - drawRight;
                }
                if (y < drawY)
                {
                    height += y - drawY;
                    srcY -= y - drawY;
                    destY = drawY;
                }
                if (drawnBottom > drawBottom)
                {
                    height -= drawnBottom - drawBottom;
                }
                if ((width < 0) || (height < 0))
                {
                    return;
                }
            }
            if (clipActive)
            {
                boolean inside = (srcX >= clipLeft) && (srcY >= clipTop) && (srcX + width <= clipRight)
                        && (srcY + height <= clipBottom);
                if (!inside)
                {
                    applyClip(g);
                }
            }
            // Drawn with the top-left anchor (20), because the image's own anchor was already
            // applied above.
            g.drawRegion(img, srcX, srcY, width, height, transform, destX, destY, 20);
        }
    }

    /**
     * Reads four bytes big-endian, the byte order of PNG chunk lengths; a value with the top bit
     * set gives 0, which decodePatchedPng then skips.
     */
    private static int readBigEndianInt(final byte[] data, final int i)
    {
        int result = ((data[i] & 0xFF) << 24) | ((data[i + 1] & 0xFF) << 16) | ((data[i + 2] & 0xFF) << 8)
                | (data[i + 3] & 0xFF);
        if (result < 0)
        {
            result = 0;
        }
        return result;
    }

    /**
     * CRC-32 with the reflected polynomial 0xEDB88320, the checksum PNG uses for its chunks: the
     * register starts at all ones, each byte is folded in through the table, and the result is
     * inverted.
     */
    private static int crc32(final byte[] bytes, final int offset, final int len)
    {
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int loop = 0; loop < 256; loop++)
            {
                int value = loop;
                for (int loop2 = 0; loop2 < 8; loop2++)
                {
                    if ((value & 0x01) == 1)
                    {
                        value = 0xedb88320 ^ (value >>> 1);
                    } else
                    {
                        value >>>= 1;
                    }
                }
                crcTable[loop] = value;
            }
        }
        int result = 0xffffffff;
        for (int loop = offset; loop < offset + len; loop++)
        {
            result = crcTable[(result ^ bytes[loop]) & 0xff] ^ (result >>> 8);
        }
        return ~result;
    }

    // replaces colors of the PNG palette chunk and fixes its checksum before decoding
    private static Image decodePatchedPng(final byte[] data, final int length, final int paletteIndex)
    {
        // Checks the eight-byte PNG signature and walks the chunks, each a 4-byte length, a 4-byte
        // type, the data and a 4-byte CRC. In a PLTE chunk whose stored CRC matches, each RGB
        // entry equal to a source palette color becomes the target color at the same position. The
        // CRC is then rewritten, so the platform decoder accepts the changed file. data is changed
        // in place, and any failure returns null.
        try
        {
            boolean isPNG = true;
            byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
            for (int loop = 0; loop < 8; loop++)
            {
                if (pngSignature[loop] != data[loop])
                {
                    isPNG = false;
                }
            }
            if (!isPNG)
            {
                return null;
            }
            int chunkLength = 0;
            for (int offset = 8; offset < length; offset += chunkLength + 12)
            {
                if ((chunkLength = readBigEndianInt(data, offset)) > 0)
                {
                    int crcOffset = offset + 8 + chunkLength;
                    int storedCrc = ((data[crcOffset] & 0xFF) << 24) | ((data[crcOffset + 1] & 0xFF) << 16)
                            | ((data[crcOffset + 2] & 0xFF) << 8) | (data[crcOffset + 3] & 0xFF);
                    if (storedCrc == crc32(data, offset + 4, chunkLength + 4))
                    {
                        // Clearing bit 0x20 compares the chunk type with the ASCII codes of PLTE
                        // without regard to case.
                        if (((data[offset + 4] & ~0x20) == 80) && ((data[offset + 5] & ~0x20) == 76)
                                && ((data[offset + 6] & ~0x20) == 84) && ((data[offset + 7] & ~0x20) == 69))
                        {
                            // paletteIndex comes from column 9 and is 1-based, and the mapping row
                            // holds the 1-based numbers of a source palette and a target palette.
                            int[] fromColors = GameCanvas.sourcePalettes[GameCanvas.paletteMappings[paletteIndex - 1][0] - 1];
                            int[] toColors = GameCanvas.targetPalettes[GameCanvas.paletteMappings[paletteIndex - 1][1] - 1];
                            int paletteStart = offset + 8;
                            try
                            {
                                for (int entry = paletteStart; entry < paletteStart + chunkLength; entry += 3)
                                {
                                    boolean found = false;
                                    for (int color = 0; color < fromColors.length; color++)
                                    {
                                        // Only the first matching source color replaces an entry,
                                        // so a color listed twice maps to the target at its first
                                        // position.
                                        if (!found && ((data[entry] & 0xFF) == ((fromColors[color] >> 16) & 0xFF))
                                                && ((data[entry + 1] & 0xFF) == ((fromColors[color] >> 8) & 0xFF))
                                                && ((data[entry + 2] & 0xFF) == (fromColors[color] & 0xFF)))
                                        {
                                            found = true;
                                            data[entry] = (byte) (toColors[color] >> 16);
                                            data[entry + 1] = (byte) (toColors[color] >> 8);
                                            data[entry + 2] = (byte) toColors[color];
                                        }
                                    }
                                }
                            } catch (Exception ex)
                            {
                            }
                            int crc = crc32(data, offset + 4, chunkLength + 4);
                            data[offset + 8 + chunkLength] = (byte) (crc >>> 24);
                            data[offset + 8 + chunkLength + 1] = (byte) (crc >>> 16);
                            data[offset + 8 + chunkLength + 2] = (byte) (crc >>> 8);
                            data[offset + 8 + chunkLength + 3] = (byte) crc;
                        }
                    }
                }
            }
            return Image.createImage(data, 0, length);
        } catch (Exception e)
        {
            return null;
        }
    }

    // doubles the image with the Scale2x rule; the top-left pixel's color becomes transparent
    private static Image scaleImage2x(final Image src, final int factor)
    {
        // Every pixel becomes a 2 by 2 block. Where top differs from bottom and left from right, a
        // corner takes a neighbor's color when its two adjacent neighbors match; otherwise all
        // four copy the pixel. With red above and left, green below and right, and blue in the
        // middle, the block becomes red, blue, blue, green.
        final int width = src.getWidth();
        final int height = src.getHeight();
        final int[] scaledRgb = new int[(height << 1) * width << 1];
        final int[] srcRgb = new int[height * width];
        src.getRGB(srcRgb, 0, width, 0, 0, width, height);
        // Pixels equal to the top-left pixel get alpha 0, and createRGBImage is told to process
        // alpha, so that color turns transparent.
        int colorKey = srcRgb[0];
        for (int loop = 0; loop < srcRgb.length; loop++)
        {
            if (srcRgb[loop] == colorKey)
            {
                srcRgb[loop] &= 0x00FFFFFF;
            }
        }

        for (int loop = 0; loop < srcRgb.length; loop++)
        {
            int row = loop / width;
            int col = loop % width;
            int p = srcRgb[row * width + col];
            // Neighbors outside the image are replaced by the pixel itself.
            int leftPixel = col > 0 ? srcRgb[row * width + col - 1] : p;
            int rightPixel = col < width - 1 ? srcRgb[row * width + col + 1] : p;
            int topPixel = row > 0 ? srcRgb[(row - 1) * width + col] : p;
            int bottomPixel = row < height - 1 ? srcRgb[(row + 1) * width + col] : p;
            int p0;
            int p1;
            int p2;
            int p3;
            if ((topPixel != bottomPixel) && (leftPixel != rightPixel))
            {
                p0 = leftPixel == topPixel ? leftPixel : p;
                p1 = topPixel == rightPixel ? rightPixel : p;
                p2 = leftPixel == bottomPixel ? leftPixel : p;
                p3 = bottomPixel == rightPixel ? rightPixel : p;
            } else
            {
                p0 = p;
                p1 = p;
                p2 = p;
                p3 = p;
            }
            scaledRgb[((row << 1) * width << 1) + (col << 1)] = p0;
            scaledRgb[((row << 1) * width << 1) + (col << 1) + 1] = p1;
            scaledRgb[(((row << 1) + 1) * width << 1) + (col << 1)] = p2;
            scaledRgb[(((row << 1) + 1) * width << 1) + (col << 1) + 1] = p3;
        }

        return Image.createRGBImage(scaledRgb, width << 1, height << 1, true);
    }

    /**
     * Releases all sounds before telling the platform the MIDlet is done.
     */
    public void destroyApp(final boolean unconditional)
    {
        releaseAllSounds();
        notifyDestroyed();
    }

    /**
     * Pausing is passed to the canvas; nothing happens before the canvas exists.
     */
    public void pauseApp()
    {
        if (gameCanvas != null)
        {
            gameCanvas.pause();
        }
    }

    /**
     * The first start creates and launches the canvas; later starts resume sounds.
     */
    protected void startApp()
    {
        if (startCount == 0)
        {
            new GameCanvas(this, 0).launch();
            startCount++;
        } else
        {
            resumeApp();
        }
    }

    public void commandAction(final Command command, final Displayable displayable)
    {
    }

    /**
     * Sets midlet first, since resource loading goes through it. It then loads colors and fonts,
     * which buildFontMetrics needs, shows the canvas and starts its thread. Settings come from
     * store 1 and must be exactly 7 bytes, or else a fresh array is used. The body runs only while
     * gameCanvas is null.
     */
    public void initGame()
    {
        colorCount = -1;
        midlet = this;
        if (gameCanvas == null)
        {
            gameCanvas = new GameCanvas(this);
            GameCanvas.colors = readColors();
            GameCanvas.fonts = loadFonts();
            buildFontMetrics();

            Display.getDisplay(this).setCurrent(gameCanvas);

            GameCanvas.threadState = 2;
            gameCanvas.thread = new Thread(gameCanvas);
            gameCanvas.thread.start();

            if (recordStoreExists(1))
            {
                if ((settingsFlags = readRecord(1)).length != 7)
                {
                    settingsFlags = new byte[7];
                }
            } else
            {
                settingsFlags[0] = 0;
                settingsFlags[1] = 0;
                settingsFlags[2] = 0;
                // Without a settings store, flags 3 and 4 start on and everything else off, and
                // this default is saved at once.
                settingsFlags[3] = 1;
                settingsFlags[4] = 1;
                settingsFlags[5] = 0;
                saveSettings();
            }

            closeMenuState();
            GameCanvas.setState(GameCanvas.STATE_LOADING);
        }
    }

    public void resumeApp()
    {
        resumeSounds();
    }

    /**
     * Calls initGame, which does nothing further once the canvas exists.
     */
    public void onCreate()
    {
        initGame();
    }

    public void onResume()
    {
        resumeApp();
    }
}
