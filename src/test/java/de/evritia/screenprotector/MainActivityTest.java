/*
 * Tests MainActivity through its views: the stored switches shown on start, turning protection on
 * and off with the main switch, the settings screens opened for a missing permission, the quick
 * toggle changing what a tap on notification 1000 does, and the row that opens TrustedApps. launch
 * checks that the launch intent names MainActivity. turnOnWithMainSwitch makes the service
 * bindable, clicks the switch, checks the start request and then creates the service itself,
 * because Robolectric only records a start request and does not run the service.
 */
package de.evritia.screenprotector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import de.evritia.screenprotector.service.BackgroundService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPendingIntent;

public class MainActivityTest extends AppTest {

  private MainActivity launch() {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    // setup runs create, start and resume, so onStart binds here whenever main_switch is stored as
    // true.
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  /** The main switch starts the service, and the system runs it. */
  private ServiceController<BackgroundService> turnOnWithMainSwitch(MainActivity activity) {
    ServiceController<BackgroundService> service = bindable();
    // bindable is called first so that the bind made by the listener gets connected.
    activity.findViewById(R.id.mainSwitch).performClick();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
    service.create();
    // Runs the work onCreate posted to the main looper before the test reads overlays and
    // notifications.
    idle(0);
    return service;
  }

  @Test
  public void startShowsStoredSwitches() {
    // On a first launch with nothing stored, the switch shows off.
    assertFalse(((SwitchCompat) launch().findViewById(R.id.mainSwitch)).isChecked());
    tinyDB.putBoolean("main_switch", true);
    tinyDB.putBoolean("quick_toggle", true);
    // The stored on state makes onStart bind, so the binder must be registered before launching.
    bindable();
    MainActivity activity = launch();
    assertTrue(((SwitchCompat) activity.findViewById(R.id.mainSwitch)).isChecked());
    assertTrue(((SwitchCompat) activity.findViewById(R.id.quickToggle)).isChecked());
  }

  @Test
  public void mainSwitchTurnsProtectionOnAndOff() {
    MainActivity activity = launch();
    SwitchCompat mainSwitch = activity.findViewById(R.id.mainSwitch);
    ServiceController<BackgroundService> service = turnOnWithMainSwitch(activity);
    assertTrue(tinyDB.getBoolean("main_switch", false));
    assertEquals(1, overlays().size());
    assertTrue(realStatus());
    assertEquals("Protected", title(1000));
    assertEquals(1000, shadowOf(service.get()).getLastForegroundNotificationId());

    // The second click turns the switch off: the listener stops the service through the binder and
    // then unbinds.
    mainSwitch.performClick();
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertTrue(overlays().isEmpty());
    assertFalse(realStatus());
    // Destroying the service finishes what stopSelf began, as the system would, and the
    // main_switch key is only checked after this.
    service.destroy();
    assertFalse(mainSwitch.isChecked());
    assertFalse(tinyDB.getBoolean("main_switch", true));
  }

  @Test
  public void mainSwitchOpensTheMissingPermission() {
    grant(false, true);
    MainActivity activity = launch();
    SwitchCompat mainSwitch = activity.findViewById(R.id.mainSwitch);
    // With overlay permission denied, the listener opens that permission screen and resets the
    // switch.
    mainSwitch.performClick();
    assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        shadowOf(activity).getNextStartedActivity().getAction());
    assertFalse(mainSwitch.isChecked());

    // Now only usage access is missing, so the second check is reached; in neither case was a
    // service start requested.
    grant(true, false);
    mainSwitch.performClick();
    assertEquals("android.settings.USAGE_ACCESS_SETTINGS",
        shadowOf(activity).getNextStartedActivity().getAction());
    assertFalse(mainSwitch.isChecked());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void quickToggleSwitchChangesTheNotificationTap() throws Exception {
    MainActivity activity = launch();
    turnOnWithMainSwitch(activity);

    // With the quick toggle on, the notification tap becomes a broadcast, and sending it removes
    // the overlay.
    activity.findViewById(R.id.quickToggle).performClick();
    PendingIntent tap = notification(1000).contentIntent;
    assertTrue(shadowOf(tap).isBroadcast());
    tap.send();
    // Delivers the broadcast on the main looper.
    idle(0);
    assertTrue(overlays().isEmpty());

    // Turning the toggle off again makes the tap open MainActivity.
    activity.findViewById(R.id.quickToggle).performClick();
    ShadowPendingIntent open = shadowOf(notification(1000).contentIntent);
    assertTrue(open.isActivity());
    assertEquals(MainActivity.class.getName(), open.getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void rowOpensTrustedApps() {
    MainActivity activity = launch();
    activity.findViewById(R.id.trustedApps).performClick();
    assertEquals(TrustedApps.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
