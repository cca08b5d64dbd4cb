/*
 * Stand-in for RunQian MIS2's ReadConfInfo: a JVM system property of the name,
 * else sysconfig.properties on the class path.
 */
package com.runqian.mis2.util;

import java.io.InputStream;
import java.util.Properties;

public class ReadConfInfo {

	public static String getPropery(String key) {
		String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		Properties props = new Properties();
		try (InputStream in = ReadConfInfo.class.getClassLoader().getResourceAsStream("sysconfig.properties")) {
			if (in != null) {
				props.load(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props.getProperty(key);
	}
}
