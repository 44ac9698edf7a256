/*
 * Drives the MIDlet through the Emulator helper and checks what follows. Each test gets a fresh
 * start, sends key presses, then reads HG and GameCanvas fields, calls their methods by name and
 * samples the 176-pixel-wide screen buffer. Small readers fetch HG's menu state after each press.
 * The pixel helpers look for one colour to tell where arrows, soft keys and check marks are drawn.
 * Every assertion reads a running MIDlet, so start must run before each test and stop after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The start, the sound question, the menus, the sound settings and exit, each from a fresh start
 * of the MIDlet; then the rules they rest on.
 */
public class MenusTest
{
    /**
     * Colour compared against the low 24 bits of each screen pixel; every pixel check in this
     * class looks for this one value.
     */
    private static final int PLACEHOLDER_GREY = 0xA0A0A0;

    /**
     * Runs before every test, so each one begins at the sound question with no key pressed yet.
     */
    @Before
    public void start() throws Exception
    {
        Emulator.start();
    }

    /**
     * Pairs every start with a stop, whether the test passed or failed.
     */
    @After
    public void stop() throws Exception
    {
        Emulator.stop();
    }

    /**
     * Index of the menu HG shows; tests compare it with the numbers their key presses should
     * reach, such as 0 for the main menu and 5 for sound.
     */
    private static int menu() throws Exception
    {
        return Emulator.getInt("HG", "currentMenu");
    }

    /**
     * Index of the highlighted item within the current menu.
     */
    private static int selected() throws Exception
    {
        return Emulator.getInt("HG", "selectedItem");
    }

    private static String[] captions() throws Exception
    {
        return (String[]) Emulator.get("HG", "itemCaptions");
    }

    private static String[][] texts() throws Exception
    {
        return (String[][]) Emulator.get("HG", "itemTexts");
    }

    /**
     * Reads (x, y) from a row-major buffer 176 pixels wide and masks off the top byte so alpha
     * plays no part; for example (175, 212) is index 212 * 176 + 175 = 37487.
     */
    private static boolean grey(final int[] screen, final int x, final int y)
    {
        return (screen[y * 176 + x] & 0xFFFFFF) == PLACEHOLDER_GREY;
    }

    /**
     * Scans the half-open box from left to right - 1 and from top to bottom - 1, and returns at
     * the first match; an empty box, where right <= left or bottom <= top, gives false.
     */
    private static boolean greyIn(final int[] screen, final int left, final int right, final int top, final int bottom)
    {
        for (int y = top; y < bottom; y++)
        {
            for (int x = left; x < right; x++)
            {
                if (grey(screen, x, y))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startLoadsEverythingAndAsksForSound() throws Exception
    {
        // Before any key, the canvas state is still 0 and HG's menu is open with the sound
        // question as its first text.
        assertEquals(0, Emulator.getInt("GameCanvas", "currentState"));
        assertTrue(Emulator.getBoolean("HG", "menuOpen"));
        assertEquals("Enable sound?", texts()[0][0]);
        assertEquals(176, Emulator.getInt("GameCanvas", "screenWidth"));
        assertEquals(220, Emulator.getInt("GameCanvas", "screenHeight"));
        final Object[] images = (Object[]) Emulator.get("HG", "images");
        // Slots 0 to 5 must be loaded and slot 6 must stay null, which pins the loaded count at
        // six.
        for (int image = 0; image < 6; image++)
        {
            assertNotNull("image " + image, images[image]);
        }
        assertNull(images[6]);
        assertTrue((Integer) Emulator.member(Emulator.get("GameCanvas", "loader"), "progress") > 90);
        assertEquals(4, Emulator.getInt("HG", "soundCount"));
        // Record 1 holds seven bytes; the sound tests below show that a 1 marks a checked box, and
        // here byte 3 and byte 4 are set.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 1, 0, 0}, Emulator.record(1));
        // no store 3 yet: the records keep a new game's values
        assertNull(Emulator.record(3));
        assertEquals(1, Emulator.getInt("GameCanvas", "bestLevel"));
        final int[] screen = Emulator.screen();
        // Both soft-key labels reach the bottom corners of the 176 by 220 screen at row 212.
        assertTrue("left soft key", grey(screen, 0, 212));
        assertTrue("right soft key", grey(screen, 175, 212));
    }

    @Test
    public void noAtTheSoundQuestionTurnsAllSoundOff() throws Exception
    {
        // The right soft key answers No: byte 3 is cleared and none of settings 1 to 3 is left
        // set, so setting 0 reads as set without a byte of its own.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, menu());
        assertTrue((Boolean) Emulator.call("HG", "isCheckBoxSet", 0));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 0, 0}, Emulator.record(1));
    }

    @Test
    public void menusMoveSelectGoBackAndShowTheirTexts() throws Exception
    {
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, menu());
        assertEquals("Play", captions()[0]);
        final int[] first = Emulator.screen();
        Emulator.press(Emulator.UP);
        // Up from item 0 wraps to item 5, the last of six, and two downs then go 5, 0, 1.
        assertEquals("wraps to the last item", 5, selected());
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(1, selected());
        // scroll arrows: only down at the first item, both further on
        final int middle = Emulator.getInt("HG", "contentY") + (Emulator.getInt("HG", "contentHeight") >> 1);
        final int[] second = Emulator.screen();
        // first was taken at item 0 and second at item 1, so the upper arrow appears only once the
        // list has left its first item.
        assertFalse(greyIn(first, 162, 175, middle - 12, middle));
        assertTrue(greyIn(first, 162, 175, middle, middle + 12));
        assertTrue(greyIn(second, 162, 175, middle - 12, middle));

        // Up returns to Play at item 0 and FIRE opens menu 1; the right soft key goes back and
        // lands on item 0 again.
        Emulator.press(Emulator.UP, Emulator.FIRE);
        assertEquals("Play", 1, menu());
        assertEquals("New game", captions()[1]);
        assertEquals("Challenge", captions()[2]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, menu());
        assertEquals(0, selected());

        // The left soft key opens an item as FIRE does: item 2 leads to menu 5 and, after going
        // back, item 3 leads to menu 7.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.SOFT_LEFT);
        assertEquals("Sound", 5, menu());
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE);
        assertEquals("Help", 7, menu());
        assertEquals("Topic 66", captions()[0]);
        Emulator.press(Emulator.FIRE);
        assertEquals(17, menu());
        assertEquals("Text 65.", texts()[0][0]);
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE);
        assertEquals(9, menu());
        final Font[] fonts = (Font[]) Emulator.get("GameCanvas", "fonts");
        // On a text page each DOWN or UP moves scrollOffset by one height of fonts[2], so two
        // downs give -2 heights and one up brings it back to -1.
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals("a text page scrolls a line at a time", -2 * fonts[2].getHeight(),
                Emulator.getInt("HG", "scrollOffset"));
        Emulator.press(Emulator.UP);
        assertEquals(-fonts[2].getHeight(), Emulator.getInt("HG", "scrollOffset"));
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.UP, Emulator.UP, Emulator.FIRE);
        assertEquals("a sub-list", 11, menu());
        assertEquals("Topic 2", captions()[1]);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(30, menu());
        assertEquals("Text 56.", texts()[0][0]);

        // Three backs climb from the text page through both lists to the main menu.
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
        assertEquals(0, menu());
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals("About", 6, menu());
        // texts() is indexed by text block and then by line, so [1][0] is the first line of the
        // second block.
        assertEquals("About", texts()[0][0]);
        assertEquals("Version 1.0", texts()[1][0]);
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE);
        assertEquals("Exit", 23, menu());
        assertEquals("Are you sure?", texts()[0][0]);
    }

    @Test
    public void aCaptionWiderThanItsBoxScrollsSidewaysWhileSelected() throws Exception
    {
        Emulator.press(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(5, menu());
        assertEquals("Off", captions()[selected()]);
        // While the short Off caption is selected, two grabs in a row are equal, so nothing moves
        // by itself.
        assertArrayEquals(Emulator.screen(), Emulator.screen());
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        assertEquals("Music and all effects", captions()[selected()]);
        // Once the long caption is selected, two grabs in a row differ, because its text is drawn
        // at a shifting offset.
        assertFalse(java.util.Arrays.equals(Emulator.screen(), Emulator.screen()));
    }

    /**
     * Rows of the check marks that column x shows: runs of 8 placeholder pixels.
     */
    private static java.util.List<Integer> checkMarks(final int[] screen) throws Exception
    {
        // Column x lies 9 pixels into the content box; a row is added only when a grey run reaches
        // exactly 8, so a taller mark counts once, at its eighth row.
        final int x = Emulator.getInt("HG", "contentX") + 9;
        final java.util.List<Integer> rows = new java.util.ArrayList<Integer>();
        int run = 0;
        for (int y = 0; y < 220; y++)
        {
            run = grey(screen, x, y) ? run + 1 : 0;
            if (run == 8)
            {
                rows.add(y);
            }
        }
        return rows;
    }

    @Test
    public void soundSettingsFormTwoRadioGroupsAndAreSaved() throws Exception
    {
        Emulator.press(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        final java.util.List<Integer> before = checkMarks(Emulator.screen());
        // In checkBoxStates 1 marks a checked box and 2 an unchecked one; boxes 0 to 3 and boxes 4
        // to 5 each keep exactly one 1 throughout this test.
        assertEquals("one check in each group", 2, before.size());
        assertArrayEquals(new byte[] {2, 2, 2, 1, 1, 2}, (byte[]) Emulator.get("HG", "checkBoxStates"));

        // DOWN reaches item 1 and FIRE checks it, which unchecks box 3 in the same group and
        // rewrites record 1 at once.
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals("Music only", captions()[selected()]);
        assertArrayEquals(new byte[] {2, 1, 2, 2, 1, 2}, (byte[]) Emulator.get("HG", "checkBoxStates"));
        assertArrayEquals(new byte[] {0, 1, 0, 0, 1, 0, 0}, Emulator.record(1));
        final java.util.List<Integer> after = checkMarks(Emulator.screen());
        assertEquals(2, after.size());
        // y grows downwards, so the first group's mark moves to a smaller row while the second
        // group's mark stays put.
        assertTrue("the check moved up to Music only", after.get(0) < before.get(0));
        assertEquals(before.get(1), after.get(1));

        // Four more downs reach item 5; the left soft key checks it, moving the second group's
        // check from box 4 to box 5.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SOFT_LEFT);
        assertEquals("Off", captions()[selected()]);
        assertArrayEquals(new byte[] {2, 1, 2, 2, 2, 1}, (byte[]) Emulator.get("HG", "checkBoxStates"));
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0, 0}, Emulator.record(1));
    }

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception
    {
        // The game loop's thread is taken before exit so the test can wait on it afterwards.
        final Thread thread = (Thread) Emulator.member(Emulator.canvas(), "thread");
        Emulator.press(Emulator.SOFT_LEFT, Emulator.UP, Emulator.FIRE);
        assertEquals(23, menu());
        // The confirming key goes to the display directly, and the test then waits up to five
        // seconds for the loop thread to finish.
        Emulator.display().keyPressed(Emulator.SOFT_LEFT);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(3, Emulator.getInt("GameCanvas", "currentState"));
        // Once the MIDlet is destroyed, the bridge no longer reports it as the current MIDlet.
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() == Emulator.midlet);
    }

    @Test
    public void textIdsPickTheirScreenAndScreenSResolvesReferences() throws Exception
    {
        // Ids below 0x10000 read from the first pack; the upper half of an id picks a screen and
        // the lower half an entry, so 0x10070 is screen 1, entry 0x70 = 112.
        assertEquals("Play", Emulator.call("HG", "getText", 116));
        assertEquals("Topic 112", Emulator.call("HG", "getText", 0x10070));
        assertEquals("New game", Emulator.call("HG", "getText", 0x20023));
        assertEquals("Topic 15", Emulator.call("HG", "getText", 0x4000F));
        assertEquals("Shop", Emulator.call("HG", "getText", 0x60012));
        // A negative id, id 179 and an id on a screen that is never loaded all yield an empty
        // string rather than failing.
        assertEquals("", Emulator.call("HG", "getText", -1));
        assertEquals("past the pack's end", "", Emulator.call("HG", "getText", 179));
        assertEquals("a screen that is never loaded", "", Emulator.call("HG", "getText", 0x50001));
    }

    @Test
    public void wrapTextBreaksAtSeparatorsAndAtTheOverflowingCharacter() throws Exception
    {
        final Font font = ((Font[]) Emulator.get("GameCanvas", "fonts"))[2];
        final int width = font.stringWidth("abc");
        // width fits exactly three characters of fonts[2]; '|' and '\n' both end a line, so a
        // trailing newline leaves an empty last line.
        assertArrayEquals(new String[] {"ab", "cd", ""}, (String[]) Emulator.call("HG", "wrapText", "ab|cd\n", font, width));
        // With no separator, "abcde" breaks before 'd', the first character that overflows.
        assertArrayEquals(new String[] {"abc", "de"}, (String[]) Emulator.call("HG", "wrapText", "abcde", font, width));
        assertArrayEquals(new String[] {""}, (String[]) Emulator.call("HG", "wrapText", "", font, width));
        // At width 1 even one W overflows, so it goes on a new line after an empty first one.
        assertArrayEquals(new String[] {"", "W"}, (String[]) Emulator.call("HG", "wrapText", "W", font, 1));
    }

    private static boolean setting(final int index) throws Exception
    {
        return (Boolean) Emulator.call("HG", "isCheckBoxSet", index);
    }

    @Test
    public void settingsOneToThreeAreARadioGroupAndZeroIsDerived() throws Exception
    {
        // Setting 2 clears 3 in the same group and leaves 0 unset; setting 0 then clears 2, and
        // setting 4 belongs to a separate group.
        Emulator.call("HG", "setCheckBoxState", 2, 1);
        assertTrue(setting(2));
        assertFalse(setting(3));
        assertFalse(setting(0));
        Emulator.call("HG", "setCheckBoxState", 0, 1);
        assertTrue(setting(0));
        assertFalse(setting(2));
        Emulator.call("HG", "setCheckBoxState", 4, 1);
        assertTrue(setting(4));
        // A state of 7 is ignored, so 4 stays set; index 7 lies outside the settings and reads
        // false.
        Emulator.call("HG", "setCheckBoxState", 4, 7);
        assertTrue("only 0 and 1 are taken", setting(4));
        assertFalse("out of range", setting(7));
    }

    @Test
    public void recordStoresWriteAndReadRecordOne() throws Exception
    {
        // writeRecord returns 0; the second write replaces store 5's record, which is then read
        // through the emulator rather than HG.
        assertEquals(0, Emulator.call("HG", "writeRecord", 5, new byte[] {7, 8, 9}));
        assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) Emulator.call("HG", "readRecord", 5));
        assertEquals(0, Emulator.call("HG", "writeRecord", 5, new byte[] {1}));
        assertArrayEquals(new byte[] {1}, Emulator.record(5));
        assertTrue((Boolean) Emulator.call("HG", "recordStoreExists", 5));
        // Reading the absent store 6 gives null and sets recordStatus to -1.
        assertNull(Emulator.call("HG", "readRecord", 6));
        assertEquals(-1, Emulator.getInt("HG", "recordStatus"));
        assertFalse((Boolean) Emulator.call("HG", "recordStoreExists", 6));
    }

    @Test
    public void selectionWrapsAroundAndSkipsHiddenItems() throws Exception
    {
        // With no saved game, item 0 (Continue) is hidden, so opening Play highlights item 1.
        Emulator.press(Emulator.SOFT_LEFT, Emulator.FIRE);
        assertEquals("no saved game: Continue is hidden", 1, selected());
        // Down twice from item 1 goes to 2 and wraps back to 1, and up from 1 wraps to 2; hidden
        // item 0 is skipped both ways.
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(1, selected());
        Emulator.press(Emulator.UP);
        assertEquals(2, selected());
    }
}
