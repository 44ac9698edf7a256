/*
 * Checks that settings and progress saved in one run are read back in the next, with record stores
 * kept in files through --rms file. Class setup points user.home at a new temporary folder, so the
 * stores start empty and both runs in the test share them. The stop after each test closes
 * whichever run is still open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What one start saves, the next start reads: with record stores in files, as in the emulator's
 * window, under a home folder of the test's own.
 */
public class RestartTest
{
    @BeforeClass
    public static void home() throws Exception
    {
        System.setProperty("user.home", Files.createTempDirectory("hg-home").toString());
    }

    @After
    public void stop() throws Exception
    {
        Emulator.stop();
    }

    @Test
    public void settingsAndTheSavedGameOutliveARestart() throws Exception
    {
        Emulator.start("--rms", "file");
        // The player answers No, so sound is off. The game starts, and stageIndex is forced to 3
        // before the menu steps that leave the game, so the saved progress must read 3.
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.FIRE, Emulator.FIRE);
        Emulator.set("GameCanvas", "stageIndex", 3);
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE,
                Emulator.SOFT_LEFT);
        Emulator.stop();

        Emulator.start("--rms", "file");
        // The second start reads both values before any key is pressed.
        assertTrue("all sound off, as saved", (Boolean) Emulator.call("HG", "isCheckBoxSet", 0));
        assertEquals(3, Emulator.getInt("GameCanvas", "savedProgress"));
        Emulator.press(Emulator.SOFT_LEFT);
        assertArrayEquals("yes turns sound on again", new byte[] {0, 0, 0, 1, 1, 0, 0}, Emulator.record(1));
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.getInt("HG", "currentMenu"));
        // Now that a game is saved, Continue at item 0 is visible and highlighted.
        assertEquals("Continue is shown", 0, Emulator.getInt("HG", "selectedItem"));
    }
}
