/**
 * The rules the menus start a game with: the mode of a new game, the saved game read back, and
 * the end of a tutorial voice.
 */
public class GameLogic
{
    /**
     * Modes 1 to 3 become the game type; mode 2 continues the saved progress.
     */
    static void selectMode(final int mode)
    {
        GameCanvas.gameType = mode;
        if (mode == 2)
        {
            // Only mode 2 moves the stage; modes 1 and 3 keep whatever stageIndex holds.
            GameCanvas.stageIndex = GameCanvas.savedProgress;
        }
    }

    /**
     * Reads back what GameData.save wrote to store 3; without that store the figures stay as they
     * are.
     */
    static void loadSavedGame()
    {
        HG.loadInput(0);
        if (HG.inStream == null)
        {
            return;
        }
        try
        {
            // The figures are read in the order GameData.save writes them. A store cut short
            // throws part way, and the figures after that point keep their values.
            GameCanvas.lastScore = HG.inStream.readInt();
            GameCanvas.bestScore = HG.inStream.readInt();
            GameCanvas.bestLevel = HG.inStream.readInt();
            GameCanvas.savedProgress = HG.inStream.readInt();
            for (int slot = 0; slot < GameCanvas.saveSlots.length; slot++)
            {
                GameCanvas.saveSlots[slot] = HG.inStream.readInt();
            }
        } catch (Exception ex)
        {
        }
    }

    /**
     * A sound with follow-up 99 has ended: the tutorial's voice is over and the level music
     * starts.
     */
    static void onTutorialSoundEnd()
    {
        GameCanvas.modeFlag = false;
        HG.playSoundGroup(GameCanvas.levelMusic);
    }
}
