/*
 * Stand-in for RunQian Report 4's Macro: a report macro's name and value.
 */
package com.runqian.report4.usermodel;

public class Macro {

	private final String macroName;

	private String macroValue;

	private byte type;

	public Macro(String macroName, String macroValue) {
		this.macroName = macroName;
		this.macroValue = macroValue;
	}

	public String getMacroName() {
		return macroName;
	}

	public String getMacroValue() {
		return macroValue;
	}

	public void setMacroValue(String macroValue) {
		this.macroValue = macroValue;
	}

	public byte getType() {
		return type;
	}
}
