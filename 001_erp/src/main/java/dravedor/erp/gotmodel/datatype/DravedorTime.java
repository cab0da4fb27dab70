/*
 * Holds a SQL time reduced to hours, minutes and seconds.
 */
package dravedor.erp.gotmodel.datatype;

import java.sql.Time;

/**
 * 时间数据类型，只保留到秒的时间部分
 */
public class DravedorTime {

	private final Time value;

	public DravedorTime(Time value) {
		// Printing and re-parsing drops milliseconds. A null argument throws.
		this.value = Time.valueOf(value.toString());
	}

	public Time getValue() {
		return value;
	}
}
