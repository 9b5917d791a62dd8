/*
 * Stand-in for the maker's common Pair (the maker's SDK is not available here).
 */
package org.zeroturnaround.common;

public class Pair<A, B> {

  public final A first;
  public final B second;

  private Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public static <A, B> Pair<A, B> of(A first, B second) {
    return new Pair<A, B>(first, second);
  }
}
