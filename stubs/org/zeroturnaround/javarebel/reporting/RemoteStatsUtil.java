/*
 * Stand-in for the JRebel SDK's remote statistics helper (the maker's SDK is not available here):
 * remembers when the last stats message was delivered.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class RemoteStatsUtil {

  private static final String PREF_LAST_STATS_SENT = "remote.last-stats-sent";

  public static Map<String, Object> getStats(PreferencesWrapper prefs) {
    Map<String, Object> stats = new HashMap<String, Object>();
    String lastSent = prefs.getPrefs().get(PREF_LAST_STATS_SENT);
    if (lastSent != null) {
      stats.put(PREF_LAST_STATS_SENT, MetricsUtil.toMixPanelDateFormat(Long.parseLong(lastSent)));
    }
    return stats;
  }

  public static void notifyStatsSentSuccessfully(Preferences prefs) {
    prefs.put(PREF_LAST_STATS_SENT, String.valueOf(System.currentTimeMillis()));
  }
}
