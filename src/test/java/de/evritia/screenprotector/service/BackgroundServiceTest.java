/*
 * Robolectric tests of BackgroundService: each one seeds tinyDB lists and flags, starts the
 * service through AppTest helpers, then changes the app in front, posts an EventBus message or
 * sends broadcasts. It then checks the overlay windows, the stored real status, the title text,
 * toasts and error notifications.
 */
package de.evritia.screenprotector.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.WindowManager;

import de.evritia.screenprotector.AppTest;
import de.evritia.screenprotector.R;
import de.evritia.screenprotector.utils.event.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class BackgroundServiceTest extends AppTest {

  @Test
  public void protectionFollowsTheAppInFrontAndTheMode() {
    install("com.example.maps", "Maps", false);
    install("com.example.chat", "Chat", false);
    tinyDB.putListString("trusted_apps", list("com.example.maps"));
    tinyDB.putListString("blacklisted_apps", list("com.example.chat"));
    startBackgroundService();

    // No trusted app is in front yet, so protection is on: exactly one overlay, marked
    // FLAG_SECURE, and the real status stored as true.
    assertEquals(1, overlays().size());
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
    assertTrue((params.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertTrue(realStatus());
    assertEquals("Protected", title(1000));

    // In the default whitelist mode a trusted app in front removes the overlay, and the title
    // names it.
    bringToFront("com.example.maps");
    assertTrue(overlays().isEmpty());
    assertFalse(realStatus());
    assertEquals("Unprotected (Maps is trusted)", title(1000));

    bringToFront("com.example.chat");
    assertEquals(1, overlays().size());

    // The event makes the service reread the mode; in blacklist mode blacklisted Chat keeps the
    // overlay, while Maps, now only unlisted, drops it.
    tinyDB.putBoolean("trusted_apps_is_whitelist_mode", false);
    EventBus.getDefault().post(new MessageEvent("event_update_whitelist_mode"));
    assertEquals(1, overlays().size());
    assertEquals("Protected (Chat is blacklisted)", title(1000));

    bringToFront("com.example.maps");
    assertTrue(overlays().isEmpty());
  }

  @Test
  public void screenOffPausesAppCheckingUntilUserPresent() {
    tinyDB.putListString("trusted_apps", list("com.example.maps"));
    install("com.example.maps", "Maps", false);
    startBackgroundService();

    // While the screen is off, the trusted app in front is ignored and the overlay stays; after
    // USER_PRESENT, idle(600) lets the resumed check run and remove it.
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    bringToFront("com.example.maps");
    assertEquals(1, overlays().size());

    app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    idle(600);
    assertTrue(overlays().isEmpty());
  }

  @Test
  public void toggleBroadcastSwitchesProtection() {
    startBackgroundService();
    // setPackage keeps the broadcast within this app; each send flips protection, as the overlay
    // count and toast show, and idle(0) lets the receiver's work finish.
    Intent toggle = new Intent(BackgroundService.FILTER_TOGGLE_PROTECTION).setPackage(app.getPackageName());

    app.sendBroadcast(toggle);
    idle(0);
    assertTrue(overlays().isEmpty());
    assertEquals("Unprotected", ShadowToast.getTextOfLatestToast());

    app.sendBroadcast(toggle);
    idle(0);
    assertEquals(1, overlays().size());
    assertEquals("Protected", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void missingPermissionPostsErrorAndStops() {
    // Each missing permission has its own notification id, 3034 when the overlay permission is
    // withheld and 3033 for usage access, and the service stops itself both times.
    grant(false, true);
    ServiceController<BackgroundService> withoutOverlay = startBackgroundService();
    assertEquals(app.getString(R.string.screen_protection_permission),
        notification(3034).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertTrue(shadowOf(withoutOverlay.get()).isStoppedBySelf());
    assertTrue(overlays().isEmpty());

    grant(true, false);
    ServiceController<BackgroundService> withoutUsageAccess = startBackgroundService();
    assertEquals(app.getString(R.string.screen_package_permission),
        notification(3033).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertTrue(shadowOf(withoutUsageAccess.get()).isStoppedBySelf());
  }
}
