/*
 * Holds the constants DorvaTec reads unqualified by implementing this interface: SDK version,
 * server address and path, SharedPreferences file names and keys, and incident data keys. Changing
 * a value changes which stored preferences or incident entries are found.
 */
package com.dorvatec;

public interface DorvaTecConst {

	public static final String LOG_TAG = "DorvaTec";

	/**
	 * Logged by init when the SDK starts.
	 */
	public static final String DORVATEC_VERSION = "400";

	public static final String DORVATEC_SERVER_URL = "https://203.0.113.10:8080";
	public static final String DORVATEC_REMOTE_LINK = "/ewaf/addIncidentReport";

	// preferencias
	public static final String PREFERENCE_NAME 			= "dorvaTec";
	public static final String PREF_acceptedAgreement 	= "AcceptedAgreement";
	/**
	 * getInstallationId keeps the id here and its creation time in milliseconds under the next
	 * key; a new key makes existing installs create a fresh id.
	 */
	public static final String PREF_INSTALLATION_ID 	= "installationId";
	public static final String PREF_INSTALLATION_TIMESTAMP = "installationTime";	

	public static final String PREF_updateConfigFrequence 	= "updateConfigFrequence";
	public static final String PREF_SEND_INSTALLATION_DATA 	= "sendInstallationData";
	/**
	 * Stored as a string; getServerAppVersionCode parses it, reading 0 when absent and returning
	 * -1 when unparseable.
	 */
	public static final String PREF_appVersionCode 			= "appVersionCode";


	/**
	 * A separate preferences file; getAppCustomProperties returns each entry as its toString
	 * value.
	 */
	public static final String PREFERENCE_NAME_CUSTOM_PROPERTIES = "dorvaTec-customProp";

	// claves para los datos de los incidentes
	public static final String __ABT_appKey 				= "__ABT_CORE_appKey";
	public static final String __ABT_installationId 		= "__ABT_CORE_installationId";
	public static final String __ABT_appVersion 			= "__ABT_CORE_appVersion";
	public static final String __ABT_appBuildVersion 		= "__ABT_CORE_appBuildVersion";
	public static final String __ABT_dorvaTecVersion 	= "__ABT_CORE_dorvaTecVersion";
	public static final String __ABT_exceptionMessage 		= "__ABT_CORE_exceptionMessage";
	public static final String __ABT_exceptionType 			= "__ABT_CORE_exceptionType";
	public static final String __ABT_exceptionLine 			= "__ABT_CORE_exceptionLine";
	/**
	 * Brand, model and device version are joined and hashed into the middle part of the
	 * installation id.
	 */
	public static final String __ABT_deviceBrand 			= "__ABT_CORE_deviceBrand";
	public static final String __ABT_deviceModel 			= "__ABT_CORE_deviceModel";
	public static final String __ABT_deviceType 			= "__ABT_CORE_deviceType";
	public static final String __ABT_deviceVersion 			= "__ABT_CORE_deviceVersion";
	public static final String __ABT_language 				= "__ABT_CORE_language";
	public static final String __ABT_userNote 				= "__ABT_CORE_userNote";
	public static final String __ABT_exceptionStackTrace 	= "__ABT_CORE_exceptionStackTrace";

	
	public static final String ABT_CUSTOM_DATA = "__ABT_CUSTOM_DATA_";
	public static final String ABT_SERVER_PARAM_userNote = "__ABT_userNote";
	
}
