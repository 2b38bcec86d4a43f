/*
 * Stand-in for Chart of the commercial charting library com.objectplanet.chart, which no package
 * registry serves. A small replacement holding what beldetia.marvin.modules.MChart sets (title,
 * sample labels and values per series, series labels, colors and legend images, value range) and
 * handing the drawing on to JFreeChart: subclasses build the JFreeChart, this panel shows it with
 * a legend below and reports clicks on a series to item listeners as ChartSample items.
 */
package com.objectplanet.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.XYItemEntity;

public abstract class Chart extends JPanel implements ItemSelectable {

    protected String title = null;
    protected boolean titleOn = false;
    protected Font titleFont = null;
    protected Font legendFont = null;
    protected String sampleAxisLabel = null;
    protected List<String> sampleLabels = new ArrayList<String>();
    protected List<List<Double>> values = new ArrayList<List<Double>>();
    protected String[] seriesLabels = new String[0];
    protected Color[] sampleColors = null;
    protected Map<Integer, Color> seriesLabelColors = new HashMap<Integer, Color>();
    protected Map<Integer, Integer> lineWidths = new HashMap<Integer, Integer>();
    protected Map<String, Image> images = new HashMap<String, Image>();
    protected Map<Integer, String> legendImages = new HashMap<Integer, String>();
    protected boolean legendOn = false;
    protected boolean seriesLabelsOn = false;
    protected boolean sampleHighlightOn = false;
    protected int rangeDecimalCount = 1;
    protected double lowerRange = Double.NaN;
    protected double upperRange = Double.NaN;

    private final List<ItemListener> itemListeners = new ArrayList<ItemListener>();
    private ChartSample selected = null;
    private boolean dirty = true;

    protected Chart() {
        setLayout(new BorderLayout());
    }

    /**
     * Builds the JFreeChart of the current data.
     */
    protected abstract JFreeChart createChart();

    // ---------------------------------------------------------------- data

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    public void setTitleOn(boolean on) {
        titleOn = on;
        changed();
    }

    /**
     * Fonts by name: "titleFont" and "legendFont".
     */
    public void setFont(String name, Font font) {
        if ("titleFont".equalsIgnoreCase(name)) {
            titleFont = font;
        } else if ("legendFont".equalsIgnoreCase(name)) {
            legendFont = font;
        }
        changed();
    }

    /**
     * Axis labels by name; "SampleAxisLabel" is the label of the sample (x) axis.
     */
    public void setLabel(String name, String label) {
        if ("SampleAxisLabel".equalsIgnoreCase(name)) {
            sampleAxisLabel = label;
        }
        changed();
    }

    /**
     * The count is ignored in this stub: it only empties the sample labels and every series'
     * values, so appendSampleLabel and appendSampleValue must refill them, whereas the
     * objectplanet Chart uses the count to set the number of samples.
     */
    public void setSampleCount(int count) {
        sampleLabels.clear();
        for (List<Double> series : values) {
            series.clear();
        }
        changed();
    }

    public void appendSampleLabel(String label, boolean repaint) {
        sampleLabels.add(label);
        changed();
    }

    public void setSeriesCount(int count) {
        values.clear();
        for (int i = 0; i < count; i++) {
            values.add(new ArrayList<Double>());
        }
        changed();
    }

    public void appendSampleValue(int series, double value, boolean repaint) {
        values.get(series).add(Double.valueOf(value));
        changed();
    }

    public void setSampleColors(Color[] colors) {
        sampleColors = colors;
        changed();
    }

    public void setSeriesLabelColor(int series, Color color) {
        seriesLabelColors.put(Integer.valueOf(series), color);
        changed();
    }

    public void setLineWidth(int series, int width) {
        lineWidths.put(Integer.valueOf(series), Integer.valueOf(width));
        changed();
    }

    public void setSeriesLabel(int series, String label) {
        if (series >= seriesLabels.length) {
            String[] labels = new String[series + 1];
            System.arraycopy(seriesLabels, 0, labels, 0, seriesLabels.length);
            seriesLabels = labels;
        }
        seriesLabels[series] = label;
        changed();
    }

    public void setSeriesLabels(String[] labels) {
        seriesLabels = labels.clone();
        changed();
    }

    public void setSeriesLabelsOn(boolean on) {
        seriesLabelsOn = on;
        changed();
    }

    public void setLegendOn(boolean on) {
        legendOn = on;
        changed();
    }

    public void addImage(String key, Image image) {
        images.put(key, image);
    }

    public void setLegendImage(int series, String key) {
        legendImages.put(Integer.valueOf(series), key);
        changed();
    }

    public void setSampleHighlightOn(boolean on) {
        sampleHighlightOn = on;
        changed();
    }

    public void setRangeDecimalCount(int count) {
        rangeDecimalCount = count;
        changed();
    }

    /**
     * The axis index is ignored in this stub: one lower and one upper bound serve every axis,
     * whereas the objectplanet Chart keeps a range for each range axis.
     */
    public void setLowerRange(int axis, double value) {
        lowerRange = value;
        changed();
    }

    public void setRange(int axis, double value) {
        upperRange = value;
        changed();
    }

    public void setCurrentLowerRange(int axis, double value) {
        setLowerRange(axis, value);
    }

    public void setCurrentRange(int axis, double value) {
        setRange(axis, value);
    }

    /**
     * Smallest value of a series, or of all series for -1 (+infinity if there is none).
     */
    public double getMinValue(int series) {
        double min = Double.POSITIVE_INFINITY;
        for (int s = 0; s < values.size(); s++) {
            if (series == -1 || series == s) {
                for (Double v : values.get(s)) {
                    if (!v.isNaN()) {
                        min = Math.min(min, v.doubleValue());
                    }
                }
            }
        }
        return min;
    }

    /**
     * Largest value of a series, or of all series for -1 (-infinity if there is none).
     */
    public double getMaxValue(int series) {
        double max = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < values.size(); s++) {
            if (series == -1 || series == s) {
                for (Double v : values.get(s)) {
                    if (!v.isNaN()) {
                        max = Math.max(max, v.doubleValue());
                    }
                }
            }
        }
        return max;
    }

    /**
     * Color of a series: its label color, else the sample color of its index.
     */
    protected Color getSeriesColor(int series) {
        Color c = seriesLabelColors.get(Integer.valueOf(series));
        if (c == null && sampleColors != null && sampleColors.length > 0) {
            c = sampleColors[series % sampleColors.length];
        }
        return (c != null) ? c : Color.black;
    }

    protected String getSeriesName(int series) {
        String label = (series < seriesLabels.length) ? seriesLabels[series] : null;
        return (label != null) ? label : String.valueOf(series + 1);
    }

    // ---------------------------------------------------------------- events

    public void addItemListener(ItemListener l) {
        itemListeners.add(l);
    }

    public void removeItemListener(ItemListener l) {
        itemListeners.remove(l);
    }

    public Object[] getSelectedObjects() {
        return (selected == null) ? null : new Object[] {selected};
    }

    /**
     * Selects a series point (null: deselects) and tells the item listeners.
     */
    protected void select(ChartSample sample) {
        if (selected != null) {
            fireItem(selected, ItemEvent.DESELECTED);
        }
        selected = sample;
        if (sample != null) {
            fireItem(sample, ItemEvent.SELECTED);
        }
    }

    private void fireItem(ChartSample sample, int state) {
        ItemEvent e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, sample, state);
        for (ItemListener l : new ArrayList<ItemListener>(itemListeners)) {
            l.itemStateChanged(e);
        }
    }

    // ---------------------------------------------------------------- drawing

    private void changed() {
        dirty = true;
        repaint();
    }

    /**
     * The chart panel and the legend are rebuilt lazily, before they are measured or painted.
     */
    public java.awt.Dimension getPreferredSize() {
        rebuild();
        return super.getPreferredSize();
    }

    public void addNotify() {
        rebuild();
        super.addNotify();
    }

    public void paint(java.awt.Graphics g) {
        if (dirty) {
            rebuild();
            revalidate();
        }
        super.paint(g);
    }

    private void rebuild() {
        if (!dirty) {
            return;
        }
        dirty = false;
        removeAll();
        ChartPanel panel = new ChartPanel(createChart());
        panel.setBackground(getBackground());
        panel.addChartMouseListener(new ChartMouseListener() {
            public void chartMouseClicked(ChartMouseEvent event) {
                if (event.getEntity() instanceof XYItemEntity) {
                    XYItemEntity item = (XYItemEntity) event.getEntity();
                    int s = item.getSeriesIndex();
                    int i = item.getItem();
                    select(new ChartSample(s, i, values.get(s).get(i).doubleValue()));
                } else {
                    select(null);
                }
            }

            public void chartMouseMoved(ChartMouseEvent event) {
            }
        });
        add(panel, BorderLayout.CENTER);
        if (legendOn && seriesLabelsOn && !values.isEmpty()) {
            JPanel legend = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 2));
            legend.setBackground(getBackground());
            for (int s = 0; s < values.size(); s++) {
                JLabel label = new JLabel(getSeriesName(s));
                String key = legendImages.get(Integer.valueOf(s));
                Image image = (key != null) ? images.get(key) : null;
                if (image != null) {
                    label.setIcon(new ImageIcon(image));
                    label.setHorizontalTextPosition(JLabel.CENTER);
                    label.setVerticalTextPosition(JLabel.BOTTOM);
                }
                label.setForeground(getSeriesColor(s));
                if (legendFont != null) {
                    label.setFont(legendFont);
                }
                label.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
                final int series = s;
                label.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        select(new ChartSample(series, -1, Double.NaN));
                    }
                });
                legend.add(label);
            }
            add(legend, BorderLayout.SOUTH);
        }
    }

    /**
     * The chart drawn into an image of the given size.
     */
    public Image getImage(int width, int height) {
        return createChart().createBufferedImage(Math.max(width, 1), Math.max(height, 1));
    }
}
