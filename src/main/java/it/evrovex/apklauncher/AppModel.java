/*
 * Keeps a process-wide cache of non-deleted app records loaded from the database. It also serves
 * app icons from a disk cache under the app's files directory. Icon lookups check for a cached PNG
 * first. On a miss they fetch the icon from the package manager and write both a color and a
 * grayscale PNG, so one miss fills both cache files for that package.
 */
package it.evrovex.apklauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dorvatec.Logger;

import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppModel {

	/**
	 * Shared static state read by other classes. loadAppItems replaces the whole object, so a
	 * reference held across a reload still points to the old list.
	 */
	public static List<AppItem> appItems = new ArrayList<>();
	public static boolean needRestartActivity = false;

	public static void loadAppItems(Context ctx) {
		appItems.clear();
		// Only rows whose is_deleted column equals 0 are kept.
		appItems = AppItem.find(AppItem.class, "is_deleted = ?", "0");
    }


	/**
	 * Linear search by exact package name; returns null when no record matches or before
	 * loadAppItems has run.
	 */
	public static AppItem getAppItem(String packagename) {
		for (AppItem item: appItems) {
			if (item.packageName.equals(packagename)) {
				return item;
			}
		}
		return null;
	}


	static public File getCahedIconFile(Context ctx, String packageName) {
		// Dots become underscores, e.g. com.example.app maps to cacheIcons/com_example_app.png.
		return new File(ctx.getFilesDir(), "cacheIcons/" + packageName.replace('.','_') + ".png");
	}

	static public Drawable getIcon(Context ctx, String packageName) {

		Drawable d = null;
		File cacheItem = getCahedIconFile(ctx, packageName);
		if (cacheItem.exists()) {
			Logger.debug("Found item in disk cache: package " + packageName);

			Bitmap bm = BitmapFactory.decodeFile(cacheItem.getAbsolutePath());
			d = new BitmapDrawable(ctx.getResources(), bm);
		} else {
			try {
				// On a miss the returned drawable is the package manager's own icon, not one
				// decoded from the file just written. Any exception, such as an unknown package,
				// is logged and null is returned.
				d = ctx.getPackageManager().getApplicationIcon(packageName);

				Bitmap bitmap = Helper.drawableToBitmap(d);
				Helper.saveBitmapToFile(cacheItem, bitmap);

				Bitmap grayImage = Helper.toGrayscale(bitmap);
				Helper.saveBitmapToFile(getGrayscaleIconFile(ctx, packageName), grayImage);

			} catch (Exception ex) {
				Logger.error("Exception loading icon: " + ex.getMessage());
			}
		}
		return d;
	}

	static public File getGrayscaleIconFile(Context ctx, String packageName) {
		return new File(ctx.getFilesDir(), "cacheIcons/" + packageName.replace('.','_') + ".gray.png");
	}

	static public Drawable getGrayIcon(Context ctx, String packageName) {

		Drawable d = null;
		File cacheItem = getGrayscaleIconFile(ctx, packageName);
		if (cacheItem.exists()) {
			Bitmap bm = BitmapFactory.decodeFile(cacheItem.getAbsolutePath());
			d = new BitmapDrawable(ctx.getResources(), bm);
		} else {
			try {
				d = ctx.getPackageManager().getApplicationIcon(packageName);

				Bitmap bitmap = Helper.drawableToBitmap(d);
				Helper.saveBitmapToFile(getCahedIconFile(ctx, packageName), bitmap);

				Bitmap grayImage = Helper.toGrayscale(bitmap);
				Helper.saveBitmapToFile(getGrayscaleIconFile(ctx, packageName), grayImage);
				// Unlike getIcon, the miss path swaps the color drawable for the grayscale bitmap
				// before returning.
				d = new BitmapDrawable(ctx.getResources(), grayImage);

			} catch (Exception ex) {
				Logger.error("Exception loading icon: " + ex.getMessage());
			}
		}
		return d;
	}

}
