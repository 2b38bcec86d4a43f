/*
 * Plays back command scripts on a molecule view. Parsing an InputStream fills a flat list of
 * command names, each followed by its arguments. Passing a MolPainter then starts a thread that
 * walks the list and keeps its own rotation transform. That thread pushes the transform to the
 * painter and calls the stored callback under names such as rasmol_load and rasmol_repaint. The
 * URL, callback and model index must be set before the painter arrives; a newer painter stops the
 * previous playback.
 */
package beldetia.marvin.view.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RasMolScripter extends MarvinModule
   implements Runnable, DispOptConstants {

   private URL baseUrl = null;

   /**
    * Maps each display style name to its position in displayStyleNames, with cpk added at index 4.
    * Playback shifts that index into the painter's option bits.
    */
   private static Hashtable optionIndices = new Hashtable();
   
   static {
      for (int i = 0; i < displayStyleNames.length; i++) {
	 optionIndices.put(displayStyleNames[i], new Integer(i));
      }
      optionIndices.put("cpk", new Integer(4));
   }

   /**
    * Read strictly in order, for example "rotate", then double[]{0,1,0}, then Double(pi/2).
    */
   private Vector commands = new Vector();

   /**
    * Paths sourced since the last stream was parsed, so the same path sourced twice in sequence is
    * rejected too.
    */
   private Vector loadedScripts = new Vector();

   private Integer modelIndex = null;
	
   private CallbackIface callback;
	
   private MolPainter painter = null;
   
   /**
    * executeCommands stops once this field points at a newer thread.
    */
   private Thread runThread = null;

   public Object modfunc(Object obj) {
      if (obj instanceof URL) {
	 baseUrl = (URL)obj;
      }
      else if (obj instanceof Vector) {
	 commands = (Vector)obj;
      }
      else if (obj instanceof InputStream) {
	 commands.removeAllElements();
	 loadedScripts.removeAllElements();
	 try {
	    parseScript((InputStream)obj);
	 }
	 catch (Exception ex) {
	    commands.removeAllElements();
	    // Errors are returned rather than thrown, leaving an empty list.
	    return ex;
	 }
      }
      else if (obj instanceof Integer) {
	 modelIndex = (Integer)obj;
      }
      else if (obj instanceof CallbackIface) {
	 this.callback = (CallbackIface)obj;
      }
      else if (obj instanceof MolPainter) {
	 painter = (MolPainter)obj;
	 runThread = new Thread(this);
	 runThread.start();
      }
      return null;
   }

   public void run() {
      executeCommands();
   }
	
   private void executeCommands() {
      Thread current = Thread.currentThread();
      CTransform3D rTransform = painter.getRTransform();
      CTransform3D delta = new CTransform3D();
      double scale = delta.getScale();
      Enumeration enumeration = commands.elements();
      DPoint3 cmCoord = new DPoint3();
      // args[0] holds the model index throughout. args[1] carries whatever the last command stored
      // there, starting with the center filled in by rasmol_getCenter.
      Object[] args = new Object[2];
      args[0] = modelIndex;
      args[1] = cmCoord;
      callback.callback("rasmol_getCenter", args);
      rTransform.transform(cmCoord);
      
      // Checked before each command, so a newer thread ends this loop between commands.
      while (enumeration.hasMoreElements() && runThread == current) {
	 String command = (String)enumeration.nextElement();
	 if (command.equals("echo")) {
	    System.out.println((String)enumeration.nextElement());
	 }
			
	 else if (command.equals("load")) {
	    Molecule[] molecules = (Molecule[])enumeration.nextElement();
	    args[1] = molecules;
	    callback.callback("rasmol_load", args);
	 }
			
	 else if (command.equals("delay")) {
	    int delay = ((Integer)enumeration.nextElement()).intValue();
	    // The transform is drawn before sleeping, so each delay shows a frame; an interrupt only
	    // shortens the wait.
	    painter.setRTransform(rTransform);
	    callback.callback("rasmol_repaint", args);
	    try {
	       Thread.sleep(delay);
	    }
	    catch (InterruptedException ex) {}
	 }
			
	 else if (command.equals("zap")) {
	    // zap also calls the callback, while reset only restores the identity transform.
	    rTransform.setIdentity();
	    callback.callback("rasmol_zap", args);
	 }
			
	 else if (command.equals("reset")) {
	    rTransform.setIdentity();
	 }
			
	 else if (command.equals("refresh")) {
	    painter.setRTransform(rTransform);
	    callback.callback("rasmol_repaint", args);
	 }

	 else {
	    Integer optionInt = (Integer)optionIndices.get(command);
	    if (optionInt != null) {
	       int opt = optionInt.intValue();
	       Object onoff = enumeration.nextElement();
	       if (onoff instanceof Boolean) {
		  // Only a true flag sets bits, and parseScript never stores false.
		  if (((Boolean)onoff).booleanValue())
		     painter.getCommon().setOptionBits(opt << 17, 917504);
	       }
	       continue;
	    }
			
	    else if (command.equals("rotate")) {
	       double[] cor = (double[])enumeration.nextElement();
	       double rad = ((Double)enumeration.nextElement()).doubleValue();
	       delta.setIdentity();
	       delta.setRotation(cor[0], cor[1], cor[2], rad);
	       delta.setRotationCenter(cmCoord);
	       // The new rotation about the current center is combined with the existing transform.
	       delta.mul(rTransform);
	       rTransform.set(delta);
	    }
	    
	    else if (command.equals("zoom")) {
	       double factor = ((Double)enumeration.nextElement()).doubleValue();
	       delta.setIdentity();
	       // The factor is taken relative to a fresh transform's scale, not the current one. With
	       // a fresh scale of 1, a current scale of 2 and zoom 150, delta gets 0.75.
	       delta.setScale(factor * scale / rTransform.getScale());
	       delta.setRotationCenter(cmCoord);
	       delta.mul(rTransform);
	       rTransform.set(delta);
	    }
	    
	    else if (command.equals("center")) {
	       Molecule mol = (Molecule)callback.callback("rasmol_getM", args);
	       Object obj = enumeration.nextElement();
	       if (obj instanceof Integer) {
		  cmCoord = mol.getAtom(((Integer)obj).intValue() - 1).getLocation();
	       } else {
		  cmCoord = mol.calcCenter();
		  // A bracketed offset is added to the molecule center; the Boolean from a bare center
		  // leaves it plain.
		  if (obj instanceof DPoint3) {
		     DPoint3 p = (DPoint3)obj;
		     cmCoord.x += p.x;
		     cmCoord.y += p.y;
		     cmCoord.z += p.z;
		  }
	       }
	       args[1] = cmCoord;
	       painter.setRTransform(rTransform);
	       callback.callback("rasmol_setCenter", args);
	       // The center is handed to the callback untransformed, then transformed for later
	       // rotations.
	       rTransform.transform(cmCoord);
	    }
	 }
      }
      // Also runs after a stop caused by a newer thread, so the last transform reaches the
      // painter.
      painter.setRTransform(rTransform);
      callback.callback("rasmol_repaint", args);
   }
	
   private boolean parseScript(InputStream istream) throws IOException {
      StreamTokenizer stream = new StreamTokenizer(istream);
      stream.eolIsSignificant(true);
      stream.commentChar('#');
      int ttype;
      while ((ttype = stream.nextToken()) != StreamTokenizer.TT_EOF) {
	 String name = stream.sval;
	 // Numbers, line ends and single-character tokens have no sval and are skipped between
	 // commands.
	 if (name == null)
	    continue;
	 name = name.toLowerCase();
	 // quit returns false, which each enclosing source also returns, so the whole parse ends. exit
	 // ends only the current file.
	 if (name.equals("quit"))
	    return false;
	 else if (name.equals("exit"))
	    return true;
	 else if (name.equals("reset") || name.equals("zap") || name.equals("refresh")) {
	    commands.addElement(name);
	 }
	 else if (name.equals("source") || name.equals("script")) {
	    stream.nextToken();
	    String path = stream.sval;
	    // A script reached again through nesting is rejected before its stream is opened.
	    if (loadedScripts.contains(path))
	       throw new IOException
		  ("Recursive nesting of scripts (\"" + path + "\")");
	    loadedScripts.addElement(path);
	    InputStream sstr = new URL(baseUrl, path).openConnection().getInputStream();
	    try {
	       if (!parseScript(sstr))
		  return false;
	    } finally {
	       sstr.close();
	    }
	 }
	 else if (name.equals("load")) {
	    stream.nextToken();
	    InputStream istr =
	       new URL(baseUrl, stream.sval).openConnection().getInputStream();
	    Vector v = new Vector();
	    try {
	       MolInputStream molstream = new MolInputStream(istr);
	       MolImportIface miface = MolLoader.createImporter
		  (molstream, null);
	       Molecule mol = new RgMolecule();
	       // readMol fills the passed molecule, so a new one is made for each record; an empty
	       // file yields an empty array.
	       while (miface.readMol(mol)) {
		  v.addElement(mol);
		  mol = new RgMolecule();
	       }
	    } finally {
	       istr.close();
	    }
	    Molecule[] molecules = new Molecule[v.size()];
	    v.copyInto(molecules);
	    commands.addElement(name);
	    commands.addElement(molecules);
	 }
	 else if (name.equals("delay")) {
	    commands.addElement(name);
	    int latency;
	    if (stream.nextToken() == StreamTokenizer.TT_NUMBER) {
	       // Seconds become rounded milliseconds, so delay 1.5 stores 1500. Without a number, the
	       // token is pushed back and one second is used.
	       latency = (int)(1000 * stream.nval + 0.5);
	    } else {
	       stream.pushBack();
	       latency = 1000;
	    }
	    commands.addElement(new Integer(latency));
	 }
	 else if (name.equals("echo")) {
	    boolean first = true;
	    StringBuffer text = new StringBuffer();
	    // Spaces, dots, minus signs and digits become single-character tokens, so the text is
	    // rebuilt as written. Only the space after echo is stripped.
	    stream.ordinaryChar(' ');
	    stream.ordinaryChar('.');
	    stream.ordinaryChar('-');
	    stream.ordinaryChars('0', '9');
	    while ((ttype = stream.nextToken()) != StreamTokenizer.TT_EOF) {
	       if (ttype == StreamTokenizer.TT_EOL || ttype == ';' || ttype == '\n')
		  break;
	       String nstr = (stream.sval == null) ? String.valueOf((char)ttype) : stream.sval;
	       if (first && nstr.startsWith(" ")) {
		  first = false;
		  nstr = nstr.substring(1);
	       }
	       text.append(nstr);
	    }
	    stream.whitespaceChars(' ', ' ');
	    stream.parseNumbers();
	    commands.addElement("echo");
	    commands.addElement(text.toString());
	 }
	 else {
	    Integer optionInt = (Integer)optionIndices.get(name);
	    if (optionInt != null) {
	       boolean flag = true;
	       switch (stream.nextToken()) {
	       case StreamTokenizer.TT_WORD:
		  String val = stream.sval.toLowerCase();
		  // on, true, a number, nothing, or an unknown word all count as on, and an unknown word
		  // is pushed back. cpk or spacefill followed by temperature or user also counts as on.
		  if (val.equals("on") || val.equals("true")) {
		  } else if ((name.equals("cpk") || name.equals("spacefill")) &&
			     (val.equals("temperature") || val.equals("user"))) {
		  } else if (val.equals("off") || val.equals("false")) {
		     flag = false;
		  } else {
		     stream.pushBack();
		  }
		  break;
	       case StreamTokenizer.TT_NUMBER:
		  break;
	       default:
		  stream.pushBack();
		  break;
	       }
	       if (flag) {
		  commands.addElement(name);
		  commands.addElement(new Boolean(flag));
	       }
	       continue;
	    }
	    else if (name.equals("rotate")) {
	       double[] axis = parseAxis(stream);
	       if (axis == null) {
		  throw new IOException("Axis not specified in rotate <axis> <angle>");
	       } else if (stream.nextToken() != StreamTokenizer.TT_NUMBER) {
		  throw new IOException("Angle missing in rotate <axis> <angle>");
	       }
	       commands.addElement("rotate");
	       commands.addElement(axis);
	       // Degrees become radians, so rotate y 90 stores {0,1,0} and pi/2.
	       commands.addElement(new Double(stream.nval * Math.PI / 180.0));
	    }
	    else if (name.equals("zoom")) {
	       if (stream.nextToken() == StreamTokenizer.TT_NUMBER) {
		  commands.addElement("zoom");
		  // A percentage becomes a factor, so zoom 200 stores 2.0.
		  commands.addElement(new Double(0.01 * stream.nval));
	       } else {
		  throw new IOException("Zoom value (percentage) missing in zoom <value>");
	       }
	    }
	    else if (name.equals("center") || name.equals("centre")) {
	       int code;
	       if ((code = stream.nextToken()) == StreamTokenizer.TT_NUMBER) {
		  commands.addElement("center");
		  // An atom number is rounded, so center 3.6 stores 4.
		  commands.addElement(new Integer((int)(stream.nval + 0.5)));
	       }
	       else if (code == '[') {
		  IOException e =
		     new IOException("Syntax error in " + name + " [x, y, z]");
		  if (stream.nextToken() != StreamTokenizer.TT_NUMBER)
		     throw e;
		  DPoint3 p = new DPoint3();
		  // Each coordinate is divided by 250, so [500, 0, -250] stores (2, 0, -1).
		  p.x = stream.nval / 250;
		  if (stream.nextToken() != ',')
		     throw e;
		  if (stream.nextToken() != StreamTokenizer.TT_NUMBER)
		     throw e;
		  p.y = stream.nval / 250;
		  if (stream.nextToken() != ',')
		     throw e;
		  if (stream.nextToken() != StreamTokenizer.TT_NUMBER)
		     throw e;
		  p.z = stream.nval / 250;
		  if (stream.nextToken() != ']')
		     throw e;
		  commands.addElement("center");
		  commands.addElement(p);
	       } else {
		  stream.pushBack();
		  commands.addElement("center");
		  commands.addElement(new Boolean(true));
	       }
	    }
	 }
      }
      return true;
   }
			
   private static double[] parseAxis(StreamTokenizer stream) throws IOException {
      // Only x, y and z give a unit axis. Any other token returns null and is consumed, not pushed
      // back.
      if (stream.nextToken() == StreamTokenizer.TT_WORD) {
	 String name = stream.sval.toLowerCase();
	 double[] axis = new double[3];
	 axis[0] = 0;
	 axis[1] = 0;
	 axis[2] = 0;
	 if (name.equals("x")) {
	    axis[0] = 1;
	    return axis;
	 }
	 if (name.equals("y")) {
	    axis[1] = 1;
	    return axis;
	 }
	 if (name.equals("z")) {
	    axis[2] = 1;
	    return axis;
	 }
      }
      return null;
   }

}
