package com.talnolio.jrebel.remoting.configuration;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Web resource directories published under a target path of the web application.
 */
public class Link {

  public final String target;

  public final List<Dir> dirs;

  public Link(@NotNull String target, @NotNull List<Dir> dirs) {
    this.target = target;
    this.dirs = dirs;
  }

  @Override
  public String toString() {
    return "Link{" + target + " -> " + dirs + "}";
  }
}
