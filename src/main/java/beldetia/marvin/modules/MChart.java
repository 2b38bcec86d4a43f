/*
 * Wraps a line chart that plots series of values over sample labels, with the sample axis titled
 * "pH", and is driven through modfunc by a command name plus an optional argument. Commands
 * configure the title, labels, series values, legend images rendered from molecules, colors and
 * range, or return the stored legend data, the chart component or an image. Call order matters:
 * setSampleLabels sets decimalCount for a later setSampleValues, and setSeriesColors changes only
 * colors applied by later commands.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import com.objectplanet.chart.Chart;
import com.objectplanet.chart.ChartSample;
import com.objectplanet.chart.LineChart;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;

/**
 * Chart source class for chart based panels. The Module draws with a
 * line chart component.
 */
public class MChart extends MarvinModule {
	/** Default palette of series colors */
	private static Color defaultPalette[] =
	  { new Color(255,102,0), new Color(80,160,124), new Color(80,100,155),
	  		new Color(168,24,42), new Color(135,42,130), new Color(248,28,244),
	  				new Color(144,118,200), new Color(168,86,26),
	  				new Color(72,214,184), new Color(100, 100, 100) };
	
	/**
	 * Starts as the shared static palette; setSeriesColors swaps in the caller's array, which is
	 * indexed modulo its length so series beyond its size reuse colors.
	 */
	private Color[] seriesColors = defaultPalette;
	
	/**
	 * Minimum span for setRange; a narrower span is widened to whole numbers or by one unit on
	 * each side.
	 */
	private static double rangeTolerance = 0.01;
	
	/** Title font */
	private static Font titleFont = new Font("Arial",Font.BOLD,24);
	/** Legend font */
	private static Font legendFont = new Font("Arial",Font.BOLD,14);
	/** Background color */
	private static Color backgroundColor = new Color(164,174,204);
	/** Default width of the legend molecule images */
	private static int defaultSpacing = 100;
	
	/** The width of the legend molecule images for the given count. */
	private static int getSpacingForCount(int sampleCount) {
		// Integer division shrinks images as the count grows, e.g. 10 samples give 500/10 - 3 =
		// 47, while 5 or fewer give 100 and more than 50 give 10.
		if( sampleCount <= 5 ) {
			return defaultSpacing;
		} else if( sampleCount <= 50 ) {
			return (500 / sampleCount) - 3;
		} else {
			return 10;
		}
	}
	
	private LineChart chart = null;
	
	/**
	 * Set from the sample labels and applied to each series in setSampleValues; stays 2 until
	 * setSampleLabels runs.
	 */
	private int decimalCount = 2;
	/** Molecules for legend labels. */
	private Molecule[] legendMolecules = null;
	/** Texts for legend labels. */
	private String[] legendTexts = null;
	/** Initializes a new MChart instance */
	public MChart() {
		chart = new LineChart();
		
		chart.setValueLabelStyle(3);
		chart.setSampleDecimalCount(2);
		chart.setRangeDecimalCount(1);
		chart.setSampleLabelsOn(true);
		chart.setSampleLabelStyle(4);
		chart.setAutomaticRepaintOn(true);
		chart.setAutoLabelSpacingOn(true);
		
		chart.setBackground(backgroundColor);
		chart.setTitleOn(true);
		chart.setFont("titleFont",titleFont);
		
		chart.setSeriesLabelStyle(3);
		
		chart.setLegendPosition(0);
		chart.setFloatingOnLegendOn(true);
		chart.setSampleHighlightOn(true);
	}
	
	public Object modfunc(Object inobj) {
		Object[] objs = (Object[])inobj;
		String command = (String)objs[0];
		// A one-element array yields a null argument, so commands that cast it must be sent with a
		// value.
		Object argument = (objs.length > 1) ? objs[1] : null;
		
		if( command.equalsIgnoreCase("setTitle") ) {
			
			chart.setTitle((String)argument);
		} else if( command.equalsIgnoreCase("setSampleLabels") ) {
			
			String[] samples = (String[])argument;
			int length = samples.length;
			chart.setSampleCount(length);
			chart.setVisibleSamples(0,length);
			for( int i=0; i < length; i++ ) {
				chart.appendSampleLabel(formatLabel(samples[i]),true);
			}
			chart.setLabel("SampleAxisLabel","pH");
			// Decimals found in the labels also set the range precision and, later, each series'
			// value precision.
			decimalCount = getMaxDecimalCount(samples);
			chart.setRangeDecimalCount(decimalCount);
			
		} else if( command.equalsIgnoreCase("setSampleValues") ) {
			
			double[][] values = (double[][])argument;
			int length = values.length;
			chart.setSeriesCount(length);
			chart.setSampleColors(seriesColors);
			for( int series=0; series < length; series++ ) {
				double[] data = values[series];
				chart.setSampleDecimalCount(series,decimalCount);
				// With the 10 default colors, series 12 gets the color at index 2.
				chart.setSeriesLabelColor(series,seriesColors[series%seriesColors.length]);
				chart.setLineWidth(series,2);
				for( int i=0; i < data.length; i++ ) {
					chart.appendSampleValue(series, data[i], true);
				}
				chart.setSampleHighlightStyle(series, 7, 8);
				chart.setValueLabelsOn(series,true);
			}
		} else if( command.equalsIgnoreCase("setLegendImages") ) {
			
			// legend images
			legendMolecules = (Molecule[])argument;
			int length = legendMolecules.length;
			byte[] bytes;
			ImageIcon icon;
			// A null molecule gets no image, but its series still gets the label i+1 and a color.
			int spacing = getSpacingForCount(length);
			for( int i=0; i < length; i++ ) {
				Molecule mol = legendMolecules[i];
				if ( mol != null ) {
					// The molecule is rendered to JPEG bytes of the chosen width; the image is
					// registered under its index as a string, and the legend image refers to it by
					// that key.
					bytes = mol.toBinFormat("jpeg:w"+spacing);
					icon = new ImageIcon(bytes);
					chart.addImage(""+i,icon.getImage());
					chart.setLegendImage(i,""+i);
				}
				chart.setSeriesLabel(i,""+(i+1));
				chart.setSeriesLabelColor(i,seriesColors[i%seriesColors.length]);
			}
			chart.setLegendOn(true);
			chart.setSeriesLabelsOn(true);
			
		} else if( command.equalsIgnoreCase("setLegendTexts") ) {
			legendTexts = (String[])argument;
		} else if( command.equalsIgnoreCase("setLegendLabels") ) {
			String[] samples = (String[])argument;
			chart.setSeriesLabels(samples);
			chart.setFont("legendFont",legendFont);
			chart.setLegendPosition(3);
			chart.setLegendOn(true);
			chart.setSeriesLabelsOn(true);
		} else if( command.equalsIgnoreCase("setSampleHighlightOn") ) {
			
			Boolean value = (Boolean)argument;
			chart.setSampleHighlightOn(value.booleanValue());
			
		} else if( command.equalsIgnoreCase("setSeriesColors") ) {
			
			seriesColors = (Color[])argument;
			
		} else if( command.equalsIgnoreCase("setRange") ) {
			// Expects a double[] of {min, max}; the requested bounds can only widen the chart's
			// own minimum and maximum, never narrow them.
			double min = Math.min(chart.getMinValue(-1),((double[])argument)[0]);
			double max = Math.max(chart.getMaxValue(-1),((double[])argument)[1]);
			// E.g. 3.004 to 3.006 becomes 3 to 4; a flat 3.0 to 3.0 stays 3 to 3 after floor and
			// ceil, so it becomes 2 to 4.
			if ( max-min < rangeTolerance ) {
				min = Math.floor(min);
				max = Math.ceil(max);
				if ( max-min < rangeTolerance ) {
					min -= 1;
					max += 1;
				}
			}
			chart.setLowerRange(0,min);
			chart.setRange(0,max);
			chart.setCurrentLowerRange(0,min);
			chart.setCurrentRange(0,max);
			
		} else if( command.equalsIgnoreCase("setRangeDecimalCount") ) {
			
			Integer count = (Integer)argument;
			chart.setRangeDecimalCount(count.intValue());
			
		} else if( command.equalsIgnoreCase("addItemListener") ) {
			
			chart.addItemListener((ItemListener)argument);
			
		} else if( command.equalsIgnoreCase("removeItemListener") ) {
			
			chart.removeItemListener((ItemListener)argument);
			
		} else if( command.equalsIgnoreCase("getSeries") ) {
			
			return new Integer(((ChartSample)argument).getSeries());
			
		} else if( command.equalsIgnoreCase("getLegendMols") ) {
			
			return legendMolecules;
			
		} else if( command.equalsIgnoreCase("getLegendTexts") ) {
			
			return legendTexts;
		} else if( command.equalsIgnoreCase("getChartComponent") ) {
			
			return chart;
			
		} else if( command.equalsIgnoreCase("getChartImage") ) {
			
			// Width and height come from the second and third array elements rather than from the
			// single argument.
			int width = ((Integer)objs[1]).intValue();
			int height = ((Integer)objs[2]).intValue();
			
			return chart.getImage(width,height);
			
		}
		return null;
	}
	
	/**
	 * Only the first label is tested as a number; if it parses, the result is the most digits
	 * after the last '.' across all labels, e.g. "7.25" gives 2, while an empty array or a
	 * non-numeric first label gives 2.
	 */
	private int getMaxDecimalCount(String[] labels) {
		int ndec = 0;
		if( labels.length > 0 ) {
			String label = labels[0];
			try {
				Double.parseDouble(label);
				for( int i=0; i < labels.length; i++ ) {
					int index = labels[i].lastIndexOf(".");
					if( index >= 0 ) {
						ndec = Math.max(labels[i].length() - 1 - index,ndec);
					}
				}
				return ndec;
			} catch( NumberFormatException e ) {
			}
		}
		return 2;
	}
	
	/**
	 * Numeric labels are normalized through double, e.g. "7" becomes "7.0" and "07.50" becomes
	 * "7.5"; others are returned unchanged.
	 */
	private String formatLabel(String label) {
		try {
			return String.valueOf(Double.parseDouble(label));
		} catch( NumberFormatException e ) {
		}
		return label;
	}
}
