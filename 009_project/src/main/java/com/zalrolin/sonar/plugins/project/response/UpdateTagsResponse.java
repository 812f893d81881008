/*
 * Mutable bean that Gson serializes as the updateTags reply, with field names as JSON keys, e.g.
 * {"status":"OK","processedProjects":3,"totalProjects":5}.
 */
package com.zalrolin.sonar.plugins.project.response;

public class UpdateTagsResponse {
    private ResponseStatus status;
    /**
     * Projects that received a tag, out of totalProjects.
     */
    private int processedProjects;
    private int totalProjects;

    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public int getProcessedProjects() {
        return processedProjects;
    }

    public void setProcessedProjects(int processedProjects) {
        this.processedProjects = processedProjects;
    }

    public int getTotalProjects() {
        return totalProjects;
    }

    public void setTotalProjects(int totalProjects) {
        this.totalProjects = totalProjects;
    }

    
}
