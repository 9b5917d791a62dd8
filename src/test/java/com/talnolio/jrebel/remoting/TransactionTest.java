package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.example.FolderProject;
import com.talnolio.jrebel.example.InMemoryIde;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class TransactionTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Shared by both transactions of a test; fileAddedAgainReplacesItsDeletion turns on deletion on
   * it.
   */
  private final RemoteServerConfiguration server = new RemoteServerConfiguration(null, URI.create("http://127.0.0.1:1/"));
  private File classes;
  private FolderProject project;

  @Before
  public void setUp() throws IOException {
    classes = tmp.newFolder("classes");
    project = new FolderProject(new InMemoryIde().addModule("shop"), classes);
    project.getConf().setClassPaths(Collections.singletonList(new Dir("", classes.getAbsolutePath(), "com/**")));
  }

  /**
   * Writes content under classes, creating folders, and wraps it in a FileSource relative to
   * classes; rewriting a path changes what a later transaction compares against.
   */
  private FileSource source(String path, String content) throws IOException {
    File file = new File(classes, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes("UTF-8"));
    return new FileSource(classes, file);
  }

  @Test
  public void onlyManagedChangedFilesAreAddedOnce() throws IOException {
    Transaction transaction = new Transaction(project, server);
    FileSource cart = source("com/shop/Cart.class", "v1");
    assertEquals(AddFileResult.OK, transaction.addFile(cart, OpType.fileModified));
    // The same source twice in one transaction is reported as a duplicate.
    assertEquals(AddFileResult.ALREADY_IN_TRANSACTION, transaction.addFile(cart, OpType.fileModified));
    assertEquals(AddFileResult.NOT_MANAGED, transaction.addFile(source("META-INF/context.xml", "x"), OpType.fileAdded));

    Transaction next = new Transaction(project, server);
    // A new transaction on the same project finds v1 unchanged although nothing was committed,
    // while rewriting Cart as v2 makes it addable again.
    assertEquals(AddFileResult.NOT_CHANGED, next.addFile(cart, OpType.fileModified));
    assertEquals(AddFileResult.OK, next.addFile(source("com/shop/Cart.class", "v2"), OpType.fileModified));
  }

  @Test
  public void fileAddedAgainReplacesItsDeletion() throws IOException {
    // Deletion enabled so the fileDeleted add is counted as a removal.
    server.setDeleteFilesOnServer(true);
    Transaction transaction = new Transaction(project, server);
    FileSource cart = source("com/shop/Cart.class", "v1");
    assertEquals(AddFileResult.OK, transaction.addFile(cart, OpType.fileDeleted));
    assertEquals(1, transaction.getRemovedFilesSize());

    // Re-adding the file cancels its pending deletion and counts it as changed instead.
    assertEquals(AddFileResult.OK, transaction.addFile(cart, OpType.fileAdded));
    assertEquals(0, transaction.getRemovedFilesSize());
    assertEquals(1, transaction.getChangedFilesSize());
  }
}
