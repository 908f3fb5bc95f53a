/*
 * Static helpers for theme colours, dp-to-pixel conversion, app labels, the two permission checks
 * the main switch needs, and finding out whether a service class is running. Each helper reads
 * from the Context it is given and keeps no state.
 */
package de.evritia.screenprotector.utils;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.TypedValue;

public class Utils {

  public static int getColorAttribute(Context context, int attr) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(attr, value, true);
    // Returns the raw data of the resolved attribute, which for a colour is the ARGB int; when the
    // attribute does not resolve, the fresh TypedValue leaves it at 0.
    return value.data;
  }

  public static int dpToInt(Context context, double dp) {
    // Rounds to the nearest pixel; for example, 16 dp at density 2.0 gives 32, and 1.25 dp gives
    // 2.5, which rounds to 3.
    return (int) Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  public static String getAppName(Context context, String packageName) {
    PackageManager packageManager = context.getPackageManager();
    try {
      return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0))
          .toString();
    } catch (PackageManager.NameNotFoundException e) {
      // Returns the package name itself when the package is not installed, so the caller always
      // gets some text.
      return packageName;
    }
  }

  public static boolean hasUsageStats(Context context) {
    AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    // Only MODE_ALLOWED counts as access, and every other mode gives false.
    return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
        context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
  }

  public static boolean hasDrawOverlayPermission(Context context) {
    return android.provider.Settings.canDrawOverlays(context);
  }

  public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Compares class names against every running service the system reports, and returns at the
    // first match.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  public static class PackageUtils {

    public static boolean isSystemApp(PackageManager packageManager, ApplicationInfo info) {
      // True when either the system flag or the updated-system flag is set, so an updated system
      // app still counts as a system app.
      return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }
  }
}
