/*
 * Callback contract that supplies the full list of remoting projects.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.Project;

import java.util.List;

public interface RemotingProjectListCallback {
	List<Project> getAllRemotingProjects();
}
