/*
 * Tests the parameter servlet's actions through AppServer helpers: each test sends an action with
 * its arguments from a client and checks the JSON answer. Where an action writes, the test also
 * checks the rows in t_eds_params with query, or the cached values with ParamUtils and
 * CacheManager. One admin client is signed in before any test runs and is shared by most tests.
 * Tests that check per-user caches sign in their own user, and signIn(null) gives a client that
 * has no user signed in.
 */
package com.ixrotor.eds.params.servlet;

import static com.ixrotor.eds.params.AppServer.b64;
import static com.ixrotor.eds.params.AppServer.newParam;
import static com.ixrotor.eds.params.AppServer.params;
import static com.ixrotor.eds.params.AppServer.query;
import static com.ixrotor.eds.params.AppServer.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrotor.eds.params.AppServer;
import com.ixrotor.eds.params.CacheManager;
import com.ixrotor.eds.params.ParamUtils;

import java.net.http.HttpClient;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class EdsParamServletTest {

	/**
	 * Set once in signInAdmin and never replaced, so every test that uses it sends requests as the
	 * same signed-in admin.
	 */
	private static HttpClient admin;

	@BeforeClass
	public static void signInAdmin() throws Exception {
		admin = signIn("admin");
	}

	/**
	 * Sends doAddParam with every field wrapped in b64. The type is fixed at 1, the value type at
	 * 2, the domain at 6504, and param_json carries calType normal. An id of "-1" asks for a new
	 * parameter, and a positive id edits that parameter. The answer's result is the parameter's
	 * id, or 0 when the request is refused.
	 */
	private static JSONObject addParam(String id, String name, String alias, String exp, String script)
			throws Exception {
		return params(admin, "action", "doAddParam", "param_id", b64(id), "param_type", b64("1"),
				"param_name", b64(name), "param_alias", b64(alias), "param_desc", b64("描述"), "value_type", b64("2"),
				"param_exp", b64(exp), "domain_id", b64("6504"), "param_script", b64(script),
				"param_json", b64("{\"calType\":\"normal\"}"));
	}

	@Test
	public void doAddParamCreatesEditsAndRefusesATakenNameOrAlias() throws Exception {
		// A new parameter gets a positive id as its result.
		int id = addParam("-1", "edsYear", "年份", "2026", "").getInt("result");
		assertTrue(id > 0);
		// The same name with an empty alias is refused, so the name alone is enough for a clash.
		assertEquals(0, addParam("-1", "edsYear", "", "1", "").getInt("result"));
		// A new name with an alias that is already taken is also refused.
		assertEquals(0, addParam("-1", "edsOther", "年份", "1", "").getInt("result"));
		// Editing with the parameter's own id keeps its name and alias without a clash and answers
		// the same id.
		assertEquals(id, addParam("" + id, "edsYear", "年份", "2027", "").getInt("result"));
		// query joins a row's columns with '|', so this is one row: the edited expression 2027
		// together with type 1 and value type 2 from addParam.
		assertEquals(List.of("edsYear|年份|描述|1|2|2027|6504"), query("select param_name,param_alias,param_desc,"
				+ "param_type,value_type,param_exp,domain_id from t_eds_params where param_id=?", id));
		// a number field missing
		assertEquals(1, params(admin, "action", "doAddParam", "param_id", b64("-1"), "param_name", b64("edsBad"))
				.getInt("resValue"));
	}

	@Test
	public void getParamInfoAnswersTheStoredDefinition() throws Exception {
		int id = addParam("-1", "edsInfo", "信息", "v", "").getInt("result");
		// Here param_id goes as plain text, not wrapped in b64 as in doAddParam.
		JSONObject info = params(admin, "action", "getParamInfo", "param_id", "" + id);
		assertEquals(0, info.getInt("resValue"));
		assertEquals("edsInfo", info.getString("param_name"));
		assertEquals("信息", info.getString("param_alias"));
		assertEquals("v", info.getString("param_exp"));
		// calcType is read back from the calType that addParam put in param_json.
		assertEquals("normal", info.getString("calcType"));
		assertEquals(6504, info.getInt("domain_id"));
		// An id that is not a number answers resValue 1 rather than a definition.
		assertEquals(1, params(admin, "action", "getParamInfo", "param_id", "x").getInt("resValue"));
	}

	@Test
	public void viewExpressionAndDoAddParamTurnARaqalScriptIntoTheExpression() throws Exception {
		// The script has a // comment line, a blank line and indentation. The expected expression
		// drops the comment and blank lines and joins "@{global.edsYear}" and "+ 1" with one
		// space.
		String script = "// 下一年\n@{global.edsYear}\n\n   + 1\n";
		assertEquals("@{global.edsYear} + 1",
				params(admin, "action", "viewExpression", "viewExpression", b64(script)).getString("expression"));
		// When a script is given, the stored expression comes from the script and the param_exp
		// "ignored" is not kept.
		int id = addParam("-1", "edsScripted", "", "ignored", script).getInt("result");
		assertEquals(List.of("@{global.edsYear} + 1"), query("select param_exp from t_eds_params where param_id=?", id));
	}

	@Test
	public void delSingleDeletesTheListedParameters() throws Exception {
		int a = newParam(admin, "edsDelA", 2, "1", 6504), b = newParam(admin, "edsDelB", 2, "1", 6504);
		// paramids is a comma-separated list of ids, and the answer's result is a boolean.
		assertTrue(params(admin, "action", "delSingle", "paramids", a + "," + b).getBoolean("result"));
		// A count of 0 means both listed rows are gone.
		assertEquals(List.of("0"), query("select count(*) from t_eds_params where param_id in (?,?)", a, b));
	}

	@Test
	public void checkExpTellsWhetherTheExpressionCalculates() throws Exception {
		// A string term is accepted: (1+2)*3 is 9, and + with a string joins the two as text.
		assertEquals(0, params(admin, "action", "check_exp", "paramExp", b64("(1+2)*3+\"a\""))
				.getInt("resValue"));
		// "1+*" does not parse, so the check answers 1.
		assertEquals(1, params(admin, "action", "check_exp", "paramExp", b64("1+*")).getInt("resValue"));
		// A call to a name that is not a known function fails, so the check answers 1.
		assertEquals(1, params(admin, "action", "check_exp", "paramExp", b64("nofunction(1)")).getInt("resValue"));
	}

	@Test
	public void refreshRecomputesTheUsersGlobalAndPublicValues() throws Exception {
		// A separate user is used so that the cached global map and public values are keyed by
		// "refresher".
		HttpClient user = signIn("refresher");
		int global = newParam(user, "refGlobal", 2, "7", 6504);
		// Domain 0 makes this a public value, read below through CacheManager with an empty first
		// key. Domain 6504 makes refGlobal appear in the global map.
		newParam(user, "refPublic", 2, "p", 0);
		assertEquals(0, params(user, "action", "refresh").getInt("resValue"));
		assertEquals("7", ParamUtils.getGlobalParamMap("refresher").get("refGlobal"));
		assertEquals("p", CacheManager.get("", "refPublic", "refresher"));
		// This re-saves refGlobal with a new expression 8, and the change is checked in the global
		// map only after the next refresh.
		params(user, "action", "doAddParam", "param_id", b64("" + global), "param_type", b64("0"),
				"param_name", b64("refGlobal"), "value_type", b64("2"), "param_exp", b64("8"), "domain_id", b64("6504"));
		params(user, "action", "refresh");
		assertEquals("8", ParamUtils.getGlobalParamMap("refresher").get("refGlobal"));
		// A client with no signed-in user cannot refresh, so the answer is resValue 1.
		assertEquals(1, params(signIn(null), "action", "refresh").getInt("resValue"));
	}

	@Test
	public void varGivesAParameterTheWayAUserMeetsIt() throws Exception {
		HttpClient user = signIn("varUser");
		newParam(user, "varTarget", 2, "42", 6504);
		// These use three forms of var: a global parameter, a seeded name alone, and the session's
		// userId. All three are calculated on refresh.
		newParam(user, "varOfGlobal", 4, "var(global, varTarget)", 6504);
		newParam(user, "varOfName", 4, "var(" + AppServer.SEEDED_SYS + ")", 6504);
		newParam(user, "varOfSession", 4, "var(sys, userId)", 6504);
		params(user, "action", "refresh");
		Map<?, ?> values = ParamUtils.getGlobalParamMap("varUser");
		assertEquals("42", values.get("varOfGlobal"));
		assertEquals("S1", values.get("varOfName"));
		assertEquals("varUser", values.get("varOfSession"));
		// before sign-in there is no user to cache for: the value is still calculated
		assertEquals(0, params(signIn(null), "action", "check_exp", "paramExp", b64("1*var(varTarget)")).getInt("resValue"));
	}

	@Test
	public void checkParamNameTellsWhetherAnotherParameterHasTheName() throws Exception {
		int id = newParam(admin, "edsUnique", 2, "1", 6504);
		// For a new parameter (id -1), an existing name counts as taken.
		assertTrue(params(admin, "action", "check_paramName", "param_id", "-1", "param_name", b64("edsUnique"))
				.getBoolean("isRename"));
		// A parameter's own name does not count against it when its own id is passed.
		assertFalse(params(admin, "action", "check_paramName", "param_id", "" + id, "param_name", b64("edsUnique"))
				.getBoolean("isRename"));
	}

	@Test
	public void startCachesTheSystemDomainForSignIn() throws Exception {
		// After start, the system domain value of SEEDED_SYS is cached under the "login" key.
		AppServer.start();
		assertEquals("S1", CacheManager.get("sys", AppServer.SEEDED_SYS, "login"));
	}
}
