/*
 * Shows the hydrogen-bond plugin's results. In normal mode it defers to the base display. In
 * microspecies mode it builds one view with the molecule and its property text, and a chart and
 * text table of the acceptor and donor sums against pH. The plugin must already have run
 * isApplicable, since the chart reads the series it fills.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;

public class HBDAPluginDisplay extends CalculatorPluginDisplay {

    /**
     * Turning on microspecies mode makes the plugin's later configure calls collapse the types
     * through getEffectiveTypes.
     */
    public synchronized void setPlugin(CalculatorPlugin calcPlugin) {
        super.setPlugin(calcPlugin);
        ((HBDAPlugin) calcPlugin).setMicrospeciesMode(true);
    }

    /**
     * Parameters are offered only when the pH-series calculation is off.
     */
    public boolean hasParameters() {
        return !((HBDAPlugin) getPlugin()).isSkipPreprocessing();
    }

    public Component createDisplayComponent() throws PluginException {
        HBDAPlugin plugin = (HBDAPlugin) getPlugin();
        if (!plugin.isSkipPreprocessing()) {
            return super.createDisplayComponent();
        }

        if (molecules == null || molecules.isEmpty()) {
            return null;
        }
        // The chart layout handles exactly one molecule; more than one raises an exception.
        if (molecules.size() > 1) {
            throw new PluginException("HBDA cannot display microspecies data for more molecules.");
        } else {
            MolPanel molPanel = component instanceof MolPanel ? (MolPanel) component : null;
            ResultView view = new ResultView("H Bond Donor/Acceptor", molPanel);
            Molecule mol = (Molecule) molecules.get(0);
            view.showMoleculeWithText
                (mol, appendPhText(getPropertiesText(mol)));
            view.initMenus();
            MarvinModule chart = (MarvinModule) MarvinModule.load("MChart", null);
            if (chart != null) {
                // Bit 1 marks a requested "msacc" and bit 2 marks "msdon", so requesting both
                // gives 3.
                int flag = 0;
                Object[] types = plugin.getInputObjects();
                for (int i = 0; i < types.length; ++i) {
                    if ("msacc".equalsIgnoreCase(types[i].toString())) {
                        flag |= 1;
                    } else if ("msdon".equalsIgnoreCase(types[i].toString())) {
                        flag |= 2;
                    }
                }
                // One set of pH labels is shared by every series in the chart and the table.
                String[] sampleLabels = formatValues(plugin.getPhValues());
                double[][] sampleValues = null;
                String[] legendLabels = null;
                Color[] seriesColors = null;
                String columnHeaders = null;
                switch (flag) {
                case 0x1:
                    // Display Acc only:
                    sampleValues = new double[1][];
                    sampleValues[0] = plugin.getAccValues();
                    seriesColors = new Color[] {Color.red};
                    legendLabels = new String[] {"Acc"};
                    columnHeaders = "| pH| Acc";
                    break;
                case 0x2:
                    // Display Don only:
                    sampleValues = new double[1][];
                    sampleValues[0] = plugin.getDonValues();
                    seriesColors = new Color[] {Color.blue};
                    legendLabels = new String[] {"Don"};
                    columnHeaders = "| pH| Don";
                    break;
                case 0x3:
                    // Display Acc and Don:
                    sampleValues = new double[2][];
                    sampleValues[0] = plugin.getDonValues();
                    sampleValues[1] = plugin.getAccValues();
                    seriesColors = new Color[] {Color.blue, Color.red};
                    legendLabels = new String[] {"Don", "Acc"};
                    columnHeaders = "| pH| Don| Acc";
                    break;
                }

                // The chart is configured through name-and-argument arrays passed to modfunc
                // before it is attached to the view.
                chart.modfunc(new Object[] {"setSeriesColors", seriesColors});
                chart.modfunc(new Object[] {"setTitle", "H bond donor/acceptor sites"});
                chart.modfunc(new Object[] {"setSampleLabels", sampleLabels});
                chart.modfunc(new Object[] {"setSampleValues", sampleValues});
                chart.modfunc(new Object[] {"setRange", new double[]{0, Double.NEGATIVE_INFINITY}});
                chart.modfunc(new Object[] {"setLegendLabels", legendLabels});
                chart.modfunc(new Object[] {"setSampleHighlightOn", new Boolean(true)});
                view.setModule(chart);
                view.showTextArea
                    (formatColumns(columnHeaders, sampleLabels, sampleValues));
            } else {
                // Without a chart, the view is still laid out and returned with only the molecule
                // text.
                System.err.println("Could not load chart.jar.");
            }
            view.layoutComponents();
            return view;
        }
    }
}
