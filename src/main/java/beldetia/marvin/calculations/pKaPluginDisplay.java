/*
 * Presents pKa plugin results: in macrospecies-distribution mode it builds a ResultView holding
 * the molecule, an MChart titration chart and a text table of species fractions per pH, and
 * otherwise it falls back to the inherited table display. Installing a plugin forces it into
 * PROTEIN_MODE, so its isApplicable may switch to protein ionization and report macrospecies.
 * Chart series, legend entries and table column headers are built together in one pass over the
 * plugin's fractions. Legends are charge labels for macrospecies or state molecules for
 * microspecies.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Display class to show the results of the pKa plugin.
 */
public class pKaPluginDisplay extends CalculatorPluginDisplay {

    /**
    * {@inheritDoc}
    */
    public synchronized void setPlugin( CalculatorPlugin plugin) {
        // The mode is set after the superclass stores the plugin, because getPlugin is what
        // supplies the instance to cast.
        super.setPlugin( plugin);
        ( ( pKaPlugin)getPlugin()).setMode( pKaPlugin.PROTEIN_MODE);
    }
    
    /** 
    * {@inheritDoc}
    */
    public ProgressObserver createProgressObserver( Component parent) {
    	return new MDialogProgressMonitor( parent, "Macro pKa");
    }

    /**
    * Returns true if the graphical interface of this plugin has parameters.
    */    
    public boolean hasParameters(){
        // The parameter pane is shown only when the plugin is not in macro mode, because
        // isSkipPreprocessing returns the macro flag.
        return !( ( (pKaPlugin)getPlugin())).isSkipPreprocessing();
    }
    


    /**
     * Creates a MChart panel for simulated titration curve.
     * 
     */
    public Component createDisplayComponent() throws PluginException{

        pKaPlugin plugin = ( (pKaPlugin)getPlugin());

        // Display table results if not wished otherwise.
        if ( !plugin.isSkipPreprocessing()) {
            // Without a pH range there are no distribution curves, so the generic table view is
            // used.
            return super.createDisplayComponent();
        }

        // The chart shows one molecule's species, so more than one molecule is rejected rather
        // than silently showing the first.
        if (this.molecules == null || this.molecules.isEmpty()) {
            return null;
        } else if (this.molecules.size() > 1) {
            throw new PluginException( "pKa cannot display microspecies data for more molecules.");
        }
        
        MolPanel mp = (this.component instanceof MolPanel) ?
                      (MolPanel) this.component : null;

        ResultView result = new ResultView( "pKa", mp);
        
        result.showMolecule( ( Molecule)this.molecules.get( 0));
        String menus[] = new String[]{"pKa Values", "Open Viewer"};
        result.initMenus(menus);
        
        // When the chart module cannot be loaded, the view is still laid out with only the
        // molecule and menus.
        MarvinModule mm = (MarvinModule) MarvinModule.load( "MChart", null);
        
        if ( mm != null){
            
            String[] xLabels = formatValues( plugin.getPhList());
            double[][] yValues = plugin.getAllFractions();
            boolean useMacro = plugin.isMacrospecies();
            
            ArrayList yList = new ArrayList( yValues.length);
            ArrayList legend = new ArrayList( yValues.length);
            
            // The header row starts with the pH column and gains one column label per kept series,
            // matching the rows handed to formatColumns.
            String location = "| pH";
            
            for ( int i = 0; i < yValues.length; i++){
                
                // Hide microspecies that belongs to 0% fraction in
                // the whole pH range.
                
                if ( plugin.isBelowThreshold( yValues[ i])){
                    // A species whose fractions stay below 0.1 at every pH is dropped from the
                    // chart, the legend and the table together.
                    continue;
                }
                
                yList.add( yValues[ i]);
                
                if ( useMacro){
                    String label = getSeriesLabel( i);                    
                    legend.add( label);
                    location += "|" + label;
                }else{
                    legend.add( createLegendMolecule( i));                    
                    // Microspecies labels are numbered by position among kept series, so with
                    // state 1 hidden, state 2 is headed "%-2".
                    location += "| " + getSeriesLabel( yList.size() - 1);
                }
            }
            
            //
            // CHART Input
            //
        
            // sample values
            yValues = new double[ yList.size()][];
            // The array is rebuilt from yList so that only the kept series reach the chart and the
            // table.
            yList.toArray( yValues);
            
            mm.modfunc( new Object[]{ "setTitle",
                getChartTitle()});
            mm.modfunc( new Object[]{ "setSampleLabels",
                xLabels});
            mm.modfunc( new Object[]{"setSampleValues",
                yValues});
            mm.modfunc( new Object[]{"setRange",
                new double[]{0., 100.}});

            if ( useMacro){
                String[] labels = new String[ legend.size()];
                legend.toArray( labels);
               
                mm.modfunc( new Object[]{ "setLegendLabels", labels});
            }else{
                Molecule[] molecules = new Molecule[ legend.size()];
                legend.toArray( molecules);                
                mm.modfunc( new Object[]{ "setLegendImages", molecules});
            }
            
            mm.modfunc( new Object[]{ "setSampleHighlightOn",
                new Boolean( false)});
            mm.modfunc( new Object[]{ "setRangeDecimalCount",
                new Integer( 0)});

            result.setModule( mm);
            result.showTextArea( formatColumns(
                location, xLabels, yValues));
        }else{
            System.err.println( "Could not load chart.jar.");
        }
 
        result.layoutComponents();
        return result;
    }

    
    private Molecule createLegendMolecule( int index){

        pKaPlugin plugin = ( (pKaPlugin)getPlugin());
        
        // Macrospecies have no structure, and getStateMolecule returns null in that mode.
        if ( plugin.isMacrospecies())
            return null;
        
        Molecule mol = plugin.getStateMolecule( index);
        mol.ungroupSgroups();
        mol.clearExtraLabels();
        mol.dearomatize();
                
        // Only the dimension flag is lowered, so a 3D state can be drawn as a flat legend image.
        if ( mol.getDim() == 3)
            mol.setDim( 2);
        
        return mol;
    }

    public String getSeriesLabel( int index){
                
        pKaPlugin plugin = ( (pKaPlugin)getPlugin());
        String label = "%";
                
        // With a single state the label is just "%"; otherwise, for example, index 2 gives "%-3"
        // for microspecies or "%(" plus that state's charge plus ")" for macrospecies.
        if ( plugin.getResultCount() > 1){
            label += plugin.isMacrospecies()
               ? "(" + plugin.getSiteChargeAt( index) + ")"
               : "-" + ( index + 1);
        }
                
        return label;
    }

    private String getChartTitle(){
        
        pKaPlugin plugin = ( (pKaPlugin)getPlugin());        
        return plugin.isMacrospecies()
            ? "Macrospecies distribution (%)"
            : "Microspecies distribution (%)";
    }
}// class pKaPluginDisplay
