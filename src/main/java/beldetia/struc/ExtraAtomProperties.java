package beldetia.struc;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class containing extra molecular atom properties. */

public class ExtraAtomProperties implements Serializable {
   private static final long serialVersionUID = 7322033412129514023L;

   // standard atom properties
   public static final int ATNO_MIN = 200; ///< the minimum accepted property type value.

   public static final int SMARTS_H = 200; ///< A key to the hidden atom property containing the H constraint of SMARTS query features
   public static final int SMARTS_VAL = 201; ///< A key to the hidden atom property containing the valence constraint of SMARTS query features
   public static final int SMARTS_CONN = 202; ///< A key to the hidden atom property containing the explicit connectivity constraint of SMARTS query features
   public static final int SMARTS_RINGS = 203; ///< A key to the hidden atom property containing the ring membership (number of smallest SSSR rings) constraint of SMARTS query features
   public static final int SMARTS_SRS = 204; ///< A key to the hidden atom property containing the ring size constraint of SMARTS query features
   public static final int SMARTS_ALIPHATIC = 205; ///< A key to the hidden atom property containing the aliphatic/aromatic constraint of SMARTS query features. The constraint is stored in a Boolean object: TRUE = aliphatic; FALSE =aromatic
   public static final int SMARTS_AROMATIC = 206; ///< A key to the hidden atom property containing the aliphatic/aromatic constraint of SMARTS query features. The constraint is stored in a Boolean object: TRUE = aliphatic; FALSE =aromatic
   public static final int SMARTS_STRING = 207; ///< A key to the hidden atom property containing the complete SMARTS atom string.

   public static final int ATNO_ALIAS = 208; ///< A key to the standard atom property containing the atom alias.
   public static final int ATNO_AAMAP = 209; ///< A key to the standard atom property containing the atom-to-atom mapping string.
   public static final int ATNO_AIMAP = 210; ///< A key to the standard atom property containing the atom property string.
   public static final int ATNO_MAX = 210; ///< the maximum accepted property type value.

   // MDL SPECIFIC PROPERTIES

   ///< A key to the MDL molfile-specific standard atom property containing the substituent property
   public static final int MDL_SUBST = 211;

   ///< A key to the MDL molfile-specific standard atom property containing the ring bond count atom property
   public static final int MDL_RBCNT = 212;

   ///< A key to the MDL molfile-specific standard atom property containing the "unsaturated" atom flag.
   public static final int MDL_UNSAT = 213;

   // -- SMARTS properties
   ///< A key to the standard atom property containing extra (implicit or explicitly defined) H constraint of SMARTS query features
   public static final int SMARTS_IMP_HYDR = 214;

   ///< A key to the standard atom property containing extra (implicit only) connectivity constraint of SMARTS query features
   public static final int SMARTS_EXP_CONN = 215;

   /**
    * packedFlags layout: valence in bits 0-4, radical 5-6, chirality 7-8, substituent count 9-14,
    * stereo group type 15-16. Setters mask their value, so bits beyond a field's width are
    * silently dropped.
    */
   static final int VALENCE_MASK   = 0x1f;

   static final int RADICAL_SHIFT  = 5;
   static final int RADICAL_MASK   = 3 << RADICAL_SHIFT;

   static final int CHIRALITY_SHIFT = 7;
   static final int CHIRALITY_MASK = 3 << CHIRALITY_SHIFT;

   static final int SUBSTITUENT_SHIFT  = 9;
   static final int SUBSTITUENT_MASK   = 63 << SUBSTITUENT_SHIFT;

   static final int STEREO_GROUP_TYPE_SHIFT = 15;
   static final int STEREO_GROUP_TYPE_MASK   = 3 << STEREO_GROUP_TYPE_SHIFT;

   /**
    * stereoAndCharge layout: charge in bits 0-7, hydrogen count 8-15, stereo group number 16-31.
    */
   static final int CHARGE_SHIFT = 0;
   static final int CHARGE_MASK = 0xff;
   // add this offset to charge value so that charge mask can be used
   private static final int CHARGE_OFFSET = 128;

   static final int HYDROGEN_SHIFT = 8;
   static final int HYDROGEN_MASK = 0xff << HYDROGEN_SHIFT;

   static final int STEREO_GROUP_NUMBER_SHIFT = 16;
   static final int STEREO_GROUP_NUMBER_MASK = 0xffff << STEREO_GROUP_NUMBER_SHIFT;

   // min/max repetition numbers for link nodes
   static final int LOW_16_MASK = 0xffff;

   static final int REPETITION_SHIFT = 16;
   static final int REPETITION_HIGH_MASK = LOW_16_MASK << REPETITION_SHIFT;
   static final int REPETITION_MASK = LOW_16_MASK;

   // outer bonds of link nodes
   static final int OUTER_BOND_SHIFT = 16; // outer bond data is packed to 16 bits
   static final int OUTER_BOND_HIGH_MASK = LOW_16_MASK << OUTER_BOND_SHIFT; // second bond
   static final int ALL_BITS_MASK = 0xffffffff; // bit mask selecting all 32 bits of an int
   static final int INT_BIT_COUNT = 32; // number of bits in an int

   Sgroup sgroup = null;
   short atomicNumber = 0;

   Hashtable properties = null;
   String alias = null;
   String atomValue = null;
   String comment = null;

   long extraFlags = 0;

   // indices of unpaired bonds of link nodes
   private int[] bondIndices = null;

   private int packedFlags = 0;

   // stereochemical group code in the high 16 bits
   // atomic charge in the low 8 bits
   private int stereoAndCharge = CHARGE_OFFSET;

   // link node repetition data, low 16 bits = minimum, high 16 bits = maximum
   private int linkRepetition = 0;

   // link node outer bonds, first in low 16 bits, second in high 16 bits; or, if there is only one bond, it is in the low 16 bits
   private int outerBonds = 0;

   Object getProperty(String name) {
      return (properties != null) ? properties.get(name) : null;
   }

   /**
    * Returns -1 when the property is absent. A value that is not an Integer makes the cast throw
    * ClassCastException.
    */
   int getIntProperty(String name) {
      Integer intSetting = (properties != null) ? (Integer)properties.get(name) : null;
      return (intSetting != null) ? intSetting.intValue() : -1;
   }

   /**
    * Returns a copy of the bond indices of the unpaired bonds of a link node atom. */

   int[] getBondIndices() {
      // An empty array is reported as null. Callers get a copy, so changing it leaves this object
      // unchanged.
      if (bondIndices == null || bondIndices.length == 0) {
         return null;
      }
      int[] bidx = new int[bondIndices.length];
      for (int i = 0; i < bondIndices.length; ++i) {
         bidx[i] = bondIndices[i];
      }
      return bidx;
   }

   /**
    * Sets up the indices of the unpaired bonds of a link node atom.
    * Only the first <code>bondCount</code> bond indices of
    * <code>bidx</code> are copied. */

   void setBondIndices(int[] bidx, int bondCount) {
      // A null array or a count of zero or less clears the indices. A count above bidx.length
      // throws ArrayIndexOutOfBoundsException.
      if (bidx == null || bondCount <= 0) {
         bondIndices = null;
      } else {
         bondIndices = new int[bondCount];
         for (int i = 0; i < bondCount; ++i) {
            bondIndices[i] = bidx[i];
         }
      }
   }

   /**
    * Sets up the indices of the unpaired bonds of a link node atom.
    *
    * @param bidx array of the indices of the unpaired bonds of a link node
    *  */

   void setBondIndices(int[] bidx) {
      if (bidx != null) {
         setBondIndices(bidx, bidx.length);
      } else {
         setBondIndices(null, 0);
      }
   }

   /**
    * Sets a property, or removes it if the value is null. */

   void setProperty(String name, Object value) {
      Hashtable ht = properties;
      // The table is dropped once its last entry goes, so no entries always means properties is
      // null. valuesEqual treats null and an empty table as different.
      if (value == null) {
         if (ht != null) {
            ht.remove(name);
            if (ht.isEmpty()) {
               properties = null;
            }
         }
      } else {
         if (ht == null) {
            ht = new Hashtable();
            properties = ht;
         }
         ht.put(name, value);
      }
   }

   /**
    * Whether the atom has a significant property key or an alias. */

   boolean hasSignificantProperties() {
      return hasSignificantKey() || (alias != null);
   }

   /**
    * Only the single-letter keys listed below and the key "rb" count. Keys must be Strings, or the
    * cast throws.
    */
   private boolean hasSignificantKey() {
      if (properties == null) {
         return false;
      }
      for (Enumeration e = properties.keys(); e.hasMoreElements(); ) {
         String key = (String)e.nextElement();
         if (key.length() == 1) {
            char c = key.charAt(0);
            switch (c) {
               case 'H':
               case 'h':
               case 'D':
               case 'a':
               case 'c':
               case 'r':
               case 's':
               case 'u':
               case 'R':
               case 'X':
                  return true;
            }
         } else if ("rb".equals(key)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns the valence of the atom. */

   int getValence() {
      // Stored as valence minus one, so 5 bits cover 1..32 and a zeroed field reads as valence 1.
      return (packedFlags & VALENCE_MASK) + 1;
   }

   void setValence(int valence) {
      packedFlags = (packedFlags & ~VALENCE_MASK) | (valence - 1);
   }

   int getRadical() {
      return (packedFlags & RADICAL_MASK) >> RADICAL_SHIFT;
   }

   void setRadical(int radical) {
      packedFlags = (packedFlags & ~RADICAL_MASK) |
              ((radical << RADICAL_SHIFT) & RADICAL_MASK);
   }

   int getChirality() {
      return (packedFlags & CHIRALITY_MASK) >> CHIRALITY_SHIFT;
   }

   void setChirality(int chirality) {
      packedFlags = (packedFlags & ~CHIRALITY_MASK) |
              ((chirality << CHIRALITY_SHIFT) & CHIRALITY_MASK);
   }

   /**
    * Returns the stereogroup type of a stereocenter atom. */

   public int getStereoGroupType() {
      return (packedFlags & STEREO_GROUP_TYPE_MASK) >> STEREO_GROUP_TYPE_SHIFT;
   }

   /**
    * Sets up the stereogroup type of a stereocenter atom. */

   public void setStereoGroupType(int type) {
      packedFlags = (packedFlags & ~STEREO_GROUP_TYPE_MASK) | ((type << STEREO_GROUP_TYPE_SHIFT) & STEREO_GROUP_TYPE_MASK);
   }

   /**
    * Returns the stereo group number of a stereocenter atom, starting from 1. */

   public int getStereoGroupNumber() {
      // Stored as number minus one, so a zeroed field reads as group 1.
      return ((stereoAndCharge & STEREO_GROUP_NUMBER_MASK) >>> STEREO_GROUP_NUMBER_SHIFT) + 1;
   }

   /**
    * Sets up the stereo group number of a stereocenter atom. */

   public void setStereoGroupNumber(int n) {
      // Numbers below 1 are rejected. Larger values keep only the 16 bits that fit.
      if (n < 1) {
         throw new IllegalArgumentException("Invalid stereochemical group number " + n);
      }
      stereoAndCharge = (stereoAndCharge & ~STEREO_GROUP_NUMBER_MASK) | (((n - 1) << STEREO_GROUP_NUMBER_SHIFT) & STEREO_GROUP_NUMBER_MASK);
   }

   int getSubstituentCount() {
      return (packedFlags & SUBSTITUENT_MASK) >> SUBSTITUENT_SHIFT;
   }

   void setSubstituentCount(int subcount) {
      packedFlags = (packedFlags & ~SUBSTITUENT_MASK) |
              ((subcount << SUBSTITUENT_SHIFT) & SUBSTITUENT_MASK);
   }

   int getCharge() {
      // Stored as charge + 128 in 8 bits, giving -128..127. Charge -1 is stored as 127.
      // Out-of-range values wrap: 200 becomes 328 & 0xff = 72 and reads back as -56.
      return ((stereoAndCharge & CHARGE_MASK) >> CHARGE_SHIFT) - CHARGE_OFFSET;
   }

   void setCharge(int charge) {
      stereoAndCharge = (stereoAndCharge & ~CHARGE_MASK) |
              (((charge + CHARGE_OFFSET) << CHARGE_SHIFT) & CHARGE_MASK);
   }

   /**
    * Gets the stored hydrogen count. */

   int getHydrogenCount() {
      return (stereoAndCharge & HYDROGEN_MASK) >> HYDROGEN_SHIFT;
   }

   /**
    * Sets the stored hydrogen count and removes the "H" property. */

   void setHydrogenCount(int hcount) {
      setHydrogenCountBits(hcount);
      if (properties != null) {
         properties.remove("H");
      }
   }

   /**
    * Changes only the bits and leaves the "H" property alone. Counts above 255 keep their low 8
    * bits.
    */
   void setHydrogenCountBits(int hcount) {
      stereoAndCharge = (stereoAndCharge & ~HYDROGEN_MASK)
              | ((hcount << HYDROGEN_SHIFT) & HYDROGEN_MASK);
   }

   /**
    * Returns the minimum repetition of a link node. */

   int getLinkNodeMinRepetition() {
      return (linkRepetition & LOW_16_MASK) + 1; // low 16 bits = one less than the minimum repetition number
   }

   /**
    * Sets the minimum repetition of a link node. */

   void setLinkNodeMinRepetition(int minRepetition) throws IllegalArgumentException {
      // The value is stored minus one in 16 bits, which allows 1..65536.
      if (minRepetition < 1 || minRepetition > (1 << REPETITION_SHIFT)) {
         throw new IllegalArgumentException("illegal link node minimum repetition value " + minRepetition);
      }
      linkRepetition = (linkRepetition & ~REPETITION_MASK) | (minRepetition - 1);
      // Keeps min <= max: setting min 3 while max is 1 raises max to 3. The nested call sees min
      // == max, so the two setters stop after one round.
      if (getLinkNodeMaxRepetition() < minRepetition) {
         setLinkNodeMaxRepetition(minRepetition);
      }
   }

   /**
    * Returns the maximum repetition of a link node. */

   int getLinkNodeMaxRepetition() {
      // The unsigned shift keeps a maximum above 32768 positive even though it sets the sign bit.
      return (((linkRepetition & REPETITION_HIGH_MASK) >>> REPETITION_SHIFT) + 1); // high 16 bits = one less than the maximum repetition number
   }

   /**
    * Sets the maximum repetition of a link node. */

   void setLinkNodeMaxRepetition(int maxRepetition) throws IllegalArgumentException {
      if (maxRepetition < 1 || maxRepetition > (1 << REPETITION_SHIFT)) {
         throw new IllegalArgumentException("illegal link node maximum repetition value " + maxRepetition);
      }
      linkRepetition = (linkRepetition & REPETITION_MASK) | ((maxRepetition - 1) << REPETITION_SHIFT); // high 16 bits = one less than the maximum repetition number
      // Keeps min <= max by lowering min to the new max.
      if (getLinkNodeMinRepetition() > maxRepetition) {
         setLinkNodeMinRepetition(maxRepetition);
      }
   }

   /**
    * Returns the first (index 0) or second (index 1) outer bond of a link node. */

   int getOuterBondIndex(int index) {
      int bond;
      if (index == 0) {
         bond = outerBonds & LOW_16_MASK;
      } else if (index == 1) {
         bond = (outerBonds & OUTER_BOND_HIGH_MASK) >>> OUTER_BOND_SHIFT;
      } else {
         throw new IllegalArgumentException("illegal link node outer bond index " + index);
      }
      // A stored 0 means no bond, so this returns -1 in that case.
      return bond - 1; // zero means there is no bond, so the code of the nth bond is n+1
   }

   /**
    * Sets the first (index 0) or second (index 1) outer bond of a link node. */

   void setOuterBondIndex(int index, int bond) {
      // -1 clears the slot. Valid bonds are 0..65534, because bond + 1 must fit in 16 bits.
      if (bond < -1 || bond > LOW_16_MASK - 1) {
         throw new IllegalArgumentException("illegal link node outer bond " + bond);
      }
      int lowBits, highBits;
      if (index == 0) {
         lowBits = bond + 1; // zero means there is no bond, so the code of the nth bond is n+1
         highBits = outerBonds & OUTER_BOND_HIGH_MASK;
      } else if (index == 1) {
         lowBits = outerBonds & LOW_16_MASK;
         // Bond 5 in slot 1 is stored as 6 << 16, and the low slot is kept as it was.
         highBits = (bond + 1) << OUTER_BOND_SHIFT; // zero means there is no bond, so the code of the nth bond is n+1
      } else {
         throw new IllegalArgumentException("illegal link node outer bond index " + index);
      }
      outerBonds = lowBits | highBits;
   }

   public boolean equals(Object o) {
      if (!(o instanceof ExtraAtomProperties)) {
         return false;
      }
      ExtraAtomProperties eap = (ExtraAtomProperties)o;
      // atomicNumber and sgroup are not compared.
      return valuesEqual(properties, eap.properties) &&
          valuesEqual(alias, eap.alias) &&
          valuesEqual(atomValue, eap.atomValue) &&
          valuesEqual(comment, eap.comment) &&
          valuesEqual(bondIndices, eap.bondIndices) &&
          extraFlags == eap.extraFlags &&
          packedFlags == eap.packedFlags &&
          stereoAndCharge == eap.stereoAndCharge &&
          linkRepetition == eap.linkRepetition &&
          outerBonds == eap.outerBonds
          ;
   }

   private static boolean valuesEqual(Object o1, Object o2) {
      if (o1 == null && o2 == null) {
         return true;
      }
      if (o1 == null || o2 == null) {
         return false;
      }
      if (o1 instanceof Hashtable) {
         if (!(o2 instanceof Hashtable)) {
            return false;
         }
         Hashtable ht1 = (Hashtable)o1;
         Hashtable ht2 = (Hashtable)o2;
         if (ht1.size() != ht2.size()) {
            return false;
         }
         // Sizes are already equal, so checking each key of ht1 against ht2 is enough. Hashtable
         // holds no null values, so a key missing from ht2 fails through equals(null).
         for (Enumeration e = ht1.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            if (!ht1.get(key).equals(ht2.get(key))) {
               return false;
            }
         }
         return true;
      } else if (o1 instanceof int[]) {
         if (!(o2 instanceof int[])) {
            return false;
         }
         int[] i1 = (int[])o1;
         int[] i2 = (int[])o2;
         if (i1.length != i2.length) {
            return false;
         }
         for (int i = 0; i < i1.length; ++i) {
            if (i1[i] != i2[i]) {
               return false;
            }
         }
         return true;
      } else {
         return o1.equals(o2);
      }
   }

   /**
    * The properties table is cloned, but its values are shared. sgroup is not copied.
    */
   public Object clone() {
      ExtraAtomProperties cloned = new ExtraAtomProperties();

      cloned.atomicNumber = atomicNumber;

      cloned.properties =
              (properties != null) ? (Hashtable)properties.clone() : null;
      cloned.bondIndices = getBondIndices();

      cloned.alias = alias;
      cloned.atomValue = atomValue;
      cloned.comment = comment;

      cloned.extraFlags = extraFlags;

      cloned.stereoAndCharge = stereoAndCharge;
      cloned.packedFlags = packedFlags;
      cloned.linkRepetition = linkRepetition;
      cloned.outerBonds = outerBonds;

      return cloned;
   }

   /**
    * Copies the properties of the given object that are not set in this one. */

   public void merge(ExtraAtomProperties eap) {
      if (eap == null) {
         return;
      }
      if (atomicNumber == 0) {
         atomicNumber = eap.atomicNumber;
      }
      if (bondIndices == null) {
         bondIndices = eap.getBondIndices();
      }
      if (alias == null) {
         alias = eap.alias;
      }
      if (atomValue == null) {
         atomValue = eap.atomValue;
      }
      if (comment == null) {
         comment = eap.comment;
      }
      if (extraFlags == 0) {
         extraFlags = eap.extraFlags;
      }
      if (getCharge() == 0) {
         setCharge(eap.getCharge());
      }
      // A hydrogen count of 0 counts as unset only if no "H" property sets it otherwise.
      // setHydrogenCount also removes "H".
      if (getHydrogenCount() == 0 && (properties == null || !properties.containsKey("H"))) {
         setHydrogenCount(eap.getHydrogenCount());
      }
      // This reads this object's own type, before the type is merged further down.
      if (getStereoGroupType() <= 1) {
         setStereoGroupNumber(eap.getStereoGroupNumber());
      }
      if (getValence() == 1) {
         setValence(eap.getValence());
      }
      if (getRadical() == 0) {
         setRadical(eap.getRadical());
      }
      // Chirality and substituent count are copied together.
      if (getChirality() == 0) {
         setChirality(eap.getChirality());
         setSubstituentCount(eap.getSubstituentCount());
      }
      if (getStereoGroupType() == 0) {
         setStereoGroupType(eap.getStereoGroupType());
      }
      // A zero here means min and max repetition are both 1. In that case the outer bonds are
      // copied with the repetition data.
      if (linkRepetition == 0) {
         linkRepetition = eap.linkRepetition;
         outerBonds = eap.outerBonds;
      }
      if (eap.properties != null) {
         if (properties != null) {
            // Existing keys keep their own values, and only missing keys are added.
            for (Enumeration e = eap.properties.keys(); e.hasMoreElements(); ) {
               String key = (String)e.nextElement();
               if (!properties.containsKey(key)) {
                  setProperty(key, eap.getProperty(key));
               }
            }
         } else {
            properties = (Hashtable)eap.properties.clone();
         }
      }
      properties = (properties != null) ? (Hashtable)properties.clone() : null;
   }
}
