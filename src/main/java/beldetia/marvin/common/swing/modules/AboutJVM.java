/*
 * Shows a dialog with the program name and version, the JVM vendor and version, an optional
 * browser line, OS details and heap figures, when the "show" callback arrives. The callback walks
 * up from the parent panel to its enclosing window and creates a JDialog owned by that window:
 * reflectively when the owner is a Dialog, directly when it is a Frame. It then lays out a text
 * area above a Close button and hands the dialog to the panel to display. Closing, by button or by
 * window event, asks the panel to hide and unregister the same dialog, so callback must have run
 * first to set the panel and dialog fields.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ParentPanelIface;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;

/**
 * <DL>
 * <DT><B>Title:</B></DT>
 * <DD>AboutJVM</DD>
 * <DT><B>Description:</B></DT>
 * AboutJVM module. It displays a dialog showing some details about the JVM.
 * </DL>
 */
public class AboutJVM implements CallbackIface, WindowListener, ActionListener {

    /**
     * Set by callback and used again by windowClosing to hide and unregister the dialog.
     */
    private ParentPanelIface parentPanel;
    private JDialog dialog;
    private JButton closeButton;

    /**
     * Class objects for reflection, null until first use and then cached after loadClass fills
     * them.
     */
    static Class jDialogClass;
    static Class dialogClass;
    static Class componentClass;

    /**
     * Only the "show" message does anything; any other message returns null with no effect. For
     * "show", obj must be a ParentPanelIface that is also a Component, or the casts throw
     * ClassCastException.
     */
    public Object callback(String msg, Object obj) {
        if (msg.equals("show")) {
            parentPanel = (ParentPanelIface)obj;

            Component c = (Component)parentPanel;
            // Climbs the containment hierarchy until it reaches a Window, or null if there is no
            // window ancestor.
            while (c != null && !(c instanceof Window)) {
                c = c.getParent();
            }

            if (c instanceof Dialog) {
                dialog = null;
                try {
                    // Searches the JDialog constructors for the single-parameter Dialog one; the
                    // loop stops as soon as a dialog has been built. Any reflection failure is
                    // printed, and dialog stays null.
                    Constructor[] constructors = (jDialogClass != null ? (jDialogClass) : (jDialogClass = loadClass("javax.swing.JDialog"))).getConstructors();
                    for (int i = 0; i < constructors.length && dialog == null; i++) {
                        Class[] parameters = constructors[i].getParameterTypes();
                        if (parameters.length == 1 && parameters[0] == (dialogClass != null ? (dialogClass) : (dialogClass = loadClass("java.awt.Dialog")))) {
                            Object[] parameterValues = new Object[1];
                            parameterValues[0] = c;
                            dialog = (JDialog)constructors[i].newInstance(parameterValues);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With no dialog created, the climb continues from the owning Dialog to an
                // enclosing Frame, so the Frame branch below can still build one.
                if (dialog == null) {
                    while (c != null && !(c instanceof Frame)) {
                        c = c.getParent();
                    }
                }
            }

            if (c instanceof Frame) {
                dialog = new JDialog((Frame)c);
            }

            Container con = dialog.getContentPane();

            String progName = parentPanel.getProgName();

            dialog.setTitle("About JVM");

            con.setLayout(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();

            gbc.gridx = 0;
            gbc.gridy = 0;
            // Full width weight and horizontal fill make both rows stretch to the dialog width.
            // The same constraints object is reused, and only gridy changes between rows.
            gbc.weightx = 1.;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.CENTER;

            StringBuffer info = new StringBuffer();

            String javaVendor = System.getProperty("java.vendor");
            String javaVersion = System.getProperty("java.version");
            String osArch = System.getProperty("os.arch");
            String osName = System.getProperty("os.name");
            String osVersion = System.getProperty("os.version");

            // browserName stays null when the property is absent or access is denied, and the
            // Browser line is then skipped. A denial on the first read also leaves browserVersion
            // empty.
            String browserName = null;
            String browserVersion = "";
            try {
                browserName = System.getProperty("browser");
                browserVersion = " " + System.getProperty("browser.version");
            } catch (SecurityException e) {
                // property access denied
            }

            info.append(progName + " " + parentPanel.getVersion());
            info.append("\nJVM: " + javaVendor + " Java " + javaVersion);
            if (browserName != null) {
                info.append("\nBrowser: " + browserName + browserVersion);
            }
            info.append("\nOS: " + osArch + " " + osName + " " + osVersion);
            info.append("\n\n");
            info.append(memoryInfo());
            info.append('\n');

            JTextArea infoArea = new JTextArea(info.toString());
            con.add(infoArea);
            ((GridBagLayout)con.getLayout()).setConstraints(infoArea, gbc);

            // Puts the Close button in the row below the text area.
            gbc.gridy++;

            closeButton = new JButton("Close");
            closeButton.setMnemonic('c');
            con.add(closeButton);
            closeButton.addActionListener(this);
            ((GridBagLayout)con.getLayout()).setConstraints(closeButton, gbc);

            dialog.pack();

            // setLocationRelativeTo is looked up and invoked reflectively. If that fails, the
            // dialog keeps the position pack left it in.
            try {
                (jDialogClass != null ? (jDialogClass) : (jDialogClass = loadClass("javax.swing.JDialog")))
                        .getMethod("setLocationRelativeTo", new Class[] {componentClass != null ? (componentClass) : (componentClass = loadClass("java.awt.Component"))})
                        .invoke(dialog, new Object[] {parentPanel});
            } catch (Exception e) {
                // method not available
            }

            // Routes window closing through windowClosing, the same path the Close button uses.
            dialog.addWindowListener(this);

            parentPanel.showWindow(dialog);
        }
        return null;
    }

    /**
     * Converts bytes to megabytes with one decimal; for example a 268435456-byte maximum becomes
     * 268435456 / 1048576 = 256.0, giving "256.0M maximum, ". If the maxMemory call fails, the
     * maximum part is left out.
     */
    private String memoryInfo() {
        StringBuffer memInfo = new StringBuffer("Memory: ");
        Runtime runtime = Runtime.getRuntime();
        NumberFormat format = new DecimalFormat("0.0");
        try {
            Method maxMemory = runtime.getClass().getMethod("maxMemory");
            Long max = (Long)maxMemory.invoke(runtime);
            memInfo.append(format.format(max.longValue() / 1048576.));
            memInfo.append("M maximum, ");
        } catch (Exception e) {
            // maxMemory not available
        }

        long freeM = runtime.freeMemory();
        memInfo.append(format.format(runtime.totalMemory() / 1048576.));
        memInfo.append("M total, ");
        memInfo.append(format.format(freeM / 1048576.));
        memInfo.append("M free");
        return memInfo.toString();
    }

    /*------------------------ INTERFACE IMPLEMENTATIONS -----------------------*/

    // ===== ActionListener =====

    public void actionPerformed(ActionEvent e) {
        // Reuses the window-closing path with a null event, which windowClosing never reads.
        if (e.getSource() == closeButton) {
            windowClosing(null);
        }
    }

    // ===== WindowListener =====

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        // Hides, then unregisters, the dialog stored by the last "show" callback.
        parentPanel.hideWindow(dialog);
        parentPanel.unregWindow(dialog);
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    static Class loadClass(String className) {
        try {
            // Wraps ClassNotFoundException in NoClassDefFoundError, an Error, which the catch
            // (Exception) blocks in callback do not catch.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
