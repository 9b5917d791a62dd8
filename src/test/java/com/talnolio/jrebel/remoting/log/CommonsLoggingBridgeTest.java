/*
 * Checks that Commons Logging, as asked for by Apache HttpClient's DefaultHttpClient, yields a
 * CommonsLoggingBridge that writes to the java.util.logging logger named after the bridge class. A
 * handler on that logger collects messages, and the test checks the last one because other records
 * may arrive on the same logger.
 */
package com.talnolio.jrebel.remoting.log;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CommonsLoggingBridgeTest {

  @Test
  public void httpClientLogsGoToTheJRebelClientLog() {
    final List<String> messages = new ArrayList<String>();
    // Keeps only getMessage, so the text must already be final when the record is published.
    java.util.logging.Logger.getLogger(CommonsLoggingBridge.class.getName()).addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        messages.add(record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });

    Log log = LogFactory.getLog(DefaultHttpClient.class);
    log.warn("connection reset");

    // Proves the factory handed back the bridge rather than another Log.
    assertTrue(log instanceof CommonsLoggingBridge);
    assertEquals("connection reset", messages.get(messages.size() - 1));

    // A non-String message object is logged as its toString text, here "connection pool: 3
    // leased".
    log.warn(new StringBuilder("connection pool: ").append(3).append(" leased"));
    assertEquals("connection pool: 3 leased", messages.get(messages.size() - 1));
  }
}
