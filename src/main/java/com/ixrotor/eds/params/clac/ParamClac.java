package com.ixrotor.eds.params.clac;

import com.runqian.report4.usermodel.Context;

/**
 * Subclasses turn a stored parameter value or expression into the value that is used.
 */
public abstract class ParamClac {
	/**
	 * 计算参数
	 * @param domainName : 参数所属域
	 * @param paramName : 参数code
	 * @param paramExp : 参数值or参数表达式
	 * @param context : 计算环境
	 */
	public abstract Object calcParam(String domainName,String paramName,String paramExp, Context context) throws Exception;
}
