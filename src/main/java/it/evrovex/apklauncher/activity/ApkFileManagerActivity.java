/*
 * Browses a folder of apk files and backup sub-folders, lists them, and offers install, share and
 * delete actions on each entry. onStart runs loadData, whose background task scans the current
 * folder into ApkBackupItem entries. It then hands them to the lazily built adapter and to
 * onPopulateList, which sorts and shows them and wires the click handlers. Opening a sub-folder or
 * tapping the parent-up view changes the shared folder field and runs loadData again, while
 * deletions only call onPopulateList, which drops entries whose file can no longer be read. A menu
 * action removes backup folders whose package AppModel does not know, and screen views and chosen
 * actions are sent to the analytics tracker.
 */
package it.evrovex.apklauncher.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvatec.Logger;
import com.dorvatec.util.GenericAsyncTask;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.evrovex.apklauncher.AppModel;
import it.evrovex.apklauncher.MyApplication;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.util.AsyncTaskImageLoader;
import it.evrovex.apklauncher.util.Helper;
import it.evrovex.apklauncher.util.ListViewAdapter;
import it.evrovex.apklauncher.util.ViewHolder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ApkFileManagerActivity extends AppCompatActivity {


    /**
     * One list row, built by loadData for a sub-folder or for an apk the package manager could
     * parse; apkFile is the folder or the file itself.
     */
    static class ApkBackupItem {
        /**
         * Holds the formatted last-modified date and time for apk entries, but for folder entries
         * the count of apk files as text, for example "3", which populateView shows as Num
         * backups.
         */
        public String backupDate;
        public File apkFile;
        /**
         * Set only for apk entries; the icon loader in populateView reads it, and folder entries
         * leave it null.
         */
        public PackageInfo _packageInfo;
        /**
         * The unit depends on the entry kind, so populateView divides only the folder value by
         * 1024.
         */
        public long fileSize;
        public String versionName;
        public int versionCode;
        public String label;
        /**
         * True only for folders that hold at least one .apk or .APK file; the long-click handler
         * uses it to choose between the folder menu and the file menu.
         */
        public boolean isFolderContainer=false;
    }

    /**
     * The folder being browsed. Sub-folder clicks and the parent-up view replace it before
     * loadData rescans, and both the background scan and onPopulateList read it.
     */
    File folder=null;
    /**
     * Stays null until getAdapter first builds it when the first scan finishes; onPopulateList
     * does nothing while it is null.
     */
    ListViewAdapter<ApkBackupItem> mAdapter=null;
    ListView mListView=null;
    private Tracker mTracker=null;
    /**
     * Selects the file sort in onPopulateList: 0 is newest first, 1 is by file name and 2 is by
     * label. It is private and only read, so files are sorted by date.
     */
    private int orderType=0;

    TextView pathTextView=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.onActivityCreateSetTheme(this);
        boolean useDarkTheme=(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("darkTheme", false));

        setContentView(R.layout.activity_apk_file_manager);

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();


        // The folder chosen in preferences is the starting point; without one, the external
        // storage root is browsed.
        String path=PreferenceManager.getDefaultSharedPreferences(this).getString("apkmngr_folder", null);
        if (path==null){
            path=Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // After a recreation the browsed folder comes back here, before onStart scans it.
        if (savedInstanceState!=null){
            path=savedInstanceState.getString("folder", path);
        }
        folder=new File(path);

        mListView=(ListView)findViewById(android.R.id.list);
        pathTextView=(TextView)findViewById(R.id.path);

        if (useDarkTheme){
            int darkBackground=Color.parseColor("#333333");
            findViewById(android.R.id.content).setBackgroundColor(darkBackground);

        }

    }

    @Override
    protected  void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The browsed path is saved so a recreated activity reopens the same folder instead of the
        // preference folder.
        bundle.putString("folder", folder.getAbsolutePath());
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Android calls this after onStart, so the scan started there already used the path
        // onCreate read from the same bundle; this sets the same folder again.
        super.onRestoreInstanceState(bundle);
        String pathName = bundle.getString("folder");
        if (pathName != null) {
            folder = new File(pathName);
        }
    }

    protected void onStart() {
        super.onStart();
        // Rescans on every start, so coming back to the screen shows files that changed in the
        // meantime.
        loadData();
    }


    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName("Activity~" + getClass().getName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // On the first resume of a new activity the adapter is still null, because the scan result
        // arrives later on the main thread, so this does nothing; on later resumes it re-filters
        // and re-sorts the current entries.
        onPopulateList();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_apk_file_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the remove-uninstalled item has an action, but the method returns true for every
        // item, so other selections also count as handled.
        if (item.getItemId()==R.id.action_remove_uninstalled_app){
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("OptionMenu")
                    .setAction("removeBackupForUninstalledApps")
                    .build());


            // The cleanup runs in a background task; the root folder goes in as a task parameter
            // and is read back in execTaskInBackground, so it is the folder browsed when the item
            // was chosen.
            GenericAsyncTask<Object> aTask = new GenericAsyncTask<Object>(this) {
                // Counts removed folders, not files; onPostExecutionTask reads it for the toast.
                int numDeleletedFiles = 0;
                @Override
                protected Object execTaskInBackground() {
                    File folder = (File) getTaskParameter("rootFolder");
                    File[] files = folder.listFiles();
                    if (files == null) {
                        return(null);
                    }
                    // Only direct sub-folders of the browsed folder are checked; loose apk files
                    // are left alone.
                    for (File f : files) {
                        if (f.isDirectory()) {
                            String name=f.getName();
                            publishProgress(name);
                            // Only a backup folder, one holding the apks that ApkBackupService names
                            // after its package, counts. Its name is looked up as a package name, and
                            // with no matching AppItem it is removed with everything in it.
                            final String backupPrefix=name.replace('.', '_')+"-";
                            // For a folder named com.example.app the prefix is com_example_app-,
                            // so com_example_app-42.apk matches and other.apk does not. A folder
                            // with no matching apk is kept even when no AppItem exists.
                            String[] backups=f.list(new FilenameFilter() {
                                public boolean accept(File dir, String filename) {
                                    return filename.startsWith(backupPrefix) && filename.endsWith(".apk");
                                }});
                            AppItem x = AppModel.getAppItem(name);
                            if (x == null && backups != null && backups.length > 0) {
                                Helper.removeFolder(f);
                                numDeleletedFiles++;
                            }

                            // Short pause after each folder
                            try {
                                // The 300 ms pause runs for every sub-folder, so a root with 20
                                // sub-folders takes at least 6 seconds.
                                Thread.sleep(300l);
                            } catch(Exception e){
                                // Nothing to do
                            }
                        }
                    }
                    return(null);
            }
                @Override
                protected void onPostExecutionTask(Object result){
                    // Removed folders are not rescanned; onPopulateList drops their entries
                    // because a deleted folder no longer passes canRead.
                    ApkFileManagerActivity.this.onPopulateList();
                    if (numDeleletedFiles>0){
                        Toast.makeText(getContext(), ApkFileManagerActivity.this.getString(R.string.numBackupRemoved, numDeleletedFiles),Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                protected void onCancelledTask(Object result){
                    // Nothing
                }
            };
            aTask.setTaskParameter("rootFolder", folder);
            aTask.execute();

        }
        return true;
    }




    /**
     * Runs a full rescan of folder. The adapter is emptied first, entries are built off the main
     * thread, then they are added to the adapter and shown through onPopulateList.
     */
    private void loadData(){

        GenericAsyncTask<Object> task=new GenericAsyncTask<Object>(this) {
            // Filled by the background step and handed to the adapter only in onPostExecutionTask,
            // on the main thread.
            List<ApkBackupItem> data=new ArrayList<ApkBackupItem>();

            @Override
            protected void onPreExecute(){
                super.onPreExecute();
                // On the very first scan there is no adapter yet, so nothing is cleared.
                if (mAdapter!=null){
                    mAdapter.clear();
                }
            }


            @Override
            protected Object  execTaskInBackground() {
                Logger.debug("Browsing folder :"+folder);
                // Lower and upper case .apk suffixes pass, but mixed forms such as .Apk do not;
                // every sub-folder passes whatever it contains.
                File[] files=folder.listFiles(new FilenameFilter() {
                    // Accept sub-folders and apk files
                    public boolean accept(File dir, String filename) {
                        File f=new File(dir, filename);
                        return (f.isDirectory() || filename.endsWith(".apk") || filename.endsWith(".APK"));
                    }});

                publishProgress("Searching apks ....");

                // listFiles returns null when the folder can't be listed, for example when it
                // doesn't exist; the task then ends with an empty list and the view shows nothing.
                if (files==null){
                    return null;
                }

                // Recupera il package manager
                PackageManager pm = ApkFileManagerActivity.this.getPackageManager();

                for (File item : files) {
                    // A cancelled task stops scanning; onCancelledTask then shows a toast and
                    // closes the activity.
                    if (isCancelled()){
                        // Exit for user request
                        break;
                    }

                    if (item.isDirectory()==true){
                        // Il tipo di backup è ApkBackup
                        ApkBackupItem backupItem=new ApkBackupItem();
                        backupItem.apkFile=item;
                        backupItem.label=item.getName();

                        long numBackup=0;
                        long totSize=0;
                        // Only the folder's direct files are counted, not nested folders; a folder
                        // with no apk keeps isFolderContainer false and a size of 0.
                        File[] dirFiles=item.listFiles();
                        if (dirFiles!=null) {
                            for (File f : dirFiles) {
                                if (f.getName().endsWith(".apk") || f.getName().endsWith(".APK")) {
                                    numBackup++;
                                    totSize += f.length();
                                    backupItem.isFolderContainer = true;
                                }
                            }
                        }
                        backupItem.backupDate=""+numBackup;
                        // Folder entries keep the summed byte length, shown in Kb. File entries keep
                        // item.length()/1024, so a 2,500,000-byte apk stores 2441.
                        backupItem.fileSize=totSize;

                        data.add(backupItem);


                    } else {
                        // Files the package manager can't parse yield null and are left out of the
                        // list entirely.
                        PackageInfo pi = pm.getPackageArchiveInfo( item.getAbsolutePath(), 0);
                        if (pi!=null){
                            ApkBackupItem backupItem=new ApkBackupItem();
                            backupItem.apkFile=item;
                            // getPackageArchiveInfo leaves the archive paths unset; pointing
                            // sourceDir and publicSourceDir at the file lets loadLabel here and
                            // loadIcon in the adapter read the apk's resources.
                            pi.applicationInfo.sourceDir=item.getAbsolutePath();
                            pi.applicationInfo.publicSourceDir=item.getAbsolutePath();
                            String appName=(String)pi.applicationInfo.loadLabel(pm);
                            backupItem.label=appName;

                            backupItem.versionCode=pi.versionCode;
                            backupItem.versionName=pi.versionName;
                            Date backupDate=new Date(item.lastModified());
                            backupItem.backupDate=DateFormat.getDateFormat(getContext()).format(backupDate)+" "+
                                    DateFormat.getTimeFormat(getContext()).format(backupDate);
                            backupItem.fileSize=(int)(item.length()/1024);
                            backupItem._packageInfo=pi;

                            data.add(backupItem);
                        }
                     }


                }



                return null;
            }


            @Override
            protected void onPostExecutionTask(Object result) {
                // getAdapter builds the adapter on the first scan; the data is added unsorted, and
                // onPopulateList sorts and binds it.
                getAdapter().addItems(data);
                onPopulateList();
            }

            @Override
            protected void onCancelledTask(Object dummy) {
                Toast.makeText(getContext(), "Operation aborted by user", Toast.LENGTH_SHORT).show();
                ApkFileManagerActivity.this.finish();
            }

        };
        // Invoke asynctask for loading data
        task.execute();

    }

    /**
     * Compares file names with String.compareTo, so the order is case-sensitive: Zeta.apk sorts
     * before alpha.apk.
     */
    private Comparator<ApkBackupItem> fileNameCamparator=new Comparator<ApkBackupItem>(){

      @Override
      public int compare(ApkBackupItem o1, ApkBackupItem o2) {
          return o1.apkFile.getName().compareTo(o2.apkFile.getName());
      }
  };

    private Comparator<ApkBackupItem> labelCamparator=new Comparator<ApkBackupItem>(){

        @Override
        public int compare(ApkBackupItem o1, ApkBackupItem o2) {
            // Labels are the app label for apk entries and the folder name for folder entries.
            return o1.label.compareTo(o2.label);
        }
    };

    private Comparator<ApkBackupItem> fileDateCamparator=new Comparator<ApkBackupItem>(){

        @Override
        public int compare(ApkBackupItem o1, ApkBackupItem o2) {
            // The arguments are swapped in the return, so a file modified later sorts first.
            Long date1=o1.apkFile.lastModified();
            Long date2=o2.apkFile.lastModified();
            return (date2.compareTo(date1));
        }
    };

    /**
     * Rebuilds the visible list from the adapter's own entries, touching the disk only for canRead
     * and isDirectory checks, which is why delete actions can call it instead of loadData.
     */
    private void onPopulateList(){
        if (mAdapter!=null){
            pathTextView.setText(folder.getAbsolutePath());
            // Recupera l'elenco dei files
            final List<ApkBackupItem> listFolders=new ArrayList<ApkBackupItem>();
            final List<ApkBackupItem> listFiles=new ArrayList<ApkBackupItem>();

            Iterator<ApkBackupItem> it=mAdapter.iterate();
            while(it.hasNext()){
                ApkBackupItem item=it.next();
                File f=item.apkFile;
                // Entries whose file was deleted or became unreadable since the scan are dropped
                // here.
                if (f.canRead()) {
                    if (f.isDirectory()) {
                        listFolders.add(item);
                    } else {
                       listFiles.add(item);
                    }
                }
            }


            // Folders always come first, sorted by name whatever orderType says; files follow.
            Collections.sort(listFolders, fileNameCamparator);

            switch (orderType){
                case 0:
                    Collections.sort(listFiles, fileDateCamparator);
                    break;

                case 1:
                    Collections.sort(listFiles, fileNameCamparator);
                    break;

                case 2:
                    Collections.sort(listFiles, labelCamparator);
                    break;
            }

            listFolders.addAll(listFiles);

            getAdapter().clear();
            getAdapter().addItems(listFolders);
            // The adapter and listeners are set again on every call, and each call replaces the
            // previous listeners.
            mListView.setAdapter(getAdapter());

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ApkBackupItem listItem = getAdapter().getItem(position);

                    final File file = listItem.apkFile;

                    Logger.debug("Choosen : " + file.getAbsolutePath());
                    // Clicking any folder, even one without apks, descends into it and rescans.
                    if (file.isDirectory() == true) {
                        folder = file;
                        loadData();
                    } else {
                        // Show the actions for the file
                        onClickSelectedItem(file);
                    }


                }
            });

            /*
             * Set a context menu listener
             */
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ApkBackupItem listItem = getAdapter().getItem(position);
                    // Folders flagged as holding apks get the folder menu; every other entry,
                    // including a folder with no apk, gets the apk file menu.
                    if (listItem.isFolderContainer == true) {
                        // Invoke action for folders
                        onLongClickSelectedItemOnFolder(listItem.apkFile);
                    } else {
                        onClickSelectedItem(listItem.apkFile);
                    }

                    return (true);
                }

            });

            // At a root with no parent, or with an unreadable parent, no listener is set on the
            // parent-up view here.
            final File parentFile=folder.getParentFile();
            if (parentFile!=null && parentFile.canRead()) {
                View view = findViewById(R.id.parentUp);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        folder = parentFile;
                        loadData();
                    }
                });
            }
        }
    }

    /**
     * The dialog row index is passed on as the selection, so the order of
     * R.array.ctx_items_apkfile must match the cases in onContextItemSelected: 0 install, 1
     * remove, 2 share link, 3 share apk.
     */
    private void onClickSelectedItem(final File item){
        new MaterialDialog.Builder(this)
                .items(R.array.ctx_items_apkfile)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        Logger.debug("Selected action " + text.toString()+" for apkFile "+item);
                        onContextItemSelected(item, which);
                    }
                })
                .show();
    }

    /**
     * Index 0 of R.array.ctx_items_apkbackupfolder triggers folder removal; other indexes do
     * nothing.
     */
    private void onLongClickSelectedItemOnFolder(final File item){
        new MaterialDialog.Builder(this)
                .items(R.array.ctx_items_apkbackupfolder)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        Logger.debug("Selected action " + text.toString());
                        onLongPressContextItemSelected(item, which);
                    }
                })
                .show();
    }

    /**
     * Only case 0 sets actionName, so any other selection sends no analytics event.
     */
    private void onLongPressContextItemSelected(File file, int selection) {

        String actionName=null;
        switch(selection){
            case 0:
                actionName="removeBackupFolder";
                doRemoveApkBackupFolder(file);
                break;
        }
        if (actionName!=null){
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction(actionName)
                    .build());
        }
    }



    /**
     * The folder is removed only after the positive button, and the list then drops it through the
     * canRead filter. The parameter shadows the folder field, so the browsed folder stays
     * unchanged.
     */
    private void doRemoveApkBackupFolder(final File folder){
        MaterialDialog dialog=new MaterialDialog.Builder(this)
                .title(R.string.warning)
                .content(R.string.remove_apkfodler_backup)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Helper.removeFolder(folder);
                        onPopulateList();
                    }
                }).build();
        dialog.show();
    }




    /**
     * The archive is parsed again here instead of reusing the list entry's PackageInfo.
     */
    private void onContextItemSelected(File file, int selection) {

        PackageManager pm = getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo( file.getAbsolutePath(), 0);

        String label=null;
        // If the apk can't be parsed, pi is null and the exception is swallowed, leaving label
        // null; only the share link case checks it, while the other actions work on the file path
        // alone.
        try {
            pi.applicationInfo.sourceDir = file.getAbsolutePath();
            pi.applicationInfo.publicSourceDir = file.getAbsolutePath();
            label = getPackageManager().getApplicationLabel(pi.applicationInfo).toString();
        } catch (Exception e){
            // Nothing to do
        }

        String actionName=null;

        switch(selection){
            case 0:
                actionName="installApk";
                Helper.installApkFromFile(this, file.getAbsolutePath());
                break;

            case 1:
                actionName="remove";
                doRemoveApkFile(file);

                break;

            case 2:
                actionName="shareLink";
                if (label==null){
                    Toast.makeText(this, R.string.unableExtractApkInfo, Toast.LENGTH_SHORT).show();
                } else {
                    // pi is non-null here, since label can only be set after pi was dereferenced.
                    Helper.shareApkLink(this, label, pi.packageName);
                }
                break;

            case 3:
                actionName="shareApk";
                Helper.shareApkFile(this, file);
                break;

        }

        if (actionName!=null){
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction(actionName)
                    .build());
        }
    }

    private void doRemoveApkFile(final File file){
        MaterialDialog dialog=new MaterialDialog.Builder(this)
                .title(R.string.warning)
                .content(R.string.remove_file_confirmation)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The toast and list refresh happen only when the delete succeeds; a
                        // failed delete leaves the list as it was and shows no message.
                        boolean res=file.delete();
                        if (res==true){
                            Toast.makeText(ApkFileManagerActivity.this, R.string.file_removed, Toast.LENGTH_SHORT).show();
                            onPopulateList();
                        }

                    }
                }).build();
        dialog.show();
    }


    /**
     * Builds the adapter once and reuses it after that. The mAdapter null checks in loadData and
     * onPopulateList therefore tell whether a first scan has finished.
     */
    private ListViewAdapter<ApkBackupItem> getAdapter(){
        if (mAdapter!=null){
            return(mAdapter);
        }
        mAdapter=new ListViewAdapter<ApkBackupItem>(this, R.layout.item_apk_filemanager){
            @Override
            public void populateView(int position, ViewHolder viewHolder, ApkBackupItem backupItem) {

                File item = backupItem.apkFile;

                viewHolder.setVisible(R.id.item_check, false);


                viewHolder.setVisible(R.id.item_row2, true);
                final ImageView img = viewHolder.getAsImageView(R.id.item_icon);

                if (item.isDirectory() == true) {
                    viewHolder.setText(R.id.item_row1, backupItem.label);
                    boolean show=false;
                    // Rows 2 and 3 appear only when the apks add up to a nonzero byte count; an
                    // empty folder shows just its name.
                    if (backupItem.fileSize > 0) {
                        show=true;
                    }
                    viewHolder.setVisible(R.id.item_row2, show);
                    viewHolder.setVisible(R.id.item_row3, show);
                    viewHolder.setVisible(R.id.item_row4, false);
                    viewHolder.setVisible(R.id.item_marker, show);

                    if (show) {
                        viewHolder.setText(R.id.item_row2, "Num backups: " + backupItem.backupDate);
                        // fileSize holds bytes for folders, so dividing by 1024 gives Kb with
                        // integer truncation: 3,145,728 bytes shows as 3072 Kb.
                        viewHolder.setText(R.id.item_row3, "Total size : " + backupItem.fileSize / 1024 + " Kb");
                    }

                    // Check if icon.png in  backup folder exits
                    File icon=new File(item, "icon.png");
                    if (icon.exists()){
                        Glide.with(getContext()).load(icon).into(viewHolder.getAsImageView(R.id.item_icon));

                    } else {
                        // Set a default icon
                        viewHolder.setImageResource(R.id.item_icon, R.drawable.icn_folder);
                        viewHolder.setVisible(R.id.item_marker, false);

                    }

                }

                if (item.isFile() == true) {

                    viewHolder.setVisible(R.id.item_row2, true);
                    viewHolder.setVisible(R.id.item_row3, true);
                    viewHolder.setVisible(R.id.item_row4, false);

                    viewHolder.setText(R.id.item_row1, backupItem.label+" Ver. "+backupItem.versionCode);
                    viewHolder.setText(R.id.item_row2, "Backup date : " + backupItem.backupDate);
                    // fileSize is already in Kb for apk entries, so it is printed without
                    // division.
                    viewHolder.setText(R.id.item_row3, "File size : " + backupItem.fileSize + " Kb");
                    // Chiede di caricare l'immagine
                    // The icon loads off the main thread with a placeholder set. getImageDrawable
                    // returns null when _packageInfo is missing.
                    AsyncTaskImageLoader imgLoader = new AsyncTaskImageLoader(getContext(), img, R.mipmap.ic_app_placeholder) {
                        @Override
                        public Drawable getImageDrawable(Object... params) {
                            ApkBackupItem item = (ApkBackupItem) params[0];
                            Drawable result=null;
                            PackageInfo pi=item._packageInfo;
                            if (pi!=null){
                                result = pi.applicationInfo.loadIcon(ApkFileManagerActivity.this.getPackageManager());
                            }
                            return(result);
                        }
                    };
                    // The whole item is passed as the loader parameter and read back as params[0]
                    // in getImageDrawable.
                    imgLoader.execute(backupItem);
                }
            }

        };
        return(mAdapter);
    }



}
