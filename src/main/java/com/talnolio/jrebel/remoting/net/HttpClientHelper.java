/*
 * Sends POST requests to one URL through an Apache HttpClient that is cached per proxy settings,
 * so helpers that use the same proxy share one thread-safe connection pool. Each call builds the
 * request from the caller's headers, an optional body and optional Basic credentials, then retries
 * protocol errors and may switch an HTTPS proxy to HTTP once. After that it maps 401 and 407 to
 * RemotingException and follows up to three redirects by recursing with the new URL. Following a
 * redirect rewrites the instance's url and possibly its username, so later calls on the same
 * helper keep the last target.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Helper to manage HTTP connections and requests
 * 
 */
public class HttpClientHelper {

	private static final Logger log = Logger.getInstance();

	private static final int CONNECTION_TIMEOUT_IN_MS = 10000;

	private URL url;
	private final ProxySettings proxySettings;
	private String username;
	private String password;
	
	/**
	 * Keyed by ProxySettings through HashMap equality, with null standing for a direct connection.
	 */
	private static Map<ProxySettings, HttpClient> clients = new HashMap<ProxySettings, HttpClient>();
	/**
	 * Synchronized so that two threads asking for the same settings cannot both build a client.
	 * Clients are created lazily on first use.
	 */
	private static synchronized HttpClient getClient(ProxySettings settings) {
		if (!clients.containsKey(settings)) {
			initClient(settings);
		}
		return clients.get(settings);
	}
	
	/***
	 * Replaces the client used for the given proxy settings.
	 * @param dummyClient
	 * @param settings
	 */
	public static void setDummyClient(HttpClient dummyClient, ProxySettings settings) {
		// A client put here ahead of time is returned by getClient instead of one built by
		// initClient for these settings.
		clients.put(settings, dummyClient);
	}
	
	public static void cleanDummyClient() {
		// Drops every cached client, real ones included, so the next request for any settings
		// builds a new client.
		clients.clear();
	}
	
	
	private static void initClient(ProxySettings proxySettings) {
		try {
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			
			supportedSchemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		    SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			
		    supportedSchemes.register(new Scheme("https", 443, sf));
		    
		    	
		    // Limits of 1000 connections in total and per route mean the pool hardly ever limits
		    // concurrent requests to one server.
		    ThreadSafeClientConnManager tsccm = new ThreadSafeClientConnManager(supportedSchemes);
		    tsccm.setMaxTotal(1000);
		    tsccm.setDefaultMaxPerRoute(1000);
		    
			// Takes its parameters from a throwaway default client, so the pooled client starts
			// with the library defaults before the proxy and timeouts are added.
			DefaultHttpClient client = new DefaultHttpClient(tsccm, new DefaultHttpClient().getParams());
			
			if (proxySettings != null) {
				setProxy(client, proxySettings.getHost(), proxySettings.getPort(), proxySettings.getSchema(), proxySettings.getUser(), proxySettings.getPass());
			}
			configureTimeout(client);
			clients.put(proxySettings, client);
		} catch (Exception e) {
			// Any setup failure surfaces as an unchecked RemotingException. Nothing is cached in
			// that case, so a later call tries again.
			throw new RemotingException(RemotingException.ErrorCode.HTTP_CLIENT_INIT_ERROR, e);
		}
	}
		
	/**
	 * The proxy is a client-wide parameter, so it affects every request through this cached
	 * client. Credentials are scoped to the proxy's host and port and are registered only when a
	 * username is given.
	 */
	private static void setProxy(DefaultHttpClient client, String proxyHost, int proxyPort, String scheme, String username, String password) {
		HttpHost proxy = new HttpHost(proxyHost, proxyPort, scheme);
		
		HttpParams params = client.getParams();
		params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		
		if (username != null) {
			CredentialsProvider provider = client.getCredentialsProvider();
			provider.setCredentials(new AuthScope(proxyHost, proxyPort), new UsernamePasswordCredentials(username, password));
		}
	}

	private static void configureTimeout(DefaultHttpClient client) {
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_IN_MS);
		// The same 10-second limit covers both opening the connection and waiting for data on it.
		HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT_IN_MS);
	}
	
	public HttpClientHelper(URL url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
		
		// The proxy is chosen from the URL given at construction and is not chosen again after a
		// redirect changes url.
		this.proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxySettings(url);
	}

	public HttpResponse makePostRequest(Map<String, String> headers)
			throws IOException {
		return makePostRequest(headers, null);
	}

	/**
	 * Makes POST request and returns the response, following up to three
	 * redirects.
	 * 
	 * @param headers
	 *            Extra HTTP headers
	 * @param body
	 *            (optional) Byte data to send.
	 * @return The HTTP response
	 * @throws IOException
	 *             On HTTP communication errors
	 */
	public HttpResponse makePostRequest(Map<String, String> headers, final byte[] body)
			throws  IOException {
		// Allows the first request plus up to three followed Location targets, so at most four
		// requests in all.
		int redirectsLeft = 3;
		return makePostRequest(headers, body, redirectsLeft);
	}

	private HttpResponse makePostRequest(Map<String, String> headers,
			final byte[] body, int redirectsLeft) throws IOException {
		log.debug("Opening connection to " + url);

		if (proxySettings != null) {
			log.debug("Using proxy server " + proxySettings.getHost() + ":" + proxySettings.getPort());
			if (proxySettings.requiresAuth()) {
				log.debug("Logging in to proxy server with username " + proxySettings.getUser());
			}
		}

		HttpPost request;
		try {
			request = new HttpPost(url.toURI());
		} catch (URISyntaxException e) {
			throw new RemotingException(RemotingException.ErrorCode.INVALID_URL, e);
		}

		for (Map.Entry<String, String> entry : headers.entrySet()) {
			request.setHeader(entry.getKey(), entry.getValue());
		}
		
		if (body != null) {
			request.setEntity(new ByteArrayEntity(body));
		}

		// A blank or whitespace-only username sends no Authorization header. After a redirect to
		// another host, username is null, so none is sent.
		if (username != null && username.trim().length() > 0) {
			log.debug("Using username and password: " + username);

			String auth = "Basic "
					+ IoUtil.encodeBase64(username + ":" + password);
			request.setHeader("Authorization", auth);
		}

		HttpClient client = getClient(proxySettings);
		HttpResponse response = null;
		// Four attempts in total. When every attempt throws ClientProtocolException, the code
		// sleeps 500 ms after each of the first three, and the fourth failure ends the loop with
		// its exception kept for the rethrow below. Other IOExceptions are not caught here and
		// leave the method at once.
		int retries = 4;
		IOException connectionException = null;
		boolean fallbackToHttp = false;
		boolean success = false;
		int failedRequests = 0;
		while (retries > 0 && !success) {
			--retries;
			try {
				// Counts attempts that threw. It is raised before execute and lowered again on
				// success, so two protocol errors followed by a success leave it at 2.
				failedRequests++;
				response = client.execute(request);
				failedRequests--;
				success = true;
				// Cleared on success so that an earlier protocol error is not thrown once a retry
				// gets through.
				connectionException = null;
			} catch (SSLPeerUnverifiedException spue) {
				if (client instanceof DefaultHttpClient &&
						proxySettings != null && proxySettings.getSchema().equals("https")) {
					if (!fallbackToHttp) {
						retries++;
						failedRequests--;
						log.debug("Got SSLPeerUnverifiedException while using HTTPS proxy. Falling back to HTTP proxy");
						setProxy((DefaultHttpClient)client, proxySettings.getHost(),
								proxySettings.getPort(), "http", proxySettings.getUser(), proxySettings.getPass());
						fallbackToHttp = true;
					}
				} else {
					connectionException = spue;
				}
			} catch (ClientProtocolException e) {
				connectionException = e;
				// No pause after the last attempt.
				if (retries == 0) {
					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException interrupted) {
					// An interrupt ends the retries, and the last protocol error is then thrown.
					break;
				}
			}
		}

		if (connectionException != null) {
			throw connectionException;
		}
		
		if (failedRequests > 0) {
			log.debug("Detected unstable connection to the server, count of failed requests is " + failedRequests);
		}

		if (response != null) {
			log.debug("Response headers: " + Arrays.toString(response.getAllHeaders()));

			if (response.getStatusLine() != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200){
					log.debug("Response code: " + statusCode);
				}

				// Statuses other than 401, 407 and 3xx, including this 404, go back to the caller
				// unchanged for it to check.
				if (statusCode == 404 && proxySettings != null) {
					// returned as is
				} else if (statusCode == 401) {
					throw new RemotingException(
							RemotingException.ErrorCode.ERR_HTTPAUTH_REQUIRED);
				} else if (statusCode == 407) {
					throw new RemotingException(
							RemotingException.ErrorCode.ERR_PROXY_AUTH_REQUIRED);
				} else if (statusCode >= 300 && statusCode < 400) {
					// redirect
					if (redirectsLeft > 0) {
						String location = response.getFirstHeader("Location") == null ? null : response.getFirstHeader("Location").getValue();
						if (location != null) {
							try {
								// Only absolute Location values work here. A relative one throws
								// MalformedURLException, and the redirect response itself is
								// returned.
								URL target = new URL(location);
								if (!target.getHost().equalsIgnoreCase(url.getHost())) {
									username = null; // credentials are not sent to another host
								}
								// From here on, later calls on this helper also go to the redirect
								// target.
								url = target;
								return makePostRequest(headers, body,
										redirectsLeft - 1);
							} catch (MalformedURLException e) {
								log.info("Not following redirect to " + location
										+ " - " + e.toString());
								// still return the response
							}
						}
					} else {
						log.info("Not following redirect, limit exceeded.");
					}
				}
			}
		}
		return response;
	}
}
