/*
 * Drives the /resource servlet over HTTP as a signed-in user, then checks t_res and t_eds_params
 * after adding, updating and removing a parameter resource.
 */
package com.fendavik.resource;

import static com.ixrotor.eds.params.AppServer.b64;
import static com.ixrotor.eds.params.AppServer.call;
import static com.ixrotor.eds.params.AppServer.query;
import static com.ixrotor.eds.params.AppServer.signIn;
import static org.junit.Assert.assertEquals;

import java.net.http.HttpClient;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceServletTest {

	private static HttpClient user;

	@BeforeClass
	public static void signInUser() throws Exception {
		// One session for the whole class, signed in as resUser.
		user = signIn("resUser");
	}

	/** adds a parameter resource under the root; answers its parameter's id */
	private static String add(HttpClient client, String name) throws Exception {
		// Parameter fields are Base64-encoded; the resource fields name, fatherId and description
		// go as plain text.
		return call(client, "/resource", "action", "add", "type", "10027", "name", name, "fatherId", "10000",
				"description", "月份", "param_id", b64("-1"), "param_type", b64("0"), "param_name", b64(name),
				"value_type", b64("2"), "param_exp", b64("12"), "domain_id", b64("6504"));
	}

	private static String resId(String name) throws Exception {
		// Takes the first matching row; each test uses its own name.
		return query("select res_id from t_res where res_name=?", name).get(0);
	}

	@Test
	public void addMakesAParameterResourceLinkedToItsParameter() throws Exception {
		String paramId = add(user, "resMonth");
		// res_json holds the param id unquoted, and the creator is the signed-in user.
		assertEquals(List.of("10027|resUser|10000|月份|{\"param_id\":" + paramId + "}"), query(
				"select res_type,res_creator,res_gradepath,res_des,res_json from t_res where res_name=?", "resMonth"));
		assertEquals(List.of("resMonth|12"), query("select param_name,param_exp from t_eds_params where param_id=?",
				Integer.parseInt(paramId)));
		// not signed in
		assertEquals("HTTP 500", add(signIn(null), "resNobody"));
		assertEquals(List.of(), query("select res_id from t_res where res_name='resNobody'"));
	}

	@Test
	public void updateRenamesAndRedescribesTheResource() throws Exception {
		add(user, "resOld");
		String id = resId("resOld");
		JSONObject answer = new JSONObject(call(user, "/resource", "action", "update", "id", id, "name", "resNew",
				"description", "新描述"));
		assertEquals("resNew", answer.getString("name"));
		assertEquals(List.of("resNew|新描述"), query("select res_name,res_des from t_res where res_id=?", id));
	}

	@Test
	public void removeDeletesTheParametersAndTheirResources() throws Exception {
		String paramId = add(user, "resGone");
		String id = resId("resGone");
		// paramsInfo pairs the parameter id with the resource id, separated by ;.
		JSONObject answer = new JSONObject(call(user, "/resource", "action", "remove", "paramsInfo", paramId + ";" + id));
		assertEquals(1, answer.getInt("result"));
		// The answer reports success as result 1 and lists the deleted resource id.
		assertEquals(id, answer.getString("resIds"));
		// Both counts in one row: "0|0" means the resource and its parameter are gone.
		assertEquals(List.of("0|0"), query("select (select count(*) from t_res where res_id=?),"
				+ "(select count(*) from t_eds_params where param_id=?)", id, paramId));
	}
}
