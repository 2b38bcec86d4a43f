package beldetia.marvin.plugin;

import java.awt.Component;
import java.util.Properties;

/**
 * Plugin parameter panel adaptor.
 */
public interface ParameterPanelHandler
{
  /**
   *  Returns the parameter panel.
   */
  public Component getPanel();
  /**
   * Returns a handler for the license field.
   * @return license field handler
   */
  public LicenseFieldHandler getLicenseHandler();
  /**
   *  Gets the parameter set.
   */
  public Properties getProperties();
  /**
   *  Applies the parameter settings.
   */
  public void apply();
  /**
   *  Restores previous parameter settings.
   */
  public void reset();
  /**
   *  Tells if changes of parameters were made impacting the calculation.
   */
  public boolean isModified();

}
