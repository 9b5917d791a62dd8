package com.talnolio.jrebel.remoting.io;

import java.util.Objects;

/**
 * A managed file: its local source, its path on the remote server and the kind of resource it is there.
 */
public class RebelFile {

  final Source source;

  final String remotePath;

  final ResType resType;

  /**
   * @param source null for a file that exists only on the remote server
   */
  public RebelFile(Source source, String remotePath, ResType resType) {
    this.source = source;
    this.remotePath = remotePath;
    this.resType = resType;
  }

  public Source getSource() {
    return source;
  }

  public String getRemotePath() {
    return remotePath;
  }

  public ResType getResType() {
    return resType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RebelFile that = (RebelFile) o;
    return Objects.equals(source, that.source) && Objects.equals(remotePath, that.remotePath) && resType == that.resType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(source, remotePath, resType);
  }

  @Override
  public String toString() {
    return "RebelFile{" + resType + ":" + remotePath + "}";
  }
}
