/*
 * Sets up process-wide services when the app starts: logging, an incident reporter, the icon cache
 * folder and first-run default preferences. It also binds to the Play Store billing service. Once
 * that service connects, checkProVersion queries owned in-app purchases, stores the outcome as the
 * boolean preference proVersion, and unbinds. Build properties read from the build.prop asset are
 * cached in a static field after the first call.
 */
package it.evrovex.apklauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.android.vending.billing.IInAppBillingService;
import com.dorvatec.DorvaTec;
import com.dorvatec.Incident;
import com.dorvatec.Logger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.orm.SugarApp;

import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.receiver.NewPackageReceiver;
import it.evrovex.apklauncher.widget.RefreshWidgetService;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MyApplication extends SugarApp {

	/**
	 * Keys looked up in the Properties returned by getBuildProperties.
	 */
	public static String BUILDPROP_buildNumber = "buildNumber";
	public static String BUILDPROP_expirationDate = "expirationDate";
	public static String BUILDPROP_betaVersion = "betaVersion";
	public static String BUILDPROP_showAdMob = "showAdMob";
	public static String BUILDPROP_buildTimeStamp = "buildTimeStamp";
	/**
	 * Null until the first getBuildProperties call; after that the same object is returned to
	 * every caller.
	 */
	private static Properties buildProps = null;

	private IInAppBillingService mService;

	private Tracker mTracker;

	/**
	 * Gets the default {@link Tracker} for this {@link android.app.Application}.
	 * @return tracker
	 */
	synchronized public Tracker getDefaultTracker() {
		// Lazily creates the tracker once; the method is synchronized so concurrent first callers
		// share a single instance.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.global_tracker);
		}
		return mTracker;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		Logger.setLevel(Logger.LoggerLevel.DEBUG);
		Logger.setTagName("APKLauncher");

		/* DorvaTec init and setup */
		DorvaTec.init(this, getString(R.string.abt_applicationKey));
		// Attaches the default preferences and one line per known app (label, package, version
		// code and name) to each incident report.
		DorvaTec.setIncidentListener(new Incident.IncidentListener() {
			@Override
			public boolean incidentOccurred(Incident incident) {
				incident.addCustomData("pref", PreferenceManager.getDefaultSharedPreferences(MyApplication.this));
				// appItems is replaced by the result of the database query in loadAppItems, hence
				// the null guard.
				if (AppModel.appItems != null) {
					incident.addCustomData("numApplictions", "" + AppModel.appItems.size());
					StringBuilder applications = new StringBuilder("Application list");
					for (AppItem item : AppModel.appItems) {
						applications.append("\n" + item.label + ", Package:  " + item.packageName + ", Version. " + item.versionCode + " / " + item.versionName);
					}
					incident.addCustomData("applications", applications.toString());
				} else {
					incident.addCustomData("appItems", " -> AppItems is null");
				}
				return true;
			}
		});

		// AppModel stores cached icons in this folder.
		File cacheFolder = new File(getFilesDir(), "cacheIcons");
		if (!cacheFolder.exists()) {
			cacheFolder.mkdirs();
		}

		// The returned folder is ignored; the call is made so the external folder gets created.
		getPublicAppFolder();

		/* initialize defaults shared preference */
 		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// firstRun defaults to true when the key is absent, and the same commit sets it to false,
		// so this block runs once per fresh preference store.
		boolean firstRun = pref.getBoolean("firstRun", true);
		if (firstRun) {

			// first time run the app
			pref.edit()
					.putBoolean("firstRun", false)
					.putBoolean(Const.PREF_QUICK_LAUNCH_ENABLED, true)
					.putBoolean(Const.PREF_QUICK_SHOW_IN_LANDSCAPE, false)
					.putInt(Const.PREF_NUMCOL_PORTRAIT, 5)
					.putInt(Const.PREF_NUMCOL_LANDSCAPE, 7)
					.putInt(Const.PREF_QUICK_ICON_SIZE, 100)
					.putString(Const.PREF_APP_ORDER_TYPE, getString(R.string.orderby_name))
					.putInt("apkmngr_numbackup", 1)
					.putBoolean("proVersion", false)
					.commit();
		}

		Logger.debug("Creating inAppBilling service");
		// Targets the Play Store package explicitly. Binding happens only if the package manager
		// resolves a service for this intent; otherwise proVersion is reset to false.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> resolveInfos = getPackageManager().queryIntentServices(serviceIntent, 0);
		if (resolveInfos != null && !getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} else {
			Logger.debug("Unable to bind the play-store services");
			pref.edit().putBoolean("proVersion", false).commit();
		}

	}
	/**
	 * mService stays null until onServiceConnected and becomes null again on disconnect;
	 * connecting triggers the purchase check.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.debug("MyApplication.serviceConnection.disconnected");
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			Logger.debug("MyApplication.serviceConnection.connected");
			mService = IInAppBillingService.Stub.asInterface(service);
			checkProVersion();
		}
	};


	@Override
	public void onTerminate() {
		super.onTerminate();
		// Unbinding is skipped when the service never connected or was disconnected.
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}

	/**
	 * Returns which is the directory to store the files
	 */
	public File getPublicAppFolder() {
		// Folder under external storage named after this app's package. It returns null if the
		// folder is missing and cannot be created, so callers must handle null.
		File folder = new File(Environment.getExternalStorageDirectory(),"/android/data/"  + getPackageName());
		if (!folder.exists()) {
			boolean b = folder.mkdirs();
			if (!b) {
				Logger.warn("Unable to create folder " + folder);
				folder = null;
			}
		}
		return folder;
	}

	private void checkProVersion() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean resProVersion =  false;

		try {
			// check for in-app billink, if the item was already bought
			Logger.debug("checkingProVersion");

			int response = 0;

			// Uses billing API version 3. A nonzero response returns early and leaves the stored
			// proVersion preference unchanged.
			response = mService.isBillingSupported(3, getPackageName(), "inapp");

			if (response != 0) {
				Logger.warn("InAppBilling NOT supported : response = " + response);
				return;
			}

			Bundle ownedItems;
			// The returned lists are index-aligned: entry i of the SKU, data and signature lists
			// describes the same purchase.
			ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus =
						ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList =
						ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList =
						ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				String continuationToken =
						ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				Logger.debug("checkingProVersion - Found " + purchaseDataList.size() + " items");
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String sku = ownedSkus.get(i);
					Logger.debug(" + purchaseData = " + sku);
					// Owning the pro SKU sets the flag, starts the widget refresh service and
					// sends a package broadcast with null arguments.
					if (Const.SKU_PRO_VERSION.equals(sku)) {
						resProVersion = true;

						startService(new Intent(this, RefreshWidgetService.class));
						NewPackageReceiver.sendBroadcastMessage(this, null, null);
					}
				}
			}

			// Unbinds once the check completes, so the check runs once per connection.
			unbindService(mServiceConn);

			Logger.debug("checkingProVersion - terminated. proVersion = " +
					resProVersion);
		} catch (Exception ex) {
			Logger.error("Exception checking the proVersion: " + ex.getMessage());
			resProVersion = false;
		}
		pref.edit().putBoolean("proVersion", resProVersion).commit();
	}

	/**
	 * On a read error the exception is logged and buildProps stays as the empty or partly loaded
	 * object, so later calls return it without retrying.
	 */
	public static synchronized Properties getBuildProperties(Context ctx) {
		if (buildProps != null) {
			return buildProps;
		} else {
			InputStream inputStream;
			try {
				buildProps = new Properties();
				inputStream = ctx.getAssets().open("build.prop");
				buildProps.load(inputStream);
				inputStream.close();
			} catch (Exception ex) {
				Logger.error("Error reading build.prop : " + ex.getMessage());
			}
		}

		return buildProps;
	}
}
