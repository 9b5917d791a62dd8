package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persistent key-value settings of the IDE, for the whole IDE or for one module.
 */
public interface IdeStorage {

  @Nullable
  String getString(@NotNull String key);

  /**
   * Stores the value; a null value removes the key.
   */
  void setString(@NotNull String key, @Nullable String value);
}
