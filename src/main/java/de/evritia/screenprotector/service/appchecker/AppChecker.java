/*
 * Polls UsageStatsManager on the main looper to find the most recently resumed app, and calls the
 * listener once for each change. Set it up with timeout and whenChange, then call start. Each run
 * of the check Runnable scans the last hour of events, compares the newest resumed package with
 * lastPackage, and posts itself again after timeout milliseconds until stop removes it.
 * callPackageListener can also be called from outside to report the last result again.
 */
package de.evritia.screenprotector.service.appchecker;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Polls the usage events on the main thread and tells the listener when another app comes to the
 * front.
 */
public class AppChecker {

  /**
   * One hour in milliseconds; an app resumed before this window is not found, so the poll returns
   * null and the last known package stays.
   */
  private static final long SPAN = 60 * 60 * 1000;

  public interface Listener {
    void onForeground(String packageName);
  }

  private final UsageStatsManager usageStatsManager;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Delay between polls in milliseconds.
   */
  private int timeout = 1000;
  private Listener listener;
  private String lastPackage;

  private final Runnable check = new Runnable() {
    @Override
    public void run() {
      String packageName = getForegroundApp();
      // A null result, meaning no resume in the window, leaves lastPackage unchanged and is not
      // reported.
      if (packageName != null && !packageName.equals(lastPackage)) {
        lastPackage = packageName;
        callPackageListener();
      }
      // Posts the next poll even when nothing changed, so polling goes on until stop is called.
      handler.postDelayed(this, timeout);
    }
  };

  public AppChecker(Context context) {
    usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
  }

  public AppChecker timeout(int timeout) {
    this.timeout = timeout;
    return this;
  }

  public AppChecker whenChange(Listener listener) {
    this.listener = listener;
    return this;
  }

  /**
   * Starting again replaces the running poll rather than adding a second one.
   */
  public void start() {
    handler.removeCallbacks(check);
    handler.post(check);
  }

  public void stop() {
    handler.removeCallbacks(check);
  }

  public void callPackageListener() {
    if (listener != null && lastPackage != null) {
      listener.onForeground(lastPackage);
    }
  }

  private String getForegroundApp() {
    long now = System.currentTimeMillis();
    UsageEvents events = usageStatsManager.queryEvents(now - SPAN, now);
    UsageEvents.Event event = new UsageEvents.Event();
    String packageName = null;
    while (events != null && events.hasNextEvent()) {
      events.getNextEvent(event);
      // Later events overwrite earlier ones, so the last resume in query order wins; for example,
      // maps resumed and then chat resumed gives chat.
      if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
        packageName = event.getPackageName();
      }
    }
    return packageName;
  }
}
