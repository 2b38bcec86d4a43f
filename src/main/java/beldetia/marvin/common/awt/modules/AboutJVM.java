/*
 * Shows a window with a text report of the program name, JVM vendor and version, the browser when
 * its property can be read, the operating system and current heap memory, plus a Close button,
 * when its callback gets "show" with a molecule panel. Close and window destruction both hide the
 * window and unregister it from the panel.
 */
package beldetia.marvin.common.awt.modules;

import beldetia.marvin.common.awt.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.Button;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.TextArea;
import java.net.URL;

/**
 * The About JVM module brings up the About JVM dialog window.
 *
 */
public class AboutJVM extends Frame implements CallbackIface {

	private MolPanel panel;
	private Button closeButton;

	public Object callback(String cmd, Object arg) {
		Button button;

		if (cmd.equals("show")) {
			panel = (MolPanel) arg;
			String name = panel.getProgName();
			Font fMinor = new Font("Times", Font.BOLD, 14);
			setTitle("About JVM");
			GridBagLayout gbl = new GridBagLayout();
			setLayout(gbl);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = gbc.gridy = 0;
			gbc.weightx = 1.;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.CENTER;

			StringBuffer sb = new StringBuffer();
			String jvmVendor = System.getProperty("java.vendor");
			String jvmVersion = System.getProperty("java.version");
			String osArch = System.getProperty("os.arch");
			String osName = System.getProperty("os.name");
			String osVersion = System.getProperty("os.version");
			String browserName = null;
			String browserVersion = "";
			// Reading browser properties may be denied; on SecurityException browserName stays
			// null and the Browser line is left out, as it also is when the property is unset.
			try {
				browserName = System.getProperty("browser");
				browserVersion = " " + System.getProperty("browser.version");
			} catch (SecurityException allowed) { }

			sb.append(name + " " + "4.0.5");
			sb.append("\nJVM: " + jvmVendor + " Java " + jvmVersion);
			if (browserName != null)
				sb.append("\nBrowser: " + browserName + browserVersion);
			sb.append("\nOS: " + osArch + " " + osName + " " + osVersion + "\n\n");

			// full info
			sb.append(getMemoryInfo());
			sb.append('\n');
			TextArea textArea = new TextArea(sb.toString());
			add(textArea);
			gbl.setConstraints(textArea, gbc);
			gbc.gridy++;
			button = closeButton = new Button("Close");
			add(button);
			gbl.setConstraints(button, gbc);
			pack();

			panel.showWindow(this);
		}
		return null;
	}

	/**
	 *   Memory: 67M total, 24M free
	 */
	private static String getMemoryInfo() {
		// Reports the runtime's current total and free heap in megabytes, e.g. "Memory: 67.0M
		// total, 24.0M free".
		Runtime r = Runtime.getRuntime();
		long freeMemoryLong = r.freeMemory();
		long totalMemoryLong = r.totalMemory();
		String freeMemory = formatMegabytes(freeMemoryLong);
		String totalMemory = formatMegabytes(totalMemoryLong);
		return "Memory: " + totalMemory + "M total, " + freeMemory + "M free";
	}

	/**
	 * Formats a byte count as megabytes, cut to one digit behind the
	 * decimal point unless the number is in exponential form.
	 */
	private static String formatMegabytes(long x) {
		// Divides by 1048576 bytes per megabyte and keeps one fraction digit by cutting, not
		// rounding: 1992294 bytes give 1.89999... and print as 1.8.
		String value = String.valueOf(x / 1048576.0);
		int dot = value.indexOf('.');
		if (dot >= 0 && value.length() > dot + 1) {
			// A non-digit after the dot, such as the E in 9.5367431640625E-5 for 100 bytes, means
			// exponential form, and the text is returned whole.
			for (int i = dot + 1; i < value.length(); ++i) {
				char ch = value.charAt(i);
				if (ch < '0' || '9' < ch)
					return value;
			}
			return value.substring(0, dot + 2);
		}
		return value;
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
	 * Only Close is handled, hiding and unregistering the window; every action returns true.
	 */
	public boolean action(Event e, Object o) {
		Object target = e.target;
		URL url = null;
		if (target == closeButton) {
			panel.hideWindow(this);
			panel.unregWindow(this);
		}

		if (url != null)
			panel.getApplet().getAppletContext().showDocument(url, "_blank");

		return true;
	}

}
