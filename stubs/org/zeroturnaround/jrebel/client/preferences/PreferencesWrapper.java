/*
 * Stand-in for the JRebel client's typed preferences (the maker's SDK is not available here): kept in memory.
 */
package org.zeroturnaround.jrebel.client.preferences;

import java.io.File;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

public class PreferencesWrapper {

  private static final PreferencesWrapper instance =
      new PreferencesWrapper(PreferencesFactory.getInstance(new File(System.getProperty("user.home"), ".jrebel")));

  private final Preferences prefs;

  private PreferencesWrapper(Preferences prefs) {
    this.prefs = prefs;
  }

  public static PreferencesWrapper getInstance() {
    return instance;
  }

  public Preferences getPrefs() {
    return prefs;
  }

  public IntegerPref getIntegerPref(String key, int defaultValue) {
    return new IntegerPref(key, defaultValue);
  }

  public LongPref getLongPref(String key, long defaultValue) {
    return new LongPref(key, defaultValue);
  }

  public class IntegerPref {
    private final String key;
    private final int defaultValue;

    IntegerPref(String key, int defaultValue) {
      this.key = key;
      this.defaultValue = defaultValue;
    }

    public Integer getValue() {
      String value = prefs.get(key);
      return value == null ? defaultValue : Integer.parseInt(value);
    }

    public void setValue(int value) {
      prefs.put(key, String.valueOf(value));
    }

    public void increment() {
      synchronized (prefs) {
        setValue(getValue() + 1);
      }
    }
  }

  public class LongPref {
    private final String key;
    private final long defaultValue;

    LongPref(String key, long defaultValue) {
      this.key = key;
      this.defaultValue = defaultValue;
    }

    public Long getValue() {
      String value = prefs.get(key);
      return value == null ? defaultValue : Long.parseLong(value);
    }

    public void setValue(long value) {
      prefs.put(key, String.valueOf(value));
    }
  }
}
