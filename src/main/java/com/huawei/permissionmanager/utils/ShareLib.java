package com.huawei.permissionmanager.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/*
* A class used to store share functions that can be used by different classes.
*/
public class ShareLib {

	/*
	 * @param packageName
	 * @return the ApplicationInfo of the package, or null if it is not found
	 */
	public static ApplicationInfo getApplicationInfo(Context context,String packageName){
		// Returns null when the package is not installed. The exception is only logged.
		ApplicationInfo resultApp = null;
		PackageManager packageManager = context.getPackageManager();
		try {
			resultApp = packageManager.getApplicationInfo(packageName,0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return resultApp;
	}
	/*
	 * @param uid
	 * @return the ApplicationInfo of the first found package of the uid, or null
	 */
	public static ApplicationInfo getApplicationInfo(Context context,int uid){
		ApplicationInfo resultApp = null;
		PackageManager pm = context.getPackageManager();
		// A uid can map to several packages, and the first one that resolves wins. A null or empty
		// array gives null.
		String[] pkgNames = pm.getPackagesForUid(uid);
		if(pkgNames != null && pkgNames.length > 0){
			for (int i = 0; i < pkgNames.length; i++) {
				try {
					resultApp = pm.getApplicationInfo(pkgNames[i], 0);
					break;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return resultApp;
	}

}
