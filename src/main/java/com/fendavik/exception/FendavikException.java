/*
 * Exception that logs itself when constructed: the message, the json text and any cause go to the
 * module's log at the given level.
 */
package com.fendavik.exception;

import com.ixrotor.common.log.GEZLoggerManager;

/**
 * 平台异常：按所属模块和日志级别记录
 */
public class FendavikException extends Exception {

	public FendavikException(String moduleName, int logLevel, String message, Throwable cause, String json) {
		super(message, cause);
		GEZLoggerManager.log(moduleName, logLevel, message + " " + json + (cause == null ? "" : "：" + cause));
	}
}
