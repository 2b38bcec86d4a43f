/*
 * Reads a PDB text stream in two passes over the same input and builds a MacroMolecule from it.
 * The first pass tallies chain identifiers, hetero residue names, per-chain residue counts and
 * template atom weights, and the second pass rewinds to the same start position and feeds every
 * record to a MacroMolecule sized from those tallies. Each line is copied into the inner Line
 * buffer, padded with blanks so fixed-column reads past the end see spaces. The record's type
 * entry decides whether a public method named "process" plus the record name is called through
 * reflection in the current pass. Callers must call setInput before read, then may pass the result
 * to convert.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class PDBReader {

        /**
         *  This file contains a parser for PDB files according the
         *  PDB specification.
         */

        public static final int RECORD_NONE = 0;
        /**
         * Doubles as the code Line.readNext returns at end of input, which readRecords and
         * skipToNext test for.
         */
        public static final int RECORD_SINGLE = 1;
        public static final int RECORD_MODEL_FLAG = 0x0000003;
        public static final int RECORD_GLOBAL_FLAG = 0x0000007;
        public static final int RECORD_MASK = 0x0000020;

        /**
         * Colon-separated entries of the form name, cardinality (S, M, G or O, with a trailing C
         * plus a continuation column for continued records), M or O for mandatory, then + or - for
         * whether the handler runs in pass one and pass two. For example "TITLE:SC:10:M:-:-" is a
         * mandatory, single, continued record whose handler runs in neither pass. The entry order
         * is the order checkConsistency expects records in.
         */
        private static final String RECORD_SPEC =
	    "HEADER:S:M:+:+:OBSLTE:SC:10:O:-:-:TITLE:SC:10:M:-:-:CAVEAT:SC:10:O:-:-:COMPND:SC:10:M:+:+:SOURCE:SC:10:M:-:-:KEYWDS:SC:10:M:-:-:EXPDTA:SC:10:M:-:-:AUTHOR:SC:10:M:-:-:REVDAT:M:M:-:-:SPRSDE:SC:10:O:-:-:JRNL:O:O:-:-:REMARK:O:O:-:-:DBREF:M:O:-:+:SEQADV:M:O:-:-:SEQRES:M:O:+:+:MODRES:M:O:+:+:FTNOTE:MC:10:O:-:-:HET:M:O:+:+:HETNAM:MC:10:O:+:+:HETSYN:M:O:-:-:FORMUL:MC:18:O:-:+:HELIX:M:O:-:+:SHEET:M:O:-:+:TURN:M:O:-:+:SSBOND:M:O:-:-:LINK:M:O:-:-:HYDBND:M:O:-:-:SLTBRG:M:O:-:-:CISPEP:M:O:-:-:SITE:M:O:-:-:CRYST1:S:M:-:-:ORIGX1:S:M:-:-:ORIGX2:S:M:-:-:ORIGX3:S:M:-:-:SCALE1:S:M:-:-:SCALE2:S:M:-:-:SCALE3:S:M:-:-:MTRIX1:M:O:-:-:MTRIX2:M:O:-:-:MTRIX3:M:O:-:-:TVECT:M:O:-:-:MODEL:G:O:-:+:ATOM:M:O:+:+:SIGATM:M:O:-:-:ANISOU:M:O:-:-:SIGUIJ:M:O:-:-:TER:G:O:+:+:HETATM:M:O:+:+:ENDMDL:G:O:-:+:CONECT:M:O:+:+:MASTER:S:M:-:-:END:S:M:+:+:";

        /**
         * Sizes RECORD_TYPES, which the static initializer fills once per RECORD_SPEC entry.
         */
        private static final int RECORD_COUNT = 53;

        private static final String LINE_SEPARATOR =
	    System.getProperty("line.separator");

        /**
         * No setter is shown, so checkConsistency returns at once unless this is changed here.
         */
        private boolean strictChecks = false;

        private boolean verbose = false;
        /**
         * When true, handler BadMoleculeExceptions and IOExceptions are reported only if verbose
         * is set, and reading continues.
         */
        private boolean lenient = true;

	/**
	 * Set by processHEADER; if no HEADER was read in pass one, read makes element symbols come
	 * from atom names.
	 */
	private boolean headerSeen = false;
	/**
	 * Per nearest-atom index counters of hydrogens already renamed in the current residue;
	 * assignResidueName indexes it and processATOM zeroes it at each new residue.
	 */
	private int residueChainCounts[] = new int[100];

        /*
         *  Fields describing PDB record formats and allowed record order.
         *
         */

        private static PDBRecordType RECORD_TYPES[] =
	    new PDBRecordType[RECORD_COUNT];

        /**
         * Maps each record name padded to six characters, such as "END   ", to its RECORD_TYPES
         * index, matching the six-character key readNext takes from each line.
         */
        private static Hashtable RECORD_INDEX = new Hashtable();

        /*
         *  Fields describing the file structure for the first pass.
         *
         */

        private boolean chainIdsPending = true;
        /**
         * Chain identifier to a dense index in order of first sight; in pass one it sizes
         * chainAtomCounts and chainAtomWeights and is then handed to the MacroMolecule.
         */
        private Hashtable chainIndexMap = new Hashtable();
        /**
         * Both arrays are grown by ensureChainCapacity to the size of chainIndexMap and are
         * indexed by its values.
         */
        private int chainAtomCounts[] = null;
	private int[] chainAtomWeights = null;
        /**
         * Hetero residue name to dense index, filled in pass one by processHET and processHETATM1;
         * hetCounts is indexed by these values.
         */
        private Hashtable hetIndexMap = new Hashtable();
        private int hetCounts[] = null;
        /**
         * Set by processEND; read clears it before each pass so readRecords stops at END or at end
         * of input.
         */
        private boolean  endReached = false;

        /**
         * Key of the residue last seen, compared by isNewResidue to detect when a new residue
         * starts.
         */
        private char lastChain = ' ';
        private int lastResidueNumber = 0;
        private String lastResidueName = null;
        private char lastInsertionCode = ' ';

        /**
         * Only read by processCONECT in pass one.
         */
        private Hashtable serialToIndex = new Hashtable();
	private Hashtable serialToChain = new Hashtable();


        public static boolean isPDBRecord(String key){
            return RECORD_INDEX.containsKey(key);
        }

        /**
         * Holds one input line at a time and offers column-based readers; the positions passed in
         * are zero-based, so PDB column 13 is position 12.
         */
        private class Line {

            MolInputStream stream = null;

            private char buf[] = new char[80];
            private String text = null;
            private int length = 0;
            private int lineNumber = 0;

            private int recordType = -1;

            private int tokenPos = -1;
            private String tokenDelimiters = null;

            /**
             * The mark with an unlimited read limit lets rewind and seekTo return to this point
             * however far pass one has read.
             */
            public Line(MolInputStream stream){
                this.stream = stream;
		this.stream.mark(Integer.MAX_VALUE);
            }

            public void rewind() throws IOException {
                stream.reset();
		lineNumber = 0;
            }

	    /**
	     * Resets to the mark set in the constructor, then skips fp units forward; read passes the
	     * position taken before pass one so pass two starts on the same line.
	     */
	    public void seekTo(long fp) throws IOException {
                stream.reset();
                stream.skip(fp);
                lineNumber = 0;
	    }

            // Returns 0 for a known record, 1 at end of input, 2 for an unknown record
            public int readNext() throws IOException {
                // Clearing the token state keeps nextToken from continuing on a previous line.
                // Lines shorter than six characters are padded so the substring key always exists,
                // and an unknown key returns 2 while leaving recordType at the last known record.
                tokenPos = -1; // End of any active token action
                tokenDelimiters = null;
                text = stream.readLine();
		if( text == null ) return RECORD_SINGLE;
                lineNumber++;
                length = text.length();
                if( buf.length <= length ) buf = new char[length + 1];
                text.getChars(0, length, buf, 0);
                Arrays.fill(buf, length, buf.length, ' ');
		if( text.length() < 6 ){
		    text = text.concat( "      " );
		}
                Integer type =
		    (Integer)PDBReader.getRecordIndex().get(text.substring(0,6));
                if( type == null ) return 2;
		recordType = type.intValue();
                return 0;
            }

            public int getRecordType(){
                return recordType;
            }

	    /**
	     * Reads a one- or two-digit number ending at pos; a blank at pos yields 1, so the first
	     * line of a continued record counts as number 1. For example with TITLE the position is 9,
	     * and " 2" in positions 8 and 9 gives 2 while "12" gives 12.
	     */
	    public int readIntAt(int pos){
		if( buf[pos] == ' ' ) return 1;
		if( buf[pos-1] == ' ' )return ( buf[pos] - '0' );
		return ( (buf[pos-1] - '0') * 10 + (buf[pos] - '0') );
	    }

            /**
             * Skips blanks from pos and returns the position just past the keyword, or -1 if the
             * first non-blank text differs. For "COMPND   2 CHAIN: A, B;" searching "CHAIN:" from
             * 10 returns the position after the colon.
             */
            public int findAfter(String keyword, int pos){
                while( pos < length && buf[pos] == ' ' ) pos++;
                if( pos == length ) return -1;
                int i = 0;
                while( i < keyword.length() && pos + i < length ){
                    if( buf[pos+i] == keyword.charAt(i) ) i++;
                    else return -1;
                }
                return pos + i;
            }

            /**
             * Skips to the first digit or minus sign, then accumulates digits until a non-digit or
             * the delimiter; -1 means no digit was found. For "MOL_ID: 1;" it returns 1.
             */
            public int readIntUntil(int pos, char delimiter){
                while( pos < length && ! ('0' <= buf[pos] && buf[pos] <= '9') && buf[pos] != '-' ) pos++;
                if( pos == length ) return -1;
                char c = buf[pos];
                int sign = 1;
                if( c == '-'){
                    sign = -1;
                    c = buf[++pos];
                }
                int result = 0;
                while( pos != length && '0' <= c && c <= '9' && c != delimiter ){
                    result = result * 10 + ( c - '0' );
                    pos++;
		    c = buf[pos];
                }
                return sign * result;
	    }

	    /**
	     * Both ends are inclusive; leading blanks are skipped, an optional minus is honoured and
	     * reading stops at the first non-digit, so a blank field returns -1. For "  123" in
	     * positions 6 to 10 the result is 123.
	     */
	    public int readIntBetween(int start, int end){
                while( start < length && start <= end && buf[start] == ' ' ) start++;
                if( start == length || start > end ) return -1;
                char c = buf[start];
                int sign = 1;
                if( c == '-'){
                    sign = -1;
                    c = buf[++start];
                }
                int result = 0;
                while( '0' <= c && c <= '9' && start <= end ){
                    result = result * 10 + ( c - '0' );
                    start++;
		    c = buf[start];
                }
                return sign * result;
	    }

            /**
             * Searches backwards for the last occurrence of the delimiter on the line and returns
             * the trimmed text from pos up to it; with no occurrence, as with the '\0' used by
             * processHETNAM, the trimmed rest of the line is returned.
             */
            public String  readStringUntil(int pos, char delimiter){
                if( pos >= length ) return null;
		int last = length-1;
		while( last >= 0 && buf[last] != delimiter ) last--;
		return last == -1 ? trimmedFrom(pos) : trimmedSubstring(pos, last);
            }

            /**
             * Inclusive end; returns null when the field starts past the line end or is all
             * blanks, and clips to the line when end is past it.
             */
            public String  readStringBetween(int start, int end){
                if( start >= length ) return null;
		return end >= length ?
		    trimmedFrom(start) : trimmedSubstring(start, end+1);
            }

            /**
             * Unlike readStringBetween, blanks are kept, so processATOM can tell a three-blank
             * residue name and read a four-character atom name with its leading space.
             */
            public String  readSubstring(int start, int end){
                if( start >= length ) return null;
		return end >= length ?
		    new String(buf, start, length-start) :
		    new String(buf, start, end+1-start);
            }

	    /**
	     * Here end is exclusive; blanks are stripped from both sides and null is returned for an
	     * empty result.
	     */
	    private String trimmedSubstring(int start, int end){
		while( start < length && start <= end && buf[start] == ' ' )
		    start++;
		while(end <= length && end > start && buf[end-1] == ' ' )
		    end--;
		return start == length || start > end ? null :
		    new String(buf, start, end-start);
	    }

	    private String trimmedFrom(int start){
		return trimmedSubstring(start, length);
	    }

	    /**
	     * Sets up delimiter-separated reading from pos; nextToken pre-increments, hence pos-1.
	     */
	    public String startTokens(int pos, String delimiters){
		tokenPos = pos-1;
		tokenDelimiters = delimiters;
		return nextToken();
            }

	    /**
	     * Skips blanks, then collects characters up to the next delimiter; a token is returned
	     * only if a delimiter follows it before the line ends. For " A, B;" with ",; " the calls
	     * return "A", then "B", then null.
	     */
	    public String nextToken(){
		tokenPos++;
		while( tokenPos < length && buf[tokenPos] == ' ' ) tokenPos++;
		if( tokenPos == length ) return null;
                int startPos = tokenPos;
		while( tokenPos < length &&
		       tokenDelimiters.indexOf(buf[tokenPos])==-1 )tokenPos++;
		if( tokenPos == length ) return null;
                return new String(buf, startPos, tokenPos-startPos);
            }

	    /**
	     * Like nextToken but bounded by endPos inclusive, so a token that reaches endPos is
	     * returned without needing a delimiter; processSEQRES uses 69 to stay inside the residue
	     * name columns.
	     */
	    public String nextTokenUntil(int endPos) {
		if( endPos >= buf.length ) return null;
		tokenPos++;
		while( tokenPos <= endPos && buf[tokenPos] == ' ' ) tokenPos++;
		if( tokenPos > endPos ) return null;
		int startPos = tokenPos;
		while( tokenPos <= endPos &&
                       tokenDelimiters.indexOf( buf[tokenPos]) == -1 )
		    tokenPos++;
		if( tokenPos -1 > endPos ) return null;
		return new String( buf, startPos, tokenPos - startPos);
	    }

	    /**
	     * Positions outside the line read as a blank, which callers treat as an absent chain,
	     * insertion code or flag.
	     */
	    public char charAt(int pos) {
		return pos >= 0 && pos < length ? buf[pos] : ' ';
	    }

	    /**
	     * Accumulates all digits as one integer and divides by ten for each digit after the
	     * decimal point. For "  12.345" the digits give 12345 and divider becomes 1 then 1000,
	     * giving 12.345; a blank field returns 0.
	     */
	    public float readFloat(int start, int end){
                while( start < length && start <= end && buf[start] == ' ' ) start++;
                if( start == length || start > end ) return 0.0f;
                char c = buf[start];
                float result = 0.0f;
		int sign = 1;
		if( c == '-'){
		    sign = -1;
		    c = buf[++start];
		}
                int divider = -1;

		while( start < length && start <= end ){
		    c = buf[start];
		    if( c == '.' ){
			divider = 1;
		    } else {
			if( '0' <= c && c <= '9'){
			    result = result * 10.0f + ( c - '0' );
			    if( divider != -1 ) divider *= 10;
			}
		    }
		    start++;
		}
		return (float)sign * result / divider;
	    }
        } // class Line

        /**
         * Requires setInput first; read saves this value so pass two can seek back to it.
         */
        public long getFilePointer(){
            return reader.stream.getFilePointer();
        }

        /**
         * One parsed RECORD_SPEC entry: its name, the handler method name and a flag word telling
         * cardinality, continuation, mandatory status and the passes that dispatch it.
         */
        private static class PDBRecordType {

            private static final int FLAG_SINGLE          = 0x0000001;
            private static final int FLAG_MULTI           = 0x0000002;
            private static final int FLAG_CONTINUED       = 0x0000004;
            private static final int FLAG_GLOBAL          = 0x0000008;
            private static final int FLAG_OPTIONAL        = 0x0000010;
            private static final int FLAG_MANDATORY       = 0x0000020;
            private static final int FLAG_PLUS_FIRST      = 0x0000040;
            private static final int FLAG_PLUS_SECOND     = 0x0000080;


            public char nameChars[] = new char[7];
            public String recordName = null;
            public String handlerName = null;
            public int flags = 0;
            private int continuationLevel = -1;


	    /**
	     * Consumes five tokens, or six when a continuation column follows, from the tokenizer
	     * shared with the static initializer, so a malformed entry shifts every later entry. For
	     * "FORMUL:MC:18:O:-:+" the flags are multi and continued, continuationLevel is 17, and
	     * only pass two runs the handler. The handler name is built before the name is padded to
	     * six characters.
	     */
	    public PDBRecordType(StringTokenizer tokens){
		recordName = tokens.nextToken();
		recordName.getChars(0, recordName.length(), nameChars, 0);
		handlerName = "process" + recordName;
		while( recordName.length() < 6 ){
		    recordName = recordName + " ";
		}
		boolean plusPossible = false;
		String cardinality = tokens.nextToken();
		switch( cardinality.charAt(0) ){
		case 'S':
		    flags |= FLAG_SINGLE;
		    plusPossible = true;
		    break;
		case 'M':
		    flags |= FLAG_MULTI;
		    plusPossible = true;
		    break;
		case 'G':
		    flags |= FLAG_GLOBAL;
		    break;
		case 'O':
		    flags |= FLAG_OPTIONAL;
		    break;
		default:
		    checkAssertion(false);
		}
		if( plusPossible && cardinality.length() == 2 ){
		    checkAssertion(cardinality.charAt(1) == 'C');
		    flags |= FLAG_CONTINUED;
		    continuationLevel = Integer.parseInt(tokens.nextToken()) -1;
		}
		cardinality = tokens.nextToken();
		checkAssertion(
                    cardinality.length() == 1 &&
                    (cardinality.charAt(0) == 'M' || cardinality.charAt(0) == 'O')
                );
		flags |= cardinality.charAt(0)=='M' ? FLAG_MANDATORY : 0;
		String plus = tokens.nextToken();
		checkAssertion(
                    plus.length() == 1 &&
                    (plus.charAt(0) == '-' || plus.charAt(0) == '+')
                );
		flags |= plus.charAt(0) == '+' ? FLAG_PLUS_FIRST : 0;
		plus = tokens.nextToken();
		checkAssertion(
                    plus.length() == 1 &&
                    (plus.charAt(0) == '-' || plus.charAt(0) == '+')
                );
		flags |= plus.charAt(0) == '+' ? FLAG_PLUS_SECOND : 0;
	    }

            public String getRecordName(){
                return recordName;
            }

            public boolean isSingle(){
                return (flags & FLAG_SINGLE) != 0;
            }

            public boolean isMultiple(){
                return (flags & FLAG_MULTI) != 0;
            }

            public boolean hasContinuation(){
                return (flags & FLAG_CONTINUED) != 0;
            }

            public boolean isGlobal(){
                return (flags & FLAG_GLOBAL) != 0;
            }

            public boolean isOptional(){
                return (flags & FLAG_OPTIONAL) != 0;
            }

            public boolean isMandatory(){
                return (flags & FLAG_MANDATORY) != 0;
            }

            /**
             * Pass 1 tests the first plus flag; any other pass tests the second.
             */
            public boolean isAllowedIn(int pass){
                return pass == 1 ?
                    (flags & FLAG_PLUS_FIRST) != 0 :
                    (flags & FLAG_PLUS_SECOND) != 0;
            }

            public int getContinuation(){
                return continuationLevel;
            }

            void dump() {
                System.out.print(nameChars + ":");
                System.out.print((flags & FLAG_SINGLE) != 0 ? "S" : "");
                System.out.print((flags & FLAG_MULTI) != 0 ? "M" : "");
                System.out.print((flags & FLAG_CONTINUED) != 0 ? "C" : "");
                System.out.print((flags & FLAG_GLOBAL) != 0 ? "G" : "");
                System.out.print((flags & FLAG_OPTIONAL) != 0 ? "O" : "");
                System.out.print((flags & FLAG_MANDATORY) != 0 ? ":M:" : ":O:");
                System.out.print((flags & FLAG_PLUS_FIRST) != 0 ? "+:" : "-:");
                System.out.println((flags & FLAG_PLUS_SECOND) != 0 ? "+:" : "-:");
            }
        } // class PDBRecordType

        /*
         *  Fields describing the file structure for the second pass.
         *
         */

        private char currentChainId = 'A';
        private boolean firstAtom = true;

        private int recordIndex = -1;
        private int previousRecord = -1;
	private int maxRecordSeen = -1;
        private int continuationNumber, previousContinuation;

        private Line reader = null;

        private int pass = 0;
        private boolean useAtomNameElements = false;

        private String pdbId = null;

	private MacroMolecule macroMolecule;
	private boolean moleculeNameSet = false;

	private int hydrogenizeMode = 0;
	private boolean hydrogenizeOn = true;
	private boolean fixBondTypes = false;

	public PDBReader() {
            reader = null;
        }

	public void setInput(MolInputStream input) {
            reader = new Line(input);
        }

	public void setHydrogenize(int hydrogenizeMode) {
	    this.hydrogenizeMode = hydrogenizeMode;
	    if( hydrogenizeMode != 0 ){
		hydrogenizeOn = true;
	    }
	}

	public void setFixBondTypes(boolean fixBondTypes){
	    this.fixBondTypes = fixBondTypes;
	}

        /**
         * Reads forward until end of input or until the line after an END record has been read,
         * since the END test uses the type held before each read. Unknown lines keep the previous
         * type. Returns false only when reading fails.
         */
        public boolean skipToNext(){
            try{
                recordIndex = reader.getRecordType();
                while( reader.readNext() != RECORD_SINGLE &&
		       ! RECORD_TYPES[recordIndex].getRecordName().trim().equals("END")
		     ){
                    recordIndex = reader.getRecordType();
                }
                return true;
            } catch(IOException exc){
                return false;
            }
        }

        /**
         * Pass one returns null if no known record was found. Pass two seeks back to the saved
         * start, resets chain state and builds the MacroMolecule from the pass-one maps and
         * arrays. If pass two ends without END, processEND is still called so the hydrogen flags
         * get set.
         */
        public MacroMolecule read()
                throws IOException, MacroMolecule.BadMoleculeException {
	    long fpStart = getFilePointer();
	    pass = 1;
	    endReached = false;
            // First pass
	    if( ! readRecords() ) return null;

	    if( ! headerSeen ) useAtomNameElements = true;

	    pass = 2;
	    endReached = false;

	    // Second pass
	    reader.seekTo( fpStart );

            currentChainId = 'A';
            firstAtom = true;
            macroMolecule = new MacroMolecule(
                chainIndexMap,
                chainAtomCounts, chainAtomWeights,
                hetIndexMap, hetCounts
            );
	    readRecords();

            if( ! endReached ) processEND();
	    return macroMolecule;
	}

	public void convert(MacroMolecule macro, Molecule mol) {
            mol.clearForImport("pdb");
	    macro.fillMolecule( mol );
	}

	/**
	 * Loops until END sets endReached or the input ends, skipping unknown lines. The continuation
	 * number is read only for continued record types, otherwise it keeps its last value. Without
	 * lenient mode a BadMoleculeException becomes an IOException. The previous record and
	 * maxRecordSeen are kept for checkConsistency.
	 */
	private boolean readRecords() throws IOException {
	    boolean recordFound = false;
	    while( ! endReached ){
                switch( reader.readNext() ){
		case 2:
		    if( verbose )
                        System.err.println( "PDB Error: " +
                            reader.text +
                            " in line " + reader.lineNumber +
                            " is ignored." );
		    continue;
                case RECORD_SINGLE:
                    return recordFound;
		}
		recordFound = true;
		recordIndex = reader.getRecordType();

		if( RECORD_TYPES[recordIndex].hasContinuation() ){
		    continuationNumber = reader.readIntAt(
                            RECORD_TYPES[recordIndex].getContinuation()
                        );
		}
		checkConsistency();
                try{
                    dispatchRecord();
                }catch(MacroMolecule.BadMoleculeException bmExc){
                    if( verbose )
                        System.err.println( "PDB Error: " + bmExc.getMessage() );
		    if( ! lenient ) throw new IOException( bmExc.getMessage() );
                }
		previousRecord = recordIndex;
		previousContinuation = continuationNumber;
		if( previousRecord > maxRecordSeen )
		    maxRecordSeen = previousRecord;
            }
	    return recordFound;
	}

        /**
         *  Calls the appropiate strategy method to process a particular PDB record.
         */

	private void dispatchRecord() throws
            MacroMolecule.BadMoleculeException
        {
	    // Types whose flag for this pass is off are skipped. getMethod with no parameter types
	    // finds only public no-argument handlers, so handlers must stay public and processATOM
	    // resolves to the no-argument overload. A BadMoleculeException from the handler is
	    // rethrown, an IOException is dropped in lenient mode, and any other failure becomes a
	    // RuntimeException.
	    if( ! RECORD_TYPES[recordIndex].isAllowedIn( pass ) )return;
	    try{
        	getClass()
                    .getMethod( RECORD_TYPES[recordIndex].handlerName, (Class[]) null )
                    .invoke(this, (Object[]) null);
            }catch(NoSuchMethodException nsmExc){
                nsmExc.printStackTrace();
                System.err.println( "Internal error in PdbImport.java. \nCurrent record: " +
                    RECORD_TYPES[recordIndex].handlerName
                );
            }catch(IllegalAccessException iaExc){
                iaExc.printStackTrace();
                System.err.println( "Internal error in PdbImport.java.\nCurrent record: " +
                    RECORD_TYPES[recordIndex].handlerName
                );
            }catch(InvocationTargetException itExc){
                Throwable cause = itExc.getTargetException();
                if( cause instanceof MacroMolecule.BadMoleculeException )
                    throw (MacroMolecule.BadMoleculeException)cause;
                if( cause instanceof IOException && lenient ){
                    if( verbose )
                        System.err.println( "PDB Error: " + cause.getMessage() );
                    return;
                }
                itExc.printStackTrace();
                throw new RuntimeException( "Internal error  in PdbImport, caused by " +
                            itExc.getMessage()
                            + "\nCurrent record: " + RECORD_TYPES[recordIndex].handlerName);
            }
        }

        /**
         * The id comes from columns 63 to 66; element symbols are taken from atom names when there
         * is no id or when columns 73 to 76 repeat it.
         */
        public void processHEADER(){
            pdbId = reader.readStringBetween(62, 65);
            useAtomNameElements =
                pdbId == null || pdbId.equals(reader.readSubstring(72, 75));
	    headerSeen = true;
	}

        /**
         * Runs in both passes: pass one only collects chain identifiers, pass two fills the
         * MacroMolecule.
         */
        public void processCOMPND() throws
                IOException, MacroMolecule.BadMoleculeException {
            switch(pass){
            case 1:
                processCOMPND1();
                break;
            case 2:
                processCOMPND2();
                break;
            default:
                break;
            }
        }

        /**
         * Each chain listed after CHAIN: is indexed in order of appearance; the token "NULL" in
         * any case stands for the blank chain.
         */
        public void processCOMPND1() throws
                IOException, MacroMolecule.BadMoleculeException {

            int idx = reader.findAfter( "CHAIN:", 10 );

	    if( idx == -1 ) return;

            for(
                    String chainStr = reader.startTokens( idx+1, ",; ");
                    chainStr != null && chainStr.length() > 0;
                    chainStr = reader.nextToken()
            ){
		Character key =
		    new Character( chainStr.equalsIgnoreCase( "null" ) ?
				   ' ' : chainStr.charAt(0) );
                chainIndexMap.put( key, new Integer( chainIndexMap.size() ) );
            }
        }

        /**
         * A MOL_ID line sets the molecule id and stops. The first other COMPND line names the
         * compound, using the MOLECULE: value or else columns 11 to 72. A CHAIN: line adds its
         * chains in order and clears chainIdsPending.
         */
        public void processCOMPND2() throws
                IOException, MacroMolecule.BadMoleculeException {
            int idx = reader.findAfter( "MOL_ID:", 10 );
            if( idx != -1 ){
                macroMolecule.setMolId(
                    reader.readIntUntil( idx + 1, ';')
                );
		return;
	    }

	    idx = reader.findAfter( "MOLECULE:", 10 );
	    if( ! moleculeNameSet ){
		if( idx != -1 ){
		    macroMolecule.addCompound(
			reader.readStringUntil(idx+1, ';' )
		    );
		} else {
		    macroMolecule.addCompound(
			reader.readStringBetween(10, 71)
		    );
		}
		moleculeNameSet = true;
	    }

	    idx = reader.findAfter( "CHAIN:", 10 );
	    if( idx != -1 ){
		chainIdsPending = false;
		for(
		    String chainStr = reader.startTokens( idx+1, ",; ");
		    chainStr != null && chainStr.length() > 0;
		    chainStr = reader.nextToken()
		){
		    macroMolecule.addChain(
			chainStr.equalsIgnoreCase( "null" ) ?
                        ' ' : chainStr.charAt(0)
		    );
                }
            }
	}

        /**
         * Dispatched only in pass two, where registerChain does nothing; a blank chain falls back
         * to currentChainId, and the sequence start and end come from columns 15 to 18 and 21 to
         * 24.
         */
        public void processDBREF() throws
		MacroMolecule.BadMoleculeException
	{
	    char chainID = reader.charAt(12);
	    chainID =  chainID == ' ' ? currentChainId : chainID;
	    registerChain( chainID );
	    int start = reader.readIntBetween(14, 17);
	    int end = reader.readIntBetween(20, 23);
	    macroMolecule.addSeqresResidue(chainID, start, end);
	}

	/**
	 * A serial of 1 starts a new SEQRES block and resets the default chain to 'A'. Pass one only
	 * registers the chain. Pass two adds the residue count from columns 14 to 17 on the first
	 * line, then records template indices for blank-separated residue names up to column 70,
	 * registering unknown names. It stops at the first name listed as a hetero residue.
	 */
	public void processSEQRES() throws
                IOException, MacroMolecule.BadMoleculeException {
            char chainID = reader.charAt(11);
	    int serial = reader.readIntBetween(8, 9);
	    if( serial == 1 ) currentChainId = 'A';
            chainID = chainID == ' ' ? currentChainId : chainID;
            if( pass == 1 ){
                registerChain( chainID );
            } else {
		String resName = reader.startTokens(19, " ");
		if( serial == 1 ){
                    int number = reader.readIntBetween(13, 16);
		    macroMolecule.addSeqresNamedResidue( chainID, number, resName );
		}
		while( resName != null && ! hetIndexMap.containsKey(resName) ){
		    int idx = PDBResidues.getResidueIndex(resName);
		    if( idx == -1 ){
			idx = PDBResidues.registerResidue(resName);
		    }
		    macroMolecule.addSeqresNumber( idx );
		    resName = reader.nextTokenUntil( 69 );
		}
	    }
        }

        /**
         * Dispatched in both passes but acts only in pass one: when the standard residue in
         * columns 25 to 27 is known, the modified name in columns 13 to 15 is given it as display
         * name.
         */
        public void processMODRES() {
            if( pass == 1 ){
		String residueName = reader.readStringBetween(12, 14);
		String stdResName = reader.readStringBetween(24, 26);
		String comment = reader.readStringBetween( 29, 69 );
		if( PDBResidues.containsResidue( stdResName ) ){
		    PDBResidues.setResidueDisplayName(residueName, stdResName);
		}
            }
        }

	/**
	 * Pass one gives each new hetero name an index; pass two passes chain, sequence number,
	 * insertion code and hetero atom count to the MacroMolecule.
	 */
	public void processHET() {
            String resName = reader.readStringBetween( 7, 9 );
            switch( pass ){
            case 1:
                if( ! hetIndexMap.containsKey( resName ) ){
                    hetIndexMap.put( resName, new Integer( hetIndexMap.size() ) );
                }
                break;
            case 2:
                char chainID = reader.charAt( 12 );
                int resSeq = reader.readIntBetween( 13,16 );
                char insCode = reader.charAt( 17 );
                int numHetAtoms = reader.readIntBetween( 20, 24 );
                macroMolecule.addHeteroComponent(
                    resName, chainID, resSeq, insCode, numHetAtoms
                );
                break;
            default:
            }
	}

        /**
         * The description runs from column 16 to the end of the line, because readStringUntil
         * finds no '\0' delimiter on a text line.
         */
        public void processHETNAM() {
            String resName = reader.readStringBetween( 11, 13 );
            String description = reader.readStringUntil( 15, '\0' );
            if( pass == 2 ){
                macroMolecule.setHeteroName( resName, description );
            }
        }

        /**
         * Only water lines with '*' in column 19 are used; for "HOH   *150(H2 O)" the token from
         * column 20 up to '(' is "150". The parse fails if no '(' follows.
         */
        public void processFORMUL() {
            String resName = reader.readStringBetween( 12, 14 );
            if( reader.charAt(18) == '*' && resName.equals( "HOH" )){
                String resNumber = reader.startTokens( 19, "(" );
                macroMolecule.addWater( Integer.parseInt( resNumber ) );
                return;
            }
        }

        /**
         * A serial of 1 resets the default chain to 'A', and a blank initial chain takes the
         * current default, which processTER advances.
         */
        public void processHELIX() {

            int serial = reader.readIntBetween( 7, 9);
	    if( serial == 1 )currentChainId = 'A';
            String helixID = reader.readStringBetween( 11, 13 );
            char initChainID = reader.charAt(19);
	    initChainID = initChainID == ' ' ? currentChainId : initChainID;

            int initSeqNum = reader.readIntBetween( 21, 24 );
            char initICode = reader.charAt( 25 );
            int endSeqNum = reader.readIntBetween( 33, 36 );
            char endICode = reader.charAt( 37 );
            int helixClass = reader.readIntBetween( 38, 39 );
            int length = reader.readIntBetween( 71, 75 );

	    macroMolecule.addHelix(
		    serial, helixID,
		    initChainID, initSeqNum, initICode,
		    endSeqNum, endICode,
		    helixClass, length
	    );
	}


        /**
         * The strand number plays the same role as the HELIX serial in resetting and using the
         * default chain.
         */
        public void processSHEET() {

            int strand = reader.readIntBetween( 7, 9 );
	    if( strand == 1 )currentChainId = 'A';
            String sheetID = reader.readStringBetween( 11, 13 );
            int numStrands = reader.readIntBetween( 14, 15 );
            char initChainID = reader.charAt( 21);
	    initChainID = initChainID == ' ' ? currentChainId : initChainID;

            int initSeqNum = reader.readIntBetween( 22, 25 );
            char initICode = reader.charAt(  26 );
            int endSeqNum = reader.readIntBetween( 33, 36 );
            char endICode = reader.charAt( 37 );
            int sense = reader.readIntBetween( 38, 39 );

	    macroMolecule.addSheet(
                strand, sheetID,
                initChainID, initSeqNum, initICode,
                endSeqNum, endICode,
                sense, numStrands
	    );
	}

	/**
	 * Same chain defaulting as HELIX, with the TURN column layout.
	 */
	public void processTURN() {
	    int serial = reader.readIntBetween( 7, 9 );
	    if( serial == 1 )currentChainId = 'A';
	    String turnID = reader.readStringBetween( 11, 13 );
            char initChainID = reader.charAt( 19 );
	    initChainID = initChainID == ' ' ? currentChainId : initChainID;
            int initSeqNum = reader.readIntBetween( 20, 23 );
            char initICode = reader.charAt( 24 );
            int endSeqNum = reader.readIntBetween( 31, 34 );
            char endICode = reader.charAt( 35 );

	    macroMolecule.addTurn(
		    serial, turnID,
		    initChainID, initSeqNum, initICode,
		    endSeqNum, endICode
	    );
	}

	/**
	 * A serial of zero, a negative one or a blank field (read as -1) raises an IOException, which
	 * dispatchRecord drops in lenient mode.
	 */
	public void processMODEL() throws
                IOException, MacroMolecule.BadMoleculeException {
            int modelNumber = reader.readIntBetween( 10, 13 );
            if( modelNumber <=  0 ) {
                throw new IOException(
		    "PDB Error: Bad model serial number in line " +
		    reader.lineNumber +
                    "."
		);
            }
            macroMolecule.closeModel( modelNumber );
        }

	/**
	 * Dispatched only in pass two, closing the current model in the MacroMolecule.
	 */
	public void processENDMDL() throws
                IOException, MacroMolecule.BadMoleculeException {
	    macroMolecule.finish();
	}

        /**
         * ATOM and HETATM each need their own no-argument method because dispatchRecord finds
         * handlers by name.
         */
        public void processATOM() throws MacroMolecule.BadMoleculeException {
            processATOM( false );
        }

	    public void processHETATM() throws MacroMolecule.BadMoleculeException {
	        processATOM( true );
	    }

        /**
         *  Handles ATOM and HETATM records.
         *
         *  <p>Hydrogen atom names are reassigned only on the second pass.
         *
         */

        public void processATOM( boolean isHetero ) throws MacroMolecule.BadMoleculeException {

	    // The first atom of each pass resets the default chain, since read sets firstAtom again
	    // before pass two. Atom names ending in "XT" are dropped in both passes. A blank or "UNK"
	    // residue counts as hetero in pass one, and a blank residue name is kept as three blanks.
	    // Only non-hetero atoms take the default chain.
	    if( firstAtom ){
		currentChainId = 'A';
		firstAtom = false;
	    }

	    int serial = reader.readIntBetween( 6, 10 );
            String name = reader.readStringBetween( 12, 15);
	    if( name.endsWith( "XT" ) ) return;

            char altLoc = reader.charAt( 16 );
	    String residueName = reader.readSubstring( 17, 19 );
	    boolean unknownResidue = residueName.equals("   ") || residueName.equals("UNK");
	    if( ! residueName.equals("   ") ) residueName = residueName.trim();

            char chainID = reader.charAt( 21 );
            int residueSeqNum = reader.readIntBetween( 22, 25 );
            if( chainID == ' ' && ! isHetero ) chainID = currentChainId;

            char iCode = reader.charAt( 26 );
            float x = reader.readFloat( 30, 37);
            float y = reader.readFloat( 38, 45);
            float z = reader.readFloat( 46, 53);

	    String element = reader.readStringBetween( 76, 77 );
	    String charge = reader.readStringBetween( 78, 79 );

	    // When element columns 77 and 78 are blank or names decide elements, the symbol is derived
	    // from the raw four-character name and any charge is dropped.
	    if( useAtomNameElements || element == null ){
                element = getElementSymbol( reader.readSubstring(12, 15) );
	    	charge = null;
	    }

	    // Pass two renames hydrogens of known, non-custom residues; at each new residue the
	    // per-atom hydrogen counters are zeroed so numbering restarts.
	    if( pass == 2 &&
                isHydrogenName( element ) &&
		PDBResidues.containsResidue(residueName) &&
		! PDBResidues.isCustomResidue(residueName)
	        ){
                if(
                    isNewResidue( chainID, residueSeqNum, residueName, iCode )
		){
            		setLastResidue( chainID, residueSeqNum, residueName, iCode );
			for(int i = 0; i < residueChainCounts.length; i++){
				residueChainCounts[i] = 0;
			}
		}
		name = assignResidueName(residueName, name, x, y, z);
	    }

	    // The first charge column is the magnitude and the second the sign: "2-" gives -2, "1+"
	    // gives 1, and a blank first column gives 0.
	    int theCharge = 0;
	    if( charge != null){
                theCharge = charge.charAt(0) != ' ' ?
		    charge.charAt(0) - '0' : 0;
            }
	    if( theCharge != 0 ){
		theCharge *= charge.charAt(1) == '-' ? -1 : 1;
	    }
	    // A symbol PeriodicSystem does not recognise is run through the atom-name rules once more.
	    if( PeriodicSystem.getAtomicNumber( element ) == -1 ){
		element = getElementSymbol( element );
	    }

            // Pass one only tallies residues and hetero groups; pass two adds the atom itself.
            switch( pass ){
            case 1:
                if( isHetero || unknownResidue ) {
                    processHETATM1(residueName, name, element, serial, chainID, residueSeqNum);
                } else {
                    processATOM1(chainID, residueName, residueSeqNum, iCode);
                }
                break;
            case 2:
                macroMolecule.addAtom(
                    serial, name, altLoc, residueName,
                    chainID, residueSeqNum, iCode,
                    x, y, z, element, theCharge, isHetero
                );
                break;
            default:
            }
        }

        /**
         * True for symbols starting with 'H' or with a digit followed by 'H', such as "1HB"; a
         * one-character symbol starting with a digit would fail on charAt(1).
         */
        private boolean isHydrogenName(String elementSymbol){
	    char firstChar = elementSymbol.charAt(0);
            if( firstChar == 'H' ) return true;
            if( '0' <= firstChar && firstChar <= '9' &&
                elementSymbol.charAt(1) == 'H' ){

                return true;
	    }
            return false;
        }

	/**
	 * A name already in the residue template is kept. Otherwise the nearest atom index from the
	 * MacroMolecule selects a counter, and the template label for that atom and count is returned.
	 * For example the second unknown hydrogen near the same atom gets count 1.
	 */
	private String assignResidueName(
		String residueName, String atomName, float x, float y, float z
	){
	    int idx = PDBResidues.getResidueIndex(residueName);
	    if( PDBResidues.getAtomIndex( idx, atomName ) != -1 ){
		return atomName;
	    }
	    int atomIndex = macroMolecule.findNearestAtom(x, y, z);
	    int count = residueChainCounts[atomIndex];
	    residueChainCounts[atomIndex]++;
	    return PDBResidues.getHydrogenLabel(
		idx, atomIndex, count
	    );
	}

        /**
         * Pass one, standard residues only: at each residue change the chain's chainAtomCounts
         * entry rises by one and its weight by the template atom count of that residue.
         */
        public void processATOM1(
	    char chainID, String residueName,
	    int residueSeqNum, char iCode
        ) throws MacroMolecule.BadMoleculeException {
            ensureChainCapacity(chainID);
	    int chainIndex = ((Integer)chainIndexMap.get( new Character(chainID) )).intValue();

	    if( isNewResidue(chainID, residueSeqNum, residueName, iCode) ){
		chainAtomCounts[chainIndex]++;
		int residueIdx =
		    PDBResidues.getResidueIndex( residueName );
		chainAtomWeights[chainIndex] +=
		    PDBResidues.getAtomCount(residueIdx);
	        setLastResidue(chainID, residueSeqNum, residueName, iCode);
	    }
        }

        /**
         * An unseen chain is indexed first, then both arrays are grown to exactly the map size
         * with old values copied, so every index in chainIndexMap is valid in them.
         */
        private void ensureChainCapacity(char chainID){

            if( ! chainIndexMap.containsKey( new Character( chainID )) )
                chainIndexMap.put(
                    new Character( chainID ),
                    new Integer( chainIndexMap.size() )
                );

            int chainNow = chainIndexMap.size();

            if( chainAtomCounts == null ){
                chainAtomCounts = new int[ chainNow ];
		chainAtomWeights = new int[ chainNow ];
            }
            if( chainAtomCounts.length < chainNow ){

		int[] newWeights = new int[chainNow];
		System.arraycopy(
		    chainAtomWeights, 0,
		    newWeights, 0,
		    chainAtomWeights.length
		);
		chainAtomWeights = newWeights;

                int[] newCounts = new int[chainNow];
                System.arraycopy(
                    chainAtomCounts, 0,
                    newCounts, 0,
                    chainAtomCounts.length
                );
                chainAtomCounts = newCounts;
            }
        }

	/**
	 * A residue changes when chain, sequence number, name or insertion code differ from the last
	 * recorded one.
	 */
	private boolean isNewResidue(
	    char chainID, int residueSeqNum, String residueName, char iCode
	){
            return lastChain != chainID ||
                lastResidueNumber != residueSeqNum ||
                ! lastResidueName.equals(residueName) ||
                lastInsertionCode != iCode;
	}

	private void setLastResidue(
            char chainID, int residueSeqNum,
            String residueName, char iCode
	){
	    lastChain = chainID;
	    lastResidueNumber = residueSeqNum;
	    lastResidueName = residueName;
	    lastInsertionCode = iCode;
        }

	/**
	 * Indexes a new hetero name, then counts one atom for it; lastChain is updated but the rest of
	 * the residue key is not.
	 */
	public void processHETATM1(
            String residueName, String name,
	    String element, int serial,
            char chainID, int residueSeqNum
        ) throws MacroMolecule.BadMoleculeException {
	    if( ! hetIndexMap.containsKey( residueName ) ){
                hetIndexMap.put(
                    residueName,
                    new Integer( hetIndexMap.size() )
                );
            }
            ensureHetCapacity();
            int heteroIndex =
                ((Integer)hetIndexMap.get( residueName )).intValue();
            hetCounts[heteroIndex]++;
            lastChain = chainID;
        }

        /**
         * The array starts at twice the map size and doubles when short. Since each call adds at
         * most one name, one doubling always suffices: the first name gives length 2, the third
         * grows it to 4.
         */
        private void ensureHetCapacity(){
            if( hetCounts == null ){
                hetCounts = new int[ 2 * hetIndexMap.size() ];
            }
            if( hetCounts.length < hetIndexMap.size() ){
                int[] newCounts = new int[ hetCounts.length * 2 ];
                System.arraycopy(
                    hetCounts, 0,
                    newCounts, 0,
                    hetCounts.length
                );
                hetCounts = newCounts;
            }
        }

	/*
         * For a 4 character long (columns 13-16) atom name, the atomic
         * symbol should always be 2 character wide. For IUPAC names, the
         * first character is a space and only the 2nd to 4th characters
         * form the atom name. For other names, all 4 characters are needed,
         * and the first is not a blank.
         */

        private String getElementSymbol(String name){
            // Names with 'H' second are hydrogens, as in " HB2" or "1HB ". A blank first character
            // gives the single letter at position 1, so " CA " gives "C". Otherwise the symbol
            // search is tried before falling back to the first two characters.
            if( name.length() == 0 ) return name;
            if( name.charAt(1) == 'H' ) return name.substring(1,2);
            if( name.charAt(0) != ' ' ){
                String symbol = findElementSymbol(name);
                if( symbol != null ) return symbol;
            }
            return name.charAt(0) != ' ' ?
		   name.substring(0, 2) : name.substring(1, 2);
        }

	/**
	 * First looks for an exact match among atomic numbers 1 to 109, then for a symbol that starts
	 * the name after its first character; the lowest matching atomic number wins.
	 */
	private String findElementSymbol(String name){
            for(int atomicNumber = 1; atomicNumber < 110; atomicNumber++){
		if( name.equals( PeriodicSystem.getSymbol( atomicNumber ) ) ){
                    return PeriodicSystem.getSymbol( atomicNumber );
		}
            }
            String symbol = name.substring(1);
            for(int atomicNumber = 1; atomicNumber < 110; atomicNumber++){
                if( symbol.startsWith( PeriodicSystem.getSymbol( atomicNumber ) ) ){
                    return PeriodicSystem.getSymbol( atomicNumber );
		}
            }
            return null;
        }

	/**
	 * Runs in both passes, so blank-chain records after each TER use the next letter, 'A' then 'B'
	 * and so on; pass two also flushes the current chain.
	 */
	public void processTER() {
            if( pass == 2 ) macroMolecule.flush();
            currentChainId++;
        }

        /**
         * Up to five serials come from columns 7 to 31, blanks read as -1. Pass one adds residue
         * template bonds only when the first serial has a residue name and an index in the serial
         * maps; pass two passes all five to the MacroMolecule.
         */
        public void processCONECT() throws
		MacroMolecule.BadMoleculeException {

            int atomSerials[] = new int[5];
            atomSerials[0] = reader.readIntBetween( 6, 10 );
            atomSerials[1] = reader.readIntBetween( 11, 15 );
            atomSerials[2] = reader.readIntBetween( 16, 20 );
            atomSerials[3] = reader.readIntBetween( 21, 25 );
            atomSerials[4] = reader.readIntBetween( 26, 30 );

            if( pass == 1 ){

		Integer firstStr = new Integer(atomSerials[0]);
                Integer startIndex = (Integer)serialToIndex.get( firstStr );
		String resName = (String)serialToChain.get( firstStr );

		if( resName == null ) return;

                for(int i = 1; i < 5; i++){
                    Integer endIndex = (Integer)serialToIndex.get( new Integer(atomSerials[i]) );
                    if( endIndex != null ){
			PDBResidues.addBond(
			    resName, startIndex.intValue(), endIndex.intValue()
			);
		    }
                }

            } else {
		macroMolecule.addHeteroBonds( atomSerials );
	    }
        }

	/**
	 * Pass one initialises PDBResidues; pass two sets hydrogen flags when hydrogenizeOn is set,
	 * and setHydrogenize never clears it. Either way it stops the pass.
	 */
	public void processEND(){
	    if( pass == 1 ){
		PDBResidues.init();
	    } else if( hydrogenizeOn ){
		macroMolecule.setHydrogenFlags(
		    hydrogenizeMode, fixBondTypes
		);
	    }
	    endReached = true;
	}

        /**
         *
         * <p>Checks if the record follows according to the PDB specification.
         * Since some files does not conform to the specification, this
         * method is lenient.
         *
         * @exception   IOException  thrown only in strict, non-lenient mode
         */

        private void checkConsistency() throws IOException {
            // A repeated record type is checked for single use and for continuation numbers rising
            // by one. Each mandatory type whose RECORD_SPEC position falls between the highest
            // type seen and the current one is reported as missing. Messages are thrown in
            // non-lenient mode and printed only in verbose mode.
            if( ! strictChecks ) return;
            String message = null;
            if( recordIndex ==  previousRecord ){
                if( RECORD_TYPES[recordIndex].isSingle() &&
                    ! RECORD_TYPES[recordIndex].hasContinuation()
                ) {
                    message += "Inconsistent PDB file, error in line " +
                        reader.lineNumber + ": " +
                        RECORD_TYPES[previousRecord].nameChars +
                        " should be single no continued." +
                        LINE_SEPARATOR;

                }
                if( RECORD_TYPES[recordIndex].hasContinuation() &&
                    continuationNumber != 1 &&
                    continuationNumber != previousContinuation + 1
                ){
                    message += "Inconsistent PDB file, error in line " +
                        reader.lineNumber +
                        ": wrong continuation." + LINE_SEPARATOR;
                }
            }
            for(int i = maxRecordSeen+1; i < recordIndex; i++){
                if( RECORD_TYPES[i].isMandatory() ){
                    message += "Inconsistent PDB file, error in line " +
                        reader.lineNumber +
                        ": Mandatory record type " +
                        RECORD_TYPES[i].recordName + " is missing." + LINE_SEPARATOR;
                }
            }

            if( message != null ){
                if( ! lenient ) throw new IOException( message );
                if( verbose ) System.err.println( message );
            }
        }


        /**
         * Only pass one, and only while chainIdsPending is set, gives a new chain the next dense
         * index; repeated chains keep their first index.
         */
        private void registerChain(char cID){
            if( pass == 1 && chainIdsPending ){
                Character chain = new Character(cID);
                if( ! chainIndexMap.containsKey( chain ) ){
                    chainIndexMap.put( chain, new Integer( chainIndexMap.size() ) );
                }
            }
        }

        void finishMolecule(){
            macroMolecule.dump();
        }

        private static void assertCondition(boolean cond){
            if( ! cond )throw new RuntimeException( "Assertion failed." );
        }

        /**
         *  Assertion that remains provide error checking at run time,
	 *  can be used in any compilation mode and is independent of
	 *  the desired functionality.
         */

        static void checkAssertion(boolean cond){
            // Fails with a RuntimeException when the condition is false, and is used to reject
            // malformed RECORD_SPEC entries while the class is loaded.
            assertCondition(cond);
        }

        /**
         *  Initializes the RECORD_TYPES array and the RECORD_INDEX
         *  hash table from the RECORD_SPEC static field.
         */


        static {
            // Each PDBRecordType consumes its own tokens from the shared tokenizer, so the loop
            // index counts entries, not tokens.
            StringTokenizer st =
                new StringTokenizer(PDBReader.RECORD_SPEC, ":");
            for(int i = 0; st.hasMoreTokens(); i++){
                RECORD_TYPES[i] = new PDBRecordType(st);
                RECORD_INDEX.put(
                    RECORD_TYPES[i].recordName,
                    new Integer(i)
		);
            }
        }


        /**
         * Used by Line.readNext to map a six-character line prefix to a record type index.
         */
        static Hashtable getRecordIndex(){
            return RECORD_INDEX;
        }


}
