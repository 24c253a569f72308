package com.dorvatec;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dorvatec.util.ActivityHelper;
import com.dorvatec.util.NetworkHelper;
import com.dorvatec.util.SimpleCallbackListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Clase principal para acceso al SDK y configuracion de
 * los parametros necesarios.
 */
public class DorvaTec implements DorvaTecConst {

	public static final int FEEDBACK_RESULT_OK = 202;
	public static final int FEEDBACK_RESULT_ERROR = 400;

	/*
	 * =============================================================================
	 * static data 
	 * =============================================================================
	 */

	static Context mContext;
	
	/**
	 * The application identifier
	 */
	static String mAppKey;

	/**
	 * Version code for the application using `DorvaTec`
	 */
	static int mAppVersionCode = 0;

	/**
	 * Incidente base para generar los incidentes y enviarlos
	 * al servidor. Incluye los datos globales para cada envio
	 */
	static Incident mIncidentBase;
	
	static Incident.IncidentListener mIncidentListener = null;

	static boolean mIsInitialized;

	/**
	 * Indicates if the SDK will send the report to the remote server or
	 * the local test server.
	 */
	static boolean mUseLocalServerUrl;

	
	
	/*
	 * =============================================================================
	 * Initialization
	 * =============================================================================
	 */
	
	/**
	 * Initialize `DorvaTec`. It's recommended to call this method from
	 * your `Application` class (override the `onCreate` method)
	 *
	 * @param appKey	The specific key for your application. This key is specified
	 *						at __DorvaTec Web Console__
	 */
	public static void init(Context context, String appKey) {

		mContext = context;
		mAppKey = appKey;
		mUseLocalServerUrl = DorvaTecHelper.getLocalServerUrl(context) != null;

		String appPackage = context.getPackageName();
		
		Logger.setTagName(appPackage);

		Logger.debug("DorvaTec version " + DORVATEC_VERSION);
		Logger.debug("For more info. Visit " + context.getString(R.string.dorvatec_weburl));
		
		// si por falta de permisos no se pueden enviar
		// los datos por la red cancelamos la 
		// inicializacion
		if (!ActivityHelper.isPermissionAvailable(mContext, Manifest.permission.INTERNET)) {
			String msg = String.format("Missing permission '%s' on AndroidManifest.xml",
					Manifest.permission.INTERNET);
			Logger.warn(msg);
			
			Toast.makeText(context, 
					String.format("DorvaTec: %s", msg), 
					Toast.LENGTH_LONG).show();
			
			Logger.warn("DorvaTec not initialized");
			return;
		}
		
		mIsInitialized = true;


		Logger.trace("Launching incident service monitor");
		Intent serviceIntent = new Intent(mContext, DorvaTecService.class);

		ComponentName serviceName = mContext.startService(serviceIntent);
		if (serviceName == null) {
			Logger.warn("DorvaTecService not started. See your AndroidManifest.xml");
			Logger.warn("DorvaTec not initialized");
			mIsInitialized = false;
			return;
		}

		Logger.trace("Creating incidentBase");
		mIncidentBase = DorvaTecHelper.createIncidentBase(mContext);
		if (mIncidentBase == null) {
			Logger.trace("Error creating incidentBase. Invalid incidentBase");
			mIsInitialized = false;
			return;
		}
		
		// recuperamos info de la aplicacion desde el WS
		DorvaTecHelper.retrieveAppInfoAsync(mContext);

		// register exceptionHandler
		Logger.trace("Registering exceptionHandler");
		DorvaTecUncaughtExceptionHandler.registerExceptionHandler(mContext);
		
		if (mIsInitialized) {
			Logger.debug("DorvaTec successfully initialized");
		} else {
			Logger.warn("DorvaTec not initialized");
		}
	}
	
	

	
	/*
	 * =============================================================================
	 * Public methods
	 * =============================================================================
	 */
	
	public static boolean isInitialized() {
		return mIsInitialized;
	}
		
	public static String getApplicationKey() {
		return mAppKey;
	}
	
	
	/**
	 * Gets the folder used for the SDK storage
	 * 
	 * @param createMode	`true` the folder will be created if not exists
	 * @return	The working directory for the SDK
	 */
	static File getDorvaTecFolder(boolean createMode) {
		File folder = new File(mContext.getFilesDir(), "DorvaTec");
		if (createMode && !folder.exists()) {
			folder.mkdir();
		}
		
		return folder;
	}
	
	
	/**
	 * Gets the installationId generated for this installation
	 * <p>
	 * The installationId is a tag that identifies the installation
	 * data of the application that uses this SDK.
	 *
	 * @return This installation Id
	 */
	public static String getInstallationId() {
		final SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String installationId = sp.getString(PREF_INSTALLATION_ID, null);

		if (installationId == null) {
			installationId = createInstallationId();
			if (installationId != null) {
				Logger.trace("Created new insallationId : " + installationId);

				SharedPreferences.Editor edit = sp.edit();
				edit.putLong(PREF_INSTALLATION_TIMESTAMP, System.currentTimeMillis());
				edit.putString(PREF_INSTALLATION_ID, installationId);
				edit.commit();
			}
		}

		return installationId;
	}
	
	
	private static String createInstallationId() {
		if (!isInitialized()) {
			return null;
		}

		String result = null;
		Logger.trace("+-- Creating new InstallationId");

		try {
			StringBuilder sb = new StringBuilder();

			int _appSpec1 = mAppKey.hashCode();
			int _appSpec2 = mAppVersionCode;
			if (_appSpec1 < 0) {
				_appSpec1 = - _appSpec1;
			}
			if (_appSpec2 < 0) {
				_appSpec2 = - _appSpec2;
			}
			
			String _deviceSpec = mIncidentBase.getIncidentData(__ABT_deviceBrand) +
					"/"+ mIncidentBase.getIncidentData(__ABT_deviceModel) +
					"/"+ mIncidentBase.getIncidentData(__ABT_deviceVersion);
			
			String _timestamp = Long.toString(System.currentTimeMillis(), 16);
			
			String _appSpec = Integer.toString(_appSpec1, 16) +
					Integer.toString(_appSpec2, 16);
			
			if (_appSpec.startsWith("-")) {
				_appSpec = _appSpec.substring(1);
			}
			
			_deviceSpec = Integer.toString(_deviceSpec.hashCode(), 16);
			if (_deviceSpec.startsWith("-")) {
				_deviceSpec = _deviceSpec.substring(1);
			}
			
			sb.append(_appSpec)
				.append("-").append(_deviceSpec)
				.append("-").append(_timestamp);
			
			result = sb.toString();
		} catch (Exception e) {
			Logger.error("Error creating installationId : %s - %s",
					e.getClass().getName(),
					e.getMessage());
			
			result = null;
		}
		
		return result;
	}
	
	
	/**
	 * Establece un listener de manera global para controlar
	 * los incidentes enviados al servidor.
	 * <p>
	 * Si se establece este listener para cada incidente que se
	 * envie o registre mediante el metodo `registerIncident` este
	 * listener sera llamado.
	 * <p>
	 * Si se produce alguna excepcion no controlada en la implementacion
	 * del listener esta no se propagara hasta el incidente tal cual es
	 * y se marcara como `incidentListenerExceptionType`
	 * 
	 * @see `DorvaTecConst`
	 */
	public static void setIncidentListener(Incident.IncidentListener listener) {
		mIncidentListener = listener;
	}
	

	
	
	
	/*
	 * =============================================================================
	 * User Feedback and new-version helpers
	 * =============================================================================
	 */
	
	/**
	 * Envia un mensaje de feedback al servidor identificando a un
	 * determinado usuario con su email.
	 * 
	 * @param userEmail	The mail of the user replying to `userFeedback`
	 * @param userFeedback	The `userFeedback` message to send to app administrador
	 * @param callback	`SimpleCallbackListener` interface. This callback will be called
	 * 					when the reply to the feedback has been processed by the server
	 * 
	 * @see `SimpleCallbackListener`
	 * @see `DorvaTecConst`
	 */
	public static void sendUserFeedback(
			final Context ctx,
			String userEmail, 
			String userFeedback, 
			final SimpleCallbackListener callback) {
		
		
		if (!DorvaTec.isInitialized()) {
			String msg = "DorvaTec not initialized";
			Logger.error(msg);
			
			if (callback != null) {
				callback.onError(FEEDBACK_RESULT_ERROR, msg, null);
			}
			
			return;
		}
		
		// verificar internet y si no hay permisos asumir que
		// hay conexion para registrar el error
		if (ActivityHelper.isPermissionAvailable(ctx, Manifest.permission.ACCESS_NETWORK_STATE) &&
				!NetworkHelper.isNetworkConnected(ctx)) {
			
			String msg = "No network connection, feedback not sent";
			Logger.error(msg);
			
			if (callback != null) {
				callback.onError(FEEDBACK_RESULT_ERROR, msg, null);
			}
			
			return;
		}
		
		if (userFeedback == null || userFeedback.length() == 0) {
			String msg = "Invalid message for feedback. The message can't be null";
			Logger.error(msg);
			
			if (callback != null) {
				callback.onError(FEEDBACK_RESULT_ERROR, msg, null);
			}
			
			return;
		}
		
		// limitar el tamano del mensaje de feedback
		if (userFeedback.length() > 1024) {
			Logger.warn("The message is too long. The message has been truncated to 1024 characters");
			userFeedback = userFeedback.substring(0, 1024);
		}
		
		
		
		PackageInfo packageInfo = ActivityHelper.getApplicationInfo(ctx);
		String appVersion =  packageInfo.versionName + " - Code: "+ packageInfo.versionCode;
		
		final Map<String, String> params = DorvaTecHelper.getMandatoryParams();
		params.put("appVersion", appVersion);
		params.put("feedbackMsg", userFeedback);
		
		if (userEmail != null) {
			params.put("email", userEmail);
		}
		
		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] arg0) {
				
				String url = DorvaTecHelper.getDorvaTecRemoteUrl(ctx) +"/ewaf/ajax/sendFeedback";

				String result = null;
				try {
					result = NetworkHelper.postURL(url, params);
					if (result == null) {
						throw new RuntimeException("The result is null");
					} else if (result.startsWith("ERROR")) {
						throw new RuntimeException(result.substring(6));
					}
				} catch (Exception ex) {
					Logger.trace("Error sending info: "+ ex.getMessage());
					result = null;
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				
				if (callback != null) {
					if (result == null) {
						callback.onError(FEEDBACK_RESULT_ERROR, "Feedback not sent", null);
					} else {
						// salvar los datos de estado de la app
						DorvaTecHelper.saveApplicationStateInfo(ctx, (String) result);
						callback.onSuccess(FEEDBACK_RESULT_OK, "");
					}
				}
			}
		};
		
		task.execute();
	}
	
	
	

	/**
	 * Gets the version of the application in the current device
	 * @return	The version of the application
	 */
	public static int getCurrentAppVersionCode() {
		PackageInfo pInfo = ActivityHelper.getApplicationInfo(mContext);
		return pInfo.versionCode;
	}
	
	
	/**
	 * Permite obtener el codigo de version de la app que
	 * se tiene guardado en el servidor
	 * @return	0 si no hay ninguna version guardada, -1 si el valor guardado
	 * 			no es valido, o la version de la ultima actualizacion
	 */
	public static int getServerAppVersionCode() {
		int serverVersion = -1;
		
		try {
			final SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
			String _appVersionCode = sp.getString(PREF_appVersionCode, "0");
			serverVersion = Integer.parseInt(_appVersionCode);
		} catch (Exception e) {}
		
		return serverVersion;
	}
	
	
	/**
	 * Comprueba si existe una nueva version de la 
	 * aplicacion.
	 * <p>
	 * Este metodo no comprueba directamente en el servidor
	 * la version disponible para la aplicacion, sino que la
	 * compara con la ultima version guardada.
	 * 
	 * @return	`true` si existe una actualizacion de la app
	 */
	public static boolean checkNewVersion() {
		boolean newVersionAvailable = false;
		
		if (!DorvaTec.isInitialized()) {
			Logger.warn("DorvaTec not initialized");
			return false;
		}
		
		int currentVersion = getCurrentAppVersionCode();
		int serverVersion = getServerAppVersionCode();
		
		if (serverVersion > currentVersion) {
			newVersionAvailable = true;
		}
		
		return newVersionAvailable;
	}
	
	
	/*
	 * =============================================================================
	 * Registering exceptions
	 * =============================================================================
	 */
	
	/**
	 * Registra un incidente en el registro de actividades para
	 * ser enviado en su momento al servidor
	 * 
	 * @param e - La excepcion a registrar
	 * @param userNote - Comentarios a agregar al incidente
	 * @param customData - any custom data to add to the report
	 */
	public static void registerIncident(Throwable e, String userNote, Map<String, String> customData) {
		
		if (!mIsInitialized) {
			Logger.trace("DorvaTec not initialized !!");
			return;
		}
		
		Incident incident = new Incident();
		incident.setException(e);
		
		// copiar los parametros de incidentBase (para no volver a recuperarlos)
		incident.incidentData.putAll(mIncidentBase.incidentData);

		// datos del incidente
		String exceptionMessage = e.getMessage();
		if (exceptionMessage == null) {
			// en caso de NPE la excepcion tiene null como mensaje
			exceptionMessage = "NULL (NullPointerException)";
		}
		incident.addIncidentData(__ABT_exceptionMessage, exceptionMessage);
		
		try {
			incident.addIncidentData(__ABT_exceptionLine, Incident.getExceptionLine(e));
		} catch (Exception ex) {
			incident.addIncidentData(__ABT_exceptionLine, "Not Available");
		}
		
		incident.addIncidentData(__ABT_exceptionType, e.getClass().getCanonicalName());
		incident.addIncidentData(__ABT_userNote, userNote);
			
		// agregar los datos customizados por el cliente
		if (customData != null && customData.size() > 0) {
			for (Map.Entry<String, String> cData : customData.entrySet()) {
				incident.addCustomData(cData.getKey(), cData.getValue());
			}
		}
		
		// El stackTrace se inserta al final del informe
		String sStackTrace = Incident.getStackTrace(e);
		incident.addIncidentData(__ABT_exceptionStackTrace, sStackTrace);
		
		incident.addIncidentData("LOGS", Logger.getLatestMessages());
		
		// llamar al listener si esta establecido y capturar cualquier
		// error que se produzca en el
		if (mIncidentListener != null) {
			try {
				mIncidentListener.incidentOccurred(incident);
			} catch (Exception ex) {
				Logger.error("Error calling incident listener. The incident will be propagated: " + ex.getMessage());
				incident.addCustomData("incidentListenerExceptionType", ex.getClass().getCanonicalName());
				incident.addCustomData("incidentListenerExceptionMessage", ex.getMessage());
				incident.addCustomData("incidentlistenerStackTrace", Incident.getStackTrace(ex));
			}
		}

		// guardar en el repositorio de incidentes pendientes
		DorvaTecUncaughtExceptionHandler.saveIncident(incident);

		// asegurar que el servicio de incidentes este en marcha
		Intent serviceIntent = new Intent(mContext, DorvaTecService.class);
		mContext.startService(serviceIntent);
	}

	
	public static void registerIncident(Throwable e, String userNote) {
		registerIncident(e, userNote, null);
	}
	
	
	public static Map<String, String> getAppCustomProperties() {
		Map<String, String> appCustomProperties = new HashMap<String, String>();
		
		try {
			SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME_CUSTOM_PROPERTIES, Context.MODE_PRIVATE);
			
			if (pref != null) {
				Map<String, ?> all = pref.getAll();
				for (String key: all.keySet()) {
					String val = all.get(key).toString();
					appCustomProperties.put(key, val);
				}
			}
			
			
		} catch (Exception e) {
			Logger.debug("Exception getting AppCustomProperties: %s", e.getMessage());
		}
		
		return appCustomProperties;
	}

}
