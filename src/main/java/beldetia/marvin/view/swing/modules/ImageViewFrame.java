/*
 * Shows one image for a ViewPanel in its own window, with a File menu holding a Close item and the
 * panel's help menu. It is set up through callback("init", {image, panel, title}), which has to
 * come first because closing the window, the Close action and the Escape key all hand the frame to
 * panel.hideWindow instead of disposing it.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

final public class ImageViewFrame extends JFrame
        implements CallbackIface, ActionListener, WindowListener, KeyListener {

    private final MAction closeAction;

    private ViewPanel panel;
    private ImageViewCanvas canvas;


    public ImageViewFrame() {
        super();
        addWindowListener(this);
        MolPanel.allowKeyListener(this, this);

        // The action fires the command "close", handled in actionPerformed; it is built here but
        // only added to a menu by init.
        closeAction = new MAction("close",
                MolPanel.GRESOURCES.getString("close"),
                SwingUtil.getMenuShortcut(KeyEvent.VK_W));
        closeAction.addActionListener(this);
    }


    public Object callback(String operation, Object args) {
        if (operation.equals("init")) {
            Object[] argBuff = (Object[]) args;
            // Arguments whose first element is not an Image are ignored, leaving panel and the
            // content unset.
            if (argBuff[0] instanceof Image) {
                Image image = (Image) argBuff[0];
                panel = (ViewPanel) argBuff[1];
                String title = (String) argBuff[2];
                if (title != null) {
                    setTitle(title);
                }
                init(image);
            }
        }
        return null;
    }


    public void init(Image image) {
        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);

        JMenu menuFile = MolPanel.createMenuG("file");
        menuFile.setMnemonic('F');
        closeAction.addItem(menuFile, 0);

        menubar.add(menuFile);

        JMenu helpMenu = panel.addHelpMenu(menuFile, false, null);
        // Any Error thrown by setHelpMenu is swallowed so the rest of the frame is still built.
        try {
            menubar.setHelpMenu(helpMenu);
        } catch (Error e) {
        }

        // Clearing the pane first lets init run again with a new image, replacing the old canvas
        // instead of adding a second one.
        getContentPane().removeAll();
        getContentPane().setLayout(new GridLayout(1, 1));
        canvas = new ImageViewCanvas(image);
        getContentPane().add(canvas);
        // pack sizes the window to the canvas's preferred size, which is the image size.
        pack();
    }


    public void windowOpened(WindowEvent e) {
    }


    public void windowClosing(WindowEvent e) {
        panel.hideWindow(this);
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


    public void actionPerformed(ActionEvent e) {
        getCursor();
        String cmd = e.getActionCommand();

        if (cmd.equals("close")) {
            panel.hideWindow(this);
        }
    }


    public void paint() {
    }


    public void keyReleased(KeyEvent e) {

    }


    public void keyPressed(KeyEvent e) {
        // Escape acts like the Close menu item.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            panel.hideWindow(this);
        }
    }


    public void keyTyped(KeyEvent e) {
    }

}
