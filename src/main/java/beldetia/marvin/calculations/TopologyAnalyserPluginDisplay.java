/*
 * Collects the molecule arrays produced by a TopologyAnalyserPlugin, one array per processed
 * input, and lays them out in Swing view panels. addMolecule must be called once per calculation
 * to append the plugin's current result array. createDisplayComponent then splits every stored
 * array into its leading molecule and the remaining ones. It shows the two groups side by side in
 * a split pane, or only the leading molecules when each array holds a single molecule.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JSplitPane;

public class TopologyAnalyserPluginDisplay extends CalculatorPluginDisplay {

    public void addMolecule() throws PluginException {
        TopologyAnalyserPlugin plugin = (TopologyAnalyserPlugin)getPlugin();
        Molecule[] mols = plugin.getResultMolecules();
        if (mols != null) {
            if (molecules == null) {
                molecules = new ArrayList();
            }
            molecules.add(mols);
        }
    }

    public Component createDisplayComponent() throws PluginException {
        TopologyAnalyserPlugin plugin = (TopologyAnalyserPlugin)getPlugin();
        if (molecules == null || molecules.isEmpty()) {
            return null;
        }

        // Every stored array must have the same length as the first; for example, 2 stored arrays
        // of 3 molecules each give m1 a length of 2 and m2 a length of 4.
        int n = ((Molecule[])molecules.get(0)).length;
        int m = molecules.size();
        int nlay1 = 1;
        int nlay2 = 1;
        int nlay3 = n - 1;
        // first molecule of each result set goes to m1, the others to m2
        Molecule[] m1 = new Molecule[m];
        Molecule[] m2 = new Molecule[m * (n - 1)];

        int k = 0;
        for (int i = 0; i < m; i++) {
            Molecule[] mols = (Molecule[])molecules.get(i);
            if (mols.length != n) {
                throw new PluginException(
                              "Unexpected number of result molecules: " +
                              mols.length);
            }

            m1[i] = mols[0];
            for (int j = 1; j < n; j++) {
                m2[k++] = mols[j];
            }
        }

        String[] desc = new String[m1.length];
        for (int i = 0; i < desc.length; i++) {
            desc[i] = getPropertiesText(m1[i]);
        }
        ViewPanel vp = createViewPanel(m1, nlay1, nlay2, 150, 2);
        // With one molecule per array m2 is empty, so only the first panel is returned.
        if (n == 1) {
            return vp;
        }

        desc = new String[m2.length];
        for (int i = 0; i < desc.length; i++) {
            desc[i] = getPropertiesText(m2[i]);
        }
        ViewPanel vp2 = createViewPanel(m2, nlay1, nlay3, 150, 1);
        JSplitPane result = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, vp,
                                           vp2);
        result.setOneTouchExpandable(true);
        return result;
    }

}
