/*
 * Keeps the AppItem table in step with package install and removal broadcasts. On an install it
 * copies the user's settings from any existing row for the package and replaces that row with a
 * freshly built one. It then caches the icon, logs an INSTALL ApkEvent, broadcasts installedApp
 * and starts ApkBackupService. On a removal it only flags the row as deleted, drops the cached
 * icon files, logs an UNINSTALL ApkEvent and broadcasts uninstalledApp.
 */
package it.evrovex.apklauncher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorvatec.Logger;

import it.evrovex.apklauncher.AppModel;
import it.evrovex.apklauncher.db.ApkEvent;
import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.service.ApkBackupService;
import it.evrovex.apklauncher.util.Helper;

import java.io.File;
import java.util.List;

public class NewPackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionStr = intent.getAction();
		Logger.debug("NewPackageReceiver.onReceive - " + actionStr);

		if (Intent.ACTION_PACKAGE_ADDED.equals(actionStr)) {
			Uri data = intent.getData();
			// For a URI such as package:com.example.app, the scheme-specific part is the package
			// name com.example.app.
			String packageName = data.getEncodedSchemeSpecificPart();
			Logger.info("NewPackageReceiver - InstalledApp " + packageName);

			// If an application is **reinstalled**, the installation receive is
			// different.
			// I must save previous app preferences.
			boolean favorite = false;
			String folderName = null;
			boolean hidden = false;
			boolean excludeFromBackup = false;
			long numRun = 0;
			long lastRun = 0;
			// Sugar maps the packageName field to the package_name column, and only the first
			// matching row is used.
			List<AppItem> rs = AppItem.find(AppItem.class, "package_name = ?", packageName);
			AppItem appItem = null;
			if (rs != null && rs.size() > 0) {
				appItem = rs.get(0);
			}
			if (appItem != null) {
				favorite = appItem.favorite;
				folderName = appItem.folderName;
				hidden = appItem.hidden;
				numRun = appItem.numRun;
				excludeFromBackup = appItem.excludeFromBackup;
				lastRun = appItem.lastRun;
				// The old row is deleted before the new one is built, so its settings survive only
				// through these locals.
				appItem.delete();
			}

			// Because a removal only flags the row, an install that follows one still finds that
			// row above and keeps its favorite, folder, hidden and usage counters.
			appItem = Helper.makeFromPackageName(context, packageName);
			if (appItem != null) {
				appItem.favorite = favorite;
				appItem.folderName = folderName;
				appItem.isDeleted = false;
				appItem.flagInstall = "1";
				appItem.hidden = hidden;
				appItem.numRun = numRun;
				appItem.excludeFromBackup = excludeFromBackup;
				appItem.lastRun = lastRun;
				// Save item in DB
				appItem.save();
				// Make icons to speedup application list
				AppModel.getIcon(context, packageName);
				
				// Record the install event
				ApkEvent apkEvent = new ApkEvent();
				apkEvent.packageName = appItem.packageName;
				apkEvent.label = appItem.label;
				// On an event this field records when the broadcast was handled, not the package's
				// own install time.
				apkEvent.installationTime = System.currentTimeMillis();
				apkEvent.versionCode = appItem.versionCode;
				apkEvent.versionName = appItem.versionName;
				apkEvent.eventType = "INSTALL";
				apkEvent.save();

				sendBroadcastMessage(context, "installedApp", packageName);
				// Do backup
				context.startService(new Intent(context, ApkBackupService.class));
			}
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(actionStr)) {
			Uri data = intent.getData();
			String packageName = data.getEncodedSchemeSpecificPart();
			Logger.info("NewPackageReceiver - RemovedApp " + packageName);
			List<AppItem> rs = AppItem.find(AppItem.class, "package_name = ?", packageName);
			AppItem appItem = null;
			if (rs != null && rs.size() > 0) {
				appItem = rs.get(0);
			}
			if (appItem != null) {
				// The row is kept rather than deleted so a later install broadcast can still read
				// its settings.
				appItem.isDeleted = true;
				appItem.save();
				Logger.debug("App marked as removed ...");

				File imageFile = AppModel.getCahedIconFile(context, packageName);
				if (imageFile.exists()) {
					imageFile.delete();
				}
				imageFile = AppModel.getGrayscaleIconFile(context, packageName);
				if (imageFile.exists())
					imageFile.delete();

				// Record the uninstall event
				ApkEvent apkEvent = new ApkEvent();
				apkEvent.packageName = appItem.packageName;
				apkEvent.label = appItem.label;
				apkEvent.installationTime = System.currentTimeMillis();
				apkEvent.versionCode = appItem.versionCode;
				apkEvent.versionName = appItem.versionName;
				apkEvent.eventType = "UNINSTALL";
				apkEvent.save();
				
				sendBroadcastMessage(context, "uninstalledApp", packageName);
			}

		}
	}

	/**
	 * Both branches here and CheckApkInstallations notify through this custom action, with the
	 * event name in the command extra and the package in the packageName extra.
	 */
	public static void sendBroadcastMessage(Context context, String message, String packageName) {
		Intent intent = new Intent("it.evrovex.apklauncher.APP_MONITOR_ACTION");
		intent.putExtra("command", message);
		intent.putExtra("packageName", packageName);
		context.sendBroadcast(intent);
	}

}
