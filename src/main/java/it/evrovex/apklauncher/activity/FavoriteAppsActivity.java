/*
 * Lists every app in the shared AppModel.appItems list, sorted by label, and lets the user tick a
 * checkbox on each row to set or clear that app's favorite flag, which is saved at once through
 * item.save(). onCreate builds the vertical list and picks a white or dark grey background from
 * the darkTheme preference. onResume shows a tip the first time only, and onDestroy starts
 * RefreshWidgetService so a widget can redraw after favorites change. The inner adapter holds the
 * same list instance the activity sorted, and tapping a row's icon launches that app through
 * Helper.
 */
package it.evrovex.apklauncher.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import it.evrovex.apklauncher.AppModel;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.util.Helper;
import it.evrovex.apklauncher.widget.RefreshWidgetService;

import java.util.Collections;
import java.util.List;

public class FavoriteAppsActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private RecyclerViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Helper.onActivityCreateSetTheme runs before setContentView, so anything it changes on
        // the activity is in place before the layout is inflated.
        Helper.onActivityCreateSetTheme(this);

        // Reuses the hidden-apps layout, which must contain a RecyclerView with id
        // android.R.id.list for the lookup just below.
        setContentView(R.layout.activity_hidden_apps);

        setTitle(R.string.action_view_favorite);
        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // No copy is made: sorting reorders the shared AppModel.appItems list itself, so every
        // other reader of it sees name order too, and the list shown holds all apps, not only
        // favorites.
        List<AppItem> items = AppModel.appItems;
        Collections.sort(items, new AppItem.ByNameComparator());
        mAdapter = new RecyclerViewAdapter(this, items);
        mRecyclerView.setAdapter(mAdapter);

        // Tells the RecyclerView that adapter changes never alter its own size, so it can skip a
        // full relayout on updates.
        mRecyclerView.setHasFixedSize(true);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        //Setting Background color
        View content = findViewById(android.R.id.content);

        int backgroundCOlor = Color.WHITE;
        // The darkTheme key comes from the default shared preferences and reads false when never
        // saved, which keeps the white background.
        boolean useDarkTheme = pref.getBoolean("darkTheme", false);
        if (useDarkTheme) {
            backgroundCOlor = Color.parseColor("#333333");
        }
        content.setBackgroundColor(backgroundCOlor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Starting the refresh service on destroy, not on each checkbox tap, sends one widget
        // refresh after all the favorite changes made on this screen.
        startService(new Intent(FavoriteAppsActivity.this, RefreshWidgetService.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        // Only the action bar's Up button is handled here; any other item returns false, reporting
        // it as not consumed.
        if (item.getItemId() == android.R.id.home) {
            finish();
            retValue = true;
        }

        return retValue;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The tip flag lives in the private userPref file, apart from the default preferences used
        // for the theme.
        SharedPreferences userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
        boolean tipDone = userPref.getBoolean("tipFavoriteApps", false);
        // The flag is written before the dialog is shown, so the tip appears only once even if the
        // user leaves without pressing OK.
        if (tipDone == false) {
            //Setta tip come mostrato
            userPref.edit().putBoolean("tipFavoriteApps", true).apply();

            //Mostra messaggio
            new MaterialDialog.Builder(this)
                    .title(R.string.tip)
                    .content(R.string.tipFavoriteApps)
                    .positiveText(android.R.string.ok)
                    .show();
        }
    }

    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        /**
         * Holds the caller's list without copying it, so this is the same AppModel.appItems
         * instance the activity sorted.
         */
        private List<AppItem> mDataset;
        private Context context = null;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgIcon;
            public TextView txtTitle;
            public TextView txtSubtitle;
            public CheckBox checkBox;


            public ViewHolder(View v) {
                super(v);
                imgIcon = (ImageView) v.findViewById(R.id.item_icon);
                txtTitle = (TextView) v.findViewById(R.id.item_firstLine);
                txtSubtitle = (TextView)v.findViewById(R.id.item_secondLine);
                checkBox = (CheckBox)v.findViewById(R.id.item_check);
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public RecyclerViewAdapter(Context context, List<AppItem> myDataset) {
            mDataset = myDataset;
            this.context = context;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {

            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_hidden_app, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // item is final so the listeners created below act on this exact AppItem object, not
            // on whatever later sits at this position.
            final AppItem item = mDataset.get(position);

            holder.txtTitle.setText(item.label);
            // For example versionCode 12 and versionName 1.2.0 display as Ver. 12 / 1.2.0.
            holder.txtSubtitle.setText("Ver. " + item.versionCode + " / " + item.versionName);
            holder.txtSubtitle.setVisibility(View.VISIBLE);

            // If loading the cached icon or setting the listener throws, the exception is dropped
            // and binding goes on, so the label and checkbox are still set for this row.
            try {
                Glide.with(context)
                        .load(AppModel.getCahedIconFile(context, item.packageName))
                        .into(holder.imgIcon);
                holder.imgIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Helper.launchAppplication(context, item);
                    }
                });
            } catch (Exception exc) {
            }




            // The state is set before the listener and only an OnClickListener is used, so
            // restoring a recycled row does not trigger a save; only a real user tap does.
            holder.checkBox.setChecked(item.favorite);

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // By the time onClick runs the tap has already toggled the box, so isChecked
                    // holds the new value, which is written to the shared AppItem and persisted at
                    // once.
                    item.favorite = ((CheckBox)view).isChecked();
                    item.save();
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The row count follows the shared list's current size.
            return mDataset.size();
        }
    }

}
