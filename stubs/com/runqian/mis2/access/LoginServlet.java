/*
 * Stand-in for RunQian MIS2's sign-in: /login?userId=... signs that user in,
 * putting sys_UserInfo and userId into the session. It checks no password.
 */
package com.runqian.mis2.access;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginServlet extends HttpServlet {

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String userId = request.getParameter("userId");
		if (userId == null || "".equals(userId)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "userId is required");
			return;
		}
		HttpSession session = request.getSession();
		session.setAttribute("sys_UserInfo", new UserInfo(userId, null));
		session.setAttribute("userId", userId);
		response.setContentType("text/plain;charset=utf-8");
		response.getWriter().print(userId);
	}
}
