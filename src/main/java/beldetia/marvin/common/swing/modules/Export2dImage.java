/*
 * Turns one or more images, such as the frames of an animation, into encoded bytes through an
 * ImageExport module, then saves each one to its own numbered file or posts it. modfunc takes the
 * images, module and format from a Hashtable and starts saving. createExportImage builds a
 * per-file instance that copies the images and module, asks whether to write several files and
 * whether to overwrite the first one, and records a refusal that isExportPossible reports. run
 * passes the images to writeImages, which names each file with buildFileName, asks about later
 * existing files, and writes or posts the frames in order.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.modules.ImageExport;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class Export2dImage extends ExportImage implements Runnable {

    // answers of the overwrite question
    private static final int ANSWER_YES = 0;
    private static final int ANSWER_ALL = 1;
    private static final int ANSWER_NO = 2;
    /**
     * ANSWER_NO and ANSWER_CANCEL are only passed to askOverwrite as the refusal code; callers
     * treat any answer other than 0 or 1 as a refusal.
     */
    private static final int ANSWER_CANCEL = 3;

    /**
     * Frames to export, filled by modfunc and copied into per-file instances; each element goes to
     * the export module, and only an Image first element gets a progress dialog.
     */
    private Object[] images = null;
    private ImageExport exportModule;
    /**
     * Set when the user picks All, which skips the overwrite question for every remaining frame of
     * this instance.
     */
    private boolean overwriteAll = false;
    /**
     * Set when the user declines the multi-file or overwrite question; isExportPossible returns
     * its opposite.
     */
    private boolean exportBlocked = false;

    public Export2dImage() {
    }

    /**
     * Builds the instance for one chosen file name and asks its questions up front, so a refusal
     * can stop the export before any frame is written.
     */
    private Export2dImage (Export2dImage parent, String file) {
        super(parent, file);
        images = parent.images;
        exportModule = parent.exportModule;
        // For several frames the dialog lists the first and last names, plus the middle name for
        // exactly three frames or an ellipsis for more; e.g. a.png with 12 frames shows a00.png,
        // ..., a11.png.
        if (images.length > 1) {
            StringBuffer sb = new StringBuffer();
            sb.append("You are saving an animation into multiple image files:").append('\n');
            sb.append((new File(buildFileName(file, 0, images.length))).getName()).append('\n');
            if (images.length == 3) {
                sb.append((new File(buildFileName(file, 1, images.length))).getName()).append('\n');
            }
            else if (images.length > 3){
                sb.append("...\n");
            }
            sb.append((new File(buildFileName(file, images.length-1, images.length))).getName()).append('\n');
            sb.append('\n');
            sb.append("Do you want to continue?");
            if (JOptionPane.showConfirmDialog(getMolPanel(),
                        sb.toString(),
                        "Save multiple image files?",
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                // Declining returns here, so the overwrite question is never asked.
                exportBlocked = true;
                return;
            }
        }

        // check for existing file (task 0: save to file)
        String first = buildFileName(file, 0, images.length);
        File fFirst = new File(first);
        // Only the first numbered file is checked here; writeImages skips the question for frame 0
        // and asks about later frames one at a time. All sets overwriteAll, while No or closing
        // the dialog blocks the export.
        if ((getTask() == 0) && fFirst.exists()) {
            int answer = askOverwrite(fFirst, (images.length>1),
                    "No",
                    ANSWER_NO);
            if (answer == 1) {
                overwriteAll = true;
            }
            else if (answer != 0) {
                exportBlocked = true;
                return;
            }
        }
    }


    /**
     * images and exportModule must be set before saveImage, because instances made by
     * createExportImage copy them from this one. Any argument that is not a Hashtable does
     * nothing, and null is always returned.
     */
    public Object modfunc(Object data) {
        if (data instanceof Hashtable) {
            Hashtable dict = (Hashtable) data;

            images = (Object[]) dict.get("images");
            exportModule = (ImageExport) dict.get("exportModule");

            String format = (String) dict.get("format");
            // let the export module adjust the format name; without one, writeImages loads the
            // format's module by name
            if (exportModule != null) {
                dict.put("format", exportModule.modifyFormat(format));
            }

            super.modfunc(dict);

            saveImage();
        }
        return null;
    }

    // Runnable interface used internally
    public void run() {
        // Nothing is written until modfunc has supplied the frames.
        if (images == null) {
            return;
        }

        writeImages(images, imageFile);
    }


    /**
     * Returns null unless the first frame is an Image. For a 300x200 frame the title starts
     * "Creating 300x200 ", followed by the upper-cased format of the file filter.
     */
    public MProgressMonitor createMProgressMonitor() {
        MDialogProgressMonitor mpm = null;
    // Image.getWidth(null) and getHeight(null) give -1 while the size is not yet known; the title
    // uses the first frame's size even when writeImages calls this for later frames.
    if (images[0] instanceof Image) {
        Image img = (Image) images[0];

        StringBuffer title = new StringBuffer();
        title.append("Creating ");
        title.append(img.getWidth(null));
        title.append('x');
        title.append(img.getHeight(null));
        title.append(" ");
        title.append(getFileFilter().getFormat().toUpperCase());

        mpm = new MDialogProgressMonitor(getMolPanel(), title.toString());
    }
    return mpm;
    }


    /*
        numbered file name of an animation frame
    */
    private String buildFileName(String file, int no, int total) {
        // A single image keeps the chosen name unchanged.
        if (total == 1) {
            return file;
        }

        int point = file.lastIndexOf('.');

        // a point followed by a non-alphanumeric character is not an extension separator
        for (int i = point + 1; i < file.length(); i++) {
            char ch = file.charAt(i);
            if (!(( ch >= 'a' && ch <= 'z') || ( ch >= 'A' && ch <= 'Z')
                            || (ch >= '0' && ch <= '9'))) {
                point = file.length();
                break;
            }
        }
        if (point < 0) {
            point = file.length();
        }

        // The number is zero-padded to the digit count of total-1: for anim.png, frame 3 of 12
        // gives 0000000003 cut to 03, so anim03.png; dir.v2/out has a slash after its last point,
        // so the number goes at the end, giving dir.v2/out03.
        String nrStr = "000000000" + no;
        String digits = String.valueOf(total - 1);
        int len = digits.length();
        nrStr = nrStr.substring(nrStr.length() - len);
        String base = file.substring(0, point);
        // a name already ends with digit?
        if (base.length() > 0) {
            char ch = base.charAt(base.length()-1);
            if (ch >= '0' && ch <= '9') {
                // A dash keeps an existing trailing digit apart from the frame number, e.g.
                // frame1.png with 12 frames becomes frame1-00.png for frame 0.
                base += "-";
            }
        }
        file = base + nrStr + file.substring(point);

        return file;
    }

    /**
     * Returns true when every frame was handled or the user stopped at a later overwrite question,
     * and false on a cancel or a write error. A frame whose export fails is reported and skipped.
     */
    private boolean writeImages(Object[] images, String file) {
        String format = getFileFilter().getFormat();
        String oFile = file;
        int task = getTask();
        ProgressMonitor progressMonitor = null;

        try {

            if (exportModule == null) {
                // The module name capitalises the format, so png and PNG both load PngExport.
                exportModule = (ImageExport) MarvinModule.load(format.substring(0, 1).toUpperCase()
                                + format.substring(1).toLowerCase() + "Export", null);
            }

            // A progress monitor exists only for more than one frame; every later use checks for
            // null except the overwrite branch, which is reached only when i is nonzero and so
            // several frames exist.
            if (images.length > 1) {
                progressMonitor =
                        new ProgressMonitor(getMolPanel(),
                        "Creating " + format.toUpperCase() + " files for " + images.length + " images",
                        null, 0, images.length);
            }

            for (int i = 0; i < images.length; i++) {

                oFile = buildFileName(file, i, images.length);

                File f = new File(oFile);

                // If a file with the same name found and it is not the first one
                // ask if we want to overwrite it.
                if ((i != 0) && (task == 0) && f.exists() && !overwriteAll) {
                    
                    // the last button reads "Cancel" here
                    int answer = askOverwrite(f, (images.length > 1),
                            "Cancel",
                            ANSWER_CANCEL);
                    if (answer == 1) {
                        overwriteAll = true;
                    }
                    else if (answer != 0) {
                        // if Cancel is pressed the remaining images are lost...
                        progressMonitor.setProgress(images.length);
                        // i is never 0 here, so this returns true, and the frames already written
                        // stay on disk.
                        return (i>0)?true:false;
                    }
                }
                
                if (progressMonitor != null) {
                    progressMonitor.setProgress(i);
                }

                byte[] bytes = null;
                // A new per-frame progress dialog, or null when the first frame is not an Image.
                MProgressMonitor mpm = createMProgressMonitor();

                try {
                    // On an IOException the error is shown and bytes stays null, so after the
                    // cancel checks this frame is skipped.
                    bytes = exportModule.doExportImage(images[i], mpm);
                } catch (IOException ioe) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Cannot export image in ");
                    sb.append(format).append(" format:\n");
                    sb.append(ioe.toString());
                    JOptionPane.showMessageDialog(getMolPanel(),
                            sb.toString(),
                            format + " export error",
                            JOptionPane.ERROR_MESSAGE);
                }

                // Cancel in either the overall monitor or the per-frame dialog ends the loop with
                // false; frames already written remain.
                boolean cancelled = false;
                if (progressMonitor != null) {
                    if (progressMonitor.isCanceled()) {
                        cancelled = true;
                    }
                }
                if (mpm != null) {
                    if (mpm.isCanceled()) {
                        cancelled = true;
                    }
                }
                if (cancelled) {
                    if (progressMonitor != null) {
                        progressMonitor.setProgress(images.length);
                    }
                    return false;
                }

                if (bytes == null) {
                    continue;
                }

                // task 1: post the data, task 0: save to file
                if (task == 1) {
                    // Posting uses the numbered frame name, e.g. anim03.png.
                    postData(oFile, bytes, format);
                }
                else if (task == 0) {
                    if (i == 0) {
                        // The panel's image file is set once, to the unnumbered name the user
                        // chose, before the first frame is written.
                        getMolPanel().setImageFile(new File(file));
                    }
                    OutputStream stream = null;
                    // A failure to open or write goes to the outer catch, which reports the
                    // numbered name in oFile and ends the whole export.
                    stream = new FileOutputStream(f);
                    try {
                        stream.write(bytes);
                    } finally {
                        stream.close();
                    }
                }
            } // for all images...

            if (progressMonitor != null) {
                progressMonitor.setProgress(images.length);
            }
            return true;
        } catch (IOException ioe) {
            if (progressMonitor != null) {
                progressMonitor.setProgress(images.length);
            }
            JOptionPane.showMessageDialog(getMolPanel(),
                    "Cannot write file " + oFile,
                    "Write error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    /**
     * Shows Yes, All and noButton for several frames, or Yes and noButton for one, with the second
     * button as the default. Returns 0 for Yes, 1 for All, and cancelAnswer for any other choice,
     * including a closed dialog, which gives -1.
     */
    private static int askOverwrite(File f, boolean multiple, String noButton, int cancelAnswer) {
        String[] buttons = new String[multiple ? 3 : 2];
        buttons[0] = "Yes";
        if (multiple) {
            buttons[1] = "All";
            buttons[2] = noButton;
        } else {
            buttons[1] = noButton;
        }
        int answer = JOptionPane.showOptionDialog(null, "File " + f.getName() +
                " exists. Overwrite?", "File exists",
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                buttons, buttons[1]);
        if (answer == JOptionPane.YES_OPTION) {
            return 0;
        }
        else if (!multiple) {
            return cancelAnswer;
        }
        else {
            return (answer == 1)?1:cancelAnswer;
        }
    }

    protected ExportImage createExportImage(String newFile) {
        return new Export2dImage(this, newFile);
    }

    protected boolean isExportPossible() {
        return !exportBlocked;
    }
}
