/*
 * Keeps an app icon badge count through PreferencesUtility, under a tag equal to the package name,
 * and announces it with a BADGE_COUNT_UPDATE broadcast that names the package and its launcher
 * activity. updateIconBadgeCount clamps the count to getMaxCount, stores it and then broadcasts
 * it. resetBadge sends zero through the same path.
 */
package com.norvilix.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IconBadgeUtils {
	/**
	 * Floor for the maximum: getMaxCount never returns less than this.
	 */
	private static int  m_nDefaultMaxCount = 300; 
	
	public final static String TAG_ICON_BADGE = "TAG_ICON_BADGE"; 
	public final static String TAG_ICON_BADGE_MAXCOUNT = "TAG_ICON_BADGE_MAXCOUNT"; 
	public static void resetBadge(Context context) {
		updateIconBadgeCount(context, 0);
	}
	
	
	/**
	 * Caps the stored maximum at 999, so a request of 1500 is saved as 999.
	 */
	public void setMacBadgeCount(Context context, int nMaxCount){
		if(nMaxCount >= 999){
			nMaxCount = 999;
		}
		
		String sTAG = context.getPackageName();

		PreferencesUtility.set(context, sTAG, TAG_ICON_BADGE_MAXCOUNT, nMaxCount);
		
	}
	
	
	public static int getMaxCount(Context context){
		String sTAG = context.getPackageName();
		
		int nMaxCount = PreferencesUtility.getInt(context, sTAG, TAG_ICON_BADGE_MAXCOUNT);
		
		// A stored maximum of 300 or less is raised to 300, so 100 yields 300 and 500 yields 500.
		if(nMaxCount <= m_nDefaultMaxCount){
			nMaxCount = m_nDefaultMaxCount;
		}
		
		return nMaxCount;
	}
	
	private static void updateBadgeCount(Context context, int nBadgeCount) {
		String sTAG = context.getPackageName();

		
		PreferencesUtility.set(context, sTAG, TAG_ICON_BADGE, nBadgeCount);
	}
	
	public static int getBadgeCount(Context context) {
		String sTAG = context.getPackageName();

		return  PreferencesUtility.getInt(context, sTAG, TAG_ICON_BADGE);
	}
	
	public static String getLauncherClassName(Context context) {

	    PackageManager pm = context.getPackageManager();
	    //create the intent with default start activity for your application
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);

	    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
	    // Returns the first launcher activity whose package matches this app's, ignoring case, or
	    // null when none does.
	    for (ResolveInfo resolveInfo : resolveInfos) {
	        String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
	        if (pkgName.equalsIgnoreCase(context.getPackageName())) {
	            return resolveInfo.activityInfo.name;
	        }
	    }
	    return null;
	}
	
	public static void updateIconBadgeCount(Context context, int nBadgeCount) {
		try {
			
			
			// Counts at or above the maximum are cut to it; with the default of 300, a request for
			// 450 stores and sends 300.
			if(nBadgeCount>= IconBadgeUtils.getMaxCount(context)){
				
				nBadgeCount = IconBadgeUtils.getMaxCount(context);
				
			}

			
			
			
			
			// plz set activity name you want to show when user click on icon
			
			
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

			intent.putExtra("badge_count_package_name", context.getPackageName());
			// class name: your main activity name (activity name ONLY)
			intent.putExtra("badge_count_class_name", IconBadgeUtils.getLauncherClassName(context));

			intent.putExtra("badge_count", nBadgeCount);

			// The stored value is the clamped one, matching what the broadcast carries.
			updateBadgeCount(context, nBadgeCount);

			context.sendBroadcast(intent);

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
