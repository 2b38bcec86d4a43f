/*
 * Works out which molecule file format an input stream holds and exposes it through getFormat.
 * When a format name is given, "mol" and "csmol" are refined by reading the first line, which
 * catches reaction and RGfile headers; other names are kept as given. Without a name, detectFormat
 * reads bytes ahead and tests each line with static checks chosen by line number, stopping once a
 * format is settled. Input that fits no layout falls back to a choice among cxsmiles, cxsmarts,
 * abbrevgroup, inchi and chime, made from per-line character checks.
 */
package beldetia.formats;

import beldetia.struc.MolAtom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class MolInputStream extends PositionedInputStream
{
    /**
     * Bit flags returned by numericFieldFlags: STATE_FIRST when a field's first character is a
     * digit, STATE_SECOND when its last one is; both can be set together.
     */
    private static final int STATE_FIRST = 1;
    private static final int STATE_SECOND = 2;

    /**
     * Lookup tables indexed by character code 0 to 255; callers test c>=length first, so any
     * character above 255 is rejected.
     */
    private static final boolean[] smartsCharTable;
    private static final boolean[] chimeCharTable;
    static {
        boolean[] chime = new boolean[256];
        boolean[] smarts = new boolean[256];
        for (int i = 0; i < 256; ++i) {
            if (i == '$' || i == '^' || ('0' <= i && i <= '9') || ('a' <= i && i <= 'z') || ('A' <= i && i <= 'Z')) chime[i] = true;
            if ("aAbBrcClnNoOpPsSIF0123456789.%\\/-=#:~!@?;()*,&".indexOf(i)>=0) smarts[i] = true;
            // Line-break characters are accepted by both tables.
            if (i == '\n' || i == '\r') {
                chime[i] = true;
                smarts[i] = true;
            }
        }
        chimeCharTable = chime;
        smartsCharTable = smarts;
    }

    /**
     * Every name is exactly six characters, padded with spaces (for example "TITLE "), because
     * canBePDBRecord compares it with the first six columns by exact equality.
     */
    private static final String[] pdbRecordNames = {
        "HEADER", "OBSLTE", "TITLE ", "CAVEAT", "COMPND", "SOURCE",
        "KEYWDS", "EXPDTA", "AUTHOR", "REVDAT", "SPRSDE", "REMARK",
        "DBREF ", "SEQADV", "SEQRES", "MODRES", "FTNOTE", "HET   ",
        "HETNAM", "HETSYN", "FORMUL", "CRYST1", "CRYST2", "CRYST3",
        "ORIGX1", "ORIGX2", "ORIGX3", "SCALE1", "SCALE2", "SCALE3",
        "ATOM  ", "SIGATM", "HETATM"
    };

//---
    private String format;

//---
    public MolInputStream(InputStream _in) throws IOException {
        // Passing null as the format makes the three-argument constructor detect it from the data.
        this(_in,null,null);
    }

    public MolInputStream(InputStream _in, String _encoding) throws IOException{
        this(_in,_encoding,null);
    }

    public MolInputStream(InputStream _in, String _format, String _encoding) throws IOException{
        // A null encoding makes detectFormat decode lines with the platform default charset.
        super(_in,2048,_encoding);

        if (_format == null) {
            detectFormat();
        } else {
            // for mol and csmol the input may actually be
            // a reaction or an RGfile
            boolean cmol = _format.equals("csmol");
            if (_format.equals("mol") || cmol) {
                // The first line is only inspected; putBackLine hands it back after the check.
                String s = readLine();
                if (s != null) {
                    if (s.startsWith("$RXN")) {
                        // rxn V2000,
                        // rxn V3000,
                        // csrxn V2000,
                        // csrxn V3000
                        if (s.startsWith("$RXN V3000")) {
                            // For example "$RXN V3000" gives "rxn:V3" for both "mol" and "csmol",
                            // while a plain "$RXN" gives "rxn" or "csrxn".
                            _format = "rxn:V3";
                        } else {
                            _format = cmol ? "csrxn" : "rxn";
                        }
                    } else if (s.startsWith("$MDL  REV") ||
                            s.startsWith("$MDL REV") ) {
                        // csrgf,
                        // rgf

                        _format = cmol ? "csrgf" : "rgf";
                    }
                    putBackLine();
                }
            }

            // Only this branch stores the caller's name; the other branch lets detectFormat set
            // the field.
            format = _format;
        }
    }

    /**
     * Acts only while the format starts with "cxsmiles" and every line so far can be SMARTS. A
     * line with '@', '/' or '\\' gives cxsmiles if all lines can be SMILES, else cxsmarts; without
     * them, non-SMILES input gives cxsmarts. "cxsmarts" does not start with "cxsmiles", so once it
     * is chosen it is never switched back.
     */
    private void updateCxsmilesFormat(String line, boolean isSmarts, boolean isSmiles){
        if(isSmarts && format.startsWith("cxsmiles")){
            if(line.indexOf('@')>=0 || line.indexOf('/')>=0 || line.indexOf('\\')>=0){
                format = isSmiles ? "cxsmiles" : "cxsmarts";
            } else if (!isSmiles){
                format = "cxsmarts";
            }
        }
    }

    private void detectFormat() throws IOException{
        // The default result; it stands unless a layout check or the fallback at the end replaces
        // it.
        format = "cxsmiles";

        // pass holds the previous byte (0 after a skipped line-break pair) for two-byte magic
        // numbers and CRLF handling. ch_cnt counts bytes processed, so ch_cnt==1 marks the second
        // byte of the input.
        int pass = 0;
        int lineCnt=0;
        int ch_cnt=0;
        boolean xyz3 = false;
        boolean comment = false;
        boolean atomCount = false, atomCount2 = false;
        boolean hasCoords = true;
        boolean canBeChime = true;
        boolean canBeSmarts= true;
        boolean canBeSmiles= true;
        boolean canBeAbbrevgroup= true;
        boolean isInchi = false;
        String encoding = getEncoding();

        // Keeps every byte read ahead, so they can be placed back in front of the buffer once
        // detection ends.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int ch;
        READ_LOOP:
        while((ch=readAhead())!=-1){
            baos.write(ch);

            if((ch!='\r') && (ch!='\n')){
                if(ch_cnt==1 && pass==0x1f && ch==0x8b){
                    // gzip magic number
                    format = "gzip";
                    break;
                }
                if(ch_cnt==1 && pass==0xac && ch==0xed){
                    // Java serialization stream magic number
                    format = "beldetia.struc.Molecule";
                    break;
                }
                // lineBytes collects the current line and doubles when full. lineLength is reset
                // after each line.
                if(lineLength>=lineBytes.length){
                    byte[] b = new byte[lineBytes.length<<1];
                    System.arraycopy(lineBytes,0,b,0,lineLength);
                    lineBytes = b;
                }
                lineBytes[lineLength++]=(byte)ch;
            } else {
                // "\r\n" and "\n\r" each count as one line break. The second byte is skipped and
                // pass is reset to 0, so a third break byte ends an empty line: "\r\n\r\n" gives
                // two lines.
                if ( ( (pass=='\r') && (ch=='\n') ) ||
                     ( (pass=='\n') && (ch=='\r') )
                ) {
                    pass = 0;
                    continue;
                }
                String line = encoding != null ?
                    new String(lineBytes,0,lineLength,encoding) :
                    new String(lineBytes,0,lineLength);
                // Flags are combined with &=, so one failing line rules a kind out for the whole
                // input; isInchi uses |=, so any single InChI line is enough.
                canBeChime &= canBeChime(line);
                canBeSmarts &= canBeSMARTS(line);
                canBeSmiles &= canBeSMILES(line);
                canBeAbbrevgroup &= canBeAbbrevgroup(line);
                isInchi |= isInchi(line);

                updateCxsmilesFormat(line, canBeSmarts, canBeSmiles);

                // These two checks apply on every line number and end detection at once.
                if (isCxsmilesEmpty(line)){
                    format = "cxsmiles";
                    break;
                } else if (isMrvStart(line)){
                    format = "mrv";
                    break;
                }

                int l=line.length();

                lineLength=0;
                // lineCnt is incremented before the switch, so each case handles the 1-based line
                // number.
                switch(++lineCnt){

                case 1:
                    // The line's length must be a multiple of 4, as canBeBase64 requires; "H4s",
                    // "H4t", "H4u" or "H4v" at the start gives base64:gzip.
                    if(canBeBase64(line) && line.length()>2 && line.startsWith("H4")){
                        ch = line.charAt(2);
                        if(ch=='s' || ch=='t' || ch=='u' || ch=='v'){
                            format = "base64:gzip";
                            break READ_LOOP;
                        }
                    }
                    if(canBeJTF(line)){
                        format = "jtf";
                        // This break leaves only the switch, so reading goes on and a later line
                        // can still replace "jtf".
                        break;
                    }
                    // The checks are tried in order and the first match wins, so a line starting
                    // with '#' is never tested for PDB or SDF.
                    if(line.length()>0 && line.charAt(0)=='#'){ // XYZ file with #
                        comment= true;
                    } else if(isPositiveInteger(line)){ //First line is atom count
                        atomCount = true;
                    } else if(isPdbLine(line)) {
                        xyz3=true;
                    } else if(isXyzLine(line)){
                        format = "xyz";
                        break READ_LOOP;
                    } else if(isSdfDataHeader(line)){
                        format = "sdf";
                        break READ_LOOP;
                    } else if(l>=8 && ((numericFieldFlags(line,0,4)&STATE_SECOND)!=0) && line.substring(4,8).equals(" MOL")){
                        format = "sybyl";
                        break READ_LOOP;
                    } else if(l>=4 && line.startsWith("$RXN")){
                        if (line.startsWith("$RXN V3000")) {
                            format = "rxn:V3";
                        } else {
                            format = "rxn";
                        }
                        break READ_LOOP;
                    } else if(l>=8 && line.startsWith("$RDFILE ")){
                        format = "rdf";
                        break READ_LOOP;
                    } else if((l>=8 && line.substring(0,8).equals("$MDL REV"))
                            ||(l>=9 && line.substring(0,9).equals("$MDL  REV")))
                    {
                        format = "rgf";
                        break READ_LOOP;
                    } else if (l >= 17 && line.substring(0,17).toLowerCase().equals("@<tripos>molecule")) {
                        format = "sybyl2";
                        break READ_LOOP;
                    }
                    break;

                case 2:
                    if(xyz3 && isPdbLine(line)){
                        format="pdb";
                        break READ_LOOP;
                    }
                    if(comment && isXyzLine(line)){
                        format = "xyz";
                        break READ_LOOP;
                    }
                    if(isPositiveInteger(line)){
                        atomCount2 = true;
                    }
                    break;

                case 3:
                    if(atomCount && isXyzLine(line)){
                        format = "xyz";
                        break READ_LOOP;
                    }
                    if(hasCoords) hasCoords &= hasNumericCoordinates(line, 3);
                    break;

                case 4:
                    if(isMolHeaderLine(line)){
                        format = "mol";
                        if(line.substring(0,3).equals("  0")){
                            if(isV3000Header(line)){
                                format = "mol:V3";
                            }
                            break READ_LOOP;
                        }
                    }

                    if(comment && atomCount2){
                        if(isXyzLine(line)){
                            format = "xyz";
                            break READ_LOOP;
                        }
                    }

                    if(hasCoords)   hasCoords &= hasNumericCoordinates(line,3);
                    break;

                case 5:
                    // A tentative mol ends detection here: "M  V30 " gives mol:V3, a line of
                    // exactly 10 or 14 characters gives csmol, and any other line leaves "mol".
                    if(format.equals("mol")){
                        if(line.startsWith("M  V30 ")){
                            format = "mol:V3";
                            break READ_LOOP;
                        } else {
                            if(line.length()!=10 && line.length()!=14){
                                // only a line 5 of 10 or 14 characters marks a csmol file
                                break READ_LOOP;
                            }
                            format = "csmol";
                            break READ_LOOP;
                        }
                    }

                    if(hasCoords) hasCoords &= hasNumericCoordinates(line,3);
                    break;

                case 6:
                    if(hasCoords){
                        hasCoords &= hasNumericCoordinates(line,3);
                        if (hasCoords) {
                            break;
                        }
                    }
                    break READ_LOOP;

                case 7:
                    if(hasCoords && hasNumericCoordinates(line,4)){
                        format = "cube";
                    }
                    break READ_LOOP;
                }
            }
            // Skipped second bytes of a line-break pair reach neither of these updates.
            pass = ch;
            ++ch_cnt;
        }

        // No line break was reached, so the partial line still in lineBytes gets the same checks;
        // here abbrevgroup also needs the line to pass the SMILES check.
        if (lineCnt == 0) {
            String line = encoding != null ?
                new String(lineBytes,0,lineLength,encoding) :
                new String(lineBytes,0,lineLength);

            canBeChime &= canBeChime(line);
            canBeSmarts &= canBeSMARTS(line);
            canBeSmiles &= canBeSMILES(line);
            canBeAbbrevgroup &= canBeSmiles&&canBeAbbrevgroup(line);

            updateCxsmilesFormat(line, canBeSmarts, canBeSmiles);
        }

        byte[] b = baos.toByteArray();

        // Input with no bytes at all is rejected.
        if(b.length == 0){
            throw new IOException("Cannot read empty molecule file");
        }

        // i is the consumed bytes plus the unread rest (count-pos); the buffer length doubles
        // until it fits. For example, with a 2048-byte buffer, 300 consumed bytes and 1900 unread
        // gives i=2200 and j=4096.
        int j = buf.length;
        int i = b.length + count - pos;
        while(j<i) j<<=1;
        byte[] old = buf;
        if(j!=buf.length) buf = new byte[j];

        // The unread rest is moved to follow the consumed bytes before those are written to the
        // front. When buf is reused, this order means the front write cannot overwrite bytes not
        // yet moved.
        System.arraycopy(old,pos,buf,b.length,count-pos);
        System.arraycopy(b,0,buf,0,b.length);

        // Fallback for input that matched no layout.
        if(format.equals("cxsmiles")){
            String type = format;
            if (lineCnt==0){
                // Each byte is widened to a char by masking with 0xFF, which reads it as
                // ISO-8859-1 whatever the stream's encoding.
                char[] c =new char[b.length];
                for(int ll=0; ll<c.length; ++ll){
                    c[ll]=(char)(b[ll]&0xFF);
                }

                String s = String.copyValueOf(c,0,c.length);

                // A single line is checked as a whole. Abbrevgroup wins first; otherwise text that
                // is not SMARTS becomes chime if it can be, and else canBeSmarts is cleared so the
                // error below is thrown.
                if(canBeSmiles&&canBeAbbrevgroup(s)){
                    type="abbrevgroup";
                } else if (!canBeSMARTS(s)){
                    if(canBeChime(s))	type="chime";
                    else                canBeSmarts = false;
                }
            } else if(canBeAbbrevgroup){
                type="abbrevgroup";
            } else if(isInchi){
                type="inchi";
            } else if(canBeChime && !canBeSmarts){
                type = "chime";
            }
            // Compares references: type is still the same object as format only if no branch
            // picked a new kind, and without SMARTS that means the input is unrecognized.
            if(type==format && !canBeSmarts){
                throw new IOException("file format not recognized");
            }
            format = type;
        }

        // The buffer now holds the consumed bytes followed by the unread rest, and pos 0 restarts
        // reading at the first byte.
        count = i;
        pos = 0;
        resetFilePointer();
        setDesiredBufferSize(buf.length);
    }//()


    /**
     * Returns STATE_FIRST and/or STATE_SECOND if the field starts and/or ends
     * with a digit and is an integer, otherwise 0.
     */
    private static int numericFieldFlags(String s, int pos, int length){
        // Needs pos+length within s, else substring throws. Examples: "  3" gives STATE_SECOND, "3
        // " gives STATE_FIRST, " 3a" gives 0, and "1 2" sets both flags but fails to parse, giving
        // 0.
        String t = s.substring(pos,pos+length);
        char LAST = t.charAt(t.length()-1);
        char FIRST= t.charAt(0);

        int i=0;

        if(FIRST>='0' && FIRST<='9') i|= STATE_FIRST;
        if(LAST >='0' && LAST <='9') i|= STATE_SECOND;

        if(i!=0){
            t=t.trim();
            LAST = t.charAt(t.length()-1);
            FIRST= t.charAt(0);
            if((FIRST>='0' && FIRST<='9') || (LAST>='0' && LAST<='9')){
                try{
                    Integer.parseInt(t);
                    return i;
                } catch(NumberFormatException nfe){}
            }
            return 0;
        }
        return i;
    }//()


    /**
     *  Checks whether the line can be the counts line (line 4) of a mol file.
     */
     private static boolean isMolHeaderLine(String line){
        // The two three-column fields must share a flag, tested with bitwise AND. "  5  4" gives
        // 2&2, which is true; "5    4" splits as "5  " (flag 1) and "  4" (flag 2), and 1&2 is 0,
        // which is false.
        if(line.length()<6 || (numericFieldFlags(line,0,3)&numericFieldFlags(line,3,3))==0) return false;
        return true;
    }

    /**
     * Special header line for V3K mol file
     */
    private static boolean isV3000Header(String line){
        // The marker sits at 0-based columns 34 to 38.
        return line.length()>=39 && line.substring(34,39).equals("V3000");
    }

    private static boolean isSdfDataHeader(String line){
        // Needs ">  <", a letter, then letters, digits, '_', '.' or '-' up to '>'; after the '>'
        // there must be a space or the end of the line. For example ">  <NAME>" passes and ">
        // <NAME>x" fails.
        if(!line.startsWith(">  <") || line.length()<5 || !Character.isLetter(line.charAt(4)))    return false;
        int length = line.length();

        int i=5;

        STATE_LOOP:
        for(;i<length;++i){
            char c = line.charAt(i);
            if(
                Character.isLetterOrDigit(c)
                || ('_'==c || '.'==c || '-'==c)
            ) continue STATE_LOOP;
            if(c!='>') return false;
            break STATE_LOOP;
        }
        if(i<(length-1) && line.charAt(i+1)!=' ') return false;
        return true;
    }//()


    private static boolean isSignedInteger(String s){
        s = s.trim();

        // At most one leading sign is dropped. There is no length limit, unlike parseInt: "-12" is
        // true, and "+" or "" is false.
        if(s.startsWith("-") || s.startsWith("+")) s = s.substring(1);
        if(s.length()==0)                               return false;

        for(int i=0; i<s.length(); ++i){
            char c = s.charAt(i);
            if(c<'0' || c>'9')  return false;
        }
        return true;

    }//()

    private static boolean isPositiveInteger(String line){
        try {
            // Surrounding whitespace is allowed; "0", negative numbers and values beyond int range
            // give false.
            return Integer.parseInt(line.trim())>0;
        } catch(NumberFormatException nfe){
        }
        return false;
    }//()

    public static boolean canBePDBRecord(String s){
        for(int i=0; i<pdbRecordNames.length; ++i){
            if(s.equals(pdbRecordNames[i])) return true;
        }
        return false;
    }

    private static boolean isPdbLine(String line){
        // Upper-casing lets lowercase record names match. "MODEL" lines count when columns 10 to
        // 13 hold an integer.
        line = line.toUpperCase();
        if(line.length()<6) return false;
        if(canBePDBRecord(line.substring(0,6)))
            return true;
        if(line.startsWith("MODEL     ") && line.length()>=14){
            String token = line.substring(10,14).trim();
            if(token.length()>0){
                try {
                    Integer.parseInt(token);
                    return true;
                } catch(NumberFormatException nfe){}
            }
        }
        return false;
    }//()

    private static boolean isMrvStart(String line){
        // Leading whitespace and case are ignored.
        line = line.trim().toLowerCase();
        return line.startsWith("<?xml") || line.startsWith("<molecule");
    }

    /**
    * for: "  C   .57   .36  8.22" -> true
    */
    private static boolean isXyzLine(String line){
        int c;
        if((c=skipBlanks(line,0))<0) return false;

        int s=c;

        String symbol;

        // The first non-blank character starts the symbol, and any lowercase letters after it are
        // appended, so "  cl 0 1 2" gives "Cl". A symbol for which MolAtom.numOf returns 0 is
        // rejected.
        symbol = line.substring(c,++c);

        while(c<line.length()){
            if((line.charAt(c)<'a') || (line.charAt(c)>'z')) break;
            c++;
        }

        if(s<line.length()){
            symbol = symbol.toUpperCase()+line.substring(s+1,c);
            if(MolAtom.numOf(symbol)==0) return false;

            // The rest of the first token is skipped, so "Cl1 0 1 2" is checked as "Cl" followed
            // by three numbers.
            c = findTokenEnd(line,c);

            if((c=skipDoubles(line,c,3))<0) return false;
            return true;
        }
        return false;
    }

    private static boolean hasNumericCoordinates(String s, int z){
        int i=0,j=0;

        // The first token may start with '-' and must otherwise be digits, so "-" alone passes.
        // Then z numbers must follow, and any further tokens are ignored.
        if((i=skipBlanks(s,i))<0) return false;
        j = findTokenEnd(s,i);

        {
            char c = s.charAt(i);
            if((c!='-') && ((c<'0') || (c>'9'))) return false;
            for(i=i+1; i<j; ++i) {
                c = s.charAt(i);
                if((c<'0') || (c>'9')) return false;
            }
        }
        if((i=skipDoubles(s,j,z))<0) return false;

        return true;
    }//()

    private static int skipDoubles(String s, int i, int count){
        int j;
        // Returns -1 when a token is not a number, and also when fewer than count tokens remain,
        // because skipBlanks's -1 is kept in i. Double.valueOf also accepts forms such as 1e3 or a
        // trailing d or f.
        for(int n=0; n<count;){
            if((i=skipBlanks(s,i))<0)      break;
            j=findTokenEnd(s,i);
            String token = s.substring(i,j);
            try{
                Double.valueOf(token);
            } catch(NumberFormatException nfe){
                return -1;
            }
            ++n;
            i=j;
        }
        return i;
    }//()

    private static int findTokenEnd(String s, int start){
        char c=0;
        for(int i=start; i<s.length(); ++i){
            c=s.charAt(i);
            // Tokens end at a space, tab, CR or LF, or at the end of the string.
            if(c==' ' || c=='\t'||c=='\r'||c=='\n'){
                return i;
            }
        }
        return s.length();
    }//()

    private static int skipBlanks(String s, int from){
        for(int i=from; i<s.length(); ++i){
            char c = s.charAt(i);
            // Only spaces and tabs are skipped; -1 means nothing follows, which includes an empty
            // string.
            if(c!=' ' &&c!='\t') return i;
        }
        return -1;
    }//()

    public String getFormat(){
        // Never null once construction has finished.
        return format;
    }


    public static boolean canBeBase64(String line){
        // The length must be a multiple of 4, and '=' may appear only as the last one or two
        // characters: "QQ==" is true, "Q=Q=" is false, and an empty line is true.
        if((line.length()&3)!=0) return false;
        for(int i=0; i<line.length(); ++i){
            char c = line.charAt(i);
            if(c=='='){
                if(i==(line.length()-1)) return true;
                else {
                    if(i==(line.length()-2)) return (line.charAt(i+1)=='=');
                    else                     return false;
                }
            }
            if(
                ('A'<=c && c<='Z')
                ||('a'<=c && c<='z')
                ||('0'<=c && c<='9')
                ||('+'==c)
                ||('/'==c)
            ) continue;
            return false;
        }
        return true;
    }//()

    public static boolean canBeAbbrevgroup(String line) {
        // Fields are tab-separated, and StringTokenizer drops empty tokens, so repeated tabs act
        // as one. For example "Ph\tc1ccccc1\t1" passes: the name starts with a letter, the second
        // field passes the SMILES check, and at most two integers follow.
        StringTokenizer st = new StringTokenizer(line,"\t");
        if (!st.hasMoreTokens()) return false;
        String name = st.nextToken();
        for (int i=0; i<name.length(); ++i) {
            boolean letter = ('A' <= name.charAt(i) && name.charAt(i) <= 'Z') || ('a' <= name.charAt(i) && name.charAt(i) <= 'z');
            if (i == 0 && !letter) return false;
            if (!letter && ('0' > name.charAt(i) || name.charAt(i) > '9') && name.charAt(i) != '-' && name.charAt(i) != '+') return false;
        }
        if (!st.hasMoreTokens()) return false;
        String smiles = st.nextToken();
        if (!canBeSMILES(smiles)) return false;
        int tokenCounter = 0;
        while (st.hasMoreTokens()){
            ++tokenCounter;
            try {
                Integer.parseInt(st.nextToken());
            } catch(NumberFormatException nf) {
                return false;
            }
        }
        if (tokenCounter > 2) return false;
        return true;
    }

    /**
    * SMILES is a subset of the SMARTS
    */
    public static boolean canBeSMARTS(String line){
        char c;
        int i,j;

        // The line is cut at the first space or tab from index 1 on. A space at index 0 is kept
        // and then fails the character table.
        for(i=1; i<line.length(); ++i){
            c = line.charAt(i);
            if(c==' ' || c=='\t'){
                line = line.substring(0,i);
                break;
            }
        }

        i = line.indexOf('$');
        if(i>=0){
            // When '$' is present, the result depends only on whether the first '$' is followed by
            // '('.
            return (i<(line.length()-1)) && (line.charAt(i+1)=='(');
        } else
        if(isSignedInteger(line))   return false;

        // Each bracketed part is removed, and i steps back to re-read the character that moves
        // into its place; an unclosed, nested or stray bracket fails.
        for(i=0; i<line.length(); ++i){
            c=line.charAt(i);
            if(c=='['){
                j=line.indexOf("]",i+1);
                if(j<0) return false;

                //if in between a [ ... ], there is another [, then it is a syntax error
                int k=line.indexOf("[",i+1);

                if(k>=0 && k<j) return false;
                line = line.substring(0,i)+line.substring(j+1);
                i--;
            } else if(c==']') return false;
        }


        i = line.indexOf('>');
        j = line.indexOf('>',i+1);
        int k = line.indexOf('>',j+1);

        // Exactly two '>' mark a reaction: the '>' characters are dropped and '+' becomes '.'. For
        // example "C[NH3+]>>CO" becomes "C>>CO" after bracket removal, then "CCO", which passes.
        if((i>=0) && (j>=0) && (k<0)) {

            StringBuffer sb = new StringBuffer();

            for(int u=0; u<line.length(); ++u){
                c = line.charAt(u);
                if(c!='>') {
                    if(c=='+') c='.';
                    sb.append(c);
                }
            }
            line = sb.toString();
        }

        for(i=0; i<line.length(); ++i){
            c=line.charAt(i);

            if(c>=smartsCharTable.length || !smartsCharTable[c])   return false;
            // 'r' passes only right after 'B', and 'l' only right after 'C'.
            if("rl".indexOf(c)>=0){
                if(i==0)    return false;
                j = line.charAt(i-1);
                if(
                ((j!='B') && (c=='r')) ||
                ((j!='C') && (c=='l'))
                ) return false;
            }
        }

        return true;
    }//()

    /**
     * Not true SMILES parsing. Important is that redundant spaces and TAB-s are
     * ignored.
     */
    public static boolean canBeSMILES(String line){
        if(!canBeSMARTS(line)) return false;

        // Only text before the first space or tab is checked. "~,$&!;" are characters that SMARTS
        // allows but SMILES does not.
        for(int i=0; i<line.length(); ++i){
            char c=line.charAt(i);
            if(c==' ' || c=='\t')    return true;
            if("~,$&!;".indexOf(c)>=0) return false;
        }
        return true;
    }//()

    private static boolean isCxsmilesEmpty(String line) {
        return line.startsWith(" |(-:cxsmiles:empty:-)|");
    }

    public static boolean canBeChime(String line){
        char c;

        for(int i=0; i<line.length(); ++i){
            c=line.charAt(i);
            // Every character must be a letter, a digit, '$', '^' or a line break.
            if(c>=chimeCharTable.length || !chimeCharTable[c]) return false;
        }
        return true;
    }//()

    /**
     * Checks whether the given line can be the header line of a JTF file.
     */
    public static boolean canBeJTF(String raw){
        // Fails if any field slot is null, which marks an empty field. Succeeds when a field
        // equals CD_STRUCTURE, ignoring case.
        Object l = null;
        Vector v = getJtfFields(raw);
        if (v == null) return false;
        for (int i = 0; i < v.size(); ++i) {
            l = v.elementAt(i);
            if (l == null)
                return false;
            if ((((String)l).toUpperCase()).equals("CD_STRUCTURE"))
                return true;
        }
        return false;
    }

    /**
     * Only quoted text is collected as fields; unquoted words are not added. A null element stands
     * for an empty field, one found at the start or between two delimiters. Null is returned for
     * null or empty input or an unclosed quote. For example "\"ID\",,\"CD_STRUCTURE\"" gives "ID",
     * null, "CD_STRUCTURE".
     */
    public static Vector getJtfFields(String raw) {
        Vector v = new Vector();
        if (raw == null)
            return null;
        if (raw.length() == 0)
            return null;
        int i1 = 0;
        boolean term = false;
        boolean lastDel = true;
        char c = 0;
        for (int i = 0; i < raw.length(); ++i) {
            char sequence_char = raw.charAt(i);
            // Inside quotes only the same quote character closes the field, so a ' within "..." is
            // kept as text.
            if (!term && (sequence_char == '"' || sequence_char == '\'')) {
                term = true;
                i1 = i + 1;
                c = sequence_char;
            } else if (sequence_char == c) {
                term = false;
                v.addElement(raw.substring(i1,i));
            }
            if (!term && " :;,\t".indexOf(sequence_char) != -1) {
                if (lastDel)
                    v.addElement(null);
                lastDel = true;
            } else {
                lastDel=false;
            }
        }
        if (term)
            return null;
        return v;
    }
    private static boolean isInchi(String line){
        boolean b = false;
        try{
            b = line.startsWith("InChI=");
            // Needs a digit right after "InChI=", as in "InChI=1S/"; a shorter line throws, and
            // the catch turns that into false.
            b = b & (line.charAt(6)>='0' && line.charAt(6)<='9');
        } catch(IndexOutOfBoundsException iobe){
            b = false;
        }
        return b;
    }
}//class
