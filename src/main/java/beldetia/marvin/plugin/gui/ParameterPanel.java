/*
 * Builds the parameter form from an optional main tab and optional tabs of groups, keeping every
 * item in one flat list in layout order. It keeps two value snapshots. defaults is taken at
 * construction and after each apply; currval is refreshed from the widgets whenever properties are
 * asked for while the panel is showing. apply copies widget states into the items, reset copies
 * them back, and isModified validates the active items.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.plugin.LicenseFieldHandler;
import beldetia.marvin.plugin.ParameterPanelHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ParameterPanel extends JPanel implements ParameterPanelHandler {
    private ParameterItem[] items = null;
    private LicenseItem licItem = null;
    private Properties defaults = new Properties();
    private Properties currval = new Properties();

    public ParameterPanel(ParameterTab mainTab, ParameterTab[] tabs) {
	this.setLayout(new BorderLayout());
	ArrayList itemList = new ArrayList();
	    
	if( mainTab != null ) {
	    JPanel panel = new JPanel();
	    addTabContent(panel, mainTab, itemList);
	    // With tabs present, the main tab sits below them; on its own it fills the panel.
	    add(panel, tabs != null ? BorderLayout.SOUTH : BorderLayout.CENTER);
	}

	if( tabs != null ) {
	    JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
	    for( int i = 0; i < tabs.length; i++ ) {
		JPanel panel = new JPanel();
		addTabContent(panel, tabs[i], itemList);
		tabbedPane.add(tabs[i].title, panel);
	    }
	    Dimension d = tabbedPane.getPreferredSize();
	    // Makes the tab strip at least 80 pixels wide per tab, so five tabs get 400 pixels when
	    // the preferred width is smaller.
	    int pw = Math.max(tabs.length*80, d.width);
	    tabbedPane.setPreferredSize(new Dimension(pw, d.height));
	    add(tabbedPane, BorderLayout.CENTER);
	}

	items = new ParameterItem[itemList.size()];
	itemList.toArray(items);
	
	// The list must be complete before linkDependencies resolves names across all tabs.
	collectValues(defaults);
	linkDependencies();
    }
	
    private void addTabContent(JPanel tabContent, ParameterTab tab, ArrayList itemList) {
	tabContent.setLayout(new GridBagLayout());

	GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1;
        constraints.weighty = 1;
	constraints.anchor = GridBagConstraints.NORTHWEST;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.gridwidth = GridBagConstraints.REMAINDER;

	for( int i=0; i<tab.groups.length; i++ ) {
	    ParameterGroup grp = tab.groups[i];
	    itemList.addAll(Arrays.asList(grp.items));
	    constraints.gridy++;
	    JPanel panel = new JPanel();
	    addGroupContent(panel, grp);
	    tabContent.add(panel, constraints);
	}	
    }

    private void addGroupContent(JPanel panel, ParameterGroup grp) {
	if( grp.title != null ) {
	    panel.setBorder(BorderFactory.createTitledBorder(grp.title));
	}
	panel.setLayout(new GridBagLayout());

	GridBagConstraints constraints = new GridBagConstraints();
	constraints.insets.top = 5;
	constraints.insets.left = 5;
	constraints.insets.right = 5;
	constraints.insets.bottom = 0;
	constraints.anchor = GridBagConstraints.NORTHWEST;
	constraints.fill = GridBagConstraints.HORIZONTAL;

	ParameterItem[] items = grp.items;
	for( int i=0; i<items.length; i++ ) {
	    Component[] cmp = items[i].getComponents();
	    for( int j=0; j<cmp.length; j++ ) {
		// Each item's components share one row, and the last one ends the row so the next item
		// starts below it.
		constraints.gridwidth = j == cmp.length-1 ? GridBagConstraints.REMAINDER : 1;
		// isAssignableFrom is true only when the component's class is JTextField or one of its
		// superclasses. Such fields stretch across the row, while labels, check boxes and password
		// fields keep their natural width.
		constraints.fill = cmp[j].getClass().isAssignableFrom(
			textFieldClass == null ? (textFieldClass = loadClass("javax.swing.JTextField")) : textFieldClass)
		    ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		// weightx equals the column index, so the first component takes no extra width and later
		// ones take it.
		constraints.weightx = j;
		panel.add(cmp[j], constraints);
	    }
	    // If several items are LicenseItems, the last one laid out becomes the license handler.
	    if( items[i] instanceof LicenseItem )
		licItem = (LicenseItem) items[i];
	}
    }
	
    private void collectValues(Properties props) {
	for( int i=0; i<items.length; i++)
	    props.put(items[i].getName(), items[i].getValue());
    }
	
    /**
     * The first item with a matching name gets this item as a listener, and a name that matches no
     * item is ignored. Firing every item afterwards sets each dependent item's initial enabled
     * state.
     */
    private void linkDependencies() {
	for( int i=0; i<items.length; i++) {
	    if( items[i].dependencies != null ) {
		Enumeration enm = items[i].dependencies.keys();
		while( enm.hasMoreElements() ) {
		    String depend = (String) enm.nextElement();
		    for( int j=0; j<items.length; j++ ) {
			if( items[j].getName().equals(depend) ) {
			    items[j].addListener(items[i]);
			    break;
			}
		    }
		}	
	    }
	}

	for( int i=0; i<items.length; i++ )
	    items[i].fireActionEvent();
    }

    public Component getPanel() {
	return this;
    }

    public LicenseFieldHandler getLicenseHandler() {
        return licItem;
    }

    public Properties getProperties() {
	// While the panel is visible, the widgets' live values are returned; otherwise the snapshot
	// from construction or the last apply is returned.
	if( isShowing() ) {
	    collectValues(currval);
	    return currval;
	}
        return defaults;
    }
    
    public void apply() {
	for( int i=0; i<items.length; i++)
	    items[i].readFromComponent();
	collectValues(defaults);
    }

    public void reset() {
	for( int i=0; i<items.length; i++)
	    items[i].writeToComponent();
    }

    /**
     * Collects the messages from each active item's getLicenseText, one per line, into a single
     * error dialog. Disabled items are skipped, so a field turned off by a dependency is never
     * rejected.
     */
    public boolean isModified() {
	String errorMsg = null;
	for( int i=0; i<items.length; i++ )
	    if( items[i].isActive() ) {
		String str = items[i].getLicenseText();
		if( str != null ) {
		    if( errorMsg == null )
			errorMsg = str;
		    else
			errorMsg += "\n"+str;
		}
	    }

	if( errorMsg != null ) {
	    JOptionPane.showMessageDialog(this,
					  errorMsg,
					  "Error",
                                          JOptionPane.ERROR_MESSAGE);
	    return false;
	}
	return true;
    }

    static Class textFieldClass;

    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch( ClassNotFoundException e ) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
