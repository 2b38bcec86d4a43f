/*
 * Sets up the inherited multiform engine for tautomers, with ionization turned off.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;

import java.util.Properties;

public class TautomerizationPlugin extends MultiformPlugin {
	public TautomerizationPlugin() {
		this.tautomerification.setIonizationMode(false);

	}

	public void configure(Properties props) throws PluginException {
		super.configure(props);
		// A value other than "true" in any case, or a missing property, gives false.
		setDominants("true".equalsIgnoreCase(props.getProperty("dominants")));
	}

	public void setDominants(boolean dominants) {
		this.tautomerification.setCalcHydrogens(dominants);
	}
}
