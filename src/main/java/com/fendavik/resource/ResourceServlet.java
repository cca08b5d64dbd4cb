/*
 * Entry point for resource requests: the action parameter picks add, update or remove. The
 * resource service runs first and its JSON string is handed to the entity service. The entity
 * answer is written back unless it is null or empty, in which case the resource answer is written.
 */
package com.fendavik.resource;

import com.fendavik.exception.FendavikException;
import com.fendavik.resource.entity.service.ParamEntityService;
import com.fendavik.resource.service.ParamResourceService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 资源中心入口（变量资源，类型10027）：先由资源服务处理资源，再由实体服务处理变量，
 * 返回实体服务的结果，为空时返回资源服务的结果
 */
public class ResourceServlet extends HttpServlet {

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String action = request.getParameter("action");
		// Fresh service instances per request, so requests share no service state.
		ParamResourceService resourceService = new ParamResourceService();
		ParamEntityService entityService = new ParamEntityService();
		String resource;
		String entity;
		try {
			if ("add".equals(action)) {
				resource = resourceService.add(request, response);
				entity = entityService.add(request, response, resource);
			} else if ("update".equals(action)) {
				resource = resourceService.update(request, response);
				entity = entityService.update(request, response, resource);
			} else if ("remove".equals(action)) {
				resource = resourceService.remove(request, response);
				entity = entityService.remove(request, response, resource);
			} else {
				// A missing action also lands here, giving "unknown action: null".
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown action: " + action);
				return;
			}
		} catch (FendavikException e) {
			// Rethrown as ServletException, which the container turns into an error response.
			throw new ServletException(e);
		}
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().print(entity == null || "".equals(entity) ? resource : entity);
	}
}
