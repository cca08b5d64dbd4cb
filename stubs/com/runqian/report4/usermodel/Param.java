/*
 * Stand-in for RunQian Report 4's Param: a report parameter's name and value.
 */
package com.runqian.report4.usermodel;

public class Param {

	private final String paramName;

	private String value;

	private byte paramType;

	public Param(String paramName, String value) {
		this.paramName = paramName;
		this.value = value;
	}

	public String getParamName() {
		return paramName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public byte getParamType() {
		return paramType;
	}
}
