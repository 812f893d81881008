package com.zalrolin.sonar.plugins.report.model;

import java.util.List;

/**
 * Quality gate status and conditions put into the ODT template as "quality_gate_details".
 */
public class OdtQualityGateDetails {
    private String status;
    private List<OdtQualityGateCondition> conditions;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<OdtQualityGateCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<OdtQualityGateCondition> conditions) {
        this.conditions = conditions;
    }
}
