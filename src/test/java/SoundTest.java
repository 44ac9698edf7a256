/*
 * Checks HG's sound handling by pressing keys, changing sound-table cells and calling HG's methods
 * by name. Each test then waits on the per-row playerStatus array. The four rows hold sound ids 0,
 * 1, 2 and 11, so only row 3 has an id that differs from its row index. Tests wait for status 0
 * while a sound plays, -1 after a release and 3 after a pause; assertSilent passes when no row is
 * 0. Several tests answer No first and then pick one setting, so only the sounds that setting
 * allows can play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Sounds on the stand-in device, each from a fresh start. Rows of the sound table: 0 the intro
 * (sound 0), 1 the menu music (1), 2 the level music (2), 3 sound 11; the other files are not
 * shipped, so their rows are dropped.
 */
public class SoundTest
{
    private static final int INTRO = 0;
    private static final int MENU_MUSIC = 1;
    private static final int LEVEL_MUSIC = 2;
    /**
     * Row index of sound id 11, which findSoundIndex returns for that id.
     */
    private static final int SOUND_11 = 3;

    @Before
    public void start() throws Exception
    {
        Emulator.start();
    }

    @After
    public void stop() throws Exception
    {
        Emulator.stop();
    }

    private static byte status(final int row) throws Exception
    {
        return ((byte[]) Emulator.get("HG", "playerStatus"))[row];
    }

    private static Object player(final int row) throws Exception
    {
        return ((Object[]) Emulator.get("HG", "players"))[row];
    }

    private static void awaitStatus(final int row, final int status) throws Exception
    {
        // Polls through Emulator.await, since a status may change only after the call that caused
        // it has returned.
        Emulator.await("row " + row + " in status " + status, () -> status(row) == status);
    }

    private static void play(final int sound) throws Exception
    {
        Emulator.call("HG", "playSoundGroup", sound);
    }

    private static int[] row(final int row) throws Exception
    {
        return ((int[][]) Emulator.get("HG", "soundTable"))[row];
    }

    /**
     * Passes whatever non-zero value each row holds, so released, paused and never-played rows all
     * count as silent.
     */
    private static void assertSilent() throws Exception
    {
        for (byte status : (byte[]) Emulator.get("HG", "playerStatus"))
        {
            assertFalse(status == 0);
        }
    }

    @Test
    public void theIntroChainsToMenuMusicWhichRepeatsAndFollowsTheSettings() throws Exception
    {
        // Answering Yes plays the intro and then the menu music; a new player object at status 0
        // shows that the music started again.
        Emulator.press(Emulator.SOFT_LEFT);
        awaitStatus(INTRO, 0);
        awaitStatus(MENU_MUSIC, 0);
        final Object first = player(MENU_MUSIC);
        Emulator.await("the menu music again", () -> (player(MENU_MUSIC) != first) && (status(MENU_MUSIC) == 0));

        // Picking the Effects only item silences everything, and the item above it brings the menu
        // music back.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals("Effects only", ((String[]) Emulator.get("HG", "itemCaptions"))[3]);
        assertSilent();
        Emulator.press(Emulator.UP, Emulator.FIRE);
        awaitStatus(MENU_MUSIC, 0);
    }

    @Test
    public void pauseStopsTheSoundsAndResumePlaysThemAgain() throws Exception
    {
        final MIDletAccess access = MIDletBridge.getMIDletAccess(Emulator.midlet);
        Emulator.press(Emulator.SOFT_LEFT);
        awaitStatus(MENU_MUSIC, 0);
        // pauseApp silences every row but leaves status 3 on the music that was playing, and
        // startApp plays it again.
        access.pauseApp();
        assertSilent();
        assertEquals("remembered", 3, status(MENU_MUSIC));
        access.startApp();
        awaitStatus(MENU_MUSIC, 0);

        // Two FIREs start a game; pausing during the level music also opens menu 13.
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        awaitStatus(LEVEL_MUSIC, 0);
        access.pauseApp();
        assertSilent();
        assertEquals("the pause menu", 13, Emulator.getInt("HG", "currentMenu"));
        access.startApp();
        awaitStatus(LEVEL_MUSIC, 0);
    }

    @Test
    public void exitReleasesEverySound() throws Exception
    {
        Emulator.press(Emulator.SOFT_LEFT);
        awaitStatus(MENU_MUSIC, 0);
        // Stopping the emulator leaves every row silent and clears the menu music's player slot.
        Emulator.stop();
        assertSilent();
        assertNull(player(MENU_MUSIC));
    }

    @Test
    public void theEventPumpPlaysAndReleasesItsSoundsInOrder() throws Exception
    {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.call("HG", "setCheckBoxState", 3, 1);
        // ORing 4 into column 4 of the menu music row sends its play and release through
        // EventPump, whose running flag turns true.
        row(MENU_MUSIC)[4] |= 4;
        play(1);
        assertTrue(Emulator.getBoolean("EventPump", "running"));
        awaitStatus(MENU_MUSIC, 0);
        Emulator.call("HG", "releaseSound", 1);
        awaitStatus(MENU_MUSIC, -1);

        // A play followed at once by a release, both queued, still ends with the row released once
        // the pump's requests have drained.
        play(1);
        Emulator.call("HG", "releaseSound", 1);
        final java.util.Vector<?> requests = (java.util.Vector<?>) Emulator.get("EventPump", "requests");
        Emulator.await("the pump's requests done", requests::isEmpty);
        Thread.sleep(200);
        assertEquals(-1, status(MENU_MUSIC));
    }

    @Test
    public void theEndOfATutorialVoiceStartsTheLevelMusic() throws Exception
    {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.call("HG", "setCheckBoxState", 3, 1);
        // With 99 in column 6 and modeFlag set, the end of sound 11 starts the level music and
        // clears modeFlag.
        row(SOUND_11)[6] = 99;
        Emulator.set("GameCanvas", "modeFlag", true);
        play(11);
        awaitStatus(SOUND_11, 0);
        awaitStatus(LEVEL_MUSIC, 0);
        assertFalse(Emulator.getBoolean("GameCanvas", "modeFlag"));
    }

    @Test
    public void aSoundStopsOnlyLowerPrioritiesOnItsOwnChannel() throws Exception
    {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.call("HG", "setCheckBoxState", 3, 1);
        // Column 3 of row 3 acts as priority: at its first value sound 11 waits behind the level
        // music, and at 2 it stops it. Column 8 set to 2 moves the menu music to another channel,
        // so sound 11 keeps playing.
        play(2);
        awaitStatus(LEVEL_MUSIC, 0);
        play(11);
        assertFalse("equal priority waits", status(SOUND_11) == 0);
        assertEquals(0, status(LEVEL_MUSIC));

        row(SOUND_11)[3] = 2;
        play(11);
        awaitStatus(SOUND_11, 0);
        assertFalse(status(LEVEL_MUSIC) == 0);

        row(MENU_MUSIC)[8] = 2;
        play(1);
        awaitStatus(MENU_MUSIC, 0);
        assertEquals("another channel", 0, status(SOUND_11));
    }

    @Test
    public void theSettingsDecideWhatPlays() throws Exception
    {
        Emulator.press(Emulator.SOFT_RIGHT);
        // After No nothing plays; setting 2 lets sound 0 play but not sound 1.
        play(0);
        play(1);
        assertSilent();

        Emulator.call("HG", "setCheckBoxState", 2, 1);
        play(1);
        assertSilent();
        play(0);
        awaitStatus(INTRO, 0);
        Emulator.call("HG", "releaseAllSounds");

        // Setting 1 lets sound 11 play while column 4 of its row is nonzero; with column 4 at 0 it
        // needs setting 2 or 3, while sound 0 still plays.
        Emulator.call("HG", "setCheckBoxState", 1, 1);
        play(11);
        awaitStatus(SOUND_11, 0);
        row(SOUND_11)[4] = 0;
        Emulator.call("HG", "releaseAllSounds");
        play(11);
        assertFalse("an effect needs setting 2 or 3", status(SOUND_11) == 0);
        play(0);
        awaitStatus(INTRO, 0);
    }

    @Test
    public void soundsAreFoundByIdAcrossDroppedRowsAndAfterRelease() throws Exception
    {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.call("HG", "setCheckBoxState", 3, 1);
        // Id 11 maps to row 3 both before and after a release clears its player, and id 5 gives
        // -1; playing again builds a new player object.
        assertEquals(SOUND_11, Emulator.call("HG", "findSoundIndex", 11));
        play(11);
        awaitStatus(SOUND_11, 0);
        final Object playing = player(SOUND_11);
        Emulator.call("HG", "releaseSound", 11);
        assertNull(player(SOUND_11));
        assertEquals(SOUND_11, Emulator.call("HG", "findSoundIndex", 11));
        assertEquals(-1, Emulator.call("HG", "findSoundIndex", 5));
        play(11);
        awaitStatus(SOUND_11, 0);
        assertNotSame(playing, player(SOUND_11));
    }
}
