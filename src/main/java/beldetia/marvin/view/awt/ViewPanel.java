package beldetia.marvin.view.awt;

import beldetia.marvin.common.awt.MolButton;
import beldetia.marvin.common.awt.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class ViewPanel extends MolPanel
{

    private static final String badParamPrefix = "Bad applet parameter \"";
    /**
     * Load specification of each molecule, indexed over all cells; startstop hands each one to a
     * loader and then sets the array to null, after which getMolCount reads documents instead.
     */
    private String molSpecs[] = null;
    private String molParam = null;
    /**
     * Script command lists per molecule; an entry exists only for molecules that got a script, and
     * the loader replaces the empty placeholder list with the parsed commands.
     */
    private Vector scriptLists[] = null;
    private MarvinModule scripters[] = null;
    /**
     * Selection list per molecule, created lazily by selectAtom: atom indices, or a leading
     * Boolean meaning all atoms with the indices as exceptions.
     */
    private Vector selectedAtoms[] = null;
    /**
     * Scale per molecule used when its canvas is shown, by default winScale for every molecule.
     */
    float canvasScales[] = null;
    private String labels[] = null;
    private String actionBValues[] = null;
    /**
     * 0 for a button whose cell is absent, 1 for a button without action (shown but disabled), 2
     * for a button with an action (enabled).
     */
    private byte actionBStates[] = null;
    /**
     * Two texts per checkbox, put into button text slots 0 and 1.
     */
    private String checkPairs[][] = null;
    private boolean checkStates[] = null;
    /**
     * Same scheme as actionBStates: 0 absent, 1 without any action, 2 with at least one non-empty
     * action.
     */
    private byte checkKinds[] = null;
    private String texts[] = null;
    private boolean textEnabled[] = null;
    /**
     * Two sources per image button: the first is shown on the button, the second is opened on
     * click or run when it starts with "js:".
     */
    private String imageSources[][] = null;
    private Image images[][] = null;
    private String imageTitles[] = null;
    /**
     * Each count array has two entries: [0] per header cell, [1] per body cell, for one component
     * type.
     */
    private int molCounts[] = null;
    private int labelCounts[] = null;
    private int actionBCounts[] = null;
    private int checkCounts[] = null;
    private int textCounts[] = null;
    private int imageCounts[] = null;
    private double winScale = 0.0D;
    /**
     * A positive value fixes the scale used when a canvas returns to its cell; zero or less means
     * the best fitting scale.
     */
    double tabScale = -1D;
    private boolean animSync;
    private CallbackIface callbackHandler = null;
    private MDocument documents[] = null;
    private DPoint3 centers[] = null;
    private MolPainter painters[] = null;
    private Panel cellPanels[] = null;
    private Dimension cellSizes[] = null;
    /**
     * Atom indices from the selectionN parameters, applied once in molLoaded and then set to null.
     */
    private int initialSelections[][] = null;
    /**
     * Pending atom set numbers per molecule, indexed by atom; applySetSeqs applies them on load
     * and drops them.
     */
    private int atomSetSeqs[][] = null;
    /**
     * Pending bond set entries per molecule: {set, lower atom, higher atom}, or {set} for all
     * bonds.
     */
    private Vector bondSetSeqs[] = null;
    private Scrollbar rowScrollbar;
    private Scrollbar colScrollbar;
    private Frame frames[];
    private Frame imageFrames[];
    /**
     * Number of visible header cells: visibleCols with a header layout, else 0, so it counts cells
     * even though named rows.
     */
    private int headerRows;
    /**
     * Total number of header cells: cols with a header layout, else 0.
     */
    private int headerCells;
    /**
     * Cell-grid row shown at the top of the body view; with a header the grid row 0 is the header,
     * so the body starts at 1.
     */
    private int firstRow;
    private int firstCol;
    /**
     * Molecule canvases in visible slot order; every component list below is ordered the same way
     * by buildPanels.
     */
    private Vector canvases;
    /**
     * Constraints of each canvas, kept so a canvas taken out of its panel can be put back in the
     * same place.
     */
    private Hashtable canvasConstraints;
    private Font labelFonts[];
    private Font textFonts[];
    private Font actionBFonts[];
    private String actionBTexts[];
    private Vector labelButtons;
    private Vector checkButtons;
    private Vector textComponents;
    private Vector imageButtons;
    private Font checkFonts[];
    private String checkTexts[];
    private String checkActions[];
    /**
     * Group number of each checkbox template slot, or -1 when the checkbox is in no group.
     */
    private int checkGroupIds[];
    /**
     * One Vector of checkbox template slots per checkbox group; the group number is the index
     * here.
     */
    private Vector checkGroupLists = new Vector();
    /**
     * Low 14 bits: text column count; bit 0x4000: the field is editable.
     */
    private short textFlags[];
    private Vector actionBButtons = new Vector();
    private String actionBActions[];
    private String actionBPlaceholders[];
    private String actionBTargets[];
    /**
     * Visible rows and columns of cells; applyParameters raises rows and cols to at least these
     * values.
     */
    int visibleRows;
    int visibleCols;
    private int rows;
    private int cols;
    private MarvinModule animator = null;
    private Vector animationItems = new Vector();
    boolean selectable = true;
    /**
     * Mode 2 makes activating a cell open the sketcher instead of a detached window.
     */
    private int editMode = 0;
    private boolean importEnabled = true;
    private boolean detachable = true;
    private MarvinModule sketch = null;
    /**
     * Index of the selected cell, or -1 when nothing is selected.
     */
    private int selectedIndex = -1;
    private boolean forceTextArea = false;

    public ViewPanel()
    {
        super(null, 2);
    }

    public ViewPanel(MolPanel molpanel, int i)
    {
        super(molpanel, i);
        // In mode 3 the display option bits under mask 0x38 are cleared and 0x18 is set; -57 is
        // the complement of 0x38.
        if(i == 3)
            setDispopts(getDispopts() & -57 | 0x18);
    }

    public String getAppletInfo()
    {
        return "MarvinView/AWT ".concat("4.0.5").concat(", (C) 1998-2006 Example Labs");
    }

    public String getProgName()
    {
        return "MarvinView/AWT";
    }

    /**
     * Runs during start-up and must complete before startstop, which reads molSpecs and
     * scriptLists filled here. Layouts are parsed before the cell settings because parseCellParams
     * checks each token against the layout's type letters, the per-template arrays must exist
     * before that, and every per-component array must exist before buildPanels and parseCells
     * write into it.
     */
    protected void applyParameters()
        throws Throwable
    {
        // buildPanels appends components to these lists in visible order, so they must be empty
        // before it runs.
        canvases = new Vector();
        labelButtons = new Vector();
        checkButtons = new Vector();
        textComponents = new Vector();
        imageButtons = new Vector();
        canvasConstraints = new Hashtable();
        // Default scale for every molecule canvas unless the scale parameter read below overrides
        // it.
        winScale = 26.399999999999999D;
        super.applyParameters();
        // Help pages are resolved relative to the code base of the applet.
        URL url = applet.getCodeBase();
        helpURL = new URL(url, "beldetia/marvin/help/view-index.html");
        quickHelpURL = new URL(url, "beldetia/marvin/help/view.html");
        // Without rows and cols the grid is a single cell.
        rows = 1;
        cols = 1;
        String s;
        if((s = getParameter("winScale|mag")) != null)
            winScale = Double.valueOf(s).doubleValue();
        if((s = getParameter("tabScale")) != null)
            tabScale = Double.valueOf(s).doubleValue();
        if((s = getParameter("rows")) != null)
            rows = Integer.parseInt(s);
        if((s = getParameter("cols")) != null)
            cols = Integer.parseInt(s);
        // The cell count is taken from the rows and cols parameters after they are raised to the
        // visible counts.
        int k;
        visibleRows = rows;
        visibleCols = cols;
        if((s = getParameter("visibleRows")) != null)
            visibleRows = Integer.parseInt(s);
        if((s = getParameter("visibleCols")) != null)
            visibleCols = Integer.parseInt(s);
        if(rows < visibleRows)
            rows = visibleRows;
        if(cols < visibleCols)
            cols = visibleCols;
        // Example: rows 2, cols 3, visibleRows 1, visibleCols 3 keeps rows at 2 and gives k = 6
        // cells, of which 3 show at once.
        k = rows * cols;
        int l = 0;
        // Width in pixels of the separator strips between visible cells; 0 adds none (see
        // buildPanels).
        if((s = getParameter("border")) != null)
            l = Integer.parseInt(s);
        if((s = getParameter("selectable")) != null)
            selectable = Boolean.valueOf(s).booleanValue();
        if((s = getParameter("editable")) != null)
            editMode = Integer.parseInt(s);
        if((s = getParameter("detachable")) != null)
            setDetachable(Boolean.valueOf(s).booleanValue());
        if((s = getParameter("importEnabled")) != null)
            importEnabled = Boolean.valueOf(s).booleanValue();
        animSync = false;
        if((s = getParameter("animSync")) != null)
            animSync = Boolean.valueOf(s).booleanValue();
        String as[] = new String[k];
        String s1;
        // Cell 0 always gets a string, so its components count as present even without a cell0
        // parameter; other missing cells stay null and get blank components in parseCells.
        if((s1 = getParameter("cell0")) == null)
            s1 = "|";
        as[0] = s1;
        // The mol parameter is loaded later with id -1, which fills whichever cells are still
        // empty.
        molParam = getParameter("mol");
        for(int i1 = 1; i1 < k; i1++)
            as[i1] = getParameter("cell".concat(String.valueOf(i1)));

        int j1 = visibleRows * visibleCols;
        // Index 0 of each of these arrays describes the header cell template and index 1 the body
        // cell template: as1 holds the component type letters, ai the grid numbers, ai1 the count
        // of each of the six component types.
        String as1[] = new String[2];
        int ai[][] = new int[2][];
        int ai1[][] = new int[2][6];
        String as2[] = new String[2];
        as2[0] = getParameter("layoutH");
        as2[1] = getParameter("layout");
        // Older parameter names are read only when neither new one is given; with both old names
        // present they act as header and body layouts, otherwise layout0 alone becomes the body
        // layout.
        if(as2[0] == null && as2[1] == null)
        {
            as2[0] = getParameter("layout0");
            as2[1] = getParameter(new StringBuffer().append("layout").append(visibleCols).toString());
            if(as2[0] != null && as2[1] != null)
            {
                System.err.println(new StringBuffer().append("deprecated parameters: layout0, layout").append(visibleCols).append("; use layoutH and layout instead").toString());
            } else
            {
                as2[1] = as2[0];
                as2[0] = null;
            }
        }
        // The default body layout is a 1 by 1 grid holding one molecule canvas at 0,0, centered,
        // filling both ways, with weights 1 and 1.
        if(as2[1] == null)
            as2[1] = ":1:1:M:0:0:1:1:c:b:1:1";
        if(as2[0] != null)
            parseLayout(0, as2, as1, ai, ai1);
        else
        {
            // Without a header layout the header template is empty: no type letters, no grid
            // numbers and all six counts zero.
            ai[0] = new int[2];
            as1[0] = "";
            ai1[0] = new int[6];
        }
        parseLayout(1, as2, as1, ai, ai1);
        Object obj = null;
        int j = 0;
        int k1 = 0;
        int l1 = 0;
        int i2 = 0;
        int j2 = 0;
        int k2 = 0;
        // A header layout adds one row of header cells at the top; firstRow then starts at 1, the
        // first body row of the cell grid.
        headerRows = as2[0] == null ? 0 : visibleCols;
        headerCells = as2[0] == null ? 0 : cols;
        firstRow = headerCells <= 0 ? 0 : 1;
        firstCol = 0;
        molCounts = new int[2];
        labelCounts = new int[2];
        actionBCounts = new int[2];
        checkCounts = new int[2];
        textCounts = new int[2];
        imageCounts = new int[2];
        // Copies the six type counts of each template into the count arrays and sums them over
        // both templates; the sums size the per-template arrays below, in which header template
        // slots come first and body slots follow.
        for(int l2 = 0; l2 < 2; l2++)
        {
            int ai2[] = ai1[l2];
            j += molCounts[l2] = ai2[0];
            k1 += labelCounts[l2] = ai2[1];
            l1 += actionBCounts[l2] = ai2[2];
            i2 += checkCounts[l2] = ai2[3];
            j2 += textCounts[l2] = ai2[4];
            k2 += imageCounts[l2] = ai2[5];
        }

        labelFonts = new Font[k1];
        actionBFonts = new Font[l1];
        actionBTexts = new String[l1];
        actionBTargets = new String[l1];
        checkFonts = new Font[i2];
        checkTexts = new String[i2];
        checkGroupIds = new int[i2];
        textFonts = new Font[j2];
        textFlags = new short[j2];
        String as3[] = new String[2];
        String s2;
        // Header cell settings come from paramH, or the deprecated param0.
        if(headerCells != 0)
        {
            if((s2 = getParameter("paramH")) == null)
                if((s2 = getParameter("param0")) != null)
                    System.err.println("deprecated parameter param0");
            as3[0] = s2;
        }
        if((s2 = getParameter("param")) == null)
            s2 = getParameter(new StringBuffer().append("param").append(headerCells).toString());
        // Without body settings each canvas gets the applet size divided by the visible grid; for
        // a 600 by 400 applet with 3 visible columns and 2 visible rows that is ":M:200:200".
        if(s2 == null)
        {
            Dimension dimension = applet.size();
            dimension.width /= visibleCols;
            dimension.height /= visibleRows;
            s2 = ":M:".concat(String.valueOf(dimension.width)).concat(":").concat(String.valueOf(dimension.height));
        }
        as3[1] = s2;
        cellSizes = new Dimension[j];
        // Header settings fill the per-template arrays from slot 0, body settings start after the
        // header counts of each type.
        if(as3[0] != null)
            parseCellParams(as3[0], as1[0], cellSizes, 0, 0, 0, 0, 0, 0);
        if(as3[1] != null)
            parseCellParams(as3[1], as1[1], cellSizes, molCounts[0], labelCounts[0], actionBCounts[0], checkCounts[0], textCounts[0], imageCounts[0]);
        // One entry per visible molecule canvas, holding the sub-panel the canvas sits in.
        cellPanels = new Panel[molCounts[0] * visibleCols + molCounts[1] * ((visibleRows * visibleCols) - headerRows)];
        // Totals over all cells: header template counts times cols plus body template counts times
        // the number of body cells. Example: 3 rows, 2 cols, a header and molCounts {0, 1} give 0
        // + 1 * (6 - 2) = 4 molecules.
        int l3 = molCounts[0] * cols + molCounts[1] * (k - headerCells);
        int j4 = labelCounts[0] * cols + labelCounts[1] * (k - headerCells);
        int i5 = actionBCounts[0] * cols + actionBCounts[1] * (k - headerCells);
        int k5 = checkCounts[0] * cols + checkCounts[1] * (k - headerCells);
        int l5 = textCounts[0] * cols + textCounts[1] * (k - headerCells);
        int i6 = imageCounts[0] * cols + imageCounts[1] * (k - headerCells);
        painters = new MolPainter[l3];
        frames = new Frame[l3];
        canvasScales = new float[l3];
        for(int k3 = 0; k3 < l3; k3++)
            canvasScales[k3] = (float)winScale;

        imageFrames = new Frame[i6];
        actionBPlaceholders = new String[i5];
        actionBActions = new String[i5];
        // Two actions per checkbox: slot 2c runs when checkbox c ends up unchecked and 2c + 1 when
        // it ends up checked (see runActionC).
        checkActions = new String[k5 << 1];
        initialSelections = new int[l3][];
        atomSetSeqs = new int[l3][];
        bondSetSeqs = new Vector[l3];
        // Per-molecule parameters are looked up by molecule index: selectionN, and the atom and
        // bond set lists for set numbers 0 to 63.
        for(int l4 = 0; l4 < l3; l4++)
        {
            String s3;
            if((s3 = getParameter(new StringBuffer().append("selection").append(l4).toString())) != null)
            {
                // A comma list of atom indices, applied once the molecule loads; a token that is
                // not an integer throws NumberFormatException.
                StringTokenizer stringtokenizer = new StringTokenizer(s3, ",");
                Vector vector = new Vector();
                for(; stringtokenizer.hasMoreTokens(); vector.addElement(Integer.valueOf(stringtokenizer.nextToken().trim())));
                int j7 = vector.size();
                initialSelections[l4] = new int[j7];
                for(int i8 = 0; i8 < j7; i8++)
                    initialSelections[l4][i8] = ((Integer)vector.elementAt(i8)).intValue();

            }
            // Set numbers are tried in rising order, so for an atom listed in several sets the
            // highest set number wins.
            for(int i7 = 0; i7 <= 63; i7++)
            {
                String s4 = new StringBuffer().append(String.valueOf(l4)).append(".").append(i7).toString();
                String s5 = getParameter(new StringBuffer().append("set").append(s4).append("|atomSet").append(s4).toString());
                if(s5 != null)
                    parseAtomSet(s5, l4, i7);
            }

            for(int j7 = 0; j7 <= 63; j7++)
            {
                String s6 = new StringBuffer().append(String.valueOf(l4)).append(".").append(j7).toString();
                String s7 = getParameter(new StringBuffer().append("bondSet").append(s6).toString());
                if(s7 != null)
                    parseBondSet(s7, l4, j7);
            }

        }

        if(debugLevel != 0)
        {
            System.err.print("number of cells: ");
            System.err.println(k);
        }
        // documents stays null until startstop starts loading; getMolCount and several getters
        // test for that.
        documents = null;
        centers = new DPoint3[l3];
        molSpecs = new String[l3];
        selectedAtoms = null;
        scriptLists = null;
        scripters = null;
        labels = new String[j4];
        actionBValues = new String[i5];
        actionBStates = new byte[i5];
        checkPairs = new String[k5][2];
        checkStates = new boolean[k5];
        checkKinds = new byte[k5];
        texts = new String[l5];
        textEnabled = new boolean[l5];
        imageSources = new String[i6][2];
        images = new Image[i6][2];
        imageTitles = new String[i6];
        // Components are built first, parseCells then fills the data arrays, and refreshAll(true)
        // at the end copies that data into the visible components.
        buildPanels(as1, ai, cellSizes, l);
        parseCells(as, as1);
        String s8;
        // The spin parameter is sent with index -1 and each spinN with its molecule index;
        // parseSpin returns null for an empty value.
        if((s8 = getParameter("spin")) != null)
            setSpin(-1, parseSpin(s8));
        for(int k4 = 0; k4 < l3; k4++)
        {
            String s9;
            if((s9 = getParameter(new StringBuffer().append("spin").append(k4).toString())) != null)
                setSpin(k4, parseSpin(s9));
            String s10;
            // A per-molecule script replaces that molecule's load specification (see setScript).
            if((s10 = getParameter(new StringBuffer().append("script").append(k4).toString())) != null)
                setScript(k4, s10);
        }

        // The plain script parameter applies to molecule 0 only when no script0 was given.
        if(l3 > 0 && (scriptLists == null || scriptLists[0] == null))
        {
            String s11;
            if((s11 = getParameter("script")) != null)
                setScript(0, s11);
        }
        refreshAll(true);
        // Pushes the final display options to every canvas through this class's override of
        // setDispopts.
        setDispopts(painterCommon.getOptions());
    }

    /**
     * Records set number j for each listed atom of molecule i, growing the pending array to the
     * largest index plus one while keeping earlier entries. Example: "2, 5" with j = 3 gives a
     * length-6 array whose entries 2 and 5 are 3. A token that is not an integer throws
     * NumberFormatException.
     */
    private void parseAtomSet(String s, int i, int j)
    {
        StringTokenizer stringtokenizer = new StringTokenizer(s, ",");
        Vector vector = new Vector();
        int k = -1;
        Integer integer;
        for(; stringtokenizer.hasMoreTokens(); vector.addElement(integer))
        {
            integer = Integer.valueOf(stringtokenizer.nextToken().trim());
            int l = ((Number) (integer)).intValue();
            if(l > k)
                k = l;
        }

        // A fresh array leaves every unlisted atom at set 0.
        if(atomSetSeqs[i] == null)
            atomSetSeqs[i] = new int[k + 1];
        else
        if(atomSetSeqs[i].length <= k)
        {
            int ai[] = new int[k + 1];
            System.arraycopy(atomSetSeqs[i], 0, ai, 0, atomSetSeqs[i].length);
            atomSetSeqs[i] = ai;
        }
        int i1 = vector.size();
        for(int j1 = 0; j1 < i1; j1++)
            atomSetSeqs[i][((Integer)vector.elementAt(j1)).intValue()] = j;

    }

    /**
     * Each comma token is a dash-separated chain of atom indices, and every neighbouring pair
     * becomes a pending bond entry {set, lower atom, higher atom}. Example: "3-1-4" with set 2
     * adds {2, 1, 3} and {2, 1, 4}; a token with one index adds nothing.
     */
    private void parseBondSet(String s, int i, int j)
    {
        if(bondSetSeqs[i] == null)
            bondSetSeqs[i] = new Vector();
        StringTokenizer stringtokenizer = new StringTokenizer(s, ",");
        do
        {
            if(!stringtokenizer.hasMoreTokens())
                break;
            String s1 = stringtokenizer.nextToken();
            StringTokenizer stringtokenizer1 = new StringTokenizer(s1, "-");
            int k = -1;
            while(stringtokenizer1.hasMoreTokens()) 
            {
                int l = Integer.parseInt(stringtokenizer1.nextToken());
                if(k >= 0)
                {
                    int ai[] = new int[3];
                    ai[0] = j;
                    // The pair is stored in rising order, matching the order setBondSetSeq gives
                    // its own pair before it searches.
                    if(k < l)
                    {
                        ai[1] = k;
                        ai[2] = l;
                    } else
                    {
                        ai[1] = l;
                        ai[2] = k;
                    }
                    bondSetSeqs[i].addElement(ai);
                }
                k = l;
            }
        } while(true);
    }

    public void startstop(boolean stop)
    {
        // On the first start, begin loading the molecules given as parameters.
        if(documents == null && !stop && molSpecs != null)
        {
            // One document slot per molecule; each loader's id is the molecule index and the last
            // argument says whether the molecule has a script.
            documents = new MDocument[molSpecs.length];
            Vector avector[] = scriptLists;
            for(int i = 0; i < molSpecs.length; i++)
            {
                boolean flag1 = avector != null && avector[i] != null;
                startLoader(molSpecs[i], null, i, flag1);
            }

            // The mol parameter uses id -1, which callback spreads over the cells that are still
            // empty.
            if(molParam != null)
                startLoader(molParam, null, -1L, avector != null && avector.length != 0 && avector[0] != null);
            // Clearing the specifications keeps this block from running again on later starts.
            molSpecs = null;
            molParam = null;
        }
        super.startstop(stop);
        // An open sketch module is told whether the panel stops.
        if(sketch != null)
            sketch.modfunc(new Boolean(stop));
        if(stop)
            scripterModule = null;
    }

    /**
     * Parses layout string as[i] into grid numbers ai[i], type letters as1[i] and per-type counts
     * ai1[i]. ai[i] starts with the cell's grid height and width, then holds eight numbers per
     * component in the order buildPanels reads them: gridy, gridx, gridheight, gridwidth, anchor,
     * fill, weighty, weightx. An unknown type letter, anchor or fill, or a number that does not
     * parse, throws IllegalArgumentException naming the parameter.
     */
    protected void parseLayout(int i, String as[], String as1[], int ai[][], int ai1[][])
        throws IllegalArgumentException
    {
        // Maps each known component type letter to a 1-based column of the count row, 0 marking
        // every other character; the columns follow the count arrays: molecules, labels, buttons,
        // checkboxes, texts, images.
        int ai2[] = new int[256];
        ai2[77] = 1;
        ai2[76] = 2;
        ai2[66] = 3;
        ai2[67] = 4;
        ai2[84] = 5;
        ai2[73] = 6;
        StringBuffer stringbuffer = new StringBuffer();
        Vector vector = new Vector();
        setTokenText(as[i]);
        String s = new StringBuffer().append("Bad applet parameter \"").append(i != 0 ? "layout" : "layoutH").append("\": \"").toString();
        try
        {
            vector.addElement(Integer.valueOf(nextNonEmptyTokenOr("")));
            vector.addElement(Integer.valueOf(nextNonEmptyTokenOr("")));
            int j = 0;
            while(tokenText != null) 
            {
                String s1 = nextNonEmptyTokenOr("");
                char c = s1.charAt(0);
                int k = ai2[c];
                if(k == 0)
                    throw new IllegalArgumentException(s.concat(s1).concat("\": not one of the known component types 0, M, L, B, C, or T."));
                ai1[i][k - 1]++;
                if(debugLevel != 0)
                {
                    System.err.print("constraints for component type ");
                    System.err.println(s1);
                }
                stringbuffer.append(c);
                vector.addElement(Integer.valueOf(nextNonEmptyTokenOr("")));
                vector.addElement(Integer.valueOf(nextNonEmptyTokenOr("")));
                // Height and width are optional: a missing value, or a token that starts the next
                // component, is pushed back and 1 is used.
                String s2 = nextTokenOrDefault("1");
                Integer integer = new Integer(1);
                if(s2 == null || ai2[s2.charAt(0)] != 0)
                    rewindToken();
                else
                    integer = Integer.valueOf(s2);
                vector.addElement(integer);
                s2 = nextTokenOrDefault("1");
                integer = new Integer(1);
                if(s2 == null || ai2[s2.charAt(0)] != 0)
                    rewindToken();
                else
                    integer = Integer.valueOf(s2);
                vector.addElement(integer);
                // Anchor letters map to the GridBagConstraints values CENTER (10) and NORTH (11)
                // round to NORTHWEST (18); "c" or a missing anchor gives CENTER.
                s2 = nextTokenOrDefault("c");
                int i1 = 10;
                if(s2 != null && ai2[s2.charAt(0)] == 0)
                {
                    if(s2.equals("n"))
                        i1 = 11;
                    else
                    if(s2.equals("ne"))
                        i1 = 12;
                    else
                    if(s2.equals("e"))
                        i1 = 13;
                    else
                    if(s2.equals("se"))
                        i1 = 14;
                    else
                    if(s2.equals("s"))
                        i1 = 15;
                    else
                    if(s2.equals("sw"))
                        i1 = 16;
                    else
                    if(s2.equals("w"))
                        i1 = 17;
                    else
                    if(s2.equals("nw"))
                        i1 = 18;
                    else
                    if(!s2.equals("c"))
                        throw new IllegalArgumentException(s.concat(s2).concat("\": not one of the known anchor types c, n, ne, e, se, s, sw, w, nw."));
                } else
                {
                    rewindToken();
                }
                vector.addElement(new Integer(i1));
                // Fill letters map to the GridBagConstraints values NONE 0, BOTH 1, HORIZONTAL 2
                // and VERTICAL 3; "n" or a missing fill gives NONE.
                s2 = nextTokenOrDefault("n");
                int j1 = 0;
                if(s2 != null && ai2[s2.charAt(0)] == 0)
                {
                    if(s2.equals("h"))
                        j1 = 2;
                    else
                    if(s2.equals("v"))
                        j1 = 3;
                    else
                    if(s2.equals("b"))
                        j1 = 1;
                    else
                    if(!s2.equals("n"))
                        throw new IllegalArgumentException(s.concat(s2).concat("\": not one of the known fill types n, h, v, b."));
                } else
                {
                    rewindToken();
                }
                vector.addElement(new Integer(j1));
                // Two optional weights, each defaulting to 0, stored as weighty then weightx.
                for(int k1 = 0; k1 < 2; k1++)
                {
                    integer = new Integer(0);
                    s2 = nextTokenOrDefault("0");
                    if(s2 == null || ai2[s2.charAt(0)] != 0)
                        rewindToken();
                    else
                        integer = Integer.valueOf(s2);
                    vector.addElement(integer);
                }

                j++;
            }
        }
        catch(NumberFormatException numberformatexception)
        {
            throw new IllegalArgumentException(s.concat(numberformatexception.getMessage()).concat("\": not an integer."));
        }
        // For the default layout the result is {1, 1, 0, 0, 1, 1, 10, 1, 1, 1} with type letters
        // "M".
        ai[i] = new int[vector.size()];
        for(int l = 0; l < vector.size(); l++)
            ai[i][l] = ((Integer)vector.elementAt(l)).intValue();

        as1[i] = stringbuffer.toString();
    }

    /**
     * Reads the per-template settings in s against the type letters s1 of the matching layout: a
     * size for each molecule canvas, a font for labels, buttons, checkboxes and texts, button text
     * and target, checkbox text and group, and text width and editability. The offsets i to j1
     * give where this template's entries start in the shared per-template arrays. Each token must
     * begin with the letter the layout expects at that position, otherwise
     * IllegalArgumentException.
     */
    protected void parseCellParams(String s, String s1, Dimension adimension[], int i, int j, int k, int l, int i1, 
            int j1)
        throws IllegalArgumentException
    {
        setTokenText(s);
        // Group numbers in this string count from the groups that existed before it.
        int k1 = checkGroupLists.size();
        String s2 = new StringBuffer().append("Bad applet parameter \"").append(s).append("\": \"").toString();
        try
        {
            int l1 = 0;
            while(tokenText != null) 
            {
                char c = s1.charAt(l1);
                String s3 = nextNonEmptyTokenOr("");
                if(c != s3.charAt(0))
                    throw new IllegalArgumentException(s2.concat(s3).concat("\": bad component type; ").concat(String.valueOf(c)).concat(" is required here."));
                if(debugLevel != 0)
                {
                    System.err.print("default parameters for component type ");
                    System.err.println(s3);
                }
                if(c == 'M')
                {
                    // Width then height of the canvas, each defaulting to 1.
                    int i2 = Integer.parseInt(nextNonEmptyTokenOr("1"));
                    int k2 = Integer.parseInt(nextNonEmptyTokenOr("1"));
                    adimension[i++] = new Dimension(i2, k2);
                } else
                if(c == 'I')
                    j1++;
                else
                {
                    // A font spec is a point size followed by optional "b" and "i", which add
                    // Font.BOLD 1 and Font.ITALIC 2; the size ends at the first flag letter.
                    // Example: "12bi" gives size 12, style 3; "10" gives plain size 10.
                    String s4 = nextNonEmptyTokenOr("");
                    int j2 = s4.indexOf('b');
                    int k3 = s4.indexOf('i');
                    int j3 = -1;
                    int k4 = 0;
                    if(j2 != -1)
                    {
                        k4 = 1;
                        j3 = j2;
                    }
                    if(k3 != -1)
                    {
                        k4 |= 2;
                        if(j3 == -1 || k3 < j2)
                            j3 = k3;
                    }
                    if(j3 == -1)
                        j3 = s4.length();
                    int i4 = Integer.parseInt(s4.substring(0, j3));
                    Font font;
                    if(c == 'T')
                    {
                        // Text components get a monospaced family; the other types use the
                        // painter's font factory.
                        String s5 = MolPanel.JAVA10AWT ? "Courier" : "Monospaced";
                        font = new Font(s5, k4, i4);
                    } else
                    {
                        font = MolPainter.makeFont(k4, i4, painterCommon);
                    }
                    // Reuse an equal font that is already in use
                    Font font1 = sharedFont(font, labelFonts, j);
                    font1 = sharedFont(font1, actionBFonts, k);
                    font1 = sharedFont(font1, checkFonts, l);
                    font1 = sharedFont(font1, textFonts, i1);
                    if(c == 'L')
                    {
                        labelFonts[j++] = font1;
                    } else
                    if(c == 'B')
                    {
                        actionBFonts[k] = font1;
                        actionBTexts[k] = nextNonEmptyTokenOr("");
                        actionBTargets[k++] = nextNonEmptyTokenOr("");
                    } else
                    if(c == 'C')
                    {
                        checkFonts[l] = font1;
                        checkTexts[l] = nextNonEmptyTokenOr("");
                        int l3 = s3.length();
                        int j4 = -1;
                        // A type token "Cg" opens a new group; "Cg" followed by n joins group n
                        // counted from this string's first group, opening it when n equals the
                        // current group count, and a larger n throws. Example: with no earlier
                        // groups, "Cg0", "Cg0", "Cg" put the first two checkboxes in group 0 and
                        // start group 1 with the third.
                        if(l3 > 1 && s3.charAt(1) == 'g')
                        {
                            int l4 = checkGroupLists.size();
                            if(l3 > 2)
                                j4 = k1 + Integer.parseInt(s3.substring(2));
                            else
                                j4 = l4;
                            if(j4 > l4)
                                throw new IllegalArgumentException(s2.concat(String.valueOf(j4)).concat("\": checkbox group number bigger than the total number of checkboxes so far, ").concat(String.valueOf(l4)));
                            Vector vector;
                            if(j4 == l4)
                            {
                                vector = new Vector();
                                checkGroupLists.addElement(vector);
                            } else
                            {
                                vector = (Vector)checkGroupLists.elementAt(j4);
                            }
                            vector.addElement(new Integer(l));
                        }
                        // A checkbox outside any group keeps -1.
                        checkGroupIds[l++] = j4;
                    } else
                    if(c == 'T')
                    {
                        textFonts[i1] = font1;
                        String s6 = nextNonEmptyTokenOr("");
                        // The first token is the field width in columns; when it is not an integer
                        // it is pushed back and 10 is used.
                        try
                        {
                            textFlags[i1] = (short)Integer.parseInt(s6);
                        }
                        catch(Exception exception)
                        {
                            textFlags[i1] = 10;
                            rewindToken();
                        }
                        s6 = nextNonEmptyTokenOr("");
                        // "rw" sets bit 0x4000, which buildPanels turns into an editable field;
                        // "r" leaves it read-only and any other token is pushed back for the next
                        // component.
                        if(s6.equals("rw"))
                            textFlags[i1] |= 0x4000;
                        else
                        if(!s6.equals("r"))
                            rewindToken();
                        i1++;
                    }
                }
                l1++;
            }
        }
        catch(NumberFormatException numberformatexception)
        {
            throw new IllegalArgumentException(s2.concat(numberformatexception.getMessage()).concat("\": not an integer."));
        }
    }

    /**
     * Creates the components of every visible cell in row-major order and lays them out in
     * GridBagLayout sub-panels, using the header template for the first headerRows cells and the
     * body template for the rest. Each new component is appended to the list of its type, so its
     * list position is its visible slot, and it takes font and size from its template slot. With
     * border i not zero, strips i pixels thick separate neighbouring cells; scrollbars go right of
     * and below the grid when rows or columns exceed the visible counts.
     */
    protected void buildPanels(String as[], int ai[][], Dimension adimension[], int i)
    {
        String s = System.getProperty("java.version");
        int j = 0;
        int k = 0;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        GridBagLayout layoutmanager = new GridBagLayout();
        setLayout(layoutmanager);
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        // Outer constraints: each sub-panel fills its area and shares extra space.
        gridbagconstraints.fill = 1;
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.weightx = 1.0D;
        gridbagconstraints.weighty = 1.0D;
        GridBagLayout gridbaglayout = new GridBagLayout();
        GridBagConstraints gridbagconstraints1 = new GridBagConstraints();
        Panel panel = new Panel();
        panel.setLayout(gridbaglayout);
        int i2 = 0;
        int j2 = 0;
        int k2 = 0;
        int l2 = 0;
        Color color = getBackground();
        // The separator color contrasts with the background: darker on a bright background,
        // brighter on a dark one.
        Color color1 = MolPainterCommon.isBrightColor(color) ? color.darker() : color.brighter();
        int i3 = 0;
        int j3 = 0;
        for(int k3 = 0; k3 < visibleRows * visibleCols; k3++)
        {
            int l3 = 2;
            if(debugLevel != 0)
            {
                System.err.print("row=");
                System.err.print(i2);
                System.err.print(" col=");
                System.err.println(j2);
            }
            // Visible cells before headerRows use the header template.
            int i4 = k3 >= headerRows ? 1 : 0;
            int ai1[] = ai[i4];
            String s1 = as[i4];
            for(int j4 = 0; j4 < s1.length(); j4++)
            {
                Component component = null;
                // Reads this component's eight numbers from the template, with gridy and gridx
                // shifted by the cell's grid origin k2, l2.
                gridbagconstraints1.gridy = k2 + ai1[l3++];
                gridbagconstraints1.gridx = l2 + ai1[l3++];
                gridbagconstraints1.gridheight = ai1[l3++];
                gridbagconstraints1.gridwidth = ai1[l3++];
                gridbagconstraints1.anchor = ai1[l3++];
                gridbagconstraints1.fill = ai1[l3++];
                gridbagconstraints1.weighty = ai1[l3++];
                gridbagconstraints1.weightx = ai1[l3++];
                int k4 = -1;
                switch(s1.charAt(j4))
                {
                case 66: // 'B'
                    // Here and in the cases below, the running count of a type maps to a template
                    // slot: the first headerRows * count[0] components cycle through the header
                    // slots, later ones through the body slots after them. Example: molCounts {1,
                    // 2} with 3 header cells gives slots 0, 0, 0, 1, 2, 1, 2 for the first seven
                    // canvases.
                    int l4 = headerRows * actionBCounts[0];
                    if(k1 < l4)
                        k4 = actionBCounts[0] <= 0 ? -1 : k1 % actionBCounts[0];
                    else
                        k4 = actionBCounts[0] + ((k1 - l4) % actionBCounts[1]);
                    Vector vector1 = actionBButtons;
                    MolButton molbutton = new MolButton("");
                    component = molbutton;
                    vector1.addElement(molbutton);
                    molbutton.setLabels(actionBTexts[k4], null);
                    molbutton.setFont(actionBFonts[k4]);
                    molbutton.setFlags(2);
                    k1++;
                    break;

                case 67: // 'C'
                    int i5 = headerRows * checkCounts[0];
                    if(j1 < i5)
                        k4 = checkCounts[0] <= 0 ? -1 : j1 % checkCounts[0];
                    else
                        k4 = checkCounts[0] + ((j1 - i5) % checkCounts[1]);
                    MolButton molbutton2 = new MolButton("", 1);
                    component = molbutton2;
                    // Both states start with the template text; refreshCells later sets the cell's
                    // own two texts.
                    molbutton2.setLabels(checkTexts[k4], checkTexts[k4]);
                    molbutton2.setFont(checkFonts[k4]);
                    molbutton2.setFlags(2);
                    checkButtons.addElement(component);
                    j1++;
                    break;

                case 76: // 'L'
                    int j5 = headerRows * labelCounts[0];
                    if(i1 < j5)
                        k4 = labelCounts[0] <= 0 ? -1 : i1 % labelCounts[0];
                    else
                        k4 = labelCounts[0] + ((i1 - j5) % labelCounts[1]);
                    MolButton molbutton4 = new MolButton("");
                    component = molbutton4;
                    molbutton4.setFlags(1);
                    molbutton4.setFont(labelFonts[k4]);
                    labelButtons.addElement(component);
                    i1++;
                    break;

                case 77: // 'M'
                    int k5 = headerRows * molCounts[0];
                    if(j < k5)
                        k4 = molCounts[0] <= 0 ? -1 : j % molCounts[0];
                    else
                        k4 = molCounts[0] + ((j - k5) % molCounts[1]);
                    ViewCanvas viewcanvas = new ViewCanvas(this);
                    component = viewcanvas;
                    viewcanvas.setReqSize(adimension[k4]);
                    canvases.addElement(component);
                    // The constraints object is reused for every component, so a clone is stored
                    // for putting the canvas back after it was detached or sketched.
                    canvasConstraints.put(component, gridbagconstraints1.clone());
                    // Records the canvas's sub-panel so setWinmode, openSketch and callback can
                    // remove and re-add it.
                    cellPanels[j] = panel;
                    j++;
                    break;

                case 84: // 'T'
                    int l5 = headerRows * textCounts[0];
                    if(l1 < l5)
                        k4 = textCounts[0] <= 0 ? -1 : l1 % textCounts[0];
                    else
                        k4 = textCounts[0] + ((l1 - l5) % textCounts[1]);
                    // The low 14 bits hold the column count; 0 gives a text field without a set
                    // width.
                    int j6 = textFlags[k4] & 0x3fff;
                    Object obj;
                    // When the JAVA11AWT_OBJ helper exists it creates the component by a name that
                    // carries the column count; otherwise forceTextArea picks a TextArea over a
                    // TextField.
                    if(MolPanel.JAVA11AWT_OBJ != null)
                        obj = (TextComponent)MolPanel.JAVA11AWT_OBJ.callback(new StringBuffer().append("TextArea").append(j6 <= 0 ? 0 : j6).toString(), null);
                    else
                    if(forceTextArea)
                        obj = new TextArea();
                    else
                    if(j6 > 0)
                        obj = new TextField(j6);
                    else
                        obj = new TextField("");
                    TextComponent textcomponent = (TextComponent)obj;
                    component = textcomponent;
                    textcomponent.setFont(textFonts[k4]);
                    // Only fields whose setting had "rw" can be edited.
                    textcomponent.setEditable((textFlags[k4] & 0x4000) != 0);
                    textComponents.addElement(component);
                    l1++;
                    break;

                case 73: // 'I'
                    int i6 = headerRows * imageCounts[0];
                    if(k < i6)
                        k4 = imageCounts[0] <= 0 ? -1 : k % imageCounts[0];
                    else
                        k4 = imageCounts[0] + ((k - i6) % imageCounts[1]);
                    MolButton molbutton1 = new MolButton("");
                    component = molbutton1;
                    imageButtons.addElement(component);
                    k++;
                    break;
                }
                if(component == null)
                    component = new Canvas();
                gridbaglayout.setConstraints(component, gridbagconstraints1);
                panel.add(component);
            }

            // Separator strips always take full weight.
            gridbagconstraints1.weightx = 1.0D;
            gridbagconstraints1.weighty = 1.0D;
            // A horizontal strip goes under every cell outside the last visible row, as wide as
            // the cell; a vertical strip goes right of every cell outside the last visible column
            // and takes one extra grid column.
            boolean flag = i != 0 && i2 < visibleRows - 1;
            if(flag)
            {
                gridbagconstraints1.fill = 2;
                gridbagconstraints1.gridx = l2;
                gridbagconstraints1.gridy = k2 + ai1[0];
                gridbagconstraints1.gridwidth = ai1[1];
                gridbagconstraints1.gridheight = 1;
                ViewCanvas viewcanvas1 = new ViewCanvas();
                viewcanvas1.setBackground(color1);
                viewcanvas1.setReqSize(new Dimension(0, i));
                gridbaglayout.setConstraints(viewcanvas1, gridbagconstraints1);
                panel.add(viewcanvas1);
            }
            if(i != 0 && j2 < visibleCols - 1)
            {
                gridbagconstraints1.fill = 3;
                gridbagconstraints1.gridx = l2 + ai1[1];
                gridbagconstraints1.gridy = k2;
                gridbagconstraints1.gridwidth = 1;
                gridbagconstraints1.gridheight = ai1[0];
                ViewCanvas viewcanvas2 = new ViewCanvas();
                viewcanvas2.setBackground(color1);
                viewcanvas2.setReqSize(new Dimension(i, 0));
                gridbaglayout.setConstraints(viewcanvas2, gridbagconstraints1);
                panel.add(viewcanvas2);
                l2++;
            }
            l2 += ai1[1];
            // After the last column the origin moves down one cell height, plus the strip row when
            // there was one, and back to column 0.
            if(++j2 >= visibleCols)
            {
                j2 = 0;
                k2 += ai1[0];
                if(flag)
                    k2++;
                l2 = 0;
                i2++;
            }
            boolean flag1 = (k3 + 1) < ai.length;
            if((j2 == 0 && flag1 && (k2 + ai[k3 + 1][0]) > 127) || !flag1 || i2 == visibleRows)
            {
                layoutmanager.setConstraints(panel, gridbagconstraints);
                add(panel);
                if(flag1)
                {
                    gridbagconstraints.gridy++;
                    panel = new Panel();
                    panel.setLayout(gridbaglayout = new GridBagLayout());
                    k2 = 0;
                }
            }
            // i3 and j3 track the outer grid extent so the scrollbars can be placed right of and
            // below all sub-panels.
            if((gridbagconstraints.gridx + gridbagconstraints.gridwidth) > i3)
                i3 = gridbagconstraints.gridx + gridbagconstraints.gridwidth;
            if((gridbagconstraints.gridy + gridbagconstraints.gridheight) > j3)
                j3 = gridbagconstraints.gridy + gridbagconstraints.gridheight;
        }

        // Vertical scrollbar over the body rows: its visible amount is the number of visible body
        // rows and its maximum the number of body rows. Example: rows 5, visibleRows 3 with a
        // header give visible 2 and maximum 4; with OLD_AWT_BUG the maximum is rows - visibleRows
        // instead.
        if(visibleRows != rows)
        {
            gridbagconstraints1.weightx = 0.0D;
            gridbagconstraints1.weighty = 1.0D;
            gridbagconstraints1.gridx = i3;
            gridbagconstraints1.gridy = 0;
            gridbagconstraints1.gridwidth = 1;
            gridbagconstraints1.gridheight = j3;
            gridbagconstraints1.fill = 3;
            int l6 = visibleRows - headerRows / visibleCols;
            int j7 = MolPanel.OLD_AWT_BUG ? rows - visibleRows : rows - headerCells / cols;
            add(rowScrollbar = new Scrollbar(1, 0, l6, 0, j7));
            rowScrollbar.setPageIncrement(l6);
            layoutmanager.setConstraints(rowScrollbar, gridbagconstraints1);
            i3++;
        }
        // Horizontal scrollbar over all columns, paged by visibleCols; OLD_AWT_BUG lowers its
        // maximum to cols - visibleCols.
        if(visibleCols != cols)
        {
            gridbagconstraints1.weightx = 1.0D;
            gridbagconstraints1.weighty = 0.0D;
            gridbagconstraints1.gridx = 0;
            gridbagconstraints1.gridy = j3;
            gridbagconstraints1.gridwidth = i3;
            gridbagconstraints1.gridheight = 1;
            gridbagconstraints1.fill = 2;
            int i7 = MolPanel.OLD_AWT_BUG ? cols - visibleCols : cols;
            add(colScrollbar = new Scrollbar(0, 0, visibleCols, 0, i7));
            colScrollbar.setPageIncrement(visibleCols);
            layoutmanager.setConstraints(colScrollbar, gridbagconstraints1);
            j3++;
        }
    }

    /**
     * Reads each cell string of as in cell order against the type letters of its template and
     * stores the values in the arrays over all cells, in the same order as the components. The
     * first headerCells strings belong to header cells. A null cell string reads no tokens and
     * gives blank values: null spec and label, empty texts, state 0 and unchecked boxes.
     */
    protected void parseCells(String as[], String as1[])
        throws IllegalArgumentException
    {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        for(int l1 = 0; l1 < as.length; l1++)
        {
            String s = as[l1];
            if(s != null)
                setTokenText(s);
            String s0 = as1[l1 >= headerCells ? 1 : 0];
            for(int i2 = 0; i2 < s0.length(); i2++)
                switch(s0.charAt(i2))
                {
                case 77: // 'M'
                    molSpecs[i++] = s == null ? null : nextToken();
                    break;

                case 76: // 'L'
                    labels[j++] = s == null ? null : nextToken();
                    break;

                case 66: // 'B'
                    if(s != null)
                    {
                        actionBValues[k] = nextToken();
                        String s1;
                        // The placeholder defaults to "%"; an empty action gives state 1, a
                        // disabled button showing the value, and a non-empty one state 2.
                        if((s1 = nextToken()) == null)
                            s1 = "%";
                        actionBPlaceholders[k] = s1;
                        actionBActions[k] = s1 = nextNonEmptyTokenOr("");
                        actionBStates[k] = s1.length() == 0 ? (byte)1 : 2;
                    } else
                    {
                        actionBValues[k] = "";
                        actionBPlaceholders[k] = "";
                        actionBActions[k] = "";
                        actionBStates[k] = 0;
                    }
                    k++;
                    break;

                case 67: // 'C'
                    if(s != null)
                    {
                        checkPairs[l] = new String[2];
                        checkPairs[l][0] = nextToken();
                        checkPairs[l][1] = nextToken();
                        // Only the token "1" checks the box at start. The next two tokens are the
                        // actions for unchecked and checked; a box with neither gets kind 1 and
                        // stays disabled.
                        checkStates[l] = nextNonEmptyTokenOr("").equals("1");
                        String s2 = nextNonEmptyTokenOr("");
                        String s3 = nextNonEmptyTokenOr("");
                        checkActions[k1] = s2;
                        checkActions[k1 | 1] = s3;
                        checkKinds[l] = s2.length() != 0 || s3.length() != 0 ? (byte)2 : 1;
                    } else
                    {
                        checkPairs[l] = new String[2];
                        checkPairs[l][0] = "";
                        checkPairs[l][1] = "";
                        checkStates[l] = false;
                        checkActions[k1] = "";
                        checkActions[k1 | 1] = "";
                        checkKinds[l] = 0;
                    }
                    l++;
                    k1 += 2;
                    break;

                case 84: // 'T'
                    if(s != null)
                    {
                        texts[i1] = nextToken();
                        textEnabled[i1] = true;
                    } else
                    {
                        texts[i1] = "";
                        textEnabled[i1] = false;
                    }
                    i1++;
                    break;

                case 73: // 'I'
                    if(s != null)
                    {
                        imageSources[j1] = new String[2];
                        imageSources[j1][0] = nextToken();
                        String s4 = nextToken();
                        // An empty second source becomes null, so clicking that image button does
                        // nothing.
                        if(s4 != null && s4.length() == 0)
                            s4 = null;
                        imageSources[j1][1] = s4;
                        imageTitles[j1] = nextToken();
                    }
                    j1++;
                    break;
                }

        }

    }

    /**
     * Mode 1 detaches canvas j into its own frame and mode 0 puts it back into its cell. The frame
     * comes from the MViewFrame module on first use and is set up through callbacks; a detached
     * canvas shows at its canvas scale. On return the painter is fitted to the cell: bounds come
     * from the document, the template cell size becomes the screen, and the scale is tabScale when
     * positive, otherwise the largest scale that fits.
     */
    public synchronized void setWinmode(int i, int j)
    {
        // Returns at once when molecule j has no visible canvas.
        ViewCanvas viewcanvas = getCanvas(j);
        if(viewcanvas == null)
            return;
        viewcanvas.setWindowMode(i);
        MDocument mdocument = viewcanvas.getDocument();
        Frame frame = frames[j];
        if(i == 1 && mdocument != null)
        {
            if(frame == null)
            {
                CallbackIface callbackiface = null;
                try
                {
                    callbackiface = (CallbackIface)MarvinModule.load("view.awt.MViewFrame", this);
                }
                catch(SecurityException securityexception)
                {
                    firewallError(securityexception, null);
                }
                if(callbackiface != null)
                {
                    callbackiface.callback("setIndex", new Integer(j));
                    callbackiface.callback("setViewPanel", this);
                    callbackiface.callback("init", null);
                    callbackiface.callback("setTitle", mdocument);
                }
                frame = frames[j] = (Frame)callbackiface;
            }
            viewcanvas.setReqScale(canvasScales[j]);
        }
        // The canvas leaves its sub-panel in both modes; mode 0 re-adds it below with its saved
        // constraints.
        int k = toVisibleSlot(j, molCounts);
        if(k >= 0)
            cellPanels[k].remove(viewcanvas);
        if(frame != null)
        {
            frame.removeAll();
            if(i == 1)
            {
                frame.setFont(getFont());
                ((CallbackIface)frame).callback("setViewCanvas", viewcanvas);
                frame.pack();
                showWindow(frame);
                MolPanel.changeFocus(frame);
            }
        }
        if(i == 0)
        {
            MolPainter molpainter = viewcanvas.getPainter();
            if(molpainter != null)
            {
                molpainter.setBoundsFor(documents[j]);
                int l;
                // Template slot of molecule j: header molecules cycle through the header slots,
                // the rest through the body slots after them.
                if(j < headerCells * molCounts[0])
                    l = molCounts[0] != 0 ? j % molCounts[0] : -1;
                else
                    l = molCounts[0] + ((j - headerCells * molCounts[0]) % molCounts[1]);
                if(l >= 0)
                {
                    Dimension dimension = cellSizes[l];
                    molpainter.setScreen(dimension);
                    molpainter.setScale(tabScale > 0.0D ? tabScale : molpainter.maxScale(dimension));
                }
            }
            cellPanels[k].add(viewcanvas);
            ((GridBagLayout)cellPanels[k].getLayout()).setConstraints(viewcanvas, (GridBagConstraints)canvasConstraints.get(viewcanvas));
            cellPanels[k].validate();
            if(frame != null)
                hideWindow(frame);
        }
    }

    /**
     * Handles clicks on the three clickable button lists: checkboxes run their actions and keep
     * groups exclusive, action buttons run a script or open a page, and image buttons open a
     * larger image. Always returns true.
     */
    public synchronized boolean mouseUp(Event event, int i, int j)
    {
        if((event.target instanceof MolButton))
        {
            MolButton molbutton = (MolButton)event.target;
            int k;
            if((k = checkButtons.indexOf(molbutton)) != -1)
            {
                // j1 is the checkbox index over all cells and k1 its template slot, whose group
                // number applies in every cell.
                int j1 = indexToCell(k, checkCounts);
                int k1;
                if(k < checkCounts[0] * visibleCols)
                    k1 = k % checkCounts[0];
                else
                    k1 = checkCounts[0] + (k - checkCounts[0] * visibleCols) % checkCounts[1];
                int l1 = checkGroupIds[k1];
                if(l1 != -1)
                {
                    // Uncheck the other members of the checkbox group
                    for(Enumeration enumeration = ((Vector)checkGroupLists.elementAt(l1)).elements(); enumeration.hasMoreElements();)
                    {
                        int k2 = ((Integer)enumeration.nextElement()).intValue();
                        if(k2 != k1)
                        {
                            // A partner's visible index is taken as k + k2 - k1 and its index over
                            // all cells as j1 + k2 - k1, so group members of a cell are addressed
                            // by their template offset from the clicked box.
                            MolButton molbutton2 = (MolButton)checkButtons.elementAt(k + k2 - k1);
                            if(molbutton2.isPressed())
                            {
                                molbutton2.setPressed(false);
                                // A partner that gets unchecked runs its unchecked action before
                                // the clicked box runs its own.
                                runActionC(molbutton2, (j1 + k2) - k1);
                            }
                        }
                    }

                }
                runActionC(molbutton, j1);
            } else
            {
                int l;
                if((l = actionBButtons.indexOf(molbutton)) != -1)
                {
                    int i2 = indexToCell(l, actionBCounts);
                    int l2;
                    if(l < actionBCounts[0] * visibleCols)
                        l2 = l % actionBCounts[0];
                    else
                        l2 = actionBCounts[0] + (l - actionBCounts[0] * visibleCols) % actionBCounts[1];
                    // The target frame comes from the template; the action and placeholder belong
                    // to the clicked cell.
                    String s = actionBTargets[l2];
                    String s1 = actionBActions[i2];
                    String s2 = new StringBuffer().append(actionBPlaceholders[i2]).append('C').toString();
                    int i3;
                    if((i3 = s1.indexOf(s2)) != -1)
                    {
                        // Replace the placeholder with the checkbox states as hex digits
                        StringBuffer stringbuffer = new StringBuffer(s1.substring(0, i3));
                        stringbuffer.append(s1.substring(i3 + s2.length()));
                        Enumeration enumeration1 = checkButtons.elements();
                        // Every four checkboxes in visible order make one hex digit with the first
                        // box as bit 1, and every digit is inserted at the same spot, so later
                        // groups end up in front. Example: four boxes with the first and third
                        // pressed give "5", turning "js:show(%C)" with placeholder "%" into
                        // "js:show(5)"; with no checkboxes the digit is "0".
                        int k3 = 0;
                        int l3 = 1;
                        int i4 = 1;
                        while(enumeration1.hasMoreElements())
                        {
                            if(((MolButton)enumeration1.nextElement()).isPressed())
                                k3 |= l3;
                            i4 = 1;
                            if((l3 <<= 1) == 16)
                            {
                                stringbuffer.insert(i3, Integer.toString(k3, 16));
                                k3 = 0;
                                l3 = 1;
                                i4 = 0;
                            }
                        }

                        if(i4 != 0)
                            stringbuffer.insert(i3, Integer.toString(k3, 16));
                        s1 = stringbuffer.toString();
                    }
                    s1 = s1.trim();
                    // "js:" actions go to the scripter; other actions are resolved against the
                    // page address and shown in the target frame, and a malformed address is only
                    // logged.
                    if(s1.startsWith("js:"))
                        runScripter(s1);
                    else
                    if(s1.length() > 0)
                        try
                        {
                            URL url = new URL(applet.getDocumentBase(), s1);
                            applet.getAppletContext().showDocument(url, s);
                        }
                        catch(MalformedURLException malformedurlexception)
                        {
                            System.err.println("Bad url for button: ".concat(s1));
                            malformedurlexception.printStackTrace();
                        }
                } else
                {
                    int j2;
                    if((j2 = imageButtons.indexOf(molbutton)) != -1)
                    {
                        int j3 = indexToCell(j2, imageCounts);
                        String s3 = imageSources[j3][1];
                        // Without a second image source the click does nothing.
                        if(s3 == null)
                            return true;
                        if(s3.startsWith("js:"))
                            runScripter(s3);
                        else
                        {
                            // The viewer frame and the large image are loaded on the first click
                            // and reused; the frame is initialised again with image, panel and
                            // title on each click.
                            Frame frame = imageFrames[j3];
                            if(frame == null)
                            {
                                frame = (Frame)MarvinModule.load("view.awt.ImageViewFrame", this);
                                imageFrames[j3] = frame;
                            }
                            Image image = images[j3][1];
                            if(image == null)
                                images[j3][1] = image = loadImage(s3);
                            Object aobj[] = new Object[4];
                            aobj[0] = image;
                            aobj[1] = this;
                            aobj[2] = imageTitles[j3];
                            ((CallbackIface)frame).callback("init", aobj);
                            showWindow(frame);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Scroll events from either scrollbar, java.awt.Event ids 601 to 605 (SCROLL_LINE_UP to
     * SCROLL_ABSOLUTE), move the view and are consumed; every other event goes to the superclass.
     */
    public synchronized boolean handleEvent(Event event)
    {
        Object obj = event.target;
        switch(event.id)
        {
        default:
            break;

        case 601:
        case 602:
        case 603:
        case 604:
        case 605:
            if(obj == rowScrollbar || obj == colScrollbar)
            {
                int i = ((Integer)event.arg).intValue();
                if(obj == rowScrollbar)
                {
                    // The row value is capped at rows - visibleRows and shifted by the header row,
                    // so firstRow names a row of the cell grid. Example: rows 5, visibleRows 3
                    // with a header turn values 0 to 2 into firstRow 1 to 3.
                    if(i > rows - visibleRows)
                        i = rows - visibleRows;
                    i += headerCells / cols;
                } else
                if(i > cols - visibleCols)
                    i = cols - visibleCols;
                if((obj == rowScrollbar && i != firstRow) || (obj == colScrollbar && i != firstCol))
                {
                    // Before a real move, canvases that are detached or out of their panel are put
                    // back and an open sketch is destroyed, since the components are about to show
                    // other cells.
                    for(int k = 0; k < documents.length; k++)
                    {
                        ViewCanvas viewcanvas = getCanvas(k);
                        if(viewcanvas != null && (viewcanvas.isWindowMode() || viewcanvas.getParent() == null))
                            setWinmode(0, k);
                    }

                    if(sketch != null)
                    {
                        sketch.modfunc("destroy");
                        sketch = null;
                    }
                }
                // Checkbox states are saved from the buttons while firstRow and firstCol still
                // name the old cells; only then does the position change and the same buttons get
                // refilled for the new cells.
                refreshAll(false);
                if(obj == rowScrollbar)
                    firstRow = i;
                else
                    firstCol = i;
                refreshAll(true);
            }
            return true;
        }
        return super.handleEvent(event);
    }

    /**
     * With selectable cells the navigation keys move the selection, otherwise they scroll. Key
     * codes are the java.awt.Event constants HOME 1000, END 1001, PGUP 1002, PGDN 1003, UP 1004,
     * DOWN 1005, LEFT 1006 and RIGHT 1007. Returns true only when the selection or a scroll
     * position changed.
     */
    public synchronized boolean keyUp(Event event, int i)
    {
        int j = event.key;
        if(selectable)
        {
            int l = getSelectedIndex();
            // Without a selection the start is the top-left body cell of the view, computed with
            // the same formula as the result below.
            if(l < 0)
                l = firstRow * cols - headerCells + molCounts[0] + firstCol;
            int i1 = l % cols;
            int j1 = l / cols;
            // Home goes to column 0 of the first body row, End to the last cell, Up and Down move
            // one row, the page keys visibleRows rows, Left and Right one column; Enter or Return
            // activates the current cell.
            if(j == 1000)
            {
                j1 = headerCells / cols;
                i1 = 0;
            } else
            if(j == 1001)
            {
                j1 = rows - 1;
                i1 = cols - 1;
            } else
            if(j == 1005)
                j1++;
            else
            if(j == 1004)
                j1--;
            else
            if(j == 1003)
                j1 += visibleRows;
            else
            if(j == 1002)
                j1 -= visibleRows;
            else
            if(j == 1007)
                i1++;
            else
            if(j == 1006)
                i1--;
            else
            if(i == 10 || i == 13)
                activateCell(l);
            // The row is clamped to the body rows and the column to 0 .. cols - 1, so a key at an
            // edge leaves the selection unchanged.
            if(j1 < headerCells / cols)
                j1 = headerCells / cols;
            else
            if(j1 >= rows)
                j1 = rows - 1;
            if(i1 < 0)
                i1 = 0;
            else
            if(i1 >= cols)
                i1 = cols - 1;
            // Index rebuilt from row and column; setSelectedIndex scrolls it into view when
            // needed.
            int l1 = (j1 * cols - headerCells + molCounts[0]) + i1;
            if(l1 != l)
            {
                setSelectedIndex(l1);
                return true;
            }
        } else
        if(rowScrollbar != null || colScrollbar != null)
        {
            // Row keys move the vertical scrollbar value within 0 .. maximum - visible, and the
            // move is applied by sending an absolute scroll event to handleEvent.
            int k = rowScrollbar != null ? rowScrollbar.getValue() : 0;
            int i1 = k;
            int j1 = rowScrollbar != null ? rowScrollbar.getVisible() : 0;
            int k1 = rowScrollbar != null ? rowScrollbar.getMaximum() - j1 : 0;
            int i2;
            if(j == 1000)
                i2 = 0;
            else
            if(j == 1001)
                i2 = k1;
            else
            if(j == 1005)
                i2 = k + 1;
            else
            if(j == 1004)
                i2 = k - 1;
            else
            if(j == 1003)
                i2 = k + j1;
            else
            if(j == 1002)
                i2 = k - j1;
            else
                i2 = k;
            if(i2 > k1)
                i2 = k1;
            if(i2 < 0)
                i2 = 0;
            if(i2 != k)
            {
                rowScrollbar.setValue(i2);
                handleEvent(new Event(rowScrollbar, 605, new Integer(i2)));
                return true;
            }
            // Left and Right are tried on the column scrollbar only when the row position did not
            // change.
            if(colScrollbar != null)
            {
                int l = colScrollbar.getValue();
                int j2 = l;
                int k2 = colScrollbar.getVisible();
                int l2 = colScrollbar.getMaximum() - k2;
                if(j == 1007)
                    j2 = l + 1;
                else
                if(j == 1006)
                    j2 = l - 1;
                if(j2 > l2)
                    j2 = l2;
                if(j2 < 0)
                    j2 = 0;
                if(j2 != l)
                {
                    colScrollbar.setValue(j2);
                    handleEvent(new Event(colScrollbar, 605, new Integer(j2)));
                    return true;
                }
            }
        }
        return false;
    }

    protected void refreshView()
    {
        // The list exists only after applyParameters; before that nothing is repainted.
        if(canvases != null)
        {
            for(int i = 0; i < canvases.size(); i++)
                ((ViewCanvas)canvases.elementAt(i)).repaint();

        }
    }

    /**
     * Runs the action of checkbox i for its current state: slot 2i when unchecked, 2i + 1 when
     * checked, e.g. checkbox 3 pressed uses slot 7. Only "js:" actions run here, and a slot past
     * the action array is ignored.
     */
    private void runActionC(MolButton molbutton, int i)
    {
        int j = i << 1;
        if(molbutton.isPressed())
            j |= 1;
        if(j < checkActions.length)
        {
            String s = checkActions[j];
            if(s.startsWith("js:"))
                runScripter(s);
        }
    }

    /**
     * Passes the new atom size on to every painter created so far.
     */
    public void setAtomsize(double d)
    {
        super.setAtomsize(d);
        if(painters != null)
        {
            for(int i = 0; i < painters.length; i++)
                if(painters[i] != null)
                    painters[i].setAtomSize(d);

        }
    }

    /**
     * Painters created so far rebuild their fonts after the atom font changes.
     */
    public void setAtomFont(Font font)
    {
        super.setAtomFont(font);
        if(painters != null)
        {
            for(int i = 0; i < painters.length; i++)
            {
                MolPainter molpainter = painters[i];
                if(molpainter != null)
                    molpainter.resetFonts();
            }

        }
    }

    /**
     * Before loading starts the count comes from molSpecs, afterwards from documents; both are
     * sized to the molecule total of all cells.
     */
    public int getMolCount()
    {
        return documents == null ? molSpecs.length : documents.length;
    }

    public String getL(int i)
    {
        // A visible label is read from its button, so the text on screen wins; a hidden one comes
        // from the stored array.
        int j = toVisibleSlot(i, labelCounts);
        if(j >= 0)
            return ((MolButton)labelButtons.elementAt(j)).getText();
        else
            return labels[i];
    }

    public void setL(int i, String s)
    {
        int j = toVisibleSlot(i, labelCounts);
        if(j >= 0)
            ((MolButton)labelButtons.elementAt(j)).setText(0, s);
        // The stored text is updated in every case, so it survives scrolling.
        labels[i] = s;
        validate();
    }

    /**
     * Sets the action of button i over all cells: a non-empty action gives state 2 and enables a
     * visible button, an empty one state 1, null state 0. A visible button's text changes only at
     * the next refresh.
     */
    public void setActionB(int i, String s)
    {
        actionBActions[i] = s;
        int j = toVisibleSlot(i, actionBCounts);
        boolean flag = s != null && s.length() != 0;
        actionBStates[i] = flag ? (byte)2 : s != null ? (byte)1 : 0;
        if(j >= 0)
            ((MolButton)actionBButtons.elementAt(j)).setEnabled(flag);
    }

    /**
     * i is an action slot: i >> 1 is the checkbox and i ^ 1 the slot of its other state. Kind 2
     * and an enabled box need a non-empty action in either slot, kind 1 a non-null one, otherwise
     * 0. Example: i = 5 sets the checked action of checkbox 2 and looks at slot 4.
     */
    public void setActionC(int i, String s)
    {
        checkActions[i] = s;
        String s1 = checkActions[i ^ 1];
        int j = s != null || s1 != null ? 1 : 0;
        boolean flag = s != null && s.length() != 0;
        boolean flag1 = s1 != null && s1.length() != 0;
        boolean flag2 = flag || flag1;
        checkKinds[i >> 1] = flag2 ? (byte)2 : j != 0 ? (byte)1 : 0;
        int k = toVisibleSlot(i >> 1, checkCounts);
        if(k >= 0)
            ((MolButton)checkButtons.elementAt(k)).setEnabled(flag2);
    }

    public boolean getC(int i)
    {
        // A visible checkbox is read from its button, a hidden one from the stored state.
        int j = toVisibleSlot(i, checkCounts);
        if(j >= 0)
            return ((MolButton)checkButtons.elementAt(j)).isPressed();
        else
            return checkStates[i];
    }

    public void setC(int i, boolean flag)
    {
        // The stored state is updated in every case, so it survives scrolling.
        checkStates[i] = flag;
        int j = toVisibleSlot(i, checkCounts);
        if(j >= 0)
            ((MolButton)checkButtons.elementAt(j)).setPressed(flag);
    }

    public String getT(int i)
    {
        int j = toVisibleSlot(i, textCounts);
        if(j >= 0)
            return ((TextComponent)textComponents.elementAt(j)).getText();
        else
            return texts[i];
    }

    public void setT(int i, String s)
    {
        // null disables the field and shows empty text; the stored copy keeps both for scrolling.
        boolean flag = s != null;
        String s1 = flag ? s : "";
        texts[i] = s1;
        textEnabled[i] = flag;
        int j = toVisibleSlot(i, textCounts);
        if(j >= 0)
        {
            TextComponent textcomponent = (TextComponent)textComponents.elementAt(j);
            textcomponent.enable(flag);
            textcomponent.setText(s1);
        }
    }

    public void setForceTextArea(boolean flag)
    {
        // Affects only text components built afterwards by buildPanels, and only while the
        // JAVA11AWT_OBJ helper is absent.
        forceTextArea = flag;
    }

    /**
     * Stores document mdocument for molecule i and shows it on its canvas and detached frame. A
     * missing painter is created and forces a reset; a reset clears the painter transform, applies
     * the atom size, centers the view and recomputes the stored center. A reset document whose
     * molecule movie holds more than one molecule starts animating.
     */
    private synchronized void setMolecule(int i, MDocument mdocument, boolean flag)
    {
        if(debugLevel > 1)
            System.err.println(new StringBuffer().append("ViewPanel.setMols(#").append(Long.toHexString(i)).append(", ").append(mdocument).append(", ").append(flag).append("): making it visible").toString());
        MolPainter molpainter = painters[i];
        if(molpainter == null)
        {
            flag = true;
            painters[i] = molpainter = new MolPainter(painterCommon);
        }
        if(flag)
        {
            molpainter.setIdentityTransform();
            molpainter.setAtomSize(atomSize);
            molpainter.setCentralized(true);
        }
        documents[i] = mdocument;
        applySelection(i);
        if(flag)
        {
            if(mdocument != null)
                centers[i] = mdocument.calcCenter();
            else
                centers[i] = null;
        }
        ViewCanvas viewcanvas = getCanvas(i);
        if(viewcanvas != null)
        {
            // Without a reset null is passed instead of the painter.
            viewcanvas.setDocument(mdocument, flag ? molpainter : null, i);
            viewcanvas.setCenter(centers[i]);
            viewcanvas.setReqScale(canvasScales[i]);
        }
        Component component = frames[i];
        if(component != null)
        {
            ((CallbackIface)component).callback("setTitle", mdocument);
            if(flag && component.isVisible())
            {
            }
        }
        if(flag && mdocument != null)
        {
            MMoleculeMovie mmoleculemovie = mdocument.getMoleculeMovie();
            if(mmoleculemovie != null && mmoleculemovie.getMoleculeCount() > 1)
                animate(String.valueOf(i));
        }
    }

    /**
     * Loads spec s with options s1 into molecule i; index -1 targets every cell, -2 only cells
     * left null or holding an empty document, and results come back through callback
     * "MolLoaderFinished". A blank spec loads nothing and clears instead: every cell for -1, none
     * for -2, cell i otherwise.
     */
    public void setM(int i, String s, String s1)
    {
        boolean flag = debugLevel > 1;
        String s2 = !flag ? null : new StringBuffer().append("ViewPanel.setM(").append(i).append(", ...): ").toString();
        if(s == null || s.trim().length() == 0)
        {
            if(flag)
                System.err.println(new StringBuffer().append(s2).append("empty molecule").toString());
            if(i == -1L)
            {
                MDocument amdocument[] = this.documents;
                if(amdocument != null)
                {
                    for(int j = 0; j < amdocument.length; j++)
                        molLoaded(null, j);

                }
            } else
            if(i != -2L)
                molLoaded(null, i);
            return;
        }
        if(flag)
            System.err.println(new StringBuffer().append(s2).append("starting loader").toString());
        // Slots set to null here are the ones callback fills from the loaded molecules.
        MDocument amdocument1[] = this.documents;
        if(amdocument1 != null)
            if(i == -1L)
            {
                for(int k = 0; k < amdocument1.length; k++)
                    amdocument1[k] = null;

            } else
            if(i == -2L)
            {
                // Index -2 frees only the cells that hold an empty document; the loaded
                // molecules later fill the null slots.
                for(int l = 0; l < amdocument1.length; l++)
                {
                    MDocument mdocument = amdocument1[l];
                    if(mdocument != null && mdocument.isEmpty())
                        amdocument1[l] = null;
                }

            } else
            if(i < amdocument1.length && amdocument1[i] != null)
                amdocument1[i] = null;
        startLoader(s, s1, i, false);
    }

    public MolPainter getPainter(int i)
    {
        // null before applyParameters created the array; a molecule's painter stays null until it
        // is first shown.
        return painters == null ? null : painters[i];
    }

    public MDocument getDocument(int i)
    {
        return documents != null ? documents[i] : null;
    }

    public void repaintMolComponent(int i)
    {
        Component component = getCanvas(i);
        if(component != null)
            component.repaint();
    }

    // Converts the index of a visible component into the component's index over all cells.
    private int indexToCell(int i, int ai[])
    {
        // ai holds the per-header-cell and per-body-cell counts of one type. Header slots map to
        // grid row 0 and the scrolled column, body slots to firstRow plus their visible row and
        // firstCol plus their visible column. Example: no header, cols 4, visibleCols 2, one per
        // cell, firstRow 1, firstCol 2: slot 3 is visible row 1, column 1, so cell (2, 3) and
        // index 11.
        if(i < ai[0] * headerRows)
        {
            int j = i / (ai[0] * visibleCols);
            int j1 = firstCol + (i / ai[0]) % visibleCols;
            return (j * cols + j1) * ai[0] + i % ai[0];
        } else
        {
            i -= ai[0] * headerRows;
            int k = firstRow + i / (ai[1] * visibleCols);
            int k1 = firstCol + i / ai[1] % visibleCols;
            return ai[0] * headerCells + ((k - headerRows / visibleCols) * cols + k1) * ai[1] + i % ai[1];
        }
    }

    // Converts a component's index over all cells into its index among the visible components, or -1 if it is scrolled out.
    private int toVisibleSlot(int i, int ai[])
    {
        // A null count array counts one component per cell. Header components are visible when
        // their column lies in the scrolled window; body components when their row lies in
        // firstRow up to the last visible body row and their column in firstCol .. firstCol +
        // visibleCols - 1. Example, reversing indexToCell: index 11 with cols 4 is row 2, column
        // 3, which is slot 3.
        int j = ai != null ? ai[0] : 1;
        int k = ai != null ? ai[1] : 1;
        if(i < headerCells * j)
        {
            int l = i - firstCol * j;
            return l < 0 || l >= headerRows * j ? -1 : l;
        }
        int i1 = i - headerCells * j;
        // k1 is the cell-grid row counting the header row, i2 the column.
        int k1 = (i1 / k + headerCells) / cols;
        int i2 = (i1 / k) % cols;
        int j2 = (firstRow + visibleRows) - headerRows / visibleCols;
        if(k1 < firstRow || i2 < firstCol || k1 >= j2 || i2 >= firstCol + visibleCols)
            return -1;
        else
            return headerRows * j + ((k1 - firstRow) * visibleCols + i2 - firstCol) * k + i1 % k;
    }

    public ViewCanvas getCanvas(int i)
    {
        Vector vector = canvases;
        int j = toVisibleSlot(i, molCounts);
        // Returns null for a hidden molecule, or while buildPanels has not yet created that
        // canvas.
        return j < 0 || j >= vector.size() ? null : (ViewCanvas)vector.elementAt(j);
    }

    /**
     * Parses a spin setting split at commas and white space: the first number is an angle in
     * degrees, turned into radians, and up to three more numbers form the axis, (0, 1, 0) when
     * none is given. Example: "30" gives {0.5236, 0, 1, 0}. Returns null for a blank string; a
     * token that is not a number throws NumberFormatException.
     */
    private double[] parseSpin(String s)
        throws NumberFormatException
    {
        StringTokenizer stringtokenizer = new StringTokenizer(s, ", \t\n");
        if(!stringtokenizer.hasMoreTokens())
            return null;
        double ad[] = new double[4];
        ad[0] = (Double.valueOf(stringtokenizer.nextToken()).doubleValue() * 3.141592653589793D) / 180D;
        int i;
        for(i = 0; stringtokenizer.hasMoreTokens() && i < 3; i++)
            ad[i + 1] = Double.valueOf(stringtokenizer.nextToken()).doubleValue();

        if(i == 0)
            ad[2] = 1.0D;
        return ad;
    }

    /**
     * Loads the animator module once and hands it this panel; after a SecurityException it reports
     * and returns null, leaving animator unset so a later call tries again.
     */
    private MarvinModule getAnimator()
    {
        MarvinModule marvinmodule = animator;
        if(marvinmodule == null)
        {
            try
            {
                marvinmodule = animator = (MarvinModule)MarvinModule.load("view.awt.MViewAnimator", this);
            }
            catch(SecurityException securityexception)
            {
                firewallError(securityexception, null);
                return null;
            }
            marvinmodule.modfunc(this);
        }
        return marvinmodule;
    }

    /**
     * Gives molecule i an empty script list and puts the script text in its load specification, so
     * startstop hands it to startLoader with the script flag set. Must run before startstop clears
     * molSpecs.
     */
    private void setScript(int i, String s)
    {
        if(scriptLists == null)
            scriptLists = new Vector[molSpecs.length];
        scriptLists[i] = new Vector();
        molSpecs[i] = s;
    }

    /**
     * Runs molecule i's loaded script commands with a RasMolScripter module created once per
     * molecule. The module receives the command list, the index, this panel and the painter in
     * that order; a Throwable returned by the last call is reported as a script error. Does
     * nothing without commands or painter.
     */
    private void runScript(int i, MolPainter molpainter)
    {
        if(scriptLists == null)
            return;
        Vector vector = scriptLists[i];
        if(vector == null || molpainter == null)
            return;
        if(scripters == null)
            scripters = new MarvinModule[scriptLists.length];
        MarvinModule marvinmodule = scripters[i];
        if(marvinmodule == null)
        {
            marvinmodule = (MarvinModule)MarvinModule.load("view.RasMolScripter", this);
            scripters[i] = marvinmodule;
        }
        marvinmodule.modfunc(vector);
        marvinmodule.modfunc(new Integer(i));
        marvinmodule.modfunc(this);
        Object obj = marvinmodule.modfunc(molpainter);
        if(obj != null && (obj instanceof Throwable))
        {
            Throwable throwable = (Throwable)obj;
            error(new StringBuffer().append("Error in rasmol script:\n").append(throwable.getMessage()).toString(), throwable);
        }
    }

    public synchronized void setDispopts(int i)
    {
        // Every canvas is told about the change once the superclass stored the options.
        super.setDispopts(i);
        if(canvases != null)
        {
            for(int j = 0; j < canvases.size(); j++)
                ((ViewCanvas)canvases.elementAt(j)).dispoptsChanged();

        }
    }

    /**
     * Selects cell i, -1 clearing it; ignored when cells are not selectable. A hidden target is
     * scrolled into view first, through the same scroll events the scrollbars send, then the old
     * and new selection canvases are repainted.
     */
    public synchronized void setSelectedIndex(int i)
    {
        if(!selectable)
            return;
        if(i >= 0 && toVisibleSlot(i, molCounts) < 0)
        {
            // Scroll so that the newly selected cell becomes visible
            int j = selectedIndex >= 0 ? selectedIndex : firstRow * cols - headerCells + molCounts[0] + firstCol;
            // Column scroll: when the column shift is a whole number of pages and the old
            // selection is visible, the view moves by that shift so the selection keeps its place
            // on screen; otherwise a column right of the scrollbar value lands on the right edge
            // and any other on the left edge. The result is clamped to 0 .. cols - visibleCols.
            if(colScrollbar != null)
            {
                int l = colScrollbar.getValue();
                int i1 = j % cols;
                int k2 = i % cols;
                int j3 = k2 - i1;
                int k1;
                if(j3 / visibleCols * visibleCols == j3 && i1 >= firstCol && i1 < firstCol + visibleCols)
                    k1 = j3 + firstCol;
                else
                if(k2 > l)
                    k1 = k2 - visibleCols + 1;
                else
                    k1 = k2;
                if(k1 < 0)
                    k1 = 0;
                else
                if(k1 > cols - visibleCols)
                    k1 = cols - visibleCols;
                if(l != k1)
                {
                    colScrollbar.setValue(k1);
                    handleEvent(new Event(colScrollbar, 605, new Integer(k1)));
                }
            }
            // Rows work the same over the l3 visible body rows, with the scrollbar value being the
            // first body row minus the header row.
            if(rowScrollbar != null)
            {
                int i2 = rowScrollbar.getValue();
                int l1 = j / cols;
                int l2 = i / cols;
                int k3 = l2 - l1;
                int l3 = visibleRows - headerCells / cols;
                int i1;
                if(k3 / l3 * l3 == k3 && l1 >= firstRow && l1 < firstRow + l3)
                    i1 = k3 + firstRow;
                else
                if((l2 - headerCells / cols) > i2)
                    i1 = l2 - l3 + 1;
                else
                    i1 = l2;
                if(i1 < headerCells / cols)
                    i1 = headerCells / cols;
                else
                if(i1 > rows - l3)
                    i1 = rows - l3;
                int j4 = i1 - headerCells / cols;
                if(i2 != j4)
                {
                    rowScrollbar.setValue(j4);
                    handleEvent(new Event(rowScrollbar, 605, new Integer(j4)));
                }
            }
        }
        // The old canvas and, when the selection changes, the new one are repainted so each
        // redraws its selection state.
        if(selectedIndex >= 0)
        {
            Component component = getCanvas(selectedIndex);
            if(component != null)
                component.repaint();
        }
        if(selectedIndex != i)
        {
            if(i >= 0)
            {
                Component component1 = getCanvas(i);
                if(component1 != null)
                    component1.repaint();
            }
            selectedIndex = i;
        }
    }

    public int getCellCount()
    {
        // Counts body cells only; header cells are left out.
        return rows * cols - headerCells;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void selectAllAtoms(int i, boolean flag)
        throws IllegalArgumentException
    {
        // Atom index -2 selects every atom, or with flag false clears the whole selection.
        selectAtom(i, -2, flag);
    }

    /**
     * Updates the selection list of molecule i and applies it to the loaded document. The list
     * holds atom indices, or a leading Boolean meaning all atoms with the indices as exceptions.
     * Throws IllegalArgumentException before initialization or for a molecule index outside the
     * range.
     */
    public synchronized void selectAtom(int i, int j, boolean flag)
        throws IllegalArgumentException
    {
        if(selectedAtoms == null)
            if(centers == null)
                throw new IllegalArgumentException("selectAtom called before initialization");
            else
                selectedAtoms = new Vector[centers.length];
        if(i < 0 || i >= selectedAtoms.length)
            throw new IllegalArgumentException(new StringBuffer().append("selectAtom(").append(i).append(", ").append(j).append(", ").append(flag).append("): first argument is out of range [0, ").append(selectedAtoms.length).append("[").toString());
        // A list is created only for selecting; deselecting in a molecule without a list changes
        // nothing.
        if(flag && selectedAtoms[i] == null)
            selectedAtoms[i] = new Vector();
        Vector vector = selectedAtoms[i];
        if(j == -2)
        {
            if(flag)
            {
                vector.removeAllElements();
                vector.addElement(new Boolean(true));
            } else
            {
                selectedAtoms[i] = null;
            }
        } else
        if(vector != null && j >= 0)
        {
            // A leading Boolean means "all atoms", the following indices are then the exceptions
            Integer integer = new Integer(j);
            int k = vector.indexOf(integer);
            boolean flag1 = vector.size() > 0 && (vector.elementAt(0) instanceof Boolean);
            if(flag)
            {
                if(flag1)
                {
                    if(k >= 0)
                        vector.removeElementAt(k);
                } else
                {
                    vector.addElement(integer);
                }
            } else
            if(flag1)
            {
                if(k < 0)
                    vector.addElement(integer);
            } else
            if(k >= 0)
            {
                vector.removeElementAt(k);
                if(vector.size() == 0)
                    selectedAtoms[i] = null;
            }
        }
        applySelection(i);
        Component component = getCanvas(i);
        if(component != null)
            component.repaint();
    }

    /**
     * Puts atom j of molecule i into set k. With a loaded document the atom of each primary
     * molecule changes at once; otherwise the value waits in atomSetSeqs, grown as needed, until
     * applySetSeqs runs on load.
     */
    public void setAtomSetSeq(int i, int j, int k)
    {
        if(documents != null && i < documents.length)
        {
            MDocument mdocument = documents[i];
            Molecule amolecule[] = mdocument == null ? null : mdocument.getPrimaryMolecules();
            if(amolecule != null)
            {
                for(int i1 = 0; i1 < amolecule.length; i1++)
                    amolecule[i1].getAtom(j).setSetSeq(k);

                Component component = getCanvas(i);
                if(component != null)
                    component.repaint();
                return;
            }
        }
        int ai[][] = atomSetSeqs;
        if(ai == null)
            atomSetSeqs = ai = new int[getMolCount()][];
        if(i >= ai.length)
        {
            int ai1[][] = new int[i + 1][];
            System.arraycopy(ai, 0, ai1, 0, ai.length);
            ai = ai1;
            atomSetSeqs = ai1;
        }
        if(ai[i] == null)
            ai[i] = new int[j + 1];
        if(j >= ai[i].length)
        {
            int ai2[] = new int[j + 1];
            System.arraycopy(ai[i], 0, ai2, 0, ai[i].length);
            atomSetSeqs[i] = ai2;
        }
        ai[i][j] = k;
    }

    /**
     * Puts the bond between atoms j and k of molecule i into set l, ordering the pair first. A
     * loaded document finds the bond through each molecule's bond table; otherwise the pending
     * entry for the same pair is updated, or a new {l, j, k} entry is added.
     */
    public void setBondSetSeq(int i, int j, int k, int l)
    {
        if(k < j)
        {
            int i1 = k;
            k = j;
            j = i1;
        }
        if(documents != null && i < documents.length)
        {
            MDocument mdocument = documents[i];
            Molecule amolecule[] = mdocument == null ? null : mdocument.getPrimaryMolecules();
            if(amolecule != null)
            {
                for(int j1 = 0; j1 < amolecule.length; j1++)
                {
                    int ai[][] = amolecule[j1].getBtab();
                    amolecule[j1].getBond(ai[j][k]).setSetSeq(l);
                }

                Component component = getCanvas(i);
                if(component != null)
                    component.repaint();
                return;
            }
        }
        Vector avector[] = bondSetSeqs;
        if(avector == null)
            bondSetSeqs = avector = new Vector[getMolCount()];
        if(i >= avector.length)
        {
            Vector avector1[] = new Vector[i + 1];
            System.arraycopy(avector, 0, avector1, 0, avector.length);
            avector = avector1;
            bondSetSeqs = avector1;
        }
        if(avector[i] == null)
            avector[i] = new Vector();
        Vector vector = avector[i];
        int k1 = 0;
        do
        {
            if(k1 >= vector.size())
                break;
            int ai1[] = (int[])vector.elementAt(k1);
            if(ai1[1] == j && ai1[2] == k)
            {
                ai1[0] = l;
                break;
            }
            k1++;
        } while(true);
        if(k1 == vector.size())
        {
            int ai2[] = new int[3];
            ai2[0] = l;
            ai2[1] = j;
            ai2[2] = k;
            vector.addElement(ai2);
        }
    }

    public void setAtomSetColor(int i, Color color)
    {
        MDocument amdocument[] = documents;
        // A null color is passed as -1 to every loaded document before the superclass records it.
        int j = color != null ? color.getRGB() : -1;
        if(amdocument != null)
        {
            for(int k = 0; k < amdocument.length; k++)
            {
                MDocument mdocument = amdocument[k];
                if(mdocument != null)
                    mdocument.setAtomSetRGB(i, j);
            }

        }
        super.setAtomSetColor(i, color);
    }

    public void setBondSetColor(int i, Color color)
    {
        MDocument amdocument[] = documents;
        // Same as setAtomSetColor, for bond sets.
        int j = color != null ? color.getRGB() : -1;
        if(amdocument != null)
        {
            for(int k = 0; k < amdocument.length; k++)
            {
                MDocument mdocument = amdocument[k];
                if(mdocument != null)
                    mdocument.setBondSetRGB(i, j);
            }

        }
        super.setBondSetColor(i, color);
    }

    /**
     * Puts every bond of molecule i into set j; before loading it replaces the pending bond
     * entries with one single-element entry {j}, which applySetSeqs reads as all bonds.
     */
    public void setBondSetSeqAll(int i, int j)
    {
        if(documents != null && i < documents.length)
        {
            MDocument mdocument = documents[i];
            Molecule aamolecule[] = mdocument == null ? null : mdocument.getAllNonEmptyMolecules();
            if(aamolecule != null)
            {
                for(int i1 = 0; i1 < aamolecule.length; i1++)
                {
                    for(int j1 = 0; j1 < aamolecule[i1].getBondCount(); j1++)
                        aamolecule[i1].getBond(j1).setSetSeq(j);

                }

                Component component = getCanvas(i);
                if(component != null)
                    component.repaint();
                return;
            }
        }
        Vector avector[] = bondSetSeqs;
        if(avector == null)
            bondSetSeqs = avector = new Vector[getMolCount()];
        if(i >= avector.length)
        {
            Vector avector1[] = new Vector[i + 1];
            System.arraycopy(avector, 0, avector1, 0, avector.length);
            avector = avector1;
            bondSetSeqs = avector1;
        }
        if(avector[i] == null)
            avector[i] = new Vector();
        Vector vector = avector[i];
        vector.removeAllElements();
        int ai[] = new int[1];
        ai[0] = j;
        vector.addElement(ai);
    }

    /**
     * Makes the atom selection of molecule i's primary molecules match its list, holding each
     * molecule's lock. All atoms are cleared first; a Boolean entry selects all atoms and makes
     * every later index deselect, while indices before it select. Does nothing before selectAtom
     * created the lists or while the document is missing.
     */
    private void applySelection(int i)
    {
        if(selectedAtoms == null)
            return;
        MDocument amdocument[] = documents;
        MDocument mdocument = amdocument != null ? amdocument[i] : null;
        if(mdocument == null)
            return;
        Vector vector = selectedAtoms[i];
        Molecule amolecule[] = mdocument.getPrimaryMolecules();
        for(int j = 0; j < amolecule.length; j++)
        {
            Molecule molecule = amolecule[j];
            synchronized(molecule.getLock())
            {
                int k = molecule.getNodeCount();
                for(int l = 0; l < k; l++)
                    molecule.getAtom(l).setSelected(false);

                if(vector != null)
                {
                    boolean flag = true;
                    for(int i1 = 0; i1 < vector.size(); i1++)
                    {
                        Object obj1 = vector.elementAt(i1);
                        if(obj1 instanceof Boolean)
                        {
                            for(int j1 = 0; j1 < k; j1++)
                                molecule.getAtom(j1).setSelected(flag);

                            flag = false;
                        } else
                        {
                            molecule.getAtom(((Integer)obj1).intValue()).setSelected(flag);
                        }
                    }

                }
            }
        }

    }

    /**
     * Handles messages from modules and loaders once the superclass had its turn; a non-null
     * answer from the superclass is returned unchanged, and most messages here return null.
     */
    public Object callback(String s, Object obj)
    {
        Object obj1 = super.callback(s, obj);
        if(obj1 != null)
            return obj1;
        // "setMol" comes with {molecule, index, flag}: the canvas goes back into the sub-panel
        // openSketch took it from, and the molecule is loaded into the cell.
        if(s.equals("setMol"))
        {
            Object aobj[] = (Object[])obj;
            int i = ((Integer)aobj[1]).intValue();
            ViewCanvas viewcanvas = getCanvas(i);
            if(viewcanvas != null)
            {
                int j = toVisibleSlot(i, molCounts);
                if(j >= 0)
                {
                    cellPanels[j].add(viewcanvas);
                    ((GridBagLayout)cellPanels[j].getLayout()).setConstraints(viewcanvas, (GridBagConstraints)canvasConstraints.get(viewcanvas));
                }
            }
            boolean flag = ((Boolean)aobj[2]).booleanValue();
            Molecule amolecule[] = new Molecule[1];
            amolecule[0] = (Molecule)aobj[0];
            molLoaded(amolecule, i);
        } else
        if(s.equals("getMol"))
        {
            // Without an index and with one canvas, that canvas's molecule is returned as it is;
            // otherwise the given or selected index is used, null when nothing is selected, and
            // the result is a clone of the document's main molecule with GUI contraction switched
            // off.
            int k = 0;
            if(obj != null)
                k = ((Integer)obj).intValue();
            else
            if(canvasCount() == 1)
                return ((ViewCanvas)canvases.elementAt(0)).getDocument().getMainMoleculeGraph();
            else
                k = getSelectedIndex();
            if(k < 0)
                return null;
            Molecule molecule = (Molecule)getCanvas(k).getDocument().cloneDocument().getMainMoleculeGraph();
            molecule.setGUIContracted(false);
            return molecule;
        } else
        if(s.startsWith("rasmol_"))
        {
            // Script module messages carry {index, argument}: "zap" clears the molecule, "getM"
            // returns the primary molecule, "getCenter" copies the center into the given point
            // (origin when unset), "setCenter" stores a copy of the given point, and "load" shows
            // the given molecules.
            Object aobj1[] = (Object[])obj;
            int l = ((Integer)aobj1[0]).intValue();
            String s1 = s.substring(7);
            if(s1.equals("zap"))
                setMolecule(l, null, true);
            else
            if(s1.equals("repaint"))
                getCanvas(l).repaint();
            else
            if(s1.equals("getM"))
            {
                MDocument mdocument = getDocument(l);
                return mdocument == null ? null : mdocument.getPrimaryMolecule();
            }
            if(s1.equals("getCenter"))
            {
                DPoint3 dpoint3 = centers[l];
                if(dpoint3 == null)
                    dpoint3 = new DPoint3();
                DPoint3 dpoint32 = (DPoint3)aobj1[1];
                dpoint32.x = dpoint3.x;
                dpoint32.y = dpoint3.y;
                dpoint32.z = dpoint3.z;
            } else
            if(s1.equals("setCenter"))
            {
                centers[l] = new DPoint3((DPoint3)aobj1[1]);
                ViewCanvas viewcanvas1 = getCanvas(l);
                if(viewcanvas1 != null)
                    viewcanvas1.setCenter(centers[l]);
            } else
            if(s1.equals("load"))
                molLoaded((Molecule[])aobj1[1], l);
        } else
        if(s.equals("MolLoaderFinished"))
        {
            MolLoader molloader = (MolLoader)obj;
            Vector vector = molloader.getMolVector();
            long l1 = molloader.getLoaderId();
            // Loaders with ids in this range are not handled here and their data is left as is.
            if(l1 >= 0x30000L && l1 < 0x40000L)
                return null;
            // A loader that returns a script list stores it as the molecule's script and runs it
            // if the molecule already has a painter.
            if(vector != null)
            {
                int i1 = (int)l1;
                synchronized(this)
                {
                    MolPainter molpainter = painters[i1];
                    if(scriptLists == null)
                        scriptLists = new Vector[painters.length];
                    scriptLists[i1] = vector;
                    if(molpainter != null)
                        runScript(i1, molpainter);
                }
            } else
            {
                Molecule amolecule1[] = molloader.getMolecules();
                if(amolecule1 != null)
                {
                    if(l1 == -1L || l1 == -2L)
                    {
                        // Fill the empty cells with the loaded molecules
                        if(molloader.isXyzMultiMol())
                        {
                            // An XYZ file holding several molecules goes as a whole into the first
                            // null cell and the other null cells are cleared. Otherwise each null
                            // cell takes the next molecule in order and the rest are cleared; e.g.
                            // cells [A, null, B, null, null] with two molecules fill cells 1 and 3
                            // and clear cell 4.
                            boolean flag1 = false;
                            for(int j1 = 0; j1 < documents.length; j1++)
                                if(documents[j1] == null)
                                    if(flag1)
                                        molLoaded(null, j1);
                                    else
                                    {
                                        molLoaded(amolecule1, j1);
                                        flag1 = true;
                                    }

                        } else
                        {
                            int k2 = 0;
                            for(int k1 = 0; k1 < documents.length; k1++)
                                if(documents[k1] == null)
                                    if(k2 < amolecule1.length)
                                    {
                                        Molecule amolecule2[] = new Molecule[1];
                                        amolecule2[0] = amolecule1[k2++];
                                        molLoaded(amolecule2, k1);
                                    } else
                                    {
                                        molLoaded(null, k1);
                                    }

                        }
                    } else
                    {
                        molLoaded(amolecule1, l1);
                    }
                } else
                if(l1 != -1L && l1 != -2L)
                {
                    molLoaded(null, l1);
                }
            }
            molloader.clear();
        } else
        if(s.equals("endHourglass"))
            endHourglass();
        else
        if(s.equals("isImportEnabled"))
            return new Boolean(isImportEnabled());
        return null;
    }

    /**
     * Applies and then drops the pending set numbers of molecule i: atom values go to the first
     * min(atom count, array length) atoms of each molecule, bond entries of length 1 to every bond
     * and of length 3 to the bond between their two atoms. The painter colors are applied to each
     * molecule afterwards. Both pending arrays must already exist, as applyParameters ensures.
     */
    private void applySetSeqs(Molecule amolecule[], int i)
    {
        int ai[] = atomSetSeqs[i];
        if(ai != null)
        {
            for(int j = 0; j < amolecule.length; j++)
            {
                Molecule molecule = amolecule[j];
                int j1 = molecule.getAtomCount();
                if(ai.length < j1)
                    j1 = ai.length;
                for(int k1 = 0; k1 < j1; k1++)
                    molecule.getAtom(k1).setSetSeq(ai[k1]);

            }

        }
        atomSetSeqs[i] = null;
        Vector vector = bondSetSeqs[i];
        if(vector != null)
        {
            for(int k = 0; k < amolecule.length; k++)
            {
                Molecule molecule1 = amolecule[k];
                int ai1[][] = molecule1.getBtab();
                for(int l1 = 0; l1 < vector.size(); l1++)
                {
                    int ai2[] = (int[])vector.elementAt(l1);
                    if(ai2.length == 1)
                    {
                        for(int j2 = 0; j2 < molecule1.getBondCount(); j2++)
                            molecule1.getBond(j2).setSetSeq(ai2[0]);

                    } else
                    {
                        molecule1.getBond(ai1[ai2[1]][ai2[2]]).setSetSeq(ai2[0]);
                    }
                }

            }

        }
        bondSetSeqs[i] = null;
        for(int l = 0; l < amolecule.length; l++)
            painterCommon.applyColorsTo(amolecule[l]);

    }

    /**
     * Turns the molecules loaded for index l into a document and shows it with a reset view. One
     * molecule keeps its own document if it has one, several share a new one, and null or none
     * gives a null document. For non-null input the selectionN atoms are selected once in every
     * molecule, skipping indices out of range, and pending set numbers are applied.
     */
    public void molLoaded(Molecule amolecule[], long l)
    {
        if(debugLevel > 1)
            System.err.println(new StringBuffer().append("ViewPanel.molLoaded(").append(amolecule).append(", #").append(Long.toHexString(l)).append(")").toString());
        super.molLoaded(amolecule, l);
        MDocument mdocument = null;
        if(amolecule != null && amolecule.length != 0)
            if(amolecule.length == 1)
            {
                if((mdocument = amolecule[0].getDocument()) == null)
                    mdocument = new MDocument(amolecule[0]);
            } else
            {
                mdocument = new MDocument(amolecule);
            }
        int i = (int)l;
        if(amolecule == null)
        {
            Molecule amolecule1[] = new Molecule[1];
            amolecule1[0] = new Molecule();
        } else
        {
            int ai[] = initialSelections[i];
            if(ai != null)
            {
                for(int j = 0; j < ai.length; j++)
                {
                    int k = ai[j];
                    for(int i1 = 0; i1 < amolecule.length; i1++)
                        if(k >= 0 && k < amolecule[i1].getNodeCount())
                            amolecule[i1].getAtom(k).setSelected(true);

                }

            }
            initialSelections[i] = null;
            applySetSeqs(amolecule, i);
        }
        setMolecule(i, mdocument, true);
    }

    public void updateMol(int i, Molecule molecule)
    {
        // Wraps the molecule in a one-element array so it goes through the normal load path,
        // including the reset view.
        Molecule amolecule[] = new Molecule[1];
        amolecule[0] = molecule;
        molLoaded(amolecule, i);
    }

    public void addTransformViewMenuItems(Menu menu)
    {
        int ai[] = new int[4];
        ai[0] = 0;
        ai[1] = 1;
        ai[2] = 3;
        ai[3] = 2;
        super.addTransformMenuItems(menu, ai);
    }

    /**
     * The item shows whether molecule i animates and is remembered so menuAction can recognise a
     * click on it.
     */
    public CheckboxMenuItem addAnimationMenu(Menu menu, int i)
    {
        CheckboxMenuItem checkboxmenuitem = new CheckboxMenuItem("Animate");
        checkboxmenuitem.setState(isAnimated(i));
        animationItems.addElement(checkboxmenuitem);
        menu.add(checkboxmenuitem);
        return checkboxmenuitem;
    }

    /**
     * Opens molecule i in the sketch module, loading the module once and handing it this panel,
     * then takes the canvas out of its cell; callback "setMol" puts it back. Returns early when
     * the module could not be loaded.
     */
    void openSketch(int i)
    {
        synchronized(this)
        {
            if(sketch == null)
            {
                try
                {
                    sketch = (MarvinModule)MarvinModule.load("view.awt.MViewSketch", this);
                }
                catch(SecurityException securityexception)
                {
                    firewallError(securityexception, null);
                }
                if(sketch == null)
                    return;
                sketch.modfunc(this);
            }
        }
        sketch.modfunc(new Integer(i));
        ViewCanvas viewcanvas = getCanvas(i);
        // The visible molecule slot indexes cellPanels, which holds one entry per visible
        // molecule slot.
        int j = toVisibleSlot(i, molCounts);
        if(viewcanvas != null && j >= 0)
            cellPanels[j].remove(viewcanvas);
    }

    /**
     * Edit mode 2 sketches the cell, otherwise a detachable cell opens in its own window; the
     * hourglass ends even when that throws.
     */
    void activateCell(int i)
    {
        beginHourglass();
        try
        {
            if(getEditable() == 2)
                openSketch(i);
            else
            if(isDetachable())
                setWinmode(1, i);
        }
        finally
        {
            endHourglass();
        }
    }

    protected synchronized void applyCleanMenu(int i)
    {
        // Cleans the molecule on canvas i in the current clean dimension; a hidden molecule is
        // skipped.
        ViewCanvas viewcanvas = getCanvas(i);
        int j = getCleanDim();
        if(viewcanvas != null)
            viewcanvas.cleanMolecule(j);
    }

    /**
     * Runs the stereo cleaning on the primary molecule of i and repaints; a false result or any
     * failure is reported as an error, a SecurityException as a firewall error.
     */
    protected synchronized void toggleWedgeBonds(int i)
    {
        ViewCanvas viewcanvas = getCanvas(i);
        if(viewcanvas == null)
            return;
        MDocument mdocument = viewcanvas.getDocument();
        if(mdocument == null)
            return;
        MoleculeGraph moleculegraph = mdocument.getPrimaryMolecule();
        try
        {
            if(!moleculegraph.stereoClean())
                throw new Exception("Unsuccessful wedge bonds cleaning");
            viewcanvas.repaint();
        }
        catch(SecurityException securityexception)
        {
            firewallError(securityexception, null);
        }
        catch(Throwable throwable)
        {
            error("Unsuccessful wedge bonds cleaning", throwable);
        }
    }

    /**
     * Handles view menu items after the superclass declined: the animation toggle, Structure,
     * aromatize and dearomatize under a Bonds menu, explicit hydrogens under an Add or Remove
     * menu, and contract or expand under a Groups menu. Returns true when the item was handled.
     */
    public synchronized boolean menuAction(MDocument mdocument, Object obj, int i)
    {
        if(super.menuAction(mdocument, obj, i))
            return true;
        if((obj instanceof MenuItem))
        {
            MenuItem menuitem = (MenuItem)obj;
            for(int j = animationItems.size() - 1; j >= 0; j--)
                if(menuitem == animationItems.elementAt(j))
                {
                    // A running animation is stopped by sending -i - 1 instead of i; e.g. molecule
                    // 0 sends "-1".
                    animate(String.valueOf(isAnimated(i) ? -i - 1 : i));
                    return true;
                }

            String s = menuitem.getLabel();
            String s1 = menuitem.getParent() == null ? null : ((Menu)menuitem.getParent()).getLabel();
            if(s.equals("Structure"))
            {
                openSketch(i);
                return true;
            }
            if(s.startsWith("Aromatize") || s.startsWith("Daylight Aromatize") || s.startsWith("Dearomatize"))
            {
                Menu menu = (Menu)menuitem.getParent();
                if(menu != null && menu.getLabel().startsWith("Bonds"))
                {
                    try
                    {
                        MDocument amdocument[] = documents;
                        MDocument mdocument1 = amdocument[i];
                        if(mdocument1 != null)
                        {
                            boolean flag = !s.startsWith("Dearomatize");
                            // "Aromatize" uses method 0 and "Daylight Aromatize" method 1;
                            // "Dearomatize" calls the boolean form with false.
                            int k = s.startsWith("Aromatize") ? 0 : s.startsWith("Daylight Aromatize") ? 1 : -1;
                            Molecule amolecule[] = mdocument1.getAllNonEmptyMolecules();
                            for(int l = 0; l < amolecule.length; l++)
                                if(flag)
                                    amolecule[l].aromatize(k);
                                else
                                    amolecule[l].aromatize(false);

                            Component component = getCanvas(i);
                            if(component != null)
                                component.repaint();
                            return true;
                        }
                    }
                    catch(SecurityException securityexception)
                    {
                        firewallError(securityexception, null);
                    }
                    return true;
                }
                return false;
            }
            if(s1 != null && (s1.startsWith("Add") || s1.startsWith("Remove")) && s.startsWith("Explicit H Atoms"))
            {
                try
                {
                    MDocument amdocument1[] = documents;
                    MDocument mdocument2 = amdocument1[i];
                    if(mdocument2 != null)
                    {
                        Molecule amolecule1[] = mdocument2.getAllNonEmptyMolecules();
                        boolean flag1 = s1.startsWith("Add");
                        int l1 = 0;
                        for(int i2 = 0; i2 < amolecule1.length; i2++)
                        {
                            Molecule molecule = amolecule1[i2];
                            int k2 = molecule.getNodeCount();
                            if(s.startsWith("Explicit H Atoms"))
                                molecule.hydrogenize(flag1);
                            // Counts added or removed atoms so the canvas repaints only after a
                            // change.
                            l1 += molecule.getNodeCount() - k2;
                        }

                        if(l1 != 0)
                        {
                            Component component1 = getCanvas(i);
                            if(component1 != null)
                                component1.repaint();
                            return true;
                        }
                    }
                }
                catch(SecurityException securityexception1)
                {
                    firewallError(securityexception1, null);
                }
                return true;
            }
            if(s.startsWith("Contract") || s.startsWith("Expand"))
            {
                MenuItem menuitem1 = (Menu)menuitem.getParent();
                if(menuitem1 != null && menuitem1.getLabel().startsWith("Groups"))
                {
                    if(i >= 0 && documents[i] == null)
                        return true;
                    boolean flag2 = s.startsWith("Contract");
                    // A negative index applies to every molecule.
                    if(i < 0)
                    {
                        for(int i1 = 0; i1 < getMolCount(); i1++)
                            setGroupsContracted(i1, flag2);

                        return true;
                    }
                    setGroupsContracted(i, flag2);
                    return true;
                }
            }
        }
        return false;
    }

    public void setEditable(int i)
    {
        editMode = i;
    }

    public int getEditable()
    {
        return editMode;
    }

    public boolean isImportEnabled()
    {
        return importEnabled;
    }

    /**
     * When the display option field under mask 0x38 is 16 or 24, it becomes 24 for clean dimension
     * 3 and 16 otherwise; other values are left alone.
     */
    public void setCleanDim(int i)
    {
        super.setCleanDim(i);
        int j = getDispopts() & 0x38;
        if(j == 16 || j == 24)
        {
            int k = i != 3 ? 16 : 24;
            setDispopts(getDispopts() & -57 | k);
        }
    }

    public boolean isDetachable()
    {
        return detachable;
    }

    /**
     * Shows or hides the window menu item on each visible body canvas before storing the flag.
     */
    public void setDetachable(boolean flag)
    {
        for(int i = 0; i < getCellCount(); i++)
        {
            ViewCanvas viewcanvas = getCanvas(i);
            if(viewcanvas != null)
                viewcanvas.setWindowMenuItem(flag);
        }

        detachable = flag;
    }

    public String getAnimated()
    {
        // null until the animator module was loaded.
        MarvinModule marvinmodule = animator;
        if(marvinmodule != null)
            return (String)marvinmodule.getSomething("getAnimated");
        else
            return null;
    }

    public boolean isAnimated(int i)
    {
        // false until the animator module was loaded; after that the module answers for index i.
        MarvinModule marvinmodule = animator;
        if(marvinmodule != null)
            return ((Boolean)marvinmodule.getSomething(new Integer(i))).booleanValue();
        else
            return false;
    }

    public boolean isAnimSync()
    {
        synchronized(this)
        {
            return animSync;
        }
    }

    public Frame getFrame(int i)
    {
        return frames[i];
    }

    public void animate(String s)
    {
        // Loads the animator on first use and sends it "animate " followed by s.
        MarvinModule marvinmodule = getAnimator();
        marvinmodule.modfunc(new StringBuffer().append("animate ").append(s).toString());
    }

    /**
     * Sends {index, spin} to the animator; nothing happens when it could not be loaded.
     */
    public void setSpin(int i, double ad[])
    {
        Object aobj[] = new Object[2];
        aobj[0] = new Integer(i);
        aobj[1] = ad;
        MarvinModule marvinmodule = getAnimator();
        if(marvinmodule != null)
            marvinmodule.modfunc(aobj);
    }

    public synchronized double getTabScale(int i)
    {
        // A positive tabScale wins; otherwise the best fitting scale of molecule i.
        return tabScale <= 0.0D ? getBestTabScale(i) : tabScale;
    }

    /**
     * The largest scale at which molecule i fits its template cell size, with the painter bounds
     * set from the document first when unset; -1 when the painter, size, document or arrays are
     * missing. The template slot is found as in buildPanels.
     */
    public synchronized double getBestTabScale(int i)
    {
        double d = -1D;
        if(painters != null && cellSizes != null && documents != null)
        {
            MolPainter molpainter = painters[i];
            int j = headerRows * molCounts[0];
            int k = -1;
            if(i < j)
                k = molCounts[0] <= 0 ? -1 : i % molCounts[0];
            else
                k = molCounts[0] + ((i - j) % molCounts[1]);
            MDocument mdocument = documents[i];
            if(k >= 0 && mdocument != null)
            {
                Dimension dimension = cellSizes[k];
                if(molpainter != null && dimension != null)
                {
                    if(!molpainter.areBoundsSet())
                        molpainter.setBoundsFor(mdocument);
                    d = molpainter.maxScale(dimension);
                }
            }
        }
        return d;
    }

    /**
     * The smallest positive per-molecule scale, so every molecule fits; -1 when none is known.
     * Example: 0.5, -1 and 0.3 give 0.3.
     */
    public synchronized double getBestTabScale()
    {
        double d = -1D;
        if(painters != null)
        {
            for(int i = 0; i < painters.length; i++)
            {
                double d1 = getBestTabScale(i);
                if((d < 0.0D && d1 > 0.0D) || (d > 0.0D && d1 > 0.0D && d1 < d))
                    d = d1;
            }

            return d;
        } else
        {
            return d;
        }
    }

    public void setCursorType(int i)
    {
        // Every canvas updates its cursor once the superclass stored the type.
        super.setCursorType(i);
        for(int j = 0; j < canvases.size(); j++)
            ((ViewCanvas)canvases.elementAt(j)).updateCursor(i);

    }

    /**
     * Returns the first of the first i fonts in afont that equals font, or font itself, so equal
     * settings share one Font object.
     */
    private Font sharedFont(Font font, Font afont[], int i)
    {
        for(int j = 0; j < i; j++)
        {
            if(!afont[j].equals(font))
                continue;
            font = afont[j];
            break;
        }

        return font;
    }

    private int canvasCount()
    {
        return canvases != null ? canvases.size() : 0;
    }

    private int canvasSlot(int i)
    {
        return toVisibleSlot(i, molCounts);
    }

    // Stores the states of the visible checkboxes of a cell.
    private void syncChecks(int i)
    {
        // First checkbox of cell i: header cells hold checkCounts[0] each, body cells
        // checkCounts[1]. Example: 2 per header cell, 1 per body cell, 3 header cells: cell 5
        // starts at 2 * 3 + 1 * 2 = 8. The cell must be visible, because each button is looked up
        // through its visible slot.
        int j = (i >= headerCells) ? headerCells : i;
        int k = (i >= headerCells) ? i - headerCells : 0;
        int l = checkCounts[0] * j + checkCounts[1] * k;
        int i1 = (i >= headerCells) ? 1 : 0;
        for(int j1 = 0; j1 < checkCounts[i1]; j1++)
        {
            int k1 = toVisibleSlot(l + j1, checkCounts);
            MolButton molbutton = (MolButton)checkButtons.elementAt(k1);
            if((l + j1) < checkStates.length)
                checkStates[l + j1] = molbutton.isPressed();
        }

    }

    // Fills the visible components of a cell with the cell's data.
    private void refreshCells(int i)
    {
        // First index of each type in cell i over all cells, counted as in syncChecks; every loop
        // below also needs the cell to be visible.
        int j = (i >= headerCells) ? headerCells : i;
        int k = (i >= headerCells) ? i - headerCells : 0;
        int l = molCounts[0] * j + molCounts[1] * k;
        int i1 = labelCounts[0] * j + labelCounts[1] * k;
        int j1 = actionBCounts[0] * j + actionBCounts[1] * k;
        int k1 = checkCounts[0] * j + checkCounts[1] * k;
        int l1 = textCounts[0] * j + textCounts[1] * k;
        int i2 = imageCounts[0] * j + imageCounts[1] * k;
        int j2 = i >= headerCells ? 1 : 0;
        for(int k2 = 0; k2 < molCounts[j2]; k2++)
        {
            int j3 = l + k2;
            int j4 = toVisibleSlot(j3, molCounts);
            ViewCanvas viewcanvas = (ViewCanvas)canvases.elementAt(j4);
            MDocument mdocument = documents == null ? null : documents[j3];
            // A cell without a document gets an empty molecule and an origin center; the document
            // is kept once loading started, and painters are created as needed.
            if(mdocument == null)
            {
                mdocument = new MDocument(new Molecule());
                if(documents != null)
                    documents[j3] = mdocument;
                centers[j3] = new DPoint3();
            }
            MolPainter molpainter = painters[j3];
            if(molpainter == null)
                painters[j3] = molpainter = new MolPainter(painterCommon);
            viewcanvas.setDocument(mdocument, molpainter, j3);
            viewcanvas.setCenter(centers[j3]);
        }

        for(int l2 = 0; l2 < labelCounts[j2]; l2++)
        {
            int k3 = toVisibleSlot(i1 + l2, labelCounts);
            ((MolButton)labelButtons.elementAt(k3)).setText(0, labels[i1 + l2]);
        }

        for(int i3 = 0; i3 < actionBCounts[j2]; i3++)
        {
            int l3 = toVisibleSlot(j1 + i3, actionBCounts);
            MolButton molbutton2 = (MolButton)actionBButtons.elementAt(l3);
            // Only state 2 enables the button, and state 0 shows empty text.
            molbutton2.setEnabled(actionBStates[j1 + i3] == 2);
            molbutton2.setText(0, actionBStates[j1 + i3] == 0 ? "" : actionBValues[j1 + i3]);
        }

        for(int j3 = 0; j3 < checkCounts[j2]; j3++)
        {
            int i4 = toVisibleSlot(k1 + j3, checkCounts);
            MolButton molbutton3 = (MolButton)checkButtons.elementAt(i4);
            // Kind 2 enables the box; kind 0 shows an unpressed box with a blank text.
            molbutton3.setEnabled(checkKinds[k1 + j3] == 2);
            if(checkKinds[k1 + j3] > 0)
            {
                molbutton3.setPressed(checkStates[k1 + j3]);
                molbutton3.setText(0, checkPairs[k1 + j3][0]);
                molbutton3.setText(1, checkPairs[k1 + j3][1]);
            } else
            {
                molbutton3.setPressed(false);
                molbutton3.setText(0, " ");
            }
        }

        for(int k3 = 0; k3 < textCounts[j2]; k3++)
        {
            int j4 = toVisibleSlot(l1 + k3, textCounts);
            TextComponent textcomponent = (TextComponent)textComponents.elementAt(j4);
            // Disabled texts show empty, as set by setT(null) or an absent cell.
            if(textEnabled[l1 + k3])
            {
                textcomponent.enable(true);
                textcomponent.setText(texts[l1 + k3]);
            } else
            {
                textcomponent.enable(false);
                textcomponent.setText("");
            }
        }

        // Button images are loaded once and cached; the new ones are waited for with a
        // MediaTracker before returning, and an interrupt just ends the wait.
        MediaTracker mediatracker = null;
        for(int l4 = 0; l4 < imageCounts[j2]; l4++)
        {
            int i5 = i2 + l4;
            int k4 = toVisibleSlot(i5, imageCounts);
            MolButton molbutton4 = (MolButton)imageButtons.elementAt(k4);
            Image image = images[i5][0];
            if(image == null)
            {
                String s = imageSources[i5][0];
                if(s != null && s.length() != 0)
                {
                    images[i5][0] = image = loadImage(s);
                    if(image != null)
                    {
                        if(mediatracker == null)
                            mediatracker = new MediaTracker(this);
                        mediatracker.addImage(image, 0);
                    }
                }
            }
            molbutton4.setImages(image);
            // An image button without a second source gets another flag value than one that opens
            // something on click.
            molbutton4.setFlags(imageSources[i5][1] != null ? 0 : 1);
            molbutton4.repaint();
        }

        if(mediatracker != null)
            try
            {
                mediatracker.waitForAll();
            }
            catch(InterruptedException interruptedexception) { }
    }

    /**
     * Saves the checkbox states of every visible cell into checkStates.
     */
    private void syncVisibleChecks()
    {
        for(int i = 0; i < headerRows; i++)
            syncChecks(firstCol + i);

        int j = (firstRow + visibleRows) - headerCells / cols;
        for(int k = firstRow; k < j; k++)
        {
            for(int l = firstCol; l < firstCol + visibleCols; l++)
                syncChecks(headerCells + (k - headerCells / cols) * cols + l);

        }

    }

    /**
     * Visits every visible cell: header cells firstCol to firstCol + headerRows - 1, then body
     * rows from firstRow to the last visible one and columns firstCol to firstCol + visibleCols -
     * 1. With flag true each cell is refilled and the panel revalidated; with false its checkbox
     * states are saved.
     */
    private void refreshAll(boolean flag)
    {
        for(int i = 0; i < headerRows; i++)
            if(flag)
                refreshCells(firstCol + i);
            else
                syncChecks(firstCol + i);

        int j = (firstRow + visibleRows) - headerCells / cols;
        for(int k = firstRow; k < j; k++)
        {
            for(int l = firstCol; l < firstCol + visibleCols; l++)
            {
                // Body cell number from grid row and column; with a header and cols 3, row 2
                // column 1 is 3 + 1 * 3 + 1 = 7.
                int j1 = headerCells + (k - headerCells / cols) * cols + l;
                if(flag)
                    refreshCells(j1);
                else
                    syncChecks(j1);
            }

        }

        if(flag)
            validate();
    }

    /**
     * Contracts or expands the groups of all non-empty molecules of i and repaints; a missing
     * document changes nothing.
     */
    private void setGroupsContracted(int i, boolean flag)
    {
        MDocument mdocument = documents[i];
        Molecule amolecule[] = mdocument == null ? null : mdocument.getAllNonEmptyMolecules();
        if(amolecule != null)
        {
            for(int j = 0; j < amolecule.length; j++)
                if(flag)
                    amolecule[j].contractSgroups();
                else
                    amolecule[j].expandSgroups();

            Component component = getCanvas(i);
            if(component != null)
                component.repaint();
            return;
        } else
        {
            return;
        }
    }

    protected String getHelpParameterName()
    {
        // Names of the parameters that can override the help pages set in applyParameters.
        return "viewHelp";
    }

    protected String getQuickHelpParameterName()
    {
        return "viewQuickHelp";
    }

}
