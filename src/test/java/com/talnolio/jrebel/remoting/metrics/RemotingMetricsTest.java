/*
 * Runs RemotingMetrics against a RemotingAgentServer and a plain HTTP server serving an HTML page,
 * and checks the messages MetricsBuilder records as sent. Class setup starts both servers,
 * registers the agent server as an instance-wide configuration, creates the shop project on it,
 * calls RemotingMetrics.init and waits for the first, identify, message. Because servers, metrics
 * and the sent-message list are shared by all tests, each test reads counts before acting and
 * compares against them rather than absolute values.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.jrebel.example.FolderProject;
import com.talnolio.jrebel.example.InMemoryIde;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations.ServerSelection;
import com.talnolio.jrebel.remoting.RemoteServers;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.TestLicence;
import com.talnolio.jrebel.remoting.ls.LicenseServerStatistics;
import com.talnolio.jrebel.remoting.requests.StatsRequest;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.remoting.RemotingAgentServer;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RemotingMetricsTest {

  /**
   * One temp folder for the whole class, matching the static servers that live for all tests.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static final InMemoryIde ide = new InMemoryIde();
  private static RemotingAgentServer server;
  /**
   * Answers every request with a 200 HTML page, so a stats request to it gets no protocol reply.
   */
  private static HttpServer notJRebel;
  private static FolderProject shop;
  private static RemotingMetrics metrics;
  /**
   * The message init sends, captured once in setup and checked in
   * initSendsTheServersStatsWithTheIdeFigures.
   */
  private static CloudRemoteStatsMessage identify;

  @BeforeClass
  public static void initMetrics() throws Exception {
    IdeInstance.setInstance(ide);
    // Knows the module ids shop and blog; the site module used later is not registered with it.
    server = new RemotingAgentServer(0, tmp.newFolder(), null, null, "shop", "blog");
    server.start();
    notJRebel = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    notJRebel.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        byte[] page = "<html>Welcome</html>".getBytes("UTF-8");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
      }
    });
    notJRebel.start();
    // Added as a general configuration, which the projects selecting INSTANCE use.
    RemoteServerConfigurations.getInstance().added(new RemoteServerConfiguration(null, URI.create("http://127.0.0.1:" + server.getPort() + "/")));
    shop = project("shop", ServerSelection.INSTANCE);

    final List<Project> projects = Collections.<Project>singletonList(shop);
    // The callback returns the same single-project list that init is given.
    metrics = RemotingMetrics.init(projects, new RemotingProjectListCallback() {
      @Override
      public List<Project> getAllRemotingProjects() {
        return projects;
      }
    });
    // Waits for the first message; exactly one sent message is expected after init.
    identify = awaitMessage(1);
  }

  @AfterClass
  public static void stopServers() {
    metrics.stop();
    server.stop();
    notJRebel.stop(0);
  }

  /**
   * Adds a module with the given selection and a temp folder holding Cart.class whose content is
   * the module id.
   */
  private static FolderProject project(String moduleId, ServerSelection selection) throws IOException {
    InMemoryIde.Module module = ide.addModule(moduleId);
    RemoteServerConfigurations.getInstance().setServerSelection(module, selection);
    File classes = tmp.newFolder();
    Files.write(new File(classes, "Cart.class").toPath(), moduleId.getBytes("UTF-8"));
    return new FolderProject(module, classes);
  }

  /**
   * The site project selects MODULE and points at the HTML server.
   */
  private static FolderProject projectOnNotJRebelServer() throws IOException {
    FolderProject project = project("site", ServerSelection.MODULE);
    RemoteServerConfigurations.getInstance().setModuleSpecificRemoteServer(project.getIdeModule(),
        new RemoteServerConfiguration(null, URI.create("http://127.0.0.1:" + notJRebel.getAddress().getPort() + "/")));
    return project;
  }

  /**
   * Polls every 100 ms for up to 200 rounds, about 20 seconds, until at least count messages are
   * sent, then asserts exactly count and returns the last of them; count 1 returns the first.
   */
  private static CloudRemoteStatsMessage awaitMessage(int count) throws InterruptedException {
    List<ReportMessage> sent = MetricsBuilder.getSentMessages();
    for (int i = 0; i < 200 && sent.size() < count; i++) {
      Thread.sleep(100);
    }
    assertEquals(count, sent.size());
    return (CloudRemoteStatsMessage) sent.get(count - 1);
  }

  @Test
  public void initSendsTheServersStatsWithTheIdeFigures() {
    assertTrue(identify.isIdentify());
    JSONObject props = identify.getProps();
    assertEquals(server.getGuid(), props.get("remote-installation-guid"));
    // Only one server configuration and one project exist when init runs.
    assertEquals(1, props.get("remote.servers-total"));
    assertEquals(1, props.get("remote.projects"));
    assertNotNull(props.get("remote.docker"));
  }

  @Test
  public void syncWithChangesIsCountedAndStatsCarryTheSyncTimes() throws Exception {
    TestLicence.grant();
    // Read first because the counter is shared with the rest of the class.
    int reloadEvents = LicenseServerStatistics.getInstance().getPendingRemoteReloadEvents();
    final CountDownLatch finished = new CountDownLatch(1);
    SyncOperation operation = RemoteServers.getInstance().scheduleSync(shop, new SyncOperation.Listener() {
      @Override
      public void finished() {
        finished.countDown();
      }
    });
    assertTrue(finished.await(30, TimeUnit.SECONDS));
    assertTrue(operation.findFailedTransactions().isEmpty());
    // A sync with changes adds exactly one pending reload event.
    assertEquals(reloadEvents + 1, LicenseServerStatistics.getInstance().getPendingRemoteReloadEvents());

    metrics.queryRemoteServersAndForwardMetrics(Collections.<Project>singletonList(shop), MetricsType.STATS);
    // Waits up to about 20 seconds for any message that is not an identify.
    for (int i = 0; i < 200 && !hasStatsMessage(); i++) {
      Thread.sleep(100);
    }
    List<ReportMessage> sent = MetricsBuilder.getSentMessages();
    JSONObject stats = ((CloudRemoteStatsMessage) sent.get(sent.size() - 1)).getProps();
    // shop's sync is the only one the server has counted.
    assertEquals(1, stats.get("remote.sync-count"));
    assertEquals(1, stats.get("remote.sync-count-total"));
    assertTrue(stats.containsKey("remote.sync-time.mean"));
    assertTrue(stats.containsKey("remote.sync-time.median"));
    assertTrue(stats.containsKey("remote.sync-time.std-dev"));
  }

  private static boolean hasStatsMessage() {
    for (ReportMessage message : MetricsBuilder.getSentMessages()) {
      if (!((CloudRemoteStatsMessage) message).isIdentify()) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void nothingIsAskedOrSentWithUsageReportingOff() {
    int asked = server.getStatsRequestCount();
    int sent = MetricsBuilder.getSentMessages().size();
    // Cleared in finally so later tests report again even if the query throws.
    System.setProperty("rebel.usage_reporting", "false");
    try {
      metrics.queryRemoteServersAndForwardMetrics(Collections.<Project>singletonList(shop), MetricsType.IDENTIFY);
    } finally {
      System.clearProperty("rebel.usage_reporting");
    }
    // Neither a request to the server nor a message happened while reporting was off.
    assertEquals(asked, server.getStatsRequestCount());
    assertEquals(sent, MetricsBuilder.getSentMessages().size());
  }

  @Test
  public void projectsOnOneServerAskItOnceAndOtherServersAnswersAreLeftOut() throws Exception {
    try {
      // A direct StatsRequest to the HTML server fails, and the exception text includes the page
      // body.
      new StatsRequest(projectOnNotJRebelServer().getRemoteServersForSync().get(0)).submit();
      fail();
    } catch (RemotingMetricsQueryException e) {
      assertTrue(e.toString().contains("<html>Welcome</html>"));
    }

    int asked = server.getStatsRequestCount();
    int sent = MetricsBuilder.getSentMessages().size();
    // The site project's server answers with HTML, so no message is expected from it.
    metrics.queryRemoteServersAndForwardMetrics(Collections.<Project>singletonList(projectOnNotJRebelServer()), MetricsType.IDENTIFY);
    // shop and blog both use the instance-wide agent server, so it should be asked only once.
    metrics.queryRemoteServersAndForwardMetrics(Arrays.<Project>asList(shop, project("blog", ServerSelection.INSTANCE)), MetricsType.IDENTIFY);

    // The next message comes from the agent server.
    assertEquals(server.getGuid(), awaitMessage(sent + 1).getProps().get("remote-installation-guid"));
    assertEquals(asked + 1, server.getStatsRequestCount());
    // No further message, whether from the HTML server or a repeat for the agent server.
    assertFalse(MetricsBuilder.getSentMessages().size() > sent + 1);
  }
}
