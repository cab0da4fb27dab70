/*
 * Maps GOT table and field names to HQL names; both methods apply the same rule.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.tools.StringHelper;

/**
 * GOT表名、字段名对应的数据库/HQL名称
 */
public class DatabaseHelper {

	/**
	 * 表名（也用于HQL别名）："."换为"_"，首字母小写，如Customer为customer
	 */
	public static String getTableName(String name) {
		// For example, Sales.Line becomes sales_Line.
		return StringHelper.lowerFirst(name.replace('.', '_'));
	}

	/**
	 * 字段名（记录的属性名）："."换为"_"，首字母小写，如Amount.Cur为amount_Cur
	 */
	public static String getFieldName(String fieldName) {
		return StringHelper.lowerFirst(fieldName.replace('.', '_'));
	}
}
