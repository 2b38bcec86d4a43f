/*
 * A toolbar button for reaction arrows, switching between two image sets: the four arrow images,
 * with a popup menu, and the three role images, without one. currentSets holds whichever array is
 * shown; getKind and getSelectedIndex compare it by reference to ARROW_SETS. In arrow mode a popup
 * choice goes through action, which sets the arrow index, puts it into the button's BondSM as its
 * type and passes that mode to the sketch panel. setRole switches to role images and showArrows
 * switches back, keeping the last arrow index.
 */
package beldetia.marvin.sketch.awt;

import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.util.CallbackIface;

import java.awt.Event;
import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuItem;

/**
 * Class ReactionButton is a more complex button: it provides the necessary reaction arrows.
 */
public class ReactionButton extends MenuButton {

    /////////////////////////////////////
    //     RESOURCES
    /////////////////////////////////////

    public static final int MODE_REACTANT = 0;
    public static final int MODE_PRODUCT = 1;
    private static final String[] PLAIN_ARROW_DATA = new String[]{"1000000000000000000300u000F00u3---y-----F0WF00F00E00C000000000000000", null, null, null, null};
    private static final String[] REVERSIBLE_ARROW_DATA = new String[]{"1000000000000000000000000CC0SW3y--y--F--Fm1E0CC000000000000000000000", null, null, null, null};
    private static final String[] PRODUCT_ARROW_DATA = new String[]{"1000000000000000000300u000Fm--3---00u---F--F00F00E00C000000000000000", null, null, null, null};
    private static final String[] EQUILIBRIUM_ARROW_DATA = new String[]{"1000000000000000000300u000Fm--3---000m--Fy--0F00m100C000000000000000", null, null, null, null};
    private static final String[] REACTANT_AGENT_DATA = new String[]{"10000000000W70000W7U0008C0i100C1m-70-F00C30R00W03C00000U000000000000", null, null, null, null};
    private static final String[] AGENT_DATA = new String[]{"100000000000W70000W7UW00060Cm00-F0+-08m00W10320003C00000U00000000000", null, null, null, null};
    private static final String[] AGENT_ABOVE_DATA = new String[]{"100000000000y00000ym3000W1W1000m3F00000F000000C00W1u-VW--10W10030000", null, null, null, null};
    // Text shown in popup menu for different arrow types.
    private static final String[] ARROW_LABELS = new String[]{"  ->", "<->", "  =>", "<=>"};
    /**
     * Index i matches ARROW_LABELS[i], so the label picked in the popup selects the image with the
     * same index.
     */
    private static final String[][] ARROW_SETS = new String[][]{PLAIN_ARROW_DATA, REVERSIBLE_ARROW_DATA, PRODUCT_ARROW_DATA, EQUILIBRIUM_ARROW_DATA};
    /**
     * Ordered like ROLE_LABELS, so a role index picks both the text and the images.
     */
    private static final String[][] AGENT_SETS = new String[][]{REACTANT_AGENT_DATA, AGENT_DATA, AGENT_ABOVE_DATA};
    public static final String LABEL_REACT = "React";
    public static final String[] ROLE_LABELS = new String[]{"Reactant", "Product", "Agent"};

    private static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 10);

    /////////////////////////////////////
    //     AUXILIARY FIELDS
    /////////////////////////////////////

    private String[][] currentSets = ARROW_SETS;

    private int selectedArrow = 0;
    private int selectedRole = 0;

    private SketchPanel sketchPanel;
    private CallbackIface popupCallback;

    /////////////////////////////////////
    //     PUBLIC METHODS
    /////////////////////////////////////

    public ReactionButton(SketchPanel sp, int arrow) {
        super(' '+LABEL_REACT+' ', 2, new BondSM(sp.getEditor(),1073741824));
        // The popup callback is built once here and reused by getPopupCallback on every press; it
        // stays null if either popup factory in MenuButton returns null.
        popupCallback = buildPopupMenu();
        // sketchPanel must be assigned before setArrow, which reads the panel background.
        sketchPanel = sp;
        setFont(LABEL_FONT);
        setArrow(arrow);
    }

    public int getKind() {
        // Any role, including Reactant, reports MODE_PRODUCT, because only the array reference is
        // tested.
        return (currentSets == ARROW_SETS ? MODE_REACTANT : MODE_PRODUCT);
    }

    public int getSelectedIndex() {
        return (currentSets == ARROW_SETS ? selectedArrow : selectedRole);
    }

    public void setRole(int role) {
        // Nothing to do if the button already shows this role.
        if (currentSets == AGENT_SETS && selectedRole == role) return;
        currentSets = AGENT_SETS;
        selectedRole = role;
        setText(0,ROLE_LABELS[selectedRole]);
        setText(1,ROLE_LABELS[selectedRole]);
        setColor(sketchPanel.getBackground());
        setEncodedImages(currentSets[selectedRole]);
        setMode(0);
    }

    public void showArrows() {
        // setArrow indexes currentSets, so the arrow array must be restored before the call.
        if (currentSets != ARROW_SETS) {
            currentSets = ARROW_SETS;
            setArrow(selectedArrow);
        }
    }

    public void setArrow(int arrow) {
        selectedArrow = arrow;
        setText(0,LABEL_REACT);
        setText(1,LABEL_REACT);
        setColor(sketchPanel.getBackground());
        // Indexes the active array, so a value of arrow valid for ARROW_SETS (0 to 3) is expected.
        setEncodedImages(currentSets[selectedArrow]);
        setMode(2);
    }

    public boolean action(Event evt, Object arg) {
        MenuItem item = (MenuItem)evt.target;
        String type = item.getLabel();
        // A label that matches none of ARROW_LABELS falls back to index 0; for example "<=>" gives
        // 3.
        int typeIndex = 0;
        for(int i = 0; i < ARROW_LABELS.length; i++)
            if(ARROW_LABELS[i].equals(type)) {
                typeIndex = i;
                break;
            }
        setArrow(typeIndex);
        BondSM sm = (BondSM)getMode();
        sm.setType(selectedArrow);
        // Running setMode again rebuilds the molecule painted on the button from the changed type.
        setMode(sm);
        sketchPanel.setSketchMode(sm,false,false, false, true);
        repaint();
        return true;
    }

    /////////////////////////////////////
    //    POPUP HANDLING
    /////////////////////////////////////

    protected boolean isPopupEnabled() {
        // In role mode this stops mouseDown from starting the popup thread and leaves out the drop
        // triangle.
        return (getKind() == MODE_REACTANT);
    }

    protected CallbackIface getPopupCallback() {
        return popupCallback;
    }

    private CallbackIface buildPopupMenu() {
        CallbackIface popupMenuCB = newCallbackInstance();
        Menu popupMenu = newPopupMenu();
        if(popupMenuCB == null || popupMenu == null) return null;
        popupMenuCB.callback("addPopup",popupMenu);
        for(int i = 0; i < ARROW_LABELS.length; i++) {
            // Items get no listener here; their events reach action, which matches them by label
            // text, including the leading spaces.
            MenuItem item = new MenuItem(ARROW_LABELS[i]);
            popupMenu.add(item);
        }
        return popupMenuCB;
    }
}
