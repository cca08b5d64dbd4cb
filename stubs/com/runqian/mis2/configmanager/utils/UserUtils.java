/*
 * Stand-in for RunQian MIS2's UserUtils: this module has no roles or organisations,
 * so a user's lists are empty.
 */
package com.runqian.mis2.configmanager.utils;

import com.runqian.mis2.util.DBAccess;

import java.util.ArrayList;
import java.util.List;

public class UserUtils {

	public static List<String> getRoleListForResourceTree(String userId, DBAccess dba) {
		return new ArrayList<String>();
	}

	public static List<String> getOrgListForResourceTree(String userId, DBAccess dba) {
		return new ArrayList<String>();
	}
}
