/*
 * Runs a clean pass over the molecule cells of a ViewPanel on its own thread. callback stores the
 * panel and mode from its argument array and then starts the thread, so run only has data after
 * that call. run walks the cells in index order, showing progress when there is more than one
 * cell, and stops early on cancel or when clean0 reports a fatal result.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;

/**
 * Cleans each cell of a ViewPanel's molecule table on a separate thread.
 */
public class CleanTable extends Thread implements CallbackIface {
    private ViewPanel panel;
    private int mode;


    /**
     * Expects args as {ViewPanel, Integer mode}; the message string is not used.
     */
    public Object callback(String message, Object args) {
        Object[] data = (Object[]) args;
        panel = (ViewPanel) data[0];
        mode = ((Integer) data[1]).intValue();
        start();
        return null;
    }


    public void run() {
        MDialogProgressMonitor progress = null;

        int ncmax = panel.getMolCount();
        // With zero or one cell no progress dialog is made, and clean0 gets a null child monitor.
        if (ncmax > 1) {
            progress = new MDialogProgressMonitor(panel, "Cleaning molecule table", mode == 3 ? 2 : 1);
            String label = String.valueOf(ncmax) + " cells";
            progress.initProgressMonitor(label, 0, ncmax);
        }
        try {
            int i = 0;
            boolean fatalError = false;
            while (i < ncmax && !fatalError) {
                if (progress != null) {
                    progress.setProgressValue(i);
                    if (progress.isCanceled()) {
                        break;
                    }
                }
                // A false result from clean0 ends the loop after this cell; mode 3 is also passed
                // on as a separate flag.
                fatalError = !panel.clean0(i,
                        mode,
                        mode == 3,
                        progress != null ? progress.getChild() : null);
                i++;
            }
        } catch (SecurityException e) {
            panel.firewallError(e, null);
        } catch (Throwable t) {
            panel.error("Error in module Clean" + String.valueOf(mode) + "D", t);
        } finally {
            // Runs on every exit path, including cancel and exceptions, so the bar always reaches
            // its end.
            if (progress != null) {
                progress.setProgressValue(ncmax);
            }
        }
    }

}
