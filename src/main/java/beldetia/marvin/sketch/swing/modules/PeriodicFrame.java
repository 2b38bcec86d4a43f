/*
 * Builds and runs a non-modal dialog that offers element buttons laid out as a periodic table,
 * query-property buttons, atom-list buttons, R-group buttons, alias/pseudoatom/SMARTS text input
 * and an abbreviated-group menu. The host sketch panel drives it through string commands to
 * callback, and "setSketchPanel" must come first because it stores the panel and calls init, which
 * creates the dialog that every later command uses. A mouse release on a button stores a molecule
 * in selectedMolecule, or for list mode toggles an atomic number in a sorted list held by the list
 * atom. getMol then post-processes that molecule, and the result becomes the editor's sketch mode.
 * Show and hide requests are counted, and showing is deferred through a one-shot timer.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.modules.StringTree;
import beldetia.marvin.sketch.swing.SketchButton;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * The periodic table in the "More Object Types" frame.
 */
public class PeriodicFrame implements CallbackIface, Serializable, ActionListener, MouseListener,FocusListener,KeyListener {
  
    private SketchPanel sketchPanel = null;
    /**
     * Net count of "show" minus "hide" commands; the deferred show only happens while it is
     * positive, and a hide only closes the dialog once it drops to zero or below.
     */
    private int showCount = 0;
    private JDialog dialog = null; // this frame is a JDialog instance
    private JMenu groupsMenu;
    /**
     * Every single-atom button (elements, query properties, lone pair, R-groups); setMol searches
     * it and updateFonts reads atom 0 of each entry's molecule.
     */
    private Vector atomButtons = new Vector();
    /**
     * Inclusive and exclusive list buttons plus the alias, pseudo and SMARTS buttons; updateFonts
     * gives all of them the italic font.
     */
    private Vector listButtons = new Vector();
    private SketchButton inclusiveListButton;
    private SketchButton exclusiveListButton;
    /**
     * Ascending, duplicate-free Integer atomic numbers chosen in inclusive list mode;
     * mouseReleased copies them into the list atom with setList after every change.
     */
    private Vector inclusiveAtomicNumbers = new Vector();
    private Vector exclusiveAtomicNumbers = new Vector();
    private JTextField inputField;
    private SketchButton aliasButton = null;
    private SketchButton pseudoButton = null;
    private SketchButton smartsButton = null;
    private MolPainter painter;
    private JLabel headerLabel;
    private JLabel detailLabel;
    /**
     * Buttons that, when pressed in list mode, are selected on their own instead of toggling list
     * membership.
     */
    private Vector specialButtons = new Vector();
  
    /**
     * Last molecule picked by a button; getMol turns it into the molecule the editor receives.
     */
    private Molecule selectedMolecule = null;
  
    /**
     * Menu item "font.i" selects fontSizes[i] for i from 1 up, so index 0 gets no item and only
     * serves as the italic size when index 1 is chosen.
     */
    private static int [] fontSizes = {8, 10, 12, 14, 18, 24};
  
    /**
     * Dispatches host commands by name; every command except "setSketchPanel" needs init to have
     * run, since it uses sketchPanel, dialog or groupsMenu.
     */
    public Object callback(String cmd, Object p) {
        if(cmd.equals("setMol")) {
            if(p != null) {
                Molecule mol = (Molecule)p;
                // A molecule the editor rejects leaves the current button selection untouched.
                if(!sketchPanel.getEditor().isAllowed(mol)) {
                    // mol is not allowed in this MolEditor
                    return null;
                }
                // Only an element button with the same atomic number and charge counts as a match;
                // the first match is kept selected and all other buttons are released.
                if(mol.isAtom()) {
                    MolAtom a = mol.getAtom(0);
                    for(int i = 0; i < atomButtons.size(); i++) {
                        MolButton but = (MolButton)atomButtons.elementAt(i);
                        MolAtom b = but.getMolecule().getAtom(0);
                        if(a.getAtno() == b.getAtno() && a.getCharge() == b.getCharge()) {
                            releaseAll(but);
                            but.setSelected(true);
                            return null;
                        }
                    }
                }
            }
            // A null molecule, a multi-atom molecule or an atom with no matching button clears
            // every selection.
            releaseAll(null);
            return null;
        } else if(cmd.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel)p;
            init();
            return null;
        } else if(cmd.equals("getMol")) {
            return getMol();
        } else if(cmd.equals("initAbbrevGroups")) {
            // Each molecule's first Sgroup subscript becomes a label; the menu is disabled while
            // its old items are removed and the tree-shaped menu is rebuilt.
            Molecule[] mols = (Molecule[])p;
            String[] groups = new String[mols.length];
            for(int i = 0; i < groups.length; i++) {
                groups[i] = mols[i].getSgroup(0).getSubscript();
            }
            StringTree t = new StringTree(groups);
            groupsMenu.setEnabled(false);
            clearMenu(groupsMenu);
            buildMenu(groupsMenu, t, "abbrevgroup.");
            groupsMenu.setEnabled(true);
        } else if(cmd.equals("releaseAll")) {
            releaseAll(null);
        } else if(cmd.equals("getWindow")) {
            return dialog;
        } else if(cmd.equals("show")) {
            // The timer calls actionPerformed once after 20 ms, and that call shows the dialog
            // only if showCount is still positive, so a hide arriving in between cancels the show.
            showCount++;
            Timer timer = new Timer(20, this);  // show the frame later
            timer.setRepeats(false);
            timer.start();
        } else if(cmd.equals("hide") && --showCount <= 0) {
            sketchPanel.hideWindow(dialog);
            MolPanel.changeFocus(sketchPanel);
        }
        return null;
    }
  
    /**
     * Class objects cached lazily through classForName and shared by init and updateFonts.
     */
    static Class jDialogClass;
    static Class dialogClass;
    static Class componentClass;

    /**
     * Builds the dialog and all its controls; sketchPanel must already be set, and the grid uses
     * columns 0-1 for query buttons and 2-19 for the table.
     */
    public void init() {
        Color bg = null;
        Color fg = null;
	    Component parent;
        // Walks up the component tree to the nearest enclosing window.
        for (parent = sketchPanel; parent != null && !(parent instanceof Window); parent = parent.getParent())
	        ;
        // Inside a dialog, a JDialog constructor taking a single Dialog is looked up by reflection
        // and invoked with that owner; the loop stops as soon as one instance exists.
        if(parent instanceof Dialog) {
            // Create a JDialog owned by the parent dialog
            try {
                Constructor[] constr =  (jDialogClass==null ?
				    (jDialogClass=classForName("javax.swing.JDialog")) :
				    jDialogClass).getConstructors();
                for(int i=0; i<constr.length && dialog==null; i++) {
                    Class[] params = constr[i].getParameterTypes();
                    if(params.length == 1 && params[0] == (
					dialogClass==null ?
				    (dialogClass=classForName("java.awt.Dialog")) :
				    dialogClass)) {
                        dialog = (JDialog)constr[i].newInstance(new Object[] {parent});
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            // If no dialog-owned JDialog could be made, the search continues to the nearest Frame,
            // which the next block then uses as owner.
            if(dialog == null) {
                // fall back to the nearest parent frame
                for( ; parent != null && !(parent instanceof Frame); parent=parent.getParent())
                {
                    ;
                }
            }
        }
        if(parent instanceof Frame) {
            // create a simple JDialog
            dialog = new JDialog((Frame)parent);
        }
        bg = sketchPanel.getBackground();
        fg = sketchPanel.getForeground();
        dialog.setBackground(bg);
        dialog.setForeground(fg);
        dialog.setTitle("More Object Types");
        dialog.setModal(false);
        dialog.setResizable(false);
        // Window events of the dialog go to the sketch panel, which the Close button also relies
        // on.
        dialog.addWindowListener(sketchPanel);

        JMenu menu;
        JMenuBar menubar = new JMenuBar();
        menubar.setBackground(bg);
        menubar.setForeground(fg);
        dialog.setJMenuBar(menubar);
        menu = new JMenu("Font");
        menu.setMnemonic('f');
        menu.setBackground(bg); menu.setForeground(fg);
		menubar.add(menu);
		ButtonGroup radioButtonGroup= new ButtonGroup();
		// Five radio items (10 to 24 pt) share one group, so exactly one size is checked; 12 pt
		// starts selected and its index goes into the item name for actionPerformed to parse.
		for(int i=1; i<fontSizes.length; i++) {
		    String itemName = String.valueOf(fontSizes[i]).concat("pt");
		    boolean defaultItem = fontSizes[i] == 12;
		    if(defaultItem) {
		        itemName = itemName.concat(" (default)");
		    }
		    JRadioButtonMenuItem radioBut = new JRadioButtonMenuItem(itemName);
		    radioBut.setName("font." + i);
		    radioButtonGroup.add(radioBut);
		    menu.add(radioBut);
            radioBut.setBackground(bg);
            radioBut.setForeground(fg);
		    radioBut.addActionListener(this);
		    if(defaultItem) {
		        radioBut.setSelected(true);
		    }
		}
	groupsMenu = new JMenu("Groups");
	groupsMenu.setMnemonic('g');
    groupsMenu.setBackground(bg); groupsMenu.setForeground(fg);
	menubar.add(groupsMenu);
	// groupsMenu has to exist before any "initAbbrevGroups" callback, which clears and refills it.
	sketchPanel.initAbbrevGroupsInMore();

	Container cont = dialog.getContentPane();
	cont.setBackground(bg); cont.setForeground(fg);

	int fontSize = 12;
	int fontSize2 = fontSize-2;
	Font textFont = new Font("SansSerif", Font.PLAIN, fontSize);
	cont.setFont(textFont);
	GridBagLayout gbLayout = new GridBagLayout();
	GridBagConstraints gbConstraints = new GridBagConstraints();
	cont.setLayout(gbLayout);

  // a digit sets the row, a letter the column of the next element
  String periodicTable =
      "0ar1abmnopqr" +
      "2abmnopqr" +
      "3abcdefghijklmnopqr" +
      "4abcdefghijklmnopqr" +
      "5abc7defghijklmnopq" +
      "5defghijklmnopqr" +
      "6abc8defghijklmnopq" +
      "6defghi" +
      "00000";
  // Read position in periodicTable; a digit sets gridy and each letter places one element at gridx
  // letter-'a'+2, so "0ar" puts H at column 2 and He at column 19 of row 0. The "7" after "5abc"
  // sends elements 58-71 to row 7, and the "8" after "6abc" sends 90-103 to row 8.
  int index = 0;

  gbConstraints.fill = GridBagConstraints.BOTH;
  MolEditor ed = sketchPanel.getEditor();
  // Creates buttons for atomic numbers 1 to 109 in table order; the string ends before any further
  // element is read.
  for(int atno=1; atno<110; atno++) {
      char ch = periodicTable.charAt(index);
      if(ch>='0' && ch<='9') {
          gbConstraints.gridy = ch-'0';
          index++;
          ch = periodicTable.charAt(index);
      }
      // A second digit right after a row digit would skip this atomic number and be read as the
      // next row; the table string keeps digits apart, so this does not happen for 1-109.
      if(ch>='0' && ch<='9') continue;
      gbConstraints.gridx = ch-'a'+2;
      MolAtom a = new MolAtom(atno);
      int en = MolAtom.electronegOf(atno);
      StringBuffer sb = new StringBuffer();
      if(atno <= 109) {
          sb.append(String.valueOf(atno));
          // Padding keeps names aligned: one digit gets three spaces, two digits two, three digits
          // one.
          sb.append(atno<10 ? "   " : atno<100 ? "  " : " ");
      }
      sb.append(MolAtom.nameOf(atno));
      sb.append('\n');
      // Electronegativity is kept in tenths, so a value of 22 prints as "2.2"; zero means none is
      // shown.
      if(en != 0) {
          sb.append("electroneg: ");
          sb.append(String.valueOf(en/10));
          sb.append('.');
          sb.append(String.valueOf(en%10));
      }
      // Oxidation states are listed comma-separated, with "ox.state" or "ox.states" chosen by
      // count.
      int oxn = MolAtom.numoxstatesOf(atno);
      if(oxn != 0) {
          if(en != 0) sb.append(", ");
          sb.append(oxn==1 ? "ox.state: " : "ox.states: ");
          for(int i=0; i<oxn; i++) {
              int ox = MolAtom.oxstateOf(atno, i);
              if(i > 0) sb.append(',');
              sb.append(String.valueOf(ox));
          }
      }

      String hint = sb.toString();
      SketchMode sm = new AtomSM(ed, a);
      SketchButton button = new SketchButton(MolAtom.symbolOf(atno)
                                             , 2
                                             , sm);
      // The hint is split at its first newline into header and detail text when the button is
      // hovered or released.
      button.setStateLabels(hint, hint);
      // A disallowed element still occupies its grid cell and stays in atomButtons, but it is
      // disabled and gets no mouse listener.
      boolean enabled = ed.isAllowed(sm.toMolecule());
      if(enabled) button.addMouseListener(this);
      button.setEnabled(enabled);
      gbLayout.setConstraints(button, gbConstraints);
      cont.add(button);
      atomButtons.addElement(button);
      index++;
    }

	// The list buttons sit in row 7, columns 2-4, left of the elements placed in row 7; atomic
	// number 110 marks the inclusive list atom and 238 the exclusive one.
	gbConstraints.gridy = 7;
	gbConstraints.gridx = 2;
	gbConstraints.gridwidth = 3;
	for(int j=0; j<2; j++) {
	int atno = j==0 ? 110 : 238;
	MolAtom a = new MolAtom(atno);
	SketchMode sm = new AtomSM(ed, a);

	String doc;
	SketchButton button;
	if(j==0) {
	    doc = "Inclusive list\n";
	    new SketchButton("Atom list"
                                  , 1, sm);
	    button = new SketchButton("Atom list"
                              , 1, sm);
	} else {
	    doc = "Exclusive list\n";
	    button = new SketchButton("NOT list", 1, sm);
	}
	// Both fields are set even when the editor rejects the button, because mouseReleased reads
	// their selection state.
	if(j==0) inclusiveListButton = button;
	else exclusiveListButton = button;
	listButtons.addElement(button);
	// The row advances only if the inclusive button was added, so a lone exclusive button takes
	// row 7.
	if(addButton(cont, gbLayout, gbConstraints, button, doc)) {
	    gbConstraints.gridy++;
	}
    }

	// Query buttons use columns 0 and 1; gridy starts at -1 so the first button, at column 0,
	// moves it to row 0.
	gbConstraints.gridx = 1;
	gbConstraints.gridy = -1;
	gbConstraints.gridwidth = 1;
// four items for each button:
// 1.: button label
// 2.: gridx position
// 3.: description (" repeats the previous one)
// 4.: query value
	StringTokenizer queryButtonLabels = new StringTokenizer(
        "Any:0:Any atom:112:Q:1:heteroatom:113"
        + ":H+:0:total number of attached Hydrogens:257:H-:1:\":255"
        + ":v+:0:valence - sum of bond orders:257:v-:1:\":255"
        + ":X+:0:number of connections:257:X-:1:\":255"
        + ":R+:0:Ring count:257:R-:1:\":255"
        + ":r+:0:smallest ring size:257:r-:1:\":255"
        + ":rb+:0:Ring bond count:257:rb-:1:\":255"
        + ":s+:0:Substitution count:257:s-:1:\":255"
        + ":h+:0:number of implicit hydrogens:257:h-:1:\":255"
        + ":D+:0:number of explicit connections:257:D-:1:\":255"
        + ":u:0:Unsaturated atom:1:a/A:1:aromatic/Aliphatic:1",
        ":");
	// Four tokens per button: label, column, symbol and value; a symbol of " reuses the previous
	// one, so "H-" shows the description of "H+".
	String lastPropSymbol = null;
	// Counts parsed buttons, not grid rows; its value selects which property is set on the query
	// atom.
	int row = 0;
	while(queryButtonLabels.hasMoreTokens()) {
	    String itemLabel = queryButtonLabels.nextToken();
	    int gridx = queryButtonLabels.nextToken().charAt(0)-'0';
	    String querySymbol = queryButtonLabels.nextToken();
	    int queryValue = Integer.parseInt(queryButtonLabels.nextToken());
        if(querySymbol.equals("\"")) {
            querySymbol = lastPropSymbol;
        }
	    MolAtom a = new MolAtom(0);
	    // Buttons 0-1 use the value as atomic number (112, 113); each following pair sets one
	    // query property with values 257 and 255; button 20 sets "u"; button 21 ignores its value
	    // and sets query aromaticity 1.
	    if(row < 2) {
		a.setAtno(queryValue);
	    } else if(row < 4) {
		a.setQProp("H", queryValue);
	    } else if(row < 6) {
		a.setValenceProp(queryValue);
	    } else if(row < 8) {
		a.setQProp("X", queryValue);
	    } else if(row < 10) {
		a.setQProp("R", queryValue);
	    } else if(row < 12) {
		a.setQProp("r", queryValue);
	    } else if(row < 14) {
		a.setQProp("rb", queryValue);
	    } else if(row < 16) {
		a.setQProp("s", queryValue);
	    } else if(row < 18) {
		a.setQProp("h", queryValue);
	    } else if(row < 20) {
		a.setQProp("D", queryValue);
	    } else if(row < 21) {
		a.setQProp("u", queryValue);
	    } else {
		a.setQueryAromaticity(1);
	    }
	    SketchMode sm = new AtomSM(ed, a);
	    SketchButton button = new SketchButton(itemLabel
                                               , 2
                                               , sm);
	    atomButtons.addElement(button);
	    specialButtons.addElement(button);
	    // A column not to the right of the previous one starts a new row, so each "+" and "-" pair
	    // shares a row: 22 buttons fill rows 0 to 10.
	    if(gridx <= gbConstraints.gridx) gbConstraints.gridy++;
	    gbConstraints.gridx = gridx;
	    // The position is taken before addButton decides, so a disallowed button leaves its cell
	    // empty.
	    addButton(cont, gbLayout, gbConstraints, button, "Atom property:\n" + querySymbol);
        lastPropSymbol = querySymbol;
	    row++;
	}
	gbConstraints.gridx = 0;
	gbConstraints.gridy = 11;
	gbConstraints.gridwidth = 1;
	gbConstraints.gridheight = 1;
	// Atomic number 111 is the lone pair node, placed in column 0 of row 11 below the query
	// buttons.
	MolAtom a = new MolAtom(111);
	SketchButton button = new SketchButton("LP"
                                           , 2
                                           , new AtomSM(ed, a));
	atomButtons.addElement(button); specialButtons.addElement(button);
	String hint = "Special Node:\nLone Pair";
	addButton(cont, gbLayout, gbConstraints, button, hint);

// create painter:
    MolPainterCommon common = new MolPainterCommon();
    common.setBondWidth(0.1);
	// Scale 20 equals what actionPerformed computes for 12 pt, namely 12*100/60.
	painter = new MolPainter(common, -0.1, 0.1, 0.2, 0.2);
	painter.setAtomSize(1.0);
	painter.setScale(20.0);
 

	// R1-R16 go to columns 2-17 of row 9 and R17-R32 to the same columns of row 10; the block runs
	// only if the editor accepts an R1 atom (atomic number 115).
	gbConstraints.gridy = 9;
	MolAtom ratom = new MolAtom(115);
	ratom.setRgroup(1);
	if(sketchPanel.getEditor().isAllowed(new Molecule(null, ratom))) {
	    for(int i=0; i<32; i++) {
		gbConstraints.gridx = 2+(i&0xf);
		if(i==16) {
		    gbConstraints.gridy++;
		}
		String name = "R" + (i+1);
		a = new MolAtom(115);
		a.setRgroup(i+1);
		button = new SketchButton(name
                                  , 2
                                  , new AtomSM(ed, a));
		hint = "R-group " + (i+1) + "\n";
		button.setStateLabels(hint, hint);
		// These buttons bypass addButton, so no per-button isAllowed check is made and the
		// listener is always added.
		button.addMouseListener(this);
		cont.add(button);
		atomButtons.addElement(button); specialButtons.addElement(button);
		gbLayout.setConstraints(button, gbConstraints);
	    }
	    // Leaves gridy one below the second R-group row, the row where the text field goes.
	    gbConstraints.gridy++;
	}
	// Probes whether the editor accepts an alias atom (0), a pseudoatom (117) and a carbon
	// carrying a query string; each flag decides whether its button exists.
	boolean enabled[] = new boolean[3];
	a = new MolAtom(0);
	a.setAliasstr("X");
	enabled[0] = sketchPanel.getEditor().isAllowed(new Molecule(null, a));
	a = new MolAtom(117);
	a.setAliasstr("X");
	enabled[1] = sketchPanel.getEditor().isAllowed(new Molecule(null, a));
	a = new MolAtom(6);
	a.setQuerystr("[]");
	enabled[2] = sketchPanel.getEditor().isAllowed(new Molecule(null, a));
	gbConstraints.gridheight = 1;
	// The text field and the enabled buttons share 18 columns from column 2: each button takes 2,
	// so with all three the field spans 12 columns and the buttons start at 14, 16 and 18.
	if(enabled[0] || enabled[1] || enabled[2]) {
	    gbConstraints.gridx = 2;
	    gbConstraints.gridwidth = 18;
	    for(int i=0; i<enabled.length; i++) {
		if(enabled[i]) gbConstraints.gridwidth -= 2;
	    }
	    // inputField exists only if one of the three buttons does, which updateSelection relies on
	    // to find a non-null button.
	    cont.add(inputField = new JTextField());
        inputField.addFocusListener(this);
	    inputField.addActionListener(this);
	    gbLayout.setConstraints(inputField, gbConstraints);
	    gbConstraints.fill = GridBagConstraints.BOTH;
	    gbConstraints.anchor = GridBagConstraints.CENTER;
	    gbConstraints.gridx = 2+gbConstraints.gridwidth;
	    String[] labels = {"Alias", "Atom alias\n",
                           "Pseudo", "Pseudoatom\n",
                           "SMARTS", "Atom property:\nSMARTS query string"};
	    for(int i=0; i<enabled.length; i++) {
            if(!enabled[i]) continue;
            a = new MolAtom(0);
            // The alias and pseudo buttons start with an empty alias string and the SMARTS button
            // with an empty query string; updateSelection later writes the typed text into these
            // atoms.
            if(i < 2) {
                if(i==1) a.setAtno(117);
                a.setAliasstr("");
            } else {
                a.setAtno(6);
                a.setQuerystr("");
            }
            button = new SketchButton(labels[2*i]
                                      , 1
                                      , new AtomSM(ed, a));
            hint = labels[2*i+1];
            gbConstraints.gridwidth = 2;
            if(i==0) aliasButton = button;
            else if(i==1) pseudoButton = button;
            else {
                smartsButton = button;
                specialButtons.addElement(button);
            }
            listButtons.addElement(button);
            button.setStateLabels(hint, hint);
            button.addMouseListener(this);
            cont.add(button);
            gbLayout.setConstraints(button, gbConstraints);
            gbConstraints.gridx += gbConstraints.gridwidth;
	    }
	}
	// Header text uses columns 2-7 and detail text columns 8-19 on the row below the last placed
	// control.
	gbConstraints.gridx = 2;
	gbConstraints.gridy++;
	gbConstraints.gridwidth = 6;
	gbConstraints.fill = GridBagConstraints.BOTH;
	cont.add(headerLabel = new JLabel("None", JLabel.LEFT));
	gbLayout.setConstraints(headerLabel, gbConstraints);
	
	gbConstraints.gridx = 8;
	gbConstraints.gridwidth = 12;
	cont.add(detailLabel = new JLabel("", JLabel.LEFT));
	gbLayout.setConstraints(detailLabel, gbConstraints);

	gbConstraints.gridy++;
	gbConstraints.gridx = 0;
	gbConstraints.gridwidth = 20;
	JButton closeButton;
	cont.add(closeButton = new JButton("Close"));
    // The name "close" is what actionPerformed matches to close the window.
    closeButton.setName("close");
    closeButton.setBackground(bg);
    closeButton.setForeground(fg);
	closeButton.addActionListener(this);
	closeButton.setMnemonic('c');
	gbLayout.setConstraints(closeButton, gbConstraints);
    { // set initial font sizes:
        // Plain 12 pt for text, bold 12 pt for atom buttons, bold 10 pt for R-group buttons and
        // bold italic 10 pt for list buttons.
        updateFonts(textFont,
            new Font("SansSerif", Font.BOLD, fontSize),
            new Font("SansSerif", Font.BOLD, fontSize2),
            new Font("SansSerif", Font.BOLD | Font.ITALIC, fontSize2));
    }
	// Routes key events to keyReleased so Escape toggles the dialog.
	MolPanel.allowKeyListener(dialog, this);
    }

    /**
     * Sets the hint, then adds the button and its mouse listener only if the editor accepts its
     * molecule; the return value tells the caller whether to advance the row.
     */
    private boolean addButton(Container cont
                              , GridBagLayout gbl
                              , GridBagConstraints gbc
                              , SketchButton button
                              , String hint) {
        button.setStateLabels(hint, hint);
        if(sketchPanel.getEditor()
           .isAllowed(button.getMode().toMolecule())) {
            cont.add(button);
            gbl.setConstraints(button, gbc);
            button.addMouseListener(this);
            return true;
        }
        return false;
    }
    
/**
*  Fills a menu with the items and submenus of a string tree.
*  The name of each item is the given prefix followed by the item label.
*/
private void buildMenu(JMenu parentMenu, StringTree tree, String namePrefix) {
    String[] labels = new String[tree.size()];
    Font submenuFont = null;
    for(int i=0; i<tree.size(); i++) {
        Object o = tree.get(i);
        String label;
        if(o instanceof StringTree) {
            StringTree subtree = (StringTree)o;
            label = subtree.getPrefix();
            JMenu submenu = new JMenu(label);
            parentMenu.add(submenu);
            if(submenuFont == null) {
                Font f = submenu.getFont();
                submenuFont = new Font(f.getName(), Font.ITALIC, f.getSize());
            }
            submenu.setFont(submenuFont);
            buildMenu(submenu, subtree, namePrefix);
        } else {
            label = (String)o;
            JMenuItem item = new JMenuItem(label);
            item.setName(namePrefix + label);
            parentMenu.add(item);
        }
        labels[i] = label;
    }
    // Mnemonics are assigned only after all entries of this level exist, so letters are spread
    // among siblings.
    assignMnemonics(parentMenu, labels, tree.getPrefix().length(), submenuFont);
    // Only leaf items get the listener; each submenu's leaves were wired during its own recursive
    // call.
    for(int i=0; i<parentMenu.getItemCount(); i++) {
        AbstractButton item = parentMenu.getItem(i);
        if(!(item instanceof JMenu)) {
            item.addActionListener(this);
        }
    }
}

/**
*  Assigns mnemonics to the menu items of a menu.
*  Labels that are components of a submenu path skip the characters of the prefix.
*/
private static void assignMnemonics(JMenu menu, String[] labels, int prefixLength, Font font) {
    // First pass: takes the character right after the prefix in the locale-stripped label, or its
    // first character if the label is not longer than the prefix, and uses it only if it is a free
    // letter; "used" is indexed by that lower-case character. Example: with prefix length 1, "CH3"
    // and "CF3" get h and f.
    boolean[] used = new boolean[256];
    for(int i=0; i<menu.getItemCount(); i++) {
        AbstractButton item = menu.getItem(i);
        String label = labels[i];
        String stripped = StringTree.stripLocalePrefix(label);
        char ch = '\0';
        if(stripped.length() > 0) {
            ch = stripped.charAt(stripped.length() > prefixLength ? prefixLength : 0);
        }
        char lower = Character.toLowerCase(ch);
        if(lower >= 'a' && lower <= 'z' && !used[lower]) {
            item.setText(label);
            item.setMnemonic(lower);
            used[lower] = true;
        }
    }
    // A mnemonic of 0 marks an item the first pass left without one.
    for(int pass=0; pass<2; pass++) {
        for(int i=0; i<menu.getItemCount(); i++) {
            JMenuItem item = menu.getItem(i);
            if(item.getMnemonic() == 0) {
                String label = labels[i];
                int start = 0;
                // Pass 0 searches after the prefix only for labels that stripLocalePrefix returns as the
                // very same object, since == compares identity. Pass 1 retries every still
                // unassigned item from its first character. An item ends with no mnemonic if all
                // its letters and digits are taken.
                if(pass == 0) {
                    // an unchanged label starts its search after the prefix
                    start = StringTree.stripLocalePrefix(label) == label ? prefixLength + 1 : 0;
                }
                for(int pos=start; pos<label.length() && !assignMnemonic(label, pos, used, item, font); pos++)
                    ;
            }
        }
    }
}

/**
*  Assigns the character at the given position of the label to a menu item as mnemonic,
*  if it is a letter or digit not used yet.
*  @return true in case of success
*/
private static boolean assignMnemonic(String label, int pos, boolean[] used, JMenuItem item, Font font) {
    // Letters and digits qualify, so a later fallback may give a digit mnemonic although the first
    // pass only takes letters.
    char lower = Character.toLowerCase(label.charAt(pos));
    if((lower >= 'a' && lower <= 'z' || lower >= '0' && lower <= '9') && !used[lower]) {
        item.setMnemonic(lower);
        used[lower] = true;
        // Submenus given a fallback mnemonic are set to the passed font, which from buildMenu is
        // the italic submenu font.
        if(item instanceof JMenu) {
            item.setFont(font);
        }
        return true;
    }
    return false;
}

/**
*  Removes all items of a menu and the references to listeners.
*/
private void clearMenu(JMenu menu) {
    // Runs from the last index down so removing item i does not shift items still to be visited;
    // submenus are emptied before they are removed.
    for(int i=menu.getItemCount()-1; i>=0; i--) {
        AbstractButton item = menu.getItem(i);
        item.removeActionListener(this);
        if(item instanceof JMenu) {
            clearMenu((JMenu)item);
        }
        menu.remove(i);
    }
}

/**
*  Called if a component gains the focus.
*/
public void focusGained(FocusEvent e) {
}
/**
*  Called if a component losts the focus.
*/
public final void focusLost(FocusEvent e) {
    // Leaving the text field applies its text to the alias, pseudo or SMARTS selection without
    // releasing other buttons.
    if(e.getSource()==inputField) {
        updateSelection(null, false);
    }
}
/**
*  Deselects all buttons of the periodic table. If a button is provided, then it does not deselect that.
*/
public final void releaseAll(MolButton but) {
    clearSelections(dialog.getContentPane(), but);
}

/**
 * Walks components from last to first, descending into JPanels; the excluded button is compared by
 * identity.
 */
private static final void clearSelections(Container cont, MolButton but) {
    for(int j=cont.getComponentCount()-1; j>=0; j--) {
        Component c = cont.getComponent(j);
        if(c != but && c instanceof MolButton)
            ((MolButton)c).setSelected(false);
        else if(c instanceof JPanel) clearSelections((JPanel)c, but);
    }
}

/**
*  Updates the font sizes of the GUI.
*  @param font is the font used by the menubar and all components of the "more" frame
*  @param font1 is the bold font for the atom buttons
*  @param fontBold is the bold font for the R-group buttons
*  @param fontItalic is the italic font for the list buttons
*/
private final void updateFonts(
    Font font, Font font1, Font fontBold, Font fontItalic)
{
    // Every label and button is invalidated before pack so the dialog is resized to the new fonts.
    dialog.getContentPane().setFont(font);
    headerLabel.setFont(font);
    headerLabel.invalidate();
    detailLabel.setFont(font);
    detailLabel.invalidate();
    for(Enumeration en=listButtons.elements(); en.hasMoreElements();) {
        Component c = ((Component)en.nextElement());
        c.setFont(fontItalic);
        c.invalidate();
    }
    for(Enumeration en=atomButtons.elements(); en.hasMoreElements();) {
        MolButton but = ((MolButton)en.nextElement());
        // R-group buttons (atomic number 115) get the bold font and all other atom buttons the
        // atom font.
        but.setFont(but.getMolecule().getAtom(0).getAtno()==115 ? fontBold : font1);
        but.invalidate();
    }
    dialog.getJMenuBar().setFont(font);
    // The dialog is centred on the sketch panel through reflection; any failure is ignored and the
    // position stays as it was.
    dialog.pack();
// center the JDialog relative to its parent:
    try {
        (jDialogClass==null ? (jDialogClass=classForName("javax.swing.JDialog")) :
		    jDialogClass).
        getMethod("setLocationRelativeTo",
            new Class[] {componentClass==null ? (componentClass=classForName("java.awt.Component")) :
			componentClass}).
        invoke(dialog, new Object[] {sketchPanel});
    } catch(Exception ex) {
    }
}

/**
*  Called if mouse pointer exits a component.
*/
public void mouseExited(MouseEvent evt) {
}
/**
*  Called if component is clicked.
*/
public void mouseClicked(MouseEvent evt) {
}
/**
*  Called if mouse is pressed over a component (and the mouse continues to be pressed until mouse released)
*/
public void mousePressed(MouseEvent evt) {
}
/**
*  Called when the mouse released over a component.
*/
public final void mouseReleased(MouseEvent evt) {
    // Handles a completed click on a button; three cases follow.
    Object o = evt.getSource();
    if(!(o instanceof MolButton)) return;
    MolButton b = (MolButton)o;
    Molecule m = b.getMolecule();
    // List mode means one of the two list buttons is selected; element clicks then edit that list
    // instead of picking a single element.
    boolean listMode = inclusiveListButton.isSelected()
    	|| exclusiveListButton.isSelected();
    // A selected alias, pseudo or SMARTS button takes its molecule from the text field.
    if((b==smartsButton || b==aliasButton || b==pseudoButton)
        && b.isSelected()) {
        updateSelection(b, true);
        return;
    }
    else if(!listMode
        || b==inclusiveListButton || b==exclusiveListButton
        || b==aliasButton || b==pseudoButton
        || specialButtons.contains(b)) {
        // Selecting without list mode, or pressing a list, alias, pseudo or special button,
        // releases every other button.
        releaseAll(b);
// mark the atoms of the list of a list button:
        if(b==inclusiveListButton || b==exclusiveListButton) {
            int[] atnos = m.getAtom(0).getList();
            if(atnos != null) {
                for(int j=0; j<atnos.length; j++) {
                    for(int i=0; i<atomButtons.size(); i++) {
                        MolButton pt = (MolButton)atomButtons.elementAt(i);
                        MoleculeGraph mg = pt.getMolecule();
                        if(mg!=null && mg.isAtom()
                            && mg.getAtom(0).getAtno()==atnos[j]) {
                            if(b.isSelected()) {
                                pt.setSelected(true);
                                pt.setKind(1);
                            } else {
                                pt.setKind(2);
                            }
                        }
                    }
                }
            }
        }
    } else {
        // List mode with an element button: its atomic number is added to or removed from the
        // active list.
        b.setKind(b.isSelected() ? 1 : 2);
        boolean inclusive = inclusiveListButton.isSelected();
        Molecule listMol = (inclusive) ? inclusiveListButton.getMolecule()
                                       : exclusiveListButton.getMolecule();
        Vector numList = (inclusive) ? inclusiveAtomicNumbers
                                     : exclusiveAtomicNumbers;
        int atno = m.getAtom(0).getAtno();
        Integer ia = new Integer(atno);
        // Keeps the list sorted without duplicates. Example: with [6, 8], clicking 7 inserts it
        // before 8 to give [6, 7, 8]; clicking 16 runs past the end with i2=8 and appends; an
        // empty list leaves i2=-1, so any number is appended; an equal entry stops the loop and
        // nothing is added.
        if(b.isSelected()) {
            int i2 = -1;
            for(int i=0; i<numList.size(); i++) {
                i2 = ((Integer)numList.elementAt(i)).intValue();
                if(atno == i2) break;
                if(atno < i2) {
                    numList.insertElementAt(ia, i);
                    break;
                }
            }
            if(atno > i2) numList.addElement(ia);
        } else {
            // Integer equality removes the matching entry; nothing happens if it is absent.
            numList.removeElement(ia);
        }
        int[] atnos = new int[numList.size()];
        for(int i=0; i<atnos.length; i++) {
            atnos[i] = ((Integer)numList.elementAt(i)).intValue();
        }
        listMol.getAtom(0).setList(atnos);
        // The list atom, not the element, becomes the selected molecule.
        m = listMol;
    }
    selectedMolecule = m;

    // getMol may yield null (an empty list), in which case the sketch mode stays unchanged.
    if((m=getMol()) != null) {
        SketchMode sm = sketchPanel.getEditor().createSM(m, false, sketchPanel);
        sketchPanel.setSketchMode(sm, false, false, true, true);
    }
    {
        // Every hint passed to setStateLabels in init contains a newline, so the split below finds
        // one.
        String label = b.getStateLabel();
        int index = label.indexOf('\n');
        headerLabel.setText(label.substring(0,index));
        detailLabel.setText(label.substring(index+1));
    }
}

/**
 * Applies the text field to the alias, pseudo or SMARTS button; with updateAllButtons, other
 * buttons here and in the sketch panel are released first.
 */
private void updateSelection(MolButton selectedButton, boolean updateAllButtons) {
    String str = inputField.getText().trim();
    // "NONAME" is the text shown for an unnamed pseudoatom, so it counts as empty while pseudo is
    // selected and is restored further down.
    if(pseudoButton != null && pseudoButton.isSelected() && str.equals("NONAME")) {
        str = "";
    }
    if(updateAllButtons) {
        releaseAll(selectedButton);
        sketchPanel.releaseAll(null);
    }
    // Without an explicit button, the selected one of SMARTS, alias and pseudo is used; failing
    // that, text starting with "[" picks SMARTS and anything else picks alias, falling back to
    // whichever button exists.
    if(selectedButton==null) {
        if(smartsButton != null && smartsButton.isSelected()) selectedButton = smartsButton;
        else if(aliasButton != null && aliasButton.isSelected()) selectedButton = aliasButton;
        else if(pseudoButton != null && pseudoButton.isSelected()) selectedButton = pseudoButton;
    }
    if(selectedButton == null) {
        selectedButton = str.startsWith("[") ? smartsButton : aliasButton;
        if(selectedButton==null) selectedButton = (smartsButton==null) ? (aliasButton==null ? pseudoButton : aliasButton) : smartsButton;
        if(updateAllButtons) selectedButton.setSelected(true);
    }
    Molecule m = selectedButton.getMolecule();
    MolAtom a = m.getAtom(0);
    if(selectedButton == smartsButton) {
    // SMARTS:
        Molecule queryMol = null;
        try {
            // The SMILES import module parses the text; text without a bracket is retried wrapped,
            // so "C;R" becomes "[C;R]". Any exception leaves queryMol null, and the SMARTS
            // button's own carbon molecule is used.
            CallbackIface smilesImport = (CallbackIface)MarvinModule.load("SmilesImport", sketchPanel);
            queryMol = (Molecule)smilesImport.callback("readSmiles", str);
            if(queryMol==null && !str.startsWith("[")) {
                queryMol = (Molecule)smilesImport.callback("readSmiles", "[" +str+ "]");
            }
        } catch(Exception ex) {}
        if(queryMol != null) {
            // A query of several atoms is cleaned in the editor's dimension, valence-checked and
            // translated so its centre is at the origin.
            if(queryMol.getNodeCount() > 1) {
                int dim = sketchPanel.getEditor().getMolDim();
                try {
                    queryMol.clean(dim, null);
                    queryMol.valenceCheck();
                    DPoint3 center = queryMol.calcCenter();
                    CTransform3D trans = new CTransform3D();
                    trans.setTranslation(-center.x, -center.y, -center.z);
                    queryMol.transform(trans);
                }
                catch(SecurityException ex) {
                    // Security exceptions go to firewallError and any other failure to the panel's
                    // error report naming the Clean module.
                    sketchPanel.firewallError(ex, null);
                }
                catch(Throwable ex) {
                    sketchPanel.error("Error in module Clean" + dim + "D", ex);
                }
            }
            m = queryMol;
        }
    } else {
    // Alias Atom or Pseudoatom
        if(selectedButton == pseudoButton && str.equals("")) {
            str = "NONAME";
        }
        // The text is stored in the button's own atom, so its molecule carries the current alias.
        a.setAliasstr(str);
    }
    // Writes back the trimmed text, or "NONAME" for an empty pseudoatom.
    inputField.setText(str);

    // An unselected button still receives the text but does not change the sketch mode, as after a
    // focus loss with nothing selected.
    if(selectedButton.isSelected()) {
        selectedMolecule = m;
        SketchMode sm = sketchPanel.getEditor().createSM(m, false, sketchPanel);
        sketchPanel.setSketchMode(sm, false, false, true, true);
    }
}

public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    // Only the show timer is a Timer source here; the dialog appears only if no hide has taken
    // showCount back to zero.
    if(src instanceof Timer) {
        if(showCount > 0) {
            sketchPanel.showWindow(dialog);
            MolPanel.changeFocus(dialog);
        }
        return;
    }
    if(!(src instanceof Component)) return;
    String name = ((Component)src).getName();
    if(src == inputField) {
        // Pressing Enter in the text field applies it and releases the other buttons.
        updateSelection(null, true);
    } else if(name != null) {
        if(name.equals("close")) {
            // Closing is forwarded to the sketch panel's window listener with a new event on the
            // dialog.
            sketchPanel.windowClosing(new WindowEvent(dialog, 0));
        } else if(name.startsWith("font.")) {
            try {
                // The digit after "font." indexes fontSizes: "font.3" gives 14 pt, a painter scale
                // of 14*100/60, about 23.3, and italic list text at fontSizes[2], 12 pt.
                int inputNumber = Integer.parseInt(name.substring(5));
                int fs = fontSizes[inputNumber];
                painter.setScale(fs*(100.0/60.0));
                updateFonts(new Font("SansSerif",Font.PLAIN,fs)
                    , new Font("SansSerif",Font.BOLD,fs)
                    , new Font("SansSerif",Font.BOLD,fontSizes[inputNumber])
                    , new Font("SansSerif",Font.BOLD | Font.ITALIC,fontSizes[inputNumber-1]));
            } catch(NumberFormatException ex) {}
        } else if(name.startsWith("abbrevgroup.")) {
            // Strips the 12-character prefix "abbrevgroup." to get the group name.
            String abbrev = name.substring(12);
            sketchPanel.selectAbbrevGroup(abbrev);
        }
    }
}

/**
 * Hovering shows a button's hint split into header and detail, like a release; buttons without a
 * label are skipped.
 */
public final void mouseEntered(MouseEvent evt) {
	Object src = evt.getSource();
	if(src instanceof MolButton) {
	    String label = ((MolButton)src).getStateLabel();
	    if(label!=null) {
		int index = label.indexOf('\n');
		headerLabel.setText(label.substring(0,index));
		detailLabel.setText(label.substring(index+1));
	    }
	}
}

/**
 * Returns selectedMolecule itself except for list atoms (110 inclusive, 238 exclusive): an empty
 * list gives null and an inclusive list with one entry gives a plain atom, so [7] yields a
 * nitrogen atom.
 */
public final Molecule getMol() {
    Molecule m = selectedMolecule;
    if(m!=null && m.isAtom()) {
        MolAtom a = m.getAtom(0);
        int atno = a.getAtno();
        if(atno==110 || atno==238) {
            int[] atnos = a.getList();
            if(atnos==null || atnos.length==0) m = null;
            else if(atnos.length==1 && a.getAtno()==110) {
                m = new Molecule(null, new MolAtom(atnos[0]));
            }
        }
    }
    return m;
}
    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
        // Escape toggles visibility of the dialog, holding the panel's lock.
        if(e.getKeyCode()==KeyEvent.VK_ESCAPE) {
            synchronized(sketchPanel.getMolPanelLock()) {
                sketchPanel.setMoreVisible(!sketchPanel.isMoreVisible());
            }
        }
    }

    public void keyTyped(KeyEvent e) {
    }

/**
 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
 * same message, so the lookups can run inside expressions.
 */
static Class classForName(String name) {
	try
	{
		return Class.forName(name);
	}
	catch ( ClassNotFoundException e )
	{
		throw new NoClassDefFoundError( e.getMessage() );
	}
}
}
