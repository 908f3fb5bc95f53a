/*
 * Base class for the app's Robolectric tests. Before each test it takes the application, makes a
 * TinyDB over its preferences and grants both overlay and usage access. After each test it clears
 * EventBus's default instance, so subscribers from one test never receive the next test's events.
 * Some helpers set up the device: grant changes permissions, install adds packages, bringToFront
 * records a resume event and runs the looper, and bindable makes binding return the service's
 * binder. The others read results: the overlay windows, the stored real status and the posted
 * notifications.
 */
package de.evritia.screenprotector;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;

import de.evritia.screenprotector.service.BackgroundService;
import de.evritia.screenprotector.utils.TinyDB;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests: Robolectric's shadows stand for the device (permissions, installed apps, the
 * app in front), and EventBus starts empty in each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  protected Application app;
  protected TinyDB tinyDB;

  @Before
  public void setUpDevice() {
    app = RuntimeEnvironment.getApplication();
    tinyDB = new TinyDB(app);
    grant(true, true);
  }

  @After
  public void resetEventBus() {
    // With the static field cleared, the next getDefault call builds a new bus, which drops any
    // activity still registered from the finished test.
    ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
  }

  protected void grant(boolean overlay, boolean usageAccess) {
    ShadowSettings.setCanDrawOverlays(overlay);
    // MODE_IGNORED denies usage access, and Utils.hasUsageStats then returns false because only
    // MODE_ALLOWED counts.
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
        Process.myUid(), app.getPackageName(),
        usageAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
  }

  protected void install(String packageName, String label, boolean system) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.nonLocalizedLabel = label;
    // System apps get FLAG_SYSTEM only, which is enough for isSystemApp to count them.
    info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  /** The app comes to the front just before now (queries end before their end time), then a poll. */
  protected void bringToFront(String packageName) {
    shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(packageName,
        System.currentTimeMillis() - 1, UsageEvents.Event.ACTIVITY_RESUMED);
    // Moves the main looper 600 ms forward, so a poll that falls due in that time sees the new
    // event.
    idle(600);
  }

  protected void idle(long millis) {
    // Advances the fake clock and runs whatever falls due, so postDelayed work within millis runs;
    // idle(0) only runs what is already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** As the system does, binding hands out the service's binder. */
  protected ServiceController<BackgroundService> bindable() {
    ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class);
    // Registers the service's binder for that component, so a bind made by the activity is
    // connected to this controller's instance.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, BackgroundService.class), service.get().onBind(null));
    return service;
  }

  protected ServiceController<BackgroundService> startBackgroundService() {
    ServiceController<BackgroundService> controller =
        Robolectric.buildService(BackgroundService.class).create();
    idle(0);
    return controller;
  }

  /** The overlay windows added, without activities' windows. */
  protected List<View> overlays() {
    ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
    List<View> overlays = new ArrayList<>();
    for (View view : windowManager.getViews()) {
      // Filters by window type, because the activity's own windows are in the same list.
      if (((WindowManager.LayoutParams) view.getLayoutParams()).type
          == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
        overlays.add(view);
      }
    }
    return overlays;
  }

  protected boolean realStatus() {
    // Reads the stored status key, which is false when it was never written.
    return tinyDB.getBoolean("screen_protection_real_status", false);
  }

  protected Notification notification(int id) {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
  }

  protected String title(int id) {
    // Reads the title from the notification extras; it throws a NullPointerException when no
    // notification has this id.
    return notification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  protected static ArrayList<String> list(String... items) {
    // Returns an ArrayList, the type that putListString takes, and it can also be compared with
    // TinyDB's results.
    return new ArrayList<>(Arrays.asList(items));
  }
}
