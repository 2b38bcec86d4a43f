/*
 * Models a structure made of a core Molecule, called root, plus R-groups. Each R-group is a list
 * of member Molecules with an integer R-logic word and an occurrence-range string. The three
 * per-R-group lists are parallel Vectors: index i in each refers to the same R-group, and
 * addRgroup keeps them ordered by ascending id. Node, edge, property and table queries go to root
 * alone, while removal, dimension, location, transforms and copying are applied to root and then
 * to every member. Fusing splits incoming graphs into connected fragments, routes each to the
 * molecule owning its atoms, and moves fragments that touch R-group atoms into R-group members.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Root and every member are attached to this object as parentGraph and share its superGraph and
 * location.
 */
public class RgMolecule extends Molecule
{
  private static final long serialVersionUID = -939153732283455787L;
  
  /**
   * The R-logic word packs bits 0-5 as the R-group id, bits 6-11 as a second id field and bit 12
   * as the restH flag; for 0x1083 the id is 3, the second field is (0x1083 & 0xFC0) >> 6 = 2 and
   * restH is set.
   */
  public static final int RG_ID_MASK = 0x0000003F;
  public static final int RG_ID2_OFF = 6;
  public static final int RG_ID2_MASK = 0x00000FC0;
  public static final int RG_RESTH = 0x00001000;

  /**
   * Bits of stateFlags: ROOT_COMPLETE mirrors the last result of isIncompleteReaction for a
   * reaction root, and ROOT_CHANGED records that setRoot installed a root from outside.
   */
  private static final int ROOT_COMPLETE = 0x01;
  private static final int ROOT_CHANGED = 0x02;

  /**
   * Holds the core atoms and edges; the node, edge and table accessors of this class act on it
   * directly.
   */
  private transient Molecule root;
  /**
   * rgroupMembers holds one Vector of member Molecules per R-group, rgroupLogics one Integer
   * R-logic word and rlogicRanges one range string at the same index; all three are transient and
   * are rebuilt by readObject.
   */
  private transient Vector rgroupMembers = null;
  private transient Vector rgroupLogics = null;
  private transient Vector rlogicRanges = null;
  private transient int stateFlags = 0;

  /**
   * Cached Class objects passed to findFrags, loaded on first use through loadClass.
   */
  static Class moleculeClass;
  static Class selectionMoleculeClass;

  public RgMolecule()
  {
    // Starts with an empty root placed at this molecule's location and no R-groups.
    root = new Molecule(this);
    root.setLocation(getLocation());
  }

  // set root, replacing the root molecule that is present in this molecule

  public void setRoot(Molecule root)
  {
    // The new root is attached to this object before the swap so it shares the super graph and
    // location.
    root.superGraph = superGraph;
    root.parentGraph = this;
    root.setLocation(getLocation());

    // Connection tables are served from root, so the cached ones are dropped; the old root's
    // sgroups are removed while this.root still names it, before the new root's are added.
    resetCtab();
    removeSgroupsOf(this.root);
    addSgroupsOf(root);
    this.root = root;
    // Marks the root as supplied from outside so clearForImport replaces it with a fresh one.
    stateFlags |= ROOT_CHANGED;
  }

  // returns Molecule that represents the "core" part
  // of this molecule

  public Molecule getRoot()
  {
    // Copies this molecule's input format onto root on every call so both report the same format.
    root.setInputFormat(getInputFormat());
    return root;
  }

  // number of R-groups

  public int getRgroupCount()
  {
    // With no R-groups the vector is null and the count is 0.
    Vector rgroupLs = rgroupMembers;
    return rgroupLs != null ? rgroupLs.size() : 0;
  }

  // returns the R-group id of the index-th R-group

  public int getRgroupId(int index)
  {
    // A negative index, such as the -1 from rgroupIndexOf for a node outside every R-group, yields
    // -1 instead of indexing the vector.
    if (index >= 0)
      return ((Integer)rgroupLogics.elementAt(index)).intValue() & RG_ID_MASK;
    else return -1;
  }

  // returns index of the R-group that has the referred rgroup-id

  public int findRgroupIndex(int rgroupId)
  {
    // Linear scan comparing only the low six id bits; returns -1 when there are no R-groups or no
    // match.
    Vector rgroupMembs = rgroupMembers;
    if (rgroupMembs != null)
    {
      Vector rgroupLs = rgroupLogics;
      for (int i = 0; i < rgroupLs.size(); i++)
      {
        if ((((Integer)rgroupLs.elementAt(i)).intValue() & RG_ID_MASK) == rgroupId)
          return i;
      }
    }
    return -1;
  }

  // number of member R-groups

  public int getRgroupMemberCount(int ridx)
  {
    // Requires at least one R-group, as rgroupMembers is null otherwise; ridx is an R-group index,
    // not an id.
    return ((Vector)rgroupMembers.elementAt(ridx)).size();
  }

  // index-th R-group member

  public Molecule getRgroupMember(int idx, int ridx)
  {
    // idx selects the R-group and ridx the member within it.
    return (Molecule)((Vector)rgroupMembers.elementAt(idx))
                                  .elementAt(ridx);
  }

  // use to populate the RgMolecule with R-groups.
  // Adds the molecule as a member of the R-group with the given id,
  // creating that R-group if needed; returns the index of the R-group

  public int addRgroup(int ridx, Molecule rgroup)
  {
    // rgroupId ends up as the member list of the target R-group, whether found or newly created.
    Vector rgroupId = null;
    rgroup.superGraph = superGraph;
    rgroup.parentGraph = this;
    rgroup.setLocation(getLocation());

    // The first R-group creates all three parallel vectors together.
    if (rgroupMembers == null)
    {
      rgroupMembers = new Vector();
      rgroupLogics = new Vector();
      rlogicRanges = new Vector();
    }

    int newRgId = ridx & RG_ID_MASK; // check if R-logic id is already present
    int idx;
    // Keeps R-groups sorted by id: with ids 1 and 5 present, adding id 3 stops at index 1 and
    // inserts there, while adding id 7 finds no place and falls through to the append below with
    // idx equal to 2.
    for (idx = 0; idx < getRgroupCount(); ++idx)
    {
      int oldId = getRgroupId(idx);
      if (oldId == newRgId)
      {
        rgroupId = (Vector)rgroupMembers.elementAt(idx);
        break;
      }
      else if (oldId > newRgId)
      {
        // The stored R-logic is the full ridx word, not just its id bits; a new R-group's range
        // starts as ">0".
        rgroupMembers.insertElementAt(rgroupId = new Vector(), idx);
        rgroupLogics.insertElementAt(new Integer(ridx), idx);
        rlogicRanges.insertElementAt(new String(">0"),idx);
        break;
      }
    }

    // Reached when no existing id is equal or larger; idx then equals the old count, which is the
    // appended index.
    if (rgroupId == null)
    {
      rgroupMembers.addElement(rgroupId = new Vector());
      rgroupLogics.addElement(new Integer(ridx));
      rlogicRanges.addElement(new String(">0"));
    }

    rgroupId.addElement(rgroup);
    addSgroupsOf(rgroup);
    // idx is the R-group's index whether it was found, inserted or appended.
    return idx; // inserted at index
  }

  public void replaceAtomsWithNewRgroup(SelectionMolecule selection, int rlogic)
  {
    // The selection is copied into a fresh molecule before its atoms are deleted, so the copy
    // keeps the structure.
    Molecule newRgroup = new Molecule();
    newRgroup.fuse((CGraph)selection.clone());

    // remove the selected atoms from this molecule
    for (int i = selection.getAtomCount()-1; i >= 0; --i)
      removeNode(selection.getAtom(i));
    
    // Document objects that referred to a selected atom are repointed to the atom at the same
    // index in the copy; the selection still lists its atoms here because it is emptied only
    // afterward.
    MDocument doc = getDocument();
    if (doc != null)
    {
      for (int i = selection.getAtomCount()-1; i >= 0; --i)
        doc.replaceAtomInObjects(selection.getAtom(i), newRgroup.getAtom(i));
    }
    selection.removeAll();

    // The copy is split into connected pieces; each becomes a separate member of the R-group given
    // by rlogic, and the selection is refilled with these new members.
    CGraph[] frags = newRgroup.findFrags((moleculeClass == null ? 
        (moleculeClass = loadClass("beldetia.struc.Molecule")) : moleculeClass));
    for (int i = 0; i < frags.length; ++i)
    {
      addRgroup(rlogic, (Molecule)frags[i]);
      selection.fuse(frags[i]);
    }
  }

  // returns the R-logic specification of the index-th
  // R-group

  public int getRlogic(int idx)
  {
    // Returns the whole packed word, including the second id field and restH bit, unlike
    // getRgroupId.
    return ((Integer)rgroupLogics.elementAt(idx)).intValue();
  }

  // sets the R-logic specification of the index-th R-group

  public void setRlogic(int idx, int rlogic)
  {
    // Stores the word as given; the R-group keeps its vector position even if its id bits change.
    rgroupLogics.setElementAt(new Integer(rlogic), idx);
  }

  // returns the string representation of the R-logic
  // occurance range of the index-th R-group

  public String getRlogicRange(int idx)
  {
    return (String)rlogicRanges.elementAt(idx);
  }

  // sets the R-logic occurance range. The new range
  // is checked for correctness. The definition syntax is:
  // 0-3,<3 // 0 to 3, or less than 3
  // 3,6-9,>10 // 3, 6-9, or more than 10

  public void setRlogicRange(int idx, String newRange)
    throws IllegalArgumentException
  {
    // The range is validated and normalized first, so an invalid range throws and leaves the
    // stored range unchanged.
    String oldRange = checkRlogicRange(idx, newRange);
    rlogicRanges.setElementAt(oldRange, idx);
  }

  public String checkRlogicRange(int idx, String newRange)
    throws IllegalArgumentException
  {
    // Returns the normalized range without storing it. Tokens are comma separated and empty ones
    // are dropped, so ",3,,>10" becomes "3,>10" and an empty input gives an empty string.
    boolean first = true;
    StringBuffer sb = new StringBuffer();
    StringTokenizer st = new StringTokenizer(newRange, ",");
    while (st.hasMoreTokens())
    {
      String token = st.nextToken();
      if (token.length() == 0)
        continue;
      
      // A separator is written only between kept tokens.
      if (first == false)
        sb.append(',');
      
      for (int i = 0; i < token.length(); ++i)
      {
        char ch = token.charAt(i);
        // Each character must be one of < > - or a digit; a space or a letter throws.
        if ("<>-0123456789".indexOf(ch) < 0)
          throw new IllegalArgumentException
          (
            "Bad occurence range \""+newRange+"\","+
            " character \""+String.valueOf(ch)+
            "\" is not one of > < - 0 1 2 3 4 5 6 7 8 9 ,"
          );
      }

      // A dash at either end of a token, as in "-3" or "3-", is rejected.
      if (token.startsWith("-") || token.endsWith("-"))
        throw new IllegalArgumentException
          (
            "Bad occurence range \""+newRange+"\","+
            " \"-\" can only appear between"+
            " two positive integers"
          );

      // For a token starting with < or >, the rest must parse to a non-negative int: ">" alone
      // fails to parse and keeps value at -1, and ">-3" parses to -3; both throw.
      if (token.startsWith(">") || token.startsWith("<"))
      {
        int value = -1;
        try
        {
          value = Integer.parseInt(token.substring(1));
        }
        catch (NumberFormatException nfe) {}

        if (value < 0)
          throw new IllegalArgumentException
            (
              "Bad occurence range \""+newRange+"\","+
              " positive integer expected"+
              " after "+token.substring(0,1)
            );
      }

      sb.append(token);
      first = false;
    }

    return sb.toString();
  }

  // overiddes superclass method and resets all R-logics
  // and occurrance ranges

  public void clearForImport(String inputType)
  {
    super.clearForImport(inputType);
    // Root is rebuilt if setRoot had replaced it, and is then cleared and emptied.
    if ((stateFlags & ROOT_CHANGED) != 0)
      root = new Molecule(this);
    root.clearForImport(inputType);
    root.removeAll();
    // With no R-groups the vectors become null; otherwise the existing vectors are kept but
    // emptied.
    if (rgroupMembers == null || rgroupMembers.size() == 0)
    {
      rgroupMembers = null;
      rgroupLogics = null;
      rlogicRanges = null;
    }
    else
    {
      rgroupMembers.removeAllElements();
      rgroupLogics.removeAllElements();
      rlogicRanges.removeAllElements();
    }
    // Clears both ROOT_CHANGED and ROOT_COMPLETE.
    stateFlags = 0;
  }

  public void setName(String newName)
  {
    // Name and properties are stored on root, so this and the property accessors below read and
    // write root only.
    root.setName(newName);
  }

  public String getName()
  {
    return root.getName();
  }

  // return properties of root

  public MPropertyContainer properties()
  {
    return root.properties();
  }

  public void setInputFormat(String inputFormat)
  {
    // The format is kept on both this object and root.
    super.setInputFormat(inputFormat);
    root.setInputFormat(inputFormat);
  }

  public void clearProperties()
  {
    root.clearProperties();
  }

  public int getPropertyCount()
  {
    return root.getPropertyCount();
  }

  public Enumeration getPropertyKeys()
  {
    return root.getPropertyKeys();
  }

  public String getPropertyKey(int index)
  {
    return root.getPropertyKey(index);
  }

  public String getProperty(String key)
  {
    return root.getProperty(key);
  }

  public Object getPropertyObject(String key)
  {
    return root.getPropertyObject(key);
  }

  public void setProperty(String key, String property)
  {
    root.setProperty(key, property);
  }

  public void setPropertyObject(String key, Object property)
  {
    root.setPropertyObject(key, property);
  }

  public MolAtom reuseAtom(int bondType, int part)
  {
    // Atom reuse during building is handled by root only.
    return root.reuseAtom(bondType, part);
  }

  public void endReuse(int bondType)
  {
    root.endReuse(bondType);
  }

  /* B E G I N
     ****************************************************
     MoleculeGraph interface
     assume that root molecule implements it
  */

  public int[][] getCtab()
  {
    return root.getCtab();
  }

  public int[][] getBtab()
  {
    return root.getBtab();
  }

  public int getGrinv(int[] bn)
  {
    // Graph invariants come from root alone, so R-group members do not contribute.
    return root.getGrinv(bn);
  }

  protected int[] getGrinv()
  {
    return root.getGrinv();
  }

  public int getGrinv(int[] bn, int node_idx)
  {
    return root.getGrinv(bn, node_idx);
  }

  /* E N D
     MoleculeGraph interface
     ************************************************
  */

  public int rgroupIdOf(CNode node)
  {
    // Gives -1 for a node that no member contains, through getRgroupId's negative-index case.
    return getRgroupId(rgroupIndexOf(node));
  }

  public int rgroupIndexOf(CNode node)
  {
    Vector rgroupMemb = rgroupMembers;
    if (rgroupMemb != null)
    {
      // Scans R-groups and members from the last down and returns the first containing one, so a
      // node present in two R-groups reports the higher index.
      for (int i = rgroupMemb.size()-1; i >= 0; --i)
      {
        Vector rgmembers = (Vector)rgroupMemb.elementAt(i);
        for (int j = rgmembers.size()-1; j >= 0; --j)
        {
          if (((CGraph)rgmembers.elementAt(j)).contains(node))
            return i;
        }
      }
      return -1;
    }
    else return -1;
  }

  public void setDim(int dim)
  {
    // The low two bits of flags hold the dimension; dim 3 sets them to binary 11 and leaves higher
    // bits intact, and then root and every member get the same value.
    flags = (flags & ~3) | (dim & 3);
    root.setDim(dim);
    for (int i = 0; i < getRgroupCount(); ++i)
    {
      for (int j = 0; j < getRgroupMemberCount(i); ++j)
        getRgroupMember(i, j).setDim(dim);
    }
  }

  public void setAbsStereo (boolean newAbsStereo)
  {
    // The stereo flag is pushed to this object, root and every member.
    super.setAbsStereo(newAbsStereo);
    root.setAbsStereo(newAbsStereo);
    for (int i = 0; i < getRgroupCount(); ++i)
    {
      for (int j = 0; j < getRgroupMemberCount(i); ++j)
        getRgroupMember(i, j).setAbsStereo(newAbsStereo);
    }
  }

  public int getNodeCount()
  {
    // Counts and indexes cover root only; atoms of R-group members are not reached through these
    // calls, unlike contains and getGraphUnion.
    return root.getNodeCount();
  }

  public CNode getNode(int idx)
  {
    return root.getNode(idx);
  }

  public void setNode(int idx, CNode newNode)
  {
    root.setNode(idx, newNode);
  }

  public void add(CNode node)
  {
    // New nodes and edges always go into root.
    root.add(node);
  }

  protected void insertNullNodes(int index, int count)
  {
    root.insertNullNodes(index, count);
  }

  protected void insertNullEdges(int index, int count)
  {
    root.insertNullEdges(index, count);
  }

  public int getEdgeCount()
  {
    return root.getEdgeCount();
  }

  public CEdge getEdge(int idx)
  {
    return root.getEdge(idx);
  }

  public void setEdge(int idx, CEdge newEdge)
  {
    root.setEdge(idx, newEdge);
  }

  public void add(CEdge edge)
  {
    root.add(edge);
  }

  public int indexOf(CNode node)
  {
    return root.indexOf(node);
  }

  public int indexOf(CEdge edge)
  {
    return root.indexOf(edge);
  }

  public boolean contains(Object obj)
  {
    // Looks in root first, then in each member in R-group order.
    if (root.contains(obj))
      return true;
    for (int i = 0; i < getRgroupCount(); ++i)
    {
      for (int j = 0; j < getRgroupMemberCount(i); ++j)
      {
        if (getRgroupMember(i, j).contains(obj))
          return true;
      }
    }
    return false;
  }

  public boolean isEmpty()
  {
    // Empty only when root has no content and there are no R-groups at all; an R-group whose
    // members are empty still counts.
    if (!root.isEmpty())
      return false;
    return getRgroupCount() == 0;
  }

  public boolean isAtom()
  {
    // Counts as a single atom, or as a single bond below, only when there are no R-groups.
    return getRgroupCount() == 0 && root.isAtom();
  }

  public boolean isBond()
  {
    return getRgroupCount() == 0 && root.isBond();
  }

  public boolean isReaction()
  {
    return root.isReaction();
  }

  public boolean hasAtomSet()
  {
    // True if root or any member has an atom set; hasBondSet below works the same way for bond
    // sets.
    if (root.hasAtomSet())
      return true;
    for (int i = 0; i < getRgroupCount(); ++i)
    {
      for (int j = 0; j < getRgroupMemberCount(i); ++j)
      {
        if (getRgroupMember(i, j).hasAtomSet())
          return true;
      }
    }
    return false;
  }

  public boolean hasBondSet()
  {
    if (root.hasBondSet())
      return true;
    for (int i = 0; i < getRgroupCount(); ++i)
    {
      for (int j = 0; j < getRgroupMemberCount(i); ++j)
      {
        if (getRgroupMember(i, j).hasBondSet())
          return true;
      }
    }
    return false;
  }

  /* B E G I N
     ****************************************************
     RgMolecule specific interface
  */

  public Molecule getSimplifiedMolecule()
  {
    boolean oneAndOnly = false;
    MDocument doc = getDocument();
    // Root is returned in place of this only when there are no R-groups and the molecule stands
    // alone: no document, or a document with exactly one object.
    if (doc == null || doc.getObjectCount() == 1)
      oneAndOnly = true;

    if (oneAndOnly && getRgroupCount() == 0)
      return getRoot();
    else
      return this;
  }

  // for a new Molecule, adds R-group specifications taken from this
  // , if possible, returns an RgMolecule in all cases

  public RgMolecule addRgroupsTo(Molecule mol)
  {
    Molecule newRoot = mol.getSimplifiedMolecule();
    // If mol already simplifies to an RgMolecule, it is returned as is and this object's R-groups
    // are not added to it.
    if (newRoot instanceof RgMolecule)
      return (RgMolecule)newRoot;
    else
    {
      // Otherwise a new RgMolecule from newInstance wraps the simplified molecule as its root.
      RgMolecule newRg = ((RgMolecule)newInstance());
      newRg.setRoot(newRoot);

      // Vector.clone copies only the outer vector, so the new object shares the inner member
      // vectors and member molecules with this one.
      if (rgroupMembers != null)
        newRg.rgroupMembers = (Vector)rgroupMembers.clone();
      if (rgroupLogics != null)
        newRg.rgroupLogics = (Vector)rgroupLogics.clone();
      if (rlogicRanges != null)
        newRg.rlogicRanges = (Vector)rlogicRanges.clone();
      return newRg;
    }
  }

  /* E N D
     RgMolecule specific interface
     ************************************************
  */

  /* B E G I N
    ****************************************************
     overide MoleculeGraph methods that may involve node removal
  */

  public void removeNode(CNode node, int method)
  {
    // Node removal covers root and, when R-groups exist, every member; removal by index below
    // affects root only.
    root.removeNode(node, method);
    if (rgroupMembers != null)
      removeNodeFromRgroups(node, method);
  }

  public void removeNode(int idx, int method)
  {
    root.removeNode(idx, method);
  }

  private void removeNodeFromRgroups(CNode node, int method)
  {
    Vector rgroupMembs = rgroupMembers;
    // Walks backward so removing an entry does not shift the entries still to be visited.
    for (int i = rgroupMembs.size()-1; i >= 0; --i)
    {
      Vector rgmembers = (Vector)rgroupMembs.elementAt(i);
      for (int j = rgmembers.size()-1; j >= 0; --j)
      {
        Molecule rgmember = (Molecule)rgmembers.elementAt(j);
        rgmember.removeNode(node, method);
        // A member left without nodes is dropped; its sgroups are removed only when bit 0 of
        // method is set.
        if (rgmember.getNodeCount() == 0)
        {
          rgmembers.removeElementAt(j);
          if ((method & 1) != 0)
            removeSgroupsOf(rgmember);
        }
      }
      // An R-group with no members left is removed from all three vectors at the same index.
      if (rgmembers.size() == 0)
      {
        rgroupMembers.removeElementAt(i);
        rgroupLogics.removeElementAt(i);
        rlogicRanges.removeElementAt(i);
      }
    }
    // When the last R-group goes, the vectors revert to null, which getRgroupCount and
    // getGraphUnion read as the no-R-group case.
    if (rgroupMembers.size() == 0)
    {
      rgroupMembers = null;
      rgroupLogics = null;
      rlogicRanges = null;
    }
  }

  protected void removeEdge(CEdge edge, int method)
  {
    root.removeEdge(edge, method);
    if (rgroupMembers != null)
      removeEdgeFromRgroups(edge, method);
  }

  protected void removeEdge(int idx, int method)
  {
    root.removeEdge(idx, method);
  }

  private void removeEdgeFromRgroups(CEdge edge, int method)
  {
    Vector rgroupMembs = rgroupMembers;
    // Members emptied of edges stay in place; only node removal drops members.
    for (int i = rgroupMembs.size()-1; i >= 0; --i)
    {
      Vector rgmembers = (Vector)rgroupMembs.elementAt(i);
      for (int j = 0; j < rgmembers.size(); ++j)
      {
        CGraph rgmember = (CGraph)rgmembers.elementAt(j);
        rgmember.removeEdge(edge, method);
      }
    }
  }

  public void removeAllEdges()
  {
    root.removeAllEdges();
    // Each graph's connection table is reset after its edges go, so later getCtab calls rebuild
    // it.
    root.resetCtab();
    if (rgroupMembers != null)
    {
      Vector rgroupMembs = rgroupMembers;
      for (int i = 0; i < rgroupMembs.size(); ++i)
      {
        Vector rgmembers = (Vector)rgroupMembs.elementAt(i);
        for (int j = 0; j < rgmembers.size(); ++j)
        {
          CGraph rgmember = (CGraph)rgmembers.elementAt(j);
          rgmember.removeAllEdges();
          rgmember.resetCtab();
        }
      }
    }
  }

  public void removeAll()
  {
    // Clears the superclass state, root and every member, then drops all R-groups by nulling the
    // vectors.
    super.removeAll();
    root.removeAll();
    root.resetCtab();
    if (rgroupMembers != null)
    {
      Vector rgroupMembs = rgroupMembers;
      for (int i = 0; i < rgroupMembs.size(); ++i)
      {
        Vector rgmembers = (Vector)rgroupMembs.elementAt(i);
        for (int j = 0; j < rgmembers.size(); ++j)
        {
          CGraph rgmember = (CGraph)rgmembers.elementAt(j);
          rgmember.removeAll();
          rgmember.resetCtab();
        }
        rgmembers.removeAllElements();
      }
    }
    rgroupMembers = null;
    rgroupLogics = null;
    rlogicRanges = null;
  }

  protected boolean isRealNodeParent()
  {
    return false;
  }

  public void regenEdges()
  {
    // Edge regeneration, and edge sorting below, run on root and then on each member.
    root.regenEdges();
    if (rgroupMembers != null)
    {
      Vector rgroupMembs = rgroupMembers;
      for (int i = 0; i < rgroupMembs.size(); ++i)
      {
        Vector rgmembers = (Vector)rgroupMembs.elementAt(i);
        for (int j = 0; j < rgmembers.size(); ++j)
          ((CGraph)rgmembers.elementAt(j)).regenEdges();
      }
    }
  }

  public void sortEdgesAccordingTo(CEdge[] array)
  {
    root.sortEdgesAccordingTo(array);
    if (rgroupMembers != null)
    {
      Vector rgroupMembs = rgroupMembers;
      for (int i = 0; i < rgroupMembs.size(); ++i)
      {
        Vector rgmembers = (Vector)rgroupMembs.elementAt(i);
        for (int j = 0; j < rgmembers.size(); ++j)
          ((CGraph)rgmembers.elementAt(j)).sortEdgesAccordingTo(array);
      }
    }
  }

  public void setLocation(DPoint3 newLocation)
  {
    super.setLocation(newLocation);
    // The null check lets this run before root is assigned; members that are not Molecule
    // instances are skipped.
    if (root != null)
      root.setLocation(newLocation);
    if (rgroupMembers != null)
    {
      Vector rgroupMembs = rgroupMembers;
      for (int i = 0; i < rgroupMembs.size(); ++i)
      {
        Vector rgmembers = (Vector)rgroupMembs.elementAt(i);
        for (int j = 0; j < rgmembers.size(); ++j)
        {
          Object obj = rgmembers.elementAt(j);
          if (obj instanceof Molecule)
            ((Molecule)obj).setLocation(newLocation);
        }
      }
    }
  }

  public void fuse(CGraph graph)
  {
    // An empty graph leaves this molecule unchanged.
    if (graph.isEmpty())
      return;
    
    if (graph instanceof RgMolecule)
    {
      RgMolecule rgmol = (RgMolecule)graph;
      // Root content goes through fuse0; each incoming member is merged into a member of the same
      // id that shares a node with it, or else added as a new member, so an incoming R1 member
      // whose atoms are not yet here becomes a new R1 member.
      fuse0(rgmol.getRoot());
      for (int i = 0; i < rgmol.getRgroupCount(); ++i)
      {
        int rgid = rgmol.getRgroupId(i);
        for (int j = 0; j < rgmol.getRgroupMemberCount(i); ++j)
        {
          Molecule rgmember = rgmol.getRgroupMember(i, j);
          MoleculeGraph core = findRgroupMemberFor(rgmember, rgid);
          if (core != null)
            core.fuse0(rgmember);
          else
            addRgroup(rgid, rgmember);
        }
      }
    }
    else
      super.fuse(graph);
  }

  // this is a special fuse for RgMolecule:
  // each fragment of the graph is fused into the root
  // or into the R-group member that owns it

  protected void fuse0(CGraph m)
  {
    // Matches the dimension of the incoming graph before fusing.
    if (m instanceof MoleculeGraph)
      updateDim((MoleculeGraph)m);

    // Each connected fragment is handled on its own.
    CGraph[] frags = m.findFrags((selectionMoleculeClass == null ?
        (selectionMoleculeClass = loadClass("beldetia.struc.SelectionMolecule")) : selectionMoleculeClass));

    for (int i = 0; i < frags.length; ++i)
    {
      // The fragment goes to the molecule that owns one of its atoms or their neighbours, or to
      // root when none is found.
      Molecule coreMol = findOwnerOfFragment(frags[i]);
      coreMol.fuse0(frags[i]);

      // Cached tables are invalidated after every fragment because the atom content changed.
      resetCtab();
      
      // If the fragment landed in root but one of root's atoms also sits in an R-group member, the
      // piece around that atom is moved into that member's R-group; only the first such atom is
      // handled per fragment.
      if (coreMol == root)
      {
        MoleculeGraph rootUnion = root.getGraphUnion();
        for (int ni = 0; ni < rootUnion.getAtomCount(); ++ni)
        {
          MolAtom atom = rootUnion.getAtom(ni);
          
          // if an atom of the root is now member of an R-group
          Molecule rgmember = findRgroupMemberContaining(atom);
          if (rgmember != null)
          {
            int rgId = rgroupIdOfGraph(rgmember);
            extractFragmentToRgroup(atom, rgId);
            break;
          }
        }
      }
      else
      {
        // When the fragment joined a member, the connected piece around the member's first node is
        // re-extracted as a new member, carrying the R-group's stored R-logic word.
        int rgId = rgroupIdOfGraph(coreMol);
        int rgIdx = findRgroupIndex(rgId);
        int rlogic = i >= 0 ? getRlogic(rgIdx) : rgId;
        extractFragmentToRgroup(coreMol.getNode(0), rlogic);
      }
    }

    // if graph is an RxnMolecule instance but the root isn't,
    // promote the root to be an RxnMolecule
    RxnMolecule mol = RxnMolecule.getReaction(m);
    // A root that is not a reaction is wrapped into one, carrying the incoming arrow and arrow
    // type, and installed through setRoot.
    if (mol != null && !(root instanceof RxnMolecule))
    {
      RxnMolecule rxn = RxnMolecule.createReaction(root, mol.getReactionArrow(),
          mol.getReactionArrowType());
      setRoot(rxn);
    }
    resetCtab();
  }

  public void mergeNodes(CNode it, CNode merge)
  {
    // The owner is the molecule holding it, else the one holding merge, else one found through its
    // neighbours, defaulting to root.
    Molecule owner1 = findOwnerMolecule(it);
    Molecule owner2 = findOwnerMolecule(merge);

    Molecule owner = owner1;
    if (owner == null) owner = owner2;
    if (owner == null) owner = findOwnerOfNode(it);

    // When merge sits in a different R-group member, that R-group's R-logic is captured now,
    // because removing merge below takes the node out of the member; if the id has no index, the
    // bare id is used.
    int rlogic = -1;
    if (owner2 != owner && owner2 != null && owner2 != root)
    {
      int rgId = rgroupIdOfGraph(owner2);
      if (rgId >= 0)
      {
        int rgIdx = findRgroupIndex(rgId);
        rlogic = rgIdx >= 0 ? getRlogic(rgIdx) : rgId;
      }
    }

    owner.mergeNodes(it, merge);
    // merge is removed from the structure after the merge unless it is the same node as it.
    if (it != merge)
      removeNode(merge);
    // The piece around it then moves into the captured R-group, so merging a root atom with an R1
    // member atom leaves the joined piece in R1.
    if (rlogic >= 0)
      extractFragmentToRgroup(it, rlogic);
  }

  public void setSgroupParent(MolAtom atom, Sgroup sg, boolean tryDataParent)
  {
    // The sgroup parent is set in whichever of root or a member holds the atom.
    Molecule owner = findOwnerMolecule(atom);
    if (owner == null)
      throw new IllegalArgumentException("Neither root, nor any R-group contains atom "+atom);
    owner.setSgroupParent(atom, sg, tryDataParent);
  }

  // overridden to handle rgroup members

  public void clonecopy(CGraph pclone)
  {
    if (pclone instanceof RgMolecule)
    {
      // For an RgMolecule target, sgroups are rebuilt: the target's are removed, base state is
      // copied without them, and clones are added per root and per member.
      RgMolecule rgclone = (RgMolecule)pclone;
      rgclone.removeAllSgroups();

      super.clonecopyWithoutSgroups(rgclone);

      // A reaction root needs a reaction root in the target for root.clonecopy to copy into.
      if (root instanceof RxnMolecule && !(rgclone.root instanceof RxnMolecule))
        rgclone.setRoot(new RxnMolecule());

      root.clonecopy(rgclone.root);
      rgclone.addSgroupClones(this, root, rgclone.root);

      // The target's vectors are reused if present or created, then refilled; R-logic Integers and
      // range Strings are shared, while members are copies from cloneMolecule attached to the
      // target.
      if (rgroupMembers != null)
      {
        if (rgclone.rgroupMembers != null)
        {
          rgclone.rgroupMembers.removeAllElements();
          rgclone.rgroupLogics.removeAllElements();
          rgclone.rlogicRanges.removeAllElements();
        }
        else
        {
          rgclone.rgroupMembers = new Vector();
          rgclone.rgroupLogics = new Vector();
          rgclone.rlogicRanges = new Vector();
        }

        for (int i = 0; i < rgroupMembers.size(); ++i)
        {
          Vector cpair = (Vector)rgroupMembers.elementAt(i);
          Vector clonev = new Vector();
          rgclone.rgroupMembers.addElement(clonev);
          rgclone.rgroupLogics.addElement(rgroupLogics.elementAt(i));
          rgclone.rlogicRanges.addElement(rlogicRanges.elementAt(i));

          // for all rgroup members
          for (int j = 0; j < cpair.size(); ++j)
          {
            Molecule origMember = (Molecule)cpair.elementAt(j);
            Molecule copyMember = origMember.cloneMolecule();
            copyMember.superGraph = rgclone.superGraph;
            copyMember.parentGraph = rgclone;
            clonev.addElement(copyMember);
            rgclone.addSgroupClones(this, origMember, copyMember);
          }
        }
      }
      else
      {
        // A source without R-groups leaves the target with none.
        rgclone.rgroupMembers = null;
        rgclone.rgroupLogics = null;
        rgclone.rlogicRanges = null;
      }
    }
    else
    {
      // A target that is not an RgMolecule receives only the root; R-groups are not copied.
      root.clonecopy(pclone);
    }
  }

  public void clonelesscopy(CGraph pclone)
  {
    // Same layout as clonecopy, but copies are made with newInstance and clonelesscopy and no
    // sgroup clones are added.
    super.clonelesscopy(pclone);

    if (pclone instanceof RgMolecule)
    {
      RgMolecule rgclone = (RgMolecule)pclone;

      if (root instanceof RxnMolecule && !(rgclone.root instanceof RxnMolecule))
        rgclone.setRoot(new RxnMolecule());

      root.clonelesscopy(rgclone.root);
      // The root copy is attached to the target.
      rgclone.root.parentGraph = rgclone;

      if (rgroupMembers != null)
      {
        if (rgclone.rgroupMembers != null)
        {
          rgclone.rgroupMembers.removeAllElements();
          rgclone.rgroupLogics.removeAllElements();
          rgclone.rlogicRanges.removeAllElements();
        }
        else
        {
          rgclone.rgroupMembers = new Vector();
          rgclone.rgroupLogics = new Vector();
          rgclone.rlogicRanges = new Vector();
        }

        for (int i = 0; i < rgroupMembers.size(); ++i)
        {
          Vector cpair = (Vector)rgroupMembers.elementAt(i);
          Vector clonev = new Vector();
          rgclone.rgroupMembers.addElement(clonev);
          rgclone.rgroupLogics.addElement(rgroupLogics.elementAt(i));
          rgclone.rlogicRanges.addElement(rlogicRanges.elementAt(i));

          // for all rgroup members
          for (int j = 0; j < cpair.size(); ++j)
          {
            CGraph origMember = (CGraph)cpair.elementAt(j);
            CGraph copyMember = origMember.newInstance();
            origMember.clonelesscopy(copyMember);
            copyMember.superGraph = rgclone.superGraph;
            copyMember.parentGraph = rgclone;
            clonev.addElement(copyMember);
          }
        }
      }
      else
      {
        rgclone.rgroupMembers = null;
        rgclone.rgroupLogics = null;
        rgclone.rlogicRanges = null;
      }
    }
  }

  public Molecule cloneMolecule()
  {
    RgMolecule clone = new RgMolecule();
    // Full copy through clonecopy into a new RgMolecule.
    clonecopy(clone);
    return clone;
  }

  public String getFormula()
  {
    return root.getFormula();
  }

  public double getMass()
  {
    // Mass is reported as 0.0 whenever any R-group exists, and as root's mass otherwise.
    return getRgroupCount() == 0 ? root.getMass() : 0.0D;
  }

  public CGraph newInstance()
  {
    RgMolecule clone = new RgMolecule();
    makeItSimilar(clone);
    return clone;
  }

  protected void makeItSimilar(CGraph pclone)
  {
    super.makeItSimilar(pclone);

    if (pclone instanceof RgMolecule)
    {
      RgMolecule rgclone = (RgMolecule)pclone;
      // Root's settings are passed on to the target's root as well.
      root.makeItSimilar(rgclone.getRoot());
    }
  }

  /* E N D
     RgMolecule specific interface
     ************************************************
  */

  // moves the fragment containing the node into a new R-group member
  private void extractFragmentToRgroup(CNode cnode, int rlogic)
  {
    // Finds the node in the union of root and members; -1 means it is not part of this molecule
    // and nothing happens.
    MoleculeGraph mol = getGraphUnion();
    int idx = mol.indexOf(cnode);
    if (idx >= 0)
    {
      // The piece containing the node is collected into a new molecule with this molecule's
      // dimension.
      Molecule frag = new Molecule(this);
      frag.setDim(getDim());
      mol.findFrag(idx, frag);
      // Its nodes and edges are removed from root and every member with method 0, so emptied
      // members are dropped without removing their sgroups, before reparentSgroups runs on the
      // piece and it is added under rlogic.
      for (int i = frag.getNodeCount()-1; i >= 0; --i)
        removeNode(frag.getNode(i), 0);

      for (int i = frag.getEdgeCount()-1; i >= 0; --i)
        removeEdge(frag.getEdge(i), 0);
      reparentSgroups(frag);
      addRgroup(rlogic, frag);
    }
  }

  /**
   * Returns null when rgId names no R-group. Otherwise returns the first member sharing any node
   * with frag, or null.
   */
  private Molecule findRgroupMemberFor(Molecule frag, int rgId)
  {
    int rgIdx = findRgroupIndex(rgId);
    if (rgIdx < 0)
      return null;
    for (int m = 0; m < getRgroupMemberCount(rgIdx); ++m)
    {
      Molecule rgroupMemb = getRgroupMember(rgIdx, m);
      for (int ni = 0; ni < frag.getNodeCount(); ++ni)
      {
        if (rgroupMemb.contains(frag.getNode(ni)))
          return rgroupMemb;
      }
    }
    return null;
  }

  private Molecule findOwnerMolecule(Object noa)
  {
    // Root is checked before members, so an object found in both is attributed to root; null input
    // gives null.
    if (noa == null)
      return null;
    if (root.contains(noa))
      return root;
    return findRgroupMemberContaining(noa);
  }

  private Molecule findRgroupMemberContaining(Object noa)
  {
    // Returns the first member, in R-group then member order, that contains the object, or null if
    // none does.
    for (int i = 0; i < getRgroupCount(); ++i)
    {
      for (int j = 0; j < getRgroupMemberCount(i); ++j)
      {
        Molecule rgroupMemb = getRgroupMember(i, j);
        if (rgroupMemb.contains(noa))
          return rgroupMemb;
      }
    }
    return null;
  }

  private Molecule findOwnerOfNode(CNode node)
  {
    Molecule mol = findOwnerMolecule(node);
    if (mol != null)
      return mol;
    // If no molecule holds the node itself, the owners of its neighbours are tried from the last
    // edge down; root is the fallback, so the result is never null.
    for (int i = node.getEdgeCount()-1; i >= 0; --i)
    {
      CNode lgnd = node.getLigand(i);
      mol = findOwnerMolecule(lgnd);
      if (mol != null)
        return mol;
    }
    return root;
  }
  
  private Molecule findOwnerOfFragment(CGraph frag)
  {
    // The first node whose owner is not root decides, so a fragment whose second node is in an R2
    // member goes to that member; a fragment with no such node goes to root.
    for (int i = 0; i < frag.getNodeCount(); ++i)
    {
      Molecule owner = findOwnerOfNode(frag.getNode(i));
      if (owner != root)
        return owner;
    }
    return root;
  }

  private int rgroupIdOfGraph(CGraph cgraph)
  {
    // Matches by identity with ==, not by contents, and returns -1 for a graph that is not a
    // stored member; requires rgroupMembers to be non-null.
    for (int i = 0; i < rgroupMembers.size(); ++i)
    {
      Vector grsgroup = (Vector)rgroupMembers.elementAt(i);
      for (int j = 0; j < grsgroup.size(); ++j)
      {
        if (grsgroup.elementAt(j) == cgraph)
          return getRgroupId(i);
      }
    }
    return -1;
  }

  public boolean isIncompleteReaction()
  {
    boolean incomplete = false;
    // The local root shadows the field; for a root that is not a reaction, the result is false and
    // stateFlags is untouched.
    Molecule root = getRoot();
    if (root instanceof RxnMolecule)
    {
      incomplete = ((RxnMolecule)root).isIncompleteReaction();
      if (incomplete)
        stateFlags &= ~ROOT_COMPLETE;
      else
        stateFlags |= ROOT_COMPLETE;
    }
    return incomplete;
  }
  
  public void transform(CTransform3D t, boolean syncConvention)
  {
    // The transform is applied to the base state, root and every member.
    super.transform(t, syncConvention);
    root.transform(t, syncConvention);

    // for all R-group structures
    if (rgroupMembers != null)
    {
      for (int i = 0; i < rgroupMembers.size(); ++i)
      {
        Vector rgmember = (Vector)rgroupMembers.elementAt(i);
        // for all rgroup members
        for (int j = 0; j < rgmember.size(); ++j)
        {
          MoleculeGraph m = (MoleculeGraph)rgmember.elementAt(j);
          m.transform(t, syncConvention);
        }
      }
    }
  }
  
  public static Molecule createMol(String inputFormat)
  {
    if (inputFormat == null)
      return null;
    Molecule mol;
    // R-group capable formats, such as "rgf", "smiles:..." or "mol:V3", get an RgMolecule, "rxn"
    // and "csrxn" a RxnMolecule, and anything else a Molecule; null gives null.
    if (inputFormat.equals("rgf")  || inputFormat.equals("csrgf") ||
        inputFormat.equals("rdf") || inputFormat.equals("csrdf") ||
        inputFormat.equals("smiles") || inputFormat.startsWith("smiles:") ||
        inputFormat.equals("smarts") || inputFormat.startsWith("smarts:") ||
        inputFormat.equals("mol:V3") || inputFormat.equals("rxn:V3") )
      mol = new RgMolecule();
    else if (inputFormat.equals("rxn") || inputFormat.equals("csrxn"))
      mol = new RxnMolecule();
    else
      mol = new Molecule();

    mol.setInputFormat(inputFormat);
    return mol;
  }

  // the union is built as a selection only if R-groups are present

  public MoleculeGraph getGraphUnion()
  {
    // The selection branch collects root and members through fillSelectionMolecule below.
    return rgroupMembers != null ? 
        getGraphUnionAsSelection() : root.getGraphUnion();
  }

  protected void fillSelectionMolecule(SelectionMolecule selmol)
  {
    // Root's contents are added first, then each member in R-group and member order.
    root.fillSelectionMolecule(selmol);

    // for each R-group's members
    for (int i = 0; i < getRgroupCount(); ++i)
    {
      for (int j = 0; j < getRgroupMemberCount(i); ++j)
        getRgroupMember(i, j).fillSelectionMolecule(selmol);
    }
  }

  /**
   * readObject must mirror this layout field for field: version byte, root, R-group count, then for
   * each R-group the member count, the members, the two id shorts, the restH byte and the range
   * string, and finally the state flags.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    // Version 1 is written; readObject also accepts 0.
    int stateVer = 1;
    out.writeByte(stateVer);
    out.writeObject(getRoot());

    int rgn = getRgroupCount();
    out.writeInt(rgn);

    for (int i = 0; i < rgn; ++i)
    {
      int rgm = getRgroupMemberCount(i);
      out.writeInt(rgm);

      for (int j = 0; j < rgm; ++j)
        out.writeObject(getRgroupMember(i, j));

      // The R-logic word is split into its id fields and restH bit; for 0x1083 this writes 3, 2
      // and 1.
      int rl = getRlogic(i);
      int rl0 = rl&RG_ID_MASK;
      int rl1 = (rl&RG_ID2_MASK)>>RG_ID2_OFF;
      boolean resth = (rl&RG_RESTH) != 0;

      out.writeShort(rl0); // R-group id LSD
      out.writeShort(rl1); // R-group id MSD
      out.writeByte(resth ? 0x01 : 0); // restH flag
      out.writeObject(getRlogicRange(i));
    }
    // Written last, after all R-groups, matching the order readObject expects.
    out.writeInt(stateFlags);
  }

  private void readObject(ObjectInputStream in)
    throws ClassNotFoundException, IOException
  {
    byte version = in.readByte();
    // Versions above 1 are rejected before any further field is read.
    if (version > 1)
      throw new IOException("Cannot deserialize RgMolecule with future version"+
                            " ("+version+")");

    // Transient fields start at their defaults on deserialization, so with a count of 0 the
    // vectors stay null.
    root = (Molecule)in.readObject();
    int rgnum = in.readInt();

    if (rgnum != 0)
    {
      rgroupMembers = new Vector();
      rgroupLogics = new Vector();
      rlogicRanges = new Vector();

      for (int i = 0; i < rgnum; ++i)
      {
        Vector rgroupid = new Vector();
        rgroupMembers.addElement(rgroupid);
        int rgmembnum = in.readInt();
        for (int j = 0; j < rgmembnum; ++j)
        {
          Molecule rgm = (Molecule)in.readObject();
          rgroupid.addElement(rgm);
        }
        short rl0 = in.readShort();
        short rl1 = in.readShort();
        byte restH = in.readByte();
        
        // Rebuilds the word from the two shorts and the flag byte, each field masked to its bits:
        // 3, 2 and 1 give 3 | 0x80 | 0x1000 = 0x1083.
        int rlogi = rl0&RG_ID_MASK | ((rl1<<RG_ID2_OFF)&RG_ID2_MASK);
        if ((restH&0x01) != 0)
          rlogi |= RG_RESTH;

        rgroupLogics.addElement(new Integer(rlogi));
        String rlrange = (String)in.readObject();
        rlogicRanges.addElement(rlrange);
      }
    }
    stateFlags = in.readInt();

    // Version 0 streams carry one more long after the flags, which is read and discarded.
    if (version == 0)
      in.readLong(); // version 0 state has an extra long value
  }

  public void implicitizeHydrogens(int pHmethod)
  {
    // Hydrogens are made implicit in root and then in each member.
    getRoot().implicitizeHydrogens(pHmethod);
    for (int i = 0; i < getRgroupCount(); ++i)
    {
      for (int j = 0; j < getRgroupMemberCount(i); ++j)
      {
        Molecule rgroup = getRgroupMember(i, j);
        rgroup.implicitizeHydrogens(pHmethod);
      }
    }
  }

  static Class loadClass(String className)
  {
    try {
      // The checked ClassNotFoundException is rethrown as NoClassDefFoundError, an Error, so
      // callers need no handler.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
