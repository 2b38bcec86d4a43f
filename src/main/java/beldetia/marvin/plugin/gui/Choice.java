/*
 * Holds one selectable option: submitted value, displayed label and initial selection.
 */
package beldetia.marvin.plugin.gui;

public class Choice {
    String value = null;
    String label = null;
    boolean selected = false;
    
    Choice(String value, String label, boolean selected) {
	this.value = value;
	this.label = label;
	this.selected = selected;
    }
}
