/*
 * Decodes Base64 request values into UTF-8 text, treating a null or absent value as an empty
 * string.
 */
package com.ixrotor.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

public class Base64Util {

	/** Base64解码为UTF-8文本，null为"" */
	public static String Base64Decode(String value) {
		if (value == null) {
			return "";
		}
		// The MIME decoder skips line breaks and other non-alphabet characters, so a value split
		// across lines still decodes.
		return new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
	}

	/** 解码请求中的参数 */
	public static String Base64Decode(String paramName, HttpServletRequest request) {
		return Base64Decode(request.getParameter(paramName));
	}
}
