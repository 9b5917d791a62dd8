/*
 * Adapts the Apache Commons Logging Log interface onto the JRebel client logger, so code that logs
 * through Commons Logging ends up in the same log. Every instance writes through one shared static
 * logger, and each level method forwards to the matching level after turning the message into a
 * string.
 */
package com.talnolio.jrebel.remoting.log;

import org.apache.commons.logging.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class CommonsLoggingBridge implements Log {

  /**
   * Shared by all instances, so the name given to the constructor does not select a separate
   * logger.
   */
  private static final org.zeroturnaround.jrebel.client.logger.Log log = JRebelClientAdapter.getInstance().getLogger(CommonsLoggingBridge.class);

  public CommonsLoggingBridge(String name) {
    // The name is only recorded at trace level and is not stored.
    log.trace("new CommonsLoggingBridge for name {}", name);
  }

  @Override
  public void debug(Object message) {
    // String.valueOf turns a null message into the text "null" rather than failing.
    log.debug(String.valueOf(message));
  }

  @Override
  public void debug(Object message, Throwable throwable) {
    log.debug(String.valueOf(message), throwable);
  }

  @Override
  public void error(Object message) {
    log.error(String.valueOf(message));
  }

  @Override
  public void error(Object message, Throwable throwable) {
    log.error(String.valueOf(message), throwable);
  }

  @Override
  public void fatal(Object message) {
    // The target logger is given no fatal level here, so fatal messages are written as errors.
    log.error(String.valueOf(message));
  }

  @Override
  public void fatal(Object message, Throwable throwable) {
    log.error(String.valueOf(message), throwable);
  }

  @Override
  public void info(Object message) {
    log.info(String.valueOf(message));
  }

  @Override
  public void info(Object message, Throwable throwable) {
    log.info(String.valueOf(message), new Object[]{throwable});
  }

  @Override
  public boolean isDebugEnabled() {
    // Every enabled check returns true, so callers that guard with these checks always build their
    // messages, and any level filtering happens in the underlying logger.
    return true;
  }

  @Override
  public boolean isErrorEnabled() {
    return true;
  }

  @Override
  public boolean isFatalEnabled() {
    return true;
  }

  @Override
  public boolean isInfoEnabled() {
    return true;
  }

  @Override
  public boolean isTraceEnabled() {
    return true;
  }

  @Override
  public boolean isWarnEnabled() {
    return true;
  }

  @Override
  public void trace(Object message) {
    log.trace(String.valueOf(message));
  }

  @Override
  public void trace(Object message, Throwable throwable) {
    log.trace(String.valueOf(message), throwable);
  }

  @Override
  public void warn(Object message) {
    log.warn(String.valueOf(message));
  }

  @Override
  public void warn(Object message, Throwable throwable) {
    log.warn(String.valueOf(message), throwable);
  }

}
