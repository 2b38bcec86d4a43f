package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.SelectionMolecule;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface {

	double[][][] coordinateSets;

	// OPTIONS
	public static int OPT_UI_PROGRESSWINDOW = 1;

	public static Tracer cltracer = null;

	public static class ProgressTool {
		static boolean showWindow = false;
		static boolean started = false;
		static boolean finished = false;
		static boolean cancelled = false;
		static FragmentStore fragmentStore = null;

		public static void logMessage(String message) {}

		public static void setProgress(int value, int max) {}

		public static void start() {}

		public static void setValue(int value) {}

		public static void show() {}

		public static void hide() {}

		public static void finish() {}

		public static void pause() {}

		public static void resume() {}

		public static class ExtendedCanceller implements Canceller {
			Canceller parent = null;
			boolean cancelled = false;

			public ExtendedCanceller(Canceller parent) {
				this.parent = parent;
			}

			/**
			 * Only the parent decides stopping. A local cancel shows up only in isCancelled. The
			 * parent must not be null.
			 */
			public boolean shouldStop() {
				return parent.shouldStop();
			}

			public void cancel() {
				cancelled = true;
			}

			// cancelled either locally or by the wrapped canceller
			public boolean isCancelled() {
				return cancelled || parent.isCancelled();
			}

			public Canceller getParent() {
				return parent;
			}
		}

		public interface Canceller {
			boolean isCancelled();

			boolean shouldStop();
		}

		public interface Pinger {
			void ping();
		}
	}

	public static class myMoleculeConstants {
		public static final int LOW_BITS_MASK = 31;
		public static final int BIT0 = 1;
		public static final int BIT1 = 2;
		public static final int BIT2 = 4;
		public static final int BIT3 = 8;
		public static final int BIT4 = 16;
		public static final int BIT5 = 32;
		/**
		 * Bits 7 to 11, the five geometry flags below: 128+256+512+1024+2048=3968.
		 */
		public static final int ATOM_CLASS_MASK = 3968;
		public static final int ATOM_CONF_TETRAHEDRAL = 128;
		public static final int GEOMETRY_SQUARE = 256;
		public static final int ATOM_CONF_OCTAHEDRAL = 512;
		public static final int ATOM_CONF_TRI_BIPYRAMID = 1024;
		public static final int ATOM_CONF_TOP_PYRAMID = 2048;
		/**
		 * Bits 12 and 13: 4096+8192.
		 */
		public static final int HIGH_BITS_MASK = 12288;
		public static final int BIT12 = 4096;
		public static final int BIT13 = 8192;
		public static final int HIGH_BITS = 12288;
		public static int BOND_BIT0 = 1;
		public static int BOND_BIT1 = 2;
		public static int BOND_BIT2 = 4;
		public static int AROMATIC = 8;
		public static int BOND_BIT4 = 16;
		public static int BOND_BIT5 = 32;
		public static int BOND_BIT6 = 64;
		public static int BOND_BIT7 = 128;
		public static int AROMATIC_RING_FLAG = 1;
		public static final int RING_FLAG_BIT1 = 2;
	}

	public static class myMolecule implements Opt3D.MolCT {

		public SelectionMolecule molecule = null;

		public int atomCount = 0;

		public int[] atomicNumbers = null;
		public int[] atomFlags = null;
		public double[][] coords = null;
		public int[] atomDegrees = null;

		public int activeIndex = -1;

		public int bondCount = 0;
		public int[] bondFlags = null;
		public int[][] bondAtoms = null;
		public double[] bondLengths = null;

		public int[][] neighbors = null;
		public int[][] neighborBonds = null;

		public int[][] bondIndex = null;

		// AUX DATA
		// forced angles at each center atom, keyed by the first and last atom of the angle
		public double forcedAngles[][] = null;
		public int angleFirstAtoms[][] = null;
		public int angleLastAtoms[][] = null;

		public int[][] rings = null;
		public int[] ringFlags = null;
		public int[] altValues = null;

		public int[][] atomRings = null;
		public int[][] atomRingBonds = null;

		StereoCriteriaList stereoCriteria = null;

		myList listHolder = null;

		int[] atomMap = null;

		//bond angle cache
		double[][] bondAngleCache = null;

		double[] atomVdw = null;

		int[] atomDegree = null;
		int[] atomHydrogens = null;

		int[] atomCharge = null;

		public double bondAngle(int a0, int a1, int a2, StereoCriteriaList.coordinateQuery atomQuery) {
			debugPrintout printout = null;
			if (Clean3D.cltracer != null && Clean3D.cltracer.debugFlag) {
				printout = Clean3D.cltracer.getVisiblePrintout();
			}

			if (printout != null) {
				printout.printBold("Bond angle");
				printout.println("a0-a1-a2: "+a0+" "+a1+" "+a2);
			}
			//exact forced angles are in first priority
			if (forcedAngles != null && forcedAngles[a1] != null) {
				int i0 = a0;
				int i2 = a2;
				// Forced angles are matched with the smaller end atom first, so the pair is
				// ordered the same way before lookup.
				if (a0 > a2) {
					i0 = a2;
					i2 = a0;
				}
				for (int forceAngleIndex = 0; forceAngleIndex < forcedAngles[a1].length; forceAngleIndex++) {
					if (angleFirstAtoms[a1][forceAngleIndex] == i0 &&
						angleLastAtoms[a1][forceAngleIndex] == i2) {
						if (printout != null)
							printout.println("Forced angle="+forcedAngles[a1][forceAngleIndex]);
						return forcedAngles[a1][forceAngleIndex];
					}
				}
			}
			// Without ring data the method answers -1. The subset constructor never sets rings or
			// altValues, so a new molecule answers -1 until they are filled in.
			if (bondIndex != null && altValues != null && rings != null) {
				// Both a0-a1 and a1-a2 must be bonds, since bondIndex holds -1 for unbonded pairs.
				// The names refer to those two bonds being aromatic, not to the atoms.
				boolean a0aromatic = hasFlag(bondFlags[bondIndex[a0][a1]], myMoleculeConstants.AROMATIC);
				boolean a2aromatic = hasFlag(bondFlags[bondIndex[a1][a2]], myMoleculeConstants.AROMATIC);
				if (a0aromatic && a2aromatic) {
					if (printout != null)
						printout.println("Aromatic rings");
					//if a0, a1 and a2 share an aromatic ring, use the smallest one
					int bestRing = -1;
					int bestRingSize = 0;
					// altValues[a] is used as the number of rings listed in atomRings[a].
					for (int a0r = 0; a0r < altValues[a0]; a0r++) {
						int ringIndex = atomRings[a0][a0r];
						if ((ringFlags[ringIndex]&myMoleculeConstants.AROMATIC_RING_FLAG)!=0) {
							for (int a1r = 0; a1r < altValues[a1]; a1r++) {
								if (atomRings[a1][a1r]==ringIndex) {
									for (int a2r = 0; a2r < altValues[a2]; a2r++) {
										if (atomRings[a2][a2r]==ringIndex) {
											int ringSize = rings[ringIndex].length;
											if (bestRing==-1 || ringSize < bestRingSize) {
												bestRing = ringIndex;
												bestRingSize = ringSize;
											}
										}
									}
								}
							}
						}
					}
					if (printout != null)
						printout.println("Smallest common ring ID="+bestRing+" size="+bestRingSize);
					if (bestRing != -1) {
						// Integer division truncates: size 6 gives 180-60=120, size 5 gives
						// 180-72=108, and size 7 gives 180-51=129.
						return (180-360/bestRingSize);
					} else {
						//other aromatic rings
              			int bestA0ring = -1;
              			int bestA0ringSource = 0;
						int bestA2ring = -1;
						int bestA2ringSource = 0;
						for (int a0r = 0; a0r < altValues[a0]; a0r++) {
							int ringIndex = atomRings[a0][a0r];
							if ((ringFlags[ringIndex]&myMoleculeConstants.AROMATIC_RING_FLAG)!=0) {
								for (int a1r = 0; a1r < altValues[a1]; a1r++) {
									if (ringIndex==atomRings[a1][a1r]) {
										int ringSize = rings[ringIndex].length;
										if (bestA0ring == -1 || bestA0ringSource > ringSize) {
											bestA0ring = ringIndex;
											bestA0ringSource = ringSize;
										}
									}
								}
							}
						}
                        // A size of 0 means a0-a1 shares no aromatic ring, so any shared ring is
                        // taken instead.
                        if (bestA0ringSource==0) {
                        	//if no aromatic
                            for (int a0r = 0; a0r < altValues[a0]; a0r++) {
                                int ringIndex = atomRings[a0][a0r];
                                for (int a1r = 0; a1r < altValues[a1]; a1r++) {
                                    if (ringIndex == atomRings[a1][a1r]) {
                                        int ringSize = rings[ringIndex].length;
                                        if (bestA0ring == -1 || bestA0ringSource > ringSize) {
                                            bestA0ring = ringIndex;
                                            bestA0ringSource = ringSize;
                                        }
                                    }
                                }
                            }
                        }

						for (int a1r = 0; a1r < altValues[a1]; a1r++) {
							int ringIndex = atomRings[a1][a1r];
							if ((ringFlags[ringIndex]&myMoleculeConstants.AROMATIC_RING_FLAG)!=0) {
								for (int a2r = 0; a2r < altValues[a2]; a2r++) {
									if (ringIndex==atomRings[a2][a2r]) {
										int ringSize = rings[ringIndex].length;
										if (bestA2ring == -1 || bestA2ringSource > ringSize) {
											bestA2ring = ringIndex;
											bestA2ringSource = ringSize;
										}
									}
								}
							}
						}
						if (bestA2ringSource==0) {
							//if no aromatic
							for (int a1r = 0; a1r < altValues[a1]; a1r++) {
								int ringIndex = atomRings[a1][a1r];
								for (int a2r = 0; a2r < altValues[a2]; a2r++) {
									if (ringIndex==atomRings[a2][a2r]) {
										int ringSize = rings[ringIndex].length;
										if (bestA2ring == -1 || bestA2ringSource > ringSize) {
											bestA2ring = ringIndex;
											bestA2ringSource = ringSize;
										}
									}
								}
							}
						}
						if (bestA0ringSource==0)
							bestA0ringSource = 6;

						if (bestA2ringSource==0)
							bestA2ringSource = 6;
						// Each side adds 360/ring size in integer division. Rings of 6 and 6 give
						// 60+60=120, and rings of 5 and 6 give 72+60=132. A side with no shared
						// ring counts as 6.
						return (360/bestA0ringSource + 360/bestA2ringSource);
					}
				} else {
					//bond angles based on geometries
					int ligCfg = atomFlags[a1]&myMoleculeConstants.ATOM_CLASS_MASK; //the geometry
					int degree = getDegree(a1);

					int a0index = -1;
					int a2index = -1;
					// Neighbor positions stay -1 for degree 4 or less, so the square, octahedral,
					// bipyramid and pyramid rules rely on degree above 4. The swap keeps a0index
					// <= a2index, which the square rule depends on.
					if (degree > 4) {
						a0index = findNeighborIndex(a1,a0); //calculated only for 5-6 coord geometries
						a2index = findNeighborIndex(a1,a2);
						if (a2index < a0index) {
							int swap = a0index;
							a0index = a2index;
							a2index = swap;
						}
					}
					if (printout != null)
						printout.println("Angle based on ligCfg="+ligCfg);
					switch (ligCfg) {
						case myMoleculeConstants.GEOMETRY_SQUARE:
							// Positions 0 and 1 are linear. A pair with only one of them is at 90,
							// and two other positions are at 120.
							if (a0index == 0 && a2index == 1)
								return 180;
							else if (a0index == 0 || a2index == 0 ||
								a0index == 1 || a2index == 1)
								return 90;
							else
								return 120;
						case myMoleculeConstants.ATOM_CONF_OCTAHEDRAL:
							// Indices differing only in bit 0 form a linear pair, so (0,1), (2,3)
							// and (4,5) give 180. For example, 2&6 == 3&6 gives 180, while 1&6=0
							// and 2&6=2 give 90.
							if ((a0index&6) == (a2index&6))
								return 180;
							else
								return 90;
						case myMoleculeConstants.ATOM_CONF_TRI_BIPYRAMID:
							// Treats each index as a 3-bit cube corner and counts the differing
							// bits. One bit gives 70.52878, two give 109.47122 and three give 180.
							// For example, indices 0 and 7 give 0^7=7, three bits, so 180.
							int conf1 = a0index ^ a2index;
							int bitCount = (((conf1&1)==0) ? 0 : 1) + (((conf1&2)==0) ? 0 : 1) + (((conf1&4)==0) ? 0 : 1);
							if (bitCount == 1)
								return 70.52878;
							else if (bitCount == 2)
								return 109.47122;
							else
								return 180;
						case myMoleculeConstants.ATOM_CONF_TOP_PYRAMID:
						{
							//opposite positions give a linear angle
							if ((a0index+a2index)==11)
								return 180;
							int simpleMap[][]=new int[2][4];
							for (int i=0;i<2;i++) {
								for (int j=0;j<4;j++)
									simpleMap[i][j]=-1;
								int map5=(i==0)?a0index:a2index;//may be 0-11
								switch(map5) {
									case 0:
										simpleMap[i][0]=0;
										simpleMap[i][2]=1;
										break;
									case 1:
										simpleMap[i][0]=1;
										simpleMap[i][1]=0;
										break;
									case 2:
										simpleMap[i][1]=5;
										simpleMap[i][2]=0;
										break;
									case 3:
										simpleMap[i][2]=2;
										simpleMap[i][3]=0;
										break;
									case 4:
										simpleMap[i][1]=1;
										simpleMap[i][3]=1;
										break;
									case 5:
										simpleMap[i][0]=2;
										simpleMap[i][3]=2;
										break;
									case 6:
										simpleMap[i][0]=5;
										simpleMap[i][3]=5;
										break;
									case 7:
										simpleMap[i][1]=4;
										simpleMap[i][3]=4;
										break;
									case 8:
										simpleMap[i][2]=5;
										simpleMap[i][3]=3;
										break;
									case 9:
										simpleMap[i][1]=2;
										simpleMap[i][2]=3;
										break;
									case 10:
										simpleMap[i][0]=4;
										simpleMap[i][1]=3;
										break;
									case 11:
										simpleMap[i][0]=3;
										simpleMap[i][2]=4;
										break;
								}
							}
							int diffBondIndex=-1;
							for (int i=0;i<4;i++) {
								if (simpleMap[0][i]>=0 && simpleMap[1][i]>=0) {
									diffBondIndex=i;
									break;
								}
							}
							if (diffBondIndex>=0) {
								switch (Math.abs(simpleMap[0][diffBondIndex]-simpleMap[1][diffBondIndex])) {
									case 1:
										return 60;
									case 2:
										return 120;
									case 3:
										return 180;
									case 4:
										return 120;
									case 5:
										return 60;
								}
							}
							return 90;
						}
						case myMoleculeConstants.ATOM_CONF_TETRAHEDRAL:
							// The BIT4, BIT3 and BIT2 flags force 4, 3 and 2 coordination
							// regardless of the actual degree.
							if (((atomFlags[a1]&myMoleculeConstants.BIT4)!=0) || degree==4) {
								return 109.47122;
							} else if (((atomFlags[a1]&myMoleculeConstants.BIT3) != 0) || degree==3) {
								//planar rules overwrite the rule below
								for (int ni=0;ni<neighbors[a0].length;ni++) {
									for (int ni2=0;ni2<neighbors[a1].length;ni2++) {
										for (int ni3=0;ni3<neighbors[a2].length;ni3++) {
											if (neighbors[a0][ni]==neighbors[a1][ni2] && neighbors[a0][ni]==neighbors[a2][ni3]) {
												//they are all in the same plane
												return 120;
											}
										}
									}
								}
								// With known coordinates, the remaining turn is split evenly. For
								// example, a known angle of 100 to another neighbor gives
								// (360-100)/2=130. If both a0 and a2 have coordinates, a2 is used,
								// and the last matching other neighbor wins.
								if (atomQuery != null && atomQuery.isPresent(a1)) {
									int Ano = -1;
									if (atomQuery.isPresent(a0))
										Ano = a0;
									if (atomQuery.isPresent(a2))
										Ano = a2;
									if (Ano != -1) {
										int posNeighborIndex = -1;
										for (int ni = 0; ni < neighbors[a1].length; ni++) {
											int atno = neighbors[a1][ni];
											if (atno != a0 && atno != a2) {
												if (atomQuery.isPresent(atno))
													posNeighborIndex = atno;
											}
										}
										if (posNeighborIndex != -1) {
											double Ang = WishListItem.angleOf(atomQuery.getCoordinates(Ano),
												atomQuery.getCoordinates(a1),
												atomQuery.getCoordinates(posNeighborIndex));
											Ang = (360 - Ang) / 2;
											return Ang;
										}
									}
								}
								return 120;
							} else if ((atomFlags[a1]&myMoleculeConstants.BIT2) != 0 || degree==2) {
								return 180;
							}
						default: //the most common, tetrahedral
							return 109.47122;
					}
				}
			} else {
				return -1;
			}
		}

		public myMolecule(int[] atomIndices, int[] atomMap_, myMolecule original, debugPrintout dbgOut) {
			molecule = null;

			// Without a map, one is built with -1 for left-out atoms. A supplied map must agree
			// with atomIndices.
			if (atomMap_ == null) {
				//map original atom indices to new ones, -1 where the atom is left out
				atomMap_ = new int[original.atomCount];
				for (int i = 0; i < original.atomCount; i++) {
					atomMap_[i] = -1;
				}

				for (int i = 0; i < atomIndices.length; i++) {
					atomMap_[atomIndices[i]] = i;
				}
			}
			atomMap = atomMap_;
			if (dbgOut != null) dbgOut.printCentered("Construct molecule");

			// The original must have stereo criteria, since they are projected through the same
			// map.
			stereoCriteria = original.stereoCriteria.cloneWithProjection(atomMap_, dbgOut);
			atomCount = atomIndices.length;

			//nodecreation
			atomicNumbers = new int[atomCount];
			atomFlags = new int[atomCount];
			coords = new double[atomCount][3];
			atomDegrees = new int[atomCount];

			for (int i = 0; i < atomCount; i++) {
				atomDegrees[i] = original.atomDegrees[atomIndices[i]];
				atomicNumbers[i] = original.atomicNumbers[atomIndices[i]];
				atomFlags[i] = original.atomFlags[atomIndices[i]];
				for (int or=0;or<3;or++)
					coords[i][or] = original.coords[atomIndices[i]][or];
			}

			bondCount = 0;
			neighbors = new int[atomCount][];
			for (int i = 0; i < atomCount; i++) {
				// calculate neighbors
				int nNeigh = 0;
				for (int j = 0; j < original.neighbors[atomIndices[i]].length; j++) {
					// Each kept bond is counted once from each end, hence the halving below.
					if (atomMap_[original.neighbors[atomIndices[i]][j]] >= 0) {
						nNeigh++;
						bondCount++;
					}
				}
				neighbors[i] = new int[nNeigh];
				int neigh = 0;
				for (int j = 0; j < original.neighbors[atomIndices[i]].length; j++) {
					if (atomMap_[original.neighbors[atomIndices[i]][j]] >= 0) {
						neighbors[i][neigh++] = atomMap_[original.neighbors[atomIndices[i]][j]];
					}
				}
			}
			// calculate bonds
			bondCount /= 2;
			bondFlags = new int[bondCount];
			bondAtoms = new int[2][bondCount];
			int bondCounter = 0;
			for (int i = 0; i < original.bondCount; i++) {
				int first = atomMap_[original.bondAtoms[0][i]];
				int last = atomMap_[original.bondAtoms[1][i]];
				if (first >= 0 && last >= 0) {
					int bond = bondCounter++;
					bondFlags[bond] = original.bondFlags[i];
					bondAtoms[0][bond] = first;
					bondAtoms[1][bond] = last;
				}
			}

			neighborBonds = new int[neighbors.length][];
			for (int i = 0; i < neighborBonds.length; i++) {
				neighborBonds[i] = new int[neighbors[i].length];
			}
			// Fills both directions of each bond, so neighborBonds[i][k] is the bond to
			// neighbors[i][k].
			for (int i = 0; i < bondCount; i++) {
				for (int j = 0; j < 2; j++) {
					int src = bondAtoms[1 - j][i];
					int dst = bondAtoms[j][i];
					int dstIndex = 0;
					for (dstIndex = 0; dstIndex < neighborBonds[src].length; dstIndex++) {
						if (neighbors[src][dstIndex] == dst) {
							break;
						}
					}
					if (dstIndex == neighborBonds[src].length) {
						System.err.println("CRITICAL ERROR IN MOLECULE CONSISTENCE");
					} else {
						neighborBonds[src][dstIndex] = i;
					}
				}
			}
			// Square table of atomCount by atomCount. Unbonded pairs stay -1.
			bondIndex = new int[atomCount][atomCount];
			for (int i = 0; i < atomCount; i++) {
				for (int j = 0; j < atomCount; j++) {
					bondIndex[i][j] = -1;
				}
			}
			for (int i = 0; i < bondCount; i++) {
				bondIndex[bondAtoms[0][i]][bondAtoms[1][i]] = i;
				bondIndex[bondAtoms[1][i]][bondAtoms[0][i]] = i;
			}
		}

		public int[][] expandRings(SelectionMolecule myMol, debugPrintout dbgOut) {
			// Progress messages are sent only while this option equals 1.
			if (Clean3D.OPT_UI_PROGRESSWINDOW == 1) {
				ProgressTool.logMessage("Get SSSR");
			}
			int[][] sssrPaths = myMol.getSSSR();
			if (Clean3D.OPT_UI_PROGRESSWINDOW == 1) {
				ProgressTool.logMessage("Expand SSSR");
			}

			// bonds that occur an odd number of times in the SSSR rings
			BitSet bondC = new BitSet(bondCount);

			if (dbgOut != null) dbgOut.printCentered("Entering SSSR expansion");
			if (dbgOut != null) dbgOut.printCentered("SSSR edge sum calculation");
			for (int i = 0; i < sssrPaths.length; i++) {
				for (int j = 0; j < sssrPaths[i].length; j++) {
					int last;
					if (j == 0) {
						last = sssrPaths[i][sssrPaths[i].length - 1];
					} else {
						last = sssrPaths[i][j - 1];
					}
					int first = sssrPaths[i][j];
					int bondIndex_ = bondIndex[last][first];
					if (bondC.get(bondIndex_)) {
						bondC.clear(bondIndex_);
					} else {
						bondC.set(bondIndex_);
					}
				}
			}

			// count the marked edges at each atom
			if (dbgOut != null) dbgOut.printCentered("New rings atoms calculation");
			int atomBondCount[]=new int[atomCount];
			for (int i=0;i<bondCount;i++) {
				if (bondC.get(i)) {
					int n0 = bondAtoms[0][i];
					int n1 = bondAtoms[1][i];
					atomBondCount[n0]++;
					atomBondCount[n1]++;
					if (dbgOut!=null)
						dbgOut.println("New edge#"+i+" "+n0+"-"+n1);
				}
			}
			if (dbgOut != null) {
				dbgOut.print("Atom edge connections");
				dbgOut.printIntVector(atomBondCount);
			}

			myList newRings = new myList(sssrPaths.length);
			if (dbgOut != null) dbgOut.printCentered("Look for new rings");
			for (int i = 0; i < atomCount; i++) {
				// Each pass removes 2 from every walked atom, valid or not, and atom i is always
				// walked, so the loop ends.
				while (atomBondCount[i] > 0) { // there are marked bonds at the atom
					if (dbgOut != null) dbgOut.printBold("New ring candidate. Base atom: "+i);
					// walk along the marked bonds
					BitSet walk = new BitSet(atomCount);
					int[] walkN = new int[atomCount];
					int currentNode = i;

					int walkSize = 0;
					boolean ringComplete = false;
                    boolean isInvalid=false;
                    while (!ringComplete) {
						walk.set(currentNode);
						walkSize++;
						int numberOfBackConnections=0;
						boolean hasFinalBToBN=false;
						int nextNode = -1;
                        for (int j=0;j<neighbors[currentNode].length;j++) {
                            int neighbor=neighbors[currentNode][j];
                            int nodeAtomBondCount=atomBondCount[neighbor];
                            // Atoms whose marked bonds are used up are ignored. If several
                            // unvisited marked neighbors exist, the last one is followed.
                            if (nodeAtomBondCount>0) {
                                if (bondC.get(neighborBonds[currentNode][j])) { //bond connecting atoms is the edge bond
                                    if (walk.get(neighbor)) {
                                            numberOfBackConnections++;
                                        if (neighbor==i) {
                                            hasFinalBToBN=true;
                                        }
                                    } else {
                                        nextNode=neighbor;
                                    }
                                }
                            }
                        }
                            if (dbgOut!=null)
                                dbgOut.println("btr="+numberOfBackConnections+" newano="+nextNode+" btf="+hasFinalBToBN);
                        // A walk stops at a dead end or at an atom with more than one back
                        // connection. It is kept only when the last atom links back to exactly the
                        // previous atom and the start atom.
                        if (numberOfBackConnections>1 || nextNode==-1) {
                            //atom can be only visited from one node in a ring
                            ringComplete=true;
                            isInvalid=true;
							if (numberOfBackConnections==2 && hasFinalBToBN)
								isInvalid=false;
                        }
                        else {
                            walkN[currentNode]=nextNode;
                            currentNode=nextNode;
                        }
                    }


					if (!isInvalid) {
						// Envelopes of 8 or more atoms are dropped, so fused 5-rings with an
						// 8-atom perimeter add nothing.
						if (walkSize >= 8) { // larger rings are not of interest
							isInvalid = true;
							if (dbgOut != null)
								dbgOut.println("Ring size >= 8, invalidate");
						}
					}
					if (dbgOut != null) {
						dbgOut.println("Walk completed.");
						dbgOut.println("Ring size: "+walkSize);
						dbgOut.println("Is invalid: "+isInvalid);
					}
					if (!isInvalid) {
						if (dbgOut != null) {
							dbgOut.println("Check for previous ring match");
						}
						for (int r = 0; r < sssrPaths.length + newRings.size(); r++) {
							int[] refRing;
							if (r < sssrPaths.length) {
								// sssr ring
								refRing = sssrPaths[r];
							} else {
								refRing = (int[]) newRings.get(r - sssrPaths.length);
							}
							// skip rings of another size
							if (refRing.length != walkSize) {
								continue;
							} else {
								int commons = 0;
								for (int k = 0; k < refRing.length; k++) {
									if (walk.get(refRing[k])) {
										commons++;
									}
								}
								// The same size with all atoms shared counts as a duplicate of an
								// SSSR ring or of an already added ring.
								if (commons == walkSize) {
									if (dbgOut != null) {
										dbgOut.println("Match. Invalidate");
									}
									isInvalid = true;
									break;
								}
							}
						}
						if (!isInvalid) {
							if (dbgOut != null) {
								dbgOut.println("No match.");
							}
						}
					}
					if (!isInvalid) {
						if (dbgOut != null) {
							dbgOut.println("Add ring.");
						}
						int[] newRing = new int[walkSize];
						int jElemIndex = i;
						for (int j = 0; j < walkSize; j++) {
							newRing[j] = jElemIndex;
							jElemIndex = walkN[jElemIndex];
						}
						if (dbgOut != null) dbgOut.printIntVector(newRing);
						newRings.add(newRing);
					}
					for (int j = 0; j < atomCount; j++) {
						if (walk.get(j)) {
							atomBondCount[j] -= 2;
						}
					}
				}
			}

			// SSSR rings come first, then new rings in discovery order. With no new ring, the SSSR
			// array itself is returned.
			if (newRings.size() != 0) {
				int[][] localSSSRPaths = null;
				localSSSRPaths = new int[sssrPaths.length +
					newRings.size()][];
				for (int r = 0; r < sssrPaths.length +
					newRings.size(); r++) {
					if (r < sssrPaths.length) {
						localSSSRPaths[r] = sssrPaths[r];
					} else {
						localSSSRPaths[r] = (int[]) newRings.
							get(r - sssrPaths.length);
					}
				}
				return localSSSRPaths;
			} else {
				return sssrPaths;
			}
		}
	}

}
