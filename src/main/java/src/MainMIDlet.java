/*
 * Game MIDlet that shows its GameCanvas on start, pauses it on pause, and clears the canvas's
 * static instance on destroy.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
    private GameCanvas canvas;

    public void pauseApp() { 
        canvas.pauseGame();
        notifyPaused();
    }

    public void startApp() { 
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void destroyApp(boolean unconditional) { 
        GameCanvas.instance = null;
        // Overridable hook; a subclass decides how to finish.
        DRMIQuit();
    }

    public void DRMIQuit() {
    }

    public void initializeConstructor() {
        canvas = new GameCanvas(this);
        resumeRequest();
    }
}
