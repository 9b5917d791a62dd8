package com.talnolio.jrebel.ide.common;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The running IDE. The IDE plug-in hands its instance in with {@link #setInstance(IdeInstance)} on start.
 */
public abstract class IdeInstance {

  private static volatile IdeInstance instance;

  public static IdeInstance getInstance() {
    return instance;
  }

  public static void setInstance(IdeInstance ideInstance) {
    instance = ideInstance;
  }

  public abstract boolean hasStorage();

  /**
   * Settings stored for the whole IDE.
   */
  @NotNull
  public abstract IdeStorage storage();

  @NotNull
  public abstract List<IdeModule> getModules();
}
