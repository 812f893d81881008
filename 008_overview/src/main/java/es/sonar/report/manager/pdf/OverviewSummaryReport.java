/*
 * Renders the portrait summary report of a set of projects from an OverviewReportData. draw opens
 * the pages in a fixed order: an overview page, one rule page per issue type, then the hotspot
 * page. Each page is opened in try-with-resources, so its content stream closes before the next
 * page starts. Counts arrive as locale-formatted strings and pass through the inherited parse and
 * format, so missing or unreadable values show as 0. Rule types come from the rules information
 * map, and they decide in which column or page each rule's issues appear.
 */
package es.sonar.report.manager.pdf;

import com.zalrolin.sonar.plugins.overview.util.PdfUtils;
import com.zalrolin.sonar.plugins.overview.util.ReportUtils;

import es.lornelio.api.SonarQubeHotspotCategory;
import es.lornelio.api.SonarQubeHotspotsPerCategory;
import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeOverviewSummary;
import es.lornelio.utils.FormatUtils;
import es.sonar.report.manager.data.OverviewReportData;

import java.awt.Color;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.sonarqube.ws.Rules;

/**
 * Summary report of a set of projects (A4 portrait): the overview page (size, projects, quality
 * gate, health rating, main ratings with their distributions, totals, coverage, duplications,
 * issues by severity and type), one page per issue type with its rules by severity, and the
 * hotspots to review by priority.
 */
public class OverviewSummaryReport extends Report {

  /**
   * This order sets the top-to-bottom severity rows on the overview grid and the order of rules on
   * each type page.
   */
  private static final List<String> SEVERITIES = Arrays.asList("BLOCKER", "CRITICAL", "MAJOR", "MINOR", "INFO");
  /**
   * Index-aligned with the section names in draw and with the grid columns, so BUG pairs with
   * reliability, VULNERABILITY with security and CODE_SMELL with maintainability. The values must
   * match rule type enum names.
   */
  private static final List<String> TYPES = Arrays.asList("BUG", "VULNERABILITY", "CODE_SMELL");
  private static final List<String> RATINGS = Arrays.asList("A", "B", "C", "D", "E");
  /**
   * Rows per rule or hotspot page: rows run down from y 650 in steps of 14, so the last row sits
   * at 160 and the ellipsis at 146.
   */
  private static final int MAX_ROWS = 36;
  private static final int INTERLINE = 14;
  /**
   * Green used for the messages shown when a page has no issues or no hotspots.
   */
  private static final Color OK_COLOR = new Color(74, 166, 48);

  @Override
  protected void draw(PDRectangle size) throws IOException {
    // The data set on this report must be an OverviewReportData, or this cast throws
    // ClassCastException during save.
    OverviewReportData reportData = (OverviewReportData) data;
    try (PDPageContentStream cs = newPage(size, messages.getString("reporting.pdf.breakdown.overview.header"))) {
      drawOverview(cs, reportData.getSummary());
      drawIssuesBySeverity(cs, reportData);
    }
    // Section names are parallel to TYPES and build both the page header key and the title key;
    // for example, index 1 gives reporting.pdf.breakdown.security.header.
    String[] sections = {"reliability", "security", "maintainability"};
    for (int i = 0; i < TYPES.size(); i++) {
      try (PDPageContentStream cs = newPage(size, messages.getString("reporting.pdf.breakdown." + sections[i] + ".header"))) {
        drawRules(cs, messages.getString("reporting.pdf.breakdown." + sections[i] + ".title"), reportData, TYPES.get(i));
      }
    }
    try (PDPageContentStream cs = newPage(size, messages.getString("reporting.pdf.breakdown.security-review.header"))) {
      drawHotspots(cs, reportData);
    }
  }

  private void drawOverview(PDPageContentStream cs, SonarQubeOverviewSummary summary) throws IOException {
    // Size and lines of code
    PdfUtils.drawSizeRatingCircle(cs, 69, 705, 12);
    cs.setNonStrokingColor(Color.WHITE);
    PdfUtils.drawCenterText(cs, fonts.getLightFont(), 12, summary.getSizeRating(), 69, 717);
    cs.setNonStrokingColor(Color.BLACK);
    PdfUtils.drawText(cs, fonts.getBoldFont(), 24, summary.getNcloc(), 90, 698);
    PdfUtils.drawText(cs, fonts.getLightFont(), 8, messages.getString("reporting.pdf.ncloc"), 90, 688);

    // Projects, and those without any analysis (no reliability rating)
    int totalProjects = summary.getTotalProjects() == null ? 0 : summary.getTotalProjects();
    // A project counts as analysed when it appears in the reliability distribution. For example,
    // 10 projects with counts A=5, B=3 and nothing else give 8 rated and a grey note of 2 empty
    // projects.
    long rated = RATINGS.stream().mapToLong(r -> parse(summary.getReliabilityRatingDistribution().get(r))).sum();
    PdfUtils.drawText(cs, fonts.getBoldFont(), 24, format(totalProjects), 200, 698);
    PdfUtils.drawText(cs, fonts.getLightFont(), 8, messages.getString("reporting.pdf.projects"), 200, 688);
    // The note is shown for any nonzero difference, so nothing is printed when every project is
    // rated.
    if (totalProjects - rated != 0) {
      cs.setNonStrokingColor(Color.GRAY);
      PdfUtils.drawText(cs, fonts.getRegularFont(), 6, format(totalProjects - rated) + " " + messages.getString("reporting.pdf.emptyprojects"), 200, 679);
      cs.setNonStrokingColor(Color.BLACK);
    }

    // Quality gate counts and health rating
    long ok = parse(summary.getHealthRatingDistribution().get("OK"));
    long error = parse(summary.getHealthRatingDistribution().get("ERROR"));
    // Twenty-four radius-4 circles, each shifted one point right, overlap into a horizontal badge
    // behind the passed and failed labels, styled by the A and E letters.
    for (int i = 0; i < 24; i++) {
      PdfUtils.drawEmptyRatingCircle(cs, 330 + i, 712, 4, "A");
      PdfUtils.drawEmptyRatingCircle(cs, 330 + i, 699, 4, "E");
    }
    cs.setNonStrokingColor(Color.WHITE);
    PdfUtils.drawCenterText(cs, fonts.getRegularFont(), 6, messages.getString("reporting.pdf.quality.gate.status.PASSED"), 342, 718);
    PdfUtils.drawCenterText(cs, fonts.getRegularFont(), 6, messages.getString("reporting.pdf.quality.gate.status.FAILED"), 342, 705);
    cs.setNonStrokingColor(Color.BLACK);
    PdfUtils.drawText(cs, fonts.getBoldFont(), 7, format(ok), 360, 710);
    PdfUtils.drawText(cs, fonts.getBoldFont(), 7, format(error), 360, 697);
    // The passed percentage uses integer division: 3 passed and 1 failed give 300/4 = 75 for
    // toHealthRating. With neither count present the rating is A, and no division happens.
    String health = ok + error == 0 ? "A" : FormatUtils.toHealthRating(ok * 100 / (ok + error));
    PdfUtils.drawText(cs, fonts.getBoldFont(), 8, messages.getString("reporting.pdf.health.rating.title"), 420, 721);
    PdfUtils.drawRatingCircle(cs, 480, 705, 12, health, fonts.getLightFont());

    // Main ratings, totals and distributions
    String[] titles = {"reliability", "security", "security-review", "maintainability"};
    String[] totals = {summary.getBugs(), summary.getVulnerabilities(), summary.getSecurityHotspots(), summary.getCodeSmells()};
    String[] totalLabels = {"bugs", "vulnerabilities", "hotspots", "code_smells"};
    List<Map<String, String>> distributions = Arrays.asList(summary.getReliabilityRatingDistribution(),
        summary.getSecurityRatingDistribution(), summary.getSecurityReviewRatingDistribution(),
        summary.getMaintainabilityRatingDistribution());
    for (int i = 0; i < titles.length; i++) {
      // Four columns 131 points apart, centred at x 101, 232, 363 and 494. Each column's
      // distribution block starts 45 points to the left of its centre.
      int x = 101 + i * 131;
      PdfUtils.drawCenterText(cs, fonts.getBoldFont(), 10, messages.getString("reporting.pdf.rating." + titles[i]), x, 660);
      PdfUtils.drawRatingCircle(cs, x, 610, 22, globalRating(distributions.get(i)), fonts.getLightFont());
      PdfUtils.drawCenterText(cs, fonts.getBoldFont(), 20, totals[i], x, 575);
      PdfUtils.drawCenterText(cs, fonts.getLightFont(), 8, messages.getString("reporting.pdf.total." + totalLabels[i]), x, 548);
      drawDistribution(cs, x - 45, 515, distributions.get(i), totalProjects);
    }

    // Coverage and duplications
    PdfUtils.drawText(cs, fonts.getBoldFont(), 10, messages.getString("reporting.pdf.coverage"), 53, 395);
    // A null coverage string throws NullPointerException and an unreadable one throws
    // ParseException. Both only skip the donut, and the raw string is still printed beside it.
    try {
      double coverage = FormatUtils.getNumber(locale).parse(summary.getCoverage()).doubleValue();
      PdfUtils.drawCoverage(cs, 80, 355, 25, 20, coverage);
    } catch (ParseException | NullPointerException e) {
      // no coverage: no donut
    }
    PdfUtils.drawText(cs, fonts.getBoldFont(), 18, summary.getCoverage(), 115, 350);
    drawDistribution(cs, 170, 385, summary.getCoverageRatingDistribution(), totalProjects);
    PdfUtils.drawText(cs, fonts.getBoldFont(), 10, messages.getString("reporting.pdf.duplications"), 320, 395);
    PdfUtils.drawRatingCircle(cs, 345, 355, 18, summary.getDuplicationsRating(), fonts.getLightFont());
    PdfUtils.drawText(cs, fonts.getBoldFont(), 18, summary.getDuplicationDensity(), 375, 350);
    drawDistribution(cs, 440, 385, summary.getDuplicationsRatingDistribution(), totalProjects);
  }

  /**
   * Rows A to E: the letter, a bar proportional to the projects and their number.
   */
  private void drawDistribution(PDPageContentStream cs, int x, int y, Map<String, String> distribution, int total) throws IOException {
    for (int r = 0; r < RATINGS.size(); r++) {
      String rating = RATINGS.get(r);
      int rowY = y - r * 16;
      // A letter missing from the map counts as 0, so all five rows are always drawn.
      long count = parse(distribution.get(rating));
      PdfUtils.drawRatingCircle(cs, x, rowY + 4, 6, rating, fonts.getLightFont());
      // With a total of 0 no bar is drawn, leaving only the letter and its count.
      if (total > 0) {
        PdfUtils.drawDistributionRatingRectangle(cs, x + 10, rowY, 50, 8, total, (int) count, rating);
      }
      PdfUtils.drawText(cs, fonts.getBoldFont(), 9, format(count), x + 65, rowY);
    }
  }

  /**
   * Returns null when ReportUtils.computeGlobalRating throws ParseException or
   * NullPointerException, so the page still renders.
   */
  private String globalRating(Map<String, String> distribution) {
    try {
      return ReportUtils.computeGlobalRating(distribution, locale);
    } catch (ParseException | NullPointerException e) {
      return null;
    }
  }

  /**
   * Grid of issue counts: one row per severity, one column per issue type, split by the type of
   * each rule.
   */
  private void drawIssuesBySeverity(PDPageContentStream cs, OverviewReportData reportData) throws IOException {
    PdfUtils.drawText(cs, fonts.getBoldFont(), 10, messages.getString("reporting.pdf.issues.by.severity"), 53, 260);
    for (int t = 0; t < TYPES.size(); t++) {
      PdfUtils.drawCenterText(cs, fonts.getRegularFont(), 8, messages.getString("reporting.pdf.type." + TYPES.get(t)), 230 + t * 110, 252);
    }
    for (int s = 0; s < SEVERITIES.size(); s++) {
      // Severity rows are 25 points apart, from y 225 for BLOCKER down to 125 for INFO.
      int y = 225 - s * 25;
      PdfUtils.drawSeverityRectangle(cs, 53, y, 8, SEVERITIES.get(s));
      PdfUtils.drawText(cs, fonts.getRegularFont(), 9, messages.getString("reporting.pdf.severity." + SEVERITIES.get(s)), 66, y);
      Map<String, Long> rules = rulesOfSeverity(reportData.getIssuesBreakdown(), SEVERITIES.get(s));
      for (int t = 0; t < TYPES.size(); t++) {
        String type = TYPES.get(t);
        // Sums the issues of rules whose type matches this column. A rule missing from the rules
        // information has a null type and is counted in no column.
        long count = rules.entrySet().stream().filter(e -> type.equals(ruleType(reportData, e.getKey())))
            .mapToLong(Map.Entry::getValue).sum();
        // BLOCKER and CRITICAL counts, the first two severities, are drawn in bold.
        PdfUtils.drawCenterText(cs, s < 2 ? fonts.getBoldFont() : fonts.getRegularFont(), 10, format(count), 230 + t * 110, y + 10);
      }
    }
  }

  /**
   * The rules of one issue type with their issues, by severity, at most {@value #MAX_ROWS} rows.
   */
  private void drawRules(PDPageContentStream cs, String title, OverviewReportData reportData, String type) throws IOException {
    PdfUtils.drawText(cs, fonts.getBoldFont(), 16, title, 53, 690);
    int row = 0;
    for (String severity : SEVERITIES) {
      for (Map.Entry<String, Long> entry : rulesOfSeverity(reportData.getIssuesBreakdown(), severity).entrySet()) {
        // Filtering happens before the row limit is checked, so only rules of this page's type use
        // up rows.
        if (!type.equals(ruleType(reportData, entry.getKey()))) {
          continue;
        }
        int y = 650 - row * INTERLINE;
        // Reached only when a 37th matching rule exists. The ellipsis takes its place and the
        // method returns, skipping the empty message.
        if (row == MAX_ROWS) {
          PdfUtils.drawText(cs, fonts.getRegularFont(), 8, "... ... ...", 85, y);
          return;
        }
        // A rule missing from the rules information falls back to its key as the name, with no
        // language suffix.
        Rules.Rule rule = (Rules.Rule) reportData.getRulesInformation().get(entry.getKey());
        String name = rule == null ? entry.getKey() : rule.getName();
        // Truncation to 95 characters happens before the language is appended, so the suffix is
        // never cut.
        name = name.length() > 95 ? name.substring(0, 95) : name;
        if (rule != null && !rule.getLangName().isEmpty()) {
          name += " (" + rule.getLangName() + ")";
        }
        PdfUtils.drawSeverityRectangle(cs, 53, y, 8, severity);
        PdfUtils.drawText(cs, fonts.getRegularFont(), 8, name, 70, y);
        PdfUtils.drawRightAlignedText(cs, fonts.getRegularFont(), 8, format(entry.getValue()), 545, y + 9);
        row++;
      }
    }
    if (row == 0) {
      drawEmptyMessage(cs, "reporting.pdf.breakdown.noissues");
    }
  }

  private void drawHotspots(PDPageContentStream cs, OverviewReportData reportData) throws IOException {
    PdfUtils.drawText(cs, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.security-review.priorities.title"), 53, 690);
    // A null hotspot breakdown is treated as empty and leads to the no-hotspots message.
    Map<String, List<SonarQubeHotspotsPerCategory>> byCategory = reportData.getHotspotsBreakdown() == null ? Map.of()
        : reportData.getHotspotsBreakdown().getSonarQubeHotspotsPerCategoriesByPriorityMap();
    int row = 0;
    // Rows follow the iteration order of the map returned by the breakdown.
    for (Map.Entry<String, List<SonarQubeHotspotsPerCategory>> entry : byCategory.entrySet()) {
      int y = 650 - row * INTERLINE;
      if (row == MAX_ROWS) {
        PdfUtils.drawText(cs, fonts.getRegularFont(), 8, "... ... ...", 85, y);
        break;
      }
      // The priority is read from the first hotspot of the category; an empty list gives an empty
      // priority.
      String priority = entry.getValue().isEmpty() ? "" : entry.getValue().get(0).getPriority();
      String priorityKey = "reporting.pdf.priority." + priority;
      // A priority without a translation key is printed as it is.
      PdfUtils.drawText(cs, fonts.getBoldFont(), 8, messages.containsKey(priorityKey) ? messages.getString(priorityKey) : priority, 53, y);
      PdfUtils.drawText(cs, fonts.getRegularFont(), 8, SonarQubeHotspotCategory.getHotspotCategory(entry.getKey()), 110, y);
      PdfUtils.drawRightAlignedText(cs, fonts.getRegularFont(), 8, format(entry.getValue().size()), 545, y + 9);
      row++;
    }
    if (row == 0) {
      drawEmptyMessage(cs, "reporting.pdf.breakdown.nohotspots");
    }
  }

  private void drawEmptyMessage(PDPageContentStream cs, String key) throws IOException {
    cs.setNonStrokingColor(OK_COLOR);
    PdfUtils.drawCenterText(cs, fonts.getBoldFont(), 14, messages.getString(key), (int) width / 2, 571);
    cs.setNonStrokingColor(Color.BLACK);
  }

  private static Map<String, Long> rulesOfSeverity(SonarQubeIssuesBreakdown breakdown, String severity) {
    // Any severity other than the first four names, including INFO, maps to the info rules.
    switch (severity) {
      case "BLOCKER": return breakdown.getBlockerRules();
      case "CRITICAL": return breakdown.getCriticalRules();
      case "MAJOR": return breakdown.getMajorRules();
      case "MINOR": return breakdown.getMinorRules();
      default: return breakdown.getInfoRules();
    }
  }

  private static String ruleType(OverviewReportData reportData, String ruleKey) {
    Object rule = reportData.getRulesInformation().get(ruleKey);
    // Returns the rule type enum name, such as BUG, which is compared against TYPES; returns null
    // when the rule is not in the map.
    return rule == null ? null : ((Rules.Rule) rule).getType().name();
  }
}
