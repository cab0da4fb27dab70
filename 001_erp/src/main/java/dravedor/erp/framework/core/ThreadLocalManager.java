/*
 * Keeps a string-keyed property map per thread, so a value set on one thread is invisible to
 * others.
 */
package dravedor.erp.framework.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程变量管理
 */
public class ThreadLocalManager {
	private static final ThreadLocal<Map<String, Object>> properties = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			// Created lazily on a thread's first access; nothing here clears it.
			return new HashMap<String, Object>();
		}
	};

	public static void setProperty(String key, Object value) {
		properties.get().put(key, value);
	}

	public static Object getProperty(String key) {
		return properties.get().get(key);
	}
}
