/*
 * The geometry of the card behind one breakdown page. The x and y fields place the rectangle, and
 * width and height size it, in the units the PDF drawing code uses. All four are zero until set.
 */
package com.zalrolin.sonar.plugins.security.model.pdf;

/**
 * The white card of one PDF breakdown page.
 */
public class PdfBreakdownPage {
  private int rectangleXPosition;
  private int rectangleYPosition;
  private int rectangleWidth;
  private int rectangleHeight;

  public int getRectangleXPosition() { return rectangleXPosition; }
  public void setRectangleXPosition(int rectangleXPosition) { this.rectangleXPosition = rectangleXPosition; }
  public int getRectangleYPosition() { return rectangleYPosition; }
  public void setRectangleYPosition(int rectangleYPosition) { this.rectangleYPosition = rectangleYPosition; }
  public int getRectangleWidth() { return rectangleWidth; }
  public void setRectangleWidth(int rectangleWidth) { this.rectangleWidth = rectangleWidth; }
  public int getRectangleHeight() { return rectangleHeight; }
  public void setRectangleHeight(int rectangleHeight) { this.rectangleHeight = rectangleHeight; }
}
