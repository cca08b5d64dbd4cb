/*
 * Holds one parameter's definition and runtime data. This covers its id, name, alias and
 * description, its type codes, a JSON text, a script, a string value and an expiry time. The
 * owning domain is kept both as a domainID number and as a District reference. Each accessor only
 * reads or writes its own field, so keeping domainID equal to dis.getDisId() is up to callers.
 */
package com.ixrotor.eds.params;

/**
 * 参数节点类型分为参数和宏两类（ParamType属性）。
 * 其中参数类型应该包括（ValueType属性）配置SQL、表达式还是自定义脚本等几类。 
 * @ParamType
 *             0：参数 1：宏
 * 
 * @ValueType
 *            取值见 ParamConst 中以 VALUETYPE_ 开头的常量
 */
public class EDSParam {
	private int paramID;
	
	private String name;

	private String alias;

	private String desc;

	/**
	 * The setter does no range check, and an unset field reads 0, which is the PARAMTYPE_PARAM
	 * code.
	 */
	private int paramType;

	/**
	 * Left unset, this reads 0, which matches none of the VALUETYPE_ codes 2 to 5.
	 */
	private int valueType;
	
	private int domainID;// 所属参数域
	
	private String paramJson;
	
	private String value;
	
	private long expireTime;

	private String paramScript; // 脚本配置
	
	private District dis;

	
	public String getParamJson() {
		return paramJson;
	}

	public void setParamJson(String paramJson) {
		this.paramJson = paramJson;
	}

	public int getDomainID() {
		return domainID;
	}

	public void setDomainID(int domainID) {
		this.domainID = domainID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public District getDis() {
		return dis;
	}

	public void setDis(District dis) {
		this.dis = dis;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public int getParamID() {
		return paramID;
	}

	public void setParamID(int paramID) {
		this.paramID = paramID;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getParamType() {
		return paramType;
	}

	public void setParamType(int paramType) {
		this.paramType = paramType;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getParamScript() {
		return paramScript;
	}

	public void setParamScript(String paramScript) {
		this.paramScript = paramScript;
	}


	
	

	
}
