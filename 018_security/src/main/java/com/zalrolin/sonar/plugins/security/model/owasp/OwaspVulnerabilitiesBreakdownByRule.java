/*
 * Holds the per-rule rows of an OWASP vulnerability breakdown.
 */
package com.zalrolin.sonar.plugins.security.model.owasp;

import java.util.ArrayList;
import java.util.List;

public class OwaspVulnerabilitiesBreakdownByRule {
  private List<OwaspBreakdownByRuleRow> owaspBreakdownByRuleRows;

  /**
   * Starts the row list empty so rows can be added before any setter call.
   * setOwaspBreakdownByRuleRows replaces the list with the one given.
   */
  public OwaspVulnerabilitiesBreakdownByRule() {
    this.owaspBreakdownByRuleRows = new ArrayList<>();
  }

  public List<OwaspBreakdownByRuleRow> getOwaspBreakdownByRuleRows() {
    return owaspBreakdownByRuleRows;
  }

  public void setOwaspBreakdownByRuleRows(
      List<OwaspBreakdownByRuleRow> owaspBreakdownByRuleRows) {
    this.owaspBreakdownByRuleRows = owaspBreakdownByRuleRows;
  }
}
