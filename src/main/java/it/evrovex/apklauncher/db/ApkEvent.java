package it.evrovex.apklauncher.db;

import com.orm.SugarRecord;

/**
 * One row per INSTALL or UNINSTALL event; installationTime stores when the event was recorded, not
 * when the package was installed.
 */
public class ApkEvent extends SugarRecord {

	/**
	 * Package the event refers to
	 */
	public String packageName;

	/**
	 * Application label
	 */
	public String label;
	
	/**
	 * Installed version
	 */
	public int versionCode;

	/**
	 * Installed version name
	 */
	public String versionName;
	
	/**
	 * Time of the event
	 */
	public long installationTime;

	/**
	 * Event type = INSTALL / UNINSTALL
	 */
	public String eventType;
	
}
