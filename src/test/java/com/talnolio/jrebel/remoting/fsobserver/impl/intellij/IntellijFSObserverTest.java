/*
 * Drives an IntellijFSObserver over a real temp folder and checks that its listener receives
 * added, modified and deleted events in order, that .git/HEAD and rebel.xml raise none before the
 * next class file, and that dispose stops events. The listener pushes each ActionPair onto a
 * blocking queue that the test polls with a timeout, because events arrive from the observer
 * asynchronously.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.FSEventListener;
import com.talnolio.jrebel.remoting.fsobserver.FSFolderObserver;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class IntellijFSObserverTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Filled from the observer's side and drained by the test; the blocking poll lets the test wait
   * for each event.
   */
  private final BlockingQueue<ActionPair> events = new LinkedBlockingQueue<ActionPair>();

  /**
   * Each file's content is its own path, so written files are never empty.
   */
  private static File write(File root, String path) throws IOException {
    File file = new File(root, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), path.getBytes("UTF-8"));
    return file;
  }

  private void assertNextEvent(File file, OpType opType) throws InterruptedException {
    // Waits up to 10 seconds; a timeout yields null, which fails the equality check.
    assertEquals(new ActionPair(file, opType), events.poll(10, TimeUnit.SECONDS));
  }

  @Test
  public void listenersGetTheChangedFilesOfTheWatchedDirectories() throws Exception {
    File classes = tmp.newFolder("classes");
    Configuration conf = new Configuration();
    conf.setClassPaths(Collections.singletonList(new Dir("classes", classes.getAbsolutePath(), null)));
    // The FSController needs no overrides here.
    IntellijFSObserver observer = new IntellijFSObserver(new FSController() {
    }, conf);
    observer.addFSEventListener(new FSEventListener() {
      @Override
      public void onFSEvent(FSFolderObserver folder, ActionPair ap) {
        events.add(ap);
      }
    });

    File cart = write(classes, "Cart.class");
    assertNextEvent(cart, OpType.fileAdded);
    // Moving the timestamp 5 seconds ahead without changing the content is enough to be reported
    // as modified.
    cart.setLastModified(cart.lastModified() + 5000);
    assertNextEvent(cart, OpType.fileModified);
    Files.delete(cart.toPath());
    assertNextEvent(cart, OpType.fileDeleted);
    // A file in newly created nested folders is reported as added too.
    File order = write(classes, "com/shop/Order.class");
    assertNextEvent(order, OpType.fileAdded);

    // Written before Last.class; Last being the next event shows these two raised none ahead of
    // it.
    write(classes, ".git/HEAD");
    write(classes, "rebel.xml");
    File last = write(classes, "Last.class");
    assertNextEvent(last, OpType.fileAdded);

    observer.dispose();
    write(classes, "After.class");
    // Two seconds without an event after dispose shows the observer stopped watching.
    assertNull(events.poll(2, TimeUnit.SECONDS));
  }
}
