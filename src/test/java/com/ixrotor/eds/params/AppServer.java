/*
 * Test harness that starts the web app from web.xml on Jetty, with a fresh temp directory and an
 * in-memory H2 database, and seeds two parameters. It gives tests HTTP clients with their own
 * cookies, form posts, session lookup and SQL queries. start is guarded so that the whole suite
 * shares one server.
 */
package com.ixrotor.eds.params;

import com.runqian.mis2.util.DBAccess;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;

/** The web app from web.xml, started once for the whole suite on an in-memory database. */
public class AppServer {

	/** parameters that exist before the first start: a global one and a system one */
	public static final String SEEDED_GLOBAL = "seededGlobal", SEEDED_SYS = "seededSys";

	/**
	 * Temp directory used as the web app's resource base; set by start.
	 */
	public static File appDir;

	/**
	 * Server URL; a non-null value also marks that start has run.
	 */
	private static String base;

	private static WebAppContext webapp;

	/**
	 * Synchronized together with the base check, so concurrent first callers start only one
	 * server.
	 */
	public static synchronized void start() throws Exception {
		if (base != null) {
			return;
		}
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and INIT runs
		// schema.sql whenever a connection opens.
		System.setProperty("sys_datasourceUrl",
				"jdbc:h2:mem:params;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
		// Seeded before the server starts, so the app's startup finds these parameters already
		// present.
		ParamUtils.addParam(-1, 0, SEEDED_GLOBAL, "", "seeded", 2, "G1", 6504, "", null);
		ParamUtils.addParam(-1, 0, SEEDED_SYS, "", "seeded", 2, "S1", 6503, "", null);
		appDir = Files.createTempDirectory("paramapp").toFile();
		// Port 0 lets the system pick a free port, which is read back from the connector once the
		// server has started.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		webapp = new WebAppContext();
		webapp.setContextPath("/");
		webapp.setResourceBase(appDir.getPath());
		webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		// Parent-first class loading, so the app and the tests share the same classes and static
		// state.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** a client with its own cookies, signed in as userId through /login (null: not signed in) */
	public static HttpClient signIn(String userId) throws Exception {
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		if (userId != null) {
			call(client, "/login", "userId", userId);
		}
		return client;
	}

	/** POSTs the form, answers the body, or "HTTP status" when it is not 200 */
	public static String call(HttpClient client, String path, String... form) throws Exception {
		start();
		StringBuilder body = new StringBuilder();
		// Name and value pairs; only values are URL-encoded, e.g. ("a","1 2","b","x") gives
		// a=1+2&b=x.
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		}
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
				HttpResponse.BodyHandlers.ofString());
		// Any other status comes back as text, e.g. "HTTP 500", rather than as an exception.
		return response.statusCode() == 200 ? response.body() : "HTTP " + response.statusCode();
	}

	public static JSONObject params(HttpClient client, String... form) throws Exception {
		return new JSONObject(call(client, "/eds/params/EdsParamServlet", form));
	}

	/** doAddParam of a new parameter of type 0; answers its result */
	public static int newParam(HttpClient client, String name, int valueType, String exp, int domainId)
			throws Exception {
		// Every value is Base64-encoded, and param_json is fixed.
		return params(client, "action", "doAddParam", "param_id", b64("-1"), "param_type", b64("0"),
				"param_name", b64(name), "value_type", b64("" + valueType), "param_exp", b64(exp),
				"domain_id", b64("" + domainId), "param_json", b64("{\"calType\":\"c\"}")).getInt("result");
	}

	public static String b64(String text) {
		// Standard Base64 of the UTF-8 bytes: b64("-1") is "LTE=".
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** the server's session of a signed-in client */
	public static HttpSession session(HttpClient client) {
		for (HttpCookie cookie : ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies()) {
			if ("JSESSIONID".equals(cookie.getName())) {
				SessionHandler sessions = webapp.getSessionHandler();
				// The cookie value is mapped to the id that the session handler keys sessions by;
				// a client without a JSESSIONID cookie gets null.
				return sessions.getSession(sessions.getSessionIdManager().getId(cookie.getValue()));
			}
		}
		return null;
	}

	/** the rows of a query, each row's columns joined with | */
	public static List<String> query(String sql, Object... params) throws Exception {
		start();
		DBAccess dba = new DBAccess();
		try {
			ResultSet rs = dba.executeQuery(sql, Arrays.asList(params));
			List<String> rows = new ArrayList<String>();
			while (rs.next()) {
				// Columns are joined with |, and nulls print as null: a row (1, a, null) gives
				// "1|a|null".
				StringBuilder row = new StringBuilder(String.valueOf(rs.getObject(1)));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append('|').append(rs.getObject(i));
				}
				rows.add(row.toString());
			}
			return rows;
		} finally {
			dba.close();
		}
	}
}
