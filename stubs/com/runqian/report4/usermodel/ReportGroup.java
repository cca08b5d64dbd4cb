/*
 * Stand-in for RunQian Report 4's ReportGroup (.rpg): like a report, its parameters and macros.
 */
package com.runqian.report4.usermodel;

import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.util.ReportUtils;

public class ReportGroup extends ReportDefine {

	public static void write(String path, ReportGroup group) throws Exception {
		ReportUtils.write(path, group);
	}
}
