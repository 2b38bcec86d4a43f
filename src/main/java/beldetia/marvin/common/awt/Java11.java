package beldetia.marvin.common.awt;

import beldetia.marvin.util.CallbackIface;

/**
 * Support class if we don't have Java 1.1 compatible classes
 * (Class.getResourceAsStream).
 */

public class Java11 implements CallbackIface {

    /**
     * Required java.lang.Class.getResourceAsStream compatibility.
     *
     * @param name The Callback selector value.
     * @param arg The Callback argument value.
     *
     * @return The Callback return value.
     */

    public Object callback (String name, Object arg) {
	if (name.equals ("getResourceAsStream")) {
	    Object[] args = (Object[])arg;
	    String label = (String)args[0];
	    // With no class given, a relative name gets a leading slash so it resolves from the
	    // classpath root, not this package.
	    Class cls = this.getClass();
	    if (args.length < 2) {
		if (!label.startsWith ("/")) {
		    label = "/".concat (label);
		}
	    } else {
		// A caller-supplied class resolves the name unchanged, relative to that class.
		cls = (Class)args[1];
	    }
	    try {
		return cls.getResourceAsStream (label);
	    } catch (Exception ex) {
		return null;
	    }
	}
	return null;
    }
}
