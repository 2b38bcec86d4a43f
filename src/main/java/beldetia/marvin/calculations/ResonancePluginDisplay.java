/*
 * Declares a display type that inherits everything from MultiformPluginDisplay and adds nothing.
 */
package beldetia.marvin.calculations;

public class ResonancePluginDisplay extends MultiformPluginDisplay {

}
