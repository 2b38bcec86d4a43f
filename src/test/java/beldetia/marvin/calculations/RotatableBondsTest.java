package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.marvin.plugin.CalculatorPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rotatable bond count, in a run of its own: the topology licence counter takes one counted
 * call per run, which CalculatorPluginTest spends on the Wiener index.
 */
class RotatableBondsTest {

    @BeforeAll
    static void loadToolsMenu() throws Exception {
        CalculatorPluginTest.loadToolsMenu();
    }

    @Test
    void rotatableBondsOfParacetamol() throws Exception {
        CalculatorPlugin plugin = CalculatorPluginTest.run("Topology Analysis",
            CalculatorPluginTest.smiles("CC(=O)Nc1ccc(O)cc1"), "type=rotatablebondcount");
        assertEquals(Integer.valueOf(1), plugin.getValueAt("rotatablebondcount", 0));
    }
}
