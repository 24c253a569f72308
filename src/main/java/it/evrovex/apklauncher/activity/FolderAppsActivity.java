/*
 * Shows in a grid the apps that are not hidden and whose folderName matches the folder passed in
 * the launching intent, and applies actions picked from each app's context menu. makeIntent stores
 * the folder name under the folderName extra, and onCreate reads it back, picks the column count
 * and background from preferences, then calls updateUI, which filters AppModel.appItems into a
 * fresh adapter. onAppContextMenuSelected changes and saves the AppItem, sends an analytics event,
 * then either finishes when the folder has become empty or calls updateUI again. onResume reports
 * a screen view to the tracker obtained in onCreate.
 */
package it.evrovex.apklauncher.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvatec.Logger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.evrovex.apklauncher.AppModel;
import it.evrovex.apklauncher.MyApplication;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.RecyclerViewAdapter;
import it.evrovex.apklauncher.activity.info.AppInfoActivity;
import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.util.Helper;
import it.evrovex.apklauncher.widget.RefreshWidgetService;

import java.util.ArrayList;
import java.util.List;

public class FolderAppsActivity extends AppCompatActivity implements AppContextMenuListener {

    private RecyclerView mRecyclerView;
    private RecyclerViewAdapter mAdapter;
    private String folderName;
    private Tracker mTracker = null;

    /**
     * The extra key set here is the one onCreate reads; an intent without it makes the activity
     * close straight away.
     */
    public static Intent makeIntent(Context context, String folderName) {
        Intent i = new Intent(context, FolderAppsActivity.class);
        i.putExtra("folderName", folderName);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.onActivityCreateSetTheme(this);

        setContentView(R.layout.activity_hidden_apps);

        //Traccia la action
        MyApplication application = (MyApplication) getApplication();
        // The tracker is fetched before the folderName check; onResume and
        // onAppContextMenuSelected both rely on it being set.
        mTracker = application.getDefaultTracker();


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        folderName = getIntent().getStringExtra("folderName");
        // Without a folder name there is nothing to filter on, so the activity logs and closes,
        // and the return stops the rest of onCreate from running.
        if (folderName == null) {
            Logger.error("folderName not found as parameter");
            finish();
            return;
        }

        setTitle(getString(R.string.activity_folder_title, folderName));

        // Four columns unless a count was saved for the current orientation; for example landscape
        // with gridColNumLandscape set to 6 gets 6 columns, while portrait keeps 4 if
        // gridColNumPortrait was never saved.
        int numColumns = 4;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int orientation = this.getResources().getConfiguration().orientation;

        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            numColumns = pref.getInt("gridColNumPortrait", numColumns);
        } else {
            numColumns = pref.getInt("gridColNumLandscape", numColumns);
        }

        //Setting Background color
        View content = findViewById(android.R.id.content);

        int backgroundCOlor = Color.WHITE;
        boolean useDarkTheme = pref.getBoolean("darkTheme", false);
        if (useDarkTheme) {
            backgroundCOlor = Color.parseColor("#333333");
        }
        content.setBackgroundColor(backgroundCOlor);

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        // The layout manager is set here, but the adapter is attached only in updateUI.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, numColumns);
        mRecyclerView.setLayoutManager(layoutManager);

        this.updateUI();
    }

    /**
     * Rebuilds the shown list from scratch on each call, so it reflects whatever the AppItem
     * objects hold at that moment.
     */
    protected void updateUI() {

        List<AppItem> items = new ArrayList<AppItem>();
        for (AppItem item : AppModel.appItems) {


            Logger.debug("FolderActivity - Item : " + item.label + " > Folder: " + item.folderName);


            // equals is called on the non-null activity field, so items with a null folder are
            // simply skipped; with folder Games, an app in Games that is hidden is left out, as is
            // an app with no folder.
            if (item.hidden == false && folderName.equals(item.folderName)) {
                items.add(item);
            }
        }

        // A new adapter replaces the old one on each call, so mAdapter always refers to the list
        // on screen, which the context menu actions rely on.
        mAdapter = new RecyclerViewAdapter(this, items);
        mAdapter.setFinishOnSelect(true);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setHasFixedSize(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen name is the class's full name prefixed with Activity~, sent again on every
        // resume.
        mTracker.setScreenName("Activity~" + getClass().getName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    //Listener per gestione ContextMenu
    @Override
    public void onAppContextMenuSelected(final int which, final AppItem item, ImageView imgView) {
        String actionName = null;
        boolean mustFinish = false;

        // which is taken as a position from 0 to 5; any other value leaves actionName null, so
        // nothing is tracked and the list is only rebuilt.
        switch (which) {
            case 0: // "Create Shortcut on home"
                actionName = "createHomeShortcut";
                // The toast shows only when Helper.shortcutIcon reports that the shortcut was
                // added.
                boolean added = Helper.shortcutIcon(this, item);
                if (added)
                    Toast.makeText(this, R.string.addedShortcutToHome, Toast.LENGTH_SHORT).show();
                break;

            case 1: // "Show info"
                actionName = "showAppInfo";
                Intent i = AppInfoActivity.makeIntent(this, item.getId());
                // The tapped icon view is shared under the name icon, so the info screen can
                // animate from it.
                ActivityOptionsCompat transition = ActivityOptionsCompat.makeSceneTransitionAnimation(this, imgView, "icon");
                startActivity(i, transition.toBundle());

                break;

            case 2: // "Set as favorite"
                actionName = "markAsFavorite";
                // After saving the flag a RefreshWidgetService start follows, so a widget can
                // redraw with the new favorite.
                item.favorite = true;
                item.save();

                //redraw widget after ad to favorite
                this.startService(new Intent(FolderAppsActivity.this, RefreshWidgetService.class));
                break;

            case 3: // "Hide App"
                actionName = "markAsHidden";
                item.hidden = true;
                // Hiding also clears the folder, so the app leaves this folder for good; it is
                // dropped from the adapter at once, and if that empties the grid the activity
                // finishes instead of rebuilding.
                item.folderName = null;
                item.save();
                mAdapter.removeItem(item);

                //Controlla se fine lista finish
                if (mAdapter.getItemCount() == 0) mustFinish = true;
                break;

            case 4: // "Remove from folder"
                actionName = "removeFromFolder";
                // Only the folder is cleared, so the app stays visible outside this folder; as
                // with hiding, an emptied folder closes this screen.
                item.folderName = null;
                item.save();
                mAdapter.removeItem(item);

                //Controlla se fine lista finish
                if (mAdapter.getItemCount() == 0) mustFinish = true;
                break;

            case 5: //"Uninstall"
                actionName = "uninstallAppplication";
                // System packages get a toast and an early return, which skips both the analytics
                // event and the list rebuild.
                if (item.systemPackage) {
                    Toast.makeText(FolderAppsActivity.this, R.string.systemapp_cant_uninstall, Toast.LENGTH_SHORT).show();
                    return;
                }
                Helper.uninstallApp(FolderAppsActivity.this, item.packageName);
                break;
        }

        // Each handled case sets actionName, so every completed action is logged under the
        // appContextMenu category with the package name as its label.
        if (actionName != null)
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("appContextMenu")
                    .setAction(actionName)
                    .setLabel(item.packageName)
                    .build());

        // After the last item is gone there is nothing to rebuild; otherwise updateUI refilters
        // AppModel.appItems and picks up the changes saved above.
        if (mustFinish)
            this.finish();
        else
            this.updateUI();
    }

    @Override
    public int getContextMenuResourceId() {
        // Names the string array offered as this activity's context menu; the switch above assigns
        // actions by position 0 to 5.
        return R.array.folder_ctx_items;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        // Up closes this screen; any other item returns false as not consumed.
        if (item.getItemId() == android.R.id.home) {
            finish();
            retValue = true;
        }

        return retValue;
    }
}
