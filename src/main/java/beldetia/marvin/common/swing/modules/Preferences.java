/*
 * Builds and runs a modal preferences dialog for a molecule panel. It has tabs for appearance
 * (look and feel, atom font, wireframe and ball-and-stick sizes), bond drawing, and sketch
 * options. A host first passes the panel through callback("setMolPanel") and then calls
 * callback("show"). That builds the widgets from the panel's current UserSettings and starts a
 * one-shot timer, whose event opens the dialog. While the dialog is open, numeric fields are
 * checked when they lose focus and kept in double fields. After the modal call returns,
 * applySettings writes every choice back to the MolPanel, but only when OK closed the dialog.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MolPainterCommon;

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
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public class Preferences implements CallbackIface, ActionListener, FocusListener, DispOptConstants {

	private static final boolean defaultEnabled = true;
	private static final boolean sketchEnabled = true;
	/**
	 * Resolved once in the static block; if it cannot be found, the JVM exits, so every later
	 * getString call has a bundle to use.
	 */
	private static final ResourceBundle bundle;
	/**
	 * Maps each name in fontNames to a plain 12-point Font; applySettings looks up the combo's
	 * selected name here.
	 */
	private static final Hashtable fontCache;
	private static final String[] fontNames;
	/**
	 * Set only through callback("setMolPanel") and read by every panel builder, so that command
	 * must come before "show".
	 */
	private MolPanel molPanel;
	/*
	 *  Main dialog window
	 */
	private JDialog dialog = null;
	/**
	 * Its selected tab's component name ("appearance", "bonds" or "sketch") tells restoreDefaults
	 * which group of widgets to reset.
	 */
	private JTabbedPane tabbedPane;
	/*
	 * Set to true when the dialog is shown and to false when the OK button is pressed.
	 * The current settings are changed only if it is false after the dialog closes.
	 */
	private boolean accepted;
	/*
	 * At lost focus event.
	 * True if field input had invalid value.
	 */
	private boolean invalidInput = false;
	/*
	 * Bonds panel
	 */
	private JRadioButton mdlWedgeButton;
	private JRadioButton daylightWedgeButton;
	/**
	 * Indexed in parallel with anyBondStyleNames, so button i stands for style name i in both
	 * arrays.
	 */
	private JRadioButton [] viewAnyBondButtons;
	private JRadioButton [] sketchAnyBondButtons;
	/*
	 * Appearance panel
	 */
	private JComboBox atomFontBox;
	/**
	 * Each double holds the last accepted positive value of its text field; focusLost updates it
	 * and applySettings reads it, never the field text.
	 */
	private double atomFontSize;
	private JTextField atomFontSizeField;
	private double wireThickness;
	private JTextField wireThicknessField;
	private double stickDiameter;
	private JTextField stickDiameterField;
	private double ballRadius;
	private JTextField ballRadiusField;
	/*
	 * Sketch panel
	 */
	private JCheckBox valenceErrorBox; // Highlight valence error
	private JCheckBox reactionErrorBox; // Highlight reaction error
	private JCheckBox bondDraggedBox;
	/*
	 * OK, CANCEL, RESTORE DEFAULTS panel
	 */
	private MAction okAction;
	private MAction cancelAction;
	private MAction restoreDefaultsAction;
	/*
	 * Last value of the bond dragged along option
	 */
	private boolean bondDraggedAlong;
	/*
	 * Browse LookAndFeels
	 */
	private JComboBox skinBox;
	/**
	 * Filled only by loadSkins, which runs only when Environment.isUrlFallbackEnabled() holds;
	 * every use of skinBox and skinClassNames is gated by the same check.
	 */
	private static String[] skinIds = null;
	/**
	 * Maps a look-and-feel ID, as shown in skinBox, to the class name that
	 * UIManager.setLookAndFeel needs.
	 */
	private static Hashtable skinClassNames = null;
	/*
	 * Command handled by the timer; set to "show" before the dialog opens.
	 */
	private String mode = null;
	/*
	 * The Java version, e.g. "1.4.2_04" or "1.5.0_01"
	 */
	private static final String javaVersion = System.getProperty("java.version");

	/*
	 * Look and feel in effect when the preferences object was created.
	 */
	public LookAndFeel DEFAULT_LOOKANDFEEL = UIManager.getLookAndFeel();

	static {
		
        ResourceBundle localBundle = null;
        try {
            // The class object is looked up by name and cached in preferencesClass; the bundle is
            // then requested under this class's fully qualified name.
            localBundle = MolPanel.getResourceBundle((Preferences.preferencesClass == null
                    ? (preferencesClass = loadClass("beldetia.marvin.common.swing.modules.Preferences"))
                    : Preferences.preferencesClass).getName());
        } catch (MissingResourceException ex) {
            System.err.println("Preferences.properties not found");
            // A missing bundle ends the whole program, so the static final bundle is never left
            // null.
            System.exit(1);
		}
        bundle = localBundle;

	/* default font list */
		fontNames = new String[3];
		fontNames[0] = "Serif";
		fontNames[1] = "SansSerif";
		fontNames[2] = "Monospaced";
		
		// Fonts are made once here, so choosing a font only looks up a shared Font rather than
		// building one.
		fontCache = new Hashtable();
		for (int i = 0; i < fontNames.length; i++)
			fontCache.put(fontNames[i], new Font(fontNames[i], Font.PLAIN, 12));
		
		if (Environment.isUrlFallbackEnabled()) {
			loadSkins();
		}
	}

	/**
	 * Installs each installed look and feel in turn just to read its ID, then puts back the one
	 * that was active. A look and feel that fails to install is skipped silently. Installed
	 * entries sharing an ID are kept once, under the first class name seen, so skinIds has no
	 * duplicates.
	 */
	private static void loadSkins() {
		UIManager.LookAndFeelInfo[] lfInfo = UIManager.getInstalledLookAndFeels();
		LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
		Vector skins = new Vector();
		skinClassNames = new Hashtable();

		for (int i = 0; i < lfInfo.length; i++) {
			try {
				UIManager.setLookAndFeel(lfInfo[i].getClassName());
				String skinId = UIManager.getLookAndFeel().getID();
				if (skins.indexOf(skinId) < 0) {
					skins.addElement(skinId);
					skinClassNames.put(skinId, lfInfo[i].getClassName());
				}
			} catch (Exception ex) {
			}
			try {
				// The original look and feel is restored after every attempt, so a failing entry
				// cannot leave the global UI switched.
				UIManager.setLookAndFeel(lookAndFeel);
			} catch (Exception ex) {
				System.err.println("Error during test LookAndFeel's");
			}
		}
		skinIds = new String[skins.size()];
		skins.copyInto(skinIds);
	}

	/**
	 * Builds the three button actions once per instance; the dialog itself is built anew on each
	 * "show".
	 */
	public Preferences() {
		okAction = new MAction("ok", MolPanel.GRESOURCES.getString("ok"));
		okAction.addActionListener(this);
		cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
		cancelAction.addActionListener(this);
		restoreDefaultsAction = new MAction("restoreDefaults", MolPanel.GRESOURCES.getString("restoreDefaults"));
		restoreDefaultsAction.addActionListener(this);
	}

	/**
	 * Commands other than "setMolPanel" and "show" are ignored, and null is always returned.
	 */
	public Object callback(String cmd, Object arg) {
		
		if (cmd.equals("setMolPanel")) {
			molPanel = (MolPanel) arg;
			
		} else if (cmd.equals("show")) {
		
			createDialog();
			dialog.pack();

			// setLocationRelativeTo is called through reflection; any exception is swallowed and
			// leaves the dialog at its default position.
			try {
				(dialogClass == null ? (dialogClass = loadClass("javax.swing.JDialog")) : dialogClass)
						.getMethod("setLocationRelativeTo", new Class[] {
								componentClass == null ? (componentClass = loadClass("java.awt.Component")) : componentClass })
						.invoke(dialog, new Object[] { molPanel });
			} catch (Exception ex) {
			}

            // The timer's event is handled in actionPerformed, which opens the dialog only while
            // mode is "show".
            mode = "show";

			// The modal dialog is opened from the timer's event 20 ms later rather than inside
			// this call, so callback returns before the blocking setVisible call runs.
			Timer timer = new Timer(20, this);
			timer.setRepeats(false);
			timer.start();
		}
		return null;
	}

	/**
	 * Walks up from molPanel to its enclosing Window so the modal dialog has a Dialog or Frame
	 * owner. The tabbed pane goes in row 1 and takes all extra space. The button panel goes in the
	 * row below with no vertical weight.
	 */
	private void createDialog() {

		Component win = molPanel;
		while(win != null && !(win instanceof Window)) {
			win = win.getParent();
		}
		if (win instanceof Dialog)
			dialog = new JDialog((Dialog) win, true);
		else if (win instanceof Frame)
			dialog = new JDialog((Frame) win, true);
		dialog.setTitle(bundle.getString("Preferences"));

		Container pane = dialog.getContentPane();
		GridBagLayout layout = new GridBagLayout();
		pane.setLayout(layout);
		GridBagConstraints c = createConstraints();

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets.top = 5;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 0;
		c.gridy += 1;

		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;

		// creates the tabbed pane and adds the panels.

		tabbedPane = new JTabbedPane();
		// Each tab builder reads molPanel.getUserSettings(), so the widgets start from the panel's
		// current values.
		tabbedPane.add(bundle.getString("Appearance"), createAppearancePanel());
		tabbedPane.add(bundle.getString("Bonds"), createBondsPanel());
		if (sketchEnabled) {
			tabbedPane.add(bundle.getString("Sketching"), createSketchPanel());
		}
		layout.setConstraints(tabbedPane, c);
		pane.add(tabbedPane);

		c.anchor = GridBagConstraints.SOUTH;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.top = 2;
		c.insets.bottom = 1;
		c.weighty = 0.0d;
		c.gridy++;

		// createButtonPanel has already added the panel to the content pane, so only its
		// constraints are set here.
		layout.setConstraints(createButtonPanel(dialog), c);
	}

	private JPanel createButtonPanel(final JDialog dialog) {
		JPanel buttonPanel = new JPanel();
		dialog.getContentPane().add(buttonPanel);
		buttonPanel.add(new ActionButton(okAction));
		buttonPanel.add(new ActionButton(cancelAction));
		buttonPanel.add(new ActionButton(restoreDefaultsAction));
		return buttonPanel;
	}

	/**
	 * The look-and-feel panel, when present, fills column 0 across three rows. The atom-symbol,
	 * wireframe and ball-and-stick panels stack in rows 0 to 2 of column 1.
	 */
	private JPanel createAppearancePanel() {

		JPanel appPanel = new JPanel();
		appPanel.setName("appearance");
		GridBagConstraints c = createConstraints();
		GridBagLayout layout;
		appPanel.setLayout(layout = new GridBagLayout());

		c.fill = GridBagConstraints.BOTH;
		c.gridheight = 3;

		if (Environment.isUrlFallbackEnabled()) {
			layout.setConstraints(appPanel.add(createUserInterfacePanel()), c);
		}

		c.weightx = 1.0;
		c.weighty = 1.0;
		// The three right-hand panels stay in column 1 even when the look-and-feel panel is left
		// out.
		c.gridx += 1;
		c.gridheight = 1;

		layout.setConstraints(appPanel.add(createAtomSymbolsPanel()), c);
		c.gridy++;
		layout.setConstraints(appPanel.add(createWireframePanel()), c);
		c.gridy++;
		layout.setConstraints(appPanel.add(createBallAndStickPanel()), c);

		return appPanel;

	}

	/**
	 * The atom size setting is stored in molecule units, while the field shows a point size;
	 * applySettings converts the other way.
	 */
	private JPanel createAtomSymbolsPanel() {

		UserSettings userSettings = molPanel.getUserSettings();
        ResourceBundle bundle = Preferences.bundle;
		JPanel panel = createTitledPanel(bundle.getString("AtomSymbols"));
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		GridBagConstraints c = createConstraints();
		c.insets.right = 10;

		layout.setConstraints(panel.add(new JLabel(bundle.getString("AtomFont"))), c);
		c.gridx++;
		panel.add(atomFontBox = new JComboBox(fontNames));
		layout.setConstraints(atomFontBox, c);
		atomFontBox.setActionCommand("atomFont");
		atomFontBox.addActionListener(this);
		// describeFont turns the current Font into a family name so it can match an entry in
		// fontNames.
		atomFontBox.setSelectedItem(describeFont(userSettings.getAtomFont()));
		c.gridx++;

		// calculate the atom font size from the setting, compared to the original 0.4 A
		// show it with at most three fraction digits
		atomFontSize = 12 * (userSettings.getAtomSize() / 0.4);
		layout.setConstraints(panel.add(new JLabel(bundle.getString("AtomFontSize"))), c);

		panel.add(atomFontSizeField = new JTextField(5));

		// The locale's NumberFormat is used only for this first display; values later written by
		// focusLost use String.valueOf.
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(3);
		String number = numberFormat.format(atomFontSize);
		atomFontSizeField.setText(number);
		atomFontSizeField.addFocusListener(this);

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx += 1;
		layout.setConstraints(atomFontSizeField, c);

		return panel;
	}

	private JPanel createWireframePanel() {
		UserSettings userSettings = molPanel.getUserSettings();
        ResourceBundle bundle = Preferences.bundle;
		JPanel panel = createTitledPanel(bundle.getString("Wireframe"));
		wireThickness = userSettings.getWireThickness();

		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);
		GridBagConstraints c = createConstraints();
		c.insets.right = 10;

		layout.setConstraints(panel.add(new JLabel(bundle.getString("WireThickness")+":")), c);
		panel.add(wireThicknessField = new JTextField(5));
		// The field shows the setting unformatted, through String.valueOf, unlike the atom font
		// size field.
		wireThicknessField.setText(String.valueOf(wireThickness));
		wireThicknessField.addFocusListener(this);

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx += 1;
		layout.setConstraints(wireThicknessField, c);

		return panel;
	}

	private JPanel createBallAndStickPanel() {
		UserSettings userSettings = molPanel.getUserSettings();
        ResourceBundle bundle = Preferences.bundle;
		JPanel panel = createTitledPanel(bundle.getString("BallAndStick"));
		stickDiameter = userSettings.getStickThickness();
		ballRadius = userSettings.getBallRadius();

		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);
		GridBagConstraints c = createConstraints();
		c.insets.right = 10;

		layout.setConstraints(panel.add(new JLabel(bundle.getString("StickDiameter") + ":")), c);
		panel.add(stickDiameterField = new JTextField(5));
		stickDiameterField.setText(String.valueOf(stickDiameter));
		stickDiameterField.addFocusListener(this);
		c.gridx += 1;
		layout.setConstraints(stickDiameterField, c);

		c.gridx = 0;
		c.gridy += 1;
		layout.setConstraints(panel.add(new JLabel(bundle.getString("BallRadius") + ":")), c);
		panel.add(ballRadiusField = new JTextField(5));

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx += 1;
		layout.setConstraints(ballRadiusField, c);
		// Like the other numeric fields, ball radius edits take effect only through focusLost.
		ballRadiusField.setText(String.valueOf(ballRadius));
		ballRadiusField.addFocusListener(this);

		return panel;
	}

	/**
	 * Lists the IDs found by loadSkins and preselects the ID of the look and feel now in use.
	 * Choosing another ID fires "appearanceSkin", which previews that look and feel on the dialog
	 * straight away.
	 */
	private JPanel createUserInterfacePanel() {

        ResourceBundle bundle = Preferences.bundle;
        JPanel panel = createTitledPanel(bundle.getString("UserInterface"));
		GridBagLayout layout;
		panel.setLayout(layout = new GridBagLayout());
		GridBagConstraints c = createConstraints();
		c.insets.right = 10;

		LookAndFeel lookAndFeel = UIManager.getLookAndFeel();

		layout.setConstraints(panel.add(new JLabel(bundle.getString("LookAndFeel") + ":")), c);
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx += 1;

		panel.add(skinBox = new JComboBox(skinIds));
		layout.setConstraints(skinBox, c);
		skinBox.setActionCommand("appearanceSkin");
		skinBox.addActionListener(this);
		skinBox.setSelectedItem(lookAndFeel.getID());

		return panel;
	}

	private JPanel createBondsPanel() {
		JPanel bondsPanel = new JPanel();
		bondsPanel.setName("bonds");
		GridBagConstraints c = createConstraints();
		GridBagLayout layout;
		bondsPanel.setLayout(layout = new GridBagLayout());
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		layout.setConstraints(bondsPanel.add(createDownWedgePanel()), c);
		c.gridx += 1;
		layout.setConstraints(bondsPanel.add(createAnyBondPanel()), c);
		return bondsPanel;
	}

	/**
	 * The option is selected only when the stored value equals "mdl" or "daylight" exactly. Any
	 * other value leaves both buttons unselected until the user picks one.
	 */
	private JPanel createDownWedgePanel() {
		UserSettings userSettings = molPanel.getUserSettings();
		JPanel panel = createTitledPanel(bundle.getString("downWedgeTitle"));
		GridBagLayout layout;
		panel.setLayout(layout = new GridBagLayout());
		GridBagConstraints c = createConstraints();

		// addWrappedNote places the note at the current row and moves c.gridy down, so the radio
		// buttons go below it.
		addWrappedNote(bundle.getString("downWedgeDesc"), panel, c, 33);

		String s = userSettings.getDownWedge();
		panel.add(mdlWedgeButton = new JRadioButton(bundle.getString("downWedgeMDL"), s.equals("mdl")));
		c.insets.top = 5;
		c.insets.right = 10;
		layout.setConstraints(mdlWedgeButton, c);
		panel.add(daylightWedgeButton = new JRadioButton(bundle.getString("downWedgeDaylight"), s.equals("daylight")));
		c.gridy++;
		c.insets.top = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		layout.setConstraints(daylightWedgeButton, c);

		ButtonGroup g = new ButtonGroup();
		g.add(mdlWedgeButton);
		g.add(daylightWedgeButton);

		return panel;
	}

	/**
	 * The note spans both columns. Below it, the sketcher group sits in column 0 and the viewer
	 * group in column 1. Each group fills the button array passed to it, and applySettings later
	 * reads those arrays.
	 */
	private JPanel createAnyBondPanel() {

        ResourceBundle bundle = Preferences.bundle;
        UserSettings userSettings = molPanel.getUserSettings();
		JPanel panel = createTitledPanel(Preferences.bundle.getString("anyBondTitle"));
		GridBagLayout layout;
		panel.setLayout(layout = new GridBagLayout());
		GridBagConstraints c = createConstraints();

		c.gridwidth = 2;
		addWrappedNote(bundle.getString("anyBondDesc"), panel, c, 40);
		c.gridwidth = 1;
		c.gridx = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets.top = 5;

		layout.setConstraints(panel.add(createAnyBondGroup(bundle.getString("InSketcher"),
				sketchAnyBondButtons = new JRadioButton[anyBondStyleNames.length], userSettings.getSketchAnyBond())), c);
		c.gridx++;
		layout.setConstraints(panel.add(createAnyBondGroup(bundle.getString("InViewer"),
				viewAnyBondButtons = new JRadioButton[anyBondStyleNames.length], userSettings.getViewAnyBond())), c);
		return panel;
	}

	/**
	 * Adds one radio button per style, one per row, and preselects the button whose style name
	 * equals mode. The buttons share a ButtonGroup, so at most one is selected.
	 */
	private JPanel createAnyBondGroup(String title, JRadioButton [] btn, String mode) {
        ResourceBundle bundle = Preferences.bundle;
        JPanel panel = createTitledPanel(title);
		GridBagLayout layout;
		panel.setLayout(layout = new GridBagLayout());
		GridBagConstraints c = createConstraints();

		// Labels pair with anyBondStyleNames by index, so it needs three entries matching auto,
		// dashed and solid in that order.
		String names[] = new String[anyBondStyleNames.length];
		names[0] = bundle.getString("anyBondAuto");
		names[1] = bundle.getString("anyBondDashed");
		names[2] = bundle.getString("anyBondSolid");

		ButtonGroup g = new ButtonGroup();

		for (int i = 0; i < btn.length; i++) {
			panel.add(btn[i] = new JRadioButton(names[i], mode.equals(anyBondStyleNames[i])));
			layout.setConstraints(btn[i], c);
			g.add(btn[i]);
			c.gridy++;
		}
		return panel;
	}

	/**
	 * Places the error-highlighting panel in column 0 and the show-object panel in column 1; only
	 * the second panel takes extra space.
	 */
	private JPanel createSketchPanel() {

		JPanel sketchPanel = new JPanel();
		sketchPanel.setName("sketch");

		// holds working panels and sets them.

		GridBagConstraints c = createConstraints();
		c.fill = GridBagConstraints.BOTH;
		GridBagLayout layout;
		sketchPanel.setLayout(layout = new GridBagLayout());

		layout.setConstraints(sketchPanel.add(createErrorHighlightingPanel()), c);
		c.weightx = 1;
		c.weighty = 1;
		c.gridx += 1;
		layout.setConstraints(sketchPanel.add(createShowObjectPanel()), c);

		return sketchPanel;
	}

	private JPanel createErrorHighlightingPanel() {

        ResourceBundle bundle = Preferences.bundle;
        UserSettings userSettings = molPanel.getUserSettings();
		JPanel panel = createTitledPanel(bundle.getString("ErrorHighlighting"));
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		GridBagConstraints c = createConstraints();
		c.insets.right = 10;
		c.anchor = GridBagConstraints.NORTHWEST;

		panel.add(valenceErrorBox = new JCheckBox(bundle.getString("ValenceErrors"),
				userSettings.isValenceErrorVisible()));
		layout.setConstraints(valenceErrorBox, c);

		c.gridy += 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		panel.add(reactionErrorBox = new JCheckBox(bundle.getString("ReactionErrors"),
				userSettings.isReactionErrorVisible()));
		layout.setConstraints(reactionErrorBox, c);
		return panel;
	}

	private JPanel createShowObjectPanel() {

        ResourceBundle bundle = Preferences.bundle;
        JPanel panel = createTitledPanel(bundle.getString("ShowObject"));
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		// The checkbox starts unchecked; setBondDraggedAlong, near the end of this method, sets
		// its state from the user settings.
		panel.add(bondDraggedBox = new JCheckBox(bundle.getString("BondInHand")));

		GridBagConstraints c = createConstraints();
		c.insets.right = 10;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		layout.setConstraints(bondDraggedBox, c);

		bondDraggedBox.setActionCommand("sketchBondDraggedAlong");
		bondDraggedBox.addActionListener(this);

		// The checkbox must exist before this call, since setBondDraggedAlong writes to it.
		setBondDraggedAlong(molPanel.getUserSettings().isBondDraggedAlong());
		return panel;
	}

	// ---------- action, focus listeners implementation ----------

	public void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();
		if (obj instanceof Timer) {
			if (mode.equals("show"))
				applySettings();
		} else if (obj instanceof MAction) {
			String cmd = e.getActionCommand();
			if (cmd.equals("ok")) {
				// While the last focus check failed, OK leaves the dialog open, so rejected input
				// cannot be accepted.
				if (!invalidInput) {
					dialog.setVisible(false);
					accepted = false;
				}
			} else if (cmd.equals("cancel")) {
				// Cancel leaves accepted true, so applySettings changes nothing.
				dialog.setVisible(false);
			} else if (cmd.equals("restoreDefaults")) {
				// Only the widgets on the visible tab are reset; the other tabs keep their edits.
				Component tabPanel = tabbedPane.getSelectedComponent();
				String name = tabPanel != null ? tabPanel.getName() : "";
				if (name.equals("bonds")) {
					mdlWedgeButton.setSelected(true);
					daylightWedgeButton.setSelected(false);
					sketchAnyBondButtons[0].setSelected(true);
					viewAnyBondButtons[0].setSelected(true);
				} else if (name.equals("appearance")) {
					if (Environment.isUrlFallbackEnabled()) {
						// Resets to the look and feel captured when this object was created and
						// previews it at once.
						skinBox.setSelectedItem(DEFAULT_LOOKANDFEEL.getID());
						applySkin();
					}
					atomFontBox.setSelectedItem(describeFont(MolPainterCommon.stdFont));
					// 12.0 points corresponds to an atom size of 0.4 in applySettings (0.4 * 12 /
					// 12).
					atomFontSize = 12.0;
					// The double fields are set along with the text, because applySettings reads
					// only the doubles.
					atomFontSizeField.setText(String.valueOf(atomFontSize));
					wireThickness = 0.064;
					wireThicknessField.setText(String.valueOf(wireThickness));
					stickDiameter = 0.1;
					stickDiameterField.setText(String.valueOf(stickDiameter));
					ballRadius = 0.5;
					ballRadiusField.setText(String.valueOf(ballRadius));
				} else if (name.equals("sketch")) {
					valenceErrorBox.setSelected(true);
					reactionErrorBox.setSelected(true);
					bondDraggedBox.setSelected(true);
				}
			}
		} else {
			String cmd = e.getActionCommand();
			if (cmd.equals("appearanceSkin")) {
				if (Environment.isUrlFallbackEnabled()) {
					applySkin();
				}
			} else if (cmd.equals("sketchBondDraggedAlong")) {
				setBondDraggedAlong(((JCheckBox)obj).isSelected());
			}
			// Any combo or checkbox event clears the invalid-input flag.
			invalidInput = false;
		}
	}

	/**
	 * Runs from the timer event. It sets accepted, then blocks in the modal setVisible until the
	 * dialog is hidden, and then disposes it. The look and feel that was active before showing is
	 * restored, so a skin previewed with applySkin does not stay in effect. After that, only a
	 * dialog closed by OK (accepted false) passes the choices to molPanel.
	 */
	private void applySettings() {

		accepted = true;

		String lookAndFeelId = null;
		if (Environment.isUrlFallbackEnabled()) {
			// The active ID is saved before the dialog opens, because applySkin may switch the
			// global look and feel while it is showing.
			lookAndFeelId = UIManager.getLookAndFeel().getID();
		}
		dialog.setVisible(true);
		dialog.dispose();

		String id = null;
		if (Environment.isUrlFallbackEnabled()) {
			id = (String)skinBox.getSelectedItem();
			try {
				UIManager.setLookAndFeel((String)skinClassNames.get(lookAndFeelId));
			} catch(Exception ex) {
				ex.printStackTrace();
				// A failure to restore the saved look and feel ends the program.
				System.exit(1);
			}
		}

		if (!accepted) {
			if (Environment.isUrlFallbackEnabled()) {
				String className = (String)skinClassNames.get(id);
				// The chosen skin is handed to molPanel by class name only when OK was pressed.
				molPanel.setSkin(className);
			}
			molPanel.setDownWedge(mdlWedgeButton.isSelected() ? "mdl" : "daylight");
			// The first selected button's index picks the style name; if none is selected, the
			// sketch style is not set.
			for (int i = 0; i < sketchAnyBondButtons.length; i++)
				if (sketchAnyBondButtons[i].isSelected()) {
					molPanel.setSketchAnyBond(anyBondStyleNames[i]);
					break;
				}
			for (int i = 0; i < viewAnyBondButtons.length; i++)
				if (viewAnyBondButtons[i].isSelected()) {
					molPanel.setViewAnyBond(anyBondStyleNames[i]);
					break;
				}
			// Called after the sketch and view styles have been passed in.
			molPanel.setAnyBond(molPanel.getDefaultAnyBond());
			molPanel.setAtomFont((Font)fontCache.get(atomFontBox.getSelectedItem()));
			// Turns the point size back into molecule units; for example 18 points gives 0.4 * 18
			// / 12 = 0.6.
			molPanel.setAtomsize(0.4 * atomFontSize / 12);
			molPanel.setWireThickness(wireThickness);
			molPanel.setStickThickness(stickDiameter);
			molPanel.setBallRadius(ballRadius);
			molPanel.setValenceErrorVisible(valenceErrorBox.isSelected());
			molPanel.setReactionErrorVisible(reactionErrorBox.isSelected());

			molPanel.setBondDraggedAlong(bondDraggedBox.isSelected());
		} // else no changes.
	}

	/**
	 * Keeps the checkbox and the bondDraggedAlong field in the same state.
	 */
	private void setBondDraggedAlong(boolean bondDraggedAlong) {
		bondDraggedBox.setSelected(bondDraggedAlong);
		this.bondDraggedAlong = bondDraggedAlong;
	}

	/**
	 * Switches the global look and feel to the selected ID's class. The dialog is then repacked
	 * because the new look and feel can change component sizes. Exceptions are printed and the
	 * previous look and feel stays.
	 */
	private void applySkin() {
		String className = (String)skinBox.getSelectedItem();
		try {
			UIManager.setLookAndFeel((String)skinClassNames.get(className));
			// On Java versions whose string starts with "1.5", the component tree is not refreshed
			// here.
			if (!javaVersion.startsWith("1.5")) {
				SwingUtilities.updateComponentTreeUI(dialog);
			}
			dialog.pack();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private JPanel createTitledPanel(String title) {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));
		return panel;
	}

	/**
	 * Each builder gets a fresh instance at cell (0,0), one column wide, anchored north-west, with
	 * no fill, and changes only its own copy.
	 */
	private static GridBagConstraints createConstraints() {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		return c;
	}

	public void focusGained(FocusEvent fe) {
	}

	/**
	 * Each of the four numeric fields accepts only a positive number. Text that does not parse
	 * becomes -1.0, so it is rejected like zero or a negative value. A valid value is stored and
	 * shown again in String.valueOf form, so "2" becomes "2.0". A rejected value brings back the
	 * previous stored value, sets invalidInput, which blocks OK, and shows an error dialog.
	 */
	public void focusLost(FocusEvent fe) {
		Object obj = fe.getSource();
		// The flag is cleared first, so only the most recent field check counts.
		invalidInput = false;

		if (obj instanceof JTextField) {
			JTextField textField = (JTextField) obj;
			String msg;
			double value = -1.0;
			try {
				value = Double.valueOf(textField.getText()).doubleValue();
			} catch (NumberFormatException e) {
			}
			if (textField == atomFontSizeField || textField == wireThicknessField || textField == stickDiameterField
					|| textField == ballRadiusField) {
				if (value > 0) {
					if (textField == atomFontSizeField) {
						atomFontSize = value;
						atomFontSizeField.setText(String.valueOf(value));
					} else if (textField == wireThicknessField) {
						wireThickness = value;
						wireThicknessField.setText(String.valueOf(value));
					} else if (textField == stickDiameterField) {
						stickDiameter = value;
						stickDiameterField.setText(String.valueOf(value));
					} else if (textField == ballRadiusField) {
						ballRadius = value;
						ballRadiusField.setText(String.valueOf(value));
					}
				} else {
					if (textField == atomFontSizeField) {
						double temp = atomFontSize;
						atomFontSizeField.setText(String.valueOf(temp));
					} else if (textField == wireThicknessField) {
						double temp = wireThickness;
						wireThicknessField.setText(String.valueOf(temp));
					} else if (textField == stickDiameterField) {
						double temp = stickDiameter;
						stickDiameterField.setText(String.valueOf(temp));
					} else if (textField == ballRadiusField) {
						double temp = ballRadius;
						ballRadiusField.setText(String.valueOf(temp));
					}
					invalidInput = true;
					msg = "Positive number expected.";
					JOptionPane.showMessageDialog(dialog, msg, "Invalid value", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

    /**
     * Uses a read-only text area with the panel's background as a wrapped label. It then moves
     * c.gridy down one row so the caller's next component goes below the note.
     */
    private void addWrappedNote(String text, JPanel panel, GridBagConstraints c, int lineLength) {
        GridBagLayout      gbl = (GridBagLayout) panel.getLayout();
        JTextArea        area = new JTextArea(wrapText(text, lineLength));
        area.setEditable(false);
        area.setFont(molPanel.getSmallFont());
        area.setBackground(panel.getBackground());
        gbl.setConstraints(panel.add(area), c);
        c.gridy++;
    }

    /**
     * Splits on spaces and breaks a line when the current length plus the next word exceeds
     * lineLength; a word ending in a newline resets the count. For example, "one two three" with a
     * limit of 7 gives "one two", where 3 + 3 = 6 fits, then a break before "three", since 7 + 5 =
     * 12.
     */
    private static String wrapText(String text, int lineLength) {

        StringTokenizer   tk = new StringTokenizer(text, " ");
        StringBuffer      result = new StringBuffer();
        int               llen = 0;

	    while (tk.hasMoreTokens()) {
    	    String   token = tk.nextToken();
		    boolean  hasNL = false;
			int      tlen = token.length();

			if (token.endsWith("\n")) {
				hasNL = true;
				// The trailing newline is not counted in the word's length.
				tlen--;
			}
    		if (llen+tlen > lineLength) {
    		    result.append('\n');
    		    llen = 0;
    		} else if (llen > 0) {
    			result.append(' ');
    			llen++;
    		}
    		result.append(token);
    		llen += tlen;
    		if (hasNL)
    			llen = 0;
    	}
        return result.toString();
    }

    /**
     * The family name returned here is what the font combo box selects.
     */
    private static String describeFont(Font font) {
        return GraphicsUtil.getFontFamily(font);
    }

    /* beldetia.marvin.common.swing.modules.Preferences.class */
    static Class preferencesClass;

    /* java.awt.Component.class */
    static Class componentClass;

    /* javax.swing.JDialog.class */
    static Class dialogClass;

    /**
     * Failure to find the class is rethrown as NoClassDefFoundError, so callers do not handle a
     * checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
