/*
 * Each test drives the MIDlet through Emulator by pressing keys and reading or setting its static
 * fields by reflection. Emulator.press waits until the canvas thread has emptied its key queue and
 * released its lock, so the assertions after a press read a settled state. Menu and state numbers
 * are the MIDlet's own: 176 is STATE_PLAY, 144 is STATE_PLAY_LOADED and 0 is STATE_MENUS.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A game started, paused, quit, saved and continued, the locked mode and the info screen, each
 * from a fresh start past the sound question; then the rules they rest on.
 */
public class GameFlowTest
{
    /**
     * This is the playerStatus row awaited once a game starts, when startPlay plays sound group
     * levelMusic; levelMusic also starts at 2.
     */
    private static final int LEVEL_MUSIC_ROW = 2;

    @Before
    public void start() throws Exception
    {
        Emulator.start();
        // Emulator.start returns at menu 14, the sound question, and the left soft key answers it,
        // so every test begins at the menu that follows.
        Emulator.press(Emulator.SOFT_LEFT);
    }

    @After
    public void stop() throws Exception
    {
        // Emulator.stop sends command 11 only while the MIDlet it started is still the current
        // one.
        Emulator.stop();
    }

    private static int state() throws Exception
    {
        return Emulator.getInt("GameCanvas", "currentState");
    }

    private static int menu() throws Exception
    {
        return Emulator.getInt("HG", "currentMenu");
    }

    private static boolean menuOpen() throws Exception
    {
        return Emulator.getBoolean("HG", "menuOpen");
    }

    private static boolean overlay() throws Exception
    {
        // overlayVisible is an instance field of the shown canvas, so it is read from that object
        // and not as a static.
        return (Boolean) Emulator.member(Emulator.canvas(), "overlayVisible");
    }

    private static void awaitPlaying(final int row) throws Exception
    {
        // The row counts as playing once its playerStatus byte is 0. Emulator.await gives up after
        // ten seconds with an AssertionError.
        Emulator.await("row " + row + " playing", () -> ((byte[]) Emulator.get("HG", "playerStatus"))[row] == 0);
    }

    private static void newGame() throws Exception
    {
        // The first FIRE opens menu 1 from the main menu, and the second FIRE picks its selected
        // item.
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        assertEquals(176, state());
    }

    /**
     * From a game in play: pause menu, Quit, yes.
     */
    private static void quit() throws Exception
    {
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        // Menu 18 is the question that follows Quit, and its left soft key confirms it.
        assertEquals(18, menu());
        Emulator.press(Emulator.SOFT_LEFT);
    }

    @Test
    public void newGamePlaysAndThePauseMenuResumesIt() throws Exception
    {
        newGame();
        assertFalse(menuOpen());
        assertEquals(1, Emulator.getInt("GameCanvas", "gameType"));
        assertEquals(32, Emulator.getInt("GameCanvas", "currentMode"));
        awaitPlaying(LEVEL_MUSIC_ROW);

        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(13, menu());
        assertTrue(overlay());
        // The sounds are stopped here, so the later awaitPlaying proves that resuming ran
        // startPlay and started the level music again.
        Emulator.call("HG", "releaseAllSounds");
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(menuOpen());
        assertFalse(overlay());
        assertEquals(176, state());
        awaitPlaying(LEVEL_MUSIC_ROW);

        Emulator.press(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE);
        // The item one DOWN from the pause menu's start must close the menu, as resuming does.
        assertFalse("the resume item", menuOpen());
    }

    @Test
    public void practicePlaysWithoutThePauseMenusFirstItem() throws Exception
    {
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        // Practice goes through setState(144), which clears startRequested and leaves practiceMode
        // as the command set it.
        assertEquals(144, state());
        assertTrue(Emulator.getBoolean("GameCanvas", "practiceMode"));
        assertFalse(Emulator.getBoolean("GameCanvas", "startRequested"));
        assertEquals(32, Emulator.getInt("GameCanvas", "currentMode"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(13, menu());
        // In practice the pause menu's column 2 is -1, as the last test shows, so the selection
        // starts at index 1.
        assertEquals(1, Emulator.getInt("HG", "selectedItem"));
    }

    @Test
    public void quitKeepsTheScoresSavesAndReturnsToTheMainMenu() throws Exception
    {
        newGame();
        // The score is written directly, so quitting has a figure to record as both lastScore and
        // bestScore.
        Emulator.set("GameCanvas", "score", 120);
        quit();
        assertEquals(0, menu());
        assertEquals(120, Emulator.getInt("GameCanvas", "lastScore"));
        assertEquals(120, Emulator.getInt("GameCanvas", "bestScore"));
        assertEquals(-1, Emulator.getInt("GameCanvas", "currentMode"));
        // Quitting calls GameData.save, which writes store 3.
        assertNotNull(Emulator.record(3));
        awaitPlaying(1);
    }

    @Test
    public void aSavedGameIsContinuedFromPlayAndFromThePauseMenu() throws Exception
    {
        newGame();
        // Quitting saves this stage as savedProgress, because the game is neither practice nor out
        // of play (currentMode 32).
        Emulator.set("GameCanvas", "stageIndex", 4);
        quit();
        Emulator.press(Emulator.FIRE);
        assertEquals(1, menu());
        assertEquals("Continue is shown and selected", 0, Emulator.getInt("HG", "selectedItem"));
        // Continue runs selectMode(2), which sets gameType to 2 and copies savedProgress 4 into
        // stageIndex.
        Emulator.press(Emulator.FIRE);
        assertEquals(176, state());
        assertEquals(2, Emulator.getInt("GameCanvas", "gameType"));
        assertEquals(4, Emulator.getInt("GameCanvas", "stageIndex"));

        Emulator.set("GameCanvas", "stageIndex", 7);
        // The stage is moved to 7 first. Two DOWNs and FIRE in the pause menu lead to menu 24,
        // whose left soft key reaches setState(144) with continueRequested, putting stageIndex
        // back to 4.
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(24, menu());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(144, state());
        assertFalse(menuOpen());
        assertFalse(Emulator.getBoolean("GameCanvas", "continueRequested"));
        assertEquals("back at the saved game", 4, Emulator.getInt("GameCanvas", "stageIndex"));
    }

    @Test
    public void theLockedModeStartsOnlyOncePaid() throws Exception
    {
        // The third item of menu 1 is refused while unpaid, so menu 1 stays open and the state
        // stays 0.
        Emulator.press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertEquals("unpaid: the menu stays", 1, menu());
        assertEquals(0, state());

        // StatusCanvas lives in the emulator's class loader, so its setPaid is called by
        // reflection on the instance returned.
        final Object billing = Emulator.call("StatusCanvas", "getInstance");
        billing.getClass().getMethod("setPaid", boolean.class).invoke(billing, true);
        Emulator.press(Emulator.FIRE);
        assertEquals(176, state());
        assertEquals(3, Emulator.getInt("GameCanvas", "gameType"));

        // In mode 3 the pause menu's first item opens menu 44, and FIRE there stays on menu 44.
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.FIRE);
        assertEquals("the shop", 44, menu());
        Emulator.press(Emulator.FIRE);
        assertEquals(44, menu());
    }

    @Test
    public void anInfoScreenShowsUntilAKeyIsPressed() throws Exception
    {
        // The command packs 7 in the high byte and 5 in the low byte: (7 << 8) | 5 = 1797.
        Emulator.call("HG", "menuCommand", (7 << 8) | 5, 0);
        Emulator.await("the info screen", () -> Emulator.display().getCurrent().getClass().getName().equals("InfoScreen"));
        assertFalse(menuOpen());
        // The key goes to the display directly, because InfoScreen takes keys itself and never
        // fills the canvas's key queue that press waits on.
        Emulator.display().keyPressed(Emulator.FIRE);
        Emulator.await("the canvas", () -> Emulator.display().getCurrent() == Emulator.canvas());
    }

    @Test
    public void whatSaveWritesLoadReadsBack() throws Exception
    {
        Emulator.set("GameCanvas", "lastScore", 5);
        Emulator.set("GameCanvas", "bestScore", 9);
        Emulator.set("GameCanvas", "bestLevel", 3);
        Emulator.set("GameCanvas", "stageIndex", 2);
        Emulator.call("GameData", "save");
        // currentMode is still -1 here, so save writes only the records and slot 0 stays 0.
        assertEquals("outside a game no saved game", 0, ((int[]) Emulator.get("GameCanvas", "saveSlots"))[0]);
        Emulator.set("GameCanvas", "currentMode", 32);
        Emulator.set("GameCanvas", "practiceMode", true);
        Emulator.call("GameData", "save");
        assertEquals("nor in practice", 0, ((int[]) Emulator.get("GameCanvas", "saveSlots"))[0]);
        Emulator.set("GameCanvas", "practiceMode", false);
        // Only this third save writes slot 0 as 1, with savedProgress = stageIndex = 2.
        Emulator.call("GameData", "save");

        // The figures are changed first, so the values checked next can only have come from store
        // 3.
        Emulator.set("GameCanvas", "lastScore", 0);
        Emulator.set("GameCanvas", "bestScore", 0);
        Emulator.set("GameCanvas", "bestLevel", 1);
        Emulator.set("GameCanvas", "savedProgress", 0);
        Emulator.set("GameCanvas", "saveSlots", new int[3]);
        Emulator.call("GameLogic", "loadSavedGame");
        assertEquals(5, Emulator.getInt("GameCanvas", "lastScore"));
        assertEquals(9, Emulator.getInt("GameCanvas", "bestScore"));
        assertEquals(3, Emulator.getInt("GameCanvas", "bestLevel"));
        assertEquals(2, Emulator.getInt("GameCanvas", "savedProgress"));
        assertArrayEquals(new int[] {1, 0, 0}, (int[]) Emulator.get("GameCanvas", "saveSlots"));
    }

    @Test
    public void menusOneAndThirteenShowItemsByGameState() throws Exception
    {
        final int[][] menus = (int[][]) Emulator.get("HG", "menuTable");
        Emulator.call("HG", "pushMenu", 1);
        // With no slot used, column 2 of menu 1 is -1, and setting any one slot shows it as 102.
        assertEquals(-1, menus[1][2]);
        ((int[]) Emulator.get("GameCanvas", "saveSlots"))[2] = 1;
        Emulator.call("HG", "pushMenu", 1);
        assertEquals("any used slot shows Continue", 102, menus[1][2]);

        Emulator.call("HG", "pushMenu", 13);
        assertEquals(101, menus[13][2]);
        assertEquals(24, menus[13][9]);
        Emulator.set("GameCanvas", "practiceMode", true);
        Emulator.set("GameCanvas", "currentState", 145);
        // With practiceMode set, pushMenu(13) hides columns 2, 9 and 10 of menu 13.
        Emulator.call("HG", "pushMenu", 13);
        assertEquals(-1, menus[13][2]);
        assertEquals(-1, menus[13][9]);
        assertEquals(-1, menus[13][10]);
    }
}
