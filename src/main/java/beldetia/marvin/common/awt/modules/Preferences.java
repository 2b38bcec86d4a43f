/*
 * Builds a three-tab preferences window over a MolPanel, so "setMolPanel" must be sent before
 * "show", which builds every panel from that panel's current values. Tab buttons switch the cards
 * of a CardLayout by label. Size and thickness fields are checked on focus loss and kept in double
 * fields. OK copies all widgets and fields back to the MolPanel in applySettings; Cancel hides
 * without copying; Reset Defaults changes only the widgets of the visible tab, which still need OK
 * to take effect.
 */
package beldetia.marvin.common.awt.modules;

import beldetia.marvin.common.awt.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MolPainterCommon;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Window;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Preferences extends Frame
							implements CallbackIface, DispOptConstants {
	private MolPanel molPanel;

	private static final boolean debugFlag = true;
	private static final boolean advancedFlag = true;

	// --- for caching Font instances
	private static final Hashtable fontCache;
	private static final String[] fontNames = new String[3];

	static {
		fontNames[0] = "Serif";
		fontNames[1] = "SansSerif";
		fontNames[2] = "Monospaced";
		fontCache = new Hashtable();
		for(int i = 0; i < fontNames.length; ++i){
			fontCache.put(fontNames[i], new Font(fontNames[i], Font.PLAIN, 12));
		}
	}

	/**
	 * When true applySettings does nothing; OK sets it false just before applying.
	 */
	private boolean suppressApply;
	/**
	 * Set when a field value is rejected on focus loss, so the OK click that caused the focus loss
	 * does not hide and apply; every action clears it again.
	 */
	private boolean ignoreAction = false;

	public Object callback(final String type, final Object param){
		if (type.equals("setMolPanel")){
			this.molPanel = (MolPanel)param;
		} else if (type.equals("show")){
			// Each "show" builds all components anew from the MolPanel's current values.
			initLayout();
			pack();
			show(true);
		}
		return null;
	}

	private void initLayout(){
		for(Component comp = this.molPanel; comp != null; comp = comp.getParent()){
			if (comp instanceof Window){
				break;
			}
		}

		setTitle("Preferences");

		// creates the different "card" panels
		cardLayout = new CardLayout();
		cardPanel = new Panel();
		cardPanel.setLayout(cardLayout);
		// Card names must equal the tab button labels, because action passes the clicked label
		// straight to cardLayout.show.
		cardPanel.add("Appearance", createAppearancePanel());
		cardPanel.add("Bonds", createBondsPanel());
		cardPanel.add("Sketching", createSketchingPanel());

		// set the main dialog layout
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		GridBagConstraints gbc = createDefaultConstraints();
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.insets.top = 5;
		gbc.insets.left = 5;
		gbc.insets.right = 5;
		gbc.insets.bottom = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// add the "tab bar" on the top of the dialog
		Panel tabBar = createTabBar();
		gbl.setConstraints(tabBar, gbc);
		add(tabBar);
		// add the cardPanel in the center of the dialog
		gbc.weighty = 1.0;
		// Tab bar, cards and button bar sit in rows 0, 1 and 2 of one column; only the card row
		// gets vertical weight, so it takes any extra height.
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(cardPanel, gbc);
		add(cardPanel);
		// add the "button bar" at the bottom of the dialog
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets.top = 2;
		gbc.insets.bottom = 1;
		gbc.weighty = 0.0;
		gbc.gridy++;
		Panel buttonBar = createButtonBar();
		gbl.setConstraints(buttonBar, gbc);
		add(buttonBar);
	}

	private Panel createTabBar(){
		new List();
		Panel tabBar = new Panel();
		tabBar.setLayout(new GridLayout(1, 3));
		tabBar.add(new Button("Appearance"));
		tabBar.add(new Button("Bonds"));
		tabBar.add(new Button("Sketching"));
		return tabBar;
	}

	private Panel createButtonBar(){
		Panel buttonBar = new Panel(); // uses FlowLayout by default
		buttonBar.add(new Button("OK"));
		buttonBar.add(new Button("Cancel"));
		buttonBar.add(new Button("Reset Defaults"));
		return buttonBar;
	}

	private Panel createAppearancePanel(){
		Panel panel = new Panel();
		GridBagConstraints gbc = createDefaultConstraints();
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);

		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;

		gbl.setConstraints(panel.add(createAtomPanel()), gbc);
		gbc.gridy++;

		gbl.setConstraints(panel.add(createWireframePanel()), gbc);
		gbc.gridy++;

		gbl.setConstraints(panel.add(createBallStickPanel()), gbc);

		return panel;
	}

	private TextField atomSizeField;
	private double atomSize;
	private TextField wireThicknessField;
	private double wireThickness;
	private TextField stickThicknessField;
	private double stickThickness;
	private TextField ballRadiusField;
	private double ballRadius;

	private Panel createAtomPanel(){
		Panel contentPanel = new Panel();
		Panel atomPanel = createTitledPanel("Atom Symbols", contentPanel);

		// Shows the atom size in points, with a panel value of 0.4 meaning 12.0; for example 0.5
		// gives 15.0. applySettings applies the inverse.
		atomSize = 12.0 * (molPanel.getAtomsize() / 0.4);

		GridBagLayout gbl = new GridBagLayout();
		atomPanel.setLayout(gbl);
		GridBagConstraints gbc = createDefaultConstraints();

		// Font "label, choice" row
		Label fontLabel = new Label("Font:");
		gbl.setConstraints(atomPanel.add(fontLabel), gbc);
		gbc.gridx++;
		atomPanel.add(fontChoice = new Choice());
		for(int i = 0; i < fontNames.length; ++i){
			fontChoice.addItem(fontNames[i]);
		}
		gbl.setConstraints(fontChoice, gbc);
		// Selects the Choice entry for the family of the current atom font.
		fontChoice.select(fontName(molPanel.getAtomFont()));
		gbc.gridx++;

		// Size "Label, Text Field" row
		Label sizeLabel = new Label("Size:");
		gbl.setConstraints(atomPanel.add(sizeLabel), gbc);
		atomPanel.add(atomSizeField = new TextField(5));
		atomSizeField.setText(String.valueOf(atomSize));
		// Font label, font Choice, size label and size field share row 0 in columns 0 to 3; only
		// the last cell gets weight, so the row keeps to the top left.
		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbl.setConstraints(atomSizeField, gbc);

		return contentPanel;
	}

	private Panel createWireframePanel(){
		Panel contentPanel = new Panel();
		Panel wirePanel = createTitledPanel("Wireframe", contentPanel);

		wireThickness = molPanel.getWireThickness();

		GridBagLayout gbl = new GridBagLayout();
		wirePanel.setLayout(gbl);
		GridBagConstraints gbc = createDefaultConstraints();

		// Wire thickness "Label, Text Field" row
		Label wireThicknessLabel = new Label("Wire thickness:");
		gbl.setConstraints(wirePanel.add(wireThicknessLabel), gbc);
		wirePanel.add(wireThicknessField = new TextField(5));
		wireThicknessField.setText(String.valueOf(wireThickness));
		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbl.setConstraints(wireThicknessField, gbc);

		return contentPanel;
	}

	private Panel createBallStickPanel(){
		Panel contentPanel = new Panel();
		Panel bsPanel = createTitledPanel("3D Ball and Stick", contentPanel);

		stickThickness = molPanel.getStickThickness();
		ballRadius     = molPanel.getBallRadius();

		GridBagLayout gbl = new GridBagLayout();
		bsPanel.setLayout(gbl);
		GridBagConstraints gbc = createDefaultConstraints();

		// Stick diameter "Label, Text Field" row
		Label wireThicknessLabel = new Label("Stick diameter:");
		gbl.setConstraints(bsPanel.add(wireThicknessLabel), gbc);
		bsPanel.add(stickThicknessField = new TextField(5));
		stickThicknessField.setText(String.valueOf(stickThickness));
		gbc.gridx++;
		gbl.setConstraints(stickThicknessField, gbc);

		// Ball radius "Label, Text Field" row
		gbc.gridx = 0;
		// The ball radius row goes below the stick row, in column 0 again; its field gets the
		// weights, so extra space collects after it.
		gbc.gridy++;
		Label ballRadiusLabel = new Label("Ball radius:");
		gbl.setConstraints(bsPanel.add(ballRadiusLabel), gbc);
		bsPanel.add(ballRadiusField = new TextField(5));
		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbl.setConstraints(ballRadiusField, gbc);
		ballRadiusField.setText(String.valueOf(ballRadius));

		return contentPanel;
	}

	private Checkbox mdlWedgeCheckbox;
	private Checkbox daylightWedgeCheckbox;
	private Checkbox[] anyBondCheckboxes;

	private Panel createBondsPanel(){
		Panel panel = new Panel();
		GridBagConstraints gbc = createDefaultConstraints();
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);

		gbc.fill = GridBagConstraints.BOTH;

		gbl.setConstraints(panel.add(createWedgePanel()), gbc);

		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridx++;
		gbc.insets.left = 5;

		gbl.setConstraints(panel.add(createBondTypePanel()), gbc);

		return panel;
	}

	private Panel createWedgePanel(){
		Panel contentPanel = new Panel();
		Panel wedgePanel = createTitledPanel("Down Wedge Orientation",
														 contentPanel);

		GridBagLayout gbl = new GridBagLayout();
		wedgePanel.setLayout(gbl);
		GridBagConstraints gbc = createDefaultConstraints();

		// addDescription advances gbc.gridy once per line, so the first checkbox lands in the row
		// under the description.
		addDescription("Wedge bond display convention.\n" +
						  "Down wedge points downward in\n" +
						  "MDL's convention, upward (at the\n" +
						  "chiral center) in Daylight's.",
						  wedgePanel, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;

		CheckboxGroup cg = new CheckboxGroup();
		mdlWedgeCheckbox = new Checkbox("Points Downward (MDL)", cg, false);
		gbl.setConstraints(mdlWedgeCheckbox, gbc);
		wedgePanel.add(mdlWedgeCheckbox);

		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridy++;

		daylightWedgeCheckbox = new Checkbox("Points Upward (Daylight)", cg, false);
		gbl.setConstraints(daylightWedgeCheckbox, gbc);
		wedgePanel.add(daylightWedgeCheckbox);

		// If the stored value is neither "mdl" nor "daylight", both boxes stay unchecked.
		String downWedge = molPanel.painterCommon.getDownWedge();
		mdlWedgeCheckbox.setState(downWedge.equals("mdl"));
		daylightWedgeCheckbox.setState(downWedge.equals("daylight"));

		return contentPanel;
	}

	private Panel createBondTypePanel(){
		Panel contentPanel = new Panel();
		Panel bondPanel = createTitledPanel("\"Any\" Bond", contentPanel);

		GridBagLayout gbl = new GridBagLayout();
		bondPanel.setLayout(gbl);
		GridBagConstraints gbc = createDefaultConstraints();

		addDescription("How to display bonds with unknown order.\n" +
						  "\"Automatic\" means dashed line in most\n" +
						  "cases, solid line only when all bonds are\n" +
						  "generated from atom coordinates (e.g. XYZ\n" +
						  "and PDB files).", bondPanel, gbc);

		String[] buttonLabels = new String[]{
			"Automatic", "Dashed", "Solid"
		};
		CheckboxGroup cg = new CheckboxGroup();
		Checkbox[] cbs = anyBondCheckboxes = new Checkbox[buttonLabels.length];
		String anyBondMode = molPanel.getAnyBond();
		for(int i = 0; i < cbs.length; ++i){
			// Only the last checkbox gets weight, so the group stays packed at the top left.
			if (i == cbs.length - 1){
				gbc.weightx = 1.0;
				gbc.weighty = 1.0;
			}
			// Checkbox i stands for anyBondStyleNames[i], so buttonLabels must keep the same order.
			bondPanel.add(cbs[i] = new Checkbox(buttonLabels[i], cg,
															anyBondMode.equals(anyBondStyleNames[i])));
			gbl.setConstraints(cbs[i], gbc);
			gbc.gridy++;
		}
		return contentPanel;
	}

	private Panel createSketchingPanel(){
		Panel panel = new Panel();
		GridBagConstraints gbc = createDefaultConstraints();
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);

		gbc.fill = GridBagConstraints.BOTH;

		gbl.setConstraints(panel.add(createErrorPanel()), gbc);

		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridx++;
		gbc.insets.left = 5;

		gbl.setConstraints(panel.add(createObjectPanel()), gbc);

		return panel;
	}


	private Checkbox valenceErrorsCheckbox;
	private Checkbox reactionErrorsCheckbox;

	private Panel createErrorPanel(){
		Panel contentPanel = new Panel();
		Panel errorPanel = createTitledPanel("Error Highlighting", contentPanel);
		GridBagLayout gbl = new GridBagLayout();
		errorPanel.setLayout(gbl);

		// A null group makes these independent checkboxes rather than radio buttons.
		errorPanel.add(valenceErrorsCheckbox = new Checkbox("Valence Errors", null,
																			molPanel.isValenceErrorVisible()));
		GridBagConstraints gbc = createDefaultConstraints();
		gbl.setConstraints(valenceErrorsCheckbox, gbc);

		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridx = 0;
		gbc.gridy++;

		errorPanel.add(reactionErrorsCheckbox = new Checkbox("Reaction Errors", null,
																			molPanel.isReactionErrorVisible()));
		gbl.setConstraints(reactionErrorsCheckbox, gbc);

		return contentPanel;
	}

	private boolean bondDraggedAlong = true;
	private Checkbox bondInHandCheckbox;

	private Panel createObjectPanel(){
		Panel contentPanel = new Panel();
		Panel objectPanel = createTitledPanel("Show Object", contentPanel);
		GridBagLayout gbl = new GridBagLayout();
		objectPanel.setLayout(gbl);

		objectPanel.add(bondInHandCheckbox = new Checkbox("Bond in Hand"));
		GridBagConstraints gbc = createDefaultConstraints();
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbl.setConstraints(bondInHandCheckbox, gbc);
		// Sets both the checkbox and the local flag from the panel's current value.
		setBondDraggedAlong(molPanel.isBondDraggedAlong());

		return contentPanel;
	}

	private Panel cardPanel = null;
	private CardLayout cardLayout = null;
	private String currentTab = "Appearance";

	public boolean action(Event evt, Object what) {
		Object target = evt.target;
		if (target instanceof Button) {
			String label = (String) what;
			if (label.equals("OK")) {
				if (ignoreAction == false) {
					hide();
					suppressApply = false;
					// Focus loss on a field runs before this action, so a bad value typed just
					// before clicking OK sets ignoreAction and the click is swallowed.
					applySettings();
				}
			} else if (label.equals("Cancel")) {
				hide();
			} else if (label.equals("Reset Defaults")) {
				// Only the widgets and fields of the visible tab are reset; for example, on Bonds
				// only the wedge choice changes and the any-bond choice stays.
				if (currentTab.equals("Appearance")) {
					fontChoice.select(fontName(MolPainterCommon.stdFont));
					// 12.0 points maps back to a panel atom size of 0.4 in applySettings.
					atomSize = 12.0;
					atomSizeField.setText(String.valueOf(atomSize));

					wireThickness = 0.064;
					wireThicknessField.setText(String.valueOf(wireThickness));

					stickThickness = 0.1;
					stickThicknessField.setText(String.valueOf(stickThickness));

					ballRadius = 0.5;
					ballRadiusField.setText(String.valueOf(ballRadius));
				} else if (currentTab.equals("Bonds")) {
					mdlWedgeCheckbox.setState(true);
					daylightWedgeCheckbox.setState(false);
				} else if (currentTab.equals("Sketching")) {
					valenceErrorsCheckbox.setState(true);
					reactionErrorsCheckbox.setState(true);
					bondInHandCheckbox.setState(true);
				}
			} else if (!label.equals(currentTab)) {
				if (label.equals("Appearance") || label.equals("Bonds")
						|| label.equals("Sketching")) {
					cardLayout.show(cardPanel, (String)what);
					//--- Mac Java 1.1.5 AWT bug
					if (MolPanel.MACJAVA115AWT) {
						resize(0,0);
						pack();
					}
					currentTab = label;
				}
			}

		} else if (target instanceof Checkbox) {
			boolean state = ((Checkbox) target).getState();
			if (bondInHandCheckbox.equals(target)) {
				setBondDraggedAlong(state);
			}
		}
		// Cleared after every action, so a rejected value swallows at most one action.
		ignoreAction = false;
		return true;
	}

	public boolean handleEvent(Event e) {
		Object target = e.target;
		if (e.id == Event.WINDOW_DESTROY) {
			hide();
		} else if (e.id == Event.LOST_FOCUS) {
			if (target instanceof TextField) {
				TextField textField = (TextField)target;

				// -1 is kept when parsing fails, so text that is not a number falls into the same
				// rejection branch as zero or a negative value.
				double scale = -1;
				try {
					scale = Double.valueOf(textField.getText()).doubleValue();
				} catch (NumberFormatException ex) {}

				if (textField == atomSizeField || textField == wireThicknessField
						|| textField == stickThicknessField
						|| textField == ballRadiusField) {
					if (scale > 0.0) {
						if (textField == atomSizeField) {
							atomSize = scale;
							// Writing the parsed value back normalises the text, for example "2"
							// becomes "2.0".
							atomSizeField.setText(String.valueOf(scale));

						} else if (textField == wireThicknessField) {
							wireThickness = scale;
							wireThicknessField.setText(String.valueOf(scale));

						} else if (textField == stickThicknessField) {
							stickThickness = scale;
							stickThicknessField.setText(String.valueOf(scale));

						} else if (textField == ballRadiusField) {
							ballRadius = scale;
							ballRadiusField.setText(String.valueOf(scale));

						}
					} else {
						// A rejected entry is replaced by the last accepted value of that field.
						if (textField == atomSizeField) {
							double size = atomSize;
							atomSizeField.setText(String.valueOf(size));

						} else if (textField == wireThicknessField) {
							double width = wireThickness;
							wireThicknessField.setText(String.valueOf(width));

						} else if (textField == stickThicknessField) {
							double stick = stickThickness;
							stickThicknessField.setText(String.valueOf(stick));

						} else if (textField == ballRadiusField) {
							double ball = ballRadius;
							ballRadiusField.setText(String.valueOf(ball));

						}
						ignoreAction = true;
						molPanel.error("Invalide value", new Exception(
								"Ball radius and stick width must be a positive numbers"
								));
					}
				}

			}
		} else {
			// Other events go to the superclass, which is what delivers button and checkbox clicks
			// to action.
			return super.handleEvent(e);
		}
		return true;
	}

	private void applySettings(){
		if (!suppressApply) {
			// The second convention is chosen whenever the first box is unchecked, including when
			// neither box is checked.
			molPanel.setDownWedge(mdlWedgeCheckbox.getState() ? "mdl" : "daylight");
			// The first checked box decides the style by its index into anyBondStyleNames; if none
			// is checked, setAnyBond is not called.
			for(int i=0;i<anyBondCheckboxes.length;i++) {
				if (anyBondCheckboxes[i].getState()){
					molPanel.setAnyBond(anyBondStyleNames[i]);
					break;
				}
			}

			molPanel.setAtomFont((Font)fontCache.get(fontChoice.getSelectedItem()));
			// Inverse of the conversion in createAtomPanel; for example 15.0 points gives 0.5.
			molPanel.setAtomsize(0.4*atomSize/12.0);
			molPanel.setWireThickness(wireThickness);
			molPanel.setStickThickness(stickThickness);
			molPanel.setBallRadius(ballRadius);

			molPanel.setValenceErrorVisible(valenceErrorsCheckbox.getState());
			molPanel.setReactionErrorVisible(reactionErrorsCheckbox.getState());
			// The checkbox state is sent, not the bondDraggedAlong field, so the two must be kept
			// in step by setBondDraggedAlong.
			molPanel.setBondDraggedAlong(bondInHandCheckbox.getState());
		}
	}

	private void setBondDraggedAlong(final boolean state){
		bondInHandCheckbox.setState(state);
		bondDraggedAlong = state;
	}

	/**
	 * Puts the title label in the North of contentPanel and returns an empty panel placed in its
	 * West; callers fill the returned panel but add contentPanel to their layout.
	 */
	private Panel createTitledPanel(final String title, final Panel contentPanel){
		Label titleLabel = new Label(title);
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBackground(new Color(11579568));
		contentPanel.add("North", titleLabel);

		Panel panel = new Panel();
		contentPanel.add("West", panel);

		return panel;
	}

	/**
	 * Each call returns a fresh object, so callers can change gridx, gridy, weights and insets
	 * without affecting one another.
	 */
	private static GridBagConstraints createDefaultConstraints(){
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		return gbc;
	}

	/**
	 * Adds one Label per newline-separated line in the small font, advancing the caller's
	 * gbc.gridy each time so the caller continues below the text.
	 */
	private void addDescription(final String descr, final Panel panel,
										 final GridBagConstraints gbc){
		StringTokenizer tok = new StringTokenizer(descr, "\n");
		GridBagLayout gbl = (GridBagLayout)panel.getLayout();

		while(tok.hasMoreTokens()){
			Component descrLine = new Label(tok.nextToken());
			descrLine.setFont(molPanel.getSmallFont());
			gbl.setConstraints(panel.add(descrLine), gbc);
			gbc.gridy++;
		}
	}

	/**
	 * Gives the font's family name, used to select the matching entry in fontChoice.
	 */
	private static String fontName(final Font font){
		return GraphicsUtil.getFontFamily(font);
	}

	/**
	 * Created in createAtomPanel; Reset Defaults and applySettings read it, so both require the
	 * layout to have been built.
	 */
	private Choice fontChoice;
}
