/*
 * A parameter chosen as a set of check boxes and reported as the selected choices' values joined
 * by commas. setChoices must run before any other use, because it builds the check list, fills the
 * second component slot and takes the initial selection from the choices' flags.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class MultipleSelectionItem extends ParameterItem {
    public final static char SEPARATOR = ',';
    String label = null;
    CheckList checkList = null;
    Choice[] choices = null;
    int[] selectedIndices = null;
    boolean required = true;

    MultipleSelectionItem(String name, String label) {
	super(name);
	this.label = label;
	components = new Component[] {new JLabel(label), null};
    }
    void setRequired(boolean req) {
	required = req;
    }
    void setChoices(Choice[] choices) {
	this.choices = choices;
	String choiceLabels[] = new String[choices.length];
	int numSel = 0;
	for( int i=0; i<choices.length; i++ ) {
	    choiceLabels[i] = choices[i].label;
	    if( choices[i].selected )
		numSel++;
	}
	selectedIndices = new int[numSel];
	int pos = 0;
	for( int i=0; i<choices.length; i++ )
	    if( choices[i].selected )
		selectedIndices[pos++] = i;
	checkList = new CheckList(choiceLabels);
	checkList.setSelectedIndices(selectedIndices);
	components[1] = checkList;
        checkList.addCheckBoxListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                fireActionEvent();
            }
        });
    }
    /**
     * With choices valued "a", "b" and "c" and boxes 0 and 2 checked, this yields "a,c"; with no
     * selection it yields the empty string.
     */
    public String getValue() {
	int[] sel = checkList.getSelectedIndices();
	String value = "";
	for( int i=0; i<sel.length; i++ ) {
	    if( i > 0 )
		value += SEPARATOR;
	    value += choices[sel[i]].value;
	}
	return value;
    }
    public void readFromComponent() {
	selectedIndices = checkList.getSelectedIndices();
    }
    public void writeToComponent() {
	checkList.setSelectedIndices(selectedIndices);
    }
    public String getLicenseText() {
	if( required ) {
	    if( checkList.getSelectedIndices().length == 0 )
		return label+": no selection";
	}
	return null;
    }
    /**
     * Both sides are wrapped in commas so only whole entries match. For "a,b" the text becomes
     * ",a,b,", so a checked choice valued "b" is found as ",b,", but one valued "ab" is not.
     */
    public boolean matchesValue(String value) {
	value = SEPARATOR+value+SEPARATOR;
	int[] sel = checkList.getSelectedIndices();

	for( int i=0; i<sel.length; i++ )
	    if( value.indexOf(SEPARATOR+
			      choices[sel[i]].value+
			      SEPARATOR) != -1)
		return true;
	return false;
    }
}
