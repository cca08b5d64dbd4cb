/*
 * Context listener that records the app's real path and runs one initializer's init. It then calls
 * execute once a minute on a single background thread, and at shutdown stops that thread and calls
 * destory.
 */
package com.fendavik.initializers;

import com.fendavik.exception.FendavikException;
import com.ixrotor.schedule.utils.PathUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;

/**
 * 启动初始化程序：启动时init，每分钟execute，停止时destory
 */
public class InitializerListener implements ServletContextListener {

	private final IInitializer initializer = new ParamManagerInitializer();

	private ScheduledExecutorService timer;

	public void contextInitialized(ServletContextEvent event) {
		// Recorded before init, so code reached from init can resolve files under the app
		// directory.
		PathUtils.setAppRealPath(event.getServletContext().getRealPath("/"));
		try {
			initializer.init(event.getServletContext());
		} catch (ServletException e) {
			// Rethrown unchecked, so the failure propagates out of contextInitialized.
			throw new IllegalStateException(e);
		}
		timer = Executors.newSingleThreadScheduledExecutor();
		// The first run comes one minute after startup and then one every minute; with a single
		// thread, runs never overlap.
		timer.scheduleAtFixedRate(() -> {
			try {
				initializer.execute();
			} catch (Exception e) {// 抛出的异常会让定时器停止以后的执行
				e.printStackTrace();
			}
		}, 1, 1, TimeUnit.MINUTES);
	}

	public void contextDestroyed(ServletContextEvent event) {
		// Stops further runs and interrupts a running one before destory is called.
		timer.shutdownNow();
		try {
			initializer.destory();
		} catch (FendavikException e) {
			e.printStackTrace();
		}
	}
}
