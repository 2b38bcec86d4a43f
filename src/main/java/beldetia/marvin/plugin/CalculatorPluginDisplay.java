package beldetia.marvin.plugin;

import beldetia.marvin.util.ProgressObserver;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * Instances of this class convert plugin's output data into components
 * for displaying it on screen. This class also provides the parameter
 * panel handler of the plugin.
 */
public class CalculatorPluginDisplay {

    /**
     * Default panel width.
     */
    protected static final int PANEL_WIDTH = 380;

    /**
     * Display mode without labels.
     */
    protected static final int LABEL_NONE = 0;

    /**
     * Display mode with labels set by setL.
     */
    protected static final int LABEL_L = 1;

    /**
     * Display mode with labels set by setT.
     */
    protected static final int LABEL_T = 2;

    /**
     * Plugin.
     */
    private CalculatorPlugin plugin = null;

    /**
     * Component showing the display.
     */
    protected Component component = null;

    /**
     * Current title.
     */
    protected String title = null;

    /**
     * Type of display to be created; default implementation recognizes
     * following modes:
     * <ul>
     * <li>{@link #LABEL_NONE}: to show single ViewPanel without labels</li>
     * <li>{@link #LABEL_L}: to show ViewPanel with L labels</li>
     * <li>{@link #LABEL_T}: to show ViewPanel with T labels</li>
     * </ul>
     */
    protected int displayMode = LABEL_NONE;

    /**
     * Plugin handler for changing plugin parameters.
     */
    private ParameterPanelHandler panelHandler = null;

    /**
     * List of result molecules.
     */
    protected ArrayList molecules = null;

    /**
     * Reaction arrow shown between the fused molecules.
     */
    protected DPoint3 [] reactionArrow = null;

    /**
     * Sets the plugin.
     *
     * @param p plugin connected to display
     */
    public synchronized void setPlugin(CalculatorPlugin p) {
        plugin = p;
    }

    /**
     * Gets plugin, for which display organizes visualization.
     *
     * @return plugin
     */
    protected final CalculatorPlugin getPlugin() {
        return plugin;
    }

    /**
     * Sets the component showing the display.
     *
     * @param comp component
     */
    public final synchronized void setComponent(Component comp) {
        component = comp;
    }

    /**
     * Sets type of representation.
     *
     * @param mode one of the constant numbers, which enumerate types of
     *             representation forms
     */
    public final synchronized void setDisplayMode(int mode) {
        displayMode = mode;
    }

    /**
     * Configures parameters of the visualization.
     * Default implementation ignores this method.
     *
     * @param props property storage for configuration parameters
     */
    public void configure(Properties props) {
        // nothing to do in default implementation
    }

    /**
     * Sets title.
     *
     * @param tit title
     */
    public synchronized void setTitle(String tit) {
        title = tit;
    }

    /**
     * Gets title.
     *
     * @return title, or <code>null</code>
     */
    public final String getTitle() {
        return title;
    }

    /**
     * Sets reaction arrow.
     *
     * @param a array containing arrow coordinates
     */
    public void setReactionArrow(DPoint3 [] a) {
        reactionArrow = a;
    }

    /**
     * Creates progress observer component.
     *
     * @param obj parent component
     * @return created progress observer, or <code>null</code> if it is
     *         not supported
     */
    public ProgressObserver createProgressObserver(Component
                                                   obj) {
        return null;
    }

    /**
     * Gets parameter panel handler, creating it on first use.
     *
     * @return parameter panel handler
     * @throws PluginException Marvin plugin related exception.
     */
    public final synchronized ParameterPanelHandler getParameterPanelHandler()
            throws PluginException {
        // Created once and shared; synchronization keeps concurrent first callers from creating
        // two handlers.
        if (panelHandler == null) {
            panelHandler = createParameterPanelHandler();
        }
        return panelHandler;
    }

    /**
     * Creates handler, which handles parameter panel related operations.
     *
     * @return parameter panel handler
     * @throws PluginException Marvin plugin related exception.
     * @see ParameterPanelHandler
     */
    protected ParameterPanelHandler createParameterPanelHandler()
            throws PluginException {
        // Requires setPlugin to have been called first.
        return PluginFactory.loadParameterPanel(plugin.getClass().getName());
    }

    /**
     * Whether plugin has parameters for parameter panel.
     * Returns <code>true</code> for default implementation.
     *
     * @return <code>true</code> if plugin has parameters, or if it can have
     *         them, <code>false</code> otherwise
     */
    public boolean hasParameters() {
        return true;
    }


    /**
     * Removes the last added molecule and the reaction arrow.
     */
    public void removeLastMolecule() {
        // The reaction arrow is cleared even when there is no molecule to remove.
        if (molecules != null && molecules.size() > 0) {
            molecules.remove(molecules.size() - 1);
        }
        reactionArrow = null;
    }

    /**
     * Removes all molecules and the reaction arrow.
     */
    public void clearMolecules() {
        if (molecules != null) {
            molecules.clear();
        }
        reactionArrow = null;
    }

    /**
     * Adds the result molecule of the plugin to the list of molecules.
     */
    public void addMolecule() throws PluginException {
        Molecule m = plugin.getResultMolecule();
        // A plugin without a result molecule adds nothing, and the list is not created.
        if (m != null) {
            if (molecules == null) {
                molecules = new ArrayList();
            }
            molecules.add(m);
        }
    }

    /**
     * Creates display component containing {@link #molecules}.
     *
     * @return display to show plugin outputs, or <code>null</code>
     * @throws PluginException Marvin plugin related exception.
     */
    public Component createDisplayComponent()
            throws PluginException {
        Molecule [] m;
        // Null when no result molecule was ever added or all were removed.
        if (molecules == null || molecules.isEmpty()) {
            return null;
        } else {
            m = new Molecule [molecules.size()];
            molecules.toArray(m);
            return createViewPanel(m);
        }
    }

    /**
     * Uses plugin warnings and notes to create a message component.
     *
     * @return message component, or null if there is no warning or notes
     *         the plugin generated
     * @throws PluginException Marvin plugin related exception.
     */
    public Component createMessageComponent() throws PluginException {
        String s = plugin.getWarning();
        // A warning takes precedence; the note is shown only when there is no warning, and both
        // are shown as a warning message.
        if (s.length() == 0) {
            s = plugin.getNote();
        }
        if (s.length() == 0) {
            return null;
        }
        else {
            return new JOptionPane(s, JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Gets the help for the calculator plugin.
     *
     * @return plugin help text
     */
    public String getPluginHelp() {
        return plugin.getHelpText();
    }

    /**
     * Creates view panel for representing input molecules.
     *
     * @param m input molecules
     * @return panel
     * @throws PluginException Marvin plugin related exception.
     */
    protected ViewPanel createViewPanel(Molecule [] m)
            throws PluginException {
        if (m == null || m.length == 0) {
            return null;
        }
        boolean hasProperties = false;
        // A single molecule with properties is enough to switch to separate cells with labels.
        for (int i = m.length -1; i >= 0; --i) {
            if (m[i].getPropertyCount() > 0) {
                hasProperties = true;
                break;
            }
        }
        Molecule [] mc;
        int labelMode;
        if (hasProperties) { // molecules shown separately with labels
            mc = m;
            labelMode = LABEL_T;
        }
        else { // fused molecule with reaction arrow (if specified)
            // Clones are fused so the stored result molecules stay unchanged for later rebuilds.
            Molecule m1 = (Molecule) m[0].clone();
            for (int i = 1; i < m.length; ++i) {
                m1.fuse((Molecule) m[i].clone());
            }
            if (reactionArrow != null) {
                RxnMolecule rm = new RxnMolecule();
                // The dimension is copied before fusing so the reaction wrapper matches the fused
                // molecule.
                rm.setDim(m1.getDim());
                rm.setReactionArrow(reactionArrow);
                rm.fuse(m1);
                m1 = rm;
            }
            mc = new Molecule [1];
            mc[0] = m1;
            labelMode = LABEL_NONE;
        }
        // Always a single cell wide with PANEL_WIDTH; the grid grows in rows as needed.
        return createViewPanel(mc, 1, 1, PANEL_WIDTH, labelMode);
    }

    /**
     * Creates view panel showing the given molecules in a grid.
     *
     * @param m         input molecules
     * @param rows      maximal number of visible grid rows
     * @param cols      number of grid columns
     * @param wid       width of the cells
     * @param labelMode type of labels attached to individual molecules;
     *                  see {@link #LABEL_L} and {@link #LABEL_T}
     * @return panel
     */
    protected ViewPanel createViewPanel(Molecule [] m,
                                        int rows,
                                        int cols,
                                        int wid,
                                        int labelMode) {
        if (m == null || m.length == 0) {
            return null;
        }
        int dim = m[0].getDim();
        // The first molecule's dimension decides the background for all cells: black for 3D, white
        // otherwise. ps is the same colour as a string.
        Color pc = (dim == 3) ? Color.black : Color.white;
        String ps = (dim == 3) ? "#000000" : "#ffffff";
        // Ceiling division, e.g. 5 molecules in 2 columns need 3 rows. cols must be positive.
        int nrows = (m.length + (cols - 1))/cols;
        rows = Math.min(rows, nrows);
        ViewPanel vp = new ViewPanel(null, dim, null);
        Properties props = new Properties();
        props.put("extrabonds", "arom,wedge");
        props.put("molbg", ps);
        props.put("viewmolbg2d", ps);
        props.put("viewmolbg3d", ps);
        props.put("rows", "" + nrows);
        props.put("cols", "" + cols);
        props.put("visibleCols", "" + cols);
        // When the plugin has a second value, the no-label mode is upgraded to L labels so the pH
        // text can be shown.
        if (!Double.isNaN(plugin.getValue2()) && labelMode == LABEL_NONE) {
            labelMode = LABEL_L;
        }
        String layout = null;
        String param = null;
        // More rows than can be shown: a scrolling layout is used and visibleRows is set.
        // Otherwise all rows are shown and visibleRows is left unset.
        if (nrows > rows) {
            switch (labelMode) {
                case LABEL_L: {
                    layout =
                            ":2:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:n:0:1";
                    param =
                            ":M:" + wid + ":" +
                                wid + ":L:12b";
                    break;
                }
                case LABEL_T: {
                    layout =
                            ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
                    param =
                            ":M:" + wid + ":" +
                                wid + ":T:12b";
                    break;
                }
                default: {
                    layout =
                            ":1:1:M:0:0:1:1:c:b:1:1";
                    param =
                            ":M:" + wid + ":" + wid;
                    break;
                }
            }
            props.put("visibleRows", "" + rows);
        }
        else {
            switch (labelMode) {
                case LABEL_L: {
                    layout =
                            ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
                    param =
                            ":M:" + wid + ":" +
                                wid + ":L:12b";
                    break;
                }
                case LABEL_T: {
                    layout =
                            ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1";
                    param =
                            ":M:" + wid + ":" +
                                wid + ":T:12b";
                    break;
                }
                default: {
                    layout =
                            ":1:1:M:0:0:1:1:c:b:1:1";
                    param =
                            ":M:" + wid + ":" + wid;
                    break;
                }
            }
        }
        props.put("layout", layout);
        props.put("param", param);
        vp.setProperties(props);
        vp.setBorderWidth(1);
        // grey background in LABEL_L mode
        if (labelMode == LABEL_L) {
            // LABEL_L gets a grey background regardless of the molecule dimension.
            vp.setBackground(new Color(0xcccccc));
        }
        else {
            vp.setBackground(pc);
        }
        vp.setMolbg(pc);
        vp.setEditable(0);
        vp.setDetachable(false);
        for (int i = 0; i < m.length; ++i) {
            Molecule mi = m[i];
            if (labelMode != LABEL_NONE) {
                String s = getPropertiesText(mi);
                // A molecule with no displayable properties and no second value gets no label.
                s = appendPhText(s);
                if (s != null) {
                    switch (labelMode) {
                        case LABEL_L: {
                            vp.setL(i, s);
                            break;
                        }
                        case LABEL_T: {
                            vp.setT(i, s);
                            break;
                        }
                    }
                }
            }
            // Molecule i is loaded into grid cell i, so the label index matches the cell.
            vp.molLoaded(new Molecule [] {mi}, i);
        }
        return vp;
    }

    /**
     * Creates properties text from the
     * molecule properties.
     *
     * @param mi molecule
     * @return properties text, or <code>null</code> if none
     */
    protected String getPropertiesText(Molecule mi) {
        String text = null;
        for (Enumeration e = mi.getPropertyKeys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            // A null display name hides that property; the default implementation shows the key
            // itself.
            String pname = plugin.toDisplayString(key);
            if (pname != null) {
                String s = mi.getProperty(key);
                if (text == null) {
                    text = "";
                }
                else {
                    text += "\n";
                }
                text += pname;
                // An empty property value shows the name alone, without " = ".
                if (s.length() > 0) {
                    text += " = " + s;
                }
            }
        }
        return text;
    }

    /**
     * Appends pH text for display purposes.
     *
     * @param text label text
     * @return appended label text
     */
    protected String appendPhText(String text) {
        double d = plugin.getValue2();
        if (Double.isNaN(d)) {
            return text;
        }
        String s = plugin.formatValue(d);
        if (text == null) {
            // With no property text, the label is just " pH = x"; otherwise "at pH x" is added on
            // a new line.
            text = " pH = " + s;
        }
        else {
            text += "\n at pH " + s;
        }
        return text;
    }

    /**
     * Formats values in the given array into padded strings.
     *
     * @param vs values to format
     * @return padded strings
     */
    public final String [] formatValues(double [] vs) {
        String [] r = new String [vs.length];
        for (int i = 0; i < vs.length; ++i) {
            // Pads to 3 integer characters, e.g. 1.5 at precision 2 becomes "  1.50".
            r[i] = plugin.formatValuePadded(vs[i], 3);
        }
        return r;
    }

    /**
     * Formats a table arranged in columns.
     *
     * @param format column heads; the first character is the separator
     * @param names  row names
     * @param vals   table of values, one array per column
     * @return formatted table
     */
    protected final String formatColumns(String format,
                                         String [] names,
                                         double [][] vals) {
        StringBuffer heads = new StringBuffer();
        StringTokenizer st
                = new StringTokenizer(format, String.valueOf(format.charAt(0)));
        for (int i = -1; i < vals.length && st.hasMoreTokens(); ++i) {
            String value;
            // The first head is sized to names[0], each later one to the first value of its
            // column, so names and vals[i] must be non-empty.
            if (i == -1) {
                value = names[0];
            }
            else {
                value = plugin.formatValuePadded(vals[i][0], 3);
            }
            int fl = value.length();
            String s = st.nextToken();
            int l = s.length();
            if (i >= 0) {
                heads.append('\t');
            }
            int k;
            // Leading spaces and minus signs of the sample value become spaces, so the head starts
            // where the digits do. Example: sample "  1.50" with head "A" gives "  A   ", the same
            // 6 characters wide.
            for (k = 0; k < fl && (value.charAt(k) == ' '
                    || value.charAt(k) == '-'); ++k) {
                heads.append(' ');
            }
            heads.append(s);
            for (k += l; k < fl; ++k) {
                heads.append(' ');
            }
        }
        for (int i = 0; i < names.length; ++i) {
            heads.append("\n" + names[i]);
            // Each vals[j] must hold at least names.length entries.
            for (int j = 0; j < vals.length; ++j) {
                heads.append("\t"
                        + plugin.formatValuePadded(vals[j][i], 3));
            }
        }
        return new String(heads);
    }
}
