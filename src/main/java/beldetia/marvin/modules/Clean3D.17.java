package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

/**
    Creates 3D coordinates for a molecule.
 */
public class Clean3D extends MarvinModule implements CallbackIface{

	double coordinateSets[][][];
	/**
	 * Static and shared by all instances; null turns off cancellation checks.
	 */
	public static ProgressTool.ExtendedCanceller cleanCanceller = null;
	/**
	 * Static and shared; null turns off timing of the duplicate removal.
	 */
	public static Stopper OPT_stoppper_equivalences = null;

	public static class IntegerBuffer {
		public int value;
	}

	public static class FragmentAtomFuseStore{
        
    	public static class FinalDescriptorArray {
    		
    		FinalDescriptor fda[] = null;
    		int fdaSize = -1;
    		/**
    		 * True only if dihedrals match, the basis parity does not flip, and every atom pair
    		 * passes checkDistances2. p2 must be indexed like p1.
    		 */
    		boolean checkAllPairs(double p1[][], double p2[][], int bonds[][], int allNeighbors[][], boolean alteredGeom, debugPrintout dt) {
				

    			IntegerBuffer a1 = new IntegerBuffer();
    			IntegerBuffer a2 = new IntegerBuffer();
    			IntegerBuffer a3 = new IntegerBuffer();
    			IntegerBuffer a4 = new IntegerBuffer();
    			
    			if (!checkDihedrals(p1,p2, bonds, allNeighbors, dt)) {
    				if (null != dt && dt.enabled) {
    					dt.println("Dihedrals failed.");
    				}
    				return false;
    			}
    			
    			
    			if (selectBasisPoints(p1, a1, a2, a3, a4)) {						
					//check for parity 

					double v1 = WishListItem.tripleProduct(p1[a1.value], p1[a2.value], p1[a3.value], p1[a4.value]);
					double v2 = WishListItem.tripleProduct(p2[a1.value], p2[a2.value], p2[a3.value], p2[a4.value]);
					if (null != dt && dt.enabled) {
						dt.println("The big tetrahedron: "+a1.value +" "+ a2.value +" "+ a3.value +" "+ a4.value);
						dt.println("General parities: "+ v1 +" "+ v2);
					}
					// Triple products of opposite sign mean the basis tetrahedron is mirrored. A
					// product just below zero, down to -0.1, is tolerated so a nearly flat basis
					// does not reject a match. Without basis points this check is skipped.
					if (v1*v2 < -0.1) {
						return false;
					}
				}
				//finally, check distances!
				for (int i1 = 1; i1< p1.length; i1++) {
					// Each unordered pair is checked once, i2 < i1.
					for (int i2 = 0; i2 < i1; i2++) {
						
						// A message buffer is only built when debug output is on; otherwise
						// checkDistances2 gets null.
						StringBuffer msg = (null != dt && dt.enabled) ? new StringBuffer() : null;
						if (
							!checkDistances2( p1[i1], p1[i2], p2[i1], p2[i2],alteredGeom,msg)
						){
							if (null != msg) {
								dt.println("Mismatch. a1: "+i1+" a2: "+i2+" "+msg.toString());
							}
							return false;
						}
					}
				}
										

    			return true;
    		}

			public void removeDuplicatesWithStopper(FragmentAtomFuseStore fs, myMolecule allat, debugPrintout dt, String s, boolean alteredGeom) {
				if (null != OPT_stoppper_equivalences) OPT_stoppper_equivalences.start();
				removeDuplicates2(fs,  allat,  dt, s, alteredGeom);
				if (null != OPT_stoppper_equivalences) OPT_stoppper_equivalences.stop();
			}
			//try to remove duplicates by using grinv numbers
			void removeDuplicates2(FragmentAtomFuseStore fs, myMolecule allat, debugPrintout dt, String s, boolean alteredGeom) {
				boolean printFlag = false;
				if (null != dt && dt.enabled) {
				   printFlag = true;	
				   dt.printCentered("Remove duplicate structures");
				   dt.beginSection("Set up Grinv groups");
				   
				   allat.writeHtmlViewer(
						 myMolecule.toMolecule(allat),
						 dt,
						 null,
						 "Show fragment",
						 "msg",
						 null
					);
				}
				int[] openingValues = fs.getAtomsWithCenter();
				int grInvTmp[] = new int[openingValues.length];
				int grinvClasses = 0;
				int grinvClassCount[] = new int[openingValues.length];
				
				// A size mismatch is only reported; the method carries on with arrays sized from
				// openingValues.
				if (allat.atomCount!= openingValues.length) System.err.println("Consistency error in removeDuplicates()");
				// Atoms are grouped by equal atomDegrees value, classes in order of first
				// appearance; for values 1,3,1,2 this gives classes 1,3,2 with counts 2,1,1.
				for (int i = 0; i< allat.atomCount; i++) {
					int j = 0;
					for (; j< grinvClasses && grInvTmp[j] != allat.atomDegrees[i]; j++);
					if (j<grinvClasses) {
						grinvClassCount[j]++;						
					}else {
						grinvClasses++;
						grinvClassCount[j]++; 
						grInvTmp[j] = allat.atomDegrees[i];
					}
				}
				// Counts are reset to 0 to serve as fill cursors in the next pass, which brings
				// them back to the group sizes.
				int eqGroups[][] = new int[grinvClasses][];
				for (int i = 0; i< grinvClasses; i++) {
					eqGroups[i] = new int[(int)grinvClassCount[i]]; 
					grinvClassCount[i]=0;
				}
				for (int i = 0; i< allat.atomCount; i++) {
					int j = 0;
					for (; j< grinvClasses && grInvTmp[j] != allat.atomDegrees[i]; j++);
					if (j<grinvClasses) {
						eqGroups[j][grinvClassCount[j]++] = i;						
					}else {
						//error here!!
						System.err.println("Error in handling grinv groups.");
					}
				}
				if (printFlag) {	
					dt.printBold("Eqgroups before sort");
					dt.openTable();
					dt.openRow();
					dt.printBoldCenteredCell("Group#");
					dt.printBoldCenteredCell("Atoms in group");
					for (int i = 0; i< grinvClasses; i++) {
						dt.openRow();
						dt.printBoldCenteredCell(""+i);
						String line = "";
						for (int j = 0; j< grinvClassCount[i]; j++) {
							line += eqGroups[i][j]+" ";
						}
						dt.printCell(line);
					}
					dt.closeTable();					
			   }
				
	
				//fill in atom2eqgroup!
				int atom2eqgroup[] = new int[allat.atomCount];
				for (int i = 0; i< eqGroups.length; i++) {
					for (int j = 0; j< eqGroups[i].length; j++) {
						atom2eqgroup[eqGroups[i][j]] = i;
					}
				}
				
				if (printFlag) {
					dt.printBold("Atom to EQgroup association");
					dt.openTable();
					dt.openRow();
					dt.printBoldCenteredCell("Atom");
					for (int i = 0; i< allat.atomCount; i++) 
						dt.printCenteredCell(""+i);
					dt.openRow();
					dt.printBoldCenteredCell("EQgroup");
					for (int i = 0; i< allat.atomCount; i++) 
						dt.printCenteredCell(""+atom2eqgroup[i]);
					dt.closeTable();
			    }
				
				//now we set up intergroup connections
				int[][] eqGroupsBonds = new int[eqGroups.length][eqGroups.length];
				//4 for a bond, 2 for a 1-3 connection, 1 for a 1-4 connection
				for (int i = 0; i< allat.bondCount; i++) {
					int ca1 = allat.bondAtoms[0][i];
					int ca2 = allat.bondAtoms[1][i];
					int cea1 = atom2eqgroup[ca1];
					int cea2 = atom2eqgroup[ca2];
					// Bonds are written with plain assignment before the 1-3 and 1-4 passes OR in
					// their bits, so the bond value 4 is never lost; moving this loop after them
					// would wipe bits 2 and 1.
					if (cea1!=cea2) { eqGroupsBonds[cea1][cea2]=eqGroupsBonds[cea2][cea1]=4;}
				}
				
				for (int i = 0; i< allat.atomCount; i++) {
					for (int j = 0; j< allat.neighbors[i].length; j++) {
						int ca1 = atom2eqgroup[allat.neighbors[i][j]];
						for (int k = j+1; k< allat.neighbors[i].length; k++) {
							int ca2 = atom2eqgroup[allat.neighbors[i][k]];
							if (ca1 !=ca2) { eqGroupsBonds[ca1][ca2] |=2; eqGroupsBonds[ca2][ca1] |=2;}
						}
					}
				}
				
				// Neighbor lists of both bond ends are crossed, so bonded and 1-3 pairs can also
				// pick up bit 1.
				for (int i = 0; i< allat.bondCount; i++) {
					int a1 = allat.bondAtoms[0][i];
					int a2 = allat.bondAtoms[1][i];
					for (int j = 0; j< allat.neighbors[a1].length; j++) {
						int ca1 = atom2eqgroup[allat.neighbors[a1][j]];
						for (int k = 0; k< allat.neighbors[a2].length; k++) {
							int ca2 = atom2eqgroup[allat.neighbors[a2][k]];
							if (ca1 !=ca2) { eqGroupsBonds[ca1][ca2] |=1; eqGroupsBonds[ca2][ca1] |=1;}
						}
					}
				}
				if (printFlag) {
					dt.printBold("EQgroups bond matrix");
					dt.openTable();
					dt.openRow();
					dt.printBoldCenteredCell("");
					for (int i = 0; i< eqGroups.length; i++) 
						dt.printCenteredCell(""+i);
					for (int i = 0; i< eqGroups.length; i++) {	
						dt.openRow();
						dt.printCenteredCell(""+i);
						for (int j = 0; j< eqGroups.length; j++) 
							dt.printCenteredCell(""+eqGroupsBonds[i][j]);
					}
					dt.closeTable();
			    }
				
				int eqGroupsOld2NewIndex[] = new int[eqGroups.length];
				int eqGroupsOld2NewIndexDone = 0;
				boolean[] eqGroupsNewIndexFlags = new boolean[eqGroups.length];
				//first add single-atom groups
				for (int i = 0; i< eqGroups.length; i++) {
					eqGroupsNewIndexFlags[i]=false;
					if (eqGroups[i].length == 1) {		
						eqGroupsNewIndexFlags[i]=true;
						eqGroupsOld2NewIndex[eqGroupsOld2NewIndexDone++] = i;
					}
				}
				
				//then add the group most strongly connected to the groups already placed, preferring smaller groups
				while(eqGroupsOld2NewIndexDone<eqGroups.length) {
					//find an anchor group
					int anchor = -1;
					int lowestGCID = 9999;
					int groupStrength = -1;
					for (int j = 0; j< eqGroups.length; j++) {
						if (!eqGroupsNewIndexFlags[j]) {		
							int groupCID = eqGroups[j].length;
							int myGroupStrength = 0;
					        for (int i = 0; i< eqGroupsOld2NewIndexDone; i++) {
								if (eqGroupsBonds[j][eqGroupsOld2NewIndex[i]] > myGroupStrength) myGroupStrength = eqGroupsBonds[j][eqGroupsOld2NewIndex[i]]; 
							}
							if (myGroupStrength > groupStrength || ( (myGroupStrength == groupStrength) && ( lowestGCID > groupCID) ) ){
								groupStrength = myGroupStrength;
								lowestGCID = groupCID;
								anchor = j;
							}
						}
						
					}
					eqGroupsNewIndexFlags[anchor]=true;	
					eqGroupsOld2NewIndex[eqGroupsOld2NewIndexDone++] = anchor;
				}
				
				//now we have a new order, create new eq groups according to this. 
				int eqGroupsNew[][] = eqGroups;
				int eqGroupsNew2[] = grinvClassCount;
				eqGroups = new int[eqGroupsNew.length][]; 
				grinvClassCount = new int[grinvClassCount.length];
				
				for (int i = 0; i<eqGroups.length; i++) {
					eqGroups[i] = eqGroupsNew[eqGroupsOld2NewIndex[i]];
					grinvClassCount[i]  = eqGroupsNew2[eqGroupsOld2NewIndex[i]];
				}
				
				if (printFlag) {					
					dt.printBold("Eqgroups after sort");
					dt.openTable();
					dt.openRow();
					dt.printBoldCenteredCell("Group#");
					dt.printBoldCenteredCell("Atoms in group");
					for (int i = 0; i< grinvClasses; i++) {
						dt.openRow();
						dt.printBoldCenteredCell(""+i);
						String line = "";
						for (int j = 0; j< grinvClassCount[i]; j++) {
							line += eqGroups[i][j]+" ";
						}
						dt.printCell(line);
					}
					dt.closeTable();		
					dt.endSection();
			    }

				//now the starting groups are loaded in!
				
				int[][] permutationTable =  new int[grinvClasses][];
				// permutationTable[k][l] is the index, within group k, of the atom of i matched to
				// atom eqGroups[k][l] of j; each finished row is a permutation of 0..length-1.
				for (int i = 0; i< grinvClasses; i++) { 
					permutationTable[i] = new int[(int)grinvClassCount[i]];
				}
				
				// Each later entry i is compared with every earlier entry j; only non-null pairs
				// whose energies differ by less than 10.0 are checked. p1 is built once per i.
				for (int i=1; i<fdaSize; i++) {
					FragmentAtomFinalItem fafi = null;
					double[][] p1 = null;
					for (int j=0; j<i; j++) {
						if (fda[i]!=null && fda[j]!=null) {//not null final descriptors!						
							if (Math.abs(fda[i].energy - fda[j].energy) < 10.0) {
								if (fafi == null) {
									fafi = fs.getTargetConformer(fda[i].finalNo);
									p1= fs.buildPoints3D(fafi, fda[i].selection);
								}
								double p2[][] = fs.buildPoints3D(fs.getTargetConformer(fda[j].finalNo), fda[j].selection);
								String name = "Comp: "+i+"-"+j;
								if (printFlag) {
									dt.beginSection(name);
								}
								boolean equalFlag = false, goOn = true;
								int gp = 0, gep = 0;
								permutationTable[gp][gep]=0;
								
								//check permutations
								if (null != Clean3D.cleanCanceller) {        						 
									// Returning on cancellation skips compact() at the end.
									if (Clean3D.cleanCanceller.isCancelled()) {
										return;
									}       						
								}
								
								// Depth-first search over per-group permutations. Each new pair
								// (atom of i, atom of j) is accepted only if its distances to
								// every pair fixed earlier agree in p1 and p2, so a mismatch
								// prunes all permutations sharing that prefix.
								while (goOn) {
									boolean goOn2 = true, equalFlag2 = false;
									while (goOn2) {
										if (null != Clean3D.cleanCanceller) {        						 
											if (Clean3D.cleanCanceller.isCancelled()) {
												return;
											}       						
										}
										if (printFlag) {	
											dt.printBold("Check permutation at gp="+gp+" gep="+gep);
											dt.openTable();
											dt.openRow();
											dt.printBoldCell("EQgroup #");
											for (int k = 0; k<=gp; k++)  {
												dt.printBoldColSpanCell((k==gp) ? (gep+1) : (permutationTable[k].length), ""+k);
											}												
											dt.openRow();
											dt.printBoldCell("Atom in i");
											for (int k = 0; k<=gp; k++)  {
												for (int l = 0; l< ((k==gp)?(gep+1):permutationTable[k].length); l++) {
													dt.printCenteredCell(""+eqGroups[k][permutationTable[k][l]]);
												}
											}
											dt.openRow();
											dt.printBoldCell("Atom in j");
											for (int k = 0; k<permutationTable.length; k++)  {
												for (int l = 0; l< ((k==gp)?(gep+1):permutationTable[k].length); l++) {
													dt.printCenteredCell(""+eqGroups[k][l]);
												}
											}
											dt.closeTable();
							        	}
										equalFlag2 = true;
										int a1i = eqGroups[gp][permutationTable[gp][gep]];
										int a1j = eqGroups[gp][gep];
										int k1 = 0;
										
			
										// Within the current group only positions before gep are
										// compared, which excludes the new atom itself; at (0,0)
										// nothing is compared and the first pair always passes.
										for (; equalFlag2 && k1<=gp; k1++) {
											for (int l1 = 0; equalFlag2 && l1 < ((k1==gp)?(gep):permutationTable[k1].length); l1++) {
												int a2i = eqGroups[k1][permutationTable[k1][l1]];
												int a2j = eqGroups[k1][l1];
			
												StringBuffer msg = (printFlag) ? (new StringBuffer()) : null; 
												if (
													!checkDistances2( p1[a1i], p1[a2i], p2[a1j], p2[a2j], alteredGeom, msg )
													) {
													equalFlag2 = false;
													if (null != msg) {
														dt.println("Mismatch. a1i: "+a1i+" a2i: "+a2i+" a1j: "+a1j+" a2j: "+a2j+" "+msg.toString());
													}
							        			}											
											}
										}
			
										if (!equalFlag2) {
											goOn2=false; 
										}else {
			
											if (gp==permutationTable.length-1 && gep== permutationTable[gp].length-1) {
												//passed it all. compare permutated atoms from p1 vs p2 now!
												goOn2=false; equalFlag = true;
											}else {
												//start the next group, or advance within the current one
												if (gep== permutationTable[gp].length-1) {
													gp++;
													gep = 0;
													permutationTable[gp][gep]=0;
													
												}else {
													gep++;
													permutationTable[gp][gep]=0;
													//skip values already used in this group
													boolean valid = false;
													while (!valid) {
														valid = true;
														for (int j1 = 0; j1<gep; j1++) {
															if (permutationTable[gp][gep]==permutationTable[gp][j1]) {valid = false; permutationTable[gp][gep]++;break;}
														}
													}	
												}
												
											}
										}
									}
			
									if (null != Clean3D.cleanCanceller) {        						 
										if (Clean3D.cleanCanceller.isCancelled()) {
											return;
										}       						
									}
			
									if (equalFlag) {
										if (printFlag) {
											dt.printSeparator();
											dt.println("Entering deep check");
											dt.println("Permutation table:");
											dt.openTable();
											dt.openRow();
											dt.printBoldCell("EQgroup #");
											for (int k = 0; k<permutationTable.length; k++)  {
												dt.printBoldColSpanCell(permutationTable[k].length, ""+k);
											}
											dt.openRow();
											dt.printBoldCell("Atom in i");
											for (int k = 0; k<permutationTable.length; k++)  {
												for (int l = 0; l< permutationTable[k].length; l++) {
													dt.printCenteredCell(""+eqGroups[k][permutationTable[k][l]]);
												}
											}
											dt.openRow();
											dt.printBoldCell("Atom in j");
											for (int k = 0; k<permutationTable.length; k++)  {
												for (int l = 0; l< permutationTable[k].length; l++) {
													dt.printCenteredCell(""+eqGroups[k][l]);
												}
											}
											dt.closeTable();
										}
										//map each atom of j to its permuted atom of i
										int[] atomMap = new int[p1.length];
										for (int k = 0; k< atomMap.length; k++) {
											atomMap[k] = k;
										}
										for (int k = 0; k<permutationTable.length; k++)  {
											for (int l = 0; l< permutationTable[k].length; l++) {
												atomMap[eqGroups[k][l]] = eqGroups[k][permutationTable[k][l]];
											}
										}
										double[][] p1Permuted = new double[p1.length][];
										for (int k = 0; k< p1.length; k++) {
											p1Permuted[k] = p1[atomMap[k]];
										}
										// Distances alone cannot tell a structure from its mirror
										// image, so a full distance match is followed by the
										// dihedral and parity check; only when that also passes is
										// the search stopped.
										if (checkAllPairs(p1Permuted, p2, allat.bondAtoms, allat.neighbors, alteredGeom, dt)) {
											goOn = false;break;
										}
										equalFlag = false;
									}
			
									if (null != Clean3D.cleanCanceller) {        						 
										if (Clean3D.cleanCanceller.isCancelled()) {
											return;
										}       						
									}
			
									//advance to the next permutation, stepping back to earlier positions when needed
									boolean nextFound = false, exhausted = false;
									
									// Steps to the next permutation: try a larger unused value at
									// the current position, else step back one position, crossing
									// into the previous group's last position. Positions left
									// behind keep stale values, which are reset to 0 when reached
									// again.
									while (!nextFound && !exhausted) {
										if (null != Clean3D.cleanCanceller) {        						 
											if (Clean3D.cleanCanceller.isCancelled()) {
												return;
											}       						
										}
										boolean nextInside = true, nextInside2;
										do {
											nextInside2 = false;
											// The last position of a group is never raised on its
											// own, because the values before it leave only one
											// choice for it.
											nextInside = nextInside && gep<permutationTable[gp].length-1 && permutationTable[gp][gep]<permutationTable[gp].length-1;
											if (nextInside) {
												nextInside2 = true;
												permutationTable[gp][gep]++;											
												for (int j1 = 0; j1<gep; j1++) {
													if (permutationTable[gp][j1]==permutationTable[gp][gep]) {nextInside2 = false;break;}
												}
											}
										} while (!nextInside2 && nextInside);
										if (nextInside) {
											nextFound = true;
										}else if (gp==0 &&gep== 0) {
											// Position (0,0) cannot advance, so every permutation
											// has been tried and the pair is not a duplicate.
											exhausted = true;
										}else if (gep== 0) {
											gp--;
											gep = permutationTable[gp].length-1;
										}else {
											gep--;
										}
			
									}
									if (null != Clean3D.cleanCanceller) {        						 
										if (Clean3D.cleanCanceller.isCancelled()) {
											return;
										}       						
									}
									if (exhausted) {
				        				equalFlag = false;
				        				break;
				        			}
			
								}
								
								if (null != Clean3D.cleanCanceller) {        						 
									if (Clean3D.cleanCanceller.isCancelled()) {
										return;
									}       						
								}
			
								// The later entry i is the one removed, so the earlier entry j is
								// kept.
								if (equalFlag) { //entry i duplicates entry j, remove it
			        				if (printFlag) {
			        					dt.printCentered(" MATCH");										
			        					name += "MATCH, remove "+i;
			        					
			        				}
			        				removeEntry(i);
			        			}
			
			        			if (printFlag) {
			        				if (equalFlag) {
			        					dt.endSectionLabel(name);
			        				}else {
			        					dt.endSection();
			        				}
			        			}
								
							}
						}
						
					}
				}
				if (printFlag) {					
					dt.println("End of eqcheck");
					for (int tmpI = 0; tmpI< fdaSize; tmpI++) {
						dt.println("fda[ "+tmpI+" ] is "+(fda[tmpI] == null ? "null" : "not null"));
					}
		    	}
				
				

				compact();

				
			}
			
			public void fillProximityFlags(FragmentAtomFuseStore fs, myMolecule allat, debugPrintout dt) {
				// A disabled printer is turned into null, so later checks only need to test for
				// null.
				if (dt !=null && !dt.enabled) dt = null;
				if (null !=dt) {
					dt.printBold("Fill proximity OK fields");        						
				}
				
				//mark atom pairs sharing a common neighbor (1-3 pairs)
				boolean[][] isJoined13 = new boolean[allat.atomCount][allat.atomCount];
				int[][] bndPartners = allat.getNeighborAtomsAll();
				for (int ba = 0; ba< allat.atomCount; ba++) {
					for (int ia1 = 0; ia1< bndPartners[ba].length; ia1++) {
						for (int ia2 = 0; ia2< bndPartners[ba].length; ia2++) {
							isJoined13[bndPartners[ba][ia1]][bndPartners[ba][ia2]] = true;
						}
					}
				}
				
				// Every entry below fdaSize is dereferenced without a null check, so none may be
				// null here.
				for (int t = 0; t< fdaSize; t++) {
					if (null !=dt) {
						dt.printBold("Check: final item: "+fda[t].finalNo+" sel: "+fda[t].selection);        						
					}
					// allat is refilled for each descriptor, so during the pair loop its
					// coordinates are those of fda[t].
					fs.fillMolecule(fs.getTargetConformer(fda[t].finalNo), fda[t].selection,allat);
					boolean passedProximityCheck = true;
					for (int i = 0; i< allat.atomCount; i++) {
						for (int j = i+1; j<allat.atomCount; j++) {
							if (allat.bondIndex[i][j]==-1) {//atoms are not joined!
								//squared distance limit: 2.0 in general, 1.0 for H-H pairs,
								//1.5 for 1-3 joined pairs with one hydrogen
								double dist = Vector3D.sqNorm(Vector3D.subtract(allat.coords[i], allat.coords[j]));
								double expectedUpperLimit = 2.0;
								if (allat.atomicNumbers[i]==1 && allat.atomicNumbers[j]==1) {//checking H-H pair
									expectedUpperLimit = 1.0;
								}
								
								// H-H pairs keep their 1.0 limit, because the test requires a
								// limit above 1.0.
								if (expectedUpperLimit>1.0 && (allat.atomicNumbers[i]==1 || allat.atomicNumbers[j]==1)){
									if (isJoined13[i][j]) {
										expectedUpperLimit = 1.5;
									}
								}
								if (dist<expectedUpperLimit) {//atoms are too close
									passedProximityCheck = false;
									if (null !=dt && dt.enabled) {
										dt.printBold("Failed: "+i+"-"+j+"; M="+dist+" limit="+expectedUpperLimit+" Atoms13="+isJoined13[i][j]);        						
									}
								}
							}

						}
					}
					fda[t].proxOk = passedProximityCheck;
				}
				
			}
			    		
    	}
        
    	FragmentStore fragmentStore = null; 
        FuseCommandSequence commandSequences = null; 
        WishList wishList = null;
        int[] functionStages = null;
        int[] globalToLocal = null;
        int[] atomBlockIDs = null;
        int functionStageProcessed = 0;
        int stageStart;
        int stageEnd;
        int fuseStoreGeneration = 0;

        
        myList finalConformersStore = null;
        
        myList finalDescriptorsStore = null;

}
}
