package drm;

// the MIDlet side of the start/exit wrapper
public interface DRMI {
    public void DRMStartGame();

    public void DRMIQuit();

    public void DRMQuit();

    /**
     * DRMThread.run calls this on its own thread.
     */
    public void DRMRun();
}
