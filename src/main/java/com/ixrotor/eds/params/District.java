/*
 * Holds one parameter domain: its numeric id, alias, description and name, the EDSParam list under
 * it and a list of linked resource ids. The setters store the given lists as they are, and nothing
 * here sets each EDSParam's dis or domainID to match.
 */
package com.ixrotor.eds.params;

import java.util.List;

/*
 * 参数域，等同芯方舟资源表中的Resource，
 * 每个参数域下面都有多个相应的参数信息。
 */
public class District {
	private int disId;
	
	private String disAlias;
	
	private String desc;
	
	private String name;
		
	private List<EDSParam> params;

	//关联资源ID
	private List<Integer> resids;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDisId() {
		return disId;
	}

	public void setDisId(int disId) {
		this.disId = disId;
	}

	public String getDisAlias() {
		return disAlias;
	}

	public void setDisAlias(String disAlias) {
		this.disAlias = disAlias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public List<EDSParam> getParams() {
		return params;
	}

	public void setParams(List<EDSParam> params) {
		this.params = params;
	}

	public List<Integer> getResids() {
		return resids;
	}

	public void setResids(List<Integer> resids) {
		this.resids = resids;
	}
	

	
}
