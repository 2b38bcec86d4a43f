/*
 * Collects the settings for a data group (field name, value, query operator, units, tag, placement
 * and display limits) in a Swing dialog and hands them to the sketch editor as one delimited
 * string. A host drives it through callback: "setSketchPanel" builds the dialog, "setEditorAction"
 * picks the edit action, "setDataSgroup" fills or resets the fields, and "show" packs the dialog
 * and displays it after a short timer. "setSketchPanel" must come first, since the components that
 * the other commands touch are created there. The OK action encodes the fields with encodeSettings
 * and runs editor.edit with the current data group attached. The static fieldNames and unitNames
 * vectors back the editable combos of every instance and grow as new names are used.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.Border;

/***********************************************************************
*
*	Parameters dialog for attaching data to a molecule
*
***********************************************************************/
public class AttachDataDialog implements CallbackIface,	Serializable,
					 WindowListener, ActionListener, KeyListener
{
	/**
	 * Loaded once for all instances in the static block; if the bundle is missing, the JVM exits
	 * before any dialog exists.
	 */
	private static final ResourceBundle resources;	// resources
	// static strings, constants
	private static final String[] queryOps = {
		"none", "<", ">", "<=", ">=", "<>", "between", "like", "contains", "="
	};
	// static members
	private static Vector fieldNames = new Vector(); // default field names
	/**
	 * Starts with one empty entry added in the static block, so index 0 of unitsCombo means no
	 * unit; encodeSettings and updateFieldsFromDataSgroup append unseen units.
	 */
	private static Vector unitNames =
			new Vector();
	
	// members
	private SketchPanel sketchPanel;
	/**
	 * Set by the "show" command and cleared by "setSketchPanel".
	 */
	private Molecule molecule;
	/**
	 * Stays null until initDialog picks an owner window, and is then reused for every later show.
	 */
	private JDialog dialog = null;
	private MAction okAction, cancelAction;

	// UI components
	private JComboBox fieldCombo;
	private JTextArea valueArea;
	private JComboBox queryCombo;
	private JComboBox unitsCombo;
	private JTextField tagField;
	private JRadioButton absolutePlacementButton;
	private JRadioButton relativePlacementButton;
	private JRadioButton attachedPlacementButton;
	private JCheckBox unitsCheckBox;
	private JTextField displayLinesField;
	private JTextField displayCharsField;

	// other
	private DataSgroup dataSgroup;
	/**
	 * Set through the "setEditorAction" command and passed unchanged as the first argument of
	 * editor.edit on OK.
	 */
	private int editorAction;
	/**
	 * Enabled only while isInputValid holds, and rechecked on key releases and combo actions.
	 */
	private ActionButton okButton;


	static {
		// initialize static fields
		ResourceBundle res = null;
		try {
			res = MolPanel.getResourceBundle(
				AttachDataDialog.class.getName());
		} catch(MissingResourceException ex) {
			System.err.println("AttachDataDialog.properties not found");
			// Exiting here keeps the later static code from calling getString on a null bundle.
			System.exit(1);
		}
		resources = res;

		// get default names
		String defaultNames = res.getString("defaultNames");
		// The empty first entry lets the reset path select index 0 to mean no field name.
		fieldNames.add("");
		// Default StringTokenizer delimiters split on whitespace, so a name in defaultNames cannot
		// contain spaces.
		StringTokenizer st = new StringTokenizer(defaultNames);
		while (st.hasMoreTokens()) {
			String str = st.nextToken();
			fieldNames.add(str);
		}
		// add empty unit
		unitNames.add("");
	}

	/**
	 * Constructor
	 */
	public AttachDataDialog() {
		ResourceBundle res = resources;

		okAction = new MAction("ok", res.getString("okLabel"));
		okAction.addActionListener(this);

		cancelAction = new MAction("cancel", res.getString("cancelLabel"));
		cancelAction.addActionListener(this);
	}

	/**
	 * Callback
	 */
	public Object callback(String command_name, Object o) {
		// Any exception, such as a ClassCastException from a wrong argument type, is returned as
		// the result instead of thrown; unknown commands and successful commands other than
		// "getDataSgroup" return null.
		try {
			// set editor
			if (command_name.equals("setSketchPanel")) {
				sketchPanel = (SketchPanel)o;
				this.molecule = null;
				// Creates every component; "setDataSgroup" and "show" dereference them, so this
				// command must be sent first.
				initDialog();
			} else if (command_name.equals("setEditorAction")) {
				editorAction = ((Integer)o).intValue();
			} else if (command_name.equals("show")) {
				this.molecule = (Molecule)o;
				showDialog();
			} else if (command_name.equals("setDataSgroup")) {
				dataSgroup = (DataSgroup)o;
				// A null group resets the form to defaults rather than leaving the previous
				// values.
				updateFieldsFromDataSgroup();
			} else if (command_name.equals("getDataSgroup")) {
				return dataSgroup;
			}

		} catch (Exception ex) {
			return ex;
		}
		return null;
	}

	private String encodeSettings() {
		ResourceBundle res = resources;
		StringBuffer buf = new StringBuffer(300);
		String str;
		
		buf.append(absolutePlacementButton.isSelected());
		buf.append('\u9999');

		str = valueArea.getText();
		buf.append(str);
		buf.append('\u9999');

		buf.append(!attachedPlacementButton.isSelected());
		buf.append('\u9999');

		// display characters
		str = displayCharsField.getText();
		String dispAll = res.getString("dispAllValue");
		// The comparison ignores case, and any other text must parse as an int or this throws; the
		// OK button is enabled only after isInputValid accepts both display fields.
		buf.append((str.equalsIgnoreCase(dispAll)) ? 0 : Integer.parseInt(str));
		buf.append('\u9999');
	
		// display lines
		str = displayLinesField.getText();
		buf.append((str.equalsIgnoreCase(dispAll)) ? 0 : Integer.parseInt(str));
		buf.append('\u9999');

		// field
		str = (String) fieldCombo.getSelectedItem();
		// A newly typed name joins the shared list so later dialogs offer it.
		if (!fieldNames.contains(str)) fieldNames.add(str);
		buf.append(str);
		buf.append('\u9999');

		// operation
		str = (String) queryCombo.getSelectedItem();
		// This slot only says whether an operator is set; the next slot carries the operator text
		// itself.
		buf.append(str.equals("none") ? "none" : "mQ");
		buf.append('\u9999');

		buf.append(str);
		buf.append('\u9999');

		// tag
		str = tagField.getText();
		// Only the first character of the tag is kept, and an empty tag becomes a single space.
		buf.append(str.length()==0 ? ' ' : str.charAt(0));
		buf.append('\u9999');

		buf.append(unitsCheckBox.isSelected());
		buf.append('\u9999');

		str = (String) unitsCombo.getSelectedItem();
		if (str != null && !unitNames.contains(str)) unitNames.add(str);
		buf.append((str == null || str.length() == 0) ? "\u9998" : str);

		return buf.toString();
	}

	/**
	 * Updates dialog components from dataSgroup
	 */
	private void updateFieldsFromDataSgroup() {
		// The reset restores the same defaults the components start with: absolute placement,
		// units shown, and both display limits set to dispAllValue.
		if (dataSgroup == null) {
			// clear
			fieldCombo.setSelectedIndex(0);
			fieldCombo.getEditor().selectAll();
			valueArea.setText("");
			queryCombo.setSelectedIndex(0);
			unitsCombo.setSelectedIndex(0);
			tagField.setText("");
			relativePlacementButton.setSelected(false);
			attachedPlacementButton.setSelected(false);
			absolutePlacementButton.setSelected(true);
			unitsCheckBox.setSelected(true);
			displayLinesField.setText(resources.getString("dispAllValue"));
			displayCharsField.setText(resources.getString("dispAllValue"));
		} else {
			// The name is added to the shared list first so the combo can select it as a known
			// item.
			if (!fieldNames.contains(dataSgroup.getFieldName()))
				fieldNames.add(dataSgroup.getFieldName());
			fieldCombo.setSelectedItem(dataSgroup.getFieldName());
			fieldCombo.getEditor().selectAll();
			valueArea.setText(dataSgroup.getData());

			if (dataSgroup.getQueryOp() != null)
				queryCombo.setSelectedItem(dataSgroup.getQueryOp());
			else queryCombo.setSelectedIndex(0);

			if (dataSgroup.getUnits() != null) {
				if (!unitNames.contains(dataSgroup.getUnits())) {
					unitNames.add(dataSgroup.getUnits());
				}
				unitsCombo.setSelectedItem(dataSgroup.getUnits());
			} else
				unitsCombo.setSelectedIndex(0);

			tagField.setText(String.valueOf(dataSgroup.getTag()));
			// Detached plus absolute maps to absolute, detached plus not absolute to relative, and
			// not detached to attached, which mirrors the first and third slots of encodeSettings.
			relativePlacementButton.setSelected(dataSgroup.isDataDetached() &&
							    !dataSgroup.
							    isAbsolutePlacement());
			attachedPlacementButton.setSelected(!dataSgroup.isDataDetached());
			absolutePlacementButton.setSelected(dataSgroup.isDataDetached() &&
							    dataSgroup.
							    isAbsolutePlacement());
			unitsCheckBox.setSelected(dataSgroup.isUnitDisplayed());
			// A count of 0 means all lines and is shown as dispAllValue, the reverse of
			// encodeSettings writing 0 for that text.
			if (dataSgroup.getDisplayedLines() == 0) {
				displayLinesField.setText(resources.getString("dispAllValue"));
			} else {
				displayLinesField.setText(String.valueOf(dataSgroup.
									 getDisplayedLines()));
			}
			if (dataSgroup.getDisplayedChars() == 0) {
				displayCharsField.setText(resources.getString("dispAllValue"));
			} else {
				displayCharsField.setText(String.valueOf(dataSgroup.
									 getDisplayedChars()));
			}
			// Only this branch recomputes the OK state; the reset branch leaves the button as it
			// was.
			updateOkButtonState();
		}
	}

	private void updateOkButtonState() {
		okButton.setEnabled(isInputValid());
	}

	/**
	 * Creates dialog, main panel, subpanels
	 */
	private void initDialog() {
		ResourceBundle res = resources;
		// window
		Component window = this.sketchPanel;
		// Walks up the parent chain to the nearest enclosing Window, or to null if there is none.
		while (window != null) {
			if (window instanceof Window) break;
			window = window.getParent();
		}
		// Reflection looks for a public JDialog constructor taking exactly one java.awt.Dialog and
		// calls it with the owner; if none is found or the call fails, the search goes on up the
		// chain to a Frame.
		if (window instanceof Dialog) {
			// window is a dialog -> try to make a dialog with a dialog parent
			Constructor[] consts = null;
			try {
				consts = (jDialogClass == null ? (jDialogClass = classForName("javax.swing.JDialog")) : jDialogClass).getConstructors();
				for (int i = 0; i < consts.length && dialog == null; i++) {
					Class[] types = consts[i].getParameterTypes();
					if (types.length == 1 && 
						types[0] == (dialogClass == null ? (dialogClass = classForName("java.awt.Dialog")) : dialogClass))
					{
						dialog = (JDialog)consts[i].newInstance(new Object[]{window});
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (dialog == null) {
				while (window != null) {
					if (window instanceof Frame) break;
					window = window.getParent();
				}
			}
		}
		// Only this Frame-owner path calls setModal(true).
		if (window instanceof Frame) {
			// or just create a dialog with a frame parent
			dialog = new JDialog((Frame) window);
			dialog.setModal(true);
		}
		dialog.setTitle(res.getString("title"));
		dialog.setResizable(false);
		
		/* Create the entry dialog */
		layoutComponents();
		// Clears any group left from an earlier panel, so the form starts with no group attached.
		dataSgroup = null;
	}

	private void layoutComponents() {
		Container contentPane = dialog.getContentPane();

		GridBagLayout gb = new GridBagLayout();
		contentPane.setLayout(gb);
		// Row 0 holds the field panel and the appearance panel side by side, with both stretching
		// in each direction.
		GridBagConstraints c = createDefaultConstraints();
	
		// second row
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets.top = 5;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 0;
		JPanel panel = createFieldPanel();
		Component comp;
		comp = contentPane.add(panel);
		gb.setConstraints(comp, c);
		
		c.gridx++;
		panel = createAppearancePanel();
		comp = contentPane.add(panel);
		gb.setConstraints(comp, c);

		// third row - buttons
		c.gridx = 0;
		c.weightx = 2;
		c.anchor = GridBagConstraints.SOUTH;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.top = 2;
		c.insets.bottom = 1;
		c.weighty = 0;
		// The button row goes on row 1; createButtonPanel adds the panel to the content pane
		// itself, so only its constraints are set here.
		c.gridy++;
		panel = createButtonPanel(dialog);
		gb.setConstraints(panel, c);
	}

	/**
	 * The OK button starts disabled until the first validation passes.
	 */
	private JPanel createButtonPanel(JDialog dialog) {
		JPanel panel = new JPanel();
		Container contentPane = dialog.getContentPane();
		Component comp = contentPane.add(panel);
		okButton = new ActionButton(okAction);
		okButton.setMnemonic('O');
		okButton.setEnabled(false);
		panel.add(okButton);
		comp = new ActionButton(cancelAction);
		panel.add(comp);
		((AbstractButton)comp).setMnemonic('C');

		return panel;
	}

	private JPanel createFieldPanel() {
		ResourceBundle res = resources;
		JPanel panel = createTitledPanel(res.getString("fieldLabel"));
		GridBagLayout gb = new GridBagLayout();
		panel.setLayout(gb);
		GridBagConstraints c = createDefaultConstraints();
		Component comp;
		
		c.insets.right = 10;
		JLabel label = new JLabel(res.getString("nameLabel"));
		comp = panel.add(label);
		gb.setConstraints(comp, c);
		c.gridx++;
		// Both the combo's action events and key releases in its editor reach this object and
		// trigger updateOkButtonState.
		fieldCombo = new JComboBox(fieldNames);
		fieldCombo.setEditable(true);
		fieldCombo.addActionListener(this);
		fieldCombo.getEditor().getEditorComponent().addKeyListener(this);
		comp = panel.add(fieldCombo);
		gb.setConstraints(comp, c);

		c.gridy++;
		c.gridx=0;
		c.insets.top = 5;
		label = new JLabel(res.getString("valueLabel"));
		comp = panel.add(label);
		gb.setConstraints(comp, c);
		c.gridx++;
		// A text area 4 rows by 16 columns, with both scrollbars always shown.
		valueArea = new JTextArea(4, 16);
		valueArea.addKeyListener(this);
		JScrollPane scroller = new JScrollPane(valueArea,
							       JScrollPane.
							       VERTICAL_SCROLLBAR_ALWAYS,
							       JScrollPane.
							       HORIZONTAL_SCROLLBAR_ALWAYS);
		comp = panel.add(scroller);
		gb.setConstraints(comp, c);

		c.gridy++;
		c.gridx = 0;
		label = new JLabel(res.getString("queryLabel"));
		comp = panel.add(label);
		gb.setConstraints(comp, c);
		c.gridx++;
		// The query combo is not editable, so its selection is always one of queryOps, with index
		// 0 being "none".
		Vector strList = new Vector(queryOps.length);
		for (int i = 0; i < queryOps.length; i++) strList.add(queryOps[i]);
		queryCombo = new JComboBox(strList);
		comp = panel.add(queryCombo);
		gb.setConstraints(comp, c);

		c.gridy++;
		c.gridx = 0;
		label = new JLabel(res.getString("unitsLabel"));
		comp = panel.add(label);
		gb.setConstraints(comp, c);
		c.gridx++;
		// Editable, so a unit typed here can be new; encodeSettings then adds it to unitNames.
		unitsCombo = new JComboBox(unitNames);
		unitsCombo.setEditable(true);
		comp = panel.add(unitsCombo);
		gb.setConstraints(comp, c);

		c.gridy++;
		c.gridx = 0;
		label = new JLabel(res.getString("tagLabel"));
		comp = panel.add(label);
		gb.setConstraints(comp, c);
		c.gridx++;
		// The field is one column wide but does not limit input; encodeSettings keeps only the
		// first character.
		tagField = new JTextField(1);
		comp = panel.add(tagField);
		gb.setConstraints(comp, c);
				
		return panel;
	}

	private JPanel createAppearancePanel() {
		JPanel panel = createTitledPanel(resources.getString("appearanceLabel"));
		GridBagLayout gb = new GridBagLayout();
		panel.setLayout(gb);
		GridBagConstraints c = createDefaultConstraints();
		JPanel subpanel;
		Component comp;

		c.insets.right = 10;
		subpanel = createPlacementPanel();
		comp = panel.add(subpanel);
		gb.setConstraints(comp, c);

		c.gridy++;
		subpanel = createDisplayPanel();
		comp = panel.add(subpanel);
		gb.setConstraints(comp, c);

		return panel;
	}

	private JPanel createDisplayPanel() {
		ResourceBundle res = resources;
		JPanel panel = createTitledPanel(res.getString("displayLabel"));
		GridBagLayout gb = new GridBagLayout();
		panel.setLayout(gb);
		GridBagConstraints c = createDefaultConstraints();
		Component comp;

		c.insets.right = 10;
		unitsCheckBox = new JCheckBox(res.getString("dUnitsLabel"));
		unitsCheckBox.setSelected(true);
		unitsCheckBox.addKeyListener(this);
		comp = panel.add(unitsCheckBox);
		gb.setConstraints(comp, c);

		c.gridy++;
		comp = panel.add(new JLabel(res.getString("dispLinesLabel")));
		gb.setConstraints(comp, c);
		c.gridx++;
		// Both display fields start at dispAllValue, meaning no limit.
		displayLinesField = new JTextField(res.getString("dispAllValue"));
		displayLinesField.addKeyListener(this);
		comp = panel.add(displayLinesField);
		gb.setConstraints(comp, c);

		c.gridy++;
		c.gridx = 0;
		c.insets.top = 5;
		comp = panel.add(new JLabel(res.getString("dispCharsLabel")));
		gb.setConstraints(comp, c);
		c.gridx++;
		displayCharsField = new JTextField(res.getString("dispAllValue"));
		displayCharsField.addKeyListener(this);
		comp = panel.add(displayCharsField);
		gb.setConstraints(comp, c);
		
		return panel;
	}

	private JPanel createPlacementPanel() {
		ResourceBundle res = resources;
		JPanel panel = createTitledPanel(res.getString("placementLabel"));

		// absolute
		absolutePlacementButton = new JRadioButton(res.getString("absolutePlLabel"));
		absolutePlacementButton.setSelected(true);
		panel.add(absolutePlacementButton);
		// relative
		relativePlacementButton = new JRadioButton(res.getString("relativePlLabel"));
		panel.add(relativePlacementButton);
		// attached
		attachedPlacementButton = new JRadioButton(res.getString("attachedPlLabel"));
		panel.add(attachedPlacementButton);

		// The group makes the three placement buttons mutually exclusive.
		ButtonGroup bgroup = new ButtonGroup();
		bgroup.add(absolutePlacementButton);
		bgroup.add(relativePlacementButton);
		bgroup.add(attachedPlacementButton);
		
		return panel;
	}

	/**
	 * Centres the dialog on the sketch panel, repeats the call through reflection while ignoring
	 * any failure, and packs it. It then starts a one-shot 20 ms Timer whose event, handled in
	 * actionPerformed, calls sketchPanel.showWindow.
	 */
	private void showDialog() {
		dialog.setLocationRelativeTo(sketchPanel);

		try {
			(jDialogClass == null ? (jDialogClass = classForName("javax.swing.JDialog")) : jDialogClass).getMethod("setLocationRelativeTo", new Class[] {
			(componentClass == null ? (componentClass = classForName("java.awt.Component")) : componentClass)}).invoke(dialog, new Object[] {sketchPanel});
		} catch (Exception ex) {}
		
		dialog.pack();

		Timer timer = new Timer(20,this);
		timer.setRepeats(false);
		timer.start();
	}

	/**
	 *	WindowListener implementation
	 */
	public void windowOpened(WindowEvent e) {}
	/**
	 * Closes the dialog through closeDialog and then notifies the sketch panel a second time.
	 */
	public synchronized void windowClosing(WindowEvent e) {
		closeDialog();
		sketchPanel.closeAttachDataDialog(dialog);
	}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}

	/**
	 *	ActionListener implementation
	 */
	public void actionPerformed(ActionEvent e) {
		// Timer events display the dialog; any other action command that is neither "ok" nor
		// "cancel", such as a field combo change, only revalidates.
		if (e.getSource() instanceof Timer) {
			// the delayed timer shows the dialog
			sketchPanel.showWindow(dialog);
		} else {
			String command = e.getActionCommand();
			if (command.equals("ok")) {
				// settings can be encoded as a string and passed to the editor
				String string = encodeSettings();
				MolEditor editor = sketchPanel.getEditor();
				// The data group is attached to the editor just for this edit call and detached
				// afterwards, with label moving turned off on both sides of the call.
				editor.setDataSgroupLabelMoving(false);
				editor.setDataSgroupObject(dataSgroup);
				editor.edit(editorAction, string);
				editor.setDataSgroupLabelMoving(false);
				editor.setDataSgroupObject(null);
				sketchPanel.closeAttachDataDialog(dialog);
			}
			else if (command.equals("cancel")) {
				closeDialog();
			}
			else { 
				updateOkButtonState();
			}
		}
	}

	/**
	 * Notifies the sketch panel and then hides the dialog, which stays built so later shows reuse
	 * it.
	 */
	private void closeDialog() {
		sketchPanel.closeAttachDataDialog(dialog);
		dialog.setVisible(false);
	}
	
	/**
	 * Validates input
	 * @return whether input is valid
	 */
	private boolean isInputValid() {
		// field name empty?
		String name = (String) fieldCombo.getEditor().getItem();
		// Reads the editor's current text rather than the selected item, so a name that is typed
		// but not yet committed already counts.
		if (name == null || name.length() == 0) return false;
		// field value empty?
		String value = valueArea.getText();
		if (value == null || value.length() == 0) return false;
		// valid numbers for char and rows ?
		ResourceBundle res = resources;
		// Each display field must equal dispAllValue, ignoring case, or parse as an int; negative
		// numbers pass this check.
		String str = displayCharsField.getText();
		String dispAll = res.getString("dispAllValue");
		if (!str.equalsIgnoreCase(dispAll)) {
			try {
				Integer.parseInt(str);	
			} catch (NumberFormatException ex) {
				return false;
			}
		}
	
		str = displayLinesField.getText();
		if (!str.equalsIgnoreCase(dispAll)) {
			try {
				Integer.parseInt(str);	
			} catch (NumberFormatException ex) {
				return false;
			}
		}
		return true;
	}

	// KeyListener impl
	public void keyPressed(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
		// Escape closes the dialog; any other key release rechecks the OK state.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			closeDialog();
			sketchPanel.closeAttachDataDialog(dialog);
			return;
		}	
		updateOkButtonState();
	}

	//---------- utilities for creating components ----------------//
	
	/**
	 *	Convenience method to create a JPanel with titled border
	 *	and a distance between title and workarea
	 */
	private JPanel createTitledPanel(String title) {
		// utility method to create a titled panel
		JPanel panel = new JPanel();
		// Puts a titled border outside and an empty border inside, leaving 0 pixels on top and 5
		// on the other sides.
		Border border = BorderFactory.createCompoundBorder(
					    BorderFactory.createTitledBorder(title),
					    BorderFactory.createEmptyBorder(0,5, 5, 5));
		panel.setBorder(border);
		
		return panel;
	}

	/**
	 *	Convenience method
	 */
	private static GridBagConstraints createDefaultConstraints() {
		// method to create constraints with default values
		GridBagConstraints c = new GridBagConstraints();
		// Every panel starts from cell (0,0), anchored to the top left, with no fill; callers then
		// adjust the copy they get.
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;

		return c;
	}

	static Class classForName(String s) {
		// A missing class is rethrown as the unchecked NoClassDefFoundError, so callers need no
		// checked-exception handling.
		try { return Class.forName(s); } 
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	/**
	 * Class objects cached on first use by initDialog and showDialog, through the conditional
	 * expressions at those calls.
	 */
	static Class jDialogClass, dialogClass, componentClass;
}
