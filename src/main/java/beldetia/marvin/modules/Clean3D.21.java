package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Clean3D extends MarvinModule implements CallbackIface {

	double[][][] coordinateSets;

	public static class FragmentStore {
		public FuseCommandSequence sequence;
		int atomCount;
		public	int multiCount;
		public	double[] energies;
		public  multiDim[] coordinates;
		
		public  multiDim metrics;
		public  int[]   counts;
		public  int[][] coordCounts;
		public  int[]   groupIds;
		public  int     maxDim = 3;

		public int getDefaultIndex(boolean debug) {return -1;}
		
		// conf == -1 writes every conformer, otherwise only the given one
		int writeConformerFile(String fileName, int conf) {
		 int maxD = 0;
			
		try {
			Molecule selected = new Molecule();
			sequence.molecule.molecule.clonecopy(selected);			
			// Bonds are walked from the end so that removing one does not shift the indexes still
			// to be visited.
			for (int i = selected.getBondCount()-1 ;  i>= 0; i--) {
				int b1 = selected.indexOf(selected.getBond(i).getAtom1());
				int b2 = selected.indexOf(selected.getBond(i).getAtom2());
				// A bond is kept only when both atoms carry the same non-negative group id. Bonds
				// that leave or lie outside a group are dropped from the written copy.
				if (groupIds[b1] < 0 || groupIds[b1] != groupIds[b2])
				  selected.removeEdge(selected.getBond(i));
			}
			
			
			// The file is opened for appending, so every conformer written here, and any earlier
			// content, ends up in the same file.
			PrintStream pout = new PrintStream(new FileOutputStream(fileName,true));
			// When conf is -1, this runs from 0 to the conformer count of the first step's first
			// operand atom. Otherwise it runs exactly once, with cnt equal to conf.
			for (int cnt = conf == -1 ? 0 : conf; conf == -1? cnt < counts[sequence.op1Ref[0]]:
			                 cnt == conf; cnt++) {
				 double max_x = coordinates[cnt].getValue(0,0);
				 for (int i = 1; i < sequence.molecule.atomCount; i++)
				   if (max_x < coordinates[cnt].getValue(i, 0)) 
				     max_x = coordinates[cnt].getValue(i, 0);
				 
				 // Atoms outside any group are all placed on atom 0's position in this conformer.
				 // Y and z are zero when atom 0 has fewer than two coordinates.
				 double x = coordinates[cnt].getValue(0,0);
				 double y = (coordCounts[cnt][0] < 2)? 0 :  coordinates[cnt].getValue(0,1);
				 double z = (coordCounts[cnt][0] < 2)? 0 :  coordinates[cnt].getValue(0,2);
				 for (int iter = 0; iter < sequence.molecule.atomCount; iter++) {
   				
					 MolAtom at = selected.getAtom(iter);
					 int maxDim =  coordCounts[cnt][iter];
					 if (groupIds[iter] < 0) {
						 at.setX(x); at.setY(y); at.setZ(z);
					 } else {
						 // maxD is the largest coordinate dimension seen among grouped atoms over
						 // all written conformers. It stays 0 if nothing was written.
						 if (maxDim > maxD) maxD = maxDim;
						 at.setX(coordinates[cnt].getValue(iter, 0));
						 // Coordinates beyond the atom's stored dimension are written as 0.
						 at.setY((maxDim < 2)? 0 : coordinates[cnt].getValue(iter,1));
						 at.setZ((maxDim < 3)? 0 : coordinates[cnt].getValue(iter,2));
					 }
				 }
				 selected.setDim(3);
  		  pout.print(selected.toFormat("mol"));
			}
		} catch (Exception error) {};
		return maxD;
	  }
    
		void    exportTo(ConformerInfo info) {
      if (info == null) return;
      
			info.atomCount = atomCount;
			// The conformer count is taken from atom 0. Each exported atom is read at indexes 0 to
			// 2, so it must hold three coordinates in every conformer.
			info.conformerCount = counts[0];
      info.coordinates = new double[info.conformerCount][info.atomCount][3];
      for (int i = 0; i < info.conformerCount; i++) {
        for (int j = 0; j < info.atomCount; j++) {
           double[] tmp = getCoordinates(i, j);
           for (int d = 0; d < 3; d++) info.coordinates[i][j][d] = tmp[d];
        }        
      }
      info.energies = new double[info.conformerCount];
      // Without stored energies, the exported energies stay all zero.
      if (energies != null)
        for (int i = 0; i < info.conformerCount; i++) info.energies[i] = energies[i];
  	}
		
		void writeAllConformers(String fileName) {
			writeConformerFile(fileName,-1);
		}
		
		public void writeHtmlViewer(debugPrintout stream, String backgroundImage, String htmlLabel) {
      writeHtmlViewerWithTitle(stream,null,backgroundImage,htmlLabel);
		}
				
		public void writeHtmlViewerWithTitle(debugPrintout stream, 
		                                 String windowTitle, 
		                                 String backgroundImage,
		                                 String htmlLabel) {
		  // rowNum is the number of conformers divided by 3, rounded up, so 7 conformers give 3
		  // rows. The visible grid is capped at 2 rows and 3 columns. With 3 columns and 2 rows,
		  // the window is 950 by 720.
		  int rowNum  = ( counts[sequence.op1Ref[0]] % 3 == 0)?  counts[sequence.op1Ref[0]]/3 :  counts[sequence.op1Ref[0]]/3+1;
		  int showRow = 2; if (rowNum < showRow) showRow = rowNum;
		  int showCol = 3;  if ( counts[sequence.op1Ref[0]] < showCol) showCol =  counts[sequence.op1Ref[0]];
		  
			// The title becomes part of the script function name, the HTML file name and the mol
			// file names. It must therefore fit in a script identifier and differ between viewers
			// on one page.
			if (windowTitle == null) windowTitle = Clean3D.getNewStringID();
		  
			final String windowName = windowTitle;
		  stream.print("<script type=\"text/javascript\">\n");
		  stream.print("<!--\n");
		  stream.print("function NewWindow_"+windowName+"( ){\n");
		  stream.print("    MyExample=window.open(\""+windowName+".html"+
		               "\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,"+
		               "width="+(300*showCol+50)+","+"height="+(300*showRow+120)+"\");\n");
		  stream.print("}\n");
		  stream.print("// -->\n");
		  stream.print("</script>\n");
		  stream.print("<FORM>");
		  stream.print("<input type=\"button\" value=\"Show fragments\" "+
		               "OnClick=\"NewWindow_"+windowName+"()\")\">");
		  stream.print("</FORM>");
		   debugPrintHTML applet = new debugPrintHTML("DEBUG/"+windowName+".html");
		   applet.printText("<CENTER>"+htmlLabel+"</CENTER><BR>");
		   applet.printText("<CENTER>"+
		               "<applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" "+
		               "WIDTH="+(showCol*300+22)+" HEIGHT="+(showRow*300+42)+">\n");
		   applet.printText("<param NAME=\"rows\" VALUE=\""+rowNum+"\">\n");
		   applet.printText("<param NAME=\"border\" VALUE=\"1\">\n");
		   applet.printText("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
		   applet.printText("<param NAME=\"cols\" VALUE=\""+showCol+"\">\n");
		   applet.printText("<param NAME=\"visibleRows\" VALUE=\""+showRow+"\">\n");
		   applet.printText("<param NAME=\"implicitH\" VALUE=\"off\">\n");
		   applet.printText("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
		   applet.printText("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
		
		   applet.printText("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
		   applet.printText("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");
			for (int conf = 0; conf < counts[sequence.op1Ref[0]]; conf++) {
				
				String fileName = windowName + "_conf"+conf + ".mol";
				
				// Each conformer gets its own file. The writer appends, so a reused name adds to
				// the old content.
				int maxDim = writeConformerFile("DEBUG/"+fileName,conf);
			  
				String label = "C: "+ conf + " (maxD="+maxDim+")";
				applet.printText("<param NAME=\"cell"+conf+"\" VALUE=\"|"+fileName+"|"+label+"\">\n");
			  if (backgroundImage != null)
				  applet.printText("<param NAME=\"selection"+conf+"\" VALUE=\""+backgroundImage+"\">\n");
			}
				applet.printText("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
				applet.printText("</applet></CENTER>\n");
				applet.printText("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
				applet.close();
		}
		
		
		public void printStoreState(debugPrintout output) {
			if (output == null || !output.enabled) return;
			int maxDim = 0;
			// Here maxDim is the largest per-atom conformer count, used as the column span. The
			// field this.maxDim is printed separately.
			for (int i = 0; i < atomCount; i++) 
				if (counts[i] > maxDim) maxDim = counts[i];
			
			
			output.beginSection("State of fragment store");
			output.println("<CENTER><B>Static info</B></CENTER>");
			output.println("atoms=  "+atomCount);
			output.println("multi=  "+multiCount);
			output.println("maxDim= "+this.maxDim);
			
			output.printCentered("Dreiding energy");
				if (energies != null) {
					output.openTable();
					output.openRow();
			    output.printBoldCenteredCell("Conformer:");
					for (int i = 0; i < energies.length; i++) output.printBoldCenteredCell(""+i);
					output.openRow();
					output.printBoldCenteredCell("Energy:");
		    	for (int i = 0; i < energies.length; i++) 
						output.printBoldCenteredCell(debugPrintout.formatDouble(energies[i]));
					output.closeTable();
				} else output.printBold("N/A");
								
			output.println("<CENTER><B>Atom-based info info</B></CENTER>");
			output.print("<TABLE border=1>");
    	output.print("<TR><TD rowspan=3><B>Atom</B></TD rowspan=3><TD rowspan=3><B>Confs</B></TD><TD rowspan=3><B>FCMD</TD><TD colspan="+(maxDim)+"><B>Coordinates</B></TD></TR>");
			output.print("<TR><TD colspan="+(maxDim)+"><B>Metric vector</B></TD></TR>");
						
			output.print("<TR>");
			for (int i = 0; i < maxDim; i++) output.print("<TD>"+i+"</TD>");
			output.print("</TR>");
			for (int atom = 0; atom < atomCount; atom++) {
				output.print("<TR><TD rowspan=2>"+atom+"</TD><TD rowspan=2>"+counts[atom]+"</TD><TD rowspan=2>"+groupIds[atom]+"</TD>");
					for (int cnt = 0; cnt < counts[atom]; cnt++) {
    			
						// coordCounts is indexed by conformer first, then by atom.
						output.print("<TD><TT>"+coordCounts[cnt][atom]+"D "+"</TT>");
							for (int i=0; i < coordCounts[cnt][atom]; i++) 
								output.print(debugPrintout.formatDouble(coordinates[cnt].getValue(atom, i))+" ");
							output.print("</TD>");
						
					}							
				output.print("</TR>");
				output.print("<TR>");
					for (int cnt = 0; cnt < counts[atom]; cnt++) {
    				 int ind = cnt*atomCount+atom;
						output.print("<TD><TT>"+coordCounts[cnt][atom]+"D "+"</TT>");
							for (int i=0; i < coordCounts[cnt][atom]; i++) 
								output.print(debugPrintout.formatDouble(metrics.getValue(ind, i))+" ");	
							output.print("</TD>");
						
					}
				output.print("</TR>");
			
	}
  output.print("</TABLE>");

  output.endSection();
}

   	
		boolean checkStereo(debugPrintout output) {
			output.beginSection("Stereo backcheckcheck ");
			boolean isOK = true; 
			for (int cnt = 0; cnt < counts[sequence.op1Ref[0]]; cnt++) {
				output.printBold("Check conformer "+cnt); 
				final int fixedCnt = cnt;
				boolean stereoOK = false;
				stereoOK = sequence.molecule.stereoCriteria.check(

						 new StereoCriteriaList.coordinateQuery() {
					// The loop counter is copied into a final field so the anonymous query can use
					// it.
					private final int conformer = fixedCnt;
					
				public double[] getCoordinates(int atom) {
					 // An atom with no conformers reports null coordinates and counts as absent.
					 if (counts[atom] != 0) 
						 return FragmentStore.this.getCoordinates(conformer, atom);
					 else return null;
				}
				public boolean isPresent(int atom) {
					return counts[atom] > 0;
				}
			}, output);
			
			if (!stereoOK) output.printBold("FAILED"); 
			// Checking continues after a failure, so every failing conformer is reported.
			isOK &= stereoOK;
			
		}//for conformer
			
			if (!isOK) output.endSectionLabel("Stereo check: FAILED");
			else       output.endSection();	
		
			return isOK;
		}//checkStereo
		
		
		void printInnerCoordinates(debugPrintout output) {
			output.beginSection("Inner coordinates");
			
			// The header spans the largest conformer count among all atoms.
			int activeConformers = 0;
			for (int i = 0; i < atomCount; i++) 
				if (counts[i] > activeConformers) activeConformers = counts[i];
			
			output.println("<B><CENTER>Bond length</CENTER></B>");
   		output.openTable();
			// First row
			output.openRow();
     	output.printStyledCell(2,1,"#");
		  output.printStyledCell(2,1,"Atom1");
			output.printStyledCell(2,1,"Atom2");
			output.printStyledCell(2,1,"Type");
			output.printStyledCell(1,activeConformers,"length");
			// Second row
			output.openRow();
			for (int i=0; i < activeConformers; i++) output.printBoldCenteredCell(""+i);
			for (int bond=0; bond < sequence.molecule.bondCount; bond++) {
				int b1 = sequence.molecule.bondAtoms[0][bond];
				int b2 = sequence.molecule.bondAtoms[1][bond];
				// Only bonds inside one non-negative group are listed, matching the bonds kept in
				// the written mol files.
				if (groupIds[b1] == groupIds[b2] && groupIds[b1] >= 0) {
					
				output.openRow();
				output.printBoldCenteredCell(""+bond);
				output.printCenteredCell(""+b1);
				output.printCenteredCell(""+b2);
				output.printCenteredCell(""+sequence.molecule.bondFlags[bond]);
					
				for (int cnt =0; cnt < counts[b1]; cnt++) {
					double[] a = getCoordinates(cnt, b1);
					double[] b = getCoordinates(cnt, b2); 
					// The pair is measured with the metric vector of its first atom.
					double[] w = getMetricVector(cnt, b1);
					
					// Math.abs keeps sqrt defined if the weighted square norm comes out negative.
					double dist = Math.sqrt(Math.abs(Clean3D.Vector3D.weightedSqNorm(Vector3D.subtract(a, b), w)));
					output.printCell(debugPrintout.formatDouble(dist));
				}
			}}
			output.closeTable();
			

			output.println("<B><CENTER>Bond angles</CENTER></B>");
   		output.openTable();
			// First row
			output.openRow();
		  output.printStyledCell(2,1,"Atom1");
			output.printStyledCell(2,1,"Atom2");
			output.printStyledCell(2,1,"Atom3");
			output.printStyledCell(2,1,"Flags<SUB>Atom2</SUB>");
			output.printStyledCell(1,activeConformers,"Angle");
			// Second row
			output.openRow();
			for (int i=0; i < activeConformers; i++) output.printBoldCenteredCell(""+i);
			for (int center=0; center < sequence.molecule.atomCount; center++) 
					for (int at1 = 0; at1 < sequence.molecule.neighbors[center].length-1; at1++)
						for (int at2 = at1+1; at2 < sequence.molecule.neighbors[center].length; at2++) {

					int b1 = sequence.molecule.neighbors[center][at1];
					int b3 = sequence.molecule.neighbors[center][at2];
					if (groupIds[b1] == groupIds[center] && groupIds[center] == groupIds[b3] && groupIds[b1] >= 0) {	
						output.openRow();
						output.printBoldCenteredCell(""+b1);
						output.printBoldCenteredCell(""+center);
						output.printBoldCenteredCell(""+b3);
						output.printCenteredCell(""+sequence.molecule.atomFlags[center]);
							
						for (int cnt =0; cnt < counts[b1]; cnt++) {
							double[] a = getCoordinates(cnt, b1);
							double[] b = getCoordinates(cnt, center); 
							double[] c = getCoordinates(cnt, b3); 
							double[] w = getMetricVector(cnt, b1);
							double aL = Math.sqrt(Math.abs(
													Clean3D.Vector3D.weightedSqNorm(Vector3D.subtract(a, b), w)));
							double bL = Math.sqrt(Math.abs(
													Clean3D.Vector3D.weightedSqNorm(Vector3D.subtract(b, c), w)));
							double cL = Math.sqrt(Math.abs(
													Clean3D.Vector3D.weightedSqNorm(Vector3D.subtract(a, c), w)));
							
					    
							// The angle at the center follows the law of cosines. With sides 1, 1
							// and the square root of 2 it gives 90 degrees. A zero-length side
							// gives NaN.
							double angle =  Math.acos((aL*aL+bL*bL-cL*cL)/(2*aL*bL))*180/Math.PI;
							output.printCell(debugPrintout.formatDouble(angle));
						}
			}}
			output.closeTable();
	
			output.println("<B><CENTER>Dihedral angles</CENTER></B>");
   		output.openTable();
			// First row
			output.openRow();
		  output.printStyledCell(2,1,"Atom1");
			output.printStyledCell(2,1,"Atom2");
			output.printStyledCell(2,1,"Atom3");
			output.printStyledCell(2,1,"Atom4");
			output.printStyledCell(1,activeConformers,"Angle");
			// Second row
			output.openRow();
			for (int i=0; i < activeConformers; i++) output.printBoldCenteredCell(""+i);
			// Paths at1-b1-b2-b3 are enumerated while skipping immediate backtracking, so each
			// torsion is listed once from each end.
			for (int at1=0; at1 < sequence.molecule.atomCount; at1++) 
				for (int lvl1 = 0; lvl1 < sequence.molecule.neighbors[at1].length; lvl1++) {
					int b1 = sequence.molecule.neighbors[at1][lvl1];
					for (int lvl2 = 0; lvl2 < sequence.molecule.neighbors[b1].length; lvl2++) {
						int b2 = sequence.molecule.neighbors[b1][lvl2];
						if (b2 == at1) continue;
						for (int lvl3 = 0; lvl3 < sequence.molecule.neighbors[b2].length; lvl3++) {
							int b3 = sequence.molecule.neighbors[b2][lvl3];
							if (b3 == b1) continue;
							if (groupIds[at1] == groupIds[b1] && groupIds[b1] == groupIds[b2] 
							        && groupIds[b2] == groupIds[b3] && groupIds[at1] >= 0) {
							  
									output.openRow();
									output.printBoldCenteredCell(""+at1);
									output.printBoldCenteredCell(""+b1);
									output.printBoldCenteredCell(""+b2);
									output.printBoldCenteredCell(""+b3);
									
									for (int cnt =0; cnt < counts[at1]; cnt++) {
										double[] a = getCoordinates(cnt, at1);
										double[] b = getCoordinates(cnt, b1); 
										double[] c = getCoordinates(cnt, b2); 
										double[] d = getCoordinates(cnt, b3); 
										double torsion = WishListItem.torsionOf(a, b, c, d);
							
										output.printCell(debugPrintout.formatDouble(torsion));
									}
									
			}}}}		output.closeTable();
			output.println("<B><CENTER>Full inner distance matrix</CENTER></B>");
   		output.openTable();
			// First row
			output.openRow();
		  output.printStyledCell(2,1,"Atom1");
			output.printStyledCell(2,1,"Atom2");
			output.printStyledCell(1,counts[0],"Metrid/distance");
			// Second row
			output.openRow();
			for (int i=0; i < activeConformers; i++) output.printBoldCenteredCell(""+i);
			for (int atom1 = 0; atom1 < atomCount; atom1++) 
				for (int atom2 = atom1+1; atom2 < atomCount; atom2++) {
					if (groupIds[atom1] == groupIds[atom2] && groupIds[atom1] >= 0) {
					output.openRow();
					output.printBoldCenteredCell(""+atom1);
					output.printBoldCenteredCell(""+atom2);
					if (groupIds[atom1] == groupIds[atom2]) {
						for (int cnt =0; cnt < counts[atom1]; cnt++) {
							double[] a = getCoordinates(cnt, atom1);
							double[] b = getCoordinates(cnt, atom2); 
							double[] w = getMetricVector(cnt, atom1);
							// The squared weighted distance is shown with its square root in
							// parentheses.
							double d = Clean3D.Vector3D.weightedSqNorm(Vector3D.subtract(a, b), w);
							output.printCell(debugPrintout.formatDouble(d) +" ("+debugPrintout.formatDouble(Math.sqrt(Math.abs(d)))+")");
				}}}}
			
			output.closeTable();
			output.endSection();
		}
			
		public void markGroupAtoms(int stepId){
			// Kind -1 tags the two operand atoms. Kind -2 tags the op1 atom plus the atoms of the
			// op2 step. Kind -3 tags the atoms of both operand steps. A later call overwrites
			// earlier ids, and other kinds change nothing.
			if (sequence.stepKind[stepId] == -1) {
			  groupIds[sequence.op1Ref[stepId]] = stepId;
			  groupIds[sequence.op2Ref[stepId]] = stepId;
			} else if (sequence.stepKind[stepId] == -2) {
				groupIds[sequence.op1Ref[stepId]] = stepId;
			 	int[] atoms =  sequence.getStepAtoms(sequence.op2Ref[stepId]);
			 	for (int i=0; i < atoms.length; i++)
				   groupIds[atoms[i]] = stepId;
			} 
			if (sequence.stepKind[stepId] == -3) {
					int[] atoms = sequence.getStepAtoms(sequence.op1Ref[stepId]);
			  	for (int i = 0; i < atoms.length; i++)
			  		groupIds[atoms[i]] = stepId;
			  	atoms       = sequence.getStepAtoms(sequence.op2Ref[stepId]);
			  	for (int i = 0; i < atoms.length; i++)
			  		groupIds[atoms[i]] = stepId;
		  	}

		}
		
		public double[] getMetricVector(int conformer, int atom) {
			double[] ret = new double[coordCounts[conformer][atom]];
			int ind = conformer*atomCount+atom;
      for (int i = 0; i < ret.length; i++) 
      	ret[i] = metrics.getValue(ind, i);
			return ret;
		}
		
		public void setMetric(int conformer, int atom, int coord, double v) {
			metrics.setValue(conformer*atomCount+atom,coord,v);
		}
		
		
		/**
		 * The atom is first mapped to its fragment atom, whose count is returned.
		 */
		public int getConformerCount(int atom) {
			int atom1 = sequence.findFragmentAtom(atom);
			return counts[atom1];
		}
  
  public double[] getCoordinates(int conformer, int atom) {
  	// The array length is the atom's stored dimension count in that conformer, so callers may get
  	// fewer than three values.
  	double[] ret = new double[coordCounts[conformer][atom]];
  	for (int i = 0; i < ret.length; i++)
  		ret[i] = coordinates[conformer].getValue(atom,i);
  	return ret;
  }
	
		
		public FragmentStore (FuseCommandSequence sequence, int conformerCount) {
			this.sequence   = sequence;
			atomCount       = this.sequence.molecule.atomCount;
			multiCount      = conformerCount;
			coordinates     =	new multiDim[multiCount];
			for (int i = 0; i < multiCount; i++) 
			  coordinates[i] = new multiDim(atomCount,3);
	
			// Metrics form one flat table with a row per (conformer, atom) at
			// conformer*atomCount+atom. With 10 atoms, conformer 2 of atom 3 is row 23. Reading
			// coordinates[0] requires conformerCount to be at least 1.
			metrics        =  new multiDim(atomCount*multiCount, coordinates[0].colCapacity);
			counts         =	new int[atomCount];
			coordCounts    =	new int[multiCount][atomCount];
			groupIds       =	new int[atomCount];
			
			for (int i = 0; i < atomCount; i++) {
				counts[i] = 0;
				for (int j=0; j < multiCount; j++)
					coordCounts[j][i] = 0;
				// A group id of -1 marks an atom that is not yet in any group. Counts start at
				// zero until conformers are stored.
				groupIds[i] = -1;	
			}
		}

		
	}
}
