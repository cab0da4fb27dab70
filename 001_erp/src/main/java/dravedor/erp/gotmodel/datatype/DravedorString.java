/*
 * String value with an optional maximum length that setValue enforces, both in the constructor and
 * later.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 字符串数据类型，扩展数据类型的层控制类（DataType_名称）继承此类。
 */
public class DravedorString {

	private String value;
	// 最大长度，0为不限
	private final int stringSize;

	public DravedorString(String value, String stringSize) {
		// Parsed before setValue runs, because setValue checks against it.
		this.stringSize = Integer.parseInt(stringSize);
		setValue(value);
	}

	public String getValue() {
		return value;
	}

	/**
	 * 长度超过最大长度时抛出异常
	 */
	public void setValue(String value) {
		// With stringSize 5, "abcdef" throws, while "abcde" and null are accepted. A size of 0 or
		// less skips the check.
		if (value != null && stringSize > 0 && value.length() > stringSize) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("长度%s超过了最大长度%s", value.length(), stringSize));
		}
		this.value = value;
	}
}
