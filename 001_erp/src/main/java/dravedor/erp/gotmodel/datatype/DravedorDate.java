/*
 * Holds a SQL date reduced to its calendar day.
 */
package dravedor.erp.gotmodel.datatype;

import java.sql.Date;

/**
 * 日期数据类型，只保留日期部分
 */
public class DravedorDate {

	private final Date value;

	public DravedorDate(Date value) {
		// Printing and re-parsing drops any time component. A null argument throws.
		this.value = Date.valueOf(value.toString());
	}

	public Date getValue() {
		return value;
	}
}
