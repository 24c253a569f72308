/*
 * The launcher's home grid. onCreate applies the theme, sets up the grid and starts
 * CheckApkInstallations. onResume listens for the app-monitor broadcast until onPause. It either
 * recreates the activity when AppModel.needRestartActivity is set, or rebuilds the list. updateUI
 * reloads AppModel.appItems, drops hidden apps, folds the apps that have a folder into one entry
 * per folder name and sorts the result with the comparator chosen in the preferences. Each context
 * menu action changes one AppItem, saves it and redraws the grid.
 */
package it.evrovex.apklauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import it.evrovex.apklauncher.activity.AppContextMenuListener;
import it.evrovex.apklauncher.activity.ApkFileManagerActivity;
import it.evrovex.apklauncher.activity.FavoriteAppsActivity;
import it.evrovex.apklauncher.activity.HiddenAppsActivity;
import it.evrovex.apklauncher.activity.info.AppInfoActivity;
import it.evrovex.apklauncher.activity.settings.AboutSettingsActivity;
import it.evrovex.apklauncher.activity.settings.ApkManagerSettingsActivity;
import it.evrovex.apklauncher.activity.settings.GeneralSettingsActivity;
import it.evrovex.apklauncher.activity.settings.QuickLaunchSettingsActivity;
import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.service.CheckApkInstallations;
import it.evrovex.apklauncher.util.Helper;
import it.evrovex.apklauncher.widget.RefreshWidgetService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The launcher screen: the visible apps that are in no folder, and one entry per folder, in the
 * order that gridOrderAppType names.
 */
public class MainActivity extends AppCompatActivity implements AppContextMenuListener {

    private RecyclerView mRecyclerView;

    // Redraws when an app is installed or removed while the screen is shown
    private BroadcastReceiver appMonitorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView, so the views inflate with it.
        Helper.onActivityCreateSetTheme(this);

        setContentView(R.layout.activity_hidden_apps);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once per creation, so a change to this setting shows only after the activity is
        // recreated.
        if (pref.getBoolean(Const.PREF_HIDE_MAIN_TOOLBAR, false)) {
            getSupportActionBar().hide();
        }

        boolean useDarkTheme = pref.getBoolean(Const.PREF_USE_DARK_THEME, false);
        findViewById(android.R.id.content).setBackgroundColor(useDarkTheme ? Color.parseColor("#333333") : Color.WHITE);

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        // The starting column count; updateUI sets it again on every redraw.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, getNumColumns()));

        // Fills the database with the installed apps, first start included
        startService(new Intent(this, CheckApkInstallations.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the screen is resumed and unregistered in onPause, so each
        // register has exactly one unregister and a paused screen never redraws.
        registerReceiver(appMonitorReceiver, new IntentFilter(Const.INTENT_ACTION_APPMONITOR));
        if (AppModel.needRestartActivity) {
            // The flag is cleared before recreate, so the new instance does not recreate again.
            // The return skips updateUI because the new instance draws itself.
            AppModel.needRestartActivity = false;
            recreate();
            return;
        }
        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(appMonitorReceiver);
    }

    protected void updateUI() {
        AppModel.loadAppItems(this);

        List<AppItem> items = new ArrayList<AppItem>();
        // A set keeps one entry per folder, however many apps share it, in first-seen order.
        // Example: A (no folder), B and C in "Games", and hidden D in "Work" give the list A plus
        // a "Games" entry; "Work" is left out because its only app is hidden.
        Set<String> folderNames = new LinkedHashSet<String>();
        for (AppItem item : AppModel.appItems) {
            if (item.hidden) {
                continue;
            }
            if (item.folderName == null) {
                items.add(item);
            } else {
                folderNames.add(item.folderName);
            }
        }
        for (String folderName : folderNames) {
            items.add(AppItem.makeFolder(folderName));
        }
        // Folder entries are sorted together with the apps by the same comparator.
        Collections.sort(items, getComparator());

        // Read on each redraw, so a column count changed in the settings shows on return
        ((GridLayoutManager) mRecyclerView.getLayoutManager()).setSpanCount(getNumColumns());
        // Every redraw builds a new adapter over the new list.
        mRecyclerView.setAdapter(new RecyclerViewAdapter(this, items));
    }

    private int getNumColumns() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // 4 is used when the preference was never stored. Any orientation other than portrait
        // reads the landscape key.
        int numColumns = 4;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            numColumns = pref.getInt(Const.PREF_NUMCOL_PORTRAIT, numColumns);
        } else {
            numColumns = pref.getInt(Const.PREF_NUMCOL_LANDSCAPE, numColumns);
        }
        return numColumns;
    }

    /**
     * Each entry of R.array.appOrderType, in order, names one of AppItem's comparators.
     */
    private Comparator<AppItem> getComparator() {
        // Null when no order has been chosen, which matches no entry and falls through to sorting
        // by name, as index 0 does. R.array.appOrderType needs at least four entries.
        String orderType = PreferenceManager.getDefaultSharedPreferences(this).getString(Const.PREF_APP_ORDER_TYPE, null);
        String[] orderTypes = getResources().getStringArray(R.array.appOrderType);
        if (orderTypes[1].equals(orderType)) {
            return new AppItem.ByRecentComparator();
        } else if (orderTypes[2].equals(orderType)) {
            return new AppItem.ByFrequenceComparator();
        } else if (orderTypes[3].equals(orderType)) {
            return new AppItem.ByInstallationTimeComparator();
        }
        return new AppItem.ByNameComparator();
    }

    @Override
    public int getContextMenuResourceId() {
        return R.array.ctx_items_app;
    }

    @Override
    public void onAppContextMenuSelected(int which, final AppItem item, ImageView imgView) {
        // Folder entries come from AppItem.makeFolder, and their label is matched against each
        // app's folderName, so every menu position on a folder removes it.
        if (item.isFolder) {
            // R.array.ctx_items_folder: "Remove folder" puts its apps back on the grid
            for (AppItem app : AppModel.appItems) {
                if (item.label.equals(app.folderName)) {
                    app.folderName = null;
                    // Each app is saved on its own; updateUI then shows them on the grid again.
                    app.save();
                }
            }
            updateUI();
            return;
        }

        // Positions of R.array.ctx_items_app, as FolderAppsActivity's folder_ctx_items
        switch (which) {
            case 0:
                // shortcutIcon returns false when the package has no launch intent, and then no
                // toast is shown.
                if (Helper.shortcutIcon(this, item)) {
                    Toast.makeText(this, R.string.addedShortcutToHome, Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                startActivity(AppInfoActivity.makeIntent(this, item.getId()));
                break;
            case 2:
                item.favorite = true;
                item.save();
                startService(new Intent(this, RefreshWidgetService.class));
                break;
            case 3:
                // The updateUI call after the switch drops the app from the grid.
                item.hidden = true;
                item.save();
                break;
            case 4:
                new MaterialDialog.Builder(this)
                        .title(R.string.moveToFolder)
                        .input(getString(R.string.enterNewFolderName), null, false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                String folderName = input.toString().trim();
                                if (folderName.length() > 0) {
                                    item.folderName = folderName;
                                    item.save();
                                    updateUI();
                                }
                            }
                        })
                        .show();
                break;
            case 5:
                if (item.systemPackage) {
                    Toast.makeText(this, R.string.systemapp_cant_uninstall, Toast.LENGTH_SHORT).show();
                    // Returns without redrawing, since nothing changed.
                    return;
                }
                // Opens the system uninstall dialog. The updateUI below runs before the user
                // answers it, so the app is still listed at that point.
                Helper.uninstallApp(this, item.packageName);
                break;
        }
        // The shared redraw for the cases that fall through the switch.
        updateUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays null for menu ids not listed below, which are then handled by the superclass.
        Class<?> screen = null;
        switch (item.getItemId()) {
            case R.id.action_hiddenApps:
                screen = HiddenAppsActivity.class;
                break;
            case R.id.action_favoriteApps:
                screen = FavoriteAppsActivity.class;
                break;
            case R.id.action_apkFileManager:
                screen = ApkFileManagerActivity.class;
                break;
            case R.id.action_settingsGeneral:
                screen = GeneralSettingsActivity.class;
                break;
            case R.id.action_settingsQuickLaunch:
                screen = QuickLaunchSettingsActivity.class;
                break;
            case R.id.action_settingsApkManager:
                screen = ApkManagerSettingsActivity.class;
                break;
            case R.id.action_about:
                screen = AboutSettingsActivity.class;
                break;
        }
        if (screen == null) {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }
}
