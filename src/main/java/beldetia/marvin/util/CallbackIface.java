package beldetia.marvin.util;

/**
 * Generic callback of modules and panels: a named request with one argument.
 */
public interface CallbackIface {

    /**
     * Handles the named request.
     * @param name the request name
     * @param arg  its argument, or null
     * @return the result, or null
     */
    Object callback(String name, Object arg);
}
