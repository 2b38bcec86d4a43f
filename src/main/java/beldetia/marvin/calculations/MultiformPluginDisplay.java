/*
 * Shows the structures produced by a MultiformPlugin in a grid. If the component is a MolPanel, it
 * uses a molecule frame loaded at run time; otherwise it uses a plain view panel. configure reads
 * the grid size, addMolecule appends every current result of the plugin to the inherited molecule
 * list, and createDisplayComponent turns that list into a component.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Properties;

public class MultiformPluginDisplay extends
		CalculatorPluginDisplay
{
	/**
	 * Grid size set by configure; both default to 1.
	 */
	private int rows = 1;
	private int cols = 1;

	public boolean hasParameters()
	{
		return false;
	}

	public ProgressObserver createProgressObserver(Component cmp)
	{
		MDialogProgressMonitor pm =
			new MDialogProgressMonitor(cmp, this.getTitle());
		pm.setMillisToDecideToPopup(5);
		pm.setMillisToPopup(5);
		return pm;
	}
	
	public void configure(Properties props)
	{
		String s = props.getProperty("rows");
		// A value that is not a number throws NumberFormatException.
		this.rows = s != null ? Integer.parseInt(s) : 1;
		s = props.getProperty("cols");
		this.cols = s != null ? Integer.parseInt(s) : 1;
	}

	public void addMolecule() throws PluginException
	{
		MultiformPlugin plugin = (MultiformPlugin) this.getPlugin();
		// The list is created on first use and then appended to, so successive calls add up their
		// results.
		if (this.molecules == null)
		{
			this.molecules = new ArrayList<Molecule>();
		}
		int n = plugin.getStructureCount();
		for (int i = 0; i < n; i++)
		{
			Molecule result = plugin.getStructure(i);
			this.molecules.add(result);
		}
	}
	
	public void removeLastMolecule()
	{
		// Clears the whole list, not only the latest addition.
		this.clearMolecules();
	}
	
	public Component createDisplayComponent() throws PluginException
	{
		if (this.molecules == null || this.molecules.isEmpty())
		{
			return null;
		}
		Molecule[] resultmols = new Molecule[this.molecules.size()];
		molecules.toArray(resultmols);
		// The cell shrinks as the larger grid dimension grows, but never below 100. A 2x3 grid
		// gives 380/3 = 126; a 5x5 grid gives 76, which is raised to 100. Only the plain view
		// panel uses this value.
		int cellSize = Math.max(380 / Math.max(rows, cols), 100);
		if (this.component instanceof MolPanel)
		{
			String[] strarr2 = new String[resultmols.length];
			for (int i = 0; i < strarr2.length; i++)
			{
				// Labels are 1-based positions.
				strarr2[i] = String.valueOf(i + 1);
			}
			try
			{ 
				// the molecule frame is loaded as a module and configured through callbacks
				CallbackIface iface = (CallbackIface)MarvinModule.load("view.swing.MolsFrame", (MolPanel)this.component);
				iface.callback("setTitle", this.getTitle());
				iface.callback("setSelectButton", "Select");
				iface.callback("setMolPanel", this.component);
				iface.callback("setSourceCell", new Integer(this.displayMode));
				iface.callback("setVisibleRows", new Integer(rows));
				iface.callback("setCols", new Integer(cols));
				iface.callback("setMols", resultmols);
				iface.callback("setLabels", strarr2);
				iface.callback("build", null);
				return (java.awt.Component) iface;
			} catch (SecurityException se)
			{
				((MolPanel) this.component).firewallError(se, null);
				// On a SecurityException the error is reported through the MolPanel and no
				// component is returned.
				return null;
			}
		}
		else
		{
			return this.createViewPanel(resultmols, rows, cols,
					cellSize, 0);
		}
	}
}
