import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Info screen n: string n of the main pack over the game's background, shown in place of the
 * game's canvas until a key returns to it.
 */
public class InfoScreen extends Canvas
{
    private final        GameCanvas      canvas;
    private final        String[]        lines;

    /**
     * The only caller passes -1 as the last argument and nothing says what another value would
     * mean, so it is not read.
     */
    InfoScreen(final GameCanvas canvas, final int screen, final int option)
    {
        this.canvas = canvas;
        setFullScreenMode(true);
        // Lines wrap to the screen width less 20 (156 px on a 176 px screen) in font 2, the same
        // font paint takes its line height from.
        lines = HG.wrapText(HG.getText(screen), GameCanvas.fonts[2], GameCanvas.screenWidth - 20);
        Display.getDisplay(HG.midlet).setCurrent(this);
    }

    protected void paint(final Graphics g)
    {
        HG.setDrawArea(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawBackground(g);
        final int lineHeight = HG.getTextFontHeight(2);
        for (int line = 0; line < lines.length; line++)
        {
            HG.drawText(g, GameCanvas.screenWidth >> 1, HG.topPad + line * lineHeight, lines[line], 2, 1, 0,
                    GameCanvas.colors[11], 0);
        }
    }

    protected void keyPressed(final int keyCode)
    {
        // Any key returns to the game's canvas; the key is not handed on to it.
        Display.getDisplay(HG.midlet).setCurrent(canvas);
    }
}
