/*
 * Stand-in for RunQian Report 4's ReportDefine: a report's parameters and macros only.
 */
package com.runqian.report4.model;

import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.ParamMetaData;

public class ReportDefine {

	private ParamMetaData paramMetaData;

	private MacroMetaData macroMetaData;

	public ParamMetaData getParamMetaData() {
		return paramMetaData;
	}

	public void setParamMetaData(ParamMetaData paramMetaData) {
		this.paramMetaData = paramMetaData;
	}

	public MacroMetaData getMacroMetaData() {
		return macroMetaData;
	}

	public void setMacroMetaData(MacroMetaData macroMetaData) {
		this.macroMetaData = macroMetaData;
	}
}
