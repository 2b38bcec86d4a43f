/*
 * For every molecule calculated by a logDPlugin, keeps the result molecule, its reference logDs
 * and its full logD series in three parallel lists. It renders them as a ResultView with two text
 * tables and, when the chart module loads, a chart. addMolecule, removeLastMolecule and
 * clearMolecules keep the lists the same length. createDisplayComponent reads the pH axes from the
 * plugin's current state, so every stored row is shown against the same pH values.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

public class logDPluginDisplay extends CalculatorPluginDisplay{

    /**
     * Entries line up with molecules: the i-th element here holds the reference logDs, and the
     * i-th element of sampleLogDs holds the logD series, of the i-th molecule.
     */
    private ArrayList logDValues = null;
    private ArrayList sampleLogDs = null;

    public void removeLastMolecule() {
        // The inherited list is trimmed first; the extra lists are trimmed only when non-empty, so
        // removing from an empty display does nothing here.
        super.removeLastMolecule();
        if (logDValues != null && logDValues.size() > 0) {
            logDValues.remove(logDValues.size() - 1);
        }
        if (sampleLogDs != null && sampleLogDs.size() > 0) {
            sampleLogDs.remove(sampleLogDs.size() - 1);
        }
    }

    public void clearMolecules() {
        super.clearMolecules();
        if (logDValues != null) {
            logDValues.clear();
        }
        if (sampleLogDs != null) {
            sampleLogDs.clear();
        }
    }

    public void addMolecule() throws PluginException {
        logDPlugin plugin = (logDPlugin)getPlugin();
        // A null result molecule adds nothing, so none of the three lists grows.
        Molecule mol = plugin.getResultMolecule2();
        if (mol != null) {
            if (molecules == null) {
                molecules = new ArrayList();
            }
            molecules.add(mol);
            if (logDValues == null) {
                logDValues = new ArrayList();
            }
            logDValues.add(plugin.getReferenceLogDs());
            if (sampleLogDs == null) {
                sampleLogDs = new ArrayList();
            }
            sampleLogDs.add(plugin.getLogDValues());
        }
    }

    public Component createDisplayComponent() throws PluginException {
        if (molecules == null || molecules.isEmpty()) {
            return null;
        }
        logDPlugin plugin = (logDPlugin)getPlugin();
        MolPanel mp = (component instanceof MolPanel) ? (MolPanel)component :
                                                        null;
        ResultView panel = new ResultView("logD", mp);
        int l = molecules.size();
        // Builds the column header: two molecules give "| pH|logD1|logD2", and a single one gives
        // "| pH|logD".
        String zplot = "| pH";
        if (l != 1) {
            for (int i = 1; i <= l; i++) {
                zplot += "|logD" + i;
            }
        } else {
            zplot += "|logD";
        }
        // Each row is one molecule's array, copied out of the lists for formatColumns and the
        // chart.
        double[][] refLogDs = new double[logDValues.size()][];
        logDValues.toArray(refLogDs);
        double[][] sampleLogDs = new double[this.sampleLogDs.size()][];
        this.sampleLogDs.toArray(sampleLogDs);

        double[] refPhs = plugin.getReferencePhs();
        double[] phs = plugin.getPhValues();
        String[] refPhSt = formatValues(refPhs);
        String[] phSt = formatValues(phs);
        String table = formatColumns(zplot, refPhSt, refLogDs);
        panel.showBoldTextArea(table);
        table = formatColumns(zplot, phSt, sampleLogDs);
        panel.showTextArea(table);
        panel.initMenus(new String[] {
                        "logD at reference pH's",
                        "Open Viewer"
                        });
        // The chart is optional; if the module cannot be loaded the panel still shows both tables,
        // and the failure is only printed.
        Object obj = MarvinModule.load("MChart", null);
        if (obj != null) {
            MarvinModule zmod = (MarvinModule)obj;
            zmod.modfunc(new Object[] {
                         "setTitle",
                         "logD"
                         });
            zmod.modfunc(new Object[] {
                         "setSampleLabels",
                         phSt
                         });
            zmod.modfunc(new Object[] {
                         "setSampleValues",
                         sampleLogDs
                         });
            zmod.modfunc(new Object[] {
                         "setRange",
                         new double[] {
                         Double.POSITIVE_INFINITY,
                         Double.NEGATIVE_INFINITY
                         }
            });
            // Legend images and the disabled sample highlight are set only when more than one
            // molecule is plotted.
            if (l > 1) {
                Molecule[] mols = new Molecule[l];
                molecules.toArray(mols);
                zmod.modfunc(new Object[] {
                             "setLegendImages",
                             mols
                             });
                zmod.modfunc(new Object[] {
                             "setSampleHighlightOn",
                             new Boolean(false)
                             });
            }
            panel.setModule(zmod);
        } else {
            System.err.println("Could not load chart.jar.");
        }
        panel.layoutComponents();

        return panel;
    }

}
