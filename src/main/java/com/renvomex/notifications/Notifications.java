/*
 * Every call here except isPermissionsGranted throws UnsupportedOperationException, and
 * isPermissionsGranted always returns false, so Unity callers must be ready for the exception and
 * treat permission as never granted.
 */
package com.renvomex.notifications;

public class Notifications {

	/*
	 * Permissions
	 */
	
	public final static void requestPermissions(){
		throw new UnsupportedOperationException();
	}
	
	public final static void cancelPermissions(){
		throw new UnsupportedOperationException();
	}
	
	public final static boolean isPermissionsGranted(){
		return false;
	}
	
	/*
	 * Notifications
	 */
	
	public final static void createNotification(String message, long time){
		throw new UnsupportedOperationException();
	}
	
	public final static void clearNotifications(){
		throw new UnsupportedOperationException();
	}
}
