package com.talnolio.jrebel.support.resource.virtual.pattern;

/**
 * Path pattern matchers. Could be tested for absolute or partial matches with
 * and against pathes.
 */
public interface PathPattern {

    /**
     * Match passed in path to this path pattern.
     *
     * @param path The path to be matched.
     * @return whether the path matches this path pattern
     */
    boolean match(String path);

    /**
     * Match partly passed in path to this path pattern.
     *
     * @param path The path to be matched.
     * @return whether the path matches the start of this path pattern
     */
    boolean matchStart(String path);

    /**
     * Match passed in path to this path pattern. Either all or partly matching
     * could also be tested.
     *
     * @param path The path to be matched.
     * @param allowPartial Should we try to "partly" match or match the path to
     * the full pattern of the path pattern.
     * @return whether the path matches this path pattern
     */
    boolean match(String path, boolean allowPartial);
}
