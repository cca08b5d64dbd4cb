/*
 * Report function that returns a parameter's value. With one argument it searches the global
 * domain, then the system domain, then a fallback domain; with two arguments it reads the named
 * domain directly. Values come from CacheManager or the session where available, otherwise from
 * ParamUtils.calcParam with a fresh Context.
 */
package com.ixrotor.eds.params.function;

import com.runqian.mis2.access.UserInfo;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Function;
import com.runqian.report4.usermodel.Context;
import com.ixrotor.eds.params.CacheManager;
import com.ixrotor.eds.params.ParamUtils;
import com.ixrotor.schedule.utils.RequestUtil;

import javax.servlet.http.HttpSession;

public class VarFunction extends Function {
	
    public Object calculate(Context ctx, boolean isInput) {
    	int paramNum = paramList.size();
    	Object rlt = "";
    	String domainName = "";
    	String paramName = "";
    	
    	// Errors are returned as message strings rather than thrown, so callers receive the text
    	// as the function value.
    	if( paramNum < 1 ){
    		return "参数错误！";
    		
    	}else {
    		if( paramNum == 1 ){//只有参数名时依次在全局域、系统域、其他域中查找
    			paramName = ((Expression) paramList.get(0)).toString();
    			
    			try {
    				rlt = resolveParam("global", paramName);
					// A null or empty value counts as not found and moves the search on to the
					// next domain.
					if (isEmpty(rlt)) {														
						rlt = resolveParam("sys", paramName);	
					}
					
					if (isEmpty(rlt)) {														
						rlt = resolveParam("-1", paramName);
					}
    			} catch (Exception e) {
					e.printStackTrace();					
					return "VAR CALC ERROR";
				}
    			
    		}else{
    			domainName = ((Expression) paramList.get(0)).toString();
    			paramName = ((Expression) paramList.get(1)).toString();
    			try {
    				rlt = resolveParam(domainName, paramName);
    			} catch (Exception e) {
					e.printStackTrace();
					return "VAR CALC ERROR";
				}
    		}
    		
    	}
    	return rlt;
    }
    
    // 库中没有("")时，继续在下一处查找
    private static boolean isEmpty(Object rlt) {
    	return rlt == null || "".equals(rlt);
    }
    
    private Object resolveParam(String domainName, String paramName) throws Exception{
		Object rlt = null;
		HttpSession session = RequestUtil.getRequest().getSession();	
		
		// System domain order: first the cache under the key login, then a session attribute of
		// the same name, then calculation.
		if( ParamUtils.system.equalsIgnoreCase(domainName) ){//系统域
			rlt = CacheManager.get(domainName, paramName, "login");
			
			//取会话
			if( rlt == null && session != null ){
				rlt = session.getAttribute(paramName);
			}
			
			if (rlt == null) {
				rlt = ParamUtils.calcParam(domainName, paramName,
						new Context());
			}
		} else if( ParamUtils.global.equalsIgnoreCase(domainName) ){//全局域
			UserInfo ui = (UserInfo) session
					.getAttribute("sys_UserInfo");
			// Global values are cached per user; with no logged-in user the cache is queried with
			// a null user id.
			String userId = ui == null ? null : ui.getUserId();//未登录时没有用户信息
			
			rlt = CacheManager.get(domainName, paramName, userId);
			
			if (rlt == null) {
				rlt = ParamUtils.calcParam(domainName, paramName, new Context());
			}
		} else {
			
			rlt = ParamUtils.calcParam(domainName, paramName, new Context());
		}

		return rlt;
    }

}
