/*
 * Wraps every way a metrics query can fail (a remoting error, an I/O error, a JSON parse error, an
 * error reply from the server, or a plain message) in one checked exception. Only the server-reply
 * constructor stores an HTTP status. toString uses that status to decide whether to add the
 * response body, printed one JSON key per line when it parses as an object and as raw text
 * otherwise.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.RemotingException;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class RemotingMetricsQueryException extends Exception {

	private static final long serialVersionUID = -7878789275442044357L;
	
	/**
	 * Starts empty so that toString can size its buffer from the length even when the server sent
	 * no body.
	 */
	private String responseBody = "";
	private Integer httpStatusCode;
	
	public RemotingMetricsQueryException(RemotingException e) {
		super("RemotingException: msg = " + e.getMessage() + "; errorCode = " + e.getErrorCode(), e);
	}

	public RemotingMetricsQueryException(IOException e) {
		super("IOException: " + e.getMessage(), e);
	}
	
	public RemotingMetricsQueryException(ParseException e) {
		super("ParseException: " + e.getMessage(), e);
	}
	
	public RemotingMetricsQueryException(Integer httpStatusCode, String rebelResponseCode, String responseBody) {
		super("Server returned rebel response code: " + rebelResponseCode + "; http status code " + httpStatusCode);
		this.httpStatusCode = httpStatusCode;
		if (responseBody != null) {
			this.responseBody = responseBody;
		}
	}
	
	public RemotingMetricsQueryException(String msg) {
		super(msg);
	}

	@Override
	public String toString() {
		if (httpStatusCode == null) {
			return getMessage();
		} else {
			StringBuilder sb = new StringBuilder(responseBody.length() + 200);
			sb.append(getMessage()).append("\n");
			sb.append("response body: ");
			appendParsedJsonOrAsIs(sb, responseBody);
			return sb.toString();
		}
	}

	/**
	 * Any failure falls back to appending the raw text: a body that is valid JSON but not an
	 * object fails the cast, and unparsable text makes parse return null, which fails on entrySet.
	 */
	private void appendParsedJsonOrAsIs(StringBuilder sb, String json) {
		try {
			JSONObject parsed = (JSONObject) JSONValue.parse(json);
			for (Map.Entry<?, ?> entry : (Set<Map.Entry<?, ?>>) parsed.entrySet()) {
				sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
			}
		} catch (Exception e) {
			sb.append(json);
		}
	}
}
