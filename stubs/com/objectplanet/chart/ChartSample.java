/*
 * Stand-in for ChartSample of the commercial charting library com.objectplanet.chart, which no
 * package registry serves. A small replacement: one data point of a chart (series, index, value),
 * handed to item listeners when the user clicks the chart.
 */
package com.objectplanet.chart;

public class ChartSample {

    private final int series;
    private final int index;
    private final double value;

    public ChartSample(int series, int index, double value) {
        this.series = series;
        this.index = index;
        this.value = value;
    }

    public int getSeries() {
        return series;
    }

    public int getIndex() {
        return index;
    }

    public double getValue() {
        return value;
    }
}
