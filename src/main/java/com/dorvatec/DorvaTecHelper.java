package com.dorvatec;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;

import com.dorvatec.util.ActivityHelper;
import com.dorvatec.util.NetworkHelper;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Funciones internas del SDK: el incidente base, los parametros y la URL
 * del servidor y el estado de la aplicacion que el servidor devuelve.
 */
public class DorvaTecHelper implements DorvaTecConst {

	/**
	 * meta-data del AndroidManifest.xml con la URL del servidor local de pruebas
	 */
	static final String META_LOCAL_SERVER_URL = "com.dorvatec.LOCAL_SERVER_URL";

	static final String APP_INFO_LINK = "/ewaf/ajax/getAppInfo";

	/**
	 * Crea el incidente con los datos globales de la aplicacion y del dispositivo
	 *
	 * @return el incidente base, o null si no se puede leer la informacion de la app
	 */
	static Incident createIncidentBase(Context context) {
		PackageInfo packageInfo = ActivityHelper.getApplicationInfo(context);
		if (packageInfo == null) {
			return null;
		}
		DorvaTec.mAppVersionCode = packageInfo.versionCode;

		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		String deviceType = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";

		Incident incident = new Incident();
		incident.addIncidentData(__ABT_appKey, DorvaTec.mAppKey);
		incident.addIncidentData(__ABT_appVersion, packageInfo.versionName);
		incident.addIncidentData(__ABT_appBuildVersion, "" + packageInfo.versionCode);
		incident.addIncidentData(__ABT_dorvaTecVersion, DORVATEC_VERSION);
		incident.addIncidentData(__ABT_deviceBrand, Build.BRAND);
		incident.addIncidentData(__ABT_deviceModel, Build.MODEL);
		incident.addIncidentData(__ABT_deviceType, deviceType);
		incident.addIncidentData(__ABT_deviceVersion, Build.VERSION.RELEASE);
		incident.addIncidentData(__ABT_language, Locale.getDefault().getLanguage());

		incident.addIncidentData("DEVICE_INFO", "brand=" + Build.BRAND
				+ "\nmodel=" + Build.MODEL
				+ "\nproduct=" + Build.PRODUCT
				+ "\nsdk=" + Build.VERSION.SDK_INT
				+ "\nrooted=" + ActivityHelper.isDeviceRooted());
		incident.addIncidentData("APPLICATION_INFO", "package=" + packageInfo.packageName
				+ "\nversionName=" + packageInfo.versionName
				+ "\nversionCode=" + packageInfo.versionCode);
		return incident;
	}

	/**
	 * Pide al servidor el estado de la aplicacion y lo guarda
	 */
	static void retrieveAppInfoAsync(final Context context) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				try {
					return NetworkHelper.postURL(getDorvaTecRemoteUrl(context) + APP_INFO_LINK, getMandatoryParams());
				} catch (Exception e) {
					Logger.trace("Error retrieving the application info: " + e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null && !result.startsWith("ERROR")) {
					saveApplicationStateInfo(context, result);
				}
			}
		}.execute();
	}

	/**
	 * Los parametros que acompanan cada peticion al servidor
	 */
	static Map<String, String> getMandatoryParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(__ABT_appKey, DorvaTec.getApplicationKey());
		params.put(__ABT_installationId, DorvaTec.getInstallationId());
		params.put(__ABT_dorvaTecVersion, DORVATEC_VERSION);
		return params;
	}

	/**
	 * La URL del servidor local de pruebas, o null si el AndroidManifest.xml no la da
	 */
	static String getLocalServerUrl(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return appInfo.metaData == null ? null : appInfo.metaData.getString(META_LOCAL_SERVER_URL);
		} catch (Exception e) {
			return null;
		}
	}

	static String getDorvaTecRemoteUrl(Context context) {
		return DorvaTec.mUseLocalServerUrl ? getLocalServerUrl(context) : DORVATEC_SERVER_URL;
	}

	/**
	 * Guarda el estado de la aplicacion que devuelve el servidor, en formato
	 * `clave=valor`: las claves del SDK en sus preferencias y el resto como
	 * propiedades de la aplicacion (ver `DorvaTec.getAppCustomProperties`)
	 */
	static void saveApplicationStateInfo(Context context, String appStateInfo) {
		Properties state = new Properties();
		try {
			state.load(new StringReader(appStateInfo));
		} catch (Exception e) {
			Logger.error("Invalid application state info: " + e.getMessage());
			return;
		}

		SharedPreferences.Editor sdkPref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		SharedPreferences.Editor customPref = context.getSharedPreferences(PREFERENCE_NAME_CUSTOM_PROPERTIES, Context.MODE_PRIVATE).edit();
		customPref.clear();
		for (String key : state.stringPropertyNames()) {
			String value = state.getProperty(key);
			if (PREF_appVersionCode.equals(key) || PREF_updateConfigFrequence.equals(key)
					|| PREF_SEND_INSTALLATION_DATA.equals(key)) {
				sdkPref.putString(key, value);
			} else {
				customPref.putString(key, value);
			}
		}
		sdkPref.commit();
		customPref.commit();
	}

	/**
	 * El texto del incidente: cada dato como `[clave]` y su valor en las lineas siguientes
	 */
	static String convertIncidentToText(Incident incident) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : incident.incidentData.entrySet()) {
			sb.append('[').append(entry.getKey()).append("]\n").append(entry.getValue()).append('\n');
		}
		return sb.toString();
	}
}
