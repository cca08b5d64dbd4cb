/*
 * Holds one template variable: its name, the domain it came from, and an optional description that
 * stays null when none is supplied.
 */
package com.ixrotor.varManager.domain;

public class Var {
	private String varName;
	private String domainName;
	private String desc;
	public String getVarName() {
		return varName;
	}
	public void setVarName(String varName) {
		this.varName = varName;
	}
	public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
}
