/*
 * Abstract base that ties an IDE module to its configuration, its remote servers and a set of
 * pending file actions. getManagedFiles uses the FileNavigator to walk the classpath dirs and then
 * the web link dirs, and builds a map keyed by source path. compare ranks two RebelFiles by
 * resource type and by where they sit in the configured dir order. Actions queued with
 * addFilesForSync are keyed by path, so a later action for the same file replaces an earlier one.
 * The URL-taking overloads ignore the URL and delegate to the deprecated abstract forms.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;

public abstract class Project {
    protected static final Logger log = Logger.getInstance();
    private IdeModule ideModule;

    /**
     * Holds at most one pending action per source path; getFilesForSync returns a copy of its
     * contents.
     */
    private final FileActionList projectFileUpdates = new FileActionList();

    public Project(IdeModule ideModule) {
        this.ideModule = ideModule;
    }

    public abstract Configuration getConf();

    public abstract void setConf(Configuration conf);

    public abstract String getName();

    @NotNull
    public List<RemoteServerConfiguration> getRemoteServersForSync() {
        return RemoteServerConfigurations.getInstance().getRemoteServersForModule(ideModule);
    }

    public abstract String getSessionId();

    @Deprecated
    public abstract String getDeploymentId();

    /**
     * The URL is ignored here; subclasses must override to vary the deployment id per server.
     */
    public String getDeploymentId(URL url) {
        return getDeploymentId();
    }

    @Deprecated
    public abstract void setDeploymentId(String id);

    public void setDeploymentId(String id, URL url) {
        setDeploymentId(id);
    }

    public abstract FileNavigator getFileProvider();

    @Deprecated
    public abstract Map<String, String> getHashCache();

    public Map<String, String> getHashCache(URL url) {
        return getHashCache();
    }

    public abstract EnvironmentOptions getEnvironmentOptions();

    public abstract boolean getDeleteFilesOnSync();

    public abstract void setDeleteFilesOnSync(boolean deleteFilesOnSync);

    /**
     * Reads the per-server setting and ignores the project-level flag from getDeleteFilesOnSync().
     */
    public boolean getDeleteFilesOnSync(RemoteServerConfiguration serverConf) {
        return serverConf.isDeleteFilesOnServer();
    }

    @NotNull
    public IdeModule getIdeModule() {
        return ideModule;
    }

    protected void overrideIdeModule(IdeModule ideModule) {
        this.ideModule = ideModule;
    }

    @Deprecated
    @Nullable
    public RemoteServerConfiguration getSingleRemoteServer() {
        // Returns only the first configured server; an empty list logs an error and yields null.
        List<RemoteServerConfiguration> configs = getRemoteServersForSync();
        if (!configs.isEmpty()) {
            return configs.get(0);
        }

        log.error("Wrong call - module has no servers configured");
        return null;
    }

    public boolean isUsingIDELicense() {
        return true;
    }

    public boolean hasLicense() {
        // Always throws unless a subclass overrides it.
        throw new RuntimeException("Not implemented");
    }

    public Map<String, String> getAdditionalHeaders() {
        // Callers get null rather than an empty map when no headers are set.
        return null;
    }

    public String getLoggingPrefix() {
        // For a project named "app" this yields "[Project app] " with a trailing space.
        return String.format("[Project %s] ", getName());
    }

    public void addFilesForSync(Source src, OpType opType) {
        projectFileUpdates.add(new FileAction(src, opType));
    }

    public void addAllFilesForSync(List<FileAction> actions) {
        projectFileUpdates.addAll(actions);
    }

    public List<FileAction> getFilesForSync() {
        return projectFileUpdates.getChanges();
    }

    /**
     * Classpath dirs are processed before web links, so a file matched by both ends up with its
     * web entry, because the later put overwrites the earlier one under the same key.
     */
    public Map<String, RebelFile> getManagedFiles() {
        Configuration conf = getConf();
        log.debug("Building file hashes");
        Map<String, RebelFile> fs = new HashMap<String, RebelFile>();
        for (Dir dir : conf.getClassPaths()) {
            addRebelFiles(fs, dir, null);
        }
        log.debug(conf.getWebPaths().toString());
        for (Link link : conf.getWebPaths()) {
            for (Dir dir : link.dirs) {
                addRebelFiles(fs, dir, link.target);
            }
        }
        return fs;
    }

    /**
     * A null target marks classpath dirs; a non-null target marks a web link's deploy prefix.
     */
    private void addRebelFiles(Map<String, RebelFile> fs, Dir dir, String target) {
        List<Source> files = getFileProvider().getFiles(dir.getDirPath());
        for (Source src : files) {
            // A null result means the source is not under this dir, so the source is skipped.
            String relativePath = dir.matchPath(src.getPath());
            if (relativePath != null) {
                RebelFile f;
                if (target == null) {
                    f = new RebelFile(src, relativePath, ResType.classpath);
                } else if (relativePath.startsWith("WEB-INF/classes/")) {
                    // web link entries under WEB-INF/classes are skipped
                    continue;
                } else if (relativePath.startsWith("WEB-INF/lib/")) {
                    // web link entries under WEB-INF/lib are skipped
                    continue;
                } else {
                    // Only one leading slash is removed, and the reassignment carries over to
                    // later files in the loop; target "/app/" with "x.jsp" gives "app/x.jsp".
                    if (target.startsWith("/")) {
                        target = target.substring(1);
                    }
                    f = new RebelFile(src, target + relativePath, ResType.web);
                }
                // Keys are full source paths, not deployed paths, so two dirs that map the same
                // source collide.
                fs.put(src.getPath(), f);
            }
        }
    }

    /**
     * Null sorts below non-null, and classpath sorts above web. Within one type, the dir
     * configured earlier ranks higher because the priorities are subtracted as b minus a: a at
     * index 0 and b at index 2 gives 2. Any other type pairing returns 0.
     */
    public int compare(RebelFile a, RebelFile b) {
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a.getResType() == ResType.classpath) {
            if (b.getResType() == ResType.classpath) {
                return getClassPathPriority(b.getSource()) - getClassPathPriority(a.getSource());
            } else {
                return 1;
            }
        }
        if (a.getResType() == ResType.web) {
            if (b.getResType() == ResType.web) {
                return getWebLinkPriority(b.getSource()) - getWebLinkPriority(a.getSource());
            } else if (b.getResType() == ResType.classpath) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Returns the index of the first matching classpath dir, or -1 if none matches. A match in the
     * third dir gives 2.
     */
    protected int getClassPathPriority(Source source) {
        int prio = 0;
        for (Dir dir : getConf().getClassPaths()) {
            String m = dir.matchPath(source.getPath());
            if (m != null) {
                return prio;
            }
            prio++;
        }
        return -1;
    }

    /**
     * The counter runs across the dirs of all links in order. After a link with two dirs, the next
     * link's first dir gets 2.
     */
    protected int getWebLinkPriority(Source source) {
        int prio = 0;
        for (Link link : getConf().getWebPaths()) {
            for (Dir dir : link.dirs) {
                String m = dir.matchPath(source.getPath());
                if (m != null) {
                    return prio;
                }
                prio++;
            }
        }
        return -1;
    }


    private static class FileActionList {
        Map<String, FileAction> changes = new HashMap<String, FileAction>();

        void add(@NotNull FileAction action) {
            // Replaces any earlier action for the same path, so only the latest opType is kept.
            changes.put(action.src.getPath(), action);
        }

        void addAll(@NotNull List<FileAction> actions) {
            for (FileAction action : actions) {
                add(action);
            }
        }

        @NotNull
        List<FileAction> getChanges() {
            // Returns a fresh list whose order follows the HashMap and is not the insertion order.
            return new ArrayList<FileAction>(changes.values());
        }
    }

    public static class FileAction {
        public final Source src;
        public final OpType opType;

        public FileAction(@NotNull Source src, @NotNull OpType opType) {
            this.src = src;
            this.opType = opType;
        }
    }
}
