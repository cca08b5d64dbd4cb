/*
 * Allocates the next t_res id by calling DBAccess.getSeq with count 1 and parsing the first entry
 * as an int.
 */
package com.ixrotor.fendavik.res;

import com.runqian.mis2.util.DBAccess;

public class ResourceDAO {

	/** 新资源ID */
	public static int getResourceID() throws Exception {
		DBAccess dba = new DBAccess();
		try {
			return Integer.parseInt(dba.getSeq("t_res.res_id", 1)[0]);
		} finally {
			dba.close();
		}
	}
}
