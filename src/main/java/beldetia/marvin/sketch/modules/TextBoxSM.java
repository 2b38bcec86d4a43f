/*
 * Sketch mode that draws new text boxes and edits the text of the box that has focus. A press,
 * drag or release inside the focused box moves its cursor or extends the selection, guarded by the
 * editingText flag. All other events go to the rectangle-drawing superclass. Each object added
 * through this mode gets editor focus.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MTextBox;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Sketch mode for drawing and editing text boxes.
 */
public class TextBoxSM extends RectangleSM {
	
	private static final long serialVersionUID = 7100978795783445200L;
	/**
	 * Not serialized; readObject restores it from getObject().
	 */
	private transient MTextBox textBox;
	/**
	 * True only between a press that landed inside the focused box and the next release; drag and
	 * release check it before treating pointer motion as text selection.
	 */
	private boolean editingText;
	
	public TextBoxSM() {
		super(new MTextBox());
		this.textBox=(MTextBox)getObject();
	}
	
	public TextBoxSM(TextBoxSM textBoxSM) {
		super(textBoxSM);
		this.textBox=(MTextBox)getObject();
	}

	public void setObject(MObject mo) {
		super.setObject(mo);
		// Keeps the cached typed reference in step with the superclass object; an argument that is
		// not an MTextBox fails with ClassCastException.
		textBox=(MTextBox)mo;
	}
	
	public MTextBox getTextBox() {
		return textBox;
	}
	
	public Object clone() {
		return new TextBoxSM(this);
	}
		
	public int mousePressed(boolean doubleClick, int modifiers) {
		MolEditor editor=getEditor();
		MTextBox fm=editor.getFocusedMTextBox();
		if (fm!=null) {
			int pos=fm.determinePosition(editor.getPointerPos(),false);
			if (pos>=0) {
				// click inside the focused text box: place the cursor
				fm.setCursorPos(pos,false);
				editingText=true;
				return 1;
			}
		}
		return super.mousePressed(doubleClick,modifiers);
	}
	
	public int mouseReleased(int modifiers, boolean historize) {
		MolEditor editor=getEditor();
		MTextBox fm=editor.getFocusedMTextBox();
		if (fm!=null && editingText) {
			int pos=fm.determinePosition(editor.getPointerPos(),false);
			if (pos>=0) {
				// click-out, release cursor
				fm.setCursorPos(pos,true);
				editingText=false;
				return 1;
			}
		}
		int hitCount=super.mouseReleased(modifiers,historize);
		if (hitCount==0) {
			MPoint p=editor.getMPointerPos(false);
			// A pointer equal to the end point means a click rather than a drag: the box collapses
			// to that point, is added with auto-sizing on and focused, and 2 is returned instead
			// of the superclass count.
			if (startPoint!=null && endPoint!=null && p.equals(endPoint)) {
				// released box becomes focused text box
				startPoint=null;
				endPoint=null;
				setRectanglePoints(p,p);
				MTextBox fm2=(MTextBox)cloneRectangle();
				fm2.setAutoSize(true);
				addToDocument(fm2);
				return 2;
			}
		}
		return hitCount;
	}
	
	public boolean mouseMoved(int modifiers) {
		return true;
	}
	
	public boolean mouseDragged(int modifiers) {
		MolEditor editor=getEditor();
		MTextBox fm=editor.getFocusedMTextBox();
		if (fm!=null && editingText) {
			int pos=fm.determinePosition(editor.getPointerPos(),true);
			if (pos>=0) {
				fm.setCursorPos(pos,true);
				return true;
			}
		}
		return super.mouseDragged(modifiers);
	}
	
	protected void addToDocument(MObject mo) {
		super.addToDocument(mo);
		getEditor().setFocus(mo);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Version byte. readObject must read it in the same order and rejects any value above 0.
		out.writeByte(0);
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		byte header=in.readByte();
		if (header>0) {
			throw new IOException("Cannot deserialize sketcher object "+
					"with future version ("+header+")");
		}
		// Restores the transient reference; editingText is not in the stream, so it reads back as
		// false.
		textBox=(MTextBox)getObject();
	}
}
