/*
 * Exercises ParamUtils and its helpers in-process, against the database and classes the started
 * app shares. It covers calculation by value type, cycle and domain checks, thread isolation of
 * calculations and of the cache, report and schedule contexts, report files, domains and report
 * parameter storage. Requests are Mockito mocks and sessions come from signed-in HTTP clients.
 * Each test tags its names with its own number, so rows left by other tests in the shared database
 * don't clash.
 */
package com.ixrotor.eds.params;

import static com.ixrotor.eds.params.AppServer.b64;
import static com.ixrotor.eds.params.AppServer.query;
import static com.ixrotor.eds.params.AppServer.session;
import static com.ixrotor.eds.params.AppServer.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.usermodel.Context;
import com.ixrotor.eds.common.util.ParameterUtilWithBase64;
import com.ixrotor.eds.params.clac.ParamExpClac;
import com.ixrotor.eds.params.clac.ParamNormalClac;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.varManager.VarUtils;
import com.ixrotor.varManager.domain.Var;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.stubbing.Answer;

public class ParamUtilsTest {

	@BeforeClass
	public static void startApp() throws Exception {
		AppServer.start();
	}

	/** a request with these parameters (as given) and session */
	private static HttpServletRequest request(HttpSession session, String... form) {
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < form.length; i += 2) {
			values.put(form[i], form[i + 1]);
		}
		HttpServletRequest request = mock(HttpServletRequest.class);
		// Unknown names answer null, as getParameter does for absent parameters.
		when(request.getParameter(anyString())).thenAnswer(call -> values.get(call.getArgument(0)));
		when(request.getSession()).thenReturn(session);
		return request;
	}

	private static int addDomain(HttpSession session, int id, String name) throws Exception {
		// dic_id is 10000 and the alias is the name plus 别名; id -1 adds a new domain, while an
		// existing id edits that domain.
		return ParamUtils.addDomain(request(session, "dic_id", b64("10000"), "domain_id", b64("" + id),
				"domain_name", b64(name), "domain_alias", b64(name + "别名"), "domain_desc", b64("d")));
	}

	private static int domain(String name) throws Exception {
		// A signed-in server session is needed; a mock session with no user is refused with 访问超时.
		return addDomain(session(signIn("domainMaker")), -1, name);
	}

	/** a report resource (type, path) bound to a domain */
	private static int report(int type, String path, int domainId) throws Exception {
		// The next id after the current maximum, so the direct insert below can't collide.
		int id = Integer.parseInt(query("select max(res_id)+1 from t_res").get(0));
		DBAccess dba = new DBAccess();
		try {
			dba.executeUpdate("insert into t_res(res_id,res_fatherid,res_type,res_name,res_path) values(?,10000,?,?,?)",
					List.of(id, type, "report" + id, path));
		} finally {
			dba.close();
		}
		// Binding must report success, also for domainId 0.
		assertTrue(ParamUtils.domainToReport(id, domainId));
		return id;
	}

	@Test
	public void calcParamByValueType() throws Exception {
		int dom = domain("calc14");
		// Value type 2 is stored text, returned as is.
		ParamUtils.addParam(-1, 0, "normal14", "", "", 2, "plain", dom, "", null);
		// Type 4 is an expression over @{domain.name} references, resolved at calculation time:
		// three14 is added after exp14 and is still found.
		ParamUtils.addParam(-1, 0, "exp14", "", "", 4, "@{calc14.normal14}+\"/\"+@{global." + AppServer.SEEDED_GLOBAL
				+ "}+\"/\"+(1+2)*@{calc14.three14}", dom, "", null);
		ParamUtils.addParam(-1, 0, "three14", "", "", 2, "3", dom, "", null);
		ParamUtils.addParam(-1, 0, "custom14", "", "", 5, ParamNormalClac.class.getName(), dom, "", null);
		Context ctx = new Context();
		assertEquals("plain", ParamUtils.calcParam("calc14", "normal14", ctx));
		// Traced: normal14 gives "plain", then "/", the seeded global G1, "/", and (1+2)*3 = 9,
		// giving plain/G1/9.
		assertEquals("plain/G1/9", ParamUtils.calcParam("calc14", "exp14", ctx));
		// Type 5 names a calculation class; here the result equals the stored value.
		assertEquals(ParamNormalClac.class.getName(), ParamUtils.calcParam("calc14", "custom14", ctx));
	}

	@Test
	public void calcParamRefusesOtherDomainsCyclesAndForeignClasses() throws Exception {
		int dom = domain("cycle14");
		try {
			// Expressions in domain cycle14 may not reference calc14's parameters.
			new ParamExpClac().calcParam("cycle14", "x", "@{calc14.normal14}", new Context());
			fail("another domain's parameter was used");
		} catch (Exception e) {
			assertEquals("引用了其他域的参数，无法计算", e.getMessage());
		}
		ParamUtils.addParam(-1, 0, "a14", "", "", 4, "@{cycle14.b14}", dom, "", null);
		ParamUtils.addParam(-1, 0, "b14", "", "", 4, "@{cycle14.a14}", dom, "", null);
		// a14 and b14 reference each other; the cycle yields null, and paramStack must be empty
		// afterwards.
		assertNull(ParamUtils.calcParam("cycle14", "a14", new Context()));
		assertTrue(ParamUtils.paramStack.get().isEmpty());
		ParamUtils.addParam(-1, 0, "class14", "", "", 5, "java.lang.String", dom, "", null);
		try {
			// A class that is not a ParamClac is refused by name.
			ParamUtils.calcParam("cycle14", "class14", new Context());
			fail("a class that is no ParamClac was used");
		} catch (Exception e) {
			assertEquals("无效的参数计算类：java.lang.String", e.getMessage());
		}
	}

	@Test
	public void calculationsInTwoThreadsAtOnceKeepToThemselves() throws Exception {
		// inside counts entries into the slow sys.slow21 lookup; release holds every entry there
		// until it is counted down.
		Semaphore inside = new Semaphore(0);
		CountDownLatch release = new CountDownLatch(1);
		Answer<Object> slow = call -> {
			inside.release();
			release.await();
			return "s";
		};
		HttpSession session = mock(HttpSession.class);
		// Both sources block on slow21, so whichever one a calculation reads, it waits inside.
		when(session.getAttribute("slow21")).thenAnswer(slow);
		Map<String, Object> sessionInfo = mock(Map.class);
		when(sessionInfo.get("slow21")).thenAnswer(slow);
		Context ctx = new Context();
		ctx.setHttpSession(session);
		FutureTask<Object> report = new FutureTask<Object>(
				() -> new ParamExpClac().calcParam("d21", "a21", "@{sys.slow21}+\"a\"", ctx));
		FutureTask<Object> schedule = new FutureTask<Object>(
				() -> ParamUtils.calcExpForSchedule("d21", "@{sys.slow21}+\"b\"", sessionInfo, new Context()));
		new Thread(report).start();
		// Waits until the report calculation is blocked inside its lookup.
		inside.acquire();
		new Thread(schedule).start();
		// Within 5 seconds the schedule calculation must reach the lookup too, while the first one
		// still holds sys.slow21.
		boolean both = inside.tryAcquire(5, TimeUnit.SECONDS);
		// Released before asserting, so neither thread stays blocked if the check fails.
		release.countDown();
		assertTrue("the second calculation took the first one's reference for a cycle", both);
		assertEquals("sa", report.get());
		assertEquals("sb", schedule.get());
		// users cached from several threads at once are all kept
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<?>> puts = new ArrayList<Future<?>>();
		for (int t = 0; t < 8; t++) {
			String user = "user21-" + t + "-";
			puts.add(pool.submit(() -> {
				for (int u = 0; u < 2000; u++) {
					CacheManager.put("d21", "p21", u, user + u);
				}
			}));
		}
		for (Future<?> put : puts) {
			put.get();
		}
		pool.shutdown();
		for (int t = 0; t < 8; t++) {
			for (int u = 0; u < 2000; u++) {
				// Every entry must read back, e.g. user21-3-1999 gives 1999.
				assertEquals(u, CacheManager.get("d21", "p21", "user21-" + t + "-" + u));
			}
		}
	}

	@Test
	public void reportContextHasTheReportsParamsAndMacrosForTheUser() throws Exception {
		int dom = domain("rpt15");
		ParamUtils.addParam(-1, 0, "rate15", "", "", 2, "0.5", dom, "", null);
		// twice15 is 0.5*2, which comes out as 1.0.
		ParamUtils.addParam(-1, 0, "twice15", "", "", 4, "@{rpt15.rate15}*2", dom, "", null);
		int report = report(4, "raq=r15.raq", dom);
		// Flag 0 entries are read back below as report parameters and flag 1 entries as macros.
		ParamUtils.reportParamsToDB(report, "fixed15", "abc", "0");
		ParamUtils.reportParamsToDB(report, "calc15", "=@{rpt15.twice15}+\"/\"+@{global." + AppServer.SEEDED_GLOBAL
				+ "}+\"/\"+@{sys.userId}", "0");
		ParamUtils.reportParamsToDB(report, "macro15", "m", "1");
		ParamUtils.reportParamsToDB(report, "number15", "=1+2", "1");
		Context base = new Context();
		base.setHttpSession(session(signIn("reportUser")));
		Context ctx = ParamUtils.getReportContext("" + report, base);
		assertEquals("abc", ctx.getParamValue("fixed15"));
		// calc15 traced: twice15 gives 1.0, then G1, then the signed-in userId: 1.0/G1/reportUser.
		assertEquals("1.0/G1/reportUser", ctx.getParamValue("calc15"));
		assertEquals("m", ctx.getMacroValue("macro15"));
		// The macro =1+2 comes back calculated as 3.
		assertEquals("3", ctx.getMacroValue("number15"));
		// rate15 is cached for reportUser once the context is built.
		assertEquals("0.5", CacheManager.get("rpt15", "rate15", "reportUser"));
		assertEquals("G1", ParamUtils.getGlobalParamMap("reportUser").get(AppServer.SEEDED_GLOBAL));
		// A domain id is not a report, so there is no context.
		assertNull(ParamUtils.getReportContext("" + dom, base));
	}

	@Test
	public void scheduleContextHasTheReportsParamsForTheGivenUser() throws Exception {
		int dom = domain("sch16");
		ParamUtils.addParam(-1, 0, "base16", "", "", 2, "b", dom, "", null);
		ParamUtils.addParam(-1, 0, "later16", "", "", 2, "c", dom, "", null);
		int report = report(4, "raq=r16.raq", dom);
		// p16 concatenates two domain values, the user and the seeded global: b, c, nightly, G1.
		ParamUtils.reportParamsToDB(report, "p16", "@{sch16.base16}+@{sch16.later16}+@{sys.userId}+@{global." + AppServer.SEEDED_GLOBAL
				+ "}", "0");
		ParamUtils.reportParamsToDB(report, "number16", "=1+2", "1");
		// The user is nightly, given both in the map and as the last argument; no HTTP session is
		// set.
		Context ctx = ParamUtils.getScheduleContext(report, new Context(), Map.of("userId", "nightly"), "nightly");
		assertEquals("bcnightlyG1", ctx.getParamValue("p16"));
		assertEquals("3", ctx.getMacroValue("number16"));
		assertEquals("b", CacheManager.get("sch16", "base16", "nightly"));
	}

	@Test
	public void getResByIdReadsTheReportFileAndBindsItsDomain() throws Exception {
		int dom = domain("res17");
		// Report files go under PathUtils' app directory, in mis2/reportcenter/res.
		File dir = new File(PathUtils.getAppRealPath(), "mis2/reportcenter/res");
		dir.mkdirs();
		// Three lines, two of them param lines; the macro line is not counted among the params.
		Files.write(new File(dir, "r17.raq").toPath(), "param year=2026\nmacro m=x\nparam area=北\n"
				.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "g17.rpg").toPath(), "param group=g\n".getBytes(StandardCharsets.UTF_8));
		// raq= names the report file, and arg= names an argument file resolved in the same
		// directory.
		RBPRes res = ParamUtils.getResById(report(4, "/show.jsp?raq=r17.raq&arg=a17.raq", dom));
		assertEquals(2, res.getParams().size());
		assertEquals("area", res.getParams().get(1).getName());
		assertEquals("北", res.getParams().get(1).getValue());
		assertEquals("res17", res.getRes_domain().getName());
		assertEquals(new File(dir, "a17.raq").getCanonicalPath(), new File(PathUtil.getArgByRes(res)).getCanonicalPath());
		// Type 64 reads its params from the rpg= file and has no argument file, so the arg path is
		// empty.
		RBPRes group = ParamUtils.getResById(report(64, "/grid.jsp?rpg=g17.rpg", 0));
		assertEquals("group", group.getParams().get(0).getName());
		assertEquals("", PathUtil.getArgByRes(group));
		// An id with no resource gives null.
		assertNull(ParamUtils.getResById(-5));
	}

	@Test
	public void domainsAreAddedRenamedListedAndBound() throws Exception {
		HttpSession session = session(signIn("domainUser"));
		int id = addDomain(session, -1, "dom18");
		assertTrue(id > 0);
		// A second domain with the same name is refused with -1.
		assertEquals(-1, addDomain(session, -1, "dom18"));
		// Passing the id edits that domain, renaming it to dom18b and keeping its id.
		assertEquals(id, addDomain(session, id, "dom18b"));
		// Stored as a t_res row of type 19 under 10000, created by the signed-in user.
		assertEquals(List.of("dom18b|19|10000|domainUser"),
				query("select res_name,res_type,res_gradepath,res_creator from t_res where res_id=?", id));
		assertEquals("dom18b别名", ParamUtils.getDomainList().get("" + id));
		ParamUtils.addParam(-1, 0, "p18", "", "描述18", 2, "1", id, "", null);
		// The answer is the domain name, then the parameter names, then their descriptions.
		assertEquals(List.of("dom18b", List.of("p18"), List.of("描述18")), ParamUtils.getParamByDomainId(id));
		// Re-saving the fixed domain 6504 keeps its id, and its alias can change.
		assertEquals(6504, addDomain(session, 6504, "global"));
		assertEquals("global别名", ParamUtils.genDomainById(6504).getDisAlias());
		assertEquals(6504, ParamUtils.addDomain(request(session, "dic_id", b64("10000"), "domain_id", b64("6504"),
				"domain_name", b64("global"), "domain_alias", b64("全局域"), "domain_desc", b64(""))));
		try {
			addDomain(mock(HttpSession.class), -1, "dom18c");
			fail("a domain was added without a signed-in user");
		} catch (RuntimeException e) {
			assertEquals("访问超时", e.getMessage());
		}
	}

	@Test
	public void reportParamsAreStoredReplacedAndDeleted() throws Exception {
		int report = report(4, "raq=r19.raq", 0);
		// Values are Base64 except resid, which is plain.
		assertTrue(ParamUtils.reportParamsToDB(request(null, "paramExp", b64("1"), "paramName", b64("p19"),
				"paramType", b64("0"), "resid", "" + report)));
		DBAccess dba = new DBAccess();
		try {
			// With a DBAccess passed in, p19 is stored again as 2 under flag 1 and replaces the
			// earlier 1.
			assertTrue(ParamUtils.reportParamsToDB(dba, report, "p19", "2", "1"));
			assertEquals(Map.of("p19", "2"), ParamUtils.getAllParam("" + report));
			// setResParam replaces the whole set: p19 is gone, leaving a19 and b19.
			assertTrue(new ParamUtils().setResParam(dba, "" + report, "a19=1&b19=2"));
			assertEquals(Map.of("a19", "1", "b19", "2"), ParamUtils.getResParams("" + report, dba));
		} finally {
			dba.close();
		}
		// Deleting by name removes a19 from the report, leaving b19.
		assertTrue(ParamUtils.delParamsByName("a19"));
		assertEquals(Map.of("b19", "2"), ParamUtils.getAllParam("" + report));
		// a new parameter outside any domain is refused
		assertEquals(-1, ParamUtils.addParam(request(null, "param_id", b64("-1"), "domain_id", b64("-1"))));
		// domain_id is the report's own id, and r19 is then listed in getAllParam for that report.
		int id = ParamUtils.addParam(request(null, "param_id", b64("-1"), "param_type", b64("0"), "param_name",
				b64("r19"), "value_type", b64("2"), "param_exp", b64("x"), "domain_id", b64("" + report)));
		EDSParam edited = ParamUtils.getParamById(id);
		edited.setValue("y");
		// Saving a loaded parameter updates it in place and returns the same id.
		assertEquals(id, ParamUtils.addParam(edited));
		assertEquals(Map.of("b19", "2", "r19", "y"), ParamUtils.getAllParam("" + report));
		// Each pair splits at its first =, so c19 keeps x=y and d19 an empty value; the earlier
		// set, r19 included, is replaced.
		assertTrue(new ParamUtils().setResParam("" + report, "c19=x=y&d19="));
		assertEquals(Map.of("c19", "x=y", "d19", ""), ParamUtils.getAllParam("" + report));
		// a pair that can't be stored keeps the parameters that were there
		assertFalse(new ParamUtils().setResParam("" + report, "e19=1&f19"));
		assertEquals(Map.of("c19", "x=y", "d19", ""), ParamUtils.getAllParam("" + report));
	}

	@Test
	public void varListHasTheGlobalSystemAndCustomVariables() throws Exception {
		// Domain id -1 lists the parameter under normal.
		ParamUtils.addParam(-1, 0, "custom20", "", "自定义", 2, "1", -1, "", null);
		StringBuilder vars = new StringBuilder();
		for (Var var : VarUtils.getVarList("anyone")) {
			// Each variable is written as domain.name=desc; for the substring checks below.
			vars.append(var.getDomainName()).append('.').append(var.getVarName()).append('=').append(var.getDesc()).append(';');
		}
		assertTrue(vars.toString(), vars.indexOf("global." + AppServer.SEEDED_GLOBAL + "=seeded;") >= 0);
		assertTrue(vars.toString(), vars.indexOf("sys." + AppServer.SEEDED_SYS + "=seeded;") >= 0);
		assertTrue(vars.toString(), vars.indexOf("normal.custom20=自定义;") >= 0);
	}

	@Test
	public void theSmallMainMethodsRun() throws Exception {
		// Each main only has to run without throwing.
		ParamUtils.main(new String[0]);
		PathUtil.main(new String[0]);
		ParameterUtilWithBase64.main(new String[0]);
	}
}
