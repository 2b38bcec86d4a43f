package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * Also listens to the two scrollbars it creates itself; adjustmentValueChanged turns their values
 * into the scroll offsets used by every index mapping below.
 */
public class GridBagView extends ViewHandler implements AdjustmentListener {
    /** parent panel */
    private ViewPanel panel;

    /**
     * Visible grid size in cells, set by swapPages; the full grid size comes from
     * panel.getRowCount and panel.getColumnCount.
     */
    private int rows;
    private int cols;
    /**
     * Separator canvases between visible cells: rowBorderCanvases[r][c] sits below visible cell
     * (r, c) for every visible row but the last, colBorderCanvases[r][c] to its right for every
     * visible column but the last; null when there is only one row or column.
     */
    private ViewCanvas[][] rowBorderCanvases = null;
    private ViewCanvas[][] colBorderCanvases = null;

    /**
     * Created by createComponents only when the visible row or column count is smaller than the
     * full one; every method here that reads them guards against null first.
     */
    private JScrollBar rowScrollBar = null;
    private JScrollBar colScrollBar = null;

    /** mol frames */
    private JFrame[] frames;

    /** the master window */
    private JFrame frame = null;

    /** scaling */
    private float[] scales = null;

    /** child windows */
    private transient JFrame[] childFrames;

    /**
     * fixedRows is the number of visible header cells (cols when a header layout exists, else 0);
     * fixedCount is the number of header cells in the full grid (the full column count, or 0).
     * Header cells come first in absolute numbering, so body cell k has absolute index fixedCount
     * + k.
     */
    private int fixedRows;
    private int fixedCount;
    /**
     * Scroll offsets in full-grid rows and columns. Row numbering counts the header as row 0, so
     * with a header scrollStartRow starts at 1 and adjustmentValueChanged adds the header row to
     * the scrollbar value before storing it.
     */
    private int scrollStartRow;
    private int scrollStartCol;

    /** molecule documents */
    private MDocument[] documents = null;
    /** painters */
    private MolPainter[] painters = null;
    /** molecule centers */
    private DPoint3[] centers = null;
    /** document screen parameters */
    private Dimension[] screenDims = null;
    /** document selection parameters */
    private int[][] selections = null;
    /** document block (one atom) parameters */
    private int[][] atomSetSeqs = null;
    /** document block (one bond) parameters */
    private Vector[] bondSetSeqs = null;

    /** view canvas components */
    private Vector canvases = new Vector();

    /**
     * Values for every cell of the full grid, indexed by absolute component position; clearAt
     * copies them into whichever components are visible. For buttonStates and checkboxStates, 0
     * means no data (blank and disabled), 1 means data without an action (shown but disabled) and
     * 2 means an action is set (enabled).
     */
    private String[] labelTexts = null;
    private String[] buttonLabels = null;
    private byte[] buttonStates = null;
    /**
     * checkboxLabels[k] holds the two labels of checkbox k, passed to setLabelAt(0) and
     * setLabelAt(1) in clearAt.
     */
    private String[][] checkboxLabels = null;
    private boolean[] checkboxSelected = null;
    private byte[] checkboxStates = null;
    /**
     * A text slot whose textEnabled entry is false shows an empty, disabled area whatever
     * textValues holds.
     */
    private String[] textValues = null;
    private boolean[] textEnabled = null;
    /**
     * imageParams[k][0] is the path of the image shown on button k and [1] its click action,
     * either a "js:" script or a second image path, null when none; images caches the two loaded
     * images in the same order, and imageExtras[k] is handed to the image window.
     */
    private String[][] imageParams = null;
    private transient Image[][] images = null;
    private String[] imageExtras = null;
    /**
     * Component counts per cell from the layout strings, index 0 for a header cell and 1 for a
     * body cell: rowCounts counts canvases ('M'), the others labels, buttons, checkboxes, text
     * areas and image buttons.
     */
    private int[] rowCounts = null;
    private int[] labelCounts = null;
    private int[] buttonCounts = null;
    private int[] checkboxCounts = null;
    private int[] textCounts = null;
    private int[] imageCounts = null;
    /**
     * Maps each canvas to a clone of its grid constraints so moveTo can put it back in the same
     * place after it was shown in a separate window.
     */
    private Hashtable constraintsMap;
    /**
     * Fonts per layout slot, header slots first and then body slots, so body slot s sits at index
     * (header count + s); findFont makes equal fonts share one instance.
     */
    private Font[] labelFonts;
    private Font[] textFonts;
    private Font[] buttonFonts;
    /**
     * buttonParams holds the state labels given to each button slot, buttonTargets the window
     * target used when a button action opens a URL.
     */
    private String[] buttonParams;
    /**
     * Visible components only, in creation order; a position in these vectors is the visible index
     * that mapFromGrid returns.
     */
    Vector labels;
    Vector checkboxes;
    Vector textFields;
    Vector imageButtons;
    private Font[] checkboxFonts;
    /**
     * Two entries per absolute checkbox: 2k is the action for checkbox k in the unselected state,
     * 2k+1 in the selected state; openLink picks one by the state after the change.
     */
    private String[] checkboxParams;
    private String[] checkboxLinks;
    /**
     * checkboxGroups gives each checkbox slot its group id, or -1; checkboxGroupLists holds, per
     * group id, a Vector of the slot indices belonging to that group.
     */
    private int[] checkboxGroups;
    private Vector checkboxGroupLists;
    /**
     * Per text slot, the low 14 bits hold the column count and bit 0x4000 makes the area editable.
     */
    private short[] textFlags;
    private Vector buttons;
    /**
     * Per absolute button: buttonLinks is the action text, and buttonNames the marker whose first
     * occurrence followed by 'C' attachButton replaces with the checkbox states.
     */
    private String[] buttonTargets;
    private String[] buttonLinks;
    private String[] buttonNames;
    /**
     * Scripts from the "molChanged"+i parameters, keyed by that same name and run by
     * onPageChanged.
     */
    private Hashtable molChangedCallbacksMap = new Hashtable();

    /**
     * The name argument is not kept; all layout and component state is built by swapPages and
     * attach.
     */
    public GridBagView(String name) {}

    /**
     * Unhooks every canvas from the panel's property-change listeners and drops its popup menu
     * before forgetting it, so the discarded canvases are no longer notified by the panel.
     */
    protected void reset() {
        for (int i=0; i<canvases.size(); i++) {
            final ViewCanvas v = (ViewCanvas)canvases.elementAt(i);
            panel.removePropertyChangeListener(v);
            v.removePopupMenu();
        }
        canvases.removeAllElements();
    }

    /**
     * Builds the whole grid from the panel's parameters. rows, cols and the separator canvases
     * must already exist (swapPages), because createComponents places cells and separators by
     * them. The steps depend on each other in order: the layout counts size every array,
     * parseParams fills the slot fonts createComponents needs, and applyCellValues fills the
     * absolute arrays allocated just before it.
     */
    protected void attach(ViewPanel panel, JFrame frame) {
        this.panel = panel;
        this.frame = frame;
        labels = new Vector();
        checkboxes = new Vector();
        checkboxGroupLists = new Vector();
        buttons = new Vector();
        textFields = new Vector();
        imageButtons = new Vector();
        constraintsMap = new Hashtable();

        /* layout paramaneters */
        int mRows = panel.getRowCount();
        int mCols = panel.getColumnCount();
        // visibleRows and visibleCols default to the full grid; a non-integer value throws
        // NumberFormatException out of attach.
        int mVisibleRows = mRows;
        int mVisibleCols = mCols;
        String visibleRowsParam;
        if ((visibleRowsParam=panel.getParameter("visibleRows")) != null) {
            mVisibleRows = Integer.parseInt(visibleRowsParam);
        }
        String visibleColsParam;
        if ((visibleColsParam=panel.getParameter("visibleCols")) != null) {
            mVisibleCols = Integer.parseInt(visibleColsParam);
        }
        panel.setVisibleSize(mVisibleRows, mVisibleCols);

        /* get object specifications */
        int nComps = mRows * mCols;
        // cell0 falls back to a one-character string instead of null, so cell 0 always reads its
        // slots through the tokenizer; any other missing cell stays null and applyCellValues gives
        // its slots empty values.
        String[] mCells = new String[nComps];
        String cell0Param;
        mCells[0] = ((cell0Param=panel.getParameter("cell0"))!=null) ?
            cell0Param : "|";
        for (int i=1; i<nComps; i++) {
            mCells[i] = panel.getParameter("cell" + i);
        }

        // molChanged callbacks
        for (int i = 0; i < nComps; i++) {
            // One script slot per absolute cell index, so only cells 0 to nComps-1 can have a
            // callback.
            final String name = "molChanged" + i;
            String js = panel.getParameter(name);
            if (js != null)
                molChangedCallbacksMap.put(name, js);
        }

        /* layout specifications*/
        // index 0: header row (layoutH), 1: other cells (layout)
        int nVisibleComps = rows * cols;
        // Index 0 holds the header layout and index 1 the body layout; mObjCounts[p] receives the
        // six per-type counts in the order canvases, labels, buttons, checkboxes, text areas,
        // images.
        String[] mLayoutString = new String[2];
        int[][] mObjLists = new int[2][];
        int[][] mObjCounts = new int[2][6];
        String[] layoutParams = new String[2];
        layoutParams[0] = panel.getParameter("layoutH");
        layoutParams[1] = panel.getParameter("layout");
        // When neither "layoutH" nor "layout" is set, "layout0" and "layout"+cols are tried, names
        // the code reports as deprecated. If both are set they become header and body; otherwise
        // the value of "layout0", which may be null, becomes the body layout and there is no
        // header.
        if (layoutParams[0] == null && layoutParams[1] == null) {
            layoutParams[0] = panel.getParameter("layout0");
            layoutParams[1] =
                panel.getParameter("layout" + Integer.toString(cols));
            if (layoutParams[0] != null && layoutParams[1] != null) {
                System.err.println("deprecated parameters: layout0, layout" +
                                   cols + "; use layoutH and layout instead");
            } else {
                layoutParams[1] = layoutParams[0];
                layoutParams[0] = null;
            }
        }
        if (layoutParams[1] == null) {
            // Default body layout: a cell one grid unit high and wide holding one canvas at (0,
            // 0), spanning 1 by 1, centered, filling both ways, with both weights 1.
            layoutParams[1] = ":1:1:M:0:0:1:1:c:b:1:1";
        }
        if (layoutParams[0] != null) {
            parseLayout(0, layoutParams, mLayoutString, mObjLists, mObjCounts);
        } else {
            // Without a header the object list keeps only its two cell-size entries, both 0, so
            // createComponents reads a header height of 0 when it places the row scrollbar.
            mObjLists[0] = new int[2];
            mLayoutString[0] = "";
            mObjCounts[0] = new int[6];
        }
        parseLayout(1, layoutParams, mLayoutString, mObjLists, mObjCounts);

        /* parameter specifications */
        int nObjects = 0;
        int nLabels = 0;
        int nButts = 0;
        int nBoxes = 0;
        int nFields = 0;
        int nImages = 0;
        // A header is one grid row: fixedRows becomes the visible column count and fixedCount the
        // full one. Example: 3 full columns with 2 visible give fixedRows 2 and fixedCount 3.
        fixedRows = layoutParams[0]!=null ? cols : 0;
        fixedCount = layoutParams[0]!=null ? mCols : 0;
        scrollStartRow = (fixedCount>0) ? 1 : 0;
        scrollStartCol = 0;
        rowCounts = new int[2];
        labelCounts = new int[2];
        buttonCounts = new int[2];
        checkboxCounts = new int[2];
        textCounts = new int[2];
        imageCounts = new int[2];
        // Splits the counts into the per-type arrays and sums header plus body slots; these totals
        // size the per-slot font and parameter arrays below.
        for (int i=0; i<mObjCounts.length; i++) {
            nObjects += rowCounts[i] = mObjCounts[i][0];
            nLabels += labelCounts[i] = mObjCounts[i][1];
            nButts += buttonCounts[i] = mObjCounts[i][2];
            nBoxes += checkboxCounts[i] = mObjCounts[i][3];
            nFields += textCounts[i] = mObjCounts[i][4];
            nImages += imageCounts[i] = mObjCounts[i][5];
        }
        labelFonts = new Font[nLabels];
        buttonFonts = new Font[nButts];
        buttonParams = new String[nButts];
        buttonTargets = new String[nButts];
        checkboxFonts = new Font[nBoxes];
        checkboxParams = new String[nBoxes];
        checkboxGroups = new int[nBoxes];
        textFonts = new Font[nFields];
        textFlags = new short[nFields];
        String[] canvasParams = new String[2];
        // Header canvas sizes come from "paramH", or from "param0", which the code reports as
        // deprecated; a missing value leaves the header canvas sizes unset.
        if (fixedCount != 0) {
            String param0Param;
            if ((param0Param=panel.getParameter("paramH")) == null) {
                if ((param0Param=panel.getParameter("param0")) != null) {
                    System.err.println("deprecated parameter param0");
                }
            }
            canvasParams[0] = param0Param;
        }
        String paramParam;
        // Body canvas sizes come from "param", then "param"+fixedCount. Without either, a canvas
        // gets the applet size divided by the visible grid: a 600x400 applet with 3 visible
        // columns and 2 rows gives ":M:200:200"; with no applet it is 100 by 100.
        if ((paramParam=panel.getParameter("param")) == null) {
            paramParam = panel.getParameter("param" + fixedCount);
        }
        if (paramParam == null) {
            Component applet = panel.getApplet();
            if (applet != null) {
                Dimension dim = applet.getSize();
                dim.width /= cols;
                dim.height /= rows;
                paramParam = ":M:" + dim.width + ":" + dim.height;
            }
            else {
                paramParam = ":M:100:100";
            }
        }
        canvasParams[1] = paramParam;
        // One Dimension per canvas slot; the body parse starts its counters at the header counts
        // so body slots follow header slots in every per-slot array.
        screenDims = new Dimension[nObjects];
        if (canvasParams[0] != null) {
            parseParams(canvasParams[0], mLayoutString[0], screenDims,
                        0, 0, 0, 0, 0, 0);
        }
        parseParams(canvasParams[1], mLayoutString[1], screenDims,
                    rowCounts[0], labelCounts[0], buttonCounts[0],
                    checkboxCounts[0], textCounts[0], imageCounts[0]);

        // Totals over the full grid: header slots times the full column count plus body slots
        // times the number of body cells. Example: a 10x3 grid with a header, 1 header canvas and
        // 2 body canvases gives 1*3 + 2*(30-3) = 57.
        int count = rowCounts[0]*mCols + rowCounts[1]*(nComps-fixedCount);
        int labelCount = labelCounts[0]*mCols +
            labelCounts[1]*(nComps-fixedCount);
        int buttCount = buttonCounts[0]*mCols +
            buttonCounts[1]*(nComps-fixedCount);
        int boxCount = checkboxCounts[0]*mCols +
            checkboxCounts[1]*(nComps-fixedCount);
        int fieldCount = textCounts[0]*mCols +
            textCounts[1]*(nComps-fixedCount);
        int imageCount = imageCounts[0]*mCols +
            imageCounts[1]*(nComps-fixedCount);
        childFrames = new JFrame[imageCount];
        buttonNames = new String[buttCount];
        buttonLinks = new String[buttCount];
        // Two action links per checkbox, see checkboxLinks.
        checkboxLinks = new String[boxCount << 1];
        if (panel.getDebug() != 0) {
            System.err.print("number of cells: ");
            System.err.println(nComps);
        }
        labelTexts = new String[labelCount];
        buttonLabels = new String[buttCount];
        buttonStates = new byte[buttCount];
        checkboxLabels = new String[boxCount][2];
        checkboxSelected = new boolean[boxCount];
        checkboxStates = new byte[boxCount];
        textValues = new String[fieldCount];
        textEnabled = new boolean[fieldCount];
        imageParams = new String[imageCount][2];
        images = new Image[imageCount][2];
        imageExtras = new String[imageCount];
        // Components are made only for the visible cells, while molecule arrays and cell values
        // below cover the whole grid.
        createComponents(mLayoutString, mObjLists, screenDims);

        /* get the molecules */
        ensureCapacity(count);
        panel.initMolArrays(count, 1);
        applyCellValues(mCells, mLayoutString);
    }

    /**
     * Sends the "debug" callback to every canvas; does nothing when the vector is null.
     */
    protected void initialize() {
        final Vector v = canvases;
        if (v == null) return;
        for (int i=0; i<v.size(); i++) {
            ((ViewCanvas)v.elementAt(i)).callback("debug", null);
        }
    }

    /**
     * Gives every canvas the panel's current cursor.
     */
    protected void closeAll() {
        for (int i=0; i<canvases.size(); i++) {
            ((ViewCanvas)canvases.elementAt(i)).setCursor(panel.
                                                          getCurrentCursor());
        }
    }

    /**
     * Re-creates the transient state of each canvas, skipping null entries.
     */
    protected void refresh() {
        if (canvases == null) return;
        for (int i=0; i<canvases.size(); i++) {
            final ViewCanvas c = (ViewCanvas)canvases.elementAt(i);
            if (c != null) c.initTransient();
        }
    }

    /**
     * The number of cells is fixed by the layout parameters.
     */
    public boolean isGrowable() {
        return false;
    }

    /**
     * Number of molecule slots as last set by ensureCapacity; documents is null before the first
     * call.
     */
    public int getCount() {
        return documents.length;
    }

    /**
     * Replaces all per-molecule arrays together when n differs from the current size, copying
     * entries below min(old, new). Only indices from the old length up to n read their parameters;
     * growing from 4 to 6 keeps 0..3 and reads "selection4", "selection5" and their set
     * parameters.
     */
    protected void ensureCapacity(int n) {
        if (documents == null || documents.length != n) {
            MDocument[] mol2 = new MDocument[n];
            DPoint3[] c2 = new DPoint3[n];
            MolPainter[] pt2 = new MolPainter[n];
            int[][] sel2 = new int[n][];
            int[][] atoms2 = new int[n][];
            Vector[] bonds2 = new Vector[n];
            JFrame[] frames2 = new JFrame[n];
            float[] scales2 = new float[n];
            // Local copy of frames, read only by the arraycopy below before frames is replaced.
            final JFrame[] f = frames;

            int end = 0;
            if (documents != null) {
                end = mol2.length<documents.length ? mol2.length :
                    documents.length;
                System.arraycopy(documents, 0, mol2, 0, end);
                System.arraycopy(centers, 0, c2, 0, end);
                System.arraycopy(painters, 0, pt2, 0, end);
                System.arraycopy(selections, 0, sel2, 0, end);
                System.arraycopy(atomSetSeqs, 0, atoms2, 0, end);
                System.arraycopy(bondSetSeqs, 0, bonds2, 0, end);
                System.arraycopy(f, 0, frames2, 0, end);
                System.arraycopy(scales, 0, scales2, 0, end);
            }
            float s = (float)panel.getWinScale();
            documents = mol2;
            centers = c2;
            painters = pt2;
            selections = sel2;
            atomSetSeqs = atoms2;
            bondSetSeqs = bonds2;
            frames = frames2;
            scales = scales2;
            // For each new index, "selection"+i gives a comma list of atom indices to select once
            // the document arrives; a non-integer entry throws NumberFormatException.
            for (int i=end; i<n; i++) {
                String token2;
                if ((token2=panel.getParameter("selection" + i)) != null) {
                    final StringTokenizer ts = new StringTokenizer(token2, ",");
                    Vector v = new Vector();
                    while (ts.hasMoreTokens()) {
                        final String token = ts.nextToken().trim();
                        v.addElement(Integer.valueOf(token));
                    }
                    int nsel = v.size();
                    selections[i] = new int[nsel]; 
                    for (int j=0; j<nsel; j++) {
                        final int sel = ((Integer)v.elementAt(j)).intValue();
                        selections[i][j] = sel;
                    }
                }
                // k runs from 0 to 63, so at most 64 atom sets and 64 bond sets are read per
                // molecule, each with suffix i.k and set sequence k.
                for (int k=0; k<64; k++) {
                    String name = i + "." + k;
                    final String set;
                    set = panel.getParameter("set"+name+"|atomSet"+name);
                    if (set != null) parseAtomSet(set, i, k);
                }
                for (int k=0; k<64; k++) {
                    String name = i + "." + k;
                    final String set = panel.getParameter("bondSet" + name);
                    if (set != null) parseBondSet(set, i, k);
                }
                // New molecules start at the panel's window scale; kept entries keep their own
                // scale.
                scales[i] = s;
            }
        }
    }

    /**
     * Drops the documents only; painters, centers, scales and windows stay.
     */
    protected void clearAll() {
        for (int i=0; i<documents.length; i++) {
            documents[i] = null;
        }
    }

    /**
     * One document per cell index, so the (i, j) accessors below store and return only j == 0.
     */
    public int getColumnCount() {
        return 1;
    }

    /**
     * Also retitles the separate window of molecule i when one exists.
     */
    protected void setDocument(int i, MDocument mol) {
        documents[i] = mol;
        if (frames[i] != null) {
            ((CallbackIface)frames[i]).callback("setTitle", mol);
        }
    }

    /**
     * Reloads the canvas of molecule i from the stored document, center and scale; the painter is
     * passed only when isSpinned, null otherwise. Nothing happens when molecule i has no visible
     * canvas.
     */
    protected void setRotating(int i, boolean isSpinned) {
        ViewCanvas view = getCanvas(i);

        if (view != null) {
            MDocument mol = getDocumentAt(i,0);
            MolPainter pt = getPainter(i);
            view.setDocument(mol, isSpinned ? pt : null, i);
            view.setCenter(getCenter(i));
            view.setReqScale(scales[i]);
            panel.setAnimatedIfNeeded(i);
            view.repaint();
        }
    }

    protected MDocument getDocument(int i) {
        return documents[i];
    }

    protected void setDocumentAt(int i, int j, MDocument mol) {
        if (j == 0) {
            documents[i] = mol;
        }
    }

    /**
     * A negative i gives null instead of an index exception.
     */
    protected MDocument getDocumentAt(int i, int j) {
        if (i < 0) return null;
        return j == 0 ? documents[i] : null;
    }

    protected void setPainter(int i, int j, MolPainter pt) {
        if (j == 0) {
            painters[i] = pt;
        }
    }

    public MolPainter getPainter(int i) {
        return painters[i];
    }

    /**
     * Updates the visible canvas as well when molecule i has one.
     */
    public void setCenter(int i, DPoint3 p) {
        centers[i] = p;
        ViewCanvas v = getCanvas(i);

        if (v != null) {
            v.setCenter(p);
        }
    }

    /**
     * Returns a new DPoint3 built from the stored center, or a default-constructed one when none
     * was set.
     */
    public DPoint3 getCenter(int i) {
        DPoint3 p = centers[i];
        return p != null ? new DPoint3(p) : new DPoint3();
    }

    /**
     * Recreates the transient child windows and image cache, sized like imageParams and empty;
     * clearAt and attachButton reload images when they find null entries.
     */
    private void resetArrays() {
        if (imageParams != null) {
            childFrames = new JFrame[imageParams.length];
            images = new Image[imageParams.length][2];
        }
    }

    /**
     * A null document becomes an empty molecule. Otherwise the pending selection and set sequences
     * for i, read from parameters or recorded by setPosition, setBounds or setOffset while no
     * document existed, are applied to every primary molecule and then dropped, so they act on the
     * first document at this index only. Selected atom indices outside a molecule's atom range are
     * skipped.
     */
    protected void assignDocument(MDocument doc, int i) {
        if (doc == null) {
            setDocument(i, new MDocument(new Molecule()));
        } else {
            setDocument(i, doc);
            int[] sel = selections[i];
            Molecule[] mpr = doc.getPrimaryMolecules();
            if (sel != null) {
                for (int j=0; j<sel.length; j++) {
                    final int k = sel[j];
                    for (int l=0; l<mpr.length; l++) {
                        if (k >= 0 && k < mpr[l].getNodeCount()) {
                            mpr[l].getAtom(k).setSelected(true);
                        }
                    }
                }
            }
            selections[i] = null;
            applySetSeqs(mpr, i);
        }
    }

    /**
     * With getColumnCount 1, i equals j and the column is 0. With a document, atom pos of every
     * primary molecule gets seq and the canvas repaints. Without one the value waits in
     * atomSetSeqs[j], whose outer and inner arrays grow as needed; example: no entry yet and pos 5
     * gives an array of length 6 with seq at 5 and 0 elsewhere.
     */
    public void setPosition(int j, int pos, int seq) {
        final int nFields = getCount();
        final int cols = getColumnCount();
        int i = j/cols;
        MDocument mol = getDocumentAt(i, j - i*cols);
        Molecule[] mpr = (mol != null) ? mol.getPrimaryMolecules() : null;
        if (mpr != null) {
            for (int k=0; k<mpr.length; k++) {
                mpr[k].getAtom(pos).setSetSeq(seq);
            }
            final Component view = getCanvas(j);
            if (view != null) view.repaint();
            return;
        }
        int[][] atoms = atomSetSeqs;
        if (atoms == null) atomSetSeqs = atoms = new int[nFields][];
        // atoms and atomSetSeqs refer to the same outer array from here on, so replacing
        // atomSetSeqs[j] below also changes atoms[j].
        if (j >= atoms.length) {
            final int[][] a = new int[j+1][];
            System.arraycopy(atoms, 0, a, 0, atoms.length);
            atoms = a;
            atomSetSeqs = a;
        }
        if (atoms[j] == null) atoms[j] = new int[pos+1];
        if (pos >= atoms[j].length) {
            final int[] a = new int[pos+1];
            System.arraycopy(atoms[j], 0, a, 0, atoms[j].length);
            atomSetSeqs[j] = a;
        }
        atoms[j][pos] = seq;
    }

    /**
     * Sets the sequence of the bond between atoms pos1 and pos2, swapped so pos1 <= pos2, the
     * order parseBondSet also stores. With a document the bond comes from the bond table
     * btab[pos1][pos2]; without one a pending triple {seq, pos1, pos2} is kept, and an existing
     * triple for the same pair only gets its seq replaced.
     */
    public void setBounds(int j, int pos1, int pos2, int seq) {
        if (pos2 < pos1) {
            final int pos = pos1;
            pos1 = pos2;
            pos2 = pos;
        }
        final int fieldCount = getCount();
        final int cols = getColumnCount();
        int i = j/cols;
        MDocument mol = getDocumentAt(i, j - i*cols);
        Molecule[] mpr = (mol != null) ? mol.getPrimaryMolecules() : null;
        if (mpr != null) {
            for (int l=0; l<mpr.length; l++) {
                final int[][] btab = mpr[l].getBtab();
                mpr[l].getBond(btab[pos1][pos2]).setSetSeq(seq);
            }
            final Component view = getCanvas(j);
            if (view != null) view.repaint();
            return;
        }
        Vector[] bonds = bondSetSeqs;
        if (bonds == null) bondSetSeqs = bonds = new Vector[fieldCount];
        if (j >= bonds.length) {
            final Vector[] b = new Vector[j+1];
            System.arraycopy(bonds, 0, b, 0, bonds.length);
            bonds = b;
            bondSetSeqs = b;
        }
        if (bonds[j] == null) bonds[j] = new Vector();
        Vector v = bonds[j];
        for (int k=0; k<v.size(); k++) {
            final int[] set = (int[])v.elementAt(k);
            if (set[1] == pos1 && set[2] == pos2) {
                set[0] = seq;
                return;
            }
        }
        final int[] set = new int[3];
        set[0] = seq;
        set[1] = pos1;
        set[2] = pos2;
        v.addElement(set);
    }

    /**
     * Sets the sequence of every bond. With a document it applies to all bonds of every non-empty
     * molecule; without one the pending bond list is replaced by the one-element entry {seq},
     * which applySetSeqs reads as all bonds, so earlier pending pairs for j are dropped.
     */
    public void setOffset(int j, int seq) {
        final int fieldCount = getCount();
        final int cols = getColumnCount();
        int i = j/cols;
        MDocument doc = getDocumentAt(i, j - i*cols);
        if (doc != null) {
            final Molecule[] mpr = doc.getAllNonEmptyMolecules();
            for (int k=0; k<mpr.length; k++) {
                for (int l=0; l<mpr[k].getBondCount(); l++) {
                    mpr[k].getBond(l).setSetSeq(seq);
                }
            }
            final Component view = getCanvas(j);
            if (view != null) view.repaint();
            return;
        }
        Vector[] bonds = bondSetSeqs;
        if (bonds == null) bondSetSeqs = bonds = new Vector[fieldCount];
        if (j >= bonds.length) {
            final Vector[] b = new Vector[j+1];
            System.arraycopy(bonds, 0, b, 0, bonds.length);
            bonds = b;
            bondSetSeqs = b;
        }
        if (bonds[j] == null) bonds[j] = new Vector();
        Vector v = bonds[j];
        v.removeAllElements();
        final int[] set = new int[1];
        set[0] = seq;
        v.addElement(set);
    }

    /**
     * Every atom index in the comma list gets seq; the array grows to maxAtom+1 keeping earlier
     * entries. Example: "0,3" with seq 2 on an empty entry gives {2, 0, 0, 2}. A non-integer token
     * throws NumberFormatException.
     */
    private void parseAtomSet(String params, int field, int seq) {
        StringTokenizer ts = new StringTokenizer(params, ",");
        Vector v = new Vector();
        int maxAtom = -1;
        while (ts.hasMoreTokens()) {
            final Integer a = Integer.valueOf(ts.nextToken().trim());
            if (a.intValue() > maxAtom) maxAtom = a.intValue();
            v.addElement(a);
        }
        if (atomSetSeqs[field] == null) {
            atomSetSeqs[field] = new int[maxAtom+1];
        } else if (atomSetSeqs[field].length <= maxAtom) {
            final int[] a = new int[maxAtom+1];
            System.arraycopy(atomSetSeqs[field], 0, a, 0,
                             atomSetSeqs[field].length);
            atomSetSeqs[field] = a;
        }
        for (int i=0, nAtoms=v.size(); i<nAtoms; i++) {
            atomSetSeqs[field][((Integer)v.elementAt(i)).intValue()] = seq;
        }
    }

    /**
     * Comma-separated chains of atoms joined by '-', each consecutive pair becoming a bond entry
     * {seq, lower, higher}. Example: "1-2-3,5-6" gives (1,2), (2,3) and (5,6); a lone number adds
     * nothing because pos restarts at -1 for every chain. Entries append to those already pending.
     */
    private void parseBondSet(String params, int field, int seq) {
        if (bondSetSeqs[field] == null) bondSetSeqs[field] = new Vector();
        StringTokenizer t = new StringTokenizer(params, ",");
        while (t.hasMoreTokens()) {
            final String pair = t.nextToken();
            StringTokenizer ts = new StringTokenizer(pair, "-");
            int pos = -1;
            while (ts.hasMoreTokens()) {
                int k = Integer.parseInt(ts.nextToken());
                if (pos >= 0) {
                    final int[] set = new int[3];
                    set[0] = seq;
                    if (pos < k) {
                        set[1] = pos;
                        set[2] = k;
                    } else {
                        set[1] = k;
                        set[2] = pos;
                    }
                    bondSetSeqs[field].addElement(set);
                }
                pos = k;
            }
        }
    }

    /**
     * The atom array is written to the first min(atom count, array length) atoms of every
     * molecule, so atoms not named in any set get 0. Bond entries of length 1 set every bond,
     * longer ones the bond found in btab. The pending data is then dropped and the panel's colors
     * applied to each molecule.
     */
    private void applySetSeqs(Molecule[] mpr, int field) {
        final int[] atoms = atomSetSeqs[field];
        if (atoms != null) {
            for (int j=0; j<mpr.length; j++) {
                final MoleculeGraph g = mpr[j];
                int nAtoms = g.getAtomCount();
                if (atoms.length < nAtoms) nAtoms = atoms.length;
                for (int k=0; k<nAtoms; k++) {
                    g.getAtom(k).setSetSeq(atoms[k]);
                }
            }
        }
        atomSetSeqs[field] = null;
        Vector bonds = bondSetSeqs[field];
        if (bonds != null) {
            for (int j=0; j<mpr.length; j++) {
                final Molecule m = mpr[j];
                final int[][] btab = m.getBtab();
                for (int k=0; k<bonds.size(); k++) {
                    final int[] set = (int[])bonds.elementAt(k);
                    if (set.length == 1) {
                        for (int l=0; l<m.getBondCount(); l++) {
                            m.getBond(l).setSetSeq(set[0]);
                        }
                    } else {
                        m.getBond(btab[set[1]][set[2]]).setSetSeq(set[0]);
                    }
                }
            }
        }
        bondSetSeqs[field] = null;
        for (int i=0; i<mpr.length; i++) panel.painterCommon.applyColorsTo(mpr[i]);
    }

    /**
     * Changes stored scales only; a canvas picks its scale up through setReqScale in setRotating
     * or moveCell.
     */
    protected void setZoom(double zoom) {
        final float[] z = scales;
        if (z != null) {
            for (int i=0; i<z.length; i++) z[i] = (float)zoom;
        }
    }

    protected void setZoomAt(int i, double zoom) {
        scales[i] = (float)zoom;
    }

    /**
     * getMode is the number of body cells, so indices 0 up to it are tried; only visible canvases
     * are changed.
     */
    protected void setSync(boolean enable) {
        for (int i=0; i<getMode(); i++) {
            ViewCanvas c = getCanvas(i);
            if (c != null) c.getWindowAction().setEnabled(enable);
        }
    }

    /**
     * mode 1 moves the canvas of field into a separate window, created on first use by loading a
     * frame module and sending it setIndex, setViewPanel, init and setTitle; a SecurityException
     * is reported to the panel and leaves no window. mode 0 puts the canvas back into the grid and
     * forgets the window. Nothing happens when the field has no visible canvas.
     */
    protected void moveCell(int mode, int field) {
        ViewCanvas view = getCanvas(field);

        if (view == null) return;

        final MDocument doc = view.getDocument();
        JFrame frame = frames[field];

        if (mode == 1 && doc != null) {
            CallbackIface w;
            if ((w=(CallbackIface)frame) == null) {
                try {
                    w = (CallbackIface)MarvinModule.load("view.swing.MViewFrame",
                                                         panel);
                } catch (SecurityException e) {
                    panel.firewallError(e, null);
                }
                if (w != null) {
                    w.callback("setIndex", new Integer(field));
                    w.callback("setViewPanel", panel);
                    w.callback("init", null);
                    w.callback("setTitle", doc);
                }
                frame = frames[field] = (JFrame)w;
            }
            view.setReqScale(scales[field]);
        }

        // With a window, the canvas leaves the panel in either mode; mode 1 then hands it to the
        // window with the panel's font, packs, shows and focuses it.
        if (frame != null) {
            panel.remove(view);
            if (mode == 1) {
                final Font f = panel.getFont();
                frame.getContentPane().setFont(f);
                ((CallbackIface)frame).callback("setViewCanvas", view);
                frame.pack();
                panel.showWindow(frame);
                MolPanel.changeFocus(frame);
            }
        }

        // Refits the painter to the document with the panel's tab scale, re-adds the canvas with
        // its stored constraints and validates before the window is unregistered.
        if (mode == 0) {
            final MolPainter pt = view.getPainter();
            if (pt != null) {
                pt.setBoundsFor(getDocumentAt(field, 0));
                setPainterScale(field, pt, panel.getTabScaleSimple());
            }
            moveTo(field, 0);
            panel.validate();
            if (frame != null) {
                panel.unregWindow(frame);
                frames[field] = null;
            }
        }
        panel.repaint();
    }

    public JFrame getFrame(int field) {
        return frames[field];
    }

    /**
     * Runs the "molChanged"+field script on a new thread, so the caller does not wait for it;
     * nothing happens when none was given.
     */
    protected void onPageChanged(int field) {
        final String name = "molChanged" + field;
        final String js = (String) molChangedCallbacksMap.get(name);
        if (js != null) {
            new Thread() {
                private final String text = js;
                public void run() {
                    panel.js(text);
                }
            }.start();
        }
    }

    protected void removeAt(int field) {
        Component view = getCanvas(field);
        if (view != null) view.repaint();
    }

    /**
     * The outer loop runs its body at most once because of the break: when there are canvases,
     * each painter is refitted to its canvas's document and the canvas repainted.
     */
    protected void updateLayout() {
        for (Vector v=canvases; v != null && v.size()>0;) {
            for (int i=0; i<v.size(); i++) {
                final ViewCanvas view = (ViewCanvas)v.elementAt(i);
                final MolPainter pt = view.getPainter();
                if (pt != null) pt.setBoundsFor(view.getDocument());
                view.repaint();
            }
            break;
        }
    }

    /**
     * Stores the visible grid size and builds fresh separators sized by the panel's border width.
     * Example: 3 rows and 2 columns give 2x2 row separators and 3x1 column separators. attach
     * depends on these, so this must run first.
     */
    public void swapPages(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;

        int width = panel.getBorderWidth();

        if (rows > 1) {
            rowBorderCanvases = new ViewCanvas[rows-1][cols];
            Color bg = panel.getBorderColor();
            for (int i=0; i<rowBorderCanvases.length; i++) {
                for (int j=0; j<cols; j++) {
                    ViewCanvas c = new ViewCanvas();
                    rowBorderCanvases[i][j] = c;
                    c.setBackground(bg);
                    c.setReqSize(new Dimension(0, width));
                }
            }
        } else {
            rowBorderCanvases = null;
        }

        if (cols > 1) {
            colBorderCanvases = new ViewCanvas[rows][cols-1];
            Color bg = panel.getBorderColor();
            for (int i=0; i<rows; i++) {
                for (int j=0; j<colBorderCanvases[i].length; j++) {
                    ViewCanvas c = new ViewCanvas();
                    colBorderCanvases[i][j] = c;
                    c.setBackground(bg);
                    c.setReqSize(new Dimension(width, 0));
                }
            }
        } else {
            colBorderCanvases = null;
        }
    }

    /**
     * After the superclass step, creates the painter of molecule n if missing and shows molecule n
     * in the canvas at visible index mode; n at or beyond getCount shows no document.
     */
    public void ensureDocument(MolPainterCommon pc, int mode, int n) {
        super.ensureDocument(pc, mode, n);

        int nFields = getCount();

        MolPainter pt = getPainter(n);

        if (pt == null) {
            pt = new MolPainter(pc);
            setPainter(n, 0, pt);
        }

        MDocument doc = n < nFields ? getDocumentAt(n, 0) : null;
        ViewCanvas canvas = (ViewCanvas)canvases.elementAt(mode);

        canvas.setDocument(doc, pt, n);
        canvas.setCenter(getCenter(n));
        canvas.repaint();
    }

    public void setSpinning(int n, boolean status) {}

    /**
     * Maps absolute molecule index n to its visible canvas, or null when it is scrolled out of
     * view or beyond the canvas list. An ArithmeticException, a division by zero in mapFromGrid
     * when a count it divides by is 0, also gives null.
     */
    public ViewCanvas getCanvas(int n) {
        final int i;
        try {
            i = mapFromGrid(n, rowCounts);
        } catch (ArithmeticException e) {
            return null;
        }
        final int size = canvases.size();
        return (i >= 0 && i < size) ? (ViewCanvas)canvases.elementAt(i) : null;
    }

    protected void closePage(int field) {
        ViewCanvas view = getCanvas(field);
        if (view != null) {
            panel.remove(view);
        }
    }

    /**
     * Puts the canvas back into the grid at the constraints stored when it was created, after
     * setting its window mode to 0.
     */
    protected void moveTo(int field, int initCell) {
        ViewCanvas view = getCanvas(field);
        if (view != null) {
            view.setWinmode(0);
            GridBagConstraints c = (GridBagConstraints)constraintsMap.get(view);
            addWithConstraints(view, c);
        }
    }

    /**
     * GridBagLayout.setConstraints stores a copy, so the shared constraints object in
     * createComponents can be changed for the next component.
     */
    private void addWithConstraints(Component comp, GridBagConstraints c) {
        GridBagLayout g = (GridBagLayout)panel.getLayout();
        panel.add(comp);
        g.setConstraints(comp, c);
    }

    public int getRowCount() {
        return rows;
    }

    public int getCellCount() {
        return cols;
    }

    public int getVisibleCellIndex(int n) {
        return mapFromGrid(n, rowCounts);
    }

    public int getAbsoluteCellIndex(int n) {
        return mapToGrid(n, rowCounts);
    }

    /**
     * Resizes every separator's requested thickness, then validates the panel once so the layout
     * is recomputed.
     */
    public void setBorderWidth(int size) {
        if (rowBorderCanvases != null) {
            for (int i=0; i<rowBorderCanvases.length; i++) {
                for (int j=0; j<rowBorderCanvases[i].length; j++) {
                    ViewCanvas b = rowBorderCanvases[i][j];
                    b.setReqSize(new Dimension(0, size));
                    b.invalidate();
                }
            }
        }
        if (colBorderCanvases != null) {
            for (int i=0; i<colBorderCanvases.length; i++) {
                for (int j=0; j<colBorderCanvases[i].length; j++) {
                    ViewCanvas b = colBorderCanvases[i][j];
                    b.setReqSize(new Dimension(size, 0));
                    b.invalidate();
                }
            }
        }
        panel.validate();
    }

    /**
     * A visible label answers from its component, a hidden one from the stored text.
     */
    public String getLabel(int id) {
        final int i = mapFromGrid(id, labelCounts);
        if (i >= 0) {
            return ((JLabel)labels.elementAt(i)).getText();
        } else {
            return labelTexts[id];
        }
    }

    /**
     * Stores the text for later scrolls and updates the component only when it is visible.
     */
    public void setLabel(int id, String txt) {
        final int i = mapFromGrid(id, labelCounts);
        if (i >= 0) {
            (((JLabel)labels.elementAt(i))).setText(txt);
        }
        labelTexts[id] = txt;
        panel.validate();
    }

    /**
     * id is an absolute button index. State 2 and enabled for a non-empty action, 1 for an empty
     * string, 0 for null; the component changes only when visible.
     */
    public void setButtonAction(int id, String txt) {
        buttonLinks[id] = txt;
        final int i = mapFromGrid(id, buttonCounts);
        final boolean isEnabled = txt != null && txt.length() != 0;
        buttonStates[id] = isEnabled ? (byte)2 :
            txt != null ? (byte)1 : (byte)0;
        if (i >= 0) {
            (((MolButton)buttons.elementAt(i))).setEnabled(isEnabled);
        }
    }

    /**
     * id is a link index: checkbox id >> 1, bit 0 selecting its unselected or selected action, and
     * id ^ 1 its partner link. Example: id 5 sets the selected-state link of checkbox 2, partner
     * 4. Enabled when either link is non-empty; state 1 when either is non-null but both are
     * empty.
     */
    public void setCheckboxAction(int id, String js) {
        checkboxLinks[id] = js;
        final String js2 = checkboxLinks[id ^ 1];
        final int type = js == null && js2 == null ? 0 : 1;
        final boolean hasJs = js != null && js.length() != 0;
        final boolean hasJs2 = js2 != null && js2.length() != 0;
        final boolean isEnabled = hasJs || hasJs2;
        final int index = id >> 1;
        checkboxStates[index] = isEnabled ? (byte)2 :
            type != 0 ? (byte)1 : (byte)0;
        final int i = mapFromGrid(index, checkboxCounts);
        if (i >= 0) {
            (((MolButton)checkboxes.elementAt(i))).setEnabled(isEnabled);
        }
    }

    /**
     * A visible checkbox answers from its component, a hidden one from the stored state.
     */
    public boolean isCheckboxSelected(int id) {
        final int i = mapFromGrid(id, checkboxCounts);
        if (i >= 0) {
            return (((MolButton)checkboxes.elementAt(i))).isSelected();
        } else {
            return checkboxSelected[id];
        }
    }

    public void setCheckboxSelected(int id, boolean state) {
        checkboxSelected[id] = state;
        final int i = mapFromGrid(id, checkboxCounts);
        if (i >= 0) {
            ((MolButton)checkboxes.elementAt(i)).setSelected(state);
        }
    }

    public String getFieldText(int id) {
        final int i = mapFromGrid(id, textCounts);
        if (i >= 0) {
            return ((JTextComponent)textFields.elementAt(i)).getText();
        } else {
            return textValues[id];
        }
    }

    /**
     * null disables the field and stores an empty text; the component changes only when visible.
     */
    public void setFieldText(int id, String s) {
        final boolean enable = s != null;
        final String txt = enable ? s : "";
        textValues[id] = txt;
        textEnabled[id] = enable;
        final int i = mapFromGrid(id, textCounts);
        if (i >= 0) {
            final JTextComponent tx =
                (JTextComponent)textFields.elementAt(i);
            tx.setEnabled(enable);
            tx.setText(txt);
        }
    }

    /**
     * n is a visible index into the component vector, not an absolute one.
     */
    public AbstractButton getButton(int n) {
        return (AbstractButton)buttons.elementAt(n);
    }

    public AbstractButton getCheckbox(int n) {
        return (AbstractButton)checkboxes.elementAt(n);
    }

    public int indexOfCheckbox(AbstractButton src) {
        return checkboxes.indexOf(src);
    }

    public int indexOfButton(AbstractButton src) {
        return buttons.indexOf(src);
    }

    /**
     * Finds the canvas slot of molecule i to get its screen size: header molecules (below
     * fixedCount*rowCounts[0]) use i % rowCounts[0], body ones rowCounts[0] + (i - it) %
     * rowCounts[1]. Example: rowCounts {1, 2} and fixedCount 3 give it 3, and i 6 gives slot 1 + 3
     * % 2 = 2. A scale of 0 or less fits the molecule with maxScale.
     */
    public void setPainterScale(int i, MolPainter pt, double scale) {
        final int it = fixedCount*rowCounts[0];
        final int index = (i < it) ?
            (rowCounts[0]!=0 ? i%rowCounts[0] : -1) :
            (rowCounts[0]+(i-it)%rowCounts[1]);
        if (index >= 0) {
            final Dimension d = screenDims[index];
            pt.setScreen(d);
            pt.setScale(scale > 0 ? scale : pt.maxScale(d));
        }
    }

    /**
     * Loads the stored values of absolute cell cellId into its visible components; the cell must
     * be visible, since the mapFromGrid results index the vectors directly. Each start offset is
     * header cells before it times the header count plus body cells before it times the body
     * count. Example: fixedCount 3, labelCounts {1, 2}, cellId 5 give frow 3, irow 2 and startLab
     * 3 + 4 = 7.
     */
    protected void clearAt(int cellId) {
        final int frow = cellId < fixedCount ? cellId : fixedCount;
        final int irow = cellId < fixedCount ? 0 : cellId - fixedCount;
        final int startCanv = rowCounts[0]*frow+rowCounts[1]*irow;
        final int startLab = labelCounts[0]*frow+labelCounts[1]*irow;
        final int startButt = buttonCounts[0]*frow+buttonCounts[1]*irow;
        final int startBox = checkboxCounts[0]*frow+checkboxCounts[1]*irow;
        final int startText = textCounts[0]*frow+textCounts[1]*irow;
        final int startImage = imageCounts[0]*frow+imageCounts[1]*irow;
        final int type = cellId < fixedCount ? 0 : 1;
        // The panel is told which visible canvas now shows molecule startCanv+i.
        for (int i=0; i<rowCounts[type]; i++) {
            final int index = mapFromGrid(startCanv+i, rowCounts);
            panel.setVisibleCanvas(index, startCanv+i);
        }
        for (int i=0; i<labelCounts[type]; i++) {
            final int index = mapFromGrid(startLab+i, labelCounts);
            final JLabel label = (JLabel)labels.elementAt(index);
            if (labelTexts.length > startLab+i) {
                label.setText(labelTexts[startLab+i]);
            } else {
                label.setText("");
            }
        }
        // Enabled only with an action (state 2); state 0 shows a blank label.
        for (int i=0; i<buttonCounts[type]; i++) {
            final int index = mapFromGrid(startButt+i, buttonCounts);
            final MolButton butt = (MolButton)buttons.elementAt(index);
            butt.setEnabled(buttonStates[startButt+i] == 2);
            if (buttonLabels.length > startButt+i) {
                butt.setLabelAt(0, buttonStates[startButt+i] != 0 ?
                                buttonLabels[startButt+i] : "");
            } else {
                butt.setLabelAt(0, "");
            }
        }
        for (int i=0; i<checkboxCounts[type]; i++) {
            final int index = mapFromGrid(startBox+i, checkboxCounts);
            final MolButton box = (MolButton)checkboxes.elementAt(index);
            // The length check covers index positions without stored values, which get a disabled,
            // unselected checkbox with a blank label.
            if (checkboxSelected.length > startBox+i) {
                box.setEnabled(checkboxStates[startBox+i] == 2);
                if (checkboxStates[startBox+i] > 0) {
                    box.setSelected(checkboxSelected[startBox+i]);
                    box.setLabelAt(0, checkboxLabels[startBox+i][0]);
                    box.setLabelAt(1, checkboxLabels[startBox+i][1]);
                } else {
                    box.setSelected(false);
                    box.setLabelAt(0, " ");
                }
            } else {
                box.setEnabled(false);
                box.setSelected(false);
                box.setLabelAt(0, " ");
            }
        }
        for (int i=0; i<textCounts[type]; i++) {
            final int index = mapFromGrid(startText+i, textCounts);
            final JTextComponent tx = (JTextComponent)textFields.elementAt(
                             index);
            if (textValues.length > startText+i && textEnabled[startText+i]) {
                tx.setEnabled(true);
                tx.setText(textValues[startText+i]);
            } else {
                tx.setEnabled(false);
                tx.setText("");
            }
        }
        // Images missing from the cache are loaded from their path, and all loads of this call are
        // awaited together at the end; an interruption just stops the wait. The panel is removed
        // as mouse listener first and re-added only when the image has a click action, so it is
        // never registered twice.
        MediaTracker tracker = null;
        for (int i=0; i<imageCounts[type]; i++) {
            final int index = startImage+i;
            final int index1 = mapFromGrid(index, imageCounts);
            final MolButton ib = (MolButton)imageButtons.elementAt(index1);
            if (images.length > index) {
                Image img = images[index][0];
                if (img == null) {
                    final String image = imageParams[index][0];
                    if (image != null && image.length() != 0) {
                        img = panel.getImage(image);
                        images[index][0] = img;
                        if (img != null) {
                            if (tracker == null) {
                                tracker = new MediaTracker(panel);
                            }
                            tracker.addImage(img, 0);
                        }
                    }
                }
                ib.setAllImages(img);
                final boolean hasJsFlag = imageParams[index][1] != null;
                ib.setLockFlags(hasJsFlag ? 0 : 1);
                ib.removeMouseListener(panel);
                if (hasJsFlag) {
                    ib.addMouseListener(panel);
                }
            } else {
                ib.setAllImages((Image)null);
                ib.setLockFlags(1);
                ib.removeMouseListener(panel);
            }
            ib.repaint();
        }
        if (tracker != null) {
            try {
                tracker.waitForAll();
            } catch (InterruptedException e) {
                // just move on
            }
        }
    }

    /**
     * Visits every visible cell: true reloads it with clearAt, false saves its checkbox states.
     * Visible header cells are absolute ids scrollStartCol up to scrollStartCol+fixedRows-1.
     */
    protected void setEditable(boolean status) {
        for (int irow=0; irow<fixedRows; irow++) {
            if (status) {
                clearAt(scrollStartCol+irow);
            } else {
                saveCheckboxStates(scrollStartCol+irow);
            }
        }
        int mCols = panel.getColumnCount();
        // Body cell id = fixedCount + (grid row - header rows) * full columns + column. Example: 3
        // full columns with a header, rows 4, cols 2, scrollStartRow 2 and scrollStartCol 1 give
        // ids 7, 8, 10, 11, 13 and 14.
        for (int irow=scrollStartRow, row=scrollStartRow+rows-fixedCount/mCols;
             irow<row; irow++) {
            for (int icol=scrollStartCol;
                 icol<scrollStartCol+cols; icol++) {
                final int index = fixedCount + (irow-fixedCount/mCols)*mCols
                    + icol;
                if (status) {
                    clearAt(index);
                } else {
                    saveCheckboxStates(index);
                }
            }
        }
        if (status) panel.validate();
    }

    /**
     * Runs the action of a clicked button, checkbox or image button, found by which vector holds
     * it.
     */
    protected void attachButton(MolButton butt) {
        int ib;
        if ((ib=checkboxes.indexOf(butt)) != -1) {
            final int htmlIndex = mapToGrid(ib, checkboxCounts);
            // index is the layout slot of the checkbox: header slots for the visible header boxes,
            // else the body count offset by the header count.
            final int index = ib<checkboxCounts[0]*cols ?
                ib%checkboxCounts[0] :
                checkboxCounts[0]+(ib-checkboxCounts[0]*cols)
                %checkboxCounts[1];
            // Group behaviour: every other selected box of the same group in the same cell is
            // unselected and its unselected action run. Slots of one cell are consecutive in the
            // vector, so a member sits at ib + n - index visibly and htmlIndex + n - index
            // absolutely.
            final int groupId = checkboxGroups[index];
            if (groupId != -1) {
                final Enumeration e =
                    ((Vector)checkboxGroupLists.elementAt(groupId))
                    .elements();
                while (e.hasMoreElements()) {
                    int n = ((Integer)e.nextElement()).intValue();
                    if (n != index) {
                        final MolButton box = (MolButton)checkboxes.
                            elementAt(ib+n-index);
                        if (box.isSelected()) {
                            box.setSelected(false);
                            openLink(box, htmlIndex+n-index);
                        }
                    }
                }
            }
            openLink(butt, htmlIndex);
        }
        else if ((ib=buttons.indexOf(butt)) != -1) {
            final int i = mapToGrid(ib, buttonCounts);
            // index is the layout slot of the button, which gives its target; i is the absolute
            // button, which gives its action and marker.
            final int index = ib<buttonCounts[0]*fixedRows ?
                ib%buttonCounts[0] :
                buttonCounts[0]+(ib-buttonCounts[0]*fixedRows)
                %buttonCounts[1];
            final String target = buttonTargets[index];
            String name = buttonLinks[i];
            // the marker followed by 'C' is replaced by the checkbox states in hex
            final String marker = buttonNames[i] + 'C';
            int n = name.indexOf(marker);
            if (n != -1) {
                StringBuffer sb = new StringBuffer(name.substring(0, n));
                sb.append(name.substring(n+marker.length()));
                final Enumeration e = checkboxes.elements();
                boolean okFlag = true;
                int checkIndex = 0;
                // Visible checkboxes are packed four per hex digit, lowest bit first, each digit
                // inserted at the marker position so later groups land in front. Example: six
                // boxes with 0, 2, 3 and 5 selected give 13 ("d") then 2, producing "2d"; exactly
                // four boxes give one digit, none give "0".
                int bit = 1;
                while (e.hasMoreElements()) {
                    if (((MolButton)e.nextElement()).isSelected()) {
                        checkIndex |= bit;
                    }
                    okFlag = true;
                    if ((bit <<= 1) == 16) {
                        sb.insert(n, Integer.toString(checkIndex, 16));
                        checkIndex = 0;
                        bit = 1;
                        okFlag = false;
                    }
                }
                if (okFlag) sb.insert(n, Integer.toString(checkIndex, 16));
                name = sb.toString();
            }
            // A "js:" action runs as a script; any other non-empty text opens as a URL relative to
            // the applet's document base in the button's target, and only when an applet exists. A
            // malformed URL is printed and ignored.
            name = name.trim();
            if (name.startsWith("js:")) {
                panel.js(name);
            } else if (name.length() > 0) {
                try {
                    Applet test = panel.getApplet();
                    if (test != null) {
                        final URL url =
                            new URL(test.getDocumentBase(), name);
                        test.getAppletContext().showDocument(url, target);
                    }
                } catch (MalformedURLException ex) {
                    System.err.println("Bad url for button: " + name);
                    ex.printStackTrace();
                }
            }
        }
        else if ((ib=imageButtons.indexOf(butt)) != -1) {
            // i is the absolute image index. A non-"js:" action is treated as an image path: the
            // image window is created on first use and kept, and its image cached in images[i][1].
            final int i = mapToGrid(ib, imageCounts);
            final String js = imageParams[i][1];
            if (js.startsWith("js:")) {
                panel.js(js);
            } else {
                JFrame child = childFrames[i];
                if (child == null) {
                    child = (JFrame)MarvinModule.load("view.swing.ImageViewFrame",
                                                      panel);
                    childFrames[i] = child;
                }
                Image img = images[i][1];
                if (img == null) {
                    img = panel.getImage(js);
                    images[i][1] = img;
                }
                ((CallbackIface)child).callback("init", new Object[]
                                    {img, panel, imageExtras[i], null});
                panel.showWindow(child);
            }
        }
    }

    /**
     * Handles navigation keys. When cells are selectable, the selected index becomes a row and
     * column, moves by the key, is clamped to the body rows and the full columns, and is turned
     * back into an index. Example with no header and rowCounts[0] 0: 4 columns, 10 rows, id 6 is
     * row 1 column 2, and END gives row 9 column 3, so 39. ENTER double-clicks the current cell
     * instead.
     */
    protected void onRemove(int keyCode) {
        if (panel.isSelectable()) {
            final int rowCount = panel.getRowCount();
            final int colCount = panel.getColumnCount();
            int id = panel.getSelectedCellIndex();
            // With nothing selected, the start position is computed from the scroll offsets.
            if (id < 0) {
                id = scrollStartRow*colCount-fixedCount+rowCounts[0]+
                    scrollStartCol;
            }
            int col = id%colCount;
            int row = id/colCount;

            if (keyCode == KeyEvent.VK_HOME) {
                row = fixedCount/colCount;
                col = 0;
            } else if (keyCode == KeyEvent.VK_END) {
                row = rowCount-1;
                col = colCount-1;
            } else if (keyCode == KeyEvent.VK_DOWN) {
                ++row;
            } else if (keyCode == KeyEvent.VK_UP) {
                --row;
            } else if (keyCode == KeyEvent.VK_PAGE_DOWN) {
                row += rows;
            } else if (keyCode == KeyEvent.VK_PAGE_UP) {
                row -= rows;
            } else if (keyCode == KeyEvent.VK_RIGHT) {
                ++col;
            } else if (keyCode == KeyEvent.VK_LEFT) {
                --col;
            } else if (keyCode == KeyEvent.VK_ENTER) {
                panel.doubleClick(id);
                return;
            }
            if (row < fixedCount/colCount) {
                row = fixedCount/colCount;
            } else if (row >= rowCount) {
                row = rowCount-1;
            }
            if (col < 0) col = 0;
            else if (col >= colCount) col = colCount-1;
            int newid = row*colCount-fixedCount+rowCounts[0]+col;
            if (newid != id) {
                panel.setSelectedCellIndex(newid);
            }
        } else {
            // Otherwise the keys move the scrollbars, clamped to [0, maximum - visible amount].
            // Example: maximum 9 and visible amount 3 give a limit of 6, so PAGE_DOWN from 5 stops
            // at 6. Setting the value makes adjustmentValueChanged perform the scroll.
            if (rowScrollBar != null) {
                final int value = rowScrollBar.getValue();
                int newValue = value;
                final int extent = rowScrollBar.getVisibleAmount();
                final int max = rowScrollBar.getMaximum() - extent;
                if (keyCode == KeyEvent.VK_HOME) newValue = 0;
                else if (keyCode == KeyEvent.VK_END) newValue = max;
                else if (keyCode== KeyEvent.VK_DOWN) newValue = value + 1;
                else if (keyCode== KeyEvent.VK_UP) newValue = value - 1;
                else if (keyCode== KeyEvent.VK_PAGE_DOWN) newValue = value+extent;
                else if (keyCode== KeyEvent.VK_PAGE_UP) newValue = value-extent;
                if (newValue > max) newValue = max;
                if (newValue < 0) newValue = 0;
                if (newValue != value) {
                    rowScrollBar.setValue(newValue);
                }
            }
            if (colScrollBar != null) {
                final int value = colScrollBar.getValue();
                int newValue = value;
                final int extent = colScrollBar.getVisibleAmount();
                final int max = colScrollBar.getMaximum() - extent;
                if (keyCode == KeyEvent.VK_RIGHT) newValue = value+1;
                else if (keyCode == KeyEvent.VK_LEFT) newValue = value-1;
                if (newValue > max) newValue = max;
                if (newValue < 0) newValue = 0;
                if (newValue != value) {
                    colScrollBar.setValue(newValue);
                }
            }
        }
    }

    /**
     * Parses one layout string into combo[p], a string of type letters, and param[p], the
     * integers. The first two integers are the cell's height and width in grid units; each
     * component then adds eight: row and column offset, row span, column span, anchor, fill, and
     * two weights, which createComponents reads in that order. Example: ":1:1:M:0:0:1:1:c:b:1:1"
     * gives "M" and {1, 1, 0, 0, 1, 1, CENTER, BOTH, 1, 1}.
     */
    private void parseLayout(int p, String[] str, String[] combo,
                             int[][] param, int[][] objCount)
        throws IllegalArgumentException {
        // component type codes, 1-based index into objCount
        final int[] ix = new int[256];
        ix['M'] = 1;
        ix['L'] = 2;
        ix['B'] = 3;
        ix['C'] = 4;
        ix['T'] = 5;
        ix['I'] = 6;
        StringBuffer sb = new StringBuffer();
        Vector values = new Vector();

        panel.setTokenText(str[p]);
        final String errorHeader = "Bad applet parameter \"" +
            (p==0 ? "layoutH" : "layout") + "\": \"";
        try {
            values.addElement(Integer.valueOf(
                                  panel.nextNonEmptyTokenOr("")));
            values.addElement(Integer.valueOf(
                                  panel.nextNonEmptyTokenOr("")));
            // Components are read until the tokenizer has no text left; each bumps its type count
            // in objCount[p].
            for (int n=0;
                 panel.getTokenText() != null; ++n) {
                String token = panel.nextNonEmptyTokenOr("");
                final char typeChar = token.charAt(0);
                final int type = ix[typeChar];
                if (type == 0) {
                    throw new IllegalArgumentException(
                             errorHeader + token +
                             "\": not one of the known component types 0, " +
                             "M, L, B, C, or T.");
                }
                ++objCount[p][type-1];
                if (panel.getDebug() != 0) {
                    System.err.print("constraints for component type ");
                    System.err.println(token);
                }
                sb.append(typeChar);
                values.addElement(Integer.valueOf(
                                      panel.nextNonEmptyTokenOr("")));
                values.addElement(Integer.valueOf(
                                      panel.nextNonEmptyTokenOr("")));
                // Height, width, anchor, fill and the weights may be left out: when the token is
                // missing or starts with a component letter, rewindToken is called and the default is
                // kept (1, 1, c, n, 0, 0).
                String token3 = panel.nextTokenOrDefault("1");
                Integer gridwidth = new Integer(1);
                if (token3 == null ||
                    ix[token3.charAt(0)] != 0) {
                    panel.rewindToken();
                } else {
                    gridwidth = Integer.valueOf(token3);
                }
                values.addElement(gridwidth);
                String token4 = panel.nextTokenOrDefault("1");
                Integer gridheight = new Integer(1);
                if (token4 == null ||
                    ix[token4.charAt(0)] != 0) {
                    panel.rewindToken();
                } else {
                    gridheight = Integer.valueOf(token4);
                }
                values.addElement(gridheight);
                String s = panel.nextTokenOrDefault("c");
                int anchor = GridBagConstraints.CENTER;
                if (s == null || ix[s.charAt(0)] != 0) {
                    panel.rewindToken();
                } else if (s.equals("n")) {
                    anchor = GridBagConstraints.NORTH;
                } else if (s.equals("ne")) {
                    anchor = GridBagConstraints.NORTHEAST;
                } else if (s.equals("e")) {
                    anchor = GridBagConstraints.EAST;
                } else if (s.equals("se")) {
                    anchor = GridBagConstraints.SOUTHEAST;
                } else if (s.equals("s")) {
                    anchor = GridBagConstraints.SOUTH;
                } else if (s.equals("sw")) {
                    anchor = GridBagConstraints.SOUTHWEST;
                } else if (s.equals("w")) {
                    anchor = GridBagConstraints.WEST;
                } else if (s.equals("nw")) {
                    anchor = GridBagConstraints.NORTHWEST;
                } else if (!s.equals("c")) {
                    throw new IllegalArgumentException(
                             errorHeader + s +
                             "\": not one of the known anchor types c, n, ne, " +
                             "e, se, s, sw, w, nw.");
                }
                values.addElement(new Integer(anchor));
                String s2 = panel.nextTokenOrDefault("n");
                int fill = GridBagConstraints.NONE;
                if (s2 == null || ix[s2.charAt(0)] != 0) {
                    panel.rewindToken();
                } else if (s2.equals("h")) {
                    fill = GridBagConstraints.HORIZONTAL;
                } else if (s2.equals("v")) {
                    fill = GridBagConstraints.VERTICAL;
                } else if (s2.equals("b")) {
                    fill = GridBagConstraints.BOTH;
                } else if (!s2.equals("n")) {
                    throw new IllegalArgumentException(
                             errorHeader + s2 +
                             "\": not one of the known fill types n, h, v, b.");
                }
                values.addElement(new Integer(fill));
                // Two weights, read by createComponents as weighty then weightx.
                for (int i=0; i<2; i++) {
                    Integer weightx = new Integer(0);
                    String token2 = panel.nextTokenOrDefault("0");
                    if (token2 == null ||
                        ix[token2.charAt(0)] != 0) {
                        panel.rewindToken();
                    } else {
                        weightx = Integer.valueOf(token2);
                    }
                    values.addElement(weightx);
                }
            }
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                         errorHeader + e.getMessage() + "\": not an integer.");
        }
        // Nothing is stored until the whole string parsed; a non-integer or unknown letter throws
        // IllegalArgumentException with the parameter name.
        param[p] = new int[values.size()];
        for (int i=0; i<values.size(); i++) {
            param[p][i] = ((Integer)values.elementAt(i)).intValue();
        }
        combo[p] = sb.toString();
    }

    /**
     * Reads per-slot settings, one entry per letter of the layout string in the same order, each
     * starting with that letter. 'M' gives width and height, 'I' nothing, the others a font spec
     * followed by type-specific values. Counters start at the given offsets so header and body
     * slots share the arrays.
     */
    private void parseParams(String rhs, String layout, Dimension[] d,
                             int startCanv, int startLab, int startButt,
                             int startBox, int startText, int startImage)
        throws IllegalArgumentException {
        panel.setTokenText(rhs);
        int nCanv = startCanv;
        int nLab = startLab;
        int nButt = startButt;
        int nBox = startBox;
        int nField = startText;
        int nImage = startImage;
        final int boxGroupOffset = checkboxGroupLists.size();

        final String errorHeader = "Bad applet parameter \"" + rhs + "\": \"";
        try {
            for (int j=0; panel.getTokenText() != null; ++j) {
                char c = layout.charAt(j);
                String token = panel.nextNonEmptyTokenOr("");
                // A token starting with another letter than the layout expects throws
                // IllegalArgumentException naming the expected letter.
                if (c != token.charAt(0)) {
                    throw new IllegalArgumentException(
                               errorHeader + token + "\": bad component type; " +
                               c + " is required here.");
                }
                if (panel.getDebug() != 0) {
                    System.err.print("default parameters for component type ");
                    System.err.println(token);
                }
                if (c == 'M') {
                    int w = Integer.parseInt(panel.nextNonEmptyTokenOr("1"));
                    int h = Integer.parseInt(panel.nextNonEmptyTokenOr("1"));
                    d[nCanv++] = new Dimension(w, h);
                } else if (c == 'I') {
                    ++nImage;
                } else {
                    final String s = panel.nextNonEmptyTokenOr("");
                    // Font spec is a size followed by 'b' and/or 'i' in either order: "12b" is
                    // bold 12, "14ib" bold italic 14, "10" plain 10; the size ends at the first of
                    // the two letters.
                    int index = s.indexOf('b');
                    int index2 = s.indexOf('i');
                    int index1 = -1;
                    int style = 0;
                    if (index != -1) {
                        style = Font.BOLD;
                        index1 = index;
                    }
                    if (index2 != -1) {
                        style |= Font.ITALIC;
                        if (index1 == -1 || index2 < index) {
                            index1 = index2;
                        }
                    }
                    if (index1 == -1) index1 = s.length();
                    final int size = Integer.parseInt(s.substring(0, index1));
                    Font font;
                    // Text areas use a monospaced font; all other types use the painter's font for
                    // that style and size.
                    if (c == 'T') {
                        font = new Font("Monospaced", style, size);
                    } else {
                        font = MolPainter.makeFont(style, size, panel.painterCommon);
                    }
                    // Reuses an equal font already chosen for an earlier slot of any type.
                    font = findFont(font, labelFonts, nLab);
                    font = findFont(font, buttonFonts, nButt);
                    font = findFont(font, checkboxFonts, nBox);
                    font = findFont(font, textFonts, nField);
                    if (c == 'L') {
                        labelFonts[nLab++] = font;
                    } else if (c == 'B') {
                        buttonFonts[nButt] = font;
                        buttonParams[nButt] = panel.nextNonEmptyTokenOr("");
                        buttonTargets[nButt++] = panel.nextNonEmptyTokenOr("");
                    } else if (c == 'C') {
                        checkboxFonts[nBox] = font;
                        checkboxParams[nBox] = panel.nextNonEmptyTokenOr("");
                        // "Cg" starts a new group; "Cg"+k joins group boxGroupOffset+k, where the
                        // offset is the group count when this call began, so header and body
                        // number their groups separately. k may reach the current group count,
                        // which creates a new group; higher throws IllegalArgumentException.
                        final int unum = token.length();
                        int groupCode = -1;
                        if (unum > 1 && token.charAt(1) == 'g') {
                            final int size2 = checkboxGroupLists.size();
                            groupCode = unum > 2 ? boxGroupOffset +
                                Integer.parseInt(token.substring(2)) : size2;
                            if (groupCode > size2) {
                                throw new IllegalArgumentException(
                                        errorHeader + groupCode +
                                        "\": checkbox group number " +
                                        "bigger than the total number of " +
                                    "checkboxes so far, " + size2);
                            }
                            Vector v;
                            if (groupCode != size2) {
                                v = (Vector)checkboxGroupLists.
                                    elementAt(groupCode);
                            } else {
                                v = new Vector();
                                checkboxGroupLists.addElement(v);
                            }
                            v.addElement(new Integer(nBox));
                        }
                        checkboxGroups[nBox++] = groupCode;
                    } else if (c == 'T') {
                        textFonts[nField] = font;
                        final String s2 = panel.nextNonEmptyTokenOr("");
                        // Column count of the text field; a non-integer gives 10 and rewindToken is
                        // called.
                        try {
                            textFlags[nField] = (short)Integer.parseInt(s2);
                        } catch (Exception e) {
                            textFlags[nField] = 10;
                            panel.rewindToken();
                        }
                        final String s3 = panel.nextNonEmptyTokenOr("");
                        // "rw" makes the field editable; a token other than "r" leads to rewindToken.
                        if (s3.equals("rw")) {
                            textFlags[nField] |= 0x4000;
                        } else if (!s3.equals("r")) {
                            panel.rewindToken();
                        }
                        ++nField;
                    }
                }
            }
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                         errorHeader + e.getMessage() + "\": not an integer.");
        }
    }

    /**
     * Creates the components of every visible cell row by row, placing each at the cell's grid
     * origin plus the layout offsets, and adds separators between cells and scrollbars when the
     * grid is larger than its visible part. row and col are grid-unit positions, irow and icol
     * visible cell positions.
     */
    private void createComponents(String[] layout, int[][] objLists,
                                  Dimension[] d) {
        panel.getBorderWidth();
        int iCanv = 0;
        int iLab = 0;
        int iButt = 0;
        int iBox = 0;
        int iField = 0;
        int iImage = 0;

        final GridBagLayout g = new GridBagLayout();
        panel.setLayout(g);
        final GridBagConstraints c = new GridBagConstraints();

        int irow = 0;
        int icol = 0;
        int row = 0;
        int col = 0;
        int maxWidth = 0;
        int maxHeight = 0;
        for (int index=0; index<rows*cols; ++index) {
            int j = 2;
            if (panel.getDebug() != 0) {
                System.err.print("row=");
                System.err.print(irow);
                System.err.print(" col=");
                System.err.println(icol);
            }
            // The first fixedRows visible cells use the header layout, the rest the body layout; j
            // skips the two cell-size entries.
            int type = index < fixedRows ? 0 : 1;
            final int[] cels = objLists[type];
            String str = layout[type];
            for (int k=0; k<str.length(); ++k) {
                JComponent comp = null;
                c.gridy = row + cels[j++];
                c.gridx = col + cels[j++];
                c.gridheight = cels[j++];
                c.gridwidth = cels[j++];
                c.anchor = cels[j++];
                c.fill = cels[j++];
                c.weighty = cels[j++];
                c.weightx = cels[j++];

                switch (str.charAt(k)) {
                case 'L':
                    // Slot of this label: visible header labels cycle through header slots, later
                    // ones through body slots after them. Example: header 1 label, body 2,
                    // fixedRows 2: iLab 0 and 1 give slot 0, then 2, 3, 4, 5 give 1, 2, 1, 2. The
                    // other types compute their slot the same way.
                    final int fixLab = fixedRows*labelCounts[0];
                    final int nLab = (iLab<fixLab) ?
                        (labelCounts[0]>0 ? iLab%labelCounts[0] : -1) :
                        (labelCounts[0]+(iLab-fixLab)
                         %labelCounts[1]);
                    comp = new JLabel("");
                    comp.setFont(labelFonts[nLab]);
                    labels.addElement(comp);
                    ++iLab;
                    break;

                case 'M':
                    final int fixCanv = fixedRows*rowCounts[0];
                    final int nCanv = (iCanv<fixCanv) ?
                        (rowCounts[0]>0 ? iCanv%rowCounts[0] : -1) :
                        (rowCounts[0]+(iCanv-fixCanv)
                         %rowCounts[1]);
                    ViewCanvas view = new ViewCanvas(panel);
                    view.setReqSize(d[nCanv]);
                    canvases.addElement(view);
                    // A clone is stored because c keeps changing for the next components.
                    constraintsMap.put(view, c.clone());
                    comp = view;
                    ++iCanv;
                    break;

                case 'B':
                    final int fixButt = fixedRows*buttonCounts[0];
                    final int nButt = (iButt<fixButt) ?
                        (buttonCounts[0]>0 ? iButt%buttonCounts[0] : -1) :
                        (buttonCounts[0]+(iButt-fixButt)
                         %buttonCounts[1]);
                    final MolButton butt = new MolButton("");
                    buttons.addElement(butt);
                    butt.setStateLabels(buttonParams[nButt], null);
                    butt.setFont(buttonFonts[nButt]);
                    butt.setLockFlags(2);
                    butt.addMouseListener(panel);
                    comp = butt;
                    ++iButt;
                    break;

                case 'C':
                    final int fixBox = fixedRows*checkboxCounts[0];
                    final int nBox = (iBox<fixBox) ?
                        (checkboxCounts[0]>0 ? iBox%checkboxCounts[0] : -1) :
                        (checkboxCounts[0]+(iBox-fixBox)
                         %checkboxCounts[1]);
                    final MolButton box = new MolButton("", 1);
                    box.setStateLabels(checkboxParams[nBox],
                                       checkboxParams[nBox]);
                    box.setFont(checkboxFonts[nBox]);
                    box.setLockFlags(2);
                    box.addMouseListener(panel);
                    checkboxes.addElement(box);
                    comp = box;
                    ++iBox;
                    break;

                case 'I':
                    final int fixImage = fixedRows*imageCounts[0];
                    final int nImage = (iImage<fixImage) ?
                        (imageCounts[0]>0 ? iImage%imageCounts[0] : -1) :
                        (imageCounts[0]+(iImage-fixImage)
                         %imageCounts[1]);
                    final MolButton ib = new MolButton("");
                    ib.addMouseListener(panel);
                    imageButtons.addElement(ib);
                    comp = ib;
                    ++iImage;
                    break;

                case 'T':
                    final int fixText = fixedRows*textCounts[0];
                    final int nField = (iField<fixText) ?
                        (textCounts[0]>0 ? iField%textCounts[0] :
                         -1) :
                        (textCounts[0]+(iField-fixText)
                         %textCounts[1]);
                    final JTextArea field = new JTextArea("");
                    // A column count of 0 leaves the text area's default width.
                    int columns = textFlags[nField] & 0x3fff;
                    if (columns > 0) {
                        field.setColumns(columns);
                    }
                    field.setFont(textFonts[nField]);
                    field.setEditable((textFlags[nField] & 0x4000) != 0);
                    textFields.addElement(field);
                    comp = field;
                    ++iField;
                    break;
                }
                if (comp == null) comp = new JLabel();
                addWithConstraints(comp, c);
            }
            panel.setDebug(panel.getDebug());
            c.weightx = 0;
            c.weighty = 0;
            // A row separator goes below the cell spanning its width and a column separator to its
            // right spanning its height; a column separator also takes one grid column, so col
            // advances by one extra.
            final boolean hasBorder = irow < rows-1;
            if (hasBorder) {
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridx = col;
                c.gridy = row + cels[0];
                c.gridwidth = cels[1];
                c.gridheight = 1;
                addWithConstraints(rowBorderCanvases[irow][icol], c);
            }
            if (icol < cols-1) {
                c.fill = GridBagConstraints.VERTICAL;
                c.gridx = col + cels[1];
                c.gridy = row;
                c.gridwidth = 1;
                c.gridheight = cels[0];
                addWithConstraints(colBorderCanvases[irow][icol], c);
                ++col;
            }
            // The grid extents are taken from the last constraints set for the cell, its last
            // separator when one was placed; the scrollbars are placed at these extents.
            if (c.gridx + c.gridwidth > maxWidth) {
                maxWidth = c.gridx + c.gridwidth;
            }
            if (c.gridy + c.gridheight > maxHeight) {
                maxHeight = c.gridy + c.gridheight;
            }
            col += cels[1];
            ++icol;
            // set correct position for the next cell
            if (icol >= cols) {
                // row advances by this cell's height plus one when a row separator was placed
                // below.
                icol = 0;
                col = 0;
                row += cels[0];
                if (hasBorder) ++row;
                ++irow;
            }
        }
        final int rowCount = panel.getRowCount();
        final int colCount = panel.getColumnCount();
        // Vertical scrollbar to the right of everything, below the header height (0 without a
        // header). Extent is the visible body rows and maximum the body rows in the full grid.
        // Example: rows 4 with a header, 10 full rows, 3 full columns give extent 3 and maximum 9,
        // so values 0 to 6.
        if (rows != rowCount) {
            c.weightx = 0;
            c.weighty = 1;
            c.gridx = maxWidth;
            c.gridy = objLists[0][0];
            c.gridwidth = 1;
            c.gridheight = maxHeight-objLists[0][0];
            c.fill = GridBagConstraints.VERTICAL;
            final int extent = rows-fixedRows/cols;
            final int max = rowCount-fixedCount/colCount;
            rowScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, extent,
                                          0, max);
            addWithConstraints(rowScrollBar, c);
            rowScrollBar.addAdjustmentListener(this);

        }
        // Horizontal scrollbar below everything across the full width, extent the visible columns
        // and maximum the full column count.
        if (cols != colCount) {
            c.weightx = 1;
            c.weighty = 0;
            c.gridx = 0;
            c.gridy = maxHeight;
            c.gridwidth = maxWidth;
            c.gridheight = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            colScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, cols,
                                          0, colCount);
            addWithConstraints(colScrollBar, c);
            colScrollBar.addAdjustmentListener(this);
        }
    }

    /**
     * Fills the absolute value arrays by walking every cell of the full grid in order and reading,
     * slot by slot, the tokens of its "cell" parameter. A cell without a parameter keeps the
     * previous token text but reads nothing, since each case checks token0 and stores empty values
     * instead.
     */
    private void applyCellValues(String[] cells, String[] layout)
        throws IllegalArgumentException {
        int iMol = 0;
        int iLab = 0;
        int iButt = 0;
        int iBox = 0;
        int iField = 0;
        int iBox2 = 0;
        int iImage = 0;

        for (int index=0; index<cells.length; ++index) {
            final String token0 = cells[index];
            if (token0 != null) {
                panel.setTokenText(token0);
            }
            final int type = index < fixedCount ? 0 : 1;
            final String str = layout[type];
            for (int k=0; k<str.length(); ++k) {
                switch (str.charAt(k)) {
                case 'L':
                    labelTexts[iLab] = (token0!=null) ? panel.nextToken() :
                        null;
                    ++iLab;
                    break;

                case 'M':
                    // Each canvas slot takes one token as the molecule text for the next molecule
                    // index.
                    panel.setMolString(iMol, (token0!=null) ?
                                       panel.nextToken() : null);
                    ++iMol;
                    break;

                case 'B':
                    if (token0 != null) {
                        // Tokens: label, marker (default "%" when missing), action; state 2 when
                        // the action is non-empty, else 1.
                        buttonLabels[iButt] = panel.nextToken();
                        String marker;
                        buttonNames[iButt] = ((marker=panel.nextToken()) !=
                                              null) ? marker : "%";
                        String link;
                        buttonLinks[iButt] =
                            (link=panel.nextNonEmptyTokenOr("")) ;
                        buttonStates[iButt] = link.length() != 0 ?
                            (byte)2 : (byte)1;
                    } else {
                        buttonLabels[iButt] = "";
                        buttonNames[iButt] = "";
                        buttonLinks[iButt] = "";
                        buttonStates[iButt] = 0;
                    }
                    ++iButt;
                    break;

                case 'C':
                    // Tokens: label for each of the two states, "1" for selected, then the
                    // unselected-state and selected-state actions stored at 2k and 2k+1.
                    if (token0 != null) {
                        checkboxLabels[iBox] = new String[2];
                        checkboxLabels[iBox][0] = panel.nextToken();
                        checkboxLabels[iBox][1] = panel.nextToken();
                        checkboxSelected[iBox] =
                            panel.nextNonEmptyTokenOr("").equals("1");
                        final String s1 = panel.nextNonEmptyTokenOr("");
                        final String s2 = panel.nextNonEmptyTokenOr("");
                        checkboxLinks[iBox2] = s1;
                        checkboxLinks[iBox2 | 1] = s2;
                        checkboxStates[iBox] =
                            (s1.length() != 0 || s2.length() != 0) ?
                            (byte)2 : (byte)1;
                    } else {
                        checkboxLabels[iBox] = new String[2];
                        checkboxLabels[iBox][0] = "";
                        checkboxLabels[iBox][1] = "";
                        checkboxSelected[iBox] = false;
                        checkboxLinks[iBox2] = "";
                        checkboxLinks[iBox2 | 1] = "";
                        checkboxStates[iBox] = 0;
                    }
                    ++iBox;
                    iBox2 += 2;
                    break;

                case 'I':
                    // Tokens: image path, click action (empty becomes null), extra value; a cell
                    // without a parameter leaves the entries null.
                    if (token0 != null) {
                        imageParams[iImage] = new String[2];
                        imageParams[iImage][0] = panel.nextToken();
                        String s1 = panel.nextToken();
                        if (s1 != null && s1.length() == 0) s1 = null;
                        imageParams[iImage][1] = s1;
                        imageExtras[iImage] = panel.nextToken();
                    }
                    ++iImage;
                    break;

                case 'T':
                    if (token0 != null) {
                        textValues[iField] = panel.nextToken();
                        textEnabled[iField] = true;
                    } else {
                        textValues[iField] = "";
                        textEnabled[iField] = false;
                    }
                    ++iField;
                    break;
                }
            }
        }
    }

    /**
     * Visible index to absolute index; inverse of mapFromGrid. Example with 3 full columns, a
     * header, cols 2, rows 4, counts {1, 1}, scrollStartRow 1 and scrollStartCol 0: visible 5
     * gives pos 3, irow 2, icol 1, result 3 + ((2 - 1) * 3 + 1) = 7.
     */
    private int mapToGrid(int post, int[] counts) {
        panel.getRowCount();
        final int mCols = panel.getColumnCount();
        if (post < counts[0]*fixedRows) {
            return ((post/(counts[0]*cols))*mCols +
                    scrollStartCol+(post/counts[0])%cols)*counts[0]+
                post%counts[0];
        } else {
            final int pos = post-counts[0]*fixedRows;
            final int irow = scrollStartRow+pos/(counts[1]*cols);
            final int icol = scrollStartCol+(pos/counts[1])%cols;
            return counts[0]*fixedCount+((irow-fixedRows/cols)*mCols+icol)
                *counts[1]+pos%counts[1];
        }
    }

    /**
     * Absolute index to visible index, or -1 when the cell is scrolled out of view; null counts
     * act as one component per cell. A header position is visible when its column lies in the
     * scrolled column window. Same example: absolute 7 gives pos 4, irow 2, icol 1 and limit 4, so
     * 2 + (2 + 1) = 5. A zero count divides by zero.
     */
    private int mapFromGrid(int pre, int[] counts) {
        int count0 = counts!=null ? counts[0] : 1;
        int count1 = counts!=null ? counts[1] : 1;
        if (pre < fixedCount*count0) {
            int n = pre-scrollStartCol*count0;
            return (n>=0 && n<fixedRows*count0) ? n : -1;
        } else {
            int pos = pre-fixedCount*count0;
            int mCols = panel.getColumnCount();
            int irow = (pos/count1+fixedCount)/mCols;
            int icol = (pos/count1)%mCols;
            int max = scrollStartRow+rows-fixedRows/cols;
            if (irow < scrollStartRow || icol < scrollStartCol || irow >= max ||
                icol >= scrollStartCol+cols) return -1;
            return fixedRows*count0+((irow-scrollStartRow)*cols+icol-
                                scrollStartCol)*count1+pos%count1;
        }
    }

    /**
     * Copies the current selection of the visible checkboxes of absolute cell cellId into
     * checkboxSelected before the cell scrolls away; the cell must be visible. Offsets are
     * computed as in clearAt.
     */
    private void saveCheckboxStates(int cellId) {
        final int frow = cellId < fixedCount ? cellId : fixedCount;
        final int irow = cellId < fixedCount ? 0 : cellId - fixedCount;
        final int startBox = checkboxCounts[0]*frow+checkboxCounts[1]*irow;
        final int type = cellId < fixedCount ? 0 : 1;
        for (int i=0; i<checkboxCounts[type]; i++) {
            final int index = mapFromGrid(startBox+i, checkboxCounts);
            final AbstractButton box = (MolButton)checkboxes.elementAt(index);
            if (startBox+i < checkboxSelected.length) {
                checkboxSelected[startBox+i] = box.isSelected();
            }
        }
    }

    /**
     * Returns the first of the first n fonts of fontList equal to f, or f itself, so equal fonts
     * share one instance.
     */
    private static Font findFont(Font f, Font[] fontList, int n) {
        for (int j=0; j<n; j++) {
            if (fontList[j].equals(f)) {
                f = fontList[j];
                break;
            }
        }
        return f;
    }

    /**
     * After default deserialization, rebuilds the transient window and image arrays empty.
     */
    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        resetArrays();
    }

    /**
     * Runs under the panel's lock. When the offset changes, canvases of visible cells shown in a
     * separate window or detached are put back and the sketcher closed. setEditable(false) saves
     * checkbox states of the old visible cells, the offset is updated, and setEditable(true)
     * reloads the new ones. Row values are shifted by the header row: with a header, value 0
     * becomes scrollStartRow 1.
     */
    public void adjustmentValueChanged(AdjustmentEvent ev) {
      synchronized (panel.getMolPanelLock()) {
        Object obj = ev.getSource();
        int mCols;
        switch (ev.getAdjustmentType()) {
        case AdjustmentEvent.TRACK:
        case AdjustmentEvent.UNIT_INCREMENT:
        case AdjustmentEvent.UNIT_DECREMENT:
        case AdjustmentEvent.BLOCK_INCREMENT:
        case AdjustmentEvent.BLOCK_DECREMENT:
            if (obj == rowScrollBar || obj == colScrollBar) {
                final int value = ((JScrollBar)obj).getValue();
                mCols = panel.getColumnCount();
                final int finalValue = obj==rowScrollBar ?
                    value+fixedCount/mCols : value;
                if ((obj==rowScrollBar && finalValue!=scrollStartRow) ||
                    (obj==colScrollBar && finalValue!=scrollStartCol)) {
                    for (int i=0; i<panel.getMolCount(); i++) {
                        final ViewCanvas view = getCanvas(i);
                        if (view != null &&
                            (view.isInWin() ||
                             view.getParent() == null)) {
                            panel.setWinmode(0, i);
                        }
                    }
                    panel.destroySketcher();
                }
                setEditable(false);
                if (obj == rowScrollBar) {
                    scrollStartRow = finalValue;
                } else {
                    scrollStartCol = finalValue;
                }
                setEditable(true);
            }
            break;
        }
      }
    }

    /**
     * Runs the checkbox's action for its current state, link 2k or 2k+1, only when it starts with
     * "js:".
     */
    private void openLink(MolButton box, int boxIndex) {
        int n = boxIndex << 1;
        if (box.isSelected()) n |= 1;
        if (n < checkboxLinks.length) {
            final String target = checkboxLinks[n];
            if (target != null && target.startsWith("js:")) {
                panel.js(target);
            }
        }
    }

    public void setVerticalScrollbarMaximum(int maxScroll) {
        if (rowScrollBar != null) {
            rowScrollBar.setMaximum(maxScroll);
        }
    }

    /**
     * h sets the horizontal (column) scrollbar, v the vertical (row) one; a missing scrollbar is
     * skipped.
     */
    public void setScrollbarsValue(int h, int v) {
        if (colScrollBar != null) {
            colScrollBar.setValue(h);
        }
        if (rowScrollBar != null) {
            rowScrollBar.setValue(v);
        }
    }

    /**
     * Returns {horizontal, vertical}, -1 for a scrollbar that does not exist; the two getters
     * below do the same.
     */
    public int[] getScrollbarsMax() {
        int[] a = {-1, -1};
        if (colScrollBar != null) {
            a[0] = colScrollBar.getMaximum();
        }
        if (rowScrollBar != null) {
            a[1] = rowScrollBar.getMaximum();
        }
        return a;
    }

    public int[] getScrollbarsMin() {
        int[] a = {-1, -1};
        if (colScrollBar != null) {
            a[0] = colScrollBar.getMinimum();
        }
        if (rowScrollBar != null) {
            a[1] = rowScrollBar.getMinimum();
        }
        return a;
    }

    public int[] getScrollbarsValue() {
        int[] a = {-1, -1};
        if (colScrollBar != null) {
            a[0] = colScrollBar.getValue();
        }
        if (rowScrollBar != null) {
            a[1] = rowScrollBar.getValue();
        }
        return a;
    }

    /**
     * When molecule n is hidden, scrolls so it becomes visible, then repaints it when it differs
     * from the selected index and returns whether it differs. For columns: if the distance from
     * the current reference column is a whole multiple of the visible count and that column is in
     * view, scroll by it; otherwise make the target the last visible column when right of the
     * scroll value, else the first. Example: 6 columns, cols 2, value 0, reference 0, target 5: 5
     * is no multiple, so 5 - 2 + 1 = 4.
     */
    public boolean prepareSelection(int n) {
        final int id = panel.getSelectedCellIndex();
        if (n >= 0 && mapFromGrid(n, rowCounts) < 0) {
            final int mRows = panel.getRowCount();
            final int mCols = panel.getColumnCount();
            final int pos0 = id >= 0 ? id : scrollStartRow*mCols-fixedCount
                +rowCounts[0]+scrollStartCol;
            if (colScrollBar != null) {
                final int value = colScrollBar.getValue();
                final int offset = pos0 % mCols;
                final int offset2 = n % mCols;
                final int innerCol = offset2-offset;
                int newValue = innerCol/cols*cols==innerCol &&
                    offset >= scrollStartCol && offset
                    < scrollStartCol+cols ? innerCol+scrollStartCol :
                (offset2 > value ? offset2-cols+1 : offset2);
                if ((newValue) < 0) {
                    newValue = 0;
                } else if (newValue > mCols-cols) {
                    newValue = mCols-cols;
                }
                if (value != newValue) {
                    colScrollBar.setValue(newValue);
                }
            }
            if (rowScrollBar != null) {
                final int value = rowScrollBar.getValue();
                final int offset = pos0/mCols;
                final int offset2 = n/mCols;
                final int innerRow = offset2-offset;
                // Rows work alike but counted with the header row and clamped to the body range;
                // the header row is subtracted at the end because scrollbar values exclude it.
                final int visibleRowCount = rows-fixedCount/mCols;
                final int newValue = innerRow/visibleRowCount*visibleRowCount==
                    innerRow && offset >= scrollStartRow && offset
                    < scrollStartRow+visibleRowCount ? innerRow+scrollStartRow :
                (offset2-fixedCount/mCols > value ?
                 offset2-visibleRowCount+1 : offset2);
                int newValue0 = newValue;
                if (newValue0 < fixedCount/mCols) {
                    newValue0 = fixedCount/mCols;
                } else if (newValue0 > mRows-visibleRowCount) {
                    newValue0 = mRows-visibleRowCount;
                }
                newValue0 -= fixedCount/mCols;
                if (value != newValue0) {
                    rowScrollBar.setValue(newValue0);
                }
            }
        }
        if (id != n) {
            if (n >= 0) {
                final ViewCanvas cell = getCanvas(n);
                panel.updateCleanDim(cell);
                if (cell != null) cell.repaint();
            }
            return true;
        } else {
            return false;
        }
    }

    public void setActive(int id) {
        Component cell = getCanvas(id);
        if (cell != null) {
            cell.repaint();
        }
    }

    /**
     * Row index is the document index, since each cell holds one document.
     */
    public int getIndex(int row) {
        return row;
    }

    /**
     * Number of body cells in the full grid.
     */
    public int getMode() {
        final int n = panel.getRowCount()*panel.getColumnCount();
        return n - fixedCount;
    }

    /**
     * For mode 0, the largest scale at which molecule field fits its canvas slot's size, found as
     * in setPainterScale; the painter's bounds are set first when unset. Returns -1 when sizes,
     * document, painter or slot are missing.
     */
    public double getScale(int field, int mode) {
        if (mode != 0) return super.getScale(field, mode);
        double scale = -1;
        if (screenDims != null) {
            final int it = fixedCount*rowCounts[0];
            final int index = (field < it) ?
                (rowCounts[0]>0 ? field%rowCounts[0] : -1) :
                (rowCounts[0]+(field-it)%rowCounts[1]);
            final MDocument mol = documents[field];
            if (index >= 0 && mol != null) {
                final Dimension d = screenDims[index];
                final MolPainter pt = painters[field];
                if (pt != null && d != null) {
                    if (!pt.areBoundsSet()) {
                        pt.setBoundsFor(mol);
                    }
                    scale = pt.maxScale(d);
                }
            }
        }
        return scale;
    }

    public int getCanvasCount() {
        return canvases != null ? canvases.size() : 0;
    }
}
