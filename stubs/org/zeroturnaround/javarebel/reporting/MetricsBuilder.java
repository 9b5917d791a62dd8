/*
 * Stand-in for the JRebel SDK's usage-reporting client (the reporting service is not rebuilt here).
 * It sends nothing over the network: it logs the message's JSON, keeps the messages for tests
 * to read, and calls the callbacks as for a delivered message.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class MetricsBuilder {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(MetricsBuilder.class);

  private static final List<ReportMessage> sentMessages = new CopyOnWriteArrayList<ReportMessage>();

  private final List<MessagingErrorCallback> errorCallbacks = new CopyOnWriteArrayList<MessagingErrorCallback>();

  public static MetricsBuilder getInstance(Preferences prefs, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                                           SDKLicenceInfoProvider licenceInfoProvider, MetricsStatisticsProvider statisticsProvider) {
    return new MetricsBuilder();
  }

  public MetricsBuilder addGlobalErrorCallback(MessagingErrorCallback callback) {
    errorCallbacks.add(callback);
    return this;
  }

  public MetricsBuilder build() {
    return this;
  }

  public void sendCloudRemoteStatsMessage(CloudRemoteStatsMessage message, MessagingCallback... callbacks) {
    log.info("Usage report (not sent anywhere): {}", message.toJson());
    sentMessages.add(message);
    for (MessagingCallback callback : callbacks) {
      try {
        callback.callback(message);
      } catch (RuntimeException e) {
        for (MessagingErrorCallback errorCallback : errorCallbacks) {
          errorCallback.callback(message, e);
        }
      }
    }
  }

  /** The messages "sent" so far, for tests to read. */
  public static List<ReportMessage> getSentMessages() {
    return sentMessages;
  }
}
