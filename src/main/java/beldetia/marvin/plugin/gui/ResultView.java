/*
 * Shows the results of a calculation in a Swing window: an optional structure viewer or bold text
 * area on top, a monospaced plain text area below, and a chart from a module on the right. Callers
 * fill it with the show methods, initMenus and setModule, then call layoutComponents, which wraps
 * whichever panels exist into scroll and split panes and packs the frame. The module is driven
 * through modfunc calls with string commands. It supplies legend molecules, legend texts and chart
 * images, and it reports series selection back through itemStateChanged, which swaps the viewer's
 * molecule and text until the view is reset. Menu and popup items are dispatched in
 * actionPerformed by their component names, not their labels.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * ResultView, the result viewer window.
 *
 */
public class ResultView extends JFrame
        implements WindowListener, ActionListener, MouseListener,
        CaretListener, ItemListener {

    private static int defaultSize = 100;

    /**
     * Used only to build and save chart images; when null, no Save Chart Image menu is ever
     * created.
     */
    private MolPanel molPanel = null;

    private JComponent mainComponent = null;
    private JComponent textComponent = null;

    /**
     * Plain result text from showTextArea; layoutComponents places it, inside textPanel, below the
     * view.
     */
    private JTextArea textArea = null;
    private JPanel textPanel = null;

    /**
     * When present, it is shown in viewPanel instead of the viewer, and resetView puts it back
     * after a series was displayed.
     */
    private JTextArea boldTextArea = null;
    /**
     * A one-cell grid holding either molView or boldTextArea; showSeries and resetView compare its
     * component 0 to decide whether to swap.
     */
    private JPanel viewPanel = null;

    /**
     * Created by setModule; its presence makes layoutComponents put the chart on the right side.
     */
    private JPanel chartPanel = null;

    /**
     * Set by setModule and cleared in windowClosing after this window unregisters its item
     * listener.
     */
    private MarvinModule module = null;
    /**
     * Non-null only when initMenus got View item texts; layoutComponents uses it to decide whether
     * molView is detachable.
     */
    private JMenu viewMenu = null;
    /**
     * Both copy items start disabled, and caretUpdate enables them only while a text selection
     * exists.
     */
    private JMenuItem copyItem = null;
    private JMenuItem popupCopyItem = null;
    /**
     * Enabled by showSeries and disabled again by resetView.
     */
    private JMenuItem resetItem = null;
    private JPopupMenu popupMenu = null;
    private JMenuItem detachItem = null;

    /**
     * Indexed by the series number that the module's getSeries returns; legendTexts, when present,
     * is read with the same index.
     */
    private Molecule[] legendMols = null;
    private String[] legendTexts = null;

    private ViewPanel molView = null;
    /**
     * The content passed to showMoleculeWithText, kept so resetView can restore it after a series
     * was shown.
     */
    private Molecule currentMolecule = null;
    private String currentText = null;

    /**
     * Loaded on the first chart copy and reused afterwards.
     */
    private MarvinModule imageCopyModule = null;

    /**
     * Either "jpeg" or "png", stored by actionPerformed before the timer fires saveChartImage.
     */
    private String imageFormat = null;

    /**
     * measure the dimension of the specified text.
     *
     * @param s the text
     */
    public static Dimension measureText(String s) {
        // The result counts character columns and lines, which the show methods use as text area
        // columns and rows. h starts at 1 because text without a newline is still one line, and x
        // is the column on the current line.
        int w = 0;
        int h = 1;
        int x = 0;

        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);

            if (c == '\n') {
                h++;
                w = Math.max(x, w);
                x = 0;
            } else if (c == '\t') {
                // A tab jumps to the next multiple of 8: from column 3 it adds 5 to reach 8, and
                // from column 8 it adds 8 to reach 16.
                x += 8 - x % 8;

            } else {
                x++;
            }
        }
        // The last line has no trailing newline, so its width is counted here. For "ab\tc\nxyz"
        // the first line reaches 9 columns and the second 3, giving (9, 2).
        w = Math.max(x, w);
        return new Dimension(w, h);

    }

    /**
     * wraps the specified component into a scroll pane.
     *
     */
    private static JScrollPane wrapInScrollPane(JComponent comp) {
        comp.setBackground(Color.white);
        JScrollPane scrpane = new JScrollPane(comp);
        JScrollBar scr = scrpane.getVerticalScrollBar();
        int scrw = scr.getMaximumSize().width;
        // Pads the content on the right by the vertical scrollbar's maximum width plus 10 pixels,
        // leaving room for the bar when it appears.
        comp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, scrw + 10));
        return scrpane;

    }

    /**
     *  creates a ResultView object with the specified string title.
     *
     * @param title the title of the window
     */
    public ResultView(String title) {
        // A null panel means this window never offers Save Chart Image.
        this(title, null);
    }

    /**
     * creates a ResultView object with the specified title string and
     * structure viewer.
     *
     * @param title the title of the window
     * @param view the structure viewer panel (used for saving chart images)
     */
    public ResultView(String title, MolPanel view) {
        super(title);
        this.molPanel = view;
    }

    /**
     * initializes the menu bar (default version).
     */
    public void initMenus() {
        initMenus(null);
    }

    /**
     * initializes the menu bar.
     *
     * @param viewItems the texts of the View menu items - null (no View menu)
     *                  or the texts of the reset and detach items.
     */
    public void initMenus(String[] viewItems) {
        //menu for Text/Mol result view
        popupMenu = new JPopupMenu();

        //create a MenuBar
        JMenuBar menuBar = new JMenuBar();

        // The tokens alternate between an item label and the component name that actionPerformed
        // switches on. They must come in pairs, or the second nextToken throws
        // NoSuchElementException.
        String ml = "Write to Console/wrcon/Close/close";
        StringTokenizer st = new StringTokenizer(ml, "/");
        JMenu menu;
        JMenuItem item;
        menuBar.add(menu = new JMenu("File"));

        //save image menu, additional File menu items
        if (module != null) {
            // The save menu is only added here when setModule ran first. Otherwise setModule
            // inserts it later, so either call order yields one save menu.
            if (molPanel != null) {
                // Menu 0 is the File menu just created, so the save submenu lands before the Write
                // to Console and Close items.
                menuBar.getMenu(0).add(createSaveImageMenu());
            }
        }

        while (st.hasMoreTokens()) {
            menu.add(item = new JMenuItem(st.nextToken()));
            item.setName(st.nextToken());
            item.addActionListener(this);
        }

        // Each Edit item is mirrored in the popup with "popup" prepended to its name. This lets
        // actionPerformed act on the text area that opened the popup instead of on textArea.
        ml = "Copy/copy/Select All/selall";
        st = new StringTokenizer(ml, "/");
        menuBar.add(menu = new JMenu("Edit"));
        JMenuItem popupItem;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            menu.add(item = new JMenuItem(s));
            popupMenu.add(popupItem = new JMenuItem(s));
            s = st.nextToken();
            item.setName(s);
            popupItem.setName("popup" + s);
            if (s.equals("copy")) {
                (copyItem = item).setEnabled(false);
                (popupCopyItem = popupItem).setEnabled(false);
            }
            item.addActionListener(this);
            popupItem.addActionListener(this);
        }
        // At this point menu is the Edit menu, so the copy image item becomes its first entry.
        if (module != null) {
            menu.insert(createCopyImageItem(), 0);
        }

        //view menu
        if (viewItems != null) {
            //adds the items and the listeners
            menuBar.add(menu = new JMenu("View"));
            // viewItems needs at least two entries: index 0 labels the reset item and index 1 the
            // detach item.
            menu.add(resetItem = new JMenuItem(viewItems[0]));
            resetItem.setName("reset");
            resetItem.setEnabled(false);
            resetItem.addActionListener(this);

            menu.add(detachItem = new JMenuItem(viewItems[1]));
            detachItem.setName("detach");
            detachItem.addActionListener(this);

            viewMenu = menu;
        }


        // The window listener is registered only here, so windowClosing cleanup runs on a window
        // close only after initMenus was called.
        this.addWindowListener(this);

        setJMenuBar(menuBar);
    }

    /**
     * creates the Save image menu.
     */
    private JMenu createSaveImageMenu() {
        JMenu imgMenu = new JMenu("Save Chart Image...");
        JMenuItem item = new JMenuItem("JPEG...");
        item.setName("jpeg");
        item.addActionListener(this);
        imgMenu.add(item);
        item = new JMenuItem("PNG...");
        item.setName("png");
        item.addActionListener(this);
        imgMenu.add(item);
        // Saving needs file access, so it is disabled when security is restricted.
        imgMenu.setEnabled(!Environment.securityRestricted);
        return imgMenu;
    }

    /**
     * creates the "Copy Image" menuitem.
     */
    private JMenuItem createCopyImageItem() {
        JMenuItem item = new JMenuItem("Copy Chart Image...");
        item.setName("copyimg");
        item.addActionListener(this);
        // Copying the chart image needs the newer Java clipboard image support.
        item.setEnabled(Environment.isModernJava);
        return item;
    }

    /**
     * Set the textarea with text from the specified text string. It doesn't
     * create its scrollpane.
     *
     * @param str the content
     */
    public void showTextArea(String str) {
        Dimension dim = measureText(str);
        // Sizing rows and columns from measureText gives a preferred size that fits the whole
        // text; 3 lines at most 40 columns wide give 3 rows by 40 columns.
        textArea = new JTextArea(str, dim.height, dim.width);
        textArea.setEditable(false);
        textArea.setFont(new Font("Courier", Font.PLAIN, 12));
        textArea.addMouseListener(this);
        textArea.addCaretListener(this);
        // Puts the caret at the start so the area is scrolled to the beginning of the text.
        textArea.setCaretPosition(0);

        textPanel = new JPanel();
        textPanel.setLayout(new BorderLayout());
        textPanel.add(textArea, BorderLayout.CENTER);
    }

    /**
     * creates a bold textarea in the view panel.
     *
     */
    public void showBoldTextArea(String str) {
        Dimension dim = measureText(str);
        boldTextArea = new JTextArea(str, dim.height, dim.width);
        boldTextArea.setEditable(false);
        boldTextArea.setFont(new Font("Courier", Font.BOLD, 12));
        boldTextArea.addMouseListener(this);
        boldTextArea.addCaretListener(this);

        boldTextArea.setCaretPosition(0);

        // A new viewPanel replaces any earlier one, so whichever of this method and
        // showMoleculeWithText runs last decides what the top panel holds.
        viewPanel = new JPanel();
        viewPanel.setLayout(new GridLayout(1, 1));
        viewPanel.add(boldTextArea);

    }

    /**
     * Set the list viewer with the specified molecule.
     *
     */
    public void showMolecule(Molecule mol) {
        showMoleculeWithText(mol, null);

    }

    /**
     * shows the molecule in list viewer with the description string.
     *
     */
    public void showMoleculeWithText(Molecule mol, String text) {
        createViewPanel(mol, text);
        viewPanel = new JPanel();
        viewPanel.setLayout(new GridLayout(1, 1));
        viewPanel.add(molView);

        // resetView restores these after a series selection has changed the viewer.
        currentMolecule = mol; //save it for resetting the view
        currentText = text;

    }

    /**
     * creates the structure viewer with the specified content.
     */
    private void createViewPanel(Molecule mol, String text) {
        //always 2D
        if (mol.getDim() == 3) {
            // This changes the caller's molecule object itself, so a 3D structure stays 2D after
            // being shown.
            mol.setDim(2);
        }
        int size = 200;
        Color bkg = Color.white;

        String bkgString = "#ffffff";

        Properties homeProp = new Properties();
        homeProp.put("extrabonds", "arom,wedge");
        homeProp.put("molbg", bkgString);
        homeProp.put("viewmolbg2d", bkgString);
        homeProp.put("viewmolbg3d", bkgString);

        homeProp.put("rows", "1");
        homeProp.put("cols", "1");
        homeProp.put("layout",
                ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1");

        //molecule cell size, with a text field if there is a description
        if (text != null) {
            // The text part is appended to the cell parameters only when there is a description,
            // matching the setT call at the end that fills it.
            homeProp.put("param", ":M:" + size + ":" + size + ":T:12b");
        } else {
            homeProp.put("param", ":M:" + size + ":" + size);
        }
        // The molView field is replaced on every call, and setMolecule and setText act on this
        // field, so it must be assigned before they run.
        molView = new ViewPanel(null, 2, null);

        molView.setProperties(homeProp);
        molView.setBorderWidth(1);
        molView.setBackground(bkg);
        molView.setMolbg(bkg);
        molView.setEditable(0);
        setMolecule(mol);

        if (text != null) {
            molView.setT(0, text);
        }
    }

    /**
     * the marvin module which produced the data.
     */
    public void setModule(MarvinModule module) {
        this.module = module;
        // Registers this window so the module's series selection reaches itemStateChanged;
        // windowClosing removes it again.
        module.modfunc(new Object[]{"addItemListener", this});

        // Either legend array may be null. layoutComponents and itemStateChanged check legendMols
        // before using it.
        legendMols = (Molecule[]) module.modfunc(
                new Object[]{"getLegendMols"});

        legendTexts = (String[]) module.modfunc(
                new Object[]{"getLegendTexts"});


        //a chart component for the viewer
        Component chartComp = (Component) module.modfunc(
                new Object[]{"getChartComponent", null});
        chartPanel = new JPanel();
        chartPanel.setLayout(new BorderLayout());
        chartPanel.add(chartComp, BorderLayout.CENTER);

        //additional File | Copy/Save image
        JMenuBar menuBar = getJMenuBar();
        // When initMenus already built the menu bar, the image items go to the top of File (menu
        // 0) and Edit (menu 1). With no menu bar yet, initMenus adds them later because module is
        // then set.
        if (menuBar != null) {
            if (molPanel != null) {
                menuBar.getMenu(0).insert(createSaveImageMenu(), 0);
            }
            menuBar.getMenu(1).insert(createCopyImageItem(), 0);
        }

    }

    /**
     * creates the layout of all components.
     */
    public void layoutComponents() {
        //the first legend molecule into the viewer
        if (legendMols != null) {
            // legendTexts runs parallel to legendMols, so index 0 is the first molecule's
            // description; legendMols must not be empty.
            String text = (legendTexts != null) ? legendTexts[0] : null;
            // The viewer is only created from the legend when none exists. currentMolecule stays
            // null in that case, so resetView leaves the last shown molecule in place.
            if (molView == null) {
                createViewPanel(legendMols[0], text);
            }
            if (viewPanel == null) {
                viewPanel = new JPanel();
                viewPanel.setLayout(new GridLayout(1, 1));
                viewPanel.add(molView);
            }
        }

        //view and text area components in a scrollpane or in their panels
        JComponent leftComponent = null;

        if (viewPanel != null) {

            //scrollpane for view
            JComponent topScr = wrapInScrollPane(viewPanel);

            //min. size guesses for viewpanel
            if (molView != null) {
                // A viewer shown alone gets a 360x360 preferred size; next to a chart or text it
                // only gets a 240x320 minimum.
                if (chartPanel == null && textPanel == null) {
                    topScr.setPreferredSize(new Dimension(360, 360));
                } else {
                    topScr.setMinimumSize(new Dimension(240, 320));
                }
            } else if (boldTextArea != null) {
                topScr.setMinimumSize(new Dimension(160, 100));
            } else {
                topScr.setMinimumSize(new Dimension(160, 160));
            }

            //view + textPanel -> splitpane
            if (textPanel != null) {
                // Text goes below the view in a continuously laid out vertical split.
                JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                        true, topScr, wrapInScrollPane(textPanel));
                splitPane.setOneTouchExpandable(true);
                leftComponent = splitPane;
            } else {
                leftComponent = topScr;
            }

        } else if (textPanel != null) {
            leftComponent = wrapInScrollPane(textPanel);
        }

        //chart at the right of left component (if any) 
        if (chartPanel != null) {
            chartPanel.setMinimumSize(new Dimension(250, 250));
            chartPanel.setPreferredSize(new Dimension(700, 250));
            // The left part and the chart share a horizontal split; without a left part the chart
            // fills the frame alone.
            if (leftComponent != null) {
                //size guess for the left component
                if (molView != null) {
                    leftComponent.setMinimumSize(new Dimension(250, 250));
                    leftComponent.setPreferredSize(new Dimension(250, 600));
                } else {
                    leftComponent.setMinimumSize(new Dimension(140, 250));
                }

                JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                        true, leftComponent, chartPanel);
                splitPane.setOneTouchExpandable(true);
                getContentPane().add(splitPane);
            } else {
                getContentPane().add(chartPanel);
            }
        } else if (leftComponent != null) {
            getContentPane().add(leftComponent);
        }

        if (detachItem != null) {
            // Detach is offered only when the top panel holds the viewer, not the bold text.
            detachItem.setEnabled(boldTextArea == null);

        }
        if (molView != null) {
            molView.setDetachable(viewMenu != null);
        }

        // Packing must follow every add so the frame takes the preferred sizes set above.
        pack();
    }

    public void windowOpened(WindowEvent evt) {
    }

    /**
     * closes the window.
     */
    public void windowClosing(WindowEvent evt) {
        // Unregistering stops the module from calling itemStateChanged on the disposed window.
        if (module != null) {
            module.modfunc(new Object[]{"removeItemListener", this});
            module = null;
        }
        if (textArea != null) {
            textArea.removeCaretListener(this);
            textArea.removeMouseListener(this);
        }
        if (boldTextArea != null) {
            boldTextArea.removeCaretListener(this);
            boldTextArea.removeMouseListener(this);
        }


        // The close menu item also calls this, with a null event, which the method never reads.
        this.setVisible(false);
        dispose();
    }

    public void windowClosed(WindowEvent evt) {
    }

    public void windowIconified(WindowEvent evt) {
    }

    public void windowDeiconified(WindowEvent evt) {
    }

    public void windowActivated(WindowEvent evt) {
    }

    public void windowDeactivated(WindowEvent evt) {
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    public void mousePressed(MouseEvent event) {
        // A press while the popup is open only hides it; otherwise the popup opens on a popup
        // trigger.
        if (popupMenu.isVisible()) {
            popupMenu.setVisible(false);
        } else {
            if (event.isPopupTrigger()) {
                popupMenu.show(event.getComponent(), event.getX(), event.getY());
            }
        }
    }

    public void mouseReleased(MouseEvent event) {
        // AWT platforms differ on whether press or release is the popup trigger, so both handlers
        // check it.
        if (event.isPopupTrigger()) {
            popupMenu.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    public void actionPerformed(ActionEvent event) {
        Object src = event.getSource();
        // Menu items are told apart by the names set in initMenus; a Timer event can only come
        // from the single-shot save timer.
        if (src instanceof JMenuItem) {
            String cmd = ((JComponent) src).getName();
            if (cmd != null) {
                if (cmd.equals("wrcon")) {
                    if (boldTextArea != null) {
                        System.out.println(boldTextArea.getText());
                    }
                    if (textArea != null) {
                        System.out.println(textArea.getText());
                    }
                } else if (cmd.equals("close")) {
                    windowClosing(null);
                } else if (cmd.equals("copy")) {
                    copySelection(textArea);
                } else if (cmd.equals("popupcopy")) {
                    // The popup is shown on the text area that was clicked, because only the text
                    // areas have this mouse listener, so the invoker is that area.
                    copySelection((JTextArea) popupMenu.getInvoker());
                } else if (cmd.equals("selall")) {
                    selectAllText(textArea);
                } else if (cmd.equals("popupselall")) {
                    selectAllText((JTextArea) popupMenu.getInvoker());
                } else if (cmd.equals("reset")) {
                    resetView();
                } else if (cmd.equals("detach")) {
                    setWinMode(1);
                } else if (cmd.equals("copyimg")) {
                    copyChartImage();
                } else if (cmd.equals("jpeg") || cmd.equals("png")) {
                    // The format is stored and the save is deferred to a one-shot 20 ms Timer. Its
                    // event comes back here as a Timer source, so saving runs in a later event,
                    // not inside the menu action.
                    imageFormat = cmd;
                    Timer t = new Timer(20, this);
                    t.setRepeats(false);
                    t.start();
                }
            }
        } else if (src instanceof Timer) {
            saveChartImage();
        }

    }

    /**
     * Copies the selected text into the clipboard.
     * 
     */
    private void copySelection(JTextArea txArea) {
        CallbackIface callback = (CallbackIface)
                MarvinModule.load("common.swing.MolSelectionSmi", molView);
        Object[] params = new Object[5];
        try {
            String txt = "";
            // Uses the given area when it has a selection, else the bold area. A selection "C1CC"
            // yields "C1CC\n", and no selection anywhere yields an empty string.
            JTextArea area = (txArea != null && txArea.getSelectedText() != null)
                    ? txArea : boldTextArea;
            if (area != null && area.getSelectedText() != null) {
                txt += area.getSelectedText() + "\n";
            }
            params[0] = txt;
            params[1] = new Integer(molView.getDebug());
            params[2] = molView;
            params[3] = null;
            params[4] = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The loaded callback receives the text, the viewer's debug level and the viewer itself
        // under the "copy" command.
        callback.callback("copy", params);
    }

    private void selectAllText(JTextArea txArea) {
        if (txArea != null) {
            // Focus comes first because a Swing text area shows its selection highlight only while
            // focused.
            txArea.requestFocus();
            txArea.setSelectionStart(0);
            txArea.setSelectionEnd(txArea.getText().length());
        }
    }

    /**
     * Updates menu copy item enable status.
     */
    public void caretUpdate(CaretEvent cevent) {
        // Dot equal to mark means no selection. Both text areas report here, and the last caret
        // move from either one sets the state.
        boolean sel = cevent.getDot() != cevent.getMark();
        copyItem.setEnabled(sel);
        popupCopyItem.setEnabled(sel);
    }

    public void itemStateChanged(ItemEvent event) {
        // Without legend molecules there is nothing to show for a series, so the event is ignored.
        if (legendMols == null) {
            return;
        }

        Object item = event.getItem();
        int state = event.getStateChange();

        // The module maps the chart item to a series index, which then indexes legendMols and
        // legendTexts.
        int series = ((Integer)
                module.modfunc(new Object[]{"getSeries", item})).intValue();

        if (state == ItemEvent.SELECTED) {
            //displays the selected series
            showSeries(series);

        } else {
            //back to original structure
            resetView();
        }

    }

    private void showSeries(int series) {
        // Returns the viewer to win mode 0 before showing content. If the bold text was in the
        // panel, the viewer is swapped back in and detach is re-enabled.
        setWinMode(0);
        if (viewPanel.getComponent(0) != molView) {
            viewPanel.removeAll();
            viewPanel.add(molView);
            viewPanel.revalidate();
            viewPanel.repaint();
            if (detachItem != null) {
                detachItem.setEnabled(true);
            }
        }
        // Relies on molView existing, which layoutComponents ensures whenever legendMols is
        // non-null.
        setMolecule(legendMols[series]);
        if (legendTexts != null) {
            setText(legendTexts[series]);
        }
        if (resetItem != null) {
            resetItem.setEnabled(true);
        }
    }

    private void resetView() {
        setWinMode(0);
        if (currentMolecule != null) {
            setMolecule(currentMolecule);
        }
        // With no description but a bold text area, the bold text replaces the viewer again, and
        // detach is disabled to match layoutComponents.
        if (currentText != null) {
            setText(currentText);
        } else if (boldTextArea != null
                && viewPanel.getComponent(0) != boldTextArea) {
            viewPanel.removeAll();
            viewPanel.add(boldTextArea);
            viewPanel.revalidate();
            viewPanel.repaint();
            if (detachItem != null) {
                detachItem.setEnabled(false);
            }
        }
        if (resetItem != null) {
            resetItem.setEnabled(false);
        }
    }

    private void setWinMode(int mode) {
        // The finally block pairs beginHourglass with endHourglass even if setWinmode throws.
        molView.beginHourglass();
        try {
            molView.setWinmode(mode, 0);
        } finally {
            molView.endHourglass();
        }
    }

    private void setMolecule(Molecule m) {
        molView.setM(0, m);
    }

    private void setText(String input) {
        molView.setT(0, input);
    }

    private void copyChartImage() {
        if (imageCopyModule == null) {
            imageCopyModule =
                    (MarvinModule) MarvinModule.load(
                    "common.swing.ImageCopyPaste", null);
        }
        // The chart image is requested at the chart's current on-screen size, so the copy matches
        // what is displayed.
        Dimension size = chartPanel.getSize();
        Image image = (Image) module.modfunc(new Object[]{"getChartImage",
                    new Integer(size.width),
                    new Integer(size.height)});
        imageCopyModule.modfunc(new Object[]{"copy", image});
    }

    /**
     * Creates the Save JPEG|PNG image dialog.
     *
     */
    private void saveChartImage() {
        Dimension size = chartPanel.getSize();
        double initscale = 1.0;
        Object[] g2dparams = new Object[4];
        // molPanel creates the target image and fills g2dparams as outputs: scale, fonts,
        // background and panel size, in that order. A null result skips saving.
        Object[] imageAndGraphics = molPanel.createInitialImages(
                size, imageFormat, g2dparams, initscale, JFileChooser.SAVE_DIALOG);

        if (imageAndGraphics != null) {
            double scale = ((Double) g2dparams[0]).doubleValue();
            Object fonts = g2dparams[1];
            Color background = (Color) g2dparams[2];
            Dimension shadowpanelsize = (Dimension) g2dparams[3];

            Graphics g2d = ((Image) imageAndGraphics[0]).getGraphics();

            // The chart is drawn at the top left at on-screen size, with the background color
            // filling any transparent pixels.
            g2d.drawImage((Image) module.modfunc(new Object[]{"getChartImage",
                        new Integer(size.width),
                        new Integer(size.height)}), 0, 0, size.width, size.height,
                    background, null);

            // The filled image and the values from createInitialImages go to molPanel's save
            // dialog in the chosen format.
            molPanel.showSaveImageDialog(null,
                    imageAndGraphics, imageFormat,
                    "save", fonts, scale,
                    background, shadowpanelsize);
        }
    }
}
