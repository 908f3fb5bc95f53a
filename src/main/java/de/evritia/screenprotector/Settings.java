/*
 * Gives each stored setting a fixed key and default value, and each call builds a fresh TinyDB
 * over the default shared preferences. Whitelist mode defaults to true, while system apps, quick
 * toggle, the main switch and pro default to false. The two app lists come back empty when they
 * were never stored.
 */
package de.evritia.screenprotector;

import android.content.Context;

import de.evritia.screenprotector.utils.TinyDB;

import java.util.ArrayList;

/**
 * Reads and writes the app's stored settings.
 */
public class Settings {

  public static boolean isWhitelistMode(Context context) {
    return new TinyDB(context).getBoolean("trusted_apps_is_whitelist_mode", true);
  }

  public static boolean isShowSystemApps(Context context) {
    return new TinyDB(context).getBoolean("show_system_apps", false);
  }

  /**
   * Returns a new list on each call; changes to it are not stored until the caller writes the list
   * back with putListString.
   */
  public static ArrayList<String> getWhitelistedApps(Context context) {
    return new TinyDB(context).getListString("trusted_apps");
  }

  public static ArrayList<String> getBlacklistedApps(Context context) {
    return new TinyDB(context).getListString("blacklisted_apps");
  }

  public static boolean isQuickToggle(Context context) {
    return new TinyDB(context).getBoolean("quick_toggle", false);
  }

  public static boolean getMainSwitchKey(Context context) {
    return new TinyDB(context).getBoolean("main_switch", false);
  }

  public static void setMainSwitchKey(Context context, boolean enabled) {
    new TinyDB(context).putBoolean("main_switch", enabled);
  }

  /**
   * The stored purchase state. This build has no purchase flow, so nothing in the app sets it.
   */
  public static boolean hasPro(Context context) {
    return new TinyDB(context).getBoolean("pro", false);
  }
}
