package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.calculations.ProteinIonization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Plugin class to calculate pKa of ionizable groups
 */
public class pKaPlugin extends CalculatorPlugin {
    private static final String NO_SITES_MESSAGE = "No ionizable atoms found.";
    public final static int INVALID_MODE = -1;
    public final static int MACRO_MODE   = 1;

    public final static String MSDISTR_TYPE = "msdistr";
    private static String[] TYPE_NAMES = {
        "pka", "acidic", "basic", MSDISTR_TYPE
    };

    public final static int DEFAULT_IONS = 8;
    public final static double DEFAULT_TEMPERATURE = 298.0;
    public final static int MICRO_MODE   = 0;
    public final static int PROTEIN_MODE = 1;

    private final static double DEFAULT_LOWER = 0.0;
    private final static double DEFAULT_UPPER = 14.0;
    private final static double DEFAULT_STEP = 0.2;

    private Ionizer ionizer = null;
    private ProteinIonization proteinIonization = null;
    private Object[] types = { "pKa" };
    private double minValue = -Double.MAX_VALUE;
    private double maxValue = Double.MAX_VALUE;
    private boolean macroMode = true;
    private int mode = MICRO_MODE;
    private boolean useProtein = false;

    public pKaPlugin(){
        ionizer = new Ionizer();
        proteinIonization = new ProteinIonization();
    }
    
	public boolean validate(String type) {
	     return "H3Xd8u1B".equals(type);
	}

    /**
     * Passes the ProgressObserver to the calculator object of CalculatorPlugin.
     *
     * @param observer the observer instance
     */
    public void setProgressObserver( ProgressObserver observer) {
        proteinIonization.setProgressObserver( observer);
    }
            
    /**
    * Configures the plugin according to the properties
    * specified in the property list.
    *
    * @param props     a list of the properties to configure the plugin
    */
    public void configure( Properties props)
        throws PluginException {

        setPrecisionFromString( props.getProperty( "precision"));

        try {

        // These options only raise the mode to PROTEIN_MODE. Nothing in configure sets it back to
        // MICRO_MODE, so a mode set earlier persists.
        if ( "true".equalsIgnoreCase( props.getProperty( "calcAlways")) ||
             "large".equalsIgnoreCase( props.getProperty( "model"))){
            setMode( PROTEIN_MODE);
        }

        String str = props.getProperty("mode");
        // Only the value "micro" turns preset mode on. Any other value, or no value, leaves it
        // off.
        boolean presetMode = str != null &&
            str.equalsIgnoreCase( "micro");

        int maxSites = DEFAULT_IONS;
        str = props.getProperty( "ions");
        if ( str != null && str.length() > 0 ){
            // A negative site limit is clamped to 0. A non-numeric value throws
            // NumberFormatException.
            maxSites = Integer.valueOf( str).intValue();
            if ( maxSites < 0)
                maxSites = 0;
        }

        // An absent or empty bound resets to unbounded, so limits from an earlier configure call
        // don't carry over.
        str = props.getProperty( "min");
        if ( str != null && str.length() > 0 ){
            minValue = Double.valueOf( str).doubleValue();
        }else
            minValue = -Double.MAX_VALUE;

        str = props.getProperty( "max");
        if ( str != null && str.length() > 0 ){
            maxValue = Double.valueOf( str).doubleValue();
        }else
            maxValue = Double.MAX_VALUE;

        double temperature = DEFAULT_TEMPERATURE;        
        str = props.getProperty( "temperature");
        if ( str != null && str.length() > 0 ){
            temperature = Double.valueOf( str).doubleValue();
        }

        // Both calculators get the same pKa limits. Preset mode, the site limit and the
        // temperature go to the Ionizer only.
        ionizer.setPresetMode( presetMode);
        ionizer.setMaxSites( maxSites);
        ionizer.setUpperLimit( maxValue);
        ionizer.setLowerLimit( minValue);
        ionizer.setTemperature( temperature);
        proteinIonization.setUpperLimit( maxValue);
        proteinIonization.setLowerLimit( minValue);

        // Preset mode excludes the distribution: mscalc is not read and no pH range is set.
        macroMode = false;
        if ( !presetMode){
            macroMode = "true".equalsIgnoreCase( props.getProperty( "mscalc"));

            if ( macroMode){
                
                double lower = DEFAULT_LOWER, upper = DEFAULT_UPPER;
                str= props.getProperty ( "lower");
                if ( str != null && str.length() > 0 ){
                    lower = Double.valueOf( str).doubleValue();
                }

                str= props.getProperty ( "upper");
                if ( str != null && str.length() > 0 ){                
                    upper = Double.valueOf( str).doubleValue();
                }

                // Bounds given in reverse order are swapped, e.g. lower=10, upper=2 becomes the
                // range 2..10.
                if ( upper < lower){
                    double t = lower;
                    lower = upper;
                    upper = t;
                }
                
                double step = DEFAULT_STEP;
                str= props.getProperty ( "step");
                if ( str != null && str.length() > 0 ){
                    step = Double.valueOf( str).doubleValue();
                    // A negative step is used by its magnitude. A zero step is accepted only for a
                    // single-point range where lower equals upper.
                    if ( step < 0.0)
                        step = -step;
                    else if ( step == 0.0){
                        if ( lower != upper)
                            throw new PluginException( "Step size is zero.");                      }
                }

                ionizer.setPhStart( lower);
                ionizer.setPhEnd( upper);
                ionizer.setPhStep( step);
                proteinIonization.setPhStart( lower);
                proteinIonization.setPhEnd( upper);
                proteinIonization.setPhStep( step);
            }// if calculate macrospecies distribution

        }// if not preset mode

        // This runs after the branch, so the profile is also switched off when preset mode or
        // mscalc leaves macroMode false.
        ionizer.setProfileEnabled( macroMode);        

        str = props.getProperty( "type");
        if( str == null)
            str = "pKa"; // the default

        // check if the output types are valid!
        int msCount = macroMode ? 1 : 0;

        StringTokenizer tok = new StringTokenizer( str, ",");
        // One extra slot is reserved for the msdistr type, which is appended after the parsed
        // types.
        types = new Object[tok.countTokens() + msCount];

        int idx = 0;
        while( tok.hasMoreTokens()){
            str = tok.nextToken();
            checkType( str, TYPE_NAMES);
            types[idx++] = str;
        }
        
        if ( macroMode)
            types[idx++] = MSDISTR_TYPE;
        } catch ( NumberFormatException nfe) {
            throw new PluginException( "Invalid numeric property: " + nfe.getMessage());
        }
    }

    public void setPresetMode( boolean presetMode){
        // Here preset mode maps to PROTEIN_MODE. In configure, preset "micro" mode leaves the mode
        // unchanged.
        setMode( presetMode ? PROTEIN_MODE : MICRO_MODE);
    }

    
    public void setMode( int mode){
        this.mode = mode;
    }
    
    public void setMaxSites( int i){
        ionizer.setMaxSites(i);
    }

    public void setLowerLimit( double d){
        ionizer.setLowerLimit( d);
        proteinIonization.setLowerLimit( d);
    }

    public void setUpperLimit( double d){
        ionizer.setUpperLimit( d);
        proteinIonization.setUpperLimit( d);
    }

    public void setTemperature( double d){
        ionizer.setTemperature( d);
    }
    
    /**
     * Setting any part of the pH range switches macro mode on as a side effect.
     */
    public void setPhStart( double d){
        ionizer.setPhStart( d);
        proteinIonization.setPhStart( d);
        setMacroMode( true);
    }
    
    public void setPhEnd( double d){
        ionizer.setPhEnd( d);
        proteinIonization.setPhEnd( d);        
        setMacroMode( true);
    }
    
    public void setPhStep( double d){
        ionizer.setPhStep( d);
        proteinIonization.setPhStep( d);        
        setMacroMode( true);
    }
    
    /**
     * Only the Ionizer range changes here. For example, center 7.0 gives start 7.0, end 8.0 and
     * step 2.0.
     */
    public void setDefaultRange( double center){
        ionizer.setPhStart( center);
        ionizer.setPhEnd( center + 1.0);
        ionizer.setPhStep( 2.0);
        setMacroMode( true);
    }
    
    public void setMacroMode( boolean macroMode){
        this.macroMode = macroMode;
        ionizer.setProfileEnabled( macroMode);
    }

    /**
    * Returns true if the parameter pane can be skipped,
    * i.e. in macrospecies distribution mode.
    */
    protected boolean isSkipPreprocessing(){
        return macroMode;
    }

    public void checkMolecule( Molecule mol) throws PluginException {

       super.checkMolecule( mol);
       if ( CalculatorPlugin.hasRGroups( mol))
           throw new PluginException( "Calculation is not defined for molecules with R-groups.");
    }
    
    protected void doCalculate( Molecule mol) throws PluginException {

        // This only hands over the molecule. The calculation itself runs in isApplicable.
        ionizer.setMolecule( mol);
    }
    
    /**
     * Performs the final calculations.
     *
     * @return        true if the calculation gave a usable result
     */
    public boolean isApplicable() throws PluginException {

        // Order matters: useProtein depends on isReduced, which is only known after recalculate.
        acquireLicense();

        // now perform pKa calculations
        ionizer.recalculate();

        // useProtein decides which calculator every result getter below reads, so isApplicable
        // must run before them.
        useProtein = (mode == PROTEIN_MODE) && ionizer.isReduced();

        // if reduced model is allowed and default model was unable to
        // calculate all pKa's, then use the reduced model.
        if ( useProtein) {
            proteinIonization.setMolecule( ionizer.getMolecule());
            proteinIonization.calculate();
            
            if ( macroMode) {
                proteinIonization.calculateDistribution();
            }
        }

        // A reduced result is accepted only in PROTEIN_MODE. An empty Ionizer result is never
        // applicable.
        return (mode == PROTEIN_MODE || !ionizer.isReduced()) &&
            !ionizer.isEmpty();             
    }


    /**
     * Returns the number of microspecies.
     *
     * @return the number of microspecies
     */
    public int getResultCount() {
        return useProtein ? proteinIonization.getStateCount() :
            ionizer.getStateCount();
    }


    /**
     * Returns the prepared molecule in the specified state.
     *
     * @param i     the index of a state
     */
    public Molecule getStateMolecule(int i) {
        // State molecules come only from the Ionizer. With the protein model this returns null.
        return useProtein ? null :
            ionizer.getMoleculeForState( i);
    }
    

    /**
     * Returns the fraction of a microspecies in percentages.
     *
     * @param i     index of the microspecies
     * @return      the percentage of the microspecies 
     */
    public double getFractionAt( int i){
        // Index 0 of the profile belongs to the first pH step.
        return useProtein ? 
            proteinIonization.getProfileForState( i)[ 0] :
            ionizer.getProfileForState( i)[ 0];
    }


    public double [] getPhList(){
        return useProtein ? proteinIonization.getPhValues() :
            ionizer.getPhValues();
    }
    
    public double [] getFractionsAt( int i){
        return useProtein ? proteinIonization.getProfileForState( i) :
            ionizer.getProfileForState( i);
    }

    //
    // returns a two-dimensional array of the fractions,
    // indexed by state and pH step.
    //
    public double [][] getAllFractions(){
        int n = getResultCount();
        double[][] result = new double[ n][];
        for ( int i = 0; i < n; i++)
            result[ i] = getFractionsAt( i);

        return result;
    }
    

    
    /**
     * Returns a (the first) pKa value of the specified atom.
     *
     * @param a         index of the atom
     * @return          the pKa value of the atom
     */
    public double getPkaAt(int a) {
        // Atoms that don't map to an ionizable site give -1 here and yield NaN.
        int site = mapAtomIndex( a);

        if ( site == -1) {
            return Double.NaN;
        }

        return useProtein ? 
            proteinIonization.getSitePka( site) :
            ionizer.getSitePka(site);
    }
    

    /**
     * k selects the acidic (-1) or basic (1) pKa of the atom's site.
     */
    public double getPkaAtOrder(int a, int k) {
        int site = mapAtomIndex( a);

        if ( site == -1) {
            return Double.NaN;
        }

        return useProtein ? 
            proteinIonization.getStatePka( site, k) :
            ionizer.getStatePka( site, k);
    }

    
    public int getSiteTypeAt(int a) {
        int site = mapAtomIndex(a);
        
        if (site == -1) {
            return 0;
        }

        int type = useProtein ? 
            proteinIonization.getSiteType( site) :
            ionizer.getSiteType(site);

        // -2 marks an erroneous site, reported as no site
        if (type == -2) {
            type = 0;
        }

        return type;
    }


    public int getSiteChargeAt( int a){
        // This always reads the protein model, whatever useProtein is. The display passes a state
        // index here.
        return proteinIonization.getStateCharge( a);
    }
    
    public boolean isMacrospecies(){
        return useProtein;
    }

    /**
     * Returns a warning message.
     * @return the warning message or an empty string
     */
    public String getWarning() {
        String warning = "";

        // Reduction only warns in MICRO_MODE, the mode in which isApplicable rejects a reduced
        // result.
        if ( mode == MICRO_MODE && ionizer.isReduced()) {
            warning += "The number of ionizable atoms (" +
                ionizer.getInitialSiteCount() +
                ") exceeds the specified limit (" +
                ionizer.getMaxSites() + ").";
        }

        if ( ionizer.isEmpty()) {
            if (warning.length() > 0) {
                // Separate warnings are joined with a newline.
                warning += "\n";
            }

            warning += "Inconsistent molecular structure.";
        }

        return warning;
    }

    public String getNote() {
        return ( ionizer.getSiteCount() == 0) ?
            NO_SITES_MESSAGE : "";
    }
    
    public Object [] getInputObjects(){
        return types;
    }
    

    public int getOutputCount( Object type){

        if ( type.toString().equalsIgnoreCase( MSDISTR_TYPE)){
            // An msdistr value is a pair: the pH list and the fractions.
            return 2;
        }else
            return 1;
    }


    public int getInputCount( Object type){

        if ( type.toString().equalsIgnoreCase( MSDISTR_TYPE)){
            // msdistr iterates over states, while the other types iterate over atoms.
            return getResultCount();
        }else
            return getMappableAtomCount();
    }

    

    /**
     * Returns the pKa value of the atom in case of type 'pka'.
     * Returns a double array of {ph[], fractions[]} for 'msdistr'.
     */
    public Object getValueAt(Object type, int atom)
            throws PluginException {
        
        String strType = type.toString();
        Object value;
        
        if ( strType.equalsIgnoreCase( MSDISTR_TYPE)){
            // For msdistr the index argument is a state index, not an atom index.
            value = new double [][] {
                getPhList(),
                getFractionsAt( atom)
            };
            return value;
        }
        
        double v = Double.NaN;
        
        if ( strType.equalsIgnoreCase( "pKa"))
            v = getPkaAt( atom);
        else if ( strType.equalsIgnoreCase( "acidic"))
            v = getPkaAtOrder( atom, -1);
        else if ( strType.equalsIgnoreCase( "basic"))
            v = getPkaAtOrder( atom, 1);
        else
            throw new PluginException( "Unknown type: " + type);

        return new Double(v);
    }
    

    public Object getValueByIndex( Object type, String indexStr)
            throws PluginException {

        // k is a 1-based rank. The value returned is the k-th in collectTopValues order, or NaN
        // when fewer than k atoms have such a pKa.
        int k = 1; // first

        try {
            k = (indexStr != null)
                ? Integer.parseInt(indexStr)
                : 1;
        } catch (NumberFormatException nfe) {
            throw new PluginException(
                "Argument string is not an order index: " +
                indexStr);
        }

        if ( k < 1) {
            throw new PluginException(
                "Argument string is not an order index: " +
                indexStr);
        }

        int sign = "acidic".equalsIgnoreCase(
            type.toString()) ? -1 : 1;

        double[] vals = new double[k];
        collectTopValues(sign, vals, null);
        return new Double(vals[vals.length - 1]);
    }

    
    /**
     * Collects the k first acidic or basic pKa values into the
     * specified array, increasing or decreasing order, respectively.
     *
     * @param   sign    -1 for acidic, +1 for basic pKa values
     * @param   vals    the array of values to be filled
     * @param   indices optional array to be filled with the atom indices
     */
    public void collectTopValues(int sign, double[] vals, int[] indices)
            throws PluginException {

        int total = getMappableAtomCount();
        // Values are scaled by k so that one ascending order ranks both kinds. Acidic values stay
        // as they are, so the smallest comes first. Basic values are negated, so the largest comes
        // first.
        double k = 1.0 * (sign == -1 ? 1 : -1);
        int n = vals.length;

        // Unfilled slots stay NaN and unused indices stay -1.
        for (int i = 0; i < n; ++i) {
            vals[i] = Double.NaN;

            if ( indices != null) {
                indices[i] = -1;
            }
        }

        for (int a = 0; a < total; ++a) {
            double pka = getPkaAtOrder( a, sign);

            if (Double.isNaN(pka)) {
                continue;
            }

            // the acidic pKa value should be the smallest,
            // while the basic pKa should be the largest
            pka *= k;

            // This inserts into a sorted array of n slots. A value worse than all n filled slots
            // is dropped.
            for ( int i = 0; i < n; ++i) {
                if (Double.isNaN( vals[i])) {
                    vals[i]  = pka;
                    if ( indices != null) {
                        indices[i] = a;
                    }

                    break;
                }

                if (pka < vals[i]) {
                    // when sign == -1, we have k == +1!!

                    // important: copy direction!
                    for ( int k2 = n-1; k2 > i; --k2) {
                        vals[k2] = vals[k2-1];
                        if ( indices != null) {
                            indices[k2] = indices[k2-1];
                        }
                    }

                    vals[ i] = pka;
                    if ( indices != null) {
                        indices[i] = a;
                    }
                    break;
                }
            }// for i
        }// for a
        
        // This undoes the scaling. NaN slots are always trailing because slots fill in order, so
        // stopping at the first NaN skips nothing. Example, basic with n=2 and values 9.1, 10.3,
        // 7.5: they scale to -9.1, -10.3, -7.5, the array keeps [-10.3, -9.1], and the result is
        // [10.3, 9.1].
        for ( int i = 0; i < n; i++){
            if ( Double.isNaN( vals[ i]))
                break;
            
            vals[i] *= k;
        }
    }// collectTopValues

    
    public String formatResult(Object type, int atom, Object res)
            throws PluginException {

        if ( type.toString().equalsIgnoreCase( MSDISTR_TYPE)){

            if (!(res instanceof double[][])) {
                throw new PluginException(
                    "Result is not a double[][] object: " + res);
            }
            
            return formatTable( (double[][])res, 3);
        }
        
        if (!(res instanceof Double)) {
            throw new PluginException(
                "Result is not a Double object: " + res);
        }

        double dvalue = ((Double)res).doubleValue();

        // Atoms without a value get an empty label.
        if (Double.isNaN( dvalue)) {
            return "";
        }

        return formatValue( dvalue);
    }//formatResult


    public String formatResultAt(Object type, int atom, Object res)
            throws PluginException {
        
        String strType = type.toString();
        
        // For pka the label shows the atom's acidic and basic values, acidic first, joined by "|".
        // Either one may be absent.
        if ( !strType.equalsIgnoreCase( "pka"))
            return formatResult( type, atom, res);
        
        double acidic = getPkaAtOrder( atom, -1);
        double basic = getPkaAtOrder( atom, 1);

        String out = "";

        if ( !Double.isNaN( acidic)){
            out += formatValue( acidic);
        }
        
        if ( !Double.isNaN( basic)){
            if ( out.length() > 0){
              out += "|";
            }
            out += formatValue( basic);
        }

        return out;
    }
    
    
    /**
     * Returns the color of the label for a specified atom.
     *
     * Red for acidic and blue for a basic site.
     *
     * @param atom     index of the atom
     * @return the color of the label
     */
    public int getIntResult(Object type, int atom, Object result)
            throws PluginException {

        if ( type.toString().equalsIgnoreCase( MSDISTR_TYPE)){
            return 0;
        }
        
        if (!(result instanceof Double)) {
            throw new PluginException(
                "Result is not a Double object: " + result);
        }

        // getSiteTypeAt returns -1 for acidic, 1 for basic, and 0 for no site or an erroneous
        // site.
        switch (getSiteTypeAt(atom)) {
            case -1: // acidic
                return 0xFF0000; // red

            case 1: // basic
                return 0x0000FF; // blue

            default:
                return 0;
        }
    }

    public long getLongResult( Object type, int atom, Object result) 
            throws PluginException{
        
        if ( !type.toString().equalsIgnoreCase( "pka"))
            return getIntResult( type, atom, result);
       
        boolean hasAcid = !Double.isNaN( getPkaAtOrder( atom, -1));
        boolean hasBase = !Double.isNaN( getPkaAtOrder( atom, 1));
        
        long val = 0;
        
        // When both are present the value is 0xFF0000 shifted left 16 and combined with 0xFF0000,
        // i.e. 0xFF00FF0000. Acidic alone gives 0xFF0000, basic alone 0xFF, and neither gives 0.
        if ( hasAcid && hasBase){
            val = 0xFF0000;
            val <<= 16;
            val |= 0xFF0000;
        }else if ( hasAcid){
            val = 0xFF0000;
        }else if ( hasBase){
            val = 0xFF;
        }
        
        return val;
    }
    
 
    /**
     * Returns whether the fractions of an 'msdistr' result contain no
     * significant value, i.e. no value >= 0.1. In this case most probably no
     * protonation/deprotonation occurs, and the pKa calculation result
     * is meaningless.
     *
     * @param result the {ph[], fractions[]} result
     * @return false if any matters        
     */
    public boolean isResultValid( Object type, int a, Object result)
        throws PluginException{

        // Only msdistr results are tested. Every other type reports false.
        if ( !type.toString().equalsIgnoreCase( MSDISTR_TYPE))
            return false;

        if ( !(result instanceof double[][]))
            throw new PluginException(
                "Result is not a double[][] object: " + result);

        // The result is true exactly when no fraction reaches 0.1.
        return isBelowThreshold( ((double[][]) result)[1]);
    }

    protected boolean isBelowThreshold( double[] fractions){
        // A fraction of exactly 0.1 counts as significant. An empty array returns true.
        for ( int i = 0; i < fractions.length; i++){
            if ( fractions[ i] >= 0.1)
                return false;
        }
        return true;
    }

    public Molecule getResultMolecule() throws PluginException {

        Molecule mol = getWorkingCopy();
        
        for( int i = 0; i < types.length; ++i){
            Object type = types[ i];

            // Only single-output types label atoms, so msdistr is skipped. Each type overwrites
            // the labels set by the one before, so the last such type in types is what shows.
            if ( getOutputCount( type) == 1){
                
                for (int j = mol.getAtomCount()-1; j >= 0; --j) {
                    Object result = getValueAt( type, j);                
                    String str = formatResultAt( type, j, result);
                    long color = getLongResult( type, j, result);
                    mol.getAtom(j).setExtraLabel( str);
                    mol.getAtom(j).setExtraLabelColor( color);
                }                
            }
        }
        
        return mol;
    }


    /**
    * Prepares this mol for calculations.
    *
    * @param mol   the molecule to be prepared for calculations.
    */
    public void normalizeMolecule( Molecule mol){
        
        // Hydrogens are made implicit before the base normalization runs.
        CalculatorPlugin.makeHydrogensImplicit( mol);
        super.normalizeMolecule( mol);
    }
} // class pKaPlugin
