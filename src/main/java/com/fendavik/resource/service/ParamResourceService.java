/*
 * Serves requests for parameter resources. add and update pass straight to DefaultResourceService,
 * while remove deletes a batch of resources through ResourceService and returns the removal
 * results as JSON array text.
 */
package com.fendavik.resource.service;

import com.fendavik.exception.FendavikException;
import com.fendavik.resource.ResourceService;
import com.ixrotor.common.log.GEZLoggerManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParamResourceService extends DefaultResourceService {

	public String add(HttpServletRequest request, HttpServletResponse response)
			throws FendavikException {
		
		return super.add(request, response);
	}
	public String remove(HttpServletRequest request,
			HttpServletResponse response) throws FendavikException {
		JSONArray result = new JSONArray();
		try {
			ResourceService rs = new ResourceService(request, response);
			// paramsInfo is a comma list whose items are split on ';', and the part after the
			// first ';' is the integer id, so "a;12,b;34" removes 12 and then 34.
			String params = request.getParameter("paramsInfo");
			String[] ids = params.split(",");
			for(String id: ids) {
				String[] resId = id.split(";");
				String resource = rs.removeResource(Integer.parseInt(resId[1]));
				result.put(new JSONObject(resource));
			}
		} catch (Exception e) {
			// A failure stops the loop and is rethrown, so no partial array is returned; such
			// failures include a missing paramsInfo, an item without ';' or a non-numeric id.
			throw new FendavikException("resource_module_entry",
					GEZLoggerManager.LOGLEVEL_ERROR, "", e, e.getMessage());
		}
		return result.toString();
	}
	public String update(HttpServletRequest request,
			HttpServletResponse response) throws FendavikException {

		return super.update(request, response);
	}
	

	
	

}
