/*
 * Writes one debug line per record insert, delete or update, naming the record's runtime class and
 * recId, through a single shared instance.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 记录的插入、删除、更新写入调试日志
 */
public class SysDebugHelper {

	private static final SysDebugHelper instance = new SysDebugHelper();
	private static Logger log = Logger.getLogger(SysDebugHelper.class);

	public static SysDebugHelper getInstance() {
		return instance;
	}

	public void recordInsert(DravedorRecord record) {
		// Example output: "insert <class name> recId=<id>"; a null record throws
		// NullPointerException here.
		log.debug(String.format("insert %s recId=%s", record.getClass().getName(), record.getRecId()));
	}

	public void recordDelete(DravedorRecord record) {
		log.debug(String.format("delete %s recId=%s", record.getClass().getName(), record.getRecId()));
	}

	public void recordUpdate(DravedorRecord record) {
		log.debug(String.format("update %s recId=%s", record.getClass().getName(), record.getRecId()));
	}
}
