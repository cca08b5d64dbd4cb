/*
 * Checks ParamManagerInitializer. The first start leaves one root resource and a resource for each
 * seeded parameter. Later inits and the alone_model data source add nothing, and execute and
 * destory each log one message.
 */
package com.fendavik.initializers;

import static com.ixrotor.eds.params.AppServer.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrotor.eds.params.AppServer;
import com.ixrotor.utils.FendavikConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class ParamManagerInitializerTest {

	private static final String ROOT = "变量管理资源默认根目录";

	@Test
	public void firstStartMakesTheRootAndAResourceForEachParameter() throws Exception {
		AppServer.start();
		String root = new FendavikConfig().getConfig("param_root");
		// Rows come back joined with |: the root's id, then father 10000 and grade path 10000.
		assertEquals(List.of(root + "|10000|10000"),
				query("select res_id,res_fatherid,res_gradepath from t_res where res_name=?", ROOT));
		// The seeded global parameter becomes a type 10027 resource under the root, with grade
		// path "10000,root" and res_json naming its param_id as a quoted string.
		assertEquals(List.of("10027|10000," + root + "|{\"param_id\":\""
				+ query("select param_id from t_eds_params where param_name=?", AppServer.SEEDED_GLOBAL).get(0) + "\"}"),
				query("select res_type,res_gradepath,res_json from t_res where res_name=? and res_fatherid=?",
						AppServer.SEEDED_GLOBAL, root));
		String log = new String(Files.readAllBytes(new File(AppServer.appDir, "mis2/params/log/paramManager.txt")
				.toPath()), StandardCharsets.UTF_8);
		// The log file lands under the temporary directory that AppServer uses as the resource
		// base.
		assertTrue(log, log.contains("变量" + AppServer.SEEDED_SYS + "升级为变量资源"));
		assertEquals("true", new FendavikConfig().getConfig("conf_ShowResourceUpdateLog"));
	}

	@Test
	public void laterStartsAndBareModeSkipIt() throws Exception {
		AppServer.start();
		FendavikConfig config = new FendavikConfig();
		String root = config.getConfig("param_root");
		new ParamManagerInitializer().init(null);
		// A second init with param_root already set still leaves one root row.
		assertEquals(List.of("1"), query("select count(*) from t_res where res_name=?", ROOT));
		// With param_root emptied and the alone_model data source property set, init must leave it
		// empty.
		config.setConfig("param_root", "");
		System.setProperty("sys_datasourceName", "alone_model");
		try {
			new ParamManagerInitializer().init(null);
			assertEquals("", config.getConfig("param_root"));
		} finally {
			// Restored in finally so later tests see the property cleared and the original root.
			System.clearProperty("sys_datasourceName");
			config.setConfig("param_root", root);
		}
	}

	@Test
	public void executeAndDestoryLog() throws Exception {
		List<String> messages = new ArrayList<String>();
		Logger logger = Logger.getLogger(ParamManagerInitializer.MODULE_NAME);
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// ALL lets records of any level through the logger to the handler.
		logger.setLevel(Level.ALL);
		logger.addHandler(handler);
		try {
			ParamManagerInitializer initializer = new ParamManagerInitializer();
			initializer.execute();
			initializer.destory();
		} finally {
			logger.removeHandler(handler);
		}
		// Exactly these two messages, in call order.
		assertEquals(List.of("定时执行：" + ParamManagerInitializer.class, "销毁：" + ParamManagerInitializer.class), messages);
	}
}
