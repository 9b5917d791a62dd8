/*
 * Lazily creates a single holder for the process, whose FileWatcher is initialized with a
 * "jrfsnotify" directory under the JVM temp directory. Creation is synchronized, so at most one
 * holder is ever built. If initialization throws, getInstance passes the exception on, and because
 * instance stays null, the next call tries again.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher.FileWatcher;

import java.io.File;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Holds the single shared {@link FileWatcher} instance, initialized with a temporary directory.
 */
public class FileWatcherHolder {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileWatcherHolder.class);
    private static FileWatcherHolder instance;
    private final FileWatcher fileWatcher = new FileWatcher();

    public static synchronized FileWatcherHolder getInstance() throws Exception {
        if (instance == null) {
            instance = new FileWatcherHolder();
        }
        return instance;
    }

    private FileWatcherHolder() throws Exception {
        fileWatcher.init(getTempDir());
    }

    /**
     * An existing directory is reused. A failure to create a missing one is raised as a
     * RuntimeException, which the constructor lets through.
     */
    private File getTempDir() {
        File tmpDir = new File(System.getProperty("java.io.tmpdir"), "jrfsnotify");

        if (!tmpDir.exists() && !tmpDir.mkdirs()) {
            throw new RuntimeException("Could not create temporary directory at " + tmpDir.getAbsolutePath());
        }

        log.debug("Using {} as temp dir for fsnotify", tmpDir);
        return tmpDir;
    }

    public FileWatcher getWatcher() {
        return fileWatcher;
    }
}
