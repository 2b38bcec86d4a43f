/*
 * Connects a molecule panel to the calculator plugins held by a plugin factory, which are
 * addressed by their index there. The panel sends "showOptions" or "runPlugin" callbacks. A run
 * gets the plugin, its options pane and its display from the factory, applies the pane's
 * properties, and calculates on the whole molecule or on each fragment. The result is shown in a
 * dialog or frame placed relative to the panel. A PluginException is sent back to the panel as an
 * "error" callback.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class CalculatorPluginManager implements CallbackIface
{
  private static final String lineSeparator =
                                       System.getProperty("line.separator");

  private MolPanel molPanel = null;
  private PluginFactory pluginFactory = null;

  /**
   * Creates a plugin manager for the CalculatorPlugin plugins.
   * @param factory plugin factory
   * @param panel the parent panel where error messages are shown
   */
  public CalculatorPluginManager(PluginFactory factory, MolPanel panel)
  {
    pluginFactory = factory;
    molPanel = panel;
    // The casts mean the panel must implement ActionListener and be a Component, otherwise
    // construction fails with ClassCastException.
    factory.setActionListener((ActionListener)panel);
    factory.setParentComponent((Component)panel);
  }

  private void reportError(String message, Throwable cause)
  {
    // The panel receives the cause first and the message second.
    molPanel.callback("error", new Object[] {cause, message});
  }

  public Object callback(String msg, Object param)
  {
    // Messages other than these two are ignored, and the result is always null.
    if (msg.equals("showOptions")) {
      String pluginName = (String)param;
      int index = pluginFactory.indexOfKey(pluginName);
      showPluginOptions(index);

    } else if (msg.equals("runPlugin")) {
      // The expected layout is [0] the plugin name as a String, [1] the Molecule and [2] the
      // display mode as an Integer.
      Object[] parameters = (Object[])param;
      String pluginName = (String)parameters[0];
      int index = pluginFactory.indexOfKey(pluginName);
      // A plugin with parameters but no options pane yet gets its options window instead of a run.
      if (pluginFactory.hasParameters(index) &&
                                !pluginFactory.hasOptionsPane(index)) {
        showPluginOptions(index);
      } else {
        runPlugin(    index,
                      (Molecule)parameters[1],
                      ((Integer)parameters[2]).intValue());
      }
    }
    return null;
  }

  private void showPluginOptions(int index)
  {
    try {
      Component parameterWindow = pluginFactory.getOptionsPane(index);
      // A null pane means there is nothing to show, so nothing is done.
      if(parameterWindow != null) {
        parameterWindow.setVisible(true);
      }
    } catch (PluginException e) {
      reportError(    "Cannot get OptionsPane: "+pluginFactory.getKey(index),
                      e.getWrappedException());
    }
  }

  private void runPlugin(int index, Molecule mol, int displayMode)
  {
    CalculatorPluginDisplay basePlugDisplay = null;
    OptionsPane options = null;

    try {
      // An early return still runs the finally block, but both locals are still null there, so it
      // does nothing.
      if (mol == null) {
        return;
      }
      CalculatorPlugin plugin = pluginFactory.getPlugin(index);
      options = pluginFactory.getOptionsPane(index);
      basePlugDisplay = pluginFactory.getPluginDisplay(index);
      basePlugDisplay.setDisplayMode(displayMode);

      Properties properties = null;
      if(options != null) {
        properties = options.getProperties();
        LicenseFieldHandler licenseFieldHandler = options.getLicenseHandler();
        if (licenseFieldHandler != null)
        {
          licenseFieldHandler.getLicenseText();
        }
        //disable options pane
        options.setBusy(false);
      }

      // Properties stay null when the plugin has no options pane, and processMolecule then skips
      // configuration.
      processMolecule(properties, plugin, basePlugDisplay, mol);

    } catch (PluginException e) {
      // The reported cause is the wrapped exception, which is the PluginException itself when it
      // wraps nothing.
      reportError("Cannot run plugin: "+pluginFactory.getMenuName(index)+
                                               lineSeparator+e.getMessage(),
                                               e.getWrappedException());
    } finally {
      // This runs after success or failure, so the display never keeps molecules from this run and
      // the pane always gets setBusy(true) again.
      if(basePlugDisplay != null) {
        basePlugDisplay.clearMolecules();
      }

      if (options != null)
      {
        options.setBusy(true);
      }
    }
  }

  // Configures the plugin and its display, runs the calculation (fragment
  // by fragment if needed) and shows the result.
  private void processMolecule( Properties properties,
                                CalculatorPlugin plugin,
                                CalculatorPluginDisplay basePlugDisplay,
                                Molecule mol)
                                throws PluginException
  {
    //set plugin and plugin display properties
    if (properties != null) {
      plugin.configure(properties);
      basePlugDisplay.configure(properties);
    }

    boolean display = false;

    // A single pass is used when the plugin accepts multi-fragment input or there is at most one
    // fragment; offset 0 keeps the window at its default place.
    if( plugin.allowsMultipleFragments() ||
          (mol.getFragCount() <= 1)) {
      calculate(plugin, basePlugDisplay, mol);
      display = displayResult( basePlugDisplay,
                               plugin.hasNoMessages(), 0);

    } else {
      // iterates over the fragments
      if (mol.isReaction())
      {
        // The reaction arrow is passed to the display before the reaction is split into fragments.
        basePlugDisplay.setReactionArrow(
            RxnMolecule.getReaction(mol).getReactionArrow());
      }
      Molecule[] fragArr = mol.convertToFrags();
      for (int i = 0; i < fragArr.length; i++)
      {
        Molecule fmol = fragArr[i];
        calculate(plugin, basePlugDisplay, fmol);
        // When the display has no parameters, each fragment gets its own window, offset by its
        // index, and display is ORed so that any shown window stops the fallback below; with three
        // fragments the offsets are 0, 30 and 60 pixels.
        if (!basePlugDisplay.hasParameters()) {
          display |= displayResult( basePlugDisplay,
                                    plugin.hasNoMessages(), i);
        }
      }
      // Here every fragment stays added to the display and one combined window is shown.
      if (basePlugDisplay.hasParameters()) {
        display = displayResult(basePlugDisplay, true, 0);
      }
    }
    if(!display) { // nothing was shown: show a message window instead
      showDisplay(basePlugDisplay);
    }
  }

  private void calculate( CalculatorPlugin plugin,
                          CalculatorPluginDisplay basePlugDisplay,
                          Molecule mol)
                          throws PluginException
  {
    // The molecule is checked and calculated before it is added to the display; a PluginException
    // from either step stops the run before addMolecule.
    plugin.checkMolecule(mol);
    plugin.calculate(mol, true, false);
    plugin.isApplicable();
    basePlugDisplay.addMolecule();
  }

  private boolean displayResult(    CalculatorPluginDisplay basePlugDisplay,
                                    boolean display,
                                    int nAdded) // shifts the window position
                                                // if greater than 0
                                    throws PluginException
  {
    Component comp = null;

    // When display is true, the display's molecules are cleared whether or not a component was
    // made; when it is false, only the last added molecule is removed. The return value tells
    // whether a window was created.
    if(display) {
      comp = basePlugDisplay.createDisplayComponent();
      if(comp != null) {
        showComponent(comp, basePlugDisplay.getTitle(), nAdded);
      }
      basePlugDisplay.clearMolecules();
    } else {
      basePlugDisplay.removeLastMolecule();
    }
    return comp != null;
  }

  private void showComponent( Component comp, String title, int nAdded)
                              throws PluginException
  {
    // JOptionPane.createDialog builds a modal dialog, so show() blocks until it is closed; nAdded
    // plays no part for option panes.
    if(comp instanceof JOptionPane) {
        JOptionPane p = (JOptionPane)comp;
        JDialog d = p.createDialog(molPanel, title);
        d.show();
        return;
    }

    JFrame frame = null;
    // A JFrame is used as it is; any other component is wrapped in a new packed frame with the
    // given title.
    if(comp instanceof JFrame) {
      frame = (JFrame)comp;

    } else {
      frame = new JFrame(title);
      frame.getContentPane().add(comp);
      frame.pack();
    }
    // setLocationRelativeTo is looked up reflectively; failures are ignored
    try {
      // Class lookups are cached in the static fields below; any exception from the lookup or the
      // invoke is swallowed, and the frame then keeps its default location.
      Class cl = jDialogClass != null ? jDialogClass
                                      : (jDialogClass = loadClass("javax.swing.JDialog"));
      Method m = cl.getMethod("setLocationRelativeTo",
                  new Class[] {componentClass != null ? componentClass
                                                      : (componentClass = loadClass("java.awt.Component"))
                   });
      m.invoke(frame, new Object[] {molPanel});
    } catch (Exception ex) {
      // ignored
    }
    // The cascade offset is 30 pixels per step on each axis, so nAdded 2 moves the frame by (60,
    // 60).
    if (nAdded > 0) {
      Point pt = frame.getLocation();
      frame.setLocation(pt.x + nAdded * 30, pt.y + nAdded * 30);
    }
    frame.show();
  }

  private void showDisplay(CalculatorPluginDisplay basePlugDisplay)
                            throws PluginException
  {
    // The message component comes first, then the plugin help as a warning dialog; if both are
    // null, nothing is shown.
    Component comp = basePlugDisplay.createMessageComponent();
    if(comp != null) {
      showComponent( comp, basePlugDisplay.getTitle(), 0);
    } else {
      String text = basePlugDisplay.getPluginHelp();
      if(text != null) {
        JOptionPane.showMessageDialog(molPanel, text, "Warning",
                                             JOptionPane.WARNING_MESSAGE);
      }
    }
  }

  /**
   * These are filled lazily by loadClass and shared by all instances.
   */
  static Class componentClass;
  static Class jDialogClass;

  static Class loadClass(String name) {
    try {
      return Class.forName(name);

    } catch(ClassNotFoundException ex) {
      // A missing class becomes an unchecked NoClassDefFoundError.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
