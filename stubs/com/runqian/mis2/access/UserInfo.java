/*
 * Stand-in for RunQian MIS2's UserInfo (the platform's signed-in user): only the user id.
 */
package com.runqian.mis2.access;

import com.runqian.mis2.util.DBAccess;

public class UserInfo {

	private final String userId;

	public UserInfo(String userId, DBAccess dba) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
