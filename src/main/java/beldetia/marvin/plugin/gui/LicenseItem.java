/*
 * A password-style license key field that also serves as the panel's license handler. Its
 * getLicenseText acts as a validator: null means no error, and a string is the message to show.
 * Pressing Enter stores the text and notifies dependent items.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.LicenseFieldHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPasswordField;

public class LicenseItem extends TextItem implements LicenseFieldHandler {
    public final static String LICENSE_NAME = "LICENSE";
    private PluginFactory.PluginRecord pluginRecord = null;
    LicenseItem(String value) {
	super(LICENSE_NAME, value, null);
    }
    protected void createTextField(String value) {
	textField = new JPasswordField(value, 8);
	textField.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ev) {
		readFromComponent();
		fireActionEvent();
	    }
	});
    }
    public void setPluginRecord(PluginFactory.PluginRecord record) {
	pluginRecord = record;
    }
    public String readValue() {
	return getValue();
    }
    public void setLicenseText(String text) {
	textField.setText(text);
	readFromComponent();
    }
    public void setFieldEnabled(boolean enabled) {
	setComponentsEnabled(enabled);
    }
    /**
     * Returns null without checking when a dependency disables the item, the field is empty or no
     * plugin record is set. If the plugin's validators already pass, the stored text is restored
     * and the field locked. Otherwise a key that registerLicense accepts is stored and locked.
     */
    public String getLicenseText() {
	String text = textField.getText();
	if( !isActive() || text == null || text.length() == 0 || pluginRecord == null )
	    return null;
	try {
	    CalculatorPlugin plugin = pluginRecord.getPlugin();
	    if( plugin.checkValidators() ) {
		writeToComponent();
		setFieldEnabled(false);
		return null;
	    }
	    if( plugin.registerLicense(text) ) {
		setFieldEnabled(false);
		readFromComponent();
		return null;
	    }
	    return "Invalid license key.";
	} catch (PluginException e) {
	    return "Could not load plugin for license key setting: "+e.getMessage();
	}
    }
}
