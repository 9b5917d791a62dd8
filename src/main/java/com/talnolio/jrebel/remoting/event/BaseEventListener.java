/*
 * Implements every EventListener callback as an empty method, so a subclass overrides only the
 * events it needs and ignores the rest.
 */
package com.talnolio.jrebel.remoting.event;

import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.net.RebelAction;

public class BaseEventListener implements EventListener {

  @Override
  public void transactionStarting() {
  }

  @Override
  public void transactionStarted() {
  }

  @Override
  public void transactionUploadBegins(Transaction tr) {
  }

  /**
   * This is not part of EventListener. It overloads the no-argument transactionStarted, so calls
   * made through an EventListener reference never reach it.
   */
  public void transactionStarted(boolean result) {
  }

  /**
   * This String overload sits outside the interface, so interface callers only ever invoke
   * fileAdded(RebelAction).
   */
  public void fileAdded(String string) {
  }

  @Override
  public void fileAdded(RebelAction action) {
  }

  @Override
  public void fileUploadStarting(RebelAction nextAction) {
  }

  @Override
  public void fileUploaded(RebelAction action, boolean result) {
  }

  @Override
  public void commitStarting() {
  }

  @Override
  public void commited(boolean result) {
  }

  @Override
  public void rollbackStarting() {
  }

  @Override
  public void rolledBack(boolean result) {
  }

  @Override
  public void finished(boolean success) {
  }

  @Override
  public void synchronizationStarting() {
  }
  @Override
  public void synchronizationFinished() {
  }

}
