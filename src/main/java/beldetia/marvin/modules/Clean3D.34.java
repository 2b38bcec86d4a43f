package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D  extends MarvinModule implements CallbackIface {

	public static class MolAppletRecorder{

		myList molecules;
		myList selections;
		myList labels;

		int count = 0;
		String title="";
		String caption="";

		public MolAppletRecorder(String _title, String _caption){
			molecules = new myList(50);
			selections = new myList(50);
			labels = new myList(50);

			if (_title!=null) title=_title;
			if (_caption!=null) caption=_caption;

		}

		public void addRecord(String mol, String selection, String label){
			// A null molecule adds nothing to any list, so count still matches every list.
			if (mol==null) return;

			molecules.add(mol);

			// A null selection or label is stored as "" so the three lists stay index-aligned with
			// count.
			if (selection!=null) selections.add(selection);
			else selections.add("");


			if (label!=null) labels.add(label);
			else labels.add("");


			count++;
		}

		// Writes a button that opens a separate HTML page showing the recorded molecules in an MView applet grid.
		public void writeHtmlPage(debugPrintout out){
			// Rows are count/3 rounded up, so 7 records give 3 rows; the grid is always 3 columns
			// wide.
			int rows = count%3 == 0 ? count/3 : count/3+1;
			int vrows = 2;

			// At most 2 rows are shown at once; more rows scroll inside the applet.
			if (rows<vrows) vrows = rows;

			int cols=3;

			// With fewer than 3 records the grid narrows to fit, so 2 records give 1 row and 2
			// columns. With no records rows and cols are 0 and the window is 50 by 120.
			if (count<3) cols=count;

			int w=300;
			int h=300;


			// This ID names both the script function and the page file, so each button on one
			// output needs its own ID.
			String newID = getNewStringID();

			out.print("<script type=\"text/javascript\">\n");
			out.print("<!--\n");
			out.print("function NewWindow_"+newID+"( ){\n");
			// With 3 columns and 2 visible rows the window opens at 950 by 720.
			out.print("    MyExample=window.open(\""+newID+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+(w*cols+50)+",height="+(h*vrows+120)+"\");\n");
			out.print("}\n");
			out.print("// -->\n");
			out.print("</script>\n");

			out.print("<FORM>");
			out.print("<input type=\"button\" value=\""+title+"\" OnClick=\"NewWindow_"+newID+"()\")\">");
			out.print("</FORM>");
		
			debugPrintHTML dout = new debugPrintHTML("DEBUG/"+newID+".html");
			dout.printText("<CENTER>"+caption+"</CENTER><BR>");
			dout.printText("<CENTER><applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+(w*cols+22)+" HEIGHT="+(h*vrows+42)+">\n");
			dout.printText("<param NAME=\"rows\" VALUE=\""+rows+"\">\n");
			dout.printText("<param NAME=\"border\" VALUE=\"1\">\n");
			dout.printText("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
			dout.printText("<param NAME=\"cols\" VALUE=\""+cols+"\">\n");
			dout.printText("<param NAME=\"visibleRows\" VALUE=\""+vrows+"\">\n");
			dout.printText("<param NAME=\"implicitH\" VALUE=\"off\">\n");
			dout.printText("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
			dout.printText("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
			dout.printText("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
			dout.printText("<param NAME=\"param\" VALUE=\":M:"+w+":"+h+":L:10\">\n");
			for (int i=0; i<count; i++){
				String outname = newID+"_conf"+i+".mol"; 

				String metapar = (String)labels.get3(i);
				dout.printText("<param NAME=\"cell"+i+"\" VALUE=\"|"+(String)molecules.get3(i)+"|"+metapar+"\">\n");


				String s = ((String)selections.get3(i));
				if (s!="") dout.printText("<param NAME=\"selection"+i+"\" VALUE=\""+s+"\">\n");
			}
			dout.printText("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
			dout.printText("</applet></CENTER>\n");
			dout.printText("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
			
			dout.close();
		}
	}


	public static class CleanParams implements Cloneable{

		int defaultLimit = 50;
		int fragMultiRingBeforeClose = 50;
		int fragMultiRing = 50;
		int fragMultiChain = 20;

		boolean acceptStereoNok = false;

		/**
		 * Returns null if cloning fails, so callers must check for null.
		 */
		public Object clone(){
			Object obj = null;


			try{
				obj=super.clone();	
			}catch(Exception e){
				return null;
			}

			return obj;
		}


		public void dump(debugPrintout output){
			output.printBold("CleanParams:");
			output.println("FRAGMULTI CHAIN: "+fragMultiChain);
			output.println("FRAGMULTI RING: "+fragMultiRing);
			output.println("FRAGMULTI RING before close: "+fragMultiRingBeforeClose);
			output.println("Accept stereo NOK: "+acceptStereoNok);
		}
	}


	
}
