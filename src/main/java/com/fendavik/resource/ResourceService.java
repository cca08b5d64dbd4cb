/*
 * Reads a t_res row as JSON and deletes a resource together with its user grants; removeResource
 * opens and closes its own DBAccess and passes it to getResource.
 */
package com.fendavik.resource;

import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * 资源中心的资源操作
 */
public class ResourceService {

	public ResourceService(HttpServletRequest request, HttpServletResponse response) {
	}

	/**
	 * 删除资源及其授权，返回被删除资源的json
	 */
	public String removeResource(int resId) throws Exception {
		DBAccess dba = new DBAccess();
		try {
			// Read before the deletes, so the answer still carries the removed row; a missing id
			// gives "{}" and the deletes change nothing.
			JSONObject resource = getResource(dba, resId);
			List<Object> params = Collections.singletonList(resId);
			// Grants in rt_userres go first, then the resource row itself.
			dba.executeUpdate("delete from rt_userres where res_id=?", params);
			dba.executeUpdate("delete from t_res where res_id=?", params);
			return resource.toString();
		} finally {
			dba.close();
		}
	}

	/**
	 * 资源的json：id、名称、类型、描述、resJson
	 */
	public static JSONObject getResource(DBAccess dba, int resId) throws SQLException {
		ResultSet rs = dba.executeQuery("select res_name,res_type,res_des,res_json from t_res where res_id=?",
				Collections.singletonList(resId));
		JSONObject resource = new JSONObject();
		// Only the first row is used; org.json drops a key whose value is null, so a null res_des
		// leaves out description.
		if (rs.next()) {
			resource.put("id", resId);
			resource.put("name", rs.getString("res_name"));
			resource.put("type", rs.getInt("res_type"));
			resource.put("description", rs.getString("res_des"));
			resource.put("resJson", rs.getString("res_json"));
		}
		rs.close();
		return resource;
	}
}
