/*
 * Helpers for the record layer: stamping creator, modifier and session data on a record before
 * insert, and turning query result rows into maps. prepareDoInsert finds the record's table
 * definition through the layered entity manager and GOT manager, then reads the current
 * UserSession. convertRecordListToMapList walks the rows and sends each value to
 * convertObjectToMap, which accepts records, maps and positional arrays.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Property_RecordCM;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordUtil {

	/**
	 * 根据表的记录方式，设置记录创建、修改时的人和时间
	 * 
	 */
	@SuppressWarnings("deprecation")
	public static void prepareDoInsert(DravedorRecord targetRecord) {
		if(targetRecord==null) {
			return;
		}
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(targetRecord.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		
		// 判断是否具有创建、修改时的人和时间
		GOT_Property_RecordCM recordCM = table.getRecordCM();
		// DateTimeBySession takes both branches, Session only this one, DateTimeBy only the next;
		// any other mode leaves the record untouched.
		if(recordCM==GOT_Property_RecordCM.DateTimeBySession || recordCM==GOT_Property_RecordCM.Session) {
			// 记录本插入操作时的Session信息
			String sessionId = UserSession.current().getUserSessionId();
			targetRecord.setCreatedSessionId(sessionId);
			targetRecord.setModifiedSessionId(targetRecord.getCreatedSessionId());
		}
		
		if(recordCM==GOT_Property_RecordCM.DateTimeBy || recordCM==GOT_Property_RecordCM.DateTimeBySession) {
			// 设置修改的人、创建的人、创建时间、修改时间
			long currentTime = System.currentTimeMillis();
			targetRecord.setCreatedDate(SysDateHelper.simpleDate(currentTime));
			targetRecord.setCreatedTime(SysTimeHelper.simpleTime(currentTime));
			targetRecord.setCreatedBy(UserSession.current().getUserId());
			
			// Modified values are copied from the created ones, so a fresh record shows identical
			// created and modified data.
			targetRecord.setModifiedDate(targetRecord.getCreatedDate());
			targetRecord.setModifiedTime(targetRecord.getCreatedTime());
			targetRecord.setModifiedBy(targetRecord.getCreatedBy());
		}
	}
	
	/**
	 * 将记录集转换为Map的列表
	 * 
	 */
	public final static List<Object> convertRecordListToMapList(final List<Object> recordList, ArrayList<String> aliasList, List<String> names) {
		List<Object> mapList = new ArrayList<Object>();
		if(recordList!=null) {
			// With one alias each row is a single value, and a null row becomes an empty map.
			if(aliasList.size()==1) { // 列为1
				for(Object record: recordList) {
					// names only matter here when a row is itself an Object[].
					mapList.add(record == null ? new HashMap<String, Object>() : RecordUtil.convertObjectToMap(record, names));
				}
			} else { // 列大于1
				for(Object obj: recordList) {
					// With several aliases each row must be an Object[]; its cells are replaced in
					// place, so the caller's own arrays end up holding maps.
					Object[] objs = (Object[])obj;
					int length = objs.length;
					for(int i=0;i<length;i++) { // 设置null
						if(objs[i]==null) {
							objs[i] = new HashMap<String, Object>();
							continue;
						}
						objs[i] = RecordUtil.convertObjectToMap(objs[i], names);
					}
					// The same array object goes into the result, not a copy.
					mapList.add(objs);
				}
			}
		}
		return mapList;
	}
	
	/**
	 * A DravedorRecord goes through castToMap and a Map is returned as is. An Object[] is paired
	 * with names by position, so names must not be longer than the array. Any other type, null
	 * included, throws a WARN ERPException.
	 */
	private static Map<String, Object> convertObjectToMap(Object record, List<String> names) {
		if(record instanceof DravedorRecord) {
			return ((DravedorRecord)record).castToMap();
		} else if(record instanceof Map) {
			// A Map is returned by reference, so later changes to it show in the result.
			return (Map<String, Object>)record;
		} else if(record instanceof Object[]) {
			Object[] objs = (Object[])record;
			Map<String, Object> map = new HashMap<String, Object>();
			int length = names.size();
			for(int i=0;i<length;i++) {
				map.put(names.get(i), objs[i]);
			}
			return map;
		} else { // 不支持
			throw new ERPException(ERPExceptionType.WARN, "record type undefined");
		}
	}
}
