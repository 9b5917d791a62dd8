/*
 * Represents one file on disk as a Source, named by a path string that is either relative to a
 * root folder or absolute. Equality and hashing use both the path and the file, so the same file
 * under two different names counts as two sources.
 */
package com.talnolio.jrebel.remoting.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class FileSource extends Source {

  private final File file;

  private final String path;

  public FileSource(File root, File resource){
    // Fall back to the absolute path when the resource is not under the root
    String relativePath = root.toURI().relativize(resource.toURI()).toString();
    // URI.relativize returns the resource URI unchanged when the root is not its prefix, so a
    // leftover "file:" scheme marks that case.
    if (relativePath.startsWith("file:")) {
      relativePath = resource.getAbsolutePath();
    }
    path = relativePath;
    file = resource;
  }

  public FileSource(String path, File resource){
    this.path = path;
    file = resource;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Directories and missing files give null rather than throwing, so callers must check the
    // result.
    if (file.isFile()) {
      return new FileInputStream(file);
    }
    return null;
  }

  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    if (other == this) {
      return true;
    }
    if (getClass() == other.getClass()) {
      FileSource resource = (FileSource) other;
      return path.equals(resource.path) && file.equals(resource.file);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // XOR of both hashes, matching equals, which compares both fields.
    return path.hashCode() ^ file.hashCode();
  }

  public File getFile() {
    return file;
  }

  @NotNull
  @Override
  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    // getHash reads the whole file on every call, so logging this is not free.
    return "FileSource{" +
        " path=[" + path + "]" +
        ", file=[" + file + "]" +
        ", hash=[" + getHash() + "]" +
        " }";
  }
}
