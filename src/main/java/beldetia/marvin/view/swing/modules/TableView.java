/*
 * Displays molecule records in a Swing table whose columns come from a comma-separated spec of
 * molecule and text cells, keeping per-cell documents, painters, centers, zoom scales and pending
 * selection and set-sequence data in parallel flat arrays sized by ensureCapacity. attach builds
 * the JTable around the inner MTableModel, which reads cellValues and writes edits back into the
 * row's documents or main-molecule properties. fillRowValues fills cellValues for a row, and
 * onPageChanged or setColumnWrap refill values or reinstall the column renderers and editors.
 * Molecule cells can be moved into separate frames held in the frames vector, with their last
 * bounds kept in windowBounds. Set sequences given before a cell has a document are buffered and
 * applied once assignDocument installs it.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows one or more molecule records as a JTable. The column spec passed in is a comma-separated
 * list of "M[:key]" (molecule) or "T[:key]" (text) entries. Per-cell molecule data lives in flat
 * arrays indexed row * getColumnCount() + moleculeIndex. Cell values use row * cellTypes.length +
 * tableColumn.
 */
public class TableView extends ViewHandler
    implements ComponentListener, MouseListener, ActionListener {
    /**
     * Cell type codes stored in cellTypes; the rest of the class compares against the literals 0
     * and 1 directly.
     */
    private static final int MOLECULE_TYPE = 0;
    private static final int TEXT_TYPE = 1;
    /**
     * Resource bundle for the wrap menu labels, located by class name; classRef is filled through
     * loadClass on first access.
     */
    private static final ResourceBundle resources = MolPanel.getResourceBundle((TableView.classRef == null ? (TableView.classRef = loadClass("beldetia.marvin.view.swing.modules.TableView")) : TableView.classRef).getName());
    private ViewPanel viewPanel;
    private JTable table;
    private JScrollPane scrollPane;
    /**
     * Created during field initialization with this view as owner, so it exists before attach
     * installs it in the JTable.
     */
    private MTableModel tableModel = new MTableModel(null);
    /**
     * Shared renderer for every molecule column; created in attach and dropped by reset.
     */
    private MoleculeCellRenderer moleculeRenderer;
    /**
     * Spec positions of the molecule columns in order; its length is the number of molecule cells
     * per row returned by getColumnCount.
     */
    private int moleculeColumns[];
    /**
     * One entry per spec token: 0 for a molecule column, 1 for a text column.
     */
    private int cellTypes[];
    /**
     * Text after the first colon of each spec token, or null when the token has no colon; text
     * columns read the row property by this key, and molecule columns after the first read their
     * molecule from it.
     */
    private String columnKeys[];
    /**
     * Table cell contents indexed row * cellTypes.length + column: the cell's MDocument for
     * molecule columns, a String for text columns.
     */
    private Object cellValues[];
    private MDocument documents[];
    /**
     * Per molecule cell painter and view center, used when a cell is moved into its own window.
     */
    private MolPainter painters[];
    private DPoint3 centers[];
    /**
     * Pending atom indices to select per molecule cell, parsed from selection parameters and
     * cleared once assignDocument applies them.
     */
    private int selections[][];
    /**
     * Pending per-atom set sequence numbers per molecule cell, indexed by atom number;
     * applySetSeqs consumes and nulls them.
     */
    private int atomSetSeqs[][];
    /**
     * Pending bond set entries per cell: each element is int[3] {setSeq, lowAtom, highAtom} for
     * one bond, or int[1] {setSeq} for all bonds.
     */
    private Vector bondSetSeqs[];
    /**
     * Detached frames, each holding a ViewCanvas as first content-pane component; findWindowIndex
     * matches them by that canvas's cell index.
     */
    private Vector frames;
    /**
     * Bounds of reattached windows keyed by Integer cell index, restored when the same cell is
     * detached again.
     */
    private Hashtable windowBounds;
    private JFrame frame;
    /**
     * Requested zoom per molecule cell; new cells start at the panel's window scale.
     */
    private float scales[];
    /**
     * Per spec column line-wrap flag, read by updateColumn when it builds the text renderer and
     * editor.
     */
    private boolean wrapLines[];
    private MAction wrapAllOnAction;
    private MAction wrapAllOffAction;
    private ToggleButtonAction wrapColumnAction;
    /**
     * The most recent popup built and shown by showPopup.
     */
    private transient JPopupMenu popupMenu;

    /**
     * Parses the spec in two passes: the first records type and key per token and counts molecule
     * tokens, the second fills moleculeColumns with their positions. Example: "M,T:name,M:prod"
     * gives cellTypes {0,1,0}, columnKeys {null,"name","prod"} and moleculeColumns {0,2}. A type
     * other than M or T throws IllegalArgumentException.
     */
    public TableView(String spec)
    {
        documents = null;
        painters = null;
        centers = null;
        selections = null;
        atomSetSeqs = null;
        bondSetSeqs = null;
        frames = new Vector();
        windowBounds = new Hashtable();
        frame = null;
        scales = null;
        // StringTokenizer skips empty tokens, so ",," adds no column.
        StringTokenizer tok = new StringTokenizer(spec, ",");
        int toks = tok.countTokens();
        cellTypes = new int[toks];
        columnKeys = new String[toks];
        cellValues = new Object[toks];
        wrapLines = new boolean[toks];
        int count = 0;
        for(int i = 0; i < toks; i++)
        {
            String cellSpec = tok.nextToken();
            // Only the first colon splits type from key; later colons stay in the key.
            int ind = cellSpec.indexOf(':');
            String key = null;
            String type;
            if(ind >= 0)
            {
                type = cellSpec.substring(0, ind);
                key = cellSpec.substring(ind + 1);
            } else
            {
                type = cellSpec;
            }
            byte cellType;
            if(type.equals("M"))
            {
                cellType = 0;
                count++;
            } else
            if(type.equals("T"))
                cellType = 1;
            else
                throw new IllegalArgumentException((new StringBuffer()).append("Invalid cell type \"").append(type).append("\"").toString());
            cellTypes[i] = cellType;
            columnKeys[i] = key;
        }

        // The second pass needs the molecule count from the first to size this array.
        moleculeColumns = new int[count];
        count = 0;
        for(int i = 0; i < toks; i++)
            if(cellTypes[i] == 0)
                moleculeColumns[count++] = i;

        // The wrap actions must exist before showPopup can add them to a menu.
        initActions();
    }

    protected void reset()
    {
        moleculeRenderer = null;
    }

    /**
     * Builds the table inside the panel, registers this object as mouse listener on both table and
     * header and as component listener on the scroll pane, then gives every spec column its
     * renderer and editor. The molecule renderer must exist before the updateColumn loop, which
     * installs it. Finally allocates storage for one row and has the panel set up molecule arrays
     * for one row of getColumnCount cells.
     */
    protected void attach(ViewPanel vp, JFrame f)
    {
        viewPanel = vp;
        frame = f;
        vp.setLayout(new GridLayout(1, 1));
        table = new JTable(tableModel);
        table.getTableHeader().addMouseListener(this);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(true);
        table.addMouseListener(this);
        scrollPane = new JScrollPane(table);
        scrollPane.addComponentListener(this);
        vp.add(scrollPane);
        int cols = getColumnCount();
        moleculeRenderer = new MoleculeCellRenderer(vp);
        int count = 0;
        for(int col = 0; col < cellTypes.length; col++)
            updateColumn(col);

        ensureCapacity(1);
        viewPanel.initMolArrays(1, cols);
    }

    protected void initialize()
    {
    }

    protected void closeAll()
    {
    }

    protected void refresh()
    {
    }

    public boolean isGrowable()
    {
        return true;
    }

    /**
     * Row count: documents holds getColumnCount entries per row, so its length divided by that
     * count; 0 before any allocation or when the spec has no molecule column, which also avoids
     * dividing by zero. Example: 2 molecule columns and 6 documents give 3 rows.
     */
    public int getCount()
    {
        return documents != null && moleculeColumns.length != 0 ? documents.length / moleculeColumns.length : 0;
    }

    /**
     * Reallocates every per-cell array for cap rows, copying the first min(cap, current rows)
     * rows, so it can grow or shrink. Example: spec "M,T,M" growing from 1 to 4 rows copies 2
     * documents into an array of 8 and 3 cell values into an array of 12. Newly added cells get
     * pending selections and atom and bond set sequences read from panel parameters, plus the
     * panel's window scale.
     */
    protected void ensureCapacity(int cap)
    {
        int cols = getColumnCount();
        // oldrows is the number of rows kept and len the number of per-cell entries kept; getCount
        // is read here before documents is replaced.
        int oldrows = Math.min(cap, getCount());
        int len = cols * oldrows;
        Object array[] = new Object[cap * cellTypes.length];
        // cellValues is indexed by spec column, so its copy uses cellTypes.length rather than
        // cols.
        if(cellValues != null)
            System.arraycopy(cellValues, 0, array, 0, oldrows * cellTypes.length);
        cellValues = array;
        MDocument array2[] = new MDocument[cap * cols];
        if(documents != null)
            System.arraycopy(documents, 0, array2, 0, len);
        documents = array2;
        DPoint3 points[] = new DPoint3[cap * cols];
        if(centers != null)
            System.arraycopy(centers, 0, points, 0, len);
        centers = points;
        MolPainter painters2[] = new MolPainter[cap * cols];
        if(painters != null)
            System.arraycopy(painters, 0, painters2, 0, len);
        painters = painters2;
        int selarr[][] = new int[cap * cols][];
        if(selections != null)
            System.arraycopy(selections, 0, selarr, 0, len);
        selections = selarr;
        int seqarr[][] = new int[cap * cols][];
        if(atomSetSeqs != null)
            System.arraycopy(atomSetSeqs, 0, seqarr, 0, len);
        atomSetSeqs = seqarr;
        Vector bondarr[] = new Vector[cap * cols];
        if(bondSetSeqs != null)
            System.arraycopy(bondSetSeqs, 0, bondarr, 0, len);
        bondSetSeqs = bondarr;
        // True when cap does not exceed the current row count: frames showing cells beyond the
        // kept range are reattached and their stored bounds dropped.
        if(cap == oldrows)
        {
            Enumeration e;
            // Iterates from the end because reattaching through moveCell removes the frame from
            // the vector.
            for(int i = frames.size() - 1; i >= 0; i--)
            {
                int ind = getFrameCanvas((JFrame)frames.elementAt(i)).getCellIndex();
                if(ind >= len)
                    moveCell(0, ind);
            }

            e = windowBounds.keys();
            do
            {
                if(!e.hasMoreElements())
                    break;
                Integer ind = (Integer)e.nextElement();
                if(ind.intValue() >= len)
                    windowBounds.remove(ind);
            } while(true);
        }
        float tmpsc[] = new float[cap * cols];
        if(scales != null)
            System.arraycopy(scales, 0, tmpsc, 0, len);
        scales = tmpsc;
        float winscale = (float)viewPanel.getWinScale();
        // Runs only over the newly added cell indices; on a shrink or same size it does nothing.
        for(int i = len; i < selections.length; i++)
        {
            String param;
            // A selection parameter for cell i is a comma list of atom indices; a non-integer
            // entry throws NumberFormatException.
            if((param = viewPanel.getParameter((new StringBuffer()).append("selection").append(i).toString())) != null)
            {
                StringTokenizer st = new StringTokenizer(param, ",");
                Vector v = new Vector();
                do
                {
                    if(!st.hasMoreTokens())
                        break;
                    String val = st.nextToken();
                    v.addElement(Integer.valueOf(val.trim()));
                } while(true);
                int size = v.size();
                selections[i] = new int[size];
                for(int j = 0; j < size; j++)
                {
                    int val = ((Integer)v.elementAt(j)).intValue();
                    selections[i][j] = val;
                }

            }
            // Set numbers 0 to 63 are probed; for cell 2 and set 5 the atom parameter name is
            // "set2.5|atomSet2.5".
            for(int j = 0; j <= 63; j++)
            {
                String key = (new StringBuffer()).append(String.valueOf(i)).append(".").append(j).toString();
                String param2;
                if((param2 = viewPanel.getParameter((new StringBuffer()).append("set").append(key).append("|atomSet").append(key).toString())) != null)
                    parseAtomSets(param2, i, j);
            }

            // Bond sets use names like "bondSet2.5" for cell 2, set 5.
            for(int j = 0; j <= 63; j++)
            {
                String key = (new StringBuffer()).append(String.valueOf(i)).append(".").append(j).toString();
                String param2;
                if((param2 = viewPanel.getParameter((new StringBuffer()).append("bondSet").append(key).toString())) != null)
                    parseBondSets(param2, i, j);
            }

            scales[i] = winscale;
        }

    }

    /**
     * Nulls documents only; the other per-cell arrays and cellValues keep their contents.
     */
    protected void clearAll()
    {
        for(int i = 0; i < documents.length; i++)
            documents[i] = null;

    }

    /**
     * Counts molecule columns only; this is the stride of every per-cell array except cellValues.
     */
    public int getColumnCount()
    {
        return moleculeColumns.length;
    }

    /**
     * Fills all molecule cells of a row from one document: the first cell gets the document
     * itself, later cells a new document of clones of the Molecule or Molecule[] stored in the
     * main molecule's property named by that column's key. A missing property yields an empty
     * molecule and any other property type throws RuntimeException. A null doc clears every cell
     * of the row. A detached frame showing one of these cells gets its title updated.
     */
    protected void setDocument(int row, MDocument doc)
    {
        int colcount = getColumnCount();
        for(int col = 0; col < colcount; col++)
        {
            int index = row * colcount + col;
            if(col == 0 || doc == null)
            {
                documents[index] = doc;
            } else
            {
                String prop = columnKeys[moleculeColumns[col]];
                Molecule graph = (Molecule)doc.getMainMoleculeGraph();
                Object propval = graph.getPropertyObject(prop);
                MDocument cellDoc;
                if(propval == null)
                    cellDoc = new MDocument(new Molecule());
                else
                if(!(propval instanceof Molecule))
                {
                    if(!(propval instanceof Molecule[]))
                        throw new RuntimeException((new StringBuffer()).append("").append(graph).append(".getProperty(\"").append(prop).append("\") is neither a Molecule nor a Molecule[]").toString());
                    Molecule mols[] = (Molecule[])propval;
                    Molecule dst[] = new Molecule[mols.length];
                    // Cloned so the cell's document does not hold the property's own Molecule
                    // objects.
                    for(int i = 0; i < mols.length; i++)
                        dst[i] = (Molecule)mols[i].clone();

                    cellDoc = new MDocument(dst);
                } else
                {
                    Molecule molsrc = (Molecule)propval;
                    Molecule moldst = (Molecule)molsrc.clone();
                    cellDoc = new MDocument(moldst);
                }
                documents[index] = cellDoc;
            }
            int ind = findWindowIndex(index);
            if(ind >= 0)
            {
                JFrame f = (JFrame)frames.elementAt(ind);
                MDocument src = documents[index];
                ((CallbackIface)f).callback("setTitle", src);
            }
        }

    }

    protected void setRotating(int index, boolean rotating)
    {
    }

    /**
     * Returns the row's first molecule cell, whose main molecule carries the row's properties.
     */
    protected MDocument getDocument(int row)
    {
        int cols = getColumnCount();
        return documents[row * cols];
    }

    /**
     * Stores doc in one cell; for a cell other than the first it also writes doc's main graph into
     * the row document's property named by the column key, so the row keeps that property in step.
     * The row's first cell must then be non-null.
     */
    protected void  setDocumentAt(int row, int col, MDocument doc)
    {
        int cols = getColumnCount();
        int index = row * cols + col;
        documents[index] = doc;
        if(col != 0)
        {
            String prop = columnKeys[moleculeColumns[col]];
            Molecule graph = (Molecule)documents[row * cols].getMainMoleculeGraph();
            graph.setPropertyObject(prop, doc.getMainMoleculeGraph());
        }
    }

    protected MDocument getDocumentAt(int row, int col)
    {
        int cols = getColumnCount();
        int index = row * cols + col;
        return documents[index];
    }

    protected void setPainter(int row, int col, MolPainter painter)
    {
        int cols = getColumnCount();
        int index = row * cols + col;
        painters[index] = painter;
    }

    /**
     * Takes the flat cell index, unlike setPainter, which takes row and column.
     */
    public MolPainter getPainter(int index)
    {
        return painters[index];
    }

    public void setCenter(int index, DPoint3 center)
    {
        centers[index] = center;
    }

    public DPoint3 getCenter(int index)
    {
        return new DPoint3(centers[index]);
    }

    /**
     * Removes no data; only asks the table to repaint the cell. The index splits into row and
     * molecule ordinal, and moleculeColumns maps the ordinal to a table column. Example: molecule
     * columns at spec positions {0,2}, index 5 gives row 2, ordinal 1, table column 2.
     */
    protected void removeAt(int index)
    {
        int cols = getColumnCount();
        int row = index / cols;
        int col = moleculeColumns[index - row * cols];
        tableModel.fireTableCellUpdated(row, col);
    }

    /**
     * Fires a change event over all rows of each molecule column so their renderers repaint; text
     * columns are not notified.
     */
    protected void updateLayout()
    {
        int rows = table.getRowCount();
        for(int i = 0; i < moleculeColumns.length; i++)
        {
            int col = moleculeColumns[i];
            TableModelEvent e = new TableModelEvent(tableModel, 0, rows - 1, col);
            tableModel.fireTableChanged(e);
        }

    }

    /**
     * Accepts only a 1 by 1 visible size; any other size throws IllegalArgumentException.
     */
    protected void swapPages(int row, int col)
    {
        if(row == 1 && col == 1)
            return;
        else
            throw new IllegalArgumentException("Visible size cannot be set in SingleView.");
    }

    /**
     * When enabled, maps each molecule cell i to visible canvas i and fills the cell values of row
     * 0; disabling does nothing.
     */
    protected void setEditable(boolean editable)
    {
        if(editable)
        {
            int numMol = getColumnCount();
            for(int i = 0; i < numMol; i++)
                viewPanel.setVisibleCanvas(i, i);

            fillRowValues(0);
        } else
        {
            return;
        }
    }

    /**
     * Installs src in all molecule cells of the row through setDocument, then for each cell
     * applies the pending atom selection and set sequences and clears them, so each is applied
     * once. Selected indices outside a molecule's atom range are skipped. A null src clears the
     * row. Row heights are recomputed afterwards.
     */
    protected void assignDocument(MDocument src, int row)
    {
        int cols = getColumnCount();
        if(src != null)
        {
            setDocument(row, src);
            int offset = row * cols;
            for(int col = 0; col < cols; col++)
            {
                int ind = offset + col;
                int sel[] = selections[ind];
                // Not null here: setDocument gave each cell a document, an empty one when the
                // property was missing.
                Molecule mols[] = documents[ind].getPrimaryMolecules();
                if(sel != null)
                {
                    for(int j = 0; j < sel.length; j++)
                    {
                        int atomNo = sel[j];
                        for(int i = 0; i < mols.length; i++)
                        {
                            Molecule mol = mols[i];
                            if(atomNo >= 0 && atomNo < mol.getNodeCount())
                                mol.getAtom(atomNo).setSelected(true);
                        }

                    }

                }
                // Cleared so a later assignment does not select the same atoms again.
                selections[ind] = null;
                applySetSeqs(mols, ind);
            }

        } else
        {
            setDocument(row, null);
        }
        resizeRows();
    }

    /**
     * Sets the set sequence of atom node in every primary molecule of the cell and repaints its
     * canvas. Without a document the value is buffered in atomSetSeqs, growing the outer array to
     * index + 1 and the cell's array to node + 1 as needed, for applySetSeqs to apply later.
     * Example: index 3, node 4 on an empty slot creates int[5] with position 4 set.
     */
    public void setPosition(int index, int node, int setSeq)
    {
        int arrayCount = getCount();
        int cells = getColumnCount();
        int row = index / cells;
        MDocument src = getDocumentAt(row, index - row * cells);
        if(src != null)
        {
            Molecule mols[] = src.getPrimaryMolecules();
            for(int i = 0; i < mols.length; i++)
            {
                Molecule mol = mols[i];
                mol.getAtom(node).setSetSeq(setSeq);
            }

            Component c;
            if((c = getCanvas(index)) != null)
                c.repaint();
        } else
        {
            int tmp[][] = atomSetSeqs;
            if(tmp == null)
                atomSetSeqs = tmp = new int[arrayCount * cells][];
            if(index >= tmp.length)
            {
                int tmp2[][] = new int[index + 1][];
                System.arraycopy(tmp, 0, tmp2, 0, tmp.length);
                tmp = tmp2;
                atomSetSeqs = tmp;
            }
            if(tmp[index] == null)
                tmp[index] = new int[node + 1];
            if(node >= tmp[index].length)
            {
                int tmp2[] = new int[node + 1];
                System.arraycopy(tmp[index], 0, tmp2, 0, tmp[index].length);
                atomSetSeqs[index] = tmp2;
            }
            tmp[index][node] = setSeq;
        }
    }

    /**
     * Sets the set sequence of the bond between atoms first and second after ordering them so
     * first <= second. With a document, each primary molecule's bond is found through
     * getBtab()[first][second]; without one an int[3] {setSeq, first, second} entry is buffered,
     * and an existing entry for the same pair only has its setSeq replaced.
     */
    public void setBounds(int index, int first, int second, int setSeq)
    {
        if(second < first)
        {
            int tmp = second;
            second = first;
            first = tmp;
        }
        int arrayCount = getCount();
        int cells = getColumnCount();
        int row = index / cells;
        MDocument src = getDocumentAt(row, index - row * cells);
        if(src != null)
        {
            Molecule mols[] = src.getPrimaryMolecules();
            for(int i = 0; i < mols.length; i++)
            {
                Molecule mol = mols[i];
                int btab[][] = mol.getBtab();
                mol.getBond(btab[first][second]).setSetSeq(setSeq);
            }

            Component c;
            if((c = getCanvas(index)) != null)
                c.repaint();
        } else
        {
            Vector vtmp[] = bondSetSeqs;
            if(vtmp == null)
                bondSetSeqs = vtmp = new Vector[arrayCount * cells];
            if(index >= vtmp.length)
            {
                Vector vtmp2[] = new Vector[index + 1];
                System.arraycopy(vtmp, 0, vtmp2, 0, vtmp.length);
                vtmp = vtmp2;
                bondSetSeqs = vtmp;
            }
            if(vtmp[index] == null)
                vtmp[index] = new Vector();
            Vector v = vtmp[index];
            for(int i = 0; i < v.size(); i++)
            {
                int item[] = (int[])v.elementAt(i);
                if(item[1] == first && item[2] == second)
                {
                    item[0] = setSeq;
                    return;
                }
            }

            int item[] = new int[3];
            item[0] = setSeq;
            item[1] = first;
            item[2] = second;
            v.addElement(item);
        }
    }

    /**
     * Sets one set sequence on all bonds of the cell: directly on every non-empty molecule when a
     * document exists, otherwise by replacing the cell's buffered bond entries with a single
     * int[1] {setSeq}, which applySetSeqs applies to every bond.
     */
    public void setOffset(int index, int setSeq)
    {
        int arrayCount = getCount();
        int cells = getColumnCount();
        int row = index / cells;
        MDocument src = getDocumentAt(row, index - row * cells);
        if(src != null)
        {
            Molecule mols[] = src.getAllNonEmptyMolecules();
            for(int i = 0; i < mols.length; i++)
            {
                for(int nb = 0; nb < mols[i].getBondCount(); nb++)
                    mols[i].getBond(nb).setSetSeq(setSeq);

            }

            Component c;
            if((c = getCanvas(index)) != null)
                c.repaint();
        } else
        {
            Vector vtmp[] = bondSetSeqs;
            if(vtmp == null)
                bondSetSeqs = vtmp = new Vector[arrayCount * cells];
            if(index >= vtmp.length)
            {
                Vector vtmp2[] = new Vector[index + 1];
                System.arraycopy(vtmp, 0, vtmp2, 0, vtmp.length);
                vtmp = vtmp2;
                bondSetSeqs = vtmp;
            }
            if(vtmp[index] == null)
                vtmp[index] = new Vector();
            Vector ofsVect = vtmp[index];
            ofsVect.removeAllElements();
            int item[] = new int[1];
            item[0] = setSeq;
            ofsVect.addElement(item);
        }
    }

    /**
     * Parses a comma list of atom numbers and writes setSeq at each of those positions in
     * atomSetSeqs[index], first growing that array to the largest number plus one. Example: "1, 4"
     * with setSeq 2 on an empty slot gives {0,2,0,0,2}. A non-numeric entry throws
     * NumberFormatException and a negative one ArrayIndexOutOfBoundsException.
     */
    private void parseAtomSets(String setStr, int index, int setSeq)
    {
        StringTokenizer tok2 = new StringTokenizer(setStr, ",");
        Vector tmp = new Vector();
        int maxAtomNo = -1;
        do
        {
            if(!tok2.hasMoreTokens())
                break;
            String atomNoStr = tok2.nextToken();
            int atomNo = Integer.parseInt(atomNoStr.trim());
            if(atomNo > maxAtomNo)
                maxAtomNo = atomNo;
            tmp.addElement(Integer.valueOf(atomNo));
        } while(true);
        if(atomSetSeqs[index] == null)
            atomSetSeqs[index] = new int[maxAtomNo + 1];
        else
        if(atomSetSeqs[index].length <= maxAtomNo)
        {
            int tmpIn[] = new int[maxAtomNo + 1];
            System.arraycopy(atomSetSeqs[index], 0, tmpIn, 0, atomSetSeqs[index].length);
            atomSetSeqs[index] = tmpIn;
        }
        int size = tmp.size();
        for(int i = 0; i < size; i++)
        {
            int tmpInd = ((Integer)tmp.elementAt(i)).intValue();
            atomSetSeqs[index][tmpInd] = setSeq;
        }

    }

    /**
     * Each comma-separated token is a dash-separated atom path, and each consecutive pair becomes
     * a bond entry {setSeq, lower, higher}. Example: "1-2-3" adds the bonds 1-2 and 2-3, while a
     * lone "5" adds nothing. Numbers are not trimmed, so surrounding spaces throw
     * NumberFormatException.
     */
    private void parseBondSets(String setStr, int index, int setSeq)
    {
        if(bondSetSeqs[index] == null)
            bondSetSeqs[index] = new Vector();
        StringTokenizer tok2 = new StringTokenizer(setStr, ",");
        do
        {
            if(!tok2.hasMoreTokens())
                break;
            String atomNoStr = tok2.nextToken();
            StringTokenizer tk = new StringTokenizer(atomNoStr, "-");
            // -1 marks that no atom has been read yet in this path.
            int prevNo = -1;
            do
            {
                if(!tk.hasMoreTokens())
                    break;
                String tmpAt = tk.nextToken();
                int atomNo = Integer.parseInt(tmpAt);
                if(prevNo >= 0)
                {
                    int item[] = new int[3];
                    item[0] = setSeq;
                    if(prevNo < atomNo)
                    {
                        item[1] = prevNo;
                        item[2] = atomNo;
                    } else
                    {
                        item[1] = atomNo;
                        item[2] = prevNo;
                    }
                    bondSetSeqs[index].addElement(item);
                }
                prevNo = atomNo;
            } while(true);
        } while(true);
    }

    /**
     * Moves a cell's buffered set sequences onto its molecules, then discards the buffers. Atom
     * values are applied by position up to the shorter of buffer and atom count; int[1] bond
     * entries set every bond, int[3] entries the single bond looked up in the btab table for their
     * atom pair. Each molecule then gets the panel's common painter colors.
     */
    private void applySetSeqs(Molecule mols[], int index)
    {
        int tmp[] = atomSetSeqs[index];
        if(tmp != null)
        {
            for(int i = 0; i < mols.length; i++)
            {
                MoleculeGraph mol = mols[i];
                int atomCount = mol.getAtomCount();
                if(tmp.length < atomCount)
                    atomCount = tmp.length;
                for(int j = 0; j < atomCount; j++)
                    mol.getAtom(j).setSetSeq(tmp[j]);

            }

        }
        // Cleared even when it was null, so each buffer is used only once.
        atomSetSeqs[index] = null;
        Vector v = bondSetSeqs[index];
        if(v != null)
        {
            for(int i = 0; i < mols.length; i++)
            {
                Molecule mol = mols[i];
                int btab[][] = mol.getBtab();
                for(int j = 0; j < v.size(); j++)
                {
                    int tmpIn[] = (int[])v.elementAt(j);
                    if(tmpIn.length == 1)
                    {
                        for(int k = 0; k < mol.getBondCount(); k++)
                            mol.getBond(k).setSetSeq(tmpIn[0]);

                    } else
                    {
                        mol.getBond(btab[tmpIn[1]][tmpIn[2]]).setSetSeq(tmpIn[0]);
                    }
                }

            }

        }
        bondSetSeqs[index] = null;
        for(int i = 0; i < mols.length; i++)
        {
            viewPanel.painterCommon.applyColorsTo(mols[i]);
        }

    }

    /**
     * Sets one requested scale for every cell; before the first ensureCapacity there are no scales
     * and the call is ignored.
     */
    protected void setZoom(double zoom)
    {
        if(scales != null)
        {
            for(int i = 0; i < scales.length; i++)
                scales[i] = (float)zoom;

        }
    }

    protected void setZoomAt(int index, double zoom)
    {
        scales[index] = (float)zoom;
    }

    /**
     * Enables or disables the detach-window action of each molecule column's editor; the cast
     * relies on updateColumn having installed a MoleculeCellEditor, which is a ViewCanvas, on
     * every molecule column.
     */
    protected void setSync(boolean sync)
    {
        for(int i = 0; i < moleculeColumns.length; i++)
        {
            int col = moleculeColumns[i];
            TableColumn column = table.getColumnModel().getColumn(col);
            TableCellRenderer r = column.getCellRenderer();
            ViewCanvas c = (ViewCanvas)column.getCellEditor();
            c.getWindowAction().setEnabled(sync);
        }

    }

    /**
     * Type 1 moves a molecule cell into its own frame: a new ViewCanvas is built from the cell's
     * document, painter and center; if the cell has a document and no frame yet, a frame module is
     * loaded and registered, then the canvas goes into the frame, saved bounds are restored, the
     * table canvas is disabled and the frame shown. Type 0 saves the frame's bounds, re-enables
     * the cell in the table and unregisters the frame. Other types only repaint.
     */
    protected void moveCell(int type, int index)
    {
        int ind = findWindowIndex(index);
        JFrame frame2 = ind >= 0 ? (JFrame)frames.elementAt(ind) : null;
        if(type == 1)
        {
            MolPainter mp = painters[index];
            int cols = getColumnCount();
            int row = index / cols;
            MDocument doc = getDocumentAt(row, index - row * cols);
            ViewCanvas canvas = new ViewCanvas(viewPanel, doc, mp, index);
            canvas.setCenter(centers[index]);
            if(doc != null)
            {
                if(frame2 == null)
                {
                    CallbackIface iface = null;
                    try
                    {
                        iface = (CallbackIface)MarvinModule.load("view.swing.MViewFrame", viewPanel);
                    }
                    catch(SecurityException secExc)
                    {
                        // The error is reported to the panel and iface stays null, so frame2 stays
                        // null and the window steps below are skipped.
                        viewPanel.firewallError(secExc, null);
                    }
                    if(iface != null)
                    {
                        iface.callback("setIndex", new Integer(index));
                        iface.callback("setViewPanel", viewPanel);
                        iface.callback("init", null);
                        iface.callback("setTitle", doc);
                    }
                    frame2 = (JFrame)iface;
                    setFrame(index, frame2);
                }
                canvas.setReqScale(scales[index]);
            }
            if(frame2 != null)
            {
                closePage(index);
                Font font = viewPanel.getFont();
                frame2.getContentPane().setFont(font);
                ((CallbackIface)frame2).callback("setViewCanvas", canvas);
                frame2.pack();
                Rectangle bounds;
                // Bounds exist only if this cell was reattached before; otherwise pack() decides
                // the size.
                if((bounds = (Rectangle)windowBounds.get(new Integer(index))) != null)
                {
                    frame2.setLocation(bounds.x, bounds.y);
                    frame2.setSize(new Dimension(bounds.width, bounds.height));
                }
                ViewCanvas orig = findCanvas(index);
                if(orig != null)
                    orig.setEnabled(false);
                viewPanel.showWindow(frame2);
                MolPanel.changeFocus(frame2);
            }
        } else
        if(type == 0 && frame2 != null)
        {
            Point p = frame2.getLocation();
            Dimension size = frame2.getSize();
            Rectangle bounds = new Rectangle(p.x, p.y, size.width, size.height);
            // Saved so a later detach of the same cell reopens at the same place and size.
            windowBounds.put(new Integer(index), bounds);
            ViewCanvas canvas = getFrameCanvas(frame2);
            int cols = getColumnCount();
            int row = index / cols;
            moveTo(row, index - row * cols);
            viewPanel.validate();
            if(frame2 != null)
            {
                viewPanel.unregWindow(frame2);
                setFrame(index, null);
            }
        }
        viewPanel.repaint();
    }

    public JFrame getFrame(int idx)
    {
        int index = findWindowIndex(idx);
        return index >= 0 ? (JFrame)frames.elementAt(index) : null;
    }

    /**
     * Replaces the frame recorded for the cell, removes it when frame2 is null, or appends frame2
     * when none is recorded.
     */
    private void setFrame(int index, JFrame frame2)
    {
        int ind = findWindowIndex(index);
        if(ind >= 0)
        {
            if(frame2 != null)
                frames.setElementAt(frame2, ind);
            else
                frames.removeElementAt(ind);
        } else
        if(frame2 != null)
            frames.addElement(frame2);
    }

    /**
     * Refills the cell values of the given row, then signals a structure change; JTable recreates
     * its columns on that event, dropping renderers and editors, so updateColumn is run for every
     * column again.
     */
    protected void onPageChanged(int page)
    {
        fillRowValues(page);
        tableModel.fireTableStructureChanged();
        for(int col = 0; col < cellTypes.length; col++)
            updateColumn(col);

    }

    /**
     * Releases any ViewCanvas previously installed as the column's renderer or editor, then
     * installs either the shared molecule renderer with a fresh molecule editor whose window
     * action follows the panel's detachable setting, or a fresh text renderer and editor following
     * the column's wrap flag.
     */
    private void updateColumn(int col)
    {
        TableColumn column = table.getColumnModel().getColumn(col);
        TableCellRenderer r = column.getCellRenderer();
        if(r != null && (r instanceof ViewCanvas))
            ViewHandler.releaseCanvas((ViewCanvas)r);
        TableCellEditor old = column.getCellEditor();
        if(old != null && (old instanceof ViewCanvas))
            ViewHandler.releaseCanvas((ViewCanvas)old);
        if(cellTypes[col] == 0)
        {
            column.setCellRenderer(moleculeRenderer);
            MoleculeCellEditor e = new MoleculeCellEditor(viewPanel);
            e.getWindowAction().setEnabled(viewPanel.isDetachable());
            column.setCellEditor(e);
        } else
        {
            TextCellRenderer tcr = new TextCellRenderer();
            tcr.setInline(wrapLines[col]);
            column.setCellRenderer(tcr);
            TextCellEditor tce = new TextCellEditor();
            tce.setLineWrap(wrapLines[col]);
            column.setCellEditor(tce);
        }
    }

    /**
     * Records the flag and rebuilds every column, since the structure change recreates all of them
     * and the flag is read only when updateColumn builds the text renderer and editor.
     */
    private void setColumnWrap(int col, boolean wrap)
    {
        wrapLines[col] = wrap;
        TableColumn column = table.getColumnModel().getColumn(col);
        column.getCellRenderer();
        column.getCellEditor();
        tableModel.fireTableStructureChanged();
        for(col = 0; col < cellTypes.length; col++)
            updateColumn(col);

    }

    /**
     * Fills cellValues for one row: molecule columns take the row's cell documents in order, text
     * columns take strings from the main molecule of the row's first cell. A plain key names one
     * property; a null key or "*" gathers every String property not named by a text column and not
     * yet shown, as "name = value" lines. "[*" starts after the property equal to the previous
     * column's key, "*]" stops at the one equal to the next column's key, "[*]" does both.
     */
    private void fillRowValues(int row)
    {
        MDocument tableDoc = getDocument(row);
        Molecule tableMol = tableDoc != null ? (Molecule)tableDoc.getMainMoleculeGraph() : null;
        StringBuffer sb = new StringBuffer();
        Hashtable map = new Hashtable();
        int rowMolCount = getColumnCount();
        int molIn = 0;
        for(int col = 0; col < cellTypes.length; col++)
        {
            String key = columnKeys[col];
            int keyLow = 0;
            int keyHigh = 0;
            if(key != null)
            {
                // Flags for the bracketed wildcards; "[*]" sets both.
                keyLow = key.equals("[*") || key.equals("[*]") ? 1 : 0;
                keyHigh = key.equals("*]") || key.equals("[*]") ? 1 : 0;
            }
            if(cellTypes[col] == 0)
            {
                // molIn counts the molecule columns seen so far, which gives this cell's ordinal
                // within the row.
                cellValues[row * cellTypes.length + col] = documents[row * rowMolCount + molIn];
                molIn++;
                continue;
            }
            if(cellTypes[col] != 1)
                continue;
            sb.setLength(0);
            String str = null;
            if(key == null || key.equals("*") || keyLow != 0 || keyHigh != 0)
            {
                boolean checkedFirst = false;
                int i = 0;
                do
                {
                    if(tableMol == null || i >= tableMol.getPropertyCount())
                        break;
                    String prop = tableMol.getPropertyKey(i);
                    // Wildcard columns skip $REGNO, compared ignoring case.
                    if(!prop.equalsIgnoreCase("$REGNO"))
                        if(keyLow != 0 && !checkedFirst)
                        {
                            // With "[*" in column 0 there is no previous key, so checkedFirst
                            // never becomes true and nothing is gathered.
                            if(col != 0 && prop.equals(columnKeys[col - 1]))
                                checkedFirst = true;
                        } else
                        if(keyHigh != 0 && col < columnKeys.length - 1 && prop.equals(columnKeys[col + 1]))
                            break;
                        else
                        if(map.get(prop) == null && getColumnIndex(prop) < 0)
                        {
                            Object obj = tableMol.getPropertyObject(prop);
                            if(obj instanceof String)
                            {
                                // A newline goes between entries, none before the first.
                                if(sb.length() != 0)
                                    sb.append('\n');
                                sb.append(prop);
                                sb.append(" = ");
                                sb.append(obj.toString());
                                map.put(prop, Boolean.TRUE);
                            }
                        }
                    i++;
                } while(true);
                str = sb.toString();
            } else
            {
                str = tableMol != null ? tableMol.getProperty(key) : null;
                // Marked as shown so later wildcard columns of this row leave it out.
                map.put(key, Boolean.TRUE);
            }
            cellValues[row * cellTypes.length + col] = str;
        }

    }

    /**
     * Position of the first text column whose key equals name, or -1; molecule columns are
     * ignored.
     */
    private int getColumnIndex(String name)
    {
        for(int i = 0; i < cellTypes.length; i++)
        {
            if(cellTypes[i] != 1)
                continue;
            String col = columnKeys[i];
            if(col != null && col.equals(name))
                return i;
        }

        return -1;
    }

    public void setSpinning(int index, boolean spin)
    {
        moleculeRenderer.updateCanvas(index, spin);
    }

    /**
     * Prefers the canvas in the cell's detached frame, otherwise looks in the table.
     */
    public ViewCanvas getCanvas(int index)
    {
        ViewCanvas canvas = null;
        JFrame frame2 = getFrame(index);
        if(frame2 == null)
            canvas = findCanvas(index);
        else
            canvas = getFrameCanvas(frame2);
        return canvas;
    }

    /**
     * A cell being edited is drawn by its editor, so the active MoleculeCellEditor is returned
     * when it belongs to this cell; otherwise the shared renderer is asked.
     */
    private ViewCanvas findCanvas(int index)
    {
        if(table.isEditing())
        {
            TableCellEditor cellEditor = table.getCellEditor();
            if((cellEditor instanceof MoleculeCellEditor) && ((MoleculeCellEditor)cellEditor).getCellIndex() == index)
                return (ViewCanvas)cellEditor;
        }
        return moleculeRenderer.findCanvas(index);
    }

    /**
     * Rows come from getCount and cells per row from the molecule column count.
     */
    public int getRowCount()
    {
        return getCount();
    }

    public int getCellCount()
    {
        return getColumnCount();
    }

    /**
     * Number of molecule cells in the table.
     */
    public int getMode()
    {
        return getCount() * getColumnCount();
    }

    /**
     * Disables the table canvas of a cell; moveTo re-enables it.
     */
    protected void closePage(int index)
    {
        ViewCanvas c = findCanvas(index);
        if(c != null)
            c.setEnabled(false);
    }

    /**
     * Builds the flat index from row and molecule ordinal before re-enabling that cell's table
     * canvas.
     */
    protected void moveTo(int row, int col)
    {
        int index = row * getColumnCount() + col;
        ViewCanvas c = findCanvas(index);
        if(c != null)
            c.setEnabled(true);
    }

    public boolean prepareSelection(int index)
    {
        return true;
    }

    /**
     * Repaints only the table cell of the given molecule cell index, mapped to row and table
     * column as in removeAt.
     */
    public void setActive(int index)
    {
        int cols = getColumnCount();
        int row = index / cols;
        TableModelEvent e = new TableModelEvent(tableModel, row, row, moleculeColumns[index - cols * row]);
        tableModel.fireTableChanged(e);
    }

    /**
     * Converts a position in spec-column order (row * cellTypes.length + column) into a molecule
     * cell index by counting molecule columns up to and including that column, minus one; text
     * columns give -1. Example: spec "M,T,M", pos 5 is row 1 column 2, the second molecule column,
     * so the result is 2 * 1 + 1 = 3.
     */
    public int getIndex(int pos)
    {
        int row = pos / cellTypes.length;
        int col = pos - row * cellTypes.length;
        int ind = -1;
        if(cellTypes[col] == 0)
        {
            for(int i = 0; i <= col; i++)
                if(cellTypes[i] == 0)
                    ind++;

            int cols = getColumnCount();
            return cols * row + ind;
        } else
        {
            return -1;
        }
    }

    /**
     * Row heights depend on the viewport height, so they are recomputed whenever the scroll pane
     * is resized.
     */
    public void componentResized(ComponentEvent e)
    {
        if(e.getSource() == scrollPane)
            resizeRows();
    }

    public void componentMoved(ComponentEvent e)
    {
    }

    public void componentShown(ComponentEvent e)
    {
    }

    public void componentHidden(ComponentEvent e)
    {
    }

    /**
     * Both press and release are handled because isPopupTrigger is true on press on some platforms
     * and on release on others.
     */
    public void mousePressed(MouseEvent e)
    {
        handleMouse(e, true);
    }

    public void mouseReleased(MouseEvent e)
    {
        handleMouse(e, false);
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * Dispatches the three wrap actions built in initActions; the per-column toggle recovers its
     * column from the Integer data that showPopup attached.
     */
    public void actionPerformed(ActionEvent evt)
    {
        String cmd = evt.getActionCommand();
        if(cmd.equals("wrapLinesColumn"))
            setColumnWrap(((Integer)wrapColumnAction.getLastSource()).intValue(), wrapColumnAction.getSelected());
        else
        if(cmd.equals("wrapLinesAllOn"))
        {
            for(int i = 0; i < cellTypes.length; i++)
                setColumnWrap(i, true);

        } else
        if(cmd.equals("wrapLinesAllOff"))
        {
            for(int i = 0; i < cellTypes.length; i++)
                setColumnWrap(i, false);

        }
    }

    /**
     * Acts only on popup triggers. On a table cell it selects and starts editing that cell, then
     * tries the wrap menu; if no menu applies, as on a molecule column, the event is shifted into
     * cell coordinates and forwarded to that cell's molecule editor. On the header it only shows
     * the menu for that column.
     */
    private void handleMouse(MouseEvent e, boolean pressed)
    {
        Object source = e.getSource();
        JTable table = this.table;
        JTableHeader tableHeader = table.getTableHeader();
        if(!e.isPopupTrigger())
            return;
        Point point = e.getPoint();
        if(source == table)
        {
            int row = table.rowAtPoint(point);
            int column = table.columnAtPoint(point);
            table.setRowSelectionInterval(row, row);
            table.setColumnSelectionInterval(column, column);
            table.editCellAt(row, column);
            if(!showPopup(e, column))
            {
                Rectangle bounds = table.getCellRect(row, column, false);
                // Shifted by the cell origin because the editor canvas works in coordinates
                // relative to its own cell.
                MouseEvent me = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), point.x - bounds.x, point.y - bounds.y, e.getClickCount(), true);
                TableCellEditor editor = table.getCellEditor(row, column);
                if(editor instanceof MoleculeCellEditor)
                {
                    ViewCanvas canvas = (MoleculeCellEditor)editor;
                    if(pressed)
                        canvas.mousePressed(me);
                    else
                        canvas.mouseReleased(me);
                }
            }
        } else
        if(source == tableHeader)
        {
            int column = tableHeader.columnAtPoint(point);
            showPopup(e, column);
        }
    }

    /**
     * Builds a new menu each time; only text columns get entries: a lines submenu with the
     * per-column toggle, preset to the column's current flag and tagged with the column number,
     * plus all-on and all-off items. Returns false without showing anything when the menu is
     * empty.
     */
    private boolean showPopup(MouseEvent e, int column)
    {
        int ACCEL_ROWHEADER = 44;
        JPopupMenu menu = new JPopupMenu();
        if(cellTypes[column] == 1)
        {
            JMenu linesMenu;
            menu.add(linesMenu = MolPanel.createMenu(resources, "wrapLinesMenuLabel", false));
            wrapColumnAction.setSelected(wrapLines[column]);
            wrapColumnAction.addItemWithData(linesMenu, ACCEL_ROWHEADER, new Integer(column));
            linesMenu.addSeparator();
            wrapAllOnAction.addItemWithData(linesMenu, ACCEL_ROWHEADER, null);
            wrapAllOffAction.addItemWithData(linesMenu, ACCEL_ROWHEADER, null);
        }
        if(menu.getComponentCount() != 0)
        {
            menu.show(e.getComponent(), e.getX(), e.getY());
            popupMenu = menu;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Splits the scroll pane height below the header evenly over the rows, minus the row margin.
     * Example: height 420, header 20, 4 rows, margin 1 gives (400 / 4) - 1 = 99. With zero rows or
     * a non-positive result the height is left unchanged.
     */
    private void resizeRows()
    {
        Dimension size = scrollPane.getSize();
        int count = getCount();
        int headerHeight = table.getTableHeader().getSize().height;
        int rMargin = table.getRowMargin();
        int rh = count > 0 ? (size.height - headerHeight) / count - rMargin : 0;
        if(rh > 0)
            table.setRowHeight(rh);
    }

    /**
     * Linear search of frames by the cell index of each frame's canvas; -1 when the cell is not
     * detached.
     */
    private int findWindowIndex(int cellIndex)
    {
        for(int i = 0; i < frames.size(); i++)
        {
            JFrame f = (JFrame)frames.elementAt(i);
            if(getFrameCanvas(f).getCellIndex() == cellIndex)
                return i;
        }

        return -1;
    }

    /**
     * Expects the canvas to be the first component of the frame's content pane.
     */
    private static ViewCanvas getFrameCanvas(JFrame frame2)
    {
        return (ViewCanvas)frame2.getContentPane().getComponent(0);
    }

    /**
     * Creates the wrap actions with labels from the bundle and this object as listener; their
     * command strings are matched in actionPerformed.
     */
    private void initActions()
    {
        wrapAllOnAction = new MAction("wrapLinesAllOn", resources.getString("wrapLinesAllOnLabel"));
        wrapAllOnAction.addActionListener(this);
        wrapAllOffAction = new MAction("wrapLinesAllOff", resources.getString("wrapLinesAllOffLabel"));
        wrapAllOffAction.addActionListener(this);
        wrapColumnAction = new ToggleButtonAction("wrapLinesColumn", resources.getString("wrapLinesColumnLabel"));
        wrapColumnAction.addActionListener(this);
    }

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so it can be called
     * from a field initializer.
     */
    static Class loadClass(String className)
    {
        Class cl = null;
        try
        {
            cl = Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return cl;
    }

    /**
     * Static accessors that hand MTableModel the owner's arrays themselves, so its writes change
     * the owner's state.
     */
    static String[] getColumnKeys(TableView grouping)
    {
        return grouping.columnKeys;
    }

    static int[] getCellTypes(TableView grouping)
    {
        return grouping.cellTypes;
    }

    static Object[] getCellValues(TableView grouping)
    {
        return grouping.cellValues;
    }

    static MDocument[] getDocuments(TableView grouping)
    {
        return grouping.documents;
    }

    /**
     * Cache for the TableView Class object, filled on first use by the resources initializer.
     */
    static Class classRef; /* synthetic field */

    /**
     * Table model over the owner's arrays: rows from the owner's row count, columns from the
     * number of spec columns, values read from cellValues; edits also reach the documents or the
     * row properties.
     */
    private class MTableModel extends AbstractTableModel
    {

        /**
         * The header shows the key, or "structure" for a keyless molecule column and "*" for a
         * keyless text column.
         */
        public String getColumnName(int col)
        {
            String key = TableView.getColumnKeys(owner)[col];
            if(key != null)
                return key;
            else
                return TableView.getCellTypes(owner)[col] != 0 ? "*" : "structure";
        }

        public int getRowCount()
        {
            return owner.getCount();
        }

        public int getColumnCount()
        {
            return TableView.getCellTypes(owner).length;
        }

        /**
         * Molecule columns report Molecule[] and text columns String; both Class objects are
         * cached on first use.
         */
        public Class getColumnClass(int col)
        {
            if(TableView.getCellTypes(owner)[col] == 0)
                return moleculeClass != null ? moleculeClass : (MTableModel.moleculeClass = MTableModel.loadClass("[Lbeldetia.struc.Molecule;"));
            else
                return stringClass != null ? stringClass : (MTableModel.stringClass = MTableModel.loadClass("java.lang.String"));
        }

        public Object getValueAt(int row, int col)
        {
            return TableView.getCellValues(owner)[row * TableView.getCellTypes(owner).length + col];
        }

        /**
         * Stores the value in cellValues, then propagates it. An MDocument in the first molecule
         * column replaces the whole row through setDocument; in a later molecule column it
         * replaces that cell and, for a plain key, sets the row property. A text value is written
         * to the row property for a plain key. Null, empty and wildcard keys are not written back,
         * and a non-MDocument value in a molecule column throws after cellValues has already been
         * updated.
         */
        public void setValueAt(Object aValue, int row, int col)
        {
            super.setValueAt(aValue, row, col);
            TableView.getCellValues(owner)[row * TableView.getCellTypes(owner).length + col] = aValue;
            MDocument tableDoc = owner.getDocument(row);
            Molecule tableMol = tableDoc != null ? (Molecule)tableDoc.getMainMoleculeGraph() : null;
            String key = TableView.getColumnKeys(owner)[col];
            int type = TableView.getCellTypes(owner)[col];
            int molIn;
            if(type == 0)
            {
                int rowMolCount = owner.getColumnCount();
                molIn = 0;
                // molIn is this column's molecule ordinal, counted from the molecule columns
                // before it.
                for(int i = 0; i < col; i++)
                    if(TableView.getCellTypes(owner)[i] == 0)
                        molIn++;

                if(aValue instanceof MDocument)
                {
                    MDocument src = (MDocument)aValue;
                    if(molIn == 0)
                    {
                        owner.setDocument(row, src);
                        return;
                    }
                    TableView.getDocuments(owner)[row * rowMolCount + molIn] = src;
                    if(tableDoc != null && key != null && key.length() != 0 && !key.equals("*") && !key.equals("[*") && !key.equals("*]") && !key.equals("[*]"))
                    {
                        Molecule mols[] = src.getPrimaryMolecules();
                        // One molecule is stored alone and several as the array, the two forms
                        // setDocument reads back.
                        tableMol.setPropertyObject(key, mols.length != 1 ? ((Object) (mols)) : ((Object) (mols[0])));
                    }
                } else
                {
                    throw new IllegalArgumentException((new StringBuffer()).append("cannot assign ").append(aValue).append(" to molecule cell").toString());
                }
            } else
            if(type == 1)
            {
                if(tableDoc != null)
                    if(key != null && key.length() != 0 && !key.equals("*") && !key.equals("[*") && !key.equals("*]") && !key.equals("[*]"))
                        tableMol.setPropertyObject(key, aValue);
            }
        }

        public boolean isCellEditable(int row, int col)
        {
            return true;
        }

        private final TableView owner;
        static Class moleculeClass;
        static Class stringClass;

        static Class loadClass(String className)
        {
            Class cl = null;
            try
            {
                cl = Class.forName(className);
            }
            catch(ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
            return cl;
        }

        private MTableModel()
        {
            super();
            // Binds owner to the enclosing TableView.
            owner = TableView.this;
        }

        /**
         * Used by the field initializer of tableModel; the argument is ignored.
         */
        MTableModel(TableViewHelper marker)
        {
            this();
        }
    }


}
