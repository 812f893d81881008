/*
 * Chart options holding a cutout value, which is kept as a String rather than a number, and a
 * plugins block that carries the legend settings.
 */
package com.zalrolin.sonar.plugins.security.model;

public class ZalrolinChartOptions {
    private String cutout;
    private ZalrolinChartPlugin plugins;

    public String getCutout() {
        return cutout;
    }

    public void setCutout(String cutout) {
        this.cutout = cutout;
    }

    public ZalrolinChartPlugin getPlugins() {
        return plugins;
    }

    public void setPlugins(ZalrolinChartPlugin plugins) {
        this.plugins = plugins;
    }
}
