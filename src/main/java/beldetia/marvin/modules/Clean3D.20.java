package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D extends MarvinModule implements CallbackIface
{

	//inner class FuseCommandSequence is to store link fragments information
	public static class FuseCommandSequence {
		public static final int ATOM_TYPE = -1;
		public static final int JOIN_FRAGMENTS = -3;
		
		public static final int CHAIN_STEP = 1;
		public static final int RING_CLOSE_STEP = 3;
		public static final int RING_STEP = 2;
	
		public int fwdRef[] = null;
		public int atomRefs[] = null;
		public int atomCount[] = null;
		public int stepCount = 0;
		public int op1Ref[] = null;	
		public int op2Ref[] = null;
		public int layerType[] = null;
		public int stepFlags[] = null;

		// operand kind -2 means the operand refers to another command (a fragment)
		void printCommand(debugPrintout printer, String indent, int commandIdx) {
			int atoms[] = null;
			
			printer.print("<B>[cmd: " + commandIdx + "] atoms: " + atomCount[commandIdx] + 
					" fwd ref: " + fwdRef[commandIdx] + "</B> Atom list: ");

			atoms = getStepAtoms(commandIdx);
			for(int j = 0; j < atoms.length; j++) {
				printer.print(atoms[j] + " ");
			}
			printer.print("<BR>");
			
			printer.print(indent + "......|<BR>");
			if(getFirstKind(commandIdx) == ATOM_TYPE) {
				printer.print(indent + "......+-[ATOM] id: " + op1Ref[commandIdx] + "<BR>");
			}
			// Kind -2 means op1Ref holds another command index, so the tree is printed by
			// recursion, and the indent grows by one level each time.
			if(getFirstKind(commandIdx) == -2) {
				printer.print(indent + "......+-");
				printCommand(printer, indent + "......|", op1Ref[commandIdx]);
			}
			printer.print(indent + "......|<BR>");
			
			if(getSecondKind(commandIdx) == ATOM_TYPE) {
				printer.print(indent + "......+-[ATOM] id: " + op2Ref[commandIdx] + "<BR>");
			}
			if(getSecondKind(commandIdx) == -2) {
				printer.print(indent + "......+-");
				// The second operand's subtree is drawn without the bar in its indent because it
				// is the last branch under this command.
				printCommand(printer, indent + ".......", op2Ref[commandIdx]);
			}
		}

		void printReferenceSequence(debugPrintout printer) {
			printer.println("Reference sequence:");
			printer.print("<TABLE BORDER=1><TR><TD ROWSPAN = 2 >#</TD><TD COLSPAN=2><CENTER><B>OP1</B></CENTER></TD>" +
                                        "<TD COLSPAN=2><CENTER><B>OP2</B></CENTER></TD><TD COLSPAN=2><CENTER><B>INFO</B></CENTER></TD>" +
                                        "<TD ROWSPAN = 2>StepFlag</TD><TD ROWSPAN = 2>StepDesc</TD>" +
                                        "</TR>");
			printer.print("<TR><TD>Type</TD><TD>Ref</TD><TD>Type</TD><TD>Ref</TD><TD>FW_REF</TD><TD>Atoms</TD></TR>");
			for(int i = 0; i < stepCount; i++) {
				String typeStr = "";
				// Values outside 0..5 leave the description empty, just like 0.
				switch(layerType[i]) {
				case 0:
					//no type
					break;
				case 1:
					typeStr = "CHAIN atom fuse to fragment";
					break;
				case 2:
					typeStr = "RING atom fuse to fragment";
					break;
				case 3:
					typeStr = "RING CLOSE atom fuse to fragment";
					break;
				case 4:
					typeStr = "INTER RING BACKBONE atom fuse to fragment";
					break;
				case 5:
					typeStr = "RINGSET CENTER atom fuse to fragment";
					break;
				}

				String desc = "";
				int flags = stepFlags[i];
				// Bits 1 and 2 are independent, so one step may carry both descriptions.
				if((flags & 1) != 0) {
					desc += "HOP layer atom; ";
				}
				if((flags & 2) != 0) {
					desc += "HOP layer final; ";
				}

				printer.print("<TR><TD>" + i + "</TD><TD>");
				if(getFirstKind(i) == ATOM_TYPE) {
					printer.print("A");
				}
				if(getFirstKind(i) == -2) {
					printer.print("F");
				}
				printer.print("</TD><TD>" + op1Ref[i] + "</TD><TD>");
				
				if(getSecondKind(i) == ATOM_TYPE) {
					printer.print("A");
				}
				if(getSecondKind(i) == -2) {
					printer.print("F");
				}
				printer.print("</TD><TD>" + op2Ref[i] + "</TD><TD>" +
						fwdRef[i] + "</TD><TD>" + atomCount[i] + "</TD>" +
						"<TD>" + layerType[i] + " (" + typeStr + ")</TD>" +
						"<TD>" + stepFlags[i] + " (" + desc + ")</TD>" +
						"</TR>");
			}
			printer.print("</TABLE>");
			
			printer.println("Atom references:");
			printer.printIntVector(atomRefs);
			printer.println("Glue tree:");
			printer.print("<TT>");
			// The last step is taken as the root of the glue tree, so stepCount must be at least 1
			// here.
			printCommand(printer, "&nbsp;", stepCount - 1);
			printer.print("</TT>");
		}


		/**
		 * Writes structures to HTML debug file and a button opening it to the debug output.
		 */
		public void writeAppletPage(debugPrintout debugPrinter, String molstr, String baseName, String caption, 
				String cellData[], String selection[], int molCount, String buttonLabel) {
			int rows;
			int columns;
			int visibleRows;
			String fileName = baseName + ".html";
			
			// Cells are laid out three per row, and at most two rows show at once. For example,
			// molCount 7 gives rows 3, visibleRows 2 and columns 3.
			rows = (int)Math.ceil((double)molCount / 3);
			visibleRows = rows > 2 ? 2 : rows;
					
			columns = molCount < 3 ? molCount : 3; 
			
			debugPrintHTML out = new debugPrintHTML("DEBUG/" + fileName);
			
			out.printText("<CENTER>" + (caption == null ? "" : caption) + "</CENTER><BR>");
			// Each cell takes 300 pixels, plus margins. With 7 molecules the applet is 3*300+22 =
			// 922 wide and 2*300+42 = 642 high.
			out.printText("<CENTER><applet " + 
					"CODEBASE=\"../../../..\" " +
					"ARCHIVE=\"marvin.jar\" " + 
					"CODE=\"MView\" " + 
					"WIDTH=" + (columns * 300 + 20 + 2) +
					" HEIGHT=" + (visibleRows * 300 + 40 + 2) + ">\n");
			out.printText("<param NAME=\"rows\" VALUE=\"" + rows + "\">\n");
			out.printText("<param NAME=\"border\" VALUE=\"1\">\n");
			out.printText("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
			out.printText("<param NAME=\"cols\" VALUE=\"" + columns + "\">\n");
			out.printText("<param NAME=\"visibleRows\" VALUE=\"" + visibleRows + "\">\n");
			out.printText("<param NAME=\"implicitH\" VALUE=\"off\">\n");
			out.printText("<param NAME=\"navmode\" VALUE=\"rotZ\">\n");
			out.printText("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
			out.printText("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
			out.printText("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");
			// Every cell shows the same molstr; only the cell data after the second bar differs.
			for(int i = 0; i < molCount; i++) {
				String tmpcelldata = "";
				// A null or short cellData gives empty cell data, and an absent or null selection
				// entry writes no parameter.
				if (cellData != null && i < cellData.length) {
					tmpcelldata = cellData[i];
				}

				out.printText("<param NAME=\"cell" + i + "\" VALUE=\"|" + 
						molstr + "|" + tmpcelldata + "\">\n");
				if (selection != null && i < selection.length && selection[i] != null) {
					out.printText("<param NAME=\"selection" + i + "\" VALUE=\""
							+ selection[i] + "\">\n");
				}
			}
			out.printText("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
			
			out.printText("</applet></CENTER>\n");
			out.printText("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
			
			out.close();
			
			//write the javascript
			debugPrinter.print("<script type=\"text/javascript\">\n");
			debugPrinter.print("<!--\n");
			// baseName becomes part of a JavaScript function name. It must be valid in an
			// identifier and unique within the page, or a later function with the same name
			// replaces this one.
			debugPrinter.print("function NewWindow_" + baseName + "( ){\n");
			
			// The popup is 28 pixels wider and 78 taller than the applet, so the 7-molecule
			// example gives 950 by 720. Every button opens into the one window named "xname".
			debugPrinter.print("    MyExample=window.open(\"" + baseName + ".html\"," +
					"\"xname\"," +
					"\"directories=no,location=no,menubar=no,resizable=yes," +
					"status=no,toolbar=no,scrollbars=yes," +
					"width=" + (columns * 300 + 20 + 30) + "," +
					"height=" + (visibleRows * 300 + 80 + 40) + "\");\n");
			debugPrinter.print("}\n");
			debugPrinter.print("// -->\n");
			debugPrinter.print("</script>\n");
			debugPrinter.print("<FORM>");
			debugPrinter.print("<input type=\"button\" " + 
					"value=\"" + buttonLabel + "\" " +
					"OnClick=\"NewWindow_" + baseName + "()\")\">");
			debugPrinter.print("</FORM>");
		}


	}
	
	
	
	
}
