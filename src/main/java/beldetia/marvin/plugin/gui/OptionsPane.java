/*
 * A window that shows a handler's parameter panel above a row of buttons and routes each button
 * click to that handler. OK validates through isModified, applies and hides the window. Cancel
 * resets and hides it, and closing the window takes the Cancel route. The optional Display button
 * validates, switches the window to busy and forwards the click to the display listener; it stays
 * unusable until setBusy(true) is called. The frame title is the title argument with " Options"
 * appended.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.plugin.LicenseFieldHandler;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class OptionsPane extends JFrame implements ActionListener, WindowListener {
    private ParameterPanelHandler panelHandler = null;
    private ActionListener displayListener = null;
    private String pluginName = null;
    private String title = null;
    private JButton cancelButton = null;
    private JButton displayButton = null;
    
    public OptionsPane(String pluginName,
		       String title,
		       ParameterPanelHandler panelHandler,
		       ActionListener displayListener) throws PluginException {
        super(title+" Options");

	this.pluginName = pluginName;
	this.panelHandler = panelHandler;
        this.displayListener = displayListener;

	GridBagLayout gridBag = new GridBagLayout();
        getContentPane().setLayout(gridBag);
	
	JPanel contentPanel = createContentPanel();

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.insets.bottom = 5;
        constraints.anchor = GridBagConstraints.NORTHWEST;
	constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(contentPanel, constraints);
        getContentPane().add(contentPanel);

	addWindowListener(this);
	// pack runs last so the size fits the fully built content, which the user then cannot resize.
	setResizable(false);	

	pack();	
    }
	
    private JPanel createContentPanel() throws PluginException {
	JPanel panel = new JPanel();
	{
	    panel.setLayout(new GridBagLayout());

	    GridBagConstraints constraints = new GridBagConstraints();
            constraints.weightx = 1;
            constraints.weighty = 1;
	    constraints.anchor = GridBagConstraints.NORTHWEST;
	    constraints.fill = GridBagConstraints.BOTH;
	    constraints.gridwidth = GridBagConstraints.REMAINDER;

	    // gridy starts at RELATIVE (-1), so this increment puts the handler's panel in row 0 and
	    // the next one puts the buttons in row 1.
	    constraints.gridy++;
	    panel.add(panelHandler.getPanel(), constraints);
	    	    
	    constraints.gridy++;
	    // Zero weights keep the button row at its natural height and leave extra space to the
	    // panel above.
	    constraints.weightx = 0;
            constraints.weighty = 0;
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    panel.add(createButtonPanel(), constraints);
	}
	return(panel);
    }
    private JPanel createButtonPanel() {
	JPanel panel = new JPanel();
	{
	    panel.setLayout(new GridBagLayout());

	    GridBagConstraints constraints = new GridBagConstraints();
	    constraints.insets.top = 5;

	    // The button exists only when a display listener is given, which is why setBusy checks it
	    // for null. Its action command carries the plugin name for the listener.
	    if( displayListener != null ) {
		displayButton = new JButton("Display");
		displayButton.setName("Display");
		displayButton.setActionCommand("plugin_"+pluginName);
		displayButton.addActionListener(this);
		panel.add(displayButton, constraints);
	    }

	    JButton button;
            
	    button = new JButton("OK");
	    button.setName("OK");
	    button.addActionListener(this);
	    panel.add(button, constraints);

	    cancelButton = new JButton("Cancel");
	    cancelButton.setName("Cancel");
            cancelButton.addActionListener(this);
	    panel.add(cancelButton, constraints);
	}
	return(panel);
    }
    
    public String getPluginName() {
        return(pluginName);
    }
    public Properties getProperties() {
        return(panelHandler.getProperties());
    }
    public LicenseFieldHandler getLicenseHandler() {
	return(panelHandler.getLicenseHandler());
    }
    /**
     * Dispatches on the component name set in createButtonPanel, not on the label. isModified
     * doubles as validation: it shows any error dialog itself and returns false, and then the
     * window stays open and nothing is applied.
     */
    public void actionPerformed(ActionEvent ev) {
	Object source = ev.getSource();
	if( source instanceof JComponent ) {
	    String name = ((JComponent) source).getName();
	    if( name != null ) {
		if( name.equals("Display") ) {
		    if( !panelHandler.isModified() )
			return;
		    // Disables Display and shows the wait cursor before handing off, so the button cannot
		    // fire again while the listener works.
		    setBusy(false);
		    // send ACTION event to display units
		    displayListener.actionPerformed(ev);
		} else if( name.equals("OK") ) {
		    if( !panelHandler.isModified() )
			return;
		    panelHandler.apply();
		    setVisible(false);
		} else if( name.equals("Cancel") ) {
		    panelHandler.reset();
		    setVisible(false);
		}
	    }
	}
    }
    // true: normal cursor and enabled display button, false: wait cursor and disabled button
    public void setBusy(boolean flag) {
       	setCursor(Cursor.getPredefinedCursor(flag ? Cursor.DEFAULT_CURSOR : Cursor.WAIT_CURSOR));
	if( displayButton != null )
	    displayButton.setEnabled(flag);
    }
    public void windowOpened(WindowEvent ev) {
    }
    /**
     * Closing goes through the Cancel button, so the panel is reset to its last applied values.
     */
    public void windowClosing(WindowEvent ev) {
	cancelButton.doClick();
    }
    public void windowClosed(WindowEvent ev) {
    }
    public void windowIconified(WindowEvent ev) {
    }
    public void windowDeiconified(WindowEvent ev) {
    }
    public void windowActivated(WindowEvent ev) {
    }
    public void windowDeactivated(WindowEvent ev) {
    }
}
