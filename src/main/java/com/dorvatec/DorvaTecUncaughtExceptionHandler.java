package com.dorvatec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.dorvatec.util.ActivityHelper;
import com.dorvatec.util.DiskHelper;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * This class handle application exceptions.
 * 
 */
public class DorvaTecUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler, DorvaTecConst {

	/**
	 * Kept static because registerExceptionHandler is static and the handler is created there.
	 * Calling it again replaces this context and the stored previous handler.
	 */
	private static Context mContext = null;

	// the old exception handler to execute the default
	private static Thread.UncaughtExceptionHandler mOldExceptionHandler = null;

	/**
	 * Exception handler registration
	 * 
	 * @param context
	 *            application context
	 */
	public static void registerExceptionHandler(Context context) {
		// instantiating the self
		DorvaTecUncaughtExceptionHandler handler = new DorvaTecUncaughtExceptionHandler();

		mContext = context;

		// getting default uncaught exception handler
		mOldExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		// setting the default uncaught exception handler to this handler
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/**
	 * Private constructor
	 */
	private DorvaTecUncaughtExceptionHandler() {
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// check if user has accepted the agreement
		SharedPreferences pref = mContext.getSharedPreferences("dorvaTec", Context.MODE_PRIVATE);
		// Only the exact stored string "false" stops reporting. A missing value or any other value
		// goes on to the checks below.
		if ("false".equals(pref.getString("AcceptedAgreement", null))) {
			Logger.trace("DorvaTec agreement not accpeted by user. Incident not reported");

			// call the default handler
			if (mOldExceptionHandler != null) {
				// The previous handler runs first. The process is then killed and the VM exited,
				// even if that handler returns.
				mOldExceptionHandler.uncaughtException(t, e);
			}
			// kill de process
			android.os.Process.killProcess(android.os.Process.myPid());

			// and the VM
			System.exit(99);
		}

		// exit if DorvaTec is not initialized
		if (!DorvaTec.mIsInitialized) {
			Logger.trace("DorvaTec not initialized. Calling default exception handler");

			// call the default handler
			if (mOldExceptionHandler != null) {
				mOldExceptionHandler.uncaughtException(t, e);
			}
			// kill de process
			android.os.Process.killProcess(android.os.Process.myPid());

			// and the VM
			System.exit(99);
		}

		Logger.trace("Starting DorvaTec exception handler");
		/* get incident */
		Incident incident = updateIncident(e);
		// The incident is the shared base incident, so the exception is set on it directly.
		incident.setException(e);
		boolean propagateIncident = true;

		/* callback listener invocation */
		if (DorvaTec.mIncidentListener != null) {
			// if listener has been set ...
			try {
				Logger.debug("Calling incident callback");
				// Returning false skips saving and the service start. The previous handler still
				// runs below.
				propagateIncident = DorvaTec.mIncidentListener.incidentOccurred(incident);
				if (propagateIncident) {
					Logger.debug("Callback incident listener return TRUE, the incident will be reported");
				} else {
					Logger.debug("Callback incident listerner return false, the incident will NOT be reported");
				}
			} catch (Exception ex) {
				Logger.error("Error calling incident listener. The incident will be propagated: " + ex.getMessage());

				// A failing listener does not block the report. Its exception type, message and
				// stack trace travel with the incident as custom data.
				incident.addCustomData("incidentListenerExceptionType", ex.getClass().getCanonicalName());
				incident.addCustomData("incidentListenerExceptionMessage", ex.getMessage());
				incident.addCustomData("incidentlistenerStackTrace", Incident.getStackTrace(ex));

				/* exception in callback -> the incident is reported */
				propagateIncident = true;
			}
		}

		/* save and send incident report? */
		if (propagateIncident) {
			/* save incident */
			saveIncident(incident);
			Logger.trace("Incident not sent. Starting service for incident scanning");
			// The incident is already on disk when the service is started. The process is killed
			// right after, below.
			Intent intentService = new Intent(mContext, DorvaTecService.class);
			mContext.startService(intentService);
		}

		/* call default exception handler */
		if (mOldExceptionHandler != null) {
			// With no previous handler, this method just returns and does not kill the process
			// itself.
			mOldExceptionHandler.uncaughtException(t, e);

			// kill de process
			android.os.Process.killProcess(android.os.Process.myPid());

			// and the VM
			System.exit(99);
		}
	}

	/**
	 * Retrieve the base incident and update some metrics
	 */
	private Incident updateIncident(Throwable e) {
		// This is the base incident object itself, not a copy. Every add below changes
		// DorvaTec.mIncidentBase.
		Incident incident = DorvaTec.mIncidentBase;

		// get the innermost nested exception and its message
		Throwable nestedException = e;
		// Walks to the innermost cause. Type, message and line come from that cause, while the
		// stack trace comes from the outer exception.
		while (nestedException.getCause() != null) {
			nestedException = nestedException.getCause();
		}

		String incidentMessage = nestedException.getMessage();
		if (incidentMessage == null) {
			incidentMessage = "NULL (NullPointerException)";
		}

		// exception info
		incident.addIncidentData("__ABT_CORE_exceptionMessage", incidentMessage);
		incident.addIncidentData("__ABT_CORE_exceptionStackTrace", Incident.getStackTrace(e));
		incident.addIncidentData("__ABT_CORE_exceptionType", nestedException.getClass().getCanonicalName());

		// exception line
		try {
			incident.addIncidentData("__ABT_CORE_exceptionLine", Incident.getExceptionLine(nestedException));
		} catch (Exception e1) {
			incident.addIncidentData("__ABT_CORE_exceptionLine", "Unknown line");
		}

		// Runs after the message is set above. An empty or null outer message overrides any inner
		// message with "".
		if (e.getMessage() == null || e.getMessage().length() == 0) {
			incident.addIncidentData("__ABT_CORE_exceptionMessage", "");
		}
		// update external state
		String deviceInfo = incident.getIncidentData("DEVICE_INFO");
		deviceInfo += "\nExternalStorageState=" + Environment.getExternalStorageState();

		SharedPreferences pref = mContext.getSharedPreferences("dorvaTec", Context.MODE_PRIVATE);

		// update application info with the installation timestamp
		String applicationInfo = incident.getIncidentData("APPLICATION_INFO");
		// This is 0 when no installation time was ever stored.
		applicationInfo += "\ninstallationTimeStamp=" + pref.getLong("installationTime", 0);

		// add timestamp and update fields
		incident.addIncidentData("INCIDENT_TIMESTAMP", "" + new Date());
		incident.addIncidentData("DEVICE_INFO", deviceInfo);
		incident.addIncidentData("APPLICATION_INFO", applicationInfo);
		incident.addIncidentData("__ABT_CORE_installationId", pref.getString("installationId", "N/A"));
		incident.addIncidentData("LOGS", Logger.getLatestMessages());
		String locale = Locale.getDefault().getLanguage();
		incident.addIncidentData("__ABT_CORE_language", locale);

		// get network information
		try {
			// Any exception in this block leaves NETWORK without a value, and the report goes on.
			if (ActivityHelper.isPermissionAvailable(mContext, "ACCESS_NETWORK_STATE")) {
				ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

				// With no active network there is no network info: the device is not connected.
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				boolean isOnLine = activeNetwork != null && activeNetwork.isConnected();
				StringBuilder networkInfo = new StringBuilder();
				networkInfo.append("isConnected=" + isOnLine);
				NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				boolean isWifi = false;
				if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
					// if we are connected or we are trying to connect, we set isWifi= true
					isWifi = true;
				}
				networkInfo.append("\nisWifiConnected=" + isWifi);
				incident.addIncidentData("NETWORK", networkInfo.toString());
			} else {
				incident.addIncidentData("NETWORK", "Permission 'ACCESS_NETWORK_STATE' not available");
			}
		} catch (Exception e1) {
			// network info is optional: ignore failures
		}

		return incident;
	}

	/**
	 * Save the incident to the disk
	 * 
	 * @param incident
	 *            the incident to be saved
	 */
	static void saveIncident(Incident incident) {
		Logger.trace("Saving incident ...");

		// Name for the saved incident = <timestamp>.incident
		final String incidentFileName = System.currentTimeMillis() + ".incident";

		// get working folder without forcing its creation
		File incidentFolder = DorvaTec.getDorvaTecFolder(false);
		Logger.trace("Working folder for saved incident: %s", incidentFolder.getAbsolutePath());

		File incidentFile = new File(incidentFolder, incidentFileName);
		String text = DorvaTecHelper.convertIncidentToText(incident);

		// A failed write is only logged. Crash handling continues either way.
		try {
			DiskHelper.saveTextFile(incidentFile.getAbsolutePath(), text);
		} catch (Exception e) {
			Logger.error("Error saving incident: exception : " + e.getMessage());
		}
	}
}
