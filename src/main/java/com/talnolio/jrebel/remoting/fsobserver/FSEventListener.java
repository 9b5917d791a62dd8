package com.talnolio.jrebel.remoting.fsobserver;

import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Simple filesystem object watcher.
 */
public abstract class FSEventListener {

  /**
   * This method is called when an operation of any kind occurs in watched folders.
   *
   * @param folder folder which triggered this event, never null
   * @param ap     information about file that changed, never null
   */
  public abstract void onFSEvent(@NotNull FSFolderObserver folder, @NotNull ActionPair ap);

  /**
   * @see #onFSEvent(FSFolderObserver, ActionPair)
   */
  public final void onFSEvent(@NotNull FSFolderObserver folder, @NotNull File file, @NotNull OpType action) {
    this.onFSEvent(folder, new ActionPair(file, action));
  }

}
