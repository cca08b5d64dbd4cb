/*
 * Logs through java.util.logging with one logger per module name, mapping levels 0, 1 and 2 to
 * FINE, INFO and SEVERE.
 */
package com.ixrotor.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GEZLoggerManager {

	public static final int LOGLEVEL_DEBUG = 0;

	public static final int LOGLEVEL_INFO = 1;

	public static final int LOGLEVEL_ERROR = 2;

	private static final Level[] LEVELS = { Level.FINE, Level.INFO, Level.SEVERE };

	public static void log(String moduleName, int level, String message) {
		// A level outside 0..2 throws ArrayIndexOutOfBoundsException.
		Logger.getLogger(moduleName).log(LEVELS[level], message);
	}
}
