/*
 * Shows an error message in an option dialog whose second button opens the captured stack trace.
 * Callers set the message and exception through callback, then call "show". A static flag, guarded
 * by the class lock, lets only one dialog be open at a time across instances; while one is open,
 * further "show" requests print their message to standard error. Each shown dialog takes a ticket,
 * and only the owner of the latest ticket clears the flag when it closes.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ExceptionFrame implements CallbackIface, Runnable {

	private Component parent;
	private String message = null;
	private String stackTrace = null;
	private int ticket;

	private static int ticketCounter = 0;
	private static int ownerTicket;
	private static boolean dialogShowing = false;
	private boolean modal = false;

	public Object callback(String action, Object arg) {
		if (action.equals("setMessage")) {
			message = (String) arg;
		} else if (action.equals("setException")) {
			// An empty message set earlier counts as none, so the exception's own message is used,
			// and "Unknown error." when that is also missing or empty; "setMessage" must come
			// before "setException" to take effect.
			String m = message;
			Throwable t = (Throwable) arg;
			if (m != null && m.length() == 0)
				m = null;
			if (m == null)
				m = t.getMessage();
			if (m == null || m.length() == 0)
				m = "Unknown error.";
			message = m;
			ByteArrayOutputStream x = new ByteArrayOutputStream();
			t.printStackTrace(new PrintStream(x));
			byte[] b = x.toByteArray();
			StringBuffer s = new StringBuffer();
			// Decodes the bytes with the same default charset the PrintStream encoded them with.
			s.append(new String(b));
			stackTrace = s.toString();
		} else if (action.equals("setModal")) {
			modal = ((Boolean) arg).booleanValue();
		} else if (action.equals("show")) {
			parent = (Component) arg;
			boolean show;
			// Testing and claiming the flag in one synchronized block stops two callers from both
			// opening a dialog.
			synchronized (this.getClass()) {
				show = !dialogShowing;
				if (show) {
					ticket = ticketCounter++;
					ownerTicket = ticket;
					dialogShowing = true;
				}
			}
			if (show) {
				// Modal requests block the caller by running the dialog directly; others queue it
				// on the Swing event thread.
				if (modal)
					run();
				else
					SwingUtilities.invokeLater(this);
			} else {
				String m = message;
				if (m != null)
					System.err.println(m);
			}
		}
		return null;
	}

	public void run() {
		Object[] options = {
			MolPanel.getLabelResource(MolPanel.GRESOURCES, "ok"),
			"Stack Trace"
		};
		if (JOptionPane.showOptionDialog(parent, message, "Error",
			JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
			null, options, options[0]) == 1) {
			JTextArea area = new JTextArea(stackTrace);
			area.setEditable(false);
			area.setBackground(null);
			JOptionPane.showOptionDialog(parent, area, "Stack Trace",
				JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
				null, new Object[]{options[0]}, options[0]);
		}
		synchronized (this.getClass()) {
			// The flag is cleared only when this dialog still holds the latest ticket.
			if (ownerTicket == ticket)
				dialogShowing = false;
		}
	}
}
