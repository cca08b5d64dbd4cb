/*
 * Keeps a process-wide in-memory cache keyed by user id, then domain name, then a list of
 * CacheEntry, with every method synchronized on the class. put adds or overwrites an entry by
 * parameter name, and get returns a value only while its entry is unexpired. getEntries copies one
 * domain's list, and deleteUserDomain drops all of a user's domains at once.
 */
package com.ixrotor.eds.params;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * 缓存单独用户的参数信息
 * 
 * 按用户和参数域保存参数值，并可按参数名读取。
 */
public class CacheManager {
	private static Map<String,Map<String,List<CacheEntry>>> cacheMap = new HashMap<String,Map<String,List<CacheEntry>>>();
	
	/**
	 * The search is linear, and the first entry whose name matches decides the result. With
	 * expireTime 5000, a call at time 5000 still returns the value, and one at 5001 returns null.
	 */
	public static synchronized Object get(String domainName, String paramName, String userId) {
		if (paramName == null || "".equals(paramName))
			return null;
		Map<String,List<CacheEntry>> domainParamMap = cacheMap.get(userId);
		if(domainParamMap==null){
			return null;
		}
		List<CacheEntry> list = domainParamMap.get(domainName);
		if (list == null)
			return null;
		Iterator<CacheEntry> iter = list.iterator();
		while (iter.hasNext()) {
			CacheEntry cache = iter.next();
			if (cache == null)
				continue;
			String name = cache.getName();
			if (name.equals(paramName)) {
				long expire = cache.getExpireTime();
				// 如果未显示设置过超时时间，认定超时时间为永久有效
				if (expire == -1)
					return cache.getValue();
				// 如果超时时间为0，认定本次缓存已经失效
				if (expire == 0)
					return null;
				long now = new Date().getTime();
				if (now <= expire)
					return cache.getValue();
				else {
					return null;
				}
			}
		}
		return null;

	}
	/**
	 * Removes the user's whole domain map; an unknown user id is ignored.
	 */
	public static synchronized void deleteUserDomain(String userId) {
		if (cacheMap.isEmpty())
			return;
		if (cacheMap.containsKey(userId)) {
			cacheMap.remove(userId);
			return;
		}
	}
	/**
	 * An existing entry with the same name keeps its expireTime and only gets the new value. New
	 * entries start at -1, so entries created here never expire.
	 */
	public static synchronized void put(String domainName, String paramName, Object paramValue,String userId) {
		Map<String,List<CacheEntry>> domainParamMap = cacheMap.get(userId);
		if(domainParamMap==null){
			domainParamMap= new HashMap<String,List<CacheEntry>>();
			cacheMap.put(userId, domainParamMap);
		}
		List<CacheEntry> list = domainParamMap.get(domainName);
		if (list != null) {
			boolean inner = false;
			Iterator<CacheEntry> iter = list.iterator();
			while (iter.hasNext()) {
				CacheEntry cache = iter.next();
				if (cache == null)
					continue;
				String name = cache.getName();
				if (name.equals(paramName)) {
					inner = true;
					cache.setValue(paramValue);
					break;
				}
			}
			if (!inner) {
				CacheEntry ce = new CacheEntry();
				ce.setDomain(domainName);
				ce.setName(paramName);
				ce.setValue(paramValue);
				// 如果未特殊指定超时时间，认定参数为永久有效
				ce.setExpireTime(-1);
				list.add(ce);
			}
		} else {
			list = new ArrayList<CacheEntry>();
			CacheEntry ce = new CacheEntry();
			ce.setDomain(domainName);
			ce.setName(paramName);
			ce.setValue(paramValue);
			// 如果未特殊指定超时时间，认定参数为永久有效
			ce.setExpireTime(-1);
			list.add(ce);
			domainParamMap.put(domainName, list);
			cacheMap.put(userId, domainParamMap);
		}
	}
	/**
	 * Returns a new list on every call, empty for an unknown user or domain. The CacheEntry
	 * objects inside are the cached ones, so calling their setters changes the cache outside the
	 * lock.
	 */
	public static synchronized List<CacheEntry> getEntries(String domainName, String userId) {
		Map<String,List<CacheEntry>> domainParamMap = cacheMap.get(userId);
		if(domainParamMap==null){
			return new ArrayList<CacheEntry>();
		}
		List<CacheEntry> list = domainParamMap.get(domainName);
		return list == null ? new ArrayList<CacheEntry>() : new ArrayList<CacheEntry>(list);
	}
	

}
