package beldetia.marvin.plugin;

/**
 * CalculatorPluginManager calls getLicenseText before each plugin run.
 */
public interface LicenseFieldHandler
{
  /**
   * Set plugin record to license handler.
   * @param record plugin record
   */
  public void setPluginRecord(PluginFactory.PluginRecord record);

  /** Set the license text for plugin
   * @param licenseStr license text
   */
  public void setLicenseText(String licenseStr);

  /** Get the license text for plugin
   * @return license text for plugin
   */
  public String getLicenseText();
}
