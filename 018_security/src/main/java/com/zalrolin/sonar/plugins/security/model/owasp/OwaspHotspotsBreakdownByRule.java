/*
 * Holds the per-rule rows of an OWASP hotspot breakdown.
 */
package com.zalrolin.sonar.plugins.security.model.owasp;

import java.util.ArrayList;
import java.util.List;

public class OwaspHotspotsBreakdownByRule {
  /**
   * Starts empty rather than null, so rows can be added right away through the getter. The setter
   * swaps in the given list.
   */
  private List<OwaspBreakdownByRuleRow> owaspBreakdownByRuleRows = new ArrayList<>();

  public List<OwaspBreakdownByRuleRow> getOwaspBreakdownByRuleRows() {
    return owaspBreakdownByRuleRows;
  }

  public void setOwaspBreakdownByRuleRows(
      List<OwaspBreakdownByRuleRow> owaspBreakdownByRuleRows) {
    this.owaspBreakdownByRuleRows = owaspBreakdownByRuleRows;
  }
}
