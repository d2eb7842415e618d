package org.ixretia.wasp.admin.hotdeploy;

/**
 * Hot deployer core interface
 */
public interface HotDeployer {
  /**
   * Hot deployer naming compartment key.
   */
  public static final String HOT_DEPLOYER = "org.ixretia.wasp.admin.hotdeploy.HotDeployer";

  /**
   * Managed attribute: Scan period: time in milliseconds between check for
   * updates.
   */
  long getScanPeriod();

  /**
   * Managed attribute: Scan period: time in milliseconds between check for
   * updates.
   * 
   * @param scanPeriod scan period in milliseconds
   */
  void setScanPeriod(long scanPeriod);

  /**
   * Managed attribute: Hot deployer enabled. Disabling interrupts scanning of
   * updates.
   */
  boolean isEnable();

  /**
   * Managed attribute: Hot deployer enabled. Disabling interrupts scanning of
   * updates.
   * 
   * @param enable enable flag
   */
  void setEnable(boolean enable);

  /**
   * Managed operation: Return true if context enable
   * 
   * @param context context to test
   * @return true if context enable
   */
  boolean isContextEnable(String context);

  /**
   * Managed operation: Set if context is enable
   * 
   * @param context context name
   * @param enable enable flag
   */
  void setContextEnable(String context, boolean enable);

  /**
   * Managed operation: Test if package is enable.
   * 
   * @param pkg package to test
   * @return <code>true</code> if package is enable
   */
  boolean isPackageEnable(String pkg);

  /**
   * Managed operation: set if package is enable.
   * 
   * @param pkg package name
   * @param enable enable flag
   */
  void setPackageEnable(String pkg, boolean enable);

  /**
   * Managed operation: Invoke update scan manualy.
   */
  void scan();
}
