/*
 * Keeps in-memory record caches, one per table and field pair enabled in FindRecord.xml, all held
 * in one static map keyed by table and field joined with a comma. init must run before add, remove
 * or get, because those three read that shared map. When the XML cannot be loaded (loadDocument
 * returns null), init leaves the map empty, so every later call returns null. add stamps each
 * entry with creation and last-access times, get refreshes the last-access time, and remove hands
 * back the record it dropped.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class DravedorRecordCacheManager {
	
	/**
	 * Key format is table + "," + field, e.g. table "Item" and field "code" give "Item,code"; add,
	 * remove and get build the same string.
	 */
	private static Map<String, DravedorRecordCache> map;

	public static void init() {
		DravedorRecordCacheManager.map = new HashMap<String, DravedorRecordCache>();
		
		// The file is looked up in hibernate/cache beside the base directory, one level above it.
		String path = FrameworkEnvironment.getBaseDir().getAbsolutePath()+"/../hibernate/cache/FindRecord.xml";
		Document doc = FileIOXML.loadDocument(path);
		if(doc==null) {
			return;
		}
		
		List<Element> list = doc.getRootElement().elements();
		for(Element node: list) {
			// Only an enable attribute that is exactly "true" creates a cache; a missing or
			// differently cased value skips the node.
			if("true".equals(node.attributeValue("enable"))) {
				DravedorRecordCache cache = new DravedorRecordCache();
				cache.table = node.attributeValue("table");
				cache.field = node.attributeValue("field");
				cache.init();
				// A table and field pair listed twice keeps only the later cache.
				DravedorRecordCacheManager.map.put(cache.table+","+cache.field, cache);
			}
		}
	}
	
	public static DravedorRecord add(String _table, String _field, String key, DravedorRecord record) {
		if(_table==null || _field==null) {
			return null;
		}
		if(key == null) {
			return null;
		}
		DravedorRecordCache cache = DravedorRecordCacheManager.map.get(_table+","+_field);
		if(cache==null) {
			return null;
		}
		
		DravedorRecordCacheRecord cacheRecord = new DravedorRecordCacheRecord();
		cacheRecord.key = key;
		cacheRecord.record = record;
		cacheRecord.createdTime = System.currentTimeMillis();
		cacheRecord.lastCallTime = cacheRecord.createdTime;
		// Adding an existing key replaces the old entry and resets its created time; a null record
		// is stored as given.
		cache.records.put(key, cacheRecord);
		return record;
	}
	
	public static DravedorRecord remove(String _table, String _field, String key) {
		if(_table==null || _field==null) {
			return null;
		}
		if(key == null) {
			return null;
		}
		DravedorRecordCache cache = DravedorRecordCacheManager.map.get(_table+","+_field);
		if(cache==null) {
			return null;
		}
		DravedorRecordCacheRecord returnObj = cache.records.remove(key);
		if(returnObj==null) {
			return null;
		}
		return returnObj.record;
	}
	
	public static DravedorRecord get(String _table, String _field, String key) {
		if(_table==null || _field==null) {
			return null;
		}
		if(key == null) {
			return null;
		}
		DravedorRecordCache cache = DravedorRecordCacheManager.map.get(_table+","+_field);
		if(cache==null) {
			return null;
		}
		DravedorRecordCacheRecord cacheRecord = cache.records.get(key);
		if(cacheRecord!=null) {
			// Only a hit refreshes the last-access time; a miss changes nothing.
			cacheRecord.lastCallTime = System.currentTimeMillis();
			return cacheRecord.record;
		}
		return null;
	}
	
	public static Map<String, DravedorRecordCache> getMap() {
		return map;
	}
}
