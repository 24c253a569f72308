/*
 * Background service that launches an app picked from the favorites widget. getIntent builds the
 * request with the package name in an extra; onHandleIntent reads it back, loads the matching
 * stored AppItem and hands it to Helper.launchAppplication.
 */
package it.evrovex.apklauncher.widget;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dorvatec.Logger;

import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.util.Helper;

public class LauncherWidgetService extends IntentService {

	public static Intent getIntent(Context context, String packageName) {
		Intent appLauncher = new Intent(context, LauncherWidgetService.class);
		appLauncher.putExtra("package", packageName);

		// fake data uri - makes the intent distinct per package, so
		// pending intents built from it don't resolve to the same one
		Uri data = Uri.withAppendedPath(Uri.parse("apkLauncher://widget/pkg/"), packageName);
		appLauncher.setData(data);
		return appLauncher;
	}

	public LauncherWidgetService() {
		super("LauncherWidgetService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String packageName = intent.getStringExtra("package");
		Logger.debug("LauncIntentService for package: " + packageName);
		// An intent without the package extra is ignored silently.
		if (packageName != null) {

			AppItem item = null;

			try {
				// Takes the first stored row for the package; an empty result makes get(0) throw,
				// so a missing app ends in the toast below instead of a launch.
				item = AppItem.find(AppItem.class, "package_name = ?", packageName).get(0);
			} catch (Exception e) {
				Logger.debug("AppItem not found for package " + packageName);
				Toast.makeText(this, "Application not found", Toast.LENGTH_SHORT).show();
				return;
			}
			Helper.launchAppplication(this, item);
		}

	}
}
