package beldetia.marvin.util;

/**
 * Interface of observers of progress indication.
 */
public interface ProgressObserver {
    /**
     * Initializes the progress monitor.
     */
    void initProgressMonitor(String title, int inpn, int outpn);

    /**
     * Sets the current progress value.
     */
    boolean setProgressValue(int val);

    /**
     * Creates a new observer instance.
     */
    public ProgressObserver newInstance();
}
