package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.calculations.Charge;
import beldetia.calculations.TPSA;
import beldetia.formats.MolInputStream;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginFactory;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calculator plugins run as the Tools menu runs them: the record of /xjars/plugins.properties,
 * the defaults of its Parameters.xml panel, then configure, checkMolecule, calculate and
 * isApplicable. Without a licence key every plugin class has one counted calculation per JVM,
 * so each plugin is calculated in one test only.
 */
class CalculatorPluginTest {

    private static PluginFactory factory;

    @BeforeAll
    static void loadToolsMenu() throws PluginException {
        factory = new PluginFactory();
        factory.loadDefaultPlugins();
    }

    static Molecule smiles(String text) throws Exception {
        MolInputStream in = new MolInputStream(new ByteArrayInputStream(text.getBytes()), "smiles", null);
        MolImportIface imp = MolLoader.createImporter(in, null);
        Molecule mol = imp.createMol();
        assertTrue(imp.readMol(mol));
        return ((RgMolecule) mol).getRoot();
    }

    /** The panel defaults of the menu item, overridden by key=value pairs. */
    static CalculatorPlugin run(String menuName, Molecule mol, String... settings) throws Exception {
        int index = factory.indexOfKey(menuName);
        CalculatorPlugin plugin = factory.getPlugin(index);
        Properties props = (Properties) factory.getParameterPanelHandler(index).getProperties().clone();
        for (String s : settings) {
            props.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        plugin.configure(props);
        plugin.checkMolecule(mol);
        plugin.calculate(mol, true, false);
        assertTrue(plugin.isApplicable(), plugin.getWarning());
        return plugin;
    }

    static final String CAFFEINE = "CN1C=NC2=C1C(=O)N(C)C(=O)N2C";

    @Test
    void elementalAnalysisOfCaffeine() throws Exception {
        Molecule result = run("Elemental Analysis", smiles(CAFFEINE)).getResultMolecule();
        assertEquals("C8H10N4O2", result.getProperty("formula"));
        assertEquals("194.191", result.getProperty("mass"));
        assertEquals("194.080376", result.getProperty("exactmass"));
        assertEquals("C (49.48%), H (5.19%), N (28.85%), O (16.48%)", result.getProperty("composition"));
    }

    /** Acetic acid CC(=O)O: polar carbonyl, negative oxygens, acidic H, neutral in sum. */
    @Test
    void partialChargesOfAceticAcid() throws Exception {
        ChargePlugin plugin = (ChargePlugin) run("Charge", smiles("CC(=O)O"));
        assertTrue(plugin.getTotalCharge(1) > 0.05);
        assertTrue(plugin.getTotalCharge(2) < -0.1);
        assertTrue(plugin.getTotalCharge(3) < -0.1);
        assertTrue(plugin.getImplicitHydrogens(3) > 0.1);
        double sum = 0;
        for (int i = 0; i < 4; i++) {
            double h = plugin.getImplicitHydrogens(i);
            sum += plugin.getTotalCharge(i) + (Double.isNaN(h) ? 0 : h);
        }
        assertEquals(0.0, sum, 0.01);
        String label = plugin.getResultMolecule().getAtom(3).getExtraLabel();
        assertTrue(label.startsWith("-0.") && label.endsWith(")"), label);
    }

    /**
     * Thole on the 3D water geometry: mean 1.43 A^3 (experiment 1.45), smallest out of the
     * molecular plane. The 2D (molecular) value comes from the charge model.
     */
    @Test
    void polarizabilityOfWater() throws Exception {
        Molecule water = new Molecule();
        MolAtom o = new MolAtom(8, 0, 0, 0);
        MolAtom h1 = new MolAtom(1, 0.9572, 0, 0);
        MolAtom h2 = new MolAtom(1, -0.2400, 0.9266, 0);
        water.add(o);
        water.add(h1);
        water.add(h2);
        water.add(new MolBond(o, h1));
        water.add(new MolBond(o, h2));
        water.setDim(3);
        water.valenceCheck();
        PolarizabilityPlugin plugin = (PolarizabilityPlugin) run("Polarizability", water, "geom3D=true");
        assertEquals(1.43, plugin.getMolecularPolarizability(), 0.005);
        double[] t = plugin.getTholeTensor();
        assertTrue(t[2] < t[0] && t[2] < t[1]);
        assertEquals("1.43", plugin.getResultMolecule().getProperty("molecular"));

        Charge charge = new Charge();
        charge.initMolecule(smiles("O"));
        charge.computeEnergy();
        assertEquals(1.45, charge.getEnergy(), 0.05);
    }

    /** A phenol's oxygen next to the ring must not change the charges of later molecules. */
    @Test
    void chargesStayTheSameAfterAPhenol() throws Exception {
        double[] before = totalCharges("CC(=O)O");
        totalCharges("Oc1ccccc1");
        assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(totalCharges("CC(=O)O")));
    }

    private static double[] totalCharges(String text) throws Exception {
        Molecule mol = smiles(text);
        mol.aromatize(0);
        Charge charge = new Charge();
        charge.initMolecule(mol);
        charge.compute();
        double[] q = new double[charge.getAtomCount()];
        for (int i = 0; i < q.length; i++) {
            q[i] = charge.getTotalCharge(i);
        }
        return q;
    }

    /** Wildman-Crippen: CH3 2.503, CH2-O 2.753, OH 0.824, 5 H 1.057, alcohol H 1.395. */
    @Test
    void refractivityOfEthanol() throws Exception {
        RefractivityPlugin plugin = (RefractivityPlugin) run("Refractivity", smiles("CCO"));
        assertEquals(12.76, plugin.getRefractivity(), 0.005);
        Molecule result = plugin.getResultMolecule();
        assertEquals("12.76", result.getProperty("refractivity"));
        assertEquals("0.82 (1.40)", result.getAtom(2).getExtraLabel());
    }

    /**
     * Ertl's values: paracetamol 49.33, caffeine 58.44. The plugin's one free call goes to
     * paracetamol; a second call in the same run is refused with code 10.
     */
    @Test
    void polarSurfaceAreaAndLicenceCounter() throws Exception {
        TPSAPlugin plugin = (TPSAPlugin) run("Polar Surface Area", smiles("CC(=O)Nc1ccc(O)cc1"));
        assertEquals(49.33, plugin.getPolarSurfaceArea(), 0.005);
        assertEquals("49.33", plugin.getResultMolecule().getProperty("PSA"));

        Molecule caffeine = smiles(CAFFEINE);
        PluginException refused = assertThrows(PluginException.class, () -> {
            plugin.calculate(caffeine, true, false);
            plugin.isApplicable();
        });
        assertEquals(10, refused.getErrorCode());

        caffeine.aromatize(0);
        TPSA tpsa = new TPSA();
        tpsa.setMolecule(caffeine);
        tpsa.calculate();
        assertEquals(58.44, tpsa.getSurfaceArea(), 0.005);
    }

    /**
     * Pyridine (N is atom 3): electrophiles attack C3/C5 first, nucleophiles C2/C6; pi energy
     * 6 alpha + 8.55 beta and N pi density 1.195 with h(N) = 0.5, k(CN) = 1.
     */
    @Test
    void huckelAnalysisOfPyridine() throws Exception {
        CalculatorPlugin plugin = run("Huckel Analysis", smiles("c1ccncc1"),
            "type=order,pienergy,pichargedensity");
        int firstE = -1;
        int firstN = -1;
        for (int i = 0; i < 6; i++) {
            int[] order = (int[]) plugin.getValueAt("order", i);
            firstE = order[0] == 0 ? i : firstE;
            firstN = order[1] == 0 ? i : firstN;
        }
        assertTrue(firstE == 1 || firstE == 5, "E(+) " + firstE);
        assertTrue(firstN == 2 || firstN == 4, "Nu(-) " + firstN);
        assertEquals(8.55, ((Double) plugin.getValueAt("pienergy", 0)).doubleValue(), 0.005);
        assertEquals(1.195, ((Double) plugin.getValueAt("pichargedensity", 3)).doubleValue(), 0.001);
    }

    /**
     * Paracetamol: one ring, Wiener index 166. The distance matrix is the analyser's one free
     * counted call, so the rotatable bonds asked next in the same run are refused.
     */
    @Test
    void topologyOfParacetamol() throws Exception {
        CalculatorPlugin plugin = run("Topology Analysis", smiles("CC(=O)Nc1ccc(O)cc1"),
            "type=ringcount,wienerIndex,rotatablebondcount");
        assertEquals(Integer.valueOf(1), plugin.getValueAt("ringcount", 0));
        assertEquals(Integer.valueOf(166), plugin.getValueAt("wienerIndex", 0));
        PluginException refused = assertThrows(PluginException.class,
            () -> plugin.getValueAt("rotatablebondcount", 0));
        assertEquals(10, refused.getErrorCode());
    }

    @Test
    void absentPluginJarIsAPluginError() {
        assertThrows(PluginException.class, () -> CalculatorPlugin.createPlugin(null, "absent.jar"));
    }

    /** Lone pairs as Hydrogenize loads the module: acetate C 0, O= 2, O- 3; ammonium N 0. */
    @Test
    void lonePairCounts() throws Exception {
        CallbackIface counter = (CallbackIface) MarvinModule.load("LonePairCounter", null);
        int[] pairs = (int[]) counter.callback("getLonePairCount", smiles("CC(=O)[O-].[NH4+]"));
        assertEquals("[0, 0, 2, 3, 0]", java.util.Arrays.toString(pairs));
    }
}
