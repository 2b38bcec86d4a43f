/*
 * Shows a set of molecules as a read-only grid in a ViewPanel inside its own window, configured
 * entirely through string commands sent to callback. The setters ("setMols", "setLabels",
 * "setCols", "setSize" and the rest) only store values, so they must arrive before "build", which
 * reads them once to lay out the grid. When a select button text was given, pressing it copies the
 * chosen cell's molecule, rotated as currently displayed, back into the owning MolPanel's source
 * cell. Closing is left to the MolPanel when one is set; otherwise the window hides and disposes
 * itself.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;

public class MolsFrame extends JFrame implements ActionListener, WindowListener, CallbackIface {
	private ViewPanel frame = null;
	private MolPanel mpanel = null;
	private Molecule[] mols = null;
	private String[] labels = null;
	/**
	 * Edge length, in pixels, of each molecule cell; spliced twice into the "param" property by
	 * build.
	 */
	private int size = 200;
	private int cols = 2;
	private int vrows = 2;
	/**
	 * Cell of the owning MolPanel that receives the selected molecule in actionPerformed.
	 */
	private int srccell = 0;
	private String btext = null;
    private int molCount = 0;

	/**
	 * Does nothing when no molecules were set, so no panel is created; calling it twice builds a
	 * new ViewPanel each time.
	 */
	public void build() {
		if (mols == null || mols.length == 0) {
			return;
		}
		// The first molecule's dimension decides the dimension and background of the whole grid.
		int dim = mols[0].getDim();
		frame = new ViewPanel(null, dim, null);

        molCount = mols.length;
		// Clamping keeps a short list from leaving empty columns; rows is a ceiling division, e.g.
		// 5 molecules with cols 2 give (5+1)/2 = 3 rows.
		cols = Math.min(molCount, cols);
		int rows = (molCount + cols - 1) / cols;

		String layout = null;
		String param = null;
		if (labels != null) {
			layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
			param = ":M:"+size+":"+size+":L:10";
		} else {
			layout = ":1:1:M:0:0:1:1:c:b:1:1";
			param = ":M:"+size+":"+size;
		}

		Properties props = new Properties();
		props.put("rows", String.valueOf(rows));
		props.put("cols", String.valueOf(cols));
		props.put("visibleCols", String.valueOf(cols));
		// With 3 rows and vrows 2, only 2 rows show at once and the rest scroll; when rows fit,
		// visibleRows is left unset.
		if (rows > vrows) {
			props.put("visibleRows", String.valueOf(vrows));
		}
		props.put("layout", layout);
		props.put("param", param);
		props.put("autoTabScale", "true");
		props.put("editable", "0");
		props.put("importEnabled", "false");
		props.put("molbg", dim == 3 ? "#000000" : "#ffffff");
		frame.setProperties(props);

		frame.setBorderWidth(1);
		frame.setMolbg(dim == 3 ? Color.black : Color.white);
		frame.setDetachable(false);

		for (int i=0; i<mols.length; i++) {
			frame.molLoaded(new Molecule[]{ mols[i] }, i);
			if (labels != null) {
				// labels must hold at least as many entries as mols, or this index fails.
				frame.setL(i, labels[i]);
			}
		}

		// Closing does nothing by default, so windowClosing alone decides between unregistering
		// and disposing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(frame, BorderLayout.CENTER);
		if (btext != null) {
			JButton button = new JButton(btext);
			getContentPane().add(button, BorderLayout.SOUTH);
			button.addActionListener(this);
		}
		pack();
	}

	public void actionPerformed(ActionEvent e) {
		if (mpanel != null) {
			// Falls back to the selected cell among the visible ones when no absolute selection
			// exists; the molCount bound rejects -1 and out-of-grid indices.
			int sel = frame.getSelectedCellIndex();
			if (sel == -1) {
				sel = frame.getVisibleSelectedCellIndex();
			}
			if (sel > -1 && sel < molCount) {
				// The document is cloned so the rotation applied below does not change the
				// molecule shown in this grid.
				MDocument doc = (MDocument) frame.getDocument(sel).clone();
				final Molecule mol = doc.getPrimaryMolecule();
				mol.transform(frame.getPainter(sel).getRTransform());
				mpanel.updateMol(srccell, mol);
				mpanel.updateConformerGrinvCC(mol);
			}
			// The window is unregistered even when no cell was selected.
			mpanel.unregWindow(this);
		}
	}

	/**
	 * Unknown commands are ignored and the result is always null; an argument of the wrong type
	 * fails on its cast.
	 */
	public Object callback(String what, Object arg) {
		if (what.equals("setTitle")) {
			setTitle((String)arg);
		} else if (what.equals("setSelectButton")) {
			btext = (String)arg;
		} else if (what.equals("setMolPanel")) {
			mpanel = (MolPanel)arg;
		} else if (what.equals("setMols")) {
			mols = (Molecule[])arg;
		} else if (what.equals("setLabels")) {
			labels = (String[])arg;
		} else if (what.equals("setSize")) {
			size = ((Integer)arg).intValue();
		} else if (what.equals("setCols")) {
			cols = ((Integer)arg).intValue();
		} else if (what.equals("setVisibleRows")) {
			vrows = ((Integer)arg).intValue();
		} else if (what.equals("setSourceCell")) {
			srccell = ((Integer)arg).intValue();
		} else if (what.equals("build")) {
			build();
		} else if (what.equals("show")) {
			if (mpanel != null) {
				mpanel.showWindow(this);
			} else {
				show();
			}
		}
		return null;
	}


	// -- WindowListener --
	public void windowOpened(WindowEvent ev) {}
	public void windowClosing(WindowEvent ev) {
		if (mpanel != null) {
			mpanel.unregWindow((JFrame)ev.getSource());
		} else {
			setVisible(false);
			dispose();
		}
	}
	public void windowClosed(WindowEvent ev) {}
	public void windowIconified(WindowEvent ev) {}
	public void windowDeiconified(WindowEvent ev) {}
	public void windowActivated(WindowEvent ev) {}
	public void windowDeactivated(WindowEvent ev) {}
}
