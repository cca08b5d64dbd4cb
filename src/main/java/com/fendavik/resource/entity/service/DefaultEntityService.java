/*
 * Pass-through entity handling: each action returns the resource JSON unchanged, so
 * ResourceServlet writes the resource answer; a null resource comes back as null.
 */
package com.fendavik.resource.entity.service;

import com.fendavik.exception.FendavikException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 资源实体的默认处理：资源本身即实体，原样返回资源
 */
public class DefaultEntityService {

	public String add(HttpServletRequest request, HttpServletResponse response, String resource)
			throws FendavikException {
		return resource;
	}

	public String remove(HttpServletRequest request, HttpServletResponse response, String resource)
			throws FendavikException {
		return resource;
	}

	public String update(HttpServletRequest request, HttpServletResponse response, String resource)
			throws FendavikException {
		return resource;
	}
}
