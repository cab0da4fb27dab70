/*
 * Date helpers that return java.sql.Date values.
 */
package dravedor.erp.gotmodel.util;

import java.sql.Date;

/**
 * 系统日期
 */
public class SysDateHelper {

	/**
	 * 毫秒数的日期部分
	 */
	public static Date simpleDate(long millis) {
		// The round trip through yyyy-MM-dd text drops the time, giving midnight of that day in
		// the JVM's time zone.
		return Date.valueOf(new Date(millis).toString());
	}

	/**
	 * 空日期1970-01-01
	 */
	public static Date dateNull() {
		return Date.valueOf("1970-01-01");
	}
}
