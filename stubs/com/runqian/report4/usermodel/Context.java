/*
 * Stand-in for RunQian Report 4's Context (the report engine is not served by any registry):
 * the HTTP session, param values and macro values by name.
 */
package com.runqian.report4.usermodel;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class Context {

	private HttpSession session;

	private final Map<String, Object> paramValues = new HashMap<String, Object>();

	private final Map<String, String> macroValues = new HashMap<String, String>();

	/** the engine's main folder: the working folder here */
	public static String getMainDir() {
		return System.getProperty("user.dir");
	}

	public HttpSession getHttpSession() {
		return session;
	}

	public void setHttpSession(HttpSession session) {
		this.session = session;
	}

	public Object getParamValue(String name) {
		return paramValues.get(name);
	}

	public void setParamValue(String name, Object value) {
		paramValues.put(name, value);
	}

	public String getMacroValue(String name) {
		return macroValues.get(name);
	}

	public void setMacroValue(String name, String value) {
		macroValues.put(name, value);
	}
}
