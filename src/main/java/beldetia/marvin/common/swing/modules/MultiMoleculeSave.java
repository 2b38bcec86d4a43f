/*
 * Lets the user save an array of molecules into one text file through a Swing save dialog.
 * callback stores the panel, a file or directory preference and the molecules; "setMols" starts a
 * one-shot Timer whose actionPerformed reopens the dialog while state is STATE_RETRY.
 * runSaveDialog derives the format from the chosen filter or the extension, and prepareOutput
 * converts all molecules to one string and asks about 2D data and overwriting. On STATE_WRITE a
 * child instance copies the fields and writes the file on its own thread. After a successful write
 * the child queues itself on the event thread and copies file, format, directory and molecules
 * back into the parent.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

public class MultiMoleculeSave
  implements CallbackIface, ActionListener, Runnable
{
  /**
   * STATE_IDLE ends the dialog loop, STATE_RETRY reopens the dialog, STATE_WRITE means output is
   * ready to be written.
   */
  private static final int STATE_IDLE = 0;
  private static final int STATE_RETRY = 1;
  private static final int STATE_WRITE = 2;

  /**
   * Set only on child writer instances; the dialog-owning instance keeps null.
   */
  private MultiMoleculeSave parent = null;
  /**
   * Tells the two run() calls apart: false on the worker thread, true when queued back on the
   * event thread.
   */
  private boolean started = false;
  private MolPanel molPanel = null;
  private String formats;
  private File file = null;
  private File directory = null;
  private String format = null;
  private Molecule[] molecules = null;
  private String output = null;
  private int state = STATE_IDLE;

  // + + + + + + + + + + + Generic constructors + + + + + + + + + + + + 

  public MultiMoleculeSave() {
    File dir = null;
    try {
      // If reading user.dir is refused, directory stays null and the chooser opens in its default
      // folder.
      this.directory = new File(System.getProperty("user.dir"));
    } catch(SecurityException e) {
      // use null
    }
  }

  /**
   * Snapshots the parent's fields, including the prepared output and state, and starts writing at
   * once, so the parent must set them before constructing.
   */
  private MultiMoleculeSave(MultiMoleculeSave parent, File file) {
    this.parent = parent;
    this.molPanel = parent.molPanel;
    this.file = file;

    this.directory = parent.directory;
    this.format = parent.format;
    this.molecules = parent.molecules;
    this.output = parent.output;
    this.state = parent.state;
    (new Thread(this)).start();
  }

  // + + + + + + + + + + + + + Public API + + + + + + + + + + + + + + + 

  public Object callback(String cmd, Object arg) {
    if (cmd.equals("setMolPanel")) {
      molPanel = (MolPanel)arg;
    } else if (cmd.equals("setFormats")) {
      this.formats = (String)arg;
    } else if (cmd.equals("setFile")) { // as a preference
      File file = (File) arg;
      // A directory only moves the start folder; a plain file also becomes the preselected file.
      this.file = file.isDirectory() ? null : file;
      updateDirectory(file);
    } else if (cmd.equals("setMols")) {
      molecules = (Molecule[])arg;
      // The 20 ms one-shot Timer fires actionPerformed once on the event dispatch thread, after
      // this call returns.
      Timer timer = new Timer(20, this);
      timer.setRepeats(false);
      timer.start();
    }
    return null;
  }

  // + + + + + + + + + + + + + Private methods + + + + + + + + + + + + + 
  
  private JFileChooser createFileChooser() {
    // Adds one filter per format name; the filter for the last used format becomes the selected
    // one, otherwise accept-all.
    JFileChooser fileChooser =
      (this.directory != null) ? new JFileChooser(this.directory) : new JFileChooser();
    // fixed list of formats; this.formats is not used
    StringTokenizer formats =
      new StringTokenizer("mrv cml mol sdf rdf csmol cssdf csrdf pdb smiles smarts abbrevgroup sybyl xyz");
    FileFilter accept_all = fileChooser.getAcceptAllFileFilter();
    FileFilter preferred = accept_all;
    String format = this.format;
    while(formats.hasMoreTokens()) {
      String formatName = formats.nextToken();
      FileFilter filter = new MolFileFilter(formatName);
      fileChooser.addChoosableFileFilter(filter);
      if(format != null && format.equals(formatName)) {
        preferred = filter;
      }
    }
    fileChooser.setFileFilter(preferred);
    if(this.file != null) {
      fileChooser.setSelectedFile(this.file);
    }
    return fileChooser;
  }
  
  private void updateDirectory(File file) {
    if(file != null) {
      if(file.isDirectory())
        this.directory = file;
      else {
        // A file with no parent path leaves the start folder unchanged.
        String path = file.getParent();
        if(path != null)
          this.directory = new File(path);
      }
    }
  }

  public void actionPerformed(ActionEvent e) {
    if(e.getSource() instanceof Timer) {
      JFileChooser fileChooser = createFileChooser();
      // The same chooser is reused so the user's folder, filter and name survive each retry.
      do {
        runSaveDialog(fileChooser);
      } while(state == STATE_RETRY);
    }
  }

  private void runSaveDialog(JFileChooser fileChooser) {

    int choice = fileChooser.showSaveDialog(molPanel);
    File file;
    // Reset first so that cancelling the dialog, or any path that sets no state, ends the loop.
    this.state = STATE_IDLE;
    if(choice == JFileChooser.APPROVE_OPTION) {
      file = this.file;
      if((file = fileChooser.getSelectedFile()) != null) {
        String format = this.format;
        updateDirectory(file);
        String name = file.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        // Text after the last dot of the lowercased name, e.g. "A.SDF" gives "sdf"; a name without
        // a dot gives null.
        String extension = (dot != -1) ? name.substring(dot + 1) : null;
        MolFileFilter filter = null;

        // A molecule file filter chosen in the dialog decides the format and supplies the
        // extension when the name has none.
        FileFilter selected = fileChooser.getFileFilter();
        if(selected instanceof MolFileFilter) {
          filter = (MolFileFilter)selected;
          format = filter.getFormat();
          if(extension == null) {
            extension = filter.getExtension();
            file = new File(file.getPath()+"."+extension);
          }
        }
        
        // With no extension and the accept-all filter, the last used format is appended as
        // extension, e.g. "out" with mol gives "out.mol"; with no previous format the name stays
        // as is and the error below follows.
        if(extension == null) {
          if(format != null) {
            file = new File(file.getPath()+"."+format);
          }
        } else if(filter == null || !filter.accept(file)) {
          // does not match the chosen filter, must check for a 'legal' extension
          check_extension: if(format != null && format.equals("sybyl") && extension.equals("mol")) {
            // sybyl output may keep the mol extension
          } else {
            // An extension that the chosen filter does not accept picks the format itself when it
            // is in this list, which also holds reaction formats; a sybyl save keeps a mol
            // extension.
            StringTokenizer formats = new StringTokenizer("mrv cml mol rxn "+
                                "sdf rdf csmol csrxn cssdf csrdf pdb "+
                                "smiles smarts abbrevgroup sybyl xyz");
            format = null;
            while(formats.hasMoreTokens()) {
              if(formats.nextToken().equals(extension)) {
                format = extension;
                // Leaving the labelled block skips the reset to null below.
                break check_extension;
              }
            }
            // no match found
            format = null;
          }
          // Short extensions are mapped, e.g. "out.smi" gives smiles; any other extension leaves
          // format null.
          if(format == null) {
            if(extension.equals("smi")) // map short extensions to formats
              format = "smiles";
            else if(extension.equals("sma"))
              format = "smarts";
            else if(extension.equals("syb"))
              format = "sybyl";
            else if(extension.equals("t"))
              format = "cssdf";
          }
        }
        if(format == null) {
          JOptionPane.showMessageDialog(null,
            "Cannot determine output format from extension for file "+
            file.getName(),
            "Unknown output file format",
            JOptionPane.ERROR_MESSAGE);
          // Reopens the dialog so the user can pick another name or filter.
          this.state = STATE_RETRY;
          return;
        }
        // Remembered as the next dialog's preferred filter.
        this.format = format;
        this.state = prepareOutput(file);
        // Only STATE_WRITE passes, so declined dialogs and conversion errors write nothing.
        if(this.state != STATE_IDLE && this.state != STATE_RETRY) { // prepared
          new MultiMoleculeSave(this, file); // writes the file on a separate thread
        }
        // Cleared here; the child already holds its own reference to the text.
        this.output = null;
      }
    }
  }

  public void run() {
    if(started) { // on the event thread: copy state back to the parent
      parent.file = file;
      parent.format = format;
      parent.directory = directory;
      parent.molecules = molecules;
      return;
    }
    // True only after a successful write, so a failed write never updates the parent.
    boolean	doLater = saveIfReady(file);
    // Because this null is copied back in the second phase, a successful save also leaves the
    // parent's molecules null.
    molecules = null;
    if (doLater) {
      started = true;
      SwingUtilities.invokeLater(this);
    }
  }

  private int prepareOutput(File file) {
    Molecule[] mols = molecules;
    output = null;
    // Runs only while format is null, taking the first input format that is not null, else cssdf.
    for(int i = 0; i < mols.length && format == null; ++i) {
      format = mols[i].getInputFormat(); // first non-null input format
    }
    if(format == null) { // default format
      format = "cssdf";
    }
    // The highest dimension among all molecules decides whether the data counts as 2D.
    int dim = 0;
    for(int i = 0; i < mols.length; ++i)
      if(mols[i].getDim() > dim)
        dim = mols[i].getDim();
    // don't save 2D structures in 3D-only formats!
    if(dim <= 2 && (format.equals("xyz") || format.equals("pov"))) {
      String message = "Are you sure you want to save these 2D structures in "+
                       format.toUpperCase()+" format?!?";
      String title = "Don't save 2D molecules in a 3D format";
      int decision =
        JOptionPane.showConfirmDialog(molPanel, message, title,
                                      JOptionPane.YES_NO_CANCEL_OPTION,
                                      JOptionPane.WARNING_MESSAGE);
      if(decision != JOptionPane.YES_OPTION) {
        // Yes continues, No reopens the dialog, Cancel or closing stops.
        return (decision == JOptionPane.NO_OPTION) ? STATE_RETRY : STATE_IDLE;
      }
    }
    try {
      output = formatAll(format);
    }
    catch(SecurityException ex) {
      // Both conversion failures report through the panel, drop the molecules and stop the dialog
      // loop.
      molPanel.firewallError(ex, null);
      molecules = null;
      return(STATE_IDLE);
    }
    catch(Throwable e) {
      String message = "Cannot convert molecule to `"+format+"' format";
      molPanel.error(message, e);
      molecules = null;
      return(STATE_IDLE);
    }
    if(!file.exists()) {
      return(STATE_WRITE);
    }
    else {
      String message =
        "File "+file.getName()+" exists. Overwrite?";
      int b = JOptionPane.showConfirmDialog(molPanel, message,
                                            "File exists",
                                            JOptionPane.YES_NO_OPTION,
                                            JOptionPane.WARNING_MESSAGE);
      // Declining to overwrite reopens the dialog.
      return((b == JOptionPane.YES_OPTION)? STATE_WRITE : STATE_RETRY);
    }
  }

  private boolean saveIfReady(File file) {
    switch(state) {
    case STATE_WRITE:
        // Any other state writes nothing and returns false.
        return(writeText(file, output));
    default:
      return false;
    }
  }

  /**
   * Rewrites line ends: each LF-separated piece is followed by the platform separator, e.g.
   * "a\nb\n" gives "a", separator, "b", separator; an empty output still writes one separator.
   */
  private boolean writeText(File file, String output) {
    String path = file.getPath();
    String nl = System.getProperty("line.separator");
    try {
      FileWriter writer = new FileWriter(path);
      try {
      int current = 0;
      do {
        int newCurrent = output.indexOf((char)10, current);
        if(newCurrent == -1)
          newCurrent = output.length();
        writer.write(output.substring(current, newCurrent));
        writer.write(nl);
        current = newCurrent + 1;
      } while(current < output.length());
      } finally {
        // Closing in finally releases the file even if a write fails; an IOException from either
        // step shows the error dialog.
        writer.close();
      }
    }
    catch(IOException e) {
      JOptionPane.showMessageDialog(molPanel,
        "Cannot write file "+path, "Write error",
        JOptionPane.ERROR_MESSAGE);
      return(false);
    }
    return(true);
  }
  
  /**
   * Concatenates each molecule's text, adding a newline wherever one is missing so records never
   * run together.
   */
  private String formatAll(String format) {
    Molecule[] mols = molecules;
    StringBuffer retval = new StringBuffer();
    for(int i = 0; i < mols.length; ++i) {
      String output = mols[i].toFormat(format);
      retval.append(output);
      if(!output.endsWith("\n")) {
        retval.append('\n');
      }
    }
    return(retval.toString());
  }
}
