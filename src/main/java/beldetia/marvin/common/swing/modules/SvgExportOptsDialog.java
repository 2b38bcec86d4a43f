/*
 * Specializes the image export options dialog for SVG. It adds a compression checkbox row, creates
 * one cleared SVG canvas per frame, reports that alpha is not available, and passes the
 * compression choice to a new SvgExport module.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.modules.SvgExport;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JDialog;

import org.apache.batik.ext.awt.g2d.AbstractGraphics2D;
import org.apache.batik.svggen.SVGGraphics2D;

public class SvgExportOptsDialog extends ImageExportOptsDialog {
	
	public SvgExportOptsDialog() {
		super();
	}

	protected void addPanels(GridBagLayout gbl, GridBagConstraints gbc, JDialog dialog) {
		gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridwidth = 1;
        gbl.setConstraints(addCompressionCheckBox(dialog), gbc);
	}

	/**
	 * Each frame gets its own generator sized to dim and filled with bgColor through clearRect,
	 * e.g. three frames give three canvases.
	 */
	protected Object[] createBackgrounds(Dimension dim, int frames) {
		SVGGraphics2D[] gs = new SVGGraphics2D[frames];
		for(int i=0;i<frames;i++) {
			SVGGraphics2D g = SvgExport.createSvgGenerator();		 		
			g.setSVGCanvasSize(dim);
			((AbstractGraphics2D)g).setBackground(bgColor);
			((AbstractGraphics2D)g).clearRect(0,0,dim.width,dim.height);
			gs[i] = g;
		}
		return gs;
	}

	/**
	 * Alpha is not supported for SVG export.
	 */
	protected boolean isAlphaSupported() {
		return false;
	}
	
	protected Object createExportModule() {
		SvgExport svge = new SvgExport();
		// The compression choice is copied into the module when it is created, so later changes
		// need a new module.
		svge.compressionEnabled = compressionEnabled;
		return svge;
	}

}
