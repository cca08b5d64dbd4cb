/*
 * Filter that exposes the request being handled on the current thread; getRequest returns null on
 * any thread outside a filtered request.
 */
package com.ixrotor.schedule.utils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * 过滤所有请求，记下当前线程正在处理的请求
 */
public class RequestUtil implements Filter {

	private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();

	public static HttpServletRequest getRequest() {
		return request.get();
	}

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
			throws IOException, ServletException {
		// The cast fails with ClassCastException for a non-HTTP request.
		request.set((HttpServletRequest) req);
		try {
			chain.doFilter(req, resp);
		} finally {
			// Cleared in finally so a pooled thread never carries a previous request, even when
			// the chain throws.
			request.remove();
		}
	}

	public void destroy() {
	}
}
