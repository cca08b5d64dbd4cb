/*
 * Stand-in for RunQian Report 4's ReportUtils. The stand-in's report file (.raq, .rpg) is
 * UTF-8 text, one "param NAME=VALUE" or "macro NAME=VALUE" a line.
 */
package com.runqian.report4.util;

import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.usermodel.Macro;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.ReportGroup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ReportUtils {

	public static ReportDefine read(String path) throws Exception {
		return load(path, new ReportDefine());
	}

	public static ReportGroup readReportGroup(String path) throws Exception {
		return load(path, new ReportGroup());
	}

	private static <T extends ReportDefine> T load(String path, T report) throws Exception {
		ParamMetaData params = new ParamMetaData();
		MacroMetaData macros = new MacroMetaData();
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (line.startsWith("param ") && eq > 0) {
				params.addParam(new Param(line.substring(6, eq).trim(), line.substring(eq + 1)));
			} else if (line.startsWith("macro ") && eq > 0) {
				macros.addMacro(new Macro(line.substring(6, eq).trim(), line.substring(eq + 1)));
			}
		}
		report.setParamMetaData(params);
		report.setMacroMetaData(macros);
		return report;
	}

	public static void write(String path, ReportDefine report) throws Exception {
		List<String> lines = new ArrayList<String>();
		ParamMetaData params = report.getParamMetaData();
		for (int i = 0; params != null && i < params.getParamCount(); i++) {
			lines.add("param " + params.getParam(i).getParamName() + "=" + params.getParam(i).getValue());
		}
		MacroMetaData macros = report.getMacroMetaData();
		for (int i = 0; macros != null && i < macros.getMacroCount(); i++) {
			lines.add("macro " + macros.getMacro(i).getMacroName() + "=" + macros.getMacro(i).getMacroValue());
		}
		Files.write(Paths.get(path), lines, StandardCharsets.UTF_8);
	}
}
