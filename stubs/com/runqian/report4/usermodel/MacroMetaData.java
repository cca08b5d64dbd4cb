/*
 * Stand-in for RunQian Report 4's MacroMetaData: a report's macros in order.
 */
package com.runqian.report4.usermodel;

import java.util.ArrayList;
import java.util.List;

public class MacroMetaData {

	private final List<Macro> macros = new ArrayList<Macro>();

	public void addMacro(Macro macro) {
		macros.add(macro);
	}

	public int getMacroCount() {
		return macros.size();
	}

	public Macro getMacro(int i) {
		return macros.get(i);
	}
}
