/*
 * Immutable pairing of a file with the operation performed on it, as handed to filesystem event
 * listeners. Equality and hash code cover both fields, so the same file with a different operation
 * is a distinct pair in sets and maps.
 */
package com.talnolio.jrebel.remoting.fsobserver;

import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class ActionPair {

  private final File file;
  private final OpType opType;

  public ActionPair(@NotNull File file, @NotNull OpType opType) {
    this.file = file;
    this.opType = opType;
  }

  @NotNull
  public File getFile() {
    return file;
  }

  @NotNull
  public OpType getOpType() {
    return opType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ActionPair that = (ActionPair) o;

    if (!file.equals(that.file)) return false;
    return opType == that.opType;

  }

  @Override
  public int hashCode() {
    int result = file.hashCode();
    result = 31 * result + opType.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "ActionPair [file=" + file + ", opType=" + opType + "]";
  }
}
