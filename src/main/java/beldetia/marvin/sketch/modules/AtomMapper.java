/*
 * Callback module for atom-to-atom mapping in a MolEditor: "init" stores the editor, and
 * "mapAtoms" either maps a reaction or clears atom maps. Mapping wraps the reaction, the selection
 * or a plain structure as an RxnMolecule, loads the AutoMapper module once and keeps it, and runs
 * it with GUI contraction switched off. When a selection is mapped, the full molecule's existing
 * maps are passed to the mapper before the reaction.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

/**
 * Implementation of the "atomMapper" module.
 * <p>
 *
 * Provides auxiliary methods for mapping atoms within
 * <code>MolEditor</code>.
 */
public class AtomMapper implements CallbackIface {

    /**
     * A reference to the editor window to the sketch
     * panel
     */
    private MolEditor editor = null;

    /**
     * A reference to the AutoMapper
     */
    private MarvinModule mapperModule = null;



    /**
     * Implementation of the CallbackIface
     */
    public Object callback(String command, Object data) {

        if (command.equals("init")) {
            editor = (MolEditor)data;

        } else if (command.equals("mapAtoms")) {
            // data is unboxed to an int, so it must be a non-null Integer. Code 23 maps the
            // reaction and any other value clears maps; the answer is a Boolean.
            switch ((Integer)data) {
                case 23:
                    return new Boolean(mapReaction());
                default:
                    return(new Boolean(clearAtomMaps()));
            }
        }

        return null;
    }



    /* ********** AUXILIARY METHODS ********** */

    /**
     * Map the reaction. On success returns true
     */
    private boolean mapReaction() {
        Molecule mol = editor.getMol();
        RxnMolecule rxn = null;
        Molecule selmol = null;
        MoleculeGraph mecule = null;

        if (editor.hasSelection()) {
            /* Getting selection if any: */
            mecule = editor.getSelectionDocument().getMainMoleculeGraph();
        }

        // For a reaction with a selection, the reaction is rebuilt from a copy of the selection
        // with the original arrow and arrow type; without a selection, the editor's reaction is
        // mapped in place.
        if (mol.isReaction()) {
            rxn = RxnMolecule.getReaction(mol);

            if (mecule != null) {
                selmol = new Molecule();
                mecule.clonelesscopy(selmol);
                rxn = RxnMolecule.createReaction(selmol,
                                                 rxn.getReactionArrow(),
                                                 rxn.getReactionArrowType());
            }
        } else {
            // For a non-reaction, the selection copy, or else the whole molecule, is added as
            // structure 0 of a new RxnMolecule.
            rxn = new RxnMolecule();
            selmol = null;

            if (mecule != null) {
                selmol = new Molecule();
                mecule.clonelesscopy(selmol);
            } else {
                selmol = mol;
            }

            rxn.addStructure(selmol, 0);
        }

        // Contraction is switched back on after mapping whatever the result, even if it was off
        // beforehand.
        rxn.setGUIContracted(false);
        boolean mapped = runAutoMapper(rxn, (mecule != null) ? mol : null);
        rxn.setGUIContracted(true);

        return mapped;
    }

    
    /**
     * Returns true only if at least one atom had a non-zero map. With a selection, it works on a
     * clonelesscopy of the selection instead of the editor's molecule.
     */
    private boolean clearAtomMaps() {
        Molecule mol = null;
        boolean mapped = false;
        MoleculeGraph mecule = null;

        if (editor.hasSelection()) {
            /* Getting selection if any: */
            mecule = editor.getSelectionDocument().getMainMoleculeGraph();
            mol = new Molecule();
            mecule.clonelesscopy(mol);
        } else {
            mol = editor.getMol();
        }

        mol.setGUIContracted(false);
        // clear every atom map
        for (int i = 0; mol != null && i < mol.getAtomCount(); i++) {
            MolAtom af = mol.getAtom(i);
            if (af.getAtomMap() != 0) {
                af.setAtomMap(0);
                mapped = true;
            }
        }
        
        mol.setGUIContracted(true);

        return mapped;
    }

    
    private boolean runAutoMapper(RxnMolecule rxn, Molecule selmol) {
        // Loaded on first use and kept in mapperModule for later calls.
        if(mapperModule == null) {
        mapperModule =
            (MarvinModule)MarvinModule.load("AutoMapper", null);
        }

        if (selmol != null) {
            // Existing non-zero maps of the full molecule go to modfunc one by one, from the last
            // atom to the first, before the reaction itself.
            for (int h = selmol.getAtomCount() - 1;
                     h >= 0;
                     h--) {
                int aam = selmol.getAtom(h).getAtomMap();

                if (aam != 0) {
                    mapperModule.modfunc(new Integer(aam));
                }
            }
        }

        // A null answer from modfunc counts as failure and is reported through internalError.
        if (mapperModule.modfunc(rxn) != null) {
            return true;
        } else {
            editor.internalError(new Exception("Could not map reaction."));    
            return false;
        }
    }


}
