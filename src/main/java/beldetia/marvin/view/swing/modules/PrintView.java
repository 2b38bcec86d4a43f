/*
 * Prints a ViewPanel's molecule grid page by page, scrolling the panel vertically so each page
 * shows the next visible block of rows and then drawing each child component scaled into the
 * printable area. "setViewPanel" must be called before "print", since printing reads rows and
 * scrollbars from vpanel. The "print" command counts pages, shows the page and print dialogs, and
 * hands a Book of that many pages to the printer job with this object as the Printable. print
 * rounds the scrollbar maximum up for the duration of one page and restores the scrollbars and
 * background in a finally block, so the on-screen panel is unchanged afterwards.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.Print;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.event.WindowListener;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;

/**
 * Module for {@link beldetia.marvin.view.swing.ViewPanel ViewPanel}.
 * <p>
 * This (internal) module supports the printing capabilities of the {@link
 * beldetia.marvin.view.swing.ViewPanel ViewPanel} class.
 */
public class PrintView extends Print implements CallbackIface, Runnable,
	WindowListener, Printable
{
	/**
	 * Set only when the "setViewPanel" argument is a ViewPanel, while molPanel is set in every case.
	 */
	private ViewPanel vpanel = null;



	/**
	 * Prints one page.
	 * In the current algorithm, only vertical scrolling is performed (if needed).
	 */
	public int print(Graphics g, PageFormat pf, int idx) {
		int retval = NO_SUCH_PAGE;
		Color bg = molPanel.getBackground();
		int totLines = vpanel.getScrollbarsMax()[1];
		int vrows = vpanel.getVisibleRows();
		int[] scrval = vpanel.getScrollbarsValue();
		try {
			// Rounds the line count up to a multiple of the visible rows so the last page can
			// scroll to a full block, e.g. 5 lines and 2 visible rows give ((5-1)/2+1)*2 = 6.
			int rounded = ((totLines-1)/vrows+1)*vrows;
			vpanel.setVerticalScrollbarMaximum(rounded);
			retval = printPage(g, pf, idx, rounded, vrows, scrval);
		} finally {
			vpanel.setVerticalScrollbarMaximum(totLines);
			vpanel.setScrollbarsValue(scrval[0], scrval[1]);
			molPanel.setBackground(bg);
		}
		return retval;
	}

	private int printPage(Graphics g, PageFormat pf, int idx, int totLines, int vrows, int[] scrval) {
		// imp is the printable area and ap the whole page; pofs is half their difference, used as
		// the left and top margin.
		Dimension imp = new Dimension(
			(int)Math.ceil(pf.getImageableWidth()),
			(int)Math.ceil(pf.getImageableHeight())
		);
		Dimension ap = new Dimension(
			(int)Math.ceil(pf.getWidth()),
			(int)Math.ceil(pf.getHeight())
		);

		molPanel.setBackground(Color.white);
		g.setColor(molPanel.getBackground());

		Dimension pan = molPanel.getSize();
		Dimension pofs = new Dimension(
			(int)Math.ceil((ap.width-imp.width)/2.0),
			(int)Math.ceil((ap.height-imp.height)/2.0)
		);

		// The vertical position is moved only when the first scroll value is -1; newval puts page
		// idx's first row at the top, e.g. minimum 0, 2 visible rows and page 1 give row 2.
		if (scrval[0] == -1) {
			int omin = vpanel.getScrollbarsMin()[1];
			for (int i=omin; i<totLines; i+=vrows) {
				int newval = vpanel.getScrollbarsMin()[1] + idx*vrows;
				vpanel.setScrollbarsValue(-1, newval);
			}
		} else {
			System.out.println("other scrollbar(s)");
		}


		// Scrollbar thickness is removed from the panel size so scrollbars are not counted when
		// scaling; a bar wider than tall shortens the height, any other shortens the width.
		Component[] comps = molPanel.getComponents();
		for (int i=0; i<comps.length; i++) {
			if (comps[i] instanceof JScrollBar || comps[i] instanceof Scrollbar) {
				if (comps[i].getSize().width > comps[i].getSize().height) {
					pan.height -= comps[i].getSize().height;
				} else {
					pan.width -= comps[i].getSize().width;
				}
			}
		}
		double hsc = (double)imp.width/(double)pan.width;
		double vsc = (double)imp.height/(double)pan.height;
		// The smaller ratio keeps the whole panel on the page, e.g. printable 500x700 and panel
		// 400x400 give hsc 1.25, vsc 1.75, sc 1.25.
		double sc = (hsc < vsc) ? hsc : vsc;

		Point pout = new Point(pofs.width, pofs.height);
		// The axis with room to spare is centred: in the example above pout.y grows by
		// ceil((700-400*1.25)/2) = 100.
		if (hsc < vsc) {
			if (vsc > sc) {
				pout.y = pofs.height+(int)Math.ceil((imp.height-pan.height*sc)/2.0);
			}
		} else {
			if (hsc > sc) {
				pout.x = pofs.width+(int)Math.ceil((imp.width-pan.width*sc)/2.0);
			}
		}
		// Paints the white background behind the scaled panel, 3 pixels larger in each direction.
		g.fillRect(pout.x, pout.y, 3+(int)Math.ceil(pan.width*sc), 3+(int)Math.ceil(pan.height*sc));

		for (int i=0; i<comps.length; i++) {
			if (comps[i] instanceof JScrollBar || comps[i] instanceof Scrollbar) {
				continue;
			}

			Dimension ocs = comps[i].getSize();
			Point pos = comps[i].getLocation();

			Object obj = null;
			String str = null;
			Font fnt = null;
			int fntsize = -1;
			if (comps[i] instanceof ViewCanvas) {
				// Canvases one pixel thick keep that thickness and scale only along their length.
				if (ocs.height == 1) {
					comps[i].setSize((int)Math.ceil(ocs.width*sc), 1);
				} else if (ocs.width == 1) {
					comps[i].setSize(1, (int)Math.ceil(ocs.height*sc));
				} else {
					comps[i].setSize(
						(int)Math.ceil(ocs.width*sc),
						(int)Math.ceil(ocs.height*sc)
					);
				}
			} else if (comps[i] instanceof MolButton) {
				// A button with text is later drawn as text in a scaled font; one without text is
				// captured as an image at its original size and drawn stretched to the scaled
				// size.
				if ((str = ((MolButton)comps[i]).getText()) != null) {
					fnt = ((MolButton)comps[i]).getFont();
					fntsize = (int)Math.ceil(fnt.getSize()*sc);
				} else {
					obj = comps[i].createImage(
						comps[i].getWidth(), comps[i].getHeight()
					);
					comps[i].paint(((Image)obj).getGraphics());
				}
				comps[i].setSize((int)Math.ceil(ocs.width*sc), (int)Math.ceil(ocs.height*sc));
			} else if (comps[i] instanceof JLabel || comps[i] instanceof JTextArea) {
				str = comps[i] instanceof JLabel
					? ((JLabel)comps[i]).getText() : ((JTextArea)comps[i]).getText();
				if (str != null) {
					fnt = comps[i] instanceof JLabel
						? ((JLabel)comps[i]).getFont() : ((JTextArea)comps[i]).getFont();
					// Label and text area fonts are rounded down, button fonts up.
					fntsize = (int)Math.floor(fnt.getSize()*sc);
				}
				comps[i].setSize((int)Math.ceil(ocs.width*sc), (int)Math.ceil(ocs.height*sc));
			}

			int x = (int)Math.ceil(pos.x*sc) + pout.x;
			int y = (int)Math.ceil(pos.y*sc) + pout.y;
			if (comps[i] instanceof MolButton || (
				(comps[i] instanceof JLabel || comps[i] instanceof JTextArea) && str != null
			)) {
				if (str != null) {
					Color oldc = g.getColor();
					g.setColor(Color.black);
					g.setFont(new Font(fnt.getName(), fnt.getStyle(), fntsize));
					if (comps[i] instanceof JTextArea) {
						// Delimiters are returned as tokens so every newline, including
						// consecutive ones, advances one line; y starts one font height down
						// because drawString takes the baseline.
						StringTokenizer st = new StringTokenizer(str, "\n", true);
						y += fntsize;
						while (st.hasMoreTokens()) {
							String tok = st.nextToken();
							if (tok.equals("\n")) {
								y += fntsize;
							} else {
								g.drawString(tok, x, y);
							}
						}
					} else {
						g.drawString(str, x, y+fntsize);
					}
					g.setColor(oldc);
				} else {
					g.drawImage(
						(Image)obj, x, y, comps[i].getWidth(), comps[i].getHeight(), null
					);
					((Image)obj).flush();
				}
			} else {
				// Remaining components paint themselves at their scaled size through a graphics
				// context shifted to their scaled position.
				g.translate(x, y);
				comps[i].paint(g);
				comps[i].setSize(ocs);
				g.translate(-x, -y);
			}
			// Each component gets its screen size back after being drawn.
			comps[i].setSize(ocs);
		}

		// Every index returns PAGE_EXISTS; the number of pages is bounded by the Book built in
		// callback.
		return PAGE_EXISTS;
	}



	/*************************************************************************
	 * CallbackIface implementation
	 *************************************************************************/

	public Object callback(String what, Object arg) {
		if (what.equals("setViewPanel")) {
			if (arg instanceof ViewPanel) {
				vpanel = (ViewPanel)arg;
			}
			// molPanel takes the argument whatever its type, so a non-MolPanel argument fails
			// here.
			molPanel = (MolPanel)arg;
		} else if (what.equals("print")) {

			// One page per visible block of rows, e.g. a maximum of 5 with 2 visible rows gives
			// ceil(2.5) = 3 pages; at least one page is always printed.
			int cnt = (int)Math.ceil(
				(double)vpanel.getScrollbarsMax()[1]/(double)vpanel.getVisibleRows()
			);
			if (cnt <= 0) {
				cnt = 1;
			}

			PrinterJob job = null;
			try {
				job = PrinterJob.getPrinterJob();
			} catch (SecurityException ex) {
				showPrintingDisabled();
				return null;
			}
			PageFormat pf = new PageFormat();
			PageFormat pagef = job.pageDialog(pf);
			// pageDialog hands back the same PageFormat object when cancelled, so the job
			// continues only on a new format.
			if (pagef != pf) {
				Book book = new Book();
				book.append(this, pagef, cnt);
				job.setPageable(book);

				if (job.printDialog()) {
					try {
						job.print();
					} catch (SecurityException sex) {
						molPanel.firewallError(sex, null);
					} catch (PrinterException pex) {
						pex.printStackTrace();
					}
				}
			}	//end if

		}
		return null;
	}
}
