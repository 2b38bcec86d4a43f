/*
 * A titled set of parameter items that a panel lays out together.
 */
package beldetia.marvin.plugin.gui;

public class ParameterGroup {
    String title = null;
    ParameterItem[] items = null;
    ParameterGroup(String title) {
	this.title = title;
    }
}
