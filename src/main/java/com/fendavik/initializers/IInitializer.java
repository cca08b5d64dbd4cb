/*
 * Lifecycle contract for startup work: init once when the context starts, execute on a timer,
 * destory when the context stops.
 */
package com.fendavik.initializers;

import com.fendavik.exception.FendavikException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * 初始化程序：启动时init，定时execute，停止时destory
 */
public interface IInitializer {

	void init(ServletContext servletContext) throws ServletException;

	void execute() throws FendavikException;

	void destory() throws FendavikException;
}
