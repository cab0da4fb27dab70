/*
 * Static helpers for records. They get and set a field by its GOT name through reflection, using
 * DatabaseHelper's property naming. They turn loosely typed Map values into String, java.sql.Date,
 * Time and long. They fetch and release sequence numbers through the container's NumSeqManager.
 * Before a delete, they scan the complex fields of every GOT table and count the rows that
 * reference the record, using DAOHelper. They also build a record from a Map.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 记录字段的反射读写、Map值转换、编号和引用检查
 */
public class DravedorRecordHelper {

	/**
	 * 按字段名调用get方法，如CustName调用getCustName
	 */
	public static Object getFieldValue(DravedorRecord record, String fieldName) {
		// For example, Amount.Cur gives getAmount_Cur; a missing getter, or an exception thrown
		// inside it, is wrapped in an ERPException.
		String methodName = "get" + StringHelper.upperFirst(DatabaseHelper.getFieldName(fieldName));
		try {
			return record.getClass().getMethod(methodName).invoke(record);
		} catch (Exception e) {
			throw new ERPException(String.format("读取字段%s的值出错", fieldName), e);
		}
	}

	/**
	 * 按字段名调用set方法，如CustName调用setCustName
	 */
	public static void setFieldValue(DravedorRecord record, String fieldName, Object value) {
		String methodName = "set" + StringHelper.upperFirst(DatabaseHelper.getFieldName(fieldName));
		try {
			// The search goes by name and argument count instead of getMethod, because the
			// parameter type cannot be known from value; the first match in getMethods order is
			// invoked.
			for (Method method : record.getClass().getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterTypes().length == 1) {
					method.invoke(record, value);
					return;
				}
			}
		} catch (Exception e) {
			throw new ERPException(String.format("设置字段%s的值出错", fieldName), e);
		}
		// Reached only when no one-argument method with the setter name exists.
		throw new ERPException(String.format("记录%s没有方法%s", record.getClass().getName(), methodName));
	}

	/**
	 * 按#NS(编号名)取下一个编号
	 */
	public static String fetchNextNumSeq(String numSeqDefaultValue, DravedorRecord record) {
		return ObjectContainer.getInstance(NumSeqManager.class).fetchNextNumSeq(getNumSeqName(numSeqDefaultValue),
				record);
	}

	/**
	 * 释放#NS(编号名)的编号
	 */
	public static void releaseNumSeq(String numSeqDefaultValue, DravedorRecord record, String numSeq) {
		ObjectContainer.getInstance(NumSeqManager.class).releaseNumSeq(getNumSeqName(numSeqDefaultValue), record,
				numSeq);
	}

	private static String getNumSeqName(String numSeqDefaultValue) {
		// Takes the text between the first four characters and the last ')', then trims it; for
		// example, "#NS( Order )" gives "Order". The prefix itself is not checked.
		return numSeqDefaultValue.substring("#NS(".length(), numSeqDefaultValue.lastIndexOf(')')).trim();
	}

	public static Object castString(Map<String, Object> map, String key) {
		Object value = map.get(key);
		// Any value that is not null becomes its toString; for example, the Integer 12 gives "12".
		return value == null ? null : value.toString();
	}

	/**
	 * 日期、毫秒数或yyyy-MM-dd
	 */
	public static Object castDate(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value instanceof java.util.Date) {
			// Keeps the whole millisecond value, so the time of day is not cut to midnight.
			return new Date(((java.util.Date) value).getTime());
		} else if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		} else if (value == null || "".equals(value)) {
			return null;
		}
		// Any other text must be yyyy-MM-dd, or Date.valueOf throws IllegalArgumentException.
		return Date.valueOf(value.toString());
	}

	/**
	 * 时间、毫秒数或HH:mm:ss
	 */
	public static Object castTime(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value instanceof java.util.Date) {
			return new Time(((java.util.Date) value).getTime());
		} else if (value instanceof Number) {
			return new Time(((Number) value).longValue());
		} else if (value == null || "".equals(value)) {
			return null;
		}
		// Any other text must be hh:mm:ss, or Time.valueOf throws IllegalArgumentException.
		return Time.valueOf(value.toString());
	}

	public static long castLong(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		} else if (value == null || "".equals(value)) {
			return 0L;
		}
		// Text that is not an integer, such as "1.5", throws NumberFormatException, while a Double
		// 1.5 above becomes 1.
		return Long.parseLong(value.toString());
	}

	/**
	 * 其它表有字段通过RelatedField关联到此记录的字段、且有记录取此值时，不允许删除。
	 */
	public static void checkRecordRef(DravedorRecord record) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		// Finds the GOT table of the record's class, so each related field's table can be compared
		// with it by id.
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(record.getClass());
		GOT_Table table = gotManager.getEntityByName(GOT_Table.class, tableName);
		for (GOT_Table refTable : gotManager.getTables()) {
			for (GOT_Table.TableField refField : refTable.getTableFields()) {
				// Only complex fields can carry a RelatedField.
				if (!(refField instanceof GOT_Table.TableFieldComplex)) {
					continue;
				}
				GOT_Table.TableField relatedField = ((GOT_Table.TableFieldComplex) refField).getRelatedField();
				if (relatedField == null || !relatedField.getTable().getId().equals(table.getId())) {
					continue;
				}
				Object value = getFieldValue(record, relatedField.getName());
				// A null or empty key cannot be referenced, so no query is run for it.
				if (value == null || "".equals(value)) {
					continue;
				}
				// For example, this counts the rows of the referencing entity whose property for
				// refField equals the value; any count above zero stops the delete with a
				// WARN-type ERPException.
				String hql = "select count(*) from " + MappingUtils.getMappingEntityName(refTable.getName())
						+ " where " + DatabaseHelper.getFieldName(refField.getName()) + " = :value";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("value", value);
				// No paging is set; count(*) returns one row whose single value is a Number.
				List<?> count = (List<?>) DAOHelper.getList(hql, params, 0, 0);
				if (((Number) count.get(0)).longValue() > 0) {
					throw new ERPException(ERPExceptionType.WARN, String.format("%s表的记录已被%s表引用，不允许删除",
							GOTHelper.getTableLabel(tableName), GOTHelper.getTableLabel(refTable.getName())));
				}
			}
		}
	}

	/**
	 * 从Map构造记录，不按字段属性格式化
	 */
	public static DravedorRecord castRecordWithoutDoFieldFormat(Map<String, Object> map,
			Class<? extends DravedorRecord> recordClass) {
		DravedorRecord record;
		try {
			// The record class needs a public no-argument constructor; any failure here is wrapped
			// in an ERPException.
			record = recordClass.newInstance();
		} catch (Exception e) {
			throw new ERPException(String.format("构造记录%s出错", recordClass.getName()), e);
		}
		// cast fills the fields from the map; no doOpenFieldFormat follows, unlike records read
		// through DAOHelper.
		record.cast(map);
		return record;
	}
}
