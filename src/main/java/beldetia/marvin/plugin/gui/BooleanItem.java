/*
 * A check-box parameter: the box holds the live state and value the committed one, which
 * readFromComponent and writeToComponent copy between. getValue reports the box as "true" or
 * "false", and each click notifies dependent items.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class BooleanItem extends ParameterItem {
    JCheckBox checkBox = null;
    boolean value = false;
    BooleanItem(String name, String label, boolean value) {
	super(name);
	this.value = value;
        checkBox = new JCheckBox(label, value);
        components = new Component[] {checkBox};
	checkBox.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ev) {
		fireActionEvent();
	    }
	});
    }
    public String getValue() {
	return checkBox.isSelected() ? "true" : "false";
    }
    public void readFromComponent() {
	value = checkBox.isSelected();
    }
    public void writeToComponent() {
        checkBox.setSelected(value);
    }
}
