/*
 * Button that tells a click from a press-and-hold: a left press starts a one-shot timer, a release
 * before it fires counts as a normal click, and if the timer fires first the subclass's popup menu
 * opens. A small triangle in the lower-right corner marks buttons with a menu. Only bond sketch
 * modes are accepted.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.MolPainterCommon;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.Timer;

public abstract class MenuButton extends SketchButton implements ActionListener {

	private static final int MENU_DELAY=250;
	private long pressTime;
	private Timer menuTimer=null;
	
	private static final long serialVersionUID = 5527161552100790466L;

	public MenuButton(String label, int kind, SketchMode mode) {
		super(label,kind,mode);
	}
	
	public void setMode(SketchMode mode) {
		if (mode instanceof BondSM) {
			super.setMode(mode);
		}
		else {
			throw new IllegalArgumentException("Sketch object must be a bond");
		}
	}
	
	public void mousePressed(MouseEvent ev) {
		// Exact equality with BUTTON1_MASK rejects presses made with a modifier key held; without
		// an arrow the press is not passed on at all.
		if (ev.getModifiers() == InputEvent.BUTTON1_MASK && showsArrow()) {
			pressTime=ev.getWhen();
			super.mousePressed(ev);
			menuTimer=new Timer(MENU_DELAY,this);
			menuTimer.setRepeats(false);
			menuTimer.start();
		}
	}
	
	public void mouseReleased(MouseEvent ev) {
		if (ev.getModifiers() == InputEvent.BUTTON1_MASK) {
			if (menuTimer==null) {
				super.mouseReleased(ev);
			}
			else if (menuTimer.isRunning()) {
				menuTimer.stop();
				super.mouseReleased(ev);
			}
			menuTimer=null;
		}
	}
	
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource()==menuTimer) {
			JPopupMenu menu=getMenu();
			menu.show(this,0,0);
		}
	}
	
	private void drawArrow(Graphics g, int w, int h, int margin) {
		// Triangle legs are one sixth of the smaller inner side; for example w=30, h=24, margin=3
		// gives (24-6)/6 = 3 pixels.
		int d=((w<h?w:h)-2*margin)/6;
		int x0=w-margin-1, y0=h-margin-1;
		Color bg=getBackground();
		g.setColor(MolPainterCommon.isBrightColor(bg)?
				bg.darker():bg.brighter());
		int[] xx=new int[3], yy=new int[3];
		xx[0]=x0-d; yy[0]=y0;
		xx[1]=x0; yy[1]=y0;
		xx[2]=x0; yy[2]=y0-d;
		g.fillPolygon(xx,yy,xx.length);
		g.drawPolygon(xx,yy,xx.length);
	}
	
	protected void paintButton(Graphics g, int w, int h, int margin) {
		super.paintButton(g,w,h,margin);
		if (showsArrow()) {
			drawArrow(g,w,h,margin);
		}
	}
	
	protected boolean showsArrow() {
		return true;
	}
	
	protected abstract JPopupMenu getMenu();
}
