/*
 * Reconciles the AppItem table with the packages the PackageManager reports as installed. For each
 * package without a row it saves a new row, caches the icon, adds an in-memory AppModel entry and
 * broadcasts installedApp. Rows for packages that are no longer installed are left as they are.
 */
package it.evrovex.apklauncher.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorvatec.Logger;

import it.evrovex.apklauncher.AppModel;
import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.receiver.NewPackageReceiver;
import it.evrovex.apklauncher.util.Helper;

import java.util.List;

public class CheckApkInstallations extends IntentService {

	public CheckApkInstallations() {
		super("CheckApkInstallations");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		PackageManager pm = getPackageManager();
		List<PackageInfo> list = pm.getInstalledPackages(0);
		List<AppItem> alreadyPresentApps = AppItem.listAll(AppItem.class);
		Logger.debug("Checking application installation");

		for (PackageInfo packageInfo : list) {
			String pkg = packageInfo.packageName;
			AppItem appItem = null;
			// The loop has no break, so when several rows share a package the last match is used.
			for (AppItem x : alreadyPresentApps) {
				if (x.packageName.equals(pkg)) {
					appItem = x;
				}
			}
			if (appItem != null) {
				// A row flagged deleted for a package that is installed is removed and not
				// recreated in this pass.
				if (appItem.isDeleted == true) {
					appItem.delete();
				}
			} else {
				appItem = Helper.makeFromPackageName(this, packageInfo.packageName);
				if (appItem != null) {
					Logger.debug("Found NEW App: "+appItem.label + " / "+appItem.packageName);
					appItem.save();
					AppModel.getIcon(this, pkg);
					AppModel.appItems.add(appItem);
					NewPackageReceiver.sendBroadcastMessage(this, "installedApp", pkg);
				}
			}
		}
	}

}
