/*
 * Stand-in for LineChart of the commercial charting library com.objectplanet.chart, which no
 * package registry serves. A small replacement: the series of Chart drawn as lines over the
 * sample labels (numeric labels such as pH values are used as x values) by JFreeChart. Style
 * switches without a counterpart here are accepted and ignored.
 */
package com.objectplanet.chart;

import java.awt.BasicStroke;
import java.awt.geom.Ellipse2D;
import java.text.DecimalFormat;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class LineChart extends Chart {

    public LineChart() {
    }

    protected JFreeChart createChart() {
        boolean numeric = true;
        double[] x = new double[sampleLabels.size()];
        for (int i = 0; i < x.length; i++) {
            try {
                x[i] = Double.parseDouble(sampleLabels.get(i));
            } catch (NumberFormatException e) {
                numeric = false;
            }
        }
        XYSeriesCollection data = new XYSeriesCollection();
        for (int s = 0; s < values.size(); s++) {
            XYSeries series = new XYSeries(getSeriesName(s) + "#" + s, false, true);
            List<Double> v = values.get(s);
            for (int i = 0; i < v.size(); i++) {
                series.add((numeric && i < x.length) ? x[i] : i, v.get(i));
            }
            data.addSeries(series);
        }
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, sampleHighlightOn);
        for (int s = 0; s < values.size(); s++) {
            renderer.setSeriesPaint(s, getSeriesColor(s));
            Integer width = lineWidths.get(Integer.valueOf(s));
            renderer.setSeriesStroke(s, new BasicStroke((width != null) ? width.intValue() : 1));
            renderer.setSeriesShape(s, new Ellipse2D.Double(-3, -3, 6, 6));
        }
        NumberAxis xAxis = new NumberAxis(sampleAxisLabel);
        xAxis.setAutoRangeIncludesZero(false);
        NumberAxis yAxis = new NumberAxis();
        StringBuffer pattern = new StringBuffer("0");
        for (int i = 0; i < rangeDecimalCount; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        yAxis.setNumberFormatOverride(new DecimalFormat(pattern.toString()));
        if (!Double.isNaN(lowerRange) && !Double.isNaN(upperRange)
                && !Double.isInfinite(lowerRange) && !Double.isInfinite(upperRange)
                && upperRange > lowerRange) {
            yAxis.setRange(lowerRange, upperRange);
        } else {
            yAxis.setAutoRangeIncludesZero(false);
        }
        XYPlot plot = new XYPlot(data, xAxis, yAxis, renderer);
        plot.setBackgroundPaint(java.awt.Color.white);
        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        if (titleOn && title != null) {
            TextTitle t = new TextTitle(title);
            if (titleFont != null) {
                t.setFont(titleFont);
            }
            chart.setTitle(t);
        }
        chart.setBackgroundPaint(getBackground());
        return chart;
    }

    // style switches of the original library without an effect here

    public void setValueLabelStyle(int style) {
    }

    public void setSampleDecimalCount(int count) {
    }

    public void setSampleDecimalCount(int series, int count) {
    }

    public void setSampleLabelsOn(boolean on) {
    }

    public void setSampleLabelStyle(int style) {
    }

    public void setAutomaticRepaintOn(boolean on) {
    }

    public void setAutoLabelSpacingOn(boolean on) {
    }

    public void setSeriesLabelStyle(int style) {
    }

    public void setLegendPosition(int position) {
    }

    public void setFloatingOnLegendOn(boolean on) {
    }

    public void setVisibleSamples(int first, int count) {
    }

    public void setSampleHighlightStyle(int series, int style, int size) {
    }

    public void setValueLabelsOn(int series, boolean on) {
    }
}
