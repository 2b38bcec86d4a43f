package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Represents a single selection choice item in the parameter dialog.
 *
 */
public class SingleSelectionItem extends ParameterItem {

    /**
     * components[1] stays null until setChoices runs.
     */
    JComboBox comboBox = null;
    Choice[] choices = null;
    int selectedIndex = 0;

    SingleSelectionItem(String code, String label) {
        super(code);
        components = new Component[]{new JLabel(label), null};
    }

    /**
     * If several choices are marked selected, the last one wins; with none marked, the previous
     * index is kept. An empty array fails, because index 0 cannot be selected in an empty combo
     * box.
     */
    void setChoices(Choice[] choices) {
        this.choices = choices;

        String[] labels = new String[choices.length];
        for (int i = 0; i < choices.length; i++) {
            labels[i] = choices[i].label;
            if (choices[i].selected) {
                selectedIndex = i;
            }
        }
        comboBox = new JComboBox(labels);
        comboBox.setSelectedIndex(selectedIndex);
        components[1] = comboBox;

        //adds action listener
        comboBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                fireActionEvent(); //fire ValuesUpdated event
            }
        });

    }

    /**
     * returns the indexed value.
     */
    public String getValue() {
        int index = comboBox.getSelectedIndex();
        return choices[index].value;

    }

    /**
     * selectedIndex holds the kept selection. writeToComponent puts it back, dropping unsaved
     * combo changes.
     */
    public void readFromComponent() {
        selectedIndex = comboBox.getSelectedIndex();
    }

    public void writeToComponent() {
        comboBox.setSelectedIndex(selectedIndex);

    }

    /**
     * returns true if the items matches at least one value string.
     */
    public boolean matchesValue(String value) {
        final char delim = ',';
        // the list is doubled so that its first element is also preceded by a delimiter
        String modValue = value + delim + value + delim;
        String thisValue = delim + this.getValue() + delim;
        return modValue.indexOf(thisValue) != -1;
    }
}
