package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Writes SMILES (or SMARTS with the "cxsmarts" format or the "s" option) followed by the CXSMILES
 * extension block <code> |...|</code>. The block holds the atom coordinates, the atom labels and
 * values, the radicals and the enhanced stereo groups; atoms are numbered in the order they are
 * written.
 * <p>
 * The option letters select the fields, "-" before a letter leaves a field out: "p" coordinates,
 * "l" aliases and atom values, "R" R-group labels, "e" enhanced stereo. "w", "d" and "f" (wedges,
 * data and fragment grouping) are accepted; those fields are not written.
 */
public class CxsmilesExport extends SmilesExport {
    private boolean writeCoordinates;
    private boolean writeLabels;
    private boolean writeRgroups;
    private boolean writeStereoGroups;

    public Object open(String options) throws IllegalArgumentException {
        writeCoordinates = true;
        writeLabels = true;
        writeRgroups = true;
        writeStereoGroups = true;
        super.open(options);
        if (getFormat() != null && getFormat().toLowerCase().equals("cxsmarts")) {
            smartsMode = true;
        }
        return null;
    }

    protected int parseOption(String options, int index) throws IllegalArgumentException {
        int parsed = super.parseOption(options, index);
        if (parsed != index) {
            return parsed;
        }
        boolean on = getOptionSign() > 0;
        switch (options.charAt(index)) {
            case 'p':
                writeCoordinates = on;
                break;
            case 'l':
                writeLabels = on;
                break;
            case 'R':
                writeRgroups = on;
                break;
            case 'e':
                writeStereoGroups = on;
                break;
            case 'w':
            case 'd':
            case 'f':
                break;
            default:
                return index;
        }
        return index + 1;
    }

    /**
     * Aliases and stereo groups are written in the extension, so they do not stop the export.
     */
    boolean isOrganicAtom(MolAtom atom) {
        int atno = atom.getAtno();
        return atno <= 109 || atno == 112 || atno == 115 || atno == 110 || atno == 238 || atno == 113;
    }

    String writeGraph(MoleculeGraph graph) throws MolExportException {
        super.writeGraph(graph);
        appendExtension();
        return stringBuffer.toString();
    }

    /**
     * For each written position of a reaction component, the index of the atom in the written
     * components' atoms put one after another (before the component's offset is added).
     */
    int[] mapAtomIndexes(MoleculeGraph graph, int[] order, int[][] closurePartners, int[][] closures, long[] flags) {
        return order.clone();
    }

    /**
     * The atoms in written order.
     */
    private MolAtom[] writtenAtoms() {
        int n = atomOrder == null ? 0 : atomOrder.length;
        MolAtom[] atoms = new MolAtom[n];
        if (graph instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) graph;
            MolAtom[] all = new MolAtom[n];
            int k = 0;
            int[] types = { RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS };
            for (int t = 0; t < types.length; ++t) {
                for (int i = 0; i < rxn.getStructureCount(types[t]); ++i) {
                    Molecule part = rxn.getStructure(types[t], i);
                    for (int a = 0; a < part.getAtomCount() && k < n; ++a) {
                        all[k++] = part.getAtom(a);
                    }
                }
            }
            for (int i = 0; i < n; ++i) {
                atoms[i] = all[cxAtomMap[i]];
            }
        } else {
            for (int i = 0; i < n; ++i) {
                atoms[i] = graph.getAtom(atomOrder[i]);
            }
        }
        return atoms;
    }

    private void appendExtension() {
        MolAtom[] atoms = writtenAtoms();
        StringBuffer fields = new StringBuffer();
        int dim = graph.getDim();
        if (writeCoordinates && dim > 0 && atoms.length > 0) {
            DecimalFormat f = new DecimalFormat("0.####", new DecimalFormatSymbols(Locale.US));
            fields.append('(');
            for (int i = 0; i < atoms.length; ++i) {
                MolAtom a = atoms[i];
                fields.append(i > 0 ? ";" : "").append(format(f, a.getX())).append(',')
                    .append(format(f, a.getY())).append(',');
                if (dim == 3) {
                    fields.append(format(f, a.getZ()));
                }
            }
            fields.append(')');
        }
        StringBuffer labels = new StringBuffer();
        StringBuffer values = new StringBuffer();
        boolean hasLabel = false;
        boolean hasValue = false;
        for (int i = 0; i < atoms.length; ++i) {
            String label = null;
            if (writeRgroups && atoms[i].getAtno() == 115) {
                label = "_R" + atoms[i].getRgroup();
            } else if (writeLabels) {
                label = atoms[i].getAliasstr();
            }
            String value = writeLabels ? atoms[i].getExtraLabel() : null;
            hasLabel |= label != null && label.length() > 0;
            hasValue |= value != null && value.length() > 0;
            labels.append(i > 0 ? ";" : "").append(label == null ? "" : label);
            values.append(i > 0 ? ";" : "").append(value == null ? "" : value);
        }
        if (hasLabel) {
            fields.append(fields.length() > 0 ? "," : "").append('$').append(labels).append('$');
        }
        if (hasValue) {
            fields.append(fields.length() > 0 ? "," : "").append("$_AV:").append(values).append('$');
        }
        // radicals: "^n:" with n from 1 to 7 as in SmilesImport
        int[] radicals = { 1, 2, 6, 10, 3, 7, 11 };
        for (int r = 0; r < radicals.length; ++r) {
            StringBuffer list = new StringBuffer();
            for (int i = 0; i < atoms.length; ++i) {
                if (atoms[i].getRadical() == radicals[r]) {
                    list.append(list.length() > 0 ? "," : "").append(i);
                }
            }
            if (list.length() > 0) {
                fields.append(fields.length() > 0 ? "," : "").append('^').append(r + 1).append(':').append(list);
            }
        }
        if (writeStereoGroups) {
            appendStereoGroup(fields, atoms, STGRP_ABS, 0);
            for (int type = STGRP_OR; type <= STGRP_AND; ++type) {
                for (int number = 1; number <= atoms.length; ++number) {
                    appendStereoGroup(fields, atoms, type, number);
                }
            }
        }
        if (fields.length() > 0) {
            stringBuffer.append(" |").append(fields).append('|');
        }
    }

    /**
     * Appends "a:i,j", "o1:i,j" or "&amp;1:i,j" for the atoms of one stereo group, if it has any.
     */
    private static void appendStereoGroup(StringBuffer fields, MolAtom[] atoms, int type, int number) {
        StringBuffer group = new StringBuffer();
        for (int i = 0; i < atoms.length; ++i) {
            if (atoms[i].getStereoGroupType() == type && (type == STGRP_ABS || atoms[i].getStereoGroupNumber() == number)) {
                group.append(group.length() > 0 ? "," : "").append(i);
            }
        }
        if (group.length() > 0) {
            fields.append(fields.length() > 0 ? "," : "");
            fields.append(type == STGRP_ABS ? "a" : (type == STGRP_OR ? "o" : "&") + number);
            fields.append(':').append(group);
        }
    }

    private static String format(DecimalFormat f, double v) {
        return f.format(Math.abs(v) < 5e-5 ? 0 : v);
    }
}
