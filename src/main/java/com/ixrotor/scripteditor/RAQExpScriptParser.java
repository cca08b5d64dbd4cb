/*
 * Joins a multi-line expression into one line: lines "a +", "// c", "" and " b" become "a + b"; a
 * // later in a line is kept, and a null script throws NullPointerException.
 */
package com.ixrotor.scripteditor;

/**
 * RaqAL脚本：多行书写的表达式，以//开头的行为注释
 */
public class RAQExpScriptParser {

	/** 去掉空行和注释行，其余各行去空白后以一个空格连接 */
	public String parse(String script) {
		StringBuilder exp = new StringBuilder();
		for (String line : script.split("\r?\n")) {
			line = line.trim();
			if (!"".equals(line) && !line.startsWith("//")) {
				exp.append(exp.length() > 0 ? " " : "").append(line);
			}
		}
		return exp.toString();
	}
}
