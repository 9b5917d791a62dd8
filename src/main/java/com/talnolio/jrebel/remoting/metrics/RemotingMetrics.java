/*
 * Collects usage metrics from the remote servers configured for the IDE's projects, adds IDE,
 * license and sync statistics to them, and sends one combined report through the metrics messaging
 * client. A single background thread does all the work: at startup it queues one IDENTIFY report,
 * and an hourly task may queue a STATS report at most once per 24 hours. Each report queries the
 * remote servers with duplicate protocol, host and port removed, keeps the first successful
 * answer, and merges the Docker and Vagrant flags from every answer into it. Sync counts and sync
 * times are kept in preferences and a stats store; after a STATS report is sent, the per-period
 * count and the stored times are reset.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.requests.StatsRequest;
import com.talnolio.jrebel.remoting.util.MathsUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.MessagingCallback;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**
 * Process-wide singleton created only through init; its executor thread keeps running until stop
 * is called.
 */
public class RemotingMetrics {
  /**
   * When the system property is true, the hourly task first runs after 1 minute instead of 10.
   */
  private static final boolean TEST_FAST_STATS = Boolean.getBoolean("rebel.ide.test.fast_stats");

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingMetrics.class);

  /**
   * Read by the hourly task to get a fresh project list each time, and by getRemoteProjectStats;
   * it must keep returning projects for the life of the process.
   */
  private final RemotingProjectListCallback projectListCallback;
  /**
   * One thread runs every server query and the hourly task, so reports are built one at a time and
   * never overlap.
   */
  private final ScheduledExecutorService executorService;

  //TRACKING VARIABLES

  // allow sending STATS-type reporting message max once per day; each allowed send moves this timestamp 24 hours ahead
  private static volatile long nextStatsMsgAllowedAt = 0;

  /* Dev-notes:
   * On start, the first message type is always IDENTIFY.
   * Afterwards the daily task sends STATS messages, limited by nextStatsMsgAllowedAt.
   */
  private static final MetricsType initialMessageType = MetricsType.IDENTIFY;

  /**
   * Set once by init and never cleared, not even by stop.
   */
  private static RemotingMetrics instance;


  // RemotingMetrics has a daily Runnable task running for the whole lifetime of the process,
  // so the "RemotingProjectListCallback" implementation should look up projects from classes that stay in memory.
  private RemotingMetrics(List<Project> projectList, RemotingProjectListCallback projectListCallback) {
    this.projectListCallback = projectListCallback;
    // The executor must exist before either of the next two calls, because both submit work to it.
    this.executorService = Executors.newSingleThreadScheduledExecutor();
    scheduleDailyStatsMessageTask();
    // Only queues the IDENTIFY report; the server queries run later on the executor thread, so the
    // constructor does not wait on the network.
    queryRemoteServersAndForwardMetrics(projectList, initialMessageType);
  }

  /**
   * Initializes the singleton instance - should only be called once!
   * NB! this should always use "RemotingProjectListCallback" implementation what looks up Projects from classes that will always be in memory
   * for the whole lifetime of product/process.
   * @throws IllegalStateException if the instance has already been initialized.
   */
  public static synchronized RemotingMetrics init(@NotNull List<Project> projectList, @NotNull RemotingProjectListCallback projectListCallback) {
    // Because init is synchronized, two threads racing to initialize get one instance, and the
    // losing call throws.
    if (instance == null)  {
      instance = new RemotingMetrics(projectList, projectListCallback);
    } else {
      throw new IllegalStateException("RemotingMetrics has already been initialized.");
    }
    return instance;
  }

  /**
   * Returns the singleton metrics instance, or null if it has not yet been initialized.
   */
  @Nullable
  public static RemotingMetrics getInstance() {
    // Not synchronized; callers that run before init, or that race with it, get null.
    return instance;
  }

  @Nullable
  @Deprecated
  public static RemotingMetrics getInstanceOrNull() {
    // Returns the same field as getInstance.
    return instance;
  }

  /**
   * Queries configured remote servers for their stats and forwards them
   * @param projectList projects whose remote servers are queried
   * @param msgType type of the message to send
   */
  public void queryRemoteServersAndForwardMetrics(final List<Project> projectList, final MetricsType msgType) {
    // Reporting is checked on the caller's thread, so nothing is queued while it is off; the
    // hourly task has already used up its 24-hour window by the time this check runs.
    if (!JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault()) {
      log.trace("queryRemoteServersAndForwardMetrics() skipped");
      return;
    }

    log.trace("queryRemoteServersAndForwardMetrics() projectCount {}", projectList.size());
    // Deduplication also runs on the caller's thread, so the async task sees a fixed list even if
    // the projects change later.
    final List<RemotingMetricsQueryData> remotingMetricsQueryDataList = excludeDuplicateServers(projectList);
    log.trace("serverCount without duplicates {}", remotingMetricsQueryDataList.size());

    Runnable async = new Runnable() {
      @Override
      public void run() {
        try {
          RemotingMetricsQueryData firstData = null;
          JSONObject firstProps = null;
          ArrayList<JSONObject> props = new ArrayList<JSONObject>();

          // Servers are queried in list order, one after another. A server that throws either
          // exception is only logged, so one unreachable server does not stop the others.
          for (RemotingMetricsQueryData remotingMetricsQueryData : remotingMetricsQueryDataList) {
            try {
              JSONObject currentProps = new StatsRequest(remotingMetricsQueryData.server).submit();
              props.add(currentProps);
              // The first server that answers supplies the report's base properties and its
              // project's environment and license data. For example, if server A fails and servers
              // B and C answer, B's answer is the one that is sent.
              if (firstData == null) {
                firstProps = currentProps;
                firstData = remotingMetricsQueryData;
              }
            } catch (RemotingException e) {
              log.trace("Error - quering remote server metrics failed: " + e.toString());
            } catch (RemotingMetricsQueryException e) {
              log.trace("Error - quering remote server metrics failed: " + e.toString());
            }
          }
          log.trace("got results from {} servers", props.size());
          // No server answered, or the list was empty: no report is sent.
          if (firstProps == null || firstData == null) {
            return;
          }

          // Only these two flags are merged across servers. If B answered remote.docker=false and
          // C answered true, B's properties go out with remote.docker=true.
          mergeProperty(props, firstProps, MixPanelProperties.METRICS_KEY_REMOTE_DOCKER);
          mergeProperty(props, firstProps, MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT);

          try {
            // sendMetrics runs on this executor thread, so it must not block for long or later
            // reports wait behind it.
            RemotingMetrics.this.sendMetrics(firstProps, firstData.environmentOptions, firstData.licenseProps, msgType);
          } catch (RemotingMetricsSendException e) {
            log.trace("Error - forwarding remote server metrics failed: " + e.getMessage());
          }
        } catch (Throwable e) {
          // Catching Throwable keeps an unexpected error from escaping into the executor, which
          // would otherwise hold it unseen in the discarded Future.
          log.trace("Got unexpected error");
          log.trace(getStackTraceAsString(e));
        }
      }
    };

    // The Future is discarded; results and errors are visible only through the log.
    executorService.submit(async);
  }

  /**
   * If no answer contains the key, firstProps keeps whatever it had, which is nothing for that
   * key. Otherwise the key is set to the OR of all answers, even when firstProps did not contain
   * it.
   */
  private static void mergeProperty(ArrayList<JSONObject> props, JSONObject firstProps, String key) {
    if (isPropertyPresentOnAnyResult(props, key)) {
      firstProps.put(key, isBooleanPropertyTrueOnAnyResult(props, key));
    }
  }

  /**
   * Answers without the key, or with a null value, are skipped. If every answer lacks the key the
   * result is false; each value found is cast to Boolean.
   */
  static boolean isBooleanPropertyTrueOnAnyResult(ArrayList<JSONObject> props, String key) {
    boolean anyTrue = false;
    for (JSONObject p : props) {
      Boolean value = (Boolean) p.get(key);
      if (value == null) {
        continue;
      }
      anyTrue = anyTrue || value;
    }
    return anyTrue;
  }

  /**
   * Checks presence, not value, so a key that is present with a null value still counts.
   */
  static boolean isPropertyPresentOnAnyResult(ArrayList<JSONObject> props, String key) {
    for (JSONObject p : props) {
      if (p.containsKey(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets servers the JRebel needs to query in order to retrieve stats. Removes servers with
   * duplicate URLs.
   */
  private List<RemotingMetricsQueryData> excludeDuplicateServers(List<Project> projectList) {
    // A null project list gives an empty result, and the async task then sends nothing.
    List<RemotingMetricsQueryData> result = new ArrayList<RemotingMetricsQueryData>();
    if(projectList == null) {
      return result;
    }
    HashSet<String> seenUrls = new HashSet<String>();
    for (Project project : projectList) {
      // The same server can be listed under several projects. The first project visited claims it,
      // so that project's environment options and license data go with the server.
      for (RemoteServerConfiguration server : project.getRemoteServersForSync()) {
        // Servers without a URL, or whose URL cannot be turned into a java.net.URL, are left out
        // without logging.
        if (server.getUrl() == null) {
          continue;
        }
        try {
          if (!isDuplicateServerUrl(server.getUrl().toURL(), seenUrls)) {
            result.add(new RemotingMetricsQueryData(server, project));
          }
        } catch (MalformedURLException e) {
          continue;
        }
      }
    }
    return result;
  }

  /**
   * A null URL counts as a duplicate, so the caller skips it.
   */
  private boolean isDuplicateServerUrl(URL url, Set<String> seenUrls) {
    if (url == null) {
      return true;
    }
    String uniqueServerIdentifier = url.getProtocol() + url.getHost() + url.getPort();
    // Set.add returns false when the key is already present, which marks the server as a duplicate
    // while recording first-seen keys in the same step.
    return !seenUrls.add(uniqueServerIdentifier);
  }

  /**
   * Changes props in place and hands the message to the metrics client, which sends it
   * asynchronously. Any exception while building or queueing the report is wrapped in
   * RemotingMetricsSendException, so the caller needs only one catch.
   */
  protected void sendMetrics(final JSONObject props,
                          final EnvironmentOptions environmentOptions,
                          final Map<String, Object> licenseProps,
                          final MetricsType msgType)
          throws RemotingMetricsSendException {
    try {
      log.debug("Got properties from server: " + props.toString());

      // Only STATS reports reset the counters and stored sync times once they are sent; an
      // IDENTIFY report leaves them alone.
      final boolean isStatsEvent = MetricsType.STATS.equals(msgType);

      // Remoting-specific stats are sent in addition
      SyncCounter syncCounter = new SyncCounter();
      // Each callback resets its own data only after a successful send, so a failed STATS send
      // keeps the counts for the next attempt.
      MessagingCallback syncCountCallback = syncCounter.getMessagingCallback(isStatsEvent);
      MessagingCallback syncTimeCallback = SyncTimer.getMessagingCallback(isStatsEvent);

      // keep the server guid and add IDE, license and remoting properties
      props.put("remote-installation-guid", props.get("guid"));
      // The maps are applied in this order, and a later map overwrites keys set by an earlier one:
      // license props, then sync count, then sync time stats, then project stats.
      addIdeProperties(props, environmentOptions, licenseProps, syncCounter.getProps(), SyncTimer.getProps(isStatsEvent), getRemoteProjectStats());
      log.debug("Sending remote server stats: " + props.toString());

      UserMetadata metadata = getUserMetadata(environmentOptions);
      JRebelMetadata jRebelMetadata = getJRebelMetadata();
      // This provider returns null, so no SDK license information is supplied through it; license
      // fields come from props instead.
      SDKLicenceInfoProvider licenceInfoProvider = new SDKLicenceInfoProvider() {

        @Override
        public Licensing.SDKLicenseInfo getLicenceInfo() {
          return null;
        }
      };
      MetricsStatisticsProvider jRebelStatisticsProvider = MetricsStatisticsProvider.getInstance();
      // After a successful STATS send, RemoteStatsUtil is told about it through the shared
      // preferences.
      MessagingCallback localCallback = new MessagingCallback() {
        @Override
        public void callback(ReportMessage msg) {
          log.trace("Successfully sent. isStatsEvent: {}", isStatsEvent);
          if (isStatsEvent) {
              PreferencesWrapper prefsWrapper = PreferencesWrapper.getInstance();
              RemoteStatsUtil.notifyStatsSentSuccessfully(prefsWrapper.getPrefs());
          }
        }
      };
      MessagingErrorCallback globalCallback = new MessagingErrorCallback() {
        @Override
        public void callback(ReportMessage msg, Exception e) {
          log.trace("Error - sending remote server metrics failed.");
          log.trace(RemotingMetrics.getStackTraceAsString(e));
        }
      };
      // The boolean flag is true only for IDENTIFY, so STATS reports are built as non-identify
      // messages.
      CloudRemoteStatsMessage cloudReportMessage = new CloudRemoteStatsMessage(props, MetricsType.IDENTIFY.equals(msgType), metadata, jRebelMetadata);
      // Resolved from the environment's config directory; a missing directory property makes new
      // File throw NullPointerException, which the catch below wraps.
      Preferences prefs = getPreferences(environmentOptions);
      //use Cloud as a messaging client
      MetricsBuilder.getInstance(prefs, metadata, jRebelMetadata, licenceInfoProvider, jRebelStatisticsProvider)
          .addGlobalErrorCallback(globalCallback)
          .build()
          .sendCloudRemoteStatsMessage(cloudReportMessage, syncCountCallback, syncTimeCallback, localCallback);
      log.trace("Successfully queued");
      }
    catch (Exception e) {
        throw new RemotingMetricsSendException(e);
    }
  }

  /**
   * Builds the outgoing property set in layers. Each later layer overwrites keys from earlier
   * ones: IDE properties, then the license status, then the given maps, then computed counts, and
   * last the RemoteStatsUtil stats.
   */
  protected static void addIdeProperties(JSONObject props, EnvironmentOptions envOpts,
                                         Map<String, Object> ...propsList) {
    // Every IDE property key is written, even when its value is null.
    for (EnvironmentOptions.Property property : EnvironmentOptions.Property.IDE_PROPERTIES) {
      props.put(property.metricsKey, envOpts.getProperty(property));
    }
    // license fields are dropped here and filled in again from the last licensing status below
    props.remove("email");
    // Values copied from the server's answer are cleared so they cannot appear in the report. The
    // given maps may put some of these keys back afterwards, for example license-type and
    // license-source from a project's headers.
    props.remove("organization");
    props.remove("license-type");
    props.remove("license-source");
    props.remove("order-id");
    props.remove("uid");

    // Sending automatically fetched license info
    LicensingStatus lastLicensingStatus = Watcher.getLastLicensingStatus();
    // Without a watched licensing status the fields stay removed; with one, only non-empty values
    // are filled back in.
    if (lastLicensingStatus != null && lastLicensingStatus.license != null) {
      Licensing.SDKLicenseInfo license = lastLicensingStatus.license;
      // only non-empty values are set
      putIfNonEmpty(props, "email", license.getEMail());
      putIfNonEmpty(props, "organization", license.getLicenseeOrganization());
      putIfNonEmpty(props, "order-id", license.getOrderId());
      putIfNonEmpty(props, "uid", license.getUid());
    } else {
      log.debug("couldn't get data from Watcher. latest={} ", lastLicensingStatus);
    }

    // Values from the given maps override earlier values in props
    for (Map<String, Object> map : propsList) {
      // putAll lets the later maps in the list override the license fields and the earlier maps.
      props.putAll(map);
    }
    // Boolean.valueOf is true only for a case-insensitive "true", so a missing property is
    // reported as false.
    props.put(EnvironmentOptions.Property.PROPERTY_SYNC_AUTOMATICALLY.metricsKey, Boolean.valueOf(envOpts.getProperty(EnvironmentOptions.Property.PROPERTY_SYNC_AUTOMATICALLY)));
    // Total configured servers versus servers with sync enabled, both read at send time.
    props.put(MixPanelProperties.REMOTE_SERVERS_TOTAL, RemoteServerConfigurations.getInstance().getInstanceServers().size());
    props.put(MixPanelProperties.REMOTE_SERVERS_ACTIVE, RemoteServerConfigurations.getInstance().getSyncEnabledInstanceServers().size());

    // A module can count in both tallies: JRebel-enabled and remote-server-enabled are checked
    // separately.
    List<IdeModule> modules = IdeInstance.getInstance().getModules();
    int jrebelModules = 0;
    int remoteModules = 0;

    for (IdeModule module : modules) {
      if(module.isJRebelEnabled()) {
        jrebelModules++;
      }
      if(module.isRemoteServerSupportEnabled()) {
        remoteModules++;
      }
    }

    log.trace("found " + jrebelModules + " JRebel modules");
    log.trace("found " + remoteModules + " remote modules");

    props.put(MixPanelProperties.METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES, remoteModules);
    props.put("ide.projects-with-jrebel", jrebelModules);

    // Written last, so these stats win over any key with the same name set above.
    Map<String, Object> remoteStatProps = RemoteStatsUtil.getStats(PreferencesWrapper.getInstance());
    for (Map.Entry<String, Object> property : remoteStatProps.entrySet()) {
      props.put(property.getKey(), property.getValue());
    }
  }

  /**
   * Counts projects whose remote server is selected explicitly. This is reported only for the
   * Eclipse product, and only when there is at least one remote project or at least one sync.
   */
  private Map<String, Object> getRemoteProjectStats() {
    if(!JRebelClientSettings.Product.ECLIPSE.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct())) {
      log.trace("Cant send project remote server conf stats, as it's not eclipse, but {}", JRebelClientAdapter.getInstance().getClientSettings().getProduct());
      return Collections.emptyMap();
    }

    List<Project> remoteProjects = projectListCallback.getAllRemotingProjects();
    int totalSyncCount = SyncCounter.getTotalSyncCount();
    // With no remote projects and no syncs ever recorded, nothing is reported.
    if(remoteProjects.isEmpty() && totalSyncCount == 0) {
      log.trace("Cant send project remote server conf stats. Remote projects count: {}, total sync count: {}", remoteProjects.size(), totalSyncCount);
      return Collections.emptyMap();
    }

    RemoteServerConfigurations configs = RemoteServerConfigurations.getInstance();
    int explicit = 0;
    RemoteServerConfigurations.ServerSelection serverSelection;
    // Any selection other than EXPLICIT_INSTANCE is not counted.
    for(Project project : remoteProjects) {
      serverSelection = configs.getServerSelection(project.getIdeModule());
      if(RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE.equals(serverSelection)) {
        explicit++;
      }
    }
    log.trace("Explicit projects: {}, SyncCount: {}", explicit, totalSyncCount);

    Map<String, Object> props = new HashMap<String, Object>();
    // Example: two remote projects, one explicit, no syncs gives count 1. Projects present but
    // none explicit and zero syncs gives an empty map, so the key is omitted rather than sent as
    // 0.
    if (explicit > 0 || totalSyncCount > 0) {
      props.put(MixPanelProperties.METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT, explicit);
    }
    return props;
  }

  /**
   * User, IDE name, IDE product, IDE version and plugin version are read from the environment of
   * the first server that answered.
   */
  private UserMetadata getUserMetadata(EnvironmentOptions opts) {
    return new UserMetadata(
        opts.getProperty(EnvironmentOptions.Property.PROPERTY_REBEL_USER),
        opts.getProperty(EnvironmentOptions.Property.PROPERTY_IDE),
        opts.getProperty(EnvironmentOptions.Property.PROPERTY_IDE_PRODUCT),
        opts.getProperty(EnvironmentOptions.Property.PROPERTY_IDE_VERSION),
        opts.getProperty(EnvironmentOptions.Property.PROPERTY_IDE_PLUGIN_VERSION));
  }

  private JRebelMetadata getJRebelMetadata() {
    return new JRebelMetadata();
  }

  /**
   * Preferences are looked up per report from that environment's config directory.
   */
  private Preferences getPreferences(EnvironmentOptions opts) {
    String configLocation = opts.getProperty(EnvironmentOptions.Property.PROPERTY_REBEL_CONFIG_DIR);
    return PreferencesFactory.getInstance(new File(configLocation));
  }

  /**
   * Schedules the hourly task. The first run comes after 10 minutes, or 1 minute in fast-stats
   * test mode, and a run sends only when the 24-hour window is open.
   */
  private void scheduleDailyStatsMessageTask() {
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                // A null callback turns every run into a no-op. The time check comes first, so
                // while the window is closed the project list is never fetched.
                if (projectListCallback == null || !isTimeForNextStatsMessage()) { return; }
                List<Project> projectList = projectListCallback.getAllRemotingProjects();
                // Runs on the executor thread and queues a second task behind this one on the same
                // thread.
                queryRemoteServersAndForwardMetrics(projectList, MetricsType.STATS);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // The first call always succeeds, because the field starts at 0. The window then moves
        // before any send, so a report that later fails or is skipped is not retried until the
        // next day.
        private boolean isTimeForNextStatsMessage() {
            long timestamp = System.currentTimeMillis();
            if (timestamp >= nextStatsMsgAllowedAt) {
                // Example: a check at 09:10 pushes the next allowed time to 09:10 the next day.
                // The runs at 10:10, 11:10 and so on are refused until a run at or after that
                // time.
                nextStatsMsgAllowedAt = timestamp + 24 * 60 * 60 * 1000; // next stats message allowed after 24 hours from now
                return true;
            }
            else {
                return false;
            }
        }
    };
    // Fixed rate of 60 minutes. An exception cannot cancel future runs, because run catches
    // Throwable.
    executorService.scheduleAtFixedRate(refreshTask, TEST_FAST_STATS ? 1 : 10, 60, TimeUnit.MINUTES);
  }

  /**
   * Stores synchronization counters and the last synchronization time in preferences.
   */
  public static class SyncCounter {
    /**
     * Preference keys: a running total, a count for the current period that is reset after each
     * STATS send, and the time of the last sync in epoch milliseconds.
     */
    public static final String PREF_SYNC_COUNT_TOTAL = "ide.remote.sync-count-total";
    public static final String PREF_SYNC_COUNT = "ide.remote.sync-count";
    public static final String PREF_LAST_SYNC_TIME = "ide.remote.last-sync-time";

    /**
     * Private, so only the outer class creates instances; all other members besides getProps and
     * getMessagingCallback are static.
     */
    private SyncCounter() {
    }

    /**
     * Missing preferences read as 0. A last-sync time of 0 means no sync has been recorded, so the
     * date key is omitted instead of sent as the epoch.
     */
    private Map<String, Object> getProps() {
      Map<String, Object> props = new HashMap<String, Object>();
      PreferencesWrapper prefs = PreferencesWrapper.getInstance();
      props.put(MixPanelProperties.REMOTE_SYNC_COUNT, prefs.getIntegerPref(PREF_SYNC_COUNT, 0).getValue());
      props.put(MixPanelProperties.REMOTE_SYNC_COUNT_TOTAL, prefs.getIntegerPref(PREF_SYNC_COUNT_TOTAL, 0).getValue());

      long lastSyncTime = prefs.getLongPref(PREF_LAST_SYNC_TIME, 0L).getValue();
      if (lastSyncTime > 0) {
        props.put(MixPanelProperties.REMOTE_LAST_SYNC_TIME, MetricsUtil.toMixPanelDateFormat(lastSyncTime));
      } else {
        log.trace("last-sync-time is unavailable");
      }
      return props;
    }

    /**
     * The callback zeroes only the per-period count; the total keeps growing across reports.
     */
    private MessagingCallback getMessagingCallback(final boolean isStatsEvent) {
        return new MessagingCallback() {
            @Override
            public void callback(ReportMessage msg) {
                log.trace("Successfully sent");
                if (isStatsEvent) {
                    PreferencesWrapper prefs = PreferencesWrapper.getInstance();
                    prefs.getIntegerPref(PREF_SYNC_COUNT, 0).setValue(0);
                }
            }
        };
    }

    /**
     * Called once per sync. It bumps both counters and stamps the current time, so the next report
     * can show the sync count and the last sync date.
     */
    public static void increaseSyncCount() {
      PreferencesWrapper prefs = PreferencesWrapper.getInstance();
      prefs.getIntegerPref(PREF_SYNC_COUNT, 0).increment();
      prefs.getIntegerPref(PREF_SYNC_COUNT_TOTAL, 0).increment();
      prefs.getLongPref(PREF_LAST_SYNC_TIME, 0L).setValue(System.currentTimeMillis());
    }

    /**
     * Feeds getRemoteProjectStats, where a total of zero can suppress the project stats.
     */
    private static int getTotalSyncCount() {
      PreferencesWrapper prefs = PreferencesWrapper.getInstance();
      return prefs.getIntegerPref(PREF_SYNC_COUNT_TOTAL, 0).getValue();
    }
  }

  /**
   * Collects synchronization times and reports their mean, median and standard deviation;
   * the collected times are cleaned once a stats message has been sent.
   */
  public static class SyncTimer {

    /**
     * Times are appended to the shared RemoteSyncStatsStore until a STATS report is sent
     * successfully.
     */
    public static void storeSyncTime(long syncTime) {
      RemoteSyncStatsStore store = RemoteSyncStatsStore.getInstance();
      store.storeSynctime(syncTime);
    }

    /**
     * IDENTIFY reports get an empty map, and so does a STATS report when no sync times were stored
     * since the last clean.
     */
    private static Map<String, Object> getProps(final boolean isStatsEvent) {
      final Map<String, Object> props = new HashMap<String, Object>();
      if (!isStatsEvent) { return props; }

      RemoteSyncStatsStore store = RemoteSyncStatsStore.getInstance();
      List<Long> timeData = store.getSyncTimes();
      if (timeData.isEmpty()) {
          log.info("No synchronizations since last stats, skipping sending sync time stats");
          return props;
      }
      final double mean = MathsUtil.getMean(timeData);
      // The result of roundTo100 is divided by 1000 as a double, so fractions are kept. For
      // example, a rounded 1200 is reported as 1.2.
      double cleanedMean = MathsUtil.roundTo100(mean) / 1000d;
      props.put(MixPanelProperties.REMOTE_SYNC_TIME_MEAN, cleanedMean);

      final double median = MathsUtil.getMedian(timeData);
      double cleanedMedian = MathsUtil.roundTo100(median) / 1000d;
      props.put(MixPanelProperties.REMOTE_SYNC_TIME_MEDIAN, cleanedMedian);

      final double stdDev = MathsUtil.getStdDev(timeData);
      double cleanedStdDev = MathsUtil.roundTo100(stdDev) / 1000d;
      props.put(MixPanelProperties.REMOTE_SYNC_TIME_STD_DEV, cleanedStdDev);

      log.trace("Sending mean {} ({}), median {} ({}), stdDev {} ({})", cleanedMean, mean, cleanedMedian, median, cleanedStdDev, stdDev);

      return props;
    }

    /**
     * Clearing happens only after a successful STATS send, so times from a failed send are
     * included in the next report.
     */
    private static MessagingCallback getMessagingCallback(final boolean isStatsEvent) {
        return new MessagingCallback() {
            @Override
            public void callback(ReportMessage msg) {
                log.trace("Successfully sent");
                if (isStatsEvent) {
                  RemoteSyncStatsStore.getInstance().cleanStats();
                }
            }
        };
    }
  }

  /**
   * Report property names shared by the outer class and its nested classes.
   */
  protected interface MixPanelProperties {
    String REMOTE_LAST_SYNC_TIME = "remote.last-sync-time"; // MP expects date, not milliseconds
    String REMOTE_SERVERS_TOTAL = "remote.servers-total";
    String REMOTE_SERVERS_ACTIVE = "remote.servers-active";
    String REMOTE_SYNC_COUNT_TOTAL = "remote.sync-count-total";
    String REMOTE_SYNC_COUNT = "remote.sync-count";
    String REMOTE_SYNC_TIME_MEAN = "remote.sync-time.mean";
    String REMOTE_SYNC_TIME_STD_DEV = "remote.sync-time.std-dev";
    String REMOTE_SYNC_TIME_MEDIAN = "remote.sync-time.median";

    String METRICS_KEY_REMOTE_DOCKER = "remote.docker";
    String METRICS_KEY_REMOTE_VAGRANT = "remote.vagrant";
    String METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES = "remote.projects";
    String METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT = "remote.projects-explicit-config-count";
  }

  /**
   * Holds one deduplicated server together with the environment and license data of the project
   * that claimed it first. These are captured at dedup time on the caller's thread.
   */
  private static class RemotingMetricsQueryData {
    RemoteServerConfiguration server;
    EnvironmentOptions environmentOptions;
    Map<String, Object> licenseProps;

    public RemotingMetricsQueryData(RemoteServerConfiguration server, Project project) {
      this.server = server;
      this.environmentOptions = project.getEnvironmentOptions();
      licenseProps = extractLicenseInfo(project);
    }

    /**
     * Returns license information.
     * If license information is missing from environmentOptions then licensing information from additional headers is used.
     */
    private Map<String, Object> extractLicenseInfo(Project project) {
      // Only non-null license properties are kept. If none is present, three values from the
      // project's additional headers are used instead, and those header values may be null.
      Map<String, Object> propsMap = new HashMap<String, Object>();

      EnvironmentOptions environmentOptions = project.getEnvironmentOptions();
      for (EnvironmentOptions.Property property : EnvironmentOptions.Property.LICENSE_PROPERTIES) {
        String value = environmentOptions.getProperty(property);
        if (value != null) {
          propsMap.put(property.metricsKey, value);
        }
      }

      if(propsMap.isEmpty()){
        Map<?, ?> props = project.getAdditionalHeaders();
        if(props != null){
          // Stored under "guid", which sendMetrics also copies into remote-installation-guid
          // before addIdeProperties merges this map in.
          propsMap.put("guid", props.get("x-rebel-inst-id"));
          propsMap.put("license-source", props.get("x-rebel-rl-source"));
          propsMap.put("license-type", props.get("x-rebel-rl-type"));
        }
      }

      // Always set, whichever source the license data came from.
      propsMap.put("license-remoting", true);
      return propsMap;
    }
  }

  /**
   * Stops new tasks and the hourly schedule. A task already running may finish after the 3-second
   * wait, and an interrupt during the wait is dropped. The singleton stays set, so init cannot be
   * called again.
   */
  public void stop() {
    this.executorService.shutdown();
    try {
      this.executorService.awaitTermination(3, TimeUnit.SECONDS);
    }
    catch (InterruptedException ignored) {
    }
  }

  /**
   * Returns the stack trace of the given throwable as a string.
   */
  private static String getStackTraceAsString(Throwable throwable) {
    // Returns a placeholder text for null, so log calls never get a null argument.
    if (throwable == null) {
      return "Cannot get stacktrace from null";
    }
    StringWriter strWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(strWriter);
    throwable.printStackTrace(printWriter);
    printWriter.flush();
    return strWriter.toString();
  }

  /**
   * Null and zero-length values are skipped, so a key removed earlier stays absent rather than
   * being set to an empty string.
   */
  private static void putIfNonEmpty(JSONObject props, String name, String value) {
    if (value != null && value.length() != 0) {
      props.put(name, value);
    }
  }

}
