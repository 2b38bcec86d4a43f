/*
 * Checks how molecules move through Swing data transfer. MolSelection.moleculeFromTransferable
 * turns a Transferable into a Molecule, or into null for blank text; the Transferable is either
 * plain StringSelection text or a MolSelection built for a drag. A sketcher panel started through
 * AppletHost copies a document to its clipboard and reads it back. Panel calls run inside
 * SwingUtilities.invokeAndWait on the event thread, and one-element arrays carry results out of
 * the lambdas, which can only capture effectively final locals.
 */
package beldetia.marvin.common.swing.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import beldetia.marvin.AppletHost;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.InputStream;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MolSelectionTest {

    @Test
    void textFromAnotherProgramIsReadAsAMolecule() {
        Molecule mol = MolSelection.moleculeFromTransferable(new StringSelection("CCO"), 0, null);
        assertNotNull(mol);
        assertEquals(3, mol.getAtomCount());
    }

    @Test
    void textThatIsNoMoleculeGivesNothing() {
        assertNull(MolSelection.moleculeFromTransferable(new StringSelection("  "), 0, null));
    }

    @Test
    void draggedMoleculeArrivesAsACopy() {
        Molecule mol = MolSelection.moleculeFromTransferable(new StringSelection("c1ccccc1"), 0, null);
        MolSelection drag = new MolSelection(mol);
        // The drag selection is set up through its "init" callback before it is read; the argument
        // array starts with the molecule and an Integer zero, followed by two nulls.
        drag.callback("init", new Object[] { mol, Integer.valueOf(0), null, null });

        Molecule dropped = MolSelection.moleculeFromTransferable(drag, 0, null);
        // The drop must give a separate object that still has the six ring carbons.
        assertNotSame(mol, dropped);
        assertEquals(6, dropped.getAtomCount());
    }

    @Test
    void copiedMoleculeIsPastedBack() throws Exception {
        JApplet applet = (JApplet) AppletHost.start("JMSketch", new String[0]);
        MolPanel panel = (MolPanel) applet.getContentPane();
        Molecule mol = MolSelection.moleculeFromTransferable(new StringSelection("CC(=O)O"), 0, null);

        Molecule[] pasted = new Molecule[1];
        SwingUtilities.invokeAndWait(() -> {
            panel.setMClipboardMol(new MDocument(mol), null, "default");
            pasted[0] = panel.getMClipboardMol();
        });
        // Acetic acid from "CC(=O)O" has four heavy atoms and three bonds, and the pasted molecule
        // must be a different object.
        assertNotSame(mol, pasted[0]);
        assertEquals(4, pasted[0].getAtomCount());
        assertEquals(3, pasted[0].getBondCount());
    }

    @Test
    void copiedTextIsOfferedInItsDeclaredCharset() throws Exception {
        JApplet applet = (JApplet) AppletHost.start("JMSketch", new String[0]);
        MolPanel panel = (MolPanel) applet.getContentPane();
        Molecule mol = MolSelection.moleculeFromTransferable(new StringSelection("CCO"), 0, null);

        Transferable[] copied = new Transferable[1];
        SwingUtilities.invokeAndWait(() -> {
            panel.setMClipboardMol(new MDocument(mol), null, "default");
            copied[0] = panel.getMClipboard().getContents(null);
        });
        // The first text/plain flavour that declares a charset decides the test: its byte stream,
        // decoded in that charset, must equal the String flavour.
        for (DataFlavor f : copied[0].getTransferDataFlavors()) {
            if (f.isMimeTypeEqual("text/plain") && f.getParameter("charset") != null) {
                try (InputStream in = (InputStream) copied[0].getTransferData(f)) {
                    assertEquals(copied[0].getTransferData(DataFlavor.stringFlavor),
                            new String(in.readAllBytes(), f.getParameter("charset")));
                }
                return;
            }
        }
        // Reached only when no offered flavour is text/plain with a charset parameter.
        throw new AssertionError("no plain text flavour");
    }
}
