/*
 * Stand-in for the maker's metrics utilities (the maker's SDK is not available here).
 */
package org.zeroturnaround.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MetricsUtil {

  public static String toMixPanelDateFormat(long timeInMillis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(timeInMillis));
  }
}
