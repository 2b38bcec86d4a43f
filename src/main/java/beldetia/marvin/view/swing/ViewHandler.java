package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

/**
 * Handles the molecule cells displayed by a view panel.
 */
public abstract class ViewHandler implements Serializable {

    /**
     * Each cell has a flat index that maps row-major onto a grid of getColumnCount() columns (see
     * ensureDocument).
     */
    protected abstract void reset();

    public void setVerticalScrollbarMaximum(int max) {
    }

    protected abstract void attach(ViewPanel panel, JFrame frame);


    protected abstract void initialize();

    protected abstract void closeAll();


    protected abstract void refresh();


    /**
     * Returns true if loading more documents than there are free cells may add rows to the grid.
     */
    public abstract boolean isGrowable();


    /**
     * Returns the number of cells that the object can handle without re-allocation.
     */
    public abstract int getCount();


    protected abstract void ensureCapacity(int size);


    protected abstract void clearAll();


    /**
     * Returns the number of columns in the table.
     */
    public abstract int getColumnCount();


    protected abstract void setDocument(int index, MDocument doc);


    protected abstract void setRotating(int index, boolean rotating);


    protected abstract MDocument getDocument(int index);


    protected abstract void setDocumentAt(int x, int y, MDocument doc);


    protected abstract MDocument getDocumentAt(int x, int y);


    protected abstract void setPainter(int index, int ic, MolPainter painter);


    public abstract MolPainter getPainter(int mode);


    public abstract void setCenter(int mode, DPoint3 ps);


    public abstract DPoint3 getCenter(int icl);


    protected abstract void assignDocument(MDocument doc, int index);


    public abstract void setPosition(int index, int x, int y);


    public abstract void setBounds(int x, int y, int width, int height);


    public abstract void setOffset(int xpage, int ypage);


    /**
     * Sets the scale (zoom factor).
     */
    protected abstract void setZoom(double z);


    protected abstract void setZoomAt(int row, double z);


    /**
     * Turns on or off the synchronization among pages.
     */
    protected abstract void setSync(boolean flag);


    protected abstract void moveCell(int oldi, int newi);


    public abstract JFrame getFrame(int index);


    protected void onPageChanged(int index) {
    }


    protected abstract void removeAt(int index);


    protected abstract void updateLayout();


    protected abstract void swapPages(int i1, int i2);


    public abstract void setSpinning(int index, boolean spin);


    public abstract ViewCanvas getCanvas(int index);


    protected abstract void closePage(int index);


    protected abstract void moveTo(int x, int y);


    /**
     * The default has no visible cell for the index and reports this with -1.
     */
    public int getVisibleCellIndex(int index) {
        return -1;
    }


    /**
     * The default reports no match with -1.
     */
    public int getAbsoluteCellIndex(int i) {
        return -1;
    }


    public void setBorderWidth(int width) {
    }


    public String getLabel(int index) {
        return null;
    }


    public void setLabel(int index, String label) {
    }


    public void setButtonAction(int index, String action) {
    }


    public void setCheckboxAction(int index, String action) {
    }


    public boolean isCheckboxSelected(int index) {
        return false;
    }


    public void setCheckboxSelected(int index, boolean value) {
    }


    public String getFieldText(int index) {
        return null;
    }


    public void setFieldText(int index, String text) {
    }


    public AbstractButton getButton(int index) {
        return null;
    }


    public AbstractButton getCheckbox(int index) {
        return null;
    }


    /**
     * Returns the index of the cell that has the given checkbox
     * or -1 if not found.
     */
    public int indexOfCheckbox(AbstractButton b) {
        return -1;
    }


    public int indexOfButton(AbstractButton b) {
        return -1;
    }


    protected abstract void setEditable(boolean editable);


    public abstract int getRowCount();


    public abstract int getCellCount();


    public void setPainterScale(int row, MolPainter painter, double z) {
    }


    protected void clearAt(int index) {
    }


    protected void attachButton(MolButton b) {
    }


    /**
     * Makes sure the cell at this flat index holds a document, growing capacity first if the index
     * is past it. An existing document is left as it is. A missing one is replaced by an empty
     * molecule with its center at the origin. The painter and ic arguments are not used here.
     */
    public void ensureDocument(MolPainterCommon painter, int ic, int index) {
        int ncmax = getCount();
        if (index >= ncmax) {
            // Capacity is a count, so index + 1 is needed for the index itself to be valid.
            ensureCapacity(index + 1);
            ncmax = getCount();
        }

        // Splits the flat index row-major: with 4 columns, index 9 gives iy = 2 and ix = 1. A
        // column count of zero throws ArithmeticException.
        int nxw = getColumnCount();
        int iy = index / nxw;
        int ix = index - iy * nxw;

        MDocument doc = null;
        if (iy < ncmax) {
            doc = getDocumentAt(iy, ix);
        }
        if (doc == null) {
            // no document there, create one
            setDocumentAt(iy, ix, new MDocument(new Molecule()));
            // Only a newly created document gets its center reset, and an existing one keeps its
            // center.
            setCenter(index, new DPoint3());
        }
    }


    protected void onRemove(int index) {
    }


    public void setScrollbarsValue(int h, int v) {
    }


    /**
     * The defaults below return {-1, -1} to mean the scrollbar maximum, minimum or value is not known.
     */
    public int[] getScrollbarsMax() {
        return new int[]{-1, -1};
    }


    public int[] getScrollbarsMin() {
        return new int[]{-1, -1};
    }


    public int[] getScrollbarsValue() {
        return new int[]{-1, -1};
    }


    /**
     * Called before the cell at this index becomes the selected one; returns true if the
     * selection should change to it.
     */
    public abstract boolean prepareSelection(int index);


    public abstract void setActive(int index);


    public abstract int getIndex(int index);


    public int getMode() {
        return 0;
    }


    /**
     * -1 means no scale is known for this cell.
     */
    public double getScale(int row, int col) {
        return -1;
    }


    protected static void releaseCanvas(ViewCanvas canvas) {
        canvas.release();
    }

}
