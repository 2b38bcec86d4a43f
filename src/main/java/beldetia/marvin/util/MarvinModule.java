package beldetia.marvin.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Base of the modules loaded by name at run time.
 * <p>
 * Module names: "Name" is the class beldetia.marvin.modules.Name,
 * "x.y.Name" is beldetia.marvin.x.y.modules.Name.
 */
public class MarvinModule {

    /**
     * Loads and instantiates a module with its no-argument constructor.
     * @param name   module name
     * @param parent the object that asks for the module (informational only)
     * @return the module, or null if the class is absent or cannot be
     *         linked or instantiated
     */
    public static Object load(String name, Object parent) {
        return load(name, null, null, parent);
    }

    /**
     * Loads and instantiates a module with the given constructor.
     * @param name      module name
     * @param ctorTypes constructor parameter types (null for none)
     * @param ctorArgs  constructor arguments
     * @param parent    the object that asks for the module (informational only)
     * @return the module, or null if the class is absent or cannot be
     *         linked or instantiated
     */
    public static Object load(String name, Class[] ctorTypes, Object[] ctorArgs,
                              Object parent) {
        Class c;
        try {
            c = Class.forName(className(name));
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NoClassDefFoundError e) {
            return null;
        }
        try {
            if (ctorTypes == null) {
                ctorTypes = new Class[0];
                ctorArgs = new Object[0];
            }
            Constructor ctor = c.getDeclaredConstructor(ctorTypes);
            ctor.setAccessible(true);
            return ctor.newInstance(ctorArgs);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            return null;
        } catch (NoClassDefFoundError e) {
            return null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * The class name of a module name: "Name" gives
     * beldetia.marvin.modules.Name, "x.y.Name" gives
     * beldetia.marvin.x.y.modules.Name.
     */
    private static String className(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "beldetia.marvin.modules." + name;
        }
        return "beldetia.marvin." + name.substring(0, dot) + ".modules"
            + name.substring(dot);
    }

    /**
     * Module specific function. The default does nothing.
     * @param arg the argument
     * @return null
     */
    public Object modfunc(Object arg) {
        return null;
    }

    /**
     * Module specific query. The default knows nothing.
     * @param arg the argument
     * @return null
     */
    public Object getSomething(Object arg) {
        return null;
    }
}
