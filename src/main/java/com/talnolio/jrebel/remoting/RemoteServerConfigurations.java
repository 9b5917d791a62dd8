package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.UriUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.common.Pair;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RemoteServerConfigurations
{
  private static final Log localLog = JRebelClientAdapter.getInstance().getLogger(RemoteServerConfigurations.class);
  private static final Logger log = Logger.getInstance();

  private static final String SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION = "com.talnolio.jrebel.remoting.ModuleRemoteServerSelection";
  private static final String SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION = "com.talnolio.jrebel.remoting.ModuleRemoteServerPreviousEnabledSelection";
  private static final String SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER = "com.talnolio.jrebel.remoting.ModuleSpecificSingleRemoteServer";

  private static final String SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS = "com.talnolio.jrebel.remoting.ExplicitInstanceRemoteServers";

  private static final String SETTINGS_KEY = "com.talnolio.jrebel.ide.RemoteServers";

  private static final String SETTINGS_KEY_SERVER_ID_COUNTER = "com.talnolio.jrebel.ide.RemoteServerIdCounter";

  private static final String JSON_KEY_ROOT = "RemoteServers";

  private List<RemoteServerConfiguration> instanceServers = new ArrayList<RemoteServerConfiguration>();
  private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

  /**
   * Holds the last id issued; the next server gets counter + 1.
   */
  private AtomicInteger serverIdCounter = new AtomicInteger(0);

  @NotNull
  public List<RemoteServerConfiguration> getInstanceServers()
  {
    // Returns the live list. Changes made through it are not saved and do not notify listeners.
    return instanceServers;
  }

  @NotNull
  public List<RemoteServerConfiguration> getSyncEnabledInstanceServers()
  {
    // Returns a new list, so callers may modify it without affecting the instance servers.
    List<RemoteServerConfiguration> result = new ArrayList<RemoteServerConfiguration>();
    for (RemoteServerConfiguration config : instanceServers)
    {
      if (config.isSyncEnabled()) result.add(config);
    }
    return result;
  }

  /**
   * This removes all instance servers and replaces them with the new ones
   */
  public void replaceInstanceServers(@NotNull List<RemoteServerConfiguration> servers)
  {
    instanceServers.clear();
    for (RemoteServerConfiguration server : servers)
    {
      // Existing ids are kept; only servers without one get a new id from the counter.
      if (server.getId() == null)
      {
        server.setId(serverIdCounter.incrementAndGet());
      }
    }
    instanceServers.addAll(servers);
    onChange();
  }

  public enum ServerSelection
  {
    OFF("off"),
    INSTANCE("instance"),
    EXPLICIT_INSTANCE("explicit"),
    MODULE("module");

    /**
     * This value is what gets persisted in module storage.
     */
    String key;

    ServerSelection(String key)
    {
      this.key = key;
    }

    /**
     * Null or unrecognised values map to OFF.
     */
    public static ServerSelection fromString(String data)
    {
      if (INSTANCE.key.equals(data))
      {
        return INSTANCE;
      }
      if (MODULE.key.equals(data))
      {
        return MODULE;
      }
      if (EXPLICIT_INSTANCE.key.equals(data))
      {
        return EXPLICIT_INSTANCE;
      }
      return OFF;
    }
  }

  public interface ChangeListener
  {
    void onRemoteServersChanged();
  }

  @NotNull
  public ServerSelection getServerSelection(@NotNull IdeModule module)
  {
    String value = module.storage().getString(SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION);
    return ServerSelection.fromString(value);
  }

  public void setServerSelection(@NotNull IdeModule module, @NotNull ServerSelection selection)
  {
    // OFF is never recorded as the previous selection, so re-enabling can restore the last mode
    // that was actually on.
    if (!ServerSelection.OFF.equals(selection))
    {
      setPreviousServerSelection(module, selection);
    }
    module.storage().setString(SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION, selection.key);
  }

  private void setPreviousServerSelection(@NotNull IdeModule module, @NotNull ServerSelection selection)
  {
    module.storage().setString(SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION, selection.key);
  }

  /**
   * Returns the new server selection mode
   */
  @NotNull
  public ServerSelection setServerSelectionEnabled(@NotNull IdeModule module, boolean enabled)
  {
    ServerSelection original = getServerSelection(module);

    // Returns early when the module is already in the requested state: enabled with any mode other
    // than OFF, or disabled with OFF.
    if (!(original.equals(ServerSelection.OFF) == enabled))
    {
      return original;
    }

    if (enabled)
    {
      // try to restore previous server selection
      ServerSelection previous = getPreviousServerSelection(module);

      ServerSelection newSelection;
      if (ServerSelection.OFF.equals(previous))
      {
        newSelection = ServerSelection.INSTANCE;
      }
      else
      {
        newSelection = previous;
      }

      // This checks the previous mode rather than newSelection. An explicit mode whose ids no
      // longer match any instance server falls back to INSTANCE.
      if (ServerSelection.EXPLICIT_INSTANCE.equals(previous))
      {
        // no servers?
        if (getExplicitInstanceServers(module).isEmpty())
        {
          localLog.info("Explicit servers were all removed for module {}, setting it to use instance servers", module);
          newSelection = ServerSelection.INSTANCE;
        }
      }

      setServerSelection(module, newSelection);
      return newSelection;
    }
    else
    {
      setServerSelection(module, ServerSelection.OFF);
      return ServerSelection.OFF;
    }
  }

  ServerSelection getPreviousServerSelection(@NotNull IdeModule module)
  {
    String value = module.storage().getString(SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION);
    return ServerSelection.fromString(value);
  }

  @Nullable
  public RemoteServerConfiguration getModuleSpecificRemoteServer(@NotNull IdeModule module)
  {
    String value = module.storage().getString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER);
    return RemoteServerConfiguration.fromStorageString(value);
  }

  public void setModuleSpecificRemoteServer(@NotNull IdeModule module, @NotNull RemoteServerConfiguration config)
  {
    module.storage().setString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER, config.toStorageString());
  }

  public void deleteModuleSpecificRemoteServer(@NotNull IdeModule module)
  {
    // Writing null clears the stored module-specific server.
    module.storage().setString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER, null);
  }

  public void setExplicitInstanceServers(@NotNull IdeModule module, @NotNull List<RemoteServerConfiguration> servers)
  {
    List<Integer> ids = new ArrayList<Integer>();
    for (RemoteServerConfiguration server : servers)
    {
      // servers MUST have IDs
      // let's be forgiving
      if (server.getId() == null)
      {
        localLog.warn("Server {} is missing ID", server);
        continue;
      }
      ids.add(server.getId());
    }
    
    // Ids are stored comma-separated, e.g. ids 3 and 7 become "3,7". An empty list stores an empty
    // string, which reads back as no servers.
    module.storage().setString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS, StringUtils.join(ids, ","));
  }

  @NotNull
  List<RemoteServerConfiguration> getExplicitInstanceServers(@NotNull IdeModule module)
  {
    String idString = module.storage().getString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS);
    if (idString == null || idString.isEmpty())
    {
      return Collections.emptyList();
    }

    List<Integer> ids = new ArrayList<Integer>();
    for (String s : StringUtils.split(idString, ","))
    {
      // A non-numeric entry throws NumberFormatException, which is not caught here.
      ids.add(Integer.parseInt(s));
    }

    List<RemoteServerConfiguration> explicitServers = new ArrayList<RemoteServerConfiguration>();
    // The result follows the order of the instance server list, not the stored id order. Ids with
    // no matching instance server are silently dropped.
    for (RemoteServerConfiguration server : getInstanceServers())
    {
      if (ids.contains(server.getId()))
      {
        explicitServers.add(server);
      }
    }
    return explicitServers;
  }

  /**
   * Returns remote servers module needs to use.
   * @param module
   * @return non-null
   */
  @NotNull
  public List<RemoteServerConfiguration> getRemoteServersForModule(@NotNull IdeModule module)
  {
    ServerSelection selection = getServerSelection(module);

    if (ServerSelection.OFF.equals(selection))
    {
      return Collections.emptyList();
    }
    else if (ServerSelection.INSTANCE.equals(selection))
    {
      return getSyncEnabledInstanceServers();
    }
    else if (ServerSelection.MODULE.equals(selection))
    {
      RemoteServerConfiguration configuration = getModuleSpecificRemoteServer(module);
      if (configuration != null)
      {
        return Collections.singletonList(configuration);
      }
      else
      {
        return Collections.emptyList();
      }
    }
    else if (ServerSelection.EXPLICIT_INSTANCE.equals(selection))
    {
      return getExplicitInstanceServers(module);
    }
    // Reached only if a selection value is added without a branch here.
    throw new IllegalStateException("Invalid server selection");
  }

  public void added(@NotNull RemoteServerConfiguration server)
  {
    // This always issues a fresh id and overwrites any id the server already had.
    server.setId(serverIdCounter.incrementAndGet());
    if (instanceServers.add(server))
    {
      onChange();
    }
  }

  public void edited(@NotNull RemoteServerConfiguration server)
  {
    // The caller has already changed the server; this only persists the change and notifies
    // listeners.
    log.debug("Remote server edited [" + server + "]");
    onChange();
  }

  public void deleteServer(@NotNull RemoteServerConfiguration server)
  {
    if (instanceServers.remove(server))
    {
      onChange();
    }
  }

  /**
   * Deletes server configuration and makes all modules without sync servers with no sync.
   *
   * @param server
   */
  public void deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(@NotNull RemoteServerConfiguration server)
  {
    // Modules have to be collected before deletion, because afterwards the deleted server no
    // longer resolves from their stored ids.
    List<IdeModule> modules = getProjectsUsingServerExplicitly(server);
    localLog.debug("{} projects were explicitly using the server {}", modules.size(), server);

    deleteServer(server);

    for (IdeModule module : modules)
    {
      List<RemoteServerConfiguration> usedServers = getRemoteServersForModule(module);
      localLog.debug("Module {} has {} explicit workspace servers", module, usedServers.size());

      // Only modules left with no resolvable server are switched off. Modules that still list
      // other servers keep the explicit mode.
      if (usedServers.isEmpty())
      {
        disableRemotingBecauseExplicitServersDeleted(module);
      }
    }
  }

  public boolean shouldDisableRemotingBecauseExplicitServersDeleted(@NotNull IdeModule module)
  {
    if (ServerSelection.EXPLICIT_INSTANCE.equals(getServerSelection(module)))
    {
      if (getExplicitInstanceServers(module).isEmpty())
      {
        return true;
      }
    }
    return false;
  }

  public void disableRemotingBecauseExplicitServersDeleted(@NotNull IdeModule module)
  {
    // The selection is reset to INSTANCE before remoting is turned off, so turning it back on
    // later uses the instance servers.
    setServerSelection(module, ServerSelection.INSTANCE);
    module.disableRemoteServerSupport();
  }

  public void syncEnabledChanged()
  {
    onChange();
  }

  @Override
  public String toString()
  {
    return "RemoteServers count: " + instanceServers.size();
  }

  private static volatile RemoteServerConfigurations instance;

  /**
   * Synchronized so that load and addMissingIds finish before any caller sees the instance.
   */
  @NotNull
  public static synchronized RemoteServerConfigurations getInstance()
  {
    if (instance == null)
    {
      instance = new RemoteServerConfigurations();
      instance.load();
      instance.addMissingIds();
    }
    return instance;
  }

  private void addMissingIds()
  {
    List<RemoteServerConfiguration> serversMissingIds = new ArrayList<RemoteServerConfiguration>();

    Integer largestId = null;

    for (RemoteServerConfiguration server : instanceServers)
    {
      if (server.getId() == null)
      {
        serversMissingIds.add(server);
      }
      else if (largestId == null || largestId < server.getId())
      {
        largestId = server.getId();
      }
    }

    // Keeps new ids from colliding with stored ones. For example, a stored counter of 4 with
    // servers 2 and 9 is raised to 9, so the next id issued is 10.
    if (largestId != null && serverIdCounter.get() < largestId)
    {
      localLog.warn("ServerIdCounter is at {}, however largest id for server was {}", serverIdCounter.get(), largestId);
      serverIdCounter.set(largestId);
    }

    if (!serversMissingIds.isEmpty())
    {
      for (RemoteServerConfiguration server : serversMissingIds)
      {
        server.setId(serverIdCounter.incrementAndGet());
      }
      // Saves only when ids were assigned, so an unchanged load writes nothing back.
      save();
    }
  }

  public void addListener(@NotNull ChangeListener listener)
  {
    listeners.add(listener);
  }

  public void removeListener(@NotNull ChangeListener listener)
  {
    listeners.remove(listener);
  }

  private void onChange()
  {
    // Storage is written before listeners run, so a listener that reads storage sees the new
    // state.
    save();
    for (ChangeListener listener : listeners)
    {
      listener.onRemoteServersChanged();
    }
  }

  private void load()
  {
    // Without storage the counter and the server list stay in memory only.
    if (!IdeInstance.getInstance().hasStorage()) return;

    String serverIdCounterString = IdeInstance.getInstance().storage().getString(SETTINGS_KEY_SERVER_ID_COUNTER);
    {
      // A missing or unparsable counter leaves 0 here. addMissingIds later raises it to the
      // largest stored id.
      serverIdCounter = new AtomicInteger(0);

      if (serverIdCounterString != null && !serverIdCounterString.isEmpty())
      {
        try
        {
          serverIdCounter.set(Integer.valueOf(serverIdCounterString));
        }
        catch (NumberFormatException e)
        {
          localLog.error("Couldn't parse {}", serverIdCounterString);
        }
      }

      localLog.debug("Last value of serverIdCounter was {}", serverIdCounter.get());
    }

    String data = IdeInstance.getInstance().storage().getString(SETTINGS_KEY);
    if (data == null || data.isEmpty()) return;

    // JSONValue.parse returns null for text it cannot parse. A root that is not an object fails
    // the cast.
    JSONObject json = (JSONObject) JSONValue.parse(data);
    if (json == null)
    {
      return;
    }
    JSONArray serversJson = (JSONArray) json.get(JSON_KEY_ROOT);
    if (serversJson == null)
    {
      return;
    }

    for (Iterator iterator = serversJson.iterator(); iterator.hasNext(); )
    {
      JSONObject serverJson = (JSONObject) iterator.next();
      // Entries that fromJson rejects are skipped rather than aborting the load.
      RemoteServerConfiguration server = RemoteServerConfiguration.fromJson(serverJson);
      if (server != null)
      {
        instanceServers.add(server);
      }
    }
  }

  private void save()
  {
    if (!IdeInstance.getInstance().hasStorage()) return;

    JSONObject rootJson = new JSONObject();
    {
      JSONArray serversJson = new JSONArray();
      for (RemoteServerConfiguration server : instanceServers)
      {
        serversJson.add(server.toJson());
      }
      rootJson.put(JSON_KEY_ROOT, serversJson);
    }
    // The counter is saved together with the list, so ids issued in this session are not reissued
    // after a reload.
    IdeInstance.getInstance().storage().setString(SETTINGS_KEY_SERVER_ID_COUNTER, String.valueOf(serverIdCounter.get()));
    IdeInstance.getInstance().storage().setString(SETTINGS_KEY, rootJson.toJSONString());
  }

  AtomicInteger getServerIdCounter()
  {
    return serverIdCounter;
  }

  boolean hasSavedExplicitServers(@NotNull IdeModule module)
  {
    // An empty string still counts as saved; only an absent key does not.
    return module.storage().getString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS) != null;
  }

  @NotNull
  public List<Pair<RemoteServerConfiguration, Boolean>> getExplicitServersListForUI(@NotNull IdeModule module)
  {
    List<RemoteServerConfiguration> allServers = getInstanceServers();
    if (allServers.isEmpty())
    {
      return Collections.emptyList();
    }

    List<Pair<RemoteServerConfiguration, Boolean>> list = new ArrayList<Pair<RemoteServerConfiguration, Boolean>>(allServers.size());

    final List<RemoteServerConfiguration> explicitServers;
    
    // With no saved key, every server is shown unchecked.
    if (hasSavedExplicitServers(module))
    {
      explicitServers = getExplicitInstanceServers(module);
    }
    else
    {
      explicitServers = Collections.emptyList();
    }

    for (RemoteServerConfiguration server : allServers)
    {
      list.add(Pair.of(server, explicitServers.contains(server)));
    }

    return list;
  }

  @NotNull
  public List<IdeModule> getProjectsUsingServerExplicitly(@NotNull RemoteServerConfiguration server)
  {
    // A server without an id cannot be referenced by any module's explicit id list.
    if (server.getId() == null) return Collections.emptyList();

    List<IdeModule> allModules = IdeInstance.getInstance().getModules();
    List<IdeModule> modules = new ArrayList<IdeModule>();
    for (IdeModule module : allModules)
    {
      // Modules with remote support disabled are not counted, even if their explicit list names
      // the server.
      if (!module.isRemoteServerSupportEnabled()) continue;

      if (!getServerSelection(module).equals(RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE))
      {
        continue;
      }

      if (getExplicitInstanceServers(module).contains(server))
      {
        modules.add(module);
      }
    }
    return modules;
  }

  public void migrateFromModuleToExplicitServer(@NotNull IdeModule module)
  {
    RemoteServerConfigurations configurations = RemoteServerConfigurations.getInstance();

    ServerSelection serverSelection = configurations.getServerSelection(module);
    localLog.debug("Migrating module {}", module.getName());
    RemoteServerConfiguration storedModuleServer = configurations.getModuleSpecificRemoteServer(module);
    if (ServerSelection.MODULE.equals(serverSelection) && storedModuleServer != null)
    {
      // Works on a copy so the stored module-specific server is left unchanged.
      RemoteServerConfiguration moduleServer = storedModuleServer.makeCopy();

      // only allow folder uploads
      URI reduced = UriUtil.reduceToRootPath(moduleServer.getUrl());
      if (reduced != null)
      {
        localLog.debug("Original URL was: {} new: {}", moduleServer.getUrl(), reduced);
        moduleServer.setUrl(reduced);
      }

      // try to find an instance server with the same settings
      RemoteServerConfiguration explicitServer = null;
      boolean needToAddServer = true;
      for (RemoteServerConfiguration s : configurations.getInstanceServers())
      {
        // Reuses an instance server with equal settings instead of adding a duplicate.
        if (moduleServer.settingsEqual(s))
        {
          needToAddServer = false;
          explicitServer = s;
          break;
        }
      }

      if (needToAddServer)
      {
        if (explicitServer == null)
        {
          configurations.added(moduleServer);
          explicitServer = moduleServer;
        }
      }

      // now let's make it your explicit instance server
      configurations.setExplicitInstanceServers(module, Collections.singletonList(explicitServer));
      configurations.setServerSelection(module, ServerSelection.EXPLICIT_INSTANCE);
    }
    else if (ServerSelection.OFF.equals(serverSelection))
    {
      // if previously it was module-specific, change it to instance
      ServerSelection previous = getPreviousServerSelection(module);
      // Once module mode is migrated away, a remembered MODULE selection is replaced so
      // re-enabling lands on instance servers.
      if (ServerSelection.MODULE.equals(previous))
      {
        setPreviousServerSelection(module, ServerSelection.INSTANCE);
      }
    }
  }
}
