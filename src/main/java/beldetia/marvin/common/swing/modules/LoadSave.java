/*
 * Opens and saves molecule files for a MolPanel using file choosers and dialogs. A command arrives
 * through callback("setCommand") as an Object[] whose element 2 names the action ("open", "saveAs"
 * or "save"). A one-shot Swing Timer then runs actionPerformed on the event thread, which shows
 * the dialogs and, for saves, converts the molecule into header, body and footer strings before
 * any file is touched. The file I/O is done by a private copy made with the two-argument
 * constructor, which starts a thread on run(). That copy may then set returning and reschedule
 * itself with invokeLater, so that its second pass copies the file, format, directory and molecule
 * back into the parent and notifies the panel. Files holding several records are indexed as
 * start/end byte offsets, so one record can be loaded, or overwritten in place.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

/**
 * One class fills three roles: CallbackIface receives commands from the panel, ActionListener runs
 * them when the timer fires, and Runnable does the file work in worker copies.
 */
public class LoadSave implements CallbackIface, ActionListener, Runnable {

	/**
	 * Result codes from exportAndConfirmOverwrite that saveByMode dispatches on. CANCEL and SKIP
	 * write nothing, and SKIP also makes the saveAs loop show the chooser again.
	 */
	private static final int CANCEL = 0;
	private static final int SKIP = 1;
	private static final int OVERWRITE = 2;
	private static final int NEW_FILE = 3;
	private static final int APPEND = 4;

	/**
	 * Set only in worker copies; run() writes its results back into this instance when returning
	 * is true.
	 */
	private LoadSave parent = null;
	/**
	 * Selects the second, write-back pass of run().
	 */
	private boolean returning = false;

	private MolPanel molPanel = null;
	/**
	 * Zero-based position of the loaded record in a multi-record file; a later "save" offers it as
	 * the default record to overwrite.
	 */
	private int moleculeIndex = -1;

	private File file = null;
	private File directory = null;
	/**
	 * Short format name such as "mrv" or "sdf"; it picks the chooser filter, the export module and
	 * the importer.
	 */
	private String format = null;
	/**
	 * Element 0 may hold a File to open, element 2 holds the action, and element 3 holds the
	 * Molecule for saves; a length of 4 makes "open" load on a worker thread.
	 */
	private Object[] command;
	private Molecule molecule = null;
	private boolean reaction = false;

	// used during export
	private String header = null;
	/**
	 * Converted record text. Header and footer wrap it only when a new file is written; an append
	 * writes the body alone.
	 */
	private String body = null;
	private String footer = null;
	/**
	 * Set on the event thread before a worker copy is made, because the copy reads it in
	 * saveByMode.
	 */
	private int saveOption = CANCEL;
	private int debugLevel = 0;

	/**
	 * Starts choosers in the working directory; if reading the property is denied, directory stays
	 * null and the chooser uses its own default.
	 */
	public LoadSave() {
		try {
			directory = new File(System.getProperty("user.dir"));
		} catch (SecurityException ignore) {
		}
	}

	/**
	 * Copies every field as a snapshot, sharing the same command array and molecule references,
	 * and starts the thread at once, so the caller must set all state before constructing.
	 */
	private LoadSave(LoadSave source, File file) {
		parent = source;
		molPanel = source.molPanel;
		debugLevel = source.debugLevel;
		this.file = file;
		directory = source.directory;
		format = source.format;
		command = source.command;
		molecule = source.molecule;
		reaction = source.reaction;
		header = source.header;
		body = source.body;
		footer = source.footer;
		moleculeIndex = source.moleculeIndex;
		saveOption = source.saveOption;
		new Thread(this).start();
	}

	// -------------------------------------------------------------------------
	// CallbackIface
	// -------------------------------------------------------------------------

	public Object callback(String name, Object arg) {
		if (name.equals("setMolPanel")) {
			molPanel = (MolPanel)arg;
			if (molPanel != null) {
				// The panel reports its debug level through its own callback, which must return an
				// Integer; it is passed on to importers.
				debugLevel = ((Integer)molPanel.callback("getDebug", null))
				.intValue();
			} else {
				debugLevel = 0;
			}
		} else if (name.equals("setFile")) {
			File file = (File)arg;
			// Choosing a directory clears the file, but the directory is still kept as the start
			// location for the next chooser.
			this.file = file.isDirectory() ? null : file;
			rememberDirectory(file);
		} else if (name.equals("getFile")) {
			return file;
		} else if (name.equals("getMol")) {
			return molecule;
		} else if (name.equals("setCommand")) {
			command = (Object[])arg;
			// Deferring by 20 ms lets callback return first, and the command then runs on the
			// event thread where dialogs may be shown.
			Timer timer = new Timer(20, this);
			timer.setRepeats(false);
			timer.start();
		}
		return null;
	}

	/**
	 * Builds a chooser with one MolFileFilter per format token and preselects the one matching the
	 * current format. The format is first mapped to its molecule or reaction variant. For example,
	 * with reaction true, format "mol" and file "a.mol", the format becomes "rxn", the file
	 * becomes "a.rxn" and the "rxn" filter is selected.
	 */
	private JFileChooser createFileChooser(boolean saveDialog) {
		JFileChooser fileChooser = null;
		File file = directory;
		if (file != null) {
			fileChooser = new JFileChooser(file);
		} else {
			fileChooser = new JFileChooser();
		}
		StringTokenizer st;
		if (saveDialog) {
			// StringTokenizer skips repeated delimiters, so the double space yields no empty
			// token; save lists explicit V3 variants, open lists a catch-all and gzip instead.
			st = new StringTokenizer("mrv  mol mol:V3 sdf rdf rxn rxn:V3 csmol cssdf csrdf csrxn cxsmiles cxsmarts cml pdb smiles smarts abbrevgroup sybyl xyz cube inchi");
		} else {
			st = new StringTokenizer("ALL_STRUCTURE_FILES gzip mrv  mol sdf rdf rxn csmol cssdf csrdf csrxn cxsmiles cxsmarts cml pdb smiles smarts abbrevgroup sybyl xyz cube inchi");
		}
		FileFilter currentFileFilter = fileChooser.getAcceptAllFileFilter();

		String currentFormat = format;
		String defaultFormat = "mrv";
		File currentFile = this.file;
		if (currentFormat != null) {
			String otherFormat = mapFormatName(currentFormat);
			if (!otherFormat.equals(currentFormat)) {
				String fileName = currentFile != null ? currentFile.getPath() : "";
				// Only the extension is swapped: "dir/a.mol" keeps its first 6 characters "dir/a."
				// and gains "rxn".
				if (fileName.endsWith("." + currentFormat)) {
					String newFileName = fileName.substring(0, fileName
																.length() - currentFormat.length())
							+ otherFormat;
					currentFile = new File(newFileName);
				}
				currentFormat = otherFormat;
			}
		}

		while (st.hasMoreTokens()) {
			String format = st.nextToken();
			MolFileFilter filter = new MolFileFilter(format);
			fileChooser.addChoosableFileFilter(filter);
			// An existing format wins; otherwise a save dialog defaults to mrv and an open dialog
			// to the all-structures filter.
			if (((currentFormat != null) && currentFormat.equals(format))
					|| (saveDialog && (currentFormat == null) && format
							.equals(defaultFormat))
					|| (!saveDialog && (currentFormat == null) && format
							.equals("ALL_STRUCTURE_FILES"))) {
				currentFileFilter = filter;
			}
		}
		fileChooser.setFileFilter(currentFileFilter);
		if (saveDialog) {
			try {
				// Any error from this call is ignored, leaving the accept-all filter available
				// rather than failing to show the dialog.
				fileChooser.setAcceptAllFileFilterUsed(false);
			} catch (Throwable ignore) {
			}
		}
		if (currentFile != null) {
			fileChooser.setSelectedFile(currentFile);
		}
		return fileChooser;
	}

	/**
	 * Swaps a single-molecule format for its reaction counterpart, or the reverse, depending on
	 * the current molecule; rgf maps to mol or rxn, and all other names are returned unchanged.
	 */
	private String mapFormatName(String format) {
		if (reaction) {
			if (format.equals("mol") || format.equals("rgf")) {
				return "rxn";
			} else if (format.equals("sdf")) {
				return "rdf";
			} else if (format.equals("csmol")) {
				return "csrxn";
			} else if (format.equals("cssdf")) {
				return "csrdf";
			}
		} else {
			if (format.equals("rxn") || format.equals("rgf")) {
				return "mol";
			} else if (format.equals("rdf")) {
				return "sdf";
			} else if (format.equals("csrxn")) {
				return "csmol";
			} else if (format.equals("csrdf")) {
				return "cssdf";
			}
		}
		return format;
	}

	/**
	 * For a plain file, its parent directory is stored; a file without a parent leaves directory
	 * unchanged.
	 */
	private void rememberDirectory(File file) {
		// remember current directory
		if (file != null) {
			if (file.isDirectory()) {
				directory = file;
			} else {
				String parent = file.getParent();
				if (parent != null) {
					directory = new File(parent);
				}
			}
		}
	}

	/**
	 * Only timer events are handled, and each one reads the command array stored by the most
	 * recent setCommand.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() instanceof Timer) {
			Object[] command = this.command;
			if (command[2].equals("open")) {
				File file = null;
				if ((command[0] != null) && (command[0] instanceof File)) {
					file = (File)command[0];
				} else {
					JFileChooser fileChooser = createFileChooser(false);
					if (fileChooser.showOpenDialog(molPanel) == JFileChooser.APPROVE_OPTION) {
						file = fileChooser.getSelectedFile();
					}
				}
				if (file != null) {
					// A four-element command loads on a worker copy; otherwise the file is only
					// recorded and the panel is asked to handle it.
					if (this.command.length == 4) {
						new LoadSave(this, file);
					} else {
						this.file = file;
						molPanel.callback("setFileFromLoadSave", this);
					}
				}
			} else if (command[2].equals("saveAs")) {
				// Element 3 must be a Molecule, and its reaction flag steers both the format
				// mapping and the chooser.
				molecule = (Molecule)command[3];
				reaction = molecule.isReaction();
				JFileChooser fileChooser = createFileChooser(true);
				// Repeats while saveChosenFile ends with SKIP (unknown extension, "No" on
				// overwrite, or "No" on the 2D warning); a cancelled chooser sets CANCEL and ends
				// the loop.
				do {
					saveChosenFile(fileChooser);
				} while (saveOption == SKIP);
			} else if (command[2].equals("save")) {
				molecule = (Molecule)command[3];
				reaction = molecule.isReaction();
				if (file != null) {
					// The worker is started whatever the answer; its saveByMode writes nothing for
					// CANCEL or SKIP. Clearing molecule afterwards does not affect the copy, which
					// already holds the reference.
					saveOption = exportAndConfirmOverwrite(file);
					new LoadSave(this, file);
					molecule = null;
				} else {
					// With no file known yet, the command is rewritten to "saveAs" and rescheduled
					// through the timer.
					command[2] = "saveAs";
					callback("setCommand", command);
				}
			}
		}
	}

	/**
	 * Works out the output format from the chosen name and filter, then converts and confirms
	 * before handing the write to a worker copy. For example, "out.smi" not accepted by the
	 * selected filter is not in the known list, so it is mapped to "smiles"; a name without an
	 * extension gets the selected filter's extension appended.
	 */
	private void saveChosenFile(JFileChooser fileChooser) {
		int answer = fileChooser.showSaveDialog(molPanel);
		// Resetting to CANCEL ensures that closing the chooser stops the saveAs loop.
		saveOption = 0;
		if (answer == JFileChooser.APPROVE_OPTION) {
			File oldFile = file;
			File newFile = fileChooser.getSelectedFile();
			if (newFile != null) {
				String oldFormat = format;
				rememberDirectory(newFile);
				// try to find out format from file name suffix
				String fileName = newFile.getName().toLowerCase();
				int x = fileName.lastIndexOf('.');
				String newFormat = x != -1 ? fileName.substring(x + 1) : null;
				MolFileFilter mff = null;
				FileFilter ff = fileChooser.getFileFilter();
				if (ff instanceof MolFileFilter) {
					mff = (MolFileFilter)ff;
					oldFormat = mff.getFormat();
					if (newFormat == null) {
						newFormat = mff.getExtension();
						newFile = new File(newFile.getPath() + "." + newFormat);
					}
				}
				if (newFormat == null) {
					if (oldFormat != null) {
						newFile = new File(newFile.getPath() + "." + oldFormat);
					}
				} else if ((mff == null) || !mff.accept(newFile)) {
					// A sybyl filter with a .mol name keeps sybyl instead of switching to mol.
					if ((oldFormat != null) && oldFormat.equals("sybyl")
							&& newFormat.equals("mol")) {
						; // oldFormat is correct (sybyl overrides entry in
						// fileFilters)
					} else {
						StringTokenizer st = new StringTokenizer("mrv cml mol rxn sdf rdf csmol csrxn cssdf csrdf pdb smiles smarts cxsmiles cxsmarts abbrevgroup sybyl xyz");
						oldFormat = null;
						while (st.hasMoreTokens()) {
							if (st.nextToken().equals(newFormat)) {
								oldFormat = newFormat;
								break;
							}
						}
					}
					if (oldFormat == null) {
						if (newFormat.equals("smi")) {
							oldFormat = "smiles";
						} else if (newFormat.equals("sma")) {
							oldFormat = "smarts";
						} else if (newFormat.equals("syb")) {
							oldFormat = "sybyl";
						} else if (newFormat.equals("t")) {
							oldFormat = "cssdf";
						}
					}
				}
				// SKIP reopens the chooser so the user can pick another name.
				if (oldFormat == null) {
					JOptionPane
							.showMessageDialog(
									null,
									"Cannot determine output format from extension for file "
											+ newFile.getName(),
									"Unknown output file format",
									JOptionPane.ERROR_MESSAGE);
					saveOption = SKIP;
					return;
				}
				format = oldFormat;
				saveOption = exportAndConfirmOverwrite(newFile);
				// The copy snapshots header, body and footer in its constructor, so clearing them
				// just below does not affect the write.
				if ((saveOption != CANCEL) && (saveOption != SKIP)) {
					new LoadSave(this, newFile);
				}
				footer = null;
				body = null;
				header = null;
			}
		}
	}

	/**
	 * The first pass runs on the worker thread and does the I/O; the returning pass runs on the
	 * event thread through invokeLater and publishes the results to the parent.
	 */
	public void run() {
		if (returning) {
			parent.file = file;
			parent.format = format;
			parent.directory = directory;
			parent.command = command;
			parent.molecule = molecule;
			parent.reaction = reaction;
			parent.moleculeIndex = moleculeIndex;
			molPanel.callback("setFileFromLoadSave", this);
		} else {
			String command = (String)this.command[2];
			if (command.equals("open")) {
				if (openFile(file)) {
					returning = true;
					SwingUtilities.invokeLater(this);
				}
			} else if (command.startsWith("save")) {
				boolean success = saveByMode(file);
				molecule = null;
				molPanel.callback("savePerformed", this);
				// A plain "save" keeps the parent's state as it is. Other save commands copy the
				// new file and format back, so a later "save" targets the same file.
				if (success && !command.equals("save")) {
					returning = true;
					SwingUtilities.invokeLater(this);
				}
			}
		}
	}

	/**
	 * Returns false only when the user cancels the record-number prompt. Every other outcome
	 * returns true, including errors, after which molecule or file is left null for the write-back
	 * pass.
	 */
	private boolean openFile(File file) {
		rememberDirectory(file);
		RandomAccessFile raFile = null;
		MolInputStream molInputStream;
		Molecule molecule = new RgMolecule();
		MolImportIface importModule = null;

		// initialize format
		String[] spec = MolLoader.splitBraceSuffix(file.getPath());
		String[] importFormat;
		if (spec[1] != null) {
			importFormat = MolLoader.splitFormatPrefix(spec[1]);
			file = new File(spec[0]);
		} else {
			importFormat = new String[2];
		}
		if (importFormat[0] == null) {
			importFormat[0] = MolLoader.formatFromExtension(spec[0]);
		}

		try {
			// The file is opened once and read twice through the same descriptor: a first scan
			// indexes the records, and seek(0) then rewinds the shared position for reading the
			// chosen record.
			raFile = new RandomAccessFile(file.getPath(), "r");
			FileInputStream fis = new FileInputStream(raFile.getFD());
			ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(
					molPanel, "Examining " + file.getPath(), fis);
			molInputStream = new MolInputStream(new BufferedInputStream(pmis),
					importFormat[0]);
			format = molInputStream.getFormat();
			int x = format.indexOf(':');
			// A detected format of the form "name:rest" is split so that each half fills only what
			// the path suffix did not already set.
			String[] f = x < 0 ? new String[] {format, null}
			: MolLoader.splitFormatPrefix(format);
			if (importFormat[0] == null) {
				importFormat[0] = f[0];
			}
			if (importFormat[1] == null) {
				importFormat[1] = f[1];
			}
			try {
				importModule = MolLoader
				.createImporter(molInputStream, importFormat[1], debugLevel);
			} catch (SecurityException se) {
				molPanel.firewallError(se, "file");
			} catch (IncompatibleClassChangeError icce) {
				molPanel.callback("error", icce);
			}
		} catch (FileNotFoundException fnfe) {
			JOptionPane.showMessageDialog(molPanel, "File " + file.getName()
					+ " not found", "File not found",
					JOptionPane.ERROR_MESSAGE);
			this.molecule = null;
			return true;
		} catch (IOException ioe) {
			molPanel.error("Cannot import file " + file.getName(), ioe);
			this.molecule = null;
			closeQuietly(raFile);
			return true;
		}
		if (importModule == null) {
			this.molecule = null;
			closeQuietly(raFile);
			return true;
		}

		// read molecule offsets
		Vector vec = new Vector();
		try {
			readMoleculePositions(importModule, vec, true);
		} catch (IOException e) {
			int moleculeCount = vec.size() / 2;
			String msg;
			if (moleculeCount == 0) {
				msg = "Cannot read file " + file.getName();
			} else {
				msg = "Read error after molecule " + moleculeCount;
			}
			molPanel.error(msg, e);
			// If some records were read before the error, loading continues with those.
			if (moleculeCount == 0) {
				this.file = null;
				closeQuietly(raFile);
				return true;
			}
		}
		int size = vec.size() / 2;
		int moleculeIndex = 0;
		if (size == 0) {
			JOptionPane.showMessageDialog(molPanel,
					"Cannot read molecule from empty file", "Empty file",
					JOptionPane.WARNING_MESSAGE);
			this.file = file;
			molPanel.setFile(file);
			closeQuietly(raFile);
			return true;
		}
		if (size > 1) {
			String title = "Please enter molecule number to load (1-" + size
			+ ")";
			moleculeIndex = promptMoleculeIndex(title, "Load which molecule",
					size, -1);
			if (moleculeIndex < 0) {
				closeQuietly(raFile);
				return false;
			}
		}
		long start;
		if (vec.size() > 0) {
			// Looks up the chosen record's start offset: record k starts at element 2k.
			start = ((Long)(vec.elementAt(2 * moleculeIndex))).longValue();
		} else {
			start = 0;
		}
		try {
			raFile.seek(0);
			FileInputStream fis = new FileInputStream(raFile.getFD());
			molInputStream = new MolInputStream(fis, importFormat[0]);
			MolImportIface importer = MolLoader
			.createImporter(molInputStream, importFormat[1], debugLevel);
			if (importer instanceof MDocumentImportIface) {
				molInputStream = ((MDocumentImportIface)importer)
				.getMolInputStream();
			}
			// The stream's position may already have moved while the importer was created, so only
			// the remaining distance is skipped. skip may skip fewer bytes than asked, hence the
			// loop.
			long skip = start - molInputStream.getFilePointer();
			while (skip != 0) {
				skip -= molInputStream.skip(skip);
			}
			if (importer instanceof MDocumentImportIface) {
				// Document importers yield a whole document, and its main graph is used as the
				// molecule.
				MDocument document = ((MDocumentImportIface)importer)
				.readDocument(null);
				if (document != null) {
					molecule = (Molecule)document.getMainMoleculeGraph();
				}
			} else {
				importer.readMol(molecule);
			}
			this.moleculeIndex = moleculeIndex;
		} catch (Exception e) {
			molPanel.error("Cannot read molecule " + (moleculeIndex + 1), e);
			this.file = null;
			closeQuietly(raFile);
			return true;
		}
		this.file = file;
		this.molecule = molecule;
		reaction = molecule.isReaction();
		molPanel.setFile(file);
		closeQuietly(raFile);
		return true;
	}

	/**
	 * Converts the molecule to text before any file is changed, then turns the dialogs into a save
	 * option. On the 2D-in-3D warning, Yes continues, No gives SKIP, and Cancel or closing the
	 * dialog (2 or -1) gives CANCEL.
	 */
	private int exportAndConfirmOverwrite(File file) {
		MolExportModule exportModule;
		Molecule molecule = this.molecule;
		header = null;
		body = null;
		footer = null;
		if (format == null) {
			format = molecule.getInputFormat();
		}
		if ((molecule.getDim() <= 2)
				&& (format.equals("xyz") || format.equals("pov"))) {
			String msg = "Are you sure you want to save this 2D structure in "
				+ format.toUpperCase() + " format?!?";
			int answer = JOptionPane.showConfirmDialog(molPanel, msg,
					"Don't save a 2D molecule in a 3D format",
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer != 0) {
				return answer == 1 ? SKIP : CANCEL;
			}
		}
		// use specified format to export molecule
		try {
			exportModule = MolExportModule.loadMarvinModule(format);
			if (exportModule == null) {
				throw new Exception("Cannot load export module for `" + format
						+ "'");
			}
			header = (String)exportModule.open(format);
			body = (String)exportModule.convert(molecule);
			footer = (String)exportModule.close();
		} catch (SecurityException se) {
			molPanel.firewallError(se, null);
			// The panel is notified even on failure, and CANCEL stops any save.
			molPanel.callback("setFileFromLoadSave", this);
			this.molecule = null;
			return CANCEL;
		} catch (Throwable t) {
			molPanel.error("Cannot convert molecule to `" + format + "' format",
					t);
			molPanel.callback("setFileFromLoadSave", this);
			this.molecule = null;
			return CANCEL;
		}
		if (file.exists()) {
			String fmt = format;
			// Multi-record formats offer to overwrite one record or append; closing that dialog
			// yields -1 and so CANCEL.
			if (fmt.equals("cml") || fmt.equals("mrv") || fmt.equals("sdf")
					|| fmt.equals("cssdf") || fmt.equals("rdf")
					|| fmt.equals("csrdf") || fmt.equals("smiles")
					|| fmt.equals("abbrevgroup") || fmt.equals("smarts")
					|| fmt.equals("cxsmiles") || fmt.equals("cxsmarts")
					|| fmt.equals("inchi")) {
				String[] options = {"Yes", "Append", "No"};
				String message = "File " + file.getName() + " exists.\nOverwrite a molecule in this file?";
				int option = JOptionPane.showOptionDialog(molPanel, message,
						"File exists", JOptionPane.DEFAULT_OPTION,
						JOptionPane.WARNING_MESSAGE, null, options,
						options[0]);
				switch (option) {
					case 0:
						return OVERWRITE;
					case 1:
						return APPEND;
					case 2:
						return SKIP;
					default:
						return CANCEL;
				}
			}
			// Single-record formats ask before overwriting only during saveAs; a plain "save"
			// overwrites silently.
			if (command[2].equals("saveAs")) {
				String msg = "File " + file.getName() + " exists. Overwrite?";
				int answer = JOptionPane.showConfirmDialog(molPanel, msg,
						"File exists", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				return answer == 0 ? OVERWRITE : SKIP;
			}
			return OVERWRITE;
		}
		return NEW_FILE;
	}

	/**
	 * OVERWRITE replaces one record in place, NEW_FILE truncates and writes header, body and
	 * footer, and APPEND adds only the body, so it is refused (returns false) for formats that
	 * produce a footer. CANCEL and SKIP return false.
	 */
	private boolean saveByMode(File file) {
		StringBuffer sb = new StringBuffer();

		switch (saveOption) {
			case OVERWRITE: {
				return replaceMolecule(file, body);
			}
			case NEW_FILE: {
				if (header != null) {
					sb.append(header);
				}
				if (body != null) {
					sb.append(body);
				}
				if (footer != null) {
					sb.append(footer);
				}
				return writeLines(file, sb.toString(), false);
			}
			case APPEND: {
				if (footer == null) {
					return writeLines(file, body, true);
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Indexes the records of the existing file, converts the new text to that file's line ending
	 * and UTF-8, and splices it over the chosen record. If the file cannot be parsed, the user may
	 * instead overwrite the whole file.
	 */
	private boolean replaceMolecule(File file, String newMolecule) {
		RandomAccessFile raf = null;
		FileInputStream fis = null;
		Vector vec = new Vector();
		byte[] bytes;

		try { // open file for reading
			fis = new FileInputStream(file);
			ProgressMonitorInputStream progressMIS = new ProgressMonitorInputStream(
					molPanel, "Examining " + file.getPath(), fis);
			if (format == null) {
				format = MolLoader.formatFromExtension(file.getPath());
			}
			MolImportIface importModule = MolLoader.createImporter(new MolInputStream(
					progressMIS, format), null, debugLevel);
			new RgMolecule();
			readMoleculePositions(importModule, vec, false);
			fis.close();
			// open file for writing
			raf = new RandomAccessFile(file, "rw");
			raf.seek(0);
			// The line ending is taken from the first line break: "\r\n" or "\n\r" are kept as a
			// pair, while "\n\n" gives just "\n". A file without any break defaults to "\n".
			String tmp = "";
			int c;
			while ((c = raf.read()) != -1) {
				if (c == '\r' || c == '\n') {
					tmp = tmp.concat(String.valueOf((char)c));
					int c2 = raf.read();
					if ((c2 == '\r' || c2 == '\n') && c2 != c) {
						tmp = tmp.concat(String.valueOf((char)c2));
					}
					break;
				}
			}
			if (tmp.length() == 0) {
				tmp = "\n";
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < newMolecule.length(); i++) {
				char cc = newMolecule.charAt(i);
				if (cc == '\n') {
					sb.append(tmp);
				} else {
					sb.append(String.valueOf(cc));
				}
			}
			// A trailing line ending is ensured so that the next record starts on its own line.
			if (!newMolecule.endsWith("\n")) {
				sb.append(tmp);
			}
			newMolecule = sb.toString();
			// Encoding before splicing means replaceBytes works in the same byte units as the
			// recorded offsets.
			bytes = newMolecule.getBytes("UTF-8");
		} catch (Exception ioe) {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignore) {
				}
			}
			int answer = JOptionPane.showConfirmDialog(molPanel,
					"Cannot read file " + file.getName() + " in " + format
					+ " format.\n" + "Overwrite?", "Cannot read file",
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer == 0) {
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException ignore) {
					}
				}
				return writeLines(file, newMolecule, false);
			}
			closeQuietly(raf);
			return false;
		}
		int size = vec.size() / 2;
		int moleculeIndex = 0;
		if (size > 1) {
			String title = "Please enter molecule number to overwrite";
			// For "save", the last loaded record is offered as the default; promptMoleculeIndex
			// shows no default for record 1 (index 0).
			int lastMoleculeIndex = command[2].equals("save") ? this.moleculeIndex
			: -1;
			title += " (1-" + size + ")";
			moleculeIndex = promptMoleculeIndex(title, "Enter position", size, lastMoleculeIndex);
			if (moleculeIndex < 0) {
				closeQuietly(raf);
				return false;
			}
		}

		long start = 0;
		long end = 0;
		// With no records found, start and end are both 0, so the text is inserted at the
		// beginning of the file.
		if (size > 0) {
			start = ((Long)(vec.elementAt(2 * moleculeIndex))).longValue();
			end = ((Long)(vec.elementAt(2 * moleculeIndex + 1))).longValue();
		}

		try {
			replaceBytes(raf, start, end, bytes);
			raf.close();
		} catch (IOException ioe) {
			molPanel.error("Cannot write file " + file.getName(), ioe);
			closeQuietly(raf);
			return false;
		}
		return true;
	}

	/**
	 * Splits content on '\n' and writes each piece followed by the platform line separator.
	 * "a\nb\n" and "a\nb" both give two lines, and empty content gives a single separator. With
	 * append set, the writer adds to the existing file instead of truncating it.
	 */
	private boolean writeLines(File file, String content, boolean append) {
		String nl = System.getProperty("line.separator");
		OutputStreamWriter osw = null;
		try {
			osw = new OutputStreamWriter(
					new FileOutputStream(file.getPath(), append), "UTF-8");
			int i = 0;
			do {
				int j = content.indexOf('\n', i);
				if (j == -1) {
					j = content.length();
				}
				osw.write(content.substring(i, j));
				osw.write(nl);
				i = j + 1;
			} while (i < content.length());
			osw.close();
		} catch (IOException ioe) {
			if (osw != null) {
				try {
					osw.close();
				} catch (IOException ignore) {
				}
			}
			molPanel.error("Cannot write file " + file.getPath(), ioe);
			return false;
		}
		return true;
	}

	/**
	 * Replaces bytes [start, end) with the given bytes and shifts the rest of the file. When
	 * growing, the tail is moved from the end backwards in 64 KiB blocks, so no source bytes are
	 * overwritten before they are read. Example: fileLen 100, start 10, end 20 and 30 new bytes
	 * give bufLen 20; the loop is skipped, bytes 20..100 move to 40..120, and the new bytes go at
	 * 10.
	 */
	private void replaceBytes(RandomAccessFile raf, long start, long end,
			byte[] bytes) throws IOException {

		final int COPYBUFFSZ = 64 * 1024;
		byte[] buf = new byte[COPYBUFFSZ];

		long fileLen = raf.length();

		raf.seek(start);
		if (start + bytes.length > end) {
			// new block is larger than old block (bytes.length is > than old
			// block size)
			// move content of old file part to higher positions

			int bufLen = (int)(start + bytes.length - end);

			// Starts at the last full block before the end; it is negative when the file is
			// smaller than one block, which skips the loop.
			long cpTo = fileLen - buf.length;

			// write some more bytes to the end of file
			byte[] b2 = new byte[bufLen];
			// Extends the file by bufLen bytes first, so that the shifted tail has room.
			raf.seek(fileLen);
			raf.write(b2);

			while (cpTo > end) {
				int n = 0;

				raf.seek(cpTo);
				// read as many bytes as possible
				do {
					int k = raf.read(buf, n, buf.length - n);
					if (k < 0) {
						throw new IOException(
						"read error in replaceFileContents");
					}
					n += k;
				} while (n != buf.length);

				// write a block to its new position
				raf.seek(cpTo + bufLen);
				raf.write(buf, 0, buf.length);
				cpTo -= buf.length;
			}

			// write the rest to the new end of file
			long cpToEnd = cpTo + buf.length;
			long cpToStart = end;
			int n = 0;
			raf.seek(cpToStart);
			while (n < cpToEnd - cpToStart) {
				int k = raf.read(buf, n, (int)(cpToEnd - cpToStart) - n);
				if (k < 0) {
					throw new IOException(
					"read error in replaceFileContents");
				}
				n += k;
			}
			// write a block to its new position
			raf.seek(cpToStart + bufLen);
			raf.write(buf, 0, (int)(cpToEnd - cpToStart));

			// write the new molecule to its position
			raf.seek(start);
			raf.write(bytes);

			return;
		}
		// Shrinking or equal size: the new bytes are written in place, then the tail is moved down
		// by diff. Example: fileLen 100, start 10, end 40 and 10 new bytes give diff 20, so bytes
		// 40..100 move to 20..80 and the length becomes 80.
		raf.write(bytes);
		long pos = end;
		int diff = (int)(end - start - bytes.length);
		while (diff != 0 && pos < fileLen) {
			raf.seek(pos);
			int n = raf.read(buf);
			raf.seek(pos - diff);
			raf.write(buf, 0, n);
			pos += n;
		}
		// setLength() method is available since JDK 1.2
		// we must make compatible with JDK 1.1
		if (diff != 0) {
			fileLen -= diff;
			try {
				// setLength is looked up reflectively. If the method is missing, the leftover diff
				// bytes at the new end are overwritten with zeros, and the user is warned.
				Class cls = randomAccessFileClass == null ? (randomAccessFileClass = loadClass("java.io.RandomAccessFile"))
				: randomAccessFileClass;
				Method method = cls.getMethod("setLength",
				new Class[] {Long.TYPE});
				Long flen = new Long(fileLen);
				method.invoke(raf, new Object[] {flen});
			} catch (NoSuchMethodException ex1) {
				// if method setLength does not exist
				// fill the diff bytes at the end of the file
				raf.seek(fileLen);
				raf.write(new byte[diff]);
				JOptionPane
				.showMessageDialog(
						molPanel,
						"Cannot truncate file in a Java 1.1 VM.\n" +
						"End of file filled with zero bytes instead.\n" +
						"Please upgrade your JVM to 1.2 or later.",
						"Cannot truncate file in Java 1.1",
						JOptionPane.WARNING_MESSAGE);
			} catch (IllegalAccessException ex2) {
				ex2.printStackTrace();
			} catch (InvocationTargetException ex3) {
				ex3.printStackTrace();
			}
		}
	}

	/**
	 * Returns a zero-based index, or -1 if the dialog is cancelled; non-numeric or out-of-range
	 * input prompts again. Example: "3" with size 5 returns 2. The default text is
	 * lastMoleculeIndex + 1, shown only when that index is above 0.
	 */
	private int promptMoleculeIndex(String title, String desc, int size,
			int lastMoleculeIndex) {
		int moleculeNumber;
		do {
			moleculeNumber = -1;
			try {
				String def = lastMoleculeIndex > 0 ? String
				.valueOf(lastMoleculeIndex + 1) : null;
				String input = (String)JOptionPane.showInputDialog(molPanel,
						title, desc, JOptionPane.QUESTION_MESSAGE, null, null,
						def);
				if (input == null) {
					return -1;
				}
				moleculeNumber = Integer.parseInt(input) - 1;
			} catch (NumberFormatException ignore) {
			}
		} while ((moleculeNumber < 0) || (moleculeNumber >= size));
		return moleculeNumber;
	}

	/**
	 * Reads records one after another until the importer reports none left, adding start and end
	 * offsets for each. When setInputFormat is true, the first record's input format is stored in
	 * format. A single MDocument or RgMolecule is reused for every read.
	 */
	private void readMoleculePositions(MolImportIface importModule,
			Vector vec, boolean setInputFormat) throws IOException {
		if (importModule instanceof MDocumentImportIface) {
			MDocumentImportIface mdii = (MDocumentImportIface)importModule;
			MDocument mdocument = new MDocument(new Molecule());
			while (mdii.readDocument(mdocument) != null) {
				if ((vec.size() == 0) && setInputFormat) {
					format = mdocument.getInputFormat();
				}
				vec.addElement(new Long(mdocument.getStartPosition()));
				vec.addElement(new Long(mdocument.getEndPosition()));
			}
		} else {
			Molecule molecule = new RgMolecule();
			while (importModule.readMol(molecule)) {
				if ((vec.size() == 0) && setInputFormat) {
					format = molecule.getInputFormat();
				}
				vec.addElement(new Long(molecule.getStartPosition()));
				vec.addElement(new Long(molecule.getEndPosition()));
			}
		}
	}

	/**
	 * Close errors are ignored so that cleanup cannot hide the result already chosen.
	 */
	private static void closeQuietly(RandomAccessFile raf) {
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Cache filled lazily by replaceBytes on the first truncation.
	 */
	private static Class randomAccessFileClass;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked error, so callers need no catch.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
