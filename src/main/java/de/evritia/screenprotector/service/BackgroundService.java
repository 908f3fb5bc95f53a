/*
 * Runs as a foreground service that covers the screen with a secure, non-touchable overlay window
 * and adds or removes that window as the foreground app changes. onCreate builds the notification,
 * the app checker, the overlay parameters and the toggle receiver. If both the overlay and
 * usage-stats permissions are granted, it then shows the overlay and starts polling. Each reported
 * package is matched against the whitelist or the blacklist, depending on the mode. The overlay is
 * started and stopped through synchronized methods that share the running flag, store it under
 * "screen_protection_real_status" and refresh the ongoing notification. Screen-off and unlock
 * broadcasts, quick-toggle broadcasts and EventBus messages drive everything after start-up.
 */
package de.evritia.screenprotector.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.input.InputManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import de.evritia.screenprotector.MainActivity;
import de.evritia.screenprotector.R;
import de.evritia.screenprotector.Settings;
import de.evritia.screenprotector.service.appchecker.AppChecker;
import de.evritia.screenprotector.utils.MyView;
import de.evritia.screenprotector.utils.Notification;
import de.evritia.screenprotector.utils.TinyDB;
import de.evritia.screenprotector.utils.Utils;
import de.evritia.screenprotector.utils.event.MessageEvent;
import de.evritia.screenprotector.utils.event.ProtectionEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundService extends Service {
	/**
	 * Action of the broadcast that flips the overlay. The notification and ToggleTileService send
	 * it limited to this package, and the receiver for it is registered as not exported.
	 */
	public static final String FILTER_TOGGLE_PROTECTION = "broadcast_toggle_protection";
	/**
	 * Shared by startForeground and the later notify calls, so each update replaces the ongoing
	 * notification instead of adding a second one.
	 */
	private static final int ID_FOREGROUND = 1000;

	private WindowManager windowManager;
	private View screenOverlay;

	private AppChecker appChecker;

	private BroadcastReceiver actionScreenChange;
	private BroadcastReceiver actionToggleProtection;
	private NotificationManager notificationManager;

	/**
	 * Suffix appended to the notification title, such as the formatted whitelisted-app message.
	 * When empty, the title shows only the protected or unprotected text.
	 */
	private String reason = "";
	private WindowManager.LayoutParams mWindowsParams;

	private final IBinder mBinder = new BackgroundServiceBinder();

	/**
	 * Posts a warning notification on the "other" channel that opens MainActivity. Callers pass
	 * different ids (3033, 3034), so the two permission errors don't replace each other. Any
	 * exception is swallowed, so a failed notification never reaches the caller.
	 */
	public static void errorNotification(Context context, String text, int id) {
		try {
			Notification.Priority importance = Notification.Priority.DEFAULT;
			String channel = "other";

			NotificationCompat.Builder builder = getNotification(context, channel, "Other", importance);
			Intent intent = new Intent(context, MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(pendingIntent);
			builder.setSmallIcon(R.drawable.vector_warning);
			builder.setContentTitle(context.getString(R.string.app_name));
			builder.setColor(Utils.getColorAttribute(context, R.attr.red));
			builder.setContentText(text);
			builder.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(text));

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.notify(id, builder.build());
		} catch (Exception e) {
		}
	}

	public static NotificationCompat.Builder getNotification(Context context, String channel,
															 String description, Notification.Priority importance) {
		// The channel id is the package name, then "_", then the channel key, e.g. "widget" gives
		// "<package>_widget". The same id is set on the builder below, so notifications go to the
		// channel created here.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName() + "_" + channel);
		builder.setWhen(System.currentTimeMillis());
		builder.setOnlyAlertOnce(true);
		builder.setAutoCancel(true);
		// The builder priority applies on versions without channels. From Android O, the
		// importance of the channel, taken from the other accessor, is used instead.
		builder.setPriority(importance.getBelow24());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channelLocal = new NotificationChannel(context.getPackageName() + "_" + channel, description, importance.getAboveAnd24());

			// Hides the launcher badge for the ongoing status notification only.
			if (channel.equals("widget")) {
				channelLocal.setShowBadge(false);
			}

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				// Creating a channel that already exists does not reset its importance, so this
				// can run on every build.
				notificationManager.createNotificationChannel(channelLocal);
			}
			builder.setChannelId(context.getPackageName() + "_" + channel);
		}

		return builder;
	}

	/**
	 * While true, the package-change callback does nothing. This keeps the state the user chose
	 * with the toggle until a later toggle clears it.
	 */
	private boolean userDisabled = false;
	/**
	 * When true, the overlay is shown unless the foreground app is whitelisted. When false, it is
	 * shown only while a blacklisted app is in front.
	 */
	private boolean isWhitelistMode = true;

	private ArrayList<String> whitelistedApps = new ArrayList<>();
	private ArrayList<String> blacklistedApps = new ArrayList<>();

	private TinyDB tinyDB;

	/**
	 * Both permission handlers notify and then stop the whole service, because without the
	 * permission the overlay or the app checker cannot work.
	 */
	private void missingOverlayPermission() {
		errorNotification(this, getString(R.string.screen_protection_permission), 3034);
		stopService();
	}

	private void missingPackageStatsPermission() {
		errorNotification(this, getString(R.string.screen_package_permission), 3033);
		stopService();
	}

	private void registerScreenChanges() {
		// Polling stops when the screen turns off. It resumes on ACTION_USER_PRESENT, after the
		// keyguard is dismissed, so nothing is polled while the lock screen shows.
		actionScreenChange = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					stopAppChecker();
				} else {
					if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
						startAppChecker();
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(actionScreenChange, filter);
	}

	/**
	 * Loads the mode and both lists once; later changes arrive through onMessageEvent. This must
	 * run before startAppChecker, which uses appChecker.
	 */
	private void setupAppChecker() {
		appChecker = new AppChecker(this);

		isWhitelistMode = Settings.isWhitelistMode(this);
		whitelistedApps = Settings.getWhitelistedApps(this);
		blacklistedApps = Settings.getBlacklistedApps(this);

		registerScreenChanges();
	}

	private void setupProtectionScreen() {
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		screenOverlay = new MyView(this);

		// The size is the display size in the current orientation. For example, 1080x2400 gives a
		// 2400x2400 window, which is large enough in either orientation.
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Square overlay sized to the longer screen side
		int screenWidth = Math.max(size.x, size.y);
		int screenHeight = screenWidth;

		// The 1024x1024 size is replaced at the end of this method. FLAG_SECURE marks the window
		// content as secure for the system, and NOT_TOUCHABLE plus NOT_FOCUSABLE let input pass to
		// the apps beneath.
		mWindowsParams = new WindowManager.LayoutParams(1024, 1024,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_SECURE |
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		// From Android 12, touches that pass through an untrusted overlay are blocked unless its
		// alpha is at most this maximum. The alpha is therefore capped so the apps beneath stay
		// usable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			InputManager inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
			mWindowsParams.alpha = inputManager.getMaximumObscuringOpacityForTouch();
		}

		mWindowsParams.width = screenWidth;
		mWindowsParams.height = screenHeight;
	}

	private void setupQuickToggle() {
		// Flips the overlay, and sets userDisabled only when the toggle goes against the mode's
		// default. In whitelist mode, turning it off pins it off; in blacklist mode, turning it on
		// pins it on. The opposite toggle clears the pin. Example: in whitelist mode with the
		// overlay shown, a tap sets userDisabled to true and removes the overlay.
		actionToggleProtection = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (isRunning()) {
					userDisabled = isWhitelistMode;
					stopProtectionScreen(isWhitelistMode ? getString(R.string.user_disabled) : "", "User disabled via widget");
					Toast.makeText(context, getString(R.string.currently_unprotected), Toast.LENGTH_SHORT).show();
				} else {
					userDisabled = !isWhitelistMode;
					startProtectionScreen(!isWhitelistMode ? getString(R.string.user_enabled) : "", "User enabled via widget");
					Toast.makeText(context, getString(R.string.currently_protected), Toast.LENGTH_SHORT).show();
				}
			}
		};
		ContextCompat.registerReceiver(this, actionToggleProtection, new IntentFilter(FILTER_TOGGLE_PROTECTION), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void startAppChecker() {
		// Each reported package is checked against the list for the current mode. The whole check
		// is skipped while userDisabled is set.
		appChecker.timeout(500)
				.whenChange(packageName -> {
					if (!userDisabled) {
						if (isWhitelistMode) {
							if (whitelistedApps.contains(packageName)) {
								String appName = "";
								// If the label lookup fails, the reason stays empty and the
								// overlay is still removed.
								try {
									PackageManager packageManager = getPackageManager();
									ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
									String label = applicationInfo.loadLabel(packageManager).toString();

									appName = String.format(getString(R.string.app_is_whitelisted), label);
								} catch (Exception e) {
								}
								stopProtectionScreen(appName, "Whitelisted app");
							} else {
								// In whitelist mode, any other app shows the overlay. Repeated
								// calls only refresh the notification, because the view is added
								// only when not running.
								startProtectionScreen("", "No whitelisted App");
							}
						} else {
							if (blacklistedApps.contains(packageName)) {
								String appName = "";
								try {
									PackageManager packageManager = getPackageManager();
									ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
									String label = applicationInfo.loadLabel(packageManager).toString();

									appName = String.format(getString(R.string.app_is_blacklisted), label);
								} catch (Exception e) {
								}
								startProtectionScreen(appName, "Blacklisted App");
							} else {
								// In blacklist mode, any app not on the list removes the overlay;
								// if it is already gone, only the notification is refreshed.
								stopProtectionScreen("", "No Blacklisted App");
							}
						}
					}
				})
				.start();
	}

	/**
	 * With onlyUpdate true, the notification is reposted through notificationManager, which must
	 * already be set. With false, the service is promoted to the foreground, as onCreate does
	 * once.
	 */
	private void startForeground(boolean onlyUpdate) {
		NotificationCompat.Builder notification = getNotification(this, "widget", "Widget", Notification.Priority.LOW);
		notification.setSmallIcon(!isRunning() ? R.mipmap.ic_off : R.mipmap.ic_on);
		notification.setOngoing(true);
		notification.setShowWhen(false);
		notification.setGroup("Widget");
		notification.setGroupSummary(false);

		if (!reason.isEmpty()) {
			notification.setContentTitle(getString(!isRunning() ? R.string.currently_unprotected : R.string.currently_protected) + " " + reason);
		} else {
			notification.setContentTitle(getString(!isRunning() ? R.string.currently_unprotected : R.string.currently_protected));
		}

		StringBuilder result = new StringBuilder();

		// With quick toggle enabled, tapping the notification sends the toggle broadcast to this
		// package; otherwise it opens MainActivity.
		if (Settings.isQuickToggle(this)) {
			result.append(getString(R.string.press_toggle));
			Intent intent = new Intent(FILTER_TOGGLE_PROTECTION).setPackage(getPackageName());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			notification.setContentIntent(pendingIntent);
		} else {
			result.append(getString(R.string.press));
			Intent intent = new Intent(this, MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			notification.setContentIntent(pendingIntent);
		}

		notification.setContentText(result.toString());

		if (onlyUpdate) {
			notificationManager.notify(ID_FOREGROUND, notification.build());
		} else {
			// Android 14 and later need the foreground service type to be passed here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				startForeground(ID_FOREGROUND, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
			} else {
				startForeground(ID_FOREGROUND, notification.build());
			}
		}
	}

	private void stopAppChecker() {
		appChecker.stop();
	}

	private boolean running = false;

	/**
	 * The view is added only when not already running, so repeated calls only update the reason
	 * and the notification. If anything in the block throws, listeners are sent
	 * ProtectionEvent(false).
	 */
	private synchronized void startProtectionScreen(String reason, String cause) {
		try {
			if (!isRunning()) {
				windowManager.addView(screenOverlay, mWindowsParams);
				setRunning(true);
				tinyDB.putBoolean("screen_protection_real_status", true);
			}
			this.reason = reason;

			startForeground(true);
		} catch (Exception ignored) {
			EventBus.getDefault().post(new ProtectionEvent(false));
		}
	}

	private synchronized void stopProtectionScreen(String reason, String cause) {
		stopProtectionScreen(reason, true, cause);
	}

	/**
	 * With onlyUpdate false, the notification is not refreshed; the service uses this while
	 * stopping. On any exception, the flag and the stored status are still set to false.
	 */
	private synchronized void stopProtectionScreen(String reason, boolean onlyUpdate, String cause) {
		try {
			if (isRunning()) {
				windowManager.removeView(screenOverlay);
				tinyDB.putBoolean("screen_protection_real_status", false);
				setRunning(false);
			}
			this.reason = reason;

			if (onlyUpdate) {
				startForeground(true);
			}
		} catch (Exception ignored) {
			setRunning(false);
			tinyDB.putBoolean("screen_protection_real_status", false);
		}
	}

	/**
	 * The running flag and the start and stop methods share this instance's monitor. The
	 * check-then-add in startProtectionScreen therefore cannot interleave with a stop.
	 */
	public synchronized boolean isRunning() {
		return running;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Called first because a service started with startForegroundService must enter the
		// foreground promptly. isRunning is still false at this point, so the notification starts
		// as unprotected.
		startForeground(false);

		tinyDB = new TinyDB(this);

		EventBus.getDefault().register(this);

		// tinyDB, windowManager and the layout parameters must all exist before
		// startProtectionScreen runs below.
		setupAppChecker();
		setupProtectionScreen();
		setupQuickToggle();

		// If either permission is missing, the service notifies and stops itself without showing
		// the overlay.
		if (Utils.hasDrawOverlayPermission(this)) {
			if (Utils.hasUsageStats(this)) {
				startProtectionScreen("", "Initial Start");
				startAppChecker();
			} else {
				missingPackageStatsPermission();
			}
		} else {
			missingOverlayPermission();
		}
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();

		stopAppChecker();
		stopProtectionScreen("", false, "Destroying Service");

		// After the overlay is removed without a notification update, the main switch is cleared
		// and listeners are told protection is off.
		Settings.setMainSwitchKey(this, false);
		EventBus.getDefault().post(new ProtectionEvent(false));

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; it is ignored here so the rest of teardown completes.
		try {
			unregisterReceiver(actionScreenChange);
		} catch (IllegalArgumentException ignored) {
		}
		try {
			unregisterReceiver(actionToggleProtection);
		} catch (IllegalArgumentException ignored) {
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		// Depending on the message, the service reloads the lists, refreshes the notification, or
		// re-runs the checker's listener for the current app.
		if (event.message.equals("event_update_trusted_apps")) {
			whitelistedApps = Settings.getWhitelistedApps(this);
			blacklistedApps = Settings.getBlacklistedApps(this);
		} else if (event.message.equals("event_update_foreground_service")) {
			startForeground(true);
		} else if (event.message.equals("event_update_force_update")) {
			if (appChecker != null) {
				appChecker.callPackageListener();
			}
		} else if (event.message.equals("event_update_whitelist_mode")) {
			// The local keeps the old mode. Going from whitelist to blacklist removes the overlay,
			// and going from blacklist to whitelist adds it, matching each mode's default.
			// callPackageListener then checks the current app under the new mode.
			boolean isWhitelistMode = this.isWhitelistMode;
			boolean isWhitelistModeUpdate = Settings.isWhitelistMode(this);

			this.isWhitelistMode = isWhitelistModeUpdate;

			if (isWhitelistMode && !isWhitelistModeUpdate) {
				stopProtectionScreen(reason, "App now in blacklist mode");
			} else if (!isWhitelistMode && isWhitelistModeUpdate) {
				startProtectionScreen(reason, "App now in whitelist mode");
			}
			if (appChecker != null) {
				appChecker.callPackageListener();
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public synchronized void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Removes the overlay without a notification update, drops the foreground notification and
	 * ends the service.
	 */
	public void stopService() {
		stopProtectionScreen("", false, "Stopping Service");
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Local binder that gives clients in the same process the service instance.
	 */
	public class BackgroundServiceBinder extends Binder {
		public BackgroundService getService() {
			return BackgroundService.this;
		}
	}
}
