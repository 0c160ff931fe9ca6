/*
 * Builds and queries a list of ScanPkgItem records for installed Android packages.
 * getInstalledApps or addInstalledApp replace the shared scanList with fresh items from the
 * PackageManager, scanListForPermissions turns each item's PackageInfo into permission text, and
 * scanListForSMS or scanForSMS mark packages whose broadcast receivers answer SMS actions,
 * recording priorities and setting the SMS category and high-risk flag. The scan methods reassign
 * or mutate scanList and return that same list, so caller and object share it. The count and list
 * getters then filter it by flag bits.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ScanPkgList {
	
    String TAG = "ScanPkgList";
    /**
     * Shared by every method; the filtering getters return new lists, while the scan methods
     * return this very object.
     */
    List<ScanPkgItem> scanList;

    public ScanPkgList() {
    	scanList = new ArrayList<ScanPkgItem>();
    }
    
    /**
     * Keeps the caller's list itself, not a copy, so later scans change the caller's items.
     */
    public ScanPkgList(List<ScanPkgItem> tmpList) {
    	scanList = tmpList;
    }
    
    /**
     * Splits on the package name prefix alone; getSpaApps is the exact complement, so every item
     * lands in exactly one of the two results.
     */
    public List<ScanPkgItem> getNonSpaApps() {
    	List<ScanPkgItem> tmpList = new ArrayList<ScanPkgItem>();

    	for (ScanPkgItem tmpItem : scanList ) {
    		if (!tmpItem.pkgName.startsWith("com.garsaza")) {
    			tmpList.add(tmpItem);
    		}
    	}
    	return tmpList;
    }

    public List<ScanPkgItem> getSpaApps() {
    	List<ScanPkgItem> tmpList = new ArrayList<ScanPkgItem>();

    	for (ScanPkgItem tmpItem : scanList ) {
    		if (tmpItem.pkgName.startsWith("com.garsaza")) {
    			tmpList.add(tmpItem);
    		}
    	}
    	return tmpList;
    }
    
    /**
     * Matches on the running app's own package name, not its label.
     */
    public boolean hasThisSpaApp(Context ctx) {
    	for (ScanPkgItem tmpItem : scanList ) {
    		if (tmpItem.pkgName.equals(ctx.getPackageName()))
    			return true;
    	}
    	return false;
    }

    /**
     * True when an item's label equals this app's app_name string with "Lic" appended.
     */
    public boolean hasFreeVersionSpaApp(Context ctx) {
    	for (ScanPkgItem tmpItem : scanList ) {
    		if (tmpItem.appName.equals(ctx.getString(R.string.app_name) + "Lic"))
    			return true;
    	}
    	return false;
    }

    /**
     * The reverse test: a label plus "Lic" must equal app_name, so with app_name "XLic" an item
     * labelled "X" matches.
     */
    public boolean hasPaidVersionSpaApp(Context ctx) {
    	for (ScanPkgItem tmpItem : scanList ) {
    		if ((tmpItem.appName + "Lic").equals(ctx.getString(R.string.app_name)))
    			return true;
    	}
    	return false;
    }

    public boolean isThisSpaApp(Context ctx) {
    	for (ScanPkgItem tmpItem : scanList ) {
    		if (tmpItem.appName.equals(ctx.getString(R.string.app_name)))
    			return true;
    	}
    	return false;
    }
    
    /**
     * Linear search by package name; -1 when absent, which getInstalledApps, scanForSMS and
     * addInstalledApp-style callers use to skip duplicates.
     */
    public int packageIndex(String pkgName) {
    	for (ScanPkgItem tmpItem : scanList ) {
    		if (tmpItem.pkgName.equals(pkgName))
    			return scanList.indexOf(tmpItem);
    	}
    	return -1;
    }

    public boolean has999App() {
    	for (ScanPkgItem tmpItem : scanList ) {
    		if (tmpItem.recPriority == 999)
    			return true;
    	}
    	return false;
    }

    /**
     * Strictly above 999, unlike has999App; a list whose only priority is 1000 makes this true and
     * has999App false.
     */
    public boolean hasOver999App() {
    	for (ScanPkgItem tmpItem : scanList ) {
    		if (tmpItem.recPriority > 999)
    			return true;
    	}
    	return false;
    }
    
    /**
     * Discards the previous scanList. The first query fetches receivers, services, providers and
     * permissions; each kept package is fetched again with GET_PERMISSIONS for pkgPerms, and if
     * that lookup throws NameNotFoundException the item is still added with pkgPerms null.
     */
    public List<ScanPkgItem> getInstalledApps (PackageManager pm, boolean getSysPackages) {
    	scanList = new ArrayList<ScanPkgItem>();

    	
        // Get all packages -- need permissions later anyway
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_RECEIVERS | 
        												  PackageManager.GET_SERVICES |
        												  PackageManager.GET_PROVIDERS |
        												  PackageManager.GET_PERMISSIONS);
        for (PackageInfo p : packs) {
        	// The non-short-circuit | evaluates both tests. Updated system apps count as system too,
        	// and getSysPackages true lets every package through.
        	if ( !((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM |
        		  (p.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) | getSysPackages ) {
        		// Not a system app, or user wants all anyway
        	    if (packageIndex(p.packageName) < 0) { //not already added
	        		ScanPkgItem newInfo = new ScanPkgItem();
	        		newInfo.appName = p.applicationInfo.loadLabel(pm).toString();
	        		newInfo.pkgName = p.packageName;
	        		newInfo.versionName = p.versionName;
	        		newInfo.versionCode = p.versionCode;
	        		newInfo.icon = p.applicationInfo.loadIcon(pm);
	        		try {
	        			newInfo.pkgPerms = pm.getPackageInfo(p.packageName,PackageManager.GET_PERMISSIONS);
	        		} catch (NameNotFoundException e) {
	        			if (SpaTextConsts.debugLevel > 7)
	        				Log.i(TAG, "Error getting package permissions for:" + p.packageName);
	        			e.printStackTrace();
	        		}
	        		// Every newly added package starts with only the UNKNOWN flag.
	        		newInfo.setUnknown(true);
	        		
	        		scanList.add(newInfo);
        		}
        	}
        }
        return scanList;
    }

    /**
     * Points scanList at tmpList first, so this object refers to that list afterwards.
     */
    public List<ScanPkgItem> scanListForPermissions(List<ScanPkgItem> tmpList) {

    	scanList = tmpList;

        return scanListForPermissions();
    }
    
    /**
     * Expects each item's pkgPerms to be set, as getInstalledApps, addInstalledApp and scanForSMS
     * with newlist do. Declared permissions go to permFound and requested ones to reqPermFound.
     */
    public List<ScanPkgItem> scanListForPermissions() {

    	for (ScanPkgItem tmpInfo : scanList) {
			if (SpaTextConsts.debugLevel > 7)
				Log.i(TAG, "Getting permissions for " + tmpInfo.pkgName);
    		PermissionInfo[] permissions = tmpInfo.pkgPerms.permissions;
    		if(permissions != null){
    			if (SpaTextConsts.debugLevel > 7)
    				Log.i(TAG, "Permissions found:" + permissions.length);
    			String permissionsText = "";
    			if (SpaTextConsts.debugLevel > 7)
    				Log.i(TAG, "Getting permissions for " + tmpInfo.pkgName);

    			// Each name is followed by a newline, so two names A and B give "A\nB\n".
    			for(int j = 0; j < permissions.length; j++){
	            permissionsText+=permissions[j].name + "\n";
				}
    			
    			tmpInfo.permFound = permissionsText;
    		} else {
    			tmpInfo.permFound = "No declared permissions";
    		}
    		
    		String requestedPermissions[] = tmpInfo.pkgPerms.requestedPermissions;
    		if(requestedPermissions == null){
    			tmpInfo.reqPermFound = "No requested permissions";
    		} else {
    			String reqPermText = "";
    			for(int j = 0; j < requestedPermissions.length; j++){
    				reqPermText+=""+requestedPermissions[j]+"\n";
    			}
    			tmpInfo.reqPermFound = reqPermText;
    		}
    		
    	}
    	return scanList;
    }

    public List<ScanPkgItem> scanListForSMS(PackageManager pm, List<ScanPkgItem> tmpList) {
    	
    	scanList = tmpList;
    	
    	return scanListForSMS(pm);
    }
    
    /**
     * Only marks items already in scanList; SMS_RECEIVED receivers of packages not in the list are
     * ignored. Each match stores the priority string under the action and sets CATEGORY_SMS and
     * UNKNOWN_HIGH_RISK, but recPriority is left unchanged here.
     */
    public List<ScanPkgItem> scanListForSMS(PackageManager pm) {
    	if (SpaTextConsts.debugLevel > 7)
    		Log.i(TAG, "Getting intent receivers");
		Intent filterIntent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		List<ResolveInfo> resolves = pm.queryBroadcastReceivers(filterIntent, 0);
		if (resolves != null) {
			if (SpaTextConsts.debugLevel > 7)
				Log.i(TAG, "Found intent receivers:" + resolves.size());
		for (ResolveInfo resolve : resolves) {
			if (resolve != null) {
				if (SpaTextConsts.debugLevel > 7)
					Log.i(TAG, "Found intent receiver for:" + resolve.activityInfo.applicationInfo.packageName);
				for (ScanPkgItem tmpInfo : scanList) {
					if (tmpInfo.pkgName.equals(resolve.activityInfo.applicationInfo.packageName)) {
						tmpInfo.filtersFound.put("android.provider.Telephony.SMS_RECEIVED", ""+resolve.priority);
						tmpInfo.setCategorySMS(true);
						tmpInfo.setHighRisk(true);
				}
				}
			}
		}
		}

		// Gives each unmatched item one placeholder entry, so after this loop filtersFound.size()
		// no longer shows whether a receiver was found.
		for (ScanPkgItem tmpInfo : scanList) {
			if (tmpInfo.filtersFound.size() < 1) {
	    		tmpInfo.filtersFound.put("No SMS receivers", "");
			}
		}
		return scanList;
    }

    /**
     * Defaults to updating existing items only, with system packages excluded.
     */
    public List<ScanPkgItem> scanForSMS(PackageManager pm) {
    	return scanForSMS(pm, false, false);
    }

    /**
     * Checks SMS_RECEIVED, then SEND_SMS. With newlist true, scanList is rebuilt only from
     * packages owning a matching receiver and getSysPackages decides whether system and updated
     * system packages are kept; with newlist false, getSysPackages is ignored and only existing
     * items are updated.
     */
    public List<ScanPkgItem> scanForSMS(PackageManager pm, boolean newlist, boolean getSysPackages) {

    	String[] intentStrs = {"android.provider.Telephony.SMS_RECEIVED","android.provider.Telephony.SEND_SMS"};

    	if (newlist) {
    		scanList = new ArrayList<ScanPkgItem>();
    	}

    	
    	if (SpaTextConsts.debugLevel > 7)
    		Log.i(TAG, "Getting intent receivers");

    	for (String tmpIntentStr : intentStrs) {
			Intent filterIntent = new Intent(tmpIntentStr);
			List<ResolveInfo> resolves = pm.queryBroadcastReceivers(filterIntent, 0);
			if (resolves != null) {
				if (SpaTextConsts.debugLevel > 7)
					Log.i(TAG, "Found intent receivers:" + resolves.size());
				for (ResolveInfo resolve : resolves) {
					if (resolve != null) {
						if (newlist) {
							// just made a new list, need full info
							try {
								PackageInfo p = pm.getPackageInfo(resolve.activityInfo.applicationInfo.packageName,   
																  PackageManager.GET_RECEIVERS | 
														          PackageManager.GET_SERVICES |
														          PackageManager.GET_PROVIDERS |
																  PackageManager.GET_PERMISSIONS);
				        		// Same system-package filter as getInstalledApps.
				        		if ( !((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM |
				  	        		  (p.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) | getSysPackages ) {
				  	        		// Not a system app, or user wants all anyway
				  	        	    if (packageIndex(p.packageName) < 0) { //not already added
				          	    		ScanPkgItem newInfo = new ScanPkgItem();
				          	    		newInfo.appName = p.applicationInfo.loadLabel(pm).toString();
				          	    		newInfo.pkgName = p.packageName;
				          	    		newInfo.versionName = p.versionName;
				          	    		newInfo.versionCode = p.versionCode;
				          	    		newInfo.icon = p.applicationInfo.loadIcon(pm);
				          	    		// A new item takes the priority of the first receiver
				          	    		// found for it.
				          	    		newInfo.recPriority = resolve.priority;
				          	        	newInfo.pkgPerms = p;
				          	        	newInfo.filtersFound.put(tmpIntentStr, ""+resolve.priority);
						            	if (SpaTextConsts.debugLevel > 7) {
						            		Log.i(TAG, "Found intent receiver for:" + resolve.activityInfo.applicationInfo.packageName
					          	    				+ " with priority: " + newInfo.recPriority);
					          	    	}
										newInfo.setCategorySMS(true);
										newInfo.setHighRisk(true);
										scanList.add(newInfo);
				  	        	    } else {
				  	        	    	// package already in list, but its a new intent filter
				  	        	    	if (scanList.get(packageIndex(p.packageName)).filtersFound.containsKey(tmpIntentStr)) {
				  	        	    		// already have this filter type
				  	        	    		// Still may have high priority
				  	        	    		if (scanList.get(packageIndex(p.packageName)).recPriority < resolve.priority) {
				  	        	    			// Same action from another receiver of the same
				  	        	    			// package, e.g. priorities 100 then 999: the map
				  	        	    			// keeps the first "100" string, but recPriority
				  	        	    			// rises to 999.
				  	        	    			scanList.get(packageIndex(p.packageName)).recPriority = resolve.priority;
				  	        	    		}
				  	        	    	} else {
				  	        	    		// We haven't seen this filter for this package
				  	        	    		int idx = packageIndex(p.packageName);
				  	        	    		// A package first seen under the other action gains
				  	        	    		// that action's entry, and recPriority keeps the
				  	        	    		// larger value.
				  	        	    		ScanPkgItem updateInfo = scanList.get(idx);
					  	        	    	updateInfo.filtersFound.put(tmpIntentStr, ""+resolve.priority);
							            	if (SpaTextConsts.debugLevel > 7) {
							            		Log.i(TAG, "Found intent receiver for:" + resolve.activityInfo.applicationInfo.packageName
						          	    				+ " with priority: " + updateInfo.recPriority);
						          	    	}
											updateInfo.setCategorySMS(true);
											updateInfo.setHighRisk(true);
					          	    		if (updateInfo.recPriority < resolve.priority) {
					          	    			updateInfo.recPriority = resolve.priority;
					          	    		}
					          	    		// updateInfo is the object already at idx, so this
					          	    		// stores the same reference again.
					          	    		scanList.set(idx, updateInfo);
				  	        	    	}
				  	        	    }
				        		}
							} catch (NameNotFoundException e) {
								e.printStackTrace();
				            	if (SpaTextConsts.debugLevel > 7) {
				            		Log.e(TAG, "scanForSMS: Error getting packageInfo");
				            	}
							}
				    	} else {
				    		// This is for non-new list
					    	if (SpaTextConsts.debugLevel > 7)
					    		Log.i(TAG, "Found intent receiver for:" + resolve.activityInfo.applicationInfo.packageName 
					    				+ " with priority: " + resolve.priority);
							for (ScanPkgItem tmpInfo : scanList) {
								if (tmpInfo.pkgName.equals(resolve.activityInfo.applicationInfo.packageName)) {
									if (SpaTextConsts.debugLevel > 7)
										Log.i(TAG, "Package updated:" + resolve.activityInfo.applicationInfo.packageName);
									// Here put overwrites an earlier string for the same action,
									// so receivers at 999 then 100 leave "100" in the map.
									tmpInfo.filtersFound.put(tmpIntentStr, ""+resolve.priority);
									// recPriority keeps the highest priority seen: 999 then 100
									// leaves 999.
									if (tmpInfo.recPriority < resolve.priority) tmpInfo.recPriority = resolve.priority;
									tmpInfo.setCategorySMS(true);
									tmpInfo.setHighRisk(true);
							}
							} 
				    	}
					}
				}
			}
    	}

		// Same placeholder step as in scanListForSMS.
		for (ScanPkgItem tmpInfo : scanList) {
			if (tmpInfo.filtersFound.size() < 1) {
	    		tmpInfo.filtersFound.put("No SMS receivers", "");
			}
		}
		
		return scanList;
    }

    /**
     * Replaces scanList with a new list holding at most this one package, so earlier items are
     * dropped. Returns false, with scanList empty, when the package is missing or is a system or
     * updated system app; there is no getSysPackages override here.
     */
    public boolean addInstalledApp(PackageManager pm, String pkgName) {
    	scanList = new ArrayList<ScanPkgItem>();

    	boolean found = true;
    	try {
			PackageInfo p = pm.getPackageInfo(pkgName,PackageManager.GET_RECEIVERS | 
										      PackageManager.GET_SERVICES |
										      PackageManager.GET_PROVIDERS |
										      PackageManager.GET_PERMISSIONS);
    		ScanPkgItem newInfo = new ScanPkgItem();
    		if ( (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM |
    		     (p.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
    			found = false;
    		} else {
	    		newInfo.appName = p.applicationInfo.loadLabel(pm).toString();
	    		newInfo.pkgName = p.packageName;
	    		newInfo.versionName = p.versionName;
	    		newInfo.versionCode = p.versionCode;
	    		newInfo.icon = p.applicationInfo.loadIcon(pm);
	        	// A NameNotFoundException here also lands in the catch, leaving the item unadded
	        	// and the result false.
	        	newInfo.pkgPerms = pm.getPackageInfo(p.packageName,PackageManager.GET_PERMISSIONS);
	    		newInfo.setUnknown(true);
	    		scanList.add(newInfo);
	    		if (SpaTextConsts.debugLevel > 7)
	    			Log.i(TAG, "addInstalledApp: app found: " + newInfo.appName);
    		}
    	} catch (NameNotFoundException e) {
			e.printStackTrace();
			found = false;
			if (SpaTextConsts.debugLevel > 7)
				Log.i(TAG, "addInstalledApp: app not found: " + pkgName);
		}

        return found;
    }

	/**
	 * Appends without the duplicate check that getInstalledApps makes.
	 */
	public void addPkg(ScanPkgItem pkgInfo) {
		scanList.add(pkgInfo);
	}

	/**
	 * An item with both SAFE and USR_SAFE counts once; the non-short-circuit | just evaluates both
	 * tests.
	 */
	public int getSafeCount() {
		int count = 0;
		for (ScanPkgItem item : scanList) {
			if (item.isSafe() | item.isUserSafe()) {
				count++;
			}
		}
		return count;
	}
	
	public List<ScanPkgItem> getSafeList() {
		List<ScanPkgItem> tmpList = new ArrayList<ScanPkgItem>();
		
		for (ScanPkgItem item : scanList) {
			if (item.isSafe() | item.isUserSafe()) {
				tmpList.add(item);
			}
		}
		return tmpList;
	}
	
	/**
	 * An item can carry safe and unsafe bits together and then counts in both totals.
	 */
	public int getUnsafeCount() {
		int count = 0;
		for (ScanPkgItem item : scanList) {
			if (item.isUnsafe() | item.isUserUnsafe()) {
				count++;
			}
		}
		return count;
	}
	
	public List<ScanPkgItem> getUnsafeList() {
		List<ScanPkgItem> tmpList = new ArrayList<ScanPkgItem>();

		for (ScanPkgItem item : scanList) {
			if (item.isUnsafe() | item.isUserUnsafe()) {
				tmpList.add(item);
			}
		}
		return tmpList;
	}

	public int getUnknownCount() {
		int count = 0;
		for (ScanPkgItem item : scanList) {
			if (item.isUnknown()) {
				count++;
			}
		}
		return count;
	}
	
	public List<ScanPkgItem> getUnknownList() {
		List<ScanPkgItem> tmpList = new ArrayList<ScanPkgItem>();

		for (ScanPkgItem item : scanList) {
			if (item.isUnknown()) {
				tmpList.add(item);
			}
		}
		return tmpList;
	}

	public int getHighRiskCount() {
		int count = 0;
		for (ScanPkgItem item : scanList) {
			if (item.isHighRisk()) {
				count++;
			}
		}
		return count;
	}
	
	public List<ScanPkgItem> getHighRiskList() {
		List<ScanPkgItem> tmpList = new ArrayList<ScanPkgItem>();

		for (ScanPkgItem item : scanList) {
			if (item.isHighRisk()) {
				tmpList.add(item);
			}
		}
		return tmpList;
	}

	/**
	 * Only the four single constants select a list; USR_SAFE, NEW_INSTALL or a combined mask
	 * returns null, and getList(SAFE) also includes USR_SAFE items.
	 */
	public List<ScanPkgItem> getList(int list_type) {
		return list_type == ScanPkgItem.SAFE ? getSafeList() :
				list_type == ScanPkgItem.UNKNOWN ? getUnknownList() :
				list_type == ScanPkgItem.UNKNOWN_HIGH_RISK ? getHighRiskList() :
				list_type == ScanPkgItem.UNSAFE ? getUnsafeList() : null;
	}
}
