/*
 * Presents a molecule document as editable source text in one of a table of formats and turns
 * edited text back into a molecule. The callback expects "setMolPanel" before "show": the first
 * stores the panel and preselects the entry matching the panel's format, the second exports the
 * given document in the selected entry's format and shows the frame. Choosing a Format entry
 * re-exports and updates the panel's format, the Java string option rewraps the output as string
 * literals, and Import parses the text on a new thread and hands the molecule to the panel. All
 * these steps share formatIndex, the selected entry.
 */
package beldetia.marvin.common.awt.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.common.awt.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.awt.CheckboxMenuItem;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.io.ByteArrayInputStream;
import java.util.StringTokenizer;

/**
 * The Edit Molfile Frame module brings up The Source dialog window.
 */
public class EditMolfileFrame extends Frame implements CallbackIface, Runnable {

	//----------------------------------------------------------------------------------------------
	// Fields
	//----------------------------------------------------------------------------------------------

	private static final int MAX_ROWS = 40;
	private static final Font MONOSPACE_FONT = new Font("Courier", Font.PLAIN, 12);

	private MolPanel molPanel;
	/**
	 * Position handed to the panel's molLoaded with an imported molecule; set by the "setIndex"
	 * command.
	 */
	private int moleculeIndex = 0;
	private TextArea textArea;

	private MDocument document;

	/**
	 * Index of the selected entry in formatMenuItems and the three parallel format arrays; entry 0
	 * has empty export and import formats.
	 */
	private int formatIndex;
	private String[] exportFormats;
	private String[] importFormats;
	private String[] shortLabels;

	private CheckboxMenuItem[] formatMenuItems;
	private MenuItem newMenuItem;
	private MenuItem writeToConsoleMenuItem;
	private MenuItem importMenuItem;
	private MenuItem closeMenuItem;
	private CheckboxMenuItem convertToJavaStringItem;

	/**
	 * Whether the panel allows import; stays true when the panel gives no answer.
	 */
	private boolean importEnabled = true;

	//----------------------------------------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------------------------------------

	public EditMolfileFrame() {

		MenuBar menuBar = new MenuBar();
		setMenuBar(menuBar);
		MenuItem menuItem;

		Menu menu = new Menu("File");
		menuBar.add(menu);
		menu.add(newMenuItem = new MenuItem("New"));
		menu.add(importMenuItem = new MenuItem("Import"));
		menu.add(writeToConsoleMenuItem = new MenuItem("Write to Console"));
		menu.add(closeMenuItem = new MenuItem("Close"));

		Menu formatMenu = new Menu("Format");
		menuBar.add(formatMenu);

		setLayout(new GridLayout(1, 1));
		add(textArea = new TextArea(MAX_ROWS, 80));
		textArea.setFont(MONOSPACE_FONT);

		// read formats: menu label, export format, short label, import format
		final String formatSpecs =
		    "Recognize at Import| | | |"
		    + "Examplechem Marvin Document|mrv| |mrv:|"
		    + "Examplechem Compressed Mol- or Rxnfile|csmol|Examplechem Compressed Mol/Rxn/RDF/SDF|mol:|"
		    + "Examplechem Compressed RDfile|csrdf|Examplechem Compressed Mol/Rxn/RDF/SDF|mol:|"
		    + "Examplechem Compressed SDfile|cssdf|Examplechem Compressed Mol/Rxn/RDF/SDF|mol:|"
		    + "Examplechem Extended SMILES|cxsmiles:u| |cxsmiles|"
		    + "Examplechem Extended SMARTS|cxsmiles:s| |cxsmiles:s|"
		    + "CML|cml|CML|cml:|"
		    + "CML (with arrays)|cml:A|CML|cml:|"
		    + "MDL Molfile or Rxnfile|mol|MDL Mol/Rxn/RDF/SDF|mol:|"
		    + "MDL Extended Molfile or Rxnfile|mol:V3|MDL Mol/Rxn/RDF/SDF|mol:|"
		    + "MDL RDfile|rdf|MDL Mol/Rxn/RDF/SDF|mol:|"
		    + "MDL SDfile|sdf|MDL Mol/Rxn/RDF/SDF|mol:|"
		    + "PDB|pdb| |pdb:|"
		    + "POV-Ray (export only)|pov| |-|"
		    + "SMILES|smiles:u|SMILES|smiles|"
		    + "SMARTS|smiles:s|SMARTS|smiles:s|"
		    + "SMILES (non-stereo)|smiles:0|SMILES|smiles:|"
		    + "SMILES Abbreviated Group|abbrevgroup| |abbrevgroup:|"
		    + "Sybyl mol|sybyl| |sybyl:|"
		    + "XYZ|xyz| |xyz:|"
		    + "Gaussian Cube file|cube| |cube:"
		;
		StringTokenizer st = new StringTokenizer(formatSpecs, "|");
		// StringTokenizer drops empty tokens, so every field holds at least a space, trimmed to an
		// empty string later; the count assumes exactly four fields per entry, and a missing field
		// would shift every later one.
		int count = st.countTokens() / 4;
		formatMenuItems = new CheckboxMenuItem[count];
		exportFormats = new String[count];
		importFormats = new String[count];
		shortLabels = new String[count];
		st = new StringTokenizer(formatSpecs, "|");

		for (int formatIndex = 0; formatIndex < count; ++formatIndex) {
			String label = st.nextToken();
			menuItem = formatMenuItems[formatIndex] = new CheckboxMenuItem(label);
			formatMenu.add(menuItem);
			// A separator follows the first entry, the one with empty export and import formats.
			if (formatIndex == 0)
				formatMenu.add(new MenuItem("-"));

			exportFormats[formatIndex] = st.nextToken().trim();
			String shortLabel = st.nextToken().trim();
			// A blank short label falls back to the menu label; short labels build the New and
			// Import item labels, e.g. "Import MDL Mol/Rxn/RDF/SDF" for the MDL SDfile entry.
			shortLabels[formatIndex] = shortLabel.length() == 0 ? label : shortLabel;
			importFormats[formatIndex] = st.nextToken().trim();
		}

		formatMenu.add(new MenuItem("-"));
		formatMenu.add(convertToJavaStringItem = new CheckboxMenuItem("Convert to Java string"));
	}

	//----------------------------------------------------------------------------------------------
	// Methods
	//----------------------------------------------------------------------------------------------

	@Override
	public Object callback(String cmd, Object arg) {

		if (cmd.equals("setMolPanel")) {
			molPanel = (MolPanel) arg;
			// A null answer keeps the current importEnabled value and leaves the Import item
			// untouched.
			Boolean importEnabled = (Boolean) molPanel.callback("isImportEnabled", null);
			if (importEnabled != null) {
				this.importEnabled = importEnabled.booleanValue();
				importMenuItem.enable(this.importEnabled);
			}

			String outputFormat = molPanel.getFormat();
			for (int i = 0; i < exportFormats.length; ++i) {
				String exportFormat = exportFormats[i];
				// Reaction and R-group variants map onto the molfile entries, e.g. panel format
				// "rxn:V3" selects the "mol:V3" entry and "smarts" the "smiles:s" entry; the first
				// match wins, and with none the selection stays as it was.
				if (exportFormat.equals(outputFormat)
				    || exportFormat.equals("mol") && (outputFormat.equals("rxn") || outputFormat.equals("rxn:V2")
				    || outputFormat.equals("rgf") || outputFormat.equals("rgf:V2"))
				    || exportFormat.equals("csmol") && (outputFormat.equals("csrxn") || outputFormat.equals("csrxn:V2")
				    || outputFormat.equals("csrgf") || outputFormat.equals("csrgf:V2"))
				    || exportFormat.equals("mol:V3") && (outputFormat.equals("rxn:V3") || outputFormat.equals("rgf:V3"))
				    || exportFormat.equals("smiles:u") && outputFormat.equals("smiles")
				    || exportFormat.equals("smiles:s") && outputFormat.equals("smarts")
				    ) {
					this.selectFormat(i);
					break;
				}
			}
			return null;
		}

		if (cmd.equals("show")) {
			MDocument document = null;

			pack();

			this.document = (MDocument) arg;
			RxnMolecule rxnMol = RxnMolecule.getReaction(this.document.getMainMoleculeGraph());

			// SD file entries are disabled while getReaction finds a reaction in the main molecule
			// graph, and enabled otherwise.
			for (int i = 0; i < exportFormats.length; ++i) {
				String exportFormat = exportFormats[i];
				if (exportFormat.equals("sdf") || exportFormat.equals("cssdf")) {
					formatMenuItems[i].enable(rxnMol == null);
				}
			}

			// The frame is shown only if showExport returns true, which fails only when the export
			// yields no text, as after a SecurityException.
			if (showExport(this.document, exportFormats[formatIndex]))
				molPanel.showWindow(this);
			return null;
		}

		if (cmd.equals("setIndex")) {
			moleculeIndex = ((Integer) arg).intValue();
			return null;
		}
		return null;
	}

	/**
	 * Closes the frame and unregisters it from the MolPanel.
	 */
	private final void closeFrame() {
		molPanel.hideWindow(this);
		molPanel.unregWindow(this);
	}

	@Override
	public final boolean handleEvent(Event event) {
		if (event.id == Event.WINDOW_DESTROY) {
			closeFrame();
			return true;
		}
		// Keeps the New label in step with the text: empty text gives plain "New", which selects
		// entry 0 when clicked, while other text gives "New <short label>", which clears it.
		if (event.target == textArea) {
			if (textArea.getText().equals("")) {
				newMenuItem.setLabel("New");
			} else {
				int index = formatIndex;
				newMenuItem.setLabel(index == 0 ? "New" : "New " + shortLabels[index]);
			}
		}

		return super.handleEvent(event);
	}

	/**
	 * Edit Molfile menu logic.
	 */
	@Override
	public boolean action(Event event, Object object) {

		Object target = event.target;
		if (target == newMenuItem) {
			if (textArea.getText().equals("")) {
				selectFormat(0);
			} else {
				textArea.setText("");
				newMenuItem.setLabel("New");
			}
		} else if (target == writeToConsoleMenuItem) {
			System.out.println(textArea.getText());
		} else if (target == importMenuItem) {
			// Import runs on its own thread through run, so parsing does not hold up event
			// handling.
			new Thread(this).start();
		} else if (target == closeMenuItem) {
			closeFrame();
		} else if (target == convertToJavaStringItem) {
			// Import stays off while Java string output is shown or the entry's import format is
			// "-", and is only changed when the panel allows import.
			if (importEnabled)
				importMenuItem.enable(!convertToJavaStringItem.getState()
				    && !importFormats[formatIndex].equals("-"));
			showExport(this.document, exportFormats[formatIndex]);
		} else {
			// Shows the wait cursor while the matching entry is selected and exported, then
			// restores the earlier cursor.
			int cursor = this.getCursorType();
			setCursor(Frame.WAIT_CURSOR);
			for (int i = 0; i < formatMenuItems.length; ++i) {
				if (target == formatMenuItems[i]) {
					int prevIndex = formatIndex;
					formatMenuItems[prevIndex].setState(false);
					selectFormat(i);
					// The entry with no export format turns off Java string output and, if import
					// is allowed, clears the text for typed input; nothing is exported.
					if (exportFormats[i].equals("")) {
						convertToJavaStringItem.setState(false);
						if (importEnabled) {
							importMenuItem.enable(true);
							textArea.setText("");
							newMenuItem.setLabel("New");
						}
					} else {
						// The panel adopts the new format only when the export produced text.
						if (showExport(this.document, exportFormats[i]))
							molPanel.setFormat(exportFormats[i]);
					}
				}
			}
			setCursor(cursor);
		}

		return false;
	}

	/**
	 * Checks the chosen entry, unchecks the previous one and relabels title, New and Import; entry
	 * 0 gives plain "The Source", "New" and "Import", others append the entry's label or short
	 * label.
	 */
	private void selectFormat(int index) {
		int prevIndex = formatIndex;
		if (prevIndex >= 0)
			formatMenuItems[prevIndex].setState(false);
		formatIndex = index;
		formatMenuItems[index].setState(true);
		setTitle(index == 0 ? "The Source" : "The Source - " + formatMenuItems[index].getLabel());
		String label = index == 0 ? "New" : "New " + shortLabels[index];
		newMenuItem.setLabel(label);
		importMenuItem.enable(importEnabled && !convertToJavaStringItem.getState()
		    && !importFormats[index].equals("-"));
		label = index == 0 ? "Import" : "Import " + shortLabels[index];
		importMenuItem.setLabel(label);
	}

	/**
	 * Exports the document to the given format and shows the result in the
	 * text area.
	 *
	 * @return true for successful export
	 */
	private boolean showExport(MDocument document, String exportFormat) {

		// Exports while holding the main molecule graph's lock. A SecurityException is reported as
		// a firewall error and leaves exportStr null, so the method returns false and the text
		// area keeps its text; any other failure is reported and replaced by empty text, still
		// returning true.
		String exportStr = null;
		try {
			synchronized (document.getMainMoleculeGraph().getLock()) {
				exportStr = document.exportToFormat(exportFormat);
			}
		} catch (SecurityException accessError) {
			molPanel.firewallError(accessError, null);
		} catch (Throwable err) {
			molPanel.error("Cannot convert molecule to `" + exportFormat + "' format", err);
			exportStr = "";
		}
		if (exportStr != null) {

			// Each line is escaped and ends in a literal \n, and lines gather into one quoted
			// literal until the next would pass 74 characters, MAXLINE less two quotes; finished
			// literals end in "+" and a newline. For "abc\ndef\n" both lines fit, giving one
			// literal "abc\ndef\n".
			if (convertToJavaStringItem.getState()) {
				int i = 0, count = 0;
				int k = exportStr.indexOf('\n');
				if (k >= 0) {
					StringBuffer result;
					result = new StringBuffer();
					StringBuffer subLine = new StringBuffer();
					// lines are joined into one string literal up to this length
					final int MAXLINE = 76;
					while (true) {
						String subStr = exportStr.substring(i, k);
						// The count check puts a single line longer than the limit into the
						// current literal instead of first emitting an empty one.
						if (subLine.length() + subStr.length() > MAXLINE - 2 && count > 0) {
							result.append("\"");
							result.append(subLine.toString());
							result.append("\"+\n");
							subLine.setLength(0);
							count = 0;
						}
						subLine.append(escapeJavaString(subStr));
						subLine.append("\\n");
						++count;
						i = k + 1;
						if (i >= exportStr.length())
							break;
						// Text after the last newline becomes a final line running to the end of
						// the string.
						if ((k = exportStr.indexOf('\n', i)) < 0)
							k = exportStr.length();
					}
					result.append("\"" + subLine.toString() + "\"\n");
					exportStr = result.toString();
				} else
					exportStr = "\"" + escapeJavaString(exportStr) + "\"";
			}

			// Two rows plus one per newline, capped at MAX_ROWS; e.g. 5 newlines give 7 rows.
			int rows = 2;
			for (int i = 0; i < exportStr.length(); ++i) {
				if (exportStr.charAt(i) == '\n')
					++rows;
			}

			if (rows > MAX_ROWS)
				rows = MAX_ROWS;
			// A new row count replaces the text area with one of that size and repacks the frame;
			// otherwise only the text is replaced.
			if (rows != textArea.getRows()) {
				remove(textArea);
				add(textArea = new TextArea(exportStr, rows, 80));
				textArea.setFont(MONOSPACE_FONT);
				pack();
			} else
				textArea.setText(exportStr);
		} else
			return false;

		return true;
	}

	/**
	 * Escapes Java string by adding extra backslash characters before '\'
	 * and '"' characters.
	 */
	private static String escapeJavaString(String s) {
		// Only backslash and double quote are escaped, e.g. a"b\c becomes a\"b\\c; tabs and other
		// control characters pass through unchanged.
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < s.length(); ++i) {
			char ch = s.charAt(i);
			if (ch == '\\')
				result.append("\\\\");
			else if (ch == '"')
				result.append("\\\"");
			else
				result.append(ch);
		}
		return result.toString();
	}

	/**
	 * Body of the import thread started from the Import menu item.
	 */
	public void run() {
		importMolecule();
	}

	private void importMolecule() {
		// A content type that splitBraceSuffix finds in the text takes precedence. The selected
		// entry's import format is used only when none is found. Its subtype fills in only if the
		// text gave none.
		String[] mrvAndContent = MolLoader.splitBraceSuffix(textArea.getText());
		String mrvMarker = mrvAndContent[0];
		String contentType = null;
		String subType = null;

		if (mrvAndContent[1] != null) {
			String[] s = MolLoader.splitFormatPrefix(mrvAndContent[1]);
			contentType = s[0];
			subType = s[1];
		}

		// Selected entry's import format, with a colon added when it has none so splitFormatPrefix
		// gets prefix form, e.g. "smiles" becomes "smiles:" while "mol:" is kept.
		String marker = importFormats[formatIndex];
		if (marker.indexOf(':') < 0)
			marker += ":";
		String[] values = MolLoader.splitFormatPrefix(marker);
		if (contentType == null) {
			contentType = values[0];
			if (subType == null)
				subType = values[1];
		}
		String format = contentType;
		if (format != null) {
			format += ":";
			if (subType != null)
				format += subType;
		}

		MDocument mdoc = null;
		MolInputStream mis = null;
		try {
			// The text is encoded to bytes and read through a MolInputStream for the content type,
			// and createImporter picks the reader for the subtype.
			byte[] data = EncodingUtil.toEncodedBytes(textArea.getText());

			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			mis = new MolInputStream(bin, contentType);
			MolImportIface imp = MolLoader.createImporter(mis, subType);
			// Document importers fill a new document starting from null; other importers read into
			// an RgMolecule, wrapped in a document only if readMol returns true.
			if (imp instanceof MDocumentImportIface) {
				mdoc = ((MDocumentImportIface) imp).readDocument(mdoc);
			} else {
				RgMolecule rgm = new RgMolecule();
				if (imp.readMol(rgm))
					mdoc = new MDocument(rgm);
			}
		} catch (Throwable err) {
			// The stream's line count is added to the message when the stream exists and has
			// counted at least one line.
			int lineIndex = mis != null ? mis.getLineCount() : 0;
			StringBuffer errMsg = new StringBuffer("Cannot import molecule.");
			if (lineIndex > 0)
				errMsg.append("\nError in line ").append(lineIndex).append('.');
			molPanel.error(errMsg.toString(), err);
			return;
		}
		// On success the main molecule graph goes to the panel at moleculeIndex and the frame
		// closes; with no document an error is reported and the frame stays open.
		if (mdoc != null) {
			molPanel.molLoaded(new Molecule[] {(Molecule) mdoc.getMainMoleculeGraph()}, moleculeIndex);

			closeFrame();
		} else
			molPanel.error("No molecule found.", null);
	}

}
