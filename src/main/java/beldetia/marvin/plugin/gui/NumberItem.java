/*
 * A text parameter that must parse as a real or an integer within an inclusive range. The range
 * text is parsed once, at construction. getLicenseText acts as the validator: it returns null when
 * the entry is acceptable and a message naming the label otherwise.
 */
package beldetia.marvin.plugin.gui;

import java.util.StringTokenizer;

public class NumberItem extends TextItem {
    static int TYPE_REAL = 0;
    static int TYPE_INTEGER = 1;

    int type = TYPE_REAL;
    String rangeText = null;
    double[] range = null;

    NumberItem(String name, int type, String label, String value, String range) {
	super(name, label, value);
	this.type = type;
	this.rangeText = range;
	parseRange();
    }
    private void parseRange() {
	if( rangeText == null ) {
	    range = new double[] {Double.NEGATIVE_INFINITY,
				  Double.POSITIVE_INFINITY};
	    return;
	}
	range = new double[] {Double.NEGATIVE_INFINITY,
			      Double.POSITIVE_INFINITY};
	Double number = null;
	// The delimiters are brackets, commas, spaces and tabs, so "[0, 10]" gives bounds 0 and 10. A
	// missing or unparseable bound stays infinite, so "[*, 10]" gives negative infinity to 10.
	StringTokenizer toker = new StringTokenizer(rangeText, "[, \t]");
	if( toker.hasMoreTokens() ) {
	    String str = toker.nextToken();
	    try {
		number = new Double(str);
	    } catch(NumberFormatException ex) {
		number = null;
	    }
	    range[0] = number == null ? Double.NEGATIVE_INFINITY : number.doubleValue();
	}
	if( toker.hasMoreTokens() ) {
	    String str = toker.nextToken();
	    try {
		number = new Double(str);
	    } catch(NumberFormatException ex) {
		number = null;
	    }
	    range[1] = number == null ? Double.POSITIVE_INFINITY : number.doubleValue();
	}
    }
    public String getLicenseText() {
	String text = textField.getText();
	double num = 0;
	if( type == TYPE_REAL ) {
	    try {
		num = Double.parseDouble(text);
	    } catch(NumberFormatException ex) {
		return label+": not a real number : "+text;
	    }
	} else {
	    try {
		num = Integer.parseInt(text);
	    } catch(NumberFormatException ex) {
		return label+": not an integer : "+text;
	    }
	}
	// Integers are compared as doubles against the same bounds.
	if( num < range[0] || num > range[1] )
	    return label+": value out of range "+rangeText+" : "+text;
	return null;
    }
}
