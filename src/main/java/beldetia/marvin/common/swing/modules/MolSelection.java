package beldetia.marvin.common.swing.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Clipboard and drag and drop content of a molecule: the molecule itself (inside this JVM),
 * its text in the mrv, mol and SMILES flavours, an image painted with the copying panel's
 * painter, and plain text in the format asked for at copy time. Like MolSelectionSmi, the plain
 * text is made when copying (the bug 4274061 work-around), the other flavours when asked for.
 * <br>
 * callback commands: "init" and "copy" with {Molecule or String, Integer debug, MolPanel,
 * MolPainter, String format}, "paste" and "pasteString" with {Integer debug, MolPanel}.
 */
public class MolSelection extends StringSelection implements CallbackIface,
  Transferable, ClipboardOwner, Serializable
{
  static final long serialVersionUID = 4630286145394716285L;

  /** the molecule object itself, for transfers inside this JVM */
  public static final DataFlavor MOLECULE_FLAVOR = localFlavor();

  private static final DataFlavor PLAIN_TEXT_FLAVOR = new DataFlavor(
    "text/plain; charset=unicode; class=java.io.InputStream", "Plain Text");

  /** structure text flavours and their formats, in the order they are read when pasting */
  private static final String[] TEXT_FORMATS = { "mrv", "mol", "smiles" };
  private static final DataFlavor[] TEXT_FLAVORS = {
    new DataFlavor("chemical/x-mrv; class=java.io.InputStream", "Marvin document"),
    new DataFlavor("chemical/x-mdl-molfile; class=java.io.InputStream", "MDL Molfile"),
    new DataFlavor("chemical/x-daylight-smiles; class=java.io.InputStream", "SMILES")
  };

  private static DataFlavor localFlavor() {
    try {
      return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType
        + "; class=beldetia.struc.Molecule", "Molecule", Molecule.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private Molecule molecule;
  private transient MolPainter painter;
  private transient MolPanel panel;
  private int debugLevel;

  public MolSelection() {
    super("");
  }

  public MolSelection(Molecule molecule) {
    super("");
    // Cloned so that later edits of the caller's molecule do not change what is dragged.
    this.molecule = (Molecule) molecule.clone();
  }

  /**
   * A copy whose plain text is fixed now; mol is null for copied text.
   */
  private MolSelection(Molecule mol, String text, MolPainter painter, int debugLevel) {
    super(text);
    this.molecule = mol;
    this.painter = painter;
    this.debugLevel = debugLevel;
  }

  public Object callback(String cmd, Object arg) {
    Object[] args = (Object[]) arg;
    if (cmd.equals("init") || cmd.equals("copy")) {
      debugLevel = ((Integer) args[1]).intValue();
      panel = (MolPanel) args[2];
      painter = (MolPainter) args[3];
      if (cmd.equals("init")) {
        return null;
      }
      String format = (args.length > 4) ? (String) args[4] : null;
      if (format == null || format.equals("default")) {
        format = "mrv";
      }
      MolSelection selection;
      if (args[0] instanceof String) {
        selection = new MolSelection(null, (String) args[0], null, debugLevel);
      } else {
        Molecule mol = (Molecule) ((Molecule) args[0]).clone();
        String text;
        try {
          text = mol.toFormat(format);
        } catch (Throwable ex) {
          panel.callback("error", new Object[] { ex, "Cannot convert molecule to " + format });
          text = "";
        }
        selection = new MolSelection(mol, text, painter, debugLevel);
      }
      panel.getMClipboard().setContents(selection, panel);
    } else if (cmd.equals("paste") || cmd.equals("pasteString")) {
      int debug = ((Integer) args[0]).intValue();
      MolPanel p = (MolPanel) args[1];
      Clipboard clipboard = p.getMClipboard();
      Transferable t = clipboard.getContents(p);
      if (t == null) {
        return null;
      }
      if (cmd.equals("paste")) {
        return moleculeFromTransferable(t, debug, p);
      }
      try {
        if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
          return t.getTransferData(DataFlavor.stringFlavor);
        }
      } catch (Exception ex) {
        if (debug > 0) {
          ex.printStackTrace();
        }
      }
    }
    return null;
  }

  /**
   * Reads a molecule from the richest flavour of the transferable: the molecule object, then
   * the structure text flavours, then plain text (any format the importers recognize).
   * @param panel reports errors; may be null
   * @return the molecule, or null when none can be read
   */
  public static Molecule moleculeFromTransferable(Transferable t, int debugLevel,
                                                  MolPanel panel) {
    try {
      if (t.isDataFlavorSupported(MOLECULE_FLAVOR)) {
        return (Molecule) ((Molecule) t.getTransferData(MOLECULE_FLAVOR)).clone();
      }
      for (int i = 0; i < TEXT_FLAVORS.length; i++) {
        if (t.isDataFlavorSupported(TEXT_FLAVORS[i])) {
          InputStream in = (InputStream) t.getTransferData(TEXT_FLAVORS[i]);
          Molecule mol = importMol(in, TEXT_FORMATS[i]);
          if (mol != null) {
            return mol;
          }
        }
      }
      if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        String s = (String) t.getTransferData(DataFlavor.stringFlavor);
        if (s != null && s.trim().length() > 0) {
          return importMol(new ByteArrayInputStream(EncodingUtil.toEncodedBytes(s)), null);
        }
      }
    } catch (Throwable ex) {
      if (debugLevel > 0) {
        logDebug("cannot read molecule: " + ex);
      }
      if (panel != null && !(ex instanceof IOException)) {
        panel.callback("error", new Object[] { ex, "Cannot paste molecule" });
      }
    }
    return null;
  }

  /**
   * Imports the first molecule of the stream; a null format is detected from the text.
   */
  private static Molecule importMol(InputStream in, String format) throws IOException {
    MolInputStream mis = new MolInputStream(in, format);
    MolImportIface importer = MolLoader.createImporter(mis, null);
    if (importer instanceof MDocumentImportIface) {
      MDocument doc = ((MDocumentImportIface) importer).readDocument(null);
      return (doc == null) ? null : (Molecule) doc.getMainMoleculeGraph();
    }
    Molecule mol = importer.createMol();
    return importer.readMol(mol) ? mol : null;
  }

  // Transferable

  public DataFlavor[] getTransferDataFlavors() {
    if (molecule == null) {
      return new DataFlavor[] { DataFlavor.stringFlavor, PLAIN_TEXT_FLAVOR };
    }
    DataFlavor[] f = new DataFlavor[TEXT_FLAVORS.length + (painter != null ? 4 : 3)];
    int n = 0;
    f[n++] = MOLECULE_FLAVOR;
    for (int i = 0; i < TEXT_FLAVORS.length; i++) {
      f[n++] = TEXT_FLAVORS[i];
    }
    if (painter != null) {
      f[n++] = DataFlavor.imageFlavor;
    }
    f[n++] = DataFlavor.stringFlavor;
    f[n++] = PLAIN_TEXT_FLAVOR;
    return f;
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    DataFlavor[] f = getTransferDataFlavors();
    for (int i = 0; i < f.length; i++) {
      if (f[i].equals(flavor)) {
        return true;
      }
    }
    return false;
  }

  public Object getTransferData(DataFlavor flavor)
    throws UnsupportedFlavorException, IOException {
    if (!isDataFlavorSupported(flavor)) {
      throw new UnsupportedFlavorException(flavor);
    }
    if (debugLevel > 0) {
      logDebug("COPY: flavor = " + flavor.getMimeType());
    }
    if (flavor.equals(DataFlavor.stringFlavor)) {
      return super.getTransferData(flavor);
    }
    if (flavor.equals(PLAIN_TEXT_FLAVOR)) {
      String s = (String) super.getTransferData(DataFlavor.stringFlavor);
      return new ByteArrayInputStream(s.getBytes("UTF-16"));
    }
    if (flavor.equals(MOLECULE_FLAVOR)) {
      return molecule;
    }
    if (flavor.equals(DataFlavor.imageFlavor)) {
      return paintImage();
    }
    for (int i = 0; i < TEXT_FLAVORS.length; i++) {
      if (flavor.equals(TEXT_FLAVORS[i])) {
        byte[] bytes = molecule.toBinFormat(TEXT_FORMATS[i]);
        if (bytes == null) {
          throw new IOException("Cannot convert molecule to " + TEXT_FORMATS[i]);
        }
        return new ByteArrayInputStream(bytes);
      }
    }
    throw new UnsupportedFlavorException(flavor);
  }

  /**
   * The molecule painted at the copying painter's scale on its background.
   */
  private BufferedImage paintImage() {
    MolPainter p = new MolPainter(painter.getCommon());
    p.setBoundsFor(molecule, false);
    p.setScale(painter.getScale());
    Rectangle r = p.getBounds();
    Dimension d = new Dimension(Math.max(r.width, 1), Math.max(r.height, 1));
    p.setScreen(d);
    p.setCentralized(true);
    BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    g.setColor(painter.getCommon().getBackground());
    g.fillRect(0, 0, d.width, d.height);
    p.paintMolecule(g, molecule);
    g.dispose();
    return img;
  }

  // ClipboardOwner

  public void lostOwnership(Clipboard clipboard, Transferable contents) {
  }

  private static void logDebug(String message) {
    System.err.println("datatransfer: " + message);
  }
}
