/*
 * Tests FileNode's tree diffing over a classes/shop folder with two class files. setUp builds the
 * tree and registers its children as the baseline; difference() builds a fresh FileNode over the
 * same root, merges it into the tree with mergeWithUpdate and collects getDifference as a set of
 * ActionPairs. Each test marks a node dirty, changes the disk and compares the reported set.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.IntellijFSObserver;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class FileNodeTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File root;
  private File shop;
  private File cart;
  private File order;
  /**
   * Shared by every node built in a test; its observer gets an empty Configuration.
   */
  private MonitoredDirectory directory;
  private FileNode tree;

  @Before
  public void setUp() throws Exception {
    root = tmp.newFolder("classes");
    shop = new File(root, "shop");
    shop.mkdirs();
    cart = write("shop/Cart.class");
    order = write("shop/Order.class");
    directory = new MonitoredDirectory(root, new IntellijFSObserver(new FSController() {
    }, new Configuration()));
    tree = new FileNode(null, root, directory);
    // Records the current files as the baseline later diffs are taken against.
    tree.registerChildren();
  }

  /**
   * Creates no folders, unlike the other tests' writers; shop already exists from setUp.
   */
  private File write(String path) throws IOException {
    File file = new File(root, path);
    Files.write(file.toPath(), path.getBytes("UTF-8"));
    return file;
  }

  private Object difference() {
    HashSet<ActionPair> difference = new HashSet<ActionPair>();
    // Rebuilds each result as a plain ActionPair from file and op type, and the HashSet drops
    // order, so equality compares only those two.
    for (ActionPair action : tree.getDifference(tree.mergeWithUpdate(new FileNode(null, root, directory)))) {
      difference.add(new ActionPair(action.getFile(), action.getOpType()));
    }
    return difference;
  }

  @Test
  public void dirtyDirectoryReportsItsChildrenWithNewTimestampsOnly() throws IOException {
    // Cart's timestamp moves 5 seconds, Order is untouched and Invoice is new, so only Cart and
    // Invoice are expected.
    cart.setLastModified(cart.lastModified() + 5000);
    File invoice = write("shop/Invoice.class");
    // Marked dirty after the changes, on the folder that holds them.
    tree.getNodeFor(shop).setDirty();

    assertEquals(new HashSet<ActionPair>(Arrays.asList(new ActionPair(cart, OpType.fileModified),
        new ActionPair(invoice, OpType.fileAdded))), difference());
  }

  @Test
  public void deletedBranchReportsAllItsFilesDeleted() throws IOException {
    // Marked dirty first; then both files and the folder itself are removed.
    tree.getNodeFor(shop).setDirty();
    Files.delete(cart.toPath());
    Files.delete(order.toPath());
    Files.delete(shop.toPath());

    // Only the files are reported; the removed folder gets no pair of its own.
    assertEquals(new HashSet<ActionPair>(Arrays.asList(new ActionPair(cart, OpType.fileDeleted),
        new ActionPair(order, OpType.fileDeleted))), difference());
  }

  @Test
  public void deletedDirtyFileAndFilesOfDeletedDirectoriesAreReportedDeleted() throws IOException {
    // Dirty on a single file node rather than a folder.
    tree.getNodeFor(cart).setDirty();
    Files.delete(cart.toPath());
    assertEquals(Collections.singleton(new ActionPair(cart, OpType.fileDeleted)), difference());

    // A new baseline, marked dirty at the root this time; Cart is already gone, so only Order is
    // reported when shop is removed.
    tree = new FileNode(null, root, directory);
    tree.registerChildren();
    tree.setDirty();
    Files.delete(order.toPath());
    Files.delete(shop.toPath());
    assertEquals(Collections.singleton(new ActionPair(order, OpType.fileDeleted)), difference());
  }

  @Test
  public void cleanTreeReportsNothing() {
    // Nothing marked dirty and nothing changed on disk.
    assertEquals(Collections.emptySet(), difference());
  }
}
