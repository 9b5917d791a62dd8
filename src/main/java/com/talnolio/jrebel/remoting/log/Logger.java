/*
 * Writes remoting log messages through the JRebel client logger, putting a fixed area tag and a
 * per-thread prefix in front of each message's text. A single process-wide instance is handed out
 * by getInstance and can be swapped with setInstance.
 */
package com.talnolio.jrebel.remoting.log;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Logger {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Logger.class);

  /**
   * Replaceable through setInstance; volatile plus the synchronized accessors make a swap visible
   * to other threads.
   */
  private volatile static Logger instance = new Logger();

  private final static String LOG_AREA = "[Remote] ";

  /**
   * Each thread sees its own prefix, which starts empty until setLogPrefix is called on that
   * thread.
   */
  private final static ThreadLocal<String> logPrefix = new ThreadLocal<String>() {

    @Override
    protected String initialValue() {
      return "";
    }
  };

  public synchronized static Logger getInstance() {
    return instance;
  }

  public synchronized static void setInstance(Logger logger) {
    instance = logger;
  }

  public void info(String s) {
    // For example, with prefix "p1 " and text "x" the logged line reads "[Remote] p1 x".
    log.info(LOG_AREA + getLogPrefix() + s);
  }

  public void debug(String s) {
    log.debug(LOG_AREA + getLogPrefix() + s);
  }

  public void trace(String s) {
    log.trace(LOG_AREA + getLogPrefix() + s);
  }

  public void warn(String s) {
    log.warn(LOG_AREA + getLogPrefix() + s);
  }

  public void error(String s) {
    log.error(LOG_AREA + getLogPrefix() + s);
  }

  public void error(Throwable e) {
    // Logs the throwable alone, without the area tag or the thread prefix.
    log.error(e);
  }

  public void error(String s, Throwable e) {
    log.error(LOG_AREA + getLogPrefix() + s, e);
  }

  public static void setLogPrefix(String prefix) {
    // Affects only messages that the calling thread logs afterwards.
    logPrefix.set(prefix);
  }

  private static String getLogPrefix() {
    return logPrefix.get();
  }

}
