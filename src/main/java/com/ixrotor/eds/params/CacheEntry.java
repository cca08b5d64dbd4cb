/*
 * Holds one cached parameter value under a domain and name, with an expiry that CacheManager.get
 * reads as follows: -1 never expires, 0 is already expired, and other values are compared to the
 * current epoch milliseconds.
 */
package com.ixrotor.eds.params;

public class CacheEntry {
	private String domain;
	private String name;
	private Object value;
	private long expireTime;
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public long getExpireTime() {
		return expireTime;
	}
	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}
	
	
	
	
}
