/*
 * Stand-in for RunQian Report 4's Function: a custom function registered in
 * customFunctions.properties; its arguments arrive unevaluated, one Expression each.
 */
package com.runqian.report4.model.expression;

import com.runqian.report4.usermodel.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class Function {

	protected List paramList = new ArrayList();

	public abstract Object calculate(Context ctx, boolean isInput);
}
