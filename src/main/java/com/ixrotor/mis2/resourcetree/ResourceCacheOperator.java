/*
 * The map is static, so every instance shares it; adding a resource with an existing id replaces
 * the earlier entry.
 */
package com.ixrotor.mis2.resourcetree;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 资源树缓存，按资源ID保存
 */
public class ResourceCacheOperator {
	private static final Map<Integer, ResourceInfo> resources = new ConcurrentHashMap<Integer, ResourceInfo>();

	public void addResource(ResourceInfo resource) {
		resources.put(resource.getResId(), resource);
	}
}
