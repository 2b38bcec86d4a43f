package beldetia.marvin.plugin.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * White, scrollable column of checkboxes, one per label. Box indexes follow the label order.
 */
public class CheckList  extends JPanel {
    private JCheckBox[] checkBoxes = null;

    CheckList(String[] labels) {
        // Constructor requires labels of choices
        setLayout(new GridLayout(1,1));
        JPanel panel = new JPanel();
        JComponent panelView = (JComponent)(new JScrollPane(panel));
	add(panelView);
        panel.setBackground(Color.white);
        panel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = constraints.gridy = 0;
	constraints.anchor = GridBagConstraints.NORTHWEST;

        checkBoxes = new JCheckBox[labels.length];
        for( int i=0; i<labels.length; i++) {
            checkBoxes[i] = new JCheckBox(labels[i]);
            checkBoxes[i].setBackground(Color.white);
	    panel.add(checkBoxes[i], constraints);
	    // Each box goes one grid row lower, so box i sits in row i.
	    constraints.gridy++;
        }

	// Make it bigger to create scrollbars if needed
	Dimension dim = panelView.getPreferredSize();
	// Adds ten pixels each way to the scroll pane's preferred size.
	panelView.setPreferredSize(new Dimension(dim.width+10, dim.height+10));
    }

    // Add a listener to each check box
    public void addCheckBoxListener(ActionListener listener) {
        for( int i=0; i<checkBoxes.length; i++) {
            checkBoxes[i].addActionListener(listener);
	}
    }

    /**
     * Also sets every box, since disabling a Swing panel does not disable its children.
     */
    public void setEnabled(boolean b) {
	super.setEnabled(b);
        for( int i=0; i<checkBoxes.length; i++) {
            checkBoxes[i].setEnabled(b);
	}
    }

    // Set what is selected from an array of indices
    public void setSelectedIndices(int[] indices) {
         // Clear the selection first
        for( int i=0; i<checkBoxes.length; i++)
            checkBoxes[i].setSelected(false);
    
        // Check those for which index is found from array
        for( int i=0; i<indices.length; i++)
            checkBoxes[indices[i]].setSelected( true );
    }

    // Return an array of the indices of the selected checkboxes
    public int[] getSelectedIndices() {
        // Get number of selected checkboxes
        int n = 0;
        // Counts first so the result array is exactly as long as the selection. For example, boxes
        // 0 and 2 of 4 selected give {0, 2}.
        for( int i=0; i<checkBoxes.length; i++)
            if( checkBoxes[i].isSelected() )
                n++;

        // Return indices of selected checkboxes
        int[] ind = new int[n];
	int pos = 0;
        for( int i=0; i<checkBoxes.length; i++)
            if( checkBoxes[i].isSelected() )
                ind[pos++] = i;
	return ind;
    }

    // Return an array of the labels of the selected checkboxes
    public Object[] getSelectedValues() {
	// Labels come back in index order, matching getSelectedIndices.
	int[] ind = getSelectedIndices();
	Object[] values = new Object[ind.length];

	for( int i=0; i<ind.length; i++)
	    values[i] = checkBoxes[ind[i]].getText();
	return values;
    }

    // Return the checkbox object with the given label
    protected JCheckBox findCheckBox(String text) {
	// Returns the first box whose label equals text, or null when none does. With duplicate
	// labels, later boxes are never found.
	for( int i=0; i<checkBoxes.length; i++)
            if( checkBoxes[i].getText().equals(text) )
                return checkBoxes[i];
        return null;
    }
}
