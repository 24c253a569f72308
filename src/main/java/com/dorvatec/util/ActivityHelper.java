package com.dorvatec.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import com.dorvatec.DorvaTec;
import com.dorvatec.DorvaTecHelper;
import com.dorvatec.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * This class manage all the appearance, like load the views and start the alerts. <br/>
 * It gives a set of functionalities to easily implement the UI.
 * 
 */
public class ActivityHelper {

    /**
     * Control for new version
     * 
     * @param context
     *            application context
     * @return true if a new version is available
     */
    public static boolean checkNewVersion(Context context) {
        boolean isNewVersion = false;
        if (!DorvaTec.isInitialized()) {
            Logger.warn("Application not initialized");
        } else {
            try {

                // the current version number
                PackageInfo packageInfo = ActivityHelper.getApplicationInfo(context);
				// If getApplicationInfo returned null, this throws. The catch below then makes the
				// method return false.
				int currentAppVersionCode = packageInfo.versionCode;

				// load the version code from the preferences
				SharedPreferences pref = context.getSharedPreferences("dorvaTec", Context.MODE_PRIVATE);

				// The code is stored as a string, and "0" is the value when none is stored. A
				// value that is not a number throws, which is caught and gives false.
				String versionCodeString = pref.getString("appVersionCode", "0");
				int appVersionCode = Integer.parseInt(versionCodeString);

				// check app version
				if (currentAppVersionCode < appVersionCode) {
					isNewVersion = true;
				}
			} catch (Exception e) {
				Logger.trace("Excetpion in method checkNewVersion: %s", e.getMessage());
			}
        }
        return isNewVersion;
    }

    /**
     * Ask the user to rate the application<br/>
     * This method will open the Google Play market listing for this application only if the user accept
     * 
     * @param context
     *            context of the application
     * @param days
     *            days to wait since the first start
     * @param launches
     *            launches to wait since the first start
     */
    public static void rateApplication(Context context, int days, int launches) {
        rateApplication(context, days, launches, null, null, null, null, null);
    }

    /**
     * Ask the user to rate the application<br/>
     * This method will open the Google Play market listing for this application only if the user accept
     * 
     * @param context
     *            context of the application
     * @param days
     *            days to wait since the first start
     * @param launches
     *            launches to wait since the first start
     */
    public static void rateApplication(final Context context, int days, int launches,
            String dialogTitle,
            String dialogMessage,
            String buttonRateNow,
            String buttonRateLater,
            String buttonNoThanks) {
        if (!DorvaTec.isInitialized()) {
            Logger.warn("Application not initialized");
        } else {
            // Preference for content setting
            SharedPreferences prefs = context.getSharedPreferences("rateApplication", Context.MODE_PRIVATE);

            // First we check if the application has to be rate. If the user
            // says "never" we stop all the trace
            if (prefs.getBoolean("dontShowAgain", false)) {
                return;
            }

            if (dialogTitle == null) {
                dialogTitle = "Rate Application";
            }
            if (dialogMessage == null) {
                dialogMessage = "If you enjoy using this app, please take a moment to rate it. Thanks for your support!";
            }
            if (buttonNoThanks == null) {
                buttonNoThanks = "No thanks";
            }
            if (buttonRateLater == null) {
                buttonRateLater = "Later";
            }
            if (buttonRateNow == null) {
                buttonRateNow = "Yes";
            }

            // The dialog button handlers below use this same editor after the method has returned.
            final SharedPreferences.Editor editor = prefs.edit();
            // First we check if the first launch date is set.
            Long date_firstLaunch = prefs.getLong("firstLaunchTimeStamp", 0);

            // Second, we increment the launch counter.
            long launch_count = prefs.getLong("launchCounter", 0) + 1;
            // The counter grows on every call, so call once per launch for the launches threshold
            // to mean launches.
            editor.putLong("launchCounter", launch_count);

            // If it is the first launch, save the date in shared preferences.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("firstLaunchTimeStamp", date_firstLaunch);
            }

            // Show the dialog once enough launches and days have passed
            if (launch_count >= launches
                    && System.currentTimeMillis() >= date_firstLaunch + (days * DateUtils.DAY_IN_MILLIS)) {
                // ask the user if he wants to rate this application
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The dialog cannot be cancelled, so the user must pick one of the three buttons.
                builder.setCancelable(false);
                builder.setTitle(dialogTitle);
                builder.setMessage(dialogMessage);

                builder.setPositiveButton(buttonRateNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(MarketHelper.getGoogleMarketURI(context));
                        context.startActivity(intent);
                        if (editor != null) {
                            editor.putBoolean("dontShowAgain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(buttonRateLater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            // This clears all rateApplication preferences. The launch counter and
                            // first-launch time start over, and dontShowAgain stays false.
                            editor.clear();
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(buttonNoThanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (editor != null) {
                            editor.putBoolean("dontShowAgain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }

                });
                builder.create().show();
            }
            // show() does not wait for a click, so the counter and first-launch time are committed
            // here. The button handlers commit again later.
            editor.commit();
        }
    }

    /**
     * Retrieve the package info of the current application
     * 
     * @param mContext
     *            current context for the app
     * @return the package info of the application, or null on error
     */
    public static PackageInfo getApplicationInfo(Context mContext) {
        PackageInfo packageInfo = null;
        try {
            // The ComponentName is used only to obtain the package name of the given context.
            ComponentName comp = new ComponentName(mContext, DorvaTecHelper.class);
            packageInfo = mContext.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
        } catch (Exception e) {
            Logger.error("Error retrieving application info: %s", e.getMessage());
        }
        return packageInfo;
    }

    /**
     * Check if the device is rooted by looking for the su file
     * 
     * @return true if a su file has been found
     */
    public static boolean isDeviceRooted() {
        boolean found = false;
        String su = "su";
        // Only checks whether a file named su exists in these folders, and stops at the first one
        // found.
        String[] locations = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/" };
        for (String location : locations) {
            File file = new File(location + su);
            if (file.exists()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Check if a permission is available for your apk
     * 
     * @param context
     *            the current context
     * @param permissionName
     *            the name of the permission (with or without android.permission.)
     * @return true if the permission is granted
     */
    public static boolean isPermissionAvailable(Context context, String permissionName) {
        boolean isAvailable = false;
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        // Permission name start with android.permission.
        if (permissionName.startsWith("android.permission.") == false) {
            permissionName = "android.permission." + permissionName;
        }

        // Query if the permission is granted for the current package
        isAvailable = (packageManager.checkPermission(permissionName, packageName) == PackageManager.PERMISSION_GRANTED);
        Logger.trace("The permission %s is %s for package %s", permissionName, isAvailable ? "GRANTED" : "DENIED", packageName);

        return isAvailable;
    }

    /**
     * Helper to format an exception as text
     * 
     * @param e
     *            exception to print
     * @param showStackTrace
     *            true if you want to print also the exception stacktrace
     */
    public static String printException(Exception e, boolean showStackTrace) {
        // A null message appears as the text "null".
        StringBuilder res = new StringBuilder(e.getClass().getName() + " - " + e.getMessage());
        if (showStackTrace) {
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            printWriter.close();

            res.append("\n" + result.toString());
        }
        return res.toString();
    }
}
