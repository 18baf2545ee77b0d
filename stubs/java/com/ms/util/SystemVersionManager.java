// Compile stand-in for the Microsoft VM's com.ms.util.SystemVersionManager,
// written from its one caller (Win32Platform.verifyVirtualMachine, reached
// only on a Microsoft VM). This VM is no Microsoft VM: it knows no
// component versions.
package com.ms.util;

import java.util.Properties;

/**
 * SystemVersionManager reports the versions of the system components.
 */
public class SystemVersionManager
{
  /**
   * Get the version properties of the named component; empty here.
   */
  public static Properties getSystemComponentVersion(String component)
  {
    return new Properties();
  }
}
