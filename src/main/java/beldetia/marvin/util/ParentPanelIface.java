package beldetia.marvin.util;

import java.awt.Window;

/**
 * What a dialog module needs from the panel that opened it: the program's name and version,
 * and the panel's bookkeeping of its open windows.
 */
public interface ParentPanelIface {

    String getProgName();

    String getVersion();

    void showWindow(Window w);

    void hideWindow(Window w);

    void unregWindow(Window w);
}
