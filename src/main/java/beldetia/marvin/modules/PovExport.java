/*
 * Writes a POV-Ray scene for a molecule: a fixed camera and two lights, then one blob. The blob
 * holds a sphere per atom, each shifted so the molecule's calculated center lies at the origin.
 * Sphere size comes from a radius table indexed by atomic number and scaled by the molecule's bond
 * length; colour comes from the painter palette. Every number goes through appendFormatted into
 * the inherited stringBuffer.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.StringTokenizer;

public class PovExport extends MolExportModule {

    /**
     * Radius factors indexed by atomic number; the static block fills entries from index 1 on and
     * leaves index 0 at 0.0.
     */
    private static double [] atomRadii = new double [37];
    static {
        StringTokenizer tok = new StringTokenizer 
          ("0.03 0.1 0.152 0.112 0.088 0.077 0.070 0.066 0.064 0.1 0.186 0.160 0.143 0.117 0.110 0.104 0.099 0.1 0.231 0.197 0.162 0.1 0.1 0.1 0.1 0.1 0.1 0.1 0.128 0.133 0.122 0.122 0.121 0.117 0.114 0.1 ");
        
        for (int i = 1; tok.hasMoreTokens(); i++) {
	    atomRadii[i] = Double.valueOf (tok.nextToken()).doubleValue();
        }
    }

    public Object convert (Molecule mol0) {
        
        Molecule mol = mol0;
        
        double bond = mol.bondlength();
	
        StringBuffer buf = stringBuffer;
        buf.setLength (0);
        buf.append 
	  ("camera { location <0,0,10> look_at <0,0,0> angle 90 }\n");
        buf.append 
	  ("light_source { <500,500,2000> rgb <1,1,1> }\n");
        buf.append 
	  ("light_source { <-1000,-1000,0> rgb <1,1,1> }\n");
        
        buf.append ("blob {\n");
        buf.append ("\tthreshold 0.4\n");
	
        int natoms = mol.getNodeCount();
        DPoint3 center = mol.calcCenter();
        
        for (int i = 0; i < natoms; i++) {
            MolAtom atom = mol.getAtom (i);
	    
            int a = atom.getAtno();
            atom.getSymbol();
            
            buf.append ("\tsphere { <");
            appendFormatted (atom.getX()-center.x);
            buf.append (",");
            appendFormatted (atom.getY()-center.y);
            buf.append (",");
            appendFormatted (atom.getZ()-center.z);
            buf.append (">, ");
            // Atomic numbers beyond the table use factor 1.0. With bond length 1.5 and factor 0.1
            // the radius is 12.5 * 1.5 * 0.1 = 1.875.
            appendFormatted (12.5 * bond * (a < atomRadii.length ? atomRadii[a] : 1.0));
            
            // Palette channels from 0 to 255 are divided by 255 into the 0-1 range of rgb vectors.
            Color col = MolPainterCommon.getPaletteColor (a, true);
            
            buf.append (", 1 pigment { rgb <");
            appendFormatted (col.getRed() / 255.);
            buf.append (",");
            appendFormatted (col.getGreen() / 255.);
            buf.append (",");
            appendFormatted (col.getBlue() / 255.);
            
            buf.append ("> } }\n");
        }
        
        buf.append ("\tfinish { phong 1 }\n");
        buf.append ("}\n");
        
        return buf.toString();
    }
    
    /**
     * Appends val with exactly four decimals. The fraction is rounded to ten-thousandths, and a
     * round-up to 10000 carries into the integer part: 2.99996 gives "3.0000", while 0.5 gives
     * "0.5000". A negative input always gets a minus sign, even when it rounds to zero.
     */
    private void appendFormatted (double val) {

	double abs = Math.abs (val);
	int ip = (int) abs;
	int fp = (int) (10000 * (abs - Math.floor (abs)) + .5);
	if (fp == 10000)
	    ++ip;
	String fraction = "0000".concat (String.valueOf (fp));
	fp = fraction.length();
	fraction = fraction.substring (fp - 4);
	// we have the Integer part and a 4 digit long 
	// Fractional part
	    
	if (val < 0)
	    stringBuffer.append ("-");
	stringBuffer.append (ip);
	stringBuffer.append (".");
	stringBuffer.append (fraction);
    }
}
