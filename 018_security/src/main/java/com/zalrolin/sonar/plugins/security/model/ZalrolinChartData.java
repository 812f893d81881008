/*
 * Holds the Chart.js data block. labels names each point, and each dataset's data list gives one
 * value per label, in the same order.
 */
package com.zalrolin.sonar.plugins.security.model;

import java.util.List;

/**
 * Chart.js "data" part: the labels and the datasets.
 */
public class ZalrolinChartData {
    private List<String> labels;
    private List<ZalrolinChartDataset> datasets;

    public List<String> getLabels() { return labels; }
    public void setLabels(List<String> labels) { this.labels = labels; }
    public List<ZalrolinChartDataset> getDatasets() { return datasets; }
    public void setDatasets(List<ZalrolinChartDataset> datasets) { this.datasets = datasets; }
}
