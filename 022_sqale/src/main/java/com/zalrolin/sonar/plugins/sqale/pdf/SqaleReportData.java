/*
 * Bundles everything the PDF report needs: project, branch, measures, history, per-file maps, file
 * names and the user's locale. It also renders a footer image from text when constructed. The
 * pyramid data is derived from the project measures once, in the constructor. Getters return the
 * stored maps and list references without copying them. The footer getters cap the height at
 * MAX_FOOTER_LOGO_HEIGHT and scale the width by the same ratio.
 */
package com.zalrolin.sonar.plugins.sqale.pdf;

import com.zalrolin.sonar.plugins.sqale.data.SqalePyramidData;
import com.zalrolin.sonar.plugins.sqale.utils.ReportConstants;
import com.zalrolin.sonar.plugins.sqale.utils.ReportUtils;

import es.lornelio.api.SonarQubeHistoryMeasure;
import es.lornelio.api.SonarQubeProject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SqaleReportData {

  private final Locale userLocale;
  private final BufferedImage footerImage;
  private final byte[] footerImageBytes;
  private final SonarQubeProject sonarProject;
  private final String selectedBranch;
  private final Map<String, String> projectMeasures;
  private final SqalePyramidData sqalePyramidData;
  private final SonarQubeHistoryMeasure historyMeasures;
  private final Map<String, Integer> businessImpactPerFile;
  private final Map<String, Integer> sqaleDebtPerFile;
  private final Map<String, Integer> nclocPerFileMap;
  private final List<String> fileNames;
  private final Map<String, Integer> bubbleSizePerFile;

  public SqaleReportData(SonarQubeProject sonarProject, String selectedBranch, Map<String, String> projectMeasures, SonarQubeHistoryMeasure historyMeasures,
      Map<String, Integer> businessImpactPerFile, Map<String, Integer> sqaleDebtPerFile,
      Map<String, Integer> nclocPerFileMap, List<String> fileNames, Map<String, Integer> bubbleSizePerFile,
      Locale userLocale, String footerText) throws IOException {
    this.userLocale = userLocale;
    // The image is built before its byte form, and an IOException from either step propagates out
    // of the constructor.
    footerImage = ReportUtils.generateFooterImage(footerText);
    footerImageBytes = ReportUtils.generateFooterImageBytes(footerImage);
    this.sonarProject = sonarProject;
    this.selectedBranch = selectedBranch;
    this.projectMeasures = projectMeasures;
    // This is derived here once; callers read it later through getSqalePyramidData.
    this.sqalePyramidData = new SqalePyramidData(projectMeasures);
    this.historyMeasures = historyMeasures;
    this.businessImpactPerFile = businessImpactPerFile;
    this.sqaleDebtPerFile = sqaleDebtPerFile;
    this.nclocPerFileMap = nclocPerFileMap;
    this.fileNames = fileNames;
    this.bubbleSizePerFile = bubbleSizePerFile;
  }

  public Locale getUserLocale() {
    return userLocale;
  }

  public SonarQubeProject getSonarProject() {
    return sonarProject;
  }

  public String getSelectedBranch() {
    return selectedBranch;
  }

  public Map<String, String> getProjectMeasures() {
    return projectMeasures;
  }

  public byte[] getFooterImageBytes() {
    return footerImageBytes;
  }

  public int getFooterScaledWidth() {
    // Multiplying before dividing keeps integer precision. If the limit were 40, a 600x80 image
    // would give 600*40/80 = 300. An image at or under the limit keeps its width.
    return footerImage.getHeight() > ReportConstants.MAX_FOOTER_LOGO_HEIGHT
           ? footerImage.getWidth() * ReportConstants.MAX_FOOTER_LOGO_HEIGHT / footerImage.getHeight()
           : footerImage.getWidth();
  }

  /**
   * Pairs with getFooterScaledWidth to keep the aspect ratio. With a limit of 40, a height of 80
   * becomes 40, and a height of 30 stays 30.
   */
  public int getFooterScaledHeight() {
    return footerImage.getHeight() > ReportConstants.MAX_FOOTER_LOGO_HEIGHT
           ? ReportConstants.MAX_FOOTER_LOGO_HEIGHT
           : footerImage.getHeight();
  }

  public SqalePyramidData getSqalePyramidData() {
    return sqalePyramidData;
  }

  public SonarQubeHistoryMeasure getHistoryMeasures() {
    return historyMeasures;
  }

  public Map<String, Integer> getBusinessImpactPerFile() {
    return businessImpactPerFile;
  }

  public Map<String, Integer> getSqaleDebtPerFile() {
    return sqaleDebtPerFile;
  }

  public Map<String, Integer> getNclocPerFileMap() {
    return nclocPerFileMap;
  }

  public List<String> getFileNames() {
    return fileNames;
  }

  public Map<String, Integer> getBubbleSizePerFile() {
    return bubbleSizePerFile;
  }
}
