package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.MarvinModule;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Base of the save and post image modules. modfunc takes the table made by
 * MolPanel.showSaveImageDialog; saveImage asks for the target name and starts the subclass's
 * export of that name in a new thread.
 */
public abstract class ExportImage extends MarvinModule {

    /** target file name, or the posted name */
    protected String imageFile = null;

    private MolPanel molPanel = null;
    private MolFileFilter fileFilter = null;
    private int task = 0;

    public ExportImage() {
    }

    protected ExportImage(ExportImage parent, String file) {
        molPanel = parent.molPanel;
        fileFilter = parent.fileFilter;
        task = parent.task;
        imageFile = file;
    }

    /**
     * Keys: "molPanel", "format" and "task" ("save" or "post"). Subclasses read their own keys.
     */
    public Object modfunc(Object data) {
        Hashtable dict = (Hashtable) data;
        molPanel = (MolPanel) dict.get("molPanel");
        fileFilter = new MolFileFilter((String) dict.get("format"));
        task = "post".equals(dict.get("task")) ? 1 : 0;
        return null;
    }

    protected MolPanel getMolPanel() {
        return molPanel;
    }

    /**
     * 0: save to a file, 1: post to the image save URL.
     */
    protected int getTask() {
        return task;
    }

    protected MolFileFilter getFileFilter() {
        return fileFilter;
    }

    /**
     * Asks for the file name (saving) or derives it from the last image file (posting), then
     * exports in a new thread unless the subclass finds the export impossible.
     */
    protected void saveImage() {
        String ext = fileFilter.getExtension();
        File last = molPanel.getImageFile();
        String path;
        if (task == 0) {
            JFileChooser chooser = new JFileChooser(last != null ? last.getParentFile()
                                                    : molPanel.getDirectory());
            chooser.setFileFilter(fileFilter);
            if (last != null) {
                chooser.setSelectedFile(last);
            }
            if (chooser.showSaveDialog(molPanel) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            path = chooser.getSelectedFile().getPath();
        } else {
            path = (last != null) ? last.getName() : "image";
        }
        // the extension is appended when the name does not end with it
        if (ext.length() != 0 && !path.toLowerCase().endsWith("." + ext)) {
            path += "." + ext;
        }
        ExportImage e = createExportImage(path);
        if (e.isExportPossible()) {
            new Thread((Runnable) e).start();
        }
    }

    /**
     * Posts the data as a multipart form (field "file") to the panel's image save URL, then
     * shows the image show URL in a new browser window.
     */
    protected void postData(String name, byte[] data, String format) {
        URL saveUrl = molPanel.getImageSaveURL();
        if (saveUrl == null) {
            JOptionPane.showMessageDialog(molPanel, "No imageSaveURL parameter is given.",
                    "Cannot post image", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String boundary = "----MarvinImage" + System.currentTimeMillis();
        try {
            HttpURLConnection con = (HttpURLConnection) saveUrl.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            try {
            out.writeBytes("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\""
                    + new File(name).getName() + "\"\r\n"
                    + "Content-Type: " + (format.equals("pov") ? "text/plain" : "image/" + format)
                    + "\r\n\r\n");
            out.write(data);
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            } finally {
                out.close();
            }
            InputStream in = con.getInputStream();
            try {
                while (in.read() >= 0) {
                }
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            molPanel.error("Cannot post image to " + saveUrl, ex);
            return;
        }
        JApplet applet = molPanel.getApplet();
        URL showUrl = molPanel.getImageShowURL();
        if (applet != null && showUrl != null) {
            applet.getAppletContext().showDocument(showUrl, "_blank");
        }
    }

    /**
     * Makes the module that exports to the given name.
     */
    protected abstract ExportImage createExportImage(String newFile);

    /**
     * False when the user declined the export.
     */
    protected abstract boolean isExportPossible();
}
