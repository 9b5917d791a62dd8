/*
 * Exercises synchronization end to end: each test starts a RemotingAgentServer or a bare
 * HttpServer on a loopback port, binds an in-memory IDE module to it through
 * RemoteServerConfigurations, schedules a sync through RemoteServers, then inspects the
 * Transaction outcome and the files under the server's module folder. setUp installs the
 * InMemoryIde, grants a licence and seeds the local classes folder with Cart.class at version
 * "cart v1", the content most tests expect on the server afterwards. Every started server is
 * recorded in a list so tearDown stops it even when an assertion fails.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.example.FolderProject;
import com.talnolio.jrebel.example.InMemoryIde;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations.ServerSelection;
import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.net.OpType;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.remoting.RemotingAgentServer;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Synchronizations through RemoteServers to the remote server stand-in, as the IDE plug-in starts them.
 */
public class SyncTest {

  /**
   * Gives each test fresh local and server folders, deleted when the test ends.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Module registry shared by setUp and project(); installed as the IdeInstance before each test.
   */
  private final InMemoryIde ide = new InMemoryIde();
  /**
   * Collected by startServer so tearDown can stop them.
   */
  private final List<RemotingAgentServer> servers = new ArrayList<RemotingAgentServer>();
  /**
   * Collected by serve and stopped with no delay in tearDown.
   */
  private final List<HttpServer> httpServers = new ArrayList<HttpServer>();
  /**
   * Local class output folder that every FolderProject in a test reads, so projects in one test
   * share the same files.
   */
  private File classes;

  @Before
  public void setUp() throws IOException {
    IdeInstance.setInstance(ide);
    // Granted before every test because serverRefusalsAreReported clears the licensing status
    // partway through.
    TestLicence.grant();
    classes = tmp.newFolder("classes");
    // Overwritten later in some tests to produce "cart v2", so "cart v1" on the server means the
    // newer version never arrived.
    write(classes, "com/shop/Cart.class", "cart v1");
  }

  @After
  public void tearDown() {
    for (RemotingAgentServer server : servers) {
      server.stop();
    }
    for (HttpServer server : httpServers) {
      server.stop(0);
    }
  }

  /** Starts a plain HTTP(S) server on 127.0.0.1 that answers with the handler; returns its port. */
  private int serve(HttpServer server, HttpHandler handler) throws IOException {
    // Port 0 lets the OS pick a free port, which is read back from getAddress once bound; backlog
    // 0 takes the system default.
    server.bind(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", handler);
    server.start();
    // Registered only after start so tearDown never stops a server that did not start.
    httpServers.add(server);
    return server.getAddress().getPort();
  }

  /**
   * Starts the agent on a free port with its own temp folder; null password or httpCredentials
   * leave that protection off, and module ids are passed as given, so a repeated id reaches the
   * server twice.
   */
  private RemotingAgentServer startServer(String password, String httpCredentials, String... moduleIds) throws IOException {
    RemotingAgentServer server = new RemotingAgentServer(0, tmp.newFolder(), password, httpCredentials, moduleIds);
    server.start();
    servers.add(server);
    return server;
  }

  private static RemoteServerConfiguration conf(int port) {
    return new RemoteServerConfiguration(null, URI.create("http://127.0.0.1:" + port + "/"));
  }

  private static RemoteServerConfiguration conf(RemotingAgentServer server) {
    return conf(server.getPort());
  }

  /**
   * Adds a fresh IDE module, stores the configuration as its module-specific server and selects
   * ServerSelection.MODULE so that configuration is the one used; the project reads the shared
   * classes folder.
   */
  private FolderProject project(String moduleId, RemoteServerConfiguration server) {
    InMemoryIde.Module module = ide.addModule(moduleId);
    RemoteServerConfigurations.getInstance().setModuleSpecificRemoteServer(module, server);
    RemoteServerConfigurations.getInstance().setServerSelection(module, ServerSelection.MODULE);
    return new FolderProject(module, classes);
  }

  /**
   * Schedules a sync, blocks until the listener counts the latch down and returns the operation's
   * first transaction, which these tests treat as the one for the project's single server.
   */
  private static Transaction sync(Project project) throws InterruptedException {
    final CountDownLatch finished = new CountDownLatch(1);
    SyncOperation operation = RemoteServers.getInstance().scheduleSync(project, new SyncOperation.Listener() {
      @Override
      public void finished() {
        finished.countDown();
      }
    });
    // await returns false on timeout, so a hung sync fails the test after 30 seconds instead of
    // blocking the suite.
    assertTrue(finished.await(30, TimeUnit.SECONDS));
    return operation.findAllTransactions().get(0);
  }

  private static File write(File root, String path, String content) throws IOException {
    File file = new File(root, path);
    // Creates missing package folders; an existing file is overwritten, which is how tests make a
    // new version.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private static String read(File root, String path) throws IOException {
    File file = new File(root, path);
    // Returns null for a missing file so tests can assert absence with assertNull.
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
  }

  @Test
  public void queuedChangesReachTheServer() throws Exception {
    RemotingAgentServer server = startServer(null, null, "shop");
    FolderProject project = project("shop", conf(server));
    // The first sync brings the server up to date, so the next one is about the queued changes
    // alone.
    assertNull(sync(project).getException());

    File cart = write(classes, "com/shop/Cart.class", "cart v2");
    File order = write(classes, "com/shop/Order.class", "order");
    // Written locally but never queued; its absence on the server below shows a sync sends only
    // queued files.
    write(classes, "com/shop/NotQueued.class", "not queued");
    project.addFilesForSync(new FileSource(classes, cart), OpType.fileModified);
    project.addFilesForSync(new FileSource(classes, order), OpType.fileAdded);
    Transaction transaction = sync(project);

    assertNull(transaction.getException());
    // Uploaded classes land in the classpath folder inside the server's module folder.
    File onServer = new File(server.getModuleFolder("shop"), "classpath");
    assertEquals("cart v2", read(onServer, "com/shop/Cart.class"));
    assertEquals("order", read(onServer, "com/shop/Order.class"));
    assertNull(read(onServer, "com/shop/NotQueued.class"));
  }

  @Test
  public void fullSyncUploadsChangesAndDeletesOnlyWhatTheServerSettingsAllow() throws Exception {
    RemotingAgentServer server = startServer(null, null, "deleting", "keeping");
    for (String moduleId : new String[]{"deleting", "keeping"}) {
      File onServer = new File(server.getModuleFolder(moduleId), "classpath");
      write(onServer, "com/shop/Cart.class", "cart v0");
      write(onServer, "com/shop/Gone.class", "gone");
      write(onServer, "META-INF/context.xml", "not managed");
    }
    // A local file outside the pattern, which must not be uploaded.
    write(classes, "META-INF/local.xml", "not managed");
    RemoteServerConfiguration deleting = conf(server);
    // Only this configuration allows deletion on the server; the other keeps the default.
    deleting.setDeleteFilesOnServer(true);
    FolderProject deletingProject = project("deleting", deleting);
    FolderProject keepingProject = project("keeping", conf(server));
    for (Project project : new Project[]{deletingProject, keepingProject}) {
      Configuration managedPackages = project.getConf();
      managedPackages.setClassPaths(Collections.singletonList(new Dir("", classes.getAbsolutePath(), "com/**")));
      assertNull(sync(project).getException());
    }

    File deletingFolder = new File(server.getModuleFolder("deleting"), "classpath");
    assertEquals("cart v1", read(deletingFolder, "com/shop/Cart.class"));
    assertNull(read(deletingFolder, "com/shop/Gone.class"));
    // Unmanaged server files survive even where deletion is enabled.
    assertEquals("not managed", read(deletingFolder, "META-INF/context.xml"));
    assertNull(read(deletingFolder, "META-INF/local.xml"));
    File keepingFolder = new File(server.getModuleFolder("keeping"), "classpath");
    assertEquals("cart v1", read(keepingFolder, "com/shop/Cart.class"));
    // Without deletion enabled, the stale file stays on the server.
    assertEquals("gone", read(keepingFolder, "com/shop/Gone.class"));

    // the stored deployment id is current now, so the server answers OK and lists nothing to delete
    assertNotNull(deletingProject.getDeploymentId());
    // Added on the server behind the client's back; it must outlive the next sync.
    write(deletingFolder, "com/shop/Later.class", "later");
    assertNull(sync(deletingProject).getException());
    assertEquals("later", read(deletingFolder, "com/shop/Later.class"));
  }

  @Test
  public void passwordProtectedServerTakesOnlyTheRightPassword() throws Exception {
    RemotingAgentServer server = startServer("secret", null, "shop");
    RemoteServerConfiguration right = conf(server);
    // Matches the password the server was started with, so the upload goes through.
    right.setServerAuthentication(true, "secret");
    assertNull(sync(project("shop", right)).getException());
    assertEquals("cart v1", read(new File(server.getModuleFolder("shop"), "classpath"), "com/shop/Cart.class"));

    RemoteServerConfiguration wrong = conf(server);
    wrong.setServerAuthentication(true, "guess");
    assertEquals(ErrorCode.ERR_INCORRECT_PASSWORD, sync(project("shop", wrong)).getErrorCode());
    // Sending no password at all gives a different code from sending a wrong one.
    assertEquals(ErrorCode.ERR_AUTHORISATION_REQUIRED, sync(project("shop", conf(server))).getErrorCode());

    // This second server has no password, so a client that sends one is refused with
    // ERR_ENCRYPTION_NOT_ENABLED.
    RemoteServerConfiguration unexpected = conf(startServer(null, null, "shop"));
    unexpected.setServerAuthentication(true, "secret");
    assertEquals(ErrorCode.ERR_ENCRYPTION_NOT_ENABLED, sync(project("shop", unexpected)).getErrorCode());
  }

  @Test
  public void httpBasicAuthenticationIsSent() throws Exception {
    RemotingAgentServer server = startServer(null, "deploy:pw", "shop");
    // Without credentials the server demands HTTP basic authentication.
    assertEquals(ErrorCode.ERR_HTTPAUTH_REQUIRED, sync(project("shop", conf(server))).getErrorCode());

    RemoteServerConfiguration withCredentials = conf(server);
    withCredentials.setHttpBasicAuthentication(true, "deploy", "pw");
    assertNull(sync(project("shop", withCredentials)).getException());
  }

  @Test
  public void credentialsFollowARedirectOnlyToTheSameHost() throws Exception {
    RemotingAgentServer server = startServer(null, "deploy:pw", "shop");
    for (String host : new String[]{"127.0.0.1", "localhost"}) {
      final String location = "http://" + host + ":" + server.getPort() + "/";
      // A bare server answers every request with a 307 to the agent server; -1 means no response
      // body.
      RemoteServerConfiguration redirected = conf(serve(HttpServer.create(), exchange -> {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(307, -1);
        exchange.close();
      }));
      redirected.setHttpBasicAuthentication(true, "deploy", "pw");
      assertEquals(host.equals("localhost") ? ErrorCode.ERR_HTTPAUTH_REQUIRED : null, sync(project("shop", redirected)).getErrorCode());
    }
  }

  @Test
  public void serverWithAnUntrustedCertificateIsRefused() throws Exception {
    File keystore = new File(tmp.getRoot(), "server.p12");
    // keytool from the running JDK writes a self-signed RSA key pair to a PKCS12 keystore;
    // inheritIO puts its output in the test log.
    Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
        "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12",
        "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start();
    // A non-zero exit means no usable keystore, so the test stops here.
    assertEquals(0, keytool.waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      keys.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    // Null trust managers and random source take the JSSE defaults; only the server's key material
    // is needed.
    ssl.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create();
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    // The 404 handler matters only if the TLS handshake succeeded, which the expected
    // CONNECTION_FAILURE rules out.
    int port = serve(https, exchange -> {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });

    // Same loopback port but the https scheme, so the client must accept the self-signed
    // certificate to connect.
    RemoteServerConfiguration untrusted = new RemoteServerConfiguration(null, URI.create("https://127.0.0.1:" + port + "/"));
    assertEquals(ErrorCode.CONNECTION_FAILURE, sync(project("shop", untrusted)).getErrorCode());
  }

  @Test
  public void fullSyncWithAnEmptyServerListUploadsAllFiles() throws Exception {
    // Written from the server's handler threads while the test reads it, hence a thread-safe list.
    final List<String> uploaded = new CopyOnWriteArrayList<String>();
    int port = serve(HttpServer.create(), exchange -> {
      // Records the path of each request that names one in x-rebel-path.
      String path = exchange.getRequestHeaders().getFirst("x-rebel-path");
      if (path != null) {
        uploaded.add(path);
      }
      boolean begin = "begin".equals(exchange.getRequestHeaders().getFirst("x-rebel-transaction"));
      // SYNC_NEEDED on the begin request asks for a full sync, every other request gets OK, and no
      // file list is returned, so the server looks empty.
      exchange.getResponseHeaders().set("x-rebel-response", begin ? "SYNC_NEEDED" : "OK");
      // Fixed ids in every response let the client carry on its exchange with this server.
      exchange.getResponseHeaders().set("x-rebel-deploymentid", "d1");
      exchange.getResponseHeaders().set("x-rebel-transactionid", "t1");
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });

    assertNull(sync(project("shop", conf(port))).getException());
    // The only local file is the Cart seeded in setUp, so exactly one upload path is expected.
    assertEquals(Collections.singletonList("com/shop/Cart.class"), uploaded);
  }

  @Test
  public void serverRefusalsAreReported() throws Exception {
    // Module id "twice" is registered twice, which the last assertion relies on.
    RemotingAgentServer server = startServer(null, null, "shop", "twice", "twice");

    // With no licensing status the sync fails with ERR_NO_VALID_LICENSE; the licence is restored
    // right after for the rest of the test.
    Watcher.setLastLicensingStatusForTests(null);
    assertEquals(ErrorCode.ERR_NO_VALID_LICENSE, sync(project("shop", conf(server))).getErrorCode());
    TestLicence.grant();

    // "blog" is not among the server's module ids.
    Transaction unknown = sync(project("blog", conf(server)));
    assertEquals(ErrorCode.ERR_UNKNOWN_REBEL_ID, unknown.getErrorCode());
    assertTrue(unknown.getException().getMessage().startsWith("Warning: Cannot find a project with ID 'blog'"));

    assertEquals(ErrorCode.ERR_DUPLICATE_DEPLOYMENT_ID, sync(project("twice", conf(server))).getErrorCode());
  }

  @Test
  public void connectionFailureSkipsTheFollowingTransactionsToThatServer() throws Exception {
    // Binding port 0 and closing the socket leaves a port where nothing listens, so connections to
    // it are refused.
    ServerSocket socket = new ServerSocket(0);
    int closedPort = socket.getLocalPort();
    socket.close();
    final CountDownLatch firstMayStart = new CountDownLatch(1);
    // Waiting on the latch in getSessionId holds the first sync back until the second one has been
    // scheduled.
    FolderProject first = new FolderProject(ide.addModule("first"), classes) {
      @Override
      public String getSessionId() {
        try {
          firstMayStart.await();
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
        return super.getSessionId();
      }
    };
    // Same wiring as project(), done by hand because the project is an anonymous subclass.
    RemoteServerConfigurations.getInstance().setModuleSpecificRemoteServer(first.getIdeModule(), conf(closedPort));
    RemoteServerConfigurations.getInstance().setServerSelection(first.getIdeModule(), ServerSelection.MODULE);
    FolderProject second = project("second", conf(closedPort));

    final CountDownLatch finished = new CountDownLatch(1);
    SyncOperation operation = RemoteServers.getInstance().scheduleSync(first, new SyncOperation.Listener() {
      @Override
      public void finished() {
        finished.countDown();
      }
    });
    // Null listener: completion is seen only through the first operation's latch.
    RemoteServers.getInstance().scheduleSync(second, null);
    firstMayStart.countDown();
    assertTrue(finished.await(30, TimeUnit.SECONDS));

    // Both transactions are found on the first operation; the first fails to connect and the
    // second is skipped rather than retried.
    List<Transaction> transactions = operation.findFailedTransactions();
    assertEquals(2, transactions.size());
    assertEquals(ErrorCode.CONNECTION_FAILURE, transactions.get(0).getErrorCode());
    assertEquals(ErrorCode.ERR_SKIPPING_TRANSACTION, transactions.get(1).getErrorCode());
  }

  @Test
  public void rejectedUploadRollsTheTransactionBack() throws Exception {
    RemotingAgentServer server = startServer(null, null, "shop");
    FolderProject project = project("shop", conf(server));
    assertNull(sync(project).getException());

    project.addFilesForSync(new FileSource(classes, write(classes, "com/shop/Cart.class", "cart v2")), OpType.fileModified);
    // Overriding getHash with a fixed value makes this upload fail on the server, as the
    // ERR_UPLOAD_FAILED assertion below expects.
    project.addFilesForSync(new FileSource(classes, write(classes, "com/shop/Broken.class", "broken")) {
      @Override
      public String getHash() {
        return "00000000000000000000000000000000";
      }
    }, OpType.fileAdded);
    Transaction transaction = sync(project);

    assertEquals(ErrorCode.ERR_UPLOAD_FAILED, transaction.getErrorCode());
    File onServer = new File(server.getModuleFolder("shop"), "classpath");
    // Cart stays at v1, so the whole transaction was rolled back, not only the failing file.
    assertEquals("cart v1", read(onServer, "com/shop/Cart.class"));
    assertNull(read(onServer, "com/shop/Broken.class"));

    // Re-queues Broken with its real hash; Cart is not queued again, yet reaches v2 below, so the
    // failed change is kept for the next sync.
    project.addFilesForSync(new FileSource(classes, new File(classes, "com/shop/Broken.class")), OpType.fileAdded);
    assertNull(sync(project).getException());
    assertEquals("cart v2", read(onServer, "com/shop/Cart.class"));
  }

  @Test
  public void cancelledUploadIsRolledBack() throws Exception {
    RemotingAgentServer server = startServer(null, null, "shop");
    // Built directly rather than through RemoteServers so the test drives begin, addFile and
    // uploadAndCommit itself.
    Transaction transaction = new Transaction(project("shop", conf(server)), null);
    // The trigger reports an abort from the very start.
    transaction.setCancellationTrigger(new CancellationTrigger() {
      @Override
      public boolean isAborted() {
        return true;
      }
    });
    transaction.begin();
    // The stream opens only after 30 seconds, so the upload can finish only if cancellation cuts
    // it short; an interrupt surfaces as InterruptedIOException.
    transaction.addFile(new FileSource(classes, new File(classes, "com/shop/Slow.class")) {
      @Override
      public String getHash() {
        return "00000000000000000000000000000001";
      }

      @Override
      public InputStream getInputStream() throws IOException {
        try {
          Thread.sleep(30000);
        } catch (InterruptedException e) {
          throw new InterruptedIOException();
        }
        return super.getInputStream();
      }
    }, OpType.fileAdded);
    transaction.uploadAndCommit();

    // No Cart is on the server, so nothing was committed.
    assertNull(read(new File(server.getModuleFolder("shop"), "classpath"), "com/shop/Cart.class"));
  }
}
