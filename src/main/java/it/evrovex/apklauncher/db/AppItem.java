/*
 * Persists one database row per installed package, holding the user's settings for it (favorite,
 * folder, hidden, backup exclusion) and its usage counters. makeFolder reuses the class for an
 * unsaved folder entry. The four nested comparators give the list orders: most recent run, newest
 * install and most runs sort first, and names sort by String.compareTo.
 */
package it.evrovex.apklauncher.db;

import android.content.pm.ApplicationInfo;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import it.evrovex.apklauncher.util.Helper;

import java.util.Comparator;

public class AppItem extends SugarRecord {

	@Ignore
	public boolean isFolder = false;

	public boolean favorite;

	public String packageName;

	public String flagInstall;	
	
	public String folderName;

	public boolean hidden;

	public long numRun;

	public long lastRun;

	public boolean systemPackage;

	public String label;

	public String versionName;

	public int versionCode;
	
	public long installationTime;

	/**
	 * NewPackageReceiver sets this on removal instead of deleting the row, and ApkBackupService
	 * deletes flagged rows on its next pass.
	 */
	public boolean isDeleted;
	
	/**
	 * Simple comparator to order application by usage (recent first)
	 */
	public static class ByRecentComparator implements Comparator<AppItem>{
	    @Override
	    public int compare(AppItem a, AppItem b){
	        // The larger lastRun returns -1 and sorts first: lastRun 200 against 100 gives -1.
	        if(a.lastRun>b.lastRun)
	            return -1;
	        else if(a.lastRun<b.lastRun)
	            return 1;
	        else
	            return 0;
	    }
	}
	
	/**
	 * Simple comparator to order application by installation time (newest first)
	 */
	public static class ByInstallationTimeComparator implements Comparator<AppItem>{
	    @Override
	    public int compare(AppItem a, AppItem b){
	        if(a.installationTime>b.installationTime){
	            return -1;
	        }else if(a.installationTime<b.installationTime){
	            return 1;
	        }else{
	            return 0;
	        }
	    }
	}
	
	/**
	 * Simple comparator to order application by frequency (more frequently used first)
	 */
	public static class ByFrequenceComparator implements Comparator<AppItem>{
	    @Override
	    public int compare(AppItem a, AppItem b){
	        if(a.numRun>b.numRun)
	            return -1;
	        else if(a.numRun<b.numRun)
	            return 1;
	        else
	            return 0;
	    }
	}

	/**
	 * Simple comparator to order application by name
	 */
	public static class ByNameComparator implements Comparator<AppItem>{
	    @Override
	    public int compare(AppItem a, AppItem b){
	        // String.compareTo is case-sensitive, so uppercase labels sort before lowercase ones:
	        // "Zebra" comes before "apple".
	        return a.label.compareTo(b.label);
	    }
	}

	@Override
	public String toString() {
		return label + " (" + packageName + "). Run=" + numRun + ", favorite=" + favorite + ", lastRun="
				+ lastRun + ", installationTime=" + installationTime;
	}

	
	//ADVANCED 
	public boolean excludeFromBackup = false;

	private int extraFflag1 = 0;
	
	public int numBackupAllowed = -1;

	private int extraFflag2 = 0;
	private int extraFflag3 = 0;
	private int extraFflag4 = 0;
	private int extraFflag5 = 0;
		
		
	/**
	 * Only identity and default settings are filled; label, version fields and installationTime
	 * stay at their defaults.
	 */
	public static AppItem fromApplicationInfo(ApplicationInfo applicationInfo) {
		AppItem appItem = new AppItem();
		appItem.packageName = applicationInfo.packageName;
		appItem.favorite = false;
		appItem.hidden = false;
		appItem.numRun = 0;
		appItem.lastRun = 0;
		appItem.systemPackage = Helper.isSystemPackage(applicationInfo);
		appItem.isFolder = false;
		return appItem;
	}

	/**
	 * A folder entry keeps its name in label, has no packageName and is not saved here.
	 */
	public static AppItem makeFolder(String folderName) {
		AppItem appItem = new AppItem();
		appItem.isFolder = true;
		appItem.label = folderName;
		return appItem;
	}
	
}
