package com.talnolio.jrebel.remoting;

public class SyncOperationSettings {

  private boolean isManualSync;
  private boolean isSyncOnBuild;

  public boolean shouldShowSuccessNotification() {
    if (isManualSync) return true;
    return !isSyncOnBuild; // if sync on build is not set, default to true
  }

  public SyncOperationSettings setSyncOnBuild(boolean syncOnBuild) {
    isSyncOnBuild = syncOnBuild;
    return this;
  }

  public SyncOperationSettings setManualSync(boolean manualSync) {
    isManualSync = manualSync;
    return this;
  }
}
