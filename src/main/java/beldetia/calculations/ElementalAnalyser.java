/*
 * Counts the atoms of a MoleculeGraph, or of a masked subset of its atoms, into entries keyed by
 * atomic number and mass number. Those counts become formulas, masses and mass-percentage
 * compositions. Every public getter first runs the counting pass if the current molecule has not
 * been counted yet. The formula and composition getters also sort the entries, so that isotopes of
 * one element sit next to each other. setMolecule marks the counts stale but keeps the arrays for
 * reuse, and fragment formulas use a second analyser restricted to one fragment at a time.
 */
package beldetia.calculations;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import java.text.NumberFormat;

public class ElementalAnalyser {
  /**
   * Valid atomic numbers are 1 to elementCount - 1; countElements skips any atom outside that
   * range.
   */
  private static final int elementCount = PeriodicSystem.getElementCount();

  /**
   * Parallel arrays: entry i means counts[i] atoms of element atomicNumbers[i] with mass number
   * massNumbers[i], where 0 marks an atom without an isotope label; only the first entryCount
   * slots are meaningful.
   */
  private int[] atomicNumbers;
  private int[] massNumbers;
  private int[] counts;
  /**
   * -1 means the arrays have never been allocated.
   */
  private int entryCount = -1;
  private MoleculeGraph molecule;
  private boolean hasCarbon = false;
  private boolean sorted = false;
  private boolean computed = false;
  /**
   * When non-null, only atoms whose flag is true are counted; the caller's array is stored by
   * reference.
   */
  private boolean[] atomMask;

  private void countElements() {
    int N = molecule.getAtomCount();
    boolean isSubset = atomMask != null;
    // Each atom adds at most one entry and the implicit hydrogens one more, so N + 1 slots always
    // suffice; arrays left over from a larger molecule are reused.
    if(entryCount == -1 || atomicNumbers.length < N + 1) {
      atomicNumbers = new int[N + 1];
      massNumbers = new int[N + 1];
      counts = new int[N + 1];
    }
    entryCount = 0;
    int Hcount = 0;
    hasCarbon = false;
    for(int i = 0; i < N; ++i) {
      if(isSubset && !atomMask[i]) continue;
      int anum = molecule.getAtom(i).getAtno();
      if(anum <= 0 || anum >= elementCount) continue;
      addCount(anum, molecule.getAtom(i).getMassno(), 1);
      // Implicit hydrogens are only summed here and added once after the loop as unlabelled
      // hydrogen, merging with any explicit unlabelled hydrogen entry through indexOf.
      Hcount += molecule.getAtom(i).getImplicitHcount();
      if(anum == 6) hasCarbon = true;
    }
    if(Hcount > 0) addCount(1, 0, Hcount);
    // New entries arrive in atom order, so any earlier sort no longer holds.
    sorted = false;
    computed = true;
  }
  
  /**
   * Linear search over the live entries; -1 when the pair is absent.
   */
  private int indexOf(int an, int mn) {
    for(int i = 0; i < entryCount; ++i) {
      if(atomicNumbers[i] == an && massNumbers[i] == mn) return i;
    }
    return -1;
  }
  
  /**
   * A new pair gets a fresh zeroed entry at the end; this relies on countElements having sized the
   * arrays.
   */
  private void addCount(int an, int mn, int cnt) {
    int i = indexOf(an, mn);
    if(i == -1) {
      i = entryCount++;
      atomicNumbers[i] = an;
      massNumbers[i] = mn;
      counts[i] = 0;
    }
    counts[i] += cnt;
  }
  
  private void sortEntries() {
    if(entryCount > 1) quickSort(0, entryCount - 1);
    sorted = true;
  }
  
  // With carbon present: carbon first, then hydrogen, then by symbol.
  private int compareEntries(int i, int j) {
    if(atomicNumbers[i] == atomicNumbers[j]) {
      return massNumbers[i] - massNumbers[j];
    }
    if(hasCarbon) {
      if(atomicNumbers[i] == 6) return -1;
      if(atomicNumbers[j] == 6) return 1;
      if(atomicNumbers[i] == 1) return atomicNumbers[j] == 6 ? 1 : -1;
      if(atomicNumbers[j] == 1) return atomicNumbers[i] == 6 ? -1 : 1;
    }
    return PeriodicSystem.getSymbol(atomicNumbers[i]).compareTo(
      PeriodicSystem.getSymbol(atomicNumbers[j]));
  }
  
  private void swapEntries(int i, int j) {
    int itmp = atomicNumbers[i];
    atomicNumbers[i] = atomicNumbers[j];
    atomicNumbers[j] = itmp;
    itmp = massNumbers[i];
    massNumbers[i] = massNumbers[j];
    massNumbers[j] = itmp;
    itmp = counts[i];
    counts[i] = counts[j];
    counts[j] = itmp;
  }
  
  /**
   * Sorts entries i..j inclusive in place. The middle entry is moved to i as pivot, and k marks
   * the end of the run comparing below it; the pivot is then swapped to k and both sides recurse.
   * Example with keys [B, A, C]: A becomes the pivot at slot 0, nothing is smaller, k stays 0, and
   * [B, C] is sorted next.
   */
  private void quickSort(int i, int j) {
    if(i >= j) return;
    swapEntries(i, (i + j) / 2);
    int k = i;
    for(int l = i + 1; l <= j; ++l) {
      if(compareEntries(i, l) > 0) {
        // When l is the very next slot, the smaller entry is already in place and only k advances.
        if(k + 1 == l) ++k; else swapEntries(++k, l);
      }
    }
    if(i != k) swapEntries(i, k);
    quickSort(i, k - 1);
    quickSort(k + 1, j);
  }
  
  public MoleculeGraph getMolecule() {
    return molecule;
  }
  
  /**
   * Counting is deferred to the next getter.
   */
  public void setMolecule(MoleculeGraph molecule) {
    this.molecule = molecule;
    atomMask = null;
    computed = false;
  }
  
  private void setMoleculeSubset(MoleculeGraph mol, boolean[] mask) {
    // setMolecule clears atomMask, so the mask has to be assigned after it.
    setMolecule(mol);
    atomMask = mask;
  }
  
  public int getTotalCount() {
    if(!computed) countElements();
    int N = 0;
    for(int i = 0; i < entryCount; ++i) {
      N += counts[i];
    }
    return N;
  }
  
  /**
   * Sums every isotope entry of the element, including implicit hydrogens when anum is 1.
   */
  public int getCount(int anum) {
    if(!computed) countElements();
    int N = 0;
    for(int i = 0; i < entryCount; ++i) {
      if(atomicNumbers[i] == anum) N += counts[i];
    }
    return N;
  }
  
  /**
   * Matches one exact pair; mnum 0 selects unlabelled atoms, which for hydrogen include the
   * implicit ones.
   */
  public int getIsotopeCount(int anum, int mnum) {
    if(!computed) countElements();
    int i = indexOf(anum, mnum);
    if(i >= 0) return counts[i];
    return 0;
  }
  
  public double getMolecularMass() {
    if(!computed) countElements();
    double mass = 0.0;
    for(int i = 0; i < entryCount; ++i) {
      mass += counts[i] * PeriodicSystem.getMass(atomicNumbers[i], massNumbers[i]);
    }
    return mass;
  }

  /**
   * Unlabelled entries are priced as the element's most frequent natural isotope instead of mass
   * number 0; a -1 from that lookup falls back to 0.
   */
  public double getNaturalMass() {
    if(!computed) countElements();
    double mass = 0.0;
    for(int i = 0; i < entryCount; ++i) {
      int mnum = massNumbers[i] > 0 ? massNumbers[i] :
        PeriodicSystem.getMostFrequentNaturalIsotope(atomicNumbers[i]);
      if(mnum == -1) mnum = 0;
      mass += counts[i] * PeriodicSystem.getMass(atomicNumbers[i], mnum);
    }
    return mass;
  }

  /**
   * Adjacent entries of one element are merged under one symbol, and a total of 1 gets no number.
   * Example: sorted entries C(0)x5, C(13)x1, H(0)x8 give C6H8. anum starts at 0, which no entry
   * has, so the first entry always opens a symbol.
   */
  public String getFormula() {
    if(!computed) countElements();
    if(!sorted) sortEntries();
    StringBuffer sb = new StringBuffer();
    int anum = 0;
    int N = 0;
    for(int i = 0; i < entryCount; ++i) {
      if(anum != atomicNumbers[i]) {
        if(N > 1) sb.append(N);
        N = 0;
        sb.append(PeriodicSystem.getSymbol(atomicNumbers[i]));
      }
      N += counts[i];
      anum = atomicNumbers[i];
    }
    if(N > 1) sb.append(N);
    return sb.toString();
  }

  /**
   * Each entry is written on its own, with labelled isotopes in brackets; the entries above give
   * C5[13C]H8.
   */
  public String getIsotopeFormula() {
    if(!computed) countElements();
    if(!sorted) sortEntries();
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < entryCount; ++i) {
      if(massNumbers[i] > 0) {
        sb.append('[');
        sb.append(massNumbers[i]);
      }
      sb.append(PeriodicSystem.getSymbol(atomicNumbers[i]));
      if(massNumbers[i] > 0) sb.append(']');
      if(counts[i] > 1) sb.append(counts[i]);
    }
    return sb.toString();
  }

  /**
   * One formula per fragment, joined with dots; a single fragment falls straight back to
   * getFormula.
   */
  public String getFragmentFormula() {
    int fragCount = molecule.getFragCount();
    if(fragCount == 1) return getFormula();
    ElementalAnalyser sub = new ElementalAnalyser();
    int[] fragIds = molecule.getFragIds();
    boolean[] mask = new boolean[molecule.getAtomCount()];
    String[] formulas = new String[fragCount];
    int[] cCounts = new int[fragCount];
    int[] elCounts = new int[fragCount];
    for(int i = 0; i < fragCount; ++i) {
      for(int j = 0; j < fragIds.length; ++j) {
        // The same mask array is rewritten for every fragment, and sub holds it by reference.
        // setMoleculeSubset marks sub stale, so the getters below recount with the current mask
        // before it changes again.
        mask[j] = fragIds[j] == i ? true : false;
      }
      sub.setMoleculeSubset(molecule, mask);
      formulas[i] = sub.getFormula();
      elCounts[i] = sub.getTotalCount();
      cCounts[i] = sub.getCount(6);
    }
    // Insertion sort of fragment ids: by carbon count descending, then total atom count
    // descending, then formula ascending; order[0] is already 0. Each loop only steps past entries
    // tied on the earlier keys. Example: C6H6 (6 C, 12 atoms) and H2O (0 C, 3 atoms) give
    // C6H6.H2O.
    int[] order = new int[fragCount];
    for(int i = 1; i < fragCount; ++i) {
      int newpos = i;
      while(newpos > 0 && cCounts[i] > cCounts[order[newpos - 1]]) {
        order[newpos] = order[newpos - 1];
        --newpos;
      }
      while(newpos > 0 && cCounts[i] == cCounts[order[newpos - 1]] &&
        elCounts[i] > elCounts[order[newpos - 1]]
      ) {
        order[newpos] = order[newpos - 1];
        --newpos;
      }
      while(newpos > 0 && cCounts[i] == cCounts[order[newpos - 1]] &&
        elCounts[i] == elCounts[order[newpos - 1]] &&
        formulas[i].compareTo(formulas[order[newpos - 1]]) < 0
      ) {
        order[newpos] = order[newpos - 1];
        --newpos;
      }
      order[newpos] = i;
    }
    StringBuffer sb = new StringBuffer(formulas[order[0]]);
    for(int i = 1; i < fragCount; ++i) {
      sb.append(".");
      sb.append(formulas[order[i]]);
    }
    return sb.toString();
  }
  
  /**
   * Writes each element with its share of getMolecularMass, using the default-locale NumberFormat
   * with at most prec fraction digits, in the form C (x%), H (y%); isotope entries of one element
   * are summed into m first.
   */
  public String getElementalComposition(int prec) {
    double mass = getMolecularMass();
    if(!sorted) sortEntries();
    StringBuffer sb = new StringBuffer();
    int anum = 0;
    double m = 0.0;
    NumberFormat fmt = NumberFormat.getInstance();
    fmt.setMaximumFractionDigits(prec);
    for(int i = 0; i < entryCount; ++i) {
      if(anum != atomicNumbers[i]) {
        // The previous element's share is written when a new element starts; m is 0 only before
        // the first entry.
        if(m > 0.0) sb.append(" (").append(fmt.format(m / mass * 100.0)).append("%)");
        m = 0.0;
        if(i > 0) sb.append(", ");
        sb.append(PeriodicSystem.getSymbol(atomicNumbers[i]));
      }
      m += counts[i] * PeriodicSystem.getMass(atomicNumbers[i], massNumbers[i]);
      anum = atomicNumbers[i];
    }
    // Writes the last element's share after the loop.
    if(entryCount > 0) sb.append(" (").append(fmt.format(m / mass * 100.0)).append("%)");
    return sb.toString();
  }
  
  /**
   * Like getElementalComposition, but one percentage per isotope entry, with labelled isotopes in
   * brackets.
   */
  public String getIsotopeComposition(int prec) {
    double mass = getMolecularMass();
    if(!sorted) sortEntries();
    StringBuffer sb = new StringBuffer();
    NumberFormat fmt = NumberFormat.getInstance();
    fmt.setMaximumFractionDigits(prec);
    for(int i = 0; i < entryCount; ++i) {
      if(i > 0) sb.append(", ");
      if(massNumbers[i] > 0) {
        sb.append('[');
        sb.append(massNumbers[i]);
      }
      sb.append(PeriodicSystem.getSymbol(atomicNumbers[i]));
      if(massNumbers[i] > 0) sb.append(']');
      sb.append(" (");
      sb.append(fmt.format(counts[i] * PeriodicSystem.getMass(atomicNumbers[i], massNumbers[i]) / mass * 100.0));
      sb.append("%)");
    }
    return sb.toString();
  }
}
