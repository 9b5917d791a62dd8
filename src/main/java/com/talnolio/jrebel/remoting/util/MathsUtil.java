/*
 * Summary statistics over lists of longs: mean, median, population standard deviation built on the
 * mean, and rounding to the nearest hundred.
 */
package com.talnolio.jrebel.remoting.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MathsUtil {

  private MathsUtil() {
  }

  public static double getMean(List<Long> values) {
    double sum = 0;
    for (long value : values) {
      sum += value;
    }
    // An empty list divides 0 by 0 and returns NaN.
    return sum / values.size();
  }

  public static double getMedian(List<Long> values) {
    List<Long> sorted = new ArrayList<Long>(values);
    Collections.sort(sorted);
    int middle = sorted.size() / 2;
    if (sorted.size() % 2 == 1) {
      // Example: for [1, 5, 9, 20] the middle index is 2, so the result is (5 + 9) / 2 = 7.0; an
      // odd-sized list returns its middle element, and an empty list throws on get(-1).
      return sorted.get(middle);
    }
    return (sorted.get(middle - 1) + sorted.get(middle)) / 2d;
  }

  /**
   * Population standard deviation.
   */
  public static double getStdDev(List<Long> values) {
    double mean = getMean(values);
    double sum = 0;
    for (long value : values) {
      sum += (value - mean) * (value - mean);
    }
    return Math.sqrt(sum / values.size());
  }

  /**
   * Rounds to the nearest hundred.
   */
  public static long roundTo100(double value) {
    // Math.round rounds halves upward, so 250 gives 300 while -250 gives -200.
    return Math.round(value / 100) * 100;
  }
}
