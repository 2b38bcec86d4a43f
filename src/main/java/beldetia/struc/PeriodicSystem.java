package beldetia.struc;

import beldetia.marvin.util.Environment;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.StringTokenizer;
import java.util.zip.ZipInputStream;

/**
 * Contains information on chemical elements and their isotopes.
 * The class stores atomic number, symbol, name, mass for natural isotopes,
 * and masses, abundances for isotopes.
 */

public class PeriodicSystem {
    /**
     * Resource read by loadRadii: the first line holds the row count and the second line is
     * skipped. Each row is tab-separated: atomic number, symbol, atomic radius, covalent radius
     * and van der Waals radius.
     */
    private static final String elementsZipPath = "/beldetia/elements.zip";
    /**
     * Resource read by loadIsotopes: the first line holds the isotope count and the second line is
     * skipped. Each row is tab-separated: atomic number, mass number minus atomic number, mass and
     * abundance.
     */
    private static final String isotopesZipPath = "/beldetia/isotopes.zip";
    private static final String[] names;
    private static final String[] symbols;
    private static final double[] masses;
    private static double[] isotopeMasses;
    /**
     * Mass number = Z + delta; e.g. Z 6 with delta 7 gives mass number 13.
     */
    private static int[] isotopeDeltas; // delta from the natural atomic number
    private static double[] isotopeAbundances;
    private static int[] isotopeCounts; // number of isotopes for an atom with index Z - 1
    private static int[] isotopeStartIndices; // the index of the first isotope
    /**
     * The row with the highest abundance of each element (the first row if all are 0).
     */
    private static int[] mostFrequentIsotopes; // the index of the most frequent isotope

    private static double[] atomicRadii;
    private static double[] covalentRadii;
    private static double[] vanDerWaalsRadii;

    /**
     * Indexed by letter - 'A'; holds Z for one-letter symbols, and 0 where no element has that
     * symbol.
     */
    private static int[] atomicNumbersBySymbol1;
    /**
     * Indexed by 26 * (first letter - 'A') + (second letter - 'a'); e.g. "He" gives 26*7+4 = 186.
     * 0 means no element.
     */
    private static int[] atomicNumbersBySymbol2;

    /**
     * Lazy-load flags; the radius and isotope arrays stay null until the first getter call that
     * needs them.
     */
    private static boolean radiiLoaded = false;

    private static boolean isotopesLoaded = false;

    static {
        StringTokenizer tokenizer;
        int i;

        // symbols
        String symbols_str =
                "H " + "He" +
                "Li" + "Be" + "B " + "C " + "N " + "O " + "F " + "Ne" +
                "Na" + "Mg" + "Al" + "Si" + "P " + "S " + "Cl" + "Ar" +
                "K " + "Ca" + "Sc" + "Ti" + "V " + "Cr" + "Mn" + "Fe" + "Co" + "Ni" + "Cu" + "Zn" + "Ga" + "Ge" + "As" + "Se" + "Br" + "Kr" +
                "Rb" + "Sr" + "Y " + "Zr" + "Nb" + "Mo" + "Tc" + "Ru" + "Rh" + "Pd" + "Ag" + "Cd" + "In" + "Sn" + "Sb" + "Te" + "I " + "Xe" +
                "Cs" + "Ba" + "La" + "Ce" + "Pr" + "Nd" + "Pm" + "Sm" + "Eu" + "Gd" + "Tb" + "Dy" + "Ho" + "Er" + "Tm" + "Yb" + "Lu" + "Hf" + "Ta" + "W " +
                "Re" + "Os" + "Ir" + "Pt" + "Au" + "Hg" + "Tl" + "Pb" + "Bi" + "Po" + "At" + "Rn" +
                "Fr" + "Ra" + "Ac" + "Th" + "Pa" + "U " + "Np" + "Pu" + "Am" + "Cm" + "Bk" + "Cf" + "Es" + "Fm" + "Md" + "No" + "Lr" +
                "Rf" + "Db" + "Sg" + "Bh" + "Hs" + "Mt";
        // Each symbol takes exactly two characters, with one-letter symbols padded by a space. The
        // element count is therefore length / 2, and index i holds Z = i + 1, e.g. "C " at offset
        // 10 gives Z 6.
        symbols = new String[symbols_str.length() / 2];
        for (i = 0; i < symbols.length; i++) {
            symbols[i] = symbols_str.substring(2 * i, 2 * i + 2).trim();
        }

        // names
        tokenizer = new StringTokenizer(
        "Hydrogen Helium "+
        "Lithium Beryllium Boron Carbon Nitrogen Oxygen Fluorine Neon "+
        "Sodium Magnesium Aluminium Silicon Phosphorus Sulfur Chlorine Argon "+
        "Potassium Calcium Scandium Titanium Vanadium Chromium Manganese Iron Cobalt Nickel Copper Zinc Gallium Germanium Arsenic Selenium Bromine Krypton "+
        "Rubidium Strontium Yttrium Zirconium Niobium Molybdenum Technetium Ruthenium Rhodium Palladium Silver Cadmium Indium Tin Antimony Tellurium Iodine Xenon "+
        "Caesium Barium Lanthanum Cerium Praseodymium Neodymium Promethium Samarium Europium Gadolinium Terbium Dysprosium Holmium Erbium Thulium Ytterbium Lutetium "+
        "Hafnium Tantalum Tungsten Rhenium Osmium Iridium Platinum Gold Mercury Thallium Lead Bismuth Polonium Astatine Radon "+
        "Francium Radium "+
        "Actinium Thorium Protactinium Uranium "+
        "Neptunium Plutonium Americium Curium Berkelium Californium Einsteinium Fermium Mendelevium Nobelium Lawrencium "+
        "Rutherfordium Dubnium Seaborgium Bohrium Hassium Meitnerium");
        // The names must be listed in the same order as the symbols. An extra token would throw
        // out of this static block, because no catch surrounds the loop.
        names = new String[symbols.length];
        i = 0;
        while (tokenizer.hasMoreTokens()) {
            names[i] = tokenizer.nextToken();
            i++;
        }

        // masses
        tokenizer = new StringTokenizer(
        "1.00794 4.002602 " +
        "6.941 9.012182 10.811 12.0107 14.00674 15.9994 18.9984032 20.1797 " +
        "22.98977 24.305 26.981538 28.0855 30.973761 32.066 35.4527 39.948 " +
        "39.0983 40.078 44.955910 47.867 50.9415 51.9961 54.938049 55.845 58.93320 58.6934 63.546 65.39 69.723 72.61 74.9216 78.96 79.904 83.80 " +
        "85.4678 87.62 88.90585 91.224 92.90638 95.94 98 101.07 102.90550 106.42 107.8682 112.411 114.818 118.710 121.760 127.60 126.90447 131.29 " +
        "132.90545 137.327 138.9055 140.116 140.90765 144.24 145 150.36 151.964 157.25 158.92534 162.50 164.93032 167.26 168.93421 173.04 174.967 " +
        "178.49 180.9479 183.84 186.207 190.23 192.217 195.078 196.96655 200.59 204.3833 207.2 208.98038 209 210 222 " +
        "223 226 " +
        "227 232.0381 231.03588 238.0289 " +
        "237 244 243 247 247 251 252 257 258 259 " +
        "262 261 262 263 264 265 268");
        // The masses must follow symbol order. If a token fails to parse, the loop stops and that
        // slot and all later ones stay 0.0.
        masses = new double[symbols.length];
        try {
            int index = 0;
            while (tokenizer.hasMoreTokens()) {
                masses[index] = (new Double(tokenizer.nextToken())).doubleValue();
                index++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } /* catch */

        // fill arrays for symbol lookups
        atomicNumbersBySymbol1 = new int[26];
        atomicNumbersBySymbol2 = new int[676];

        int index1 = 0;
        try {
            for (i = 0; i < symbols.length; i++) {
                // Symbols are assumed to be an uppercase letter optionally followed by a lowercase
                // one; other characters would index outside the tables.
                index1 = symbols[i].charAt(0) - 'A';
                if (symbols[i].length() == 1) {
                    atomicNumbersBySymbol1[index1] = i + 1;
                }
                if (symbols[i].length() == 2) {
                    atomicNumbersBySymbol2[26*index1+symbols[i].charAt(1)-'a']=i+1;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } /* catch */
    }

    static Class classCache;

    /**
     * Reads the first zip entry only. Rows may come in any order because each row is placed by its
     * own atomic number.
     */
    private static void loadRadii() {
        ZipInputStream zis = null;
        int i = 0, atomCount = 0;

        // Resolves this class once and caches it, then loads the resource relative to it.
        InputStream is = Environment.getResourceStream(classCache != null ? classCache : (classCache = classForName("beldetia.struc.PeriodicSystem")),elementsZipPath);

        try{
            zis = new ZipInputStream(is);
            zis.getNextEntry();

            Reader reader = new BufferedReader(new InputStreamReader(zis));

            String line = ((BufferedReader)reader).readLine();
            if (line == null){
                throw new FileNotFoundException();
            }
            atomCount = Integer.parseInt(line);
            ((BufferedReader)reader).readLine();
            atomicRadii = new double[atomCount];
            covalentRadii = new double[atomCount];
            vanDerWaalsRadii = new double[atomCount];

            for (i = 0; i < atomCount; i++){
                line = ((BufferedReader)reader).readLine();
                if (line == null){
                    throw new EOFException();
                }
                StringTokenizer stok = new StringTokenizer(line, "\t");
                int j = Integer.parseInt(stok.nextToken()) - 1;
                // skip the symbol column
                stok.nextToken();
                atomicRadii[j] = Double.valueOf(stok.nextToken()).doubleValue();
                covalentRadii[j] = Double.valueOf(stok.nextToken()).doubleValue();
                vanDerWaalsRadii[j] = Double.valueOf(stok.nextToken()).doubleValue();
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Set even when reading threw, so the load is attempted only once; later calls use
        // whatever was read.
        radiiLoaded = true;
    }

    /**
     * All rows of one element must be contiguous. The start index is taken from the element's
     * first row, and lookups scan only the next count rows.
     */
    private static void loadIsotopes() {
        ZipInputStream zis = null;
        int i = 0, isotopeCount = 0;

        int elementCount = getElementCount();

        InputStream is = Environment.getResourceStream(classCache != null ? classCache : (classCache = classForName("beldetia.struc.PeriodicSystem")),isotopesZipPath);

        try{
            zis = new ZipInputStream(is);
            zis.getNextEntry();

            Reader reader = new BufferedReader(new InputStreamReader(zis));

            String line = ((BufferedReader)reader).readLine();
            if (line == null){
                throw new FileNotFoundException();
            }
            isotopeCount = Integer.parseInt(line);
            isotopeMasses = new double[isotopeCount];
            isotopeDeltas = new int[isotopeCount];
            isotopeAbundances = new double[isotopeCount];
            // Per-element tables are sized by the built-in element count, so an atomic number
            // above it in the file throws and ends the read.
            isotopeCounts = new int[elementCount];
            isotopeStartIndices = new int[elementCount];
            mostFrequentIsotopes = new int[elementCount];

            ((BufferedReader)reader).readLine();
            for (i = 0; i < isotopeCount; i++){
                line = ((BufferedReader)reader).readLine();
                if (line == null){
                    throw new EOFException();
                }
                StringTokenizer stok = new StringTokenizer(line, "\t");
                int j = Integer.parseInt(stok.nextToken()) - 1;
                // A zero count marks the first row seen for this element.
                if (isotopeCounts[j] == 0){
                    isotopeStartIndices[j] = i;
                    mostFrequentIsotopes[j] = i;
                }
                isotopeCounts[j]++;
                isotopeDeltas[i] = Integer.parseInt(stok.nextToken());
                isotopeMasses[i] = Double.valueOf(stok.nextToken()).doubleValue();
                isotopeAbundances[i] = Double.valueOf(stok.nextToken()).doubleValue();
                if (isotopeAbundances[i] > isotopeAbundances[mostFrequentIsotopes[j]]){
                    mostFrequentIsotopes[j] = i;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Set even after a failed read, so the file is not read again.
        isotopesLoaded = true;
    }

    /**
     * Returns the global index into the isotope arrays, or -1 when Z is out of range or no listed
     * isotope has that mass number.
     */
    private static int findIsotopeIndex(int atomicNumber, int massNumber){

        if (!isotopesLoaded){
            loadIsotopes();
        }

        if (atomicNumber > 0 && atomicNumber <= getElementCount()){
            for (int i = 0; i < isotopeCounts[atomicNumber - 1]; i++){
                if (atomicNumber + isotopeDeltas[isotopeStartIndices[atomicNumber - 1] + i] == massNumber){
                    return isotopeStartIndices[atomicNumber - 1] + i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Returns the number of elements in the periodic system.
     *
     * @return The number of distinct elements.
     */
    public static int getElementCount() {
        return symbols.length;
    }

    /**
     * Returns the total number of isotopes stored.
     *
     * @return The number of isotopes.
     */
    public static int getIsotopeCount() {

        if (!isotopesLoaded){
            loadIsotopes();
        }

        return isotopeDeltas.length;
    }

    /**
     * Returns the number of isotopes stored for a given element.
     *
     * @param  atomicnumber the atomic number of the element.
     * @return The number of distinct isotopes for the element.
     */
    public static int getIsotopeCount(int atomicnumber) {

        if (!isotopesLoaded){
            loadIsotopes();
        }

        if (atomicnumber > 0 && atomicnumber <= getElementCount()) {
            return isotopeCounts[atomicnumber - 1];
        }
        else {
            return 0;
        }
    }

    /**
     * Returns the mass number given the element and an index into
     * the isotope list for that element.
     *
     * @param  atomicnumber the atomic number of the element.
     * @param  index number of the isotope in the list for the element.
     * @return mass number of the isotope, or 0 if the arguments are out of range.
     */
    public static int getIsotope(int atomicnumber, int index) {

        if (!isotopesLoaded){
            loadIsotopes();
        }

        // Bounds are checked against this element's isotope count, and out-of-range arguments give
        // 0.
        if (atomicnumber > 0 && atomicnumber <= getElementCount() && index >= 0 && index < getIsotopeCount(atomicnumber)) {
            return atomicnumber + isotopeDeltas[isotopeStartIndices[atomicnumber - 1] + index];
        }
        else {
            return 0;
        }
    }

    /**
     * Returns the name of the element with the given atomic number.
     *
     * @param  atomicnumber the atomic number of the element.
     * @return The name of the element or empty String if the atomic number
     * is out of range.
     */
    public static String getName(int atomicnumber) {
        if (atomicnumber > 0 && atomicnumber <= getElementCount())
            return names[atomicnumber - 1];
        else
            return "";
    }

    /**
     * Returns the symbol of the element with the given atomic number.
     *
     * @param  atomicnumber the atomic number of the element.
     * @return The symbol of the element or empty String if the atomic number
     * is out of range.
     */
    public static String getSymbol(int atomicnumber) {
        if (atomicnumber > 0 && atomicnumber <= getElementCount())
            return symbols[atomicnumber - 1];
        else
            return "";
    }

    /**
     * Returns the average atomic mass
     * of the element with the given atomic number.
     *
     * @param  atomicnumber the atomic number of the element.
     * @return The average mass of the element or 0.0 if the atomic number
     * is out of range.
     */
    public static double getMass(int atomicnumber) {
        return getMass(atomicnumber, 0);
    }

    /**
     * Returns the mass of the element with the given atomic number
     * or the atomic number and mass number of an isotope.
     *
     * @param  atomicnumber the atomic number of the element.
     * @param  massnumber the mass number of the isotope. A massnumber of 0 gives the atomic mass of the element.
     * @return The mass of the element, or isotope, otherwise 0.0 if the atomic number or massnumber
     * is out of range.
     */
    public static double getMass(int atomicnumber, int massnumber) {

        // A massnumber of 0 selects the average atomic mass; any other value needs a listed
        // isotope and gives 0.0 otherwise.
        if (atomicnumber > 0 && atomicnumber <= getElementCount()) {
            if (massnumber == 0) {
                return masses[atomicnumber - 1];
            }
            else {
                // Only the isotope branch loads the isotope data; average masses come from the
                // static table.
                return findIsotopeIndex(atomicnumber, massnumber) != -1 ? isotopeMasses[findIsotopeIndex(atomicnumber, massnumber)] : 0.0;
            }
        }
        else {
            return 0.0;
        }
    }

    /**
     * Return the abundance of the isotope with the given atomic number and mass number.
     *
     * @param atomicnumber atomic number.
     * @param massnumber mass number.
     * @return The abundance of the isotope.
     */
    public static double getAbundance(int atomicnumber, int massnumber) {
        int index = findIsotopeIndex(atomicnumber, massnumber);
        // Returns 0.0 both for an unlisted isotope and for an out-of-range atomic number.
        return index != -1 ? isotopeAbundances[index] : 0.0;
    }

    /**
     * Return the mass number of the most frequent isotope for an element.
     *
     * @param atomicnumber atomic number.
     * @return The mass number of the most frequent isotope, or 0 if no isotope is listed.
     */
    public static int getMostFrequentNaturalIsotope(int atomicnumber) {

        if (!isotopesLoaded){
            loadIsotopes();
        }

        int index = -1;

        if (atomicnumber > 0 && atomicnumber <= getElementCount() && isotopeCounts[atomicnumber - 1] > 0){
            index = mostFrequentIsotopes[atomicnumber - 1];
        }
        return index != -1 ? atomicnumber + isotopeDeltas[index] : 0;
    }


    /**
     * Returns the atomic number of an element identified by its symbol.
     * This method is case-insensitive.
     *
     * @param  symbol The chemical symbol.
     * @return The atomic number of the element, -1 if the symbol has an
     *         invalid length or character, 0 if no element has the symbol.
     */
    public static int getAtomicNumber(String symbol){
        int index, symindex;

        // Only symbols of one or two characters are accepted. A null symbol throws here.
        if(symbol.length() < 1 || symbol.length() > 2) return -1;

        index = symbol.charAt(0);
        // 65..90 is 'A'..'Z' and 97..122 is 'a'..'z'. Both cases map to 0..25, which makes the
        // lookup case-insensitive.
        if(index > 64 && index < 91) index -= 65;
        else if(index > 96 && index < 123) index -= 97;
        else return -1;

        if(symbol.length() == 1) return atomicNumbersBySymbol1[index];

        symindex = symbol.charAt(1);
        if(symindex > 64 && symindex < 91) symindex -= 65;
        else if(symindex > 96 && symindex < 123) symindex -= 97;
        else return -1;

        return atomicNumbersBySymbol2[index * 26 + symindex];
    }

    /**
     * Returns the atomic radius for the specified element.
     *
     * @param atomicnumber atomic number.
     * @return atomic radius (1.5 for unknown or invalid atomic
     * numbers)
     */

    public static double getAtomicRadius(int atomicnumber){
        double atomicRadius = 0.0;

        if (!radiiLoaded){
            loadRadii();
        }

        if (atomicnumber > 0 && atomicnumber <= getElementCount()){
            atomicRadius = atomicRadii[atomicnumber - 1];
        }

        // A stored 0.0, like a missing row, is treated as unknown and replaced by the default.
        if (atomicRadius != 0.0) {
            return atomicRadius;
        }
        else {
            return 1.5;
        }
    }

    /**
     * Returns the covalent radius for the specified element.
     *
     * @param atomicnumber atomic number.
     * @return covalent radius (1.5 for unknown or invalid atomic
     * numbers)
     */

    public static double getCovalentRadius(int atomicnumber){
        double covalentRadius = 0.0;

        if (!radiiLoaded){
            loadRadii();
        }

        if (atomicnumber > 0 && atomicnumber <= getElementCount()){
            covalentRadius = covalentRadii[atomicnumber - 1];
        }

        if (covalentRadius != 0.0) {
            return covalentRadius;
        }
        else {
            return 1.5;
        }
    }

    /**
     * Returns the van der Waals radius for the specified element.
     *
     * @param atomicnumber atomic number.
     * @return van der Waals radius (2.0 for unknown or invalid
     * atomic numbers)
     */

    public static double getVanDerWaalsRadius(int atomicnumber){
        double vanDerWaalsRadius = 0.0;

        if (!radiiLoaded){
            loadRadii();
        }

        if (atomicnumber > 0 && atomicnumber <= getElementCount()){
            vanDerWaalsRadius = vanDerWaalsRadii[atomicnumber - 1];
        }

        // A stored 0.0 or a missing row falls back to 2.0, unlike the 1.5 used for atomic and
        // covalent radii.
        if (vanDerWaalsRadius != 0.0) {
            return vanDerWaalsRadius;
        }
        else {
            return 2.0;
        }
    }

    /**
     * The checked ClassNotFoundException is turned into an unchecked error so that callers inside
     * expressions need no try block.
     */
    static Class classForName(String arg) {

        try {
            return Class.forName(arg);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
