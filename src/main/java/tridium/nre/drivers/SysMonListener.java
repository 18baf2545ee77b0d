/*
 * Callback pairs for raising and clearing alarms on CPU temperature, voltage and fan speed.
 */
package tridium.nre.drivers;

public interface SysMonListener
{
  void cpuTooHot(String s);
  void cpuTempOk(String s);
  void voltOk(String s);
  void voltCrit(String s);
  void fanSpdLo(String s);
  void fanSpdOk(String s);
}
