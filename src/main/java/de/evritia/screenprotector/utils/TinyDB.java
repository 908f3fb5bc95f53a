/*
 * Reads and writes booleans and string lists in the default shared preferences. Each instance only
 * holds the preferences object, so separate instances for the same context see the same stored
 * data.
 */
package de.evritia.screenprotector.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Small wrapper around the default shared preferences. Lists are stored as one joined string.
 */
public class TinyDB {

  private static final String DIVIDER = ",";
  private final SharedPreferences preferences;

  public TinyDB(Context context) {
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return preferences.getBoolean(key, defaultValue);
  }

  public void putBoolean(String key, boolean value) {
    // apply updates the in-memory values at once and writes them to disk later, so a read made
    // right after sees the new value.
    preferences.edit().putBoolean(key, value).apply();
  }

  public ArrayList<String> getListString(String key) {
    String joined = preferences.getString(key, "");
    // An absent or empty value gives an empty list rather than a list holding one empty item; for
    // example, "a,b" gives [a, b]. Items must not contain a comma, because it divides them when
    // read back.
    return joined.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(joined.split(DIVIDER)));
  }

  public void putListString(String key, ArrayList<String> list) {
    preferences.edit().putString(key, TextUtils.join(DIVIDER, list)).apply();
  }
}
