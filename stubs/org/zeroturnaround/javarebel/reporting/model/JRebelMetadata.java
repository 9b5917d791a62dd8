/*
 * Stand-in for the JRebel SDK's usage-report product metadata (the maker's SDK is not available here).
 */
package org.zeroturnaround.javarebel.reporting.model;

public class JRebelMetadata {
}
