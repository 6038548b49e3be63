package solvafen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and plays its music.
 */
public final class Solvafen extends MIDlet {
    private static Solvafen instance;
    SolvafenCanvas canvas;

    public Solvafen() {
        instance = this;
    }

    public static Solvafen getInstance() {
        return instance;
    }

    /**
     * Creates and starts the canvas on the first call only; every call starts the music when
     * sound is on.
     */
    protected void startApp() {
        if (null == canvas) {
            canvas = new SolvafenCanvas();
            canvas.init();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
        if (canvas.soundOn) {
            try {
                canvas.musicPlayer.start();
            } catch (Exception e) {}
        }
    }

    /**
     * The canvas pauses the game itself in hideNotify.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
