/*
 * Numeric value kept at a fixed number of decimals, rounded half up whenever it is set.
 */
package dravedor.erp.gotmodel.datatype;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值数据类型，按小数位数四舍五入；扩展数据类型的层控制类（DataType_名称）继承此类。
 */
public class DravedorDecimal {

	private BigDecimal value;
	private final int numOfDecimals;

	public DravedorDecimal(BigDecimal value, String numOfDecimals) {
		// The scale arrives as text, and non-numeric text throws NumberFormatException.
		this.numOfDecimals = Integer.parseInt(numOfDecimals);
		setValue(value);
	}

	public BigDecimal getValue() {
		return value;
	}

	/**
	 * null按0处理
	 */
	public void setValue(BigDecimal value) {
		// With 2 decimals, 2.345 becomes 2.35 and -2.345 becomes -2.35.
		this.value = (value == null ? BigDecimal.ZERO : value).setScale(numOfDecimals, RoundingMode.HALF_UP);
	}
}
