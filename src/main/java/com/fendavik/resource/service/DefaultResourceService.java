/*
 * Builds t_res rows from request parameters and writes them. The request overloads collect values
 * and add timestamps, creator and grade path. The map overloads turn non-null entries into columns
 * through COLUMNS, run a parameterised insert or update, and read the row back as JSON through
 * ResourceService.getResource. Any failure is rethrown as FendavikException, which logs the
 * message with the parameter map.
 */
package com.fendavik.resource.service;

import com.fendavik.exception.FendavikException;
import com.fendavik.resource.ResourceService;
import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.sysmanage.resmanage.persistence.ResDao;
import com.runqian.mis2.util.DBAccess;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.eds.params.DateUtil;
import com.ixrotor.fendavik.res.ResourceDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 资源的新增、修改，资源存于t_res
 */
public class DefaultResourceService {

	private static final String MODULE_NAME = "resource_module_entry";

	/** 资源属性名与t_res的列 */
	private static final String[][] COLUMNS = { { "type", "res_type" }, { "name", "res_name" },
			{ "fatherId", "res_fatherid" }, { "order", "res_order" }, { "inherited", "res_isinherit" },
			{ "gradePath", "res_gradepath" }, { "description", "res_des" }, { "createDate", "res_createdate" },
			{ "modifyDate", "res_modifydate" }, { "creator", "res_creator" }, { "resJson", "res_json" } };

	/**
	 * Example: params {type=10027, name=a} give columns res_id,res_type,res_name and values
	 * [newId, 10027, a].
	 */
	public String add(Map<String, Object> params) throws FendavikException {
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		// res_id leads, so its value, added first, lines up with the first placeholder.
		columns.add("res_id");
		DBAccess dba = null;
		try {
			int id = ResourceDAO.getResourceID();
			values.add(id);
			values.addAll(columnValues(params, columns));
			dba = new DBAccess();
			// One ? plus ",?" per remaining column: three columns give values(?,?,?).
			dba.executeUpdate("insert into t_res(" + String.join(",", columns) + ") values(?"
					+ String.join("", Collections.nCopies(columns.size() - 1, ",?")) + ")", values);
			// Same connection as the insert, so the new row is read back before close.
			return ResourceService.getResource(dba, id).toString();
		} catch (Exception e) {
			throw new FendavikException(MODULE_NAME, GEZLoggerManager.LOGLEVEL_ERROR, "新增资源失败", e, params.toString());
		} finally {
			if (dba != null)
				dba.close();
		}
	}

	/**
	 * Example: {id=5, name=b, modifyDate=t} gives "update t_res set res_name=?,res_modifydate=?
	 * where res_id=?" with values [b, t, 5].
	 */
	public String update(Map<String, Object> params) throws FendavikException {
		List<String> columns = new ArrayList<String>();
		DBAccess dba = null;
		try {
			// A missing or non-numeric id fails here and is reported as 修改资源失败; id is not in
			// COLUMNS, so it appears only in the where clause.
			int id = Integer.parseInt(String.valueOf(params.get("id")));
			List<Object> values = columnValues(params, columns);
			values.add(id);
			dba = new DBAccess();
			dba.executeUpdate("update t_res set " + String.join("=?,", columns) + "=? where res_id=?", values);
			return ResourceService.getResource(dba, id).toString();
		} catch (Exception e) {
			throw new FendavikException(MODULE_NAME, GEZLoggerManager.LOGLEVEL_ERROR, "修改资源失败", e, params.toString());
		} finally {
			if (dba != null)
				dba.close();
		}
	}

	/** 取出params中有值的资源属性，其列名加入columns */
	private static List<Object> columnValues(Map<String, Object> params, List<String> columns) {
		// Columns come out in COLUMNS order, whatever the map order, and values stay index-aligned
		// with them.
		List<Object> values = new ArrayList<Object>();
		for (String[] column : COLUMNS) {
			// Null means absent: fromRequest stores a parameter missing from the request as null,
			// and it is left out here.
			if (params.get(column[0]) != null) {
				columns.add(column[1]);
				values.add(params.get(column[0]));
			}
		}
		return values;
	}

	public String add(HttpServletRequest request, HttpServletResponse response) throws FendavikException {
		Map<String, Object> params = fromRequest(request, "type", "name", "fatherId", "order", "inherited",
				"description", "resJson");
		DBAccess dba = null;
		try {
			// Without a signed-in user, ui is null and the call fails inside this try, ending as
			// 新增资源失败.
			UserInfo ui = (UserInfo) request.getSession().getAttribute("sys_UserInfo");
			params.put("creator", ui.getUserId());
			dba = new DBAccess();
			// The grade path is looked up from the father id; a missing or non-numeric fatherId
			// fails here too.
			params.put("gradePath", new ResDao().getResGradePath(Integer.parseInt(request.getParameter("fatherId")), dba));
		} catch (Exception e) {
			throw new FendavikException(MODULE_NAME, GEZLoggerManager.LOGLEVEL_ERROR, "新增资源失败", e, params.toString());
		} finally {
			if (dba != null)
				dba.close();
		}
		// Both dates take one reading, so a new row's create and modify times are equal.
		params.put("createDate", DateUtil.getSystemTimeNow(null));
		params.put("modifyDate", params.get("createDate"));
		return add(params);
	}

	public String update(HttpServletRequest request, HttpServletResponse response) throws FendavikException {
		// Only name and description can change; other columns keep their stored values.
		Map<String, Object> params = fromRequest(request, "id", "name", "description");
		params.put("modifyDate", DateUtil.getSystemTimeNow(null));
		return update(params);
	}

	private static Map<String, Object> fromRequest(HttpServletRequest request, String... names) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (String name : names) {
			params.put(name, request.getParameter(name));
		}
		return params;
	}
}
