/*
 * Renders the landscape tags report from an OverviewTagsReportData. Rows are copied from the tags
 * map, sorted by tag name and drawn fourteen per page under a repeated column header. Each row
 * takes its numbers from the row's overview summary and draws ratings as small circles ahead of
 * the values.
 */
package es.sonar.report.manager.pdf;

import com.zalrolin.sonar.plugins.overview.util.PdfUtils;

import es.lornelio.api.SonarQubeOverviewSummary;
import es.sonar.report.manager.data.OverviewTagData;
import es.sonar.report.manager.data.OverviewTagsReportData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Groups/tags report (A4 landscape): a paged table with one row per group or tag, sorted by name:
 * projects, health rating, quality gate passed/failed, lines of code, bugs, vulnerabilities,
 * hotspots, code smells (each with its rating), coverage and duplications.
 */
public class OverviewTagsReport extends Report {

  private static final int ROWS_PER_PAGE = 14;
  private static final int ROW_HEIGHT = 30;
  private static final String[] COLUMNS = {"name", "projects", "health", "passed", "failed", "ncloc", "bugs",
      "vulnerabilities", "hotspots", "code_smells", "coverage", "duplications"};
  /**
   * Index-aligned with COLUMNS. drawRow addresses columns by index, so adding a column means
   * changing both arrays and drawRow.
   */
  private static final int[] COLUMN_X = {40, 200, 250, 300, 345, 390, 460, 520, 590, 650, 720, 775};

  @Override
  protected void draw(PDRectangle size) throws IOException {
    // Sorting a copy leaves the report data's map untouched.
    List<OverviewTagData> rows = new ArrayList<>(((OverviewTagsReportData) data).getTagsData().values());
    rows.sort(Comparator.comparing(OverviewTagData::getTag));
    // The page count rounds up and is at least 1. For example, 30 rows give ceil(30/14) = 3 pages,
    // with rows 28 and 29 on the last. No rows still give one page for the empty message.
    int pages = Math.max(1, (int) Math.ceil(rows.size() / (double) ROWS_PER_PAGE));
    for (int page = 0; page < pages; page++) {
      try (PDPageContentStream cs = newPage(size, messages.getString("reporting.pdf.tags.header"))) {
        if (rows.isEmpty()) {
          PdfUtils.drawCenterText(cs, fonts.getBoldFont(), 14, messages.getString("reporting.pdf.breakdown.noprojects"), (int) width / 2, 400);
          // Only reached when there are no rows, and then there is exactly one page, so the paging
          // and column header are skipped.
          continue;
        }
        PdfUtils.drawBreakdownPagingInformation(cs, fonts.getRegularFont(), page, pages, messages);
        for (int c = 0; c < COLUMNS.length; c++) {
          PdfUtils.drawText(cs, fonts.getBoldFont(), 8, messages.getString("reporting.pdf.tags.column." + COLUMNS[c]), COLUMN_X[c], 460);
        }
        int first = page * ROWS_PER_PAGE;
        for (int i = first; i < Math.min(rows.size(), first + ROWS_PER_PAGE); i++) {
          // Rows step down 30 points from y 435, so the fourteenth row on a page lands at 45.
          drawRow(cs, rows.get(i), 435 - (i - first) * ROW_HEIGHT);
        }
      }
    }
  }

  private void drawRow(PDPageContentStream cs, OverviewTagData row, int y) throws IOException {
    SonarQubeOverviewSummary s = row.getSummary();
    // Names over 30 characters are cut to 30 and end with an ellipsis.
    String name = row.getTag().length() > 30 ? row.getTag().substring(0, 30) + "..." : row.getTag();
    PdfUtils.drawText(cs, fonts.getBoldFont(), 9, name, COLUMN_X[0], y);
    PdfUtils.drawText(cs, fonts.getRegularFont(), 9, format(row.getProjectKeys().size()), COLUMN_X[1], y);
    PdfUtils.drawRatingCircle(cs, COLUMN_X[2] + 8, y + 3, 8, row.getHealthRating(), fonts.getLightFont());
    // Passed and failed counts read the OK and ERROR entries of the health distribution; missing
    // entries show 0.
    PdfUtils.drawText(cs, fonts.getRegularFont(), 9, format(parse(s.getHealthRatingDistribution().get("OK"))), COLUMN_X[3], y);
    PdfUtils.drawText(cs, fonts.getRegularFont(), 9, format(parse(s.getHealthRatingDistribution().get("ERROR"))), COLUMN_X[4], y);
    drawValueWithRating(cs, COLUMN_X[5], y, s.getNcloc(), null);
    // The size rating is printed in small type, 10 points below the lines of code.
    PdfUtils.drawText(cs, fonts.getLightFont(), 7, s.getSizeRating(), COLUMN_X[5], y - 10);
    drawValueWithRating(cs, COLUMN_X[6], y, s.getBugs(), s.getReliabilityRating());
    drawValueWithRating(cs, COLUMN_X[7], y, s.getVulnerabilities(), s.getSecurityRating());
    drawValueWithRating(cs, COLUMN_X[8], y, s.getSecurityHotspots(), s.getSecurityReviewRating());
    drawValueWithRating(cs, COLUMN_X[9], y, s.getCodeSmells(), s.getMaintainabilityRating());
    PdfUtils.drawText(cs, fonts.getRegularFont(), 9, s.getCoverage(), COLUMN_X[10], y);
    drawValueWithRating(cs, COLUMN_X[11], y, s.getDuplicationDensity(), s.getDuplicationsRating());
  }

  private void drawValueWithRating(PDPageContentStream cs, int x, int y, String value, String rating) throws IOException {
    // A null or empty rating draws no circle and the value starts at x. Otherwise the circle sits
    // at x + 5 and the value moves 15 points right.
    if (rating != null && !rating.isEmpty()) {
      PdfUtils.drawRatingCircle(cs, x + 5, y + 3, 6, rating, fonts.getLightFont());
      x += 15;
    }
    PdfUtils.drawText(cs, fonts.getRegularFont(), 9, value, x, y);
  }
}
