/*
 * Builds and runs a modal dialog that edits the style of selected sketch objects: text color, line
 * color, line thickness and arc angle, arrow shape, direction, length, width and skip at both line
 * ends, and background color. The host first passes the sketch panel and the objects through
 * callback. The "show" command then lays out only the panels that match the selected object kinds,
 * each seeded with the value the objects share, and defers applyChanges through a one-shot timer.
 * Listener methods keep the chosen values and per-attribute changed flags in fields and star the
 * labels of edited attributes. applyChanges blocks on the modal dialog and, once OK closes it,
 * sends only the changed values to the editor as a single undo step.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.modules.MObjectDoubleProp;
import beldetia.marvin.sketch.swing.MolIcon;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.DispOptConstants;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Method;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Dialog to set style attributes (colors, line and arrow properties)
 * of graphical objects.
 */
public class MObjectPropertiesDialog
    implements CallbackIface, ActionListener, FocusListener, DispOptConstants {
    
    /**
     * Initialized when the class loads; getResourceBundle ends the JVM if the bundle is missing,
     * so every later getString call can assume a bundle exists.
     */
    private static final ResourceBundle bundle = getResourceBundle();
    
    private static final int ZERO_INDEX = 0;
    private static final int ONE_INDEX = 1;
    
    /**
     * Arrow shape flags offered in the arrow type combos;
     * index 0 stands for no arrow.
     */
    private static final int[] ARROW_TYPE_FLAGS = {
        0, // no arrow
        0,
        MPolyline.ARROW_HALF_LEFT,
        MPolyline.ARROW_HALF_RIGHT
    };
    
    /**
     * Both this and molObjects are set through callback and must be in place before the "show"
     * command, since layoutDialog and applyChanges read them.
     */
    private SketchPanel sketchPanel;
    private MObject[] molObjects;
    
    // the dialog's main frame
    private JDialog dialog = null;
    // cleared when the dialog is closed with OK
    private boolean accepted;
    /**
     * Set when a number in a text field is rejected; while it is set, OK leaves the dialog open.
     * The end of actionPerformed and the start of focusLost clear it again.
     */
    private boolean hasInvalidInput = false;
    
    private MAction okAction;
    private MAction cancelAction;

    // background color attribute ////////////
    private JLabel backgroundColorLabel;
    private JButton bgColorButton;
    /**
     * Holds the background shared by all objects that have one, or null when none has one or they
     * differ; a reset also stores null here.
     */
    private Color backgroundColor;
    /**
     * applyChanges sends backgroundColor only when this is true, so an untouched mixed selection
     * keeps each object's own color.
     */
    private boolean backgroundColorChanged = false;
    //////////////////////////////////////////

    // polyline common attributes ///////////
    private JLabel lineColorLabel;
    private JButton lineColorButton;
    /**
     * Same rules as the background fields, applied to line and outline colors.
     */
    private Color lineColor;
    private boolean lineColorChanged = false;

    // other numeric properties
    private Vector numericProps = new Vector();
    
    // numeric property labels
    private Vector propLabels = new Vector();
    // numeric property fields
    private Vector propFields = new Vector();
    //////////////////////////////////////////

    // arrow attributes ////////////
    // arrow type combos selecting between different flags
    private JComboBox[] arrowTypeCombos = new JComboBox[2];
    // arrow direction combos selecting forward or backward direction
    private JComboBox[] arrowDirectionCombos = new JComboBox[2];
    // combo labels
    private JLabel[] arrowLabels = new JLabel[2];
    // length labels
    private JLabel[] arrowLengthLabels = new JLabel[2];
    // width labels
    private JLabel[] arrowWidthLabels = new JLabel[2];
    // length text fields
    private JTextField[] arrowLengthFields = new JTextField[2];
    // width text fields
    private JTextField[] arrowWidthFields = new JTextField[2];
    // actual arrow values common for the selected objects
    private Double[] arrowLengths = new Double[2];
    // arrow flags are changed
    private boolean[] arrowChanged = new boolean[2];
    // actual arrow values common for the selected objects
    private Double[] arrowWidths = new Double[2];
    // arrow reset buttons
    private JButton[] arrowResetButtons = new JButton[2];
    private JLabel textColorLabel;
    ///////////////////////////////////

    // text color attribute
    private JButton textColorButton;
    /**
     * Same rules as the background fields, applied to the color of text boxes.
     */
    private Color textColor;
    private boolean textColorChanged = false;
    ////////////////////
    
    private String pendingAction = null;

    /**
     * Creates an instance of the <code>MObjectPropertiesDialog</code> class.
     */
    public MObjectPropertiesDialog() {
        // The constructor registers this object as listener on both actions; actionPerformed
        // handles them under the commands "ok" and "cancel".
        okAction = new MAction("ok", 
                MolPanel.GRESOURCES.getString("ok"));
        okAction.addActionListener(this);
        cancelAction = new MAction("cancel", 
                MolPanel.GRESOURCES.getString("cancel"));
        cancelAction.addActionListener(this);
    }

	/**
	 * Receives commands from the host: "setSketchPanel" stores the panel, "setMObjects" stores one
	 * object or an array, and "show" builds and opens the dialog; any other command is ignored,
	 * and null is always returned.
	 */
	public Object callback(String command, Object val) {
		if (command.equals("setSketchPanel")) {
			sketchPanel = (SketchPanel)val;
		} else if(command.equals("setMObjects")) {
			// A single object is wrapped in a one-element array so every later loop can treat the
			// selection as an array.
			if (val instanceof MObject) {
				molObjects = new MObject[1];				
				molObjects[0] = (MObject)val;
			} else {
				molObjects = (MObject[])val;
			}
		} else if(command.equals("show")) {			
			// The dialog is rebuilt on every show, and pack must follow the layout so the size
			// fits the panels just created.
			layoutDialog();
                        dialog.pack();
            try {
                // setLocationRelativeTo is looked up by reflection, with the Class objects cached
                // in the static fields at the end of the class; any Exception thrown here is
                // swallowed and the dialog keeps its default location.
                final Method setLocRelMethod = 
                        (jDialogClass == null ? (jDialogClass = loadClass("javax.swing.JDialog")) :
                        jDialogClass).getMethod("setLocationRelativeTo",
                        new Class[] { (componentClass == null ? (componentClass = 
                        loadClass("java.awt.Component")) : componentClass) });
                setLocRelMethod.invoke(dialog, new Object[]{sketchPanel});
            } catch (Exception e) {

            }
			// The modal dialog is not opened inside the callback: a single timer event fires after
			// 20 ms and reaches actionPerformed, which sees pendingAction "show" and calls
			// applyChanges, so the callback returns before the dialog blocks.
			pendingAction = "show";
			Timer timer = new Timer(20, this);
			timer.setRepeats(false);
			timer.start();
		}
		return null;
	}
    
    /**
     * Creates the modal dialog and stacks the text panel, the line and arrow panels, and the
     * background panel top to bottom in one column, each only when some selected object needs it,
     * with the button row last.
     */
    private void layoutDialog() {
        Component owner = sketchPanel;
        // Walks up the parents of the sketch panel to the first Window, which becomes the owner of
        // the modal dialog.
        while(owner != null && ! (owner instanceof Window))
            owner = owner.getParent();
		// A new dialog is created here only when the owner is a Dialog or a Frame.
		if (owner instanceof Dialog)
			dialog = new JDialog((Dialog)owner, true);
		else if (owner instanceof Frame)
			dialog = new JDialog((Frame)owner, true);
		ResourceBundle bundle = MObjectPropertiesDialog.bundle;
        dialog.setTitle(bundle.getString("title"));
       
        Container contentPane = dialog.getContentPane();
        GridBagLayout layoutMain = new GridBagLayout();
        contentPane.setLayout(layoutMain);
        GridBagConstraints constraints = createDefaultConstraints();
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.insets.top    = 5;
        constraints.insets.left   = 5;
        constraints.insets.right  = 5;
        constraints.insets.bottom = 0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
            
        // Each panel takes the current row and then moves gridy on, so skipped panels leave no
        // empty rows between the ones shown.
        if (containsTextBox(molObjects)) {
            // create text panel
            JPanel textPanel = createTextPanel();
            layoutMain.setConstraints(contentPane.add(textPanel), constraints);
            constraints.gridy++;
        }
            
        // Any polyline in the selection brings both the line panel and the arrow panel.
        if (containsPolyline(molObjects)) {
            // create line panel
            JPanel linePanel = createLinePanel();
            layoutMain.setConstraints(contentPane.add(linePanel), constraints);
            constraints.gridy++;

            // create arrow panel
            JPanel arrowPanel = createArrowPanel();
            layoutMain.setConstraints(contentPane.add(arrowPanel), constraints);
            constraints.gridy++;
        }
            
        if(hasBackground(molObjects)) {
            // create background panel
            JPanel backgroundPanel = createBackgroundPanel();
            layoutMain.setConstraints(contentPane.add(backgroundPanel), 
                    constraints);
            constraints.gridy++;
        }
            
        // add buttons
        constraints.anchor = GridBagConstraints.SOUTH;
        // Button row: smaller insets, no vertical weight so it keeps its height, stretched across
        // the dialog width and anchored to the bottom.
        constraints.insets.top    = 2;
        constraints.insets.bottom = 1;
        constraints.weighty = 0;
        constraints.gridy++;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // createButtonPanel already adds the panel to the content pane; setting its constraints
        // afterwards is enough because GridBagLayout reads them only when it lays out.
        JPanel buttonPanel = createButtonPanel(dialog);
        layoutMain.setConstraints(buttonPanel, constraints);
    }
    
    /**
     * Returns a panel holding OK and Cancel side by side, already added to the dialog's content
     * pane.
     */
    private JPanel createButtonPanel(JDialog frmDialog) {
        JPanel pnlButtons = new JPanel();
        
        // create buttons
        Container contentPane = frmDialog.getContentPane();
        contentPane.add(pnlButtons);
        pnlButtons.add(new ActionButton(okAction));
        pnlButtons.add(new ActionButton(cancelAction));
        
        return pnlButtons;
    }
    
    /**
     * One row: label, a color button painted with the common background, and a reset button in the
     * last column, which takes the spare width.
     */
    private JPanel createBackgroundPanel() {
        ResourceBundle bundle = MObjectPropertiesDialog.bundle;
        JPanel pnlBackground = createTitledPanel(
                bundle.getString("backgroundLabel"));
        GridBagLayout layout = new GridBagLayout();
        pnlBackground.setLayout(layout);
        GridBagConstraints constraints = createDefaultConstraints();
        constraints.insets.right  = 10;
            
        backgroundColorLabel = new JLabel(bundle.getString("colorLabel"));
        layout.setConstraints(pnlBackground.add(backgroundColorLabel), 
                constraints);
        constraints.gridx++;
        
        // get the common background color of the objects
        backgroundColor = commonBackground(molObjects);
        bgColorButton = createColorButton("bgColor", backgroundColor);
        // The dialog is rebuilt per show, so the changed flag starts false again each time.
        backgroundColorChanged = false;
        layout.setConstraints(pnlBackground.add(bgColorButton), constraints);
        constraints.gridx++;
            
        // reset button in the last column
        constraints.weightx = 1;
        constraints.weighty = 1;        
        JButton btnResetColor = createResetButton("resetBgColor", 
                "colorResetToolTip");
        layout.setConstraints(pnlBackground.add(btnResetColor), constraints);
        
        return pnlBackground;
    }
    
    /**
     * True when the selection shares a line color or has no common background; actionPerformed
     * passes it as the enabled state of the arrow controls. Example: a single red line without
     * background gives lineColor red and backgroundColor null, so true.
     */
    private boolean isLineColorOrNoBackground() {
        return lineColor != null || backgroundColor == null;
    }

    /**
     * Row 0 edits the line color, row 1 the thickness, and, when some polyline has exactly two
     * points, row 2 the arc angle; every row ends with a reset button in column 3.
     */
    private JPanel createLinePanel() {
        ResourceBundle bundle = MObjectPropertiesDialog.bundle;
        String labelKey;
        // A single rectangle is titled as an outline, a single other object as a line, and any
        // multiple selection gets the combined title.
        if(molObjects.length == 1)
            labelKey = molObjects[0] instanceof MRectangle ? 
                "lineOutlineLabel" : "lineLabel";
        else
            labelKey = "lineLinesAndOutlinesLabel";
        JPanel pnlLine = createTitledPanel(bundle.getString(labelKey));
        GridBagLayout layout = new GridBagLayout();
        pnlLine.setLayout(layout);
        GridBagConstraints constraints = createDefaultConstraints();
        constraints.insets.right  = 10;            

        // line color attribute
        lineColorLabel = new JLabel(bundle.getString("colorLabel"));
        layout.setConstraints(pnlLine.add(lineColorLabel), constraints);
        constraints.gridx++;
        
        lineColor = commonLineColor(molObjects);
        lineColorButton = createColorButton("lineColor", lineColor);
        lineColorChanged = false;
        layout.setConstraints(pnlLine.add(lineColorButton), constraints);

        // An empty label fills column 2, which holds the unit label in the arc angle row, so the
        // reset buttons of all rows line up in column 3.
        constraints.gridx++;
        layout.setConstraints(pnlLine.add(new JLabel()), constraints);
        
        // reset button in the last column
        constraints.gridx++;
        constraints.weightx = 1;
        constraints.weighty = 1;
        JButton btnResetColor = createResetButton("resetLineColor", 
                "colorResetToolTip");        
        layout.setConstraints(pnlLine.add(btnResetColor), constraints);

        constraints.gridy = constraints.gridy + 1;
        constraints.gridx = 0;
        constraints.insets.top = 5;
        constraints.weightx = 0;
        constraints.weighty = 0;            

        // line thickness
        addNumericRow(layout, constraints, pnlLine, 
                SwingConstants.LEFT, "lineThickness", "lineThicknessLabel",
                0, "thickness", molObjects, 
                MPolyline.DEFAULT_THICKNESS, 0d, 2);
        // addNumericRow put the label in column 0 and the field in column 1 and left gridx at 2; a
        // blank label fills column 2, and the reset button in column 3 sends "resetLineThickness",
        // which actionPerformed pairs with the "lineThickness" property.
        constraints.fill = GridBagConstraints.NONE;
        JLabel blankLabel1 = new JLabel();
        layout.setConstraints(pnlLine.add(blankLabel1), constraints);
        constraints.gridx++;
        constraints.weightx = 1;
        constraints.weighty = 1;
        JButton thicknessResetButton = createResetButton("resetLineThickness",
                "valueResetToolTip");
        layout.setConstraints(pnlLine.add(thicknessResetButton), constraints);
            
        // The arc angle is offered only when at least one selected polyline has exactly two
        // points; its property uses kind 1, attribute "arcAngle" and default 0.
        if(hasTwoPointPolyline(molObjects)) {
            constraints.gridy++;
            constraints.gridx = 0;
            constraints.insets.top = 5;
            constraints.weightx = 0;
            constraints.weighty = 0;            

            // arc angle
            addNumericRow(layout, constraints, pnlLine, 
                    SwingConstants.LEFT, "lineArcAngle", "lineArcAngleLabel",
                    1, "arcAngle", molObjects, 0d, 0d, 0);
            constraints.fill = GridBagConstraints.NONE;

            JLabel label = new JLabel("degrees", SwingConstants.LEFT);
            layout.setConstraints(pnlLine.add(label), constraints);
            constraints.gridx++;
            constraints.weightx = 1;
            constraints.weighty = 1;
            JButton arcAngleResetButton = createResetButton("resetLineArcAngle",
                    "valueResetToolTip");
            layout.setConstraints(pnlLine.add(arcAngleResetButton), 
                    constraints);
        }
        
        return pnlLine;
    }
    
    /**
     * Builds two rows per line end, end 1 first because the loop runs from 1 down to 0. The first
     * row holds label, shape combo, direction combo, length label and field, width label and
     * field, and reset in columns 0 to 7; the second puts the skip label and field under the width
     * columns 5 and 6 and its reset in 7.
     */
    private JPanel createArrowPanel() {
        ResourceBundle bundle = MObjectPropertiesDialog.bundle;
        JPanel pnlArrow = createTitledPanel(bundle.getString("lineEndsLabel"));
        GridBagLayout layout = new GridBagLayout();
        pnlArrow.setLayout(layout);
        GridBagConstraints constraints = createDefaultConstraints();
        constraints.insets.right  = 10;
        constraints.insets.top = 5;
            
        // arrows
        for(int i = 1; i >= 0; i--) {                
            // Length and width come only from polylines that have an arrow at this end, meaning a
            // nonzero width; null means none has one or their values differ.
            arrowLengths[i] = commonArrowValue(molObjects, i, 0);
            arrowWidths[i] = commonArrowValue(molObjects, i, 1);
            int flags = commonArrowFlags(molObjects, i);
                
            // add combo with the different arrow shapes
            constraints.gridx = 0;                
            constraints.weightx = 0;
            String labelKey = i == MPolyline.HEAD? 
                "arrowHeadLabel" : "arrowTailLabel";
            arrowLabels[i] = new JLabel(bundle.getString(labelKey));
            layout.setConstraints(pnlArrow.add(arrowLabels[i]), constraints);

            constraints.gridx++;
                
            // Decided before defaults are filled in, so the controls start enabled only when the
            // arrowed polylines share one width.
            boolean enabled = arrowWidths[i] != null;
                
            // Missing values fall back to the user's stored defaults for this end, so the fields
            // always show a number and applyChanges never reads a null length or width.
            if(arrowLengths[i] == null || arrowWidths[i] == null) {
                UserSettings usettings = 
                        sketchPanel.getUserSettings();
                double lendef = 0d;
                double wdthdef = 0d;               
                if (i == MPolyline.HEAD) { 
                    lendef = usettings.getSketchArrowHeadLength();
                    wdthdef = usettings.getSketchArrowHeadWidth();
                } else {
                    lendef = usettings.getSketchArrowTailLength(); 
                    wdthdef = usettings.getSketchArrowTailWidth();
                }
                if(arrowLengths[i] == null)
                    arrowLengths[i] = new Double(lendef);   
                if(arrowWidths[i] == null)
                    arrowWidths[i] = new Double(wdthdef);
            }
                
            // Icons are drawn with the current back flag, so each shape already points the way the
            // direction combo shows.
            Object[] arrItems = createArrowIcons(i, flags);
            arrowTypeCombos[i] = 
                    new JComboBox(arrItems);
            // Index 0 means no arrow, so matching starts at 1, and the back bit is masked out
            // because direction has its own combo. Index 1 also holds 0, so shared flags of 0
            // select index 1; with no match, or with the controls disabled, the combo stays on its
            // first item.
            if(enabled) {
                for(int k = 1; k < ARROW_TYPE_FLAGS.length; k++) {
                    if(ARROW_TYPE_FLAGS[k] == (flags & 
                            ~MPolyline.ARROW_BACK_FLAG)) {
                        arrowTypeCombos[i].setSelectedIndex(k);
                        break;
                    }
                }
            }
                
            // The listener is attached only after the initial selection, so building the panel
            // does not mark the arrow as changed; the direction combo below follows the same
            // order.
            arrowTypeCombos[i].setActionCommand("arrowType" + i);
            arrowTypeCombos[i].addActionListener(this);
            layout.setConstraints(pnlArrow.add(arrowTypeCombos[i]), 
                    constraints); 
            constraints.gridx++;

            // forward-back direction combo
            Object[] dirItems = new Object[] {
                bundle.getString("arrowDirectionForward"),
                bundle.getString("arrowDirectionBack")
            };
            arrowDirectionCombos[i] = new JComboBox(dirItems);
            arrowDirectionCombos[i].setEnabled(enabled);
            // Selects direction index 1, back, when the shared flags carry the back bit, otherwise
            // index 0, forward.
            arrowDirectionCombos[i].setSelectedIndex((flags & 
                    MPolyline.ARROW_BACK_FLAG) != 0? 1 : 0);
            arrowDirectionCombos[i].setActionCommand("arrowDirection" + i);
            arrowDirectionCombos[i].addActionListener(this);
            layout.setConstraints(pnlArrow.add(arrowDirectionCombos[i]), 
                    constraints);                
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1;

            constraints.gridx++;
            // Starts false; markArrowChanged sets it on the first edit of shape, direction, length
            // or width, or on a reset, at this end.
            arrowChanged[i] = false;
                
            arrowLengthLabels[i] = new JLabel(bundle.getString(
                    "arrowLengthLabel"), SwingConstants.RIGHT);
            arrowLengthLabels[i].setEnabled(enabled);
            layout.setConstraints(pnlArrow.add(arrowLengthLabels[i]), 
                    constraints);
            
            // Added without constraints; GridBagLayout uses the ones set a few steps later when it
            // lays out. Enter and focus loss both run parseArrowValue for this field.
            arrowLengthFields[i] = new JTextField(5);
            pnlArrow.add(arrowLengthFields[i]);
            arrowLengthFields[i].setActionCommand("arrowLength" + i);
            arrowLengthFields[i].setText(arrowLengths != null && 
                    arrowLengths[i] != null?
                    arrowLengths[i].toString() : "0");
            arrowLengthFields[i].setEnabled(enabled);
            arrowLengthFields[i].addFocusListener(this);
            arrowLengthFields[i].addActionListener(this);
            constraints.gridx++;
            constraints.fill = GridBagConstraints.NONE;
            constraints.weightx = 0;
            layout.setConstraints(arrowLengthFields[i], constraints);
            
            constraints.gridx++;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1;
            arrowWidthLabels[i] = new JLabel(bundle.getString(
                    "arrowWidthLabel"));
            arrowWidthLabels[i].setEnabled(enabled);
            layout.setConstraints(pnlArrow.add(arrowWidthLabels[i]), 
                    constraints);
                
            arrowWidthFields[i] = new JTextField(5);
            pnlArrow.add(arrowWidthFields[i]);
            arrowWidthFields[i].setActionCommand("arrowWidth" + i);
            arrowWidthFields[i].setText(arrowWidths != null && 
                    arrowWidths[i] != null? 
                    arrowWidths[i].toString() : "0");
            arrowWidthFields[i].setEnabled(enabled);
            arrowWidthFields[i].addFocusListener(this);
            arrowWidthFields[i].addActionListener(this);
            constraints.gridx++;
            constraints.fill = GridBagConstraints.NONE;
            constraints.weightx = 0;
            layout.setConstraints(arrowWidthFields[i], constraints);
            
            constraints.gridx++;
            constraints.weightx = 1;
            arrowResetButtons[i] = createResetButton("resetArrow" + i,
                    "valueResetToolTip");
            arrowResetButtons[i].setEnabled(enabled);
            layout.setConstraints(pnlArrow.add(arrowResetButtons[i]), 
                    constraints);
            
            // Skip row: gridx 5 puts the skip label under the width label and its field under the
            // width field, and addNumericRow leaves gridx at 7 for the reset. The name "lineSkip0"
            // or "lineSkip1" pairs with reset command "resetLineSkip0" or "resetLineSkip1", and
            // the kind is 2 plus the end index.
            constraints.gridy++;
            constraints.gridx = 5;
            constraints.weightx = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            addNumericRow(layout, constraints, pnlArrow, 
                    SwingConstants.RIGHT, "lineSkip" + i, "lineSkipLabel",
                    2 + i, i == MPolyline.HEAD? 
                    "headSkip" : "tailSkip", molObjects, 0d, 0d, 0);            
            constraints.weightx = 1;
            JButton skipResetButton = createResetButton("resetLineSkip" + i,
                    "valueResetToolTip");
            layout.setConstraints(pnlArrow.add(skipResetButton), constraints);                
            constraints.gridy++;
        }
        
        return pnlArrow;            
    }
    
    /**
     * Disables the direction, length, width and reset controls whenever the shape combo is on
     * index 0, no arrow, whatever flag is passed in; the shape combo itself stays enabled so an
     * arrow can be chosen again.
     */
    private void setArrowEnabled(int index, boolean enabled) {
        enabled = arrowTypeCombos[index].getSelectedIndex() != 0 && enabled;
        arrowDirectionCombos[index].setEnabled(enabled);
        arrowLengthLabels[index].setEnabled(enabled);
        arrowLengthFields[index].setEnabled(enabled);
        arrowWidthLabels[index].setEnabled(enabled);
        arrowWidthFields[index].setEnabled(enabled);
        arrowResetButtons[index].setEnabled(enabled);
    }
    
    /**
     * Returns one icon per entry of ARROW_TYPE_FLAGS, each a 32 by 12 horizontal line through the
     * middle; item 0 has no arrow, and each other item carries its entry's shape plus the back bit
     * of curflags at the given end.
     */
    private Object[] createArrowIcons(int index, int curflags) {
        Object[] items = new Object[ARROW_TYPE_FLAGS.length];
        final int width = 32;
        final int height = 12;
        for (int i = 0; i < items.length; i++) {
            MPoint p1 = new MPoint(0d, 0.5d * height, 0d);
            MPoint p2 = new MPoint(width, 0.5d * height, 0d);
            MPolyline pline = new MPolyline(p1, p2);
            double lwdth = MPolyline.DEFAULT_THICKNESS;
            double awdth = 0.40d;
            double alen = 0.60d;
            // Scales the drawing so the arrow width fills three quarters of the icon height: k =
            // 0.75 * 12 / 0.40 = 22.5, giving an arrow length of 13.5 and a width of 9 pixels,
            // with the line thickness scaled by the same factor.
            double k = 0.75d * height / awdth;
            pline.setThickness(k * lwdth);
            if(i > 0) {
                int farrow = curflags & MPolyline.ARROW_BACK_FLAG;
                pline.setArrowFlags(index, ARROW_TYPE_FLAGS[i] | farrow);
                pline.setArrowLength(index, k * alen);
                pline.setArrowWidth(index, k * awdth);
            }            
            items[i] = new MolIcon(pline, width, height);
        }        
        return items;
    }

    /**
     * One row: label, a color button painted with the common text color, and a reset button.
     */
    private JPanel createTextPanel() {
        ResourceBundle bundle = MObjectPropertiesDialog.bundle;
        JPanel txtPanel = createTitledPanel(bundle.getString("textLabel"));
        GridBagLayout layout = new GridBagLayout();
        txtPanel.setLayout(layout);
        GridBagConstraints constraints = createDefaultConstraints();
        constraints.insets.right  = 10;
            
        // text color attribute
        textColorLabel = new JLabel(bundle.getString("colorLabel"));
        layout.setConstraints(txtPanel.add(textColorLabel), constraints);
        constraints.gridx++;
        
        // Null when no object has a color or the colors differ.
        textColor = commonColor(molObjects);
        textColorButton = createColorButton("textColor", textColor);
        textColorChanged = false;
        layout.setConstraints(txtPanel.add(textColorButton), constraints);
        
        constraints.gridx++;
        constraints.weightx = 1;
        JButton btnResetColor = createResetButton("resetTextColor", 
                "colorResetToolTip");        
        layout.setConstraints(txtPanel.add(btnResetColor), constraints);
        return txtPanel;
    }
    
    /**
     * The button shows the color as its background; a null color lets it take its parent's
     * background.
     */
    private JButton createColorButton(String actionCommand, Color color) {
        ResourceBundle bundle = MObjectPropertiesDialog.bundle;        
        JButton button = new JButton(bundle.getString("colorChoose"));
        button.setToolTipText(bundle.getString("colorChooseToolTip"));
        button.setActionCommand(actionCommand);
        button.addActionListener(this);
        button.setBackground(color);
        return button;
    }
    
    /**
     * Reset buttons differ only in command and tooltip; the command picks the matching reset
     * branch in actionPerformed.
     */
    private JButton createResetButton(String actionCommand, String toolTipKey) {
        ResourceBundle bundle = MObjectPropertiesDialog.bundle;
        JButton btnResetColor = new JButton(bundle.getString("reset"));
        btnResetColor.setActionCommand(actionCommand);
        btnResetColor.setToolTipText(bundle.getString(toolTipKey));
        btnResetColor.addActionListener(this);
        return btnResetColor;
    }
    
    /**
     * Dispatches by source and command: the timer event opens the dialog, OK and Cancel close it,
     * color buttons open a chooser, arrow commands carry the end index as their last character,
     * and any other command is looked up among the numeric properties as a field name or its reset
     * command.
     */
    public void actionPerformed(ActionEvent evt) {
		if(evt.getSource() instanceof Timer) {
			if(pendingAction.equals("show"))
				applyChanges();
			return;
		}
		String cmd = evt.getActionCommand();
		Color color;
        // OK does nothing while hasInvalidInput is set. Clearing accepted is what tells
        // applyChanges, still blocked in setVisible, to apply the edits; Cancel only hides the
        // dialog and leaves accepted true.
        if (cmd.equals("ok")) {
            if(! hasInvalidInput) {
                dialog.setVisible(false);
                accepted = false;
            }
        } else if (cmd.equals("cancel")) {
			dialog.setVisible(false);
        } else if (cmd.equals("bgColor")) {   
			// JColorChooser.showDialog returns null when the chooser is cancelled, so the stored
			// color is kept.
			color = chooseColor(backgroundColor);
			if(color != null)
                setBackgroundColor(color);
        } else if (cmd.equals("resetBgColor")) {
			// A reset stores null and still counts as a change, so applyChanges sends a null
			// background.
			setBackgroundColor(null);
        } else if (cmd.equals("lineColor")) {   
			color = chooseColor(lineColor);
			if(color != null)
                setLineColor(color);
        } else if (cmd.startsWith("arrowType")) {
            // The index is the digit after the 9 characters of "arrowType"; for example
            // "arrowType1" gives '1' - '0' = 1. The other prefixes below skip 14, 11, 10 and 10
            // characters the same way.
            int index = cmd.charAt(9) - '0';
            setArrowEnabled(index, isLineColorOrNoBackground());
            markArrowChanged(index, arrowChanged, arrowLabels);
        } else if (cmd.startsWith("arrowDirection")) {                                        
            int index = cmd.charAt(14) - '0';
            // Rebuilds the shape icons with the new direction and restores the selected shape,
            // since the new model starts at its first item.
            int typeIndex = arrowTypeCombos[index].getSelectedIndex();
            int flags = ARROW_TYPE_FLAGS[typeIndex];                    
            int dir = arrowDirectionCombos[index].getSelectedIndex();
            if(dir == 1)
                flags |= MPolyline.ARROW_BACK_FLAG;                                
            Object[] arrowItems = createArrowIcons(index, flags);
            arrowTypeCombos[index].setModel(
                    new DefaultComboBoxModel(arrowItems));
            arrowTypeCombos[index].setSelectedIndex(typeIndex);
            markArrowChanged(index, arrowChanged, arrowLabels);
        } else if (cmd.startsWith("arrowLength")) {
            int index = cmd.charAt(11) - '0';
            parseArrowValue(index, arrowChanged, arrowLabels, 
                    arrowLengths, arrowLengthFields);
        } else if (cmd.startsWith("arrowWidth")) {
            int index = cmd.charAt(10) - '0';
            parseArrowValue(index, arrowChanged, arrowLabels, 
                    arrowWidths, arrowWidthFields);
		} else if(cmd.equals("resetLineColor")) {
			setLineColor(null);
        } else if (cmd.startsWith("resetArrow")) {
			UserSettings usettings = sketchPanel.getUserSettings();
            int index = cmd.charAt(10) - '0';
            // A reset puts a fixed length of 0.6 and width of 0.4 into the stored values and
            // fields, the same proportions as the combo icons, and marks the end as changed.
            double lendef = 0.6d;
            double wdthdef = 0.4d;
            arrowLengths[index] = new Double(lendef);
            arrowWidths[index] = new Double(wdthdef);
            arrowLengthFields[index].setText(String.valueOf(lendef));
            arrowWidthFields[index].setText(String.valueOf(wdthdef));                                
            markArrowChanged(index, arrowChanged, arrowLabels);
		} else if (cmd.equals("textColor")) {
			color = chooseColor(textColor);
			if(color != null)
				setTextColor(color);
		} else if (cmd.equals("resetTextColor")) {
			setTextColor(null);
		} else {
			String prop, val;
			// numericProps, propFields and propLabels share indexes, so i finds the matching field
			// and label. A command equal to the property name comes from Enter in its field;
			// "reset" plus the name with a capital first letter, e.g. "lineThickness" to
			// "resetLineThickness", comes from its reset button.
			for(int i = 0; i < numericProps.size(); i++) {
				MObjectDoubleProp numProp = 
                        (MObjectDoubleProp)numericProps.elementAt(i);
				JTextField propField = 
                        (JTextField)propFields.elementAt(i);
				prop = numProp.getName();
				if(prop.equals(cmd)) {
					applyNumericProperty(i);
					break;
				} else if((prop = "reset" + prop.substring(0, 1).toUpperCase() +
                        prop.substring(1)).equals(cmd)) {
                    // After clear, the field shows the property's value, or its default when that
                    // is null, and the label is starred.
                    numProp.clear();
                    Double vald = numProp.getValue();
                    val = vald != null? vald.toString() : 
                        String.valueOf(numProp.getDefaultValue());
					propField.setText(val);
					markLabelModified((JLabel)propLabels.elementAt(i));
					break;
				}
			}
        }            
        // Every handled action clears the flag, so it holds only between a rejection seen on focus
        // loss and the next action.
        hasInvalidInput = false;
    }
    
    /**
     * Hands the field text to the property, which throws IllegalArgumentException for text it
     * rejects; then the flag is set, an error is shown and the field is restored to the value or
     * the default. On success the label is starred once the property reports a change.
     */
    private void applyNumericProperty(int propIndex) {
        MObjectDoubleProp numProp = 
                (MObjectDoubleProp)numericProps.elementAt(
                propIndex);
        JTextField propField = 
                (JTextField)propFields.elementAt(
                propIndex);
        try {
            numProp.setValue(propField.getText());
        } catch (IllegalArgumentException ex) {
            hasInvalidInput = true;
            JOptionPane.showMessageDialog(dialog, ex.getMessage(),
                    "Invalid value", JOptionPane.ERROR_MESSAGE);                        
            Double vald = numProp.getValue();
            String val = vald != null? vald.toString() : 
                String.valueOf(numProp.getDefaultValue());
            propField.setText(val);
            return;
        }
        // Checks for the prefix written by markLabelModified so repeated edits do not stack stars.
        if(numProp.isModified() && !((JLabel)propLabels.elementAt(
                propIndex)).getText().startsWith("<html><small>*</small>"))
            markLabelModified((JLabel)propLabels.elementAt(
                propIndex));                            
    }
    
    private Color chooseColor(Color oldCol) {
		String title = bundle.getString("colorChooseDialogTitle");
        return JColorChooser.showDialog(dialog, title, oldCol);
	}
    
    /**
     * Runs from the timer event. accepted is set true before setVisible, which blocks on the modal
     * dialog until OK or Cancel hides it; only OK clears accepted.
     */
    private void applyChanges() {
		UserSettings usettings = 
                sketchPanel.getUserSettings();
		accepted = true;
        dialog.setVisible(true);
        if (!accepted) {
            final MolEditor molEditor = sketchPanel.getEditor();
            // Recording is off while the edits run and back on in finally; historize then records
            // them together, so one undo reverts the whole dialog.
            molEditor.setHistorizeEnabled(false);
            try {
                MObject obj;
                for(int i = 0; i < molObjects.length; i++) {
                    obj = molObjects[i];
                    // Each color goes only to objects that carry that attribute, and only after
                    // the user changed it; kinds 2, 1 and 0 are passed for background, line color
                    // and text color.
                    if(backgroundColorChanged && obj.hasBackground())
                        molEditor.edit(2, obj, backgroundColor);
                    if(lineColorChanged && obj.hasLineColor())
                        molEditor.edit(1, obj, lineColor);
                    for (int k = 0; k < numericProps.size(); k++) {
                        final MObjectDoubleProp numProp = 
                                (MObjectDoubleProp)numericProps.elementAt(k);
                        // Only modified numeric properties are sent; a null value sends the
                        // property's limit instead.
                        if(numProp.isModified()) {
                            Double vald = numProp.getValue();                        
                            molEditor.edit(numProp.getKind(), obj,                                 
                                vald != null? vald.doubleValue() : numProp.getLimit());
                        }
                    }
                    if (obj instanceof MPolyline) {                    
                        final MPolyline pline = (MPolyline)obj;
                        // edit kinds of the head arrow flags, length and width;
                        // the tail ones follow each
                        int kfarrow = 2;
                        int klen = 4;
                        int kwdth = 6;
                        int flags = pline.getFlags();

                        for (int j = 0; j < 2; j++) {
                            if (arrowTypeCombos[j] != null) {
                                double len = 0d, wdth = 0d;                            
                                final int typeIndex = arrowTypeCombos[j].
                                        getSelectedIndex();
                                int arrowFlags = ARROW_TYPE_FLAGS[typeIndex];                    
                                // With no arrow, index 0, length and width stay 0, so the end is
                                // sent with its flags and a zero size.
                                if(typeIndex != 0) {
                                    len = arrowLengths[j].doubleValue();
                                    wdth = arrowWidths[j].doubleValue();                                
                                }
                                int dir = arrowDirectionCombos[j].getSelectedIndex();
                                if(dir == 1)
                                    arrowFlags |= MPolyline.ARROW_BACK_FLAG;
                                // Flags, length and width go together with kinds 2+j, 4+j and 6+j,
                                // so end 1 uses 3, 5 and 7.
                                if(arrowChanged[j]) {
                                    molEditor.edit(kfarrow + j, obj, arrowFlags);
                                    molEditor.edit(klen + j, obj, len);
                                    molEditor.edit(kwdth + j, obj, wdth);
                                }
                            }
                        }                    
                        // The current lengths and widths become the user's defaults whether or not
                        // they changed; createArrowPanel filled both ends, so they are not null
                        // here.
                        if(arrowLengths[MPolyline.HEAD]!=null)
                            usettings.setSketchArrowHeadLength(arrowLengths[
                                MPolyline.HEAD].doubleValue());
                        if(arrowWidths[MPolyline.HEAD]!=null)
                            usettings.setSketchArrowHeadWidth(arrowWidths[
                                MPolyline.HEAD].doubleValue());
                        if(arrowLengths[MPolyline.TAIL]!=null)
                            usettings.setSketchArrowTailLength(arrowLengths[
                                MPolyline.TAIL].doubleValue());
                        if(arrowWidths[MPolyline.TAIL]!=null)
                            usettings.setSketchArrowTailWidth(arrowWidths[
                                MPolyline.TAIL].doubleValue());
                    }
                    if(textColorChanged && obj.hasColor()) {
                        molEditor.edit(0, obj, textColor);
                    }
                }
            } finally {
                molEditor.setHistorizeEnabled(true);
            }
            molEditor.historize();
            // Repaints once after all edits so the sketch shows the new styles.
            sketchPanel.repaintMolComponent(0);
        }
		// Focus returns to the sketch panel after both OK and Cancel.
		sketchPanel.requestKeyboardFocus();
    }
    
    /**
     * Titled border with 5 pixels of inner padding on the left, bottom and right.
     */
    private JPanel createTitledPanel(String title) {
        JPanel pnlStyle = new JPanel();
        pnlStyle.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        return pnlStyle;
    }
    
    /**
     * Starts a panel's grid at cell (0,0), one column wide, anchored north-west with no fill; each
     * panel takes its own copy.
     */
    private static GridBagConstraints createDefaultConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.NONE;
        return constraints;
    }
    
    public void focusGained(FocusEvent evt) {
    }
    
	/**
	 * Focus loss applies a text field as Enter does: numeric property fields through
	 * applyNumericProperty, arrow fields through parseArrowValue. The flag is cleared first, so
	 * only this field's result decides whether OK is blocked.
	 */
	public void focusLost(FocusEvent evt) {
		Object source = evt.getSource();
        hasInvalidInput = false;
		for(int i = 0; i < propFields.size(); i++) {
			if(propFields.elementAt(i) == source) {
				applyNumericProperty(i);
			}					
		}
        // The arrow checks below compare only against text fields.
        if(!(source instanceof JTextField))
            return;
        for(int i = 0; i < 2; i++) {
            if(source == arrowLengthFields[i])
                parseArrowValue(i, arrowChanged, arrowLabels, arrowLengths, 
                        arrowLengthFields);
            if(source == arrowWidthFields[i])
                parseArrowValue(i, arrowChanged, arrowLabels, arrowWidths, 
                        arrowWidthFields);
        }                                                            
    }
        
    /**
     * Works only once the background panel exists; the first change stars the label and later ones
     * leave it alone.
     */
    private void setBackgroundColor(Color c) {
        if (bgColorButton != null) {
            backgroundColor = c;
            bgColorButton.setBackground(c);
            if (!backgroundColorChanged) {
                backgroundColorChanged = true;
                markLabelModified(backgroundColorLabel);
            }
        }
    }

	/**
	 * Same pattern as setBackgroundColor, for the line color.
	 */
	private void setLineColor(Color c) {
        if (lineColorButton != null) {
            lineColor = c;
            lineColorButton.setBackground(c);
			if(!lineColorChanged) {
				lineColorChanged = true;
				markLabelModified(lineColorLabel);
			}
        }
    }

	/**
	 * Sets the changed flag of one end and stars its label the first time only.
	 */
	private void markArrowChanged(int index, boolean[] arrayChanged, JLabel[] labels) {
		if (!arrayChanged[index]) {
			arrayChanged[index] = true;
			markLabelModified(labels[index]);
		}
	}

	/**
	 * Same pattern as setBackgroundColor, for the text color.
	 */
	private void setTextColor(Color c) {
        if (textColorButton != null) {
            textColor = c;
            textColorButton.setBackground(c);
			if(!textColorChanged) {
				textColorChanged = true;
				markLabelModified(textColorLabel);
			}
        }
	}

	/**
	 * Prepends a small asterisk through Swing's HTML label rendering, so text T becomes
	 * "<html><small>*</small>T</html>"; pack resizes the dialog for the wider label.
	 */
	private void markLabelModified(JLabel label) {
		if (label != null) {
			String cont = label.getText();
			label.setText("<html><small>*</small>" + cont + "</html>");
			dialog.pack();
		}
	}

    private static boolean containsTextBox(MObject[] mobjects) {
		for(int i = 0; i < mobjects.length; i++)
			if(mobjects[i] instanceof MTextBox)
				return true;
		return false;
	}

    private static boolean containsPolyline(MObject[] mobjects) {
		for(int i = 0; i < mobjects.length; i++)
			if(mobjects[i] instanceof MPolyline)
				return true;
		return false;
	}
    
    /**
     * True if at least one selected polyline has exactly two points.
     */
    private static boolean hasTwoPointPolyline(MObject[] mobjects) {
		for(int i = 0; i < mobjects.length; i++) {
			if(mobjects[i] instanceof MPolyline && 
                    ((MPolyline)mobjects[i]).getPointCount() == 2)
				return true;
        }
		return false;
	}
        
	/**
	 * True if at least one selected object has a background.
	 */
	private static boolean hasBackground(MObject[] mobjects) {
        for(int i = 0; i < mobjects.length; i++) {
            if(mobjects[i].hasBackground()) {
                return true;
            }
        }
		return false;
	}

	/**
	 * The first object with a background seeds result; any later one with a different color,
	 * compared null-safe, makes the method return null. Example: red, none, red gives red; red
	 * then blue gives null; no object with a background gives null.
	 */
	private static Color commonBackground(MObject[] mobjects) {
		boolean isFirst = false;
		Color result = null;
		Color color;
		for(int i = 0; i < mobjects.length; i++) {
			if(mobjects[i].hasBackground()) {
				color = mobjects[i].getBackground();
				if(isFirst) {
					if(! equalsNullSafe(color, result)) {
						return null;
					}
				} else {
					isFirst = true;
				}
				result = color;
			}
		}
		return result;
	}

	/**
	 * Same scheme as commonBackground, over objects that have a color.
	 */
	private static Color commonColor(MObject[] mobjects) {
		boolean isFirst = false;
		Color result = null;
		Color color;
		for(int i = 0; i < mobjects.length; i++) {
			if(mobjects[i].hasColor()) {
				color = mobjects[i].getColor();
				if(isFirst) {
					if(! equalsNullSafe(color, result)) {
						return null;
					}
				} else {
					isFirst = true;
				}
				result = color;
			}
		}
		return result;
	}

	/**
	 * Same scheme as commonBackground, over objects that have a line color.
	 */
	private static Color commonLineColor(MObject[] mobjects) {
		boolean isFirst = false;
		Color result = null;
		Color color;
		for(int i = 0; i < mobjects.length; i++) {
			if(mobjects[i].hasLineColor()) {
				color = mobjects[i].getLineColor();
				if(isFirst) {
					if(! equalsNullSafe(color, result)) {
						return null;
					}
				} else {
					isFirst = true;
				}
				result = color;
			}
		}
		return result;
	}

    /**
     * Same scheme over polylines only, parsing the named attribute as a double; a polyline without
     * it counts as null, so a mix of set and unset gives null. Text that is not a number makes
     * Double.valueOf throw NumberFormatException to the caller.
     */
    private static Double commonAttribute(MObject[] mobjects, String attrib) {
		boolean isFirst = false;
		Double result = null;
		Double value;
		for(int i = 0; i < mobjects.length; i++) {
			if(mobjects[i] instanceof MPolyline) {
				String attval = mobjects[i].getAttribute(attrib);
				value = attval != null? Double.valueOf(attval) : null;
				if(isFirst) {
					if(! equalsNullSafe(value, result)) {
						return null;
					}
				} else {
					isFirst = true;
				}
				result = value;
			}
		}
		return result;     
    }
    
    /**
     * Returns the arrow length (which is 0) or width (which is 1) common
     * to the polylines having an arrow at the given end, or null.
     */
    private static Double commonArrowValue(MObject[] mobjects, int index, int which) {
		boolean isFirst = false;
		Double result = null;
		Double value;
		for(int i = 0; i < mobjects.length; i++) {
			if(mobjects[i] instanceof MPolyline) {
				MPolyline pline = (MPolyline)mobjects[i];
                double arrowWidth = pline.getArrowWidth(index);
                // Polylines with width 0 at this end count as having no arrow and are skipped;
                // result comes from the first arrowed one, and every later one must equal it.
                if(arrowWidth != 0d) {
                    double arrowLength = pline.getArrowLength(index);
                    value = null;
                    if(which == 0)
                        value = new Double(arrowLength);
                    else if(which == 1)
                        value = new Double(arrowWidth);
                    if(isFirst) {
                        if(! equalsNullSafe(value, result)) {
                            return null;
                        }
                    } else {
                        isFirst = true;
                        result = value;
                    }
                }                
			}
		}
		return result;
    }
    
    /**
     * Same scheme for the arrow flags, but 0 is returned both when no polyline has an arrow there
     * and when the flags differ, so it looks like a real flag value of 0.
     */
    private static int commonArrowFlags(MObject[] mobjects, int index) {
		boolean isFirst = false;
		int result = 0;
		int value;
		for(int i = 0; i < mobjects.length; i++) {
			if(mobjects[i] instanceof MPolyline) {
				MPolyline pline = (MPolyline)mobjects[i];
                if(pline.getArrowWidth(index) != 0d) {
                    value = pline.getArrowFlags(index);
                    if(isFirst) {
                        if(result != value)
                            return 0;
                    } else {
                        isFirst = true;
                        result = value;
                    }
                }                
			}
		}
		return result;
    }
    
    /**
     * Two nulls count as equal, one null never equals a value, and otherwise equals decides.
     */
    private static boolean equalsNullSafe(Object val1, Object val2) {
        return val1 == null && val2 == null || val1 != null && val2 != null && 
                val1.equals(val2);
    }      	

    /**
     * Reads one end's length or width field. Only positive numbers are accepted: a new value marks
     * the end changed and is stored, and the field is rewritten in Double form, e.g. "2" shows as
     * "2.0". Anything else restores the old value, sets hasInvalidInput and shows an error.
     */
    private void parseArrowValue(int index, final boolean[] arrayChanged, 
            final JLabel[] labels, Double[] values, JTextField[] textFields) {
        // Stays -1 when the text does not parse, so such text falls into the rejection branch.
        double val = -1d;
        try {
            val = Double.valueOf(textFields[index].getText()).doubleValue();
        } catch (NumberFormatException ex) {
        }
        if(val > 0d) {
            if(values[index] == null && val != 0d || 
                    values[index] != null && values[index].doubleValue() != val) {
                markArrowChanged(index, arrayChanged, labels);
                values[index] = new Double(val);
            }
            textFields[index].setText(String.valueOf(val));
        } else {
            double old = values[index] != null? values[index].doubleValue() : 0d;
            textFields[index].setText(String.valueOf(old));
            hasInvalidInput = true;            
            JOptionPane.showMessageDialog(dialog, "Positive number expected.",
                    "Invalid value", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Adds a label and a text field for one numeric property in two columns from c.gridx and
     * leaves gridx on the next column. The property, label and field go into the three vectors at
     * the same index, which actionPerformed, focusLost and applyChanges rely on; the field name is
     * also the field's action command.
     */
    private void addNumericRow(GridBagLayout layout, GridBagConstraints c,
            Container container, int align, String field, String propKey, 
            int kind, String attribute, MObject[] objects, double defval, 
            double limit, int constraint) {
        // The value common to the selected polylines, or null; the field shows it, or the default
        // when it is null.
        Double minval = commonAttribute(objects, attribute);
        ResourceBundle bundle = MObjectPropertiesDialog.bundle;
        MObjectDoubleProp numProp = new MObjectDoubleProp(field, kind, minval, defval, limit,
                constraint);
        numericProps.addElement(numProp);
        JLabel label = new JLabel(bundle.getString(propKey), align);
        propLabels.addElement(label);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        layout.setConstraints(container.add(label), c);
        
        c.gridx++;
        
        // value field
        JTextField textField = new JTextField(5);
        textField.setActionCommand(field);        
        String val = minval != null? minval.toString() : 
            String.valueOf(numProp.getDefaultValue());
        textField.setText(val);
        textField.addFocusListener(this);
        textField.addActionListener(this);
        propFields.addElement(textField);
        layout.setConstraints(container.add(textField), c);    
        
        // move to the next column
        c.gridx++;
    }

	/**
	 * Looks up the bundle by this class's name; a missing bundle prints a message and ends the JVM
	 * with status 1.
	 */
	private static ResourceBundle getResourceBundle() {
		ResourceBundle result = null;
		try {
			result = MolPanel.getResourceBundle(
					(dialogClass == null?
						(dialogClass = loadClass(
							"beldetia.marvin.sketch.swing.modules.MObjectPropertiesDialog")) :
						dialogClass).getName());
		} catch(MissingResourceException mre) { 	
			System.err.println("MObjectPropertiesDialog.properties not found");
			System.exit(1);
		}
		return result;
	}
    
    /**
     * No initializer here, so the value stored in dialogClass while bundle is initialized at class
     * load is not overwritten when static initialization reaches this declaration.
     */
    static Class dialogClass, componentClass;
    static Class jDialogClass;

	/**
	 * Wraps Class.forName, turning ClassNotFoundException into NoClassDefFoundError, an Error that
	 * the catch of Exception in callback does not handle.
	 */
	static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
	}

}
