/*
 * Chart kinds; Gson writes DOUGHNUT as the lowercase string doughnut.
 */
package com.zalrolin.sonar.plugins.security.model;

import com.google.gson.annotations.SerializedName;

public enum ZalrolinChartType {
    @SerializedName("doughnut")
    DOUGHNUT;
}
