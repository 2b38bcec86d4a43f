/*
 * A clickable AWT canvas that paints, double-buffered, a labelled button whose face can hold text,
 * an image, a molecule drawn by a MolPainter, a small check box, or an arrow. The mouse handlers
 * keep the pressed, hover and disabled bits in state, and paintButton uses those bits to pick the
 * text, image and drawing offsets for each look. When a rotation step is set, moving or dragging
 * the pointer around the centre turns the molecule about the z axis in whole steps. Text sizes
 * come from updateMetrics, which minimumSize and paintButton call before they measure anything.
 */
package beldetia.marvin.common.awt;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class MolButton extends Canvas {

   /**
    * PRESSED_BIT, HOVER_BIT and DISABLED_BIT are tested against state, while ALIGN_MASK,
    * ALIGN_LEFT and ALIGN_RIGHT are tested against flags, so the shared value 4 means different
    * things in the two fields.
    */
   public static final int PRESSED_BIT=0x1, HOVER_BIT=0x2,
         ALIGN_MASK=0x1c, DISABLED_BIT=0x4,
         ALIGN_LEFT=0xc, ALIGN_RIGHT=0x10;

   public static final int FLAG_EDGE_LINE=0x20;
   /**
    * These bits share the flags field with the ALIGN_ values, and ALIGN_UP equals 4, which lies
    * inside ALIGN_MASK.
    */
   public static final int FLAG_NO_INPUT=1, FLAG_ALT=2, ALIGN_UP=4;

   /**
    * Serif fonts made by updateMetrics are shared across all buttons and looked up by style and
    * size, and every access happens while holding this vector's lock.
    */
   public static Vector fontCache=new Vector();
   private static Random random = new Random();

   private Dimension fixedSize = null;
   private int flags=0;

   public static final int MODE_OFF=0, MODE_TOGGLE=1, MODE_PUSH=2;

   private int mode=MODE_OFF;
   private String[] labels=new String[2];

   /**
    * lastState records the state at the last refresh, so setPressed and setEnabled only repaint
    * when the bits really changed.
    */
   private int state=0, lastState=-1;
   private boolean wasPressed;

   /**
    * These are not screen coordinates: updateMousePosition turns them into offsets from the centre
    * of the inner area.
    */
   private int mouseX, mouseY, prevMouseX, prevMouseY;
   private int enterX, enterY;
   private boolean dragged;

   private int pressX, pressY;
   private boolean entered;
   private boolean clicked;

   private boolean mousePressed;

   /**
    * These are endpoints for the two strokes of the check mark, redrawn at random whenever the
    * button becomes pressed.
    */
   private int[] arrowCoords=new int[8];
   /**
    * This is set when arrow points were asked for before contentSize was known, so updateMetrics
    * can build them later.
    */
   private boolean dirty=false;
   private int contentSize=0;

   /**
    * Each entry is indexed by state & 0x3: 0 is normal, 1 pressed, 2 hover, 3 pressed with hover.
    */
   private String[] texts = new String[4];

   private String label;
   private int ascent, textWidth, textHeight;
   private boolean hasText;

   /**
    * Each entry is indexed by the full state, including DISABLED_BIT, which is why there are 8
    * slots.
    */
   private Image[] images=new Image[8];

   private Molecule molecule;
   private DPoint3 center;

   /**
    * Each entry is indexed like texts, and paintButton fills it with where the content area starts
    * for that look.
    */
   private int offsetX[]=new int[4], offsetY[]=new int[4];
   private int innerWidth, innerHeight;

   private MolPainter painter;

   private boolean rotatable;
   private int clickDelay=-1;
   private double rotationStep;

   /**
    * Time stamp before which a new hover neither counts as entered nor starts hover rotation.
    */
   private long nextClickTime;
   private boolean rotating=false;
   private boolean spinning;
   private boolean wasDragged;
   /**
    * angle is the molecule's turned angle, kept in (-π, π]; dragStartAngle is the pointer angle
    * that matches it; angleOffset is where the spin arcs start.
    */
   private double angle, angleOffset, dragStartAngle;

   private Color color = null;

   private String[] iconNames=new String[8];
   private String name;

   private CTransform3D transform=new CTransform3D();

   /**
    * Border width in pixels on each side; the size methods add twice this value.
    */
   private static int padding = 2;

   public MolButton(String label) {
      // An empty label is treated as no label, so hasText stays false and the button sizes itself
      // like a text-less one.
      if (label!=null && label.length()==0) label=null;
      this.texts[0] = this.texts[1] = this.texts[2] = this.texts[3] = this.label = label;
      hasText=label!=null && !label.equals("");
   }

   public MolButton(String label, int mode) {
      this(label);
	  this.mode=mode;
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final String getName() {
      return name;
   }

   public final void setLabels(String down, String up) {
      this.labels[0] = down;
      this.labels[1] = up;
   }

   public final void setFont(Font font) {
      super.setFont(font);
      updateMetrics();
   }

   public final void setFlags(int flags) {
      this.flags=flags;
   }

   public final int getPaintFlags() {
	   MolPainter mp = painter;
	   	return (mp != null ? mp.getCommon().getOptions() : 0);
   
   }
   
   /**
    * Sets option bits on the painter's shared options and repaints only when the combined option
    * value actually changed; it does nothing without a painter.
    */
   public final void setPaintOption(int option, int value) {
   	MolPainter painter = this.painter;
   		if (painter != null) {
   			MolPainterCommon common = painter.getCommon();
                                     int oldOptions = common.getOptions();
   			common.setOptionBits(option, value);
                                     if (oldOptions != common.getOptions()) {repaint();}
   		}
   }
   
   
   /**
    * A molecule counts only when a painter is also set, and a set alignment counts as content
    * because it makes paintButton draw an arrow.
    */
   public final boolean hasContent() {
      return images[0]!=null || molecule!=null && painter!=null ||
            (flags&ALIGN_MASK)!=0;
   }

   public final void setMode(int mode) {
      this.mode=mode;
   }

   public final boolean isPressed() {
      return (state&PRESSED_BIT)!=0;
   }

   /**
    * Toggle and push buttons only; in MODE_OFF the pressed bit belongs to the mouse handlers. Each
    * switch to pressed draws new check mark strokes.
    */
   public final synchronized void setPressed(boolean toggle) {
      if (mode==MODE_OFF) return;
      if (((state&PRESSED_BIT)!=0) != toggle) {
         if (toggle) {
            state|=PRESSED_BIT;
            updateArrowCoords();
         } else {
            state&=~PRESSED_BIT;
         }
         if (state!=lastState) refresh();
      }
   }

   public final synchronized void setEnabled(boolean toggle) {
      int prevState=state;
      if (toggle) {
         state&=~DISABLED_BIT;
      } else {
         state|=DISABLED_BIT;
      }
      if (state!=lastState) refresh();
   }

   public final boolean isEnabled() {
      return (state&DISABLED_BIT)==0;
   }

   /**
    * Index 0 sets the texts for normal and hover (0 and 2), and index 1 sets those for pressed and
    * pressed-hover (1 and 3).
    */
   public final synchronized void setText(int index, String text) {
      if (text!=null && text.length()==0) text=null;
      this.texts[index] = this.texts[index|0x2] = text;
      hasText = this.texts[0]!=null || this.texts[1]!=null;

      // The widest of the four texts becomes label, so the button is sized for its longest look;
      // for example, widths 30, 45, 30, 45 pick index 1.
      int n=0, maxWidth=-1;
      Font font=getFont();

      if (font!=null) {
         FontMetrics fm=getFontMetrics(font);
         for (int i=0; i<this.texts.length; i++) {
            String s = this.texts[i];
            if (s!=null) {
               int w=fm.stringWidth(s);
               if (w>maxWidth) {
                  n=i;
                  maxWidth=w;
               }
            }
         }
      }

      // The check compares references, so only a new string object causes a relayout.
      if (this.texts[n] != this.label) {
         this.label=this.texts[n];
         invalidate();
      }

      repaint();
   }

   public final String getText() {
      return this.texts[0];
   }

   /**
    * Returns labels[1] while a toggle or push button is pressed, and labels[0] otherwise.
    */
   public final synchronized String getToggleLabel() {
      return ((state & PRESSED_BIT)!=0 && mode!=MODE_OFF) ?
            labels[1] : labels[0];
   }

   public final void setClickDelay(int delay) {
      clickDelay=delay;
   }

   /**
    * Setting any step turns on rotation, and there is no call that turns it off again.
    */
   public final void setRotationStep(double step) {
      rotatable = true;
      rotationStep = step;
   }

   /**
    * Text stacks above the content, and the width is the larger of the two. For example, with text
    * 40x15, a 20x20 image and padding 2, the result is max(40,20)+4 by 15+20+4, that is 44x39. A
    * fixed size, when set, overrides the result.
    */
   public final synchronized Dimension minimumSize() {
      final int padding2 = 2*padding;

      int width=0, height=0;
      updateMetrics();
      if (hasText) {
         width = textWidth;
         height = textHeight;
      } else if (mode!=MODE_OFF && !hasContent()) {
         width=height=padding2+contentSize;
      }
      int contentWidth=0, contentHeight=0;
      if (images[0]!=null) {
         contentWidth = images[0].getWidth(null);
         contentHeight = images[0].getHeight(null);
      } else if (molecule!=null && painter!=null) {
         Rectangle r = painter.getBounds();
         contentWidth = r.width;
         contentHeight = r.height;
      }
      height+=contentHeight;
      if (height<textHeight) height=textHeight;
      return fixedSize==null ? new Dimension( (width>contentWidth ?
            width : contentWidth)+padding2, height+padding2) : fixedSize;
   }

   public final synchronized void setFixedSize(Dimension size) {
      fixedSize = size;
   }

   public final String getIcon(int i) {
      return iconNames[i];
   }

   public final void setIcon(int i, String name) {
      iconNames[i]=name;
   }      

   public final void setImages(Image image) {
      for (int i=0; i<images.length; i++) images[i]=image;
   }

   /**
    * A null entry after the first falls back to entry 0. Entries whose index has DISABLED_BIT set
    * get half alpha. For each i, images[i] is built from the same code that setIcon stores as icon
    * i.
    */
   public final void setEncodedImages(String[] images) {
      for (int i=0; i<images.length; i++) {
         String code=images[i!=0 && images[i]==null ? 0 : i];
         setIcon(i, code);
         this.images[i]=createImageFromString(code, (i&DISABLED_BIT)==0 ?
               0xff000000 : 0x7f000000);
      }
      String code = getIcon(4);
      // Slots past the given array reuse image 4, the first disabled look, so shorter arrays still
      // fill all 8 states.
      for (int i=images.length; i<8; i++) {
         setIcon(i, code);
         this.images[i] = this.images[4];
      }
   }

   /**
    * Stores the molecule and records its centre, which is used as the pivot for rotation and spin
    * arcs.
    */
   public synchronized void setMolecule(Molecule m) {
      molecule=m;
      if (m!=null) {
         center = m.getGraphUnion().calcCenter();

         //a molekulahoz tartozo rotation.unit a szogek
         //forgatasihoz hasznalt egyseget definialja
         
         double s=0;

         try {
            // The property is read as degrees, so "15" gives about 0.2618 rad. Unparsable text
            // leaves s at 0, and no step is set unless s is above 1e-6.
            String unit = m.getProperty("rotation.unit");
            if ( unit!=null ) s = Double.valueOf(unit).doubleValue()*
                  (Math.PI/180);
         } catch (Exception e) {
         }

         if (s>1.0e-6) {
            setRotationStep(s);
         }
      }
   }

   public final MolPainter getPainter() {
      return painter;
   }

   /**
    * The painter is put in centred mode, so molecules are drawn around the painter's own centre.
    */
   public final synchronized void setPainter(MolPainter painter) {
      this.painter = painter;
      if (painter != null) painter.setCentralized(true);
   }

   public Molecule getMolecule() {
      return molecule;
   }

   public final synchronized Dimension preferredSize() {
      return fixedSize!=null ? fixedSize : minimumSize();
   }

   public final void paint(Graphics g) {
      update(g);
   }

   /**
    * Painting always goes through update without clearing first, because paintButton covers the
    * whole area with an offscreen image.
    */
   public final void update(Graphics g) {
      Dimension d = size();
      paintButton(g, d.width, d.height, padding);
   }

   /**
    * A bevel of padding+1 nested rectangles is drawn for the alternate style, a pressed button or
    * a hover, and it is raised unless the button is a pressed, non-check-box one. A check box gets
    * the bevel only while hovered and not held down. The fill then covers the inside, or the whole
    * area when no bevel was drawn.
    */
   final void paintBackground(Graphics g, int width, int height) {
      int state = this.state;
      boolean normal = (flags&FLAG_ALT)==0;
      boolean up = (state&PRESSED_BIT)==0;
      boolean hover = (state&HOVER_BIT)!=0;
      boolean toggle = (mode!=MODE_OFF && !hasContent() && !hasText);

      int offset=0;

      if ( (flags&FLAG_NO_INPUT)==0 && (state&DISABLED_BIT)==0 &&
          ( !normal || !up || hover ) &&
          ( !toggle || !mousePressed && hover )) {
         offset = padding;
         for (int i = offset; i>=0; i--) {
            g.draw3DRect(i, i, width-(i<<1),
                  height-(i<<1), toggle || up);
         }
      }
      g.fillRect(offset, offset, width-(offset<<1), height-(offset<<1));
   }

   /**
    * In the AWT 1.0 event model a false return lets the event go on to the parent container, so
    * enabled buttons pass their mouse events up.
    */
   public final boolean mouseEnter(Event e, int x, int y) {
      if ((state&DISABLED_BIT)==0 && (flags&FLAG_NO_INPUT)==0) {
         updateMousePosition(x, y);
         state|=HOVER_BIT;
         // A hover only counts as entered once the click delay has passed. If the pointer enters
         // and is pressed at the same spot, clicked becomes true in mouseDown.
         entered = e.when>=nextClickTime;

         // Hover rotation waits clickDelay after entering, so a pointer just passing over does not
         // spin the molecule at once.
         if (rotatable && !dragged) nextClickTime=e.when+clickDelay;

         enterX = mouseX;
         enterY = mouseY;

         if (spinning) {
            spinning=false;
            repaint();
         } else refresh();
         return false;
      }
      return true;
   }

   public final boolean mouseExit(Event e, int x, int y) {
      if ((flags&FLAG_NO_INPUT)!=0) return true;

      updateMousePosition(x, y);
      state&=~HOVER_BIT;
	  // A hover rotation stops on exit, but a drag keeps rotating until the mouse is released.
	  if (rotating && !dragged) rotating = false;

      if (spinning) {
         spinning = false;
         repaint();
      } else refresh();
      return (state & DISABLED_BIT)!=0 ? true : false;
   }

   /**
    * mousePressed is set even when disabled so the check box bevel stays hidden while any button
    * is held.
    */
   public boolean mouseDown(Event e, int x, int y) {
      mousePressed=true;
      if ((state&DISABLED_BIT)==0 && (flags&FLAG_NO_INPUT)==0) {
         updateMousePosition(x, y);

         // wasPressed remembers the bit before this press, which lets mouseUp tell a toggle's
         // second click from its first.
         wasPressed = (state&PRESSED_BIT)!=0;
         state|=PRESSED_BIT;
         pressX = mouseX;
         pressY = mouseY;
         clicked = entered && enterX==pressX && enterY==pressY;
         if (!wasPressed) updateArrowCoords();

         refresh();
         return false;
      }
      return true;
   }

   /**
    * Once input is allowed, every release clears the drag and rotation state and restarts the
    * click delay.
    */
   public boolean mouseUp(Event e, int x, int y) {
      mousePressed=false;
      if ((flags&FLAG_NO_INPUT)!=0) return true;

      updateMousePosition(x, y);

      // MODE_OFF always releases. A toggle releases only if it was already pressed before this
      // click and no drag happened, so two clicks flip it on and off. A push button stays pressed
      // until setPressed(false).
      if ((mode==MODE_OFF || (!wasDragged && !dragged)) &&
            (mode==MODE_OFF || (wasPressed && mode!=MODE_PUSH))) {
         state&=~PRESSED_BIT;
      }
      dragged = false;
      rotating = false;
      nextClickTime=e.when+clickDelay;
      wasDragged=false;

      if (spinning) {
         spinning=false;
         repaint();
      } else refresh();
      return (state&DISABLED_BIT)!=0 ? true : false;
   }

   public final boolean mouseMove(Event e, int x, int y) {
      if ((state&DISABLED_BIT)==0 && (flags&FLAG_NO_INPUT)==0) {
         updateMousePosition(x, y);
         // Hover rotation runs only when a delay is set (clickDelay of 0 or more), the delay has
         // passed, and the button is not pressed.
         if (e.when>=nextClickTime && clickDelay>=0 && !isPressed()) {
            handleRotationDrag();
         }
		 wasDragged = spinning;
         dragged=false;
         return true;
      }
      return true;
   }

   public final boolean mouseDrag(Event e, int x, int y) {
      if ((state&DISABLED_BIT)==0 && (flags&FLAG_NO_INPUT)==0) {
         updateMousePosition(x, y);
         // Holding still at the press point is not a drag, so a plain click cannot start a
         // rotation.
         if (mouseX==pressX && mouseY==pressY) return true;
         dragged=true;
         handleRotationDrag();
         wasDragged = spinning;
         return true;
      }
      return true;
   }

   /**
    * delta is the border width. The whole face is drawn into an offscreen image and copied in one
    * step to avoid flicker. The method returns early if the inner area is empty, the background is
    * null, or no offscreen image can be made.
    */
   protected void paintButton(Graphics g, int rawWidth, int rawHeight,
         int delta) {
      final boolean alt = (flags&FLAG_ALT)!=0;

      int width=rawWidth-(delta<<1);
      int height=rawHeight-(delta<<1);
      boolean content=hasContent();
      boolean toggle = (mode!=MODE_OFF && !content && !hasText);
	  if (width<=0 || height<=0) return;
      updateMetrics();
      int state=this.state;
      Color darker;
      boolean enabled = (state & DISABLED_BIT)==0;
      Color oldColor = getBackground();
      if (oldColor == null) return;

	  if ((flags&FLAG_NO_INPUT)==0 && !toggle) {
		  // Only a pressed, non-hovered, enabled state darkens to 83 percent. Its icon is then
		  // rebuilt so that the darker colour fills the icon background, since
		  // createImageFromString uses getColor for pixel value 0.
		  if ( state==PRESSED_BIT ) {
			 oldColor= scaleColor(oldColor, 0.83);
			 
			 
			 if (content) {
				 String icon = getIcon(state);
				 if (icon!=null) {
                     setColor(oldColor);
					 images[state] = createImageFromString(icon,
						  enabled ? 0xff000000 : 0x7f000000);
				 }
			 }
		  } else if (alt && state==HOVER_BIT) {
			 // The alternate style brightens a hovered button by 6/5; scaleColor caps each channel
			 // at 255.
			 oldColor=scaleColor(oldColor, 6/5.0);
		  }
	  }

      darker = oldColor.darker();

      Image mem = createImage(rawWidth, rawHeight);
      if (mem==null) return;
      Graphics G = mem.getGraphics();

      G.setFont(getFont());
      G.setColor(oldColor);
      paintBackground(G,rawWidth, rawHeight);

      // From here state only keeps the pressed and hover bits and indexes texts and offsets, while
      // images still use this.state with the disabled bit.
      state&=0x3;

      offsetX[state]=delta;
      offsetY[state]=delta;
      innerWidth=width;
      innerHeight=height;
      Dimension d = new Dimension(innerWidth,innerHeight);

      if (hasText) {

         G.setColor(enabled ? Color.black : darker);

         // Text sits at the top when there is content below it. Without content it is centred
         // vertically, for example (30-15)/2 = 7 pixels lower in a 30 pixel inner height.
         int y = delta+ascent;
         if (!content) {
            y+=(height-textHeight)/2;
         }
         FontMetrics fm = G.getFontMetrics(getFont());
   		if (this.texts[state] != null) {
			StringTokenizer st = new StringTokenizer(this.texts[state], "\n");
			while (st.hasMoreTokens()) {
				 String s = st.nextToken();
				 int x, w=fm.stringWidth(s);
				 LayoutManager lm;
				 Container parent = getParent();
				 int align = GridBagConstraints.CENTER;

				 // The text's horizontal placement follows the GridBagLayout anchor, but only for
				 // buttons that take no input. Buttons that take input always centre it.
				 if (parent!=null && (lm=parent.getLayout())!=null &&
					   lm instanceof GridBagLayout) {
					align =
						   ((GridBagLayout)lm).getConstraints(this).anchor;
				 }
				 x=delta;
				 if ((flags&FLAG_NO_INPUT)==0 || align==GridBagConstraints.NORTH ||
					   align==GridBagConstraints.SOUTH ||
					   align==GridBagConstraints.CENTER) {
					x+=(innerWidth-w)/2;
				 } else if (align==GridBagConstraints.EAST ||
					   align==GridBagConstraints.NORTHEAST ||
					   align==GridBagConstraints.SOUTHEAST) {
					x+=innerWidth-w;
				 }
				 G.drawString(s, x, y);
				 y += fm.getAscent()+fm.getDescent();
			}
  		}
         // The content area starts below the text block, so images or molecules are centred in the
         // space that remains.
         offsetY[state] += textHeight;

         innerHeight-=textHeight;
      }

      if (toggle) {
         G.setColor(enabled ? Color.black : darker);
         // The check box square is drawn at twice the border from the corner, with side
         // contentSize taken from the text height.
         G.drawRect(delta<<1, delta<<1, contentSize-1, contentSize-1);
         if ((state&0x1)!=0) {
            if (enabled) G.setColor(Color.blue);
            G.drawLine(arrowCoords[0], arrowCoords[1], arrowCoords[4], arrowCoords[5]);
            G.drawLine(arrowCoords[6], arrowCoords[2], arrowCoords[3], arrowCoords[7]);
         }
      }

      // Content is drawn in a coordinate space moved to this look's offset and clipped to the
      // inner area, so molecule drawing cannot spill over the border.
      if (content) {
         int align = flags&ALIGN_MASK;

         G.translate(offsetX[state], offsetY[state]);

        G.clipRect(0, 0, innerWidth, innerHeight);

         MoleculeGraph m = getMolecule();

         if (images[this.state]!=null) {
            Image image=images[this.state];
            int w=image.getWidth(null), h=image.getHeight(null);
            G.drawImage(image, (innerWidth-w)/2, (innerHeight-h)/2, null);
         } else if (m!=null && painter!=null) {
            Rectangle r = painter.getBounds();
            painter.setScreen(
                  new Dimension(r.width, r.height));
            G.translate((innerWidth-r.width)/2, (innerHeight-r.height)/2);
            // While spinning, alternate sectors of angle rotationStep are filled around the
            // projected molecule centre, starting at angleOffset. For a step of π/12 this gives 12
            // sectors of 15 degrees.
            if (spinning) {
               int radius = innerWidth>innerHeight ? innerWidth : innerHeight;
               G.setColor(darker);
               double angle, f=180/Math.PI, s=Math.PI+Math.PI;
               Point p;
               for (angle=angleOffset; angle<s+angleOffset;
                  angle+=rotationStep+rotationStep) {

                  int x=(int)Math.round(Math.cos(angle)*radius);
                  int y=(int)Math.round(Math.sin(angle)*radius);

                  p = painter.calcGP(center.x, center.y, center.z);
                  G.fillArc(p.x-radius, p.y-radius, radius+radius,
                        radius+radius, (int)(angle*f), (int)(rotationStep*f));
               }
            }
            MolPainterCommon common = painter.getCommon();
            common.setBackground(oldColor);

            MDocument md = m.getDocument();
            if (md!=null) {
               painter.paintDocument(G, md, null);
            } else painter.paintMolecule(G, m);
         } else if (align!=0) {
            // For left and right arrows, width and height are swapped, the shape is built as an up
            // or down arrow, and the x and y arrays are swapped when drawing.
            boolean horizontal =
                align==ALIGN_LEFT || align==ALIGN_RIGHT;
            int side;
            if (horizontal) {
               side = width;
               width = height;
               height = side;
            }

            // For example, with width 11 and height 20 pointing up: offset 5 and size 10. The
            // polygon is (5,0), (0,10), (5,5), (10,10), a notched head, and the stem runs from
            // (5,5) down to y 19.
            int offset=(width-1)/2;
            int size=offset+offset;
            G.setColor(enabled ? Color.black : darker);

            int xPoints[] = new int[5];
            int yPoints[] = new int[5];

            xPoints[0] = xPoints[2] = xPoints[4] = offset;
            xPoints[1] = 0;
            xPoints[3] = size;

            // If the head would be taller than the height allows, it is shrunk to fit, so the
            // arrow never goes past the area.
            int h = offset;
            if (size>=height) {
               h = (height-1)/2;
               size = h+h;
            }
            if (align==ALIGN_UP || align==ALIGN_LEFT) {
               yPoints[0] = yPoints[4] = 0;
               yPoints[1] = yPoints[3] = size;
               yPoints[2] = h;
            } else {
               yPoints[0] = yPoints[4] = height-1;
               yPoints[1] = yPoints[3] = height-size-1;
               yPoints[2] = height-1-h;
            }
            side = height-1-yPoints[0];

            boolean drawEdge = (flags&FLAG_EDGE_LINE)!=0;

            if (horizontal) {
               G.drawLine(yPoints[2], offset, side, offset);
               // Only the first four points are filled; the fifth point is not used by the
               // polygon.
               G.fillPolygon(yPoints, xPoints, 4);
               if (drawEdge) G.drawLine(0, 0, 0, width-1);
            } else {
               G.drawLine(offset, yPoints[2], offset, side);
               G.fillPolygon(xPoints, yPoints, 4);
               if (drawEdge) G.drawLine(0, 0, width-1, 0);
            }
         }
      }
      // The offscreen image is copied to the screen in one step.
      g.drawImage(mem, 0, 0, null);
      G.dispose();
   }

   /**
    * Positions are measured from the centre of the inner area for the current look, with the x
    * sign flipped, which handleRotationDrag expects when it calls atan2(-mouseY, mouseX).
    */
   protected final void updateMousePosition(int x, int y) {
      int state=this.state;
      prevMouseX = mouseX;
      prevMouseY = mouseY;
      mouseX = (innerWidth/2)-x+offsetX[state&0x3];
      mouseY = (innerHeight/2)-y+offsetY[state&0x3];
   }

   protected void transformMolecule(CTransform3D transform) {
      molecule.transform(transform);
   }

   private void refresh() {
      repaint();
      lastState=state;
   }

   private void handleRotationDrag() {
      // A rotation only happens when the pointer is at least a quarter of the inner width from the
      // centre, because angles too close to the centre jump about.
      double newAngle = Math.atan2(-mouseY, mouseX);
      int dist = (int)(Math.sqrt( (double)mouseX*mouseX +
            (double)mouseY*mouseY) + 0.5);
      if ( rotatable && dist>=innerWidth/4 ) {
         if (rotating) {
            double s=Math.PI+Math.PI, delta, f=rotationStep/2;
            // The first call only records the starting angles. Later calls measure how far the
            // pointer has turned since then.
            angleOffset = newAngle+angle-dragStartAngle;

            // snap the turned angle to a whole number of rotation steps
            delta = rotationStep*Math.round((angleOffset-angle)/rotationStep);

            // The turn is brought back into (-π, π] so that crossing the ±π line does not cause a
            // full-circle jump.
            delta = Math.IEEEremainder(delta, s);
            if (delta>Math.PI) delta-=s;
            else if (delta<=-(Math.PI)) delta+=s;

            // The molecule turns only when the snapped turn is more than half a step. For example,
            // a step of π/12 with a raw turn of 0.5 rad snaps to 2 steps, 0.5236 rad, which is
            // more than 0.1309, so it rotates.
            if (delta>f || delta<-f) {
               transform.setRotation(0, 0, 1, delta);
               transform.setRotationCenter(center);
               transformMolecule(transform);

               angle = Math.IEEEremainder(angle+delta, s);
               if (angle>Math.PI) angle-=s;
               else if (angle<=-(Math.PI)) angle+=s;
               // Moving the reference by the applied turn keeps the leftover part, which builds up
               // until the next whole step.
               dragStartAngle += delta;
            }
            spinning=true;

            repaint();

         } else {
            rotating=true;
            spinning=false;
            dragStartAngle = newAngle;
            angleOffset = angle;
         }
      }
   }

   /**
    * If the font reports ascent 0 and its family is sansserif, a cached Serif font with the same
    * style and size is put in its place. Then the ascent, the widest line, and the text height are
    * measured from label.
    */
   private synchronized void updateMetrics() {

      Font f = getFont();
      FontMetrics fm = getFontMetrics(f);
      int a = fm.getAscent();
      if (a == 0) {
         if (GraphicsUtil.getFontFamily(f).equals("sansserif")) {
            synchronized (fontCache) {
               int i;
               Font f1 = null;

               for (i=0; i < fontCache.size() && f1 == null; i++) {
                  Font f2 = (Font)fontCache.elementAt(i);
                  if (f2.getName().toLowerCase().equals("serif") &&
                      f2.getStyle() == f.getStyle() &&
                      f2.getSize() == f.getSize()) {
                     f1 = f2;
                  }
               }
               if (f1 == null) {
                  f1 = new Font("Serif", f.getStyle(), f.getSize());
                  fontCache.addElement(f1);
               }
               super.setFont(f1);
               fm = getFontMetrics(f1);
               a = fm.getAscent();
            }
         }
      }

      int h = 0;
      if (label != null) {
         ascent = a;
         textWidth = 0;
         StringTokenizer st = new StringTokenizer(label, "\n");
         while (st.hasMoreTokens()) {
            String s = st.nextToken();
            int x = fm.stringWidth(s);
            if (x > textWidth) {
               textWidth = x;
            }
            h++;
         }
	  }
      if (h==0) h = 1;
      // Height is lines times line height plus 1, with at least one line. For example, two lines
      // of ascent 11 and descent 3 give 29, and contentSize then becomes 29-4 = 25.
      textHeight = h*(fm.getAscent()+fm.getDescent())+1;
      contentSize = textHeight-(padding<<1);

      if (dirty) updateArrowCoords();

   }

   private void updateArrowCoords() {

      // Coordinates wait until updateMetrics has given a size, because they depend on contentSize.
      if (contentSize==0) {
         dirty = true;
         return;
      }

      int offset = padding;
      int offset_2 = offset+contentSize;

      for (int i=0; i<8; i++) {
         // The Java remainder keeps the sign, so with padding 2 each value lies in 1..3. The last
         // four values are also moved by padding+contentSize to the far corner.
         arrowCoords[i] = offset+(random.nextInt() % offset);
         if( i>=4 ) arrowCoords[i]+=offset_2;
      }
      dirty = false;
   }

   private static Color scaleColor(Color c, double mi) {
          return new Color(Math.min((int)(c.getRed()*mi), 255),
                           Math.min((int)(c.getGreen()*mi), 255),
                           Math.min((int)(c.getBlue()*mi), 255));
   }

   /**
    * Inner size inside the border, clamped at 0. For example, 20x20 gives 16x16 and 3x3 gives 0x0.
    */
   public static Dimension getContentSize(Dimension buttonSize) {
      final int padding2 = 2*padding;

      return new Dimension(buttonSize.width>padding2 ?
           buttonSize.width-padding2 : 0,
           buttonSize.height>padding2 ?
           buttonSize.height-padding2 : 0);
   }

   public Color getColor() {
      return this.color;
   }

   public void setColor(Color color) {
      this.color = color;
   }

   /**
    * The first character gives bits per pixel. Each later character is read as a 6-bit value, with
    * digits, upper case, lower case, '+' and '-' mapped to 0 to 63, and it holds 6/bits pixels.
    * Pixel value 0 uses getColor or white, and value 1 uses the given ARGB colour.
    */
   private Image createImageFromString(String s, int color) {
   	if (s==null) return null;

   	// A 25-character string gives a 12x12 image; any other length is read as 20x20.
   	int width=s.length()==25 ? 12 : 20, c;
   	int[] pixels = new int[width*width];
   	int[] map = new int[4];

   	c = s.charAt(0)-48; //bits per pixel
   	int colormask = 6/c;
   	int mask = (1<<c)-1;

   	map[0] = 0xffffff;
	
            	Color cc = getColor();
   	if (cc!=null) {
   	    map[0] = cc.getRGB();
   	}
	
   	map[1] = color;

   	for (int i=0; i<pixels.length; i++) {
   		char ch = s.charAt(i/colormask+1);
   		int ci = ch=='+' ? 62 : ch=='-' ? 63 :
   			 ch>='a' ? 36+ch-'a' : ch>='A' ? 10+ch-'A' : ch-'0';
   		// Pixel i takes its bits from position i % colormask inside its character, so the pixels
   		// are packed starting from the low bits.
   		pixels[i] = map[(ci>>c*(i%colormask))&mask];
   	}
   	
        return createImage(new MemoryImageSource(width,width,pixels,0,width));
   }

}
