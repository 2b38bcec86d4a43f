package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;
import java.util.Vector;

/**
 * Generates 2D layout information for a molecule.
 * Atoms having z=2.0 are treated as fixed points.
 */
public class Clean2D extends MarvinModule implements StereoConstants {

  private static final int maxRingSize = 10;
  private final static double bondLength = 3.0;

  private boolean debug = false;
  private int iterationLimit = 300;
  private boolean hasSelectedAtoms = false;

  private boolean dirty = false;
  String label;

  private boolean hasFixedAtoms = false;
  private int mode2 = 1;
 
  PartialCleanHelper partialHelper = null;
  boolean modified = false;
  private int fixedAtoms[] = null;
  
  /**
   * Packed atom flags: the low 11 bits hold a group number and bit 0x800 marks an atom as placed.
   */
  private static int 
      ATOM_FLAG_MASK = 0x000007FF,
      ATOM_FLAG_PLACED = 0x00000800
  ;
  
  double angles[][];
  int atomFlags2[];  
  Vector bondList, fragments, ringPathList, atomList2;
  Vector pending, pendingRings, atomList, ringAtomIndices;
  MolAtom ringAtoms[][];
  boolean ringSelected[];
  double ringCenterX[], ringCenterY[], ringRadius[];
  MolBond ringBonds[];
  int ringOrder[], auxAtomCount, finalScore;
  int addedAtomNeighbors[][], atomIndex;
  Aromata aromatizer = new Aromata();

  /**
   * Copies the atom locations and the wedge and double bond flags of the
   * given atoms and bonds to the destination graph, which becomes 2D.
   */
  static void copyLayout(MolAtom[] ag, MolBond[] bg, MoleculeGraph dest) {
    MolAtom oldAtom;
    int nbond;
    MolAtom newAtom = null;
    int n = ag.length;
    // Atom i of ag maps to atom i of dest, so dest needs at least ag.length atoms in matching
    // order.
    for (int i = 0; i < n; i++) {
      oldAtom = ag[i];
      newAtom = dest.getAtom(i);
      newAtom.setLocation(oldAtom.getLocation());
    }
    
    MolBond oldBond, newBond = null;
    nbond = bg.length;
    for (int i=0; i<nbond ;i++) {
      oldBond = bg[i];
      // Only the two wedge bits (mask 0x18, value 24) are taken from the source bond; the mask 24
      // below leaves the destination bond's other flags untouched.
      int perspFlags = oldBond.getFlags()&0x18;
      newBond = dest.getBond(i);
      // Wedges depend on direction, so when the source bond's first atom sits at a different
      // position in ag than the destination bond's first atom in dest, the destination bond is
      // swapped. This requires ag and dest to list atoms in the same order.
      if (positionInArray(ag,oldBond.getNode1()) != dest.indexOf(newBond.getNode1())) {
        newBond.swap();
      }
      newBond.setFlags(perspFlags,24);
      // Only double bonds (type 2) also get the bits under mask 224 (0xE0) copied.
      if (oldBond.getType() == 2) {
        dest.getBond(i).setFlags(oldBond.getFlags(),224);
      }
    }
    dest.setDim(2);
  }

  /**
   * Returns the position of an atom in the array, or -1 if it is not there.
   */
  static int indexOfAtom(MolAtom[] a, MolAtom b) {
    final int alen = a.length;
    for (int i = 0; i < alen; i++) {
      // Atoms are compared by identity, not equality.
      if (a[i] == b) {
        return i; 
      }           
    }
    return -1;
  }

  /**
   * Resets the working lists, marks the atoms that must keep their place
   * with z=2.0 and returns a copy of the graph union.
   */
  MoleculeGraph prepareGraph(MoleculeGraph dest) {
    // All working lists are cleared so results of an earlier run cannot leak in; the vectors must
    // already exist.
    bondList.removeAllElements();
    fragments.removeAllElements();
    ringPathList.removeAllElements();
    atomList2.removeAllElements();
    pending.removeAllElements();
    pendingRings.removeAllElements();
    atomList.removeAllElements();
    ringAtomIndices.removeAllElements();
    ringBonds = new MolBond[0];
    ringOrder = new int[0];
    dirty = false;
    MoleculeGraph query = null;
    MolAtom atom;
    MoleculeGraph graphUnion = dest.getGraphUnion();
    int i, n = graphUnion.getAtomCount();
    // The selection is scanned only when the graph is not modified and no fixed atoms were given.
    // Nothing here resets hasSelectedAtoms, so once set it stays true for later calls.
    if (!modified) {
      if (!hasFixedAtoms && !hasSelectedAtoms) {
              for (i=0; i<n && !hasSelectedAtoms; i++) {
                  if (graphUnion.getAtom(i).isSelected()) {
                      hasSelectedAtoms = true;
                  }
              }
          }
    }
    if (hasSelectedAtoms) {
      for (i = 0; i < n; i++) {
          atom = (MolAtom) graphUnion.getAtom(i);
          if (!atom.isSelected()) {
              // Unselected atoms get z=2 so they stay fixed and only the selection moves.
              atom.setZ(2);
          }
      }
      partialHelper = new PartialCleanHelper();
    }
    if (hasFixedAtoms) {
      int m = fixedAtoms.length;
      for (i=0; i<m; i++) {
          (graphUnion.getAtom(fixedAtoms[i])).setZ(2.0);
      }
      partialHelper = new PartialCleanHelper();        
    }
    // From here on, a selection counts as fixed atoms, so hasFixedAtoms is true if either source
    // applied.
    hasFixedAtoms = hasSelectedAtoms ? true : hasFixedAtoms; 
    query = new MoleculeGraph();
    // The copy is taken after the z marks are set.
    graphUnion.clonecopy(query);
    return query;
  }

  /**
   * Sets the z coordinate of every atom to zero.
   */
  static void resetAtomZ(MoleculeGraph dest) {
    MolAtom atom;
    int i, n = dest.getAtomCount();
    for (i = 0; i < n; i++) {
      atom = (MolAtom)dest.getAtom(i);
      atom.setZ(0.0);
    }
  }

  /**
   * Optimizes the ring coordinates; a second pass is run unless the flag is set.
   */
  void optimizeRings(Vector a1, Vector a2, boolean flag) {
    if (debug) {
      System.err.println(" Optimization");
      System.err.println("Total number of rings: "+ringAtoms.length);
      
      for (int i=0;i<ringSelected.length;i++) {
	if(ringSelected[i])
		System.err.print(i+" ");
      }
      System.err.println(" ring Optimization");
    }
    // These arrays are sized per ring and replaced on every call.
    ringCenterX = new double[ringAtoms.length];
    ringCenterY = new double[ringAtoms.length];
    ringRadius = new double[ringAtoms.length];
    auxAtomCount = expandTerminalAtoms();
    finalScore = expandBondGroups(a1, a2);
    buildRingAtomIndexes();
    optimizeCoordinates(System.currentTimeMillis());
    // The second pass runs with dirty set, and only when flag is false and at least one ring
    // exists.
    if (!flag && ringAtoms.length > 0) {
      dirty = true;
      optimizeCoordinates(System.currentTimeMillis());
    }
    // The two expansions are undone in reverse order, using the counts they returned.
    removeTrailingAtoms(finalScore);
    removeTrailingAtoms(auxAtomCount);

  }

  /**
   * Checks whether a flagged atom is not fixed.
   */
  static boolean hasUnfixedSelected(boolean[] aflag, MoleculeGraph graph) {
    int i, n = graph.getAtomCount();
    for (i = 0; i < n; i++) {
      // aflag needs at least graph.getAtomCount() entries. Fixed means z is exactly 2.0.
      if (aflag[i] && graph.getAtom(i).getZ() != 2.0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first bond of the atom that leads to a fixed neighbor, or null.
   */
  static MolBond findFixedBond(MoleculeGraph dest, int atomIndex) {
    MolBond fixedBond = null; 
    MolAtom atom = dest.getAtom(atomIndex);
    int i, n = atom.getBondCount();
    for (i=0; i<n; i++) {
      if (((MolAtom)atom.getLigand(i)).getZ() == 2.0) {
        fixedBond = atom.getBond(i);
        break;
      }
    }
    return fixedBond;
  }

  /**
   * Returns the indexes of the fixed atoms that have a movable neighbor.
   */
  static int[] findFreeAtoms(MoleculeGraph graph, int[][] neighborAtoms, double[][] angleMatrix) {
    int nodeCount = neighborAtoms.length;
    int[] tmp = new int[nodeCount-1];
    int highIndex = 0;
    for (int i=0; i<nodeCount; i++) {
      MolAtom atom = graph.getAtom(i);
      if (atom.getZ() == 2.0 && hasMovableNeighbor(atom)) {
        tmp[highIndex++] = i;
      }
    }
    // The result is trimmed to the number of atoms found.
    int[] freeAtoms = new int[highIndex];
    System.arraycopy(tmp, 0, freeAtoms, 0, highIndex);
    return freeAtoms;
  }

  /**
   * Checks whether the atom has a neighbor that is not fixed.
   */
  static boolean hasMovableNeighbor(MolAtom atom) {
    int bondCount = atom.getBondCount();
    for (int i=0; i<bondCount; i++) {
      if (((MolAtom)atom.getLigand(i)).getZ() != 2.0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether all atoms are fixed.
   */
  static boolean allFixed(MolAtom[] atoms) {
    for (MolAtom atom : atoms) {
      if (atom.getZ() != 2.0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Check if at least one of the atom's z is fixed.
   * @param atoms The atoms to check.
   * @return If at least one of the element's z value is fixed.
   */
  static boolean anyFixed(MolAtom[] atoms) {
    for (MolAtom atom : atoms) {
      if (atom.getZ() == 2.0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Counts the fixed neighbors of the atom.
   */
  static int countFixedNeighbors(MolAtom dest) {
    MolAtom a;
    int score = 0;
    for (int i=0, n = dest.getBondCount(); i<n; i++) {
      a = (MolAtom) ((MolAtom) dest).getLigand(i);
      if ((double) a.getZ() == 2.0) {
          score++;
      }
    }
    return score;
  }

  /**
   * Flags the fixed atoms in ctab and lets the helper place them.
   */
  static int solveFixedAtoms(MoleculeGraph query, PartialCleanHelper helper, int[] ctab) {
    int result = 1;
    int fixedAtomCount = 0;
    int atomCount = query.getAtomCount();

    for (int i = 0; i < atomCount; i++) {        
      double z = query.getAtom(i).getZ();
      if (z == 2) {
        // Bit 4 marks a fixed atom in ctab. It is set even when the method returns early.
        ctab[i] |= 4;
        ++fixedAtomCount;
      }
    }
    // With fewer than two fixed atoms the helper is not called and 4 is returned.
    if (fixedAtomCount < 2) {
      return 4;
    }
    int k = 0;
    int[] fixedAtomIndexes = new int[fixedAtomCount];
    for (int i = 0; i < atomCount; i++) {
      double z = query.getAtom(i).getZ();
      if (z == 2) {
        fixedAtomIndexes[k++] = i;
      }
    }
    // When the fixed atoms fall into more than one component, they are not frozen and 1 is
    // returned.
    if (helper.countFixedComponents(query, fixedAtomIndexes) > 1) {
      return result;
    }
    int freezeResult = helper.freezeFixedAtoms(query, query.getCtab(), fixedAtomIndexes);
    // A freeze result of 1 resets every z to 0, which also clears the z=2.0 fixed marks.
    if (freezeResult == 1) {
      resetAtomZ(query);
    }
    return freezeResult;
  }

  /**
   * Looks for a single bond at one of the two atoms that can be marked with
   * stereo flags 24; returns false if none was found.
   */
  static boolean tryFlipBond(MoleculeGraph query, int atomId1, int atomId2, int[][] neighborAtoms) {
    MolAtom a1, a2;
    MolBond b, b1;
    a1 = query.getAtom(atomId1);
    a2 = query.getAtom(atomId2);
    // If either atom already has a bond with both bits of 24 set, nothing changes and the result
    // is still true.
    if (hasProtectedBond(a1) || hasProtectedBond(a2)) {
      return true;
    } 
    int localParity, nc;
    b = null;
    // Search order is: a single bond at whichever atom has exactly two neighbors while the other
    // does not; then a single bond to a terminal neighbor of atomId1, then of atomId2; then any
    // qualifying single bond of atomId1, then of atomId2. Bond n of an atom must lead to
    // neighborAtoms[atom][n].
    if (neighborAtoms[atomId1].length == 2 && neighborAtoms[atomId2].length != 2) {
      for (int n=0, nn=neighborAtoms[atomId1].length;n<nn;n++) {
	b1 = a1.getBond(n);
	localParity = query.getLocalParity(neighborAtoms[atomId1][n]);
	// A bond qualifies only if it is single and the neighbor's local parity is 0 or 0x30.
	if (((b1.getType()) == 1) && ((localParity == 0)||(localParity==0x30))) {
	  b = b1;
	  break;
	}
      }
    } else {
      if (neighborAtoms[atomId2].length == 2 && neighborAtoms[atomId1].length != 2) {
	for (int n=0, nn=neighborAtoms[atomId2].length; n<nn; n++) {
	  b1 = a2.getBond(n);
	  localParity = query.getLocalParity(neighborAtoms[atomId2][n]);
	  if (((b1.getType()) == 1) && (((localParity == 0))||(localParity==0x30))) {
	    b = b1;
	    break;
	  }
	}
      }
    }
    if (b != null) {
      b.setFlags(24, 24);
      // The flagged bond is oriented so that it starts at one of the two given atoms.
      if (b.getNode1() != a1 && b.getNode1() != a2) {
	b.swap();
      }
      return true;
    }
    for (int n=0, n1 = neighborAtoms[atomId1].length; n<n1; n++) {
      b1 = a1.getBond(n);
      if (b1.getType() != 1 || neighborAtoms[neighborAtoms[atomId1][n]].length != 1) {
	continue;
      }
      b = b1;
      break;
    }
    if (b != null) {
      b.setFlags(24, 24);
      if (b.getNode1() != a1) {
	b.swap();
      }
      return true;
    }
    nc = neighborAtoms[atomId2].length; 
    for (int n=0;n<nc;n++) {
      b1 = a2.getBond(n);
      if (b1.getType() != 1 || neighborAtoms[neighborAtoms[atomId2][n]].length != 1) {
	continue;
      }
      b = b1;
      break;
    }
    if (b != null) {
      b.setFlags(24, 24);
      if (b.getNode1() != a2) {
	b.swap();
      }
      return true;
    }
    for (int n=0, nn=neighborAtoms[atomId1].length; n<nn; n++) {
      b1 = a1.getBond(n);
      localParity = query.getLocalParity(neighborAtoms[atomId1][n]);
      if (((b1.getType())==1) && ((localParity==0)||(localParity==0x30))) {
	b=b1;
	break;
      }
    }
    if (b != null) {
      b.setFlags(24, 24);
      if (b.getNode1() != a1) {
	b.swap();
      }
      return true;
    }
    for (int n=0,nn=neighborAtoms[atomId2].length; n<nn; n++) {
        b1 = a2.getBond(n);
        localParity = query.getLocalParity(neighborAtoms[atomId2][n]);
        if (((b1.getType())==1)&&((localParity==0)||(localParity==0x30))) {
            b = b1;
            break;
        }
    }
    if (b != null) {
      b.setFlags(24, 24);
      if (b.getNode1() != a2) {
	b.swap();
      }
      return true;
    }
    return false;
  }

  /**
   * Fills the still empty angle entries between the neighbors from their
   * angles relative to a2.
   */
  static void propagateAngles(int a1, int a2, double[][] angleMatrix, int[] n, int[][] neighborAtoms) {
    double angle1, angle2;
    int freePosId = -1;
    int nn = n.length;
    int a2NeighborId, otherNeighborId;
    for (int i=0; i<nn; i++) {
      // freePosId ends up as the last neighbor whose entry at a1 is a2. That neighbor is skipped
      // below.
      if (a2 == neighborAtoms[n[i]][a1]) {
        freePosId = n[i];
      }
    }
    for (int i=0; i<nn; i++) {
      if (n[i] != freePosId) {
        a2NeighborId = neighborAtoms[n[i]][a1];
        angle1 = angleMatrix[a2][a2NeighborId];
        for (int j=i+1;j<nn;j++) {
          if (n[j] != freePosId) {
            otherNeighborId = neighborAtoms[n[j]][a1];
            angle2 = angleMatrix[a2][otherNeighborId];
            // Only entries that are still 0 are filled, kept antisymmetric. For example,
            // angle1=0.5 and angle2=1.2 give diff 0.7, so [a][o]=-0.7 and [o][a]=0.7.
            if (angleMatrix[a2NeighborId][otherNeighborId] == 0) {
              double diff = angle2-angle1;
              angleMatrix[a2NeighborId][otherNeighborId] = -diff;
              angleMatrix[otherNeighborId][a2NeighborId] = diff;
            }
          }
        }
      }
    }
  }

  /**
   * Returns the fixed atom of n whose direction from atomId1 is second
   * closest to that of a2, or the closest one if there is no second.
   */
  static int findClosestFixedNeighbor(MoleculeGraph query, int atomId1, int a2, int[] n) {
      final double PI2 = Math.PI*2;
      final int nn = n.length;

      DPoint3 atom1Coords = query.getAtom(atomId1).getLocation();
      MolAtom atom2 = query.getAtom(a2);
      double d = atom1Coords.angle2D(atom2.getX(), atom2.getY());
      double distance = Math.PI*2;
      double v3 = Math.PI*2;
      int v4 = -1;
      int dd = -1;
      for (int i=0; i<nn ;i++) {
        MolAtom atom = query.getAtom(n[i]);
        if (atom.getZ() != 2 || n[i] == a2) {
          continue;
        } else {
          double d2 = atom1Coords.angle2D(atom.getX(), atom.getY());
          double diff = Math.abs(d2 - d);
          // The angular difference is wrapped into [0, π]. For example, 0.1 and 6.2 differ by 6.1,
          // which wraps to 2π-6.1≈0.18.
          diff = (diff < PI2-diff) ? diff : PI2-diff;
          if (diff < distance) {
            // A new best demotes the previous best to second place.
            v4 = dd;
            v3 = distance;
            distance = diff;
            dd = n[i];
          } else if (diff < v3) {
            v3 = diff;
            v4 = n[i];
          }
        }
      }
      return v4 == -1 ? dd : v4;
  }

  /**
   * Checks whether one of the atom's bonds has both stereo flags 24 set.
   */
  static boolean hasProtectedBond(MolAtom atom) {
    boolean result = false;
    for(int i = 0, n = atom.getBondCount(); i < n; i++){
      // Both bits of 0x18 must be set; a single bit does not count.
      if ((atom.getBond(i).getFlags() & 0x18) == 24) {
        return true;
      }
    }
    return result;
  }

  /**
   * Returns the first property whose key contains "name" or "id", or the
   * SMILES of the molecule.
   */
  static String getMoleculeName(MoleculeGraph graph) {
      String propKey;
      Molecule molecule = (Molecule)graph;
      for (int i=0;i<molecule.getPropertyCount();i++) {
        propKey = molecule.getPropertyKey(i);
        // Keys are matched as case-sensitive substrings. The first key containing either "name" or
        // "id" wins, whichever it contains.
        if (propKey.indexOf("name") != -1) {
          return molecule.getProperty((String)propKey);
        } else if (propKey.indexOf("id") != -1) {
          return molecule.getProperty((String)propKey);
        }
      }
      new SmilesExport();
      return molecule.toFormat("smiles:S");
  }

  /**
   * Finds the position in fragmentAtoms of a placed atom flagged with n.
   */
  static int findAtomIndexInVector(int[] a1, int n, Vector fragmentAtoms, MoleculeGraph query) {
      int cnt1 = a1.length;
      for (int i1=0; i1<cnt1; i1++) {
          int i2 = a1[i1];
          // Here i1 is the atom index in query. An atom matches only if its group number equals n
          // and its placed bit is set.
          if (((i2&ATOM_FLAG_MASK)==n) && ((i2&ATOM_FLAG_PLACED) != 0)) {
              int cnt2 = fragmentAtoms.size();
              for (int i3=0; i3<cnt2; i3++) {
                  int a3 = query.indexOf((MolAtom)fragmentAtoms.elementAt(i3));
                  if (a3 == i1) {
                      return i3;
                  }
              }
          }
      }
      return -1;
  }

  /**
   * Sets z=1.0 on the atoms flagged with n.
   */
  static void markAtoms(MoleculeGraph query, int n, int a1[]) {
    MolAtom atom1;
    for (int i=0, np=query.getAtomCount(); i<np; i++) {
      atom1 = query.getAtom(i);
      // The placed bit is ignored here. z=1.0 stays distinct from the fixed value 2.0.
      if ((a1[i]&ATOM_FLAG_MASK) == n) {
        atom1.setZ(1.0);
      }
    }
  }

  /**
   * Checks whether some ring consists of fixed atoms only.
   */
  static boolean allRingsFixed(MolAtom[][] ringAtoms) {
    for (MolAtom[] ring : ringAtoms) {
      boolean currentAtomFixed = false;
      for (MolAtom ringAtom : ring) {
          // The flag turns true once a movable atom is found. A ring without one, including an
          // empty ring, makes the method return true.
          if (ringAtom.getZ() != 2.0) { 
            currentAtomFixed = true;
            break;
          }
      }
      if (!currentAtomFixed) {
        return true;
      }
    }
    return false;
  }

  /**
   * Stores the angle at each ring atom between its ring neighbors.
   */
  static void fillAngleMatrix(MolAtom[] ag, double[][] angleMatrix, MoleculeGraph query, int[][] ctab) {
    double angle;
    int n = ag.length;
    int nn1, nn2;
    for (int i=0; i<n; i++) {
        DPoint3 l1 = ag[i].getLocation();
        // Neighbors wrap around the ring; with n=6, atom 0 gets atoms 5 and 1.
        MolAtom atom1 = ag[(i-1+n)%n];
        MolAtom atom2 = ag[(i+1)%n];
        nn1 = query.indexOf(atom1);
        nn2 = query.indexOf(atom2);
        int a3 = query.indexOf(ag[i]);
        angle = l1.angle2D(atom1.getX(), atom1.getY());
        angle -= l1.angle2D(atom2.getX(), atom2.getY());
        // This normalizes the angle into [-π, π].
        if (angle < -Math.PI) {
          angle += Math.PI*2;
        } else if (angle > Math.PI) {
          angle -= Math.PI*2;
        }
        int i2 = ctab[nn1][a3];
        int i3 = ctab[a3][nn2];
        angleMatrix[i2][i3] = -angle;
        angleMatrix[i2][i3] = angle;
    }
  }

  /**
   * Returns the negated angle at the first ring atom that is fixed together
   * with both ring neighbors, or 0.0.
   */
  static double computeRingAngle(MolAtom[] a1, MoleculeGraph query, int[][] ctab) {
      double angle;
      int n = a1.length;
      for (int i=0; i<n; i++) {
          int n1, n2;
          MolAtom atom = a1[i];
          MolAtom atom1 = a1[(i-1+n)%n];
          MolAtom atom2 = a1[(i+1)%n];

          // Only an atom that is fixed together with both of its ring neighbors is used.
          if (atom.getZ() != 2 || atom1.getZ() != 2 ||
              atom2.getZ() != 2) {
              continue;
          }
          DPoint3 l = atom.getLocation();
          n1 = query.indexOf(atom1);
          n2 = query.indexOf(atom2);
          int a3 = query.indexOf(atom);
          angle = l.angle2D(atom1.getX(), atom1.getY());
          angle -= l.angle2D(atom2.getX(), atom2.getY());
          if (angle < -Math.PI) {
              angle += 2*Math.PI;
          } else if (angle > Math.PI) {
              angle -= 2*Math.PI;
          }
          int i2 = ctab[n1][a3];
          int i3 = ctab[a3][n2];
          return -angle;
      }
      return 0.0;
  }

  /**
   * Sorts the scores in descending order, moving the elements of both
   * vectors along.
   */
  static void sortByIndex(int[] scores, Vector molecules, Vector scoredOutput) {
      final int n = scores.length;
      for (int i=1; i<n; i++) {
          int s1 = scores[i];
          Object o = molecules.elementAt(i);
          Object o1 = scoredOutput.elementAt(i);
          int j;
          // Insertion sort, descending. Because the comparison is strict, equal scores keep their
          // order. Both vectors need at least scores.length elements.
          for (j=i-1; j>=0 && scores[j]<s1; j--) {
              scores[j+1] = scores[j];
              molecules.setElementAt(molecules.elementAt(j), j+1);
              scoredOutput.setElementAt(scoredOutput.elementAt(j), j+1);
          }
          scores[j+1] = s1;
          molecules.setElementAt(o,j+1);
          scoredOutput.setElementAt(o1, j+1);
      }
  }

  /**
   * Sums the bond counts above two of the atoms.
   */
  static int sumBondExcess(MolAtom[] a) {
    int score = 0;
    for(int j=a.length-1; j >= 0; j--) {
      // Atoms with fewer than two bonds subtract; bond counts 3, 1, 2 give 1-1+0=0.
      score += a[j].getBondCount() - 2;
    }
    return score;
  }

  /**
   * Checks that the graph has at least two dimensions, no NaN coordinates
   * and no atom lying on the first one.
   */
  static boolean hasValidCoordinates(MoleculeGraph graph) {
      if (graph.getDim() < 2) {
        return false;
      } else {
        double x = 0, y = 0, z = 0;
        for (int i=0,p=graph.getNodeCount();i<p;i++) {
          MolAtom atom = graph.getAtom(i);
          double ax = atom.getX();
          double ay = atom.getY();
          double az = atom.getZ();
          if (Double.isNaN(ax) || Double.isNaN(ay) || Double.isNaN(az)) {
              return false;
          } else if (i == 0) {
              x = ax;
              y = ay;
              z = az;
          } else if (ax == x && ay == y && az == z) {
              return false;
          }
        }
        return true;
      }
  }

  /**
   * Checks whether the atom stands for a contracted S-group.
   */
  static boolean isContractedSgroupAtom(MolAtom atom) {
      if (atom instanceof SgroupAtom) {
          SgroupAtom sa = (SgroupAtom)atom;
          if (sa.getSgroup().isContracted()) {
              return true;
          }
      }
      return false;
  }

  /**
   * Returns the index of the first fixed atom, or -1.
   */
  static int findFirstFixedAtom(MoleculeGraph dest) {
    int i, n = dest.getAtomCount();
    for (i=0; i<n; i++) {
      if (dest.getAtom(i).getZ() == 2) return i;
    }
    return -1;
  } 

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // The checked exception is rethrown as an error, so callers need no catch.
      throw (NoClassDefFoundError)new NoClassDefFoundError(e.getMessage());
    }
  }
}
