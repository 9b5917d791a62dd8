/*
 * Keeps one process-wide registry that spreads a project's sync across one RemoteServer per URL,
 * all sharing one SyncOperation. scheduleSync first gets or replaces the shared operation, then
 * for each configured server looks up or creates the server and queues the project on it. When a
 * finished operation is replaced, the server map and RemoteServer executors are reset, so servers
 * are built again for the next operation.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.log.Logger;

import java.net.URI;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteServers
{
  private static final Logger log = Logger.getInstance();

  private static final RemoteServers instance = new RemoteServers();

  private final HashMap<URI, RemoteServer> servers = new HashMap<URI, RemoteServer>();

  private volatile SyncOperation syncOperation;

  private RemoteServers() { }

  public static RemoteServers getInstance()
  {
    return instance;
  }

  public synchronized SyncOperation scheduleSync(@NotNull Project project, @Nullable SyncOperation.Listener listener)
  {
    return scheduleSync(project, listener, new SyncOperationSettings());
  }

  public synchronized SyncOperation scheduleSync(@NotNull Project project, @Nullable SyncOperation.Listener listener, SyncOperationSettings settings)
  {
    // This must run before getServer, which registers new servers on the syncOperation field; on
    // the first call that field would otherwise still be null.
    SyncOperation syncOperation = getOrCreateSyncOperation(settings);
    boolean started = false;
    log.debug("[Project " + project.getName() + "] Scheduling sync with " + project.getFilesForSync().size() + " actions");
    for (RemoteServerConfiguration configuration : project.getRemoteServersForSync())
    {
      RemoteServer server = getServer(configuration);
      if (server != null)
      {
        // The listener is attached once, and only when at least one valid server takes the sync.
        if (!started && listener != null)
        {
          syncOperation.addListener(listener);
          started = true;
        }
        server.scheduleSync(project, syncOperation);
      }
      else
      {
        log.warn(project.getLoggingPrefix() + "Skipping synchronization to an invalid server configuration: " + configuration);
      }
    }

    // notify that the events are over, since we failed to find workspace servers.
    if (!started && listener != null)
    {
      // No server accepted the sync, so the listener is given started and finished directly, and
      // its errors are logged rather than thrown.
      try
      {
        listener.started();
        listener.finished();
      }
      catch (Throwable e)
      {
        log.error(e);
      }
    }

    return syncOperation;
  }

  /**
   * Creates server if one has not yet been created.
   *
   * @return null if configuration is invalid
   */
  @Nullable
  private synchronized RemoteServer getServer(@NotNull RemoteServerConfiguration configuration)
  {
    if (servers.get(configuration.getUrl()) == null)
    {
      if (!configuration.isValid())
      {
        // we can't allow these
        return null;
      }

      RemoteServer server = new RemoteServer(configuration);
      servers.put(configuration.getUrl(), server);
      // Only newly created servers are registered, because the map is cleared whenever a new
      // operation starts.
      syncOperation.addServer(server);
    }
    return servers.get(configuration.getUrl());
  }

  private synchronized SyncOperation getOrCreateSyncOperation(SyncOperationSettings settings)
  {
    if (this.syncOperation == null || this.syncOperation.hasFinished())
    {
      log.debug("Starting new remote synchronization operation");
      this.syncOperation = new SyncOperation(settings);
      this.servers.clear();
      RemoteServer.clearExecutors();
    }
    return this.syncOperation;
  }
}
