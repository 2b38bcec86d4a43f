/*
 * Shows a palette frame of element buttons laid out as a periodic table, plus buttons for atom
 * lists, query properties, lone pairs, R-groups, optional bond types and alias, pseudoatom or
 * SMARTS text. The owning sketch panel drives it through callback commands, and "init" must come
 * first because it stores the panel and builds every component and menu that the other commands
 * use. A mouse click or a text entry stores the chosen molecule in currentMol. getMol reduces that
 * molecule to what should be drawn, and the result is turned into a sketch mode and set on the
 * panel. The button vectors and the two sorted atom-number lists are state shared by the event
 * handlers.
 */
package beldetia.marvin.sketch.awt.modules;

import beldetia.marvin.common.awt.MolButton;
import beldetia.marvin.common.awt.MolPanel;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.awt.SketchButton;
import beldetia.marvin.sketch.awt.SketchPanel;
import beldetia.marvin.sketch.modules.StringTree;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextField;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class PeriodicFrame extends Frame implements CallbackIface {
    private SketchPanel sketchPanel;
    private Menu groupMenu;
    private MolButton anyButton;
    /**
     * Holds element, atom-property, lone-pair and R-group buttons. applyFonts reads atom 0 of each
     * button's molecule, so every entry must carry an atom molecule.
     */
    private Vector atomButtons = new Vector();
    /**
     * Holds the two list buttons and the text buttons, all of which get the small font.
     */
    private Vector smallButtons = new Vector();
    private SketchButton inclusiveListButton;
    private SketchButton exclusiveListButton;
    /**
     * Atomic numbers picked for the inclusive list, kept in ascending order by the insertion loop
     * in mouseUp. exclusiveAtoms follows the same rule for the NOT list.
     */
    private Vector inclusiveAtoms = new Vector();
    private Vector exclusiveAtoms = new Vector();
    private TextField aliasField;
    private MolButton aliasButton = null;
    private MolButton pseudoButton = null;
    private MolButton smartsButton = null;
    private MolPainter painter;
    private Label titleLabel;
    private Label detailLabel;
    /**
     * Buttons that list editing in mouseUp skips: property, lone-pair, R-group and SMARTS buttons.
     */
    private Vector specialButtons = new Vector();
    private Vector bondButtons = new Vector();
    /**
     * Last selection made by a click or a text entry. getMol reads it and may transform it before
     * it is used.
     */
    private Molecule currentMol = null;
    /**
     * Menu item i stands for fontSizes[i + 1]. The next smaller size, fontSizes[i], is then used
     * for the small fonts, which is why fontSizes has one more entry than this array.
     */
    private CheckboxMenuItem[] fontSizeItems = new CheckboxMenuItem[5];
    private static int[] fontSizes = {8, 10, 12, 14, 18, 24};

    /**
     * Dispatches on the command string and returns null for every command except "getMol".
     * "setMol" presses the first button whose atom matches in atomic number and charge, or whose
     * bond matches in flags, and releases all others. If the editor disallows the molecule,
     * nothing changes.
     */
    public Object callback(String command, Object arg) {
        if (command.equals("setMol")) {
            if (arg != null) {
                Molecule mol = (Molecule)arg;
                if (!this.sketchPanel.getEditor().isAllowed(mol)) {
                    return null;
                }

                int index;
                if (mol.isAtom()) {
                    MolAtom atom = mol.getAtom(0);
                    index = 0;

                    while(index < this.atomButtons.size()) {
                        MolButton button = (MolButton)this.atomButtons.elementAt(index);
                        MolAtom buttonAtom = button.getMolecule().getAtom(0);
                        // The first match in vector order wins. Property buttons are in
                        // atomButtons too, so they take part in this search.
                        if (atom.getAtno() == buttonAtom.getAtno() && atom.getCharge() == buttonAtom.getCharge()) {
                            this.releaseOthers(button);
                            button.setPressed(true);
                            return null;
                        }

                        ++index;
                    }
                } else if (mol.isBond()) {
                    MolBond bond = mol.getBond(0);
                    index = 0;

                    while(index < this.bondButtons.size()) {
                        MolButton button = (MolButton)this.bondButtons.elementAt(index);
                        MolBond buttonBond = button.getMolecule().getBond(0);
                        if (bond.getFlags() == buttonBond.getFlags()) {
                            this.releaseOthers(button);
                            button.setPressed(true);
                            return null;
                        }

                        ++index;
                    }
                }
            }

            // Reached when arg is null or no button matched; passing null releases every button.
            this.releaseOthers((MolButton)null);
        } else if (command.equals("init")) {
            // args[0] is the owning sketch panel. args[1] is a button supplied by the caller that
            // mouseUp checks to decide whether list members get highlighted.
            Object[] args = (Object[])arg;
            this.sketchPanel = (SketchPanel)args[0];
            this.anyButton = (MolButton)args[1];
            this.initComponents();
        } else {
            if (command.equals("getMol")) {
                return this.getMol();
            }

            if (command.equals("initAbbrevGroups")) {
                Molecule[] groups = (Molecule[])arg;
                String[] names = new String[groups.length];

                for(int i = 0; i < groups.length; ++i) {
                    // Each name is the subscript of the group's first Sgroup. StringTree then
                    // nests these names into submenus.
                    names[i] = groups[i].getSgroup(0).getSubscript();
                }

                StringTree tree = new StringTree(names);
                // The menu is disabled while it is emptied and refilled. Removing from the last
                // index down keeps the remaining indices valid as items go.
                this.groupMenu.enable(false);

                for(int i = this.groupMenu.countItems() - 1; i >= 0; --i) {
                    this.groupMenu.remove(i);
                }

                this.fillMenu(this.groupMenu, tree);
                this.groupMenu.enable(true);
            } else if (command.equals("releaseAll")) {
                this.releaseOthers((MolButton)null);
            }
        }

        return null;
    }

    /**
     * Lays out all controls on one GridBagLayout, from the top down: the element table, the list
     * buttons, the property buttons, the lone pair, the optional bond panel, the R-groups, the
     * text row and the help labels. It then builds the Font and Groups menus and applies fonts,
     * which packs the frame.
     */
    private void initComponents() {
        this.setBackground(this.sketchPanel.getBackground());
        this.setTitle("More Object Types");
        this.setResizable(false);
        int fontSize = 12;
        int smallFontSize = 10;
        Font font = new Font("Helvetica", 0, fontSize);
        this.setFont(font);
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        this.setLayout(layout);
        // A digit starts a new row, a letter gives the column of the next element
        String tableLayout = "0ar1abmnopqr2abmnopqr3abcdefghijklmnopqr4abcdefghijklmnopqr5abc7defghijklmnopq5defghijklmnopqr6abc8defghijklmnopq6defghi00000";
        int pos = 0;
        constraints.fill = 1;
        MolEditor editor = this.sketchPanel.getEditor();

        int index;
        // Walks the layout string in step with the atomic numbers 1 to 109. For example, "0ar"
        // gives H at row 0, column 2 and He at row 0, column 19 ('r' - 97 + 2). The digits 7 and 8
        // move the two 14-element series into rows 7 and 8, and the following 5 or 6 returns to
        // the main row.
        for(int atno = 1; atno < 110; ++atno) {
            char ch = tableLayout.charAt(pos);
            if (ch >= '0' && ch <= '9') {
                constraints.gridy = ch - 48;
                ++pos;
                ch = tableLayout.charAt(pos);
            }

            if (ch < '0' || ch > '9') {
                // Letter 'a' maps to column 2, which leaves columns 0 and 1 free for the property
                // buttons placed below.
                constraints.gridx = ch - 97 + 2;
                MolAtom atom = new MolAtom(atno);
                int electroneg = MolAtom.electronegOf(atno);
                StringBuffer buffer = new StringBuffer();
                if (atno <= 109) {
                    buffer.append(String.valueOf(atno));
                    // The padding depends on digit count, so a one-digit number gets three spaces
                    // and a three-digit number gets one.
                    buffer.append(atno < 10 ? "   " : (atno < 100 ? "  " : " "));
                }

                buffer.append(MolAtom.nameOf(atno));
                buffer.append('\n');
                // Electronegativity is held in tenths and printed with one decimal place, so a
                // value of 25 prints as "2.5".
                if (electroneg != 0) {
                    buffer.append("electroneg: ");
                    buffer.append(String.valueOf(electroneg / 10));
                    buffer.append('.');
                    buffer.append(String.valueOf(electroneg % 10));
                }

                int oxStateCount = MolAtom.numoxstatesOf(atno);
                if (oxStateCount != 0) {
                    if (electroneg != 0) {
                        buffer.append(", ");
                    }

                    buffer.append(oxStateCount == 1 ? "ox.state: " : "ox.states: ");

                    for(int k = 0; k < oxStateCount; ++k) {
                        int oxState = MolAtom.oxstateOf(atno, k);
                        if (k > 0) {
                            buffer.append(',');
                        }

                        buffer.append(String.valueOf(oxState));
                    }
                }

                // The help text keeps the form "title\ndetails". mouseEnter and mouseUp split it
                // at the first newline and fail if none is present, so every label set in this
                // class contains one.
                String helpText = buffer.toString();
                SketchMode mode = new AtomSM(editor, atom);
                MolButton button = new SketchButton(MolAtom.symbolOf(atno), 2, mode);
                button.setLabels(helpText, helpText);
                // Element buttons are always added and are only disabled when not allowed. Buttons
                // passed through addButton are left out of the frame altogether instead.
                button.setEnabled(editor.isAllowed(mode.toMolecule()));
                layout.setConstraints(button, constraints);
                this.add(button);
                this.atomButtons.addElement(button);
                ++pos;
            }
        }

        // The list buttons sit in columns 0 to 2 of rows 7 and 8, to the left of the two
        // 14-element rows.
        constraints.gridy = 7;
        constraints.gridx = 0;
        constraints.gridwidth = 3;

        SketchButton listButton;
        String helpText;
        for(index = 0; index < 2; ++index) {
            // Both list buttons carry a list atom. 110 is the inclusive one and 238 the exclusive
            // one, and getMol checks for both numbers.
            int listAtno = index == 0 ? 110 : 238;
            MolAtom listAtom = new MolAtom(listAtno);
            AtomSM listMode = new AtomSM(editor, listAtom);
            if (index == 0) {
                helpText = "Inclusive list\n";
                listButton = new SketchButton("Atom list", 1, listMode);
                this.inclusiveListButton = listButton;
            } else {
                helpText = "Exclusive list\n";
                listButton = new SketchButton("NOT list", 1, listMode);
                this.exclusiveListButton = listButton;
            }

            this.smallButtons.addElement(listButton);
            if (this.addButton(layout, constraints, listButton, helpText)) {
                // The row advances only when the button was actually added. If the inclusive
                // button is not allowed, the NOT list button takes row 7.
                ++constraints.gridy;
            }
        }

        constraints.gridx = 0;
        // Starting at row -1 makes the first token, which is in column 0 and so not right of gridx
        // 0, step to row 0. "Q" in column 1 then stays on row 0, and "H+" in column 0 steps to row
        // 1, so the buttons pair up two per row.
        constraints.gridy = -1;
        constraints.gridwidth = 1;
        // Tokens: label, column, description (" repeats the previous one), value
        StringTokenizer propTokenizer = new StringTokenizer("Any:0:Any atom:112:Q:1:heteroatom:113:H+:0:total number of attached Hydrogens:257:H-:1:\":255:v+:0:valence - sum of bond orders:257:v-:1:\":255:X+:0:number of connections:257:X-:1:\":255:R+:0:Ring count:257:R-:1:\":255:r+:0:smallest ring size:257:r-:1:\":255:a/A:0:aromatic/Aliphatic:1", ":");
        String previousDescription = null;

        for(index = 0; propTokenizer.hasMoreTokens(); ++index) {
            String label = propTokenizer.nextToken();
            int column = propTokenizer.nextToken().charAt(0) - 48;
            helpText = propTokenizer.nextToken();
            int value = Integer.parseInt(propTokenizer.nextToken());
            if (helpText.equals("\"")) {
                helpText = previousDescription;
            }

            MolAtom propAtom = new MolAtom(0);
            // The token position picks the property. Positions 0-1 set the atomic number from the
            // value, then each following pair sets H, valence, X, R and r, and position 12 sets
            // query aromaticity.
            if (index < 2) {
                propAtom.setAtno(value);
            } else if (index < 4) {
                propAtom.setQProp("H", value);
            } else if (index < 6) {
                propAtom.setValenceProp(value);
            } else if (index < 8) {
                propAtom.setQProp("X", value);
            } else if (index < 10) {
                propAtom.setQProp("R", value);
            } else if (index < 12) {
                propAtom.setQProp("r", value);
            } else {
                propAtom.setQueryAromaticity(1);
            }

            AtomSM propMode = new AtomSM(editor, propAtom);
            SketchButton propButton = new SketchButton(label, 2, propMode);
            // Also kept in atomButtons, so setMol matching and atom fonts reach these buttons.
            // specialButtons keeps them out of list editing.
            this.atomButtons.addElement(propButton);
            this.specialButtons.addElement(propButton);
            if (column <= constraints.gridx) {
                ++constraints.gridy;
            }

            constraints.gridx = column;
            this.addButton(layout, constraints, propButton, "Atom property:\n" + helpText);
            previousDescription = helpText;
        }

        // The lone pair goes to row 9, column 0, left of the first R-group row.
        constraints.gridx = 0;
        constraints.gridy = 9;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        MolAtom lonePairAtom = new MolAtom(111);
        SketchButton lonePairButton = new SketchButton("LP", 2, new AtomSM(editor, lonePairAtom));
        this.atomButtons.addElement(lonePairButton);
        this.specialButtons.addElement(lonePairButton);
        this.addButton(layout, constraints, lonePairButton, "Special Node:\nLone Pair");
        MolPainterCommon painterCommon = new MolPainterCommon();
        painterCommon.setBondWidth(0.1D);
        // action later sets the scale to 1.666… times the font size, so the default 12 pt gives
        // 20, the same as the value set here.
        this.painter = new MolPainter(painterCommon, -0.1D, 0.1D, 0.2D, 0.2D);
        this.painter.setAtomSize(1.0D);
        this.painter.setScale(20.0D);
        // The bond panel spans columns 4 to 13 of rows 0 to 2. This is exactly the gap between the
        // 'b' column (3) and the 'm' column (14) in the upper rows of the table.
        if (!MolPanel.hasPopups()) {
            constraints.gridx = 4;
            constraints.gridy = 0;
            constraints.gridheight = 3;
            constraints.gridwidth = 10;
            Container bondPanel = new Panel();
            bondPanel.setLayout(new GridBagLayout());
            this.add(bondPanel);
            layout.setConstraints(bondPanel, constraints);
            MolPainter bondPainter = new MolPainter(painterCommon, -0.6D, 0.1D, 1.2D, 0.2D);
            bondPainter.setAtomSize(0.5D);
            bondPainter.setScale(20.0D);
            // Tokens: help text (" " leaves the cell empty), bond flags, label
            StringTokenizer bondTokenizer = new StringTokenizer("Aromatic bond\n:4:Arom.: :0: :Wedge bond Up\n:9:Up:Wedge bond Down\n:17:Down:Either Up or Down\n:25:Either:Either Cis or Trans\n:98:C or T:Any bond\n:0:Any:Single or Double\n:5:1 or 2:Single or Aromatic\n:6:1 or a.:Double or Aromatic\n:7:2 or a.:Bond in ring\n:513:Ring:Bond in chain\n:1025:Chain", ":");

            for(index = 0; bondTokenizer.hasMoreTokens(); ++index) {
                String bondHelp = bondTokenizer.nextToken();
                int flags = Integer.parseInt(bondTokenizer.nextToken());
                Molecule bondMol = BondSM.createBondMol(flags);
                helpText = bondTokenizer.nextToken();
                boolean allowed = this.sketchPanel.getEditor().isAllowed(bondMol);
                MolButton bondButton;
                if (!" ".equals(bondHelp) && allowed) {
                    bondButton = new SketchButton(helpText, 2, new BondSM(editor, flags));
                    bondButton.setLabels(bondHelp, bondHelp);
                    bondButton.setPainter(bondPainter);
                    this.bondButtons.addElement(bondButton);
                } else {
                    bondButton = new MolButton("");
                    bondButton.setFlags(MolButton.FLAG_NO_INPUT);
                }

                // Cells fill column by column in two rows. Index 3 goes to column 1, row 1, so the
                // 12 entries make a 6 by 2 grid.
                constraints.gridx = index >> 1;
                constraints.gridy = index & 1;
                constraints.gridwidth = 1;
                constraints.gridheight = 1;
                constraints.fill = 1;
                constraints.weightx = 1.0D;
                constraints.weighty = 1.0D;
                ((GridBagLayout)bondPanel.getLayout()).setConstraints(bondButton, constraints);
                bondPanel.add(bondButton);
            }
        }

        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.gridy = 9;
        MolAtom rgroupAtom;
        (rgroupAtom = new MolAtom(115)).setRgroup(1);
        // R-group 1 is used as a probe. If it is allowed, all 32 buttons are added, and none is
        // checked on its own.
        if (this.sketchPanel.getEditor().isAllowed(new Molecule((Molecule)null, rgroupAtom))) {
            for(int r = 0; r < 32; ++r) {
                // R1 to R16 occupy columns 2 to 17 of row 9, and R17 to R32 occupy the same
                // columns of row 10.
                constraints.gridx = 2 + (r & 15);
                if (r == 16) {
                    ++constraints.gridy;
                }

                String label = "R" + (r + 1);
                MolAtom atom = new MolAtom(115);
                atom.setRgroup(r + 1);
                MolButton rgroupButton = new SketchButton(label, 2, new AtomSM(editor, atom));
                helpText = "R-group " + (r + 1) + "\n";
                rgroupButton.setLabels(helpText, helpText);
                this.add(rgroupButton);
                this.atomButtons.addElement(rgroupButton);
                this.specialButtons.addElement(rgroupButton);
                layout.setConstraints(rgroupButton, constraints);
            }

            ++constraints.gridy;
        }

        // Which of alias, pseudoatom and SMARTS are allowed by the editor
        boolean[] textAllowed = new boolean[3];
        MolAtom aliasAtom;
        (aliasAtom = new MolAtom(0)).setAliasstr("X");
        textAllowed[0] = this.sketchPanel.getEditor().isAllowed(new Molecule((Molecule)null, aliasAtom));
        MolAtom pseudoAtom;
        (pseudoAtom = new MolAtom(117)).setAliasstr("X");
        textAllowed[1] = this.sketchPanel.getEditor().isAllowed(new Molecule((Molecule)null, pseudoAtom));
        MolAtom smartsAtom;
        (smartsAtom = new MolAtom(6)).setQuerystr("[]");
        textAllowed[2] = this.sketchPanel.getEditor().isAllowed(new Molecule((Molecule)null, smartsAtom));
        constraints.gridheight = 1;
        if (textAllowed[0] || textAllowed[1] || textAllowed[2]) {
            constraints.gridx = 2;
            constraints.gridwidth = 18;

            for(index = 0; index < 3; ++index) {
                if (textAllowed[index]) {
                    // The text field and its buttons together span columns 2 to 19. With all three
                    // buttons allowed, the field gets width 12 and the buttons start at columns
                    // 14, 16 and 18.
                    constraints.gridwidth -= 2;
                }
            }

            this.add(this.aliasField = new TextField());
            layout.setConstraints(this.aliasField, constraints);
            constraints.fill = 1;
            constraints.anchor = 10;
            constraints.gridx += constraints.gridwidth;
            // Holds pairs of button label and help text, indexed as 2 * index and 2 * index + 1.
            String[] textButtonTexts = new String[]{"Alias", "Atom alias\n", "Pseudo", "Pseudoatom\n", "SMARTS", "Atom property:\nSMARTS query string"};

            for(index = 0; index < 3; ++index) {
                if (textAllowed[index]) {
                    MolAtom textAtom = new MolAtom(0);
                    // Alias atoms keep atomic number 0 and pseudoatoms use 117, both with an empty
                    // alias string. SMARTS uses a carbon with an empty query string.
                    // applyAliasText later fills in the text.
                    if (index < 2) {
                        if (index == 1) {
                            textAtom.setAtno(117);
                        }

                        textAtom.setAliasstr("");
                    } else {
                        textAtom.setAtno(6);
                        textAtom.setQuerystr("");
                    }

                    MolButton textButton = new SketchButton(textButtonTexts[2 * index], 1, new AtomSM(editor, textAtom));
                    String textHelp = textButtonTexts[2 * index + 1];
                    constraints.gridwidth = 2;
                    if (index == 0) {
                        this.aliasButton = textButton;
                    } else if (index == 1) {
                        this.pseudoButton = textButton;
                    } else {
                        this.smartsButton = textButton;
                        // Only the SMARTS button joins specialButtons. mouseUp keeps the alias and
                        // pseudo buttons out of list editing by comparing against them directly.
                        this.specialButtons.addElement(textButton);
                    }

                    this.smallButtons.addElement(textButton);
                    textButton.setLabels(textHelp, textHelp);
                    this.add(textButton);
                    layout.setConstraints(textButton, constraints);
                    constraints.gridx += constraints.gridwidth;
                }
            }
        }

        // The labels sit in the row after the text row. The title spans columns 2 to 7 and the
        // details span columns 8 to 19.
        constraints.gridx = 2;
        ++constraints.gridy;
        constraints.gridwidth = 6;
        constraints.fill = 1;
        this.add(this.titleLabel = new Label("None", 0));
        layout.setConstraints(this.titleLabel, constraints);
        constraints.gridx = 8;
        constraints.gridwidth = 12;
        this.add(this.detailLabel = new Label("", 0));
        layout.setConstraints(this.detailLabel, constraints);
        MenuBar menuBar = new MenuBar();
        this.setMenuBar(menuBar);
        Menu fontMenu = new Menu("Font");
        menuBar.add(fontMenu);

        String itemLabel;
        // Offers 10, 12, 14, 18 and 24 pt. The 12 pt item starts checked to match fontSize above.
        for(int i = 0; i < this.fontSizeItems.length; ++i) {
            itemLabel = String.valueOf(fontSizes[i + 1]).concat("pt");
            boolean isDefault = fontSizes[i + 1] == 12;
            if (isDefault) {
                itemLabel = itemLabel.concat(" (default)");
            }

            fontMenu.add(this.fontSizeItems[i] = new CheckboxMenuItem(itemLabel));
            if (isDefault) {
                this.fontSizeItems[i].setState(true);
            }
        }

        this.groupMenu = new Menu("Groups");
        menuBar.add(this.groupMenu);
        this.sketchPanel.initAbbrevGroupsInMore();
        // Passes plain 12 pt for the frame, bold 12 pt for element buttons, bold 10 pt for R-group
        // buttons and bold italic 10 pt for small buttons.
        this.applyFonts(font, new Font("Helvetica", 1, fontSize), new Font("Helvetica", 1, smallFontSize), new Font("Helvetica", 3, smallFontSize));
    }

    /**
     * The help text is set whether or not the button is added. The return value reports whether it
     * went into the frame, and the list-button loop uses it to decide on a new row.
     */
    private boolean addButton(GridBagLayout layout, GridBagConstraints constraints, SketchButton button, String helpText) {
        button.setLabels(helpText, helpText);
        if (this.sketchPanel.getEditor().isAllowed(button.getMode().toMolecule())) {
            this.add(button);
            layout.setConstraints(button, constraints);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the menu recursively from the tree. Subtrees become italic submenus named by their
     * prefix, and leaves become plain items whose labels action passes on to the sketch panel.
     */
    private void fillMenu(Menu menu, StringTree tree) {
        String[] labels = new String[tree.size()];
        Font subMenuFont = null;

        for(int i = 0; i < tree.size(); ++i) {
            MenuItem item = null;
            Object child = tree.get(i);
            String label;
            if (child instanceof StringTree) {
                StringTree subTree = (StringTree)child;
                label = subTree.getPrefix();
                item = new Menu(label);
                menu.add((Menu)item);
                if (subMenuFont == null) {
                    Font baseFont;
                    // The italic font is derived once per menu level, from the first submenu's
                    // default font, and is reused for its siblings.
                    subMenuFont = new Font((baseFont = ((Menu)item).getFont()).getName(), 2, baseFont.getSize());
                }

                ((Menu)item).setFont(subMenuFont);
                this.fillMenu((Menu)item, subTree);
            } else {
                label = (String)child;
                item = new MenuItem(label);
                menu.add(item);
            }

            labels[i] = label;
        }

    }

    /**
     * A window-destroy event, or an Escape key release, hides the frame through the sketch panel.
     * When the text field loses focus, its text is applied without changing which button is
     * pressed.
     */
    public final boolean handleEvent(Event event) {
        if (event.id == 201 || event.id == 402 && event.key == 27) {
            this.sketchPanel.setMoreVisible(false);
            return true;
        } else {
            if (event.id == 1005 && event.target == this.aliasField) {
                this.applyAliasText((MolButton)null, false);
            } else {
                return super.handleEvent(event);
            }

            return true;
        }
    }

    private final void releaseOthers(MolButton button) {
        releaseOthers((Container)this, button);
    }

    /**
     * Recurses into nested Panels so the bond panel's buttons are released too. A null button
     * releases everything.
     */
    private static final void releaseOthers(Container container, MolButton button) {
        for(int i = container.countComponents() - 1; i >= 0; --i) {
            Component component = container.getComponent(i);
            if (component != button && component instanceof MolButton) {
                ((MolButton)component).setPressed(false);
            } else if (component instanceof Panel) {
                releaseOthers((Panel)component, button);
            }
        }

    }

    /**
     * Sets fonts on the labels and on each button group, invalidates each component, and then
     * packs the frame so its size follows the new fonts.
     */
    private final void applyFonts(Font font, Font atomFont, Font rgroupFont, Font smallFont) {
        this.setFont(font);
        this.titleLabel.setFont(font);
        this.titleLabel.invalidate();
        this.detailLabel.setFont(font);
        this.detailLabel.invalidate();

        Component smallComponent;
        for(Enumeration smallEnum = this.smallButtons.elements(); smallEnum.hasMoreElements(); smallComponent.invalidate()) {
            (smallComponent = (Component)smallEnum.nextElement()).setFont(smallFont);
        }

        MolButton atomButton;
        for(Enumeration atomEnum = this.atomButtons.elements(); atomEnum.hasMoreElements(); atomButton.invalidate()) {
            (atomButton = (MolButton)atomEnum.nextElement()).setFont(atomButton.getMolecule().getAtom(0).getAtno() == 115 ? rgroupFont : atomFont);
        }

        Component bondComponent;
        for(Enumeration bondEnum = this.bondButtons.elements(); bondEnum.hasMoreElements(); bondComponent.invalidate()) {
            (bondComponent = (Component)bondEnum.nextElement()).setFont(smallFont);
        }

        this.getMenuBar().setFont(font);
        this.pack();
    }

    /**
     * Handles a click on any palette button. A pressed text button defers to applyAliasText. While
     * a list button is pressed, element clicks edit that list. Any other click makes a single
     * selection. In every case except the text path, it then updates currentMol, the panel's
     * sketch mode and the help labels.
     */
    public final boolean mouseUp(Event event, int x, int y) {
        if (!(event.target instanceof MolButton)) {
            return false;
        } else {
            MolButton target = (MolButton)event.target;
            Molecule mol = target.getMolecule();
            boolean listMode = this.inclusiveListButton.isPressed() || this.exclusiveListButton.isPressed();
            if (target != this.smartsButton && target != this.aliasButton && target != this.pseudoButton || !target.isPressed()) {
                // List editing applies only to element buttons. List, text, special and bond
                // buttons fall through to normal selection even in list mode.
                if (listMode && target != this.inclusiveListButton && target != this.exclusiveListButton && target != this.aliasButton && target != this.pseudoButton && !this.specialButtons.contains(target) && !this.bondButtons.contains(target)) {
                    // Add the element to or remove it from the active atom list
                    target.setMode(target.isPressed() ? 1 : 2);
                    boolean inclusive = this.inclusiveListButton.isPressed();
                    Molecule listMol = inclusive ? this.inclusiveListButton.getMolecule() : this.exclusiveListButton.getMolecule();
                    Vector atomList = inclusive ? this.inclusiveAtoms : this.exclusiveAtoms;
                    int atno = mol.getAtom(0).getAtno();
                    Integer atnoObj = new Integer(atno);
                    // Inserts while keeping ascending order. With [6, 8], adding 7 stops at 8 and
                    // inserts at index 1. Adding 9 ends the loop with listed = 8 and appends. With
                    // an empty list, listed stays -1 so the number is appended. A number already
                    // present breaks out and adds nothing.
                    if (target.isPressed()) {
                        int listed = -1;

                        int i;
                        for(i = 0; i < atomList.size(); ++i) {
                            listed = (Integer)atomList.elementAt(i);
                            if (atno == listed) {
                                break;
                            }

                            if (atno < listed) {
                                atomList.insertElementAt(atnoObj, i);
                                break;
                            }
                        }

                        if (atno > listed) {
                            atomList.addElement(atnoObj);
                        }
                    } else {
                        // Integer equality removes the entry by value, not by index.
                        atomList.removeElement(atnoObj);
                    }

                    int[] list = new int[atomList.size()];

                    for(int i = 0; i < list.length; ++i) {
                        list[i] = (Integer)atomList.elementAt(i);
                    }

                    // The list is written into the list button's atom, and mol becomes that list
                    // molecule, so the sketch mode draws the whole list.
                    listMol.getAtom(0).setList(list);
                    mol = listMol;
                } else {
                    this.releaseOthers(target);
                    MolButton button;
                    // Selecting a list button, or clicking while the caller's button is pressed,
                    // marks each element button whose atomic number is in the target's list. The
                    // mark is pressed in mode 1 while the target is pressed and mode 2 otherwise.
                    if (target == this.inclusiveListButton || target == this.exclusiveListButton || this.anyButton.isPressed()) {
                        int[] list = mol.getAtom(0).getList();
                        if (list != null) {
                            for(int i = 0; i < list.length; ++i) {
                                for(int k = 0; k < this.atomButtons.size(); ++k) {
                                    button = (MolButton)this.atomButtons.elementAt(k);
                                    MoleculeGraph graph = button.getMolecule();
                                    if (graph != null && graph.isAtom() && graph.getAtom(0).getAtno() == list[i]) {
                                        if (target.isPressed()) {
                                            button.setPressed(true);
                                            button.setMode(1);
                                        } else {
                                            button.setMode(2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                this.currentMol = mol;
                Molecule selected;
                if ((selected = this.getMol()) != null) {
                    SketchMode mode;
                    if (this.bondButtons.contains(target)) {
                        MolBond bond = selected.getBond(0);
                        int flags;
                        int topology = (flags = bond.getFlags()) == 513 ? 512 : (flags == 1025 ? 1024 : -1);
                        if (topology != -1) {
                            flags &= -1537;
                            flags |= topology;
                        }

                        if (flags != bond.getFlags()) {
                            bond.setFlags(flags);
                        }

                        // Bond buttons get a fresh BondSM built from the flags. Every other
                        // selection goes through the editor's createSM.
                        mode = new BondSM(this.sketchPanel.getEditor(), flags);
                    } else {
                        mode = this.sketchPanel.getEditor().createSM(selected, false, this.sketchPanel);
                    }

                    this.sketchPanel.setSketchMode(mode, false, false, true, true);
                }

                String helpText;
                // The first line of the help text becomes the title and the rest becomes the
                // details.
                int newline = (helpText = target.getToggleLabel()).indexOf('\n');
                this.titleLabel.setText(helpText.substring(0, newline));
                this.detailLabel.setText(helpText.substring(newline + 1));
                return false;
            }

            this.applyAliasText(target, true);
            return false;
        }
    }

    /**
     * Takes the trimmed field text and picks the target text button. An explicit button wins, then
     * a pressed SMARTS, alias or pseudo button, then the text itself: a leading "[" chooses
     * SMARTS, otherwise alias. If neither exists, it falls back to the first existing button. The
     * text field and at least one text button are always created together.
     */
    private void applyAliasText(MolButton button, boolean select) {
        String text = this.aliasField.getText().trim();
        // "NONAME" is the placeholder shown for an empty pseudoatom name, and it counts as empty
        // text here.
        if (this.pseudoButton != null && this.pseudoButton.isPressed() && text.equals("NONAME")) {
            text = "";
        }

        if (select) {
            this.releaseOthers(button);
            this.sketchPanel.releaseAll(null);
        }

        if (button == null) {
            if (this.smartsButton != null && this.smartsButton.isPressed()) {
                button = this.smartsButton;
            } else if (this.aliasButton != null && this.aliasButton.isPressed()) {
                button = this.aliasButton;
            } else if (this.pseudoButton != null && this.pseudoButton.isPressed()) {
                button = this.pseudoButton;
            }
        }

        if (button == null) {
            button = text.startsWith("[") ? this.smartsButton : this.aliasButton;
            if (button == null) {
                button = this.smartsButton == null ? (this.aliasButton == null ? this.pseudoButton : this.aliasButton) : this.smartsButton;
            }

            if (select) {
                button.setPressed(true);
            }
        }

        Molecule mol = button.getMolecule();
        MolAtom atom = mol.getAtom(0);
        if (button == this.smartsButton) {
            Molecule parsed = null;

            try {
                CallbackIface smilesImport = (CallbackIface)MarvinModule.load("SmilesImport", this.sketchPanel);
                parsed = (Molecule)smilesImport.callback("readSmiles", text);
                // An unbracketed entry that fails to parse is retried in brackets, so "C;R" is
                // tried again as "[C;R]". Any exception leaves parsed null, and the button's own
                // carbon molecule is then kept.
                if (parsed == null && !text.startsWith("[")) {
                    parsed = (Molecule)smilesImport.callback("readSmiles", "[" + text + "]");
                }
            } catch (Exception ignored) {
            }

            if (parsed != null) {
                // Only fragments with more than one node are cleaned in the editor's dimension,
                // checked for valence and centred on the origin. A single atom needs no
                // coordinates.
                if (parsed.getNodeCount() > 1) {
                    int molDim = this.sketchPanel.getEditor().getMolDim();

                    try {
                        parsed.clean(molDim, (String)null);
                        parsed.valenceCheck();
                        DPoint3 center = parsed.calcCenter();
                        CTransform3D transform;
                        (transform = new CTransform3D()).setTranslation(-center.x, -center.y, -center.z);
                        parsed.transform(transform);
                    } catch (SecurityException e) {
                        this.sketchPanel.firewallError(e, (String)null);
                    } catch (Throwable e) {
                        this.sketchPanel.error("Error in module Clean" + molDim + "D", e);
                    }
                }

                mol = parsed;
            }
        } else {
            if (button == this.pseudoButton && text.equals("")) {
                text = "NONAME";
            }

            // Changes the button's own atom in place, so the stored alias travels with that
            // button's molecule.
            atom.setAliasstr(text);
        }

        // Writes the normalized text back, which is the trimmed text or "NONAME" for an empty
        // pseudoatom.
        this.aliasField.setText(text);
        // The sketch mode changes only when the resolved button is pressed. A focus-loss update
        // for an unpressed button only stores the alias.
        if (button.isPressed()) {
            this.currentMol = mol;
            SketchMode mode = this.sketchPanel.getEditor().createSM(mol, false, this.sketchPanel);
            this.sketchPanel.setSketchMode(mode, false, false, true, true);
        }

    }

    /**
     * A font item checks itself and unchecks the rest. It then rescales the painter and reapplies
     * the fonts, with the small fonts one size step lower. Item 2, for example, gives 14 pt fonts,
     * 12 pt small fonts and a scale of about 23.3. Other menu items are treated as abbreviated
     * group names.
     */
    public boolean action(Event event, Object arg) {
        Object target = event.target;

        for(int i = 0; i < this.fontSizeItems.length; ++i) {
            if (target == this.fontSizeItems[i]) {
                for(int k = 0; k < this.fontSizeItems.length; ++k) {
                    this.fontSizeItems[k].setState(false);
                }

                ((CheckboxMenuItem)target).setState(true);
                int size = fontSizes[i + 1];
                this.painter.setScale(1.6666666666666667D * (double)size);
                this.applyFonts(new Font("Helvetica", 0, size), new Font("Helvetica", 1, size), new Font("Helvetica", 1, fontSizes[i]), new Font("Helvetica", 3, fontSizes[i]));
                return true;
            }
        }

        if (target instanceof MenuItem) {
            String label = ((MenuItem)target).getLabel();
            this.sketchPanel.selectAbbrevGroup(label);
        }

        return true;
    }

    public final boolean mouseEnter(Event event, int x, int y) {
        if (event.target instanceof MolButton) {
            String helpText;
            int newline = (helpText = ((MolButton)event.target).getToggleLabel()).indexOf('\n');
            this.titleLabel.setText(helpText.substring(0, newline));
            this.detailLabel.setText(helpText.substring(newline + 1));
        }

        return true;
    }

    /**
     * Returns currentMol itself, not a copy, except in two list cases. A list atom with no entries
     * gives null, so nothing is drawn. An inclusive list (110) with one entry gives a plain atom,
     * so [7] becomes a lone atom of atomic number 7.
     */
    public final Molecule getMol() {
        Molecule mol;
        if ((mol = this.currentMol) != null && mol.isAtom()) {
            MolAtom atom = mol.getAtom(0);
            int atno = atom.getAtno();
            if (atno == 110 || atno == 238) {
                int[] list;
                if ((list = atom.getList()) != null && list.length != 0) {
                    if (list.length == 1 && atom.getAtno() == 110) {
                        mol = new Molecule((Molecule)null, new MolAtom(list[0]));
                    }
                } else {
                    mol = null;
                }
            }
        }

        return mol;
    }
}
