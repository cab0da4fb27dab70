/*
 * Time helpers that return java.sql.Time values.
 */
package dravedor.erp.gotmodel.util;

import java.sql.Time;

/**
 * 系统时间
 */
public class SysTimeHelper {

	/**
	 * 毫秒数的时间部分，精确到秒
	 */
	public static Time simpleTime(long millis) {
		// The round trip through HH:mm:ss text drops milliseconds; for example, 10:30:15.250 gives
		// 10:30:15.
		return Time.valueOf(new Time(millis).toString());
	}

	/**
	 * 空时间00:00:00
	 */
	public static Time timeNull() {
		return Time.valueOf("00:00:00");
	}
}
