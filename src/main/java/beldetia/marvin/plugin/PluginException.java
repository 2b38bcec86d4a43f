/*
 * Reports plugin failures, optionally wrapping another exception and carrying an integer code that
 * stays 0 unless a code constructor is used. Without a wrapped exception the cause field points at
 * the exception itself. The printStackTrace overrides append the wrapped trace after "Caused by:"
 * only when the cause differs from this exception.
 */
package beldetia.marvin.plugin;

import java.io.PrintStream;
import java.io.PrintWriter;

public class PluginException extends java.lang.Exception   {

	// this exception itself when no other exception is wrapped
	private Exception cause;
	private int errorcode;

	public PluginException()   {
	  super();
	  cause = this;
	}

	public PluginException( String message)   {
	  super( message);
	  cause = this;
	}

	public PluginException( Exception cause)   {
	  // The message is copied from the wrapped exception.
	  super( cause.getMessage());
	  this.cause = cause;
	}

	public PluginException( String message, Exception cause)   {
	  super( message);
	  this.cause = cause;
	}

	public PluginException( String message, int code)   {
	  this( message);
	  errorcode = code;
	}

	public PluginException( Exception cause, int code)   {
	  this( cause);
	  errorcode = code;
	}

	public Exception getWrappedException()   {
	  return cause;
	}

	public int getErrorCode()   {
	  return errorcode;
	}

	public void printStackTrace( PrintStream ps)   {
	  super.printStackTrace( ps);
	  if ( cause != this)   {
	    ps.println( "Caused by:");
	    cause.printStackTrace( ps);
	  }
	}

	public void printStackTrace( PrintWriter pw)   {
	  super.printStackTrace( pw);
	  if ( cause != this)   {
	    pw.println( "Caused by:");
	    cause.printStackTrace( pw);
	  }
	}
}
