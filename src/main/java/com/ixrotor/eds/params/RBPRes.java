/*
 * Holds one row of the resource table: ids, ordering, type, names, path, int and string flags,
 * creator and modification details kept as strings, and the resource's EDSParam list and District.
 * Every member is a private field whose getter and setter only read or write it. Int fields read 0
 * and the others null until set.
 */
package com.ixrotor.eds.params;

import java.util.List;

/*
 * 芯方舟内资源，即资源表中各个工程的实体类
 */
public class RBPRes {
	
	//资源ID
	private int res_id;
	
	private int res_order;
	
	private int res_fatherid;
	
	//资源类型
	private int res_type;
	
	//资源名称
	private String res_name;
	
	private String res_alias;
	
	private String res_desc;
	
	//资源路径
	private String res_path;
	
	/**
	 * Unlike the int flags, this field and res_isinherit hold text, so callers compare strings
	 * rather than numbers.
	 */
	private String res_hasPostil;
	
	//0:表示路径为相对路径 1：表示路径为绝对路径
	private int res_isabsolute;
	
	private int res_isleaf;
	
	private int ismenu;
	
	private String res_creator;
	
	private int res_isencodepath;
	
	private int res_appointresid;
	
	private String res_gradepath;
	
	private String res_isinherit;
	
	private int sys_statu;
	
	private int res_hasarg;
	
	private int res_showleaf;
	
	private int res_openwith;
	
	private String res_urltarget;
	
	/**
	 * Dates are kept as strings, and nothing here parses or checks their format.
	 */
	private String res_createdate;
	
	private String res_modifyuser;
	
	private String res_modifydate;
	
	/**
	 * setParams stores the caller's list and getParams returns that same list, so a change made
	 * through either is seen by every holder.
	 */
	private List<EDSParam> params;
	
	/**
	 * Nothing ties this District to the domainID or dis of the entries in params.
	 */
	private District res_domain;
	
	
	
	
	public int getRes_id() {
		return res_id;
	}

	public void setRes_id(int res_id) {
		this.res_id = res_id;
	}

	public int getRes_order() {
		return res_order;
	}

	public void setRes_order(int res_order) {
		this.res_order = res_order;
	}

	public int getRes_fatherid() {
		return res_fatherid;
	}

	public void setRes_fatherid(int res_fatherid) {
		this.res_fatherid = res_fatherid;
	}

	/**
	 * PathUtil.getRaqByRes switches on this value: 4, 8, 16 and 128 build a .raq path, 32 and 64
	 * build an .rpg path, and any other value makes that call throw.
	 */
	public int getRes_type() {
		return res_type;
	}

	public void setRes_type(int res_type) {
		this.res_type = res_type;
	}

	public String getRes_name() {
		return res_name;
	}

	public void setRes_name(String res_name) {
		this.res_name = res_name;
	}

	public String getRes_alias() {
		return res_alias;
	}

	public void setRes_alias(String res_alias) {
		this.res_alias = res_alias;
	}

	public String getRes_desc() {
		return res_desc;
	}

	public void setRes_desc(String res_desc) {
		this.res_desc = res_desc;
	}

	/**
	 * PathUtil reads the file name from this text, from just after a raq=, rpg= or arg= marker to
	 * the end of the matching extension.
	 */
	public String getRes_path() {
		return res_path;
	}

	public void setRes_path(String res_path) {
		this.res_path = res_path;
	}

	public String getRes_hasPostil() {
		return res_hasPostil;
	}

	public void setRes_hasPostil(String res_hasPostil) {
		this.res_hasPostil = res_hasPostil;
	}

	/**
	 * PathUtil prefixes the application path whatever this flag holds.
	 */
	public int getRes_isabsolute() {
		return res_isabsolute;
	}

	public void setRes_isabsolute(int res_isabsolute) {
		this.res_isabsolute = res_isabsolute;
	}

	public int getRes_isleaf() {
		return res_isleaf;
	}

	public void setRes_isleaf(int res_isleaf) {
		this.res_isleaf = res_isleaf;
	}

	public int getIsmenu() {
		return ismenu;
	}

	public void setIsmenu(int ismenu) {
		this.ismenu = ismenu;
	}

	public String getRes_creator() {
		return res_creator;
	}

	public void setRes_creator(String res_creator) {
		this.res_creator = res_creator;
	}

	public int getRes_isencodepath() {
		return res_isencodepath;
	}

	public void setRes_isencodepath(int res_isencodepath) {
		this.res_isencodepath = res_isencodepath;
	}

	public int getRes_appointresid() {
		return res_appointresid;
	}

	public void setRes_appointresid(int res_appointresid) {
		this.res_appointresid = res_appointresid;
	}

	public String getRes_gradepath() {
		return res_gradepath;
	}

	public void setRes_gradepath(String res_gradepath) {
		this.res_gradepath = res_gradepath;
	}

	public String getRes_isinherit() {
		return res_isinherit;
	}

	public void setRes_isinherit(String res_isinherit) {
		this.res_isinherit = res_isinherit;
	}

	public int getSys_statu() {
		return sys_statu;
	}

	public void setSys_statu(int sys_statu) {
		this.sys_statu = sys_statu;
	}

	/**
	 * PathUtil.getArgByRes ignores this flag; only an arg= marker in res_path decides whether an
	 * argument path is built.
	 */
	public int getRes_hasarg() {
		return res_hasarg;
	}

	public void setRes_hasarg(int res_hasarg) {
		this.res_hasarg = res_hasarg;
	}

	public int getRes_showleaf() {
		return res_showleaf;
	}

	public void setRes_showleaf(int res_showleaf) {
		this.res_showleaf = res_showleaf;
	}

	public int getRes_openwith() {
		return res_openwith;
	}

	public void setRes_openwith(int res_openwith) {
		this.res_openwith = res_openwith;
	}

	public String getRes_urltarget() {
		return res_urltarget;
	}

	public void setRes_urltarget(String res_urltarget) {
		this.res_urltarget = res_urltarget;
	}

	public String getRes_createdate() {
		return res_createdate;
	}

	public void setRes_createdate(String res_createdate) {
		this.res_createdate = res_createdate;
	}

	public String getRes_modifyuser() {
		return res_modifyuser;
	}

	public void setRes_modifyuser(String res_modifyuser) {
		this.res_modifyuser = res_modifyuser;
	}

	public String getRes_modifydate() {
		return res_modifydate;
	}

	public void setRes_modifydate(String res_modifydate) {
		this.res_modifydate = res_modifydate;
	}

	public List<EDSParam> getParams() {
		return params;
	}

	public void setParams(List<EDSParam> params) {
		this.params = params;
	}

	public District getRes_domain() {
		return res_domain;
	}

	public void setRes_domain(District res_domain) {
		this.res_domain = res_domain;
	}

	
	

}
