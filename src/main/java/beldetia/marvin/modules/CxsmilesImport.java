package beldetia.marvin.modules;

/**
 * Reads CXSMILES and CXSMARTS: SMILES or SMARTS ("s" option) lines with the extension block
 * <code>|...|</code>, which SmilesImport reads.
 */
public class CxsmilesImport extends SmilesImport {

    String getFormatName() {
        return "cx" + super.getFormatName();
    }
}
