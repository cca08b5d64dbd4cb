/*
 * Reads request parameters through Base64Util.Base64Decode and converts the decoded text to int or
 * boolean.
 */
package com.ixrotor.eds.common.util;

import com.ixrotor.common.util.Base64Util;

import javax.servlet.http.HttpServletRequest;

public class ParameterUtilWithBase64 {

	public static String getString(HttpServletRequest req,String paramName) throws Exception{
		return Base64Util.Base64Decode(paramName, req);
	}
	public static int getInt(HttpServletRequest req,String paramName) throws Exception{
		String result = getString(req, paramName);
		// Null or empty text gives -1, so it can't be told from an explicit "-1"; other
		// non-numeric text throws NumberFormatException.
		if(result==null||"".equals(result)){
			return -1;
		}
		return Integer.parseInt(result);		
	}
	public static boolean getBoolean(HttpServletRequest req,String paramName) throws Exception{
		String result = getString(req, paramName);
		// True only for "true" in any case; null gives false, as main prints.
		return Boolean.parseBoolean(result);		
	}
	public static void main(String[] args) {
		System.out.println(Boolean.parseBoolean(null));
	}
}
