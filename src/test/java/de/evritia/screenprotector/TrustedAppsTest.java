/*
 * Tests the TrustedApps screen against four installed apps, one of which is a system app. App
 * loading runs through AsyncTask, whose executor is replaced so that each load waits in the loads
 * list until load runs it; this lets a test look at the screen while loading is still pending.
 * rows measures and lays out the RecyclerView tall enough to build every row, and titles and tap
 * find rows by their title. The tests cover the sections, the list-mode radio buttons, trusting
 * apps while the service runs, refused Google apps, the usage access dialog, and search with back
 * handling.
 */
package de.evritia.screenprotector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class TrustedAppsTest extends AppTest {

  /** App loads wait here until the test runs them. */
  private final List<Runnable> loads = new ArrayList<>();

  @Before
  public void installApps() {
    // Three user apps and one system app; the system app only appears once system apps are
    // switched on.
    install("com.example.maps", "Maps", false);
    install("com.example.chat", "Chat", false);
    install("com.android.systemui", "System UI", true);
    install("com.android.vending", "Play Store", false);
    // Queued tasks only run when load drains the list.
    ShadowPausedAsyncTask.overrideExecutor(loads::add);
  }

  private TrustedApps open() {
    TrustedApps activity = Robolectric.buildActivity(TrustedApps.class).setup().get();
    load();
    return activity;
  }

  private void load() {
    while (!loads.isEmpty()) {
      // Runs the tasks in order, and a task queued while the loop runs is run by the same loop.
      loads.remove(0).run();
    }
    // Runs the work the tasks posted to the main looper, such as showing their results.
    idle(0);
  }

  private List<View> rows(TrustedApps activity) {
    RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
    // An exact height of 20000 pixels makes the RecyclerView lay out every row at once, so
    // getChildAt sees all rows and not only the ones that would be visible.
    recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
    recyclerView.layout(0, 0, 1080, 20000);
    List<View> rows = new ArrayList<>();
    for (int i = 0; i < recyclerView.getChildCount(); i++) {
      rows.add(recyclerView.getChildAt(i));
    }
    return rows;
  }

  private List<String> titles(TrustedApps activity) {
    List<String> titles = new ArrayList<>();
    for (View row : rows(activity)) {
      titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
    }
    return titles;
  }

  private void tap(TrustedApps activity, String label) {
    for (View row : rows(activity)) {
      if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(label)) {
        // Clicks every row with that label, and clicks nothing when no row matches.
        row.findViewById(R.id.clickArea).performClick();
      }
    }
    // Runs the work the click posted to the main looper.
    idle(0);
  }

  /** The panel's slide ends in a later frame's draw, which Robolectric doesn't run by itself. */
  private void settle(SlidingUpPanelLayout panel) {
    // Fifty frames of 16 ms give 800 ms of fake time for the slide to finish, and computeScroll
    // does the step that each frame's draw would do.
    for (int frame = 0; frame < 50; frame++) {
      idle(16);
      panel.computeScroll();
    }
  }

  @Test
  public void loadsAppsIntoSections() {
    tinyDB.putListString("trusted_apps", list("com.example.maps"));
    // Built without calling load, so the loading text can be checked while the load is still
    // queued.
    TrustedApps activity = Robolectric.buildActivity(TrustedApps.class).setup().get();
    TextView loading = activity.findViewById(R.id.mLoadingText);
    assertEquals("Loading apps...", loading.getText().toString());
    assertEquals(View.VISIBLE, loading.getVisibility());

    load();
    assertEquals(View.GONE, loading.getVisibility());
    // The trusted app appears under its header and the others follow sorted by label, including
    // this app itself, while the system app stays hidden.
    assertEquals(list("Whitelist", "Maps", "Other apps", "Chat", "Play Store", "Screen Protector"),
        titles(activity));

    // Turning system apps on queues a new load.
    activity.findViewById(R.id.systemApps).performClick();
    load();
    assertTrue(titles(activity).contains("System UI"));

    SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
    // The swipe's spinner calls the listener when its animation ends, which Robolectric doesn't draw.
    ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    // A refresh shows the loading text again and queues exactly one load, which has not run yet.
    assertEquals(View.VISIBLE, loading.getVisibility());
    assertEquals(1, loads.size());
  }

  @Test
  public void radioButtonsSetTheModeForTheRunningService() {
    // The service is started first, so the mode change acts on a running service.
    startBackgroundService();
    TrustedApps activity = open();
    RadioButton white = activity.findViewById(R.id.radioWhite);
    RadioButton black = activity.findViewById(R.id.radioBlack);
    // Whitelist mode is the default.
    assertTrue(white.isChecked());

    // Switching to blacklist mode with nothing blacklisted removes the overlay.
    black.performClick();
    assertFalse(tinyDB.getBoolean("trusted_apps_is_whitelist_mode", true));
    assertFalse(white.isChecked());
    assertTrue(overlays().isEmpty());

    // A tap on the whitelist row, and not on its radio button, switches back too; the other button
    // unchecks and the overlay returns.
    activity.findViewById(R.id.whitelist).performClick();
    assertTrue(tinyDB.getBoolean("trusted_apps_is_whitelist_mode", false));
    assertFalse(black.isChecked());
    assertEquals(1, overlays().size());
  }

  @Test
  public void tapOnRowEditsTheListsThatTheServiceUses() {
    startBackgroundService();
    TrustedApps activity = open();
    // Trusting Maps stores it, and with Maps in front no overlay remains.
    tap(activity, "Maps");
    assertEquals("Maps is now trusted", ShadowToast.getTextOfLatestToast());
    assertEquals(list("com.example.maps"), tinyDB.getListString("trusted_apps"));
    bringToFront("com.example.maps");
    assertTrue(overlays().isEmpty());

    tap(activity, "Maps");
    assertEquals("Maps is no longer trusted", ShadowToast.getTextOfLatestToast());
    assertTrue(tinyDB.getListString("trusted_apps").isEmpty());
    // Chat comes to the front first so the next poll sees a change, because AppChecker only
    // reports a package that differs from the last one.
    bringToFront("com.example.chat");
    bringToFront("com.example.maps");
    assertEquals(1, overlays().size());
  }

  @Test
  public void googleAppsAreRefused() {
    // Installed and stored as trusted before the screen opens, so it is listed in the whitelist
    // section.
    install("com.google.android.gms", "Google Play services", false);
    tinyDB.putListString("trusted_apps", list("com.google.android.gms"));
    TrustedApps activity = open();
    tap(activity, "Google Play services");
    // The tap is refused with a toast, and the stored list keeps the app.
    assertEquals("Google Play services can't be removed", ShadowToast.getTextOfLatestToast());
    assertEquals(list("com.google.android.gms"), tinyDB.getListString("trusted_apps"));

    // Blacklist mode reloads the list, so load has to run before the tap.
    activity.findViewById(R.id.radioBlack).performClick();
    load();
    tap(activity, "Play Store");
    assertEquals("Play Store can't be blacklisted", ShadowToast.getTextOfLatestToast());
    assertTrue(tinyDB.getListString("blacklisted_apps").isEmpty());
  }

  @Test
  public void withoutUsageAccessTapShowsDialog() {
    // Overlay permission is granted but usage access is denied.
    grant(true, false);
    TrustedApps activity = open();
    tap(activity, "Maps");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertTrue(tinyDB.getListString("trusted_apps").isEmpty());
    // The positive button leads to the usage access settings screen.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(0);
    assertEquals("android.settings.USAGE_ACCESS_SETTINGS",
        shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void searchFiltersAndBackStepsOut() {
    TrustedApps activity = open();
    EditText searchbar = activity.findViewById(R.id.searchbar);
    // Matching ignores case, and the results start with a count header.
    searchbar.setText("MAPS");
    assertEquals(list("1 apps found", "Maps"), titles(activity));
    // Package names match as well as labels.
    searchbar.setText("vending");
    assertEquals(list("1 apps found", "Play Store"), titles(activity));
    searchbar.setText("nothing like it");
    // With no match there are no rows at all, not even the header.
    assertTrue(titles(activity).isEmpty());

    activity.findViewById(R.id.clear).performClick();
    assertEquals("", searchbar.getText().toString());
    // Clearing the search brings back every row, headers included.
    assertEquals(5, titles(activity).size());

    searchbar.setText("maps");
    SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
    // The menu opens the sliding panel.
    activity.findViewById(R.id.mMenu).performClick();
    settle(panel);
    assertEquals(PanelState.EXPANDED, panel.getPanelState());
    // Back steps out one level at a time: first the panel collapses, then focus leaves the search
    // bar, then the text clears, and only after that does the activity finish.
    activity.onBackPressed();
    settle(panel);
    assertEquals(PanelState.COLLAPSED, panel.getPanelState());
    assertEquals("maps", searchbar.getText().toString());
    searchbar.requestFocus();
    activity.onBackPressed();
    assertFalse(searchbar.hasFocus());
    assertEquals("maps", searchbar.getText().toString());
    activity.onBackPressed();
    assertEquals("", searchbar.getText().toString());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backClearsTheSearchWhileAppsReload() {
    TrustedApps activity = open();
    EditText searchbar = activity.findViewById(R.id.searchbar);
    searchbar.setText("maps");
    // The reload is queued but has not run when back is pressed.
    activity.findViewById(R.id.systemApps).performClick();
    activity.onBackPressed();
    // Back clears the search at once, even while the load is still waiting.
    assertEquals("", searchbar.getText().toString());
    load();
    // Once loaded, the list is unfiltered and includes the system app.
    assertTrue(titles(activity).containsAll(list("Maps", "Chat", "System UI")));
  }
}
