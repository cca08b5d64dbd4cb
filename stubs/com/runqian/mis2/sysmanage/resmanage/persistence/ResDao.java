/*
 * Stand-in for RunQian MIS2's ResDao: the grade path of a new child of a t_res resource.
 */
package com.runqian.mis2.sysmanage.resmanage.persistence;

import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ResDao {

	public String getResGradePath(int resId, DBAccess dba) throws SQLException {
		List<Object> params = new ArrayList<Object>();
		params.add(Integer.valueOf(resId));
		ResultSet rs = dba.executeQuery("select res_gradepath from t_res where res_id=?", params);
		String path = rs.next() ? rs.getString(1) : null;
		rs.close();
		return path == null || "".equals(path) ? String.valueOf(resId) : path + "," + resId;
	}
}
