/*
 * A plain holder for a tab's title, which is null for the root tab, and for its groups.
 */
package beldetia.marvin.plugin.gui;

public class ParameterTab {
	 
	String title = null;
	ParameterGroup[] groups = null;

	ParameterTab(String title) {
		this.title = title;
	}
}
