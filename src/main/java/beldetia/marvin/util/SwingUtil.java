package beldetia.marvin.util;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;

/**
 * Swing helpers for platform-specific menu shortcuts and for localized
 * button and action texts.
 *
 * <p /> A localized text beginning with <code>'</code> whose third character
 * is also <code>'</code> is interpreted as follows: the second character is
 * the mnemonic, the remaining portion of the string (from the fourth
 * character) is the displayed text. Any other text is used as is, with no
 * mnemonic.
 */

public class SwingUtil implements Serializable, ActionListener {

    /**
     * Transient: null after deserialization, when actionPerformed does nothing.
     */
    private transient JMenuItem menuItem;

    private static boolean macShortcuts = false;
    private static boolean onMacOs = false;

    static {
        onMacOs = System.getProperty("os.name").indexOf("Mac OS") >= 0;
    }

    /**
     * Turns on the conversion of META-key shortcuts to CTRL-key shortcuts.
     */
    public static void enableMacShortcuts() {
        macShortcuts = true;
    }

    /*
     * Action listener that clicks the given menu item.
     */
    private SwingUtil(JMenuItem mi) {
        menuItem = mi;
    }

    /**
     * Creates a menu shortcut with the platform's menu shortcut key mask.
     *
     * @param ch the key code of the shortcut
     * @return the shortcut keystroke
     */
    public static KeyStroke getMenuShortcut(int ch) {
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        // CTRL replaces META only when the platform reports META and enableMacShortcuts was
        // called.
        if ((mask == InputEvent.META_MASK) && macShortcuts) {
            mask = InputEvent.CTRL_MASK;
        }

        return KeyStroke.getKeyStroke(ch, mask);
    }

    /**
     * Creates a localized menu from the specified resource bundle.
     *
     * @param resources the resource bundle
     * @param menuName the name of the menu
     * @return the menu
     */

    public static JMenu createMenu(ResourceBundle resources,
            String menuName) {
        return MolPanel.createMenu(resources, menuName);
    }

    /**
     * Sets the localized text and mnemonic of the button.
     *
     * @param butt the button
     * @param resources the resource bundle of the localized strings
     * @param key the key of the text in the resource bundle
     *
     * @see #setLocalizedButton
     */
    public static void setLocalizedText(AbstractButton butt,
            ResourceBundle resources,
            String key) {

        setLocalizedButton(butt, resources, key, true);
    }

    /**
     * Sets the localized text of the button.
     *
     * @param butt the button
     * @param resources the resource bundle of the localized strings
     * @param key the key of the text in the resource bundle
     * @param specMenuText if <code>true</code> then the mnemonic is set as well
     *
     * @see #setLocalizedText
     */
    public static void setLocalizedButton(AbstractButton butt,
            ResourceBundle resources,
            String key,
            boolean specMenuText) {
        String text = resources.getString(key);

        // For example, "'F'File" sets text "File" and mnemonic 'F'. A bare "'F'" fails the length
        // check and is shown as is.
        if (text.startsWith("'") && (text.length() > 3) && (text.charAt(2) == '\'')) {
            butt.setText(text.substring(3));

            if (specMenuText) {
                butt.setMnemonic(text.charAt(1));
            }
        } else {
            butt.setText(text);
        }

        if (butt instanceof JMenuItem) {
            registerMacShortcut((JMenuItem) butt);
        }
    }

    /**
     * Sets the localized name, the mnemonic and the accelerator of an
     * <code>Action</code>.
     *
     * @param action the action
     * @param resources the resource bundle of the localized strings
     * @param key the key of the text in the resource bundle
     * @param accelerator the keyboard shortcut of the action, or
     * <code>null</code>
     */
    public static void setLocalizedAction(Action action,
            ResourceBundle resources,
            String key,
            KeyStroke accelerator) {
        String text = resources.getString(key);

        if (text.startsWith("'") && (text.length() > 3) && (text.charAt(2) == '\'')) {
            action.putValue(Action.NAME, text.substring(3));
            action.putValue(Action.MNEMONIC_KEY,
                    new Integer(Character.toUpperCase(text.charAt(1))));
        } else {
            action.putValue(Action.NAME, text);
        }

        if (accelerator != null) {
            action.putValue(Action.ACCELERATOR_KEY, accelerator);
        }
    }

    /**
     * On Mac OS, registers the accelerator of the menu item also with the
     * CTRL and META modifiers swapped, if no action is bound to that
     * keystroke yet.
     *
     * @param menuItem the menu item
     */
    public static void registerMacShortcut(JMenuItem menuItem) {
        KeyStroke keystroke = menuItem.getAccelerator();

        if (keystroke != null && onMacOs) {
            // The 0x0f mask keeps the SHIFT, CTRL, META and ALT bits. Only a lone META or CTRL is
            // swapped, so CTRL+SHIFT (3) is left alone.
            int modifiers = invokeIntMethod("getModifiers", keystroke) & 0x0f;
            int newModifier;

            // The swap direction follows macShortcuts, so the other modifier also triggers the
            // item.
            if ((modifiers == KeyEvent.META_MASK) && !macShortcuts) {
                newModifier = KeyEvent.CTRL_MASK;
            } else if ((modifiers == KeyEvent.CTRL_MASK) && macShortcuts) {
                newModifier = KeyEvent.META_MASK;
            } else {
                newModifier = 0;
            }

            if (newModifier != 0) {
                keystroke = KeyStroke.getKeyStroke(invokeIntMethod("getKeyCode", keystroke), newModifier);

                // An existing binding for the swapped keystroke is kept.
                if (menuItem.getActionForKeyStroke(keystroke) == null) { // no binding

                    menuItem.registerKeyboardAction(new SwingUtil(menuItem), keystroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
                }
            }
        }
    }

    /**
     * Programmatically activates the menu item.
     */
    public void actionPerformed(ActionEvent event) {

        AbstractButton item = menuItem;

        if (item != null) {
            // Open menus are closed before the click fires the item.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            item.doClick();
        }
    }

    /*
     * Calls a no-argument int method by reflection; exits on failure.
     */
    private static int invokeIntMethod(String methodName, Object object) {
        // Any reflection failure prints the trace and ends the JVM. The final return is there only
        // because the language cannot tell that System.exit never returns.
        Class cl = object.getClass();

        try {
            java.lang.reflect.Method m = cl.getMethod(methodName, (Class[]) null);

            return ((Integer) m.invoke(object, (Object[]) null)).intValue();
        } catch (Exception exc) {
            exc.printStackTrace();
            System.exit(1);
        }

        return 0;
    }
} // end: SwingUtil
