/*
 * Evaluates script strings in the browser window of the applet passed in earlier. Any failure is
 * reported in an error frame whose Swing or AWT form was chosen from that applet's class name.
 */
package beldetia.marvin.view.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.applet.Applet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

final public class NetscapeJavaScripter extends MarvinModule {

   private String exceptionFrameName = null;

   private Applet applet = null;

   public Object modfunc(Object obj) {
      if (obj instanceof Applet) {
	 applet = (Applet)obj;
	 if (obj.getClass().getName().equals("JMView")) {
	    this.exceptionFrameName = "common.swing.ExceptionFrame";
	 } else {
	    this.exceptionFrameName = "common.awt.ExceptionFrame";
	 }
      }
      else if (obj instanceof String) {
	 String script = (String)obj;
	 try {
	    // getWindow(Applet) is gone from the JDK's JSObject, so it is looked up at run time: where
	    // no browser supplies it, the lookup fails into the error frame below.
	    ((JSObject)JSObject.class.getMethod("getWindow", Applet.class)
	     .invoke(null, applet)).eval(script);
	 }
	 catch (Exception ex) {
	    CallbackIface frame =
	       (CallbackIface)MarvinModule.load(exceptionFrameName, null);
	    // A JSException thrown by eval is caught directly and gets the first message. One raised
	    // inside getWindow arrives wrapped in InvocationTargetException and gets the second
	    // message, as do a missing method and other errors.
	    frame.callback("setMessage", 
			   (ex instanceof JSException)
			   ? 
			   "ERROR: cannot JavaScript\n\n" +
			   "MAYSCRIPT was probably omitted.\n" +
			   "See the stack trace for details.\n"
			   :
			   "ERROR: cannot JavaScript\n\n" +
			   "You might have a buggy web browser (like Netscape 4.6)\n" +
			   "or Java Plugin version.\n"
			   );
	    frame.callback("setException", ex);
	    frame.callback("show", applet);
	 }
      }
      return null;
   }
}
