/*
 * Lets a template button accept a dropped molecule and make it the button's new template.
 * "dragOver" accepts any copy or move. "drop" reads a molecule from the transferable, centers a
 * clone at the origin and copies over the old template's "endrow" property. It then installs the
 * clone as a MoleculeSM mode on the button. When no molecule can be read, an error dialog is shown
 * and the drop completes as failed. "init" must come first, because both getters read dnd.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.JOptionPane;

/*
 *
 *  callback functions and their parameters used by this class:
 *  callback("init", DnD);
 *  callback("dragOver", DropTargetDragEvent);
 *  callback("drop", DropTargetDropEvent);
 */

public class TemplateButtonDnD implements CallbackIface {

    private DnD dnd; // the DnD module


    public Object callback(String cmd, Object param) {
        if (cmd.equals("init"))
            dnd = (DnD)param;
        else if (cmd.equals("dragOver")) {
          //---------------------     dragOver
          DropTargetDragEvent ev = (DropTargetDragEvent)param;
          ev.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        } else if (cmd.equals("drop")) {
          //---------------------     drop
          DropTargetDropEvent ev = (DropTargetDropEvent)param;
          DropTargetContext dtc = ev.getDropTargetContext();
          ev.acceptDrop(ev.getSourceActions());
          Transferable t = ev.getTransferable();

          // receive new molecule
          Molecule mol = MolSelection.moleculeFromTransferable(t, dnd.getDebugLevel(), null);
          if (mol != null) { // dropping is accepted
              mol.valenceCheck();
              TemplateButton button = getButton();
              // Read from the current template before it is replaced, so the new template keeps
              // the same value.
              String endrow_s = button.getMolecule().getProperty("endrow");
              Molecule mol2 = (Molecule)mol.clone();
              // move the molecule's center to the origin
              DPoint3 p0 = mol2.calcCenter();
              CTransform3D tr = new CTransform3D();
              tr.setTranslation(-p0.x, -p0.y, -p0.z);
              mol2.transform(tr);
              mol2.setLocation(new DPoint3(0,0,0));
              mol2.setProperty("endrow", endrow_s);
              // The default "15" is applied only when the dropped molecule has no value of its
              // own.
              if (mol2.getProperty("rotation.unit")==null)
                  mol2.setProperty("rotation.unit", "15");
              button.setMode(new MoleculeSM(getPanel().getEditor(), mol2));
              // Bounds are recomputed before relayout so the button is sized and drawn for the new
              // template.
              button.getPainter().setBoundsFor(mol2, true);
              button.relayout();
              dtc.dropComplete(true);
          } else {  // dropping is rejected
              JOptionPane.showMessageDialog(getPanel(), "Cannot import molecule from this object.", "Cannot drop", JOptionPane.ERROR_MESSAGE);
              dtc.dropComplete(false);
          }
        }
        return null;
    }

    private TemplateButton getButton() {
        return (TemplateButton)dnd.getComponent();
    }

    private SketchPanel getPanel() {
        return (SketchPanel)dnd.getPanel();
    }

}
