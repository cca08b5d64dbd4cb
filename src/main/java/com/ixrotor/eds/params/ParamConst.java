/*
 * Int codes for parameter kinds, value kinds and two fixed resource ids.
 */
package com.ixrotor.eds.params;

public class ParamConst {
	public final static int PARAMTYPE_PARAM=0;
	public final static int PARAMTYPE_MACRO=1;
	
	/**
	 * Value type codes 2 to 5 don't overlap parameter type codes 0 and 1.
	 */
	public final static int VALUETYPE_NORMAL=2;
	public final static int VALUETYPE_SQL=3;
	public final static int VALUETYPE_EXP=4;
	public final static int VALUETYPE_CUSTOM=5;
	
	public final static int  SYS_RESID = 6503;//系统域
	public final static int GLOBAL_RESID = 6504;//全局域
	
	
	
}
