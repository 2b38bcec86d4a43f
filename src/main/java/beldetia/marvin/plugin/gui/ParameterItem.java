/*
 * Base class for one parameter: a name, the widgets that show it and a stored value kept apart
 * from those widgets. Items also listen to each other. A change fires an event with the item as
 * its source, and a dependent item compares the source's value with the value it requires, staying
 * disabled while they differ.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public abstract class ParameterItem implements ActionListener {
    protected String name = null;
    Component[] components = null;
    /**
     * Maps each controlling item's name to the value that item must have for this one to be
     * enabled.
     */
    Properties dependencies = null;
    ArrayList listeners = null;
    /**
     * The item currently keeping this one disabled; null means enabled.
     */
    ParameterItem controller = null;

    public ParameterItem(String name) {
        this.name = name;
    }
    public final String getName() {
        return(name);
    }
    public final Component[] getComponents() {
	return(components);
    }
    public abstract String getValue();
    public abstract void readFromComponent();
    public abstract void writeToComponent();
    public String getLicenseText() {
	return null;
    }
    public boolean matchesValue(String valueStr) {
	return valueStr.equals(getValue());
    }

    public void addDependency(String depend, String value) {
	if( dependencies == null )
	    dependencies = new Properties();
	dependencies.setProperty(depend, value);
    }

    public void setComponentsEnabled(boolean enabled) {
        for( int i=0; i<components.length; i++ )
            components[i].setEnabled(enabled);
    }

    public boolean isActive() {
	return(controller == null);
    }

    /**
     * Only the first mismatching controller is recorded, and only it can re-enable the item. For
     * example, with a dependency on A = "true", A reporting "false" disables this item and A
     * reporting "true" restores it.
     */
    public void actionPerformed(ActionEvent ev) {
	Object source = ev.getSource();
	if( source instanceof ParameterItem ) {
	    ParameterItem pi = (ParameterItem) source;
	    String value = dependencies.getProperty(pi.getName());
	    if( value == null )
		return;
	    if( pi.matchesValue(value) ) {
		if( controller == pi ) {
		    setComponentsEnabled(true);
		    controller = null;
		}
	    } else if( controller == null ) {
		setComponentsEnabled(false);
		controller = pi;
	    }
	}
    }

    public void addListener(ActionListener listener) {
	if( listeners == null )
	    listeners = new ArrayList();
	listeners.add(listener);
    }

    protected final void fireActionEvent() {
        if( listeners == null )
	    return;

        ActionEvent ev = new ActionEvent(this,
					 0,
					 null);

	Iterator iter = listeners.iterator();
	while( iter.hasNext() ) {
	    ActionListener listener = (ActionListener) iter.next();
            listener.actionPerformed(ev);
	}
    }
}
