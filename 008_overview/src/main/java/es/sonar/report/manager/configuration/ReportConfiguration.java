/*
 * Holds the drawing options that Report reads at the start of save: layout, watermark flag,
 * locale, header and footer images, custom footer URL and font. Every field has a default, so an
 * untouched instance gives an English portrait report with the community header and the vendor
 * footer.
 */
package es.sonar.report.manager.configuration;

import java.util.Locale;

/**
 * How a report is drawn: layout, watermark, locale, header and footer images and fonts.
 */
public class ReportConfiguration {

  private ReportLayout layout = ReportLayout.VERTICAL;
  private boolean watermark;
  /**
   * Only a Spanish language gives Spanish texts; any other value, or null, is drawn in English.
   */
  private Locale userLocale = Locale.ENGLISH;
  private ReportImage headerImage = ReportImage.SONARQUBE_COMMUNITY;
  private ReportImage footerImage = ReportImage.ZALROLIN;
  /**
   * Read only when the footer image is CUSTOM, and a null URL is then treated the same as a
   * non-custom footer.
   */
  private String customFooterImageUrl;
  private FontsType fontType = FontsType.ROBOTO;

  public ReportLayout getLayout() {
    return layout;
  }

  public void setLayout(ReportLayout layout) {
    this.layout = layout;
  }

  public boolean isWatermark() {
    return watermark;
  }

  public void setWatermark(boolean watermark) {
    this.watermark = watermark;
  }

  public Locale getUserLocale() {
    return userLocale;
  }

  public void setUserLocale(Locale userLocale) {
    this.userLocale = userLocale;
  }

  public ReportImage getHeaderImage() {
    return headerImage;
  }

  public void setHeaderImage(ReportImage headerImage) {
    this.headerImage = headerImage;
  }

  public ReportImage getFooterImage() {
    return footerImage;
  }

  public void setFooterImage(ReportImage footerImage) {
    this.footerImage = footerImage;
  }

  public String getCustomFooterImageUrl() {
    return customFooterImageUrl;
  }

  public void setCustomFooterImageUrl(String customFooterImageUrl) {
    this.customFooterImageUrl = customFooterImageUrl;
  }

  public FontsType getFontType() {
    return fontType;
  }

  public void setFontType(FontsType fontType) {
    this.fontType = fontType;
  }
}
