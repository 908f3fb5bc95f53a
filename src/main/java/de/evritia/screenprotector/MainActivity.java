/*
 * Lets the user turn screen protection on and off and choose what a tap on the notification does.
 * The main switch's listener first checks overlay permission, then usage access, and opens the
 * matching settings screen for the first one missing, putting the switch back to off. With both
 * granted it starts BackgroundService in the foreground, stores the main_switch key and binds to
 * the service. Binding also happens in onStart when the stored key is on, and when an
 * event_bind_service message arrives. onStop unregisters from EventBus and unbinds, and the bound
 * flag keeps bind and unbind calls paired.
 */
package de.evritia.screenprotector;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import de.evritia.screenprotector.service.BackgroundService;
import de.evritia.screenprotector.utils.BasicActivity;
import de.evritia.screenprotector.utils.TinyDB;
import de.evritia.screenprotector.utils.Utils;
import de.evritia.screenprotector.utils.event.MessageEvent;
import de.evritia.screenprotector.utils.event.ProtectionEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Start screen: turns the protection on and off, sets what the notification tap does and opens
 * the trusted apps.
 */
public class MainActivity extends BasicActivity {

  private SwitchCompat mainSwitch;
  /**
   * Set only while connected through the binder, and null before connecting, after a disconnect or
   * after unbinding, so the off path must check it before use.
   */
  private BackgroundService backgroundService;
  /**
   * True only after bindService returned true; it keeps a second bind from being made and keeps
   * unbindService from running for a connection that was never made.
   */
  private boolean bound = false;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      backgroundService = ((BackgroundService.BackgroundServiceBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      backgroundService = null;
    }
  };

  private final CompoundButton.OnCheckedChangeListener mainSwitchListener = (button, checked) -> {
    // Turning off stops the service through the binder when connected, then unbinds so the
    // activity no longer holds a connection to it.
    if (!checked) {
      if (backgroundService != null) {
        backgroundService.stopService();
      }
      unbindBackgroundService();
    } else if (!Utils.hasDrawOverlayPermission(this)) {
      startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName())));
      // Resets the switch through setMainSwitch, so it no longer shows protection as on and the
      // listener does not run a second time.
      setMainSwitch(false);
    } else if (!Utils.hasUsageStats(this)) {
      startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
      setMainSwitch(false);
    } else {
      // The service is started before binding because bindService is called with flags 0, and
      // without BIND_AUTO_CREATE a bind alone does not create the service.
      ContextCompat.startForegroundService(this, new Intent(this, BackgroundService.class));
      Settings.setMainSwitchKey(this, true);
      bindBackgroundService();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    TinyDB tinyDB = new TinyDB(this);

    mainSwitch = findViewById(R.id.mainSwitch);
    // Shows the stored state without firing the listener, so opening the screen never starts or
    // stops the service.
    setMainSwitch(Settings.getMainSwitchKey(this));

    SwitchCompat quickToggle = findViewById(R.id.quickToggle);
    quickToggle.setChecked(Settings.isQuickToggle(this));
    quickToggle.setOnCheckedChangeListener((button, checked) -> {
      tinyDB.putBoolean("quick_toggle", checked);
      // Writes the value first and then tells subscribers to refresh the foreground notification;
      // apply updates memory at once, so they read the new value.
      EventBus.getDefault().post(new MessageEvent("event_update_foreground_service"));
    });

    findViewById(R.id.trustedApps).setOnClickListener(
        v -> startActivity(new Intent(this, TrustedApps.class)));
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registering here and unregistering in onStop means this activity only gets events while it
    // is visible.
    EventBus.getDefault().register(this);
    if (Settings.getMainSwitchKey(this)) {
      bindBackgroundService();
    }
  }

  @Override
  protected void onStop() {
    EventBus.getDefault().unregister(this);
    // Unbinding does not stop a service that was started, so protection keeps running after the
    // screen is closed.
    unbindBackgroundService();
    super.onStop();
  }

  /**
   * Shows the state without running the switch's listener.
   */
  private void setMainSwitch(boolean checked) {
    mainSwitch.setOnCheckedChangeListener(null);
    mainSwitch.setChecked(checked);
    mainSwitch.setOnCheckedChangeListener(mainSwitchListener);
  }

  private void bindBackgroundService() {
    if (!bound) {
      // The result is kept, so a bind that failed is tried again on the next call.
      bound = bindService(new Intent(this, BackgroundService.class), connection, 0);
    }
  }

  private void unbindBackgroundService() {
    if (bound) {
      unbindService(connection);
      bound = false;
      // Cleared here because onServiceDisconnected is not called for an unbind the activity makes
      // itself.
      backgroundService = null;
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onProtectionEvent(ProtectionEvent event) {
    // Runs on the main thread, which the switch update needs.
    setMainSwitch(event.enabled);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(MessageEvent event) {
    // Other messages, such as the one this activity posts for the quick toggle, are ignored here.
    if (event.message.equals("event_bind_service")) {
      bindBackgroundService();
    }
  }
}
