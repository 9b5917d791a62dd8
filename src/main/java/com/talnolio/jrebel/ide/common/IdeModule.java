package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.NotNull;

/**
 * A module (project) of the IDE, implemented by the IDE plug-in.
 */
public interface IdeModule {

  @NotNull
  String getName();

  /**
   * Settings stored with this module.
   */
  @NotNull
  IdeStorage storage();

  boolean isRemoteServerSupportEnabled();

  void disableRemoteServerSupport();

  boolean isJRebelEnabled();
}
