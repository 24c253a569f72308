/*
 * Fills the backups tab for one app item: it lists the APK files kept for the item's package in a
 * configured backup folder, newest first, and lets the user install, delete or share each one.
 * Only the item's database id travels in the fragment arguments, and onCreate reloads the item
 * from it. onCreateView binds a checkbox that saves the item's exclude-from-backup flag on every
 * change. It fills the list only when the "proVersion" preference is true and an "apkmngr_folder"
 * preference is set; otherwise the empty view shows a message. Tapping a row opens an action
 * dialog whose chosen index is routed through onContextItemSelected.
 */
package it.evrovex.apklauncher.activity.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvatec.Logger;
import com.dorvatec.util.ActivityHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.evrovex.apklauncher.MyApplication;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.util.Helper;
import it.evrovex.apklauncher.util.ListViewAdapter;
import it.evrovex.apklauncher.util.ViewHolder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BackupsInfoFragment extends Fragment {


    /**
     * The fragment argument holding the id of the shown app item.
     */
    private static final String ARG_APP_ITEM_ID = "appItemId";
    private AppItem appItem = null;
    private PackageInfo packageInfo = null;
    private ApplicationInfo appInfo = null;
    private Tracker mTracker = null;

    /**
     * Shared by the row click listener, which reads the tapped file, and by doRemoveApkFile, which
     * drops a deleted file from the list.
     */
    private ListViewAdapter<File> adapter = null;

    /**
     * Returns a new instance of this fragment for the given app item.
     */
    public static Fragment newInstance(AppItem appItem) {
        Fragment fragment = new BackupsInfoFragment();
        Bundle args = new Bundle();
        // Only the id goes into the arguments, so a recreated fragment can reload the item in
        // onCreate.
        args.putLong(ARG_APP_ITEM_ID, appItem.getId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments must keep a public no-argument constructor so the framework can recreate them;
     * state arrives through the arguments instead.
     */
    public BackupsInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("Creating fragment " + getClass().getName());
        super.onCreate(savedInstanceState);
        // Reloads the item from the database using the id that newInstance stored.
        appItem = AppItem.findById(AppItem.class, getArguments().getLong(ARG_APP_ITEM_ID));
        try {
            // Any failure is logged and leaves packageInfo and appInfo null; the rest of the
            // fragment does not depend on them.
            packageInfo = getActivity().getPackageManager().getPackageInfo(appItem.packageName, PackageManager.GET_PERMISSIONS);
            appInfo = getActivity().getPackageManager().getApplicationInfo(appItem.packageName, 0);
        } catch (Exception e) {
            Logger.error("Exception : " + ActivityHelper.printException(e, false));
        }

        MyApplication application = (MyApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        mTracker.setScreenName("Fragment~" + this.getClass().getName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_info_fragment_backups, container, false);
        ListView listView = null;

        CheckBox excludedFormBackupCheckbox = (CheckBox) rootView.findViewById(R.id.excudedFromBackupCheckBox);
        // The initial state is set before the listener is attached, so loading it does not trigger
        // a save.
        excludedFormBackupCheckbox.setChecked(appItem.excludeFromBackup);
        excludedFormBackupCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes the flag to the database at once.
                appItem.excludeFromBackup = isChecked;
                appItem.save();
            }
        });

        adapter = new ListViewAdapter<File>(getActivity(), android.R.layout.simple_list_item_2) {
            @Override
            public void populateView(int position, ViewHolder viewHolder, File item) {
                viewHolder.setText(android.R.id.text1, item.getName());

                // Relative time at day resolution, e.g. "2 days ago", inserted into the backupDate
                // string. The size uses integer division, so 1536 bytes shows as "1 Kb" and files
                // under 1024 bytes show "0 Kb".
                String bakcupDate = DateUtils.getRelativeTimeSpanString(item.lastModified(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
                String txt = BackupsInfoFragment.this.getString(R.string.backupDate, bakcupDate);
                txt += " - " + (item.length() / 1024) + " Kb";
                viewHolder.setText(android.R.id.text2, txt);
            }
        };
        // Automatic refresh is turned off, so after a deletion doRemoveApkFile must call
        // notifyDataSetChanged itself.
        adapter.setAutoNotifyDataSetChanged(false);
        adapter.clear();


        listView = (ListView) rootView.findViewById(android.R.id.list);
        TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        TextView title = (TextView) rootView.findViewById(android.R.id.title);

        title.setText(R.string.appinfo_tab_backup);


        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Unless the "proVersion" preference is true, the list is hidden and a message fills the
        // empty view.
        if (pref.getBoolean("proVersion", false) == false) {
            emptyView.setText(R.string.featureNotAvailble);
            listView.setVisibility(View.GONE);
        } else {
            String backupFolderName = pref.getString("apkmngr_folder", null);
            if (backupFolderName == null) {
                Logger.debug("No backup folder defined. So no backup found !!!");
                emptyView.setText(R.string.noBackupFound);
                listView.setVisibility(View.GONE);
            } else {
                // Backups are looked for in a subfolder named after the package, e.g. <backup
                // folder>/com.example.app.
                File backupFolder = new File(backupFolderName, appItem.packageName);
                File backupFiles[] = null;
                if (backupFolder != null) {
                    // listFiles returns null when the folder is missing or is not a directory. The
                    // filter turns underscores into dots before matching, so
                    // "com_example_app_12.apk" becomes "com.example.app.12.apk" and matches
                    // package "com.example.app". The check is a prefix match, so
                    // "com.example.appx.apk" matches too.
                    backupFiles = backupFolder.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            filename = filename.replace('_', '.');
                            return filename.startsWith(appItem.packageName) && filename.endsWith(".apk");
                        }
                    });

                }
                List<File> files = new ArrayList<>();

                if (backupFiles != null) {
                    for (File f : backupFiles) {
                        files.add(f);
                    }
                    // Sorts newest first by comparing signs rather than casting the long
                    // difference to int, which could overflow. For example, if o2 is 5000 ms
                    // newer, diff is 5000, compare returns 1, and o1 goes after o2.
                    Collections.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            long diff = o2.lastModified() - o1.lastModified();
                            return diff > 0 ? 1 : diff < 0 ? -1 : 0;
                        }
                    });
                    adapter.addItems(files);

                }
                listView.setAdapter(adapter);

                // Both a missing folder (null) and a folder with no matching files show the "no
                // backup" message and hide the list.
                if (backupFiles == null || backupFiles.length == 0) {
                    emptyView.setText(R.string.noBackupFound);
                    listView.setVisibility(View.GONE);
                }
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        File item = adapter.getItem(position);
                        onClickSelectedItem(item);
                    }

                });

            }
        }
        return rootView;
    }

    /**
     * The dialog lists the entries of R.array.ctx_items_apkfile and passes the index of the tapped
     * entry on.
     */
    private void onClickSelectedItem(final File item) {
        new MaterialDialog.Builder(getActivity())
                .items(R.array.ctx_items_apkfile)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        Logger.debug("Selected action " + text.toString() + " for apkFile " + item);
                        onContextItemSelected(item, which);
                    }
                })
                .show();
    }

    private void onContextItemSelected(File file, int selection) {
        Context context = getActivity();
        PackageManager pm = context.getPackageManager();
        // The archive is parsed without being installed. The source paths must point at the file
        // so getApplicationLabel can load the label from the archive's resources. Any failure,
        // including a null archiveInfo, is swallowed and leaves label null.
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        String label = null;
        try {
            archiveInfo.applicationInfo.sourceDir = file.getAbsolutePath();
            archiveInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();
            label = context.getPackageManager().getApplicationLabel(archiveInfo.applicationInfo).toString();
        } catch (Exception ex) {
        }
        String actionName = null;

        // Here we will start the correct action based on user selection.
        switch (selection) {
            // Indexes must follow the order of R.array.ctx_items_apkfile: 0 installs, 1 deletes, 2
            // shares a link, 3 shares the file.
            case 0:
                actionName = "installApk";
                Helper.installApkFromFile(getActivity(), file.getAbsolutePath());
                break;
            case 1:
                actionName = "remove";
                doRemoveApkFile(file);
                break;
            case 2:
                actionName = "shareLink";
                // Sharing a link needs the label read from the archive, so when that read failed
                // only a toast is shown.
                if (label == null) {
                    Toast.makeText(getActivity(), R.string.unableExtractApkInfo, Toast.LENGTH_SHORT).show();
                } else {
                    Helper.shareApkLink(getActivity(), label, archiveInfo.packageName);
                }
                break;
            case 3:
                actionName = "shareApk";
                Helper.shareApkFile(getActivity(), file);
                break;
        }

        // An index outside 0 to 3 leaves actionName null and sends no analytics event.
        if (actionName != null) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(actionName).build());
        }

    }

    /**
     * The file is deleted only after the user confirms. When delete returns true, the file is
     * removed from the adapter and the list is refreshed by hand because auto-notify is off. When
     * it returns false, nothing is shown.
     */
    private void doRemoveApkFile(final File file) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.warning)
                .content(R.string.remove_file_confirmation)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        boolean res = file.delete();
                        if (res) {
                            Toast.makeText(getActivity(), R.string.file_removed, Toast.LENGTH_SHORT).show();
                            adapter.removeItem(file);
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .build();
        dialog.show();
    }

}
