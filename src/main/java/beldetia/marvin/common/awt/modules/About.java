/*
 * Builds and shows an About window when its callback gets "show" with a molecule panel as
 * argument. A banner and styled text lines sit above a row of buttons, where Help Contents and
 * Quick Help appear only if the panel has URLs for them, and a full-width Close button sits below.
 * Page buttons open their page in a new browser window through the panel's applet context; Close
 * and window destruction hide the window and unregister it from the panel.
 */
package beldetia.marvin.common.awt.modules;

import beldetia.marvin.common.awt.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * The About module brings up the About dialog window.
 *
 */
public class About extends Frame implements CallbackIface {

	private MolPanel panel;
	private Button closeButton;
	private Button beldeTiaButton;
	private Button helpButton;
	private Button quickHelpButton;
	private Button marvinButton;

	public Object callback(String cmd, Object arg) {
		Button button;

		if (cmd.equals("show")) {
			// The panel is kept for later events; action and handleEvent call it, so they rely on
			// "show" having run first.
			panel = (MolPanel) arg;

			boolean showHelp = (panel.getHelpURL() != null);
			boolean showQuickHelp = (panel.getQuickHelpURL() != null);

			String name = panel.getProgName();

			setTitle("About " + name + " " + "4.0.5");
			setBackground(new Color(0xe0e0e0));
			setForeground(new Color(0x404040));

			GridBagLayout gbl = new GridBagLayout();
			setLayout(gbl);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = gbc.gridy = 0;
			// Spans every column of the button row below, e.g. 4 when both help URLs exist and 2
			// when neither does.
			gbc.gridwidth = 2 + (showHelp ? 1 : 0) + (showQuickHelp ? 1 : 0);
			gbc.weightx = 1.;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.CENTER;

			Font fBanner = new Font("Times", Font.BOLD, 24);
			Font fMajor = new Font("Times", Font.BOLD, 18);
			Font fMinor = new Font("Times", Font.BOLD, 14);
			Font fHighlight = new Font("Times", Font.BOLD, 12);

			Label label = new Label(name + " " + "4.0.5", Label.CENTER);
			label.setFont(fBanner);
			gbl.setConstraints(label, gbc);
			add(label);
			// Tokens come in pairs split at newlines: a label text, then a style marker where "s"
			// picks the 12-point highlight font and any other marker the 14-point font.
			StringTokenizer st = new StringTokenizer(
			    "Java 1.0/AWT version\nn\nCopyright (C) 1998-2006 Examplechem Ltd.\ns\n"
			    + "http://www.examplechem.example/marvin\ns\n", "\n");
			// Each pass takes two tokens, so the text must hold an even number of them or
			// nextToken throws NoSuchElementException.
			while (st.hasMoreTokens()) {
				label = new Label(st.nextToken(), Label.CENTER);
				gbc.gridy++;
				label.setFont(st.nextToken().equals("s") ? fHighlight : fMinor);
				gbl.setConstraints(label, gbc);
				add(label);
			}
			gbc.gridy++;

			gbc.gridwidth = 1;
			if (showHelp) {
				button = helpButton = new Button("Help Contents");
				add(button);
				gbl.setConstraints(button, gbc);
				gbc.gridx++;
			}
			if (showQuickHelp) {
				button = quickHelpButton = new Button("Quick Help");
				add(button);
				gbl.setConstraints(button, gbc);
				gbc.gridx++;
			}
			button = marvinButton = new Button("Marvin");
			add(button);
			gbl.setConstraints(button, gbc);

			gbc.gridx++;
			button = beldeTiaButton = new Button("Examplechem");
			add(button);
			gbl.setConstraints(button, gbc);

			// Close starts a new row at column 0 and spans the same width as the banner.
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridwidth = 2 + (showHelp ? 1 : 0) + (showQuickHelp ? 1 : 0);
			button = closeButton = new Button("Close");
			add(button);
			gbl.setConstraints(button, gbc);
			pack();

			panel.showWindow(this);
			return null;
		}
		return null;
	}

	public boolean handleEvent(Event e) {
		if (e.id == Event.WINDOW_DESTROY) {
			panel.hideWindow(this);
			panel.unregWindow(this);
			return true;
		}
		return super.handleEvent(e);
	}

	/**
	 * Maps the pressed button to a page address, with the help buttons taking the panel's URLs;
	 * Close leaves url null, so nothing opens. Returns true for every action.
	 */
	public boolean action(Event e, Object o) {
		Object target = e.target;
		URL url = null;
		try {
			if (target == closeButton) {
				panel.hideWindow(this);
				panel.unregWindow(this);
			} else if (target == beldeTiaButton) {
				url = new URL("http://www.examplechem.example");
			} else if (target == marvinButton) {
				url = new URL("http://www.examplechem.example/marvin");
			} else if (target == helpButton) {
				url = panel.getHelpURL();
			} else if (target == quickHelpButton) {
				url = panel.getQuickHelpURL();
			}
		} catch (MalformedURLException err) { }
		// A malformed address also leaves url null, so no page is opened.
		if (url != null)
			panel.getApplet().getAppletContext().showDocument(url, "_blank");

		return true;
	}

}
