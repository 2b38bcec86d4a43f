/*
 * Shows the panel's document as editable source text in a dialog with File, Edit and Format menus,
 * and reads edited text back into the panel. The panel calls callback with "setMolPanel" first,
 * which builds the dialog and its parallel per-format arrays and selects the panel's format, then
 * "show", which exports the document through exportToText and starts a one-shot timer whose event
 * displays the window. Picking a format re-exports the text, and Import runs importMolecule on a
 * new thread, which parses the text, hands the result to the panel and closes the dialog.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.ActionCheckBoxMenuItem;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * One instance serves as listener for its own actions, menu items, timer, caret and window, so
 * actionPerformed tells events apart by source and action command.
 */
public class EditMolfileFrame implements CallbackIface,
WindowListener, ActionListener, CaretListener, Serializable, Runnable{

	private final MAction newAction = new MAction("new",
			MolPanel.GRESOURCES.getString("new"), SwingUtil.getMenuShortcut(KeyEvent.VK_N));
	/**
	 * The plain action names are kept so selectFormat and caretUpdate can rebuild the menu item
	 * text with or without a format label appended.
	 */
	private String newActionName = (String) newAction.getValue(Action.NAME);
	private final MAction writeConsoleAction = new MAction("writeConsole",
			MolPanel.GRESOURCES.getString("writeConsole"));
	private final MAction importAction = new MAction("import",
			MolPanel.GRESOURCES.getString("import"), SwingUtil.getMenuShortcut(KeyEvent.VK_I));

	private String importActionName = (String) importAction.getValue(Action.NAME);

	private final MAction closeAction = new MAction("close",
			MolPanel.GRESOURCES.getString("close"), SwingUtil.getMenuShortcut(KeyEvent.VK_W));

	private final MAction copyAction = new MAction("copy",
			MolPanel.GRESOURCES.getString("copy"), SwingUtil.getMenuShortcut(KeyEvent.VK_C));

    private final MAction pasteAction = new MAction("paste",
			MolPanel.GRESOURCES.getString("paste"), SwingUtil.getMenuShortcut(KeyEvent.VK_V));

	private final MAction selectAllAction = new MAction("selectAll",
			MolPanel.GRESOURCES.getString("selectAll"), SwingUtil.getMenuShortcut(KeyEvent.VK_A));
	/**
	 * While selected, exportToText wraps the exported text as quoted Java string literals, and
	 * import is disabled.
	 */
	private final ToggleButtonAction convertToJavaStringAction = new ToggleButtonAction(
			"convertToJavaString",
			MolPanel.GRESOURCES.getString("convertToJavaString"));

	private MolPanel molPanel;

	private JDialog dialog = null;
	/**
	 * Index passed to molPanel.molLoaded after a successful import; set through the "setIndex"
	 * callback and 0 until then.
	 */
	private int molIndex = 0;
	private JTextArea textArea;
	private MDocument document;

	/**
	 * Index into the four parallel arrays below, which buildDialog fills with equal lengths; entry
	 * 0 is the "Recognize at Import" choice with an empty name and spec.
	 */
	private int formatIndex;
	private String[] formatNames;
	private String[] formatSpecs;
	private JRadioButtonMenuItem[] formatItems;
	private String[] formatLabels;
	/**
	 * Taken from the panel's "isImportEnabled" callback in buildDialog and kept at true when that
	 * returns null; every later enabling of Import is gated by it.
	 */
	private boolean importEnabled = true;

	public EditMolfileFrame() {
		// Every action reports to actionPerformed, which dispatches on the command string given as
		// the first MAction argument.
		newAction.addActionListener(this);
		writeConsoleAction.addActionListener(this);
		importAction.addActionListener(this);
		closeAction.addActionListener(this);
		copyAction.addActionListener(this);
		pasteAction.addActionListener(this);
		selectAllAction.addActionListener(this);
		convertToJavaStringAction.addActionListener(this);
	}

	public Object callback(String action, Object arg) {
		if (action.equals("setMolPanel")) {
			this.molPanel = (MolPanel) arg;
			buildDialog();
			String format = molPanel.getFormat();
			// Matches the panel's format against the menu names, mapping reaction and R-group
			// formats to their molfile entry, so "rxn:V3" selects "mol:V3" and "smarts" selects
			// "smiles:s"; the first match is selected and the loop returns.
			for (int i=0; i<formatNames.length; i++) {
				String name = formatNames[i];
				if (name.equals(format)
					|| (name.equals("mol") && (format.equals("rxn") 
					   || format.equals("rxn:V2") || format.equals("rgf")
					   || format.equals("rgf:V2")))
					|| (name.equals("csmol")
					   && (format.equals("csrxn") || format.equals("csrxn:V2") 
					   || format.equals("csrgf") || format.equals("csrgf:V2")))
					|| (name.equals("mol:V3") && (format.equals("rxn:V3")
					   || format.equals("rgf:V3")))
					|| (name.equals("smiles:u") && format.equals("smiles")) 
					|| (name.equals("smiles:s") && format.equals("smarts"))) {
					selectFormat(i);
					return null;
				}
			}
		} else if (action.equals("show")) {
			// Packing and positioning must precede the export below, which may resize the text
			// area and pack again.
			dialog.pack();
			try {
				JDialog.class.getMethod("setLocationRelativeTo", new Class[]{Component.class}).invoke(dialog, molPanel);
			} catch (Exception e ) {
			
			}

			document = (MDocument) arg;
			RxnMolecule rxn = RxnMolecule.getReaction(document.getMainMoleculeGraph());
			for (int i=0; i<formatNames.length; i++) {
				String name = formatNames[i];
				// The SDfile entries are enabled only while RxnMolecule.getReaction returns null
				// for the main molecule graph.
				if (name.equals("sdf") || name.equals("cssdf")) {
					formatItems[i].setEnabled(rxn == null);
				}
			}
			// The timer is started only when the export produced text; its single event, 20 ms
			// later, reaches actionPerformed, which shows the window.
			if (exportToText(document, formatNames[formatIndex])) {
				Timer timer = new Timer(20, this);
				timer.setRepeats(false);
				timer.start();
			}
		} else if (action.equals("setIndex")) {
			molIndex = ((Integer) arg).intValue();
		}
		return null;
	}

	private void buildDialog() {
		Component parent;
		// Walks up the parent chain to the nearest Window, which becomes the dialog's owner.
		for (parent = molPanel;
			 parent != null && !(parent instanceof Window);
			 parent = parent.getParent());
		if (parent instanceof Dialog) {
			try {
				// look up the JDialog(Dialog) constructor reflectively
				Class dialogClass = JDialog.class;
				Constructor[] constructors = dialogClass.getConstructors();
				for (int i = 0; i < constructors.length && dialog==null; i++) {
					Class[] params = constructors[i].getParameterTypes();
					if (params.length == 1 && params[0] == Dialog.class) {
						dialog = (JDialog)(constructors[i].newInstance(new Object[] {parent}));
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			// When no JDialog could be made with the Dialog owner, the search continues upward to
			// an enclosing Frame.
			if (dialog == null)
				for ( ; parent != null && !(parent instanceof Frame);
					  parent = parent.getParent());
		}
		if (parent instanceof Frame)
			dialog = new JDialog((Frame) parent);

		JMenuBar menuBar = new JMenuBar();
		dialog.setJMenuBar(menuBar);

		JMenu menu = MolPanel.createMenuG("file");
		menuBar.add(menu);
		// The returned items are kept so selectFormat and caretUpdate can relabel New and Import
		// with the chosen format.
		newMenuItem = (JMenuItem) newAction.addItem(menu, 0);
		importMenuItem = (JMenuItem) importAction.addItem(menu, 0);
		writeConsoleAction.addItem(menu, 0);
		closeAction.addItem(menu, 0);

		Boolean importEnabledBool = (Boolean) molPanel.callback("isImportEnabled", null);

		if (importEnabledBool != null) {
			importEnabled = importEnabledBool.booleanValue();
		}
		importAction.setEnabled(importEnabled);
		menu = MolPanel.createMenuG("edit");
		menuBar.add(menu);
		copyAction.addItem(menu, 0);
		pasteAction.addItem(menu, 0);
		selectAllAction.addItem(menu, 0);

		menu = MolPanel.createMenuG("format");
		menuBar.add(menu);

		Container pane = dialog.getContentPane();
		pane.setLayout(new GridLayout(1, 1));
		textArea = new JTextArea(maxRows, 80);
		textArea.addCaretListener(this);
		pane.add(new JScrollPane(textArea));
		textArea.setFont(new Font("Courier", Font.PLAIN, 12));

		// Each format is a group of four "|"-separated tokens: menu label, format name, label
		// shown after New and Import (blank means use the menu label), and import spec ("-" marks
		// export-only); the first group has blank name and spec, giving the action command
		// "format." with an empty name.
		StringTokenizer st = new StringTokenizer("Recognize at Import| | | "
			+ "|BeldeTia Marvin Document|mrv| |mrv:"
			+ "|BeldeTia Compressed Mol- or Rxnfile|csmol|BeldeTia Compressed Mol/Rxn/RDF/SDF|mol:"
			+ "|BeldeTia Compressed RDfile|csrdf|BeldeTia Compressed Mol/Rxn/RDF/SDF|mol:"
			+ "|BeldeTia Compressed SDfile|cssdf|BeldeTia Compressed Mol/Rxn/RDF/SDF|mol:"
			+ "|BeldeTia Extended SMILES|cxsmiles:u| |cxsmiles"
			+ "|BeldeTia Extended SMARTS|cxsmiles:s| |cxsmiles:s"
			+ "|CML|cml|CML|cml:"
			+ "|CML (with arrays)|cml:A|CML|cml:"
			+ "|MDL Molfile or Rxnfile|mol|MDL Mol/Rxn/RDF/SDF|mol:"
			+ "|MDL Extended Molfile or Rxnfile|mol:V3|MDL Mol/Rxn/RDF/SDF|mol:"
			+ "|MDL RDfile|rdf|MDL Mol/Rxn/RDF/SDF|mol:"
			+ "|MDL SDfile|sdf|MDL Mol/Rxn/RDF/SDF|mol:"
			+ "|PDB|pdb| |pdb:"
			+ "|POV-Ray (export only)|pov| |-"
			+ "|SMILES|smiles:u|SMILES|smiles"
			+ "|SMARTS|smiles:s|SMARTS|smiles:s"
			+ "|SMILES (non-stereo)|smiles:0|SMILES|smiles:"
			+ "|SMILES Abbreviated Group|abbrevgroup| |abbrevgroup:"
			+ "|Sybyl mol|sybyl| |sybyl:"
			+ "|XYZ|xyz| |xyz:"
			+ "|Gaussian Cube file|cube| |cube:"
			+ "|IUPAC InChI|inchi| |inchi:",
			"|");

		// A count of tokens that is not a multiple of four would leave the trailing tokens unread.
		int formatCount = st.countTokens()/4;
		formatItems = new JRadioButtonMenuItem[formatCount];
		formatNames = new String[formatCount];
		formatSpecs = new String[formatCount];
		formatLabels = new String[formatCount];
		ButtonGroup menuButtons = new ButtonGroup();
		for (int i = 0; i < formatCount; i++) {
			String label = st.nextToken();
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(label);
			formatItems[i] = item;
			menu.add(item);
			if (i == 0) {
				item.setAccelerator(SwingUtil.getMenuShortcut(KeyEvent.VK_R));
				menu.addSeparator();
			}
			menuButtons.add(item);
			formatNames[i] = st.nextToken().trim();
			label = st.nextToken().trim();
			// For "SMILES (non-stereo)" the third token is "SMILES", so New reads as the New
			// action name followed by " SMILES".
			formatLabels[i] = (label.length() == 0)? formatItems[i].getText(): label;
			formatSpecs[i] = st.nextToken().trim();
			item.addActionListener(this);
			item.setActionCommand("format." + formatNames[i]);
		}
		menu.addSeparator();

		menu.add(new ActionCheckBoxMenuItem(convertToJavaStringAction));

		dialog.addWindowListener(this);
	}

	private void selectFormat(int i) {
		formatIndex = i;
		formatItems[i].setSelected(true);
		String title = MolPanel.GRESOURCES.getString("editSourceTitle");
		String label = formatItems[i].getText();
		dialog.setTitle((i == 0)? title: title + " - " + label);
		// Import is enabled only when the panel allows it, Java string mode is off and the format
		// is not export-only.
		importAction.setEnabled(importEnabled && !convertToJavaStringAction.getSelected()
			&& !formatSpecs[i].equals("-"));
		newMenuItem.setText((i == 0)? newActionName:
			newActionName + ' ' + formatLabels[i]);
		importMenuItem.setText((i == 0)? importActionName:
			importActionName + ' ' + formatLabels[i]);
	}

	// WindowListener

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Also called with a null event by Close and after a successful import; the menu bar is passed
	 * to removeFromActionsRecursively before the panel closes the dialog.
	 */
	public void windowClosing(WindowEvent e) {
		MolPanel.removeFromActionsRecursively(dialog.getJMenuBar());
		molPanel.closeEditSource(dialog);
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	private static final int maxRows = 40;

	// ActionListener

	public void actionPerformed(ActionEvent e) {
		// The only Timer event comes from the one-shot timer started by the "show" callback; on
		// runtimes whose version starts with 1.1 or 1.2 the text is exported again after showing.
		if (e.getSource() instanceof Timer) {
			molPanel.showWindow(dialog);
			String version = System.getProperty("java.version");
			if (version != null && (version.startsWith("1.1") || version.startsWith("1.2"))) {
				exportToText(document, formatNames[this.formatIndex]);
			}
			return;
		}
		String c = e.getActionCommand();
		if (c.equals("new")) {
			// New first clears the text; a second New on empty text resets the format to
			// "Recognize at Import".
			if (textArea.getText().equals("")) {
				selectFormat(0);
			} else {
				textArea.setText("");
			}
		} else if (c.equals("writeConsole")) {
			System.out.println(textArea.getText());
		} else if (c.equals("import")) {
			// importMolecule runs on a separate thread through run().
			new Thread(this).start();
		} else if (c.equals("close")) {
			windowClosing(null);
		} else if (c.equals("convertToJavaString")) {
			// Toggling Java string mode re-exports the text in the current format and, when import
			// is allowed, enables Import only outside Java string mode and for formats not marked
			// "-".
			if (importEnabled) {
				importAction.setEnabled(!convertToJavaStringAction.getSelected()
					&& !formatSpecs[formatIndex].equals("-"));
			}
			exportToText(document, formatNames[formatIndex]);
		} else if (c.equals("copy")) {
			CallbackIface selection = (CallbackIface)
				MarvinModule.load("common.swing.MolSelectionSmi", molPanel);
			// The selected text, debug level, panel, a null slot and current format name are
			// passed in this order to the loaded module's "copy" callback.
			Object[] param = new Object[5];
			try {
				param[0] = textArea.getSelectedText();
				param[1] = new Integer(molPanel.getDebug());
				param[2] = molPanel;
				param[3] = null;
				param[4] = formatNames[formatIndex];
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			selection.callback("copy", param);
		} else if (c.equals("paste")) {
			CallbackIface selection = (CallbackIface)
				MarvinModule.load("common.swing.MolSelection", molPanel);
			Object[] param = new Object[2];
			param[0] = new Integer(molPanel.getDebug());
			param[1] = molPanel;
			String s =
				(String) selection.callback("pasteString", param);
			// Pasted text replaces the current selection, or is inserted at the caret when nothing
			// is selected.
			if (s != null)
				textArea.replaceSelection(s);
		} else if (c.equals("selectAll")) {
			textArea.setSelectionStart(0);
			textArea.setSelectionEnd(textArea.getText().length());
		} else if (c.startsWith("format.")) {
			Cursor cursor = dialog.getCursor();
			dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// Strips the "format." prefix, seven characters long, leaving the format name, which
			// is empty for the first entry.
			c = c.substring(7);
			for (int i = 0; i < formatItems.length; i++)
				if (c.equals(formatNames[i])) {
					// Choosing "Recognize at Import" leaves Java string mode and clears the text
					// for typing, without exporting; other formats re-export and become the
					// panel's format only when the export succeeds.
					if (c.equals("")) {
						convertToJavaStringAction.setSelected(false);
						if (importEnabled) {
							importAction.setEnabled(true);
							textArea.setText("");
						}
					} else {
						if (exportToText(document, formatNames[i]))
							molPanel.setFormat(formatNames[i]);
					}
					selectFormat(i);
				}
			dialog.setCursor(cursor);
		}
	}

	/**
	 * Returns false only when a SecurityException leaves the text unset; any other failure is
	 * reported and yields empty text, which still counts as success and replaces the area's
	 * content.
	 */
	private boolean exportToText(MDocument doc, String format) {
		String sdf = null;
		try {
			synchronized (doc.getMainMoleculeGraph().getLock()) {
				sdf = doc.exportToFormat(format);
			}
		} catch (SecurityException e) {
			molPanel.firewallError(e, null);
		} catch (Throwable t) {
			molPanel.error("Cannot convert molecule to '"+format+"' format", t, true);	
			sdf = "";
		}

		if (sdf != null) {
			// Each source line is escaped and ends with a literal \n; a new quoted line starts
			// once the buffered text plus the next line would exceed 74 characters and the buffer
			// already holds a line. "A\nB\n" becomes one line, the quoted form of A\nB\n, followed
			// by a newline.
			if (convertToJavaStringAction.getSelected()) {
				int begin = 0;
				int end = sdf.indexOf('\n');
				if (end >= 0) {
					final int MAX_LINE_LENGTH = 74;
					int currLineLength = 0;
					StringBuffer largeStringBuf = new StringBuffer();
					StringBuffer currLineBuf = new StringBuffer();
					do {
						String subString = sdf.substring(begin, end);
						
						if (currLineBuf.length()+subString.length() > MAX_LINE_LENGTH && currLineLength > 0) {
							largeStringBuf.append("\"");
							largeStringBuf.append(currLineBuf.toString());
							largeStringBuf.append("\"+\n");
							
							//reset curr values
							currLineBuf.setLength(0);
							currLineLength = 0;
						}
						
						String suffix="\\n";
						currLineBuf.append(escapeJavaString(subString));
						currLineBuf.append(suffix);
						currLineLength++;
						
						begin = end + 1;
						if (begin >= sdf.length())
							break;
						end = sdf.indexOf('\n', begin);
						// A last line without a newline still receives the \n suffix, so "A\nB"
						// converts like "A\nB\n".
						if (end < 0)
							end = sdf.length();
					} while (true);
					largeStringBuf.append("\"");
					largeStringBuf.append(currLineBuf.toString());
					largeStringBuf.append("\"\n");

					sdf = largeStringBuf.toString();
				} else {
					// Text without any newline becomes a single quoted literal with no \n suffix.
					sdf = "\"" + escapeJavaString(sdf) + "\"";
				}
			}

			textArea.setText(sdf);
			// The area gets two rows more than the text has lines, at most maxRows, and the dialog
			// is repacked only when that count changes.
			int numRows = textArea.getLineCount()+2;
			if (numRows > maxRows)
				numRows = maxRows;
			if (numRows != textArea.getRows()) {
				textArea.setRows(numRows);
				dialog.pack();
			}
			return true;
		}
		return false;
	}

	/**
	 * Only backslashes and double quotes are escaped; every other character, including tabs and
	 * carriage returns, is copied unchanged.
	 */
	private static String escapeJavaString(String s) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\')
				buf.append("\\\\");
			else if (c == '"')
				buf.append("\\\"");
			else
				buf.append(c);
		}
		return buf.toString();
	}

	// CaretListener

	public void caretUpdate(CaretEvent e) {
		boolean oldValue = copyAction.isEnabled();
		// Copy is enabled only while a selection exists, meaning the caret dot and mark differ.
		copyAction.setEnabled(e.getDot() != e.getMark());
		if (textArea.getText().equals("")) {
			newMenuItem.setText(newActionName);
			// When text is emptied while a selection existed, such as select-all then delete, and
			// a specific format is chosen, the user is asked which format to keep; any answer
			// other than the format button, closing the prompt included, returns to automatic
			// recognition.
			if (oldValue && formatIndex > 0) {
				Object[] options = new Object[] {
					"Any",
					formatLabels[formatIndex]
				};
				if (JOptionPane.showOptionDialog(dialog,
					"Please choose file format for the next molecule.\n"
					+ "Click \"Any\" to enable automatic format recognition.",
					"Choose molecule file format",
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, options, options[0]) != 1)
					selectFormat(0);
			}
		} else {
			newMenuItem.setText((formatIndex == 0)? newActionName:
				newActionName + ' ' + formatLabels[formatIndex]);
		}
	}

	// Runnable

	public void run() {
		importMolecule();
	}

	/**
	 * Imports a molecule from the editor window.<br>
	 * A format recognized in the text is preferred; otherwise the format
	 * selected in the menu is used.
	 * @see MolLoader#splitBraceSuffix(String)
	 */
	private void importMolecule() {
		String[] s = MolLoader.splitBraceSuffix(textArea.getText());
		String dataType = s[0];
		String formatName = null;
		String formatOptions = null;
		// A format found in the brace suffix of the text is split into name and options; otherwise
		// the selected menu entry's spec supplies both.
		if (s[1] != null) {
			s = MolLoader.splitFormatPrefix(s[1]);
			formatName = s[0];
			formatOptions = s[1];
		}

		String defaultFormatSpec = formatSpecs[formatIndex];
		// A spec without a colon, such as "smiles", becomes "smiles:" so splitFormatPrefix can
		// split it into name and options.
		if (defaultFormatSpec.indexOf(':') < 0)
			defaultFormatSpec += ":";
		s = MolLoader.splitFormatPrefix(defaultFormatSpec);
		if (formatName == null) {
			formatName = s[0];
			if (formatOptions == null)
				formatOptions = s[1];
		}

		String formatSpec = formatName;
		if (formatName != null)
			formatSpec = formatName + ':';
		if (formatName != null)
			formatSpec += (formatOptions != null)? formatOptions: "";
		else
			formatSpec = formatOptions;

		MDocument doc = null;
		MolInputStream stream = null;
		try {
			byte[] txtBuff = EncodingUtil.toEncodedBytes(dataType);
			ByteArrayInputStream bais = new ByteArrayInputStream(txtBuff);
			stream = new MolInputStream(bais, formatName);

            MolImportIface mi = MolLoader.createImporter(stream, formatOptions);

            // Importers that read whole documents are given a null document; others fill an
            // RgMolecule, and a false result from readMol leaves doc null, which leads to the "No
            // molecule found." message.
            if (mi instanceof MDocumentImportIface) {
                doc = ((MDocumentImportIface) mi).readDocument(doc);
            } else {
			    RgMolecule mol = new RgMolecule();
			    if (mi.readMol(mol)) {
				    doc = new MDocument(mol);
                }
 		    }
		} catch (Throwable t) {
			// The error message names the stream's line count when it is positive, to point at the
			// failing line.
			int numLines = (stream != null) ? stream.getLineCount() : 0;
			StringBuffer buf = new StringBuffer("Cannot import molecule.");
			if (numLines > 0) {
				buf.append("\nError in line ");
				buf.append(numLines);
				buf.append('.');
			}
			molPanel.error(buf.toString(), t);
			return;
		}
		if (doc != null) {
			// Only the main molecule graph is handed to the panel, cast to Molecule, at the index
			// set through "setIndex", and then the dialog closes.
			molPanel.molLoaded(new Molecule[]{(Molecule) doc.getMainMoleculeGraph()}, molIndex);
			windowClosing(null);
		} else {
			JOptionPane.showMessageDialog(dialog, "No molecule found.", "Error",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	private JMenuItem newMenuItem;
	private JMenuItem importMenuItem;
}
