/*
 * Shows help pages in a window with an HTML or plain-text viewer, back and forward history, and
 * case-insensitive search. Its owner drives it through callback: setMolPanel must come first,
 * because showURL uses the panel and the window that setMolPanel creates. showURL loads the start
 * page, builds the navigation bar and viewer, and shows the window through the panel. Links on the
 * start page's host load in the viewer and are added to history, while links to other hosts open
 * in an external browser. The actions behind the buttons, popup menu and search field run back,
 * forward and findNext.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.ActionMenuItem;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class Help implements CallbackIface, WindowListener, HyperlinkListener, MouseListener {

    /**
     * A JFrame or JDialog, chosen in setMolPanel from the panel's enclosing windows.
     */
    private Window window = null;
    private MolPanel molPanel;
    private Object[] pendingData = null;
    /**
     * Visited URLs in order; historyIndex is the position of the page shown, or -1 before any page
     * has loaded.
     */
    private Vector history = new Vector();
    private int historyIndex = -1;
    private JEditorPane editor;
    /**
     * Start page; its host decides which links stay inside the help window.
     */
    private URL baseURL;
    private JPanel navPanel;
    private JButton findButton;




    private JTextField searchField;
    /**
     * Offset in the document text where the next search starts; it goes back to 0 when the search
     * text changes or no further match is found.
     */
    private int searchPos = 0;
    private String lastSearch = null;



    /**
     * Back and forward start disabled and are switched as the history moves; the same action
     * instances drive both the buttons and the popup menu items.
     */
    private Action forwardAction = new ForwardAction();
    private Action backAction = new BackAction();
    private Action findNextAction = new FindNextAction();


    public static final ResourceBundle GRESOURCES = MolPanel.getResourceBundle("beldetia/marvin/dict");


    /**
     * Handles setMolPanel and showURL and ignores other method names; always returns null.
     */
    public Object callback(String methodName, Object param) {

        if (methodName.equals("setMolPanel")) {
            molPanel = (MolPanel) param;
            Frame frame = null; Dialog dialog = null;
            Component c = (Component) molPanel;
            // The first Frame or Dialog met walking up the parents decides whether the help window
            // is a JFrame or a JDialog; a panel in neither gets a JFrame.
            while (c != null && frame == null && dialog == null) {
                if (c instanceof Frame) {
                    frame = (Frame) c;
                }
                else
                if (c instanceof Dialog) {
                    dialog = (Dialog) c;
                }
                c = c.getParent();
            }
            window = (dialog != null) ? new JDialog(dialog, "Marvin Help") : new JFrame("Marvin Help");
        } else if (methodName.equals("showURL")) {
            baseURL = (URL) param;
            editor = new JEditorPane();
            // A page that fails to load shows an error text and is not added to history.
            if (loadPage(editor, baseURL)) {
                addHistory(baseURL);
            }
            editor.setEditable(false);
            editor.addHyperlinkListener(this);
            editor.addMouseListener(this);
            //add help file to JScrollPane

            JScrollPane scrollableEditor = new JScrollPane(editor);
            scrollableEditor.setPreferredSize(new Dimension(600,450));


            //search panel
            navPanel = new JPanel();
            GridBagLayout bag = new GridBagLayout();
            GridBagConstraints bc = new GridBagConstraints();
            //---------- 1st row -----------
            navPanel.setLayout(bag);

            searchField = new JTextField(25);
            // Enter in the search field runs the same action as the Find button.
            searchField.addActionListener(findNextAction);

            bc.fill = GridBagConstraints.BOTH;

            findButton = new ActionButton(findNextAction);

            AbstractButton bBack = new ActionButton(backAction);
            bBack.setEnabled(false);
            AbstractButton bForward = new ActionButton(forwardAction);
            bForward.setEnabled(false);
            //set back button
            bc.gridx = 0;
            bc.gridy = 0;
            bc.anchor = GridBagConstraints.WEST;
            bc.insets = new Insets(1, 1, 1, 3);
            bag.setConstraints(bBack, bc);
            navPanel.add(bBack);
            //set forward button
            bc.gridx = 1;
            bc.insets = new Insets(1, 1, 1, 5);
            bag.setConstraints(bForward, bc);
            navPanel.add(bForward);

            bc.gridx = 2;
            // Only the search field gets horizontal weight, so it takes any extra width in the
            // bar.
            bc.weightx = 0.5;
            bc.insets = new Insets(1, 1, 5, 3);
            bag.setConstraints(searchField,bc);
            navPanel.add(searchField);
            bc.gridx = 3;
            bc.weightx = 0;
            bc.insets = new Insets(1, 1, 1, 1);

            bag.setConstraints(findButton, bc);
            navPanel.add(findButton);

            // The bar is held at 400x50 whatever the window size.
            Dimension dbSize = new Dimension(400,50);
            navPanel.setPreferredSize(dbSize);
            navPanel.setMinimumSize(dbSize);
            navPanel.setMaximumSize(dbSize);

            //------------- Add the navigation and editor to the main GUI -------------

            Container content = window instanceof JFrame ? ((JFrame) window).getContentPane()
                                        : ((JDialog) window).getContentPane();
            bag = new GridBagLayout();
            content.setLayout(bag);
            bc = new GridBagConstraints();
            bc.gridx = 0;
            bc.gridy = 0;
            bc.anchor = GridBagConstraints.WEST;
            bag.setConstraints(navPanel, bc);
            content.add(navPanel);

            bc.gridy = 1;
            // The editor row takes all extra width and height when the window is resized, while
            // the bar stays at the top left.
            bc.weightx = 1;
            bc.weighty = 1;

        bc.anchor = GridBagConstraints.CENTER;
        bc.fill = GridBagConstraints.BOTH;
        bag.setConstraints(scrollableEditor, bc);
        content.add(scrollableEditor);

        window.pack();

        window.addWindowListener(this);

        molPanel.showWindow(window);

        }

        return null;
    }


    /**
     * Sets the content type from the suffix, .txt as plain text and .html as HTML, and otherwise
     * keeps the pane's current type. Returns true on success; on an IOException it shows a red
     * message naming the URL and returns false.
     */
    private boolean loadPage(JEditorPane editor, URL url) {

        String name = url.toString();
        if (name.endsWith(".txt")) {
            editor.setContentType("text/plain");
        } else if (name.endsWith(".html")) {
            editor.setContentType("text/html");
        }

        // Resets the hand cursor that a hovered link may have left.
        editor.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        try {
            editor.setPage(url);
            return true;
        } catch (java.io.IOException ioe) {

            StringBuffer sb = new StringBuffer();

            sb.append (
            "<html><body>");
            sb.append (
            "<font SIZE=\"+2\" COLOR=\"#ff0000\">Cannot load page ");

            sb.append (url.toString());
            sb.append (
            "</font></body></html>"
            );

            editor.setContentType("text/html");
            editor.setText(sb.toString());
            return false;
        }

    }

    //--------- windowActions -------------

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Closing only hides the window and unregisters it through the panel.
     */
    public void windowClosing(WindowEvent e) {
        if (window != null) {

            molPanel.hideWindow(window);
            molPanel.unregWindow(window);

        }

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

    /**
     * HyperlinkListener interface.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        JEditorPane editor = (JEditorPane)e.getSource();
        HyperlinkEvent.EventType type = e.getEventType();
        if (type == HyperlinkEvent.EventType.ACTIVATED) {
        // Links inside HTML frames are handled by the document, which loads the target into that
        // frame; they are not recorded in history.
        if (e instanceof HTMLFrameHyperlinkEvent) {
            HTMLDocument doc = (HTMLDocument) editor.getDocument();
            doc.processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent) e);
        } else {

            URL url = e.getURL();
            // On the start page's host the page loads here and is recorded; Back is enabled and
            // Forward disabled, since any later entries were just dropped. Other hosts open in the
            // system browser, and a failure there is only printed.
            if (url.getHost().equals(baseURL.getHost())) {

                if (loadPage(editor, url)) {
                    addHistory(url);
                    backAction.setEnabled(true);
                    forwardAction.setEnabled(false);
                }
            } else {
                try {
                    BrowserLauncher.openURL(url.toString());
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        } else if (type == HyperlinkEvent.EventType.ENTERED) {
            editor.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if (type == HyperlinkEvent.EventType.EXITED) {
            editor.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    // mouse events
    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * MouseListener interface - for popup menus
     */
    public void mouseReleased(MouseEvent e) {
        // Both press and release are checked because platforms differ in which of the two is the
        // popup trigger.
        if (e.isPopupTrigger() && molPanel.arePopupMenusEnabled()) {
            createPopup().show(e.getComponent(), e.getX(), e.getY());
        }
    }

    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger() && molPanel.arePopupMenusEnabled()) {
            JPopupMenu popup = createPopup();
            popup.setVisible(true);
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }


    public JPopupMenu createPopup() {
        JPopupMenu popup = new JPopupMenu();

        ActionMenuItem item;
        popup.add(item = new ActionMenuItem(backAction));
        popup.add(item = new ActionMenuItem(forwardAction));

        return popup;
    }

    /**
     * Drops any entries after the current one before appending: with history A, B, C after going
     * back to B, opening D gives A, B, D with the index on D.
     */
    public void addHistory(URL url) {
        int index = ++historyIndex;
        history.setSize(index);
        history.addElement(url);
    }

    /* just the known history */
    public void forward() {
        // There is no bound check; this relies on Forward being disabled once the last entry is
        // shown.
        ++historyIndex;
        loadPage(editor, (URL) history.elementAt(historyIndex));
        backAction.setEnabled(true);
        if (historyIndex == (history.size() - 1)) {
            forwardAction.setEnabled(false);
        }
    }

    public void back() {
        // At the first entry nothing loads, but Forward is still enabled.
        if (historyIndex > 0) {
            --historyIndex;
            loadPage(editor, (URL) history.elementAt(historyIndex));
        }
        forwardAction.setEnabled(true);
        if (historyIndex == 0) {
            backAction.setEnabled(false);
        }
    }

    /**
     * Searches case-insensitively from searchPos and selects the match: in Atom atom, a search for
     * atom finds 0, then 5; a third search finds nothing, shows a message and restarts from 0.
     */
    public void findNext() {
        String search = searchField.getText();
        // Changed search text restarts the search from the beginning.
        if (!search.equals(lastSearch)) {
            searchPos = 0;
        }
        lastSearch = search;

        String text = null;
        try {
            text = editor.getDocument().getText(0,
                        editor.getDocument().getLength());
        } catch (BadLocationException ble) {
        }

        String sl = search.toLowerCase();
        int index = text.toLowerCase().indexOf(sl, searchPos);
        if (index >= 0) {
            searchPos = index + sl.length();
            editor.select(index, searchPos);
            editor.getCaret().setSelectionVisible(true);
        }
        else if (index == -1) {
            searchPos = 0;
            JOptionPane.showMessageDialog(
                    window,
                    GRESOURCES.getString("findNoMoreMessage"),
                    GRESOURCES.getString("messageDialogTitle"),
                   JOptionPane.INFORMATION_MESSAGE);
            editor.getCaret().setSelectionVisible(false);
        }
    }


    /**
     * Runs back; starts disabled because there is no earlier page yet.
     */
    class BackAction extends MAction {

        public BackAction () {
            super ("back", GRESOURCES.getString("back"));
            setEnabled(false);
        }
        public void actionPerformed (ActionEvent e) {
            back();
        }

    }


    /**
     * Runs forward; starts disabled until back has moved off the last entry.
     */
    class ForwardAction extends MAction {

        public ForwardAction () {
            super ("forward", GRESOURCES.getString("forward"));
            setEnabled(false);
        }
        public void actionPerformed (ActionEvent e) {
            forward();
        }

    }


    /**
     * Shared by the Find button and by Enter in the search field.
     */
    class FindNextAction extends MAction {

        public FindNextAction () {
            super ("find", GRESOURCES.getString("find"));
        }
        public void actionPerformed (ActionEvent e) {
            findNext();
        }

    }

}
