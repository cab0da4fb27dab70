/*
 * Concurrent map of cache entries for one table field; records stays null until init() is called.
 */
package dravedor.erp.gotmodel.table;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DravedorRecordCache {
	
	public String table;
	public String field;
	public Map<String,DravedorRecordCacheRecord> records;
	
	public void init(){
		records = new ConcurrentHashMap<String,DravedorRecordCacheRecord>();
	}
	
}
