/*
 * Holds one ISO5055Category for each of reliability, performance, security and maintainability.
 * Each field starts as an empty category with rating A and zero totals, so a getter returns null
 * only if a setter was given null.
 */
package es.lornelio.security.model.iso;

/**
 * The four ISO 5055 characteristics.
 */
public class ISO5055Breakdown {
  /**
   * Created eagerly so callers can fill a category through its getter without setting it first.
   */
  private ISO5055Category reliabilityCategory = new ISO5055Category();
  private ISO5055Category performanceCategory = new ISO5055Category();
  private ISO5055Category securityCategory = new ISO5055Category();
  private ISO5055Category maintainabilityCategory = new ISO5055Category();

  public ISO5055Category getReliabilityCategory() { return reliabilityCategory; }
  public void setReliabilityCategory(ISO5055Category reliabilityCategory) { this.reliabilityCategory = reliabilityCategory; }
  public ISO5055Category getPerformanceCategory() { return performanceCategory; }
  public void setPerformanceCategory(ISO5055Category performanceCategory) { this.performanceCategory = performanceCategory; }
  public ISO5055Category getSecurityCategory() { return securityCategory; }
  public void setSecurityCategory(ISO5055Category securityCategory) { this.securityCategory = securityCategory; }
  public ISO5055Category getMaintainabilityCategory() { return maintainabilityCategory; }
  public void setMaintainabilityCategory(ISO5055Category maintainabilityCategory) { this.maintainabilityCategory = maintainabilityCategory; }
}
