/*
 * Reads the application's label from the PackageManager, using the app's own package name, and
 * returns it in a new AppInfo.
 */
package app.ratedialog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final
class AppInfo {
	
	/**
	 * Название приложения
	 */
	public String appName;
	
	public static
	AppInfo fromContext(Context context) {
		
		ApplicationInfo appInfo = null;
		PackageInfo packinfo = null;
		PackageManager pm = context.getPackageManager();
		
		// A NameNotFoundException from either lookup is swallowed, which leaves that info object
		// null.
		try {
			appInfo = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
			
			try {
				packinfo = pm.getPackageInfo(context.getApplicationInfo().packageName, 0);
			} catch (final PackageManager.NameNotFoundException e) {}
		} catch (final PackageManager.NameNotFoundException e) {}
		
		AppInfo result = new AppInfo();
		// The label is converted with toString because getApplicationLabel returns a CharSequence.
		result.appName = pm.getApplicationLabel(appInfo).toString();
		int versionCode = packinfo.versionCode;
		return result;
	}
}
