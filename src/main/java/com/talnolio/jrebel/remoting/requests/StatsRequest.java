/*
 * Sends one POST carrying the x-rebel-stats header to the server's URL and returns the JSON object
 * in the reply. Basic-auth credentials are sent only when the configuration enables them. Every
 * failure surfaces as RemotingMetricsQueryException: a non-200 status, an x-rebel-response header
 * other than "OK", a missing body, JSON that is not an object, an I/O error or a parse error.
 */
package com.talnolio.jrebel.remoting.requests;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.metrics.RemotingMetricsQueryException;
import com.talnolio.jrebel.remoting.net.HttpClientHelper;

import java.io.IOException;
import java.util.Collections;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Asks a remote server for its statistics.
 */
public class StatsRequest {

  private final RemoteServerConfiguration server;

  public StatsRequest(RemoteServerConfiguration server) {
    this.server = server;
  }

  public JSONObject submit() throws RemotingMetricsQueryException {
    try {
      boolean useHttpAuth = server.isUseHttpBasicAuthentication();
      // URI.toURL throws MalformedURLException, a kind of IOException, so a bad URL lands in the
      // IOException catch below.
      HttpClientHelper httpClient = new HttpClientHelper(server.getUrl().toURL(),
          useHttpAuth ? server.getHttpBasicAuthenticationUser() : null,
          useHttpAuth ? server.getHttpBasicAuthenticationPassword() : null);
      HttpResponse response = httpClient.makePostRequest(Collections.singletonMap("x-rebel-stats", "true"));

      int statusCode = response.getStatusLine().getStatusCode();
      Header rebelResponse = response.getFirstHeader("x-rebel-response");
      String rebelResponseCode = rebelResponse == null ? null : rebelResponse.getValue();
      // A response without an entity gives a null body, which the check below counts as failure.
      String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
      // All three conditions must hold; the exception keeps the status, response code and body so
      // the caller can see what the server answered.
      if (statusCode != 200 || !"OK".equals(rebelResponseCode) || body == null) {
        throw new RemotingMetricsQueryException(statusCode, rebelResponseCode, body);
      }
      Object json = new JSONParser().parse(body);
      // A body such as "[1]" parses fine but is not an object, so it is rejected here.
      if (!(json instanceof JSONObject)) {
        throw new RemotingMetricsQueryException(statusCode, rebelResponseCode, body);
      }
      return (JSONObject) json;
    } catch (IOException e) {
      throw new RemotingMetricsQueryException(e);
    } catch (ParseException e) {
      throw new RemotingMetricsQueryException(e);
    }
  }
}
