package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D extends MarvinModule implements CallbackIface {

	/**
	 * This is a global switch for all WishList instances. When true, angle wishes need the middle
	 * atom in the fragment, and torsion wishes need neighbor1 and neighbor2 in it.
	 */
	public static boolean OPT_CP_SKIP_NONPLACED_WISHES = true;

	public static class myMoleculeConstants {

		/**
		 * 31 = 1+2+4+8+16, bits 0 to 4.
		 */
		public static final int ALL_FLAGS = 31;
		public static final int BIT0      = 1;
		public static final int BIT1      = 2;
		public static final int BIT2      = 4;
		public static final int BIT3      = 8;
		public static final int BIT4      = 16;
		public static final int BIT5      = 32;
		/**
		 * 3968 = 128+256+512+1024+2048, the five FLAG_ values below.
		 */
		public static final int CONFIG_MASK = 3968;
		public static final int FLAG_128  = 128;
		public static final int FLAG_256  = 256;
		public static final int FLAG_512  = 512;
		public static final int FLAG_1024 = 1024;
		public static final int FLAG_2048 = 2048;
		/**
		 * 12288 = 4096+8192, bits 12 and 13; BACKBONE_ATOM_FLAG has the same value.
		 */
		public static final int ATOM_CLASS_MASK = 12288;
		public static final int BIT12 = 4096;
		public static final int BIT13 = 8192;
		public static final int BACKBONE_ATOM_FLAG = 12288;

		/**
		 * These fields are not final, so a change affects every user. AROMATIC and ATOM_FLAG_64
		 * are tested against bondFlags in computeTorsionPriority.
		 */
		public static int ATOM_FLAG_1   = 1;
		public static int ATOM_FLAG_2   = 2;
		public static int ATOM_FLAG_4   = 4;
		public static int AROMATIC      = 8;
		public static int ATOM_FLAG_16  = 16;
		public static int AROMATIC_FLAG = 32;
		public static int ATOM_FLAG_64  = 64;
		public static int ATOM_FLAG_128 = 128;
		public static int AROMATIC_RING_FLAG = 1;

		public static final int BIT1_COPY = BIT1;
	}

	/**
	 * Growable list stored in chained blocks: each block holds blockSize items,
	 * and its extra last slot links to the next block.
	 */
	public static class myList {

		private Object[] buckets = null;
		private int count = 0, blockSize = 0;

		/**
		 * Block sizes below 10 are raised to 10. Each block has one extra slot, at index
		 * blockSize, that holds the next block.
		 */
		public myList(int blockSize) {
			if (blockSize < 10) {
				blockSize = 10;
			}
			this.blockSize = blockSize;
			this.buckets = new Object[this.blockSize + 1];
			for (int i = 0; i < this.buckets.length; ++i) {
				this.buckets[i] = null;
			}
		}

		/**
		 * Only count is reset; blocks and stored objects stay until later adds overwrite them.
		 */
		public void clear() {
			this.count = 0;
		}

		public int add(Object object) {
			Object[] node = this.buckets;
			// Follows count / blockSize links, allocating any missing block. E.g. with blockSize
			// 20, count 45 lands in slot 5 of the third block.
			int level = this.count / this.blockSize;
			while (level > 0) {
				if (node[this.blockSize] == null) {
					node[this.blockSize] = new Object[this.blockSize + 1];
				}
				node = (Object[])node[this.blockSize];
				--level;
			}
			node[this.count % this.blockSize] = object;
			return this.count++;
		}

		/**
		 * Indexes are not checked against size(). Past count, a slot in an allocated block returns
		 * whatever it holds, and a block never allocated gives null.
		 */
		public Object get(int index) {
			if (index < 0) {
				return null;
			}
			Object[] node = this.buckets;
			int level = index / this.blockSize;
			while (level > 0) {
				if (node != null) {
					node = (Object[])node[this.blockSize];
				}
				--level;
			}
			if (node != null) {
				return node[index % this.blockSize];
			}
			return null;
		}

		public void swap(int a, int b) {
			Object aux = this.get(a);
			this.set(a, this.get(b));
			this.set(b, aux);
		}

		/**
		 * set never grows the list or changes count; for a negative index or an unallocated block
		 * it only prints a message.
		 */
		public void set(int index, Object object) {
			if (index < 0) {
				System.err.println("Replace non existing");
				return;
			}
			Object[] node = this.buckets;
			int level = index / this.blockSize;
			while (level > 0) {
				if (node != null) {
					node = (Object[])node[this.blockSize];
				}
				--level;
			}
			if (node != null) {
				node[index % this.blockSize] = object;
			} else {
				System.err.println("Replace non existing");
			}
		}

		public int size() {
			return this.count;
		}

		static int sizeOf(myList list) {
			return list.count;
		}
	}

	public static class WishList {

		myList wishes = null;
		myList participants = null;
		myMolecule molecule;
		debugPrintout printout;
		int atomIndex = 0;
		int fragmentId = 0;
		FragmentStore fragmentStore = null;

		public void groupWishesByTarget(final debugPrintout printout, final FragmentAtomFuseStore fragmentAtomFuseStore) {

			if (printout != null)
			{
				printout.printCentered("Group wishes by target");
				printout.println("Find best target");
			}

			int targetAtom = -1, placedAtomCount = -1;

			// The target is picked from the last atoms of type 1 wishes by counting neighbors with
			// atomMap != -1. A later candidate replaces it only with a strictly higher count. With
			// no type 1 wish, targetAtom stays -1.
			for (int w = 0; w < this.getWishCount(); ++w) {
				WishListItem wish = this.getWish(w);
				if (wish.type == 1) {
					if (printout != null) {
						printout.println("Check wish:");
						wish.printDebug(printout);
					}
					int tempTarget = wish.getLastAtom();
					int tempPlacedCount = 0;
					for (int ii = 0; ii < this.molecule.neighbors[tempTarget].length; ++ii) {
						if (fragmentAtomFuseStore.atomMap[this.molecule.neighbors[tempTarget][ii]] != -1) {
							++tempPlacedCount;
						}
						if (targetAtom == -1 || tempPlacedCount > placedAtomCount) {
							if (printout != null) {
								printout.println("New target: " + tempTarget + " with placed neighbors: " + tempPlacedCount);
							}
							targetAtom = tempTarget;
							placedAtomCount = tempPlacedCount;
						}
					}
				}
			}
			// Moves every wish whose second atom is targetAtom to the front, without keeping the
			// order of the others. On each pass, a is the first non-matching slot and b the next
			// matching slot after it; swapping fills slot a.
			int a = 0;
			while (a < this.getWishCount() && this.getWish(a).getSecondAtom() == targetAtom) {
				++a;
			}
			int b = a;
			while (b < this.getWishCount() && this.getWish(b).getSecondAtom() != targetAtom) {
				++b;
			}
			while (a < this.getWishCount() && b < this.getWishCount()) {
				this.wishes.swap(b, a);
				++a;
				while (a < this.getWishCount() && this.getWish(a).getSecondAtom() == targetAtom) {
					++a;
				}
				b = a;
				while (b < this.getWishCount() && this.getWish(b).getSecondAtom() != targetAtom) {
					++b;
				}
			}
		}

		public WishList(final myMolecule molecule, final int atomIndex, final int fragmentId, final FragmentStore fragmentStore, final debugPrintout printout)
		{
			this.molecule = molecule;
			this.atomIndex = atomIndex;
			this.fragmentId = fragmentId;
			this.fragmentStore = fragmentStore;
			// A non-null but disabled printout leaves this.printout at null, so all debug output
			// is skipped.
			if (printout != null) {
				if (printout.enabled) {
					this.printout = printout;
				}
			} else {
				this.printout = null;
			}
			this.wishes = new myList(20);
			// Bond wishes must be collected first, because collectBondAngleWishes skips any atom
			// pair already joined by a wish.
			this.collectBondWishes();
			this.collectBondAngleWishes();
			this.collectTorsionWishes();
		}

		/**
		 * Replaces any earlier participants list. Until this has run, getParticipantCount,
		 * getParticipant and getWish with a negative index throw NullPointerException.
		 */
		public void saveParticipantWishes() {
			if (this.printout != null) {
				this.printout.printCentered("Save participant wishes");
			}
			this.participants = new myList(20);
			this.collectParticipantAngleWishes();
			this.collectParticipantTorsionWishes();
		}

		void collectBondWishes() {
			if (this.printout != null) {
				this.printout.printCentered("Look for bonds between " + this.atomIndex + " - fragment # " + this.fragmentId);
			}

			for (int i = 0; i < this.molecule.neighbors[this.atomIndex].length; ++i) {
				int ineighbor = this.molecule.neighbors[this.atomIndex][i];
				if (this.fragmentStore.groupIds[ineighbor] == this.fragmentId) {
					WishListItem wish = new WishListItem(this.atomIndex, ineighbor, this.molecule.getValue(this.atomIndex, ineighbor));
					this.wishes.add(wish);
					if (this.printout != null) {
						wish.printDebug(this.printout);
					}
				}
			}
		}

		void printPermutationTable(final int input[], final int target[], final int neighbor2d, final int statA_mask, final int statA_unit, final int statB_mask, final debugPrintout printout)
		{
			if ((printout != null) && printout.enabled) {
				printout.openTable();
				printout.openRow();
				printout.printStyledCell(1, 7, "Permutation table ");
				printout.openRow();
				printout.printStyledCell(2, 1, "NO");
				printout.printStyledCell(2, 1, "P");
				printout.printStyledCell(2, 1, "Bat");
				printout.printBoldColSpanCell(2, "2D");
				printout.printBoldColSpanCell(2, "1D");

				printout.openRow();
				printout.printBoldCenteredCell("value");
				printout.printBoldCenteredCell("bits");
				printout.printBoldCenteredCell("value");
				printout.printBoldCenteredCell("bits");

				for (int k = 0; k < input.length; ++k) {
					printout.openRow();
					printout.printBoldCenteredCell(k + "");
					printout.printBoldCenteredCell(target[k] + "");
					printout.printCell((target[k] / neighbor2d) + "");
					int aux = (target[k] & statA_mask) / statA_unit;
					printout.printCell(aux + "");
					String aux2 = "";
					int i = 0;
					// Lists the positions of set bits, highest first; e.g. 5 prints "2 0 ".
					while (aux != 0) {
						if ((aux & 1) != 0) {
							aux2 = i + " " + aux2;
						}
						++i;
						aux /= 2;
					}
					printout.printCell(aux2);
					aux = target[k] & statB_mask;
					printout.printCell(aux + "");
					aux2 = "";
					i = 0;
					while (aux != 0) {
						if ((aux & 1) != 0) {
							aux2 = i + " " + aux2;
						}
						++i;
						aux /= 2;
					}
					printout.printCell(aux2);
				}
				printout.closeTable();
			}
		}

		/**
		 * Matches the first and last atoms in either order, and looks only at this.wishes.
		 */
		public boolean hasWish(final int atomA, final int atomB) {
			for (int i = 0; i < this.getWishCount(); ++i) {
				WishListItem wish = this.getWish(i);
				if ((atomB == wish.getLastAtom() && atomA == wish.atoms[0]) || (atomA == wish.getLastAtom() && atomB == wish.atoms[0])) {
					return true;
				}
			}
			return false;
		}

		void collectBondAngleWishes() {
			if (this.printout != null) {
				this.printout.printCentered("Look for bond angle info between " + this.atomIndex + " - fragment # " + this.fragmentId);
				this.printout.println("Round1: fill temporary list");
			}

			myList tempWishes = new myList(20);

			// The first pass takes paths through middle atoms with at most four neighbors and the
			// second pass takes the rest. The temporary list therefore starts with the former, and
			// ties in the selection below fall back on that order.
			for (int i = 0; i < this.molecule.neighbors[this.atomIndex].length; ++i) {
				int ineighbor = this.molecule.neighbors[this.atomIndex][i];
				if (this.molecule.neighbors[ineighbor].length <= 4) {
					for ( int j = 0; j < this.molecule.neighbors[ineighbor].length; ++j) {
						int neighbor2 = this.molecule.neighbors[ineighbor][j];
						if (neighbor2 != this.atomIndex && this.fragmentStore.groupIds[neighbor2] == this.fragmentId && (!Clean3D.OPT_CP_SKIP_NONPLACED_WISHES || this.fragmentStore.groupIds[ineighbor] == this.fragmentId)) {
							// hasWish searches only this.wishes, which holds just the bond wishes
							// at this point. Angle wishes that reach the same end atom through
							// different middle atoms are all kept, because tempWishes is not
							// searched.
							if (!this.hasWish(this.atomIndex, neighbor2)) {
								WishListItem wish = new WishListItem(this.atomIndex, ineighbor, neighbor2, this.fragmentStore.groupIds[ineighbor] == this.fragmentId, this.molecule.getValueAt(this.atomIndex, ineighbor, neighbor2));
								tempWishes.add(wish);
								if (this.printout != null) {
									this.printout.println("Add to temporary list:");
									wish.printDebug(this.printout);
								}
							} else if (this.printout != null) {
								this.printout.println("There is a defined wish for " + this.atomIndex + " - " + neighbor2 + " metrid.");
							}
						}
					}
				}
			}
			for (int i = 0; i < this.molecule.neighbors[this.atomIndex].length; ++i) {
				int ineighbor = this.molecule.neighbors[this.atomIndex][i];
				if (this.molecule.neighbors[ineighbor].length > 4) {
					for (int j = 0; j < this.molecule.neighbors[ineighbor].length; ++j) {
						int neighbor2 = this.molecule.neighbors[ineighbor][j];
						if (neighbor2 != this.atomIndex && this.fragmentStore.groupIds[neighbor2] == this.fragmentId && (!Clean3D.OPT_CP_SKIP_NONPLACED_WISHES || this.fragmentStore.groupIds[ineighbor] == this.fragmentId)) {
							if (!this.hasWish(this.atomIndex, neighbor2)) {
								WishListItem wish = new WishListItem(this.atomIndex, ineighbor, neighbor2, this.fragmentStore.groupIds[ineighbor] == this.fragmentId, this.molecule.getValueAt(this.atomIndex, ineighbor, neighbor2));
								tempWishes.add(wish);
								if (this.printout != null) {
									this.printout.println("Add to temporary list:");
									wish.printDebug(this.printout);
								}
							}
							else if (this.printout != null) {
								this.printout.println("There is a defined wish for " + this.atomIndex + " - " + neighbor2 + " metrid.");
							}
						}
					}
				}
			}

			// input[i] records which temporary wish sits in slot i. It is swapped in step with
			// target, so the final loop can append the wishes in the chosen order.
			int input[] = new int[tempWishes.size()];
			int target[] = new int[tempWishes.size()];
			int neighbor2D = this.molecule.getWideMask();
			int statA_mask = this.molecule.getHighByteMask();
			int statB_mask = this.molecule.getLowByteMask();
			int statA_unit = this.molecule.getByteUnit();

			for (int i = 0; i < tempWishes.size(); ++i) {
				input[i] = i;
				WishListItem wish = (WishListItem)tempWishes.get(i);
				// Packs the middle atom and a weight into one int so that target / neighbor2D
				// gives back the middle atom. This needs 0 <= getWeight(...) < getWideMask(). E.g.
				// with a mask of 1024, middle atom 7 and weight 37 give 7205, and 7205 / 1024 = 7.
				target[i] = wish.atoms[1] * neighbor2D + this.molecule.getWeight(wish.atoms[1], wish.getLastAtom());
			}
			if (this.printout != null) {
				this.printPermutationTable(input, target, neighbor2D, statA_mask, statA_unit, statB_mask, this.printout);
			}
			// Selection ordering: next comes a wish whose middle atom is not used yet,
			// otherwise the one sharing the fewest status bits with the earlier ones.
			for (int i = 1; i < input.length; ++i) {

				int targetLast = -1, statAVal = 999, statBVal = 999;
				int bw = 999;

				for (int k = i; k < input.length; ++k) {
					int same2d = 0, bestA = 0, bestB = 0;
					for (int x = 0; x < i; ++x) {
						if (target[k] / neighbor2D == target[x] / neighbor2D) {
							++same2d;
							int countA = this.molecule.countCommonBits(target[k], target[x], statA_mask);
							int countB = this.molecule.countCommonBits(target[k], target[x], statB_mask);
							if (bestA < countA) {
								bestA = countA;
							}
							if (bestB < countB) {
								bestB = countB;
							}
						}
					}
					// Once a wish with same2d == 0 is picked, statBVal and statAVal drop to 0, so
					// only another wish with an unused middle atom can replace it, and among those
					// the last one scanned wins. Before that, the strict comparisons keep the
					// earliest of equal candidates, and the 999 start values let the first
					// candidate always win.
					boolean betterAssoc = false;
					if (same2d == 0) {
						betterAssoc = true;
					} else if (bestB < statBVal) {
						betterAssoc = true;
					} else if (bestB == statBVal && bestA < statAVal) {
						betterAssoc = true;
					}
					if (betterAssoc) {
						statBVal = bestB;
						statAVal = bestA;
						targetLast = k;
						bw = same2d;
					}
				}

				int aux = target[targetLast];
				target[targetLast] = target[i];
				target[i] = aux;
				aux = input[targetLast];
				input[targetLast] = input[i];
				input[i] = aux;
			}

			if (this.printout != null) {
				this.printPermutationTable(input, target, neighbor2D, statA_mask, statA_unit, statB_mask, this.printout);
			}
			for (int i = 0; i < input.length; ++i) {
				this.wishes.add((WishListItem)tempWishes.get(input[i]));
			}
		}

		void collectParticipantAngleWishes() {
			if (this.printout != null) {
				this.printout.printCentered("Look for participant bond angle info between " + this.atomIndex + " - fragment # " + this.fragmentId);
			}
			for (int i = 0; i < this.molecule.neighbors[this.atomIndex].length; ++i) {
				int neighbor1 = this.molecule.neighbors[this.atomIndex][i];
				// Starting j after i gives one angle wish per unordered neighbor pair, centered on
				// atomIndex.
				for (int j = i + 1; j < this.molecule.neighbors[this.atomIndex].length; ++j) {
					int neighbor2 = this.molecule.neighbors[this.atomIndex][j];
					if (this.fragmentStore.groupIds[neighbor1] == this.fragmentId && this.fragmentStore.groupIds[neighbor2] == this.fragmentId) {
						WishListItem wish = new WishListItem(neighbor1, this.atomIndex, neighbor2, this.molecule.getValueAt(neighbor1, this.atomIndex, neighbor2));
						this.participants.add(wish);
						if (this.printout != null) {
							this.printout.println("Add to participants list:");
							wish.printDebug(this.printout);
						}
					}
				}
			}
		}

		/**
		 * Writes the torsion type to result[0] and a priority from 0 to 8 to result[1], so result
		 * needs at least two slots. The pairs atom1-atom2, atom2-atom3 and atom3-atom4 must be
		 * bonded, since bondIndex is read for each of them.
		 */
		void computeTorsionPriority(final int atom1, final int atom2, final int atom3, final int atom4, final int result[])
		{
			int type = 0;
			boolean has_sp3_a2 = this.molecule.isFlag16Set(atom2), has_sp3_a3 = this.molecule.isFlag16Set(atom3);
			boolean isAro_b12 = myMolecule.hasFlag(this.molecule.bondFlags[this.molecule.bondIndex[atom1][atom2]], myMoleculeConstants.AROMATIC);
			boolean isAro_b23 = myMolecule.hasFlag(this.molecule.bondFlags[this.molecule.bondIndex[atom2][atom3]], myMoleculeConstants.AROMATIC);
			boolean isAro_b34 = myMolecule.hasFlag(this.molecule.bondFlags[this.molecule.bondIndex[atom3][atom4]], myMoleculeConstants.AROMATIC);
			// commonR12_13 means some ring holds atoms 1, 2 and 3; commonR12_14 means atoms 1, 2
			// and 4; commonR13_14 means atoms 2, 3 and 4. The R5 variants also need ring flag
			// value 2, which the printout reports as a small ring. altValues[a] bounds how many
			// atomRings[a] entries are read.
			boolean commonR12_13 = false, commonR12_14 = false, commonR13_14 = false;
			boolean commonR5_12_13 = false, commonR5_12_14 = false, commonR5_13_14 = false;

			for (int x = 0; x < this.molecule.altValues[atom1]; ++x) {
				int cRing = this.molecule.atomRings[atom1][x];
				for (int y = 0; y < this.molecule.altValues[atom2]; ++y) {
					if (this.molecule.atomRings[atom2][y] == cRing) {
						for (int y1 = 0; y1 < this.molecule.altValues[atom3]; ++y1) {
							if (cRing == this.molecule.atomRings[atom3][y1]) {
								commonR12_13 = true;
								if ((this.molecule.ringFlags[cRing] & 2) != 0) {
									commonR5_12_13 = true;
								}
							}
						}
						for (int y1 = 0; y1 < this.molecule.altValues[atom4]; ++y1) {
							if (cRing == this.molecule.atomRings[atom4][y1]) {
								commonR12_14 = true;
								if ((this.molecule.ringFlags[cRing] & 2) != 0) {
									commonR5_12_14 = true;
								}
							}
						}
					}
				}
			}
			for (int x = 0; x < this.molecule.altValues[atom2]; ++x) {
				int cRing = this.molecule.atomRings[atom2][x];
				for (int y = 0; y < this.molecule.altValues[atom3]; ++y) {
					if (this.molecule.atomRings[atom3][y] == cRing) {
						for (int y1 = 0; y1 < this.molecule.altValues[atom4]; ++y1) {
							if (cRing == this.molecule.atomRings[atom4][y1]) {
								commonR13_14 = true;
								if ((this.molecule.ringFlags[cRing] & 2) != 0) {
									commonR5_13_14 = true;
								}
							}
						}
					}
				}
			}
			if (this.printout != null) {
				this.printout.printBold("Torsion parameters:");
				this.printout.openTable();
				this.printout.openRow();
				this.printout.printBoldCenteredCell("Atoms (AUP first):");
				this.printout.printCenteredColSpanCell(2, "" + atom1);
				this.printout.printCenteredColSpanCell(2, "" + atom2);
				this.printout.printCenteredColSpanCell(2, "" + atom3);
				this.printout.printCenteredColSpanCell(2, "" + atom4);
				this.printout.openRow();
				this.printout.printBoldCenteredCell("Is SP3 state:");
				this.printout.printCenteredColSpanCell(2, "?");
				this.printout.printCenteredColSpanCell(2, "" + has_sp3_a2);
				this.printout.printCenteredColSpanCell(2, "" + has_sp3_a3);
				this.printout.printCenteredColSpanCell(2, "?");
				this.printout.openRow();
				this.printout.printBoldCenteredCell("Bond aromaticity:");
				this.printout.printCenteredColSpanCell(1, "");
				this.printout.printCenteredColSpanCell(2, "" + isAro_b12);
				this.printout.printCenteredColSpanCell(2, "" + isAro_b23);
				this.printout.printCenteredColSpanCell(2, "" + isAro_b34);
				this.printout.printCenteredColSpanCell(1, "");
				this.printout.closeTable();
				this.printout.openTable();
				this.printout.openRow();
				this.printout.printBoldColSpanCell(4, "Common ring flags");
				this.printout.openRow();
				this.printout.printBoldCenteredCell("Bonds:");
				this.printout.printBoldCenteredCell("1-2");
				this.printout.printBoldCenteredCell("1-3");
				this.printout.printBoldCenteredCell("2-3");
				this.printout.openRow();
				this.printout.printBoldCenteredCell("Have common ring:");
				this.printout.printBoldCenteredCell("" + commonR12_13);
				this.printout.printBoldCenteredCell("" + commonR12_14);
				this.printout.printBoldCenteredCell("" + commonR13_14);
				this.printout.openRow();
				this.printout.printBoldCenteredCell("Have common small ring:");
				this.printout.printBoldCenteredCell("" + commonR5_12_13);
				this.printout.printBoldCenteredCell("" + commonR5_12_14);
				this.printout.printBoldCenteredCell("" + commonR5_13_14);
				this.printout.closeTable();
			}
			// The first matching branch decides the type. A torsion meeting the aromatic
			// common-ring test therefore gets -7 or -8 whatever its sp3 flags are.
			if ((commonR12_14 & isAro_b12) & isAro_b23 & isAro_b34) {
				if (commonR5_12_14) {
					type = -8;
				} else {
					type = -7;
				}
			} else if (!has_sp3_a2 && has_sp3_a3 || has_sp3_a2 && !has_sp3_a3) {
				type = -3;
			} else if (myMolecule.hasFlag(this.molecule.bondFlags[this.molecule.bondIndex[atom2][atom3]], myMoleculeConstants.ATOM_FLAG_64) && commonR12_14) {
				type = -4;
			} else if (has_sp3_a2 && has_sp3_a3) {
				type = -2;
			} else if (!has_sp3_a2 && !has_sp3_a3) {
				if (isAro_b23) {
					boolean doABC = true;
					boolean doCBA = true;
					boolean cBAAC = false;
					int nodeA;
					int nodeB;
					if (!isAro_b12 && !isAro_b34) {
						nodeA = 1;
						nodeB = 0;
						cBAAC = false;
					} else if (isAro_b12 && isAro_b34) {
						if (commonR12_14) {
							nodeA = 1;
							nodeB = 0;
							cBAAC = false;
						} else if (!commonR12_13 && !commonR13_14) {
							nodeA = 1;
							nodeB = 0;
							cBAAC = true;
						} else {
							nodeA = 0;
							nodeB = 1;
							cBAAC = true;
						}
					} else if (isAro_b12) {
						if (commonR12_13) {
							nodeA = 0;
							nodeB = 1;
							cBAAC = false;
						} else {
							nodeA = 1;
							nodeB = 0;
							cBAAC = false;
						}
					} else if (commonR13_14) {
						nodeA = 0;
						nodeB = 1;
						cBAAC = false;
					} else {
						nodeA = 1;
						nodeB = 0;
						cBAAC = false;
					}
					// nodeA and nodeB are always set to 1/0 or 0/1 above, so this -1 is always
					// replaced by -5, -9, -6 or -10.
					type = -1;
					if (nodeA != 0 && nodeB == 0) {
						if (cBAAC) {
							type = -9;
						} else {
							type = -5;
						}
					} else if (nodeA == 0 && nodeB != 0) {
						if (cBAAC) {
							type = -10;
						} else {
							type = -6;
						}
					}
				} else if (this.molecule.isRingPropSetBetween(atom2, atom3)) {
					type = -11;
				} else {
					type = -1;
				}
			}

			// Each later test overwrites the earlier ones, so the highest-numbered matching rule
			// wins. E.g. an sp2-sp2 torsion in a common small aromatic ring ends at 8, not 1.
			int torsionPriority = 0;

			if (this.printout != null) {
				this.printout.printBold("Assign priority:");
			}
			if (!has_sp3_a2 && !has_sp3_a3) {
				torsionPriority = 1;
				if (this.printout != null) {
					this.printout.println("SP2-SP2");
				}
			}
			if (isAro_b23) {
				torsionPriority = 2;
				if (this.printout != null) {
					this.printout.println("Aromatic bond");
				}
			}
			if (commonR12_14) {
				torsionPriority = 3;
				if (this.printout != null) {
					this.printout.println("Common ring");
				}
			}
			if (commonR5_12_14) {
				torsionPriority = 4;
				if (this.printout != null) {
					this.printout.println("Common small ring");
				}
			}
			// & binds tighter than &&, so this reads (commonR12_14 & !has_sp3_a2) && !has_sp3_a3,
			// and all three conditions must hold.
			if (commonR12_14 & !has_sp3_a2 && !has_sp3_a3) {
				torsionPriority = 5;
				if (this.printout != null) {
					this.printout.println("Common ring with SP2-SP2");
				}
			}
			if (commonR5_12_14 & !has_sp3_a2 && !has_sp3_a3) {
				torsionPriority = 6;
				if (this.printout != null) {
					this.printout.println("Common small ring with SP2-SP2");
				}
			}
			if (commonR12_14 & isAro_b12 & isAro_b23 & isAro_b34) {
				torsionPriority = 7;
				if (this.printout != null) {
					this.printout.println("Common aromatic ring");
				}
			}
			if (commonR5_12_14 & isAro_b12 & isAro_b23 & isAro_b34) {
				torsionPriority = 8;
				if (this.printout != null) {
					this.printout.println("Common aromatic small ring");
				}
			}
			result[0] = type;
			result[1] = torsionPriority;
		}

		void collectTorsionWishes() {
			if (this.printout != null) {
				this.printout.printCentered("Look for torsion info between " + this.atomIndex + " - fragment # " + this.fragmentId);
			}
			for (int i = 0; i < this.molecule.neighbors[this.atomIndex].length; ++i) {
				boolean fixedBond = true;
				int neighbor1 = this.molecule.neighbors[this.atomIndex][i];
				if (Clean3D.OPT_CP_SKIP_NONPLACED_WISHES && this.fragmentStore.groupIds[neighbor1] != this.fragmentId) {
					fixedBond = false;
				}
				// Walks the path atomIndex-neighbor1-neighbor2-neighbor3. neighbor1 and neighbor2
				// need flag 8 or 16, and while OPT_CP_SKIP_NONPLACED_WISHES is set they must also
				// be in the fragment. neighbor3 must always be in the fragment.
				if (fixedBond && (this.molecule.isFlag8Set(neighbor1) || this.molecule.isFlag16Set(neighbor1))) {
					for (int j = 0; j < this.molecule.neighbors[neighbor1].length; ++j) {
						// Resetting per neighbor2 keeps one rejected neighbor2 from blocking the
						// ones after it.
						fixedBond = true;
						int neighbor2 = this.molecule.neighbors[neighbor1][j];
						if (Clean3D.OPT_CP_SKIP_NONPLACED_WISHES && this.fragmentStore.groupIds[neighbor2] != this.fragmentId) {
							fixedBond = false;
						}
						if (fixedBond && (this.molecule.isFlag8Set(neighbor2) || this.molecule.isFlag16Set(neighbor2)) && neighbor2 != this.atomIndex) {
							for (int k = 0; k < this.molecule.neighbors[neighbor2].length; ++k) {
								int neighbor3 = this.molecule.neighbors[neighbor2][k];
								if (neighbor3 != this.atomIndex && neighbor3 != neighbor1 && this.fragmentStore.groupIds[neighbor3] == this.fragmentId) {
									int torsionPriority[] = null;
									torsionPriority = new int[2];
									this.computeTorsionPriority(this.atomIndex, neighbor1, neighbor2, neighbor3, torsionPriority);
									WishListItem wish = new WishListItem(this.atomIndex, neighbor1, neighbor2, neighbor3, this.fragmentStore.groupIds[neighbor1] == this.fragmentId, this.fragmentStore.groupIds[neighbor2] == this.fragmentId, torsionPriority[0]);
									wish.priority = torsionPriority[1];
									// Goes through addWish so the torsion is ordered by priority
									// among adjacent wishes of the same type.
									this.addWish(wish);
									if (this.printout != null) {
										this.printout.printBold("Wish assigned:");
										wish.printDebug(this.printout);
									}
								}
							}
						}
					}
				}
			}
		}

		void collectParticipantTorsionWishes() {
			if (this.printout != null) {
				this.printout.printCentered("Look for participant torsion info between " + this.atomIndex + " - fragment # " + this.fragmentId);
			}
			// Walks the path neighbor1-atomIndex-neighbor2-neighbor3 with atomIndex second, and
			// all three other atoms must be in the fragment. Each ordered neighbor pair is
			// visited, and duplicates are not checked.
			for (int i = 0; i < this.molecule.neighbors[this.atomIndex].length; ++i) {
				int neighbor1 = this.molecule.neighbors[this.atomIndex][i];
				boolean use = this.fragmentStore.groupIds[neighbor1] == this.fragmentId;
				if (use) {
					int centralAtom = this.atomIndex;
					for (int j = 0; j < this.molecule.neighbors[centralAtom].length; ++j) {
						int neighbor2 = this.molecule.neighbors[centralAtom][j];
						use = this.fragmentStore.groupIds[neighbor2] == this.fragmentId && neighbor2 != neighbor1;
						if (use) {
							for (int k = 0; k < this.molecule.neighbors[neighbor2].length; ++k) {
								int neighbor3 = this.molecule.neighbors[neighbor2][k];
								use = this.fragmentStore.groupIds[neighbor3] == this.fragmentId && neighbor3 != neighbor1 && neighbor3 != centralAtom;
								if (use) {
									int torsionPriority[] = null;
									torsionPriority = new int[2];
									this.computeTorsionPriority(neighbor1, centralAtom, neighbor2, neighbor3, torsionPriority);
									WishListItem wish = new WishListItem(neighbor1, centralAtom, neighbor2, neighbor3, torsionPriority[0]);
									this.participants.add(wish);
									if (this.printout != null) {
										this.printout.printBold("Wish assigned:");
										wish.printDebug(this.printout);
									}
								}
							}
						}
					}
				}
			}
		}

		public void printWishes() {
			if (this.printout != null) {
				this.printout.printCentered("Wish list");
				for (int i = 0; i < this.wishes.size(); ++i) {
					((WishListItem)this.wishes.get(i)).printDebug(this.printout);
				}
				if (this.participants != null) {
					this.printout.printCentered("Participants list");
					for (int i = 0; i < this.participants.size(); ++i) {
						((WishListItem)this.participants.get(i)).printDebug(this.printout);
					}
				}
			}
		}

		public int getWishCount() {
			return this.wishes.size();
		}

		public int getParticipantCount() {
			return this.participants.size();
		}

		/** Non-negative indexes address the wishes, negative ones the participants (-1 is the first). */
		public WishListItem getWish(final int index) {
			if (index >= 0) {
				return (WishListItem)this.wishes.get(index);
			}
			return (WishListItem)this.participants.get(-index - 1);
		}

		public WishListItem getParticipant(final int index) {
			return (WishListItem)this.participants.get(index);
		}

		/** Appends the wish and moves it ahead of lower-priority wishes of the same type. */
		public void addWish(final WishListItem wish) {
			this.wishes.add(wish);
			int wishIndex = this.wishes.size() - 1;
			boolean swapP = wishIndex > 0;
			while (swapP) {
				swapP = false;
				WishListItem wisha = this.getWish(wishIndex);
				WishListItem wishb = this.getWish(wishIndex-1);
				// The bubbling stops at the first wish of another type or of equal or higher
				// priority, so equal priorities keep insertion order. E.g. same-type priorities 5,
				// 1 followed by an added 4 end as 5, 4, 1.
				if (wisha.type == wishb.type && wisha.priority > wishb.priority) {
					WishListItem aux = wisha;
					this.wishes.set(wishIndex, wishb);
					this.wishes.set(wishIndex-1, aux);
					--wishIndex;
					swapP = wishIndex > 0;
				}
			}
		}
	}
}
