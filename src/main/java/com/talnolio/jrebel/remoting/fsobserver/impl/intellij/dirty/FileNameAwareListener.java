/*
 * Wraps another FileEventListener and forwards add, remove and change events only when the file's
 * name matches the given name, or for every file when the name is null; dirty and failure events
 * always pass through.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import java.io.File;

public class FileNameAwareListener implements FileEventListener {
    private final FileEventListener target;
    /**
     * Null turns off name filtering.
     */
    private final String fileName;

    public FileNameAwareListener(FileEventListener target, String fileName) {
        this.target = target;
        this.fileName = fileName;
    }

    public FileEventListener getParent() {
        return target;
    }

    @Override
    public boolean isRecursive() {
        // Always non-recursive, whatever the wrapped listener reports.
        return false;
    }

    @Override
    public void onFileAdd(File file) {
        if (accept(file)) {
            target.onFileAdd(file);
        }
    }

    @Override
    public void onFileRemove(File file) {
        if (accept(file)) {
            target.onFileRemove(file);
        }
    }

    @Override
    public void onFileChange(File file) {
        if (accept(file)) {
            target.onFileChange(file);
        }
    }

    private boolean accept(File file) {
        // Only the last path element is compared, so /a/x and /b/x both match name x.
        return fileName == null || fileName.equals(file.getName());
    }

    @Override
    public void onFileDirty(File file) {
        target.onFileDirty(file);
    }

    @Override
    public void onFailure() {
        target.onFailure();
    }
}
