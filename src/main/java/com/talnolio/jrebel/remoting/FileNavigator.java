/*
 * Declares one lookup that returns the Source list under a root string; Project uses it to gather
 * managed files.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.io.Source;

import java.util.List;

public interface FileNavigator {
    List<Source> getFiles(String root);
}
