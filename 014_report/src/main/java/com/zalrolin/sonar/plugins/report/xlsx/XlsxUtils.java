/*
 * Finds sheets and fixed cells in a report workbook that already has its layout, and creates new
 * cells that share a cached Arial font and styles. getSheet maps a tab to a zero-based sheet
 * position. getCell maps a report field to hard-coded row and column coordinates, so the
 * workbook's layout has to match the constants below. createCell builds its font and styles lazily
 * into static fields and keeps them for later calls. A POI font or style belongs to the workbook
 * that created it, so cleanWorkbookFontAndStyle has to run before cells are created in another
 * workbook. hideNewCodeSections blanks a block of summary cells and fills them white.
 */
package com.zalrolin.sonar.plugins.report.xlsx;

import java.util.EnumMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class XlsxUtils {

    /**
     * These are zero-based positions passed to Workbook.getSheetAt, so the workbook's tab order
     * has to match them. For example, the issues breakdown has to be the third sheet, at index 2,
     * and the rule view the second, at index 1.
     */
    private static final int SUMMARY_SHEET_INDEX = 0;
    private static final int ISSUES_BY_RULE_SHEET_INDEX = 1;
    private static final int ISSUES_BREAKDOWN_SHEET_INDEX = 2;
    private static final int SECURITY_HOTSPOTS_BREAKDOWN_SHEET_INDEX = 3;
    private static final int SECURITY_REVIEWED_HOTSPOTS_BREAKDOWN_SHEET_INDEX = 4;

    /**
     * These are zero-based row and column coordinates of summary cells. In spreadsheet terms, row
     * index 5 and column index 2 is cell C6. A label usually sits one row above its value in the
     * same column: the project name label is at row 5 and the name at row 6, both in column 2.
     */
    private static final int PROJECT_NAME_LABEL_ROW_INDEX= 5;
    private static final int PROJECT_NAME_LABEL_COLUMN_INDEX= 2;
    private static final int PROJECT_NAME_ROW_INDEX=6;
    private static final int PROJECT_NAME_COLUMN_INDEX=2;
    /**
     * The branch name shares row 6 with the project name and sits eight columns to the right, at
     * column 10, which is spreadsheet column K.
     */
    private static final int BRANCH_NAME_ROW_INDEX=6;
    private static final int BRANCH_NAME_COLUMN_INDEX=10;
    private static final int SIZE_RATING_ROW_INDEX=9;
    private static final int SIZE_RATING_COLUMN_INDEX=2;
    /**
     * The size rating and NCLOC share row 9, in columns 2 and 4.
     */
    private static final int NCLOC_ROW_INDEX=9;
    private static final int NCLOC_COLUMN_INDEX=4;
    /**
     * The number-of-projects label and value sit in column 10, one row apart (rows 8 and 9).
     * getCell routes the project version fields to these same two cells.
     */
    private static final int NUMBER_PROJECTS_LABEL_ROW_INDEX=8;
    private static final int NUMBER_PROJECTS_LABEL_COLUMN_INDEX=10;
    private static final int NUMBER_PROJECTS_ROW_INDEX=9;
    private static final int NUMBER_PROJECTS_COLUMN_INDEX=10;
    /**
     * The last analysis date and the quality gate form a column at index 16, with labels at rows 5
     * and 8 and values at rows 6 and 9.
     */
    private static final int LAST_ANALYSIS_LABEL_ROW_INDEX=5;
    private static final int LAST_ANALYSIS_LABEL_COLUMN_INDEX=16;
    private static final int LAST_ANALYSIS_ROW_INDEX=6;
    private static final int LAST_ANALYSIS_COLUMN_INDEX=16;
    private static final int QUALITY_GATE_LABEL_ROW_INDEX=8;
    private static final int QUALITY_GATE_LABEL_COLUMN_INDEX=16;
    private static final int QUALITY_GATE_ROW_INDEX=9;
    private static final int QUALITY_GATE_COLUMN_INDEX=16;
    /**
     * The three overall ratings share row 13 and are spaced six columns apart, at columns 2, 8 and
     * 14. Their counts repeat those columns at row 16.
     */
    private static final int RELIABILITY_RATING_ROW_INDEX=13;
    private static final int RELIABILITY_RATING_COLUMN_INDEX=2;
    private static final int SECURITY_RATING_ROW_INDEX=13;
    private static final int SECURITY_RATING_COLUMN_INDEX=8;
    private static final int MAINTAINABILITY_RATING_ROW_INDEX=13;
    private static final int MAINTAINABILITY_RATING_COLUMN_INDEX=14;
    private static final int BUGS_ROW_INDEX=16;
    private static final int BUGS_COLUMN_INDEX=2;
    private static final int VULNERABILITIES_ROW_INDEX=16;
    private static final int VULNERABILITIES_COLUMN_INDEX=8;
    private static final int CODE_SMELLS_ROW_INDEX=16;
    private static final int CODE_SMELLS_COLUMN_INDEX=14;
    /**
     * The hotspot count and the debt ratio share row 18, in columns 8 and 14. The debt ratio label
     * sits directly above its value, at row 17.
     */
    private static final int SECURITY_HOTSPOTS_ROW_INDEX=18;
    private static final int SECURITY_HOTSPOTS_COLUMN_INDEX=8;
    private static final int DEBT_RATIO_LABEL_ROW_INDEX=17;
    private static final int DEBT_RATIO_LABEL_COLUMN_INDEX=14;
    private static final int DEBT_RATIO_ROW_INDEX=18;
    private static final int DEBT_RATIO_COLUMN_INDEX=14;
    /**
     * The new code block reuses the 2/8/14 column pattern at rows 21, 23, 24 and 25. All of these
     * cells fall inside rows 19 to 25, which hideNewCodeSections blanks.
     */
    private static final int RELIABILITY_RATING_NEW_CODE_ROW_INDEX=21;
    private static final int RELIABILITY_RATING_NEW_CODE_COLUMN_INDEX=2;
    private static final int SECURITY_RATING_NEW_CODE_ROW_INDEX=21;
    private static final int SECURITY_RATING_NEW_CODE_COLUMN_INDEX=8;
    private static final int MAINTAINABILITY_RATING_NEW_CODE_ROW_INDEX=21;
    private static final int MAINTAINABILITY_RATING_NEW_CODE_COLUMN_INDEX=14;
    private static final int BUGS_NEW_CODE_ROW_INDEX=23;
    private static final int BUGS_NEW_CODE_COLUMN_INDEX=2;
    private static final int VULNERABILITIES_NEW_CODE_ROW_INDEX=23;
    private static final int VULNERABILITIES_NEW_CODE_COLUMN_INDEX=8;
    private static final int CODE_SMELLS_NEW_CODE_ROW_INDEX=23;
    private static final int CODE_SMELLS_NEW_CODE_COLUMN_INDEX=14;
    private static final int SECURITY_HOTSPOTS_NEW_CODE_ROW_INDEX=25;
    private static final int SECURITY_HOTSPOTS_NEW_CODE_COLUMN_INDEX=8;
    private static final int DEBT_RATIO_NEW_CODE_ROW_INDEX=25;
    private static final int DEBT_RATIO_NEW_CODE_COLUMN_INDEX=14;
    private static final int DEBT_RATIO_NEW_CODE_LABEL_ROW_INDEX=24;
    private static final int DEBT_RATIO_NEW_CODE_LABEL_COLUMN_INDEX=14;
    /**
     * The severity grid steps down two rows per severity, from blocker at row 30 to info at row
     * 38. Its columns are 2 for bugs, 3 for vulnerabilities and 4 for code smells. For example,
     * major vulnerabilities sit at row 34, column 3, which is cell D35.
     */
    private static final int BLOCKER_BUGS_ROW_INDEX=30;
    private static final int BLOCKER_BUGS_COLUMN_INDEX=2;
    private static final int BLOCKER_VULNERABILITIES_ROW_INDEX=30;
    private static final int BLOCKER_VULNERABILITIES_COLUMN_INDEX=3;
    private static final int BLOCKER_CODE_SMELLS_ROW_INDEX=30;
    private static final int BLOCKER_CODE_SMELLS_COLUMN_INDEX=4;
    private static final int CRITICAL_BUGS_ROW_INDEX=32;
    private static final int CRITICAL_BUGS_COLUMN_INDEX=2;
    private static final int CRITICAL_VULNERABILITIES_ROW_INDEX=32;
    private static final int CRITICAL_VULNERABILITIES_COLUMN_INDEX=3;
    private static final int CRITICAL_CODE_SMELLS_ROW_INDEX=32;
    private static final int CRITICAL_CODE_SMELLS_COLUMN_INDEX=4;
    private static final int MAJOR_BUGS_ROW_INDEX=34;
    private static final int MAJOR_BUGS_COLUMN_INDEX=2;
    private static final int MAJOR_VULNERABILITIES_ROW_INDEX=34;
    private static final int MAJOR_VULNERABILITIES_COLUMN_INDEX=3;
    private static final int MAJOR_CODE_SMELLS_ROW_INDEX=34;
    private static final int MAJOR_CODE_SMELLS_COLUMN_INDEX=4;
    private static final int MINOR_BUGS_ROW_INDEX=36;
    private static final int MINOR_BUGS_COLUMN_INDEX=2;
    private static final int MINOR_VULNERABILITIES_ROW_INDEX=36;
    private static final int MINOR_VULNERABILITIES_COLUMN_INDEX=3;
    private static final int MINOR_CODE_SMELLS_ROW_INDEX=36;
    private static final int MINOR_CODE_SMELLS_COLUMN_INDEX=4;
    private static final int INFO_BUGS_ROW_INDEX=38;
    private static final int INFO_BUGS_COLUMN_INDEX=2;
    private static final int INFO_VULNERABILITIES_ROW_INDEX=38;
    private static final int INFO_VULNERABILITIES_COLUMN_INDEX=3;
    private static final int INFO_CODE_SMELLS_ROW_INDEX=38;
    private static final int INFO_CODE_SMELLS_COLUMN_INDEX=4;
    /**
     * The coverage and duplication cells use columns 8 and 14 at rows 28, 33 and 37. The new code
     * pair at row 37 is among the cells that hideNewCodeSections blanks.
     */
    private static final int COVERAGE_ROW_INDEX=28;
    private static final int COVERAGE_COLUMN_INDEX=8;
    private static final int DUPLICATIONS_ROW_INDEX=28;
    private static final int DUPLICATIONS_COLUMN_INDEX=14;
    private static final int UNIT_TESTS_ROW_INDEX=33;
    private static final int UNIT_TESTS_COLUMN_INDEX=8;
    private static final int DUPLICATED_BLOCKS_ROW_INDEX=33;
    private static final int DUPLICATED_BLOCKS_COLUMN_INDEX=14;
    private static final int COVERAGE_NEW_CODE_ROW_INDEX=37;
    private static final int COVERAGE_NEW_CODE_COLUMN_INDEX=8;
    private static final int DUPLICATIONS_NEW_CODE_ROW_INDEX=37;
    private static final int DUPLICATIONS_NEW_CODE_COLUMN_INDEX=14;

    /**
     * This font name goes into the one shared font that every style from getCellStyle uses.
     */
    private static final String DEFAULT_FONT_NAME = "Arial";

    /**
     * This field is null until the first getArialFont call and again after
     * cleanWorkbookFontAndStyle. While it is set, it is returned whatever workbook is passed in.
     */
    private static Font arialFont; // The same font will be applied to each cell
    /**
     * The default style is built in the same lazy way and is reset together with the font.
     */
    private static CellStyle cellStyle; // Default cell style, applied when no alignment is given
    /**
     * The map holds at most one style per alignment value. Its entries are added on first use and
     * removed only by cleanWorkbookFontAndStyle.
     */
    private static final Map<HorizontalAlignment, CellStyle> alignedCellStyles = new EnumMap<>(HorizontalAlignment.class);

    private XlsxUtils() {
    }


    /**
     * The method looks the sheet up by position, not by name, so renaming tabs in the workbook
     * changes nothing but reordering them changes which sheet comes back. A null workbook throws
     * IllegalArgumentException. A null tab makes the enum switch throw NullPointerException.
     * TEST_VALUE_NOT_USE has no case, so it reaches the default branch and throws
     * IllegalArgumentException.
     */
    public static Sheet getSheet(Workbook workbook, XlsxReportTab reportTab) {
        if (workbook == null) {
            throw new IllegalArgumentException("Error getting sheet, workbook cannot be null");
        }
        switch (reportTab) {
            case SUMMARY:
                return workbook.getSheetAt(SUMMARY_SHEET_INDEX);
            case ISSUES:
                return workbook.getSheetAt(ISSUES_BREAKDOWN_SHEET_INDEX);
            case SECURITY_HOTSPOTS:
                return workbook.getSheetAt(SECURITY_HOTSPOTS_BREAKDOWN_SHEET_INDEX);
            case ISSUES_BY_RULE:
                return workbook.getSheetAt(ISSUES_BY_RULE_SHEET_INDEX);
            case SECURITY_REVIEWED_HOTSPOTS:
                return workbook.getSheetAt(SECURITY_REVIEWED_HOTSPOTS_BREAKDOWN_SHEET_INDEX);
            default:
                throw new IllegalArgumentException("Sheet not found");
        }
    }

    /**
     * The method returns the cell that already exists at the field's fixed coordinates and creates
     * nothing. Sheet.getRow returns null for a row that was never defined, which makes the chained
     * getCell throw NullPointerException. A missing cell in an existing row comes back as null. A
     * null field makes the switch throw NullPointerException.
     */
    public static Cell getCell(Sheet sheet, XlsxReportField reportField) {
        if (sheet == null) {
            throw new IllegalArgumentException("Error getting cell, sheet cannot be null");
        }
        switch (reportField) {
            case PROJECT_NAME_LABEL:
                return sheet.getRow(PROJECT_NAME_LABEL_ROW_INDEX).getCell(PROJECT_NAME_LABEL_COLUMN_INDEX);
            case PROJECT_NAME:
                return sheet.getRow(PROJECT_NAME_ROW_INDEX).getCell(PROJECT_NAME_COLUMN_INDEX);
            case BRANCH_NAME:
                return sheet.getRow(BRANCH_NAME_ROW_INDEX).getCell(BRANCH_NAME_COLUMN_INDEX);
            case ANALYSIS_DATE_LABEL:
                return sheet.getRow(LAST_ANALYSIS_LABEL_ROW_INDEX).getCell(LAST_ANALYSIS_LABEL_COLUMN_INDEX);
            case ANALYSIS_DATE:
                return sheet.getRow(LAST_ANALYSIS_ROW_INDEX).getCell(LAST_ANALYSIS_COLUMN_INDEX);
            case SIZE_RATING:
                return sheet.getRow(SIZE_RATING_ROW_INDEX).getCell(SIZE_RATING_COLUMN_INDEX);
            case NCLOC:
                return sheet.getRow(NCLOC_ROW_INDEX).getCell(NCLOC_COLUMN_INDEX);
            // These two fields resolve to one cell, so if a caller writes both, only the last
            // value written remains.
            case PROJECT_VERSION_LABEL:
            case NUMBER_PROJECTS_LABEL:
                return sheet.getRow(NUMBER_PROJECTS_LABEL_ROW_INDEX).getCell(NUMBER_PROJECTS_LABEL_COLUMN_INDEX); // PROJECT_VERSION_LABEL same row and column as NUMBER_PROJECTS_LABEL
            case NUMBER_PROJECTS:
            case PROJECT_VERSION:
                return sheet.getRow(NUMBER_PROJECTS_ROW_INDEX).getCell(NUMBER_PROJECTS_COLUMN_INDEX); // PROJECT_VERSION same row and column as NUMBER_PROJECTS
            case QUALITY_GATE_LABEL:
                return sheet.getRow(QUALITY_GATE_LABEL_ROW_INDEX).getCell(QUALITY_GATE_LABEL_COLUMN_INDEX);
            case QUALITY_GATE:
                return sheet.getRow(QUALITY_GATE_ROW_INDEX).getCell(QUALITY_GATE_COLUMN_INDEX);
            case RELIABILITY_RATING:
                return sheet.getRow(RELIABILITY_RATING_ROW_INDEX).getCell(RELIABILITY_RATING_COLUMN_INDEX);
            case SECURITY_RATING:
                return sheet.getRow(SECURITY_RATING_ROW_INDEX).getCell(SECURITY_RATING_COLUMN_INDEX);
            case MAINTAINABILITY_RATING:
                return sheet.getRow(MAINTAINABILITY_RATING_ROW_INDEX).getCell(MAINTAINABILITY_RATING_COLUMN_INDEX);
            case BUGS:
                return sheet.getRow(BUGS_ROW_INDEX).getCell(BUGS_COLUMN_INDEX);
            case VULNERABILITIES:
                return sheet.getRow(VULNERABILITIES_ROW_INDEX).getCell(VULNERABILITIES_COLUMN_INDEX);
            case CODE_SMELLS:
                return sheet.getRow(CODE_SMELLS_ROW_INDEX).getCell(CODE_SMELLS_COLUMN_INDEX);
            case SECURITY_HOTSPOTS:
                return sheet.getRow(SECURITY_HOTSPOTS_ROW_INDEX).getCell(SECURITY_HOTSPOTS_COLUMN_INDEX);
            case DEBT_RATIO_LABEL:
                return sheet.getRow(DEBT_RATIO_LABEL_ROW_INDEX).getCell(DEBT_RATIO_LABEL_COLUMN_INDEX);
            case DEBT_RATIO:
                return sheet.getRow(DEBT_RATIO_ROW_INDEX).getCell(DEBT_RATIO_COLUMN_INDEX);
            case RELIABILITY_NEW_CODE:
                return sheet.getRow(RELIABILITY_RATING_NEW_CODE_ROW_INDEX).getCell(RELIABILITY_RATING_NEW_CODE_COLUMN_INDEX);
            case SECURITY_NEW_CODE:
                return sheet.getRow(SECURITY_RATING_NEW_CODE_ROW_INDEX).getCell(SECURITY_RATING_NEW_CODE_COLUMN_INDEX);
            case MAINTAINABILITY_NEW_CODE:
                return sheet.getRow(MAINTAINABILITY_RATING_NEW_CODE_ROW_INDEX).getCell(MAINTAINABILITY_RATING_NEW_CODE_COLUMN_INDEX);
            case BUGS_NEW_CODE:
                return sheet.getRow(BUGS_NEW_CODE_ROW_INDEX).getCell(BUGS_NEW_CODE_COLUMN_INDEX);
            case VULNERABILITIES_NEW_CODE:
                return sheet.getRow(VULNERABILITIES_NEW_CODE_ROW_INDEX).getCell(VULNERABILITIES_NEW_CODE_COLUMN_INDEX);
            case CODE_SMELLS_NEW_CODE:
                return sheet.getRow(CODE_SMELLS_NEW_CODE_ROW_INDEX).getCell(CODE_SMELLS_NEW_CODE_COLUMN_INDEX);
            case SECURITY_HOTSPOTS_NEW_CODE:
                return sheet.getRow(SECURITY_HOTSPOTS_NEW_CODE_ROW_INDEX).getCell(SECURITY_HOTSPOTS_NEW_CODE_COLUMN_INDEX);
            case DEBT_RATIO_NEW_CODE_LABEL:
                return sheet.getRow(DEBT_RATIO_NEW_CODE_LABEL_ROW_INDEX).getCell(DEBT_RATIO_NEW_CODE_LABEL_COLUMN_INDEX);
            case DEBT_RATIO_NEW_CODE:
                return sheet.getRow(DEBT_RATIO_NEW_CODE_ROW_INDEX).getCell(DEBT_RATIO_NEW_CODE_COLUMN_INDEX);
            case BLOCKER_BUGS:
                return sheet.getRow(BLOCKER_BUGS_ROW_INDEX).getCell(BLOCKER_BUGS_COLUMN_INDEX);
            case BLOCKER_VULNERABILITIES:
                return sheet.getRow(BLOCKER_VULNERABILITIES_ROW_INDEX).getCell(BLOCKER_VULNERABILITIES_COLUMN_INDEX);
            case BLOCKER_CODE_SMELLS:
                return sheet.getRow(BLOCKER_CODE_SMELLS_ROW_INDEX).getCell(BLOCKER_CODE_SMELLS_COLUMN_INDEX);
            case CRITICAL_BUGS:
                return sheet.getRow(CRITICAL_BUGS_ROW_INDEX).getCell(CRITICAL_BUGS_COLUMN_INDEX);
            case CRITICAL_VULNERABILITIES:
                return sheet.getRow(CRITICAL_VULNERABILITIES_ROW_INDEX).getCell(CRITICAL_VULNERABILITIES_COLUMN_INDEX);
            case CRITICAL_CODE_SMELLS:
                return sheet.getRow(CRITICAL_CODE_SMELLS_ROW_INDEX).getCell(CRITICAL_CODE_SMELLS_COLUMN_INDEX);
            case MAJOR_BUGS:
                return sheet.getRow(MAJOR_BUGS_ROW_INDEX).getCell(MAJOR_BUGS_COLUMN_INDEX);
            case MAJOR_VULNERABILITIES:
                return sheet.getRow(MAJOR_VULNERABILITIES_ROW_INDEX).getCell(MAJOR_VULNERABILITIES_COLUMN_INDEX);
            case MAJOR_CODE_SMELLS:
                return sheet.getRow(MAJOR_CODE_SMELLS_ROW_INDEX).getCell(MAJOR_CODE_SMELLS_COLUMN_INDEX);
            case MINOR_BUGS:
                return sheet.getRow(MINOR_BUGS_ROW_INDEX).getCell(MINOR_BUGS_COLUMN_INDEX);
            case MINOR_VULNERABILITIES:
                return sheet.getRow(MINOR_VULNERABILITIES_ROW_INDEX).getCell(MINOR_VULNERABILITIES_COLUMN_INDEX);
            case MINOR_CODE_SMELLS:
                return sheet.getRow(MINOR_CODE_SMELLS_ROW_INDEX).getCell(MINOR_CODE_SMELLS_COLUMN_INDEX);
            case INFO_BUGS:
                return sheet.getRow(INFO_BUGS_ROW_INDEX).getCell(INFO_BUGS_COLUMN_INDEX);
            case INFO_VULNERABILITIES:
                return sheet.getRow(INFO_VULNERABILITIES_ROW_INDEX).getCell(INFO_VULNERABILITIES_COLUMN_INDEX);
            case INFO_CODE_SMELLS:
                return sheet.getRow(INFO_CODE_SMELLS_ROW_INDEX).getCell(INFO_CODE_SMELLS_COLUMN_INDEX);
            case COVERAGE:
                return sheet.getRow(COVERAGE_ROW_INDEX).getCell(COVERAGE_COLUMN_INDEX);
            case DUPLICATIONS:
                return sheet.getRow(DUPLICATIONS_ROW_INDEX).getCell(DUPLICATIONS_COLUMN_INDEX);
            case UNIT_TESTS:
                return sheet.getRow(UNIT_TESTS_ROW_INDEX).getCell(UNIT_TESTS_COLUMN_INDEX);
            case DUPLICATED_BLOCKS:
                return sheet.getRow(DUPLICATED_BLOCKS_ROW_INDEX).getCell(DUPLICATED_BLOCKS_COLUMN_INDEX);
            case COVERAGE_NEW_CODE:
                return sheet.getRow(COVERAGE_NEW_CODE_ROW_INDEX).getCell(COVERAGE_NEW_CODE_COLUMN_INDEX);
            case DUPLICATIONS_NEW_CODE:
                return sheet.getRow(DUPLICATIONS_NEW_CODE_ROW_INDEX).getCell(DUPLICATIONS_NEW_CODE_COLUMN_INDEX);
            // A field with no case here throws IllegalArgumentException. Adding a field to the
            // report therefore needs both a case here and a pair of coordinate constants.
            default:
                throw new IllegalArgumentException("Cell not found");
        }
    }


    /**
     * Create a cell with the shared default font style and an optional horizontal alignment
     *
     * @param workbook   Workbook to create Font
     * @param row        Row where to create the cell
     * @param cellIndex  Index of the cell
     * @param hAlignment Optional horizontal alignment
     * @return The created cell with the default font
     */
    public static Cell createCell(Workbook workbook, Row row, int cellIndex, HorizontalAlignment hAlignment) {
        // The style comes from the shared cache, so every cell created with the same alignment
        // holds the same CellStyle object. Changing that style through one cell changes it for all
        // of those cells.
        Cell cell = row.createCell(cellIndex);
        cell.setCellStyle(getCellStyle(workbook, hAlignment));
        return cell;
    }

    /**
     * The font is created in the workbook of the first call and reused after that, even if a later
     * call passes a different workbook. Only cleanWorkbookFontAndStyle makes the next call create
     * a fresh font.
     */
    private static Font getArialFont(Workbook workbook) {
        if (arialFont == null) {
            arialFont = workbook.createFont();
            arialFont.setFontName(DEFAULT_FONT_NAME);
        }

        return arialFont;
    }

    /**
     * Cached the same way as the font. A null alignment uses the shared default style; each other
     * alignment gets its own cached style.
     */
    private static CellStyle getCellStyle(Workbook workbook, HorizontalAlignment hAlignment) {
        // The default style is built on the first call even when an alignment is asked for. For
        // example, a first call with CENTER creates two styles, the default and a centered one. A
        // later call with null creates nothing and returns the default, and another CENTER call
        // returns the cached centered style.
        if (cellStyle == null) {
            cellStyle = workbook.createCellStyle();
            cellStyle.setFont(getArialFont(workbook));
        }

        // Aligned styles use the same single font as the default style and differ from it only in
        // horizontal alignment.
        if (hAlignment!=null) {
            CellStyle aligned = alignedCellStyles.get(hAlignment);
            if (aligned == null) {
                aligned = workbook.createCellStyle();
                aligned.setFont(getArialFont(workbook));
                aligned.setAlignment(hAlignment);
                alignedCellStyles.put(hAlignment, aligned);
            }
            return aligned;
        }

        return cellStyle;
    }

    /**
     * This only drops the cached references, so the next createCell builds a new font and new
     * styles in whatever workbook it is given. Fonts and styles already added to the earlier
     * workbook stay there.
     */
    public static void cleanWorkbookFontAndStyle() {
        XlsxUtils.cellStyle=null;
        XlsxUtils.alignedCellStyles.clear();
        XlsxUtils.arialFont=null;
    }

    // Blanks the new code rating, issue, coverage and duplication cells of the summary sheet
    public static void hideNewCodeSections(Sheet sheet) {
        // The method covers rows 19 to 25 in columns 2, 8 and 14, which contain the new code
        // ratings at row 21, the issue counts at row 23, and the hotspots and debt ratio at rows
        // 24 and 25. It also covers rows 36 and 37 in columns 8 and 14. That is 21 plus 4, so 25
        // cells. Each of these rows and cells has to exist already, because hideCell creates
        // neither.
        hideCell(sheet,19,2);
        hideCell(sheet,20,2);
        hideCell(sheet,21,2);
        hideCell(sheet,22,2);
        hideCell(sheet,23,2);
        hideCell(sheet,24,2);
        hideCell(sheet,25,2);
        hideCell(sheet,19,8);
        hideCell(sheet,20,8);
        hideCell(sheet,21,8);
        hideCell(sheet,22,8);
        hideCell(sheet,23,8);
        hideCell(sheet,24,8);
        hideCell(sheet,25,8);
        hideCell(sheet,19,14);
        hideCell(sheet,20,14);
        hideCell(sheet,21,14);
        hideCell(sheet,22,14);
        hideCell(sheet,23,14);
        hideCell(sheet,24,14);
        hideCell(sheet,25,14);
        hideCell(sheet,36,8);
        hideCell(sheet,37,8);
        hideCell(sheet,36,14);
        hideCell(sheet,37,14);
    }

    /**
     * Each call creates a new style instead of reusing the cached ones, so one hideNewCodeSections
     * run adds 25 styles to the workbook. The new style sets only a solid white fill, so the
     * cell's earlier font, borders and alignment are replaced along with its content.
     */
    private static void hideCell(Sheet sheet, int row, int column) {
        CellStyle cs = sheet.getWorkbook().createCellStyle(); // Create new style
        cs.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // If the row was never defined, getRow returns null and this line throws
        // NullPointerException. A missing cell in an existing row fails on the next line instead.
        Cell cell = sheet.getRow(row).getCell(column);
        cell.setCellValue(""); // Remove content
        cell.setCellStyle(cs); // Solid white fill hides the cell
    }
}
