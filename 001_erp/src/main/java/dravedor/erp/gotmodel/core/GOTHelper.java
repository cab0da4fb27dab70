/*
 * Looks up display labels for tables and table fields through the GOTManager, for use in messages.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

/**
 * GOT元数据的标签，用于提示信息。
 */
public class GOTHelper {

	/**
	 * 表的标签
	 */
	public static String getTableLabel(String tableName) {
		// getEntityByName returns null for an unknown table, so the name must exist or this call
		// fails.
		return getTable(tableName).getLabel();
	}

	/**
	 * 表字段的标签
	 */
	public static String getTableFieldLabel(String tableName, String fieldName) {
		// Both the table and the field must exist, because neither lookup result is checked.
		return getTable(tableName).getTableFieldByName(fieldName).getLabel();
	}

	private static GOT_Table getTable(String tableName) {
		return ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
	}
}
