/*
 * Keeps one quality gate condition as plain strings for a report template, translating only the
 * message, on read, through the bundle given at construction.
 */
package com.zalrolin.sonar.plugins.report.model;

import java.util.ResourceBundle;

/**
 * One quality gate condition. The message is set to the metric key and read back as the metric
 * name from the bundle ("odt.metric.&lt;key&gt;.name") when the bundle has it.
 */
public class OdtQualityGateCondition {
    /**
     * May be null, in which case getMessage returns the stored text untranslated.
     */
    private final ResourceBundle bundle;
    private String message;
    private String value;
    private String status;
    private String comparator;
    private String threshold;
    private String type;

    public OdtQualityGateCondition(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public String getMessage() {
        String key = "odt.metric." + message + ".name";
        // Falls back to the raw message when the bundle is null or lacks the key; for example,
        // message "new_coverage" reads key "odt.metric.new_coverage.name". A null message builds a
        // key containing "null" and, when that key is absent, returns null.
        return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComparator() {
        return comparator;
    }

    public void setComparator(String comparator) {
        this.comparator = comparator;
    }

    public String getThreshold() {
        return threshold;
    }

    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
