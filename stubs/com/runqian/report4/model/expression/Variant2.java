/*
 * Stand-in for RunQian Report 4's Variant2: a value's text, "" for null.
 */
package com.runqian.report4.model.expression;

public class Variant2 {

	public static String toString(Object value) {
		return value == null ? "" : value.toString();
	}
}
