// Compile stand-in for the Microsoft VM's AWT toolkit com.ms.awt.WToolkit,
// the parent of tridium.nre.win32.NiagaraJViewToolkit: a concrete Toolkit
// handing every abstract method on to the default toolkit (through the
// sun.awt.windows.WToolkit stand-in, which does the same).
package com.ms.awt;

/**
 * WToolkit is the Microsoft VM's Windows toolkit.
 */
public class WToolkit extends sun.awt.windows.WToolkit
{
  public WToolkit()
  {
  }
}
