/*
 * Adapts a folder of compiled classes to the remoting Project contract for one IDE module. The
 * constructor builds a Configuration whose remote id is the module name and whose only class path
 * is the whole folder, and it fills the environment options sent with a sync. The file provider
 * lists that same folder. The session id, hash cache and options stay fixed for the object's
 * lifetime, while the configuration, deployment id and delete flag can be replaced through
 * setters.
 */
package com.talnolio.jrebel.example;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

/**
 * The IDE's part: a project over a folder of compiled classes, synchronized under the module's name.
 */
public class FolderProject extends Project {

  private final File folder;
  /**
   * A new random value per instance, fixed for its lifetime, so two projects for the same module
   * still report different session ids.
   */
  private final String sessionId = UUID.randomUUID().toString();
  /**
   * getHashCache returns this map itself, not a copy, so every caller reads and updates one shared
   * cache; a concurrent map lets them do so from different threads.
   */
  private final Map<String, String> hashCache = new ConcurrentHashMap<String, String>();
  private final EnvironmentOptions environmentOptions = new EnvironmentOptions();
  private Configuration conf = new Configuration();
  /**
   * Volatile so that a deployment id set on one thread is seen by readers on another without
   * locking.
   */
  private volatile String deploymentId;
  private boolean deleteFilesOnSync;

  public FolderProject(IdeModule module, File folder) {
    super(module);
    this.folder = folder;
    conf.setRemoteId(module.getName());
    // An empty dir path, the folder's absolute path and a null pattern: Dir turns the null pattern
    // into "**", so every file under the folder is managed.
    conf.setClassPaths(Collections.singletonList(new Dir("", folder.getAbsolutePath(), null)));
    environmentOptions.setProperty(EnvironmentOptions.Property.PROPERTY_IDE, "example");
    environmentOptions.setProperty(EnvironmentOptions.Property.PROPERTY_IDE_PLUGIN_VERSION, "1.0");
    // The config directory is the ".jrebel" subfolder inside the synchronized folder itself.
    environmentOptions.setProperty(EnvironmentOptions.Property.PROPERTY_REBEL_CONFIG_DIR, new File(folder, ".jrebel").getPath());
  }

  @Override
  public boolean hasLicense() {
    LicensingStatus status = Watcher.getLastLicensingStatus();
    // Gives false both before any licensing status exists and when the last status carries no
    // license.
    return status != null && status.license != null;
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  @Override
  public String getName() {
    return getIdeModule().getName();
  }

  @Override
  public String getSessionId() {
    return sessionId;
  }

  @Override
  public String getDeploymentId() {
    return deploymentId;
  }

  @Override
  public void setDeploymentId(String id) {
    this.deploymentId = id;
  }

  @Override
  public FileNavigator getFileProvider() {
    // Builds a new navigator on each call, always rooted at the folder given to the constructor.
    return new FileSystemBasedNavigator(folder);
  }

  @Override
  public Map<String, String> getHashCache() {
    return hashCache;
  }

  @Override
  public EnvironmentOptions getEnvironmentOptions() {
    return environmentOptions;
  }

  @Override
  public boolean getDeleteFilesOnSync() {
    return deleteFilesOnSync;
  }

  @Override
  public void setDeleteFilesOnSync(boolean deleteFilesOnSync) {
    this.deleteFilesOnSync = deleteFilesOnSync;
  }
}
