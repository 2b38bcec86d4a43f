/*
 * Sets the shared Tautomerization engine of MultiformPlugin to resonance generation. Ionization
 * mode is turned on at construction, and configure adds whether charges are kept, which is on
 * unless mcontrib is "false".
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;

import java.util.Properties;

/**
 * Multiform plugin that generates resonance structures.
 */
public class ResonancePlugin extends MultiformPlugin
{
	public ResonancePlugin()
	{
		this.tautomerification.setIonizationMode(true);
	}

	public void configure(Properties props) throws PluginException
	{
		super.configure(props);
		this.setMesomericContributions(
			!"false".equalsIgnoreCase(props.getProperty("mcontrib")));
	}

	public void setMesomericContributions(boolean use)
	{
		this.tautomerification.setKeepCharges(use);
	}
}
