/*
 * Builds and runs a dialog that hosts a template panel lent by a SketchPanel, driven through
 * callback messages ("createAndShow", "getWindow", "show", "hide"). Showing is deferred by a
 * one-shot 20 ms Timer whose event reaches actionPerformed with a null command; the counters
 * showRequests and sizeDialogRequests decide whether that tick opens the column-count dialog or
 * packs and shows the main window. A combo box keeps each template molecule's "sgroupState"
 * property in step with the selected TemplateButton and swaps that button's sketch mode for an
 * expanded, contracted or ungrouped clone. With the optional menu bar, the user can also save
 * templates, switch insert/add mode and re-lay the button grid to a chosen number of columns.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.Timer;

public class TemplateFrame implements CallbackIface, ActionListener, ItemListener, WindowListener, KeyListener, ContainerListener
{
	/**
	 * These values equal the combo box indices for "Expand", "Contract" and "Ungroup", so
	 * getSelectedIndex and setSelectedIndex map to them directly.
	 */
	public static final int GROUP_EXPAND = 0;
	public static final int GROUP_CONTRACT = 1;
	public static final int GROUP_UNGROUP = 2;
	
	/**
	 * Read only in showHelp, for the "helpFile" path.
	 */
	private static final ResourceBundle resourceBundle =
			MolPanel.getResourceBundle(TemplateFrame.class.getName());
	
	private SketchPanel sketchPanel;
	private JPanel templatePanel;
	private JDialog dialog; // the window containing templatePanel
	/**
	 * Menu items unchecked by closeWindow; null entries are skipped there.
	 */
	private JCheckBoxMenuItem[] checkBoxItems;
	
	// group expansion controls
	private JComboBox groupStateBox = null;
	
	// these variables are used only when the window uses a menu-bar
	private JDialog sizeDialog;
	/**
	 * Together with okButton, recognised by identity in actionPerformed and keyReleased rather
	 * than by action command.
	 */
	private JTextField columnsField;
	private JButton okButton;
	
	private boolean showMenuBar = false;
	/**
	 * True after "Insert New Items" is chosen; each TemplateButton receives it through
	 * setAppendMode.
	 */
	private boolean alternateMode = false;
	
	private MAction saveAction;
	private MAction closeAction = new MAction("close", MolPanel.GRESOURCES.getString("close"), SwingUtil.getMenuShortcut('W'));
	private MAction helpAction;
	
	private static Font defaultFont = new Font("Times", Font.BOLD, 14);
	
	/**
	 * A Timer tick reads both counters: a pending size request wins over a show request.
	 * closeWindow resets showRequests, and closeSizeDialog resets sizeDialogRequests.
	 */
	private int showRequests = 0;
	private int sizeDialogRequests = 0;
	
	/**
	 * The window is created and shown later through callback.
	 */
	public TemplateFrame()
	{
		// The constructor only wires the three actions to actionPerformed; no window exists until
		// the "createAndShow" callback.
		closeAction.addActionListener(this);

		saveAction = new MAction("save", MolPanel.GRESOURCES.getString("save"), SwingUtil.getMenuShortcut('S'));
		saveAction.addActionListener(this);
		
		helpAction = new MAction("help", MolPanel.GRESOURCES.getString("help"), SwingUtil.getMenuShortcut('H'));
		helpAction.addActionListener(this);
	}
	
	// -- CallbackIface implementation ---------------------------------------
	
	public Object callback(String message, Object param)
	{
		// param is an Object[] of title, template panel, SketchPanel, JCheckBoxMenuItem[] and a
		// Boolean for the menu bar, in that order.
		if (message.equals("createAndShow")) {
			Object[] params = (Object[])param;
			String title = (String)params[0];
			templatePanel = (JPanel)params[1];
			sketchPanel = (SketchPanel)params[2];
			// Both helpers remove this listener before adding it, so calling both leaves each
			// button with a single registration.
			refreshItemListeners();
			attachListenersToButtons();
			checkBoxItems = (JCheckBoxMenuItem[])params[3];
			showMenuBar = (Boolean)params[4];
			
			// trying to create a dialog with same ancestor as the SketchPanel.
			Component ancestor = sketchPanel;
			// Climb from the SketchPanel to the nearest enclosing Window to use as the dialog
			// owner.
			while (ancestor != null && !(ancestor instanceof Window))
				ancestor = ancestor.getParent();
			// For a Dialog owner, the JDialog(Dialog) constructor is looked up through reflection.
			// If none matches or it throws, the search continues upward to a Frame.
			if (ancestor instanceof Dialog) {
				try {
					Constructor[] c = jDialogClass.getConstructors();
					for (int i = 0; i < c.length && dialog == null; i++) {
						Class[] p = c[i].getParameterTypes();
						if (p.length == 1 && p[0] == dialogClass) {
// construct new JDialog(owner)
dialog = (JDialog)c[i].newInstance(new Object[]{ancestor});
						}
					}
				} catch (Exception ex) { ex.printStackTrace(); }
				
				// fall back to the nearest Frame ancestor
				if (dialog == null)
					while (ancestor != null && !(ancestor instanceof Frame))
						ancestor = ancestor.getParent();
			}
			// Also reached after the Dialog fallback walk. When the Dialog constructor succeeded,
			// ancestor is still a Dialog and this branch is skipped.
			if (ancestor instanceof Frame)
				dialog = new JDialog((Frame)ancestor);
			
			// change colour of window to match that of SketchPanel.
			Color bg = sketchPanel.getBackground();
			Color fg = sketchPanel.getForeground();
			dialog.setBackground(bg);
			dialog.setForeground(fg);
			dialog.addWindowListener(this);
			
			// The menu bar holds File (save, close), Options (insert/add radio items plus column
			// count) and Help. "Add New Items" starts selected, which matches alternateMode
			// starting false.
			if (showMenuBar) {
				JMenuBar mb = new JMenuBar();
				dialog.setJMenuBar(mb);
				JMenu jm;
				mb.add(jm = MolPanel.createMenuG("file", true));
					saveAction.addItemWithData(jm, 0, null);
					closeAction.addItemWithData(jm, 0, null);
				mb.add(jm = MolPanel.createMenuG("optionsMenu", true));
					ButtonGroup bg1 = new ButtonGroup();
					AbstractButton al1 = new JRadioButtonMenuItem("Insert New Items");
					jm.add(al1);
					al1.setActionCommand("option.insert");
					al1.addActionListener(this);
					bg1.add(al1);
					al1 = new JRadioButtonMenuItem("Add New Items");
					jm.add(al1);
					al1.setActionCommand("option.add");
					al1.setSelected(true); // default
					al1.addActionListener(this);
					bg1.add(al1);
					jm.addSeparator();
					al1 = new JMenuItem("Set Number of Columns");
					jm.add(al1);
					al1.setMnemonic('C');
					al1.addActionListener(this);
					al1.setActionCommand("option.size");
				mb.add(jm = MolPanel.createMenuG("help", true));
					helpAction.addItemWithData(jm, 0, null);
			}
			
			Container c = dialog.getContentPane();
			dialog.setTitle(title);
			// Set the LayoutManager of dialog to GridBagLayout
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			c.setBackground(bg);
			c.setForeground(fg);
			c.setLayout(gbl);
			
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 2;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbl.setConstraints(templatePanel, gbc);
			c.add(templatePanel);
			// Buttons added later, such as by applyColumnCount, receive the listener and append
			// mode through componentAdded.
			templatePanel.addContainerListener(this);
			
			gbc.gridy++;
			gbc.gridwidth = 1;
			groupStateBox = new JComboBox(new String[] {"Expand", "Contract", "Ungroup"});
			groupStateBox.setActionCommand("sgroupState");
			groupStateBox.addItemListener(this);
			c.add(groupStateBox);
			// GridBagLayout keeps a copy of the constraints, so gbc can be changed again for the
			// next component.
			gbl.setConstraints(groupStateBox, gbc);
			// Starts the combo from the currently selected button's molecule, or disables it when
			// no button is selected.
			updateGroupState(true);
			
			gbc.gridx ++;
			JButton b = new JButton("Close");
			b.setBackground(bg);
			b.setForeground(fg);
			b.setMnemonic('c');
			b.addActionListener(this);
			b.setActionCommand("close");
			c.add(b);
			gbl.setConstraints(b, gbc);
			
			// Centre on the SketchPanel through reflection; any exception is ignored and the
			// default position stays.
			try {
				Method setLocRelTo = jDialogClass.getMethod("setLocationRelativeTo",
						new Class[] {componentClass});
				Object[] args = new Object[] {sketchPanel};
				setLocRelTo.invoke(dialog, args);
			} catch (Exception e) {
			}
			// The first show also goes through the deferred Timer path.
			callback("show", null);
		} else if (message.equals("getWindow"))
			return dialog;
		else if (message.equals("show")) {
			// A Timer with no action command delivers a null command, which is how actionPerformed
			// tells this tick apart from button actions.
			++showRequests;
			Timer t = new Timer(20, this);
			t.setRepeats(false);
			t.start();
		} else if (message.equals("hide"))
			closeWindow();
		return null;
	}

	// -- ActionListener implementation --------------------------------------
	
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		String command = ev.getActionCommand(); // can be null
		// Timer tick: a pending size request opens the modal size dialog. Otherwise, if a show is
		// pending, the dialog is packed and handed to the SketchPanel to show. The counters are
		// not cleared here.
		if (command == null && source instanceof Timer) {
			if (sizeDialogRequests > 0)
				showSizeDialog();
			else if (showRequests > 0) {
				dialog.pack();
				sketchPanel.showWindow(dialog);
			}
		} else if (command.equals("close"))
			closeWindow();
		else if (command.equals("save")) {
			Molecule[] templates = sketchPanel.getTemplateMolecules(templatePanel);
			sketchPanel.showMultiMoleculeSaveDialog(templates);
		} else if (command.equals("help"))
			showHelp();
		else if (command.equals("option.size")) {
			++sizeDialogRequests;
			Timer t = new Timer(20, this);
			t.setRepeats(false);
			t.start();
		}
		else if (command.equals("option.insert")) {
			setAlternateMode(true);
		}
		else if (command.equals("option.add")) {
			setAlternateMode(false);
		}
		else if (command.equals("sizeDialog.cancel"))
			closeSizeDialog();
		else if (source == okButton) {
			if (isColumnCountValid())
				applyColumnCount();
			else
				okButton.setEnabled(false);
		}
		else if (source == columnsField)
			if (isColumnCountValid())
				applyColumnCount();
	}
	
	// -- ItemListener implementation ----------------------------------------

	public void itemStateChanged(ItemEvent ev)
	{
		// The combo box carries "sgroupState" and calls updateGroupState(false), pushing its
		// choice to the buttons. A TemplateButton selection calls updateGroupState(true), reading
		// the molecule's state into the combo. That read can change the combo's index and fire
		// this again with the same value.
		String c;
		Object source = ev.getSource();
		if (source instanceof JComboBox)
			c = ((JComboBox)source).getActionCommand();
		else
			c = ((AbstractButton)source).getActionCommand();
		updateGroupState(c == null || !c.equals("sgroupState"));
	}
	
	// -- WindowListener implementation --------------------------------------
	
	public void windowOpened(WindowEvent ev) { }
	/**
	 * Sends the close request to the main dialog or to the size dialog, depending on which window
	 * fired it.
	 */
	public synchronized void windowClosing(WindowEvent ev)
	{
		Object source = ev.getSource();
		if (source == dialog)
			closeWindow();
		else if (source == sizeDialog)
			closeSizeDialog();
	}
	public void windowClosed(WindowEvent ev) { }
	public void windowIconified(WindowEvent ev) { }
	public void windowDeiconified(WindowEvent ev) { }
	public void windowActivated(WindowEvent ev) { }
	public void windowDeactivated(WindowEvent ev) { }
	
	// --- closeWindow() ------------------------------------------------------
	
	private void closeWindow()
	{
		// Closing unchecks the linked menu items, hides through the SketchPanel, clears pending
		// shows and disposes any open size dialog.
		for (int i = 0; i < checkBoxItems.length; i++)
			if (checkBoxItems[i] != null)
				checkBoxItems[i].setSelected(false);
		sketchPanel.hideWindow(dialog);
		showRequests = 0;
		closeSizeDialog();
	}
	
	// --- showHelp() ---------------------------------------------------------
	
	protected void showHelp()
	{
		// The hourglass is always ended in finally. Without an applet, the help module is loaded
		// and shown the classpath resource. With an applet, the browser opens the path resolved
		// against the code base in a new window. A SecurityException goes to firewallError.
		sketchPanel.beginHourglass();
		Applet applet = sketchPanel.getApplet();
		MolPanel molPanel = null;
		
		try {
			CallbackIface helpBuddy = null;
			
			String path = resourceBundle.getString("helpFile");
			
			if (applet == null) {
				// The leading "/" resolves the path from the classpath root rather than from this
				// class's package.
				URL url = getClass().getResource("/" + path);
				helpBuddy = (CallbackIface)
					MarvinModule.load("common.swing.Help", sketchPanel);
				helpBuddy.callback("setMolPanel", sketchPanel);
				helpBuddy.callback("showURL", url);
			} else {
				URL base = applet.getCodeBase();
				URL url = null;
				try {
					url = new URL(base, path);
					applet.getAppletContext().showDocument(url, "_blank");
				} catch (MalformedURLException ex) {
					ex.printStackTrace();
				}
			}
		} catch (SecurityException ex) {
			sketchPanel.firewallError(ex, null);
		} finally {
			sketchPanel.endHourglass();
		}
	}
	
	// -- Manage Size Dialog -------------------------------------------------
	
	private void closeSizeDialog()
	{
		// Disposing and clearing the reference makes the next request build a fresh dialog.
		// Zeroing the counter sends later Timer ticks to the show branch instead.
		if (sizeDialog != null) {
			sizeDialog.setVisible(false);
			sizeDialog.dispose();
			sizeDialog = null;
		}
		sizeDialogRequests = 0;
	}
	
	/**
	 * Prompts the user for a new template grid size.
	 */
	private void showSizeDialog()
	{
		int ncolumns;
		
		// The dialog is owned by the main dialog and is modal, so setVisible(true) at the end does
		// not return until it is hidden.
		JDialog d = new JDialog(dialog);
		sizeDialog = d;
		d.setModal(true);
		
		Container c = d.getContentPane();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		c.setLayout(gbl);
		
		FontMetrics fontMetrics = sketchPanel.getFontMetrics(sketchPanel.getFont());
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Pads the label by the width of "aa" in the SketchPanel font.
		gbc.ipadx = fontMetrics.stringWidth("aa");
		gbl.setConstraints(c.add(new JLabel("Columns:")), gbc);
		// Prefilled with the current column count and fully selected, so typing replaces it.
		ncolumns = computeColumnCount();
		columnsField = new JTextField(String.valueOf(ncolumns));
		columnsField.setName("sizeDialog.columnsTxt");
		columnsField.addActionListener(this);
		// Lets keyReleased recheck validity on each key and handle Escape.
		MolPanel.allowKeyListener(columnsField, this);
		columnsField.selectAll();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx ++;
		gbl.setConstraints(c.add(columnsField), gbc);
		gbc.gridy ++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		JPanel p = new JPanel();
		gbl.setConstraints(c.add(p), gbc);
		// OK and Cancel share a panel in row 1 spanning both columns.
		p.add(okButton = new JButton("OK"));
		okButton.setActionCommand("sizeDialog.okay");
		okButton.setMnemonic('O');
		okButton.addActionListener(this);
		AbstractButton cancelButton;
		p.add(cancelButton = new JButton("Cancel"));
		cancelButton.setActionCommand("sizeDialog.cancel");
		cancelButton.setMnemonic('C');
		cancelButton.addActionListener(this);

		d.addWindowListener(this);
		
		try {
			Method setLocRelTo = jDialogClass.getMethod("setLocationRelativeTo",
					new Class[] {componentClass});
			Object[] args = new Object[] {sketchPanel};
			setLocRelTo.invoke(d, args);
		} catch (Exception e) {
		}
		d.pack();
		d.setVisible(true);
	}
	
	/**
	 * Writes "sgroupState" on every template molecule that has S-groups and leaves the others
	 * untouched. Any state other than 0 or 1 becomes "ungroup".
	 */
	private void applyGroupState(int state)
	{
		String stateStr;
		
		if (state == GROUP_EXPAND) {
			stateStr = "expand";
		} else if (state == GROUP_CONTRACT) {
			stateStr = "contract";
		} else {
			stateStr = "ungroup";
		}
		for (int i = 0; i < templatePanel.getComponentCount(); i++) {
			TemplateButton button = (TemplateButton)templatePanel.getComponent(i);
			Molecule m = button.getMolecule();
			if (m.getSgroupCount() != 0)
				m.setProperty("sgroupState", stateStr);
		}
	}
	
	/**
	 * Only the first selected button matters, and the combo is enabled only when its molecule has
	 * S-groups. With updateCombo, the molecule's state is read into the combo and the button.
	 * Otherwise the combo index is applied to that button and to every template. With no selected
	 * button, the combo is disabled.
	 */
	private void updateGroupState(boolean updateCombo)
	{
		for (int i = 0; i < templatePanel.getComponentCount(); i++) {
			TemplateButton b = (TemplateButton)templatePanel.getComponent(i);
			if (b.isSelected()) {
				Molecule mol = b.getMolecule();
				boolean enabled = mol.getSgroupCount() != 0;
				groupStateBox.setEnabled(enabled);
				
				if (updateCombo) {
					String propStr = mol.getProperty("sgroupState");
					if (propStr == null) {
						String prop;
						// A legacy "ungroup" property is converted and then removed: "true"
						// becomes "ungroup" and any other value becomes "expand". Without either
						// property, the default is "ungroup", stored only if the molecule has
						// S-groups.
						if ((prop = mol.getProperty("ungroup")) != null) {
							propStr = prop.equals("true") ? "ungroup" : "expand";
							mol.setProperty("ungroup", (String)null);
						} else
							propStr = "ungroup";
						if (enabled)
							mol.setProperty("sgroupState", propStr);
					}
					// Any value other than "ungroup" or "contract" maps to Expand. For example,
					// "expand" gives index 0.
					int selected =
							propStr.equals("ungroup") ? GROUP_UNGROUP :
							propStr.equals("contract") ? GROUP_CONTRACT :
								GROUP_EXPAND;
					applyGroupStateToButton(b, selected);
					groupStateBox.setSelectedIndex(selected);
					
				} else if (enabled) {
					int selected = groupStateBox.getSelectedIndex();
					applyGroupStateToButton(b, selected);
					applyGroupState(selected);
				}
				return;
			}
		}
		groupStateBox.setEnabled(false);
	}
	
	/**
	 * Only MoleculeSM modes change. The mode is cloned, so the button's previous mode object is
	 * left as it was. Contract also moves the molecule to its computed centre. The new mode goes
	 * onto the button and becomes the SketchPanel's active mode.
	 */
	private void applyGroupStateToButton(TemplateButton button, int state)
	{
		SketchMode m = button.getMode();
		if (m == null || !(m instanceof MoleculeSM))
			return;

		SketchMode newMode;
		if (state == GROUP_EXPAND) {
			newMode = (SketchMode)m.clone();
			removeSgroupLigands(newMode.toMolecule());
		} else if (state == GROUP_UNGROUP) {
			newMode = (SketchMode)m.clone();
			Molecule mol = newMode.toMolecule();
			mol.ungroupSgroups();
		} else {
			newMode = (SketchMode)m.clone();
			Molecule mol = newMode.toMolecule();
			mol.contractSgroups();
			removeSgroupLigands(mol);
			mol.setLocation(mol.calcCenter());
		}
		button.setSketchMode(newMode);
		sketchPanel.setSketchMode(newMode, false, false, false, false);
	}
	
	/**
	 * getSgroupLigands returning null means there is nothing to remove.
	 */
	private static void removeSgroupLigands(Molecule m)
	{
		MolAtom[] sgroupLigands = m.getSgroupLigands();
		if (sgroupLigands == null)
			return;
		for (int i = 0; i < sgroupLigands.length; i++)
			m.removeNode(sgroupLigands[i]);
	}
	
	// -- KeyListener implementation -----------------------------------------
	
	public void keyReleased(KeyEvent ev)
	{
		// Escape cancels the size dialog; any other key release enables OK only while the text is
		// valid.
		if (ev.getSource() == columnsField) {
			if (ev.getKeyCode() == KeyEvent.VK_ESCAPE)
				closeSizeDialog();
			else
				okButton.setEnabled(isColumnCountValid());
		}
	}
	
	public void keyPressed(KeyEvent ev) { }
	
	public void keyTyped(KeyEvent ev) { }
	
	/**
	 * Valid means an integer from 1 up to the number of template buttons. With 6 buttons, "3"
	 * passes, while "0", "7" and "abc" fail.
	 */
	private boolean isColumnCountValid()
	{
		try
		{
			int n = Integer.parseInt(columnsField.getText());
			return n > 0 && n <= templatePanel.getComponentCount();
		}
		catch (NumberFormatException ex) {
			return false;
		}
	}
	
	/**
	 * Lays the buttons out row by row. (i / n * n == i) is true when i is a multiple of n.
	 * Starting from x = y = -1 with n = 3 and 7 buttons gives positions
	 * (0,0),(1,0),(2,0),(0,1),(1,1),(2,1),(0,2).
	 */
	private void applyColumnCount()
	{
		try
		{
			int columnsPerRow = Integer.parseInt(columnsField.getText());
			GridBagLayout gbl = (GridBagLayout)templatePanel.getLayout();
			int x = -1, y = -1;
			int componentCount = templatePanel.getComponentCount();
			for (int i = 0; i < componentCount; i++) {
				TemplateButton b = (TemplateButton)templatePanel.getComponent(i);
				Molecule bMol = b.getMolecule();
				GridBagConstraints gbc = gbl.getConstraints(b);
				if (i / columnsPerRow * columnsPerRow == i) {
					x = 0; y++;
				} else
					x++;
				gbc.gridx = x;
				gbc.gridy = y;
				gbl.setConstraints(b, gbc);
				b.invalidate();
				b.repaint();
			}
			// Pads the first row with empty-molecule buttons up to columnsPerRow. componentAdded
			// gives them listeners, and componentCount grows so the next loop covers them.
			for (int i = componentCount; i < columnsPerRow; i++) {
				TemplateButton b = sketchPanel.createTemplateButton(showMenuBar);
				b.setMolecule(new Molecule());
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = i;
				gbc.gridy = 0;
				gbc.gridwidth = 1;
				gbc.gridheight = 1;
				gbc.fill = GridBagConstraints.BOTH;
				gbc.weighty = 1;
				gbc.weightx = 1;
				templatePanel.add(b);
				gbl.setConstraints(b, gbc);
				componentCount++;
			}
			for (int i = 0; i < componentCount; i++) {
				TemplateButton b = (TemplateButton)templatePanel.getComponent(i);
				Molecule bMol = b.getMolecule();
				// "E" marks a molecule that ends a full row: with 3 columns, i = 2 and i = 5 get
				// "E", and every other index, including a trailing partial row, is cleared to
				// null.
				bMol.setProperty("endrow", (i + 1) / columnsPerRow * columnsPerRow == i + 1 ? "E" : null);
			}
			// Resize to the new grid, then tell the SketchPanel the templates changed. Bad numbers
			// are ignored, and the size dialog closes either way.
			dialog.pack();
			
			sketchPanel.templateChanged(templatePanel, false);
		} catch (NumberFormatException ex) {
		}
		closeSizeDialog();
	}
	
	/**
	 * Computes the number of cells per row.
	 */
	private int computeColumnCount()
	{
		// Columns equal the largest gridx plus one. Buttons at gridx 0, 1 and 2 give 3, and an
		// empty panel gives 1.
		int maxGridX = 0;
		GridBagLayout gbl = (GridBagLayout)templatePanel.getLayout();
		for (int i = 0; i < templatePanel.getComponentCount(); i++) {
			TemplateButton b = (TemplateButton)templatePanel.getComponent(i);
			GridBagConstraints gbc = gbl.getConstraints(b);
			if (gbc.gridx > maxGridX)
				maxGridX = gbc.gridx;
		}
		return maxGridX + 1;
	}
	
	// -- Manage button-activity ---------------------------------------------
	
	/**
	 * (Re)Attaches the <code>itemListener</code> to the buttons contained in
	 * the <code>templatePanel</code>.
	 */
	private void refreshItemListeners()
	{
		// Removing first keeps repeated calls from stacking duplicate listeners, since Swing
		// allows the same listener to be added twice.
		JPanel pane = templatePanel;
		for (int i = 0; i < pane.getComponentCount(); i++) {
			TemplateButton b = (TemplateButton)pane.getComponent(i);
			b.removeItemListener(this);
			b.addItemListener(this);
		}
	}
	
	/**
	 * Every child of the template panel must be a TemplateButton; the cast depends on it.
	 */
	private void attachItemListener(Component b)
	{
		TemplateButton b1 = (TemplateButton)b;
		b1.setAppendMode(alternateMode);
		b1.removeItemListener(this);
		b1.addItemListener(this);
	}
	
	/**
	 * Attaches an <code>itemListener</code> to every button contained in
	 * the <code>templatePanel</code>.
	 */
	private void attachListenersToButtons()
	{
		JPanel pane = templatePanel;
		for (int i = 0; i < pane.getComponentCount(); i++)
			attachItemListener(pane.getComponent(i));
	}
	
	/**
	 * Switching mode pushes the new append mode to every button already present.
	 */
	private void setAlternateMode(boolean flag)
	{
		alternateMode = flag;
		attachListenersToButtons();
	}
	
	// -- ContainerListener implementation -----------------------------------
	
	public void componentAdded(ContainerEvent ev)
	{
		// New buttons get the current append mode and this item listener.
		attachItemListener(ev.getChild());
	}
	
	public void componentRemoved(ContainerEvent ev)
	{
	}
	
	// -- Data members -------------------------------------------------------
	
	static Class jDialogClass;
	static Class dialogClass;
	static Class componentClass;
	
	/**
	 * Resolved once, when the class is initialised; a missing class surfaces as
	 * NoClassDefFoundError.
	 */
	static
	{
		jDialogClass = loadClass("javax.swing.JDialog");
		dialogClass = loadClass("java.awt.Dialog");
		componentClass = loadClass("java.awt.Component");
	}
	
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe)
		{
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
