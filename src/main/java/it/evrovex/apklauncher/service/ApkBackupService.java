/*
 * Copies the APK of each tracked package into a per-package subfolder of a user-chosen backup
 * folder, then trims old versions and optionally writes a text report of the apps. The work runs
 * on the IntentService worker thread, and only when the apkmngr_Enabled preference is true and
 * apkmngr_folder names an existing folder. Rows flagged deleted by NewPackageReceiver are removed
 * from the database during the pass. A failure for one package is logged without stopping the
 * loop, and at the end files older than a day in the public share folder are deleted.
 */
package it.evrovex.apklauncher.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.dorvatec.Logger;
import com.dorvatec.util.ActivityHelper;
import com.dorvatec.util.DiskHelper;

import it.evrovex.apklauncher.AppModel;
import it.evrovex.apklauncher.MyApplication;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ApkBackupService extends IntentService {

	public ApkBackupService() {
		super("ApkBackupService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		 
		boolean serviceEnabled = pref.getBoolean("apkmngr_Enabled", false);
		if (serviceEnabled) {
			Logger.info("Starting ApkBackupService IntentService");
			
			String backupFolderPath = pref.getString("apkmngr_folder", null);
			if (backupFolderPath != null) {
				File rootBackupFolder = new File(backupFolderPath);
				if (!rootBackupFolder.exists()) {
					Logger.error("ApkBackupService terminated. The backup folder don't exists");
				} else {
					// Put a .nomedia file to prevent file memorization by
					// Android services.
					File nomediaFile = new File(rootBackupFolder, ".nomedia");
					if (!nomediaFile.exists()) {
						try {
							// An empty file is enough, and opening and closing the stream creates
							// it.
							FileOutputStream outputStream = new FileOutputStream(nomediaFile);
							outputStream.flush();
							outputStream.close();
						} catch (Exception e) {
							Logger.error("Exception creating .nomedia file on " + rootBackupFolder.getAbsolutePath());
						}
					}

					List<AppItem> appItems = AppItem.listAll(AppItem.class);
					int numNewBackup = 0;
					for (AppItem appItem : appItems) {
						if (appItem.isDeleted == true) {// remove from db
							// Rows flagged deleted are purged here and get no backup.
							appItem.delete();
						} else { 
							if (appItem.excludeFromBackup ) {
								Logger.debug("Application excluded from backup... skipped");
								continue;
							}
							try {
								// Folder for package
								File apkBackupFolder = new File(rootBackupFolder, appItem.packageName);
								if (!apkBackupFolder.exists()) {
									apkBackupFolder.mkdir();
								}
								// Put the application apk.
								PackageInfo p = getPackageManager().getPackageInfo(appItem.packageName, 0);
								ApplicationInfo appInfo = getPackageManager().getApplicationInfo(appItem.packageName, 0);
								File apkFile = new File(appInfo.sourceDir);
								// Dots become underscores and a dash separates the package from
								// the version code: com.example.app at version 42 gives
								// com_example_app-42.apk.
								String backupFileName = appItem.packageName.replace('.', '_') + "-"
										+ p.versionCode + ".apk";
								File backupFile = new File(apkBackupFolder, backupFileName);
								// An existing file with this name means this version is already
								// backed up, so each version is copied once, and icon.png is
								// rewritten only when a new version is copied.
								if (!backupFile.exists()) {
									DiskHelper.copyFile(apkFile, backupFile);

									// Save icon file
									Drawable icon = AppModel.getIcon(this, appItem.packageName);
									Helper.saveBitmapToFile(new File(apkBackupFolder, "icon.png"),
											Helper.drawableToBitmap(icon));
									Logger.info("Backup for application " + appItem.label
											+ " terminated. File size = " + backupFile.length()
											+ " bytes");
									//Keep track of copies done
									numNewBackup ++;
								}
							} catch (Exception e) {
								Logger.error("Exception during backup: " + ActivityHelper.printException(e, false));
							}
						}
					}
					
					Logger.debug("Backup terminated. Saved %s files", numNewBackup);

					// The backups lie in the package sub-folders written above.
					List<File> apkFiles = new ArrayList<File>();
					// Only files one level down, inside each package folder, are scanned;
					// listFiles returns null for plain files such as .nomedia and
					// installationReport.txt, and the null check skips them.
					File[] packageFolders = rootBackupFolder.listFiles();
					if (packageFolders != null) {
						for (File packageFolder : packageFolders) {
							File[] folderFiles = packageFolder.listFiles();
							if (folderFiles != null) {
								apkFiles.addAll(Arrays.asList(folderFiles));
							}
						}
					}
					Set<String> apkPackages = new HashSet<String>();
					List<File> files = new ArrayList<File>();
					if (apkFiles != null) {
						for(File apkFile : apkFiles){
							if(apkFile.getName().endsWith(".apk")||apkFile.getName().endsWith(".APK")){
								String name = apkFile.getName();
								// Files without a dash after the first character are ignored, and
								// the text before the dash is the package key: com_example_app for
								// com_example_app-42.apk.
								int pos = name.indexOf("-");
								if (pos > 0) {
									files.add(apkFile);
									name = name.substring(0, pos);
									apkPackages.add(name);
								}
							}
						}
					}

					Logger.info("Found " + apkPackages.size() + " differents packages backed up");
					
					// One global limit applies to every package, and with the default of 1 only
					// the newest version is kept.
					int generalNUmBackup = PreferenceManager.getDefaultSharedPreferences(this).getInt("apkmngr_numbackup", 1);

					for (String apkPackage : apkPackages) {
						List<File> apkVersions = new ArrayList<File>();
						for (File f : files) {
							if (f.getName().substring(0, f.getName().lastIndexOf("-")).equals(apkPackage)) {
								apkVersions.add(f);
							}
						}
						int numBackup = generalNUmBackup;

						if (apkVersions.size() > numBackup) {
							try {
								Logger.debug("Found too backups for package " + apkPackage + ", found "
										+ apkVersions.size() + " files");
								// The list is sorted oldest first by version code, so the loop
								// deletes from the front until numBackup remain: versions 40, 41
								// and 42 with numBackup 1 lose 40 and 41 and keep 42.
								Collections.sort(apkVersions, fileApkComparator);
								int remainingCount = apkVersions.size();
								for (Iterator<File> iterator = apkVersions.iterator(); iterator
										.hasNext() && remainingCount > numBackup;) {
									File apkVersionFile = iterator.next();
									Logger.info(" +-- Removing backup file " + apkVersionFile.getAbsolutePath());
									apkVersionFile.delete();
									remainingCount--;
								}
							} catch (Exception e) {
								Logger.warn("Error trying to remove backup : " + ActivityHelper.printException(e, false));
							}
						}
					}
					
					// The report runs after trimming, and it rechecks its own preference and
					// folder because it is public and can also be called on its own.
					createInstallationReport();

					//Remove files older than one day in public folder
					File[] publicFiles = ((MyApplication) getApplication()).getPublicAppFolder().listFiles();
					for(File publicFile : publicFiles){
						// A file last modified more than DateUtils.DAY_IN_MILLIS, 24 hours, before
						// now is deleted.
						if(publicFile.lastModified() < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS){
							publicFile.delete();
							Logger.debug("Removed old copy oj apk used for share: " + publicFile.getName());
						}
					}
					 
				}
			}
		}
	}

	// Orders backup files by the version code at the end of their name (oldest first)
	Comparator<File> fileApkComparator = new Comparator<File>() {
		@Override
		public int compare(File object1, File object2) {
			// Dropping the last four characters removes the .apk extension, and the text after the
			// last dash is parsed as an int: com_example_app-42.apk gives 42. Numeric comparison
			// puts 9 before 10, which string order would not.
			String s1 = object1.getName().substring(0, object1.getName().length() - 4);
			String s2 = object2.getName().substring(0, object2.getName().length() - 4);
			Integer l1 = Integer.parseInt(s1.substring(s1.lastIndexOf("-") + 1));
			Integer l2 = Integer.parseInt(s2.substring(s2.lastIndexOf("-") + 1));
			return l1.compareTo(l2);
		}
	};

	/**
	 * Writes installationReport.txt into the backup folder, overwriting any earlier report, and
	 * only when the apkmngr_report preference is true. It lists system apps not flagged deleted,
	 * then non-system apps, one line each with label, version code, version name and package.
	 */
	public void createInstallationReport() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (!pref.getBoolean("apkmngr_report", false)) {
			return;
		}
		List<AppItem> apps = AppItem.listAll(AppItem.class);

		StringBuilder str = new StringBuilder();
		String NL = "\n";
		str.append("#");
		str.append(NL + "# Installed application");
		str.append(NL + "# Creation date: " + new Date());
		str.append(NL + "# By " + getString(R.string.app_name));
		str.append(NL + "#");
		str.append(NL + "#");
		str.append(NL + "# System Apps");
		str.append(NL + "#");
		for (AppItem item : apps) {
			if(item.systemPackage && item.isDeleted == false){
				str.append(NL);
				str.append(item.label+" - Ver. "+item.versionCode+" / "+item.versionName + " --- Package " + item.packageName);
			}
		}
		str.append(NL+NL+NL+"#");
		str.append(NL+"#");
		str.append(NL+"# Installed Apps");
		str.append(NL+"#");
		for (AppItem item : apps) {
			if(item.systemPackage == false){
				str.append(NL);
				str.append(item.label+" - Ver. "+item.versionCode+" / "+item.versionName + " --- Package " + item.packageName);
			}
		}
		
		
		String backupFolderPath = pref.getString("apkmngr_folder", null);
		if (backupFolderPath != null) {
			File backupFolder = new File(backupFolderPath);
			if (!backupFolder.exists()) {
				Logger.error("ApkBackupService terminated. The backup folder don't exists");
			} else {
				// try-with-resources closes the writer even when write fails, and the failure is
				// logged as a warning.
				try (FileWriter fout = new FileWriter(new File(backupFolder, "installationReport.txt"))) {
					fout.write(str.toString());
				} catch (Exception e) {
					Logger.warn("Exception creating report: "+ActivityHelper.printException(e, false));
				}			
			}
		}
		
	}
	
}
