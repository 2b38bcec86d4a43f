/*
 * Button whose popup menu offers bond types; choosing one builds a BondSM from the first bond of
 * that type's molecule and installs it on both the button and the panel. The menu is rebuilt on
 * every request from a space-separated token list in which "-" marks a separator.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class BondButton extends MenuButton {
	
	private static final long serialVersionUID = -7210922661231789854L;
	private Hashtable menuItems = new Hashtable();
	private SketchPanel panel;

	public BondButton(SketchPanel panel, BondSM bsm) {
		super("",2,bsm);
		this.panel=panel;
	}
	
	public void actionPerformed(ActionEvent ev) {
		super.actionPerformed(ev);
		if (ev.getSource() instanceof JMenuItem) {
			String type = ev.getActionCommand();
			MoleculeGraph mol=MolEditor.getBondMol(type);
			BondSM bsm=new BondSM(panel.getEditor(),
					mol.getBond(0));
			setMode(bsm);
			panel.setSketchMode(bsm,false,false,false,false);
			repaint();
		}
	}
	
	protected JPopupMenu getMenu() {
		return buildBondMenu();
	}
	
	private JPopupMenu buildBondMenu() {
		String types = "kot123 kot4 - kotup kotdn kotei kotct kotctu - kot5 kot6 kot7 kot0";
		JPopupMenu menu = new JPopupMenu();
		StringTokenizer st = new StringTokenizer(types);
		MolPainter mp=new MolPainter(new MolPainterCommon(),-0.8470000000000001,0.385,3.08,0.77);
		mp.setScale(24);
		int separatorCounter=-1,segmentCounter=0;
		while (st.hasMoreTokens()) {
			String tk = st.nextToken();
			if (tk.equals("-")) {
				// Skips a separator at the very start, where segmentCounter-1 is -1, and right
				// after another one, where separatorCounter equals segmentCounter-1 until an item
				// is added; so two "-" tokens with no allowed item between them yield one
				// separator.
				if (separatorCounter!=segmentCounter-1) menu.addSeparator();
				separatorCounter=segmentCounter;
				segmentCounter++;
			}
			else {
				Molecule mol=MolEditor.getBondMol(tk);
				// Types the editor disallows are left out and do not advance segmentCounter, so
				// they never justify a separator on their own.
				if (panel.getEditor().isAllowed(mol)) {
					String label = MolEditor.getBondLabel(tk);
					JMenuItem mi = new JMenuItem(label);
					mp.getCommon().setBackground(mi.getBackground());
					mi.setIcon(new MolIcon(mol,mp,30,10));
					mi.addActionListener(this);
					mi.setActionCommand(tk);
					menu.add(mi);
					segmentCounter++;
				}
			}
		}
		return menu;
	}
}
