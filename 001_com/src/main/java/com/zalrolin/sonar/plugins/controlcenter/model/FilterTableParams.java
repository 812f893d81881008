/*
 * Holds the project table's filter, paging and sort values as plain mutable properties. Every
 * value except the qualifier list stays the raw request string, so the code that reads them must
 * parse dates, flags and numbers and handle null or blank values. Nothing here validates a value
 * or fills in a default.
 */
package com.zalrolin.sonar.plugins.controlcenter.model;

import java.util.List;

/**
 * Filter, paging and sort values of the project table, kept as the strings the request carries.
 */
public class FilterTableParams {

    /**
     * A list, so one request can select several kinds of component at once.
     */
    private List<String> qualifier;
    private String visibility;
    /**
     * The before and after bounds on the last analysis date stay unparsed text.
     */
    private String lastAnalysisBefore;
    private String lastAnalysisAfter;
    /**
     * Kept as text, not a boolean; a null value means it was never set.
     */
    private String onlyProvisioned;
    private String filter;
    /**
     * Page number and page size are text. The caller must convert them to numbers and reject
     * values that are not numeric.
     */
    private String page;
    private String pageSize;
    /**
     * The sort field and sort direction are not checked here.
     */
    private String sort;
    private String order;

    public List<String> getQualifier() {
        return qualifier;
    }

    public void setQualifier(List<String> qualifier) {
        this.qualifier = qualifier;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getLastAnalysisBefore() {
        return lastAnalysisBefore;
    }

    public void setLastAnalysisBefore(String lastAnalysisBefore) {
        this.lastAnalysisBefore = lastAnalysisBefore;
    }

    public String getLastAnalysisAfter() {
        return lastAnalysisAfter;
    }

    public void setLastAnalysisAfter(String lastAnalysisAfter) {
        this.lastAnalysisAfter = lastAnalysisAfter;
    }

    public String getOnlyProvisioned() {
        return onlyProvisioned;
    }

    public void setOnlyProvisioned(String onlyProvisioned) {
        this.onlyProvisioned = onlyProvisioned;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}
