/*
 * Layout data shared by breakdown sections and rows: where the item is drawn, how tall its card
 * is, and the rating it shows. The numbers are zero and the rating is null until set.
 */
package com.zalrolin.sonar.plugins.security.model.pdf;

/**
 * Position, card height and rating shared by the PDF breakdown sections and rows.
 */
public class PdfBreakdownSectionCommon {
  private int xPosition;
  private int yPosition;
  private int rectangleHeight;
  /**
   * A grade kept as text for printing.
   */
  private String rating;

  public int getXPosition() { return xPosition; }
  public void setXPosition(int xPosition) { this.xPosition = xPosition; }
  public int getYPosition() { return yPosition; }
  public void setYPosition(int yPosition) { this.yPosition = yPosition; }
  public int getRectangleHeight() { return rectangleHeight; }
  public void setRectangleHeight(int rectangleHeight) { this.rectangleHeight = rectangleHeight; }
  public String getRating() { return rating; }
  public void setRating(String rating) { this.rating = rating; }
}
