/*
 * Lists every app in the shared AppModel.appItems list, sorted by label, with a checkbox on each
 * row that sets or clears the app's hidden flag and saves it immediately. onCreate sorts the
 * shared list in place, attaches the inner adapter to a vertical RecyclerView and chooses a white
 * or #333333 background from the darkTheme preference. onResume shows a tip dialog the first time
 * only, tracked by the tipHiddenApps flag in the userPref file. Tapping a row's icon launches that
 * app through Helper.
 */
package it.evrovex.apklauncher.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

import java.util.Collections;
import java.util.List;

public class HiddenAppsActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private RecyclerViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme helper runs before setContentView, so anything it changes on the activity is
        // in place before the layout is inflated.
        Helper.onActivityCreateSetTheme(this);

        setContentView(R.layout.activity_hidden_apps);

        setTitle(R.string.action_showHidden);
        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // The list is not copied: sorting reorders AppModel.appItems for every reader, and all
        // apps appear here, hidden or not, so unticking a row is how an app is unhidden.
        List<AppItem> items = AppModel.appItems;
        Collections.sort(items, new AppItem.ByNameComparator());
        mAdapter = new RecyclerViewAdapter(this, items);
        mRecyclerView.setAdapter(mAdapter);

        // Tells the RecyclerView that adapter changes never alter its own size, so it can skip a
        // full relayout.
        mRecyclerView.setHasFixedSize(true);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        //Setting Background color
        View content = findViewById(android.R.id.content);

        int backgroundCOlor = Color.WHITE;
        // The darkTheme key reads false when never saved, which keeps the white background.
        boolean useDarkTheme = pref.getBoolean("darkTheme", false);
        if (useDarkTheme) {
            backgroundCOlor = Color.parseColor("#333333");
        }
        content.setBackgroundColor(backgroundCOlor);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        // Only the Up button is handled; any other item returns false as not consumed.
        if (item.getItemId() == android.R.id.home) {
            finish();
            retValue = true;
        }

        return retValue;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The tip flag is kept in the private userPref file, separate from the default preferences
        // read in onCreate.
        SharedPreferences userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
        boolean tipDone = userPref.getBoolean("tipHiddenApps", false);
        // The flag is saved before the dialog is shown, so the tip appears once even if the user
        // leaves without pressing OK.
        if (tipDone == false) {
            //Setta tip come mostrato
            userPref.edit().putBoolean("tipHiddenApps", true).apply();

            //Mostra messaggio
            new MaterialDialog.Builder(this)
                    .title(R.string.tip)
                    .content(R.string.tipHiddenApps)
                    .positiveText(android.R.string.ok)
                    .show();
        }
    }

    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        /**
         * Same list instance the activity sorted, held without copying.
         */
        private List<AppItem> mDataset;
        private Context context = null;
        private PackageManager packageManager = null;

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
            this.packageManager = context.getPackageManager();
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

            // item is final so the listeners below act on this exact AppItem, not on whatever
            // later sits at this position.
            final AppItem item = mDataset.get(position);

            holder.txtTitle.setText(item.label);
            // For example versionCode 7 and versionName 2.1 display as Ver. 7 / 2.1.
            holder.txtSubtitle.setText("Ver. " + item.versionCode + " / " + item.versionName);
            holder.txtSubtitle.setVisibility(View.VISIBLE);

            // An exception from loading the cached icon or setting the listener is dropped, and
            // binding continues, so the label and checkbox are still set.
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
            // restoring a recycled row never triggers a save; only a user tap does.
            holder.checkBox.setChecked(item.hidden);

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap has already toggled the box, so isChecked holds the new value, and
                    // saving at once keeps the hidden state even if the user leaves the screen
                    // straight after.
                    item.hidden = ((CheckBox)view).isChecked();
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
