/*
 * Stand-in for the remoting endpoint of the JRebel agent, which runs inside an application server on
 * another machine (the agent is not available here). A small working replacement: it binds 127.0.0.1,
 * keeps the uploaded files of each deployed module in a folder (classpath and web apart), answers
 * begin / upload / commit / rollback and stats requests, checks the licence headers, HTTP basic
 * credentials and the remoting password, and decrypts and encrypts as the client's RemotingClient does.
 */
package org.zeroturnaround.javarebel.remoting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.jrebel.remoting.crypto.AESCipher;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.net.PasswordBasedSecurityHelper;
import com.talnolio.jrebel.remoting.util.Base64Encoder;
import com.talnolio.jrebel.remoting.util.Digests;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.simple.JSONObject;

public class RemotingAgentServer {

  public static final String VERSION = "1.0-standin";

  private final int requestedPort;
  private final File storage;
  private final String password;
  private final String httpCredentials;
  private final String guid = UUID.randomUUID().toString();
  private final Map<String, Integer> deploymentCounts = new HashMap<String, Integer>();
  private final Map<String, String> deploymentIds = new HashMap<String, String>();
  private final Map<String, String> moduleIdsByHash = new HashMap<String, String>();
  private final Map<String, Staged> transactions = Collections.synchronizedMap(new HashMap<String, Staged>());
  private final Map<String, Keys> keysBySalt = new HashMap<String, Keys>();
  private final AtomicInteger statsRequests = new AtomicInteger();
  private HttpServer server;
  private ExecutorService executor;

  /**
   * @param port            0 for any free port
   * @param password        remoting password, null for none
   * @param httpCredentials "user:password" for HTTP basic authentication, null for none
   * @param moduleIds       ids of the deployed modules; an id given twice is two deployments with one id
   */
  public RemotingAgentServer(int port, File storage, String password, String httpCredentials, String... moduleIds) {
    this.requestedPort = port;
    this.storage = storage;
    this.password = password;
    this.httpCredentials = httpCredentials;
    for (String moduleId : moduleIds) {
      Integer count = deploymentCounts.get(moduleId);
      deploymentCounts.put(moduleId, count == null ? 1 : count + 1);
      deploymentIds.put(moduleId, UUID.randomUUID().toString());
      moduleIdsByHash.put(RSAHelper.getSha1(moduleId), moduleId);
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 3) {
      System.err.println("Usage: RemotingAgentServer <port> <folder> <module-id>[,<module-id>...] [--password P] [--http-user user:password]");
      System.exit(2);
    }
    String password = null;
    String httpCredentials = null;
    for (int i = 3; i + 1 < args.length; i += 2) {
      if ("--password".equals(args[i])) {
        password = args[i + 1];
      } else if ("--http-user".equals(args[i])) {
        httpCredentials = args[i + 1];
      }
    }
    RemotingAgentServer server = new RemotingAgentServer(Integer.parseInt(args[0]), new File(args[1]), password, httpCredentials, args[2].split(","));
    server.start();
    System.out.println("Remote server stand-in listening on http://127.0.0.1:" + server.getPort() + "/, files in " + server.storage.getAbsolutePath());
  }

  public void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          handleRequest(exchange);
        } finally {
          exchange.close();
        }
      }
    });
    server.start();
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** Folder of the files uploaded for a module: classpath/ and web/ in it. */
  public File getModuleFolder(String moduleId) {
    return new File(storage, moduleId);
  }

  public String getGuid() {
    return guid;
  }

  public int getStatsRequestCount() {
    return statsRequests.get();
  }

  private void handleRequest(HttpExchange exchange) throws IOException {
    byte[] body = readAll(exchange.getRequestBody());
    Map<String, String> answer = new HashMap<String, String>();
    if (httpCredentials != null && !("Basic " + IoUtil.encodeBase64(httpCredentials)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"JRebel\"");
      send(exchange, 401, answer, null, null);
      return;
    }
    if ("true".equals(exchange.getRequestHeaders().getFirst("x-rebel-stats"))) {
      statsRequests.incrementAndGet();
      answer.put("x-rebel-response", "OK");
      send(exchange, 200, answer, stats().toJSONString().getBytes(StandardCharsets.UTF_8), null);
      return;
    }

    Map<String, String> headers = new HashMap<String, String>();
    Keys keys = null;
    if ("true".equals(exchange.getRequestHeaders().getFirst("x-rebel-request"))) {
      String hash = exchange.getRequestHeaders().getFirst("x-rebel-id");
      if (password == null) {
        error(exchange, answer, null, "ERR_ENCRYPTION_NOT_ENABLED", "Remoting password is not set on this server");
        return;
      }
      if (!moduleIdsByHash.containsKey(hash)) {
        error(exchange, answer, null, "ERR_UNKNOWN_REBEL_HASH", "Project with hash " + hash + " was not found");
        return;
      }
      Keys candidate = keysFor(exchange.getRequestHeaders().getFirst("x-rebel-salt"));
      byte[] encryptedHeaders = IoUtil.fromHex(exchange.getRequestHeaders().getFirst("x-rebel-headers"));
      String mac = new PasswordBasedSecurityHelper(password).generateHMAC(encryptedHeaders, body, candidate.macKey);
      if (!mac.equals(exchange.getRequestHeaders().getFirst("x-rebel-mac"))) {
        error(exchange, answer, null, "ERR_INCORRECT_PASSWORD", "Remoting password does not match");
        return;
      }
      keys = candidate;
      for (Map.Entry<String, String> header : deserialize(keys.cipher.decrypt(encryptedHeaders)).entrySet()) {
        headers.put(header.getKey().toLowerCase(), header.getValue());
      }
      if (body.length > 0) {
        body = keys.cipher.decrypt(body);
      }
    } else if (password != null) {
      error(exchange, answer, null, "ERR_AUTHORISATION_REQUIRED", "Remoting password is required");
      return;
    } else {
      for (String name : exchange.getRequestHeaders().keySet()) {
        headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
      }
    }

    String moduleId = headers.get("x-rebel-id");
    Integer deployments = deploymentCounts.get(moduleId);
    String action = headers.get("x-rebel-transaction");
    if (deployments == null) {
      error(exchange, answer, keys, "ERR_UNKNOWN_REBEL_ID", "Project with module '" + moduleId + "' was not found");
    } else if (deployments > 1) {
      error(exchange, answer, keys, "ERR_DUPLICATE_DEPLOYMENT_ID", "Module '" + moduleId + "' is deployed " + deployments + " times");
    } else if ("begin".equals(action)) {
      begin(exchange, answer, keys, moduleId, headers);
    } else if ("commit".equals(action) || "rollback".equals(action)) {
      Staged staged = transactions.remove(headers.get("x-rebel-transactionid"));
      if (staged == null) {
        error(exchange, answer, keys, "ERROR", "Unknown transaction");
        return;
      }
      if ("commit".equals(action)) {
        staged.writeTo(getModuleFolder(moduleId));
      }
      answer.put("x-rebel-response", "OK");
      send(exchange, 200, answer, null, keys);
    } else if (headers.containsKey("x-rebel-path")) {
      upload(exchange, answer, keys, headers, body);
    } else {
      error(exchange, answer, keys, "ERROR", "Unknown request");
    }
  }

  private void begin(HttpExchange exchange, Map<String, String> answer, Keys keys, String moduleId, Map<String, String> headers) throws IOException {
    String lsl = headers.get("x-rebel-lsl");
    String signature = Base64Encoder.encode(Digests.digest((lsl + ";" + headers.get("x-rebel-sessionid")).getBytes(StandardCharsets.UTF_8)));
    if (lsl == null || !lsl.matches("\\d*[02468]") || !signature.equals(headers.get("x-rebel-sig"))) {
      error(exchange, answer, keys, "ERROR", "No valid license.");
      return;
    }
    String transactionId = UUID.randomUUID().toString();
    transactions.put(transactionId, new Staged());
    answer.put("x-rebel-transactionid", transactionId);
    String deploymentId = deploymentIds.get(moduleId);
    if (deploymentId.equals(headers.get("x-rebel-deploymentid"))) {
      answer.put("x-rebel-response", "OK");
      send(exchange, 200, answer, null, keys);
      return;
    }
    StringBuilder list = new StringBuilder();
    listHashes(list, new File(getModuleFolder(moduleId), "classpath"), "");
    list.append('\n');
    listHashes(list, new File(getModuleFolder(moduleId), "web"), "");
    answer.put("x-rebel-response", "SYNC_NEEDED");
    answer.put("x-rebel-deploymentid", deploymentId);
    send(exchange, 200, answer, IoUtil.encodeGzip(new ByteArrayInputStream(list.toString().getBytes(StandardCharsets.UTF_8))), keys);
  }

  private void upload(HttpExchange exchange, Map<String, String> answer, Keys keys, Map<String, String> headers, byte[] body) throws IOException {
    Staged staged = transactions.get(headers.get("x-rebel-transactionid"));
    String resType = headers.get("x-rebel-restype");
    String path = headers.get("x-rebel-path").replaceFirst("^/+", "");
    String opType = headers.get("x-rebel-optype");
    if (staged == null || !("classpath".equals(resType) || "web".equals(resType))) {
      error(exchange, answer, keys, "ERROR", "Unknown transaction or resource type");
      return;
    }
    if ("delete".equals(opType)) {
      staged.put(resType + "/" + path, null);
    } else {
      byte[] content = IoUtil.decodeGzip(body);
      if (!IoUtil.getHashAndClose(new ByteArrayInputStream(content)).equals(headers.get("x-rebel-hash"))) {
        error(exchange, answer, keys, "ERR_CANNOT_SAVE_FILE", "Hash of " + path + " does not match its content");
        return;
      }
      staged.put(resType + "/" + path, content);
    }
    answer.put("x-rebel-response", "OK");
    send(exchange, 200, answer, null, keys);
  }

  @SuppressWarnings("unchecked")
  private JSONObject stats() {
    JSONObject json = new JSONObject();
    json.put("guid", guid);
    json.put("remote.docker", new File("/.dockerenv").exists());
    json.put("remote.vagrant", new File("/vagrant").isDirectory());
    json.put("version", VERSION);
    return json;
  }

  private void listHashes(StringBuilder list, File dir, String prefix) throws IOException {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        listHashes(list, file, prefix + file.getName() + "/");
      } else {
        list.append(IoUtil.getHashAndClose(new FileInputStream(file))).append(' ').append(prefix).append(file.getName()).append('\n');
      }
    }
  }

  private Keys keysFor(String salt) {
    synchronized (keysBySalt) {
      Keys keys = keysBySalt.get(salt);
      if (keys == null) {
        PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(new SHA256Digest());
        generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), IoUtil.fromHex(salt), PasswordBasedSecurityHelper.KDF_ITER_COUNT);
        KeyParameter macKey = (KeyParameter) generator.generateDerivedMacParameters(8 * new SHA256Digest().getByteLength());
        KeyParameter aesKey = (KeyParameter) generator.generateDerivedParameters(256);
        keys = new Keys(macKey, new AESCipher(aesKey.getKey()));
        keysBySalt.put(salt, keys);
      }
      return keys;
    }
  }

  private void error(HttpExchange exchange, Map<String, String> answer, Keys keys, String code, String message) throws IOException {
    answer.put("x-rebel-response", code);
    answer.put("x-rebel-responsemessage", message);
    send(exchange, 200, answer, null, keys);
  }

  private void send(HttpExchange exchange, int status, Map<String, String> answer, byte[] body, Keys keys) throws IOException {
    answer.put("x-rebel-version", VERSION);
    exchange.getResponseHeaders().set("x-rebel-version", VERSION);
    if (keys == null) {
      for (Map.Entry<String, String> header : answer.entrySet()) {
        exchange.getResponseHeaders().set(header.getKey(), header.getValue());
      }
    } else {
      ByteArrayOutputStream serialized = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(serialized);
      out.writeObject(answer);
      out.close();
      exchange.getResponseHeaders().set("x-rebel-headers", IoUtil.toHex(keys.cipher.encrypt(serialized.toByteArray())));
      if (body != null) {
        body = keys.cipher.encrypt(body);
      }
    }
    exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
    if (body != null) {
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, String> deserialize(byte[] bytes) throws IOException {
    try {
      return (Map<String, String>) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) != -1) {
      bytes.write(buffer, 0, read);
    }
    return bytes.toByteArray();
  }

  private static class Keys {
    final KeyParameter macKey;
    final AESCipher cipher;

    Keys(KeyParameter macKey, AESCipher cipher) {
      this.macKey = macKey;
      this.cipher = cipher;
    }
  }

  /** Changes of one transaction, written on commit; a null content deletes the file. */
  private static class Staged {
    private final Map<String, byte[]> changes = new LinkedHashMap<String, byte[]>();

    synchronized void put(String path, byte[] content) {
      changes.put(path, content);
    }

    synchronized void writeTo(File folder) throws IOException {
      for (Map.Entry<String, byte[]> change : changes.entrySet()) {
        File file = new File(folder, change.getKey());
        if (change.getValue() == null) {
          file.delete();
        } else {
          file.getParentFile().mkdirs();
          FileOutputStream out = new FileOutputStream(file);
          try {
            out.write(change.getValue());
          } finally {
            out.close();
          }
        }
      }
    }
  }
}
