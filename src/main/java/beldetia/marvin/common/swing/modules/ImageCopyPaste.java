/*
 * Copies an Image to the system clipboard or reads one from it. modfunc expects an Object array
 * whose first element is copy or paste; for copy the second element is the image, and paste
 * returns the clipboard image. Any other task returns null.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.MarvinModule;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ImageCopyPaste extends MarvinModule implements ClipboardOwner {

    public Object modfunc(Object data) {   
        Object args[] = (Object[]) data;
        String task = (String) args[0];
        
        if (task.equals("copy")) {
            copy((Image) args[1]);
        }
        else
        if (task.equals("paste")) {
            return paste();
        }
        return null;
    }
    
    public void copy(Image img) {
         // The image is wrapped in ImageSelection, and this module is recorded as the clipboard
         // owner.
         ImageSelection imgSel = new ImageSelection(img);
         Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, this);
    }
    
    public Image paste() {
        Image img = null;
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable clipboardContent = clipboard.getContents(this);     
        try {
            // Returns null when the clipboard is empty or holds no image; read errors are printed
            // and also give null.
            if ( (clipboardContent != null) &&
              (clipboardContent.isDataFlavorSupported(ImageSelection.imageFlavor)) ) {
              img = (Image) clipboardContent.getTransferData(ImageSelection.imageFlavor);
            }
        }
        catch (UnsupportedFlavorException ufe){
          System.err.println(ufe);
          ufe.printStackTrace();
        }
        catch (IOException ex){
          System.err.println(ex);
          ex.printStackTrace();
        }

        return img;
    }
    
    public void lostOwnership(Clipboard cb, Transferable tr) {
    }
        
}
