/*
 * Shows an error window whose content is set through string commands sent to callback.
 * "setMessage" stores a preferred message and "setException" derives the final message and
 * captures the stack trace, so both must come before "init" or "show", which build the buttons
 * from whether a trace exists. Class-wide static state lets only one instance be on screen at a
 * time; a later "show" prints the message to standard error instead. The stack-trace button swaps
 * the text area between trace and message as it is pressed and released.
 */
package beldetia.marvin.common.awt.modules;

import beldetia.marvin.common.awt.MolButton;
import beldetia.marvin.common.awt.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.TextArea;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class ExceptionFrame extends Frame implements CallbackIface {
	private String message = null;
	private String stackTrace = null;
	private TextArea textArea = new TextArea(15,60);
	private MolButton closeButton;
	private MolButton stackTraceButton;

	private int instanceId;
	/**
	 * Shared by all instances and read or written only under the class lock: the counter hands out
	 * ids, and the other two record which frame, if any, is on screen.
	 */
	private static int instanceCounter = 0;
	private static int shownInstanceId;
	private static boolean visible = false;

	public ExceptionFrame(){
		synchronized(getClass()){
			// Incrementing under the class lock gives concurrently created frames distinct ids,
			// which dismiss relies on.
			instanceId = instanceCounter++;
		}
	}

	private void buildLayout(){
		removeAll();
		GridBagLayout gbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(gbag);
		setTitle("Error");

		c.fill = GridBagConstraints.HORIZONTAL;

		c.weightx = 1;
		c.weighty = 1;

		c.gridx = 0;
		c.gridy = 0;

		// With no trace the Close button spans both columns of row 0; with a trace it takes column
		// 0 and the trace button column 1.
		c.gridwidth = stackTrace == null ? 2 : 1;
		add(closeButton = new MolButton("Close")); closeButton.setFlags(2);
		gbag.setConstraints(closeButton, c);

		if (stackTrace != null){
			c.gridx = 1;
			add(stackTraceButton = new MolButton("Stack trace",1)); stackTraceButton.setFlags(2);
			gbag.setConstraints(stackTraceButton, c);
		}

		c.gridwidth = 1;

		c.fill = GridBagConstraints.BOTH;

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		add(textArea);
		textArea.setEditable(false);
		gbag.setConstraints(textArea, c);

		pack();
	}

	public Object callback(final String type, final Object param){
		if (type.equals("setMessage")) {
			message = (String)param;
		} else if (type.equals("init")) {
			buildLayout();
		} else if (type.equals("setException")) {
			Throwable e = (Throwable)param;
			String message = this.message;
			// An empty stored message counts as unset, so the exception's own message can replace
			// it; if that is also null or empty the text falls back to "Unknown error.".
			if (message != null && message.length() == 0) {
				message = null;
			}
			if (message == null && e != null) {
				message = e.getMessage();
			}
			if (message == null || message.length() == 0) {
				message = "Unknown error.";
			}
			this.message = message;
			textArea.setText(message);
			if (e != null){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				e.printStackTrace(new PrintStream(baos));
				byte bytes[] = baos.toByteArray();
				StringBuffer sb = new StringBuffer();
				// Each byte of the printed trace becomes one char.
				for(int i=0;i<bytes.length;i++) sb.append((char)bytes[i]);
				stackTrace = sb.toString();
			} else {
				stackTrace = null;
			}
		} else if (type.equals("show")) {
			boolean show2;
			synchronized(getClass()){
				// Test-and-set under the lock, so only the caller that finds no frame visible
				// claims the screen.
				show2 = !visible;
				if (show2){
					shownInstanceId = instanceId;
					visible = true;
				}
			}
			buildLayout();

			if (show2){
				show();
				MolPanel.changeFocus(this);
			} else if (message != null){
				System.err.println(message);
			}
		}
		return null;
	}

	private void dismiss(){
		synchronized(getClass()){
			// Only the instance that claimed the screen clears the flag, so closing a frame that
			// was never shown cannot let a second one appear.
			if (shownInstanceId == instanceId){
				visible = false;
			}
		}
		hide();
		dispose();
	}

	public final boolean mouseDown(Event e, int x, int y){
		if (e.target == closeButton) {
			dismiss();
		} else if (e.target == stackTraceButton && stackTraceButton.isPressed()) {
			textArea.setText(stackTrace);
			pack();
		}
		return true;
	}

	public final boolean mouseUp(Event e, int x, int y){
		if (e.target == stackTraceButton && !stackTraceButton.isPressed()){
			textArea.setText(message);
			pack();
		}
		return true;
	}

	public final boolean handleEvent(Event e){
		if (e.id == Event.WINDOW_DESTROY){
			dismiss();
			return true;
		}
		return super.handleEvent(e);
	}
}
