package es.sonar.report.manager.data;

import java.util.List;
import java.util.Map;

/**
 * Data of the tags report: the keys configured per group or tag and one {@link OverviewTagData}
 * per group or tag.
 */
public class OverviewTagsReportData extends ReportData {

  private final Map<String, List<String>> scopeForReport;
  private final Map<String, OverviewTagData> tagsData;

  public OverviewTagsReportData(Map<String, List<String>> scopeForReport, Map<String, OverviewTagData> tagsData,
      String branch, String version, String editionLabel) {
    super(branch, version, editionLabel);
    this.scopeForReport = scopeForReport;
    this.tagsData = tagsData;
  }

  public Map<String, List<String>> getScopeForReport() {
    return scopeForReport;
  }

  public Map<String, OverviewTagData> getTagsData() {
    return tagsData;
  }
}
