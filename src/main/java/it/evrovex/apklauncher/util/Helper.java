/*
 * Static helpers for the launcher: icon bitmaps, AppItems built from the package manager,
 * launching apps and asking for home-screen shortcuts. It also builds the uninstall, install and
 * share intents, with APK files served through the FileProvider authority, and deletes folders
 * recursively. verifyPermission handles runtime permission requests. Configuration backup and
 * restore share one JSON shape, {"preferences": {...}, "apps": [{packageName, favorite, hidden,
 * folderName, excludeFromBackup}]}, in Const.BACKUP_CONFIGURATION_FILENAME. A successful restore
 * sets AppModel.needRestartActivity, so MainActivity recreates itself on its next resume.
 */
package it.evrovex.apklauncher.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvatec.Logger;
import com.dorvatec.util.ActivityHelper;
import com.dorvatec.util.DiskHelper;

import it.evrovex.apklauncher.AppModel;
import it.evrovex.apklauncher.Const;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.widget.RefreshWidgetService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Helper {

	/**
	 * FileProvider.getUriForFile throws when no provider with this authority is declared;
	 * installApkFromFile and shareApkFile catch that and show a toast.
	 */
	public static final String FILE_PROVIDER_AUTHORITY = "it.evrovex.apklauncher.fileprovider";

	/**
	 * Preferences that a configuration backup never carries: the pro flag comes only from the
	 * billing check.
	 */
	private static final String PREF_PRO_VERSION = "proVersion";

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// When the drawable already holds a bitmap, that same bitmap is returned instead of a new
		// one.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Intrinsic sizes are -1 for drawables without one, and the max with 1 keeps createBitmap
		// from getting zero or a negative size: -1 x -1 becomes a 1 x 1 bitmap.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	public static void saveBitmapToFile(File file, Bitmap bitmap) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality argument of 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	public static Bitmap toGrayscale(Bitmap bitmap) {
		Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 maps each pixel to its gray level, and alpha is kept.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(gray).drawBitmap(bitmap, 0, 0, paint);
		return gray;
	}

	public static boolean isSystemPackage(ApplicationInfo applicationInfo) {
		return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * Builds an unsaved item for an installed package that can be launched.
	 *
	 * @return null when the package is not installed or has no launcher activity
	 */
	public static AppItem makeFromPackageName(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		try {
			// Checked first, so a package without a launcher activity returns null before its
			// package info is loaded.
			if (pm.getLaunchIntentForPackage(packageName) == null) {
				Logger.debug("Package " + packageName + " has no launcher activity");
				return null;
			}
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			AppItem appItem = AppItem.fromApplicationInfo(packageInfo.applicationInfo);
			appItem.label = packageInfo.applicationInfo.loadLabel(pm).toString();
			appItem.versionName = packageInfo.versionName;
			appItem.versionCode = packageInfo.versionCode;
			appItem.installationTime = packageInfo.firstInstallTime;
			return appItem;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.warn("Package " + packageName + " not found");
			return null;
		}
	}

	/**
	 * Starts the app and counts the run.
	 */
	public static void launchAppplication(Context context, AppItem item) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(item.packageName);
		if (intent == null) {
			Toast.makeText(context, "Application not found", Toast.LENGTH_SHORT).show();
			return;
		}
		// NEW_TASK lets a context that is not an Activity start the app.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		// The run is counted only after startActivity returns without throwing, and it is saved at
		// once.
		item.numRun++;
		item.lastRun = System.currentTimeMillis();
		item.save();
	}

	public static void onActivityCreateSetTheme(Activity activity) {
		boolean useDarkTheme = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(Const.PREF_USE_DARK_THEME, false);
		// Callers have to call this before setContentView for the theme to apply.
		activity.setTheme(useDarkTheme ? R.style.AppTheme_Dark : R.style.AppTheme);
	}

	/**
	 * Asks the home screen for a shortcut that launches the app.
	 *
	 * @return false when the app can't be launched
	 */
	public static boolean shortcutIcon(Context context, AppItem item) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(item.packageName);
		if (launchIntent == null) {
			return false;
		}
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, item.label);
		Drawable icon = AppModel.getIcon(context, item.packageName);
		// Without an icon the request still goes out, with no icon extra.
		if (icon != null) {
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, drawableToBitmap(icon));
		}
		// A broadcast gets no reply, so true only means that the request was sent.
		context.sendBroadcast(shortcut);
		return true;
	}

	public static void uninstallApp(Context context, String packageName) {
		context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
	}

	public static void installApkFromFile(Context context, String path) {
		try {
			// A content URI plus the read grant below lets the installer open the file.
			Uri apkUri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(path));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(apkUri, Const.APK_MIME_TYPE);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		} catch (Exception e) {
			Logger.error("Unable to install " + path + ": " + ActivityHelper.printException(e, false));
			Toast.makeText(context, "Unable to find or read the APK", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shares the Play Store link of the package, and the one of this launcher.
	 */
	public static void shareApkLink(Context context, String label, String packageName) {
		String link = "https://play.google.com/store/apps/details?id=";
		// Example: label "Notes" and package com.example.notes give "Notes", a blank line, then
		// the Play Store link ending in id=com.example.notes, and then this app's name with its
		// own link.
		String shareBody = label + "\n\n Link to Play Store: " + link + packageName + "\n\n By " + context.getString(R.string.app_name) + "  (" + link + context.getPackageName() + ")";
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, label + " Link");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_using)));
	}

	public static void shareApkFile(Context context, File apkFile) {
		try {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apkFile));
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sharingIntent.setType(Const.APK_MIME_TYPE);
			context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_using)));
		} catch (Exception e) {
			Logger.error(ActivityHelper.printException(e, false));
			Toast.makeText(context, "Error exporting APK", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletes the folder with everything in it.
	 */
	public static void removeFolder(File folder) {
		// listFiles returns null when the path is not a directory or can't be read; then only the
		// final delete is tried. Subfolders are emptied first because delete fails on a non-empty
		// directory.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					removeFolder(file);
				} else {
					file.delete();
				}
			}
		}
		folder.delete();
	}

	/**
	 * @return true when the permission is granted. Otherwise it is requested, after the
	 * explanation when the system says one is due, and the activity gets the answer in
	 * onRequestPermissionsResult.
	 */
	public static boolean verifyPermission(final Activity activity, final String permission, final int requestCode, String title, String explanation) {
		// In every other case false is returned at once; the dialog and the request run
		// asynchronously.
		if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
			new MaterialDialog.Builder(activity)
					.title(title)
					.content(explanation)
					.positiveText(android.R.string.ok)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							// The request is sent only when OK is pressed; closing the dialog in
							// any other way sends none.
							ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
						}
					})
					.show();
		} else {
			ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
		}
		return false;
	}

	/**
	 * Writes apkLauncher.conf in the folder: the default preferences and each app's favorite,
	 * hidden, folder and excluded-from-backup state.
	 */
	public static void backupConfiguration(Context context, File folder) {
		try {
			JSONObject preferences = new JSONObject();
			for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
				// The pro flag is skipped here and again in restoreConfiguration.
				if (!PREF_PRO_VERSION.equals(entry.getKey())) {
					preferences.put(entry.getKey(), entry.getValue());
				}
			}
			JSONArray apps = new JSONArray();
			for (AppItem item : AppItem.listAll(AppItem.class)) {
				apps.put(new JSONObject()
						.put("packageName", item.packageName)
						.put("favorite", item.favorite)
						.put("hidden", item.hidden)
						.put("folderName", item.folderName == null ? JSONObject.NULL : item.folderName)
						.put("excludeFromBackup", item.excludeFromBackup));
			}
			JSONObject configuration = new JSONObject().put("preferences", preferences).put("apps", apps);
			// toString(2) indents the file by two spaces per level.
			DiskHelper.saveTextFile(new File(folder, Const.BACKUP_CONFIGURATION_FILENAME).getAbsolutePath(), configuration.toString(2));
		} catch (Exception e) {
			Logger.error("Error saving the configuration: " + ActivityHelper.printException(e, false));
			Toast.makeText(context, "Error saving the configuration", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads apkLauncher.conf back from the backup folder into the preferences and the matching
	 * apps, then redraws the widget and the launcher.
	 */
	public static void restoreConfiguration(Activity activity) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		String folderPath = pref.getString(Const.PREF_BACKUP_CONFIGURATION_FOLDER, "");
		File file = new File(folderPath, Const.BACKUP_CONFIGURATION_FILENAME);
		// An empty path means no backup folder has been chosen yet.
		if (folderPath.equals("") || !file.exists()) {
			Toast.makeText(activity, R.string.noBackupFound, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			JSONObject configuration = new JSONObject(DiskHelper.readTextFile(file));

			SharedPreferences.Editor editor = pref.edit();
			JSONObject preferences = configuration.getJSONObject("preferences");
			for (Iterator<String> keys = preferences.keys(); keys.hasNext(); ) {
				String key = keys.next();
				// Types are mapped by the parsed JSON value: booleans go to putBoolean and values
				// parsed as Integer, such as a column count of 4, go to putInt. Everything else is
				// stored as a string.
				Object value = preferences.get(key);
				if (PREF_PRO_VERSION.equals(key)) {
					continue;
				} else if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				} else if (value instanceof Integer) {
					editor.putInt(key, (Integer) value);
				} else {
					editor.putString(key, value.toString());
				}
			}
			// commit writes the preferences at once and before the apps are restored.
			editor.commit();

			JSONArray apps = configuration.getJSONArray("apps");
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				// Apps are matched by package name. A backed-up package with no row here is
				// skipped, and every row with that package gets the same state.
				List<AppItem> items = AppItem.find(AppItem.class, "package_name = ?", app.getString("packageName"));
				for (AppItem item : items) {
					item.favorite = app.getBoolean("favorite");
					item.hidden = app.getBoolean("hidden");
					// isNull is true both for a JSON null and for a missing key.
					item.folderName = app.isNull("folderName") ? null : app.getString("folderName");
					item.excludeFromBackup = app.getBoolean("excludeFromBackup");
					item.save();
				}
			}
		} catch (Exception e) {
			Logger.error("Error restoring the configuration: " + ActivityHelper.printException(e, false));
			Toast.makeText(activity, "Error restoring the configuration", Toast.LENGTH_SHORT).show();
			return;
		}

		activity.startService(new Intent(activity, RefreshWidgetService.class));
		// Set only after a successful restore; MainActivity's onResume sees it and recreates the
		// activity.
		AppModel.needRestartActivity = true;
	}
}
