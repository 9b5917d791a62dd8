/*
 * Gives FileEventListener empty callbacks, so a subclass overrides only the events it needs, and
 * reports itself as recursive.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import java.io.File;

/**
 * Adapter implementation, which does nothing.
 */
public class FileEventListenerAdapter implements FileEventListener {

    @Override
    public boolean isRecursive() {
        // Subclasses inherit true unless they override this method.
        return true;
    }

    @Override
    public void onFileAdd(File file) {
    }

    @Override
    public void onFileChange(File file) {
    }

    @Override
    public void onFileRemove(File file) {
    }

    @Override
    public void onFileDirty(File file) {
    }

    @Override
    public void onFailure() {
    }
}
