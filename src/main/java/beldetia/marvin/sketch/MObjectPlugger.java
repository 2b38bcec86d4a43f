/*
 * Registers the editor's graphics insertion commands for a text box, line, polyline, rectangle,
 * two arrow styles and two electron-flow arrows. Each command has a sketch-mode class name and a
 * template object and is grouped into folders. setLocaleList calls the superclass first and then
 * adds the graphics, arrow and e-flow folders plus the text command. nameOf maps an existing
 * object back to its command name. Serialization stores only a version byte.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.plugin.CommandPlugger;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MObjectPlugger extends CommandPlugger
{
	/**
	 * Cached class reference passed with every folder and command; it is loaded by loadClass on
	 * first use, and a missing class raises NoClassDefFoundError.
	 */
	static Class _class;

    private static final long serialVersionUID = -3008955269420953203L;

	public MObjectPlugger()
	{
	}

	public void setLocaleList(String locale)
	{
		super.setLocaleList(locale);
		// Registration repeats on every setLocaleList call, after the superclass has handled the
		// locale.
		addGraphicsItems("/graphics",
						 _class != null 
						   ? _class 
						   : (_class = loadClass("beldetia.marvin.sketch.MObjectPlugger")));

		addEFlows("/eflow",
				  _class != null 
						    ? _class 
						    : (_class = loadClass("beldetia.marvin.sketch.MObjectPlugger")));
		
		MTextBox txt = new MTextBox();
		txt.setLineColor(Color.black); 
		txt.setCorners(new MPoint(0.1, 0.1, 0), new MPoint(0.9, 0.9, 0));
		txt.setText(" T");
		addCommand("insertText", "TextBoxSM", txt,
				   "/",
				   _class != null 
						 ? _class 
						 : (_class = loadClass("beldetia.marvin.sketch.MObjectPlugger")));	


	}

	protected int addGraphicsItems(String folder, Class clref)
	{
		addFolder(folder, clref);

		addCommand("insertGraphicsLine", "LineSM", 
				   new MPolyline(new MPoint(0, 0.5, 0), new MPoint(1.3, 0.5, 0)),
				   folder, clref);

		addArrows("/graphics/arrow",
				  _class != null 
						    ? _class 
						    : (_class = loadClass("beldetia.marvin.sketch.MObjectPlugger")));		

		MPolyline mp = new MPolyline();
		mp.setPoints(new MPoint[]{
						 new MPoint(0, 0.5, 0),
						 new MPoint(0.5, 0.1, 0),
						 new MPoint(0.9, 0.9, 0),
						 new MPoint(1.3, 0.4, 0)
					 });
		addCommand("insertGraphicsPolyline", "PolylineSM", 
				   mp, folder, clref);

		addCommand("insertGraphicsRectangle", "RectangleSM", 
                   new MRectangle(new MPoint(0.0, 0.0, 0),
									new MPoint(1.3, 1.0, 0),
									null, null),
				   folder, clref);


		// The 3 counts the line, polyline and rectangle commands added directly to this folder;
		// arrows go into their own subfolder.
		return 3;
	}  

	protected void addArrows(String folder, Class clref)
	{
		addFolder(folder, clref);
		addCommand("insertGraphicsArrowRegular", "ArrowSM$Regular", 
				   createArrow(1),
				   folder, clref);
		addCommand("insertGraphicsArrowTwoHeaded", "ArrowSM$TwoHeaded", 
				   createArrow(3),
				   folder, clref);
	}

	// arrowStyle bit 1: arrow head, bit 2: arrow at the tail too
	private MPolyline createArrow(int arrowStyle)
	{
		// Style 1 gives a head only; style 3 sets bit 2 as well, adding a tail head flagged to
		// point backward.
		MPolyline ret = new MPolyline(new MPoint(0, 0.5, 0), new MPoint(1.3, 0.5, 0));
		
		if ((arrowStyle & 1) != 0) {
			ret.setArrowWidth(MPolyline.HEAD, 0.35);
			ret.setArrowLength(MPolyline.HEAD, 0.5);
		}
		if ((arrowStyle & 2) != 0) {
			ret.setArrowWidth(MPolyline.TAIL, 0.35);
			ret.setArrowLength(MPolyline.TAIL, 0.5);
			ret.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
		}
		return ret;
	}

	protected int addEFlows(String folder, Class clref)
	{
		addFolder(folder, clref);
		addCommand("insertEFlow1", "EFlow1SM", 
				   createEFlow(1),
				   folder, clref);
		addCommand("insertEFlow2", "EFlowSM", 
				   createEFlow(2),
				   folder, clref);
		// The 2 counts the one- and two-electron flow commands.
		return 2;
	}

	private MObject createEFlow(int num)
	{
		// num is the electron count that nameOf later reads back; the 90 sets the curve's arc
		// angle.
		MPolyline mp = new MEFlow(new MPoint(0, 0.5, 0), new MPoint(1.3, 0.5, 0), num);
		mp.setArcAngle(90);
		mp.setArrowLength(MPolyline.HEAD, 0.3);
		mp.setArrowWidth(MPolyline.HEAD, 0.3);
		return mp;
	}

	public String nameOf(MObject mo)
	{
		if (mo instanceof MTextBox)
			return "insertText";
		if (mo instanceof MRectangle)
			return "insertGraphicsRectangle";
		// MEFlow is tested before MPolyline because it is assigned to an MPolyline, and the
		// general test would otherwise catch it. Arrows are two-point polylines, so they map to
		// "insertGraphicsLine". Unknown types give null.
		if (mo instanceof MEFlow)
		{
			MEFlow ef = (MEFlow)mo;
			if (ef.getNumElectrons() == 1)
				return "insertEFlow1";
			return "insertEFlow2";
		}
		if (mo instanceof MPolyline){
			MPolyline mp = (MPolyline)mo;
			if (mp.getPointCount() == 2){
				return "insertGraphicsLine";
			}
			return "insertGraphicsPolyline";
		}
		return null;
	}

    private void writeObject(ObjectOutputStream out) throws IOException {
		// Writes only version 0; no fields are stored.
		out.writeByte(0);
	}

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte version = in.readByte();    	
        // Versions above 0 are rejected, so data written by a newer format fails with an
        // IOException.
        if (version > 0)
        	throw new IOException("Cannot deserialize graphics object plugger with future version (" + version + ")");
    }
    
	static Class loadClass(String name)
	{
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
