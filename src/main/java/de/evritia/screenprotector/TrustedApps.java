/*
 * Lists every installed app so the user can mark apps as trusted (whitelist mode) or blocked
 * (blacklist mode), and saves each change right away. A background Search task loads and sorts the
 * installed applications, splits them into a section for apps already on the active list and a
 * section for the rest, and hands an Adapter to the screen. The Adapter's Filter narrows rows by
 * the search text and writes that text into searchString, which designRow then reads to highlight
 * matches. Tapping a row calls trust, which edits whitelistedApps or blacklistedApps, saves both
 * lists through TinyDB and posts an EventBus message. The sliding panel switches modes and
 * system-app visibility, and each switch starts a fresh Search.
 */
package de.evritia.screenprotector;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import de.evritia.screenprotector.utils.BasicActivity;
import de.evritia.screenprotector.utils.CustomDialog;
import de.evritia.screenprotector.utils.TinyDB;
import de.evritia.screenprotector.utils.Utils;
import de.evritia.screenprotector.utils.event.MessageEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class TrustedApps extends BasicActivity {

  /**
   * Null while a Search is running, from onPreExecute until onPostExecute; the search handlers
   * check for null before filtering.
   */
  private Adapter mAdapter;
  private EditText searchbar;
  private RecyclerView recyclerView;
  private SlidingUpPanelLayout sliding_layout;
  private SwipeRefreshLayout swipeRefreshLayout;
  private TextView mLoadingText;
  private Search mSearch;

  /**
   * Written by the Filter's performFiltering as the trimmed, lower-cased query and read by
   * designRow, so row highlighting always follows the most recent filter run.
   */
  private String searchString = "";
  /**
   * Package names taken from Settings in onCreate, changed in place by trust and saved by
   * updateChanges; Search reads them to decide which section each app goes into.
   */
  private ArrayList<String> whitelistedApps = new ArrayList<>();
  private ArrayList<String> blacklistedApps = new ArrayList<>();
  /**
   * Sorted installed-app list kept from the first Search. Later runs copy it rather than asking
   * PackageManager again, so a pull-to-refresh reuses the same app set.
   */
  private List<ApplicationInfo> sortedApps = new ArrayList<>();
  private TinyDB tinyDB;
  private InputMethodManager inputMethodManager;

  /**
   * Cancels any running task first so only one load updates the views. A new Search is created
   * each time because an AsyncTask instance can be executed only once.
   */
  private void searchApps() {
    if (mSearch != null) mSearch.cancel(true);
    mSearch = new Search();
    mSearch.execute();
  }

  /**
   * Wires the sliding settings panel: tapping the faded area collapses it, and the menu button
   * expands it.
   */
  private void settings() {
    sliding_layout = findViewById(R.id.sliding_layout);
    sliding_layout.setFadeOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sliding_layout.setPanelState(PanelState.COLLAPSED);
      }
    });
    SwitchCompat systemApps = findViewById(R.id.switchSystemApps);
    systemApps.setChecked(Settings.isShowSystemApps(this));
    // Stores the new system-app choice, then reloads, because Search reads that setting when it
    // sorts apps into sections.
    systemApps.setOnCheckedChangeListener((buttonView, isChecked) -> {
      tinyDB.putBoolean("show_system_apps", isChecked);
      searchApps();
    });

    // The whole row forwards the tap to the switch, so the switch's change listener runs the same
    // way as a direct tap.
    findViewById(R.id.systemApps).setOnClickListener(v -> systemApps.performClick());

    RadioButton white = findViewById(R.id.radioWhite);
    RadioButton black = findViewById(R.id.radioBlack);

    // The radio buttons are not grouped, so each click handler below unchecks the other one by
    // hand.
    if (Settings.isWhitelistMode(this)) {
      white.setChecked(true);
      black.setChecked(false);
    } else {
      white.setChecked(false);
      black.setChecked(true);
    }

    // Saves the mode, tells listeners through EventBus, and reloads, because both the Adapter's
    // whitelistMode and Search's section split are fixed when they are built.
    white.setOnClickListener(v -> {
      tinyDB.putBoolean("trusted_apps_is_whitelist_mode", true);
      EventBus.getDefault().post(new MessageEvent("event_update_whitelist_mode"));
      black.setChecked(false);
      searchApps();
    });

    black.setOnClickListener(v -> {
      tinyDB.putBoolean("trusted_apps_is_whitelist_mode", false);
      EventBus.getDefault().post(new MessageEvent("event_update_whitelist_mode"));
      white.setChecked(false);
      searchApps();
    });

    findViewById(R.id.whitelist).setOnClickListener(v -> white.performClick());

    findViewById(R.id.blacklist).setOnClickListener(v -> black.performClick());

    findViewById(R.id.mMenu).setOnClickListener(v -> sliding_layout.setPanelState(PanelState.EXPANDED));

    // The bottom inset view is shown only on API 35 and up; the Adapter likewise uses 50dp there
    // and 70dp below as the last row's bottom margin.
    findViewById(R.id.BottomInset).setVisibility((Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) ? View.GONE : View.VISIBLE);
  }

  /**
   * Cancels a running load when the screen closes. doInBackground checks isCancelled between apps
   * and then returns null.
   */
  @Override
  public void finish() {
    super.finish();
    if (mSearch != null) {
      mSearch.cancel(true);
      mSearch = null;
    }
  }

  /**
   * Falls back to a new View when nothing has focus so there is still a view to take a window
   * token from. The search bar loses focus as well as hiding the keyboard.
   */
  protected void hideKeyboard() {
    View focusedView = this.getCurrentFocus();
    if (focusedView == null) {
      focusedView = new View(this);
    }
    searchbar.clearFocus();
    inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
  }

  /**
   * Back steps through one state per press: collapse the panel, then drop search focus, then empty
   * the query, and only then leave the screen.
   */
  @Override
  public void onBackPressed() {
    if (sliding_layout.getPanelState() != PanelState.COLLAPSED) {
      sliding_layout.setPanelState(PanelState.COLLAPSED);
    } else if (searchbar.hasFocus()) {
      searchbar.clearFocus();
    } else if (!searchbar.getText().toString().isEmpty()) {
      searchbar.setText("", TextView.BufferType.EDITABLE);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_trustedapps);
    tinyDB = new TinyDB(this);
    // These lists are changed in place by trust and read by every later Search, so they must be
    // loaded before the first searchApps call below.
    whitelistedApps = Settings.getWhitelistedApps(this);
    blacklistedApps = Settings.getBlacklistedApps(this);
    inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

    mLoadingText = findViewById(R.id.mLoadingText);
    recyclerView = findViewById(R.id.recyclerView);
    recyclerView.setHasFixedSize(true);
    recyclerView.setItemAnimator(null);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(null);
    swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
    swipeRefreshLayout.setColorSchemeColors(Utils.getColorAttribute(this, R.attr.colorAccent));
    swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
        Utils.getColorAttribute(this, R.attr.backgroundCard));
    // Pull-to-refresh runs a new load; onPostExecute turns the spinner off again.
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        searchApps();
      }
    });
    // Runs before searchbar is looked up, and execute calls onPreExecute at once on this thread,
    // which is why onPreExecute checks searchbar for null. recyclerView, mLoadingText and
    // swipeRefreshLayout are already assigned by this point.
    searchApps();

    searchbar = findViewById(R.id.searchbar);
    // The bar stays disabled until onPostExecute sets mAdapter. Back can still clear its text
    // during a reload, so onTextChanged skips the filter while mAdapter is null.
    searchbar.setEnabled(false);
    searchbar.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start,
          int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
        if (mAdapter != null) {
          mAdapter.getFilter().filter(s);
        }
        // The search icon shows only when the field is empty and the clear icon only when it has
        // text, so exactly one of them is visible.
        findViewById(R.id.search).setVisibility(s.toString().isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.clear).setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
      }
    });

    searchbar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes every editor action, so the keyboard action key only hides the
        // keyboard.
        hideKeyboard();
        return true;
      }
    });

    findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideKeyboard();
        if (mAdapter != null) {
          // Applies the trimmed text only when it is not blank; live filtering already happens in
          // onTextChanged, so this mostly just closes the keyboard.
          String query = searchbar.getText().toString().trim();
          if (!query.isEmpty()) {
            mAdapter.getFilter().filter(query);
          }
        }
      }
    });

    findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mAdapter != null) {
          // Emptying the text fires onTextChanged, which filters with an empty query and so brings
          // back the full sectioned list.
          searchbar.setText("", TextView.BufferType.EDITABLE);
        }
      }
    });

    findViewById(R.id.mBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    } );

    settings();
  }

  /**
   * Saves both lists in full, whichever mode is active, and then posts an event so other listeners
   * reload the trusted apps.
   */
  public void updateChanges() {
    tinyDB.putListString("trusted_apps", whitelistedApps);
    tinyDB.putListString("blacklisted_apps", blacklistedApps);

    EventBus.getDefault().post(new MessageEvent("event_update_trusted_apps"));
  }

  /**
   * One installed app together with its on-list flags. The flags are changed by trust so a rebound
   * row shows the current lock state without reloading.
   */
  private static class App {

    private final String appName;
    private final Drawable drawable;
    private final String pkgName;
    private boolean whitelisted;
    private boolean blacklisted;

    /**
     * The label and icon are loaded once here, on Search's background thread, so binding a row
     * only reads fields. An exception thrown here is caught in doInBackground and that app is left
     * out.
     */
    private App(Context context, ApplicationInfo app, boolean whitelisted, boolean blacklisted) {

      // Initialise Vars
      this.pkgName = app.packageName;
      this.appName = Utils.getAppName(context, app.packageName);
      this.drawable = context.getPackageManager().getApplicationIcon(app);
      this.whitelisted = whitelisted;
      this.blacklisted = blacklisted;
    }

    private Drawable getIcon() {
      return drawable;
    }

    private String getLabel() {
      return appName;
    }

    private String getPackageName() {
      return pkgName;
    }

    private boolean isWhitelisted() {
      return whitelisted;
    }

    private void setWhitelisted(boolean b) {
      whitelisted = b;
    }

    public boolean isBlacklisted() {
      return blacklisted;
    }

    public void setBlacklisted(boolean b) {
      blacklisted = b;
    }
  }

  /**
   * Shows headers and app rows from one flat list. allItems keeps the full sectioned list from
   * Search, and filteredItems holds what is shown now, either allItems itself or a filtered copy.
   */
  private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
      implements Filterable {

    private final LayoutInflater mInflater;
    /**
     * Read once when the adapter is built, so a mode change needs a new adapter, which is why the
     * radio handlers call searchApps.
     */
    private final boolean whitelistMode;
    private final int top;
    private final int side;
    private final float elevation;
    private final int bottom;
    private ArrayList<Item> filteredItems;
    private ArrayList<Item> allItems;

    private Adapter(Context context, ArrayList<Item> itemsList) {

      // Initialise Vars
      this.allItems = itemsList;
      this.filteredItems = allItems;
      this.mInflater = LayoutInflater.from(context);
      this.whitelistMode = Settings.isWhitelistMode(context);
      // Converted to pixels once here: 30dp top margin for headers, 8.5dp side margins, 3dp
      // elevation, and a bottom margin for the last row that depends on the API level.
      this.top = Utils.dpToInt(context, 30);
      this.side = Utils.dpToInt(context, 8.5);
      this.elevation = Utils.dpToInt(context, 3);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) this.bottom = Utils.dpToInt(context, 50);
      else this.bottom = Utils.dpToInt(context, 70);
    }

    /**
     * Fills one row and connects its clicks to trust. The row's look depends on its item flags,
     * its adapter position and the current searchString.
     */
    private void designRow(final Item item, final RowViewHolder holder) {

      // Get App
      final App app = item.getApp();

      SpannableString summary = new SpannableString(app.getLabel());
      // Colours only the first match. The index comes from a lower-cased copy and is applied to
      // the original label; for example, with label "Maps" and query "ap", it spans characters 1
      // to 3.
      if (!searchString.isEmpty() && app.getLabel().toLowerCase().contains(searchString)) {
        int startPos = app.getLabel().toLowerCase().indexOf(searchString);
        summary.setSpan(
            new ForegroundColorSpan(
                Utils.getColorAttribute(TrustedApps.this, R.attr.colorAccent)),
            startPos, startPos + searchString.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      SpannableString subtitle = new SpannableString(app.getPackageName());
      if (!searchString.isEmpty() &&
          app.getPackageName().toLowerCase().contains(searchString)) {
        int startPos = app.getPackageName().toLowerCase().indexOf(searchString);
        subtitle.setSpan(
            new ForegroundColorSpan(
                Utils.getColorAttribute(TrustedApps.this, R.attr.colorAccent)),
            startPos, startPos + searchString.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      holder.icon.setImageDrawable(app.getIcon());
      holder.title.setText(summary);
      holder.subtitle.setText(subtitle);

      // In whitelist mode a listed app shows the unlock icon; in blacklist mode a listed app shows
      // the lock icon. Every other app shows the opposite icon.
      if (whitelistMode) {
        holder.lock.setImageResource(app.isWhitelisted() ? R.drawable.vector_unlock
            : R.drawable.vector_lock);
      } else {
        holder.lock.setImageResource(app.isBlacklisted() ? R.drawable.vector_lock
            : R.drawable.vector_unlock);
      }
      // The last row of a section gets the rounded bottom background and no divider. While
      // searching there is only one section, so the final adapter position counts as last as well.
      holder.itemView.setBackgroundResource(
          (item.isLast() || (!(searchString.isEmpty()) && holder.getAdapterPosition() == getItemCount() - 1)) ? R.drawable.item_bottom
              : R.drawable.item_middle);
      holder.divider.setVisibility(
          (item.isLast() || (!(searchString.isEmpty()) && holder.getAdapterPosition() == getItemCount() - 1)) ? View.INVISIBLE
              : View.VISIBLE);
      // Only the final adapter position gets the large bottom margin. Every other row is reset to
      // 0, which matters because row views are recycled.
      setBottomMargin(holder.itemView,
          (holder.getAdapterPosition() >= getItemCount() - 1) ? bottom : 0);
      holder.clickArea.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          trust(app, holder);
        }
      });

      holder.lock.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          trust(app, holder);
        }
      });
    }

    /**
     * Builds new LinearLayout params each time, so all margins are reset: sides to the 8.5dp
     * value, top to 0 and bottom to the given amount.
     */
    private void setBottomMargin(View v, int bottomMargin) {
      LinearLayout.LayoutParams newParam = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      newParam.setMargins(side, 0, side, bottomMargin);
      v.setLayoutParams(newParam);
    }

    private void setTopMargin(View v, int topMargin) {
      LinearLayout.LayoutParams newParam = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      newParam.setMargins(side, topMargin, side, 0);
      v.setLayoutParams(newParam);
    }

    /**
     * Toggles the app on the list for the active mode, then updates the flag, the icon and the
     * saved lists. Without usage-stats access it only offers the system usage-access settings
     * screen, and a failed launch shows an error toast.
     */
    private void trust(App app, RowViewHolder holder) {
      if (!Utils.hasUsageStats(TrustedApps.this)) {
        final CustomDialog dialog = new CustomDialog(TrustedApps.this)
            .setTitle(getString(R.string.missing_permission))
            .setMessage(getString(R.string.permission_trusted_apps))
            .setPositiveButton(getString(R.string.permit),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(
                      DialogInterface dialog,
                      int which) {
                    try {
                      startActivity(new Intent(
                          "android.settings.USAGE_ACCESS_SETTINGS"));
                    } catch (Exception e) {
                      Toast.makeText(TrustedApps.this,
                          getString(R.string.error_occurred),
                          Toast.LENGTH_SHORT).show();
                    }
                  }
                })
            .setNegativeButton(getString(android.R.string.cancel), null);
        dialog.show();
      } else {
        //Whitelist Mode
        if (whitelistMode) {
          //Remove from List
          if (app.isWhitelisted()) {
            // Do not allow removing package from certain apps e.g. Google Play
            if (app.getPackageName().equals("com.android.vending") ||
                app.getPackageName().equals("com.google.android.gms")) {
              // These two packages can never be removed from the whitelist. The return happens
              // before any list or flag changes.
              Toast.makeText(TrustedApps.this,
                      String.format(
                          TrustedApps.this.getString(
                              R.string.error_trusted_apps),
                          app.appName),
                      Toast.LENGTH_SHORT)
                  .show();
              return;
            }

            //Remove Package From Array
            if (whitelistedApps.remove(app.getPackageName())) {
              app.setWhitelisted(false);
              holder.lock.setImageResource(R.drawable.vector_lock);
              Toast.makeText(TrustedApps.this,
                      String.format(
                          TrustedApps.this.getString(
                              R.string.removed_trusted_apps),
                          app.appName),
                      Toast.LENGTH_SHORT)
                  .show();
              TrustedApps.this.updateChanges();

              // Changing this app's own package posts an extra force-update event on top of the
              // one updateChanges already posted.
              if (app.getPackageName().equals(TrustedApps.this.getPackageName()))
                EventBus.getDefault().post(new MessageEvent("event_update_force_update"));
            }
          }
          //Add to List
          else if (whitelistedApps.contains(app.getPackageName()) || whitelistedApps.add(
              app.getPackageName())) {
            // Reached when the name was already present or was just appended. Checking contains
            // first keeps duplicates out, and ArrayList.add always returns true, so this branch
            // always runs once it is reached.
            app.setWhitelisted(true);
            holder.lock.setImageResource(R.drawable.vector_unlock);
            Toast.makeText(TrustedApps.this,
                    String.format(
                        TrustedApps.this.getString(
                            R.string.added_trusted_apps),
                        app.appName),
                    Toast.LENGTH_SHORT)
                .show();
            TrustedApps.this.updateChanges();

            if (app.getPackageName().equals(TrustedApps.this.getPackageName()))
              EventBus.getDefault().post(new MessageEvent("event_update_force_update"));
          }
        }
        //Blacklist Mode
        else {
          //Remove from List
          if (app.isBlacklisted()) {
            // Same as in whitelist mode: a name that is not in the list leads to no change at all.
            if (blacklistedApps.remove(app.getPackageName())) {
              app.setBlacklisted(false);
              holder.lock.setImageResource(R.drawable.vector_unlock);
              Toast.makeText(TrustedApps.this,
                      String.format(
                          TrustedApps.this.getString(
                              R.string.removed_blacklisted_apps),
                          app.appName),
                      Toast.LENGTH_SHORT)
                  .show();
              TrustedApps.this.updateChanges();

              if (app.getPackageName().equals(TrustedApps.this.getPackageName()))
                EventBus.getDefault().post(new MessageEvent("event_update_force_update"));
            }
          }
          //Add to List
          else {
            // Do not allow blacklisting package for certain apps e.g. Google Play
            if (app.getPackageName().equals("com.android.vending") ||
                app.getPackageName().equals("com.google.android.gms")) {
              // The same two packages can never be added to the blacklist, so the check sits on
              // the add path here instead of the remove path.
              Toast.makeText(TrustedApps.this,
                      String.format(
                          TrustedApps.this.getString(
                              R.string.error_blacklisted_apps),
                          app.appName),
                      Toast.LENGTH_SHORT)
                  .show();
              return;
            }
            if (blacklistedApps.contains(app.getPackageName()) || blacklistedApps.add(
                app.getPackageName())) {
              app.setBlacklisted(true);
              holder.lock.setImageResource(R.drawable.vector_lock);
              Toast.makeText(TrustedApps.this,
                      String.format(
                          TrustedApps.this.getString(
                              R.string.added_blacklisted_apps),
                          app.appName),
                      Toast.LENGTH_SHORT)
                  .show();
              TrustedApps.this.updateChanges();

              if (app.getPackageName().equals(TrustedApps.this.getPackageName()))
                EventBus.getDefault().post(new MessageEvent("event_update_force_update"));
            }
          }
        }
      }
    }

    @Override
    public Filter getFilter() {
      // A new Filter is built on each call. Filtering runs off the main thread and publishResults
      // runs on it, and a new request cancels earlier pending ones.
      return new Filter() {

        @Override
        protected FilterResults performFiltering(
            CharSequence filterString) {
          // Written here on the filter thread before designRow reads it on the main thread. The
          // search-button path already trims its query, and this trims again for the live text.
          searchString = filterString.toString().trim().toLowerCase();

          ArrayList<Item> set;
          // An empty query shows allItems itself, with the original section headers and last
          // flags.
          if (searchString.isEmpty()) {
            set = allItems;
          } else {
            set = new ArrayList<>();
            // Only rows are checked and headers are dropped. A row matches when its lower-cased
            // label or package name contains the query.
            for (Item item : allItems) {
              if (item.isRow() &&
                  (item.getApp().getLabel()
                      .toLowerCase()
                      .contains(searchString) ||
                      item.getApp()
                          .getPackageName()
                          .toLowerCase()
                          .contains(searchString))) {
                set.add(item);
              }
            }
            // The count is taken before the header is inserted. For example, 3 matching rows give
            // the header "3" and 4 items in total; no matches give an empty list with no header.
            if (!set.isEmpty()) {
              set.add(0, Item.createHeader(String.format(
                  Locale.getDefault(),
                  TrustedApps.this.getString(R.string.apps_found),
                  String.valueOf(set.size()))));
            }
          }
          FilterResults filterResults = new FilterResults();
          filterResults.values = set;
          return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint,
            FilterResults results) {
          // The cast holds because performFiltering always stores an ArrayList<Item>.
          // notifyDataSetChanged redraws every row so highlights and last-row margins update.
          filteredItems = (ArrayList<Item>) results.values;
          notifyDataSetChanged();
        }
      };
    }

    @Override
    public int getItemCount() {
      return this.filteredItems.size();
    }

    @Override
    public int getItemViewType(int position) {
      // Returns the Type's int value, which equals ID_Header or ID_ROW and so selects the holder
      // built in onCreateViewHolder.
      Item item = this.filteredItems.get(position);
      return item.getType()
          .toInt();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      final Item item = this.filteredItems.get(position);
      // Every item, header or row, gets the same elevation.
      viewHolder.itemView.setElevation(elevation);
      switch (this.getItemViewType(position)) {
        case Item.ID_Header:
          final HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
          headerViewHolder.title.setText(item.getTitle());
          // Headers get a top margin and no bottom margin, which separates sections.
          setTopMargin(headerViewHolder.itemView, top);
          break;
        case Item.ID_ROW:
          final RowViewHolder rowViewHolder = (RowViewHolder) viewHolder;
          this.designRow(item, rowViewHolder);
          break;
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
      // Any type value other than the two IDs is rejected with an exception.
      switch (type) {
        case Item.ID_Header:
          return new HeaderViewHolder(this.mInflater.inflate(R.layout.adapter_apps_header,
              viewGroup, false));
        case Item.ID_ROW:
          return new RowViewHolder(this.mInflater.inflate(R.layout.adapter_apps_row,
              viewGroup, false));
      }
      throw new IllegalArgumentException("Invalid ViewType");
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

      private final TextView title;

      private HeaderViewHolder(View v) {
        super(v);
        title = v.findViewById(R.id.title);
      }
    }

    private class RowViewHolder extends RecyclerView.ViewHolder {

      private final View divider;
      private final ImageView icon;
      private final ImageView lock;
      private final TextView subtitle;
      private final TextView title;
      private final LinearLayout clickArea;

      private RowViewHolder(View v) {
        super(v);
        this.lock = v.findViewById(R.id.lock);
        this.icon = v.findViewById(R.id.icon);
        this.title = v.findViewById(R.id.title);
        this.subtitle = v.findViewById(R.id.subtitle);
        this.divider = v.findViewById(R.id.divider);
        this.clickArea = v.findViewById(R.id.clickArea);
      }
    }
  }

  /**
   * One entry in the flat adapter list: a header has a title, and a row has an App. Only the
   * factory methods set the type, so each item is one or the other.
   */
  private static class Item {

    private static final int ID_Header = 0;
    private static final int ID_ROW = 1;
    private App app;
    private String title;
    private Type type;
    /**
     * Set by Search on the final row of each section. Headers never set it.
     */
    private boolean last = false;

    private static Item createHeader(String title) {
      Item item = new Item();
      item.type = Type.Header;
      item.title = title;
      return item;
    }

    private static Item createRow(App app) {
      Item item = new Item();
      item.type = Type.Row;
      item.app = app;
      return item;
    }

    private App getApp() {
      return app;
    }

    private String getTitle() {
      return title;
    }

    private Type getType() {
      return type;
    }

    private boolean isHeader() {
      return type == Type.Header;
    }

    private boolean isLast() {
      return last;
    }

    private boolean isRow() {
      return type == Type.Row;
    }

    private enum Type {
      /**
       * These numbers must equal ID_Header and ID_ROW, because getItemViewType returns toInt and
       * the adapter switches on the constants.
       */
      Header(0), Row(1);

      private final int value;

      Type(int value) {
        this.value = value;
      }

      public int toInt() {
        return value;
      }
    }
  }

  /**
   * Builds the sectioned item list off the main thread, reports percent progress into
   * mLoadingText, and installs the result as the new adapter.
   */
  private class Search extends AsyncTask<Void, String, Adapter> {

    private final ArrayList<Item> selected = new ArrayList<>();
    private final ArrayList<Item> withSystem = new ArrayList<>();
    private final ArrayList<Item> nonSystem = new ArrayList<>();

    /**
     * The first run queries PackageManager, sorts by display name and keeps the sorted list. Later
     * runs get a copy of that list, so the loop below works on its own list.
     */
    private List<ApplicationInfo> getApps() {
      List<ApplicationInfo> apps = new ArrayList<>(sortedApps);
      if (apps.isEmpty()) {
        final PackageManager pm = getPackageManager();
        apps = pm.getInstalledApplications(0);
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));
        sortedApps = apps;
      }
      return apps;
    }

    @Override
    protected Adapter doInBackground(Void... params) {
      List<ApplicationInfo> apps = getApps();

      PackageManager pkgManager = getPackageManager();
      App app;
      // Both settings are read once per run, so a change made during a run shows only after the
      // reload it triggers.
      boolean whitelistMode = Settings.isWhitelistMode(TrustedApps.this);
      int progress = 0;
      int max = apps.size();
      boolean showSystemApps = Settings.isShowSystemApps(TrustedApps.this);
      for (ApplicationInfo info : apps) {
        if (isCancelled()) {
          break;
        }
        try {
          app = new App(TrustedApps.this,
              info,
              whitelistedApps.contains(info.packageName),
              blacklistedApps.contains(info.packageName));
          // Apps on the active mode's list go into selected whether or not they are system apps.
          // Every other app goes into nonSystem, which also takes system apps when showSystemApps
          // is set. For example, in whitelist mode a whitelisted system app always appears.
          if (!whitelistMode || !app.isWhitelisted()) {
            if (whitelistMode || !app.isBlacklisted()) {
              if (Utils.PackageUtils.isSystemApp(pkgManager, info)) {
                if (showSystemApps) {
                  nonSystem.add(Item.createRow(app));
                }
              } else {
                nonSystem.add(Item.createRow(app));
              }
            } else {
              selected.add(Item.createRow(app));
            }
          } else {
            selected.add(Item.createRow(app));
          }
        } catch (Exception e) {
        }
        // The count is bumped even for skipped or failed apps, so progress reaches 100%. For
        // example, the 13th of 50 apps gives 13/50 = 0.26, shown as "26%". With no apps the loop
        // never runs, so there is no division.
        publishProgress(Math.round(((double) ++progress / max) * 100) + "%");
      }
      // Cancelled runs return before building an adapter. AsyncTask then calls onCancelled instead
      // of onPostExecute, so the null never reaches it.
      if (isCancelled()) {
        return null;
      }
      // The header text names the active mode. Marking the final row lets designRow round that
      // section's bottom.
      if (!selected.isEmpty()) {
        selected.add(0,
            Item.createHeader(getString(
                whitelistMode ? R.string.whitelist : R.string.blacklist)));
        selected.get(selected.size() - 1).last = true;
      }
      if (isCancelled()) {
        return null;
      }
      if (!nonSystem.isEmpty()) {
        nonSystem.add(0, Item.createHeader(getString(R.string.untrusted)));
        nonSystem.get(nonSystem.size() - 1).last = true;
      }
      // The final order is the listed section with its header, followed by the remaining apps with
      // the "untrusted" header.
      selected.addAll(nonSystem);

      return new Adapter(TrustedApps.this, selected);
    }

    @Override
    protected void onPostExecute(Adapter adapter) {
      // Runs on the main thread with a non-null adapter, because cancelled runs skip this
      // callback.
      super.onPostExecute(adapter);

      // Initialise Adapter
      mAdapter = adapter;

      mLoadingText.setVisibility(View.GONE);
      recyclerView.setAdapter(mAdapter);
      // Applies the current search text to the new adapter, so a query typed before a reload stays
      // in effect.
      mAdapter.getFilter().filter(searchbar.getText());
      recyclerView.setVisibility(View.VISIBLE);
      searchbar.setEnabled(true);
      mSearch = null;
      if (swipeRefreshLayout != null) {
        swipeRefreshLayout.setRefreshing(false);
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // searchbar can still be null on the first run from onCreate, as explained at that call.
      if (searchbar != null) {
        searchbar.setEnabled(false);
      }
      if (swipeRefreshLayout != null) {
        swipeRefreshLayout.setRefreshing(true);
      }

      // Detaches the old adapter and hides the list so stale rows cannot be tapped while loading.
      recyclerView.setAdapter(null);
      recyclerView.setVisibility(View.GONE);
      mLoadingText.setText(String.format("%s...", getString(R.string.loading_apps)));
      mLoadingText.setVisibility(View.VISIBLE);

      mAdapter = null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
      super.onProgressUpdate(values);

      // Replaces the loading text with the latest percentage, such as "26%".
      mLoadingText.setText(values[0]);
    }
  }
}
