/*
 * Keeps per-data-area objects: for each registered base type, one implementation instance per
 * enabled area is stored in ObjectContainer under the area's name, and a static map holds
 * key/value pairs separately for each area. Every lookup uses the area DataAreaManager reports as
 * current for the thread and refuses to go on when that area is marked Disabled. All these methods
 * synchronize on the class and so share one lock.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.LayeredObject;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DataAreaObjectContainer {
	/**
	 * Area name to that area's key/value map; each inner map is made on its first put.
	 */
	private static Map<String,Map<String, Object>> instanceMap = new HashMap<String,Map<String, Object>>();
	/**
	 * Base type to the implementation class; registering the same base type again replaces the
	 * entry.
	 */
	private static Map<Class<?>, Class<?>> managedTypes = new HashMap<Class<?>, Class<?>>();

	private static Logger log = Logger.getLogger(DataAreaObjectContainer.class);
	
	public static synchronized <T,I extends T> void registerMultiDataAreaObjects(Class<T> baseType, Class<I> implType){
		log.debug(String.format("\u6ce8\u518c\u6258\u7ba1\u7684\u591a\u8d26\u5957\u7ba1\u7406\u5bf9\u8c61\uff0c\u63a5\u53e3\u4e3a\uff1a%s\uff0c\u5b9e\u73b0\u7c7b\u4e3a\uff1a%s", baseType.getName(), implType.getName()));
		
		// These checks throw before anything is recorded and outside the try, so their exceptions
		// are not wrapped.
		if(LayeredObject.class.isAssignableFrom(baseType))
			throw new ERPException(ERPExceptionType.WARN, String.format("%s\u662f\u53d7\u5c42\u63a7\u5236\u7684\u6a21\u578b\u7c7b\uff0c\u4e0d\u80fd\u6ce8\u518c\u4e3a\u5f85\u6258\u7ba1\u7684\u591a\u8d26\u5957\u7ba1\u7406\u5bf9\u8c61\uff01", baseType.getSimpleName()));
		if(LayeredObject.class.isAssignableFrom(implType))
			throw new ERPException(ERPExceptionType.WARN, String.format("%s\u662f\u53d7\u5c42\u63a7\u5236\u7684\u6a21\u578b\u7c7b\uff0c\u4e0d\u80fd\u6ce8\u518c\u4e3a\u5f85\u6258\u7ba1\u7684\u591a\u8d26\u5957\u7ba1\u7406\u5bf9\u8c61\uff01", implType.getSimpleName()));

		// Recorded before instances are built, so the type stays recorded even if instantiation
		// below fails.
		managedTypes.put(baseType, implType);
		
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();

		try {
			// register new objects with provided name key.
			for(DataArea dataArea:dataAreas){
				// Each instance is constructed while its area is the thread's current one; the
				// finally block clears the area if construction throws.
				ObjectContainer.getInstance(DataAreaSwitcher.class, DataAreaSwitcherImpl.dataAreaAccessKey).startUsingDataArea(dataArea.getName());
				try {
					ObjectContainer.registerInstance(baseType, dataArea.getName(), implType.newInstance());
				} finally {
					ObjectContainer.getInstance(DataAreaSwitcher.class, DataAreaSwitcherImpl.dataAreaAccessKey).endUsingDataArea(dataArea.getName());
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing no-argument constructor, stops the loop; areas
			// handled earlier keep their instances.
			throw new ERPException("\u6ce8\u518c\u591a\u8d26\u5957\u6258\u7ba1\u5bf9\u8c61\u65f6\u51fa\u73b0\u9519\u8bef\uff1a", e);
		} 
	}

	public static synchronized <T> T getCurrentDataAreaInstance(Class<T> cls) {
		String currentDataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
		
		checkDataAreaStatus(currentDataArea);
		
		T instance = ObjectContainer.getInstance(cls, currentDataArea);
		
		if(instance == null)
			log.debug(String.format("\u83b7\u53d6\u8d26\u5957\u5b9e\u4f8bnull\uff0cclassName=%s, name=%s", cls.getName(), currentDataArea));
		
		return instance;
	}

	static synchronized void put(String key, Object value) {
		String currentDataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();

		checkDataAreaStatus(currentDataArea);

		// With no current area the entries go under the null key, which HashMap accepts.
		Map<String,Object> map = instanceMap.get(currentDataArea);
		if(map == null){
			map = new HashMap<String, Object>();
			instanceMap.put(currentDataArea, map);
		}
		map.put(key, value);
	}

	static synchronized void remove(String key) {
		String currentDataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();

		checkDataAreaStatus(currentDataArea);

		Map<String, Object> map = instanceMap.get(currentDataArea);
		if (map != null)
			map.remove(key);
	}

	static synchronized Object get(String key) {
		String currentDataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();

		checkDataAreaStatus(currentDataArea);

		Map<String, Object> map = instanceMap.get(currentDataArea);
		if (map == null)
			return null;

		return map.get(key);
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	static synchronized Map<Class<?>,Class<?>> getManagedTypes(){
		return managedTypes;
	}
	
	/**
	 * 检查指定的账套的状态是否满足执行多账套操作的要求，即，已启用的账套可以执行正常的多账套操作，而禁用的账套不允许再进行多账套操作了。
	 * 
	 * @param dataArea 待检查的账套名
	 * @throws 账套已被禁用时，抛出异常
	 */
	private static void checkDataAreaStatus(String dataArea){
		// A null area means nothing is checked.
		if( dataArea == null ) return;
		
		DataArea da = ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataArea);
		if(da.getMgtStatus() == DataAreaMgtStatus.Disabled)
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s\u8d26\u5957\u5f53\u524d\u5df2\u5904\u4e8e\u7981\u7528\u72b6\u6001\uff0c\u65e0\u6cd5\u518d\u8fdb\u884c\u76f8\u5173\u64cd\u4f5c\uff01", dataArea));
	}
}
