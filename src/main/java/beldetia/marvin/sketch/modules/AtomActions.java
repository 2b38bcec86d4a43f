/*
 * Callback module that a MolEditor drives by command name: "init" hands over the editor, "remove"
 * deletes an atom and "branch" grows a new bond from one. Removal re-spreads the terminal ligands
 * of a lone neighbour, then hands them back to the editor through a MolJoin. Branching either adds
 * the atom and bond straight into the molecule, lays them out with placeLigand and historizes, or
 * builds a two-atom flying-bond fragment for mouse placement and finishes with the editor's endB.
 * Every edit runs inside the molecule's lock, and all geometry goes through MolBond.desiredLength
 * and MolPainter's angle helpers.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.MolJoin;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CEdge;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

/**
 * Implementation of the "atomActions" module.
 * <p>
 *
 * Provides auxiliary methods for managing atoms within
 * <code>MolEditor</code>.
 */
public class AtomActions implements CallbackIface {

    /**
     * Set only by the "init" command, so "init" must arrive before "remove" or "branch", which
     * dereference it.
     */
    private MolEditor editor = null;



    /**
     * "remove" always answers Boolean.TRUE, "branch" answers Integer 1 or 0 from createBranch, and
     * "init" or any unknown command answers null; a null command throws.
     */
    public Object callback(String command, Object data) {

        if (command.equals("init")) {
            editor = (MolEditor)data;

        } else if (command.equals("remove")) {
            removeAtom((MolAtom)data);
            return(Boolean.TRUE);

        } else if (command.equals("branch")) {
            return(new Integer(createBranch((MolAtom)data)));
        }

        return(null);
    }



    /**
     * The atom leaves the selection document first and then the document; everything runs under
     * the molecule lock.
     */
    private void removeAtom(MolAtom n) {
        MDocument curfrag = editor.getDocument();

        synchronized (editor.getMol().getLock()) {
            editor.getSelectionDocument().getMainMoleculeGraph().removeNode(n);

            // With exactly one bond, the neighbour is read before removeAtom so that it is still
            // known when spreadLigands runs afterwards.
            if (n.getBondCount() == 1) {
                MolAtom lig = (MolAtom)n.getLigand(0);
                curfrag.removeAtom(n);
                spreadLigands(lig);

            } else {
                curfrag.removeAtom(n);
            }

            // Runs after both branches, still inside the lock.
            editor.restoreNonReactionIfPossible();
        }
    }



    /**
     * Returns 0 when the editor says the atom is not branchable, 1 after a direct insertion, and
     * otherwise the result of editor.endB() once the flying-bond fragment is set up.
     */
    private int createBranch(MolAtom newat) {
    	Molecule mol = editor.getMol();
        MolBond newbd = null;
        MoleculeGraph piece = editor.getPiece();

        synchronized (mol.getLock()) {
            boolean needs_placement = false;
            double new_dx, new_dy, new_dz;
            /* The minimal real-units spacing between auxiliary points,
            * to avoid confusing depictor and angle calculations: */
            final double eps = 0.0154;
            MolAtom auxat = null;
            int j;
            // When the current piece is not a single atom, atomic number 6 is used to compute the
            // desired bond length.
            int branch_atno = (piece != null && piece.isAtom()) ?
                piece.getAtom(0).getAtno() : 6;
            int linksize = newat.getImplicitHcount(); //just checking

            linksize = newat.getBondCount();
            // needs_placement is reused: here true means "not branchable" and returns at once;
            // after this point true selects the flying-bond path.
            needs_placement = !editor.isBranchable(newat);

            if (needs_placement) {

                return 0;
            }

            /* Probable bond direction: */
            new_dx = new_dy = new_dz = 0;

            double linkdst = MolBond.desiredLength(newat.getAtno(), branch_atno,
                                                   1, editor.getMolDim());

            boolean need_naug = false;

            // Only an atom with one bond is checked for the case where its bond type and the
            // piece's bond type combine into a branching position.
            if (linksize == 1) {
                int aatno = newat.getAtno();
                MolBond bd0 = newat.getBond(0);
                int ftype0 = bd0.getType();
                int ftype1 = (piece != null && piece.isBond()) ?
                    piece.getBond(0).getType() : -1;

                // Types 0, 5 and 6 count as 1, and 7 counts as 2; ftype1 stays -1 when the piece
                // is not a bond, which rules need_naug out.
                if (ftype0 == 6 || ftype0 == 5 || ftype0 == 0) {
                    ftype0 = 1;

                } else if (ftype0 == 7) {
                    ftype0 = 2;
                }

                if (ftype1 == 6 || ftype1 == 5 || ftype1 == 0) {
                    ftype1 = 1;

                } else if (ftype1 == 7) {
                    ftype1 = 2;
                }

                // Examples: existing single with piece single gives product 1, and existing double
                // with piece single gives product 2, so both set the flag; double with double sets
                // it only when the atom's number is not 6, 14, 32, 50 or 82; a product of 3 never
                // does.
                need_naug = (ftype1 > 0) && (ftype0 * ftype1 == 1 ||
                                             ftype0 * ftype1 == 2 ||
                                             ((ftype0 == ftype1) && (ftype1 ==
                                                 2) &&
                                                  (aatno != 6) && (aatno != 14) &&
                                                  (aatno != 32) &&
                                                  (aatno != 50) &&
                                                  (aatno != 82)));
            }

            if (need_naug) {
                /* The bond types combine: place the new atom at a
                 * branching position next to the existing bond. */
                auxat = computeBranchAtom(newat);
                needs_placement = true;

            } else if (linksize == 0) {
                /* No bonds yet: offset the new atom along the x axis. */
                new_dx = linkdst;
                needs_placement = true;

            } else if (linksize == 1) {
                // With one neighbour, this loop takes the vector from newat to that neighbour; the
                // division by linksize is a division by 1.
                for (j = 0; j < linksize; j++) {
                    MolAtom nbg = (MolAtom)newat.getLigand(j);
                    new_dx += nbg.getX();
                    new_dy += nbg.getY();
                    new_dz += nbg.getZ();
                }

                new_dx = ((new_dx / linksize) - newat.getX());
                new_dy = ((new_dy / linksize) - newat.getY());
                new_dz = ((new_dz / linksize) - newat.getZ());

                double len = Math.sqrt((new_dx * new_dx) + (new_dy * new_dy) +
                                       (new_dz * new_dz));

                // Example: newat at (0,0,0), neighbour at (1.5,0,0) and linkdst 1.54 give len 1.5
                // and scale about -1.027, so the offset is (-1.54,0,0). If len is below eps, the
                // atoms coincide and needs_placement stays false, so the direct path adds the atom
                // with zero offset.
                if (len >= eps) {
                    /* Point away from the neighbour with bond length linkdst. */
                    double scale = -linkdst / len;
                    new_dx *= scale;
                    new_dy *= scale;
                    new_dz *= scale;
                    needs_placement = true;
                }
            }

            // Reached when newat has two or more bonds, or one neighbour at the same position. The
            // offset is then zero, and placeLigand moves the new atom afterwards.
            if (!needs_placement) {
                /* Native molecule-view branch creation: */
                MolAtom cpp = (piece != null && piece.isAtom()) ?
                    (MolAtom)piece.getAtom(0).clone() :
                    new MolAtom(6);

                cpp.setXYZ(newat.getX() + new_dx, newat.getY() + new_dy,
                           newat.getZ() + new_dz);

                newbd = new MolBond(newat, cpp, editor.getLastBondFlags());
                mol.add(cpp);
                mol.add(newbd);
                // The anyBondsFromCoords property is cleared whenever the added bond has a type
                // other than 0.
                if(newbd.getType() != 0)
                    mol.setProperty("anyBondsFromCoords", null);
                cpp.valenceCheck();
                newat.valenceCheck();
                // placeLigand repositions the ligand at newat's last bond index, which it treats
                // as the atom just added, then joins the neighbourhood back through the editor.
                placeLigand(newat);
                // Drawing state is reset before historize, so the recorded step does not include a
                // pending fragment or join.
                editor.clearCurfrag();
                editor.setCurfragJoin(null);
                editor.bondrawMode = false;
                
                // Historize
                editor.historize();
                
                return 1;
            }

            /* Before real clicking, estimated atom for mouse movement. */
            MolAtom cnpp = new MolAtom(0, newat.getX(),
            		newat.getY(), newat.getZ());

            // Each fallback applies only if auxat is still unset: first a clone of the piece atom
            // at the offset, then an atomic-number-0 atom there.
            if ((auxat == null) && (piece != null) && ((piece).isAtom())) {
                auxat = (MolAtom)piece.getAtom(0).clone();
                auxat.setXYZ(cnpp.getX() + new_dx, cnpp.getY() + new_dy,
                             cnpp.getZ() + new_dz);
            }

            if (auxat == null) {
                auxat = new MolAtom(0, cnpp.getX() + new_dx,
                                  cnpp.getY() + new_dy, cnpp.getZ() + new_dz);
            }

            newbd = new MolBond(cnpp, auxat, editor.getLastBondFlags());

            // The fragment molecule holds only this bond and its two atoms. It becomes the
            // editor's current fragment, and a clone of it becomes flyingBondMol.
            Molecule flybd = new Molecule(null, newbd);

            flybd.add(cnpp);
            flybd.add(auxat);
            editor.setCurfrag(new MDocument(flybd));
            editor.flyingBondMol = (MoleculeGraph)flybd.clone();
            // The pointer's starting position is set to the far end of the flying bond.
            editor.setPointerPos0(auxat.getLocation());
        }

        return editor.endB() ? 1 : 0;    
    }



    /**
     * Computes the end point of a bond of length linkdst from newat at 60 degrees to the existing
     * bond direction u (from the neighbour to newat). Requires newat to have at least one bond;
     * only bond 0 and its other atom are used.
     */
    private MolAtom computeBranchAtom(MolAtom newat) {
        MoleculeGraph piece = editor.getPiece();
        newat.getBondCount();

        /* The minimal real-units spacing between auxiliary points,
        * to avoid confusing depictor and angle calculations: */
        final double eps = 0.0154;
        MolBond bd0 = newat.getBond(0);
        MolAtom nbg = bd0.getOtherAtom(newat);
        MolBond bda = nbg.getBond(0);
        int nbgsize = nbg.getBondCount();

        /* Direction of the existing bond, pointing to newat: */
        double dnx = newat.getX() - nbg.getX();
        double dny = newat.getY() - nbg.getY();
        double dnz = newat.getZ() - nbg.getZ();
        double len = Math.sqrt((dnx * dnx) + (dny * dny) + (dnz * dnz));

        int branch_atno = (piece != null && piece.isAtom()) ?
            piece.getAtom(0).getAtno() : 6;
        double linkdst = MolBond.desiredLength(newat.getAtno(), branch_atno, 1,
                                               editor.getMolDim());

        double new_dx;
        double new_dy;
        double new_dz;

        // If the neighbour has further bonds, another of its neighbours (nbg2) defines the side;
        // its bond 0 is skipped if that is the bond back to newat.
        if (nbgsize > 1) {
        	if (bda == bd0) {
        		bda = nbg.getBond(1);
        	}

        	MolAtom nbg2 = bda.getOtherAtom(nbg);
        	double b1x = nbg.getX() - nbg2.getX() - dnx;
        	double b1y = nbg.getY() - nbg2.getY() - dny;
        	double b1z = nbg.getZ() - nbg2.getZ() - dnz;
        	double ux = dnx / len;
        	double uy = dny / len;
        	double uz = dnz / len;

        	/* Remove the component of b1 along the bond direction. */
        	double newlen = (ux * b1x) + (uy * b1y) + (uz * b1z);
        	double b2x = b1x - (ux * newlen);
        	double b2y = b1y - (uy * newlen);
        	double b2z = b1z - (uz * newlen);
        	double b2len = Math.sqrt((b2x * b2x) + (b2y * b2y) + (b2z * b2z));
        	double px, py, pz;

        	if (b2len < eps) {
        		px = -uy;
        		py = ux;
        		pz = 0;

        	} else {
        		px = b2x / b2len;
        		py = b2y / b2len;
        		pz = b2z / b2len;
        	}

        	// Because p is a unit vector perpendicular to u, 0.5·L·u + √0.75·L·p has length L at
        	// 60 degrees from u; with L = 1.54 that is 0.77 along u and about 1.334 along p.
        	double perp = Math.sqrt(0.75) * linkdst;
        	double along = 0.5 * linkdst;
        	new_dx = (along * ux) + (px * perp);
        	new_dy = (along * uy) + (py * perp);
        	new_dz = (along * uz) + (pz * perp);
        } else {
        	/* Rotate the bond direction by 60 degrees in the xy plane. */
        	double ux = dnx / len;
        	double uy = dny / len;
        	double uz = dnz / len;
        	double along = 0.5 * linkdst;
        	double perp = Math.sqrt(0.75) * linkdst;
        	// This rotates (ux, uy) clockwise by 60 degrees and scales z by linkdst, so the length
        	// stays linkdst. Example: u=(1,0,0), L=1.54 gives (0.77, -1.334, 0).
        	new_dx = (along * ux) + (perp * uy);
        	new_dy = (-perp * ux) + (along * uy);
        	new_dz = linkdst * uz;
        }

        MolAtom auxat;

        // The end atom is a clone of the piece atom when the piece is an atom, otherwise an
        // atomic-number-0 placeholder; only its coordinates come from the offset.
        if ((piece != null) && ((piece).isAtom())) {
            auxat = (MolAtom)piece.getAtom(0).clone();
            auxat.setXYZ(newat.getX() + new_dx, newat.getY() + new_dy,
                         newat.getZ() + new_dz);
        } else {
            auxat = new MolAtom(0, newat.getX() + new_dx,
                                newat.getY() + new_dy, newat.getZ() + new_dz);
        }

      return auxat;

    }



    /**
     * Places the terminal ligands of nd in the angular gaps after its non-terminal ligands. Each
     * gap gets a share of terminals in proportion to its size, and each terminal is set at its
     * single-bond length in nd's z plane.
     */
    private void spreadLigands(MolAtom nd) {
        int[][] indices = splitLigandsByDegree(nd);
        /* Angles of the ligands with more than one bond: */
        double[] ligangrad = MolPainter.bondAngles(nd, indices[0]);
        double[] ligangdif = MolPainter.calcAngleDiffs(ligangrad, indices[0], null);
        int[] naval = new int[indices[0].length];
        int avsum = 0;

        for (int h = 0; h < naval.length; h++) {
            // Each gap's share is rounded down. Example: 3 terminals with gaps π/2 and 3π/2 give 0
            // and 2, a total of 2, one short.
            avsum += (naval[h] = (int)((indices[1].length * ligangdif[h]) /
                                           (2 * Math.PI)));
        }

        if ((avsum - indices[1].length) < 0) {
            /* Not every terminal ligand has a slot: add them to the widest gaps. */
            boolean[] uselig = new boolean[naval.length];

            // Each pass gives one extra slot to the widest gap not yet topped up. In the example
            // the 3π/2 gap rises to 3, and its terminals go to its start angle plus 3π/8, 6π/8 and
            // 9π/8.
            for (int h2 = 0;
                     h2 < naval.length && (avsum - indices[1].length) < 0;
                     h2++) {
                int nmin = -1;
                double max = -1;

                for (int h = 0; h < naval.length; h++) {
                    if (!uselig[h] && ligangdif[h] > max) {
                        max = ligangdif[h];
                        nmin = h;
                    }
                }

                uselig[nmin] = true;
                avsum++;
                naval[nmin]++;
            }
        }

        // With no non-terminal ligands, there is a single full-circle gap starting at angle 0, and
        // the divisor is the terminal count. Three terminals land at 120°, 240° and 360°.
        if (indices[0].length == 0) {
            ligangrad = new double[1];
            ligangrad[0] = 0;
            ligangdif = new double[1];
            ligangdif[0] = 2 * Math.PI;
            naval = new int[1];
            naval[0] = indices[1].length;
        }

        double angle = 0;
        int pos = 0;

        for (int h3 = 0; h3 < ligangrad.length; h3++) {
            int divisor = (indices[0].length > 0) ? (naval[h3] + 1) : (indices[1].length);

            for (int h4 = 0; h4 < naval[h3]; h4++) {
                angle = ligangrad[h3] +
                        ((ligangdif[h3] * (h4 + 1)) / divisor);

                // pos walks indices[1] in the angle-sorted order made by splitLigandsByDegree, so
                // the terminals keep their cyclic order.
                MolAtom ligatm = (MolAtom)nd.getLigand(indices[1][pos++]);
                double ldb = MolBond.desiredLength(nd.getAtno(),
                        ligatm.getAtno(), 1, editor.getMolDim());
                ligatm.setXYZ(nd.getX() + (ldb * Math.cos(angle)),
                              nd.getY() + (ldb * Math.sin(angle)),
                              nd.getZ());
            }
        }

        // The selection holds nd plus each terminal ligand and its bond, and is joined back with
        // stick and merge distances scaled by 1.54.
        SelectionMolecule sub = new SelectionMolecule();

        /* Adding destination atom: */
        sub.add(nd);

        /* Adding remaining sticking bonds: */
        for (int h = 0; h < indices[1].length; h++) {
        	CEdge bnd = nd.getBond(indices[1][h]);
            sub.add(bnd.getOtherNode(nd));
            sub.add(bnd);
        }

        Molecule mol = editor.getMol();
        MolJoin tagm = new MolJoin(mol, sub, editor.getStickdst() * 1.54,
                                 editor.getMergedst() * 1.54, nd,
                                 editor.getPainter().getRTransform());
        editor.join(tagm, new MSelectionDocument(sub), true, false);
    }



    /**
     * Puts nd's last ligand at the middle of the widest gap between its other ligands. Callers add
     * a bond to an atom that already has one, so at least one other ligand exists and lpos is not
     * negative.
     */
    private void placeLigand(MolAtom nd) {
        int[][] indices = splitLigandsSimple(nd);
        /* Ligand angles: */
        double[] ligangrad = MolPainter.bondAngles(nd, indices[1]);
        double[] ligangdif = MolPainter.calcAngleDiffs(ligangrad, indices[1],
                                                         (indices[0].length >
                                                              0) ?
                                                         indices[0] : null);
        // After the ascending sort by gap size, the last entry is the widest gap. Example: gaps
        // π/2 and 3π/2 put the new ligand at the start of the 3π/2 gap plus 3π/4.
        sortByAngle(ligangdif, ligangrad, indices[1],
                      (indices[0].length > 0) ? indices[0] : null);

        int lpos = indices[1].length - 1;

        // In this branch all three gaps are equal, so ligangdif[lpos] is the same whatever order
        // findGapIndex leaves ligangrad in.
        if ((indices[1].length == 3) && (allAnglesEqual(ligangdif))) {
            /* Three equal gaps: take the one after the marked ligands. */
            lpos = (indices[0].length > 0) ?
                       findGapIndex(ligangrad, indices[0]) : 0;
        }

        double angle = (ligangdif[lpos] / 2) + ligangrad[lpos];
        MolAtom ligatm = (MolAtom)nd.getLigand(indices[1].length);
        double ldb = MolBond.desiredLength(nd.getAtno(), ligatm.getAtno(), 1,
                                           editor.getMolDim());
        ligatm.setXYZ(nd.getX() + (ldb * Math.cos(angle)),
                      nd.getY() + (ldb * Math.sin(angle)),
                      nd.getZ());

        SelectionMolecule sub = new SelectionMolecule();

        /* Adding destination atom: */
        sub.add(nd);

        /* Adding remaining my bonds: */
        for (int h = 0; h < indices[1].length; h++) {
        	CEdge bnd = nd.getBond(indices[1][h]);
            sub.add(bnd.getOtherNode(nd));
            sub.add(bnd);
        }

        Molecule mol = editor.getMol();
        MolJoin tagm = new MolJoin(mol, sub, editor.getStickdst() * 1.54,
                                 editor.getMergedst() * 1.54, nd,
                                 editor.getPainter().getRTransform());

        editor.join(tagm, new MSelectionDocument(sub), true, false);
    }



    /**
     * Exchange sort ascending on ligangdif that applies every swap to ligangrad, p0 and, when
     * given, p1, keeping all four arrays aligned. p0 must be at least as long as ligangdif.
     */
    private static void sortByAngle(double[] ligangdif, double[] ligangrad,
                                    int[] p0, int[] p1) {
        int len = ligangdif.length;

        for (int i = 0; i < len; i++) {
            for (int j = i + 1; j < len; j++) {
                if (ligangdif[i] > ligangdif[j]) {
                    double tmp = ligangdif[i];
                    ligangdif[i] = ligangdif[j];
                    ligangdif[j] = tmp;
                    tmp = ligangrad[i];
                    ligangrad[i] = ligangrad[j];
                    ligangrad[j] = tmp;

                    int itmp = p0[i];
                    p0[i] = p0[j];
                    p0[j] = itmp;

                    if (p1 != null) {
                        itmp = p1[i];
                        p1[i] = p1[j];
                        p1[j] = itmp;
                    }
                }
            }
        }
    }



    /**
     * Returns the index after the last position whose mark is 1, once angles and marks are sorted
     * together. Example: marks [-1,1,-1] give 2; [-1,-1,1] give 3, which wraps to 0.
     */
    private static int findGapIndex(double[] ligangrad, int[] p0) {
        int ret = 0;
        MolPainter.sortAngles(ligangrad, p0, null);

        for (int h5 = 0; h5 < p0.length; h5++) {
            if (p0[h5] == 1) {
                ret = h5 + 1;
            }
        }

        if (ret >= p0.length) {
            /* Switch to original frame! */
            ret -= p0.length;
        }

        return ret;
    }



    private static boolean allAnglesEqual(double[] ligangdif) {
        boolean ret = true;
        float tmpi = 0;
        float tmpj = 0;

        for (int i = 0; i < ligangdif.length - 1; i++) {
            // Values are compared after narrowing to float, so differences below float precision
            // count as equal; arrays of length 0 or 1 return true.
            if ((new Double(ligangdif[i])).floatValue() !=
                    (new Double(ligangdif[i + 1])).floatValue()) {
                ret = false;

                break;
            }
        }

        return ret;
    }


    /**
     * Splits the ligand indices of an atom into those of ligands with more
     * than one bond (first array) and those of terminal ligands (second
     * array, sorted by angle).
     * @param nd the atom
     * @return the two index arrays
     */
    private static int[][] splitLigandsByDegree(MolAtom nd) {
        // One pass counts the ligands with more than one bond so that both arrays can be sized
        // exactly, and a second pass fills them in ligand order.
        int[][] indices = new int[2][];
        int icnt = 0;

        for (int h = 0; h < nd.getEdgeCount(); h++) {
            if (((MolAtom)nd.getLigand(h)).getEdgeCount() > 1) {
                icnt++;
            }
        }

        indices[0] = new int[icnt];
        indices[1] = new int[nd.getEdgeCount() - icnt];

        int pos0 = 0;
        int pos1 = 0;

        for (int h = 0; h < nd.getEdgeCount(); h++) {
            if (((MolAtom)nd.getLigand(h)).getEdgeCount() > 1) {
                indices[0][pos0++] = h;
            } else {
                indices[1][pos1++] = h;
            }
        }

        // Only the terminal indices are reordered, using their bond angles; indices[0] stays in
        // ligand order.
        MolPainter.sortAngles(MolPainter.bondAngles(nd, indices[1]), indices[1],
                                null);

        return indices;
    }



    /**
     * Leaves out the last ligand. indices[1] lists 0..n-2 in order, and indices[0] marks each of
     * them +1 (non-terminal) or -1 (terminal), but only if some ligand, the last included, has
     * more than one bond.
     */
    private static int[][] splitLigandsSimple(MolAtom nd) {
        int[][] indices = new int[2][];
        int icnt = 0;

        for (int h = 0; h < nd.getEdgeCount(); h++) {
            if (((MolAtom)nd.getLigand(h)).getEdgeCount() > 1) {
                icnt++;

                break;
            }
        }

        // When no ligand has more than one bond, the mark array is empty, which is why placeLigand
        // passes null in that case.
        indices[0] = new int[icnt * (nd.getEdgeCount() - 1)];
        indices[1] = new int[nd.getEdgeCount() - 1];

        for (int h = 0; h < (nd.getEdgeCount() - 1); h++) {
            if (((MolAtom)nd.getLigand(h)).getEdgeCount() > 1) {
                if (icnt > 0) {
                    indices[0][h] = 1;
                }

                indices[1][h] = h;
            } else {
                if (icnt > 0) {
                    indices[0][h] = -1;
                }

                indices[1][h] = h;
            }
        }

        return indices;
    }

}
