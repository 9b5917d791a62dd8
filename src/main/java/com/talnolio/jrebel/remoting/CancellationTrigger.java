/*
 * Declares one boolean query, isAborted, for implementations to answer.
 */
package com.talnolio.jrebel.remoting;

public interface CancellationTrigger {
    boolean isAborted();
}
