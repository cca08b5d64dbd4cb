/*
 * Stand-in for RunQian Report 4's ParamMetaData: a report's parameters in order.
 */
package com.runqian.report4.usermodel;

import java.util.ArrayList;
import java.util.List;

public class ParamMetaData {

	private final List<Param> params = new ArrayList<Param>();

	public void addParam(Param param) {
		params.add(param);
	}

	public int getParamCount() {
		return params.size();
	}

	public Param getParam(int i) {
		return params.get(i);
	}
}
