package com.talnolio.jrebel.remoting.net;

/**
 * Upload operation type.
 * 
 */
public enum OpType {
	fileAdded,
	fileModified,
	fileDeleted
}
