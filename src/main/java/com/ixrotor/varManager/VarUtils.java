/*
 * Builds one flat list of Var records from three parameter domains: global, then system, then
 * custom. For each domain, ParamUtils returns a list whose element 0 is the domain name, element 1
 * the variable names and element 2 their descriptions, which are paired by position.
 */
package com.ixrotor.varManager;

import com.ixrotor.eds.params.ParamConst;
import com.ixrotor.eds.params.ParamUtils;
import com.ixrotor.varManager.domain.Var;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VarUtils {
	/**
	 * 获取模板变量数据（全局变量、系统参数、自定义参数）
	 */
	public static List<Var> getVarList(String userId){
		List<Var>result = new ArrayList<Var>();
		//读取全局变量
		@SuppressWarnings("unchecked")
		List<Object> domainInfo = ParamUtils.getParamByDomainId(ParamConst.GLOBAL_RESID);
		// The three entries are read by index with unchecked casts, so this code relies on each
		// domain result having exactly that shape.
		String domainName = (String)domainInfo.get(0);
		List<String >names = (List<String>)domainInfo.get(1);
		List<String >descs = (List<String>)domainInfo.get(2);
		Iterator<String> itDesc = descs.iterator();
		Iterator<String> itName = names.iterator();
		// The names drive the loop. If the descriptions run out first, the remaining Vars keep a
		// null desc, and any extra descriptions are ignored. For example, 3 names and 2 descs give
		// 3 Vars, the third without a description.
		while (itName.hasNext()) {
			String name = itName.next();
			Var var = new Var();
			var.setDomainName(domainName);
			var.setVarName(name);
			if (itDesc.hasNext()) {
				String desc = itDesc.next();
				var.setDesc(desc);
			}
			result.add(var);
		}
		//读取系统参数
		domainInfo = ParamUtils.getParamByDomainId(ParamConst.SYS_RESID);
		domainName = (String)domainInfo.get(0);
		names = (List<String>)domainInfo.get(1);
		descs = (List<String>)domainInfo.get(2);
		itDesc = descs.iterator();
		itName = names.iterator();
		while (itName.hasNext()) {
			String name = itName.next();
			Var var = new Var();
			var.setDomainName(domainName);
			var.setVarName(name);
			if (itDesc.hasNext()) {
				String desc = itDesc.next();
				var.setDesc(desc);
			}
			result.add(var);
		}
		//读取自定义参数
		domainInfo = ParamUtils.getParamByDomainId(-1);
		domainName = (String)domainInfo.get(0);
		// Only the custom domain gets a fallback name, so its Vars never carry a null or empty
		// domain name.
		if (domainName == null || "".equals(domainName)) {
			domainName = "normal";
		}
		names = (List<String>)domainInfo.get(1);
		descs = (List<String>)domainInfo.get(2);
		itDesc = descs.iterator();
		itName = names.iterator();
		while (itName.hasNext()) {
			String name = itName.next();
			Var var = new Var();
			var.setDomainName(domainName);
			var.setVarName(name);
			if (itDesc.hasNext()) {
				String desc = itDesc.next();
				var.setDesc(desc);
			}
			result.add(var);
		}
		return result;
	}
}
