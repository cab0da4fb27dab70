/*
 * Converts query-condition strings into typed values, one method per field type. Each method
 * throws on text that its target type can't parse.
 */
package dravedor.erp.gotmodel.datatype;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/**
 * 把查询条件的字符串值转为字段类型的值
 */
public class DataTypeHelper {

	public static Object castString(String value) {
		return value;
	}

	public static Object castLong(String value) {
		// Non-numeric text such as "12a" throws NumberFormatException.
		return Long.valueOf(value);
	}

	public static Object castDecimal(String value) {
		// Accepts plain and exponent forms, e.g. "1.50" keeps scale 2.
		return new BigDecimal(value);
	}

	/**
	 * yyyy-MM-dd
	 */
	public static Object castDate(String value) {
		// Any other layout throws IllegalArgumentException.
		return Date.valueOf(value);
	}

	/**
	 * HH:mm:ss
	 */
	public static Object castTime(String value) {
		return Time.valueOf(value);
	}

	public static Object castBoolean(String value) {
		// Only "true" in any letter case gives true. Everything else, including null, gives false.
		return Boolean.valueOf(value);
	}

	/**
	 * 枚举值
	 */
	public static Object castEnum(String value) {
		// Enum values travel as their integer code.
		return Integer.valueOf(value);
	}
}
