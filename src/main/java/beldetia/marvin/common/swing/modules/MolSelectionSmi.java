/*
 * Puts a molecule, or a plain string, on a Swing panel's clipboard as text and serves it back in
 * two text flavors. callback("copy", args) expects args as an Object[] of molecule or string,
 * Integer debug level, panel, painter and an optional format name. It converts the content to text
 * at once and hands a new instance holding that text to the panel's clipboard, with the panel as
 * owner. getTransferData maps the requested flavor to a name through the parallel flavors and
 * flavorNames arrays and returns a String or a UTF-16 InputStream. Conversion errors go to the
 * panel's "error" callback or to standard error.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.Molecule;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

public class MolSelectionSmi extends StringSelection implements CallbackIface,
  Transferable, Serializable
{
  static final long serialVersionUID = -2969129666972578725L;

  private Molecule molecule;
  /**
   * True only for instances built by the private constructor, whose text was already converted and
   * is held by the StringSelection superclass.
   */
  private boolean stringBacked;
  private MolPainter painter;
  /**
   * Values above zero make getTransferData log each flavor request to standard error.
   */
  private int debugLevel;
  private MolPanel panel;
  // text passed to the copy callback instead of a molecule
  private static String rawText;

  /**
   * Parallel to flavorNames: the flavor at index i is known by the name at index i, which
   * findFormat relies on. getTransferDataFlavors hands out this static array itself.
   */
  private final static DataFlavor[] flavors =
    new DataFlavor[2];
  private final static String[] flavorNames =
    new String[2];

  static {
    new Vector();
    flavors[0] = DataFlavor.stringFlavor;
    flavorNames[0] = "String";
    flavors[1] = new DataFlavor(
      "text/plain; charset=unicode; class=java.io.InputStream",
      "Plain Text");
    flavorNames[1] = "PlainText";
  }

  // + + + + + + + + + + + + + + + + + + + + + + + + + + + + + + + 

  public MolSelectionSmi() {
    super("");
    molecule = null;
    stringBacked = false;
  }

  public MolSelectionSmi(Molecule molecule) throws SecurityException {
    super("");
    // Keeps the clone() result, not the caller's reference.
    this.molecule = (Molecule) molecule.clone();
    stringBacked = false;
  }

  private MolSelectionSmi(Molecule molecule, String molString, MolPainter painter)
    throws SecurityException {
    super(molString);
    this.molecule = molecule;
    this.stringBacked = true;
    this.painter = painter;
  }

  public Object callback(String cmd, Object log) {
    Object[] args = (Object[]) log;
    Clipboard clipboard;
    // The panel is read from args[2] before the command is checked, because every call fetches its
    // clipboard. The first call must therefore pass an Object[] with a MolPanel at index 2.
    if (panel == null) {
      panel = (MolPanel) args[2];
    }
    clipboard = panel.getMClipboard();
    if (cmd.equals("copy")) {
      if (args[0] instanceof Molecule) {
        molecule = (Molecule)((Molecule)args[0]).clone();
        rawText = null;
      } else if (args[0] instanceof String) {
        rawText = (String)args[0];
      }
      debugLevel = ((Integer) args[1]).intValue();
      panel = (MolPanel) args[2];
      painter = (MolPainter) args[3];
      String requiredFormat = (String) args[4];
      // A null format means SMILES, which trySmilingFormats may replace with the exact format name
      // it used.
      String format = (requiredFormat != null) ? requiredFormat : "smiles";

      // try smiling format sequence
      MolSelectionSmi selection = this;
      try {
        Molecule mol = molecule;

        String text = null;
        // A copied string takes precedence over any molecule; rawText is static and so is shared
        // by every instance.
        if (rawText != null)
          text = rawText;
        else if (format.equals("smiles")) {
          // Returns the text and its format name as a pair; null leaves text null, which still
          // becomes the content of the new selection.
          String[] smiles = MolPanel.trySmilingFormats(mol);
          if (smiles != null) {
            text = smiles[0];
            format = smiles[1];
          }
        } else {
          text = mol.toFormat(format);
        }
        selection = new MolSelectionSmi(mol, text, painter);
      } catch (SecurityException ex) {
        System.err.println(format + " module cannot be loaded, "
          + "Java bug 4274061 workaround skipped");
      } catch (Throwable ex) {
        Object[] args1 = new Object[] { ex,
          "Cannot convert molecule to " + format + "\n,"
          + "Java bug 4274061 workaround skipped" };
        panel.callback("error", args1);
      }
      // args[2] must also implement ClipboardOwner, since the panel is registered as owner.
      clipboard.setContents(selection, (ClipboardOwner) args[2]);
    }
    return null;
  }

  // + + + + + + + + + + + + + + + + + + + + + + + + + + + + + + + 

  private static String findFormat(DataFlavor flavor) {
    for (int i = 0; i < flavors.length; i++) {
      if (flavors[i].equals(flavor)) {
        return flavorNames[i];
      }
    }
    return null;
  }

  // + + + + + + + + + + + + + + + + + + + + + + + + + + + + + + + 

  public DataFlavor[] getTransferDataFlavors() {
    return flavors;
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return (findFormat(flavor) != null);
  }

  public Object getTransferData(DataFlavor flavor)
    throws UnsupportedFlavorException, IOException {

    // Instances made by the default constructor have no molecule and answer with the superclass's
    // empty string.
    if (molecule == null) {
      return super.getTransferData(flavor);
    }

    String format = findFormat(flavor);
    if (debugLevel > 0) {
      logDebug("COPY: flavor = "+flavor.getMimeType()+" format = "+format);
    }

    if (format == null) {
      throw new UnsupportedFlavorException(flavor);
    }

    if (format.equals("String") || format.equals("PlainText")) {
      // Text converted at copy time is returned by StringSelection for both flavors.
      if(stringBacked)
        return super.getTransferData(flavor);
      String smiText = null;
      Object[] args = new Object[2];
      try {
        String inputFormat = molecule.getInputFormat();
        // A molecule without a recorded input format is written as SMILES, otherwise in the format
        // it was read from.
        if (inputFormat == null) {
          inputFormat = "smiles";
        }
        if (inputFormat.equals("smiles")) {
          String[] smiles = MolPanel.trySmilingFormats(molecule);
          if (smiles != null) {
            smiText = smiles[0];
            inputFormat = smiles[1];
          }
        } else {
          smiText = molecule.toFormat(inputFormat);
        }
        // A failed SMILES conversion yields null data instead of an exception.
        if (smiText == null) {
          return null;
        }
      } catch (SecurityException ex) {
        // Errors go to the panel when a copy has set one, else to standard error; either way the
        // caller gets null.
        args[0] = ex;
        args[1] = "SMILES module cannot be loaded";
        if (panel != null) {
          panel.callback("error", args);
        } else {
          System.err.println(args[1] + ": " + ex);
        }
        return null;
      } catch (Throwable ex) {
        args[0] = ex;
        args[1] = "Cannot convert molecule to SMILES";
        if (panel != null) {
          panel.callback("error", args);
        } else {
          System.err.println(args[1] + ": " + ex);
        }
        return null;
      }
      
      // The String flavor returns the text itself; PlainText wraps it in a stream, as its MIME
      // class names InputStream.
      if(format.equals("String"))
        return smiText;
      else { // PlainText
        // Encoded as UTF-16 to match the unicode charset declared by the flavor.
        byte[] bytes = (smiText != null) ? smiText.getBytes("UTF-16") : new byte[0];
        // Java's UTF-16 encoder writes a big-endian byte-order mark first, so "C" becomes the four
        // bytes FE FF 00 43.
        return new ByteArrayInputStream(bytes);
      }
    } else if (format.equals("smiles")) {
      if (molecule == null) {
        return "";
      }
      // These bytes use the platform's default charset.
      byte[] bytes = molecule.toFormat("smiles").getBytes();
      return new ByteArrayInputStream(bytes);
    } else {
      if (molecule == null) {
        return rawText;
      }
      // A null binary result becomes an empty stream.
      byte[] bytes = molecule.toBinFormat(format);
      if (bytes == null) {
        bytes = new byte[0];
      }
      return new ByteArrayInputStream(bytes);
    }
  }

  // + + + + + + + + + + + + + + + + + + + + + + + + + + + + + + + 

  private static void logDebug(String message) {
    System.err.println("datatransfer: " + message);
  }
}
