/*
 * Provides the IDE side that a plug-in would normally supply, keeping settings for the IDE and for
 * each module in concurrent maps, so nothing outlives the process. addModule creates a module,
 * appends it to the list that getModules returns, and hands it back to the caller. SyncExample
 * installs an instance through IdeInstance.setInstance before configuring servers.
 */
package com.talnolio.jrebel.example;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * The IDE's part, as an IDE plug-in would hand it in: an IDE whose settings are kept in memory.
 */
public class InMemoryIde extends IdeInstance {

  private final Storage storage = new Storage();

  /**
   * Copy-on-write, so iterating getModules while another thread adds a module does not throw; the
   * live list is returned, not a copy.
   */
  private final List<IdeModule> modules = new CopyOnWriteArrayList<IdeModule>();

  @Override
  public boolean hasStorage() {
    return true;
  }

  @NotNull
  @Override
  public Storage storage() {
    return storage;
  }

  @NotNull
  @Override
  public List<IdeModule> getModules() {
    return modules;
  }

  public Module addModule(String name) {
    Module module = new Module(name);
    modules.add(module);
    return module;
  }

  public static class Storage implements IdeStorage {
    private final Map<String, String> values = new ConcurrentHashMap<String, String>();

    @Override
    public String getString(@NotNull String key) {
      return values.get(key);
    }

    @Override
    public void setString(@NotNull String key, String value) {
      // Keeps the IdeStorage rule that a null value removes the key; ConcurrentHashMap rejects
      // null values, so put would throw here.
      if (value == null) {
        values.remove(key);
      } else {
        values.put(key, value);
      }
    }
  }

  public static class Module implements IdeModule {
    private final String name;
    /**
     * Each module gets its own Storage, separate from the IDE-wide one.
     */
    private final Storage storage = new Storage();
    /**
     * Starts enabled; once disableRemoteServerSupport runs it stays false, since nothing sets it
     * back.
     */
    private volatile boolean remoteServerSupportEnabled = true;

    Module(String name) {
      this.name = name;
    }

    @NotNull
    @Override
    public String getName() {
      return name;
    }

    @NotNull
    @Override
    public Storage storage() {
      return storage;
    }

    @Override
    public boolean isRemoteServerSupportEnabled() {
      return remoteServerSupportEnabled;
    }

    @Override
    public void disableRemoteServerSupport() {
      remoteServerSupportEnabled = false;
    }

    @Override
    public boolean isJRebelEnabled() {
      // Always true for every module of this IDE.
      return true;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
