/*
 * Tests saving, loading and selection of remote servers through the RemoteServerConfigurations
 * singleton, backed by an in-memory IDE. Each test installs a fresh InMemoryIde as the global
 * IdeInstance and resets the singleton, so state from earlier tests does not leak in. The tests
 * cover id numbering with and without IDE storage, how a module's server selection decides its
 * servers, restoring a selection after it is switched off, cleanup of modules when a server is
 * deleted, and migration of module-specific servers to shared ones.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.example.InMemoryIde;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations.ServerSelection;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RemoteServerConfigurationsTest {

  private InMemoryIde ide;
  private RemoteServerConfigurations configs;

  @Before
  public void setUp() throws Exception {
    ide = new InMemoryIde();
    // Must come before freshLoad, since IdeInstance holds the IDE in a static field that the
    // singleton reads.
    IdeInstance.setInstance(ide);
    configs = freshLoad();
  }

  /**
   * Clears the private static instance field through reflection so the next getInstance builds a
   * new object, which is how the first test reads back what was saved.
   */
  private static RemoteServerConfigurations freshLoad() throws Exception {
    Field instance = RemoteServerConfigurations.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    return RemoteServerConfigurations.getInstance();
  }

  private static RemoteServerConfiguration server(String url) {
    return new RemoteServerConfiguration(null, URI.create(url));
  }

  @Test
  public void addedServerIsSavedAndAFreshLoadSeesItWithItsId() throws Exception {
    RemoteServerConfiguration server = new RemoteServerConfiguration("staging", URI.create("https://staging.example:8443/"));
    server.setDeleteFilesOnServer(true);
    server.setHttpBasicAuthentication(true, "deploy", "pw");
    server.setServerAuthentication(true, "secret");
    configs.added(server);

    RemoteServerConfigurations loaded = freshLoad();
    assertEquals(1, loaded.getInstanceServers().size());
    RemoteServerConfiguration reloaded = loaded.getInstanceServers().get(0);
    // Ids start at 1 for the first added server and survive the reload; the next server added to
    // the reloaded object gets 2.
    assertEquals(Integer.valueOf(1), reloaded.getId());
    assertTrue(reloaded.settingsEqual(server));

    RemoteServerConfiguration second = server("http://other.example/");
    loaded.added(second);
    assertEquals(Integer.valueOf(2), second.getId());
  }

  @Test
  public void serversAreNumberedAlsoWhenTheIdeHasNoStorage() throws Exception {
    // An IDE without storage must still number servers from 1.
    IdeInstance.setInstance(new InMemoryIde() {
      @Override
      public boolean hasStorage() {
        return false;
      }
    });
    RemoteServerConfigurations withoutStorage = freshLoad();
    RemoteServerConfiguration server = server("http://one.example/");
    withoutStorage.added(server);
    assertEquals(Integer.valueOf(1), server.getId());
  }

  @Test
  public void selectionDecidesTheServersOfAModule() {
    InMemoryIde.Module module = ide.addModule("shop");
    RemoteServerConfiguration first = server("http://one.example/");
    RemoteServerConfiguration disabled = server("http://two.example/");
    disabled.setSyncEnabled(false);
    RemoteServerConfiguration third = server("http://three.example/");
    configs.added(first);
    configs.added(disabled);
    configs.added(third);

    // A module that was never configured has selection OFF and therefore no servers.
    assertEquals(ServerSelection.OFF, configs.getServerSelection(module));
    assertTrue(configs.getRemoteServersForModule(module).isEmpty());

    configs.setServerSelection(module, ServerSelection.INSTANCE);
    // INSTANCE gives all instance servers in the order they were added, leaving out the one with
    // sync disabled.
    assertEquals(Arrays.asList(first, third), configs.getRemoteServersForModule(module));

    configs.setExplicitInstanceServers(module, Collections.singletonList(third));
    configs.setServerSelection(module, ServerSelection.EXPLICIT_INSTANCE);
    assertEquals(Collections.singletonList(third), configs.getRemoteServersForModule(module));

    configs.setModuleSpecificRemoteServer(module, server("http://own.example/app"));
    configs.setServerSelection(module, ServerSelection.MODULE);
    List<RemoteServerConfiguration> servers = configs.getRemoteServersForModule(module);
    // MODULE gives the module's own server with its full URL, path included.
    assertEquals(URI.create("http://own.example/app"), servers.get(0).getUrl());
  }

  @Test
  public void enablingAgainRestoresThePreviousSelectionWhileItsServersExist() {
    InMemoryIde.Module module = ide.addModule("shop");
    RemoteServerConfiguration server = server("http://one.example/");
    configs.added(server);
    configs.setExplicitInstanceServers(module, Collections.singletonList(server));
    configs.setServerSelection(module, ServerSelection.EXPLICIT_INSTANCE);

    // The returned value is the selection now in effect: OFF when disabling, and the remembered
    // EXPLICIT_INSTANCE when enabling again.
    assertEquals(ServerSelection.OFF, configs.setServerSelectionEnabled(module, false));
    assertEquals(ServerSelection.EXPLICIT_INSTANCE, configs.setServerSelectionEnabled(module, true));

    configs.setServerSelectionEnabled(module, false);
    configs.deleteServer(server);
    // Once the only explicitly chosen server is deleted, enabling again falls back to INSTANCE.
    assertEquals(ServerSelection.INSTANCE, configs.setServerSelectionEnabled(module, true));
  }

  @Test
  public void deletingTheLastExplicitServerOfAModuleDeconfiguresIt() {
    RemoteServerConfiguration one = server("http://one.example/");
    RemoteServerConfiguration two = server("http://two.example/");
    configs.added(one);
    configs.added(two);
    InMemoryIde.Module onlyOne = ide.addModule("shop");
    configs.setExplicitInstanceServers(onlyOne, Collections.singletonList(one));
    configs.setServerSelection(onlyOne, ServerSelection.EXPLICIT_INSTANCE);
    InMemoryIde.Module both = ide.addModule("blog");
    configs.setExplicitInstanceServers(both, Arrays.asList(one, two));
    configs.setServerSelection(both, ServerSelection.EXPLICIT_INSTANCE);

    // The module whose only explicit server was "one" gets remote support disabled and selection
    // INSTANCE, while the module that also chose "two" keeps support and just loses "one".
    configs.deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(one);

    assertEquals(Collections.singletonList(two), configs.getInstanceServers());
    assertFalse(onlyOne.isRemoteServerSupportEnabled());
    assertEquals(ServerSelection.INSTANCE, configs.getServerSelection(onlyOne));
    assertTrue(both.isRemoteServerSupportEnabled());
    assertEquals(Collections.singletonList(two), configs.getRemoteServersForModule(both));
  }

  @Test
  public void moduleServerIsMigratedToAnExplicitInstanceServerWithTheRootUrl() {
    InMemoryIde.Module shop = ide.addModule("shop");
    InMemoryIde.Module blog = ide.addModule("blog");
    for (InMemoryIde.Module module : Arrays.asList(shop, blog)) {
      configs.setModuleSpecificRemoteServer(module, server("http://app.example:8080/shop/remoting"));
      configs.setServerSelection(module, ServerSelection.MODULE);
      configs.migrateFromModuleToExplicitServer(module);
      assertEquals(ServerSelection.EXPLICIT_INSTANCE, configs.getServerSelection(module));
    }

    InMemoryIde.Module withoutServer = ide.addModule("admin");
    configs.setServerSelection(withoutServer, ServerSelection.MODULE);
    configs.migrateFromModuleToExplicitServer(withoutServer);

    // Both modules share one migrated server, and the module without a module server adds none, so
    // exactly one instance server exists.
    assertEquals(1, configs.getInstanceServers().size());
    RemoteServerConfiguration migrated = configs.getInstanceServers().get(0);
    assertEquals(URI.create("http://app.example:8080/"), migrated.getUrl());
    assertSame(migrated, configs.getRemoteServersForModule(shop).get(0));
    assertSame(migrated, configs.getRemoteServersForModule(blog).get(0));
  }
}
