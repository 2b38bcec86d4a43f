package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

// Holds the CleanCheck.LDAG link-graph helper, the ConformerInfo holder, the ProgressTool
// progress and cancellation hooks, and the FragmentAtomFuseItem record of one fused fragment atom.
public class Clean3D extends MarvinModule implements CallbackIface {

	public static class ProgressTool {
		public static void logMessage(String s) {
		}

		public static void setProgress(int currentCount, int maxCount) {
		}

		static boolean cancelRequested2 = false;

		public static void reset() {
		}

		public static void setStep(int currentStep) {
		}

		public static interface Pinger {
			public void ping();
		}

		public static class ExtendedCanceller implements Canceller {
			Canceller w = null;
			boolean cancelRequested = false;

			public ExtendedCanceller(Canceller _w) {
				w = _w;
			}

			/**
			 * Abort state comes only from the wrapped canceller. w must not be null.
			 */
			public boolean isAborted() {
				return (w.isAborted());
			}

			public void cancel() {
				cancelRequested = true;
			}

			/**
			 * cancel() sets only the local flag; the wrapped canceller is never changed.
			 */
			public boolean isCancelled() {
				return cancelRequested || w.isCancelled();
			}

			public Canceller getWrapped() {
				return w;
			}
		}

		public static interface Canceller {
			public boolean isCancelled();

			public boolean isAborted();
		}

		static boolean cancelRequested = false;

		public static void startProgress() {
		}

		public static void endProgress() {
		}

		public static void flush() {
		}

		public static void stopTimer() {
		}

		public static void cancelProgress() {
		}

		static boolean finished = false;

		static boolean active = false;

		static FragmentStore activeStore = null;
	}

	public static class FragmentAtomFuseItem {
		int[][] pairIndices = null;

		int level;

		int nextChoice;

		int kind;

		int parentIndex = -1;

		int atomIndex = -1;

		int state = 0;

		public static final int STATE_INITIATED = 1;

		public static final int STATE_TRIANGULATION_DONE = 2;

		public static final int STATE_RICTEDD = 3;

		int dimension = 0; // number of essential coordinates.

		double[] coordinates = null;

		multiDim baseGeometry = null;

		double d2res = 0d;

		int fragAtom = -1;

		protected boolean optimized = false;

		boolean toRefine = false;

		boolean checkProximity3D = false;

		/**
		 * A longer input grows the array with 3 spare entries. Entries past the new dimension are
		 * kept but are not returned by getCoordinates.
		 */
		public void setCoordinates(double[] coo) {
			if (coo.length > coordinates.length)
				coordinates = new double[coo.length + 3];
			for (int i = 0; i < coo.length; i++) {
				coordinates[i] = coo[i];
			}
			dimension = coo.length;
		}

		/**
		 * Returns a copy of exactly dimension values, padding with 0 past the stored array.
		 */
		public double[] getCoordinates() {
			double[] ret = new double[dimension];
			int i = 0;
			while (i < dimension && i < coordinates.length) {
				ret[i] = coordinates[i];
				i++;
			}
			while (i < dimension) {
				ret[i] = 0;
				i++;
			}
			return ret;
		}

		public void setWishType(int wt) {
			parentIndex = wt;
		}

		public void setD2res(double r) {
			d2res = r;
		}

		public void setReady(boolean r) {
			optimized = r;
		}

		public boolean isReady() {
			return optimized;
		}

		/**
		 * True right after startRetry, which sets level to fragAtom + 1.
		 */
		public boolean isRetrying() {
			if (fragAtom >= 0 && fragAtom + 1 <= level) {
				return true;
			}
			return false;
		}

		public boolean hasRetryFlag() {
			if (fragAtom >= 0) {
				return true;
			}
			return false;
		}

		/**
		 * During a retry this returns the wish being retried. Otherwise it returns level, or -1
		 * once all kind wishes are used.
		 */
		public int nextWishIndex() {
			if (isRetrying()) {
				return fragAtom;
			} else {
				return level >= kind ? -1 : level;
			}
		}

		/**
		 * Refused while a retry is already pending, or on the last wish (level == kind - 1).
		 */
		public boolean startRetry() {
			if (fragAtom >= 0)
				return false; // fragAtom defines a wish to be cancelled
			if (level == kind - 1)
				return false; // else there would be nothing to be retried
			fragAtom = level;
			level++;
			return true;
		}

		/**
		 * Passes ci as widx and the current wish index as widx2, so the log stores the wish rather
		 * than ci.
		 */
		public void addChoice(int ci) {
			int idx = nextWishIndex();
			recordWishChoice(ci, idx, getNextChoice());
		}

		/**
		 * Appends (widx2, ci) at the first -1 entry of the log. Row 0 holds wishes and row 1 holds
		 * choices. A full log doubles, so 6 entries become 12 and the new half is -1. wishCount
		 * and containsWish stop at the first -1 in row 0.
		 */
		public void recordWishChoice(int widx, int widx2, int ci) {
			int i = 0;
			while (i < pairIndices[0].length && pairIndices[0][i] != -1) {
				i++;
			}
			if (i >= pairIndices[0].length) {
				// log is full: double its capacity
				int[][] newPairIndices = new int[2][2 * pairIndices[0].length];
				for (int k = 0; k < pairIndices[0].length; k++) {
					newPairIndices[0][k] = pairIndices[0][k];
					newPairIndices[1][k] = pairIndices[1][k];
				}
				for (int k = i; k < newPairIndices[0].length; k++) {
					newPairIndices[0][k] = -1;
					newPairIndices[1][k] = -1;
				}
				pairIndices = newPairIndices;
			}
			pairIndices[0][i] = widx2;
			pairIndices[1][i] = ci;

			// A retry consumes the pending retry without advancing level. A normal step advances
			// level and restarts its choice counter.
			if (isRetrying()) {
				fragAtom = -1;
			} else {
				level++;
				nextChoice = 0;
			}
			// parentIndex only ever grows to the largest widx seen.
			if (widx > parentIndex) {
				parentIndex = widx;
			}
		}

		public boolean hasMoreWishes() {
			if (kind > level) {
				return true;
			}
			return false;
		}

		public int wishCount() {
			int i = 0;
			while (i < pairIndices[0].length && pairIndices[0][i] != -1) {
				i++;
			}
			return i;
		}

		public boolean containsWish(int ci) {
			int i = 0;
			while (i < pairIndices[0].length && pairIndices[0][i] != -1) {
				if (pairIndices[0][i] == ci) {
					return true;
				}
				i++;
			}
			return false;
		}

		public int getWish(int i) {
			// Only the first level entries count as recorded; any other index gives -1.
			if (i >= 0 && i < level)
				return pairIndices[0][i];
			else
				return -1;
		}

		int nextChoice2 = 0;

		/**
		 * Retry choices use their own counter, so the normal nextChoice survives a retry.
		 */
		public void setNextChoice(int ci) {
			if (isRetrying()) {
				nextChoice2 = ci;
				return;
			} else
				nextChoice = ci;
		}

		public int getNextChoice() {
			if (isRetrying())
				return nextChoice2;
			else
				return nextChoice;
		}

		public int getChoiceAt(int j) {
			return pairIndices[1][j];
		}

		/**
		 * Copies every array element by element, so the copy can change without touching this
		 * item. state and lowestLevel are not copied: the copy stays STATE_INITIATED with
		 * lowestLevel -1. ci goes to nextChoice2 if the copy is retrying.
		 */
		public FragmentAtomFuseItem copyWithTarget(int ci) {
			FragmentAtomFuseItem ret = new FragmentAtomFuseItem(atomIndex, kind);
			if (baseGeometry != null) {
				if (ret.baseGeometry == null) {
					ret.baseGeometry = new multiDim(baseGeometry.rowCapacity,
							baseGeometry.colCapacity);
				}
				ret.baseGeometry.setVector(baseGeometry.getVector());
				for (int ij = 0; ij < baseGeometry.rows; ij++) {
					ret.baseGeometry.setRow(ij, baseGeometry.getRow(ij));
				}
			}
			if (ret.coordinates.length < coordinates.length)
				ret.coordinates = new double[coordinates.length];
			for (int i = 0; i < coordinates.length; i++) {
				ret.coordinates[i] = coordinates[i];
			}
			ret.dimension = dimension;
			ret.d2res = d2res;
			ret.level = level;
			ret.optimized = optimized;
			ret.toRefine = toRefine;
			ret.fragAtom = fragAtom;
			ret.parentIndex = parentIndex;
			ret.checkProximity3D = checkProximity3D;
			if (ret.pairIndices[0].length != pairIndices[0].length) {
				ret.pairIndices = new int[2][pairIndices[0].length];
			}
			for (int j = 0; j < 2; j++) {
				for (int i = 0; i < pairIndices[0].length; i++) {
					ret.pairIndices[j][i] = pairIndices[j][i];
				}
			}
			ret.nextChoice = nextChoice;
			ret.nextChoice2 = nextChoice2;
			ret.setNextChoice(ci);
			return ret;

		}

		public FragmentAtomFuseItem(int atomIndex, int kind) {
			this.atomIndex = atomIndex;
			this.kind = kind;
			coordinates = new double[5];
			dimension = 0;
			baseGeometry = new multiDim(5, 5);
			// The log starts with 6 entries, all set to -1 to mark them empty.
			pairIndices = new int[2][6];
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < pairIndices[0].length; j++) {
					pairIndices[i][j] = -1;
				}
			}
			state = FragmentAtomFuseItem.STATE_INITIATED;
		}

		void writeDebug(debugPrintout printout) {
			// Does nothing without an enabled printout. Output is HTML.
			if (printout == null || !printout.enabled) {
				return;
			}

			printout.println("Store id: " + lowestLevel);

			printout.println("<CENTER><B>Geometry</B></CENTER>");
			printout.println("d2res: " + d2res);
			printout.println("Dimensionality: " + dimension);
			printout.println("Coordinates:");
			printout.printVector(coordinates);
			printout.println("base:");
			baseGeometry.debugPrint(printout);

			printout.println("<CENTER><B>Choice/Wish log</B></CENTER>");
			printout
					.print("<TABLE><TR><TD><CENTER><B>Step</B></CENTER></TD><TD><CENTER><B>Wish</B></CENTER></TD><TD><CENTER><B>Choice</B></CENTER></TD></TR>");
			for (int i = 0; i < pairIndices[0].length; i++) {
				printout.print("<TR><TD><B>" + i + "</B></TD><TD>"
						+ pairIndices[0][i] + "</TD><TD>" + pairIndices[1][i]
						+ "</TD></TR>");
			}
			printout.print("</TABLE>");
			printout.println("<CENTER><B>Wish management</B></CENTER>");
			printout.println("nextwish: " + level);
			printout.println("next choice: " + nextChoice);
			printout.println("wishtype to process: " + parentIndex);
			printout.println("wlsize: " + kind);
			printout.println("<CENTER><B>ReTry management</B></CENTER>");
			printout.println("retry flag: " + fragAtom);
			printout.println("retry choice: " + nextChoice2);
			printout.println("<CENTER><B>Administrative</B></CENTER>");
			printout.println("Target conformer: " + atomIndex);
			printout.println("torefine: " + toRefine);
			printout.println("ready: " + optimized);
			printout.println("chk prox 3D: " + checkProximity3D);
			String state_dec = "N/A";
			switch (state) {
			case STATE_INITIATED:
				state_dec = "INITIATED";
				break;
			case STATE_RICTEDD:
				state_dec = "RICTEDD";
				break;
			case STATE_TRIANGULATION_DONE:
				state_dec = "TRIANGULATION DONE";
				break;
			}
			printout.println("State = " + state + " (" + state_dec + ")");

		}

		int lowestLevel = -1;
	}

	public static class CleanCheck {

		public static class LDAG implements Serializable {
			static final long VERSION_UID = -582320810599834827L;

			static final int SLOT_WIDTH = 2;

			static final int START_INDEX = 0;

			static final int END_INDEX = 1;

			static final int LINK_WIDTH = 4;

			static final int SOURCE_OFFSET = 0;

			static final int TARGET_OFFSET = 1;

			static final int VALUE_START = 2;

			static final int VALUE_END = 3;

			transient myList slots = null;

			transient myList links = null;

			transient myList values = null;

			transient int[] depths = null;

			transient int cachedDepthArg = -1;

			transient int[][] tLinks = null;

			transient int[][] sSlots = null;

			transient int[][] tSlots = null;

			transient int[][] sLinks = null;

			/**
			 * Longest-path relaxation over the links, repeated until a full pass changes nothing.
			 * With arg >= 0 only links whose two slots hold equal values at offset arg count; with
			 * arg < 0 every link counts. It ends only if the counted links form no cycle. Example:
			 * links 0->1 and 1->2 give depths {0, 1, 2}.
			 */
			int[] computeDepths(int arg) {
				// Cached for one arg only. addSlot and addLink clear the cache because the array
				// is sized by slotCount().
				if (depths != null && arg == cachedDepthArg) {
					return depths;
				}
				depths = new int[slotCount()];
				cachedDepthArg = arg;
				boolean ready = false;
				while (!ready) {
					ready = true;
					for (int i = 0; i < linkCount(); i++) {
						int src = linkSource(i);
						int tar = linkTarget(i);
						if (arg < 0
								|| getSlotValue(src, arg).equals(
										getSlotValue(tar, arg))) {
							if (depths[src] >= depths[tar]) {
								depths[tar] = depths[src] + 1;
								ready = false;
							}
						}
					}
				}
				return depths;
			}

			/**
			 * Returns 1 plus the largest depth among slots that share loc's value at offset arg,
			 * or among all slots when arg < 0. With depths {0, 1, 2} this is 3. With no slots it
			 * is 1.
			 */
			int depthAt(int loc, int arg) {
				int[] depths = computeDepths(arg);
				Object sv = null;
				if (arg >= 0)
					sv = getSlotValue(loc, arg);
				int retval = 0;
				for (int i = 0; i < slotCount(); i++) {
					if ((sv == null || sv.equals(getSlotValue(i, arg)))
							&& depths[i] > retval) {
						retval = depths[i];
					}
				}
				return retval + 1;

			}

			// link indices leaving each slot
			int[][] tLinks() {
				if (sSlots != null)
					return sSlots;
				buildSourceIndex();
				return sSlots;
			}

			// link indices entering each slot
			int[][] sSlots() {
				if (sLinks != null)
					return sLinks;
				buildTargetIndex();
				return sLinks;
			}

			/**
			 * Counting sort in three passes: count, then allocate and reset the counters, then
			 * fill. tSlots holds source slots and sLinks holds link indices, per target slot, in
			 * link order.
			 */
			int[][] buildTargetIndex() {
				if (tSlots != null)
					return tSlots;
				tSlots = new int[slotCount()][];
				sLinks = new int[slotCount()][];
				int[] cnt = new int[slotCount()];
				for (int i = 0; i < linkCount(); i++) {
					cnt[linkTarget(i)]++;
				}
				for (int i = 0; i < slotCount(); i++) {
					tSlots[i] = new int[cnt[i]];
					sLinks[i] = new int[cnt[i]];
					cnt[i] = 0;
				}
				for (int i = 0; i < linkCount(); i++) {
					tSlots[linkTarget(i)][cnt[linkTarget(i)]] = linkSource(i);
					sLinks[linkTarget(i)][cnt[linkTarget(i)]] = i;
					cnt[linkTarget(i)]++;
				}
				return tSlots;
			}

			/**
			 * Same scheme keyed by source: tLinks holds target slots and sSlots holds link
			 * indices.
			 */
			int[][] buildSourceIndex() {
				if (tLinks != null)
					return tLinks;
				tLinks = new int[slotCount()][];
				sSlots = new int[slotCount()][];
				int[] cnt = new int[slotCount()];
				for (int i = 0; i < linkCount(); i++) {
					cnt[linkSource(i)]++;
				}
				for (int i = 0; i < slotCount(); i++) {
					tLinks[i] = new int[cnt[i]];
					sSlots[i] = new int[cnt[i]];
					cnt[i] = 0;
				}
				for (int i = 0; i < linkCount(); i++) {
					tLinks[linkSource(i)][cnt[linkSource(i)]] = linkTarget(i);
					sSlots[linkSource(i)][cnt[linkSource(i)]] = i;
					cnt[linkSource(i)]++;
				}
				return tLinks;
			}

			private void clearCaches() {
				depths = null;
				cachedDepthArg = -1;
				tLinks = null;
				sSlots = null;
				tSlots = null;
				sLinks = null;
			}

			private void writeState(ObjectOutputStream oOut) throws IOException {
				// transient state
				oOut.defaultWriteObject();
				// Layout is three counts, then 2 ints per slot, 4 ints per link, then each value.
				// readState must read in the same order. Non-null values must be Serializable or
				// the cast throws.
				oOut.writeInt(myList.sizeOf(slots));
				oOut.writeInt(myList.sizeOf(links));
				oOut.writeInt(myList.sizeOf(values));
				for (int i = 0; i < myList.sizeOf(slots); i++) {
					int[] s = (int[]) slots.get3(i);
					for (int j = 0; j < SLOT_WIDTH; j++) {
						oOut.writeInt(s[j]);
					}
				}
				for (int i = 0; i < myList.sizeOf(links); i++) {
					int[] l = (int[]) links.get3(i);
					for (int j = 0; j < LINK_WIDTH; j++) {
						oOut.writeInt(l[j]);
					}
				}
				for (int i = 0; i < myList.sizeOf(values); i++) {
					Object vl = values.get3(i);
					if (vl != null) {
						oOut.writeObject((Serializable) vl);
					} else {
						oOut.writeObject(null);
					}
				}
			}

			private void readState(ObjectInputStream oIn) throws IOException,
					ClassNotFoundException {
				// transient state
				oIn.defaultReadObject();
				int slotLen = oIn.readInt();
				int lnkLen = oIn.readInt();
				int valuesLen = oIn.readInt();
				slots = new myList(slotLen);
				links = new myList(lnkLen);
				values = new myList(valuesLen);
				for (int i = 0; i < slotLen; i++) {
					int[] s = new int[SLOT_WIDTH];
					for (int j = 0; j < SLOT_WIDTH; j++) {
						s[j] = oIn.readInt();
					}
					slots.add(s);
				}
				for (int i = 0; i < lnkLen; i++) {
					int[] l = new int[LINK_WIDTH];
					for (int j = 0; j < LINK_WIDTH; j++) {
						l[j] = oIn.readInt();
					}
					links.add(l);
				}
				for (int i = 0; i < valuesLen; i++) {
					Object vl = oIn.readObject();
					values.add(vl);
				}
			}

			public void setSlotValue(int slt, int offs, Serializable val) {
				int[] s = (int[]) slots.get3(slt);
				// Writes past the slot's inclusive end are silently dropped.
				if (s[START_INDEX] + offs <= s[END_INDEX]) {
					values.set2(s[START_INDEX] + offs, val);
				}
			}

			public Object getSlotValue(int slt, int offs) {
				int[] s = (int[]) slots.get3(slt);
				return values.get3(s[START_INDEX] + offs);
			}

			public void setLinkValue(int lnk, int offs, Serializable val) {
				int[] l = (int[]) links.get3(lnk);
				if (l[VALUE_START] + offs <= l[VALUE_END]) {
					values.set2(l[VALUE_START] + offs, val);
				}
			}

			public Object getLinkValue(int lnk, int offs) {
				int[] l = (int[]) links.get3(lnk);
				return values.get3(l[VALUE_START] + offs);
			}

			/**
			 * Reserves width null entries in values and records their inclusive range. With 4
			 * values and width 3 the slot is {4, 6}. Width <= 0 gives {-1, -1}.
			 */
			public int addSlot(int width) {
				clearCaches();
				int[] s = new int[2];
				if (width > 0) {
					s[0] = values.size();
					for (int i = 0; i < width; i++) {
						values.add(null);
					}
					s[1] = values.size() - 1;
				} else {
					s[0] = -1;
					s[1] = -1;
				}
				return slots.add(s);
			}

			public int addLink(int src, int tar, int width) {
				clearCaches();
				int[] l = new int[4];
				l[SOURCE_OFFSET] = src;
				l[TARGET_OFFSET] = tar;
				if (width > 0) {
					l[VALUE_START] = values.size();
					for (int i = 0; i < width; i++) {
						values.add(null);
					}
					l[VALUE_END] = values.size() - 1;
				} else {
					l[VALUE_START] = -1;
					l[VALUE_END] = -1;
				}
				return links.add(l);
			}

			public int linkSource(int lnk) {
				int[] l = (int[]) links.get3(lnk);
				return l[SOURCE_OFFSET];
			}

			public int linkTarget(int lnk) {
				int[] l = (int[]) links.get3(lnk);
				return l[TARGET_OFFSET];
			}

			/**
			 * Two passes so the result is exactly sized. Indices come out ascending.
			 */
			public int[] findAll(int[] offsets, Object[] value) {
				int ct = 0;
				int i = 0;
				while (i < slots.size()) {
					if (matchesSlot(i, offsets, value)) {
						ct++;
					}
					i++;
				}
				int[] matches = new int[ct];
				ct = 0;
				i = 0;
				while (i < slots.size()) {
					if (matchesSlot(i, offsets, value)) {
						matches[ct++] = i;
					}
					i++;
				}
				return matches;
			}

			/**
			 * Every listed offset must match. Empty offsets match every slot, and a null in value
			 * throws.
			 */
			boolean matchesSlot(int sloff, int[] offsets, Object[] value) {
				int[] s = (int[]) slots.get3(sloff);
				boolean ok = true;
				for (int j = 0; ok && j < offsets.length; j++) {
					if (!value[j].equals(values.get3(s[0] + offsets[j]))) {
						ok = false;
					}
				}
				return ok;
			}

			/**
			 * Scans from the highest slot index, so the most recently added match wins. Returns -1
			 * when nothing matches.
			 */
			public int findLast(int[] offsets, Object[] value) {
				int i = slots.size() - 1;
				while (i >= 0) {
					if (matchesSlot(i, offsets, value)) {
						return i;
					}
					i--;
				}
				return -1;
			}

			public int findLastWithOne(int offs, Object val) {
				return findLast(new int[] { offs }, new Object[] { val });
			}

			public int findLastWithTwo(int offs, Object val, int offs2,
					Object val2) {
				return findLast(new int[] { offs, offs2 }, new Object[] { val,
						val2 });
			}

			public int findLastWithThree(int offs, Object val, int offs2,
					Object val2, int offs3, Object val3) {
				return findLast(new int[] { offs, offs2, offs3 },
						new Object[] { val, val2, val3 });
			}

			public LDAG(int slotCap, int linkCap, int valueCap) {
				slots = new myList(slotCap);
				links = new myList(linkCap);
				values = new myList(valueCap);
			}

			public void clear() {
				slots.clear();
				links.clear();
				values.clear();
			}

			public int slotCount() {
				return slots.size();
			}

			public int linkCount() {
				return links.size();
			}

		}
	}

	public static class ConformerInfo {
		public long grinvCC = 0L;

		public int conformerCount = -1;

		public int atomCount = -1;

		public double[] energies = null;

		public double[][][] coordinates = null;

		public String[] conformerNames = null;

		public ConformerInfo() {
		}

		/**
		 * The value is kept both in this field and as a property on src.
		 */
		public void storeGrinvCC(Molecule src) {
			grinvCC = src.getGrinvCC();
			src.setPropertyObject("conformerinfogrinvcc", new Long(grinvCC));
		}

		public long getGrinvCC() {
			return grinvCC;
		}

		public ConformerInfo(Molecule struc) {
			conformerCount = 0;
			atomCount = struc.getAtomCount();
		}

		public void storeInMolecule(Molecule molecule) {
			storeGrinvCC(molecule);
			molecule.setPropertyObject("conformerinfo", this);
		}

		/**
		 * Scatters src atom i to target index targ.indexOf(src2.getAtom(i)). Needs atomCount from
		 * the Molecule constructor: the default of -1 would make the allocation throw.
		 */
		void mergeFrom(ConformerInfo src, Molecule targ, SelectionMolecule src2) {
			int i, j, k;
			// First merge. Adopts src's conformer count and leaves target atoms that src does not
			// cover at zero.
			if (loadedAtomCount == 0) {
				loadedAtomCount = src.atomCount;
				conformerCount = src.conformerCount;
				coordinates = new double[conformerCount][atomCount][3];
				energies = new double[conformerCount];
				for (i = 0; i < src.atomCount; i++) {
					int i2 = targ.indexOf(src2.getAtom(i));
					for (j = 0; j < conformerCount; j++) {
						for (k = 0; k < 3; k++) {
							coordinates[j][i2][k] = src.coordinates[j][i][k];
						}
					}
				}
				if (src.energies != null && src.energies.length >= conformerCount) {
					for (j = 0; j < conformerCount; j++) {
						energies[j] = src.energies[j];
					}
				}
			} else if (loadedAtomCount >= src.atomCount) {
				for (i = 0; i < src.atomCount; i++) {
					int i2 = targ.indexOf(src2.getAtom(i));
					for (j = 0; j < conformerCount; j++) {
						for (k = 0; k < 3; k++) {
							coordinates[j][i2][k] = src.coordinates[0][i][k];
						}
					}
				}
			} else {
				// src is larger. Existing conformer 0 is repeated across src.conformerCount
				// conformers, then src's own conformers are written over it. Energies are
				// reallocated and stay zero unless src has enough of them.
				double[][][] addobs = new double[src.conformerCount][atomCount][3];
				energies = new double[src.conformerCount];
				for (i = 0; i < atomCount; i++) {
					for (j = 0; j < src.conformerCount; j++) {
						for (k = 0; k < 3; k++) {
							addobs[j][i][k] = coordinates[0][i][k];
						}
					}
				}
				coordinates = addobs;
				conformerCount = src.conformerCount;
				loadedAtomCount = src.atomCount;
				if (src.energies != null && src.energies.length >= conformerCount) {
					for (j = 0; j < conformerCount; j++) {
						energies[j] = src.energies[j];
					}
				}
				for (i = 0; i < src.atomCount; i++) {
					int i2 = targ.indexOf(src2.getAtom(i));
					for (j = 0; j < conformerCount; j++) {
						for (k = 0; k < 3; k++) {
							coordinates[j][i2][k] = src.coordinates[j][i][k];
						}
					}
				}
			}
		}

		private int loadedAtomCount = 0;
	}
}
