package tridium.nre.util;

/**
 * MimeConst defines a set of well known MimeTypes.
 *
 * <p><table border="1" cellspacing="0">
 *   <tr>
 *     <td>DATAX</td>
 *     <td>application/x-tridium-datax</td>
 *   </tr>
 *   <tr>
 *     <td>DIR</td>
 *     <td>application/x-tridium-dir</td>
 *   </tr>
 *   <tr>
 *     <td>JAR</td>
 *     <td>application/x-tridium-jar</td>
 *   </tr>
 *   <tr>
 *     <td>NODE</td>
 *     <td>application/x-tridium-node</td>
 *   </tr>
 *   <tr>
 *     <td>SNS</td>
 *     <td>application/x-tridium-sns</td>
 *   </tr>
 *   <tr>
 *     <td>CHART_SERIES</td>
 *     <td>application/x-tridium-chartseries</td>
 *   </tr>
 *   <tr>
 *     <td>CALENDAR</td>
 *     <td>application/x-tridium-calendar</td>
 *   </tr>
 *   <tr>
 *     <td>SCHEDULE</td>
 *     <td>application/x-tridium-schedule</td>
 *   </tr>
 *   <tr>
 *     <td>TEXT_PLAIN</td>
 *     <td>text/plain</td>
 *   </tr>
 *   <tr>
 *     <td>TEXT_HTML</td>
 *     <td>text/html</td>
 *   </tr>
 *   <tr>
 *     <td>TEXT_XML</td>
 *     <td>text/xml</td>
 *   </tr>
 *   <tr>
 *     <td>TEXT_CSV</td>
 *     <td>text/comma-separated-values</td>
 *   </tr>
 *   <tr>
 *     <td>TEXT_TSV</td>
 *     <td>text/tab-separated-values</td>
 *   </tr>
 *   <tr>
 *     <td>CLASSFILE</td>
 *     <td>application/java</td>
 *   </tr>
 * </table></p>
 *
 * @see      MimeType
 */

public interface MimeConst
{
  /**
   * Interface fields are implicitly public static final, so each type is a single shared instance
   * made when MimeConst loads. The table in the class comment lists the same names and strings and
   * must change with them.
   */
  MimeType DATAX    = new MimeType("application/x-tridium-datax");
  MimeType DIR      = new MimeType("application/x-tridium-dir");
  MimeType JAR      = new MimeType("application/x-tridium-jar");
  MimeType NODE     = new MimeType("application/x-tridium-node");
  MimeType SNS      = new MimeType("application/x-tridium-sns");
  MimeType CHART_SERIES =
    new MimeType("application/x-tridium-chartseries");
  MimeType CALENDAR = new MimeType("application/x-tridium-calendar");
  MimeType SCHEDULE = new MimeType("application/x-tridium-schedule");
  MimeType TEXT_PLAIN = new MimeType("text/plain");
  MimeType TEXT_HTML  = new MimeType("text/html");
  MimeType TEXT_XML   = new MimeType("text/xml");
  /**
   * These use the long comma-separated-values and tab-separated-values subtype names, not shorter
   * forms.
   */
  MimeType TEXT_CSV   = new MimeType("text/comma-separated-values");
  MimeType TEXT_TSV   = new MimeType("text/tab-separated-values");

  MimeType CLASSFILE  = new MimeType("application/java");
}
