/**
 * The running game's figures: a new game's, and the records, progress and saved game kept in
 * store 3.
 */
public class GameData
{
    static void reset()
    {
        GameCanvas.score = 0;
        GameCanvas.stageIndex = 0;
        GameCanvas.practiceMode = false;
    }

    /**
     * Writes what GameLogic.loadSavedGame reads. A game in play that is not practice becomes the
     * saved game in slot 0; outside a game only the records are written.
     */
    static void save()
    {
        // Both conditions must hold. With no game (currentMode -1) or in practice, the saved
        // progress and slot 0 keep their last values.
        if (!GameCanvas.practiceMode && (GameCanvas.currentMode != -1))
        {
            GameCanvas.savedProgress = GameCanvas.stageIndex;
            GameCanvas.saveSlots[0] = 1;
        }
        HG.resetOutput();
        try
        {
            // These writes are in the order loadSavedGame reads them: four figures, then one int
            // per slot, seven ints with three slots.
            HG.outStream.writeInt(GameCanvas.lastScore);
            HG.outStream.writeInt(GameCanvas.bestScore);
            HG.outStream.writeInt(GameCanvas.bestLevel);
            HG.outStream.writeInt(GameCanvas.savedProgress);
            for (int slot = 0; slot < GameCanvas.saveSlots.length; slot++)
            {
                HG.outStream.writeInt(GameCanvas.saveSlots[slot]);
            }
        } catch (Exception ex)
        {
            return;
        }
        HG.saveOutput(0);
    }
}
