/*
 * Returns the stored value text unchanged as the result; domain, name and context are not
 * consulted.
 */
package com.ixrotor.eds.params.clac;

import com.runqian.report4.usermodel.Context;

/**
 * 默认参数计算
 *
 */
public class ParamNormalClac extends ParamClac {
	
	public ParamNormalClac(){
		
	}

	public Object calcParam(String domainName,String paramName,String paramExp, Context context)throws Exception {
		
		return paramExp;
	}

}
