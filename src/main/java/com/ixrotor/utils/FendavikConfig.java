/*
 * Reads and writes name/value settings in t_config, each call on its own DBAccess closed in
 * finally.
 */
package com.ixrotor.utils;

import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统配置项，存于t_config
 */
public class FendavikConfig {

	public String getConfig(String name) throws Exception {
		DBAccess dba = new DBAccess();
		try {
			List<Object> params = new ArrayList<Object>();
			params.add(name);
			ResultSet rs = dba.executeQuery("select conf_value from t_config where conf_name=?", params);
			// Null when the name has no row; with several rows, the first one returned wins.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			dba.close();
		}
	}

	public void setConfig(String name, String value) throws Exception {
		DBAccess dba = new DBAccess();
		try {
			List<Object> params = new ArrayList<Object>();
			params.add(name);
			params.add(value);
			// H2-style MERGE keyed on conf_name: inserts a new name or replaces the value of an
			// existing one.
			dba.executeUpdate("merge into t_config(conf_name,conf_value) key(conf_name) values(?,?)", params);
		} finally {
			dba.close();
		}
	}
}
