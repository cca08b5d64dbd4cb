/*
 * Evaluates a parameter defined as a report expression. References written as @{domain.name} are
 * rewritten to @domain#name, with database lookups resolving the domain and parameter names or
 * aliases. Each referenced parameter is computed through ParamUtils and stored in the context
 * before the rewritten expression is calculated. The list in ParamUtils.paramStack holds the
 * references currently being computed, so a chain that loops back to itself is rejected.
 */
package com.ixrotor.eds.params.clac;

import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.ixrotor.eds.params.ParamUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 表达式参数计算
 *
 */
public class ParamExpClac extends ParamClac {
	
	public ParamExpClac(){
		
	}

	public Object calcParam(String domainName,String paramName,String paramExp, Context context)throws Exception {
		
		return calcExp(domainName,paramExp, context);
	}

	/**
	 * 计算表达式
	 */
	private Object calcExp(String domainMust, String exp,Context context) throws Exception{
		
		// splitParams returns a two-element list: index 0 is the rewritten expression, and index 1
		// holds the references in order of appearance, which may repeat.
		List<Object> list = splitParams(exp);
		exp = (String)list.get(0);
		List<String> listNow = (List<String>)list.get(1);
		
		/* 计算相关参数 */
		Iterator<String> iter = listNow.iterator();
		while(iter.hasNext()){
			String value = iter.next();	//@domain#param
			// Stripping the leading @ gives domain#param, which is also the key under which the
			// value is stored in the context.
			value = value.substring(1);//domain#param
			String domainName = value.substring(0,value.indexOf("#"));
			// A reference is allowed only to the caller's own domain, the global domain or the
			// system domain; any other domain aborts the whole calculation.
			if((!domainMust.equals(domainName)) && (!ParamUtils.global.equals(domainName)) //支持全局域和系统域
					&& (!ParamUtils.system.equals(domainName))){
				throw new Exception("引用了其他域的参数，无法计算");
			}
			String paramName = value.substring(value.indexOf("#")+1);	//id_test
			Object paramValue = context.getParamValue(value);
			// Values already in the context are not recomputed, including a value computed for an
			// earlier repeat of the same reference; a null value is computed again.
			if(paramValue!=null){
				continue;
			}
			
			// If the reference is already on the stack the chain is circular; the stack is
			// replaced with an empty list before throwing, so later calculations start clean.
			if(ParamUtils.paramStack.get().indexOf(value)!=-1){
				ParamUtils.paramStack.set(new ArrayList<String>());
				throw new Exception("参数存在循环引用，无法计算");
			}else{
				ParamUtils.paramStack.get().add(value);
			}
			
			Object result;
			try{
				result = ParamUtils.calcParam(domainName, paramName, context);
			}finally{
				// Removing in finally keeps the stack balanced even when the nested calculation
				// throws.
				ParamUtils.paramStack.get().remove(value);
			}
			
			context.setParamValue(value, result);
		}
		
		Expression expression = new Expression(context, exp);
		return expression.calculate(context, false);

	}
	
	/**
	 * 提取参数
	 */
	private static List<Object> splitParams(String exp) {
		
		String stack = "";
		List<Object> result = new ArrayList<Object>();	//结果
		List<String> allParams = new ArrayList<String>();	//参数
		int i = 0;
		if(exp==null){
			exp="";
		}
		int count = exp.length();
		String state = "nopush";
		String expCopy = exp;	//表达式的副本
		// A state machine where @ starts collecting and } stops. The brace itself is not
		// collected, so a } is appended to the gathered @{domain.name before rewriting. For
		// @{d.p}+1, with both lookups returning the same names, the result is @d#p+1.
		for(;i<count;i++){
			char charNow = exp.charAt(i);
			if('@'==charNow){
				state = "push";
			}else if('}'==charNow){
				state = "nopush";
			}
			
			if("push".equals(state)){
				stack += charNow;
			}else if("nopush".equals(state)&&("".equals(stack)==false)){
				String paramName = stack+"}";
				String paramRef = toParamRef(paramName);
				expCopy = replaceAll(expCopy,paramName,paramRef);
				allParams.add(paramRef);
				stack = "";
			}
		}
		
		result.add(expCopy);
		result.add(allParams);
		return result;
	}
	
	/**
	 * 转换引用
	 */
	private static String toParamRef(String ref) {
		
		String result = "";
		int left = ref.indexOf("@{");
		int center = ref.indexOf(".");
		int right = ref.lastIndexOf("}");
		String domainName = ref.substring(left+2,center);
		String paramName = ref.substring(center+1,right);
		String[] arr = queryDomain(domainName);
		int domainID = Integer.parseInt(arr[0]);
		domainName = arr[1];
		paramName = queryParamName(paramName,domainID);
		result = "@"+domainName+"#"+paramName;
		
		return result;
	}
	
	/**
	 * 查询参数code
	 */
	private static String queryParamName(String paramName ,int domainId){
		String real = paramName;
		String sql = "select param_name from t_eds_params where (param_name =? or param_alias =?) and domain_id=?";
		
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			List params = new ArrayList();
			params.add(paramName);
			params.add(paramName);
			params.add(domainId);

			ResultSet rs = dba.executeQuery(sql, params); // 执行
			
			while (rs.next()) {
				real = rs.getString("param_name");
				break;
			}
			
			rs.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (dba != null)
				dba.close();
		}
		
		return real;
		
	}
	
	/**
	 * 查询域信息
	 */
	private static String[] queryDomain(String domainName){
		// If no row matches or the query fails, the id falls back to 0 and the name to the given
		// text, so toParamRef still builds a reference.
		String[] real = new String[]{"0",domainName};	//默认公共域
		String sql = "select res_id,res_name from t_res where (res_name =? or res_alias =?) and res_type=19";
		
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			List params = new ArrayList();
			params.add(domainName);
			params.add(domainName);

			ResultSet rs = dba.executeQuery(sql, params); // 执行
			
			while (rs.next()) {
				real[0] = ""+rs.getInt("res_id");
				real[1] = rs.getString("res_name");
				break;
			}
			
			rs.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (dba != null)
				dba.close();
		}
		
		return real;
	}

	/**
	 * 字符串替换
	 */
	private static String replaceAll(String str,String src,String target){
		int index = -1;
		// Literal replacement, not regex; each search restarts one position after the previous
		// match start in the updated string.
		while((index=str.indexOf(src,index+1))!=-1){
			int len = src.length();
			String left = str.substring(0,index);
			String right = str.substring(index+len);
			str = left + target + right;
		}
		
		return str;
	}
}
