/*
 * Holds what a scan learns about one installed package: its label, package name, version, icon,
 * permission text and matched broadcast filters, plus two independent bit sets. pkgFlgs carries
 * risk and user-verdict bits and pkgCats carries exposure categories. Every setX(boolean) ORs its
 * mask in on true and clears it with AND NOT on false, and each isX tests that one bit, so a call
 * never disturbs other bits. ScanPkgList creates these items, writes the fields directly and reads
 * the flags to group packages.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.Hashtable;

/**
 * Each constant is a distinct power of two, so bits combine in one int; for example SAFE |
 * NEW_INSTALL gives 0x41, and setNewInstall(false) on that leaves 0x01.
 */
public class ScanPkgItem {

	// Bit vals for pkgFlgs
	static public int SAFE 				= 0x01;
	static public int UNKNOWN 			= 0x02;
	static public int UNSAFE 			= 0x04;
	/**
	 * Set through setHighRisk; ScanPkgList sets it together with CATEGORY_SMS for each package
	 * found with an SMS broadcast receiver, and it is independent of the UNKNOWN bit.
	 */
	static public int UNKNOWN_HIGH_RISK	= 0x08; 
	/**
	 * The user-verdict bits are counted alongside SAFE and UNSAFE by ScanPkgList.getSafeCount and
	 * getUnsafeCount.
	 */
	static public int USR_SAFE			= 0x10;
	static public int USR_UNSAFE		= 0x20;
	static public int NEW_INSTALL		= 0x40;
	
	// Bit vals for pkgCats
	static public int CATEGORY_SMS		= 0x01;
	/**
	 * These values repeat those of the pkgFlgs bits (CATEGORY_SMS and SAFE are both 0x01), which
	 * is harmless only because they are kept in the separate pkgCats field.
	 */
	static public int CATEGORY_PHONE	= 0x02;
	static public int CATEGORY_LOC		= 0x04;
	static public int CATEGORY_EMAIL	= 0x08;
	static public int CATEGORY_CAMERA	= 0x10;
	static public int CATEGORY_MIC		= 0x20;
	static public int CATEGORY_FILES 	= 0x40;
	
	
    String TAG = "PkgScanInfo";
    public String appName;
    public long installDt;
    public String pkgName;
    public String versionName;
    /**
     * Newline-separated permission names written by ScanPkgList.scanListForPermissions, or a fixed
     * "No ..." message when the package has none.
     */
    public String permFound;
    public String reqPermFound;
    /**
     * Maps an intent action to the receiver priority as a decimal string; ScanPkgList adds a "No
     * SMS receivers" key with an empty value when nothing matched.
     */
    public Hashtable<String,String> filtersFound;
    /**
     * Left null by the constructor; ScanPkgList fills it and scanListForPermissions reads its
     * permissions and requestedPermissions arrays.
     */
    public PackageInfo pkgPerms;
    public Drawable icon;
	/**
	 * Flags are not mutually exclusive: setSafe(true) leaves UNKNOWN set, so the item then sits in
	 * both the safe and unknown groups unless setUnknown(false) is called too.
	 */
	public int pkgFlgs = 0;
	public int versionCode = 0;
	public int pkgCats = 0;
	/**
	 * Highest receiver priority seen across matched filters; ScanPkgList tests it against 999.
	 */
	public int recPriority = 0;
    
    /**
     * Empty strings and an empty map let string comparisons and filtersFound.size() run before a
     * scan fills them; pkgPerms and icon stay null.
     */
    public ScanPkgItem() {
    	appName = "";
    	pkgName = "";
    	versionName = "";
    	permFound = "";
    	reqPermFound = "";
    	installDt = 0;
    	filtersFound = new Hashtable<String, String>();
    }
    
    public void print() {
    	Log.i(TAG, appName + "\t" + pkgName + "\t" + versionName + "\t" + versionCode);
    }

	/**
	 * With pkgCats 0x41, true leaves 0x41 and false gives 0x01; the other category bits are
	 * untouched.
	 */
	public void setCategoryFiles(boolean file_risk) {
		if (file_risk) {
			pkgCats = pkgCats | ScanPkgItem.CATEGORY_FILES;
		} else {
			pkgCats = pkgCats & ~ScanPkgItem.CATEGORY_FILES;
		}
	}

	public boolean isCategoryFiles() {
		return (pkgCats & ScanPkgItem.CATEGORY_FILES) == ScanPkgItem.CATEGORY_FILES;
	}

	public void setCategoryMic(boolean mic_risk) {
		if (mic_risk) {
			pkgCats = pkgCats | ScanPkgItem.CATEGORY_MIC;
		} else {
			pkgCats = pkgCats & ~ScanPkgItem.CATEGORY_MIC;
		}
	}

	public boolean isCategoryMic() {
		return (pkgCats & ScanPkgItem.CATEGORY_MIC) == ScanPkgItem.CATEGORY_MIC;
	}

	public void setCategoryCamera(boolean camera_risk) {
		if (camera_risk) {
			pkgCats = pkgCats | ScanPkgItem.CATEGORY_CAMERA;
		} else {
			pkgCats = pkgCats & ~ScanPkgItem.CATEGORY_CAMERA;
		}
	}

	public boolean isCategoryCamera() {
		return (pkgCats & ScanPkgItem.CATEGORY_CAMERA) == ScanPkgItem.CATEGORY_CAMERA;
	}

	public void setCategoryEmail(boolean email_risk) {
		if (email_risk) {
			pkgCats = pkgCats | ScanPkgItem.CATEGORY_EMAIL;
		} else {
			pkgCats = pkgCats & ~ScanPkgItem.CATEGORY_EMAIL;
		}
	}

	public boolean isCategoryEmail() {
		return (pkgCats & ScanPkgItem.CATEGORY_EMAIL) == ScanPkgItem.CATEGORY_EMAIL;
	}

	public void setCategoryLocation(boolean loc_risk) {
		if (loc_risk) {
			pkgCats = pkgCats | ScanPkgItem.CATEGORY_LOC;
		} else {
			pkgCats = pkgCats & ~ScanPkgItem.CATEGORY_LOC;
		}
	}

	public boolean isCategoryLocation() {
		return (pkgCats & ScanPkgItem.CATEGORY_LOC) == ScanPkgItem.CATEGORY_LOC;
	}

	public void setCategoryPhone(boolean phone_risk) {
		if (phone_risk) {
			pkgCats = pkgCats | ScanPkgItem.CATEGORY_PHONE;
		} else {
			pkgCats = pkgCats & ~ScanPkgItem.CATEGORY_PHONE;
		}
	}

	public boolean isCategoryPhone() {
		return (pkgCats & ScanPkgItem.CATEGORY_PHONE) == ScanPkgItem.CATEGORY_PHONE;
	}

	public void setCategorySMS(boolean sms_risk) {
		if (sms_risk) {
			pkgCats = pkgCats | ScanPkgItem.CATEGORY_SMS;
		} else {
			pkgCats = pkgCats & ~ScanPkgItem.CATEGORY_SMS;
		}
	}

	public boolean isCategorySMS() {
		return (pkgCats & ScanPkgItem.CATEGORY_SMS) == ScanPkgItem.CATEGORY_SMS;
	}

	public void setNewInstall(boolean new_install) {
		if (new_install) {
			pkgFlgs = pkgFlgs | ScanPkgItem.NEW_INSTALL;
		} else {
			pkgFlgs = pkgFlgs & ~ScanPkgItem.NEW_INSTALL;
		}
	}

	public boolean isNewInstall() {
		return (pkgFlgs & ScanPkgItem.NEW_INSTALL) == ScanPkgItem.NEW_INSTALL;
	}

	public void setSafe(boolean safe) {
		if (safe) {
			pkgFlgs = pkgFlgs | ScanPkgItem.SAFE;
		} else {
			pkgFlgs = pkgFlgs & ~ScanPkgItem.SAFE;
		}
	}

	/**
	 * For a single-bit mask, comparing the masked value with the mask is the same as testing it
	 * for nonzero.
	 */
	public boolean isSafe() {
		return (pkgFlgs & ScanPkgItem.SAFE) == ScanPkgItem.SAFE;
	}

	public void setUserSafe(boolean safe) {
		if (safe) {
			pkgFlgs = pkgFlgs | ScanPkgItem.USR_SAFE;
		} else {
			pkgFlgs = pkgFlgs & ~ScanPkgItem.USR_SAFE;
		}
	}

	public boolean isUserSafe() {
		return (pkgFlgs & ScanPkgItem.USR_SAFE) == ScanPkgItem.USR_SAFE;
	}

	public void setUserUnsafe(boolean unsafe) {
		if (unsafe) {
			pkgFlgs = pkgFlgs | ScanPkgItem.USR_UNSAFE;
		} else {
			pkgFlgs = pkgFlgs & ~ScanPkgItem.USR_UNSAFE;
		}
	}

	public boolean isUserUnsafe() {
		return (pkgFlgs & ScanPkgItem.USR_UNSAFE) == ScanPkgItem.USR_UNSAFE;
	}

	public void setUnknown(boolean unknown) {
		if (unknown) {
			pkgFlgs = pkgFlgs | ScanPkgItem.UNKNOWN;
		} else {
			pkgFlgs = pkgFlgs & ~ScanPkgItem.UNKNOWN;
		}
	}

	public boolean isUnknown() {
		return (pkgFlgs & ScanPkgItem.UNKNOWN) == ScanPkgItem.UNKNOWN;
	}

	public void setHighRisk(boolean high_risk) {
		if (high_risk) {
			pkgFlgs = pkgFlgs | ScanPkgItem.UNKNOWN_HIGH_RISK;
		} else {
			pkgFlgs = pkgFlgs & ~ScanPkgItem.UNKNOWN_HIGH_RISK;
		}
	}

	public boolean isHighRisk() {
		return (pkgFlgs & ScanPkgItem.UNKNOWN_HIGH_RISK) == ScanPkgItem.UNKNOWN_HIGH_RISK;
	}

	public void setUnsafe(boolean unsafe) {
		if (unsafe) {
			pkgFlgs = pkgFlgs | ScanPkgItem.UNSAFE;
		} else {
			pkgFlgs = pkgFlgs & ~ScanPkgItem.UNSAFE;
		}
	}

	public boolean isUnsafe() {
		return (pkgFlgs & ScanPkgItem.UNSAFE) == ScanPkgItem.UNSAFE;
	}
}
