/*
 * Wraps a dirty-tree node's current file as an action pair tagged OpType.fileDeleted, so the file
 * is reported as removed.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.actions;

import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.FileNode;
import com.talnolio.jrebel.remoting.net.OpType;

import org.jetbrains.annotations.NotNull;

public class FileDeleteAction extends ActionPair {

  public FileDeleteAction(@NotNull FileNode node) {
    super(node.getCurrentFile(), OpType.fileDeleted);
  }
}
