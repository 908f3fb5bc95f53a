/*
 * Backs a Quick Settings tile that shows and flips screen protection. The tile state comes from
 * the "screen_protection_real_status" flag plus both permissions. While the tile is listening, it
 * is refreshed whenever that preference changes. A tap starts BackgroundService when it is not
 * running, falling back to a plain start or to opening MainActivity. When the service is running,
 * a tap sends it the toggle broadcast instead.
 */
package de.evritia.screenprotector.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import de.evritia.screenprotector.MainActivity;
import de.evritia.screenprotector.R;
import de.evritia.screenprotector.Settings;
import de.evritia.screenprotector.utils.TinyDB;
import de.evritia.screenprotector.utils.Utils;
import de.evritia.screenprotector.utils.event.MessageEvent;
import de.evritia.screenprotector.utils.event.ProtectionEvent;

import org.greenrobot.eventbus.EventBus;

public class ToggleTileService extends TileService implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Uses request code 0 with FLAG_UPDATE_CURRENT, so each target class has one reused
	 * PendingIntent.
	 */
	public static PendingIntent getPendingIntent(Context context, Class<?> cls) {
		return PendingIntent.getActivity(context, 0, new Intent(context, cls),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void updateTile() {
		Tile tile = getQsTile();

		// getQsTile returns null when the tile is not bound, and then there is nothing to update.
		if (tile == null) return;

		// Without pro the tile is unavailable. With pro it is active only if the stored status is
		// true and both permissions are still granted.
		if (Settings.hasPro(this)) {
			TinyDB tinyDB = new TinyDB(this);
			if (tinyDB.getBoolean("screen_protection_real_status", false)
					&& Utils.hasDrawOverlayPermission(this) && Utils.hasUsageStats(this)) {
				tile.setState(Tile.STATE_ACTIVE);
			} else {
				tile.setState(Tile.STATE_INACTIVE);
			}
		} else {
			tile.setState(Tile.STATE_UNAVAILABLE);
		}
		tile.updateTile();
	}

	@Override
	public void onClick() {
		super.onClick();

		if (!Utils.isMyServiceRunning(this, BackgroundService.class)) {
			if (!Utils.hasDrawOverlayPermission(this) || !Utils.hasUsageStats(this)) {
				Toast.makeText(this, getString(R.string.missing_permission_tile), Toast.LENGTH_SHORT).show();

				// From Android 14, the PendingIntent overload is required. Earlier versions need
				// FLAG_ACTIVITY_NEW_TASK to start an activity from this non-activity context.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					startActivityAndCollapse(getPendingIntent(this, MainActivity.class));
				} else {
					Intent i = new Intent(this, MainActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivityAndCollapse(i);
				}
			} else {
				try {
					ContextCompat.startForegroundService(this, new Intent(this, BackgroundService.class));
					Settings.setMainSwitchKey(this, true);

					EventBus.getDefault().post(new ProtectionEvent(true));
					EventBus.getDefault().post(new MessageEvent("event_bind_service"));
				} catch (Throwable e) {
					// From Android 12, the system can refuse a foreground-service start from the
					// background. A plain start is tried before falling back to MainActivity.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
							&& e instanceof ForegroundServiceStartNotAllowedException) {
						try {
							startService(new Intent(this, BackgroundService.class));
							Settings.setMainSwitchKey(this, true);

							EventBus.getDefault().post(new ProtectionEvent(true));
							EventBus.getDefault().post(new MessageEvent("event_bind_service"));
						} catch (Throwable exception) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
								startActivityAndCollapse(getPendingIntent(this, MainActivity.class));
							} else {
								Intent i = new Intent(this, MainActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivityAndCollapse(i);
							}
						}
					} else {
						Toast.makeText(this, getString(R.string.missing_service_tile), Toast.LENGTH_SHORT).show();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
							startActivityAndCollapse(getPendingIntent(this, MainActivity.class));
						} else {
							Intent i = new Intent(this, MainActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivityAndCollapse(i);
						}
					}
				}
			}
		} else {
			// BackgroundService's quick-toggle receiver handles this and flips the overlay.
			sendBroadcast(new Intent(BackgroundService.FILTER_TOGGLE_PROTECTION)
					.setPackage(getPackageName()));
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the status key that BackgroundService writes affects the tile.
		if (key.equals("screen_protection_real_status")) {
			updateTile();
		}
	}

	@Override
	public void onStartListening() {
		super.onStartListening();
		updateTile();
		// The listener is registered only from onStartListening until onStopListening, while the
		// tile is visible.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStopListening() {
		super.onStopListening();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

	}
}
