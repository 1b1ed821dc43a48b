/*
 * Wraps the game MIDlet in a DRM flow. The first startApp marks the wrapper active, builds the
 * game through the superclass and starts a DRMThread with this object, while DRMRun later shows
 * the game canvas. destroyApp puts a DRMCanvas on screen instead of ending at once. DRMQuit tears
 * down the game through the superclass and then ends the MIDlet.
 */
package src;

import drm.DRMCanvas;
import drm.DRMI;
import drm.DRMThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DRMMidlet extends MainMIDlet implements DRMI {
    private boolean active = false;
    public static DRMMidlet midlet;
    private boolean unconditional;
    private boolean quitting = false;
    private boolean quitRequested = false;

    public DRMMidlet() { // create
        System.out.println("DRM-create");
        // Static handle to the most recently constructed instance.
        this.midlet = this;
        resumeRequest();
    }

    public void DRMStartGame() {
        active = true;
        this.startApp();
    }

    public void startApp() {
        if (!active) {
            active = true;
            initGame();
            // Runs once, because active is set first; later startApp calls from the platform, as
            // after a pause, do nothing here.
            new DRMThread(this).start();
        }
    }

    public void pauseApp() {
        if (active) {
            pauseGame();
        } else {
            System.out.println("DRM-pauseApp");
        }
    }

    public void destroyApp(boolean unconditional) {
        this.unconditional = unconditional;
        System.out.println("DRM-destroy");
        quitting = true;
        DRMCanvas c = new DRMCanvas(this);
        Display.getDisplay(this).setCurrent(c);
        c.checkStart();
    }

    public void DRMIQuit() {
        System.out.println("DRMIQuit");
        // Once DRMQuit has begun, the superclass destroyApp calls back here, so the MIDlet ends
        // instead of showing the DRM canvas again.
        if (quitRequested) {
            notifyDestroyed();
        } else if (!quitting && active) {
            destroyApp(false);
        }
    }

    public void DRMQuit() {
        System.out.println("DRMQuit");
        if (active) {
            quitRequested = true;
            destroyGame();
        }
        notifyDestroyed();
    }

    private void initGame() {
        try {
            super.initializeConstructor();
        } catch (Exception e) {
            System.out.println("APP-error");
            e.printStackTrace();
        }
    }

    private void pauseGame() {
        super.pauseApp();
    }

    private void destroyGame() {
        super.destroyApp(unconditional);
    }

    public void DRMRun() {
        try {
            super.startApp();
        } catch (Exception e) {
            System.out.println("APP-error");
            e.printStackTrace();
        }
    }
}
