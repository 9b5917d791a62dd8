/*
 * Mirrors a watched directory as an in-memory tree of nodes, where each node records its file's
 * last-modified time and length when it is built. Children come from listing the directory on
 * disk, and files that the owning MonitoredDirectory ignores are skipped. setDirty flags a node
 * and walks up the tree, so every ancestor records the branch that leads to it. mergeWithUpdate
 * then builds a fresh tree that reuses clean subtrees and rescans dirty ones from disk.
 * getDifference, called on the old tree with the new tree, turns the dirty branches into add,
 * change and delete actions. Calls must come in that order: mark, then merge, then diff.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.actions.FileAddAction;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.actions.FileChangeAction;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.actions.FileDeleteAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Used for creating tree out of watched directory
 * <p/>
 * Is used for marking that element (or its children or whatever) is dirty.
 * <p/>
 * After marking desired elements as dirty, {@link #getDifference(FileNode)} is used to understand what was changed.
 */
public class FileNode {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileNode.class);

    /**
     * Read once when the class loads and false unless configured. When true, a file whose
     * timestamp moved but whose length did not is not reported as changed.
     */
    private static final boolean COMPARE_FILE_SIZE = JRebelConfiguration.getDefault().getBoolean("rebel.ide.fs.compare_file_size", false);

    /**
     * Holds every registered direct child. Membership uses the node's equals, which compares file
     * paths only, so a set never holds two nodes for the same path.
     */
    private final Collection<FileNode> children = new HashSet<>();
    /**
     * Holds direct children that are dirty themselves or have a dirty node somewhere below them.
     * It is always a subset of children and is filled only through addDirty.
     */
    private final Collection<FileNode> dirtyChildren = new HashSet<>();
    private final File currentFile;
    /**
     * Snapshots taken at construction. getChangesFromDirtySelf compares them with the live file to
     * decide whether it really changed.
     */
    private final long lastModifiedTimestamp;
    private final long fileSize;
    /**
     * Null only for a root node. mergeWithUpdate reassigns it when a clean node is moved into the
     * fresh tree.
     */
    private FileNode parent;
    private boolean isDirty = false;
    private MonitoredDirectory monitoredDirectory;

    public FileNode(@Nullable FileNode parent, @NotNull File currentFile, @NotNull MonitoredDirectory monitoredDirectory) {
        this.currentFile = currentFile;
        this.parent = parent;
        this.monitoredDirectory = monitoredDirectory;
        this.lastModifiedTimestamp = currentFile.lastModified();
        // For a file that does not exist, java.io.File reports 0 for both lastModified and length.
        this.fileSize = currentFile.length();
    }

    /**
     * Does nothing for an ignored path, a path missing on disk, or this node's own file. If a
     * child is an ancestor of the path, the work goes to that child; otherwise the path becomes a
     * new direct child of this node, and its whole subtree is scanned.
     */
    public void registerIfNotExists(@NotNull File registeredFile) {
        if (monitoredDirectory.isIgnored(registeredFile)) {
            return;
        }
        if (!registeredFile.exists() || registeredFile.equals(currentFile)) {
            log.trace("Do I exist? " + registeredFile.exists());
            log.trace("am same file? " + registeredFile.equals(currentFile));
            return;
        }
        // For example, with this node at /r and a child /r/a, registering /r/a/b.txt recurses into
        // /r/a because isParentOf(/r/a, /r/a/b.txt) is true.
        for (FileNode fileNode : children) {
            if (isParentOf(fileNode.currentFile, registeredFile)) {
                fileNode.registerIfNotExists(registeredFile);
                return;
            } else if (fileNode.currentFile.equals(registeredFile)) {
                return; //Already registered
            }
        }

        log.trace("registering new file " + registeredFile + " to " + this);
        FileNode fileNode = new FileNode(this, registeredFile, monitoredDirectory);
        fileNode.registerChildren();
        children.add(fileNode);
    }

    public void registerChildren() {
        File[] childFiles = currentFile.listFiles();
        // listFiles returns null for a regular file or on an I/O error, so such a node stays a
        // leaf.
        if (childFiles == null) {
            log.trace("I have no children: " + this);
            return;
        }
        log.trace("I have children: " + Arrays.asList(childFiles));

        // Each call to registerIfNotExists builds the child's subtree in turn, so one call here
        // scans everything below this node.
        for (File childFile : childFiles) {
            registerIfNotExists(childFile);
        }
    }

    /**
     * Finds the node for exactly this path by walking down through the child that contains it. It
     * returns null when the path is missing on disk (unless it is this node's own file) or when no
     * registered node matches.
     */
    @Nullable
    public FileNode getNodeFor(@NotNull File targetFile) {
        if (currentFile != null && currentFile.equals(targetFile)) {
            log.trace("file " + targetFile.getAbsolutePath() + " is same as current node: " + this);
            return this;
        } else {
            if (!targetFile.exists()) {
                log.trace("couldn't fine node for file, as file doesn't exists");
                return null; //couldn't find path, as file is removed
            }

            log.trace("checking if children of " + this + " have anything about " + targetFile.getAbsolutePath());
            log.trace("children: " + children);

            for (FileNode currentChild : children) {
                if (isParentOf(currentChild.currentFile, targetFile)) {
                    return currentChild.getNodeFor(targetFile);
                } else if (currentChild.currentFile.equals(targetFile)) {
                    log.trace("one of the children is the node - " + currentChild);
                    return currentChild;
                }
            }
        }
        log.trace("couldn't find any nodes for file " + targetFile + " at " + this);
        return null;
    }

    /**
     * Returns the deepest registered node that is the target or one of its ancestors, or null if
     * the target is missing on disk or lies outside this node. For example, with /r/a registered
     * but not /r/a/new, a request for /r/a/new/x.txt returns the node for /r/a.
     */
    @Nullable
    public FileNode getClosestNode(@NotNull File targetFile) {
        if (currentFile.equals(targetFile)) return this;
        if (targetFile.exists() && isParentOf(currentFile, targetFile)) {
            for (FileNode currentChild : children) {
                if (isParentOf(currentChild.currentFile, targetFile)) {
                    FileNode nodeFor = currentChild.getClosestNode(targetFile);
                    if (nodeFor != null) {
                        return nodeFor;
                    }
                    // Only one child can contain the target, so the search stops here and this
                    // node serves as the closest match.
                    break;
                } else if (currentChild.currentFile.equals(targetFile)) {
                    log.trace("one of the children is the node - " + currentChild);
                    return currentChild;
                }
            }
            return this;
        } else {
            return null;
        }
    }

    /**
     * Marking a node dirty also registers it with its parent, which starts the upward chain, so
     * the diff can reach this node from the root through dirtyChildren alone.
     */
    public void setDirty() {
        isDirty = true;
        log.trace("im now dirty: " + this);
        if (parent != null) {
            parent.addDirty(this);
        }
    }

    /**
     * A duplicate add leaves the set unchanged, but the call still climbs all the way to the root
     * each time.
     */
    private void addDirty(@NotNull FileNode node) {
        final boolean add = dirtyChildren.add(node);
        log.trace(super.toString() + ": added new node as dirty?: " + add);
        log.trace(super.toString() + ": what's in me?: " + dirtyChildren);
        log.trace(super.toString() + ": am I empty?: " + dirtyChildren.isEmpty());
        log.trace(super.toString() + ": i (" + this + ") have dirty child: " + node);
        if (parent != null) {
            parent.addDirty(this);
        }
    }

    /**
     * Merges this node into a freshly created node for the same file.
     * <p/>
     * Clean children are moved over as they are, dirty ones are merged recursively.
     *
     * @param filesAfterUpdate the fresh node
     * @return merged node
     */
    @NotNull
    public FileNode mergeWithUpdate(@NotNull FileNode filesAfterUpdate) {
        // A node with no dirty branch keeps its whole old subtree and its file snapshots, and it
        // takes the fresh node's parent.
        if (dirtyChildren.isEmpty() && !isDirty) {
            log.trace("i don't have any changes: " + this);
            parent = filesAfterUpdate.parent;
            return this;
        }
        if (!isDirty) {
            log.trace("i am not dirty: " + this);
            //just replace all that are not dirty
            log.trace("I got children: " + children);
            log.trace("I got dirty children: " + dirtyChildren);
            // Clean children are moved over and re-parented, so the old and new trees share these
            // node objects. The old node's children set still lists them, and getDifference
            // depends on that.
            for (FileNode currentChild : children) {
                if (!dirtyChildren.contains(currentChild)) {
                    filesAfterUpdate.children.add(currentChild);
                    currentChild.parent = filesAfterUpdate;
                    log.trace(super.toString() + ": just adding, as it's clean " + currentChild);
                }
            }
            log.trace("merging children: " + dirtyChildren);
            // Each dirty child gets a fresh node that has not been scanned yet. The recursive
            // merge either fills it or returns the reused old child.
            for (FileNode childNode : dirtyChildren) {
                FileNode fileNode = new FileNode(filesAfterUpdate, childNode.currentFile, monitoredDirectory);
                filesAfterUpdate.children.add(childNode.mergeWithUpdate(fileNode));
            }
        } else {
            //this node itself is dirty, so its fresh counterpart is rescanned from disk
            log.trace(super.toString() + ": i am dirty: " + this);
            // The old subtree under a dirty node is dropped entirely, and the fresh node's subtree
            // is read again from disk.
            filesAfterUpdate.registerChildren();
        }
        return filesAfterUpdate;
    }

    @NotNull
    public List<ActionPair> getDifference(@Nullable FileNode filesAfterChange) {
        log.trace(super.toString() + ": my current dirty children: " + dirtyChildren);
        log.trace(super.toString() + ": my current children: " + children);

        //meaning - whole branch was deleted
        if (filesAfterChange == null || !filesAfterChange.currentFile.exists()) {
            log.trace("don't exist anymore - all deleted: " + this);
            return getAllFilesAsDeleted();
        }
        if (!isDirty && dirtyChildren.isEmpty()) {
            log.trace(super.toString() + ": absolutely nothing was changed: " + this);
            return Collections.emptyList();
        }

        List<ActionPair> changedNodes = new ArrayList<>();
        // Dirty children are diffed against their own counterparts, while the self check skips
        // them, so no file is reported twice.
        changedNodes.addAll(getChangesFromDirtyChildren(filesAfterChange));
        changedNodes.addAll(getChangesFromDirtySelf(filesAfterChange));
        return changedNodes;
    }

    @NotNull
    private Collection<ActionPair> getChangesFromDirtyChildren(@NotNull FileNode filesAfterChange) {
        if (dirtyChildren.isEmpty()) {
            return Collections.emptyList();
        }
        List<ActionPair> changedNodes = new ArrayList<>();

        for (FileNode dirtyNode : dirtyChildren) {
            // a missing node in the new tree is reported as deleted by getDifference
            changedNodes.addAll(dirtyNode.getDifference(filesAfterChange.getNodeFor(dirtyNode.currentFile)));
        }
        return changedNodes;
    }

    /**
     * Compares only the clean direct children of a dirty node. A child present in both trees is
     * reported as changed only if it is a regular file whose modification time moved. A child gone
     * from the new tree is reported as deleted, and a child found only in the new tree is reported
     * as added along with everything under it. Directories present in both trees produce nothing
     * here.
     */
    @NotNull
    private Collection<ActionPair> getChangesFromDirtySelf(@NotNull FileNode filesAfterChange) {
        if (!isDirty) {
            return Collections.emptyList();
        }
        List<ActionPair> changedNodes = new ArrayList<>();

        for (FileNode currentNode : children) {
            if (!dirtyChildren.contains(currentNode)) {
                if (filesAfterChange.children.contains(currentNode)) {
                    //Should it be a timestamp - or is it better to really compare files
                    if (currentNode.currentFile.isFile()) {
                        // For example, a snapshot of 1000 with a live value of 1000 is skipped,
                        // while a live value of 2000 yields a change action unless the size check
                        // is on and the lengths are equal.
                        if (currentNode.lastModifiedTimestamp == currentNode.currentFile.lastModified()) {
                            log.trace("File {} wasn't actually changed as is has same timestamp, skipping", currentNode.currentFile);
                            continue;
                        }
                        if (COMPARE_FILE_SIZE && currentNode.fileSize == currentNode.currentFile.length()) {
                            log.trace("File {} wasn't actually changed as is has same length, skipping", currentNode.currentFile);
                            continue;
                        }
                        changedNodes.add(new FileChangeAction(currentNode));
                        log.trace("Found changed file : " + currentNode.currentFile);
                    }
                } else {
                    changedNodes.addAll(currentNode.getAllFilesAsDeleted());
                }
            }
        }
        for (FileNode currentNode : filesAfterChange.children) {
            if (!children.contains(currentNode)) {
                changedNodes.addAll(currentNode.getAllFilesAsAdded());
            }
        }

        return changedNodes;
    }

    @NotNull
    private Collection<ActionPair> getAllFilesAsAdded() {
        List<ActionPair> addedNodes = new ArrayList<>();

        //a file is reported itself, a directory through the files inside it
        if (currentFile.isFile()) {
            addedNodes.add(new FileAddAction(this));
            log.trace("Found added file : " + currentFile);
        } else if (!currentFile.exists()) {
            return Collections.emptyList();
        } else {
            for (FileNode fileNode : children) {
                addedNodes.addAll(fileNode.getAllFilesAsAdded());
            }
        }

        return addedNodes;
    }

    @NotNull
    private List<ActionPair> getAllFilesAsDeleted() {
        List<ActionPair> removedNodes = new ArrayList<>();
        //a file is reported itself, a directory through the files that were inside it, the watched root never
        if (children.isEmpty() && parent != null) {
            removedNodes.add(new FileDeleteAction(this));
            log.trace("Found deleted file : " + currentFile);
        }
        for (FileNode fileNode : children) {
            removedNodes.addAll(fileNode.getAllFilesAsDeleted());
        }
        return removedNodes;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    // true if file lies somewhere below parent (not parent itself)
    private boolean isParentOf(@NotNull File parent, @NotNull File file) {
        if (parent.equals(file)) {
            return false;
        }
        while (file != null) {
            if (parent.equals(file)) {
                return true;
            }
            file = file.getParentFile();
        }
        return false;
    }

    @Override
    public String toString() {
        return "FileNode{" +
                "currentFile=" + currentFile +
                ", isDirty=" + isDirty +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileNode fileNode = (FileNode) o;

        return currentFile.equals(fileNode.currentFile);

    }

    @Override
    public int hashCode() {
        return currentFile.hashCode();
    }
}
