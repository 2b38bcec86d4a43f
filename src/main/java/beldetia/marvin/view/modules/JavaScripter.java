/*
 * Forwards script strings from an applet to a delegate module that evaluates them in the browser,
 * after checking once whether JSObject can be loaded. An Applet argument must come first, since it
 * creates the delegate. Once a CallbackIface is stored, strings are evaluated on a new thread
 * through run() and the evalScript field.
 */
package beldetia.marvin.view.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.applet.Applet;

public class JavaScripter extends MarvinModule implements Runnable {
   private static final Class jsObjectClass;
   private static final Throwable loadError;

   private MarvinModule delegate = null;
   private String evalScript = null;
   private CallbackIface callback = null;

   static {
      Class cls = null;
      Throwable e = null;
      try {
         // Any Throwable is kept in loadError for the error frame, rather than failing class
         // initialization.
         cls = Class.forName("netscape.javascript.JSObject");
      } catch (Throwable ex) {
	 e = ex;
      }
      jsObjectClass = cls;
      loadError = e;
   }

   public void run() {
      if (delegate != null)
	 delegate.modfunc(evalScript);
   }
	
   public Object modfunc(Object obj) {
      if (obj instanceof CallbackIface) {
	 this.callback = (CallbackIface) obj;
      }
      else if (obj instanceof Applet) {
	 if (delegate == null) {
	    if (jsObjectClass == null) {
	       String frameClass;
	       // An applet whose class is named JMView gets the Swing frame; any other applet gets the
	       // AWT one.
	       if (obj.getClass().getName().equals("JMView")) {
		  frameClass = "common.swing.ExceptionFrame";
	       } else {
		  frameClass = "common.awt.ExceptionFrame";
	       }
	       CallbackIface frame =
		  (CallbackIface)MarvinModule.load(frameClass, null);
	       frame.callback("setMessage",
			      "Sorry, applets cannot call JavaScript functions in this\n" +
			      "web browser.\n\n" +
			      "Please try another. These are known to work:\n" +
			      "- Netscape Navigator 3 or later\n" +
			      "- MS Explorer 4 or later\n");
	       frame.callback("setException", loadError);
	       frame.callback("show", obj);
	       return null;
	    }
	    delegate = (MarvinModule)MarvinModule.load("view.NetscapeJavaScripter", null);
	    delegate.modfunc(obj);
	 }
      }
      else if (obj instanceof String) {
	 String script = (String) obj;
	 if (callback != null) {
	    // Drops the first three characters, so a shorter string throws. The stored callback does
	    // nothing here except select this threaded path.
	    evalScript = script.substring(3);
	    new Thread(this, "evalThread").start();
	 } else if (delegate != null) {
	    delegate.modfunc(script.substring(3));
	 }
      }
      return null;
   }
}
