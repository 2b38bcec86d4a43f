/*
 * Shows a template molecule as a sketch button inside a row panel laid out with GridBagLayout,
 * where an "endrow" property on a button's molecule marks the last cell of a grid row. A popup
 * menu offers Properties, which loads a dialog through MarvinModule and caches it in
 * propertiesCallback until dialogClosed clears it, and Remove. findEmptyButton picks the slot for
 * a new template: it shifts contents right in append mode, otherwise it reuses trailing empty
 * buttons or appends one. Moving contents between buttons goes through copyTemplate, and row
 * changes are reported to sketchPanel.templateChanged.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;

public class TemplateButton extends SketchButton implements ActionListener {
    private static final long serialVersionUID = -4018328552466087671L;
    private SketchPanel sketchPanel;

    private CallbackIface propertiesCallback = null;

    private SketchMode sketchMode = null;

    private boolean fresh = true;
    private boolean removable = false;
    private boolean appendMode = false;

    public TemplateButton(String title, SketchPanel sketchPanel, Molecule s) {
        super(title, 2, sketchPanel.getEditor().createSM(s, false, sketchPanel));
        this.sketchPanel = sketchPanel;
    }

    public SketchMode getSketchMode() {
        return sketchMode;
    }

    public void setSketchMode(SketchMode sketchMode) {
        this.sketchMode = sketchMode;
    }

    /**
     * Also transforms the separately held sketchMode's molecule, so it stays in step with the
     * button's own geometry.
     */
    protected void applyTransform(CTransform3D t) {
        super.applyTransform(t);
        if (sketchMode != null) {
            sketchMode.toMolecule().transform(t);
        }
    }

    public void setAppendMode(boolean appendMode) {
        this.appendMode = appendMode;
    }

    /**
     * The title comes from the first Sgroup's subscript when Sgroup ligands exist, and otherwise,
     * or when that subscript is null, from the "abbreviation" property.
     */
    public synchronized void setMolecule(Molecule mol) {
        String title = null;
        if (mol.getSgroupLigands() != null) {
            title = mol.getSgroup(0).getSubscript();
        }
        if (title == null) {
            title = mol.getProperty("abbreviation");
        }
        super.setMolecule(mol);
        setToolTipText(mol.getName());
        setText(title);
        TemplateButton button = this;
        // The first call only initialises the button; each later call notifies the panel if the
        // button is already inside a row.
        if (!fresh) {
            JPanel row = (JPanel) button.getParent();
            if (row != null) {
                sketchPanel.templateChanged(button, row);
            }
        }
        fresh = false;
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    /**
     * AWT raises the popup trigger on press on some platforms and on release on others, so both
     * handlers check it.
     */
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            JPopupMenu pm = createPopupMenu();
            pm.show(this, 0, 0);
        } else {
            super.mousePressed(e);
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            // On release the menu is shown for every button, as on press.
            JPopupMenu pm = createPopupMenu();
            pm.show(this, 0, 0);
        } else {
            super.mouseReleased(e);
        }
    }

    public void actionPerformed(ActionEvent evt) {
        TemplateButton button = this;
        JPanel row = (JPanel) button.getParent();
        String cmd = evt.getActionCommand();
        if (cmd != null) {
            if (cmd.equals("properties")) {
                // The dialog is loaded only once; while propertiesCallback is set, further
                // Properties commands do nothing.
                if (propertiesCallback == null) {
                    CallbackIface callback = (CallbackIface)MarvinModule.load("sketch.swing.TemplatePropertiesDialog",sketchPanel);
                    callback.callback("setSketchPanel", sketchPanel);
                    callback.callback("setTemplateButton", button);
                    propertiesCallback = callback;
                }
            } else if (cmd.equals("remove")) {
                // The row is captured first because removeSelf drops the row's last component, and
                // the repack and notification then work on that row.
                button.removeSelf();
                MolButton.repackWindow(row);
                sketchPanel.templateChanged(button, row);
            }
        }
    }

    /**
     * Appends an empty button, then walks from the end back to this button, copying each template
     * one slot right. Example: row [A,B,C] with this=B becomes [A,B,C,empty], then C goes into the
     * fourth slot, B into the third, and B itself is emptied, giving [A,empty,B,C].
     */
    private void shiftRowContents() {
        addButton();
        TemplateButton lastButton = null;
        Container row = (JPanel) this.getParent();

        TemplateButton b;
        for (int i = row.getComponentCount() - 1; i >= 0; i--) {
            b = (TemplateButton) row.getComponent(i);
            if (lastButton != null) {
                copyTemplate(b, lastButton);
            }
            if (b != this) {
                lastButton = b;
            } else {
                // Clears the content but keeps this slot's row break, and setMolecule refreshes
                // the title and tooltip and notifies the panel.
                Molecule mol = b.getMolecule();
                String endrow = mol.getProperty("endrow");
                mol.clear();
                mol.setProperty("endrow", endrow);
                b.setMolecule(mol);
                break;
            }
        }
    }

    /**
     * Without append mode, scans back over the trailing run of empty buttons and returns its first
     * one. Example: [X,empty,Y,empty,empty] returns the fourth button. If the last button is not
     * empty, a new one is appended and returned.
     */
    public TemplateButton findEmptyButton() {
        if (appendMode) {
            if (!getMolecule().isEmpty()) {
                shiftRowContents();
            }
            return this;
        } else {
            Container row = this.getParent();
            TemplateButton emptyButton = null;
            for (int i = row.getComponentCount() - 1; i >= 0; i--) {
                TemplateButton b = (TemplateButton) row.getComponent(i);
                if (b.getMolecule().isEmpty()) {
                    emptyButton = b;
                } else {
                    break;
                }
            }
            if (emptyButton != null) {
                return emptyButton;
            }
            (((TemplateButton)row.getComponent(row.getComponentCount() - 1))).addButton();
            return ((TemplateButton) row.getComponent(row.getComponentCount() - 1));
        }
    }

    public void relayout() {
        JPanel row = (JPanel) getParent();
        invalidate();
        MolButton.repackWindow(row);
        repaint();
        sketchPanel.templateChanged(this, row);
    }

    /**
     * Replays the row's layout to find the next free cell: x counts columns in the current grid
     * row, y counts finished rows, and width is the widest row seen. Example: [A,B,C(endrow),D]
     * gives width 3 and places the new button at gridx 1, gridy 1.
     */
    private void addButton() {
        JPanel row = (JPanel) this.getParent();
        GridBagLayout gbl = (GridBagLayout) row.getLayout();
        GridBagConstraints gbc;
        MolButton b;
        MolButton last = null;
        int x = 0;
        int y = 0;
        int width = 0;

        for (int i = 0; i < row.getComponentCount(); i++) {
            b = (TemplateButton) row.getComponent(i);
            boolean endrow = b.getMolecule().getProperty("endrow") != null;
            x++;
            if (x > width) {
                width = x;
            }
            if (endrow) {
                x = 0;
                y++;
            }
            last = b;
        }
        b = sketchPanel.createTemplateButton(removable);
        row.add(b);
        gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        gbc.weightx = 1.0;

        // x != 0 means the new button continues the previous button's grid row rather than
        // starting a new one.
        if (last != null && x != 0) {
            last.getMolecule().setProperty("endrow", null);
        }
        // A button that lands in the last column of the widest row is marked as ending its grid
        // row.
        if (gbc.gridx == width - 1) {
            b.getMolecule().setProperty("endrow", "E");
        }
        gbl.setConstraints(b, gbc);
    }

    /**
     * From this button onward, each button receives the next button's template, so the content
     * shifts left and the final component becomes the one to drop. Example: [A,B,C] with this=B
     * copies C into B, and lastidx=2 removes the third button.
     */
    private void removeSelf() {
        Container row = (JPanel) getParent();
        int lastidx = -1;
        TemplateButton b;
        TemplateButton nextButton = null;
        TemplateButton lastButton = null;
        boolean nextButtonFound = false;

        for (int i = 0; i < row.getComponentCount(); i++) {
            b = (TemplateButton) row.getComponent(i);
            lastButton = nextButton;
            if (b == this) {
                nextButtonFound = true;
            }
            if (nextButtonFound) {
                if (lastButton != null) {
                    copyTemplate(b, lastButton);
                }
                nextButton = b;
                lastidx = i;
            }
        }
        // A sole button is never removed; it is emptied and marked as a row end instead.
        if (row.getComponentCount() == 1) {
            Molecule newmol = new Molecule();
            newmol.setProperty("endrow", "E");
            this.setMolecule(newmol);
        } else {
            Window owner = getOwnerWindow();
            row.remove(lastidx);
            boolean other_endrow = false;
            int i = 0;
            // Stops at the first button that still carries a row break.
            while (i < row.getComponentCount() && !other_endrow) {
                Molecule mol = ((TemplateButton) row.getComponent(i)).getMolecule();
                other_endrow = mol.getProperty("endrow") != null;
                i++;
            }
            // If the removal took away the only row break, the new last button ends the row, but
            // only when a top-level window was found.
            if (!other_endrow && owner != null) {
                ((TemplateButton) row.getComponent(row.getComponentCount() - 1)).getMolecule().setProperty("endrow", "E");
            }
        }
    }

    private TemplateButton lastButton() {
        Container row = (JPanel) getParent();
        TemplateButton b = null;
        for (int i = 0; i < row.getComponentCount(); i++) {
            b = (TemplateButton) row.getComponent(i);
        }
        return b;
    }

    /**
     * The target keeps its own "endrow" value, so row breaks stay tied to grid positions and not
     * to the content moved between them.
     */
    private static void copyTemplate(TemplateButton button, TemplateButton newb) {
        Molecule newmol;
        SketchMode newsm;
        String endrow;
        endrow = newb.getMolecule().getProperty("endrow");
        newsm = (SketchMode) button.getMode().clone();
        newmol = newsm.toMolecule();
        newmol.setProperty("endrow", endrow);
        newb.setMode(newsm);
        // Painter bounds are set only for non-empty molecules.
        if (! newmol.isEmpty()) {
        	newb.getPainter().setBoundsFor(newmol, true);
        }
    }

    /**
     * Expects the row three parents up to sit in a JLayeredPane, then a JRootPane, then a Window.
     * Any other arrangement returns null.
     */
    private Window getOwnerWindow() {
        Component parent = null;
        if ((parent = this.getParent().getParent().getParent()) != null && (parent instanceof JLayeredPane) && (parent = parent.getParent()) != null &&
                (parent instanceof JRootPane) && (parent = parent.getParent()) != null && (parent instanceof Window)) {
            return (Window) parent;
        }
        return null;
    }

    private JPopupMenu createPopupMenu() {
        AbstractButton item;

        JPopupMenu template_menu = new JPopupMenu();
        item = new JMenuItem("Properties");
        template_menu.add(item);
        item.setActionCommand("properties");
        item.addActionListener(this);
        TemplateButton button = this;
        JPanel row = (JPanel) button.getParent();
        template_menu.add(item = new JMenuItem("Remove"));
        // Remove is enabled only for removable buttons. Both items are routed to actionPerformed
        // by their action command.
        item.setEnabled(removable);
        item.setActionCommand("remove");
        item.addActionListener(this);
        return template_menu;
    }

    /**
     * Clearing the cached callback makes the next Properties command load a fresh dialog.
     */
    public void dialogClosed(JDialog dlg) {
        propertiesCallback = null;
        sketchPanel.unregWindow(dlg);
    }
}
