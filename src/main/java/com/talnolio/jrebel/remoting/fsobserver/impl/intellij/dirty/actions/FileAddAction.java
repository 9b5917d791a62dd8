/*
 * Wraps a dirty-tree node's current file as an action pair tagged OpType.fileAdded, so the file is
 * reported as newly added.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.actions;

import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.FileNode;
import com.talnolio.jrebel.remoting.net.OpType;

import org.jetbrains.annotations.NotNull;

public class FileAddAction extends ActionPair {

  public FileAddAction(@NotNull FileNode node) {
    super(node.getCurrentFile(), OpType.fileAdded);
  }
}
