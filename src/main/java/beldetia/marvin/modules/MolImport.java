/*
 * Reads MDL-style chemical records (molfiles, SDfiles, RDfiles and reaction files) from a
 * MolInputStream into Molecule objects. initMolImport stores the stream, parses the option string
 * and consumes an optional RDfile header. Each readMol call then looks at the record's first line,
 * hands it to a connection-table, reaction, R-group-file or data-only reader, and afterwards fixes
 * the dimension, bond length and S-group expansion state. Parsing shares cursor state: currentLine
 * and column hold the current line and read position, which readLine resets and readInt, readField
 * and readCoordinate advance. base64Encoded switches readInt and readCoordinate between
 * fixed-width decimal columns and a six-bit-per-character encoding, and reaction, V3000 and
 * R-group work is forwarded to MolImportX with this reader passed along.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.formats.PositionedInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * readMol, createMol and skipToNext all use the stream stored by parseImportOptions, so
 * initMolImport must run first; one instance keeps cursor and S-group state between calls and is
 * not meant for concurrent use.
 */
public class MolImport implements MolImportIface, StereoConstants
{
    /**
     * Maps the three-letter type read from an "M  STY" line to the integer given to createSgroup;
     * only 0, 1 and 10 get a specialized S-group class, and any code missing here makes
     * readCtabProperties throw.
     */
    static final Hashtable sgroupTypeCodes = new Hashtable<String, Integer>();

    static {
        sgroupTypeCodes.put("SUP", new Integer(0));
        sgroupTypeCodes.put("MUL", new Integer(1));
        sgroupTypeCodes.put("SRU", new Integer(2));
        sgroupTypeCodes.put("MON", new Integer(3));
        sgroupTypeCodes.put("MER", new Integer(4));
        sgroupTypeCodes.put("COP", new Integer(5));
        sgroupTypeCodes.put("CRO", new Integer(6));
        sgroupTypeCodes.put("MOD", new Integer(7));
        sgroupTypeCodes.put("MIX", new Integer(8));
        sgroupTypeCodes.put("FOR", new Integer(9));
        sgroupTypeCodes.put("DAT", new Integer(10));
        sgroupTypeCodes.put("ANY", new Integer(11));
        sgroupTypeCodes.put("GEN", new Integer(12));
    }

    /**
     * Subtype codes for "M  SST" lines; a code missing from this table raises an IOException
     * rather than being ignored.
     */
    private static final Hashtable sgroupSubtypeCodes = new Hashtable<String, Integer>();

    static {
        sgroupSubtypeCodes.put("ALT", new Integer(1));
        sgroupSubtypeCodes.put("RAN", new Integer(2));
        sgroupSubtypeCodes.put("BLO", new Integer(3));
    }

    /**
     * Bit flags that readers OR together into a molfileFlags value in the range 0 to 7, which then
     * indexes formatNames.
     */
    static final int FLAG_CS = 1;
    static final int FLAG_SDF = 2;
    static final int FLAG_V3000 = 4;

    /**
     * Format names indexed by a combination of FLAG_CS, FLAG_SDF and FLAG_V3000.
     */
    static final String[] formatNames;

    static {
        // Fills all eight flag combinations, e.g. index 0 gives "mol", 2 gives "sdf", 5 (FLAG_CS
        // plus FLAG_V3000) gives "csmol:V3" and 7 gives "cssdf:V3".
        formatNames = new String[8];
        for (int i = 0; i < formatNames.length; ++i) {
            StringBuffer sb = new StringBuffer((i & FLAG_CS) != 0 ? "cs" : "");
            sb.append((i & FLAG_SDF) != 0 ? "sdf" : "mol");
            if ((i & FLAG_V3000) != 0) {
                sb.append(":V3");
            }
            formatNames[i] = sb.toString();
        }
    }

    // bond length option with the default bond length
    static final String DEFAULT_BOND_LENGTH_TAG = "b1.54";

    /**
     * The current line.
     */
    String currentLine;

    /**
     * Column counter for the current line.
     */
    int column;
    /**
     * Set for each atom or bond line by its length (10 or 14 atom characters, 5 bond characters)
     * and consulted by readInt and readCoordinate; readAtomListBlock and readCtabProperties force
     * it off while reading decimal fields.
     */
    private boolean base64Encoded;
    
    /**
     * Factor that normalizeBondLength multiplies coordinates by: 1.54 divided by the "b" option
     * value, or recomputed from the measured bond length when no option was given.
     */
    private double bondLengthScale;
    /**
     * Once a "b" option parses, every V2000 molecule is scaled by the fixed bondLengthScale
     * whatever its dimension; parseImportOptions does not clear this flag.
     */
    private boolean bondLengthSet;
    MolInputStream input;
    /**
     * S-groups of the current V2000 ctab indexed by zero-based S-group number from "M  STY"; the
     * array grows on demand and slots that no STY line filled stay null.
     */
    private Sgroup[] sgroups = null;
    /**
     * One past the highest S-group index seen on an "M  STY" line.
     */
    private int sgroupSlotCount;
    /**
     * 2 for V2000, 3 for V3000
     */
    int molfileVersion;
    private boolean keepSgroupsContracted = false;
    private boolean ungroupSgroupsOnRead = false;
    /**
     * S-groups named on "M  SDS EXP" lines; readMol neither contracts nor expands these, and the
     * table is only cleared by parseImportOptions.
     */
    Hashtable expandedSgroups = null;
	/**
	 * True if the last data line was terminated by an "M  SED" line.
	 */
	private boolean dataLineContinued = false;

	/**
	 * Initializes the reader with the given input stream and import options.
	 * @param in        input stream to be used for reading
	 * @param options   options
	 */
    public void initMolImport(MolInputStream in, String options)
        throws IOException
    {
        // Stores the stream and resets the S-group options before any line is read.
        parseImportOptions(in, options);

        // consider "$RDFILE 1" first line of RDfile

        String line = in.readLine();
        // An empty stream consumes nothing, so the first readMol simply reports EOF.
        if (line != null) {
            if (!line.startsWith("$RDFILE ")) {
                // Not an RDfile header, so the line is returned to the stream for readMol to read
                // as the first line of the first record.
                in.putBackLine();
            } else if (!line.substring(8).startsWith("1")) {
                throw new IOException("Only version 1 RDfiles can be imported");
            } else {
                // The mandatory "$DATM" line is read and discarded; the first record then starts
                // on the following line.
                line = in.readLine();
                if (line == null) { // not allowed
                    throw new IOException("Missing \"$DATM\" line in RDfile");
                } else if (!line.startsWith("$DATM")) {
                    throw new IOException("Bad RDfile line, \"$DATM\" expected");
                } 
            }
        }
    }

    /**
     * Parses the import options string. "Xsg" keeps the S-groups
     * read from the file contracted, "Usg" ungroups them and
     * "b" followed by a number sets the bond length.
     */
    void parseImportOptions(MolInputStream in, String options)
        throws IOException
    {
        // The options are reset at every call, so a later call with fewer options does not inherit
        // S-group settings.
        input = in;
        keepSgroupsContracted = false;
        ungroupSgroupsOnRead = false;
        expandedSgroups = null;
        if (options != null) {
            for (int i = 0; i < options.length(); ++i) {
                char c = options.charAt(i);
                if (c == 'X' || c == 'U') {
                    // "Xsg" and "Usg" need the full three characters; a lone X or U, or one
                    // followed by anything but "sg", throws. The i += 2 plus the loop increment
                    // skip past the option. Characters other than X, U and b are passed over
                    // silently.
                    if (i + 2 < options.length() && options.substring(i+1, i+3).equals("sg")) {
                        if (c == 'X') keepSgroupsContracted = true;
                        else ungroupSgroupsOnRead = true;
                        i += 2;
                    } else throw new IOException("Unknown import option(s) " + options.substring(i));
                } else if (c == 'b') {
					// Collects the digits and dots right after 'b', e.g. "b0.77Xsg" yields "0.77"
					// and leaves j at the 'X'.
					int j = i+1;
					while (j < options.length()) {
						c = options.charAt(j);
						if (! ((c >= '0' &&
								c <= '9') ||
								 (c == '.')
							  ) ) break;
						j++;
					}
					String s_number = options.substring(i+1, j);
					try {
						// "b1.54" gives a scale of 1.0 and "b0.77" gives 2.0; a bare "b" makes
						// Double.valueOf fail on the empty text, the exception is swallowed and
						// bondLengthSet keeps its value.
						double number = Double.valueOf(s_number).doubleValue();

						// if bond length parameter is 0.0 use default
						bondLengthScale =  number != 0.0 ? 1.54 / number : 1.0;
						bondLengthSet = true;
					} catch (NumberFormatException nfe) {
					}
					// Steps back one so the loop's ++i resumes at the first character after the
					// number.
					i = j - 1;
				}
            }
        }
    }

    /**
     * Reads the next molecule from the input stream <code>in</code>.
     * @param   mol reused molecule to fill with data
     * @return  true, if not EOF is reached when reading data from <code>in</code>.
     */
    public boolean readMol(Molecule mol)
        throws IOException
    {
        PositionedInputStream in = input;
        // Taken before the first line is read so the record's start position points at that line.
        long startPos = in.getFilePointer();
        String line = in.readLine();
        int molfileFlags;
        boolean isReaction = false;

        if (line == null) {
            return false; // EOF reached
        }

        mol.setStartPosition(startPos);

        // An RDfile record: the line after "$MFMT" or "$RFMT" is peeked and put back so the chosen
        // reader sees it again.
        if (line.startsWith("$MFMT") || line.startsWith("$RFMT")) {
            in.getFilePointer();
            line = in.readLine();
            in.putBackLine();
            if (line.startsWith("$RXN")) {
                if (line.startsWith("$RXN V3000")) {
                    molfileFlags = readRxnV3000(mol);
                } else {
                    molfileFlags = readRxnV2000(mol);
                }
                // Reaction readers return -1 on failure; any other value is collapsed to 0 so no
                // cs, sdf or V3000 flag survives for this record.
                molfileFlags = (molfileFlags != -1) ? 0 : -1;
            } else if (line.startsWith("$MDL ")) {
                molfileFlags = readMdlMolfile(mol, false) ? 0 : -1;
            } else {
                molfileFlags = readCtab(mol, false) ? 0 : -1;
            }

            // Data fields following the structure start at currentLine, the line the structure
            // reader stopped on; they are stored only when the structure was read.
            readRdfDataFields(mol, molfileFlags != -1);
            String format = mol.getInputFormat();
            // The format becomes "rdf", or "csrdf" when the structure reader reported the cs
            // prefix.
            mol.setInputFormat((format != null && format.startsWith("cs")) ? "csrdf" : "rdf");
        } else if (line.startsWith("$RXN")) {
            // The "$RXN" line is put back so the reaction reader parses it itself; only this
            // branch sets isReaction, so reactions inside RDfile records skip finishImport and
            // applyReactionArrow.
            in.putBackLine();
            if (line.startsWith("$RXN V3000")) {
                molfileFlags = readRxnV3000(mol);
            } else {
                molfileFlags = readRxnV2000(mol);
            }
            isReaction = true;
            molfileFlags = (molfileFlags != -1) ? 0 : -1;
        } else if (line.startsWith("$MDL ")) {
            in.putBackLine();
            molfileFlags = readMdlMolfile(mol, true) ? 0 : -1;
        } else if (line.startsWith("$MIREG") ||
                   line.startsWith("$MEREG") ||
                   line.startsWith("$RIREG") ||
                   line.startsWith("$REREG")) {
            // Loads the line after the registry header into currentLine, where readRdfDataFields
            // starts. The "$REGNO" property joins two letters of the tag and the trimmed number,
            // e.g. "$MIREG 123" gives "MI123".
            readLine();
            mol.clearForImport("rdf");
            String fmt = line.substring(1, 3);
            mol.setProperty("$REGNO", fmt + line.substring(6).trim());
            molfileFlags = readRdfDataFields(mol, true) ? 0 : -1;
            String format = mol.getInputFormat();
            mol.setInputFormat((format != null && format.startsWith("cs")) ? "csrdf" : "rdf");
        } else if (line.startsWith(">  <")) {
            // An SDfile record with no connection table, only data fields; currentLine is set
            // because readSdfDataFields starts from it.
            mol.clear();
            mol.setInputFormat("sdf");
            currentLine = line;
            molfileFlags = readSdfDataFields(mol, FLAG_SDF) ? FLAG_SDF : -1;
        } else {
            in.putBackLine();
            // Plain molfile or SDfile record; trailing data fields are read as well, and success
            // is reported as FLAG_SDF.
            molfileFlags = readCtab(mol, true) ? FLAG_SDF : -1;
        }

        if (molfileFlags != -1) {
            // The dimension is updated first because normalizeBondLength only scales when the
            // molecule is two-dimensional; when it zeroes every coordinate and returns false, the
            // dimension is recomputed.
            updateDim(mol);
            if (!normalizeBondLength(mol)) {
                updateDim(mol);
            }

            // S-groups are contracted from the last sorted S-group back to the first and then
            // expanded from first to last. With neither Xsg nor Usg, contract gets 4 and expand
            // gets 6; with either option both get 0.
            int contractFlags = 0;
            if (mol.getSgroupCount() != 0) {
                if (!keepSgroupsContracted && !ungroupSgroupsOnRead)
                    contractFlags = 4;

                Sgroup[] sgs = mol.getSortedSgroups();
                for (int i = sgs.length - 1; i >= 0; --i) {
                    Sgroup sg = sgs[i];
                    if (sg instanceof Expandable) {
                        Expandable esg = (Expandable)sg;
                        if (expandedSgroups == null || expandedSgroups.get(esg) == null)
                            esg.contract(contractFlags);
                    }
                }

                int expandFlags = 0;
                if (!keepSgroupsContracted && !ungroupSgroupsOnRead)
                    expandFlags = contractFlags | 2;

                for (int i = 0; i < sgs.length; ++i) {
                    Sgroup sg = sgs[i];
                    if (sg instanceof Expandable) {
                        Expandable esg = (Expandable)sg;
                        if (expandedSgroups == null || expandedSgroups.get(esg) == null)
                            esg.expand(expandFlags);
                    }
                }
                // With "Usg", the S-groups are removed from the molecule only after the expansion
                // pass has run.
                if (ungroupSgroupsOnRead) mol.ungroupSgroups();
            }
            // Taken after any trailing data fields, so the record's end position covers them.
            mol.setEndPosition(in.getFilePointer());
            if (isReaction) {
                finishImport(mol);
                applyReactionArrow(mol);
            }
            
            // A record that yields no atoms but has a registry number goes through
            // applyPendingFixups.
            if (mol.isEmpty()) {
                if (mol.getProperty("$REGNO")!= null) {	
					applyPendingFixups(mol);
				}
            }

			// apply implicit hydrogen counts stored in MRV_IMPLICIT_H data S-groups
			applyImplicitHydrogenSgroups(mol);
        }
        // True when a record was read; the molecule is then fully post-processed.
        return (molfileFlags != -1);
    }

	/**
	 * Walks R-group roots and members and reaction reactants, agents and products recursively, and
	 * handles data S-groups only on plain molecules.
	 */
	private void applyImplicitHydrogenSgroups(Molecule mol) {
		if (mol instanceof RgMolecule) {
			RgMolecule rgmol = (RgMolecule)mol;
			applyImplicitHydrogenSgroups(rgmol.getRoot());
			for (int i=0; i < rgmol.getRgroupCount(); i++) {
				for (int j=0; j < rgmol.getRgroupMemberCount(i); j++) {
					applyImplicitHydrogenSgroups(rgmol.getRgroupMember(i,j));
				}
			}
			return;
		}
		else if (mol instanceof RxnMolecule) {
			RxnMolecule rxn = (RxnMolecule)mol;

            for (int i=0; i < rxn.getReactantCount(); i++) {
                applyImplicitHydrogenSgroups(rxn.getReactant(i));
            }
            for (int i=0; i < rxn.getAgentCount(); i++) {
                applyImplicitHydrogenSgroups(rxn.getAgent(i));
            }
            for (int i=0; i < rxn.getProductCount(); i++) {
                applyImplicitHydrogenSgroups(rxn.getProduct(i));
            }
			return;
		}

		for (int i=0; i < mol.getSgroupCount(); i++) { 
			Sgroup sg = mol.getSgroup(i);
			if (sg instanceof DataSgroup) {
				DataSgroup dsg = (DataSgroup)sg;
				String value = dsg.getData();
				// Needs the field name MRV_IMPLICIT_H and data longer than six characters starting
				// with "IMPL_H", e.g. "IMPL_H3"; a bare "IMPL_H" is ignored.
				if ("MRV_IMPLICIT_H".equalsIgnoreCase(dsg.getFieldName()) && 
					value != null && value.length() > 6 && 
					"IMPL_H".equalsIgnoreCase(value.substring(0, 6))) {
					String count = dsg.getData().substring(6);
					int cnt;
					try {
						cnt = Integer.parseInt(count);
					}
					catch (NumberFormatException nfe) {
						// A non-numeric count leaves the S-group in place and moves on to the next
						// one.
						continue;
					}
					for (int j=0; j < dsg.getAtomCount(); j++) {
						MolAtom a = dsg.getAtom(j);
						// The stored number counts all hydrogens, so explicit ones are subtracted:
						// "IMPL_H3" on an atom with one explicit hydrogen sets the implicit count
						// to 2.
						a.setImplicitHcount(cnt-a.getExplicitHcount());
					}
					// The S-group is removed once applied; decrementing i keeps the S-group that
					// shifts into this index from being skipped.
					mol.ungroupSgroup(i);
					i--;
				}
			}
		}
	}

    public Molecule createMol() {
        // Chooses the container from the stream's format: R-group, RDfile and V3000 formats get an
        // RgMolecule so any record kind fits, reaction files get an RxnMolecule, and everything
        // else a plain Molecule.
        String fmt = input.getFormat();
        if (fmt.equals("rgf") ||
            fmt.equals("csrgf") ||
            fmt.equals("rdf")  ||
            fmt.equals("csrdf") ||
			fmt.equals("mol:V3") ||
			fmt.equals("rxn:V3")) {
            return new RgMolecule();
        } else
        if (fmt.equals("rxn") ||
            fmt.equals("csrxn")) { 
            return new RxnMolecule();
        } else {
            return new Molecule();
        }
    }

    /**
     * Skips the rest of the current record: reads lines until an "M  END" line
     * (followed by optional end markers or data fields) or a "$$$$" line is found.
     *
     * @return true if the end of a record was found, false at EOF or on I/O error
     */
    public boolean skipToNext()
    {
        PositionedInputStream in = input;
        try {
            String line;
            // Reads until an "M  END" or "$$$$" line. After "M  END" it looks one or two lines
            // ahead so optional "$END CTAB" and "$END MOL" markers are consumed and data fields
            // are skipped through their "$$$$".
            while (true) {
                line = in.readLine();
                if (line == null) {
                    break; // EOF reached
                }
                if (line.equals("M  END")) {
                    line = in.readLine();
                    if (line != null) {
                        if (line.equals("$END CTAB")) {
                            line = in.readLine();
                            if (line != null) {
                                if (line.startsWith(">")) {
                                    return skipToRecordEnd();
                                }
                                if (!line.equals("$END MOL")) {
                                    // Any other line after "$END CTAB" belongs to the next record
                                    // and is put back.
                                    in.putBackLine();
                                }
                            }
                        } else if (line.startsWith(">")) {
                            return skipToRecordEnd();
                        } else if (!line.equals("$$$$")) {
                            // A line that is neither a data header nor "$$$$" begins the next
                            // record, so it goes back to the stream.
                            in.putBackLine();
                        }
                    }
                    return true;
                }
                if (line.equals("$$$$")) {
                    return true;
                }
            }
        } catch (IOException ioe) {
        }
        // Reached at EOF or when an IOException was swallowed, so the caller cannot tell the two
        // apart.
        return false;
    }

    protected int getMolfileVersion() {
        return molfileVersion;
    }

    /**
     * Consumes lines through the next "$$$$"; returns false when EOF comes first.
     */
    private boolean skipToRecordEnd()
        throws IOException
    {
        String line;
        while (true) {
            line = input.readLine();
            if (line == null) {
                break; // EOF reached
            }
            if (line.equals("$$$$")) {
                return true;
            }
        }
        return false;
    }

    private boolean readCtab(Molecule mol, boolean skipFields)
        throws IOException
    {
        // Null means EOF inside the three header lines, reported as no molecule rather than an
        // error.
        Object[] molInfo = readHeaderLines();
        if (molInfo == null) {
            return false;
        }
        try {
            int molfileFlags = readMolfile(mol, molInfo, null, null, null);
            if (molfileFlags < 0) {
                return false;
            }
            if ((molfileFlags & FLAG_V3000) != 0) {
                // R-groups:
                while (currentLine.startsWith("BEGIN RGROUP ")) {
                    readRgroupDefinitions((RgMolecule)mol);
                }
                checkMolEnd();
            }
            // molfileFlags is between 0 and 7 here, so it always indexes formatNames.
            mol.setInputFormat(formatNames[molfileFlags]);
            if (skipFields) {
                // readSdfDataFields may add FLAG_SDF and overwrite the format name set just above.
                readSdfDataFields(mol, molfileFlags);
            }
        } catch (NumberFormatException nfe) {
            // Numeric parse errors anywhere in the ctab become a single IOException.
            throw new IOException("Neither in MDL mol nor in SDfile format.");
        }

        mol.valenceCheck();
        return true;
    }
    
    private void applyReactionArrow(Molecule mol) {
        // Does nothing when getReaction finds no reaction in mol.
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null)
            rxn.setReactionArrow();
    }

    Object[] readHeaderLines() throws IOException {
        // Element 0 is the name line, element 1 an Integer dimension and element 2 the comment
        // line.
        Object[] molInfo = new Object[3];
        int dim = -1;
        for (int i = 0; i < 3; ++i) {
            String line = input.readLine();
            if (line == null) {
                // EOF inside the header returns null instead of a partial array.
                return null;
            }
            if ((i == 0) || (i == 2)) {
                molInfo[i] = line;
            } else if ((i == 1) && (line.length() >= 22) && (line.charAt(21) == 'D')) {
                dim = line.charAt(20) - 48;
                if (dim > 3) {
                    dim = -1;
                }
            }
        }
        molInfo[1] = new Integer(dim);
        return molInfo;
    }

    private boolean readRdfDataFields(Molecule mol, boolean skipAllProps)
        throws IOException
    {
        PositionedInputStream in = input;
        // Starts from the line already loaded into currentLine, left there by the caller or by the
        // preceding structure reader.
        String line = currentLine;
        String key;
        StringBuffer buf;
        Vector kvpairs = null;
        boolean ok = skipAllProps;

        while (line != null) {
            if (!line.startsWith("$DTYPE ")) {
                // not a data field: put the line back
                in.putBackLine();
                break;
            }

            key = line.substring(7).trim();
            line = readLine();
            column = 0;
            // Every "$DTYPE" key must be followed directly by its "$DATUM" line.
            if (line == null || !line.startsWith("$DATUM ")) {
                throw new IOException("Bad RDfile, $DATUM line expected");
            }

            line = line.substring(7).trim();
            // The datum is an embedded structure: the next line is peeked to choose the reader,
            // the structure goes into a fresh molecule and is stored as a property object.
            if (line.equals("$MFMT") ||
                line.equals("$RFMT") ||
                line.startsWith("$MFMT $MIREG ") ||
                line.startsWith("$RFMT $RIREG ")) {
                line = in.readLine();
                if (line != null) {
                    in.putBackLine();
                }
                Molecule m = null;
                boolean isValid = false;

                if (line == null) {
                    throw new IOException("Bad RDfile, molfile missing");
                } else if (line.startsWith("$RXN")) {
                	if (line.startsWith("$RXN V3000")) {
	                    m = new RgMolecule();
                    	isValid = readRxnV3000(m) != -1;
						m = m.getSimplifiedMolecule();
                	} else {
	                    m = new RxnMolecule();
                    	isValid = readRxnV2000(m) != -1;
                	}
                } else if (line.startsWith("$MDL ")) {
                    m = new RgMolecule();
                    isValid = readMdlMolfile(m, false);
					// V3000 reactions and "$MDL" R-group files are read into an RgMolecule and
					// then reduced with getSimplifiedMolecule.
					m = m.getSimplifiedMolecule();
                } else {
                    m = new Molecule();
                    isValid = readCtab(m, false);
                }

                // An unreadable embedded structure leaves no property; its bond length is
                // normalized like a top-level molecule.
                if (isValid) {
                    normalizeBondLength(m);
                    mol.setPropertyObject(key, m);
                }
                // Continues with the line the embedded reader stopped on.
                line = currentLine;

            } else {
                buf = new StringBuffer(line);
                line = readLine();

                // A text datum runs until the next "$DTYPE" line or record marker; continuation
                // lines lose trailing CR/LF and are joined with '\n', e.g. "$DATUM abc" followed
                // by "def" gives "abc\ndef".
                while (line != null &&
                       !line.startsWith("$DTYPE ") &&
                       !line.startsWith("$MFMT") &&
                       !line.startsWith("$RFMT") &&
                       !line.startsWith("$MIREG") &&
                       !line.startsWith("$MEREG") &&
                       !line.startsWith("$RIREG") &&
                       !line.startsWith("$REREG")) {

                    if (line.endsWith("\r\n") || line.endsWith("\n\r")) {
                        line = line.substring(0, line.length() - 2);
                    } else if (line.endsWith("\r") || line.endsWith("\n")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    buf.append('\n');
                    buf.append(line);
                    line = readLine();
                }
                String value = buf.toString();

                if (skipAllProps) {
                    mol.setProperty(key, value);
                } else {
                    // Without skipAllProps the pairs are buffered and stored after the loop;
                    // either way every key ends up as a property and the method returns
                    // skipAllProps.
                    if (kvpairs == null) {
                        kvpairs = new Vector();
                    }
                    kvpairs.addElement(key);
                    kvpairs.addElement(value);
                }
            }
        }

        if (kvpairs != null) {
            for (int i = 0; i < kvpairs.size(); i+=2) {
                mol.setProperty((String)kvpairs.elementAt(i),
                                (String)kvpairs.elementAt(i+1));
            }
            return ok;
        }

        return ok;
    }

    private void skipToMolEnd()
        throws IOException
    {
        String line;
        while (true) {
            line = readLine();
            // Reads up to and including a line starting with "M  END"; EOF first raises an
            // IOException.
            if ((line == null) || line.startsWith("M  END")) {
                break;
            }
        }
        if (line == null) {
            throw new IOException("Premature end of molfile");
        }
    }


    boolean readSdfDataFields(Molecule mol, int molfileFlags)
        throws IOException
    {
        boolean ok = false;
        PositionedInputStream in = input;
        String line = currentLine;
        if (line != null) {
            // An empty line is not treated as data and goes back to the stream.
            if (line.length() == 0) {
                in.putBackLine();
            } else if (isDataHeaderLine(line)) {
                String key = null;
                StringBuffer value = new StringBuffer();
                int len;
                // Loops until "$$$$", which is consumed, or EOF; each header line ends the
                // previous field and starts a new key.
                for (int i = 0; line != null && !line.startsWith("$$$$"); ++i,
                         line = in.readLine()) {
                    if (isDataHeaderLine(line)) {
                        if (key != null) {
                            // chop the newline after the last line
                            len = value.length();
                            // The blank line that separates SDF fields leaves a trailing '\n' in
                            // the value, which is chopped; value lines "a", "b", "" give "a\nb".
                            if (len > 0 && value.charAt(len-1) == '\n')
                                value.setLength(len-1);

                            mol.setProperty(key, value.toString());
                            key = null;
                        }

                        // Reset to -1 so the first value line, at i == 0, gets no leading newline
                        // and later lines are separated by '\n'.
                        i = -1; // the next line is the first value line
                        value.setLength(0);
                        // The key is the text between the first '<' and the next '>', e.g. ">
                        // <MW>" gives "MW".
                        if (line.indexOf('<') != -1) {
                            int open, close;
                            open = line.indexOf('<') + 1;
                            if (open > 0) {
                                close = line.indexOf('>', open);
                                if (close > open) {
                                    key = line.substring(open, close);
                                }
                            }
                        } else {
                            // Headers without angle brackets take the token starting at "DT" up to
                            // the next space, e.g. "> DT12 x" gives "DT12".
                            int idt = line.indexOf("DT");
                            if (idt > 0) {
                                int icol = line.indexOf(' ', idt);
                                if (icol < 0)
                                    icol = line.length();
                                if (icol > idt)
                                    key = line.substring(idt, icol);
                            }
                        }
                    } else {
                        if (i > 0) {
                            value.append('\n');
                        }
                        value.append(line);
                    }
                }
                if (key != null) {
                    // chop the newline after the last line
                    len = value.length();
                    if (len > 0 && value.charAt(len-1) == '\n')
                        value.setLength(len-1);
                }

                // Stores the last field read before "$$$$" or EOF.
                mol.setProperty(key, value.toString());
                ok = true;

            } else if (line.startsWith("$$$$")) {
                ok = true;
            } else {
                // A line that is neither a data header nor "$$$$" starts the next record and goes
                // back to the stream.
                in.putBackLine();
            }
            // Success adds FLAG_SDF, so an "mol" format becomes "sdf" and "csmol" becomes "cssdf".
            if (ok) {
                molfileFlags |= FLAG_SDF;
            }

            mol.setInputFormat(formatNames[molfileFlags]);
        }
        return ok;
    }

    /**
     * Reads the counts line, the atom, bond and atom list blocks and the
     * properties block and fills up mol with atoms, bonds and properties.
     */
    int readMolfile(Molecule mol, Object[] molInfo, Object[] logEntry,
                    Vector logKeys, Vector logValues) throws IOException, NumberFormatException {
        String name = (String)molInfo[0];
        int dim = ((Integer)molInfo[1]).intValue();
        String comment = (String)molInfo[2];

        int atomCount, bondCount, listCount, absStereo;
        boolean[] aromatic;
        int molfileFlags = 0;

        // Counts line: atoms in columns 0-2, bonds in 3-5, atom lists in 6-8; column 12 jumps over
        // the unused field to the chiral flag, e.g. "  6  6  0  0  1" gives six atoms, six bonds
        // and absolute stereo.
        if (readLine() == null)                 // counts line
            return -1;
        atomCount = readInt(3);
        bondCount = readInt(3);
        listCount = readInt(3);
        column = 12;
        absStereo = readInt(3);

        // Clears mol for reuse and sets the plain "mol" format, which the final setInputFormat
        // replaces.
        mol.clearForImport(formatNames[0]);
        mol.setName(name);
        mol.setComment(comment);
        mol.setAbsStereo(absStereo != 0);

        mol.setDim((dim >= 0) ? dim : 0);

        // Atoms must be read before bonds because the bond reader checks indices against the atom
        // count and uses the aromatic markers the atom reader filled.
        if (atomCount > 0) {
            aromatic = new boolean[atomCount];
            molfileFlags |= readAtomBlock(mol, aromatic);
            molfileFlags |= readBondBlock(mol, aromatic, bondCount);
        } else if (bondCount == 0) {
            // molecule has no atoms
        } else {
            throw new IOException("Molfile contains bonds but no atoms");
        }

        readAtomListBlock(mol, listCount);

        // readCtabProperties returns 3 when the properties block opens a V3000 ctab, whose parsing
        // is then forwarded; for V2000, reused atoms beyond atomCount are dropped.
        molfileVersion = readCtabProperties(mol, logEntry, logKeys, logValues);
        if (molfileVersion == 3) {
            molfileFlags |= FLAG_V3000;
            readV3000Molecule(mol);
        } else {
            mol.endReuse(atomCount); // remove reusable atoms that have been not reused
        }
        mol.setInputFormat(formatNames[molfileFlags]);
        return molfileFlags;
    }

	// type specific processing of an S-group
    void processSgroup(Sgroup sgroup) {
		// Only multiple S-groups get type-specific processing here.
		if (sgroup instanceof MultipleSgroup) {
			processMultipleSgroup((MultipleSgroup)sgroup);
		}
    }

    void checkMolEnd() throws IOException {
        // A null current line (EOF) is accepted; otherwise the line must start with "M  END" or
        // "$MOL" and is stepped past.
        if (currentLine == null)
            return;
        if (!currentLine.startsWith("M  END") &&
            !currentLine.startsWith("$MOL"))
            throw new IOException("Molfile does not end with M  END");
        readLine();
    }

    private int readAtomBlock(Molecule mol, boolean[] aromatic)
            throws IOException, NumberFormatException {
        int flags = 0; 
        int atomCount = aromatic.length; 
        boolean zcoord = true;
        for (int i = 0; i < atomCount; ++i) {
            if (readLine() == null) {
                throw new IOException("Premature end of molfile");
            }
            double x, y, z;
            int len = currentLine.length();

            // Ten characters mean an encoded line with two coordinates and a two-character atom
            // number, fourteen mean three coordinates; a decimal line needs at least 32
            // characters.
            if (len == 10 || (len == 14)) {
                base64Encoded = true;
            } else {
                base64Encoded = false;
                if (len < 32) {
                    throw new IOException("Line too short in atom block.");
                }
            }
            x = readCoordinate();
            y = readCoordinate();
            if (len == 14 || (!base64Encoded)) {
                z = readCoordinate();
            } else {
                z = 0.0;
            }
            // An atom counts as at the origin when x and y lie within 0.00005 of zero; any nonzero
            // z makes the molecule three-dimensional.
            boolean iszero = x > -0.00005 && x < 0.00005
                && y > -0.00005 && y < 0.00005;
            if (z < -0.00005 || z > 0.00005) {
                zcoord = false;
                mol.setDim(3);
                iszero = false;
            }
            zcoord &= iszero;

            int atno;
            int newatno;
            int power;
            MolAtom atom;
            int elemcharge = 0;

            if (base64Encoded) {
                // Encoded lines keep only the low seven bits of the atom number and carry no
                // charge, mass or flags.
                atom = mol.reuseAtom(readInt(2) & 0x7f, i);
                atom.setXYZ(x, y, z);
                flags |= FLAG_CS;
            } else {
                // The symbol sits in columns 31-33; an unknown symbol gives atomic number 117 and
                // keeps the raw text as the alias.
                String str = currentLine.substring(31, (len < 34) ? len : 34);
                atno = elementNumber(str);
                if (atno == 0) {
                    atno = 117;
                }

                atom = mol.reuseAtom(atno, i);
                if (atno == 117) {
                    atom.setAliasstr(str);
                }
                atom.setMassnoIfKnown(str);

                atom.setXYZ(x, y, z);

                column = 34;

                // The mass difference in columns 34-35 is added to the most frequent natural
                // isotope of the element.
                int massdiff = readInt(2);
                if (massdiff != 0) {
                    atom.setMassno(PeriodicSystem.getMostFrequentNaturalIsotope(atno) +
                                   massdiff);
                }

                elemcharge = readInt(3);
                // Columns 39-41 are mapped (1 to 16, 2 to 32, anything else to 0) and stored in
                // the flag bits selected by mask 112.
                switch (readInt(3)) {
                case 1:
                    newatno = 16;
                    break;
                case 2:
                    newatno = 32;
                    break;
                default:
                    newatno = 0;
                    break;
                }
                atom.setFlags(newatno, 112);

                // A value n > 0 in columns 42-44 sets the implicit hydrogen count to n - 1; 0
                // leaves it unchanged.
                atno = readInt(3);
                if (atno > 0) {
                    atom.setImplicitHcount(atno - 1);
                }

                aromatic[i] = (len > 47 && currentLine.charAt(47) == '1');

                column = 48; // V2000
                power = readInt(3);
                // Columns 48-50: 0 becomes -1, 15 becomes 0 and other values pass through
                // unchanged.
                switch (power) {
                case 0:
                    power = -1;
                    break;
                case 15:
                    power = 0;
                    break;
                }
                atom.setValenceProp(power);
                // Charge code 4 becomes radical type 2 with no charge; other nonzero codes c
                // become 4 - c, so 3 gives +1 and 5 gives -1.
                if (elemcharge == 4) {
                    setRadicalType(atom, 2);
                    elemcharge = 0;
                } else if (elemcharge != 0) {
                    elemcharge = 4 - elemcharge;
                }

                column = 60;
                int mapping = readInt(3);
                // Columns 60-62 give the atom map, with -1 stored as 0; columns 63-65 follow
                // directly as the reaction stereo value.
                if (mapping == -1) mapping = 0;
                atom.setAtomMap(mapping);
                atom.setReactionStereo(readInt(3));
            }            
            atom.setCharge(elemcharge);
        }

        // All atoms at the origin mean no usable coordinates, so the dimension becomes 0;
        // otherwise it is at least 2.
        if (zcoord) {
            mol.setDim(0);
        } else if (mol.getDim() < 2) {
            mol.setDim(2);
        }
        return flags;
    }

    private int readBondBlock(Molecule mol, boolean[] aromatic, int bondCount)
             throws IOException, NumberFormatException {
        int flags = 0;
        int atomCount = aromatic.length; 

        for (int i = 0; i < bondCount; ++i) {
            if (readLine() == null) {
                throw new IOException("Premature end of molfile");
            }
            int a1, a2, type;
            MolAtom ma1, ma2;
            int stereo;

            int len = currentLine.length();
            // A five-character line is encoded: two two-character atom indices and one data
            // character; a decimal line needs at least nine characters.
            if (len == 5) {
                base64Encoded = true;
            } else {
                base64Encoded = false;
                if (len < 9) {
                    throw new IOException("Line too short in bond block.");
                }
            }

            int width = base64Encoded ? 2 : 3;
            // Indices keep their low ten bits and must be distinct and within 1..atomCount before
            // being made zero-based.
            a1 = readInt(width) & 0x03ff;
            a2 = readInt(width) & 0x03ff;

            if (a1 < 1 || a1 > atomCount ||
                a2 < 1 || a2 > atomCount || a1 == a2) {
                throw new IOException("Invalid atom indices in bond definition (" +
                                      a1 + ", " + a2 + ")");
            }

            --a1;
            --a2;

            if (base64Encoded) {
                int data = readInt(1);

                // In the encoded form the low three bits give the bond order and the higher bits
                // go through bondStereoFlags.
                type = (data & 0x07) |
                    bondStereoFlags(data >> 3);
                flags |= FLAG_CS;
            } else {
                type = readInt(3);
                // Type 8 is stored as 0; values outside 1..8 throw.
                if (type == 8) {
                    type = 0;
                } else if (type < 1 || type > 8) {
                    throw new IOException("Bad bond type " + type);
                }
                stereo = bondStereoFlags(readInt(3));

                int query = 0;
                // Lines of at least 18 characters skip columns 12-14 and read 15-17, where 1
                // becomes 512, 2 becomes 1024 and anything else 0.
                if (currentLine.length() >= 18) {
                    column += 3;
                    query = readInt(3);
                    if (query == 1) {
                        query = 512;
                    } else if (query == 2) {
                        query = 1024;
                    } else {
                        query = 0;
                    }
                }
                int order = type;
                type |= stereo | query;

                // double bond between aromatic atoms
                if (aromatic[a1] && aromatic[a2] && order == 2) {
                    // A double bond whose two atoms both had the aromatic marker gets the 0x100
                    // bit as well.
                    type |= 0x100;
                }
            }
            
            ma1 = mol.getAtom(a1);
            ma2 = mol.getAtom(a2);
            
            // skip bonds that are defined more than once
            if (!ma1.isBoundTo(ma2)) {
            	mol.add(new MolBond(ma1, ma2, type));
            }
        }
        return flags;
    }
    
    private void readAtomListBlock(Molecule mol, int listCount)
            throws IOException, NumberFormatException {
        PositionedInputStream in = input;
        int atomCount = mol.getAtomCount();

        for (int i = 0; i < listCount; ++i) {
            // EOF ends the list block quietly instead of throwing.
            if (readLine() == null)
                return;
            // List lines are always decimal, so the encoding flag is turned off for parsing and
            // restored on every exit that does not throw a NumberFormatException.
            boolean b64enc = base64Encoded;
            base64Encoded = false;
            int idx;
            try {
                idx = readInt(3);
            } catch (NumberFormatException nfe) {
                // not an atom list line
                in.putBackLine();
                return;
            }
            base64Encoded = b64enc;
            // A zero or blank index means the block is absent; the line goes back for the
            // properties reader.
            if (idx < 1) { // no atom list block
                in.putBackLine();
                return;
            }
            if (idx > atomCount)
                throw new IOException("atom index too in atom list block too large, " +
                                      idx + " > " + atomCount);
            MolAtom atom = mol.getAtom(idx - 1);
            char exclChar = currentLine.charAt(4);

            // Column 4 must be T or F; T changes the atomic number to 238.
            if (exclChar == 'T') {
                atom.setAtno(238);
            } else if (exclChar != 'F') {
                throw new IOException("T or F expected in column 5 of atom list block");
            }
            // The entry count is a single digit in column 9, then four-character atomic numbers
            // follow from column 10, e.g. "  3 F    2   6   7" gives atom 3 the list [6, 7].
            idx = currentLine.charAt(9) - '0';

            int[] atnos = new int[idx];
            column = 10;
            base64Encoded = false;
            for (int j = 0; j < idx; ++j) {
                atnos[j] = readInt(4);

                if (atnos[j] < 0) {
                    base64Encoded = b64enc;
                    throw new IOException("Invalid atomic number " + atnos[j] +
                    					  " in atom list block");
                }
            }
            base64Encoded = b64enc;
            atom.setList(atnos);
        }
    }

    //**********************************************************************************
    // read from v2000 molfile
    //**********************************************************************************

    private int readCtabProperties(Molecule mol, Object[] logEntry, Vector logKeys,
                                   Vector logValues)
        throws IOException, NumberFormatException
    {
        PositionedInputStream in = input;
        int idx;
        int idx2;

        base64Encoded = false;
        column = 0;
        // EOF or "$$$$" right after the lists mean an empty V2000 properties block.
        if (readLine() == null) return 2;
        if (currentLine.equals("$$$$")) {
            return 2;
        }
        // Returned before the S-group state is reset, since a V3000 ctab is parsed elsewhere.
        if (currentLine.startsWith("M  V30 BEGIN CTAB")) {
            return 3;
        }
        sgroupSlotCount = 0;
        sgroups = null;

        boolean linksFound = false;
        // Runs until "$MOL", a "$DTYPE" line, a data header, "$$$$" or "M  END"; lines under six
        // characters are skipped. The line that stopped the loop stays in currentLine for the
        // caller.
        while (!currentLine.startsWith("$MOL") && !currentLine.startsWith("$DTYPE ")) {
            if (currentLine.length() >= 6) {
                String str = currentLine.substring(0, 6);
                if (str.startsWith(">") ||
                    str.startsWith("$$$$")) {
                    break;
                } else if (str.equals("M  END")) {
                    // The line after "M  END" is read into currentLine; a "$RXN" line is also put
                    // back so the reaction reader sees it again.
                    str = readLine();
                    if (str != null && str.startsWith("$RXN")) {
                        in.putBackLine();
                    }
                    break;
                }
                // Most property lines have their entry count in columns 6-8 and then
                // four-character fields, e.g. "M  CHG  2   1   1   3  -1" gives atom 1 charge +1
                // and atom 3 charge -1.
                column = 6;
                if (str.startsWith("A  ")) {
                    column = 3;
                    MolAtom atom = mol.getAtom(readInt(3) - 1);
                    // The alias text is the next line, read straight from the stream so
                    // currentLine still holds the "A" line; a quoted alias on an atom numbered 112
                    // loses its quotes and renumbers the atom to 117.
                    str = in.readLine();
                    if (str.startsWith("'") && str.endsWith("'") && str.length() > 2) {
                        if (atom.getAtno() == 112) {
                            str = str.substring(1, str.length()-1);
                            atom.setAtno(117);
                        }
                    }
                    atom.setAliasstr(str);
                } else if (str.startsWith("V  ")) {
                    column = 3;
                    // The extra label is everything from column 7 on, after the three-character
                    // atom index.
                    mol.getAtom(readInt(3) - 1).
                        setExtraLabel(currentLine.substring(column + 1));
                } else if (str.equals("M  CHG")) {
                    for (idx = readInt(3); idx > 0; --idx) {
                        mol.getAtom(readInt(4) - 1).setCharge(readInt(4));
                    }
                } else if (str.equals("M  RAD")) {
                    for (idx = readInt(3); idx > 0; --idx) {
                        idx2 = readInt(4);
                        int val = readInt(4);
                        setRadicalType(mol.getAtom(idx2 - 1), val);
                    }
                } else if (str.equals("M  ISO")) {
                    for (idx = readInt(3); idx > 0; --idx) {
                        mol.getAtom(readInt(4) - 1).setMassno(readInt(4));
                    }
                } else if (str.equals("M  LOG")) {
                    // Logic lines are parsed only when all three log collections are passed in;
                    // otherwise they are skipped.
                    if (logEntry != null && logKeys != null && logValues != null) {
                        readLogEntry(0, false, logEntry);
                        logKeys.addElement(logEntry[0]);
                        logValues.addElement(logEntry[1]);
                    }

                    // R-groups (rgp):

                } else if (str.equals("M  RGP")) {
                    for (idx = readInt(3); idx > 0; --idx) {
                        idx2 = readInt(4);
                        int val = readInt(4);
                        mol.getAtom(idx2 - 1).setRgroup(val);
                    }

                    // atom-properties (apo, attachment order):

                } else if (str.equals("M  APO")) {
                    for (idx = readInt(3); idx > 0; --idx) {
                        idx2 = readInt(4);
                        int val = readInt(4);
                        mol.getAtom(idx2 - 1).setAttach(val);
                    }

                } else if (str.equals("M  ALS")) {
                    // The atom index is in columns 6-9, the count in 10-12, T or F in column 14
                    // and element symbols in four-character fields from column 16.
                    MolAtom atom = mol.getAtom(readInt(4) - 1);
                    int count = readInt(3);
                    int[] atnos = new int[count];
                    char exclChar = currentLine.charAt(14);
                    if (exclChar == 'T') {
                        atom.setAtno(238);
                    } else if (exclChar != 'F') {
                        throw new IOException("Error at \"M  ALS\"");
                    }
                    for (int j = 0; j < count; ++j) {
                        int start = 16 + (j << 2);
                        atnos[j] = elementNumber(currentLine.substring(start, start + 4));
                    }
                    atom.setList(atnos);
                } else if (str.equals("M  LIN")) {
                    for (idx = readInt(3); idx > 0; --idx) {
                        idx2 = readInt(4);
                        int val = readInt(4);
                        MolAtom atom = mol.getAtom(idx2 - 1);
                        atom.setMaxRepetitions(val);
                        int outer1 = readInt(4) - 1;
                        // The two outer atoms are stored as ligand positions of the link atom; a 0
                        // in the file becomes -1.
                        atom.setLinkNodeOuterAtom(0, outer1 == -1 ? -1 : atom.getLigandIndex(mol.getAtom(outer1)));
                        int outer2 = readInt(4) - 1;
                        atom.setLinkNodeOuterAtom(1, outer2 == -1 ? -1 : atom.getLigandIndex(mol.getAtom(outer2)));
                    }
                } else if (str.equals("M  SUB")) {
                    for (idx = readInt(3); idx > 0; --idx) {
                        MolAtom atom = mol.getAtom(readInt(4) - 1);
                        int val = readInt(4);
                        // 0 means no property, and -1 is stored as 0.
                        if (val != 0) {
                            if (val == -1) {
                                val = 0;
                            }
                            atom.setQProp("s", val);
                        }
                    }
                } else if (str.equals("M  RBC")) {
                    for (idx = readInt(3); idx > 0; --idx) {
                        MolAtom atom = mol.getAtom(readInt(4) - 1);
                        int val = readInt(4);
                        if (val != 0) {
                            if (val == -1) {
                                val = 0;
                            }
                            atom.setQProp("rb", val);
                        }
                    }
                } else if (str.equals("M  UNS")) {
                    for (idx = readInt(3); idx > 0; --idx) {
                        MolAtom atom = mol.getAtom(readInt(4) - 1);
                        int val = readInt(4);
                        if (val != 0) {
                            atom.setQProp("u", val);
                        }
                    }
                } else if (str.equals("M  STY")) {
                        for (idx = readInt(3); idx > 0; --idx) {
                        int num = readInt(4);
                        if (num < 1) {
                            throw new IOException("Bad S-group number " + num);
                        }
                        // The file's one-based number becomes a zero-based index. The array starts
                        // with room for num + 16 S-groups and grows to 2 * (num + 1) when an index
                        // does not fit.
                        num--;

                        if (sgroups == null) {
                            sgroups = new Sgroup[num + 16];
                            sgroupSlotCount = num + 1;
                        } else if (num >= sgroups.length) {
                            Sgroup[] sgs = new Sgroup[2 * (num + 1)];
                            System.arraycopy(sgroups, 0, sgs, 0, sgroups.length);
                            sgroups = sgs;
                            sgroupSlotCount = num + 1;
                        } else if (num >= sgroupSlotCount) sgroupSlotCount = num + 1;

                        // The type is the three characters after a space, e.g. "M  STY  1   1 SUP"
                        // makes slot 0 a SuperatomSgroup.
                        int as = column + 1;
                        int ae = as + 3;
                        String typeStr = currentLine.substring(as, ae);
                        column = ae;
                        Integer typeObj = (Integer)sgroupTypeCodes.get(typeStr);
                        if (typeObj == null)
                            throw new IOException("Unknown S-group type \"" + typeStr + "\"");
                        int type = typeObj.intValue();

                        Sgroup sg = createSgroup(mol, type);
                        sgroups[num] = sg;
                    }
                } else if (str.equals("M  SPL")) {
                    // sgroup links
                    linksFound = true;
                    Sgroup child, parent;
                    for (idx = readInt(3); idx > 0; --idx) {
                        int num1 = readSgroupIndex();
                        int num2 = readSgroupIndex();
                        child = sgroups[num1];
                        parent = sgroups[num2];
                        parent.addChildSgroup(child);
                    }
                } else if (str.equals("M  SST")) {
                        for (idx = readInt(3); idx > 0; --idx) {
                        int num = readSgroupIndex();
                        Sgroup sg = sgroups[num];

                        int as = column + 1;
                        int ae = as + 3;
                        String subTypeStr = currentLine.substring(as, ae);
                        column = ae;
                        Integer subTypeObj = (Integer)sgroupSubtypeCodes.get(subTypeStr);
                        if (subTypeObj == null)
                            throw new IOException("Unknown S-group subtype \"" + subTypeStr + "\"");

                        sg.setSubType(subTypeObj);
                    }
                } else if (str.equals("M  SMT")) {
                    int num = readSgroupIndex();
                    sgroups[num].setSubscript(currentLine.substring(column + 1));
                } else if (str.equals("M  SCN")) {
                    for (idx = readInt(3); idx > 0; --idx) {
                        int num = readSgroupIndex();
                        Sgroup sg = sgroups[num];
                        int as = column + 1;
                        int ae = as + 3;
                        if (ae > currentLine.length()) {
                            ae = currentLine.length();
                        }
                        String connStr = currentLine.substring(as, ae).trim();
                        column = ae;
                        // Text that is not HH, HT or EU (after trimming) throws in
                        // parseConnectivity.
                        sg.setConnectivity(parseConnectivity(connStr));
                    }
                } else if (str.equals("M  SDS")) {
                    if (currentLine.startsWith("M  SDS EXP")) {
                        column = 10;
                        // The count sits in columns 10-12 because "EXP" extends the prefix.
                        for (idx = readInt(3); idx > 0; --idx) {
                            int num = readSgroupIndex();
                            Sgroup sg = sgroups[num];
                            if (expandedSgroups == null)
                                expandedSgroups = new Hashtable();
                            expandedSgroups.put(sg, Boolean.TRUE);
                        }
                    }
                } else if (str.equals("M  SAL")) {
                    int num = readSgroupIndex();
                    Sgroup sg = sgroups[num];
                    for (idx = readInt(3); idx > 0; --idx) {
                        mol.setSgroupParent(mol.getAtom(readInt(4) - 1), sg, true);
                    }
                } else if (str.equals("M  SPA")) {
                    int num = readSgroupIndex();
                    // The slot must hold a MultipleSgroup; each listed atom joins it and is marked
                    // as a repeating-unit atom.
                    MultipleSgroup sg = (MultipleSgroup)sgroups[num];
                    for (idx = readInt(3); idx > 0; --idx) {
                        MolAtom atom = mol.getAtom(readInt(4) - 1);
                        mol.setSgroupParent(atom, sg, true);
                        sg.setRepeatingUnitAtom(atom, true);
                    }
                } else if (str.equals("M  SDT")) {
                    int num = readSgroupIndex();
                    DataSgroup dsg = (DataSgroup)sgroups[num];
                    column++;
                    // Field name, type, units and query code have fixed widths of 30, 2, 20 and 2,
                    // and the operator takes the rest of the line; empty units, codes and
                    // operators leave the S-group unchanged.
                    dsg.setFieldName(readField(30));
                    dsg.setFieldType(readField(2));
                    String units = readField(20);
                    if (units != null && !units.equals("")) {
						dsg.setUnits(units);
					}
                    String query = readField(2);
                    if (query != null && !query.equals("")) {
	                    dsg.setQueryCode(query);
					}
                    String op = readField(-1);
                    if (op != null && !op.equals("")) {
	                    dsg.setQueryOp(op);
					}
                } else if (str.equals("M  SDD")) {
                    int num = readSgroupIndex();
                    DataSgroup dsg = (DataSgroup)sgroups[num];
                    column++;
                    readDataSgroupLayout(dsg, null);
					// A layout line resets continuation, so the next data text appends to the last
					// data line.
					dataLineContinued = false;
                } else if (str.equals("M  SCD")) {
                    int num = readSgroupIndex();
                    DataSgroup dsg = (DataSgroup)sgroups[num];
                    column++;
                    String text = readField(-1);
					int lastIndex = dsg.getDataLineCount() - 1;
					// Text starts a new data line when none exists yet or the previous text came
					// from "M  SED"; otherwise it is appended, so SCD "ab", SCD "cd", SED "ef",
					// SCD "gh" give "abcdef" and "gh".
					if (dataLineContinued || lastIndex == -1) {
						dsg.addDataLine(text);
					} else {
						dsg.setDataLine(lastIndex, dsg.getDataLine(lastIndex) + text);
					}
					dataLineContinued = false;
                } else if (str.equals("M  SED")) {
                    int num = readSgroupIndex();
                    DataSgroup dsg = (DataSgroup)sgroups[num];
                    column++;
                    String text = readField(-1);
					int lastIndex = dsg.getDataLineCount() - 1;
					if (dataLineContinued || lastIndex == -1) {
						dsg.addDataLine(text);
					} else {
						dsg.setDataLine(lastIndex, dsg.getDataLine(lastIndex) + text);
					}
					dataLineContinued = true;
                }
                else if (str.equals("M  MRV")) {
					// Characters 6-9 pick the subtype: " SMA" stores the SMARTS text from column
					// 15 on the atom numbered in columns 10-13, and " CTU" sets bit 128 under mask
					// 0xe0 on each listed bond.
					str = currentLine.substring(6, 10);
					int bflags = 0;
					if (str.equals(" SMA")) {
						column = 10;
						int index = readInt(4) - 1;
						mol.getAtom(index).setSMARTS(currentLine.substring(15));
					}
					else if (str.equals(" CTU")) {
						bflags = 128; 
					}

					if (bflags != 0) {
						column = 10;
						for (idx = readInt(3); idx > 0; --idx) {
							MolBond b = mol.getBond(readInt(4) - 1);
							b.setFlags(bflags, 0xe0);
						}
					}
				}
            }

            // EOF ends the block like "M  END" does.
            if (readLine() == null) {
                break;
            }
        }

        // Without "M  SPL" links, nesting is inferred from which S-groups contain all atoms of
        // others.
        if (!linksFound) {
            linkChildSgroups(mol);
        }

        int residueNo = 0;
        // Each top-level S-group gets the next residue number, which its children inherit; every
        // non-null S-group is also processed by type.
        if (sgroups != null) { // walk down the tree structure to find parent sgroups
            for (int ii = 0; ii < sgroups.length; ++ii) {
                Sgroup sg = sgroups[ii];
                if (sg != null) {
                    if (sg.getParentSgroup() == null) {
                        setResidueNumbers(sg, residueNo++);
                    }
                    processSgroup(sg);
                }
            }
        }

        return 2;
    }

    private int elementNumber(String as) {
        // Tries the symbol as given and then with only its first letter upper case, so "na" finds
        // the same element as "Na".
        int result = MolAtom.numOf(as); // e.g. "Na"
        if (result == 0) {
            // e.g. "na"
            StringBuffer sb = new StringBuffer(as.length());
            sb.append(as.substring(0, 1).toUpperCase());
            sb.append(as.substring(1).toLowerCase());
            result = MolAtom.numOf(sb.toString());
        }
        return result;
    }

    void readDataSgroupLayout(DataSgroup dsg, String layoutStr) {
        String line = null;
        int col = 0;
        // With a layout string, the cursor is swapped to that string and restored in finally, so
        // the caller's position survives even if parsing throws.
        if (layoutStr != null) {
            // parse the given string instead of the current line
            line = currentLine;
            col = column;
            currentLine = layoutStr;
            column = 0;
        }
        try {
            // Fields in order: x and y (ten characters each), skip 4, D, A and U flags, skip 3,
            // displayed characters ("ALL" means 0), displayed lines, skip 4, tag, skip 2,
            // position.
            dsg.setX(readCoordinate());
            dsg.setY(readCoordinate());
            column += 4;
            dsg.setDataDetached(readField(1).equals("D"));
            dsg.setAbsolutePlacement(readField(1).equals("A"));
            dsg.setUnitDisplayed(readField(1).equals("U"));
            column += 3;
            String chars = readField(3);
            if (chars.equals("ALL")) {
                dsg.setDisplayedChars(0);
            } else {
                dsg.setDisplayedChars(Integer.parseInt(chars.trim()));
            }
            int displayedLines = Integer.parseInt(readField(3).trim());
            dsg.setDisplayedLines(displayedLines);
            column += 4;
            String tagStr = readField(1);
            if (!tagStr.equals("")) {
                dsg.setTag(tagStr.charAt(0));
            }
            column += 2;
            String posStr = readField(1);
            if (!posStr.equals("")) {
                dsg.setPos(Integer.parseInt(posStr.trim()));
            }
        } finally {
            if (layoutStr != null) {
                currentLine = line;
                column = col;
            }
        }
    }

	// trims space characters from end
    private String readField(int length) {
        int start = column;
        try {
            // A length of zero or less returns the rest of the line and moves column to its end.
            if (length <= 0) {
                column = currentLine.length();
                return currentLine.substring(start);
            }

            // Up to length characters are taken with trailing spaces and tabs dropped, e.g. "ab  "
            // with length 4 gives "ab"; column still advances by the full length.
            int len = Math.min(length, currentLine.length() - column);
            char last = currentLine.charAt(start + len - 1);
            while (len > 0 && (' ' == last || '\t' == last)) {
                --len;
                last = currentLine.charAt(column + len - 1);
            }
            column += length;
            return currentLine.substring(start, start + len);
        } catch (IndexOutOfBoundsException ioobe) {
            // A field beyond the line end returns null and puts column at the line end.
            column = currentLine.length();
            return null;
        }
    }

    /**
     * Reads an integer of <code>len</code> characters from the current position. If there are not
     * enough characters remaining or the field is blank, 0 is returned.
     */
    int readInt(int len) {
        int pos = column;
        // A line too short for the field returns 0 without moving column.
        if (currentLine.length() < pos + len) {
            return 0;
        }

        if (base64Encoded) {
            int res = 0;
            String str = currentLine.substring(pos, (column = pos + len));
            for (int i = 0; i < len; ++i) {
                int n;
                char c = str.charAt(i);

                // Each character holds six bits: '0'-'9' give 0-9, 'A'-'Z' 10-35, 'a'-'z' 36-61,
                // '+' 62 and '-' 63, and the first character is the lowest; "10" gives 1 and "01"
                // gives 64.
                if (c == '+') {
                    n = 62;
                } else if (c == '-') {
                    n = 63;
                } else if (c >= 'a') {
                    n = c - 'a' + 36;
                } else if (c >= 'A'){
                    n = c - 'A' + 10;
                } else {
                    n = c - '0';
                }

                res = res |  (n << (i * 6));
            }
            return res;
        } else {
            boolean empty = true;
            for (int i = 0; i < len && empty; i++) {
                if (currentLine.charAt(pos + i) != ' ') {
                    empty = false;
                }
            }
            // A blank field counts as 0; otherwise the trimmed text must parse or a
            // NumberFormatException reaches the caller.
            if (empty) {
                column = pos + len;
                return 0;
            } else {
                String integer = currentLine;
                column = pos + len;
                return Integer.parseInt(integer.substring(pos, pos + len).trim());
            }
        }
    }

    /**
     * Reads the next coordinate from currentLine.
     */
    private double readCoordinate() {
        int pos = column;
        if (base64Encoded) {
            // Four encoded characters give 24 bits; subtracting 2^23 centres them on zero and
            // 0.0001 scales them, so 8388608 reads as 0.0 and 8398608 as 1.0.
            return 0.0001 * (readInt(4) - 8388608);
        } else {
            column += 10;
            // The decimal form is a fixed ten-character field, e.g. "   -1.2340" gives -1.234.
            return Double.valueOf(currentLine.substring(pos, (pos + 10))).doubleValue();
        }
    }

    Sgroup createSgroup(Molecule mol, int type) throws IOException {
        // Codes 0, 1 and 10 get SuperatomSgroup, MultipleSgroup and DataSgroup; any other code
        // becomes a generic Sgroup holding the type.
        if (type == 0) {
            return new SuperatomSgroup(mol);
        } else if (type == 1) {
            return new MultipleSgroup(mol, true);
        } else if (type == 10) {
            return new DataSgroup(mol);
        } else {
            return new Sgroup(mol, type);
        }
    }

    private int readSgroupIndex() throws IOException {
        int num = readInt(4);
        // The number is checked against the array length, not sgroupSlotCount, so a valid index
        // can still name an empty slot.
        if (sgroups == null || num < 1 || num > sgroups.length) {
            throw new IOException("Bad S-group number " + num);
        }
        return num - 1;
    }

    private static boolean isDataHeaderLine(String s) {
        // A header starts with '>' and has either a '<' closed by '>' before any further '<' or,
        // with no '<', the text "DT"; ">  <MW>" and ">  DT5" match but "> <a<b>" does not.
        if (s.startsWith(">")) {
            if (s.indexOf('<') != -1) {
                s = s.substring(s.indexOf('<')).trim();
                if (s.length() != 0 && s.charAt(0) == '<') {
                    for (int ii = 1; ii < s.length(); ++ii) {
                        char ch = s.charAt(ii);
                        if (ch == '<')
                            return false;
                        if (ch == '>')
                            return true;
                    }
                    return false;
                }
            } else if (s.indexOf("DT") != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a line and also resets <code>column</code> to 0.
     *
     * @return  the line read, or null if EOF is reached
     */
    String readLine() throws IOException {
        // Resets column so that every field read after it counts from the start of the new line.
        column = 0;
        String str;
        currentLine = str = input.readLine();
        return str;
    }


    private static int bondStereoFlags(int stereoValue) {
        int flags;
        // Maps file stereo codes 1, 6, 4 and 3 to 8, 16, 24 and 96; every other code gives 0.
        if (stereoValue == 1 ) {
            flags = 8;
        } else if (stereoValue == 6) {
            flags = 16;
        } else if (stereoValue == 4) {
            flags = 24;
        } else if (stereoValue == 3) {
            flags = 96;
        } else {
            flags = 0;
        }
        return flags;
    }

    static int parseConnectivity(String conn) throws IOException {
        // HH gives 1, HT gives 2 and EU gives 0; anything else, including an empty string, throws.
        if (conn.equals("HH")) {
            return 1;
        } else
        if (conn.equals("HT")) {
            return 2;
        } else
        if (conn.equals("EU")) {
            return 0;
        } else {
            throw new IOException("Unknown S-group connectivity \"" + conn + "\"");
        }
    }

	// Scales the coordinates so that the bond length becomes 1.54.
	// Returns false if the coordinates were cleared because all bonds have zero length.
    private boolean normalizeBondLength(Molecule mol) {
		// Only V2000 input is scaled, and only when it is two-dimensional or a "b" option was
		// given.
		if (molfileVersion < 3 && (mol.getDim() == 2 ||
								  bondLengthSet)) {

			double diff = bondLengthScale;
			if (! bondLengthSet) {

				// 0.825 is the assumed length when there are no bonds, giving a scale of 1.54 /
				// 0.825 ≈ 1.867.
				double blength = 0.825;
				if (mol.getEdgeCount() > 0) {
                    double measured = mol.bondlength();
                    // A zero measured length means no usable geometry: every coordinate is reset,
                    // the dimension becomes 0 and false tells readMol to recompute dimensions.
                    if (measured == 0.0) {
                        MoleculeGraph gr = mol.getGraphUnion();
                        for (int i = 0; i < gr.getAtomCount(); ++i) {
                            gr.getAtom(i).setXYZ(0.0, 0.0, 0.0);
                        }
                        mol.setDim(0);
                        return false;
                    }

					// A measured length within 0.00005 of 0.825 is treated as exactly 0.825;
					// otherwise the measured value is used, e.g. 1.0 gives a scale of 1.54.
					if (measured < 0.82495 || measured > 0.82505) {
						blength = measured;	
					}
				}
				bondLengthScale = diff = 1.54 / blength;
			} 
            // A uniform diagonal transform multiplies every coordinate by diff.
            CTransform3D t = new CTransform3D();
            t.m00 = diff;
            t.m11 = diff;
            t.m22 = diff;
            t.m33 = diff;
            mol.transform(t);
        }
		return true;
    }

    private static int maxDim(RxnMolecule rxn, int type, int dim) {
        // Returns the larger of dim and the highest dimension among the structures of the given
        // type.
        for (int i = 0; i < rxn.getStructureCount(type); ++i) {
            int d = (rxn.getStructure(type, i)).getDim();
            if (d > dim) {
                dim = d;
            }
        }
        return dim;
    }

    private static void updateReactionDim(RxnMolecule rxn) {
        int dim = 0;
        // The result is the highest dimension over structure types 0, 1 and 2, starting from 0.
        dim = maxDim(rxn, 0, dim);
        dim = maxDim(rxn, 1, dim);
        dim = maxDim(rxn, 2, dim);
        rxn.setDim(dim);
    }

    // sets the dimension to the largest dimension of the components
    private static void updateDim(Molecule mol) {

        // For an R-group molecule, a reaction root first updates its own dimension, then the
        // largest over root and members wins; a plain Molecule is left unchanged.
        if (mol instanceof RgMolecule) {

            RgMolecule rgf = (RgMolecule)mol;
            MoleculeGraph root = rgf.getRoot();
            if (root instanceof RxnMolecule) {
                updateReactionDim((RxnMolecule)root);
            }
            int dim = root.getDim();

            for (int i = 0; i < rgf.getRgroupCount(); ++i) {
                for (int j = 0; j < rgf.getRgroupMemberCount(i); ++j) {
                    MoleculeGraph member = rgf.getRgroupMember(i, j);
                    int d = member.getDim();
                    if (d > dim) {
                        dim = d;
                    }
                }
            }
            mol.setDim(dim);
        } else if (mol instanceof RxnMolecule) {
            updateReactionDim((RxnMolecule)mol);
        }
    }

    static void setResidueNumbers(Sgroup sg, int n) {
        // The residue type comes from the S-group's subscript through Molecule.residueTypeOf.
        setResidueInfo(sg, n, Molecule.residueTypeOf(sg.getSubscript()));
    }

    private static void setResidueInfo(Sgroup sg, int n, int type) {
        // Gives the same number and type to every atom of the S-group and, recursively, of all its
        // descendants.
        for (int ii = 0; ii < sg.getAtomCount(); ++ii) {
            MolAtom a = sg.getAtom(ii);
            a.setResidueSeq(n);
            a.setResidueType(type);
        }

        for (int ii = 0; ii < sg.getChildSgroupCount(); ++ii) {
            setResidueInfo(sg.getChildSgroup(ii), n, type);
        }
    }

  	private void linkChildSgroups(Molecule mol) throws IOException {
          Vector contaedSgroups = new Vector();
          for (int i = 0; i < mol.getSgroupCount(); i++) {
              Sgroup sgroupi = mol.getSgroup(i);
              // Data S-groups are never taken as parents, though they can be collected as children
              // of other groups.
              if (sgroupi.getType() == 10) continue;
              int atomCount = sgroupi.getAtomCount();
              contaedSgroups.removeAllElements();
  			
              for (int j = 0; j < mol.getSgroupCount(); j++) {
                  if (j == i) continue;
                  Sgroup sgroupj = mol.getSgroup(j);
                  int atomCountj = sgroupj.getAtomCount();
  				
                  // A contained S-group must have fewer atoms than its container; two S-groups
                  // with the same atom set contain each other at equal size and so throw.
                  if (sgroupi.containsAllAtomsOf(sgroupj)) {
                      if (atomCountj >= atomCount)
                          throw new IOException("a parent S-group does not have larger number" +
                                                " of atoms than its child");
                      contaedSgroups.addElement(sgroupj);
                  }
              }
              if (contaedSgroups.size() != 0) {
                  // Every S-group found inside sgroupi goes to MolImportX.addNestedSgroups in one
                  // call.
                  attachContainedSgroups(sgroupi, contaedSgroups);
              }
          }
      }

	private static void applyPendingFixups(Molecule result) { 
		// Forwards to MolImportX.inheritRootProperties.
		MolImportX.inheritRootProperties(result);
	}

	private void finishImport(Molecule result) {
		// Forwards to MolImportX.layoutReaction.
		MolImportX.layoutReaction(result);
	}

	private int readRxnV2000(Molecule result) 
		throws IOException 
	{
		// Forwards to MolImportX.readRxnfile with this reader and returns its result, which is -1
		// on failure.
		return MolImportX.readRxnfile(this, result);
	}

	private int readRxnV3000(Molecule result) 
		throws IOException 
	{
		// Forwards to MolImportX.readRxnfileV3000 with this reader; readMol treats -1 as failure.
		return MolImportX.readRxnfileV3000(this, result);
	}

	private boolean readMdlMolfile(Molecule result, boolean skipFields) 
		throws IOException 
	{
		// Forwards to MolImportX.readRgfile with this reader and the skipFields flag.
		return MolImportX.readRgfile(this, result, skipFields);
	}

    private void readV3000Molecule(Molecule mol) throws IOException {
		// Forwards to MolImportX.readCtabBlock with this reader once the properties block has
		// opened a V3000 ctab.
		MolImportX.readCtabBlock(this, mol);
	}

	private void attachContainedSgroups(Sgroup sgroup, Vector contaedSgroups) 
		throws IOException
	{
		// Forwards to MolImportX.addNestedSgroups.
		MolImportX.addNestedSgroups(sgroup, contaedSgroups);
	}

	private void processMultipleSgroup(MultipleSgroup msgroup) {
		// Forwards to MolImportX.markRepeatingUnitAtoms.
		MolImportX.markRepeatingUnitAtoms(msgroup);
	}

	private void readLogEntry(int pos, boolean rgfile, Object[] logEntry) 
		throws IOException 
	{
		// Forwards to MolImportX.readRlogic, which fills logEntry; readCtabProperties then reads
		// its first two elements.
		MolImportX.readRlogic(this, pos, rgfile, logEntry);
	}

	private int[] readAtomList(Molecule mol, int partCount) 
            throws IOException, NumberFormatException {
		// Forwards to MolImportX.readAtomBlock with this reader and returns its array.
		return MolImportX.readAtomBlock(this, mol, partCount);
	}

	private void setAtomList(Molecule mol, int i, int[] atnos) 
            throws IOException, NumberFormatException {
		// Forwards to MolImportX.readBondBlock with this reader, the index and the array.
		MolImportX.readBondBlock(this, mol, i, atnos);
	}

	private void readRgroupDefinitions (RgMolecule rgm) 
		throws IOException 
	{
		// Forwards to MolImportX.readRgroupV3000 with this reader.
		MolImportX.readRgroupV3000(this, rgm);
	}

    static void setRadicalType(MolAtom ma, int t) {
        int rad;
        // Codes 1, 2 and 3 become 6, 1 and 10; any other code is shifted left 14 bits, e.g. 4
        // becomes 65536.
        switch (t) {
        case 1:
            rad = 6;
            break;
        case 2:
            rad = 1;
            break;
        case 3:
            rad = 10;
            break;
        default:
            rad = t << 14;
            break;
        }

        ma.setRadical(rad);
    }
}
