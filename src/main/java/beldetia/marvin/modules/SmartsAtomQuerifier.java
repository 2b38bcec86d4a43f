/*
 * Turns a SMARTS atom expression into query settings on a MolAtom. The expression is parsed into a
 * tree of SimpleNode objects, and the numeric node ids steer several recursive passes. Each pass
 * records values in queryProps through setPropIfCompatible and changes a node it fully handled to
 * id 3. applyAllPasses fixes the pass order, and the OR and nested-expression passes re-enter it,
 * so all passes share queryProps, atomList and listKind. applyToAtom copies the merged values to
 * the atom once, after all passes; callback is the entry point for both the mode switch and
 * expressions.
 */
package beldetia.marvin.modules;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.marvin.modules.smarts.TokenMgrError;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.io.StringReader;
import java.util.Vector;

/**
 * Parses a Smarts atom expression string and applies the appropriate
 * query properties to a query atom.
 */
public class SmartsAtomQuerifier implements SmartsAtomTreeParserTreeConstants, CallbackIface {

	/**
	 * The atom list array containing the allowed atoms for the list query.
	 */
	private int[] atomList;

	/**
	 * The size of <code>atomList</code>.
	 */
	private int atomListSize;

	/**
	 * The aromaticity of the atoms in the atom list: aromatic (1 - lower case),
	 * aliphatic (2 - upper case), or any (3). 100 - special case for #1.
	 */
	private int listKind = -1;

	/**
	 * Maximum size of an atom list: 256.
	 */
	private static final int MAX_LIST_SIZE = 256;

	/**
	 * Array containing the new query properties of the atom.
	 */
	private int[] queryProps;

	/**
	 * Special value which marks that a query property is not set.
	 */
	private static final int UNSET = -10000;

	/**
	 * Slot indexes into queryProps; every index must stay below PROP_COUNT, which sizes the array
	 * in resetProps.
	 */
	private static final int PROP_COUNT = 12;
	private static final int PROP_ATOMNO = 0;
	private static final int PROP_CHARGE = 1;
	private static final int PROP_ATOMMAP = 2;
	private static final int PROP_MASSNO = 3;
	private static final int PROP_AROMATIC = 4;
	private static final int PROP_HCOUNT = 5;
	private static final int PROP_RINGCOUNT = 6;
	private static final int PROP_RINGSIZE = 7;
	private static final int PROP_VALENCE = 8;
	private static final int PROP_CONNECTIVITY = 9;
	private static final int PROP_DEGREE = 10;
	private static final int PROP_IMPLICIT_H = 11;

	/**
	 * When true, a bare "H" is read as a hydrogen atom instead of an H count, and applyAtomSymbol
	 * maps "*" to atom number 112; when false, neither happens.
	 */
	private boolean marvinCompMode = true;
	/**
	 * Expression being processed; read only by warnAmbiguousH to name it in the warning, and not
	 * changed by nested expressions.
	 */
	private String expression = null;

	public boolean isMarvinCompMode() {
		return marvinCompMode;
	}

	/**
	 * Also reached through callback with the id "setMarvinCompMode"; it affects expressions parsed
	 * afterwards.
	 */
	public void setMarvinCompMode(boolean mcm) {
		this.marvinCompMode = mcm;
	}

	/**
	 * Parses the expression string, querifies the atom and returns
	 * the normalized expression.
	 */
	private String querify(MolAtom matom, String expr) throws ParseException {
		// A null expression returns null before parsing, leaving the atom and the stored
		// properties untouched.
		if (expr == null)
			return null;

		// Parsing happens before resetProps, so a ParseException or TokenMgrError leaves the atom
		// unchanged and queryProps as the previous call left it.
		StringReader reader = new StringReader(expr);
		SmartsAtomTreeParser parser = new SmartsAtomTreeParser(reader);
		SimpleNode node = parser.parse();
		this.expression = expr;

		// clean properties
		resetProps();

		// The passes only collect into queryProps and mark nodes; the atom is written afterwards,
		// so it receives only the values that survived every pass.
		applyAllPasses(node, matom);
		applyToAtom(matom);

		String res = node.toSmarts();

		return res;
	}

	/**
	 * Order matters: atom symbols and lists claim the atom number first, and applyAtomListRule and
	 * applyAtomicNumberRule both return once an atom number is set, so they act only on
	 * expressions the first pass could not resolve. applyOrRules re-enters this method for
	 * repeated alternatives, and applyPropertyNodes does the same for nested expressions.
	 */
	private void applyAllPasses(SimpleNode node, MolAtom matom) throws ParseException {
		// atom symbols and atom lists
		applyAtomPass(node, matom);
		// '#n' and 'H' atoms collected into an atom list
		applyAtomListRule(node, matom);

		applyPropertyNodes(node, matom);

		applyAromaticPair(node, matom);

		applyOrRules(node, matom);

		applyAtomicNumberRule(node, matom);
	}

	/**
	 * Last-resort atom number, used only if nothing set one. For a list node whose children are
	 * all atom symbols with one atom number, that number is taken. E.g. [c,C] is rejected by
	 * collectAtomNumbers for mixed aromaticity, but here it gives atom number 6 with aromaticity
	 * 3, because it has both a lowercase and an uppercase symbol.
	 */
	private void applyAtomicNumberRule(SimpleNode v, MolAtom matom) {

		if ( isPropSet(PROP_ATOMNO) ) {
			return;
		}

		switch(v.getId()) {
		case 1 :
			// recurse to children
			for (int i = 0; i < v.getChildCount(); i++) {
				SimpleNode childn = v.getChild(i);
				applyAtomicNumberRule(childn, matom);
			}
			break;
		case 2 :
			// [C,O]: if all children are the same atom, the proper atom number can be assigned
			boolean allTheSame = true;
			// -1 means no child has been seen yet; any later child with a different number stops
			// the scan.
			int lastVal = -1;

			boolean hasLowerCaseAtom = false;
			boolean hasUpperCaseAtom = false;
			// iterate on children
			for (int i = 0; i < v.getChildCount(); i++) {
				SimpleNode childn = v.getChild(i);
				// A child that is not an atom symbol means the list cannot be reduced to one atom.
				if (childn.getId() != 6) {
					allTheSame = false;
					break;
				}
				String atomSymbol = childn.getImage();
				int atno;

				// '*' is mapped to the special atom number 112
				if ( "*".equals(atomSymbol) ) {
					atno = 112;
				} else {
					// '#n' counts as both lower and upper case
					if ( atomSymbol.charAt(0) == '#' ) {
						hasLowerCaseAtom = true;
						hasUpperCaseAtom = true;
						atno = Integer.parseInt(atomSymbol.substring(1));
					} else {
						atno = PeriodicSystem.getAtomicNumber(atomSymbol);
						if ( Character.isUpperCase(atomSymbol.charAt(0)) ) {
							hasUpperCaseAtom = true;
						} else if ( Character.isLowerCase(atomSymbol.charAt(0)) ) {
							hasLowerCaseAtom = true;
						}
					}
				}
				if (lastVal == -1) {
					lastVal = atno;
				} else {
					if (lastVal != atno) {
						allTheSame = false;
						break;
					}
				}
			}

			// The atom number is set even if the aromaticity then conflicts. The node is marked
			// only when the aromaticity was accepted too, so a list without case information, such
			// as one made only of "*", stays unmarked.
			if (allTheSame) {
				setPropIfCompatible(PROP_ATOMNO, lastVal);
				boolean aromSet = false;

				if ( hasLowerCaseAtom && hasUpperCaseAtom ) {
					aromSet = setPropIfCompatible(PROP_AROMATIC, 3);
				} else {
					if (hasLowerCaseAtom) {
						aromSet = setPropIfCompatible(PROP_AROMATIC, 1);
					} else if (hasUpperCaseAtom) {
						aromSet = setPropIfCompatible(PROP_AROMATIC, 2);
					}
				}

				// mark the node as processed
				if (aromSet) {
					v.setId(3);
				}
			}
		}
	}

	/**
	 * For a list node, walks every combination of one alternative per child, like an odometer;
	 * e.g. child sizes 2 and 3 give 6 combinations. When all chosen alternatives are equal, that
	 * shared alternative is applied through a full recursive applyAllPasses.
	 */
	private void applyOrRules(SimpleNode v, MolAtom matom) throws ParseException {
		// look up OR rules

		if (v.getId() == 1) {
			// start iterating on children tree recursively
			for (int i = 0; i < v.getChildCount(); i++) {
				SimpleNode childn = v.getChild(i);
				applyOrRules(childn, matom);
			}
			return;
		}

		if (v.getId() == 2) {
			// iterate over all combinations of the children's alternatives

			SimpleNode[] node = new SimpleNode[v.getChildCount()];
			int[] indexes = new int[node.length];
			int[] sizes = new int[indexes.length];

			// init pointer array, indexes and cardinality
			for (int i = 0; i < node.length; i++) {
				indexes[i] = 0;
				SimpleNode child = v.getChild(i);
				if ( child.getId() == 1 ) {
					// A child with id 1 contributes each of its own children as an alternative;
					// any other child counts as a single alternative.
					sizes[i] = child.getChildCount();
				} else {
					sizes[i] = 1;
				}
				node[i] = v.getChildAt(i, 0);
			}

			boolean over = false;
			while (!over) {
				// check for duplication
				boolean dup = true;
				// Pairwise comparison of neighbours with equals confirms that all picked nodes are
				// equal; with a single child the loop is empty and dup stays true.
				for (int i = 0; i < node.length-1; i++) {
					if ( !node[i].equals(node[i+1]) ) {
						dup = false;
						break;
					}
				}
				if (dup) {
					// we can do recursion
					applyAllPasses(node[0], matom);
					// re-sync nodes if necessary
					if (node[0].getId() == 3) {
						// If the recursion marked the shared alternative as handled, every picked
						// copy is marked as well.
						for (int i = 0; i < node.length; i++) {
							node[i].setId(3);
						}
					}
				}

				// increment index pointers
				int counter = node.length-1;
				// Advance the rightmost index; the loop below carries overflow leftwards and
				// resets each overflowed position to its first alternative.
				indexes[counter]++;

				// check pointer crossing the boundary
				while (counter >= 0 && indexes[counter] == sizes[counter]) {
					// overflow
					indexes[counter] = 0;
					node[counter] = v.getChildAt(counter, 0);
					counter--;
					if (counter >= 0 )
						indexes[counter]++;
				}
				// The walk ends when the carry passes the leftmost child. Otherwise only the
				// incremented position needs a new node, because positions to its right were reset
				// during the carry.
				over = (counter == -1);
				if (!over) {
					node[counter] = v.getChildAt(counter, indexes[counter]);
				}
			}
		}

	}

	/**
	 * Turns '#n' atoms, and in compatibility mode bare "H" atoms, found under id-4 nodes into an
	 * atom-number query, but only when no earlier pass set the atom number.
	 */
	private void applyAtomListRule(SimpleNode v, MolAtom matom) {

		if ( isPropSet(PROP_ATOMNO) ) {
			return;
		}

		// Only the count is reset; collectHydrogenAtoms allocates a fresh array when it adds the
		// first entry.
		atomListSize = 0;

		// recursively collect the '#n' and 'H' atoms into atomList
		collectHydrogenAtoms(v);

		if (atomListSize != 0) {
			// remove duplicates
			for ( int i = 0; i < atomListSize; i++ ) {
				for ( int j = i + 1; j < atomListSize; j++ ) {
					if ( atomList[i] != atomList[j] ) {
						continue;
					}
					// In-place duplicate removal: the tail is shifted over the duplicate, and j is
					// stepped back so the shifted-in element is checked too. E.g. {1,6,1}: i=0 and
					// j=2 match, nothing is copied, the size becomes 2, leaving {1,6}.
					System.arraycopy(atomList, j + 1, atomList, j, atomListSize - j - 1);
					atomListSize--;
					j--;
				}
			}

			// the list contains exactly #1 and #6
			if (atomListSize == 2 && ((atomList[0] == 1 && atomList[1] == 6) || (atomList[0] == 6 && atomList[1] == 1))) {
				// A list of exactly 1 and 6, in either order, is encoded as atom number 113, and
				// atomList is not passed to the atom.
				setPropIfCompatible(PROP_ATOMNO, 113);
				return;
			}

			// Any other list, a single entry included, becomes atom number 238, and applyToAtom
			// passes atomList along with it.
			setPropIfCompatible(PROP_ATOMNO, 238);
		}
	}

	/**
	 * Inspects id-4 nodes through their first child and recurses into id-1 nodes; list nodes and
	 * other ids are skipped. Each collected node is marked id 3 so that later passes ignore it.
	 */
	private void collectHydrogenAtoms(SimpleNode v) {
		if (isPropSet(PROP_ATOMNO)) {
			return;
		}

		if ( v.getId() == 4 ) {
			SimpleNode childn = v.getChild(0);
			if (childn.getId() == 6) {
				String atomSymbol = childn.getImage();
				// Entries beyond MAX_LIST_SIZE are dropped, and their nodes stay unmarked.
				if ( atomSymbol.charAt(0) == '#' && atomListSize < MAX_LIST_SIZE ) {
					int lastAtomNumber = Integer.parseInt(atomSymbol.substring(1));

					// make the node ignorable (for further applications)
					v.setId(3);

					if (atomListSize == 0) {
						atomList = new int[MAX_LIST_SIZE];
					}
					atomList[atomListSize] = lastAtomNumber;
					atomListSize++;
				}
			} else if (marvinCompMode && childn.getId() == 5 && "H".equals(childn.getImage())) {
				// In compatibility mode a bare "H" here is taken as hydrogen (atomic number 1),
				// and the ambiguity warning is printed.
				if (atomListSize < MAX_LIST_SIZE) {
					v.setId(3);
					warnAmbiguousH();
					if (atomListSize == 0) {
						atomList = new int[MAX_LIST_SIZE];
					}
					atomList[atomListSize] = 1;
					atomListSize++;
				}
			}
		} else if ( v.getId() == 1 ) {
			// recurse to children
			for (int i = 0; i < v.getChildCount(); i++) {
				SimpleNode childn = v.getChild(i);
				collectHydrogenAtoms(childn);
			}
		}
	}

	/**
	 * Handles property-like nodes below id-1 nodes: id 5 simple properties, id 8 nested
	 * expressions and id 9 atom maps.
	 */
	private void applyPropertyNodes(SimpleNode v, MolAtom matom) throws ParseException {
		switch (v.getId()) {
		case 1 :
			// recurse to children
			for (int i = 0; i < v.getChildCount(); i++) {
				SimpleNode childn = v.getChild(i);
				applyPropertyNodes(childn, matom);
			}
			break;
		case 5 :
			// simple properties
			applySimpleProperty(v, matom);
			break;
		case 8 :
			// manage nested expressions
			applyNestedExpression(v, matom);
			break;
		case 9 :
			// Only positive map numbers are recorded; a zero or conflicting map leaves the node
			// unmarked.
			int mapNumber = Integer.parseInt(v.getImage());
			if ( mapNumber > 0 && setPropIfCompatible(PROP_ATOMMAP, mapNumber) )
				v.setId(3);
			break;
		}
	}

	/**
	 * The nested text is bracketed, parsed into a separate tree and run through all passes against
	 * the same queryProps, so its constraints combine with the outer ones. Marks made on that
	 * separate tree do not reach the outer tree.
	 */
	private void applyNestedExpression(SimpleNode v, MolAtom matom) throws ParseException {
		String atomSymbol = bracketSymbol(v.getImage());
		StringReader reader = new StringReader(atomSymbol);
		SimpleNode childExprTree = new SmartsAtomTreeParser(reader).parse();
		applyAllPasses(childExprTree, matom);
	}

	// supported atom symbols
	private static String[] atomSymbols = {"*","Cl","cl","Br","br","B","b","C","c","N","n","O","o",
											"P","p","S","s","F","f",
											"I","i" };
	/**
	 * Tried only after no entry of atomSymbols matched as a prefix.
	 */
	private static String[] specialSymbols = {"a","A","r","R","H","h"};

	/**
	 * Strips leading '(' characters, then wraps a leading atom or special symbol in brackets and
	 * drops the rest, so "((Cl)" becomes "[Cl]". atomSymbols lists "Cl" and "Br" before "C" and
	 * "B" so that startsWith matches the two-letter symbol first.
	 */
	private String bracketSymbol(String symbol) {
		int len = symbol.length();
		int index = 0;
		while (index < len && symbol.charAt(index) == '(') {
			index++;
		}
		String tmpSymbol;
		// Text made only of '(' characters, or with none at the start, is used as it is.
		if ( index > 0 && index < len ) {
			tmpSymbol = symbol.substring(index);
		} else
			tmpSymbol = symbol;

		// already in brackets: return with the whole string
		if ( tmpSymbol.startsWith("[") ) {
			// Already bracketed text is returned whole, without the leading parentheses.
			return tmpSymbol;
		}
		// transform C --> [C]
		for (int i = 0; i < atomSymbols.length; i++) {
			if (tmpSymbol.startsWith(atomSymbols[i])) {
				return new StringBuffer().append("[").append(atomSymbols[i]).append("]").toString();
			}
		}
		for (int i = 0; i < specialSymbols.length; i++) {
			if (tmpSymbol.startsWith(specialSymbols[i])) {
				return new StringBuffer().append("[").append(specialSymbols[i]).append("]").toString();
			}
		}
		// Unmatched text is returned unchanged, leading parentheses included.
		return symbol;
	}

	/**
	 * Dispatches on the first character of a property token. Every recognised token marks its node
	 * id 3, whether or not setPropIfCompatible accepted the value; only a zero charge leaves the
	 * node unmarked. Tokens with an unknown first character are ignored.
	 */
	private void applySimpleProperty(SimpleNode v, MolAtom matom) {
		int intVal;
		int charge;
		switch (v.getImage().charAt(0)) {
		case 'A' :
			setPropIfCompatible(PROP_AROMATIC, 2);
			v.setId(3);
			break;
		case 'a' :
			setPropIfCompatible(PROP_AROMATIC, 1);
			v.setId(3);
			break;
		// Charge rules: a lone sign is ±1, a sign followed by a number gives that magnitude ("-3"
		// gives -3), and repeated signs count the token length ("--" gives -2).
		case '-' :
		case '+' :
			charge = 1;
			if (v.getImage().charAt(0) == '-') {
				charge = -1;
			}
			if (v.getImage().length() != 1) {
				if ( "+-".indexOf(v.getImage().charAt(1)) == -1 ) {
					// absolute charge is given: [+12], [-3]
					charge *= Integer.parseInt(v.getImage().substring(1));
				} else {
					// charge is given with repeated signs: [+++], [--]
					charge *= v.getImage().length();
				}
			}
			// A zero charge such as "+0" is not recorded.
			if (charge != 0) {
				setPropIfCompatible(PROP_CHARGE, charge);
				v.setId(3);
			}
			break;
		case 'H' :
			// In compatibility mode a bare "H" becomes a hydrogen atom only while no atom number
			// is set. Otherwise it falls through to the H count, where "H" means 1 and "H2" means
			// 2.
			if ( marvinCompMode && "H".equals(v.getImage()) && !isPropSet(PROP_ATOMNO) ) {
				// compatibility mode: "H" means a hydrogen atom
				setPropIfCompatible(PROP_ATOMNO, 1);
				v.setId(3);
				warnAmbiguousH();
				break;
			}
			if (v.getImage().length() == 1) {
				intVal = 1;
			} else {
				intVal = Integer.parseInt(v.getImage().substring(1));
			}
			setPropIfCompatible(PROP_HCOUNT, intVal);
			v.setId(3);
			break;
		case 'h' :
			if (v.getImage().length() == 1) {
				intVal = 1;
			} else {
				intVal = Integer.parseInt(v.getImage().substring(1));
			}
			setPropIfCompatible(PROP_IMPLICIT_H, intVal);
			v.setId(3);
			break;
		// With digits, R gives the ring count and r gives the ring size; getPropIndex also maps a
		// bare 'r' to the ring count.
		case 'R' :
			if (v.getImage().length() == 1) {
				setPropIfCompatible(PROP_RINGCOUNT, 256); // [R] -> ring count 256
			} else {
				int ringcount = Integer.parseInt(v.getImage().substring(1));
				setPropIfCompatible(PROP_RINGCOUNT, ringcount);
			}
			v.setId(3);
			break;
		case 'r' :
			if (v.getImage().length() == 1) {
				setPropIfCompatible(PROP_RINGCOUNT, 256); // [r] -> ring count 256
			} else {
				setPropIfCompatible(PROP_RINGSIZE, Integer.parseInt(v.getImage().substring(1)));
			}
			v.setId(3);
			break;
		// X, v and D default to 1 when no digits follow, just as H and h do.
		case 'X' :
			if (v.getImage().length() == 1) {
				intVal = 1;
			} else {
				intVal = Integer.parseInt(v.getImage().substring(1));
			}
			setPropIfCompatible(PROP_CONNECTIVITY, intVal);
			v.setId(3);
			break;
		case 'v' :
			if (v.getImage().length() == 1) {
				intVal = 1;
			} else {
				intVal = Integer.parseInt(v.getImage().substring(1));
			}
			setPropIfCompatible(PROP_VALENCE, intVal);
			v.setId(3);
			break;
		case 'D' :
			if (v.getImage().length() == 1) {
				intVal = 1;
			} else {
				intVal = Integer.parseInt(v.getImage().substring(1));
			}
			setPropIfCompatible(PROP_DEGREE, intVal);
			v.setId(3);
			break;
		// A leading digit marks an isotope: the whole token is the mass number, e.g. "13" gives
		// 13.
		case '0' :
		case '1' :
		case '2' :
		case '3' :
		case '4' :
		case '5' :
		case '6' :
		case '7' :
		case '8' :
		case '9' :
			setPropIfCompatible(PROP_MASSNO, Integer.parseInt(v.getImage()));
			v.setId(3);
			break;
		}
	}

	/**
	 * Printed to standard error each time a bare "H" is read as an atom, so one expression can
	 * print it more than once.
	 */
	private void warnAmbiguousH() {
		System.err.println(
			new StringBuffer()
				.append("WARNING: smarts import: ambiguous meaning of \"H\" in ")
				.append(this.expression)
				.append(". \n")
				.append("\"H\" is now interpreted as Hydrogen atom, not total H count!")
				.append("\nTo avoid this warning message, please use \"H1\" for hydrogen count and")
				.append("\n\"#1\" for H atom. Or to force H count in this situation, ")
				.append("please use import option \"d\".")
				.toString());
	}

	/**
	 * First pass: id 2 list nodes and id 6 atom symbols set the atom number and aromaticity, id 1
	 * nodes are recursed into, and other ids are skipped.
	 */
	private void applyAtomPass(SimpleNode v, MolAtom matom) {
		switch (v.getId()) {
		case 1 :
			// recurse to children
			for (int i = 0; i < v.getChildCount(); i++) {
				SimpleNode childn = v.getChild(i);
				applyAtomPass(childn, matom);
			}
			break;
		case 2 :
			applyAtomListNode(v, matom);
			break;
		case 6 :
			applyAtomSymbol(v, matom);
			break;
		}
	}

	private void applyAtomSymbol(SimpleNode v, MolAtom matom) {
		String s = v.getImage();
		// '*' is mapped to the special atom number 112
		if ( "*".equals(s) ) {
			// Outside compatibility mode, "*" sets nothing here and its node stays unmarked.
			if (marvinCompMode && setPropIfCompatible(PROP_ATOMNO, 112)) {
				v.setId(3);
			}
			return;
		}

		int atno;
		int arom;

		// '#n' allows any aromaticity (3); a lowercase symbol means aromatic (1), and anything
		// else means aliphatic (2).
		if (s.charAt(0) == '#') {
			// #? form
			arom = 3;
			atno = Integer.parseInt(s.substring(1));
		} else {
			arom = (Character.isLowerCase(s.charAt(0))) ? 1 : 2;
			atno = PeriodicSystem.getAtomicNumber(s);
		}
		
		// A non-positive number, such as '#0', records nothing.
		if (atno <= 0)
			return;

		// setPropIfCompatible rejects a value equal to the stored one, so an equal atom number is
		// counted separately. E.g. [c;#6]: 'c' sets 6 and 1; '#6' then matches 6, and its
		// aromaticity 3 is accepted, so both nodes are marked.
		int match = 0;
		if (setPropIfCompatible(PROP_ATOMNO, atno))
			match += 1;
		else if (queryProps[PROP_ATOMNO] == atno)
			match += 1;

		if ( setPropIfCompatible(PROP_AROMATIC, arom) )
			match += 1;

		if ( match == 2 )
			v.setId(3);
	}

	/**
	 * One distinct number is set directly ([C,C] gives 6). Several numbers become atom number 110,
	 * with atomList replaced by the collected array ([C,N] gives {6,7}). The list's aromaticity
	 * from listKind is then offered, and the node is marked only if both values were accepted.
	 */
	private boolean applyAtomListNode(SimpleNode v, MolAtom matom) {
		int[] asl = collectAtomNumbers(v, matom);

		if (asl == null) {
			return false;
		}

		int mcount = 0;

		if (asl.length == 1) {
			if ( setPropIfCompatible(PROP_ATOMNO, asl[0]) )
				mcount += 1;
		} else if ( setPropIfCompatible(PROP_ATOMNO, 110) ) {
			// create true atom list
			atomList = asl;
			this.atomListSize = asl.length;
			mcount += 1;
		}

		if (setPropIfCompatible(PROP_AROMATIC, listKind))
			mcount += 1;

		if (mcount == 2) {
			v.setId(3);
		}

		// true if at least one property could be set
		return mcount > 0;
	}

	/**
	 * Collects the atomic numbers of the children of a list node.
	 * Returns null if the node is not a simple atom list.
	 */
	private int[] collectAtomNumbers(SimpleNode v, MolAtom matom) {
		int n = v.getChildCount();

		Vector vater = null;
		SimpleNode childn;
		boolean hadHydrogens = false;
		// listKind is a side output that applyAtomListNode reads right after this method returns,
		// so it is reset for each list.
		listKind = -1;

		for (int i = 0; i < n; i++) {
			int atno = -1;
			int arom = -1;

			childn = v.getChild(i);
			switch(childn.getId()) {
			case 6 :
				String s = childn.getImage();
				if ( "*".equals(s) ) {
					// cannot comprise '*' in atom list
					return null;
				}
				// '#1' gets the marker aromaticity 100 so that it can join an aliphatic or an
				// any-aromaticity list; see the merge below.
				if ( s.charAt(0) == '#' ) {
					if ("#1".equals(s)) {
						// hydrogen case is specially marked
						atno = 1;
						arom = 100;
					} else {
						arom = 3;
						atno = Integer.parseInt(s.substring(1));
					}
				} else {
					arom = (Character.isLowerCase(s.charAt(0))) ? 1 : 2;
					atno = PeriodicSystem.getAtomicNumber(s);
				}
				break;
			case 5 :
				// Any property other than "H", or "H" outside compatibility mode, rejects the
				// whole list.
				if ( !"H".equals(childn.getImage()) | !marvinCompMode ) {
					// only H property is allowed
					return null;
				}
				hadHydrogens = true;
				atno = 1;
				arom = 2;
				break; 
			case 1 :
				// special case: #1 combined with a or A
				if (childn.getChildCount() != 2) {
					return null;
				}
				// An id-1 child must be exactly '#1' plus an 'a' or 'A' property, in either order;
				// the swap puts the symbol first.
				SimpleNode cChildn1 = childn.getChild(0);
				SimpleNode cChildn2 = childn.getChild(1);
				if (cChildn1.getId() != 6) {
					SimpleNode x = cChildn1;
					cChildn1 = cChildn2;
					cChildn2 = x;
				}
				if ( cChildn1.getId()!=6 || !"#1".equals(cChildn1.getImage())
						|| cChildn2.getId()!=5 ) {
					return null;
				}
				atno = 1;
				if ( "a".equals(cChildn2.getImage()) ) {
					arom = 1;
				} else if ( "A".equals(cChildn2.getImage()) ) {
					arom = 2;
				} else {
					return null;
				}
			break;
			default:
				return null;
			}

			// process aromaticity of the given atom
			if (listKind == -1) {
				listKind = arom;
			} else if (listKind != arom) {
				// Merging rules: marker 100 with 2 or 3 takes the smaller value ([#1,C] gives 2,
				// [#1,#6] gives 3). Marker 100 with aromatic 1 rejects the list, and so does any
				// other mismatch.
				if (listKind == 100 || arom == 100) {
					if (listKind != 1 && arom != 1) {
						listKind = Math.min(listKind, arom);
					} else {
						return null;
					}
				} else {
					// mixed aromaticity => no further info is valid
					return null;
				}
			}

			if (vater == null) {
				vater = new Vector();
			}
			vater.addElement(new Integer(atno));
		}

		// The warning is printed once per list, and only when the list was accepted.
		if ( hadHydrogens ) {
			warnAmbiguousH();
		}

		// remove duplicates
		for ( int i=0; vater != null && i<vater.size(); i++ ) {
			// An element that has a later copy is removed and i is stepped back, so the last
			// occurrence survives: {6,7,6} becomes {7,6}.
			if ( vater.indexOf(vater.elementAt(i), i+1) != -1) {
				vater.removeElementAt(i--);
			}
		}

		// A list node without children yields null, just as a rejected list does.
		if (vater != null) {
			int[] ret = new int[vater.size()];
			for (int i = 0; i < vater.size(); i++) {
				ret[i] = ((Integer)vater.elementAt(i)).intValue();
			}
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * A list node made of exactly an 'a' and an 'A' property, in either order, means aromaticity
	 * 3. The node is marked before the value is offered, so it stays marked even if the value
	 * conflicts.
	 */
	private void applyAromaticPair(SimpleNode v, MolAtom matom) {
		switch (v.getId()) {
		case 1 :
			// recurse to children
			for (int i = 0; i < v.getChildCount(); i++) {
				SimpleNode childn = v.getChild(i);
				applyAromaticPair(childn, matom);
			}
			break;
		case 2 :
			if (v.getChildCount() == 2) {
				SimpleNode cChildn1 = v.getChild(0);
				SimpleNode cChildn2 = v.getChild(1);
				if (cChildn1.getId() == 5 && cChildn2.getId() == 5) {
					String c1 = cChildn1.getImage();
					String c2 = cChildn2.getImage();
					if (("a".equals(c1) && "A".equals(c2))
						|| ("a".equals(c2) && "A".equals(c1))) {
						// [a,A] => any aromaticity
						v.setId(3);
						setPropIfCompatible(PROP_AROMATIC, 3);
					}
					break;
				}
			}
			break;
		}
	}

	/**
	 * The id doubles as a command: "setMarvinCompMode" expects a Boolean parameter. Any other id
	 * is parsed as the expression, and the parameter is taken as the MolAtom to update.
	 */
	public Object callback(String id, Object callbackParameter) {
		if (id.equals("setMarvinCompMode")) {
			this.setMarvinCompMode(((Boolean)callbackParameter).booleanValue());
			return null;
		}
		MolAtom matom = (MolAtom)callbackParameter;
		// Returns the expression text on success. Parse and token errors are not thrown but
		// returned as IllegalArgumentException objects that carry the expression and the parser
		// message, so callers must check the type of the result.
		try {
			return querify(matom, id);
		} catch (ParseException parex) {
			return new IllegalArgumentException("Error in smarts atom expression '" + id +
				"':\n" + parex.getMessage());
		} catch (TokenMgrError tex) {
			return new IllegalArgumentException("Error in smarts atom expression '" + id +
				"':\n" + tex.getMessage());
		}
	}

	/**
	 * Only queryProps is reset here; atomList and atomListSize are refilled by the passes that set
	 * atom number 110 or 238.
	 */
	private void resetProps() {
		queryProps = new int[PROP_COUNT];
		for (int i = 0; i < PROP_COUNT; i++) {
			queryProps[i] = UNSET;
		}
	}

	/**
	 * Symbols unknown to getPropIndex are reported as set.
	 */
	private boolean isPropSetBySymbol(String symbol) {
		int idx = getPropIndex(symbol);
		if (idx != -1) {
			return isPropSet(idx);
		} else {
			return true;
		}
	}

	/**
	 * Maps the first character of a property token to its queryProps slot, matching
	 * applySimpleProperty; ':' selects the atom map, and unknown characters give -1.
	 */
	private int getPropIndex(String q) {
		switch (q.charAt(0)) {
		case '-' : case '+' : return PROP_CHARGE;
		case '0' : case '1' : case '2' : case '3' : case '4' : case '5' : case '6' :
		case '7' : case '8' : case '9' : return PROP_MASSNO;
		case 'A' : case 'a' : return PROP_AROMATIC;
		case 'h' : return PROP_IMPLICIT_H;
		case 'H' : return PROP_HCOUNT;
		case 'r' : return (q.length() == 1)? PROP_RINGCOUNT : PROP_RINGSIZE;
		case 'R' : return PROP_RINGCOUNT;
		case 'X' : return PROP_CONNECTIVITY;
		case 'v' : return PROP_VALENCE;
		case 'D' : return PROP_DEGREE;
		case ':' : return PROP_ATOMMAP;
		default: return -1;
		}
	}

	/**
	 * Aromaticity 3 (any) counts as unset, so it acts as no constraint and can still be refined.
	 */
	private boolean isPropSet(int idx) {
		return (idx == PROP_AROMATIC)
			? (queryProps[idx] != UNSET) && (queryProps[idx] != 3)
			: queryProps[idx] != UNSET;
	}

	/**
	 * Merge rule for all passes: an UNSET slot takes the value. Stored aromaticity 3 is replaced
	 * by any value, and an incoming 3 is accepted without change. Stored atom number 112 is
	 * replaced by any number except 1, 238 and 110, and an incoming 112 is accepted when the
	 * stored number is none of those. Anything else, an equal value included, keeps the old value
	 * and returns false; e.g. stored aromaticity 1 with incoming 2 fails.
	 */
	private boolean setPropIfCompatible(int idx, int val) {
		if (queryProps[idx] == UNSET) {
			queryProps[idx] = val;
			return true;
		} else {
			if (idx == PROP_AROMATIC) {
				// Aromaticity
				if (queryProps[PROP_AROMATIC] == 3) {
					queryProps[idx] = val;
					return true;
				} else if (val == 3) {
					return true;
				}
				// conflict
			} else if (idx == PROP_ATOMNO) {
				// Atomno
				int oldVal = queryProps[idx];
				if ( oldVal == 112 && val != 1 && val != 238 && val != 110 ) {
					// '*' is refined by a concrete atom
					queryProps[idx] = val;
					return true;
				} else if ( val == 112 && oldVal != 1 && oldVal != 238 && oldVal != 110 ) {
					// '*' is compatible with the atom already set
					return true;
				}
				// conflict
			}
			return false;
		}
	}

	private void applyToAtom(MolAtom matom) {
		// if atomno is *, don't care about that
		int prop = queryProps[PROP_ATOMNO];
		// Atom number 112 is not written, so the atom keeps its own number; 113 is written without
		// a list.
		if (prop != UNSET && prop != 112) {
			matom.setAtno(prop);
			if (prop == 110 || prop == 238) {
				matom.setList(atomList, atomListSize);
			}
		}

		if ( isPropSet(PROP_MASSNO) )
			matom.setMassno(queryProps[PROP_MASSNO]);

		if ( isPropSet(PROP_CHARGE) )
			matom.setCharge(queryProps[PROP_CHARGE]);

		if ( isPropSet(PROP_VALENCE) )
			matom.setValenceProp(queryProps[PROP_VALENCE]);

		if ( isPropSet(PROP_ATOMMAP) )
			matom.setAtomMap(queryProps[PROP_ATOMMAP]);

		// Aromaticity is written whenever it was recorded, 3 included, which the isPropSet checks
		// above would skip.
		if ( queryProps[PROP_AROMATIC] != UNSET )
			matom.setQueryAromaticity(queryProps[PROP_AROMATIC]);

		// set query properties
		applyQProp(PROP_HCOUNT, "H", matom);
		applyQProp(PROP_IMPLICIT_H, "h", matom);
		applyQProp(PROP_RINGCOUNT, "R", matom);
		applyQProp(PROP_RINGSIZE,"r", matom);
		applyQProp(PROP_CONNECTIVITY,"X", matom);
		applyQProp(PROP_DEGREE,"D", matom);
	}

	/**
	 * Count-type properties are passed to setQProp under their SMARTS letter, and only when their
	 * slot was recorded.
	 */
	private void applyQProp(int idx, String symbol, MolAtom matom) {
		if (queryProps[idx] != UNSET) {
			matom.setQProp(symbol, queryProps[idx]);
		}
	}

}
