/*
 * Mirrors one page of a hotspot listing: the paging details and the hotspots on that page. Both
 * are plain settable fields that start null.
 */
package com.zalrolin.sonar.plugins.security.model;

import java.util.List;

public class SonarQubeHotspotsResponse {
    private SonarQubePagingResponse paging;
    private List<SonarQubeHotspot> hotspots;

    public SonarQubePagingResponse getPaging() {
        return paging;
    }

    public void setPaging(SonarQubePagingResponse paging) {
        this.paging = paging;
    }

    public List<SonarQubeHotspot> getHotspots() {
        return hotspots;
    }

    public void setHotspots(List<SonarQubeHotspot> hotspots) {
        this.hotspots = hotspots;
    }
}
