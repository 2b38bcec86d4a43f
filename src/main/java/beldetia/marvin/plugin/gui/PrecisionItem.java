/*
 * Builds a single-selection item that offers precisions 0 to 6 and "inf", and preselects one of
 * them from the given value.
 */
package beldetia.marvin.plugin.gui;

public class PrecisionItem extends SingleSelectionItem{
	/**
	 * This is an instance field, so each item marks its selection on its own array.
	 */
	Choice[] choices2 = new Choice[] {
			new Choice("0","0",false),
			new Choice("1","1",false),
			new Choice("2","2",false),
			new Choice("3","3",false),
			new Choice("4","4",false),
			new Choice("5","5",false),
			new Choice("6","6",false),
			new Choice("inf","inf",false),
	 };
	
	PrecisionItem(String name, String text, String val) {
		super(name,text);
		int ival = 2;
		if (val != null) {
			try {
				ival = Integer.parseInt(val);
				// Numbers outside 0..6 fall back to 2: "7" gives index 7, which fails this check.
				// A null value also keeps 2.
				if (ival < 0 || ival >= choices2.length - 1) {
					ival = 2;
				}
			} catch (NumberFormatException nfx) {
				ival = choices2.length - 1; // non-numeric value (inf) selects the last choice
			}			
		}
		choices2[ival].selected = true;
		this.setChoices(choices2);		
	}
}
