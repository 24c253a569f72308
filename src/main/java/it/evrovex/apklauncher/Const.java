/*
 * Defines shared string keys: a broadcast action and its command values, and preference keys for
 * the APK manager, widget, grid and quick-launch settings. It also holds configuration backup
 * names, the APK MIME type and the in-app product id. Other classes read and write
 * SharedPreferences through these keys, so changing a value leaves previously saved settings under
 * the old key.
 */
package it.evrovex.apklauncher;

public interface Const {

	/**
	 * Custom broadcast action string; the two strings after it name the installed and uninstalled
	 * commands.
	 */
	String INTENT_ACTION_APPMONITOR = "it.evrovex.apklauncher.APP_MONITOR_ACTION";
	String INTENT_ACTION_CMD_INSTALLED_APP = "installedApp";
	String INTENT_ACTION_CMD_UNINSTALLED_APP = "uninstalledApp";

 	String PREF_APKMNGR_ENABLED = "apkmngr_Enabled";
 	String PREF_APKMNGR_INSTALL_APK = "apkmngr_installApk";
 	String PREF_APKMNGR_REPORT = "apkmngr_report";
	String PREF_APKMNGR_PRO_VERSION = "apkmngr_proVersion";
	String PREF_APKMNGR_FOLDER = "apkmngr_folder";
 	/**
 	 * MyApplication writes this same key as a literal on first run, with a default of 1.
 	 */
 	String PREF_APKMNGR_NUM_BACKUP = "apkmngr_numbackup";
	String PREF_RATE_US = "apkmngr_rateUs";
	String PREF_SHARE_MY_APP = "apkmngr_shareapk";
	String PREF_FEEDBACK = "apkmngr_feedback";
	String PREF_ABOUT = "apkmngr_aboutVersion";
	String PREF_OPENSOURCE_LIC = "apkmngr_openSourceLicenses";

	String PREF_WIDGET_NUM_COL = "widgetNumCol";
	String PREF_WIDGET_ICON_SIZE = "widgetIconSize";

	String PREF_APP_ORDER_TYPE = "gridOrderAppType";
	String PREF_QUICK_LAUNCH_ORDER_TYPE = "quickOrderAppType";
	/**
	 * MyApplication seeds 5 portrait columns and 7 landscape columns on first run.
	 */
	String PREF_NUMCOL_PORTRAIT = "gridColNumPortrait";
	String PREF_NUMCOL_LANDSCAPE = "gridColNumLandscape";
	String PREF_QUICK_LAUNCH_ENABLED = "quickLaunchEnabled";
	String PREF_QUICK_LAUNCH_TYPE = "quickLaunchType";
	String PREF_QUICK_ICON_SIZE = "quickLaunchIconSize";
	String PREF_QUICK_SHOW_IN_LANDSCAPE = "quickShowInLandscape";
	/**
	 * Read by RecyclerViewAdapter to switch labels to white; an unset value counts as false.
	 */
	String PREF_USE_DARK_THEME = "darkTheme";
	String PREF_APP_INITIALIZED = "initializedAPK";
	String PREF_HIDE_MAIN_TOOLBAR = "hideMainToolbar";

	String BACKUP_CONFIGURATION_FILENAME = "apkLauncher.conf";
	String PREF_BACKUP_CONFIGURATION_FOLDER = "backupConfiguration";
	String PREF_RESTORE_CONFIGURATION_FOLDER = "restoreConfiguration";

	/**
	 * Standard MIME type for Android package archives.
	 */
	String APK_MIME_TYPE = "application/vnd.android.package-archive";

	/**
	 * In App billink part
	 */
	String SKU_PRO_VERSION = "pro_version";
	String INAPP_BILLINK_PUBLIC_KEY = "YOUR_INAPP_BILLING_PUBLIC_KEY";

}
