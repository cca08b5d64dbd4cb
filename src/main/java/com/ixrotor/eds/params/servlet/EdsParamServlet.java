/*
 * HTTP endpoint for managing parameters. The action request parameter selects loading, saving or
 * deleting a parameter, converting a script to an expression, test-evaluating an expression,
 * refreshing parameters or checking a parameter name through ParamUtils. Every branch writes into
 * one JSONObject, and the response always ends with that object, where resValue is 0 on success
 * and 1 when the branch threw. Many inputs arrive Base64-encoded and are decoded through
 * Base64Util before use. At init the system login parameters are computed once.
 */
package com.ixrotor.eds.params.servlet;

import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.eds.params.EDSParam;
import com.ixrotor.eds.params.ParamConst;
import com.ixrotor.eds.params.ParamUtils;
import com.ixrotor.scripteditor.RAQExpScriptParser;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EdsParamServlet extends HttpServlet{
	private static final String ACTION_GET_PARAM_INFO = "getParamInfo";
	
	private static final String ACTION_DO_ADD_PARAM = "doAddParam";
	
	private static final String ACTION_DEL_SINGLE = "delSingle";
	
	private static final String ACTION_VIEW_EXPRESSION = "viewExpression";
	
	private static final String ACTION_CHECK_EXP = "check_exp";
	
	private static final String ACTION_REFRESH = "refresh";
	
	private static final String ACTION_CHECK_PARAM_NAME = "check_paramName";
	
	public void destroy() {
		super.destroy(); 
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET requests are handled exactly like POST.
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/html");
		response.setCharacterEncoding("utf-8");
		PrintWriter out = response.getWriter();
		
		// An absent or unknown action matches no branch and still answers resValue 0 with no other
		// fields.
		String action = request.getParameter("action");
		JSONObject jsonObject = new JSONObject();
		try {
			if(ACTION_GET_PARAM_INFO.equals(action)){
				getEDSParam(request, jsonObject);
			}else if(ACTION_DO_ADD_PARAM.equals(action)){
				doAddParam(request, jsonObject);
			}else if (ACTION_DEL_SINGLE.equals(action)) {
				delParams(request, jsonObject);
			}else if(ACTION_VIEW_EXPRESSION.equals(action)){
				
				// The script is read from the request parameter named viewExpression, the same
				// text as the action name.
				String scriptValue = Base64Util.Base64Decode(ACTION_VIEW_EXPRESSION, request);
				//解析RaqAL脚本
				RAQExpScriptParser expParser = new RAQExpScriptParser();
				String expResult = expParser.parse(scriptValue); 
				jsonObject.put("expression",expResult);
			}else if( ACTION_CHECK_EXP.equals(action) ){
				
				String exp = Base64Util.Base64Decode("paramExp", request);
				Context context = new Context();	
				context.setHttpSession(request.getSession());
				Expression expression = new Expression(context, exp);	
				
				// The value is discarded; the call only checks that the expression evaluates
				// against the user's session, and any exception turns into resValue 1.
				expression.calculate(context, true);	
				
			}else if( ACTION_REFRESH.equals(action) ){ //刷新参数
				
				ParamUtils.refreashParam(request);
				
			}else if( ACTION_CHECK_PARAM_NAME.equals(action) ){ //校验参数名
				String paramId = request.getParameter("param_id");
				String paramName = Base64Util.Base64Decode("param_name", request);
				boolean isRename = ParamUtils.checekParamName(paramId, paramName);
				jsonObject.put("isRename", isRename);
			}
			
			jsonObject.put("resValue", 0); // 成功
		} catch (Exception e) {
			try {
				// put is wrapped separately because it can itself throw; a failure there is only
				// logged.
				jsonObject.put("resValue", 1); // 异常
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			// Written in finally so the client gets a reply even after an error; any fields set
			// before a failure stay in it.
			out.print(jsonObject);
		  	out.flush();
			out.close();
		}

	}
	
	/*
	 *  新建或编辑参数
	 */
	public void doAddParam(HttpServletRequest request, JSONObject jsonObject)
			throws Exception{
		String param_id = request.getParameter("param_id");
		String param_type = request.getParameter("param_type");
		
		String param_name = request.getParameter("param_name");
		String param_alias = request.getParameter("param_alias");
		String param_desc = request.getParameter("param_desc");
		String value_type = request.getParameter("value_type");
		
		String param_exp = request.getParameter("param_exp");
		String domain_id = request.getParameter("domain_id");
		String param_script = request.getParameter("param_script");
		String param_json = request.getParameter("param_json");
		
		param_id = Base64Util.Base64Decode(param_id);
		param_type = Base64Util.Base64Decode(param_type);
		param_name = Base64Util.Base64Decode(param_name);
		param_alias = Base64Util.Base64Decode(param_alias);
		param_desc = Base64Util.Base64Decode(param_desc);
		value_type = Base64Util.Base64Decode(value_type);
		param_exp = Base64Util.Base64Decode(param_exp);
		domain_id = Base64Util.Base64Decode(domain_id);
		param_script = Base64Util.Base64Decode(param_script);
		param_json = Base64Util.Base64Decode(param_json);
		
		// A non-empty script takes precedence: the expression sent by the client is replaced by
		// the script's parsed form.
		if(!param_script.equals("")){
			//解析RaqAL脚本
			RAQExpScriptParser expParser = new RAQExpScriptParser();
			param_exp = expParser.parse(param_script);
		}
		
		// Non-numeric ids or types throw NumberFormatException, which doPost reports as resValue
		// 1.
		int paramId=  Integer.parseInt(param_id);
		int paramType = Integer.parseInt(param_type);
		int valueType = Integer.parseInt(value_type);
		int domainId = Integer.parseInt(domain_id);
		
		int result = ParamUtils.addParam(paramId, paramType, param_name, param_alias,
				param_desc, valueType, param_exp,domainId,param_script,param_json);
		jsonObject.put("result", result);
	}

	
	/*
	 * 删除选中参数
	 */
	public void delParams(HttpServletRequest request, JSONObject jsonObject) throws Exception {

			try{
				// The id list is passed to ParamUtils as received, without Base64 decoding.
				String paramids=  request.getParameter("paramids");

				boolean result  = ParamUtils.delParamsByIDs(paramids);
								
				jsonObject.put("result", result);
							
			}catch(Exception e){
				System.out.println("删除出错！！");
				throw e;
			}
	}
	
	public void getEDSParam(HttpServletRequest request, JSONObject jsonObject) throws Exception{
		
			try{
				String id = request.getParameter("param_id");
				
				// param_id is read raw here; a missing or non-numeric value throws and yields
				// resValue 1.
				EDSParam edsParam = ParamUtils.getParamById( Integer.parseInt(id));
				
				jsonObject.put("param_script",edsParam.getParamScript());
				jsonObject.put("param_name",edsParam.getName());
				jsonObject.put("param_type",edsParam.getParamType());
				jsonObject.put("value_type",edsParam.getValueType());
				jsonObject.put("param_alias",edsParam.getAlias());
				jsonObject.put("param_desc",edsParam.getDesc());
				jsonObject.put("param_exp", edsParam.getValue());
				
				String paramJson = edsParam.getParamJson();
				String calcType = "";
				// When param_json is present it must parse and contain calType, or the whole
				// request fails; when it is absent, calcType stays empty.
				if (paramJson != null)
				{
					calcType = new JSONObject(paramJson).getString(
							"calType");
				}

				jsonObject.put("calcType",calcType);
				
				jsonObject.put("param_lifecycle", edsParam.getExpireTime());
				jsonObject.put("domain_id",edsParam.getDomainID()); 
				// Along with the parameter, the response carries the code constants for parameter
				// types and value types and the ids of the system and global domains.
				jsonObject.put("param", ParamConst.PARAMTYPE_PARAM);
				jsonObject.put("macro", ParamConst.PARAMTYPE_MACRO);
				jsonObject.put("normal", ParamConst.VALUETYPE_NORMAL);
				jsonObject.put("sql", ParamConst.VALUETYPE_SQL);
				jsonObject.put("exp", ParamConst.VALUETYPE_EXP);
				jsonObject.put("custom", ParamConst.VALUETYPE_CUSTOM);
				
				//系统域、全局域
				jsonObject.put("sys_resID", ParamConst.SYS_RESID);
				jsonObject.put("global_resID", ParamConst.GLOBAL_RESID);
				
			}catch(Exception e){
				System.out.println("出错！！");
				throw e;
			}
	}
	/**
	 * Calculation errors are only printed, so the servlet still starts.
	 */
	public void init() throws ServletException {	
		try {
			ParamUtils.calcSystemLogin(new Context());
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
