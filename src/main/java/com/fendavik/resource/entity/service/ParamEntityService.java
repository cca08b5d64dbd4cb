/*
 * Handles adding and removing parameter entities. Add reads Base64-encoded request fields and
 * saves them through ParamUtils, then writes the new parameter id back into the resource record
 * through ParamResourceService. Add needs a resource JSON string with an integer "id". Remove
 * deletes parameters by id and reports which resource ids went with them. Failures in add become a
 * FendavikException, while remove only prints them and returns an empty JSON object.
 */
package com.fendavik.resource.entity.service;

import com.fendavik.exception.FendavikException;
import com.fendavik.resource.service.ParamResourceService;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.eds.params.ParamUtils;
import com.ixrotor.scripteditor.RAQExpScriptParser;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ParamEntityService extends DefaultEntityService{
	private static final String MODULE_NAME = "PARAMMANAGER";

	public String add(HttpServletRequest request, HttpServletResponse response, String resource) throws FendavikException {
		GEZLoggerManager.log(MODULE_NAME, GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法：ParamEntityService.add");
		int result = 0;
		String param_id = Base64Util.Base64Decode(request.getParameter("param_id"));
		String param_type = Base64Util.Base64Decode(request.getParameter("param_type"));
		String param_name = Base64Util.Base64Decode(request.getParameter("param_name"));
		String param_alias = Base64Util.Base64Decode(request.getParameter("param_alias"));
		String param_desc = Base64Util.Base64Decode(request.getParameter("param_desc"));
		String value_type = Base64Util.Base64Decode(request.getParameter("value_type"));
		String param_exp = Base64Util.Base64Decode(request.getParameter("param_exp"));
		String domain_id = Base64Util.Base64Decode(request.getParameter("domain_id"));
		String param_script = Base64Util.Base64Decode(request.getParameter("param_script"));
		String param_json = Base64Util.Base64Decode(request.getParameter("param_json"));
		// A non-empty script replaces param_exp with its parsed form; if parsing fails, the stack
		// trace is printed and the decoded param_exp is kept.
		if (!param_script.equals("")) {
			RAQExpScriptParser expParser = new RAQExpScriptParser();
			try {
				param_exp = expParser.parse(param_script);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// These parses sit outside the try block, so a non-numeric value surfaces as
		// NumberFormatException rather than FendavikException.
		int paramId = Integer.parseInt(param_id);
		int paramType = Integer.parseInt(param_type);
		int valueType = Integer.parseInt(value_type);
		int domainId = Integer.parseInt(domain_id);

		try{
			result = ParamUtils.addParam(paramId, paramType, param_name, param_alias, param_desc, valueType, param_exp, domainId, param_script, param_json);
			JSONObject resourceObject=new JSONObject(resource);
			ParamResourceService service=new ParamResourceService();
			Integer id=resourceObject.getInt("id");
			Map<String,Object> params=new HashMap<String, Object>(); 
			params.put("id",id);
			JSONObject resJson=new JSONObject();
			// The id returned by addParam is stored as param_id in the resJson of the resource
			// whose "id" came from the resource argument.
			resJson.put("param_id", result);
			params.put("resJson",resJson.toString());
			resource=service.update(params);
		}catch (Exception e){
			throw new FendavikException(MODULE_NAME, GEZLoggerManager.LOGLEVEL_ERROR, "新增变量失败", e, "{}");
		}
		// The string from the resource update is overwritten, so the caller receives only the
		// addParam result as text.
		resource=result+"";
		GEZLoggerManager.log(MODULE_NAME, GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法：ParamEntityService.add");
		return resource;
	}

	@Override
	public String remove(HttpServletRequest request, HttpServletResponse response, String resource)
			throws FendavikException {
		JSONObject resourceObject=new JSONObject();
		try {
			String params = request.getParameter("paramsInfo")==null?"":request.getParameter("paramsInfo");
			// paramsInfo holds comma-separated "paramId;resId" entries; for example "3;a,5" builds
			// paramIds ",3,5" and resIds ",a" before the leading commas are cut.
			String[] idsArray = params.split(",");
			String resIds="";
			String paramIds="";
			boolean result=false;
			for (String id : idsArray) {
				if(!"".equals(id)){
					String[] ids=id.split(";");
					paramIds+=","+Integer.parseInt(ids[0].trim());
					if(ids.length>1)
						resIds+=","+ids[1];
				}
			}
			// Deletion runs only when at least one parameter id was collected.
			if(paramIds.indexOf(",")==0){
				paramIds = paramIds.substring(1);
				result=ParamUtils.delParamsByIDs(paramIds);
			}
			if(resIds.indexOf(",")==0){
				resIds = resIds.substring(1);
			}
			// Unless deletion reports success, the returned object stays "{}".
			if(result) {
				resourceObject.put("resIds", resIds);
				resourceObject.put("result", 1);
			}
		}catch (Exception e){
			System.out.println("删除出错！！");
			e.printStackTrace();
		}
		return resourceObject.toString();
	}

	@Override
	public String update(HttpServletRequest request, HttpServletResponse response, String resource)
			throws FendavikException {
		// Updates are not handled here and always return an empty string.
		return "";
	}

}
