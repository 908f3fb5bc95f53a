/*
 * Robolectric tests of ToggleTileService, the quick settings tile. bindTile binds a tile to a fake
 * IQSService built as a dynamic proxy, and the proxy records every PendingIntent handed to
 * startActivity in opened, so tests can check that the tile opened MainActivity. The tests cover
 * the tile state driven by the "pro" and real status flags, clicks with a permission missing,
 * refused service starts, and clicks that either start BackgroundService or broadcast a toggle.
 */
package de.evritia.screenprotector.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.CompoundButton;

import de.evritia.screenprotector.AppTest;
import de.evritia.screenprotector.MainActivity;
import de.evritia.screenprotector.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class ToggleTileServiceTest extends AppTest {

  /** What the tile asks the system to open. */
  private final List<PendingIntent> opened = new ArrayList<>();

  /** Binds the tile as the system does, with a system side that keeps the activities it opens. */
  private ToggleTileService bindTile(ToggleTileService tile) {
    // Every IQSService call lands here; startActivity's second argument is the PendingIntent.
    // Boolean methods get false because null cannot be unboxed to boolean, and all others get
    // null.
    IQSService system = (IQSService) Proxy.newProxyInstance(IQSService.class.getClassLoader(),
        new Class<?>[] {IQSService.class}, (proxy, method, args) -> {
          if (method.getName().equals("startActivity")) {
            opened.add((PendingIntent) args[1]);
          }
          return method.getReturnType() == boolean.class ? false : null;
        });
    // attachInterface makes a local lookup by the IQSService descriptor return the proxy itself,
    // so the tile talks to it without any IPC.
    Binder binder = new Binder();
    binder.attachInterface(system, IQSService.class.getName());
    Intent intent = new Intent(TileService.ACTION_QS_TILE)
        .putExtra("service", binder).putExtra("token", new Binder());
    ServiceController.of(tile, intent).create().bind();
    // As the system does when the panel opens, the tile is told it is listening before tests read
    // its state.
    tile.onStartListening();
    return tile;
  }

  /**
   * Makes ActivityManager list BackgroundService as running, so a click takes the toggle path
   * instead of starting the service.
   */
  private void setServiceRunning() {
    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
    info.service = new ComponentName(app, BackgroundService.class);
    shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
  }

  @Test
  public void tileFollowsProAndTheRealStatus() {
    // Without pro the tile is unavailable even though the status is true; once pro is set, it
    // follows the status after idle(0) with no new onStartListening.
    tinyDB.putBoolean("screen_protection_real_status", true);
    ToggleTileService tile = bindTile(new ToggleTileService());
    assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());

    tinyDB.putBoolean("pro", true);
    tinyDB.putBoolean("screen_protection_real_status", false);
    idle(0);
    assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    tinyDB.putBoolean("screen_protection_real_status", true);
    idle(0);
    assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
  }

  @Test
  public void clickWithAPermissionMissingOpensTheApp() throws Exception {
    grant(true, false);
    bindTile(new ToggleTileService()).onClick();
    assertEquals("Grant the missing permissions in the app first", ShadowToast.getTextOfLatestToast());
    assertEquals(MainActivity.class.getName(),
        shadowOf(opened.get(0)).getSavedIntent().getComponent().getClassName());
  }

  /** A tile whose service starts are refused with the given error, and plain starts always. */
  private static class RefusedTile extends ToggleTileService {
    private final RuntimeException refusal;

    RefusedTile(RuntimeException refusal) {
      this.refusal = refusal;
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
      throw refusal;
    }

    @Override
    public ComponentName startService(Intent service) {
      throw new IllegalStateException();
    }
  }

  @Test
  public void clickWhenTheServiceCannotStartOpensTheApp() throws Exception {
    // ForegroundServiceStartNotAllowedException is itself an IllegalStateException, and both
    // refusals open MainActivity, so the shared opened list holds two intents. main_switch stays
    // false because no start succeeded.
    bindTile(new RefusedTile(new IllegalStateException())).onClick();
    assertEquals("The protection could not be started", ShadowToast.getTextOfLatestToast());
    bindTile(new RefusedTile(new ForegroundServiceStartNotAllowedException(""))).onClick();
    assertEquals(2, opened.size());
    for (PendingIntent intent : opened) {
      assertEquals(MainActivity.class.getName(),
          shadowOf(intent).getSavedIntent().getComponent().getClassName());
    }
    assertFalse(tinyDB.getBoolean("main_switch", false));
  }

  @Test
  public void clickStartsTheServiceOrTogglesIt() {
    bindable();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ToggleTileService tile = bindTile(new ToggleTileService());
    tile.onClick();
    // The first click, with the service not running, starts BackgroundService and sets
    // main_switch; idle(0) carries that change to the activity's switch.
    assertEquals(BackgroundService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertTrue(tinyDB.getBoolean("main_switch", false));
    idle(0);
    assertTrue(((CompoundButton) activity.findViewById(R.id.mainSwitch)).isChecked());

    setServiceRunning();
    tile.onClick();
    // Index 0 shows the first click sent no broadcast; only the click with the service running
    // does.
    assertEquals(BackgroundService.FILTER_TOGGLE_PROTECTION,
        shadowOf(app).getBroadcastIntents().get(0).getAction());
  }
}
