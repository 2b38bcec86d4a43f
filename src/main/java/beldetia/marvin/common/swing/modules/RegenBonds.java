/*
 * Asks, in a modal dialog, for the settings used when bonds are rebuilt from atom coordinates,
 * then rebuilds them. The "show" callback copies its arguments into fields, builds the dialog from
 * four panels and blocks until the dialog is hidden. The OK handler parses the cut-off and the
 * element list, stores the results, clears every bond and runs the BondsFromCoords module on one
 * or all documents of the MolPanel. The getter callbacks return the values left after the dialog
 * closed. The cancelled flag is set before the dialog is shown and cleared only by a successful
 * OK, which tells showDialog whether to keep the new cut-off.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows a modal dialog asking for additional parameters to be used when 
 * regenerating bonds from atomic co-ordinates.<br>
 * 
 * <table border="1" width="100%">
 * <tr><td><b>Callbacks</b></td><td><b>Argument</b></td><td><b>Result</b></td></tr>
 * <tr><td rowspan="2">show</td>
 * <td>a list of parameters: 
 * <ul>
 * <li>MolPanel 
 * <li>referred document index (int) 
 * <li>bond fudge or threshold value (Double)
 * <li>guess bond types, atom charges and implicit hydrogens (Boolean) 
 * <li>maximum valence table (int[])
 * </ul>
 * </td>
 * <td>null</td></tr>
 * <tr><td>Shows the dialog</td><td></td></tr>
 * <tr><td>getBondFudge</td><td>null</td><td> the value of the Bond cutoff radius</td></tr>
 * <tr><td>getGuessBonds</td><td>null</td><td> the value of the Try to guess</td></tr>
 * <tr><td>getMaxBonds<td>null</td><td> the maximum valences as an integer array</td></tr>
 * </table><br><br>
 */
public class RegenBonds implements CallbackIface, ActionListener {
    
    private MolPanel molPanel;
    /**
     * A negative value means every document of the panel, or document 0 when the panel holds only
     * one.
     */
    private int documentIndex;
    private JDialog dialog;
    /**
     * True while the dialog is open and after a cancel; only a completed OK sets it false.
     */
    private boolean cancelled;
    
    private JTextField cutoffField;
    /**
     * Multiplier applied to the sum of covalent radii, as the dialog text describes.
     */
    private double bondFudge;
    
    private JTextField maxBondsField;
    private JCheckBox guessCheckBox;
    private boolean guessBonds;
    /**
     * Indexed by atomic number; Integer.MAX_VALUE marks an element with no limit, and index 0 is
     * never shown or parsed.
     */
    private int[] maxBonds;
    
    /* (non-Java-doc)
     * @see beldetia.marvin.util.CallbackIface#callback(String, Object)
     */
    public Object callback(String name,Object parameter) {
        // "show" expects an Object[] of five entries in the order panel, document index, cut-off,
        // guess flag, valence table; a wrong type throws ClassCastException.
        if (name.equals("show")) {
            Object[] arg = (Object[])parameter;
            this.molPanel = (MolPanel)arg[0];
            this.documentIndex = ((Integer)arg[1]).intValue();
            this.bondFudge = ((Double)arg[2]).doubleValue();
            this.guessBonds = ((Boolean)arg[3]).booleanValue();
            int[] mb = (int[]) arg[4];
            // The caller's table is copied, so edits in the dialog never reach the array that was
            // passed in.
            this.maxBonds = new int[mb.length];
            System.arraycopy(mb, 0, maxBonds, 0, maxBonds.length);
            
            Component parentFrame;
            // Walks up the parents until a Frame is found; the panel must sit inside a Frame,
            // otherwise the walk reaches a null parent and throws NullPointerException.
            for (parentFrame = molPanel; !(parentFrame instanceof Frame); 
                     parentFrame = parentFrame.getParent())
                 ;
            // Modal, so the setVisible(true) call in showDialog blocks until the dialog is hidden.
            this.dialog = new JDialog(
                    (Frame)parentFrame, 
                    "Regenerate Bonds from Atomic Coordinates", true);

            GridBagLayout gbl;
            // Each create method adds its panel to the content pane; the shared constraints then
            // assign it a row in order.
            this.dialog.getContentPane().setLayout(gbl = new GridBagLayout());
            
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.insets.left = 10;
            gbc.insets.right = 10;
            // The constraints object is reused, so later rows inherit the side insets set here.
            gbl.setConstraints(createCutoffPanel(this.dialog), gbc);
            gbc.gridy++;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbl.setConstraints(createMaxConnectionsPanel(this.dialog), gbc);
            gbc.gridy++;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbl.setConstraints(createGuessPanel(this.dialog), gbc);
            gbc.anchor = GridBagConstraints.CENTER;
            // The button row gets a top gap of 20, spans two columns and keeps its natural size.
            gbc.insets.top = 20;
            gbc.gridy++;
            gbc.gridwidth = 2;
            gbc.fill = GridBagConstraints.NONE;
            gbl.setConstraints(createButtonPanel(this.dialog), gbc);
            this.dialog.pack();
            
            // setLocationRelativeTo is called by reflection with class objects cached in static
            // fields; any failure is ignored and the dialog keeps its default position.
            try {
             (dialogClass==null ? (dialogClass=loadClass("javax.swing.JDialog")) : dialogClass)
             .getMethod("setLocationRelativeTo",	 
            (componentClass==null ? (componentClass=loadClass("java.awt.Component")) : componentClass)
                )
             .invoke(this.dialog, new Object[] { this.molPanel });
            }
            catch(Exception e) {
            	// NOP
            }
            
            // Returns only after the modal dialog has been hidden by OK, Cancel or closing the
            // window.
            this.showDialog();
            return null;
        }
        else if (name.equals("getBondFudge")) {
            // The values reflect the last completed OK, or the arguments of show if the dialog was
            // cancelled.
            return new Double(this.bondFudge);
        }
        else if (name.equals("getGuessBonds")) {
            return new Boolean(this.guessBonds);
        }
        else if (name.equals("getMaxBonds")) {
        	// A copy is returned so the caller cannot change the internal table.
        	int[] mb = new int[this.maxBonds.length];
        	System.arraycopy(this.maxBonds, 0, mb, 0, mb.length);
        	return mb;
        }
        return null;
    }
    
    /**
     * The action commands "ok" and "cancel" set here are the strings actionPerformed dispatches
     * on.
     */
    protected JPanel createButtonPanel(JDialog dialog) {
        JPanel buttonPanel = new JPanel();
        dialog.getContentPane().add(buttonPanel);
        
        AbstractButton button;
        
        buttonPanel.add(button = new JButton("OK"));
        button.setActionCommand("ok");
        button.setMnemonic('O');
        button.addActionListener(this);
        
        buttonPanel.add(button = new JButton("Cancel"));
        button.setActionCommand("cancel");
        button.setMnemonic('C');
        button.addActionListener(this);
        
        return buttonPanel;
    }
    
    /**
     * Builds the cut-off row with a text field pre-filled from bondFudge, e.g. 1.2 shows as "1.2".
     */
    protected JPanel createCutoffPanel(JDialog dialog) {
        JPanel panel;
        dialog.getContentPane().add(panel = new JPanel());
        
        panel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder("Bond length cut-off"),
                        BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        
        GridBagLayout gbl;
        panel.setLayout(gbl = new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        
        JLabel label;
        panel.add(label = new JLabel("Value:"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.right = 10;
        gbl.setConstraints(label, gbc);
        
        panel.add(this.cutoffField = new JTextField(5));
        this.cutoffField.setText(String.valueOf(this.bondFudge));
        gbc.gridx++;
        gbl.setConstraints(this.cutoffField, gbc);
        
        JLabel l1,l2;
        panel.add(l1 = new JLabel(
                "Two atoms can be connected if they are closer than the"));
        gbc.gridy++;
        gbl.setConstraints(l1, gbc);
        panel.add(l2 = new JLabel(
                "sum of their covalent radii times the cut-off value."));
        gbc.gridy++;
        gbl.setConstraints(l2, gbc);
        
        return panel;
    }
    
    /**
     * Builds the valence row; the field shows the current table in the same "symbol plus number"
     * form that the OK handler parses.
     */
    protected JPanel createMaxConnectionsPanel(JDialog dialog) {
        JPanel panel;
        dialog.getContentPane().add(panel = new JPanel());
        
        panel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder(
                                "Maximum Number of Connections"),
                        BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        
        GridBagLayout gbl;
        panel.setLayout(gbl = new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        JLabel label;
        panel.add(label = new JLabel("Values:"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.right = 10;
        gbl.setConstraints(label, gbc);
        
        panel.add(this.maxBondsField = new JTextField(20));
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        // Starts at index 1 and leaves out unlimited entries, joining the rest with ", ", so an
        // entry of 4 for the element with symbol C appears as "C4".
        for (int i = 1; i < this.maxBonds.length; i++) {
            if (this.maxBonds[i]<Integer.MAX_VALUE) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(MolAtom.symbolOf(i));
                sb.append(String.valueOf(this.maxBonds[i]));
                first = false;
            }
        }
        this.maxBondsField.setText(sb.toString());
        gbc.gridx++;
        gbl.setConstraints(this.maxBondsField, gbc);
        
        JLabel l1,l2;
        panel.add(l1 = new JLabel(
                "Comma-separated list of elements and maximum"));
        gbc.gridy++;
        gbl.setConstraints(l1, gbc);
        panel.add(l2 = new JLabel(
                "co-ordination numbers. Example: \"H1, C4, Cl1\""));
        gbc.gridy++;
        gbl.setConstraints(l2, gbc);
        
        return panel;
    }
    
    /**
     * The checkbox starts from guessBonds and is read back only when OK succeeds.
     */
    protected JPanel createGuessPanel(JDialog dialog) {
        JPanel panel;
        dialog.getContentPane().add(panel = new JPanel());
        
        panel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder(
                                "Bond types, atom charges, implicit hydrogens"),
                        BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        
        GridBagLayout gbl;
        panel.setLayout(gbl = new GridBagLayout());
        panel.add(this.guessCheckBox = new JCheckBox("Try to guess"));
        this.guessCheckBox.setSelected(this.guessBonds);
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.right = 10;
        gbl.setConstraints(this.guessCheckBox, gbc);
        
        JLabel l1,l2;
        gbc.gridy++;
        panel.add(l1 = new JLabel(
                "Warning! This information cannot be determined from"));
        gbl.setConstraints(l1, gbc);
        gbc.gridy++;
        panel.add(l2 = new JLabel("atomic coordinates accurately."));
        gbl.setConstraints(l2, gbc);
        
        return panel;
    }
    
    /**
     * If the dialog closes without a completed OK, the cut-off saved before showing is restored.
     */
    private void showDialog() {
        double oldFudge = this.bondFudge;
        cancelled = true;
        this.dialog.setVisible(true);
        if (cancelled) {
            this.bondFudge = oldFudge;
        }
    }
    
    /* (non-Java-doc)
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent evt) {
        // Any invalid input returns early with the dialog still open, leaving all stored values
        // unchanged.
        String cmd = evt.getActionCommand();
        if (cmd.equals("ok")) {
            double oldFudge = this.bondFudge;
            double newFudge;
            try {
                // Text that is not a number, e.g. "1,2", raises NumberFormatException and shows an
                // error.
                newFudge = Double.valueOf(this.cutoffField.getText()).doubleValue();
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this.dialog,
                        "Bond cut-off must be a real number", "Invalid value",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Parsing goes into a temporary table so that the stored table changes only after
            // every step succeeded.
            int[] maxBonds = new int[this.maxBonds.length];
            try {
                // set up default table
                for (int i = 0; i < maxBonds.length; i++) {
                    // Every element starts as unlimited, so an element missing from the text loses
                    // any earlier limit.
                    maxBonds[i] = Integer.MAX_VALUE;
                }
                
                // scan through text field and parse table
                StringTokenizer st = new StringTokenizer(
                        this.maxBondsField.getText(), ",; \t\r\n");
                // Tokens are split on commas, semicolons and whitespace, so "H1, C4;Cl1" yields
                // "H1", "C4" and "Cl1".
                while (st.hasMoreTokens()) {
                    String item = st.nextToken();
                    
                    // find index of last letter in element name
                    int j=0;
                    // The loop never checks the last character, so "Cl1" stops at index 2 and
                    // gives the name "Cl", while "Cl" gives the name "C" followed by no digit.
                    for (; j<item.length()-1; j++) {
                        char c = item.charAt(j);
                        if (c<'a' || c>'z') {
                            if (c<'A' || c>'Z') {
                                // something other than a letter;
                                // the element name ends before item[j]
                                break;
                            }
                        }
                    }
                    // A token starting with a non-letter, or consisting of a single character, has
                    // no name and is skipped.
                    if (j==0) {
                        continue;
                    }
                    // Only a positive result from numOf is used; other names are ignored.
                    int anum = MolAtom.numOf(item.substring(0, j));
                    if (anum>0) {
                        // parse coordination number
                        int oldj = j;
                        int val = 0;
                        // Reads leading decimal digits after the name, e.g. "C4" gives 4 and
                        // "C12x" gives 12, stopping at the first non-digit.
                        for (; j<item.length(); j++) {
                            int val10 = 10*val;
                            char c = item.charAt(j);
                            if (c>='0' && c<='9') {
                                val = val10 + (c-'0');
                            }
                            else {
                                break;
                            }
                        }
                        // A limit is stored only if at least one digit followed the name, so "C"
                        // or "Cx" leaves that element unlimited.
                        if (j>oldj) {
                            maxBonds[anum] = val;
                        }
                    }
                }
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this.dialog,
                        "Syntax error in definition of the maximum number of connection", "Invalid value",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The parsed values are committed into the existing array, which the getters and
            // regenerateBonds read.
            this.bondFudge = newFudge;
            System.arraycopy(maxBonds, 0, this.maxBonds, 0, maxBonds.length);
            this.guessBonds = this.guessCheckBox.isSelected();
            // Hiding first lets the modal loop in showDialog end; cancelled is cleared later in
            // this same handler, before showDialog resumes.
            this.dialog.setVisible(false);
            // Bonds are rebuilt with the values just committed.
            regenerateBonds();
            cancelled = false;
        }
        else if (cmd.equals("cancel")) {
            // Cancel only hides the dialog; cancelled stays true, so showDialog restores the
            // cut-off.
            this.dialog.setVisible(false);
        }
    }
    
    /**
     * Removes every existing bond so the module rebuilds from coordinates alone.
     */
    private void clearBonds(Molecule[] mols) {
        for (int i=0; i<mols.length; i++) {
            mols[i].removeAllEdges();
        }
    }
    
    /**
     * Argument layout for the module: [0] molecules, [1] cut-off, [2] guess flag as 1 or 0, [3]
     * valence table; the callback is made with a null command.
     */
    private void regenerateBonds() {
        CallbackIface cb = (CallbackIface)MarvinModule.load("BondsFromCoords", this.molPanel);
        try {
            int doc = this.documentIndex;
            int nDocs = this.molPanel.getMolCount();
            // A negative index with exactly one document is treated as document 0.
            if (doc<0 && nDocs==1) {
                doc = 0;
            }
            Object[] args = new Object[4];
            args[1] = new Double(this.bondFudge);
            args[2] = new Integer(this.guessBonds ? 1 : 0);
            args[3] = this.maxBonds;
            // A negative index with zero or several documents processes every document in turn,
            // each repainted after its bonds are rebuilt.
            if (doc<0) {
                // do all docs
                for (int i=0; i<nDocs; i++) {
                    // Documents returning a null molecule array are skipped without clearing or
                    // repainting.
                    Molecule[] mols = this.molPanel.getDocument(i).getAllNonEmptyMolecules();
                    args[0] = mols;
                    if (mols!=null) {
                        clearBonds(mols);
                        cb.callback(null, args);
                        this.molPanel.repaintMolComponent(i);
                    }
                }
            }
            else {
                // do specified doc
                MDocument mdoc = this.molPanel.getDocument(doc);
                // A missing document at the given index leaves everything unchanged.
                Molecule[] mols = mdoc!=null ? mdoc.getAllNonEmptyMolecules() : null;
                if (mols!=null) {
                    clearBonds(mols);
                    args[0] = mols;
                    cb.callback(null, args);
                    this.molPanel.repaintMolComponent(doc);
                }
            }
        } catch(SecurityException e) {
        	// Security failures go to firewallError; any other failure, including errors from the
        	// module, is reported through error.
        	this.molPanel.firewallError(e,null);
        } catch(Throwable e) {
			this.molPanel.error("Error in module BondsFromCoords",e);
        }
    }
    
    /**
     * Cached Class objects for the reflective setLocationRelativeTo call, filled on first use by
     * loadClass.
     */
    static Class componentClass;
    static Class dialogClass;
    /**
     * Turns a missing class into NoClassDefFoundError; the caller in show catches it along with
     * every other failure.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
}
