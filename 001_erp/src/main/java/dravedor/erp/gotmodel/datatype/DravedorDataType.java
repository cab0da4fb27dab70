/*
 * Base data types of table fields, each carrying its bare type name.
 */
package dravedor.erp.gotmodel.datatype;

/**
 * 表字段的基本数据类型
 */
public enum DravedorDataType {
	TypeString("String"), TypeLong("Long"), TypeDecimal("Decimal"), TypeDate("Date"), TypeTime("Time"),
	TypeBoolean("Boolean"), TypeEnum("Enum"), TypeComponent("Component");

	private final String value;

	DravedorDataType(String value) {
		this.value = value;
	}

	/**
	 * 类型名，如String、Long
	 */
	public String getValue() {
		// The value is the constant name without its "Type" prefix, e.g. TypeDecimal gives
		// "Decimal".
		return value;
	}
}
