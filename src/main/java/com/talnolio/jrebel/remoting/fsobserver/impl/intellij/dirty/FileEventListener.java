package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import java.io.File;

/**
 * Receives file system events for a watched folder.
 */
public interface FileEventListener {

    /**
     * Called when a file is added in the watched folder.
     *
     * @param file added file
     */
    void onFileAdd(File file);

    /**
     * Called when a file is changed in the watched folder.
     *
     * @param file changed file
     */
    void onFileChange(File file);

    /**
     * Called when a file is removed from the watched folder.
     *
     * @param file removed file
     */
    void onFileRemove(File file);

    /**
     * Called when something under a path is marked as dirty, without knowing whether it is a file or a folder.
     *
     * @param file changed file or folder
     */
    void onFileDirty(File file);

    /**
     * Called on failure
     */
    void onFailure();

    /**
     * Should listener be recursive, or not
     *
     * @return if the listener should be recursive, or not
     */
    boolean isRecursive();
}
