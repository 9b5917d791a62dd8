/*
 * Maps a local source file to the class-path or web resource it stands for, using the configured
 * class-path directories and the web links with their directories. getRebelFile tries class-path
 * directories before web links, isManagedResource checks a resource path against the same
 * configuration, and getDirectories lists every configured directory. Null lists read as empty
 * through the getters.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.io.Source;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Configuration {
    private String remoteId;
    private List<Dir> classPaths;
    private List<Link> webPaths;

    public String getRemoteId() {
        return this.remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * When unset, this returns an immutable empty list, so callers must not add to it.
     */
    public List<Dir> getClassPaths() {
        if (this.classPaths != null) {
            return this.classPaths;
        }
        return Collections.emptyList();
    }

    public void setClassPaths(List<Dir> classPaths) {
        this.classPaths = classPaths;
    }

    public List<Link> getWebPaths() {
        if (this.webPaths != null) {
            return this.webPaths;
        }
        return Collections.emptyList();
    }

    public void setWebPaths(List<Link> webPaths) {
        this.webPaths = webPaths;
    }

    /**
     * The first matching directory wins and null means no match.
     */
    public RebelFile getRebelFile(Source src) {
        for (Dir dir : getClassPaths()) {
            String relativePath = dir.matchPath(src.getPath());
            if (relativePath != null) {
                return new RebelFile(src, relativePath, ResType.classpath);
            }
        }
        for (Link link : getWebPaths()) {
            for (Dir dir : link.dirs) {
                String relativePath = dir.matchPath(src.getPath());
                // Paths under WEB-INF/lib or WEB-INF/classes/ are left out of web mapping. For
                // example, target "/app/" with relative path "css/a.css" yields "app/css/a.css".
                if (relativePath != null && !relativePath.contains("WEB-INF/lib") && !relativePath.startsWith("WEB-INF/classes/")) {
                    return new RebelFile(src, StringUtils.removeStart(link.target, "/") + relativePath, ResType.web);
                }
            }
        }
        return null;
    }

    public boolean isManagedResource(String path, ResType resType) {
        if (resType == ResType.classpath) {
            for (Dir dir : getClassPaths()) {
                if (dir.pattern.match(path)) {
                    return true;
                }
            }
        } else {
            for (Link link : getWebPaths()) {
                // The path has no leading slash, so one is added before comparing. For example,
                // "app/x.js" becomes "/app/x.js", which starts with target "/app".
                if (('/' + path).startsWith(link.target)) {
                    for (Dir dir : link.dirs) {
                        if (dir.pattern.match(path)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Class-path directories come first, then web directories in link order, and duplicates are
     * kept.
     */
    public List<File> getDirectories() {
        List<File> result = new ArrayList<File>();
        for (Dir dir : this.getClassPaths()) {
            result.add(new File(dir.getAbsolutePath()));
        }
        for(Link link : this.getWebPaths()){
            for(Dir dir : link.dirs){
                result.add(new File(dir.getAbsolutePath()));
            }
        }

        return result;
    }
}
