/*
 * Declares the callbacks for a transaction's life: starting, uploading each RebelAction,
 * committing or rolling back, finishing, and a synchronization phase.
 */
package com.talnolio.jrebel.remoting.event;

import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.net.RebelAction;

public interface EventListener {
  
  public void transactionStarting();
  
  public void transactionStarted();
  
  public void transactionUploadBegins(Transaction tr);
  
  public void fileAdded(RebelAction action);
  
  public void fileUploadStarting(RebelAction action);
  
  /**
   * The flag reports the outcome of this one action's upload.
   */
  public void fileUploaded(RebelAction action, boolean success);
  
  public void commitStarting();
  
  public void commited(boolean success);

  public void rollbackStarting();

  public void rolledBack(boolean success);
  
  /**
   * Reports the overall result, apart from the commited or rolledBack flags.
   */
  public void finished(boolean success);
  
  public void synchronizationStarting();
  
  public void synchronizationFinished();
  
}
