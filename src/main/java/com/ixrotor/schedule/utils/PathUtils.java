/*
 * Static holder for the app's real path; it is null until InitializerListener sets it at context
 * start.
 */
package com.ixrotor.schedule.utils;

public class PathUtils {

	private static String appRealPath;

	/** 应用所在目录，启动时记录 */
	public static String getAppRealPath() {
		return appRealPath;
	}

	public static void setAppRealPath(String path) {
		appRealPath = path;
	}
}
