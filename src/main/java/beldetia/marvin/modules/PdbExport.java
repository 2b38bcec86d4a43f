/*
 * Writes a molecule as fixed-column PDB text into the inherited stringBuffer. The output is a
 * HEADER record, then title-type records taken from "pdb." properties or from defaults, then a new
 * REVDAT record followed by any stored ones. After that come one ATOM or HETATM record per atom,
 * optional CONECT records, and finally MASTER and END. open and parseOption set the writeConect
 * flag that convert reads later. formatCoordinate builds each eight-column coordinate in its own
 * scratch buffer and appends it to the same output.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Date;
import java.util.StringTokenizer;

public class PdbExport extends MolExportModule {
    
    /**
     * Scratch buffer that formatCoordinate clears and reuses for every coordinate.
     */
    private StringBuffer formatBuffer = new StringBuffer();
    /**
     * Whether convert emits CONECT records; it is reset to true on every open and switched by the
     * c option.
     */
    private boolean writeConect;

    public PdbExport () {
    }
    
    public Object open (String options) throws IllegalArgumentException {
	// Reset on each open so that a setting from an earlier options string does not carry over.
	writeConect = true;
	return super.open (options);
    }

    // parse additional (module specific) options in the command string

    protected int parseOption (String options, int p)
    throws IllegalArgumentException {
        // The superclass parser gets the first try; if it advanced p, it consumed the option and
        // its result is returned unchanged. Only when p is unchanged is the character checked for
        // c, and any other character is left unconsumed.
        int old = p;
        p = super.parseOption (options, p);
        if (p != old) return p;
	
	switch (options.charAt (p)) {
	    case 'c':
		// Connection records stay on only when getOptionSign() is positive.
		writeConect = getOptionSign() > 0;
		p++;
		break;
	}

        return p;
    }

    /**
     * Builds the whole PDB text for the preconverted molecule and returns it as a String; the
     * shared buffer is cleared first, so each call replaces the previous output.
     */
    public Object convert (Molecule mol0) {
        Molecule mol = preconvert (mol0);
        // buf is the inherited stringBuffer itself, so appends through buf and through
        // this.stringBuffer go to the same output.
        StringBuffer buf = stringBuffer;
        buf.setLength (0);

        // The record name and its padding fill the first ten columns; the classification (40
        // wide), date (12) and ID code (4) follow.
        buf.append ("HEADER    ");
	String classification = 
	    mol.getProperty ("pdb.classfication");
	if (classification == null || classification.length() == 0)
	    classification = "PROTEIN";
	appendLeft (classification, 40);
	
	Date day = new Date();
	day.setTime (System.currentTimeMillis());

	// The deprecated Date getters are used here: getMonth is zero-based and getYear counts years
	// since 1900, hence the modulo 100 below for a two-digit year. Day 5 is written as "05".
	int dayOfMonth = day.getDate();
	StringBuffer DDMMMYY = new StringBuffer(
          dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf (dayOfMonth));
	DDMMMYY.append ('-');
	
	StringTokenizer tok = new StringTokenizer
	    ("JAN FEB MAR APR MAY JUN JUL AUG SEP OCT NOV DEC");
	// Skips getMonth() names, so month index 2 drops JAN and FEB and appends MAR.
	for (int i = day.getMonth(); i > 0; i--)
	    tok.nextToken();
	DDMMMYY.append (tok.nextToken());
	DDMMMYY.append ('-');

	if (day.getYear() % 100 < 10) 
	    DDMMMYY.append ('0');
	DDMMMYY.append (day.getYear() % 100);

	String classificationDate = DDMMMYY.toString();
	appendLeft (classificationDate, 12);

	String idCode = mol.getProperty ("pdb.idcode");
	if (idCode == null || idCode.length() == 0)
	    idCode = "NONE";
	appendLeft (idCode, 4);
	buf.append ('\n');
	
	tok = new StringTokenizer ("title compnd source keywds expdta author");
	while (tok.hasMoreTokens()) {
	    String key = tok.nextToken();
	    // Each key is looked up as a property such as "pdb.title"; an empty value counts as
	    // missing.
	    String value = mol.getProperty ("pdb." + key);
	    
	    if (value == null || value.length() == 0) {
		// generate default value
		if (key.equals ("compnd")) { 
		    //name of molecule
		    String mn = mol.getName();
		    if (mn != null && mn.length() != 0)
			value = "MOLECULE: " + mn;
		} else if (key.equals ("author")) {
		    value = "Marvin";
		} else
		    value = null;
	    }
	    // Keys with no property and no default, including compnd for an unnamed molecule, are
	    // written with the literal NULL.
	    if (value == null)  // no property, no default
		value = "NULL";
	    
	    // A value made only of line breaks yields no tokens, so no record is written for that key.
	    StringTokenizer lines = new StringTokenizer (value, "\n");
	    // Each line of a multi-line value gets its own record. The first line has two blanks after
	    // the 8-wide key; later lines carry their 1-based line number in two columns, e.g. "TITLE    2 ".
	    for (int i = 0; lines.hasMoreElements(); i++) {
		appendLeft (key.toUpperCase(), 8);
		if (i > 0) {
		    appendRight (i + 1, 2, ' ');
		    buf.append (' ');
		} else 
		    buf.append ("  ");
		    
		appendLeft (lines.nextToken(), 60);

		buf.append ('\n');
	    }
	}

	String revdat = mol.getProperty ("pdb.revdat");
	int revdatcount = 0;
	if (revdat != null) {
	    try {
		// A stored REVDAT text carries its modification number in characters 1 to 3. For example,
		// "  3 ..." reads " 3 ", which trims to 3, so the new record gets 4. A missing, too short
		// or non-numeric text leaves 0, giving 1.
		revdatcount = Integer.parseInt (revdat.substring (1, 4).trim());
	    } catch (NumberFormatException nfe) {
		revdatcount = 0;
	    } catch (IndexOutOfBoundsException ioobe) {
		revdatcount = 0;
	    }
	}
	++revdatcount;

	buf.append ("REVDAT ");
	appendRight (revdatcount, 3, ' ');
	buf.append ("   ");
	buf.append (classificationDate);
	buf.append ("         ");
	// The modification type column is 0 for the first revision and 3 once earlier revisions exist.
	buf.append (revdatcount > 1 ? '3' : '0');
	appendChars (34, ' ');
	buf.append ('\n');
	
	// Stored REVDAT lines are copied after the new one, one record per line, each padded to 67
	// columns after the record name.
	if (revdat != null) {
	    StringTokenizer revlines = new StringTokenizer (revdat, "\n");
	    while (revlines.hasMoreTokens()) {
		buf.append ("REVDAT ");
		appendLeft (revlines.nextToken(), 67);
		buf.append ('\n');
	    }
	}


	for (int i = 0; i < mol.getNodeCount(); i++) {
	    MolAtom atom = mol.getAtom (i);

	    int restype = atom.getResidueType();
	    // Only atoms with a positive residue type become ATOM records; residue type 0 or below
	    // gives HETATM.
	    buf.append (restype > 0 ? "ATOM  " : "HETATM");
	    appendRight (i+1, 5, ' ');


	    String atoname = atom.getSymbol();
	    // The residue-specific atom name is preferred, and the element symbol is used when there
	    // is none.
	    String resname = ResidueInfo.atomNameOf (restype, atom.getResidueAtomId());
	    if (resname == null)
		resname = atoname;
	    // A one-letter element gets two blanks and a 3-wide name, a longer one gets one blank and
	    // a 4-wide name, so the name field is five columns either way.
	    if (atoname.length() == 1) {
		this.stringBuffer.append ("  ");
		appendLeft (resname, 3);
	    } else {
		this.stringBuffer.append (' ');
		appendLeft (resname, 4);
	    }

	    this.stringBuffer.append (' ');
	    
	    String subscript = null;
	    int resseq = 0;

	    // Residue atoms take the uppercase residue symbol and their residue sequence number. Other
	    // atoms take the subscript of the Sgroup that holds them and that group's 1-based index as
	    // sequence number. Atoms in neither case get UNK with sequence 0.
	    if (restype != 0) {
		subscript = Molecule.residueSymbolOf (restype);
		if (subscript != null)
		    subscript = subscript.toUpperCase();
		resseq = atom.getResidueSeq();
	    } else {
		Sgroup group = mol.findSgroupContaining (atom);
		if (group != null) {
		    subscript = group.getSubscript();
		    resseq = mol.indexOf (group) + 1;
		}
	    }

	    appendRight (subscript != null ? subscript : "UNK", 3, ' ');

	    this.stringBuffer.append ("  ");
	    appendRight (resseq, 4, ' ');

	    this.stringBuffer.append ("    ");

	    formatCoordinate (atom.getX());
	    formatCoordinate (atom.getY());
	    formatCoordinate (atom.getZ());
	    
	    // Writes occupancy and temperature factor as 0.00, then blanks up to the element column.
	    this.stringBuffer.append ("  0.00  0.00          ");
	    appendRight (atom.getSymbol(), 2, ' ');
	    // Zero and positive charges get an explicit plus sign, as in +0 or +2; negative charges
	    // carry their own minus sign.
	    if (atom.getCharge() >= 0)
		buf.append ('+');
	    buf.append (String.valueOf (atom.getCharge()));

	    buf.append ('\n');
	}

	// write connections
	int connectcount = 0;
	if (writeConect) {
	    for (int i = 0; i < mol.getNodeCount(); i++) {
		MolAtom atom = mol.getAtom (i);
		int count = 0;
		for (int k = 0; k < atom.getEdgeCount(); k++) {
		    MolAtom lig = (MolAtom) atom.getLigand (k);
		
		    // Bonds between two atoms of the same standard residue (same positive type and
		    // sequence, both with residue atom ids) are left out of CONECT.
		    if (atom.getResidueAtomId() > 0 && 
			lig.getResidueAtomId() > 0 &&
			atom.getResidueSeq() == lig.getResidueSeq() &&
			atom.getResidueType() == lig.getResidueType() &&
			atom.getResidueType() > 0) {
			continue;
		    }
		
		    int a = mol.indexOf (lig);
		    // Skips neighbours that indexOf does not find in this molecule.
		    if (a < 0)
			continue;

		    // Each CONECT record holds the atom's serial and at most four neighbour serials; a
		    // fifth neighbour pads the current line and starts a new record for the same atom.
		    if (count % 4 == 0) {
			if (count > 0) {
			    // A full record is 6 + 5 + 4*5 = 31 characters long, and this pads it with 45
			    // blanks.
			    appendChars (65 - 4 * 5, ' ');
			    buf.append ('\n');
			}
			
			buf.append ("CONECT");
			appendRight (i+1, 5, ' ');
		    }
		    appendRight (a+1, 5, ' ');
		    count++;
		    connectcount++;
		}
		if (count > 0) {
		    // (count - 1) % 4 + 1 is the number of neighbours on the last record. With 6
		    // neighbours it is 2, so 65 - 10 = 55 blanks are added.
		    appendChars (65 - ((count - 1) % 4 + 1) * 5, ' ');
		    buf.append ('\n');
		}
	    }
	}
	
	buf.append ("MASTER        0    0    0    0    0    0    0    0");
        appendRight (mol.getNodeCount(), 5, ' ');
	buf.append ("    0");
	// connectcount totals the neighbour entries written, not the number of CONECT lines.
	appendRight (connectcount, 5, ' ');
	buf.append ("    0");
        buf.append ('\n');

	buf.append ("END\n");

	return buf.toString();
    }

    
    /**
     * Appends one coordinate with three decimals, right-aligned in eight columns. The fraction is
     * rounded to thousandths, and a round-up to 1000 carries into the integer part. For example,
     * 1.9996 gives ip 2 and fraction "0001000", whose last three digits give "   2.000".
     */
    private void formatCoordinate (double coord) {
	
	double abs = Math.abs (coord);
	int ip = (int) abs;
	int fp = (int) (1000.0 * (abs - ip) + 0.5);
	if (fp == 1000)
	    ++ip;
	String fraction = "000" + fp;
	fp = fraction.length();
	    
	StringBuffer buf = formatBuffer;
	buf.setLength (0);
	buf.append (coord < 0 ? "  -" : "   ");
	buf.append (ip);
	buf.append ('.');
	buf.append (fraction.substring (fp - 3, fp));
	fraction = buf.toString();
	fp = fraction.length();
	// Only the last eight characters are kept, so the blank prefix shrinks as the number grows:
	// -12.25 builds "  -12.250" and yields " -12.250".
	stringBuffer.append (fraction.substring (fp - 8, fp));
    }
}
