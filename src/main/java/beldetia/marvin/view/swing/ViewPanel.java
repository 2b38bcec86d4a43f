/*
 * Shows molecules in a grid of cells whose layout, painters, canvases and documents are owned by a
 * pluggable ViewHandler module, and turns menu actions, keys, mouse events and loader callbacks
 * into changes on those cells. applyParameters reads the configuration under the panel lock, loads
 * the handler named by the "viewHandler" parameter and marks loading as pending; the next
 * startstop(false) then starts one loader per queued molecule string. Each finished load comes
 * back through callback("MolLoaderFinished") into molLoaded, which builds an MDocument, and
 * updateRecord then installs painters, atom selection, centers and animation for that row. Flat
 * cell indexes are split by dividing by the handler's column count. Optional modules (animator,
 * sketcher, RasMol scripters, clean and print modules) are loaded on demand through
 * MarvinModule.load and driven through modfunc or callback.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.Timer;

/**
 * Panel that also receives mouse events from its cell buttons; key handling is enabled in the
 * constructor through MolPanel.allowKeyListener.
 */
public class ViewPanel extends MolPanel implements MouseListener
{
	private static final long serialVersionUID = 802342314015862847L;

	/**
	 * Passed unchanged to the MolPanel constructor; its four entries are a reordering of 0 to 3.
	 */
	private final static int[] dispModeMap = {
		0,
		1,
		3,
		2,
	};

	/**
	 * The bundle name comes from this class's own name; loadClassByName turns a missing class into
	 * NoClassDefFoundError, so a failure here aborts class initialization.
	 */
	static final ResourceBundle resources = MolPanel.getResourceBundle(
			(ViewPanel.viewPanelClass == null ? ViewPanel.viewPanelClass = loadClassByName("beldetia.marvin.view.swing.ViewPanel") : ViewPanel.viewPanelClass).getName());
	
	public static final String BADP = "Bad applet parameter \"";
	private JFrame frame;
	private MAction sketchAction;
	private MAction playAction; 
	private MAction rewindAction;
	private MAction quantSpinAction;
	private MAction printAllAction;
	private MAction printVisibleAction;
	private MAction printCellAction;

	/**
	 * One Vector per flat cell, created on the first selectAtom call; a null entry means no atoms
	 * are selected in that cell.
	 */
	private Vector[] selectedAtoms;

	/**
	 * Per-row molecule sources, sized by initMolArrays, filled by setMolString or setScriptSource,
	 * and consumed and cleared by startstop.
	 */
	String[] molStrings;
	private String molParameter;
	/**
	 * Per-row RasMol script vectors; a non-null entry tells startLoader that the row's source is a
	 * script.
	 */
	private Vector[] scripts;
	/**
	 * Created lazily in runRasmolScript, one scripter per row.
	 */
	private MarvinModule[] rasmolScripters;

	private ViewHandler viewHandler;
	private double winScale;
	private int borderWidth;
	/**
	 * Negative means no fixed scale, so getTabScale(int) falls back to the per-cell best scale;
	 * the constructor starts it at -1.
	 */
	private double tabScale;
	private boolean autoTabScale;
	/**
	 * When true, the next getTabScale call recomputes the scale from getBestTabScale and clears
	 * the flag.
	 */
	private boolean tabScalePending;

	
	private boolean animSync;
	/**
	 * Set by applyParameters and cleared by startstop once the queued molecules have been handed
	 * to loaders.
	 */
	private boolean loadPending;
	private int rows, cols;
	private MarvinModule animator;
	boolean selectable;
	/**
	 * Edit level: any value above 0 enables the sketch action, and 2 makes a double click open the
	 * sketcher.
	 */
	private int editable;
	private boolean importEnabled;

	private MarvinModule sketcher;
	/**
	 * -1 means no cell is selected; set only through setSelectedCellIndex or cleared by
	 * setSelectable(false).
	 */
	private int selectedCellIndex;

	private boolean detachable;

	/**
	 * Transient, so it is null after deserialization; initCollections recreates it in both the
	 * constructor and readObject.
	 */
	transient Object tabScaleLock;

	/**
	 * Records that the previous key press was Control, so the next non-Control key is read as a
	 * shortcut.
	 */
	private boolean ctrlPressed = false;
	
	/**
	 * Sets defaults before any parameters are applied; tabScale starts at -1 so no fixed tab scale
	 * is in force.
	 */
	public ViewPanel(Component owner, int dim, UserSettings userSettings)
	{
		super(owner, dim, userSettings, dispModeMap, null);
		molStrings = null;
		borderWidth = 0;
		animator = null;
		selectable = true;
		editable = 0;
		importEnabled = true;
		sketcher = null;
		tabScale = -1;

		detachable = true;

		MolPanel.allowKeyListener(this, this);
		if (dim == 3)
			setDispopts(getDispopts() & ~0x38 | 0x18, false, true);
		// initActions must run before registerActionListener, because registration adds the
		// listener to the MAction fields it creates.
		initActions();
		initCollections();
		registerActionListener((ActionListener) this);
		// The first cursor slot is replaced with the predefined move cursor.
		cursors[0] = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	}

	/**
	 * Chains to the main constructor with addTo as owner and no user settings, then applies the
	 * given properties; the frame is kept for viewHandler.attach in applyParameters.
	 */
	public ViewPanel(JFrame frame, MolPanel addTo, int dim, Properties props)
	{
		this(addTo, dim, null);
		setProperties(props);
		setDetachable(false);
		this.frame = frame;
	}

	public String getAppletInfo()
	{
		return "MarvinView/Swing " + "4.0.5" + ", (C) 1998-2006 Example Software Ltd.";
	}

	public String getProgName()
	{
		return "MarvinView/Swing";
	}

	public String getAboutPath()
	{
		return "beldetia/marvin/help/about-view.html";
	}

	/**
	 * Rebuilds the whole view from the current parameters while holding the panel lock: components
	 * and action groups are removed, the grid is reset to one row and column with no selection,
	 * and a new handler is loaded. A malformed number in any numeric parameter throws
	 * NumberFormatException out of this method.
	 */
	protected void applyParameters() throws Throwable
	{
		synchronized (getMolPanelLock())
		{
			removeAll();
			cleanupActionGroups();

			super.applyParameters();
			if (animator != null)
				animator.modfunc("init");
			rows = cols = 1;
			selectedCellIndex = -1;

			String s;
	
			winScale = 26.4;
			if ((s = getParameter("winScale|mag")) != null)
				winScale = Double.valueOf(s).doubleValue();
			if ((s = getParameter("tabScale")) != null)
				tabScale = Double.valueOf(s).doubleValue();
			if ((s = getParameter("autoTabScale")) != null)
				autoTabScale = MolPanel.parseBoolean(s);
			if ((s = getParameter("rows")) != null)
				rows = Integer.parseInt(s);
			if ((s = getParameter("cols")) != null)
				cols = Integer.parseInt(s);
			// setBorderWidth is called before the handler is created here, so on the first call
			// only the field is stored.
			if ((s = getParameter("border")) != null)
				setBorderWidth(Integer.parseInt(s));

			if ((s = getParameter("selectable")) != null)
				selectable = Boolean.valueOf(s).booleanValue();
			if ((s = getParameter("editable")) != null)
				setEditable(Integer.parseInt(s));
			if ((s = getParameter("importEnabled")) != null)
			{
				importEnabled = Boolean.valueOf(s).booleanValue();
				// Keeps the paste action in step with the import flag right away; setEditMenuItems
				// does the same at the end.
				getPasteAction().setEnabled(importEnabled);
			}

			animSync = false;
			if ((s = getParameter("animSync")) != null)
				animSync = Boolean.valueOf(s).booleanValue();
			
			// The help pages are resolved against the applet's code base when one is present.
			if (applet != null)
			{
				URL codeBase = applet.getCodeBase();
				defaultHelpURL = new URL(codeBase, "beldetia/marvin/help/view-index.html");
				defaultQuickHelpURL = new URL(codeBase, "beldetia/marvin/help/view.html");
			}

			String handlerName = null;
			String handlerParam = null;
			// The parameter has the form "Name" or "Name:param"; everything after the first colon
			// is passed to the handler's single-String constructor. For example "GridBagView:abc"
			// loads view.swing.GridBagView with "abc", and "GridBagView" loads it with null.
			if ((s = getParameter("viewHandler")) != null)
			{
				int divider;
				if ((divider = s.indexOf(':')) >= 0)
				{
					handlerParam = s.substring(divider + 1);
					s = s.substring(0, divider);
				}
				else
					handlerParam = null;
				handlerName = s;
			}
			else
				handlerName = "GridBagView";
			// The old handler is reset before it is replaced, so reapplying parameters does not
			// leave it holding cells.
			if (viewHandler != null)
				viewHandler.reset();
			viewHandler = (ViewHandler) MarvinModule.load("view.swing." + handlerName,
				new Class[]{(stringClass == null ? stringClass = loadClassByName("java.lang.String") : stringClass)}, new Object[]{handlerParam}, this);
			viewHandler.attach(this, frame);
			// Tells the next startstop(false) to start the loaders for the queued molecules.
			loadPending = true;

			if ((s = getParameter("detachable")) != null)
				setDetachable(Boolean.valueOf(s).booleanValue());

			// Per-cell "spinN" and "scriptN" parameters are read only for indexes below the
			// handler's count; a plain "spin" is applied with index -1.
			int count = viewHandler.getCount();
			if ((s = getParameter("spin")) != null)
				setSpin(-1, parseSpin(s));
			if (count > 0)
			{
				for (int i = 0; i < count; ++i)
				{
					if ((s = getParameter("spin" + i)) != null)
						setSpin(i, parseSpin(s));
					if ((s = getParameter("script" + i)) != null)
						setScriptSource(i, s);
				}
				// A plain "script" parameter is used for row 0 only when no "script0" was given.
				if (scripts == null || scripts[0] == null)
				{
					if ((s = getParameter("script")) != null)
						setScriptSource(0, s);
				}
			}

			// An ArrayIndexOutOfBoundsException whose message is "512" is reported as a
			// GridBagLayout limit; any other such exception returns silently. Both paths skip the
			// dispopt events and menu update below.
			try
			{
				updateHandlerVisibility(true);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				if (e.getMessage().equals("512"))
				{
					error("Cannot display molecule cell(s) due to a limitation in the Java class library.\n" +
						"The number of cells or data fields is probably too large for the GridBagLayout class to handle.\n", e);
				}
				return;
			}
			fireDispoptChanges(0);
			setEditMenuItems();
		}
	}

	/**
	 * Called with the molecule count; resets the per-row arrays so scripts and selections from a
	 * previous configuration do not carry over, and captures the "mol" parameter for startstop.
	 */
	public void initMolArrays(int molCount, int recCount)
	{
		molParameter = getParameter("mol");
		molStrings = new String[molCount];
		selectedAtoms = null;
		scripts = null;
		rasmolScripters = null;
	}

	/**
	 * The fields are copied to locals first so the loop works on a stable snapshot even though the
	 * fields are cleared at once.
	 */
	public void startstop(boolean stop)
	{
		String[] molStrings = this.molStrings;
		String molParameter = this.molParameter;
		Vector[] scripts = this.scripts;

		if (loadPending && !stop && molStrings != null)
		{
			this.molStrings = null;
			this.molParameter = null;

			// The fields were cleared above and copied to locals first, so this batch load runs
			// only once per applyParameters. It happens on the start call, not the stop call.
			viewHandler.ensureCapacity(molStrings.length);
			for (int i = 0; i < molStrings.length; ++i)
			{
				boolean hasScript = (scripts != null && scripts[i] != null);
				if (molStrings[i] != null)
					startLoader(molStrings[i], null, i, hasScript);
			}
			// The single "mol" parameter uses loader index -1 after all cells are cleared, and
			// counts as a script when row 0 has one.
			if (molParameter != null)
			{
				viewHandler.clearAll();
				startLoader(molParameter, null, -1, (scripts != null && scripts.length != 0 && scripts[0] != null));
			}
			loadPending = false;
		}

		// The superclass start or stop runs after the loaders have been started, and the sketcher,
		// if loaded, is told whether the panel is stopping.
		super.startstop(stop);

		if (sketcher != null)
			sketcher.modfunc(new Boolean(stop));
	}

	public boolean isDetachable()
	{
		return detachable;
	}

	/**
	 * Pushes the new value to the handler's sync setting and fires a "detachable" property change
	 * with the old and new values.
	 */
	public void setDetachable(boolean detachable)
	{
		Boolean old = new Boolean(this.detachable);
		this.detachable = detachable;
		Boolean value = new Boolean(detachable);
		viewHandler.setSync(detachable);
		changeListeners.firePropertyChange("detachable", old, value);
	}
	
	/**
	 * Used by doubleClick with column 1 to move a cell through the handler.
	 */
	public void setWinmode(int col, int row)
	{
		synchronized (getMolPanelLock())
		{
			viewHandler.moveCell(col, row);
		}
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		resetKeyPress(); 
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	/**
	 * A released MolButton is passed to the handler; the release also ends any pending key press.
	 */
	public void mouseReleased(MouseEvent e)
	{
		resetKeyPress();
		synchronized (getMolPanelLock())
		{
			if (e.getSource() instanceof MolButton)
			{
				MolButton button = (MolButton) e.getSource();
				viewHandler.attachButton(button);
			}
		}
	}

	public void keyReleased(KeyEvent e)
	{
		int keycode = e.getKeyCode();
		endKeyPress();
	}

	/**
	 * Control followed by C copies, V pastes and L copies as SMILES. Escape selects navigation
	 * mode 3 and F5 to F7 select modes 0 to 2. Every key code is also passed to
	 * viewHandler.onRemove.
	 */
	public void keyPressed(KeyEvent e)
	{
		int keycode = e.getKeyCode();
		if (keycode != KeyEvent.VK_CONTROL && ctrlPressed)
		{
			switch (keycode)
			{
				case KeyEvent.VK_C :
					clipboardAction("copy");
					break;
				case KeyEvent.VK_V :
					clipboardAction("paste");
					break;
				case KeyEvent.VK_L :
					clipboardAction("copy as SMILES");
					break;
			}
		}

		switch (keycode)
		{
			case KeyEvent.VK_ESCAPE :
				navmodeGroup.setSelectedIndex(3);
				break;
			case KeyEvent.VK_F5 :
				navmodeGroup.setSelectedIndex(0);
				break;
			case KeyEvent.VK_F6 :
				navmodeGroup.setSelectedIndex(1);
				break;
			case KeyEvent.VK_F7 :
				navmodeGroup.setSelectedIndex(2);
				break;
		}
		viewHandler.onRemove(keycode);
		// 17 is the AWT key code of Control (KeyEvent.VK_CONTROL), so the flag holds only until
		// the next key press: pressing Control then C copies once, and a second C without a new
		// Control press does not.
		ctrlPressed = keycode == 17;
		beginKeyPress();
	}

	public void keyTyped(KeyEvent e)
	{
	}


	
	/**
	 * The superclass handles its own commands first. Timer events are checked before action
	 * commands because the deferred quantSpin step arrives here as a Timer event.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		super.actionPerformed(evt);

		Object src = evt.getSource();
		String pendingCommand = this.pendingCommand;
		String cmd = evt.getActionCommand();

		if (src instanceof Timer && pendingCommand != null)
		{
			if (pendingCommand.startsWith("quantSpin"))
			{
				int n;
				try
				{
					// The 9 characters of "quantSpin" are skipped, so "quantSpin3" yields cell 3;
					// "quantSpin-1", from a step with no selection, yields -1 and is ignored.
					n = Integer.parseInt(pendingCommand.substring(9));
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
					return;
				}
				MarvinModule animator = this.animator;
				if (n >= 0 && isAnimated(n) && animator != null)
					animator.modfunc(new Object[]{new Integer(n), "quantSpin"});
			}
			return;
		}

		if (cmd != null)
		{
			// The selection is split into a quotient and a remainder by the handler's column
			// count; with 3 columns, sel 7 gives col 2 and row 1.
			int sel = getSelectedCellIndex();
			int cols = viewHandler.getColumnCount();
			int col = sel / cols;
			int row = sel - col * cols;
			MDocument doc = getSelectedDocument();
			// With no selection and a grid of a single cell, commands act on cell 0.
			if (sel < 0 && getMolCount() == 1)
			{
				row = col = sel = 0;
				doc = getDocument(0);
			}
			Molecule mol = (doc != null ? doc.getPrimaryMolecule() : null);
			ViewCanvas canvas = (sel >= 0 ? getCanvas(sel) : null);

			// The text after the 7-character prefix names the image format, so "saveimgPNG"
			// schedules "png" images on the canvas; POV output goes through the save dialog
			// instead.
			if (cmd.startsWith("saveimg") || cmd.startsWith("postimg"))
			{
				String action = (cmd.startsWith("saveimg") ? "save" : "post");
				if (mol != null && !mol.isEmpty())
				{
					if (cmd.equals("saveimgPOV"))
					{
						showSaveImageDialog(mol, null, "pov", action, null, 0, null, null);
					}
					else
					{
						cmd = cmd.substring(7);
						canvas.scheduleImages(cmd.toLowerCase(), action);
					}
				}
				else
				{
					showSelectMoleculeMessage();
				}
			}
			else if (cmd.startsWith("copy"))
			{
				if (doc != null)  try
				{
					// "copy" uses the default format, and any other command starting with "copy"
					// copies as SMILES.
					setMClipboardMol(doc, viewHandler.getPainter(sel), (cmd.equals("copy") ? "default" : "smiles"));
				}
				catch (SecurityException e)
				{
					firewallError(e, null);
				}

			}
			else if (cmd.equals("paste"))
			{
				// Paste needs a selected cell; the clipboard molecule then replaces that cell's
				// document through molLoaded.
				if (sel >= 0) try
				{
					Molecule clipb = getMClipboardMol();
					if (clipb != null)
						molLoaded(new Molecule[]{clipb}, sel);
				}
				catch (SecurityException e)
				{
					firewallError(e, null);
				}
			}
			else if (cmd.equals("msketch"))
			{
				if (sel >= 0)
					openSketcher(sel);
				else
					showSelectMoleculeMessage();
			}
			else if (cmd.equals("source"))
			{
				if (sel >= 0 && mol != null)
					showEditMolfile(doc, sel);
				else
					showSelectMoleculeMessage();
			}
			else if (cmd.equals("clean2d") || cmd.equals("clean3d"))
			{
				cleanAsync(cmd, sel);
			}
			else if (cmd.equals("clean2dWedgeBonds"))
			{
				clean2dWedgeBonds(sel);
			}
			else if (cmd.equals("clean3dSelConf"))
			{
				clean3dSelConf(sel);
			}
			else if (cmd.startsWith("aromatize") || cmd.equals("dearomatize"))
			{
				try
				{
					// With no selection every document in the grid is converted, and r * cols + c
					// rebuilds the flat index of each cell for the repaint.
					if (sel < 0)
					{
						int rows = viewHandler.getCount();
						for (int r = 0; r < rows; ++r)
							for (int c = 0; c < cols; ++c)
							{
								MDocument doc0 = viewHandler.getDocumentAt(r, c);
								if (doc0 != null)
								{
									applyAromaticityMode(doc0.getAllNonEmptyMolecules(), cmd);
									repaintMolComponent(r * cols + c);
								}
							}
					}
					else
					{
						MDocument doc0 = viewHandler.getDocumentAt(col, row);
						if (doc0 != null)
							applyAromaticityMode(doc0.getAllNonEmptyMolecules(), cmd);
						repaintMolComponent(sel);
					}
				}
				catch (SecurityException e)
				{
					firewallError(e, null);
				}
			}
			else if (cmd.equals("regenBonds"))
			{
				if (sel >= 0)
				{
					// The cell index is appended to the scheduled command, so cell 4 gives
					// "regenBonds4".
					scheduleCommand("regenBonds" + sel);
				}
				else
				{
					showSelectMoleculeMessage();
				}
			}
			else if (cmd.equals("hydrogenize") || cmd.equals("dehydrogenize"))
			{
				try
				{
					// A warning dialog appears only for a selected cell or a grid of one cell, so
					// a bulk run over many cells shows no dialog per cell.
					if (sel < 0)
					{
						int rows = getMolCount();
						for (int r = 0; r < rows; ++r)
							applyHydrogenOp(cmd, r, rows == 1);
					}
					else
					{
						applyHydrogenOp(cmd, sel, true);
					}
				}
				catch (SecurityException e)
				{
					firewallError(e, null);
				}
			}
			else if (cmd.equals("contractSgroup") || cmd.equals("expandSgroup"))
			{
				boolean contract = (cmd.equals("contractSgroup"));
				// Contracting all cells ends with a handler visibility refresh; a single cell is
				// cleared in the handler only while it is visible.
				if (sel < 0)
				{
					int rows = getMolCount();
					for (int r = 0; r < rows; ++r)
					{
						setSgroupContraction(r, contract);
					}
					updateHandlerVisibility(true);
				}
				else
				{
					setSgroupContraction(sel, contract);
					int visSelection = getVisibleCellIndex(sel);
					if (visSelection != -1)
						viewHandler.clearAt(sel);
				}
			}
			else if (cmd.equals("startrot") || cmd.equals("stoprot"))
			{
				boolean isAnimated = false;
				boolean startAnim = cmd.equals("startrot");
				if (sel >= 0)
					isAnimated = isAnimated(sel);
				if (startAnim && !isAnimated)
				{
					if (sel >= 0)
						animate(String.valueOf(sel));
					else
						showSelectMoleculeMessage();
				}
				else if (!startAnim && isAnimated)
				{
					if (sel >= 0)
						animate(String.valueOf(-sel - 1));
					else
						showSelectMoleculeMessage();
				}
				if (sel >= 0)
					setAnimated(sel, getAnimLength(sel));
			}
			else if (cmd.equals("rewind"))
			{
				animate(String.valueOf(-sel - 1));
				if (canvas != null)
					canvas.rewind();
			}
			else if (cmd.equals("quantSpin"))
			{
				// Deferred through a one-shot 20 ms Swing Timer whose event comes back to this
				// method, where the Timer branch reads pendingCommand.
				this.pendingCommand = "quantSpin" + sel;
				Timer timer = new Timer(20, this);
				timer.setRepeats(false);
				timer.start();
			}
			else if (cmd.equals("dragToSpin"))
			{
				// Turning drag-to-spin off stops the spin of the selected cell if it is animated;
				// the event source must be a ToggleButtonAction.
				if (!((ToggleButtonAction) evt.getSource()).getSelected())
				{
					MarvinModule animator = this.animator;
					if (sel >= 0 && isAnimated(sel) && animator != null)
						animator.modfunc(new Object[]{new Integer(sel), "stopSpin"});
				}
			}
			else if (cmd.startsWith("plugin_"))
			{
				handlePluginAction(cmd, sel);
				return;
			}
			else if (cmd.equals("printCell"))
			{
				// The hourglass is ended in finally before printing, so the cursor is restored
				// even if loading the module fails, and the print dialog runs without it.
				beginHourglass();
				CallbackIface ifc = null;
				try
				{
					ifc = (CallbackIface) MarvinModule.load("common.swing.Print", this);
					if (ifc != null)
					{
						UserSettings us = getUserSettings();
						ifc.callback("setAtomSize", new Double(us.getAtomSize()));
						ifc.callback("setBondWidth", new Double(getBondWidth()));
						ifc.callback("setDispopts", new Integer(getDispopts()));
						ifc.callback("setMol", mol);
					}
				}
				catch (SecurityException e)
				{
					firewallError(e, null);
				}
				finally
				{
					endHourglass();
				}
				if (ifc != null)
					ifc.callback("print", null);
			}
			else if (cmd.equals("printVisible"))
			{
				beginHourglass();
				CallbackIface ifc = null;
				try
				{
					ifc = (CallbackIface) MarvinModule.load("common.swing.Print", this);
					if (ifc != null)
						ifc.callback("setMolPanel", this);
				}
				catch (SecurityException e)
				{
					firewallError(e, null);
				}
				finally
				{
					endHourglass();
				}
				if (ifc != null)
					ifc.callback("print", null);
			}
			else if (cmd.equals("printAll"))
			{
				beginHourglass();
				CallbackIface ifc = null;
				try
				{
					// Printing all cells uses the PrintView module and hands it the whole panel.
					ifc = (CallbackIface) MarvinModule.load("view.swing.PrintView", this);
					if (ifc != null)
						ifc.callback("setViewPanel", this);
				}
				catch (SecurityException e)
				{
					firewallError(e, null);
				}
				finally
				{
					endHourglass();
				}
				if (ifc != null)
					ifc.callback("print", null);
			}
			else
				clipboardAction(cmd);
		}
	}
	
	/**
	 * Repeats the selection fallback of actionPerformed for the keyboard shortcuts, which send
	 * "copy", "copy as SMILES" and "paste".
	 */
	private void clipboardAction(String cmd)
	{
		int sel = getSelectedCellIndex();
		int cols = viewHandler.getColumnCount();
		int col = sel / cols;
		int row = sel - col * cols;
		MDocument doc = getSelectedDocument();
		if (sel < 0 && getMolCount() == 1)
		{
			row = col = sel = 0;
			doc = getDocument(0);
		}

		if (cmd.startsWith("copy"))
		{
			if (doc != null)  try
			{
				setMClipboardMol(doc, viewHandler.getPainter(sel), (cmd.equals("copy") ? "default" : "smiles"));
			}
			catch (SecurityException e)
			{
				firewallError(e, null);
			}

		}
		else if (cmd.equals("paste"))
		{
			if (sel >= 0) try
			{
				Molecule clipb = getMClipboardMol();
				if (clipb != null)
					molLoaded(new Molecule[]{clipb}, sel);
			}
			catch (SecurityException e)
			{
				firewallError(e, null);
			}
		}
	}

	protected void refreshView()
	{
			// Cycles through navigation modes 0 to 2: mode 2 becomes 0, and mode 3 (set by Escape)
			// becomes 1.
			int mode = navmodeGroup.getSelectedIndex();
			navmodeGroup.setSelectedIndex((mode + 1 ) % 3);
	}

	/**
	 * With no selection an error is reported; otherwise the primary molecule of the cell is
	 * cleaned asynchronously.
	 */
	protected void clean2dWedgeBonds(int sel) {
		if (sel < 0) {
			error("No selected cell", new Exception("No selected cell"));
		} else {
			Molecule mol = getDocument(sel).getPrimaryMolecule();
			clean2dWedgeBondsAsync(sel, mol);
		}
	}
		
	/**
	 * Same rule as clean2dWedgeBonds: the primary molecule of the selected cell is queued for 3D
	 * cleaning.
	 */
	protected void clean3dSelConf(int sel) {
		if (sel < 0) {
			error("No selected cell", new Exception("No selected cell"));
		} else {
			MDocument doc = getDocument(sel);
			Molecule mol = doc.getPrimaryMolecule();
			queueClean3dSelConf(sel, mol);
		}		
	}	
	
	public void updateConformerGrinvCC(Molecule m) {
		refillGrinvCc(m);
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		super.propertyChange(evt);
		evt.getPropertyName();
		int selCell = getSelectedCellIndex();
		if (selCell < 0 && getMolCount() == 1)
			selCell = 0;
	}

	protected void repaintMolecules()
	{
		if (viewHandler != null)
			viewHandler.updateLayout();
	}

	/**
	 * Trailing empty or missing documents are cut off, but gaps before the last non-empty one
	 * stay; for cells [A, null, B, empty] the result is [A, null, B], and with no non-empty
	 * document it is an empty array.
	 */
	public MDocument[] getDocuments()
	{
		int last = -1;
		for (int i = 0; i < viewHandler.getCount(); ++i)
		{
			MDocument doc = viewHandler.getDocument(i);
			if (doc != null && !doc.isEmpty())
			{
				last = i;
			}
		}
		MDocument[] documents = new MDocument[last + 1];
		for (int i = 0; i < documents.length; ++i)
			documents[i] = viewHandler.getDocument(i);
		return documents;
	}


	public ViewHandler getViewHandler()
	{
		return this.viewHandler;
	}

	public int getVisibleRows()
	{
		return viewHandler.getRowCount();
	}
	
	public int getVisibleCols()
	{
		return viewHandler.getCellCount();
	}

	public void setVerticalScrollbarMaximum(int height)
	{
		viewHandler.setVerticalScrollbarMaximum(height);
	}
	
	public void setScrollbarsValue(int h, int v)
	{

		viewHandler.setScrollbarsValue(h, v);
	}

	public int[] getScrollbarsMax()
	{
		return viewHandler.getScrollbarsMax();
	}
	
	public int[] getScrollbarsMin()
	{
		return viewHandler.getScrollbarsMin();
	}
	
	public int[] getScrollbarsValue()
	{
		return viewHandler.getScrollbarsValue();
	}

	/**
	 * Returns early while no handler exists; otherwise every painter in the rows-by-columns grid
	 * gets the new size and empty cells are skipped.
	 */
	public void setAtomsize(double volume)
	{
		super.setAtomsize(volume);
		if (viewHandler == null) 
			return;
		int rows = viewHandler.getCount();
		for (int r = 0; r < rows; ++r) 
		{
			int cols = viewHandler.getColumnCount();
			for (int c = 0; c < cols; ++c) 
			{
				MolPainter painter = viewHandler.getPainter(r * cols + c);
				if (painter != null)
				{
					painter.setAtomSize(volume);
				}
			}
		}
	}

	/**
	 * Same walk as setAtomsize, making each painter reset its fonts.
	 */
	public void setAtomFont(Font font)
	{
		super.setAtomFont(font);
		if (viewHandler == null)
			return;
		int rows = viewHandler.getCount();
		for (int r = 0; r < rows; ++r) 
		{
			int cols = viewHandler.getColumnCount();
			for (int c = 0; c < cols; ++c) 
			{
				MolPainter painter = viewHandler.getPainter(r * cols + c);
				if (painter != null)
				{
					painter.resetFonts();
				}
			}
		}
	}

	/**
	 * Counts cells, not loaded molecules: 4 rows of 3 columns give 12.
	 */
	public int getMolCount()
	{
		int cols = viewHandler.getColumnCount();
		return (viewHandler.getCount() * cols);
	}
	
	/**
	 * Returns 0 for a negative index or an empty cell, 1 for a document without a movie, and the
	 * movie's frame count otherwise.
	 */
	public int getAnimLength(int n)
	{
		if (n >= 0)
		{
			int cols = viewHandler.getColumnCount();
			int col = n / cols;
			MDocument doc = viewHandler.getDocumentAt(col, n - col * cols);
			if (doc != null)
			{
				MMoleculeMovie movie = doc.getMoleculeMovie();
				return (movie != null ? movie.getMoleculeCount() : 1);
			}
		}
		return 0;
	}

	
	/**
	 * Queries the animator only if it already exists and returns 0 otherwise; it does not create
	 * one.
	 */
	public int getSpinAnimLength(int cellIndex)
	{
		MarvinModule animator0 = animator;
		if (animator0 != null)
			return ((Integer) animator0.getSomething("spinAnimLength" + cellIndex)).intValue();
		return 0;
	}

	/**
	 * The stored row and column counts only grow: 2 by 2 followed by a call with (1, 3) gives 2 by
	 * 3.
	 */
	public void setVisibleSize(int rows, int cols)
	{
		this.viewHandler.swapPages(rows, cols);

		if (this.rows < rows)
			this.rows = rows;
		if (this.cols < cols)
			this.cols = cols;
	}


	protected String getHelpParameterName()
	{
		return "viewHelp";
	}

	protected String getQuickHelpParameterName()
	{
		return "viewQuickHelp";
	}

	
	public Color getDefaultMolbg()
	{
		return getDefaultMolbgFor(getCleanDim());
	}
	
	/**
	 * Dimension 3 reads the 3D setting; any other value reads the 2D one.
	 */
	private Color getDefaultMolbgFor(int dim)
	{
		UserSettings userSettings = getUserSettings();
		return (dim == 3 ? userSettings.getViewMolbg3d() : userSettings.getViewMolbg2d());
	}
	
	/**
	 * A clean dimension of 0 writes both the 2D and the 3D default.
	 */
	public void setDefaultMolbg(Color defaultMolbg)
	{
		UserSettings userSettings = getUserSettings();
		int dim = getCleanDim();
		if (dim == 3 || dim == 0)
			userSettings.setViewMolbg3d(defaultMolbg);
		if (dim == 2 || dim == 0)
			userSettings.setViewMolbg2d(defaultMolbg);
	}
	
	/**
	 * Returns the live background when dim matches the current clean dimension, otherwise the
	 * stored default for dim.
	 */
	public Color getMolbg(int dim)
	{
		if (getCleanDim() == dim)
			return getMolbg();
		return getDefaultMolbgFor(dim);
	}
	
	/**
	 * After the superclass update, background, rendering and navigation mode are reloaded from the
	 * user settings for the new dimension; anything other than 3 uses the 2D settings.
	 */
	public void setCleanDim(int dim)
	{
		super.setCleanDim(dim);
		
		Color molbg;
		UserSettings userSettings = getUserSettings();
		if (dim == 3)
		{
			molbg = userSettings.getViewMolbg3d();
			String rendering = userSettings.getViewRendering3d();
			String navmode = userSettings.getViewNavmode3d();
			setMolbg(molbg);
			setRendering(rendering);
			setNavmode(navmode);
		}
		else
		{
			molbg = userSettings.getViewMolbg2d();
			String rendering = userSettings.getViewRendering2d();
			String navmode = userSettings.getViewNavmode2d();
			setMolbg(molbg);
			setRendering(rendering);
			setNavmode(navmode);
		}
	}

	protected String getColorSchemePropertyName()
	{
		return "viewColorScheme";
	}

	public String getDefaultColorScheme()
	{
		return getUserSettings().getViewColorScheme();
	}
	
	public void setDefaultColorScheme(String colorScheme)
	{
		setViewColorScheme(colorScheme);
	}

	
	public String getDefaultImplicitH() {
		return getUserSettings().getViewImplicitH();
	}

	public void setDefaultImplicitH(String implicitH) {
		setViewImplicitH(implicitH);
	}

	protected String getDefaultImplicitHPropertyName() {
		return "viewImplicitH";
	}
	
	
	public boolean getDefaultExplicitH() {
		return getUserSettings().isViewExplicitH();
	}

	public void setDefaultExplicitH(boolean explicitH) {
		setViewExplicitH(explicitH);
	}

	public String getDefaultExplicitHPropertyName() {
		return "viewExplicitH";
	}

	public String getDefaultAnyBond() {
		return getUserSettings().getViewAnyBond();
	}

	public String getDefaultAnyBondPropertyName() {
		return "viewAnyBond";
	}
	
	
	public String getDefaultRendering()
	{
		return getDefaultRenderingFor(getCleanDim());
	}
	public String getRendering(int dim)
	{
		if (getCleanDim() == dim)
			return getRendering();
		return getDefaultRenderingFor(dim);
	}
	
	private String getDefaultRenderingFor(int dim)
	{
		UserSettings userSettings = getUserSettings();
		return (dim == 3 ? userSettings.getViewRendering3d() : userSettings.getViewRendering2d());
	}

	public void setDefaultRendering(String defaultRendering)
	{
		UserSettings userSettings = getUserSettings();
		int dim = getCleanDim();
		if (dim == 3 || dim == 0)
			userSettings.setViewRendering3d(defaultRendering);
		if (dim == 2 || dim == 0)
			userSettings.setViewRendering2d(defaultRendering);
	}

	private String getDefaultNavmodeFor(int dim)
	{
		UserSettings userSettings = getUserSettings();
		return (dim == 3 ? userSettings.getViewNavmode3d() : userSettings.getViewNavmode2d());
	}

	public void setDefaultNavmode(String defaultNavmode)
	{
		UserSettings userSettings = getUserSettings();
		int dim = getCleanDim();
		if (dim == 3 || dim == 0)
			userSettings.setViewNavmode3d(defaultNavmode);
		if (dim == 2 || dim == 0)
			userSettings.setViewNavmode2d(defaultNavmode);
	}

	public String getDefaultRenderingPropertyName()
	{
		return (getCleanDim() == 3 ? "viewRendering3d" : "viewRendering2d");
	}

	/**
	 * Gives contrast with the background: a bright background is darkened and a dark one
	 * brightened.
	 */
	public Color getBorderColor()
	{
		Color bg = getBackground();
		return (MolPainterCommon.isBrightColor(bg) ?  bg.darker() : bg.brighter());
	}
	
	public int getBorderWidth()
	{
		return this.borderWidth;
	}

	/**
	 * The field and handler are updated under the panel lock, and the property change fires after
	 * the lock is released.
	 */
	public void setBorderWidth(int borderWidth)
	{
		int old;
		synchronized (getMolPanelLock())
		{
			old = this.borderWidth;
			this.borderWidth = borderWidth;
			if (viewHandler != null)
				viewHandler.setBorderWidth(borderWidth);
		}
		Integer value = new Integer(borderWidth);
		changeListeners.firePropertyChange("borderWidth", new Integer(old), value);
	}

	/**
	 * These indexed label, button, checkbox and text-field accessors all delegate directly to the
	 * view handler.
	 */
	public String getL(int n) {
		return viewHandler.getLabel(n);
	}

	public void setL(int n, String s) {
		viewHandler.setLabel(n, s);
	}

	public void setActionB(int n, String s) {
		viewHandler.setButtonAction(n, s);
	}
	
	public void setActionC(int n, String s) {
		viewHandler.setCheckboxAction(n, s);
	}

	public boolean getC(int n) {
		return viewHandler.isCheckboxSelected(n);
	}

	public void setC(int n, boolean b)
	{
		viewHandler.setCheckboxSelected(n, b);
	}

	public String getT(int n)
	{
		return viewHandler.getFieldText(n);
	}
	
	public void setT(int n, String name)
	{
		viewHandler.setFieldText(n, name);
	}

	public AbstractButton getVisibleButtonB(int n)
	{
		return viewHandler.getButton(n);
	}

	public AbstractButton getVisibleButtonC(int n)
	{
		return viewHandler.getCheckbox(n);
	}

	public int indexOfButtonC(AbstractButton button)
	{
		return viewHandler.indexOfCheckbox(button);
	}

	public int indexOfButtonB(AbstractButton button)
	{
		return viewHandler.indexOfButton(button);
	}

	/**
	 * Installs a document in a row under the panel lock. For each column it reuses or creates a
	 * painter and resets its transform, atom size and centering. The document is set before
	 * selection and centers are computed, because both read it back from the handler. The row then
	 * rotates, a movie with more than one frame starts animating, and listeners get a "doc" + row
	 * event with the old and new documents.
	 */
	private void updateRecord(int row, MDocument oldDoc, MDocument doc)
	{
		int cols = viewHandler.getColumnCount();
		synchronized (getMolPanelLock())
		{
			if (getDebug() > 1)
				System.err.println("ViewPanel.updateRecord(#" + Long.toHexString(row) + ", " + row + "): making it visible");

			for(int i = 0; i < cols; ++i)
			{
				MolPainter newPainter = viewHandler.getPainter(row * cols + i);
				if (newPainter == null)
				{
					newPainter = new MolPainter(painterCommon);
				}
				newPainter.setIdentityTransform();
				newPainter.setAtomSize(getUserSettings().getAtomSize());
				newPainter.setCentralized(true);
				viewHandler.setPainter(row, i, newPainter);
			}
			
			viewHandler.setDocument(row, doc);
			for (int i = 0; i < cols; ++i)
			{
				applyAtomSelection(row, i);
			}

			for (int i = 0; i < cols; ++i)
			{
				int sel = row * cols + i;
				MDocument doc0 = viewHandler.getDocumentAt(row, i);
				DPoint3 center = null;
				if (doc0 != null)
				{
					center = doc0.calcCenter();
				}
				// An empty cell gets a null center.
				viewHandler.setCenter(sel, center);
			}
			viewHandler.setRotating(row, true);

			if (doc != null)
			{
				MMoleculeMovie movie = doc.getMoleculeMovie();
				if (movie != null && movie.getMoleculeCount() > 1)
				{
					animate(String.valueOf(row));
				}
			}
			
			changeListeners.firePropertyChange("doc" + row, oldDoc, doc);
			viewHandler.onPageChanged(row);
		}
	}

	/**
	 * A null molecule clears cell n; otherwise the cell gets a one-element array holding the
	 * document's cloned main molecule, or the molecule's clone when it has no document, marked as
	 * GUI-contracted.
	 */
	public void setM(int n, Molecule mol)
	{
		Molecule[] mols;
		if (mol == null)
		{
			mols = null;
		}
		else
		{
			mols = new Molecule[1];
			MDocument doc = mol.getDocument();
			mols[0] = (doc != null ? doc.cloneMainMolecule() : mol.cloneMolecule());
			mols[0].setGUIContracted(true);
		}
		molLoaded(mols, n);
	}

	/**
	 * Blank or whitespace-only input clears cells: -1 clears every row, -2 clears nothing, and any
	 * other index clears that cell. Otherwise cells are cleared first (all for -1, only empty
	 * documents for -2, just cell n otherwise), then an asynchronous loader starts with n as its
	 * id.
	 */
	public void setM(int n, String molecule, String molType)
	{
		boolean debug = (getDebug() > 1);
		String debugMsg = (debug ? "ViewPanel.setM(" + n + ", ...): " : null);
		if (molecule == null || molecule.trim().length() == 0)
		{
			if (debug)
				System.err.println(debugMsg + "empty molecule");
			if (n == -1)
			{
				for (int i = 0; i < viewHandler.getCount(); ++i)
					molLoaded(null, i);
			}
			else if (n == -2)
			{
			}
			else
				molLoaded(null, n);
			return;
		}
		if (debug)
			System.err.println(debugMsg + "starting loader");
		
		int rows = viewHandler.getCount();
		if (rows != 0)
		{
			if (n == -1)
			{
				for (int i = 0; i < rows; ++i)
					viewHandler.setDocument(i, (MDocument) null);
			}
			else if (n == -2)
			{
				for (int i = 0; i < rows; ++i)
				{
					MDocument doc = viewHandler.getDocument(i);
					if (doc != null && doc.isEmpty())
						viewHandler.setDocument(i, (MDocument) null);
				}
			}
			else
			{
				MDocument doc = viewHandler.getDocument(n);
				if (n < rows && doc != null)
					viewHandler.setDocument(n, (MDocument) null);
			}
		}
		startLoader(molecule, molType, n, false);
	}

	/**
	 * Loads the file in the calling thread and places the result directly.
	 */
	public void setM(int n, File file, String molType)
	{
		Molecule mols[] = loadMolFile(file, molType);
		molLoaded(mols, n);
	}

	public void repaintMolComponent(int cellIndex)
	{
		// A cell repaint is requested by handing its index to the handler's removeAt.
		viewHandler.removeAt(cellIndex);
	}

	public MolPainter getPainter(int cellIndex)
	{
		return viewHandler.getPainter(cellIndex);
	}
	
	/**
	 * With 2 columns, index 5 becomes getDocumentAt(2, 1).
	 */
	public MDocument getDocument(int cellIndex)
	{
		int cols = viewHandler.getColumnCount();
		int col = cellIndex / cols;
		return viewHandler.getDocumentAt(col, cellIndex - col * cols);
	}

	public ViewCanvas getCanvas(int cellIndex)
	{
		ViewHandler vh = this.viewHandler;
		return (vh != null ? vh.getCanvas(cellIndex) : null);
	}

	public int getVisibleCellIndex(int sel)
	{
		return viewHandler.getVisibleCellIndex(sel);
	}

	public int getAbsoluteCellIndex(int visibleSel)
	{
		return viewHandler.getAbsoluteCellIndex(visibleSel);
	}

	/**
	 * Asks a ViewCanvas for its index through the "getIndex" callback; any other component gives
	 * -1.
	 */
	public int getAbsoluteCellIndex(JComponent canvas)
	{
		return (canvas instanceof ViewCanvas ?
			((Integer) ((ViewCanvas) canvas).callback("getIndex", null)).intValue() : -1);
	}

	/**
	 * Makes sure the visible slot holds the document of the absolute cell, then refreshes the
	 * animation menu if that cell matters for it.
	 */
	public void setVisibleCanvas(int visSelect, int absSelect)
	{
		if (viewHandler != null)
			viewHandler.ensureDocument(painterCommon, visSelect, absSelect);
		setAnimatedIfNeeded(absSelect);
	}


	/**
	 * The first token is an angle in degrees converted to radians; up to three more tokens are
	 * stored unchanged in slots 1 to 3, and further tokens are ignored. "90" gives [pi/2, 0, 1, 0]
	 * because slot 2 defaults to 1 when nothing follows, and "45, 1 0 0" gives [pi/4, 1, 0, 0].
	 * Input with no tokens gives null.
	 */
	private double[]parseSpin(String val) throws NumberFormatException
	{
		StringTokenizer tokens = new StringTokenizer(val, ", \t\n");
		if (!tokens.hasMoreTokens())
			return null;
		double[] spin = new double[4];
		spin[0] = Double.valueOf(tokens.nextToken()).doubleValue() * Math.PI / 180.;
		int n = 0;
		while (tokens.hasMoreTokens() && n < 3)
			spin[1 + n++] = Double.valueOf(tokens.nextToken()).doubleValue();
		if (n == 0)
			spin[2] = 1.;
		return spin;
	}


	/**
	 * Loads the animator once and hands it this panel; a SecurityException is reported and gives
	 * null, so callers must check the result.
	 */
	private MarvinModule getAnimator()
	{
		MarvinModule an = animator;
		if (an == null)
		{
			try
			{
				an = animator = (MarvinModule) MarvinModule.load("view.swing.MViewAnimator", this);
			}
			catch (SecurityException e)
			{
				firewallError(e, null);
				return null;
			}
			animator.modfunc(this);
		}
		return an;
	}


	/**
	 * Requires molStrings to have been sized by initMolArrays.
	 */
	public void setMolString(int row, String s)
	{
		molStrings[row] = s;
	}

	/**
	 * The script source takes the row's place in molStrings, and the empty Vector marks the row as
	 * scripted until MolLoaderFinished stores the loaded script.
	 */
	private void setScriptSource(int row, String s)
	{
		if (scripts == null)
			scripts= new Vector[molStrings.length];
		scripts[row] = new Vector();
		molStrings[row] = s;
	}

	/**
	 * Returns early unless the row has a script and a painter. The scripter is fed in a fixed
	 * order: script vector, row, panel, and last the painter, whose result is reported as an error
	 * if it is a Throwable.
	 */
	private void runRasmolScript(int row, MolPainter pc)
	{
		if (scripts == null)
			return;
		Vector vec = scripts[row];
		if (vec == null || pc == null)
			return;
		
		if (rasmolScripters == null)
			rasmolScripters = new MarvinModule[scripts.length];
		MarvinModule scripter = rasmolScripters[row];
		if (scripter == null)
		{
			scripter = (MarvinModule) MarvinModule.load("view.RasMolScripter", this);
			rasmolScripters[row] = scripter;
		}
		scripter.modfunc(vec);
		scripter.modfunc(new Integer(row));
		scripter.modfunc(this);
		Object result = scripter.modfunc(pc);
		if (result != null && (result instanceof Throwable))
		{
			Throwable e = (Throwable) result;
			error("Error in rasmol script:\n" + e.getMessage(), e);
		}
	}

	/**
	 * Nothing changes unless the handler accepts the selection; when the cell changes, the
	 * previous cell is passed to setActive before the menus are refreshed.
	 */
	public void setSelectedCellIndex(int sel)
	{
		synchronized (getMolPanelLock())
		{
			if (viewHandler.prepareSelection(sel))
			{
				int oldSel = this.selectedCellIndex;
				this.selectedCellIndex = sel;

				if (sel != oldSel)
				{
					if (oldSel >=0)
						viewHandler.setActive(oldSel);
				}
				
				setAnimated(sel, getAnimLength(sel));
				setEditMenuItems();
			}
		}
	}

	public int getSelectedCellIndex()
	{
		return this.selectedCellIndex;
	}

	private MDocument getSelectedDocument()
	{
		int cellIndex = this.selectedCellIndex;
		return (cellIndex >= 0 ? getDocument(cellIndex) : null);
	}

	/**
	 * With exactly one visible cell, that cell counts as selected whatever the stored selection
	 * is.
	 */
	public int getVisibleSelectedCellIndex()
	{
		return (getVisibleRows() == 1 && getVisibleCols() == 1 ? getAbsoluteCellIndex(0) : getSelectedCellIndex());
	}
	
	public int getCellCount()
	{
		return viewHandler.getMode();
	}

	public int getRowCount()
	{
		return rows;
	}
	
	public int getColumnCount()
	{
		return cols;
	}

	public void setEditable(int mode)
	{
		synchronized (getMolPanelLock())
		{
			Integer old = new Integer(editable);
			editable = mode;
			Integer value = new Integer(mode);
			setEditMenuItems();
			changeListeners.firePropertyChange("editable", old, value);
		}
	}
	
	public int getEditable()
	{
		return editable;
	}
	
	public boolean isImportEnabled()
	{
		return importEnabled;
	}

	/**
	 * Turning selection off also clears the current selection and asks the handler to drop that
	 * cell.
	 */
	public void setSelectable(boolean selectable)
	{
		synchronized (getMolPanelLock())
		{
			Boolean old = new Boolean(this.selectable);
			if (!selectable && selectedCellIndex >= 0)
			{
				viewHandler.removeAt(selectedCellIndex);
				selectedCellIndex = -1;
			}
			this.selectable = selectable;
			Boolean value = new Boolean(selectable);
			changeListeners.firePropertyChange("selectable", old, value);
		}
	}

	public boolean isSelectable()
	{
		return selectable;
	}

	public void selectAllAtoms(int cellIndex, boolean select) throws IllegalArgumentException
	{
		selectAtom(cellIndex, -2, select);
	}

	/**
	 * A cell's Vector encodes its selection: null is none, [true] is all atoms, [true, 3, 5] is
	 * all except atoms 3 and 5, and [3, 5] is just those two. atomIndex -2 selects or clears the
	 * whole cell. After the change the atom flags are reapplied and the cell is passed to the
	 * handler for repaint.
	 */
	public void selectAtom(int cellIndex, int atomIndex, boolean select) throws IllegalArgumentException
	{
		synchronized (getMolPanelLock())
		{
			if (selectedAtoms == null && viewHandler == null)
				throw new IllegalArgumentException("selectAtom called before initialization");
			int rows = viewHandler.getCount();
			int cols = viewHandler.getColumnCount();
			int cells = rows * cols;
			// The array is sized on first use from the grid's cell count at that moment.
			if (selectedAtoms == null)
				selectedAtoms = new Vector[cells];
			if (cellIndex < 0 || cellIndex >= cells)
			{
				throw new IllegalArgumentException("selectAtom(" + cellIndex + ", " + atomIndex + ", " + select + "): first argument is out of range [0, " + selectedAtoms.length + "[");
			}
			// Deselecting an atom in a cell with no Vector leaves nothing to change.
			if (select && selectedAtoms[cellIndex] == null)
				selectedAtoms[cellIndex] = new Vector();
			Vector cellSelection = selectedAtoms[cellIndex];
			if (atomIndex == -2)
			{
				if (select)
				{
					cellSelection.removeAllElements();
					cellSelection.addElement(new Boolean(true));
				}
				else
					selectedAtoms[cellIndex] = null;
			}
			else if (cellSelection != null && atomIndex >= 0)
			{
				Integer atom = new Integer(atomIndex);
				int index = cellSelection.indexOf(atom);
				// a leading Boolean marks "all atoms selected", the Integers that follow are exceptions
				boolean isAll = (cellSelection.size() > 0 && cellSelection.elementAt(0) instanceof Boolean);
				if (select)
				{
					if (isAll)
					{
						if (index >= 0)
							cellSelection.removeElementAt(index);
					}
					else
						cellSelection.addElement(atom);
				}
				else
				{
					if (isAll)
					{
						if (index < 0)
							cellSelection.addElement(atom);
					}
					else
					{
						if (index >= 0)
						{
							cellSelection.removeElementAt(index);
							// An emptied list is replaced by null so the cell reads as having no
							// selection.
							if (cellSelection.size() == 0)
								selectedAtoms[cellIndex] = null;
						}
					}
				}
			}
			int col = cellIndex / cols;
			applyAtomSelection(col, cellIndex - col * cols);
			viewHandler.removeAt(cellIndex);
		}
	}

	public void setAtomSetColor(int atomSetID, Color atomSetColor)
	{
		int rows = viewHandler.getCount();
		int cols = viewHandler.getColumnCount();
		// A null color is passed to the documents as -1.
		int argb = (atomSetColor != null ? atomSetColor.getRGB() : -1);
		for (int i = 0; i < rows; ++i)
		{
			for (int j = 0; j < cols; j++)
			{
				MDocument doc = viewHandler.getDocumentAt(i, j);
				if (doc != null)
				{
					doc.setAtomSetRGB(atomSetID, argb);
				}
			}
		}
		super.setAtomSetColor(atomSetID, atomSetColor);
	}

	public void setBondSetColor(int neoBondSetID, Color neoBondSetColor)
	{
		int rows = viewHandler.getCount();
		int cols = viewHandler.getColumnCount();
		int argb = (neoBondSetColor != null ? neoBondSetColor.getRGB() : -1);
		for (int i = 0; i < rows; ++i)
		{
			for (int j = 0; j < cols; j++)
			{
				MDocument doc = viewHandler.getDocumentAt(i, j);
				if (doc != null)
				{
					doc.setBondSetRGB(neoBondSetID, argb);
				}
			}
		}
		super.setBondSetColor(neoBondSetID, neoBondSetColor);
	}

	/**
	 * Every atom is deselected first, then the Vector is replayed: a Boolean selects all atoms and
	 * flips later entries to deselect, while plain Integers select. The same indexes are applied
	 * to each primary molecule of the document, under each molecule's lock.
	 */
	private void applyAtomSelection(int row, int col)
	{
		if (selectedAtoms == null)
			return;

		MDocument doc = viewHandler.getDocumentAt(row, col);
		if (doc == null)
			return;

		int cols = viewHandler.getColumnCount();
		Vector vec = selectedAtoms[row * cols + col];
		Molecule[] mols = doc.getPrimaryMolecules();
		for (int molIndex = 0; molIndex < mols.length; ++molIndex)
		{
			Molecule mol = mols[molIndex];
			synchronized (mol.getLock())
			{
				int n = mol.getNodeCount();

				for (int i = 0; i < n; ++i)
				{
					mol.getAtom(i).setSelected(false); 
				}

				if (vec != null)
				{
					boolean select = true;
					for (int i = 0; i < vec.size(); ++i)
					{
						Object val = vec.elementAt(i);
						if (val instanceof Boolean)
						{
							for (int j = 0; j < n; ++j)
								mol.getAtom(j).setSelected(select);
							select = false;
						}
						else
							mol.getAtom(((Integer) val).intValue()).setSelected(select);
					}
				}
			}
		}
	}


	public Object[] getLoadSaveArgs(File file, String type, String coordinates, Molecule mol)
	{
		// Always asks for an "open" operation, whatever coordinates or molecule are passed.
		return new Object[]{file, type, "open"};
	}

	/**
	 * Copies into the caller's point; a cell with no center gives the origin.
	 */
	public void getCenter(int n, DPoint3 center)
	{
		DPoint3 point =  viewHandler.getCenter(n);
		if (point == null)
			point = new DPoint3();
		center.x = point.x;
		center.y = point.y;
		center.z = point.z;
	}
		
	/**
	 * Requires a painter for cell n; the center is transformed by its rotation transform in place.
	 */
	public void calcTransformedCenter(int n, DPoint3 center)
	{
		MolPainter painter = viewHandler.getPainter(n);
		getCenter(n, center);
		painter.getRTransform().transform(center);
	}

	public void updateCleanDim(ViewCanvas canvas)
	{
		int newDim = canvas.getPrimaryDim();
		if (newDim != 0)
			setCleanDim(newDim);
	}
	
	/**
	 * The superclass gets the first chance, and a non-null result from it ends handling here.
	 */
	public Object callback(String event, Object arg)
	{
		boolean directLoad = (arg instanceof MolLoader && ((MolLoader) arg).isCancelled());
		Object ret = super.callback(event, arg);
		if (ret != null)
			return ret;

		if (event.equals("setMol"))
		{
			// args holds a document, the cell index and a flag saying whether to use the given
			// document instead of the cell's current one.
			Object[] args = (Object[]) arg;
			int sel = ((Integer) args[1]).intValue();
			int cols = viewHandler.getColumnCount();
			int col = sel / cols;
			int row = sel - col * cols;
			viewHandler.moveTo(col, row);

			MDocument doc;
			if (((Boolean) args[2]).booleanValue())
				doc = (MDocument) args[0];
			else
				doc = viewHandler.getDocumentAt(col, row);
			molLoaded(new Molecule[]{(Molecule) doc.getMainMoleculeGraph()}, col);
		}
		else if (event.equals("getMol"))
		{
			// A null or negative argument falls back to the visible selected cell; the result is
			// the main molecule graph of a cloned document with GUI contraction turned off.
			int n = -1;
			if (arg != null)
				n = ((Integer) arg).intValue();
			if (n < 0)
				n = getVisibleSelectedCellIndex();
			if (n < 0)
			{
				showSelectMoleculeMessage();
				return null;
			}

			MDocument doc = getDocument(n);
			Molecule mol = (Molecule) doc.cloneDocument().getMainMoleculeGraph();
			mol.setGUIContracted(false);
			return mol;
		}
		else if (event.startsWith("rasmol_"))
		{
			// args[0] is the row; the event name after the 7-character "rasmol_" prefix selects
			// zap, repaint, getM, getCenter, setCenter or load.
			Object[] args = (Object[]) arg;
			int row = ((Integer) args[0]).intValue();

			String childevent = event.substring(7);
			if (childevent.equals("zap"))
			{
				updateRecord(row, viewHandler.getDocument(row), null);
			}
			else if (childevent.equals("repaint"))
			{
				viewHandler.removeAt(row);
			}
			else if (childevent.equals("getM"))
			{
				MDocument doc = getDocument(row);
				return (doc != null ? doc.getPrimaryMolecule() : null);
			}
			else if (childevent.equals("getCenter"))
			{
				getCenter(row, (DPoint3) args[1]);
			}
			else if (childevent.equals("setCenter"))
			{
				DPoint3 center = new DPoint3((DPoint3) args[1]);
				viewHandler.setCenter(row, center);
			}
			else if (childevent.equals("load"))
			{
				molLoaded((Molecule[]) args[1], row);
			}
		}
		else if (event.equals("MolLoaderFinished"))
		{
			// Handled only when the argument is a MolLoader reporting isCancelled(); otherwise
			// null is returned and the loader is not cleared.
			if (!directLoad)
				return null;

			MolLoader loader = (MolLoader) arg;
			long sel = loader.getLoaderId();

			// Loader indexes from 196608 up to, but not including, 262144 are not placed into
			// cells here. Returning early also skips loader.clear() below.
			if (sel >= 196608L && sel < 262144L)
				return null;

			Vector script = loader.getMolVector();
			// A loaded script is stored as the row's script and run at once if the row's first
			// painter exists.
			if (script != null)
			{
				int row = (int) sel;
				int cols = viewHandler.getColumnCount();

				synchronized (getMolPanelLock())
				{
					if (scripts == null)
						scripts = new Vector[getMolCount()];
					scripts[row] = script;
					MolPainter painter = viewHandler.getPainter(row * cols);
					if (painter != null)
						runRasmolScript(row, painter);
				}
			}
			else
			{
				Molecule[] mol = loader.getMolecules();
				if (mol != null)
				{
					// Ids -1 and -2 spread the result over cells that have no document. An XYZ
					// multi-molecule result goes whole into the first free cell and the other free
					// cells are cleared.
					if (sel == -1 || sel == -2)
					{
						int rowCount = viewHandler.getCount();
						if (loader.isXyzMultiMol())
						{
							boolean docsLoaded = false;
							for (int i = 0; i < rowCount; ++i)
							{
								MDocument doc = viewHandler.getDocument(i);
								if (doc == null)
								{
									if (!docsLoaded)
									{
										molLoaded(mol, i);
										docsLoaded = true;
									}
									else
									{
										molLoaded(null, i);
									}
								}
							}
							// Only when no free cell exists and the handler is growable does
							// the grid grow by one row to hold the document.
							if (!docsLoaded && viewHandler.isGrowable())
							{
								viewHandler.ensureCapacity(rowCount + 1);
								molLoaded(mol, rowCount);
							}
						}
						else
						{
							// One molecule per free cell, in row order; leftover free cells are
							// cleared. With 3 rows, only row 1 free and 4 molecules, row 1 gets
							// the first, and a growable grid grows to 6 rows for the other three;
							// otherwise they are dropped.
							int nloaded = 0;
							for (int i = 0; i < rowCount; ++i)
							{
								MDocument doc = viewHandler.getDocument(i);
								if (doc == null)
								{
									if (nloaded < mol.length)
									{
										Molecule[] cell = new Molecule[1];
										cell[0] = mol[nloaded++];
										molLoaded(cell, i);
									}
									else
									{
										molLoaded(null, i);
									}
								}
							}
							if (nloaded < mol.length && viewHandler.isGrowable())
							{
								viewHandler.ensureCapacity(rowCount + mol.length - nloaded);
								for (; nloaded < mol.length; ++rowCount)
								{
									Molecule[] cell = new Molecule[1];
									cell[0] = mol[nloaded++];
									molLoaded(cell, rowCount);
								}
							}
						}
					}
					else
					{
						molLoaded(mol, sel);
					}
				}
				else if (sel != -1 && sel != -2)
				{
					molLoaded(null, sel);
				}
			}
			loader.clear();
		}
		else if (event.equals("isImportEnabled"))
		{
			return new Boolean(isImportEnabled());
		}
		return null;
	}

	/**
	 * The long id is truncated to an int row. One molecule keeps its own document or gets a new
	 * one, several share one new document, and null or empty input clears the cell. The old
	 * document is read before assignDocument so the change event in updateRecord carries it.
	 */
	public void molLoaded(Molecule[] molecules, long index)
	{
		if (this.getDebug() > 1)
			System.err.println("ViewPanel.molLoaded(" + molecules + ", #" + Long.toHexString(index) + ")");

		super.molLoaded(molecules, index);

		int row = (int) index;
		MDocument oldDoc = viewHandler.getDocument(row);
		MDocument doc = null;
		
		if (molecules != null && molecules.length != 0)
		{
			if (molecules.length == 1)
			{	
				doc = molecules[0].getDocument();
				if (doc == null)
					doc = new MDocument(molecules[0]);
			}
			else
				doc = new MDocument(molecules);
		}
		viewHandler.assignDocument(doc, row);

		updateRecord(row, oldDoc, doc);

		setEditMenuItems();
	}

	public void updateMol(int row, Molecule mol)
	{
		molLoaded(new Molecule[]{mol}, row);
	}

	/**
	 * Clipboard items, clean submenu, add and remove submenus, bond and S-group submenus, then
	 * sketch, source and preferences, with separators between the groups.
	 */
	public void makeEditMenu(Container container, boolean menuBar, Object order)
	{
		// Menu bar items get 44 as the second addItemWithData argument, and popup items get 0.
		int K = (menuBar ? 44 : 0);

		getCopyAction().addItemWithData(container, K, order);
		getCopySMILESAction().addItemWithData(container, K, order);
		getPasteAction().addItemWithData(container, K, order);
		container.add(new JSeparator());

		addEditCleanMenu(container, menuBar, order);
		container.add(new JSeparator());
		addEditAddMenu(container, menuBar, order);
		addEditRemoveMenu(container, menuBar, order);
		container.add(new JSeparator());
		addEditBondsMenu(container, menuBar, order);
		addEditSgroupMenu(container, menuBar, order);

		sketchAction.addItemWithData(container, K, order);
		getEditSourceAction().addItemWithData(container, K, order);

		container.add(new JSeparator());
		getEditPreferencesAction().addItemWithData(container, K, order);
	}
	
	/**
	 * Play toggles between start and pause; it needs at least one frame, rewind needs more than
	 * one, and quantum spin and drag-to-spin need a running animation. A running one-frame cell
	 * therefore disables rewind.
	 */
	public void setAnimMenuItems(boolean selected, int len)
	{
		playAction.parseLabel(resources.getString(selected ? "animPauseLabel" : "animPlayLabel"));
		playAction.setActionCommand(selected ? "stoprot" : "startrot");

		playAction.setEnabled(len > 0);
		rewindAction.setEnabled(len > 1);
		quantSpinAction.setEnabled(selected && len > 0);
		getDragToSpinAction().setEnabled(selected && len > 0);

	}
	
	
	/**
	 * Builds the animation submenu, then sets the items from the state of the given cell.
	 */
	public void addAnimationMenu(Container container, boolean menuBar, int selIndex, Object order)
	{
		int K = (menuBar ? 44 : 0);
		JMenu menu = MolPanel.createMenu(resources, "animationMenuLabel", !menuBar);
		container.add(menu);
		playAction.addItemWithData(menu, K, order);
		rewindAction.addItemWithData(menu, K, order);
		quantSpinAction.addItemWithData(menu, K, order);
		getDragToSpinAction().addItemWithData(menu, K, order);
		setAnimMenuItems(isAnimated(selIndex), getAnimLength(selIndex));
	}

	public void addPrintMenu(Container container, boolean parent, Object arg)
	{
		int K = (parent ? 44 : 0);
		JMenu menu = MolPanel.createMenu(resources, "printMenuLabel", !parent);
		container.add(menu);
		printAllAction.addItemWithData(menu, K, arg);
		printVisibleAction.addItemWithData(menu, K, arg);
		printCellAction.addItemWithData(menu, K, arg);
	}

	/**
	 * The sketcher is loaded once under the panel lock and given this panel; if loading fails
	 * nothing happens. The cell index is sent and its page closed outside the lock.
	 */
	void openSketcher(int sel)
	{
		synchronized (getMolPanelLock())
		{
			if (sketcher == null)
			{
				try
				{
					sketcher = (MarvinModule) MarvinModule.load("view.swing.MViewSketch", this);
				}
				catch (SecurityException e)
				{
					firewallError(e, null);
				}
				if (sketcher == null)
					return;
				sketcher.modfunc(this);
			}
		}
		sketcher.modfunc(new Integer(sel));
		viewHandler.closePage(sel);
	}

	/**
	 * Edit level 2 opens the sketcher; otherwise a detachable panel moves the cell with
	 * setWinmode. The hourglass is restored in finally.
	 */
	public void doubleClick(int sel)
	{
		beginHourglass();
		try
		{
			if (getEditable() == 2)
			{
				openSketcher(sel);
			}
			else if (isDetachable())
			{
				setWinmode(1, sel);
			}
		}
		finally
		{
			endHourglass();
		}
	}

	public void destroySketcher()
	{
		if (sketcher != null)
		{
			sketcher.modfunc("destroy");
			sketcher = null;
		}
	}

	/**
	 * Returns true at once for an empty cell. A progress dialog is created only for a
	 * selected-molecule clean without a monitor. After cleaning, the painter's rotation is reset
	 * while its scale is kept, the new center goes through the rasmol_setCenter callback, bounds
	 * are refitted and the canvas repainted. Returns false only when the monitor was cancelled.
	 */
	public boolean clean0(int n, int dim, boolean selectedMol, MProgressMonitor pm)
	{
		ViewCanvas canvas = getCanvas(n);
		if (canvas != null)
		{
			canvas.getAnimIndex();
		}
		int cols = viewHandler.getColumnCount();
		int col = n / cols;
		MDocument doc = viewHandler.getDocumentAt(col, n - col * cols);
		if (doc == null)
			return true;

		if (pm == null && selectedMol)
			pm = new MDialogProgressMonitor(this, "Cleaning...");
		Molecule mol = doc.getPrimaryMolecule();
		mol.clean(dim, getCleanOpts(dim), pm);

		MolPainter frame = viewHandler.getPainter(n);
		if (frame != null)
		{
			CTransform3D saveRT = frame.getRTransform();
			double savedScale = saveRT.getScale();
			saveRT.setIdentity();
			DPoint3 rotationCenter = new DPoint3();
			calcTransformedCenter(n, rotationCenter);
			saveRT.setScale(savedScale);
			saveRT.setRotationCenter(rotationCenter);
			frame.setRTransform(saveRT);
		}

		DPoint3 center = mol.calcCenter();
		Object[] args = new Object[2];
		args[0] = new Integer(n);
		args[1] = center;
		callback("rasmol_setCenter", args);

		if (frame != null)
		frame.setBoundsFor(doc);
		
		if (canvas != null)
		{
			canvas.repaint();
		}

		return (pm == null || !pm.isCanceled());
	}

	protected void cleanMolecules(int selCell)
	{
		CallbackIface cleanTab = null;
		int molCount = getMolCount();
		int dim = getCleanDim();
		try
		{
			int mode = -1;
			// A grid of one cell is always cleaned as cell 0.
			if ((selCell < 0 || selCell == 0 && molCount == 1) && molCount == 1)
				selCell = 0;
			// A single cell is cleaned directly with a progress dialog; otherwise the CleanTable
			// module receives the panel and dimension. Failures are reported per dimension, for
			// example "Error in module Clean2D".
			if (selCell >= 0) {
				clean0(selCell, dim, true, null);
			}
			else {
				cleanTab = (CallbackIface) MarvinModule.load(
						"view.swing.CleanTable", this);

				cleanTab.callback(null, new Object[] { this, new Integer(dim) });
			}
		} catch (SecurityException e) {
			firewallError(e, null);
		} catch (Throwable e) {
			error("Error in module Clean" + dim + "D", e);
		}
	}

	/**
	 * hCount is the net change in atom count over all non-empty molecules of the cell; any change
	 * triggers a repaint, and no change shows a warning only when displayMessage is set. Existing
	 * hydrogens turn the text into "Cannot add more Hydrogens".
	 */
	private void applyHydrogenOp(String op, int cellIndex, boolean displayMessage)
	{
		int cols = viewHandler.getColumnCount();
		int col = cellIndex / cols;
		int row = cellIndex - col * cols;
		MDocument doc = viewHandler.getDocumentAt(col, row);
		Molecule[] mols = (doc != null ? doc.getAllNonEmptyMolecules() : (Molecule[]) null); 
		
		if (mols != null)
		{
			int hCount = 0;
			boolean hasH = false;
			boolean dolgos = false;
			for (int i = 0; i < mols.length; ++i)
			{
				int nAtoms = mols[i].getNodeCount();
				for (int j = 0; j < nAtoms; ++j) 
				{
					int atno = mols[i].getAtom(j).getAtno();
					hasH = hasH || atno == 1;
					dolgos = dolgos || atno == 111;
				}
				Molecule mol = mols[i];
				if (op.equals("hydrogenize"))
				{
					mol.hydrogenize(true);
				}
				else if (op.equals("dehydrogenize"))
				{
					mol.hydrogenize(false);
				}
				hCount += (mol.getNodeCount() - nAtoms);
			}
			if (hCount != 0)
			{
				viewHandler.removeAt(cellIndex);
			}
			else if (displayMessage)
			{
				String msg = null;
				if (op.equals("hydrogenize"))
				{
					msg = "Cannot add ";
					if (hasH)
						msg += "more ";
					msg += "Hydrogens to this structure";
				}
				else if (op.equals("dehydrogenize"))
				{
					msg = "No explicit Hydrogens to remove";
				}
				JOptionPane.showMessageDialog(this, msg, "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Applies to every non-empty molecule of the cell; an empty cell is left alone.
	 */
	private void setSgroupContraction(int cellIndex, boolean contract)
	{
		int cols = viewHandler.getColumnCount();
		int col = cellIndex / cols;
		int row = cellIndex - col * cols;
		MDocument doc = viewHandler.getDocumentAt(col, row);
		if (doc != null)
		{
			Molecule[] mols = doc.getAllNonEmptyMolecules();
			for (int i = 0; i < mols.length; ++i)
			{
				if (contract)
					mols[i].contractSgroups();
				else
					mols[i].expandSgroups();
			}
		}
	}

	/**
	 * Refreshes the animation menu when n is the selected cell or negative, or when nothing is
	 * selected in a one-cell grid; with cell 2 selected and n = 5 nothing happens.
	 */
	public void setAnimatedIfNeeded(int n) {
		int sel = getSelectedCellIndex();
		if ((sel >= 0 && (sel == n || n < 0))
				|| (sel < 0 && getMolCount() == 1)) {
			setAnimated(sel, getAnimLength(sel >= 0 ? sel : 0));
		}
	}

	public void setEditMenuItems()
	{
		getPasteAction().setEnabled(isImportEnabled());
		sketchAction.setEnabled(getEditable() > 0);
	}

	public String getAnimated()
	{
		MarvinModule an = animator;
		return (an != null ? (String) an.getSomething("getAnimated") : null);
	}

	/**
	 * False without an animator or for a negative index; otherwise the animator is queried with
	 * the index as key.
	 */
	public boolean isAnimated(int n)
	{
		MarvinModule an = animator;
		return (an != null && n >= 0 ? ((Boolean) an.getSomething(new Integer(n))).booleanValue() : false);
	}
	/**
	 * The animation state comes from the selected cell, or from cell 0 in a one-cell grid, and is
	 * false otherwise.
	 */
	public void setAnimated(int selCell, int len)
	{

		JMenuItem[] items = new JMenuItem[4];
		boolean animated = false;
		if (selCell >= 0)
		{
			animated = isAnimated(selCell);
		}
		else if (getMolCount() == 1)
		{
			animated = isAnimated(0);
		}
		setAnimMenuItems(animated, len);
	}

	public boolean isAnimSync()
	{
		synchronized (getMolPanelLock())
		{
			return animSync;
		}
	}

	public void setAnimSync(boolean animSync)
	{
		synchronized (getMolPanelLock())
		{
			Boolean old = new Boolean(this.animSync);
			this.animSync = animSync;
			Boolean value = new Boolean(animSync);
			changeListeners.firePropertyChange("animSync", old, value);
		}
	}

	/**
	 * Creates the animator on demand and sends it "animate " followed by the value.
	 */
	public void animate(String val)
	{
			MarvinModule an = getAnimator();
			if (an != null)
				an.modfunc("animate " + val);
	}

	/**
	 * Creates the animator on demand and sends it the cell index together with the parsed spin
	 * data.
	 */
	public void setSpin(int n, double[] spinData)
	{
		Object[] args = new Object[2];
		args[0] = new Integer(n);
		args[1] = spinData;
		MarvinModule an = getAnimator();
		if (an != null)
			an.modfunc(args);
	}

	public double getWinScale()
	{
		synchronized (getMolPanelLock())
		{
			return winScale;
		}
	}

	/**
	 * The handler is zoomed and the property change fired while the panel lock is held.
	 */
	public void setWinScale(double winScale)
	{
		synchronized (getMolPanelLock())
		{
			Double old = new Double(this.winScale);
			this.winScale = winScale;
			viewHandler.setZoom(winScale);
			Double value = new Double(winScale);
			changeListeners.firePropertyChange("winScale", old, value);
		}
	}


	/**
	 * Walks every painter in the grid and resets its zoom; empty cells are skipped.
	 */
	private void initZoom() 
	{

			int rows = viewHandler.getCount();
			for (int r = 0; r < rows; ++r) 
			{
				int cols = viewHandler.getColumnCount();
				for (int c = 0; c < cols; ++c) 
				{
					MolPainter painter = viewHandler.getPainter(r * cols + c);
					if (painter != null)
					{
						painter.initZoom();
					}
				}
			}
			
	}

	
	/**
	 * A pending recompute runs here, inside the same lock; setTabScale takes that lock again,
	 * which Java monitors allow.
	 */
	public double getTabScale()
	{
		synchronized (tabScaleLock)
		{
			if (tabScalePending)
			{
				tabScalePending = false;
				setTabScale(getBestTabScale());
			}
			return tabScale;
		}
	}

	public double getTabScaleSimple()
	{
		synchronized (tabScaleLock)
		{
			return tabScale;
		}
	}

	/**
	 * Every painter's zoom is reset before listeners hear of the new scale and the panel repaints.
	 */
	public void setTabScale(double tabScale)
	{
		synchronized (tabScaleLock)
		{
			Double old = new Double(this.tabScale);
			this.tabScale = tabScale;
			Double value = new Double(tabScale);
			initZoom();
			changeListeners.firePropertyChange("tabScale", old, value);
			repaint();
		}
	}

	/**
	 * A positive fixed scale wins; otherwise the best scale of the given cell is used.
	 */
	public double getTabScale(int selCell)
	{
		synchronized (tabScaleLock)
		{
			double tabScale = this.tabScale;
			return (tabScale > 0 ? tabScale : getBestTabScale(selCell));
		}
	}

	/**
	 * Unlike most of this file, the quotient is named row here, and the handler's scale for that
	 * position is returned.
	 */
	public double getBestTabScale(int n)
	{
		synchronized (tabScaleLock)
		{
			int cols = viewHandler.getColumnCount();
			int row = n / cols;
			int col = n - row * cols;
			return viewHandler.getScale(row, col);
		}
	}


	/**
	 * Returns the smallest positive per-cell scale, or -1 if none is positive; scales [0, 2.5,
	 * 1.2, -1] give 1.2.
	 */
	public double getBestTabScale()
	{
		synchronized (tabScaleLock)
		{
			double best = -1.;
			for (int i = 0; i < viewHandler.getCount(); ++i)
			{
				int cols = viewHandler.getColumnCount();
				for (int j = 0; j < cols; ++j)
				{
					double curr = getBestTabScale(i * cols + j);
					if (best < 0 && curr > 0 || best > 0 && (curr > 0 && curr < best))
						best = curr;
				}
			}
			return best;
		}
	}

	public boolean getAutoTabScale()
	{
		return autoTabScale;
	}

	public void setAutoTabScale(boolean autoTabScale)
	{
		synchronized (tabScaleLock)
		{
			Boolean old = new Boolean(this.autoTabScale);
			this.autoTabScale = autoTabScale;
			Boolean value = new Boolean(autoTabScale);
			changeListeners.firePropertyChange("autoTabScale", old, value);
		}
	}

	/**
	 * Prints the whole panel through the Print module; a SecurityException is reported and nothing
	 * is printed.
	 */
	public void print()
	{
		CallbackIface printer = null;
		try
		{
			printer = (CallbackIface) MarvinModule.load("common.swing.Print", this);
		}
		catch (SecurityException e)
		{
			firewallError(e, null);
			return;
		}
		printer.callback("setMolPanel", this);
		printer.callback("print", null);
	}
	
	/**
	 * The handler is re-initialized after a debug level change.
	 */
	public void setDebug(int val)
	{
		super.setDebug(val);
		if (viewHandler != null)
			viewHandler.initialize();
	}

	/**
	 * The animator, handler and sketcher are shut down before the superclass destroy; viewHandler
	 * is null afterwards.
	 */
	public void destroy()
	{
		MarvinModule an = getAnimator();
		if (an != null)
			an.modfunc(new String("destroy"));
		if (viewHandler != null)
		{
			viewHandler.reset();
			viewHandler = null;
		}
		if (sketcher != null)
		{
			sketcher.modfunc("destroy");
			sketcher = null;
		}
		super.destroy();
	}

	private void updateHandlerVisibility(boolean forced)
	{
		viewHandler.setEditable(forced);
	}

	
	protected void finalize() throws Throwable
	{
		if (getDebug() != 0)
			System.err.println("ViewPanel#" + this.hashCode() + " died");
		super.finalize();
	}
	
	/**
	 * Saves the current look to the user settings before the superclass exit: the background goes
	 * to the slot of the current dimension, and the color scheme is saved only if it changed.
	 */
	public void exit()
	{
		UserSettings userSettings = getUserSettings();
		if (getCleanDim() == 3)
			userSettings.setViewMolbg3d(getMolbg());
		else
			userSettings.setViewMolbg2d(getMolbg());
		if (colorSchemeChanged)
			userSettings.setViewColorScheme(getColorScheme());
		userSettings.setViewImplicitH(getImplicitH());
		userSettings.setViewExplicitH(getExplicitH());
		super.exit();
	}
	
	/**
	 * Adds the listener to the panel and to every view-specific action under the panel lock;
	 * removeActionListener undoes both.
	 */
	public void addActionListener(ActionListener l)
	{
		synchronized (getMolPanelLock())
		{
			super.addActionListener(l);
			registerActionListener(l);
		}
	}

	private void registerActionListener(ActionListener l)
	{
		sketchAction.addActionListener(l);
		playAction.addActionListener(l);
		rewindAction.addActionListener(l);
		quantSpinAction.addActionListener(l);
		printAllAction.addActionListener(l);
		printVisibleAction.addActionListener(l);
		printCellAction.addActionListener(l);		
	}

	public void removeActionListener(ActionListener l)
	{
		synchronized (getMolPanelLock())
		{
			super.removeActionListener(l);
			sketchAction.removeActionListener(l);
			playAction.removeActionListener(l);
			rewindAction.removeActionListener(l);
			quantSpinAction.removeActionListener(l);
			printAllAction.removeActionListener(l);
			printVisibleAction.removeActionListener(l);
			printCellAction.removeActionListener(l);
		}
	}

	/**
	 * A null or "DEFAULT" format is replaced by the input format of the first document that has
	 * one, in row order, and stays "DEFAULT" if none has.
	 */
	public String getFormat()
	{
		String format;
		if ((format = super.getFormat()) == null)
			format = "DEFAULT";
		if (format.equals("DEFAULT"))
		{
			int rows = viewHandler.getCount();
			for (int i = 0; i < rows; ++i)
			{
				MDocument doc = viewHandler.getDocument(i);
				String fmt;
				if (doc != null && (fmt = doc.getInputFormat()) != null)
				{
					format = fmt;
					break;
				}
			}
		}
		return format;
	}

	MarvinModule getSavingClone(int cloneId)
	{
		MarvinModule an = this.animator;
		// Asks the animator for "cloneForSaving" plus the id; gives null when no animator has been
		// loaded.
		return (an != null ? (MarvinModule) an.modfunc("cloneForSaving" + cloneId) : null);
	}

	private void showSelectMoleculeMessage()
	{
		JOptionPane.showMessageDialog(this, "Select a molecule first.", "No molecule selected", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Any cursor change makes the handler close all.
	 */
	protected void onCursorChanged(Cursor cursor)
	{
		if (viewHandler != null)
		{
			viewHandler.closeAll();
		}
	}

	/**
	 * The action commands given here are the strings actionPerformed dispatches on.
	 */
	private void initActions()
	{
		sketchAction = new MAction("msketch", resources.getString("msketchLabel"));

		playAction = new MAction ("startrot", resources.getString ("animPlayLabel"));
		rewindAction = new MAction ("rewind", resources.getString ("animRewindLabel"));
		quantSpinAction = new MAction ("quantSpin", resources.getString ("animQuantSpinLabel"));

		printAllAction = new MAction("printAll", resources.getString("printAllLabel"));
		printVisibleAction = new MAction("printVisible", resources.getString("printVisibleLabel"));
		printCellAction = new MAction("printCell", resources.getString("printCellLabel"));
	}
	
	private void initCollections()
	{
		tabScaleLock = new Object();
		if (viewHandler != null)
		{
			viewHandler.refresh();
		}
	}
	
	/**
	 * defaultReadObject restores the non-transient fields, then initCollections rebuilds the
	 * transient lock.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
	{
		synchronized (getMolPanelLock())
		{
			ois.defaultReadObject();
			initCollections();
		}
	}

	static Class viewPanelClass;
	static Class stringClass;

	/**
	 * Turns a missing class into NoClassDefFoundError, since the static initializers that call it
	 * cannot throw checked exceptions.
	 */
	static Class loadClassByName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
