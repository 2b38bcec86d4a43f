/*
 * Turns typed characters into a pending sketch mode for the molecule editor, or sends them to a
 * focused text box. onKeyTyped appends each character to a buffer and restarts the buffer with
 * just that character when no recognizer accepts the text. It then recomputes the prefix matches
 * and their common completion over the subscript and abbreviation names, and runs the try*
 * recognizers in a fixed order until one sets pendingMode or repeatCount. The two setters fill
 * parallel name, lower-case and molecule arrays, and rebuildCandidates joins them for matching.
 * The cursor, newline, delete and copy methods act only when a text box has focus, and mirror its
 * selection into both documents.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;

import java.awt.event.KeyEvent;
import java.util.Vector;

public class KeyboardInput {
    /**
     * A stereo token of two or more characters is accepted while it is still a prefix of one of
     * these words, so "ab" keeps the buffer growing until "abs" is complete.
     */
    private static final String stereoKeywords[] = {"abs", "or", "&", "and",};
    /**
     * Holds the characters typed since the last restart, so multi-character tokens such as "Cl" or
     * "or2" can build up over several keystrokes; reset clears it and applyCompletion replaces it.
     */
    private StringBuffer typedBuffer = new StringBuffer();
    /**
     * Snapshot of the buffer that the try* recognizers read; applyCompletion overwrites it with
     * the completion.
     */
    private String inputText;
    private String[] matches;
    private String completion;
    /**
     * Set by whichever recognizer wins; stays null when nothing matched.
     */
    private SketchMode pendingMode;
    /**
     * Set only by a doubled digit, e.g. "33" gives 3; otherwise 0.
     */
    private int repeatCount;
    /**
     * True when pendingMode was built from a subscript molecule, which makes getSketchMode
     * normalize a copy of the template.
     */
    private boolean usesTemplate;
    /**
     * subscriptMolecules[i] is the template for subscripts[i] and subscriptsLower[i]; the three
     * arrays share indexes.
     */
    private Molecule subscriptMolecules[] = null;
    private String[] subscriptsLower = null;
    private String[] subscripts = null;
    private MolEditor editor;
    /**
     * Holds only molecules that have a non-empty abbreviation or name, so its indexes can differ
     * from the array passed to setAbbreviations.
     */
    private Molecule abbreviationMolecules[] = null;
    private String[] abbreviationsLower = null;
    private String[] abbreviations = null;
    /**
     * Subscript names first, then abbreviation names, index-aligned with each other; updateMatches
     * scans these.
     */
    private String[] allLower = null;
    private String[] allNames = null;
    /**
     * Text captured by a cut or copy, held until takeSelectedText hands it out.
     */
    private String selectedText = null;

    public KeyboardInput(MolEditor editor) {
        this.editor = editor;
        // Runs clearState, so the getters return "" and an empty array rather than null before the
        // first key.
        reset();
    }


    // ensures that the manager is in a clean state
    public void reset() {
        typedBuffer.setLength(0);
        clearState();
    }

    // Sets the molecules to be matched against typed text.
    // Matching uses the subscript of each molecule's first S-group.
    public void setSubscriptMolecules(Molecule molecules[]) {
        subscriptMolecules = molecules;
        if (molecules != null) {
            subscriptsLower = new String[molecules.length];
            subscripts = new String[molecules.length];
            for (int i = 0; i < molecules.length; i++) {
                // Each molecule needs an S-group at index 0 with a non-null subscript, because the
                // subscript is lower-cased without a check.
                String str = molecules[i].getSgroup(0).getSubscript();
                subscriptsLower[i] = str.toLowerCase();
                subscripts[i] = str;
            }
        } else {
            subscriptsLower = null;
            subscripts = null;
        }
        // Rebuilds so the combined candidate lists include the new subscripts.
        rebuildCandidates();
    }

    // Sets the abbreviations to be matched against typed text.
    public void setAbbreviations(Molecule molecules[]) {
        if (molecules != null) {
            // Stores molecule/name pairs flat: element 2i is the molecule and 2i+1 its name; count
            // holds the number of pairs so the arrays below can be sized exactly.
            Vector vec = new Vector();
            int count = 0;
            for (int i = 0; i < molecules.length; i++) {
                // The "abbreviation" property is preferred, with the molecule name as fallback; a
                // molecule with neither is skipped.
                String str = molecules[i].getProperty("abbreviation");
                if ((str == null) || (str.length() == 0)) {
                    str = molecules[i].getName();
                }
                if ((str != null) && (str.length() != 0)) {
                    vec.addElement(molecules[i]);
                    vec.addElement(str);
                    count += 1;
                }
            }

            abbreviationMolecules = new Molecule[count];
            abbreviationsLower = new String[count];
            abbreviations = new String[count];
            for (int i = 0; i < count; i++) {
                abbreviationMolecules[i] = (Molecule)vec.elementAt(2 * i);
                String str = (String)vec.elementAt(2 * i + 1);
                abbreviationsLower[i] = str.toLowerCase();
                abbreviations[i] = str;
            }
        } else {
            // With null input the abbreviation names are dropped, and the rebuild then lists zero
            // abbreviation candidates.
            abbreviationsLower = null;
            abbreviations = null;
        }
        rebuildCandidates();
    }

    private void rebuildCandidates() {
        // A null list counts as length 0, so allNames is empty but never null; e.g. 3 subscripts
        // and 2 abbreviations give 5 entries, with the abbreviations at indexes 3 and 4.
        int len1 = subscripts != null ? subscripts.length : 0;
        int len2 = abbreviations != null ? abbreviations.length : 0;
        allNames = new String[len1 + len2];
        allLower = new String[len1 + len2];
        if (len1 != 0) {
            System.arraycopy(subscripts, 0, allNames, 0, len1);
            System.arraycopy(subscriptsLower, 0, allLower, 0, len1);
        }
        if (len2 != 0) {
            System.arraycopy(abbreviations, 0, allNames, len1, len2);
            System.arraycopy(abbreviationsLower, 0, allLower, len1, len2);
        }
    }

    // Handles a typed character.
    // When a text box has the focus, the character goes to the box
    // (backspace deletes backward, undefined characters are ignored).
    // Otherwise tab applies the completion, and other characters are
    // appended to the typed buffer; if the buffer no longer represents
    // anything, it restarts with the current character.
    // The resulting text sets "inputText", "completion", "matches",
    // "pendingMode", plus the template choice "usesTemplate".
    //
    public void onKeyTyped(char keyChar, CallbackIface actionListener) {
        MTextBox txtBox = editor.getFocusedMTextBox();
        if (txtBox != null) {
            if (keyChar == '\b') {
                txtBox.deleteCharBackward();
            } else if (keyChar != KeyEvent.CHAR_UNDEFINED) {
                txtBox.addChar(keyChar);
            }
            // Keeps the document's selection owner in step with the box after the edit.
            updateSelection(txtBox);
            return;
        }

        if (keyChar == KeyEvent.CHAR_UNDEFINED) {
            return;
        }

        // Tab is not appended; it replaces the typed text with the completion instead.
        if (keyChar == '\t') {
            applyCompletion();
            return;
        }

        typedBuffer.append(keyChar);

        // Matching logic.
        // If the current string represents something, OK
        // otherwise, start over with the current char
        // Text containing upper case letters is matched in its own case,
        //   other text case-insensitively.
        //
        String tbt = typedBuffer.toString();
        // The whole buffer is tested, and any recognizer or name prefix keeps it growing. For
        // example "C" then "l" gives "Cl", a valid symbol, which is kept; a further "x" gives
        // "Clx", and if no name starts with it the buffer restarts as "x". "lp" is listed
        // explicitly so lone-pair input survives.
        if (
            !isBondKey(tbt)
                && !isDeleteKey(tbt)
                && !isRepeatToken(tbt)
                && !isChargeToken(tbt)
                && !isAnyAtomToken(tbt)
                && !isStereoToken(tbt)
                && !isRgroupToken(tbt)
                && !isElementSymbol(tbt)
                && !matchesSubscript(tbt)
                && !matchesAbbreviation(tbt)
                && !tbt.equals("lp")) {
            typedBuffer.setLength(0);
            typedBuffer.append(keyChar);
        }

        // Clears the previous key's mode and repeat count first, so a recognizer that fails leaves
        // no stale state behind.
        clearState();
        inputText = typedBuffer.toString();
        updateMatches();

        // The first recognizer that returns true wins. "1" is a bond key before it can be a repeat
        // token. "22" is not a bond key, so it sets repeatCount 2. An exact subscript name beats
        // an element symbol with the same text.
        if (tryBondInput()) {
        } else if (tryRubberBand(actionListener)) {
        } else if (tryRepeatCount()) {
        } else if (tryLonePair()) // keep this before element
        {
        } else if (tryCharge()) {
        } else if (tryAnyAtom()) {
        } else if (tryStereoGroup()) {
        } else if (tryRgroupOrMap()) {
        } else if (tryMoleculeSubscript()) {
        } else if (tryElement()) {
        } else if (tryAbbreviation()) {
        }
    }

    public void moveCursorLeft(boolean extendSelection) {
        MTextBox txtBox = editor.getFocusedMTextBox();
        if (txtBox != null) {
            int i = txtBox.getCursorPos();
            // At position 0 nothing happens; unlike Home and End, this method does not report
            // whether a box had focus.
            if (0 < i) {
                txtBox.setCursorPos(i - 1, extendSelection);
                updateSelection(txtBox);
            }
        }
    }

    public void moveCursorRight(boolean extendSelection) {
        MTextBox txtBox = editor.getFocusedMTextBox();
        if (txtBox != null) {
            int i = txtBox.getCursorPos();
            // The cursor can sit just after the last character, at index text length.
            if (i < txtBox.getText().length()) {
                txtBox.setCursorPos(i + 1, extendSelection);
                updateSelection(txtBox);
            }
        }
    }

    /**
     * Returns false when no text box has focus, so the caller can handle the key another way.
     */
    public boolean moveCursorHome(boolean extendSelection) {
        MTextBox txtBox = editor.getFocusedMTextBox();
        if (txtBox != null) {
            txtBox.setCursorPos(0, extendSelection);
            updateSelection(txtBox);
            return true;
        } else {
            return false;
        }
    }

    public boolean moveCursorEnd(boolean extendSelection) {
        MTextBox txtBox = editor.getFocusedMTextBox();
        if (txtBox != null) {
            txtBox.setCursorPos(txtBox.getText().length(), extendSelection);
            updateSelection(txtBox);
            return true;
        } else {
            return false;
        }
    }

    public boolean moveCursorUp(boolean extendSelection) {
        MTextBox txtBox = editor.getFocusedMTextBox();
        if (txtBox != null) {
            txtBox.cursorUp(extendSelection);
            updateSelection(txtBox);
            return true;
        }
        return false;
    }

    public boolean moveCursorDown(boolean extendSelection) {
        MTextBox txtBox = editor.getFocusedMTextBox();
        if (txtBox != null) {
            txtBox.cursorDown(extendSelection);
            updateSelection(txtBox);
            return true;
        }
        return false;
    }

    public boolean insertNewline() {
        MTextBox txtBox = editor.getFocusedMTextBox();
        if (txtBox != null) {
            txtBox.addChar('\n');      
            updateSelection(txtBox);
            editor.historize();  
            return true;
        }
        return false;
    }

    public boolean deleteChar(boolean cut) {
        MTextBox txtBox = editor.getFocusedMTextBox();
        if (txtBox != null) {
        	if(cut){
        		// The selection is read before deleteChar removes it; in the other order the cut
        		// text would be lost.
        		selectedText=txtBox.getSelectedString(); 
        	}
        	txtBox.deleteChar();
            updateSelection(txtBox);
            editor.historize();
            return true;
        }
        return false;
    }
    
    /**
     * Returns true whenever a text box has focus, even when copy is false and nothing is captured.
     */
    public boolean copySelection(boolean copy) {
        MTextBox txtBox = editor.getFocusedMTextBox();
        if (txtBox != null) {
        	if(copy){
        		selectedText=txtBox.getSelectedString(); 
        	}
        	return true;
        }
        return false;
    }

    public String takeSelectedText(){
    	// Hands out the captured text once and clears it; returns null when nothing was captured.
    	String cp=selectedText;
    	selectedText=null;
    	return cp;
    }
    
    public void updateSelection(MTextBox txtBox) {
        // When the box has a selection it becomes the object containing the selection in both the
        // document and the selection document; otherwise null clears both.
        MObject mo = txtBox;
        if(txtBox.hasSelection()) {
            editor.edit(15);        
        }else{
        	mo = null;
        }
        editor.getDocument().setObjectContainingSelection(mo);
        editor.getSelectionDocument().setObjectContainingSelection(mo);
    }

    public String getInputText() {
        return inputText;
    }

    public String[] getMatches() {
        return matches;
    }

    public String getCompletion() {
        return completion;
    }

    // Returns true when the completion extends the current typed text.
    public boolean hasCompletion() {
        // For input "me" with completion "meth" this gives true; empty input gives false, and when
        // nothing matched the completion equals the lower-cased input and so has the same length.
        int len = inputText.length();
        return (len != 0) && (len != completion.length());
    }

    // Returns the SketchMode that corresponds to the current state of the manager.
    // When a subscript molecule template was matched, its molecule is normalized
    // first: the location is recorded as 0,0 and the first atom is moved to 0,0.
    public SketchMode getSketchMode() {
        // Without a template the pending mode is cloned, so the caller can change the result
        // without touching the stored mode; null is returned when nothing matched.
        SketchMode sm = pendingMode;
        if (usesTemplate) {
            Molecule mol = sm.toMolecule();
            normalizeMolecule(mol);
            return editor.createSM(mol, false, null);
        }
        return sm != null ? (SketchMode)sm.clone() : null;
    }

    public void normalizeMolecule(Molecule mol) {
        // S-groups are expanded before cleaning and centering so all atoms are moved, and
        // contracted again afterwards. Cleaning runs only when the molecule's dimension differs
        // from the editor's. Finally the first atom is set to the origin.
        mol.expandSgroups();
        int dim = editor.getMolDim();
        if (mol.getDim() != dim) {
            mol.clean(dim, null);
        }
        mol.moveTo(mol.calcCenter());
        mol.setLocation(new DPoint3(0.0, 0.0, 0.0));
        mol.contractSgroups();
        mol.getAtom(0).setXYZ(0.0, 0.0, 0.0);
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    // Sets the inputText to the completion string.
    public void applyCompletion() {
        // After the buffer is replaced only the subscript, element and abbreviation recognizers
        // are retried, in that order; matches and repeatCount keep their earlier values.
        if (inputText != completion) {
            inputText = completion;
            // replace the typed buffer with the completed string
            // and retry a subscript or abbreviation match with it.
            typedBuffer.setLength(0);
            typedBuffer.append(inputText);
            pendingMode = null;
            usesTemplate = false;
            if (!tryMoleculeSubscript() && !tryElement()) {
                tryAbbreviation();
            }
        }
    }

    // Updates matches, completion, using new value for typing input.
    private void updateMatches() {
        // commonLength stays at MAX_VALUE until the first match, which sets it to that name's
        // length. Each later match is compared with every earlier one and lowers it to the first
        // differing index or the shorter length. For example, "ethyl" then "ethoxy" differ at
        // index 3, so the completion is "eth".
        Vector vec = new Vector();
        int commonLength = Integer.MAX_VALUE;
        String curr = inputText.toLowerCase();
        if (allLower != null) {
            for (int i = 0; i < allLower.length; i++) {
                String entry = allLower[i];
                if (entry.startsWith(curr)) {
                    if (vec.size() != 0) {
                        for (int j = 0; j < vec.size(); j++) {
                            String ref = ((String)vec.elementAt(j)).toLowerCase();
                            int min2 = ref.length() 
                            < entry.length() ? ref.length() : entry.length();
                            for (int k = 0; k < min2; k++) {
                                if (ref.charAt(k) != entry.charAt(k)
                                        && k < commonLength) {
                                    commonLength = k;
                                }
                            }
                            if (min2 < commonLength) {
                                commonLength = min2;
                            }
                        }
                    } else // Compute length for only the first entry.
                    {
                        commonLength = entry.length();
                    }
                    vec.addElement(allNames[i]);
                }
            }
        }
        // With no matches the completion is the lower-cased input; otherwise it is the first
        // match's display name cut to the common length.
        if ((vec.size() == 0) || (commonLength == Integer.MAX_VALUE))  
            completion = curr;
        else
            completion = ((String)vec.elementAt(0)).substring(0, commonLength);
        matches = new String[vec.size()];
        vec.copyInto(matches);
    }

    //------------------------------------------------------------------------
    // Local methods.
    //
    //
    // Clear the state variables that reflect the construction
    // of a sketching mode.

    private void clearState() {
        // Uses empty values rather than null so hasCompletion and the getters need no null checks.
        inputText = "";
        completion = "";
        matches = new String[0];
        pendingMode = null;
        repeatCount = 0;
        usesTemplate = false;
    }

    private void setMode(SketchMode sm) {
        pendingMode = sm;
    }

    private void addAtom(MolAtom atom) {
        setMode(new AtomSM(editor, atom));
    }

    //------------------------------------------------------------------------
    // Routines for testing for particular categories of input.

    private static boolean isBondKey(String s) {
        // Accepts one digit from 0 to 4, or exactly "12", "14" or "24".
        if (s.length() == 1) {
            char c = s.charAt(0);
            return (c >= '0') && (c <= '4');
        } else {
            return s.equals("12") || s.equals("14") || s.equals("24");
        }
    }

    // Bond keys: a single digit is used as the bond type,
    // "12", "14" and "24" select bond types 5, 6 and 7.
    private boolean tryBondInput() {
        String s = inputText;
        if (!isBondKey(s)) {
            return false;
        }
        int bondType = -1;
        String qtnName = null;

        if (s.equals("12")) {
            bondType = 5;  
        } else if (s.equals("14")) {
            bondType = 6; 
        } else if (s.equals("24")) {
            bondType = 7; 
        } else if (s.length() == 1) {
            // Subtracting '0' turns the digit into the bond type, e.g. "3" gives 3.
            bondType = s.charAt(0) - '0';
        }

        if (bondType >= 0) {
            setMode(new BondSM(editor, bondType));
            return true;
        }
        return false;
    }

    private static boolean isDeleteKey(String s) {
        // Accepts only the single DEL character, U+007F.
        return s.equals("\u007f"); 
    }
    
    public boolean tryRubberBand(CallbackIface actionListener) {
        String action = null;

        if (isDeleteKey(inputText)) {
            setMode(new RubberSM(editor));
            return true;
        }
        return false;
    }

    /**
     * A lone digit 1 to 9 is accepted so the buffer survives until the second digit; "33" passes,
     * while "34" and "0" fail.
     */
    private static boolean isRepeatToken(String s) {
        int len = s.length();
        if ((len != 1) && (len != 2)) {
            return false;
        }
        char c0 = s.charAt(0);
        if ((c0 >= '1') && (c0 <= '9')) {
        } else {
            return false;
        }
        if ((len == 1) || ((len == 2) && (s.charAt(1) == c0))) {
            return true;
        } else {
            return false;
        }
    }

    private boolean tryRepeatCount() {
        String s = inputText;
        // Only the doubled form sets a count; a single digit sets nothing here.
        if (isRepeatToken(s) && (s.length() == 2)) {
            repeatCount = s.charAt(0) - '0';
            return true;
        }
        return false;
    }

    private static boolean isChargeToken(String s) {
        return s.equals("-") || s.equals("+");
    }

    private boolean tryCharge() {
        if (isChargeToken(inputText)) {
            char s = inputText.charAt(0);
            MolAtom atom = new MolAtom(0);
            atom.setCharge((s == '-') ? -1 : 1);
            addAtom(atom);
            return true;
        }
        return false;
    }

    private static boolean isAnyAtomToken(String s) {
        // Accepts "*", "q" or "Q".
        return s.equals("*") || s.toUpperCase().equals("Q");
    }

    private boolean tryAnyAtom() {
        if (isAnyAtomToken(inputText)) {

            // "q" and "Q" share one atom number, and "*" gets the other.
            int anum = inputText.charAt(0) == '*' 
            ? 112 : 113;
            addAtom(new MolAtom(anum));
            return true;
        }
        return false;
    }

    private boolean tryLonePair() {
        // The match is case-insensitive: "lp", "Lp" and "LP" all qualify.
        if (inputText.toUpperCase().equals("LP")) {
            addAtom(new MolAtom(111));
            return true;
        }
        return false;
    }

    /**
     * A bare "R" or "M" is accepted so the number can follow. "M=" and "M+" are accepted;
     * otherwise R needs 1 to 32 and M needs 0 to 1023, e.g. "r33" fails and "m0" passes. A
     * malformed number parses to -1 and fails both ranges.
     */
    private static boolean isRgroupToken(String s) {
        if (s.length() < 1) {
            return false;
        }
        char c = Character.toUpperCase(s.charAt(0));
        if ((c != 'R') && (c != 'M')) {
            return false;
        }
        String rest = s.substring(1);
        if (rest.length() == 0) {
            return true;
        }
        if (c == 'M' && (rest.equals("=") || rest.equals("+"))) {
            return true;
        }
        int num = parsePositiveInt(rest);
        return ((c == 'R') && (num >= 1) && (num <= 32))
            || ((c == 'M') && (num >= 0) && (num < 1024));
    }

    private boolean tryRgroupOrMap() {
        String s = inputText;
        // Needs at least two characters, so a bare "R" or "M" only keeps the buffer and builds no
        // atom.
        if (!(isRgroupToken(s) && (s.length() >= 2))) {
            return false;
        }
        try {
            char c = Character.toUpperCase(s.charAt(0));
            int num = 1;
            MolAtom atom = null;
            if (c == 'R') {
                atom = new MolAtom(115);
                // The number comes from parseInt, and any NumberFormatException leads to the false
                // return below.
                num = Integer.parseInt(s.substring(1));
                atom.setRgroup(num);
            } else if (c == 'M') {
                char token = s.charAt(1);
                if ((token == '+') || (token == '=')) {
                    atom = new MolAtom(210);
                    // For "M+" or "M=" the map number comes from the editor instead of the typed
                    // text.
                    num = editor.findFreeAtomMap();
                } else {
                    atom = new MolAtom(209);
                    num = Integer.parseInt(s.substring(1));
                }
                atom.setAtomMap(num);
            } else {
                return false;
            }

            addAtom(atom);
            return true;
        } catch (NumberFormatException nfex) {
            return false;
        }
    }

    // Lower case keywords.
    private static boolean isStereoToken(String s) {
        // Passes a prefix of a keyword of two or more characters, such as "an", or a keyword
        // followed by a positive number, such as "or3" or "&12"; one character never passes.
        if (s.length() < 2) {
            return false;
        }
        String lc = s.toLowerCase();
        for (int i = 0; i < stereoKeywords.length; i++) {
            if (stereoKeywords[i].startsWith(lc)) {
                return true;
            }
        }
        return lc.startsWith("or") && (parsePositiveInt(lc.substring(2)) > 0)
            || lc.startsWith("and") 
        && (parsePositiveInt(lc.substring(3)) > 0)
            || lc.startsWith("&") && (parsePositiveInt(lc.substring(1)) > 0);
    }

    // Stereo group types: 0 none, 1 "abs", 2 "or", 3 "and"/"&".
    private boolean tryStereoGroup() {
        String s = inputText;
        if (s.length() < 2) {
            return false;
        }
        String lc = s.toLowerCase();
        // "abs" must match exactly and needs no number. "or", "and" and "&" need a group number of
        // 1 or more, so "or" alone fails and "or2" gives type 2, group 2. A prefix like "an"
        // leaves type 0 and fails.
        int type = 0;
        int num = 0;
        if (lc.equals("abs")) {
            type = 1;
        } else if (lc.startsWith("or")) {
            type = 2;
            num = parsePositiveInt(lc.substring(2));
        } else if (lc.startsWith("and")) {
            type = 3;
            num = parsePositiveInt(lc.substring(3));
        } else if (lc.startsWith("&")) {
            type = 3;
            num = parsePositiveInt(lc.substring(1));
        }
        // A non-numeric suffix, e.g. "orx", parses to -1 and is rejected here.
        if (num < 0) {
            return false;
        }
        if ((type != 0) 
                && ((type == 1) || (num >= 1))) {
            MolAtom atom = new MolAtom(0);
            atom.setStereoGroupType(type);
            // For "abs" num stays 0, so no group number is set.
            if (num > 0) {
                atom.setStereoGroupNumber(num);
            }
            addAtom(atom);
            return true;
        }
        return false;
    }


    /**
     * Any single letter A to Z passes without a lookup. For two characters only the first is
     * upper-cased, so "cl" is looked up as "Cl" while "CL" stays "CL".
     */
    private static boolean isElementSymbol(String s) {
        int len = s.length();
        if (len == 1) {
            char c = Character.toUpperCase(s.charAt(0));
            return (c >= 'A') && (c <= 'Z');
        }
        if (len == 2) {
            char[] c2 = {
            Character.toUpperCase(s.charAt(0)), s.charAt(1)  
            };
            return MolAtom.numOf(new String(c2)) > 0;
        }
        return false;
    }


    private boolean tryElement() {
        String s = inputText;
        if (!isElementSymbol(s)) {
            return false;
        }
        int len = s.length();
        int atomicNum = 0;
        int massNum = 0;
        if (len == 1) {
            char c = Character.toUpperCase(s.charAt(0));
            atomicNum = MolAtom.numOf(String.valueOf(c));
            // D and T become hydrogen with mass numbers 2 and 3, overriding the lookup result.
            if (c == 'D') {
                atomicNum = 1;
                massNum = 2;
            } else if (c == 'T') {
                atomicNum = 1;
                massNum = 3;
            }
        } else if (len == 2) {
            char[] c2 = {
            Character.toUpperCase(s.charAt(0)), s.charAt(1)  
            };
            atomicNum = MolAtom.numOf(new String(c2));
        }
        // Only atomic numbers from 1 to 109 produce an atom; otherwise no mode is set.
        if ((atomicNum >= 1) && (atomicNum <= 109)) {
            MolAtom atom = new MolAtom(atomicNum);
            if (massNum != 0) {
                atom.setMassno(massNum);
            }
            addAtom(atom);
            return true;
        }
        return false;
    }

    private boolean matchesSubscript(String text) {
        // A prefix test that is case-sensitive when the text holds an uppercase letter A to Z and
        // lower-case otherwise: "Me" matches only names starting "Me", while "me" also matches
        // "ME".
        boolean origCase = hasUpperCase(text);
        String lc = "";
        lc = text.toLowerCase();
        if (subscriptsLower != null) {
            for (int i = 0; i < subscripts.length; i++) {
                String entry = subscripts[i];
                if ((origCase && entry.startsWith(text))
                        || ((!origCase) && subscriptsLower[i].startsWith(lc))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Applies the same case rule as matchesSubscript, over the abbreviation names.
     */
    private boolean matchesAbbreviation(String text) {
        boolean origCase = hasUpperCase(text);
        String lc = "";
        lc = text.toLowerCase();
        if (abbreviationsLower != null) {
            for (int i = 0; i < abbreviations.length; i++) {
                String entry = abbreviations[i];
                if ((origCase && entry.startsWith(text))
                        || ((!origCase) && abbreviationsLower[i].startsWith(lc))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // Perfect matches only...
    private boolean tryMoleculeSubscript() {
        // Requires equality rather than a prefix. With an uppercase letter the display name is
        // compared; otherwise the lower-case name is compared with the text as typed.
        String s = inputText;
        if (s.length() < 1) {
            return false;
        }
        boolean origCase = hasUpperCase(s);
        s.toLowerCase();

        if (subscriptsLower != null) {
            for (int i = 0; i < subscripts.length; i++) {
                String entry = subscripts[i];
                if ((origCase && entry.equals(s))
                        || ((!origCase) && subscriptsLower[i].equals(s))) {
                    // Flags the template so getSketchMode normalizes a copy of this molecule.
                    usesTemplate = true;
                    setMode(editor.createSM(subscriptMolecules[i], false, null));
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Uses the same equality rules as tryMoleculeSubscript, but leaves usesTemplate false, so
     * getSketchMode returns a plain clone of this mode.
     */
    private boolean tryAbbreviation() {
        String s = inputText;
        if (s.length() < 1) {
            return false;
        }
        boolean origCase = hasUpperCase(s);
        s.toLowerCase();
        if (abbreviationsLower != null) {
            for (int i = 0; i < abbreviations.length; i++) {
                String entry = abbreviations[i];
                if ((origCase && entry.equals(s))
                        || ((!origCase) && abbreviationsLower[i].equals(s))) {
                    setMode(editor.createSM(abbreviationMolecules[i], false, null));
                    return true;
                }
            }
            return false;
        }
        return false;
    }


    //------------

    // Parses a non-negative decimal number; returns 0 for an empty
    // string and -1 when the string is not such a number.

    private static int parsePositiveInt(String s) {
        // For example, "" and "0" give 0, "12" gives 12, and "07" gives -1. A later non-digit such
        // as "1x", or a value too large for int, makes parseInt throw, which gives -1.
        if (s.length() == 0) {
            return 0;
        }
        char c0 = s.charAt(0);
        if (s.equals("0")) {
            return 0;
        } else if ((c0 >= '1') && (c0 <= '9')) {
        } else {
            return -1;
        }
        for (int i = 1; i < s.length(); i++) {
            if ((c0 >= '0') && (c0 <= '9')) {
            } else {
                return -1;
            }
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException nfex) {
            return -1;
        }
    }


    /**
     * Only ASCII A to Z count, and the loop stops at the first one found.
     */
    private static boolean hasUpperCase(String s) {
        boolean origCase = false;
        for (int i = 0; (i < s.length()) && (origCase == false); i++) {
            char c0 = s.charAt(i);
            if ((c0 >= 'A') && (c0 <= 'Z')) {
                origCase = true;
            }
        }
        return origCase;
    }

}
