/*
 * Runs one synchronization from the command line. It installs an in-memory IDE with one module,
 * registers a server and selects it for that module, and queues every file of the folder as
 * modified. It then blocks until the sync finishes and prints one result line per transaction. The
 * arguments are positional: server URL, folder, module id and an optional server-authentication
 * password.
 */
package com.talnolio.jrebel.example;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemoteServers;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.net.URI;
import java.util.concurrent.CountDownLatch;

/**
 * Synchronizes a folder of classes to a remote server, as an IDE plug-in would:
 * SyncExample &lt;server URL&gt; &lt;folder&gt; &lt;module id&gt; [password]
 */
public class SyncExample {

  public static void main(String[] args) throws Exception {
    InMemoryIde ide = new InMemoryIde();
    IdeInstance.setInstance(ide);
    InMemoryIde.Module module = ide.addModule(args[2]);

    RemoteServerConfiguration server = new RemoteServerConfiguration("example server", new URI(args[0]));
    // A fourth argument turns on server authentication with that password; without it no
    // authentication is set.
    if (args.length > 3) {
      server.setServerAuthentication(true, args[3]);
    }
    RemoteServerConfigurations.getInstance().added(server);
    RemoteServerConfigurations.getInstance().setServerSelection(module, RemoteServerConfigurations.ServerSelection.INSTANCE);

    File folder = new File(args[1]);
    FolderProject project = new FolderProject(module, folder);
    // Lists from the folder root, the same empty path as the Dir built in FolderProject, and marks
    // each file fileModified so that all of them are sent.
    for (Source source : project.getFileProvider().getFiles("")) {
      project.addFilesForSync(source, OpType.fileModified);
    }

    // A count of one: the listener's finished callback releases the await below.
    final CountDownLatch finished = new CountDownLatch(1);
    SyncOperation operation = RemoteServers.getInstance().scheduleSync(project, new SyncOperation.Listener() {
      @Override
      public void finished() {
        finished.countDown();
      }
    });
    // Blocks without a timeout until the listener reports the end of the sync.
    finished.await();

    for (Transaction transaction : operation.findAllTransactions()) {
      System.out.println("Synchronization of " + folder + " to " + transaction.getRemoteServer().getUrl() + ": "
          + (transaction.hasException() ? "failed: " + transaction.getException().getMessage() : "done"));
    }
  }
}
