/*
 * Cache entry holding a record, its key and millisecond access times.
 */
package dravedor.erp.gotmodel.table;

public class DravedorRecordCacheRecord {

	public String key;
	public DravedorRecord record;
	public long createdTime;
	public long lastCallTime;
}
