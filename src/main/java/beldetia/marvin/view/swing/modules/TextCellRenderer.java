/*
 * Renders a table cell's value as HTML with one entry per line, bolding the part before the first
 * '=' and trimming both sides, e.g. "a = 1\nb" becomes "<b>a</b> = 1<br>\nb" inline. With inline
 * off each line goes in its own row of a borderless single-column table instead. Cell colours
 * follow the focus flag alone.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Component;
import java.util.StringTokenizer;

import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class TextCellRenderer extends JEditorPane implements TableCellRenderer {
	private boolean inline;

    public TextCellRenderer() {
        super();
        this.setEditable(false);
		this.setContentType("text/html");
		this.setInline(true);
    }

	public void setInline(boolean flag) {
		inline = flag;
	}

    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
		if (hasFocus) {
		    super.setForeground(table.getSelectionForeground());
		    super.setBackground(table.getSelectionBackground());
		} else {
		    super.setForeground(table.getForeground());
		    super.setBackground(table.getBackground());
		}

		String str = value != null ? value.toString() : "";
		// Without returned delimiters, consecutive newlines produce no empty line, and an empty
		// value gives empty HTML.
		StringTokenizer st = new StringTokenizer(str, "\n");
		StringBuffer sb = new StringBuffer();
		if (!inline) {
			sb.append("<table CELLSPACING=0 CELLPADDING=0><tr>\n<td NOWRAP>");
		}
		int i = 0;
		while (st.hasMoreTokens()) {
			if (i != 0) {
				if (inline) {
					sb.append("<br>\n");
				} else {
					sb.append("</td></tr>\n<tr><td NOWRAP>");
				}
			}
			str = st.nextToken();
			int idx = str.indexOf('=');
			if (idx >= 0) {
				sb.append("<b>");
				sb.append(str.substring(0, idx).trim());
				sb.append("</b> = ");
				sb.append(str.substring(idx+1).trim());
			} else {
				sb.append(str);
			}
			i++;
		}
		if (!inline) {
			sb.append("</td></tr></table>");
		}
		this.setText(sb.toString());
		return this;
    }
}
