package drm;

// shows the game once the MIDlet has started
public final class DRMThread extends Thread {
    private DRMI drmi;

    public DRMThread(DRMI drmi) {
        this.drmi = drmi;
    }

    public void run() {
        // DRMRun runs on this thread, not the one that started it.
        drmi.DRMRun();
    }
}
