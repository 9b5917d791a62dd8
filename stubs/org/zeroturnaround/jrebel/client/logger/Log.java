/*
 * Stand-in for the JRebel client log (the maker's SDK is not available here).
 * Formats "{}" placeholders and hands the lines on to java.util.logging.
 */
package org.zeroturnaround.jrebel.client.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

  private final Logger logger;

  public Log(String name) {
    this.logger = Logger.getLogger(name);
  }

  public void trace(String message, Object... args) {
    log(Level.FINEST, message, args);
  }

  public void trace(String message, Throwable e) {
    logger.log(Level.FINEST, message, e);
  }

  public void debug(String message, Object... args) {
    log(Level.FINE, message, args);
  }

  public void debug(String message, Throwable e) {
    logger.log(Level.FINE, message, e);
  }

  public void info(String message, Object... args) {
    log(Level.INFO, message, args);
  }

  public void info(String message, Throwable e) {
    logger.log(Level.INFO, message, e);
  }

  public void warn(String message, Object... args) {
    log(Level.WARNING, message, args);
  }

  public void warn(String message, Throwable e) {
    logger.log(Level.WARNING, message, e);
  }

  public void error(String message, Object... args) {
    log(Level.SEVERE, message, args);
  }

  public void error(String message, Throwable e) {
    logger.log(Level.SEVERE, message, e);
  }

  public void error(Throwable e) {
    logger.log(Level.SEVERE, String.valueOf(e), e);
  }

  private void log(Level level, String message, Object[] args) {
    if (!logger.isLoggable(level)) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    int start = 0;
    int argIndex = 0;
    int at;
    while (message != null && args != null && argIndex < args.length && (at = message.indexOf("{}", start)) >= 0) {
      sb.append(message, start, at).append(args[argIndex++]);
      start = at + 2;
    }
    sb.append(message == null ? "null" : message.substring(start));
    logger.log(level, sb.toString());
  }
}
