/*
 * Shows isoelectric point results for one or more molecules as a table of charge against pH and,
 * when the chart module loads, as a charge chart. chargeValues keeps one charge array per result
 * molecule in step with the inherited molecules list: addMolecule appends to both lists, and
 * removeLastMolecule and clearMolecules trim both. createDisplayComponent then builds a ResultView
 * from these lists, or uses the superclass display when the plugin has the charge distribution
 * disabled.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

public class IsoelectricPointPluginDisplay extends CalculatorPluginDisplay {
    
  /**
   * Element i holds the charge array of molecule i in the inherited molecules list.
   */
  private ArrayList chargeValues = null;

  public ProgressObserver createProgressObserver(Component parent) {
    return new MDialogProgressMonitor(parent, "Isoelectric point");
  }
  
  public void removeLastMolecule() {
    super.removeLastMolecule();
    if (chargeValues != null && chargeValues.size() > 0) {
      chargeValues.remove(chargeValues.size() - 1);
    }
  }
  
  public void clearMolecules() {
    super.clearMolecules();
    if (chargeValues != null) {
      chargeValues.clear();
    }
  }
  
  public void addMolecule() throws PluginException {
    IsoelectricPointPlugin plugin = (IsoelectricPointPlugin) getPlugin();
    Molecule mol = plugin.getResultMolecule();
    // A null result adds nothing to either list, which keeps the two lists aligned.
    if (mol != null) {
      if (molecules == null) {
        molecules = new ArrayList();
      }
      molecules.add(mol);
      if (chargeValues == null) {
        chargeValues = new ArrayList();
      }
      chargeValues.add(plugin.getChargeValues());
    }
  }
  
  public Component createDisplayComponent() throws PluginException {
    IsoelectricPointPlugin plugin = (IsoelectricPointPlugin) getPlugin();
    if (!plugin.isChargeDistrEnabled()) {
      return super.createDisplayComponent();
    }
    if (molecules == null || molecules.isEmpty()) {
      return null;
    }
    MolPanel parent = (component instanceof MolPanel) ? (MolPanel) component : null;
    ResultView rv = new ResultView("Isoelectric Point", parent);
    int count = molecules.size();
    // header
    String header = "| pH";
    // One molecule gets a single chg column, and several get numbered ones. For example three
    // molecules give "| pH|chg1|chg2|chg3".
    if (count == 1) {
      header += "| chg";
    } else {
      for (int i = 1; i <= count; i++) {
        header += ("|chg" + i);
      }
    }
    // values
    double[][] sampleValues = new double[chargeValues.size()][]; 
    chargeValues.toArray(sampleValues);
    // Row labels come from the plugin's current pH values and are applied to every stored charge
    // array.
    String[] sampleLabels = formatValues(plugin.getPhValues());
    // molecule
    Molecule mol = (Molecule) molecules.get(0);
    // legend
    String propertiesText = getPropertiesText(mol);
    rv.showMoleculeWithText(mol, propertiesText);
    // table
    rv.showTextArea(formatColumns(header, sampleLabels, sampleValues));
    rv.initMenus();
    // chart
    MarvinModule mchart = (MarvinModule) MarvinModule.load("MChart", null);
    if (mchart != null) {
      mchart.modfunc(new Object[] {"setTitle", "Charge"});
      mchart.modfunc(new Object[] {"setSampleLabels", sampleLabels});
      mchart.modfunc(new Object[] {"setSampleValues", sampleValues});
                   // initial range given as [+Inf,-Inf]
      mchart.modfunc(new Object[] {"setRange", 
                                   new double[] {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY}});
      // Legend images and texts are set only for several series. The first text reuses propertiesText from
      // above.
      if (count > 1) {
        // Legend images are the result molecules in insertion order, matching the series order of
        // sampleValues.
        Molecule[] molecules = new Molecule[count];
        this.molecules.toArray(molecules);
        mchart.modfunc(new Object[] {"setLegendImages", molecules});
        String[] texts = new String[count];
        texts[0] = propertiesText;
        for (int i = 1; i < count; i++) {
          texts[i] = getPropertiesText(molecules[i]);
        }
        mchart.modfunc(new Object[] {"setLegendTexts", texts});
        mchart.modfunc(new Object[] {"setSampleHighlightOn", new Boolean(false)});
      }
      rv.setModule(mchart);
    } else {
      System.err.println("Could not load chart.jar.");
    }
    rv.layoutComponents();
    return rv;
  }
}
