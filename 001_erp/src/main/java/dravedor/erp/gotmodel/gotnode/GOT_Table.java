/*
 * Wraps a table model element and builds its field and index lists once, at construction. Declared
 * fields come first. After them, each system field in SYSTEM_FIELDS whose name is not yet present
 * is appended as a synthetic dom4j element, so every table ends up with fields of all ten system
 * names. Each field gets a subclass chosen by its DataType property. Fields and index items keep a
 * back-reference to the table, and index items use it to resolve their Field reference by id.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 表：字段（含每个表都具有的系统字段）与索引。
 */
public class GOT_Table extends GOT_Entity {

	/**
	 * 每个表都具有的系统字段及其数据类型；模型文件未声明时自动加上，其id即名称。
	 */
	private static final String[][] SYSTEM_FIELDS = {
			{ DravedorRecord._RecId, "TypeLong" }, { DravedorRecord._RecVersion, "TypeLong" },
			{ DravedorRecord._CreatedSessionId, "TypeString" }, { DravedorRecord._CreatedDate, "TypeDate" },
			{ DravedorRecord._CreatedTime, "TypeTime" }, { DravedorRecord._CreatedBy, "TypeString" },
			{ DravedorRecord._ModifiedSessionId, "TypeString" }, { DravedorRecord._ModifiedDate, "TypeDate" },
			{ DravedorRecord._ModifiedTime, "TypeTime" }, { DravedorRecord._ModifiedBy, "TypeString" } };

	/**
	 * Declared fields in model order, followed by any system fields that were added.
	 */
	private final List<TableField> tableFields = new ArrayList<TableField>();
	/**
	 * Indexes in model order.
	 */
	private final List<TableIndex> tableIndexes = new ArrayList<TableIndex>();

	public GOT_Table(Element element) {
		super(element);
		for (Element field : getChildElements("Fields", "Field")) {
			tableFields.add(newTableField(field));
		}
		// Runs after the declared fields, so a model that declares a system field itself keeps its
		// own definition and no duplicate is added.
		for (String[] systemField : SYSTEM_FIELDS) {
			if (getTableFieldByName(systemField[0]) == null) {
				tableFields.add(newTableField(systemFieldElement(systemField[0], systemField[1])));
			}
		}
		// Each index item keeps this table, so its Field reference is resolved by id against
		// tableFields when it is read.
		for (Element index : getChildElements("Indexes", "Index")) {
			tableIndexes.add(new TableIndex(this, index));
		}
	}

	private TableField newTableField(Element field) {
		// DataType must be a DravedorDataType constant name; an unset DataType gives "", and
		// valueOf then throws IllegalArgumentException just as it does for unknown text.
		switch (DravedorDataType.valueOf(getPropertyValue(field, "DataType"))) {
		case TypeString:  return new TableFieldString(this, field);
		case TypeLong:    return new TableFieldLong(this, field);
		case TypeDecimal: return new TableFieldDecimal(this, field);
		case TypeDate:    return new TableFieldDate(this, field);
		case TypeEnum:    return new TableFieldEnum(this, field);
		// Every other type, for example TypeTime or TypeComponent, gets the general complex field.
		default:          return new TableFieldComplex(this, field);
		}
	}

	/**
	 * Builds the same Properties/Property/Name/Value shape that the getters read, with the id and
	 * Name both set to the field name and DataType set to the given type.
	 */
	private static Element systemFieldElement(String name, String dataType) {
		Element field = DocumentHelper.createElement("Field");
		field.addAttribute("id", name);
		Element properties = field.addElement("Properties");
		Element property = properties.addElement("Property");
		property.addElement("Name").setText("Name");
		property.addElement("Value").setText(name);
		property = properties.addElement("Property");
		property.addElement("Name").setText("DataType");
		property.addElement("Value").setText(dataType);
		return field;
	}

	public GOT_Property_RecordCM getRecordCM() {
		// Empty gives null.
		return getEnumValue(GOT_Property_RecordCM.class, "RecordCM");
	}

	public GOT_Property_TableType getTableType() {
		return getEnumValue(GOT_Property_TableType.class, "TableType");
	}

	public boolean isTemporary() {
		return getBooleanValue("Temporary");
	}

	public List<TableField> getTableFields() {
		// Returns the live list, system fields included.
		return tableFields;
	}

	/**
	 * 按字段名查找，找不到时为null
	 */
	public TableField getTableFieldByName(String fieldName) {
		for (TableField tableField : tableFields) {
			// Compares against the Name property, which is never null, so a null fieldName finds
			// nothing.
			if (tableField.getName().equals(fieldName)) {
				return tableField;
			}
		}
		return null;
	}

	/**
	 * 按字段id查找，找不到时为null
	 */
	public TableField getTableField(String fieldId) {
		// Matches on the id attribute; system fields have an id equal to their name.
		return findById(tableFields, fieldId);
	}

	/**
	 * 按索引id查找，找不到时为null
	 */
	TableIndex getTableIndex(String indexId) {
		// Package-private; FormDataSourceRoot uses it to resolve its default order-by index.
		return findById(tableIndexes, indexId);
	}

	/**
	 * 表字段
	 */
	public static class TableField extends GOT_Node {

		/**
		 * Owning table, so callers can get from a field back to its table.
		 */
		private final GOT_Table table;

		TableField(GOT_Table table, Element element) {
			super(element);
			this.table = table;
		}

		public GOT_Table getTable() {
			return table;
		}

		public DravedorDataType getDravedorDataType() {
			// Parsed from the DataType text on each call, under the same exact-name rule used at
			// construction.
			return DravedorDataType.valueOf(getPropertyValue("DataType"));
		}
	}

	/**
	 * 带默认值、非空、扩展类型和关联字段的字段
	 */
	public static class TableFieldComplex extends TableField {

		TableFieldComplex(GOT_Table table, Element element) {
			super(table, element);
		}

		public String getDefaultValue() {
			return getPropertyValue("DefaultValue");
		}

		public boolean getNotNull() {
			// An unset NotNull reads as false.
			return getBooleanValue("NotNull");
		}

		/**
		 * 扩展数据类型，基本类型时为null
		 */
		public GOT_Entity getExtendsEntity() {
			// Resolved through GOTManager from the ExtendsDataType refentityid; which class the
			// entity has depends on what the manager returns.
			return getRefEntity("ExtendsDataType");
		}

		/**
		 * 此字段关联的另一表的字段，无关联时为null
		 */
		public TableField getRelatedField() {
			// Precondition: the referenced table must exist in GOTManager.
			return getRefTableField("RelatedField");
		}
	}

	public static class TableFieldString extends TableFieldComplex {

		TableFieldString(GOT_Table table, Element element) {
			super(table, element);
		}

		public boolean isNotNull() {
			// Same value as getNotNull.
			return getNotNull();
		}

		public int getStringSize() {
			// An unset size reads as 0.
			return getIntValue("StringSize");
		}
	}

	public static class TableFieldLong extends TableFieldComplex {

		TableFieldLong(GOT_Table table, Element element) {
			super(table, element);
		}
	}

	public static class TableFieldDecimal extends TableFieldComplex {

		TableFieldDecimal(GOT_Table table, Element element) {
			super(table, element);
		}

		public int getNumOfDecimals() {
			// An unset value reads as 0.
			return getIntValue("NumOfDecimals");
		}
	}

	public static class TableFieldDate extends TableFieldComplex {

		TableFieldDate(GOT_Table table, Element element) {
			super(table, element);
		}
	}

	public static class TableFieldEnum extends TableFieldComplex {

		TableFieldEnum(GOT_Table table, Element element) {
			super(table, element);
		}

		/**
		 * 字段的枚举
		 */
		@Override
		public GOT_Entity getExtendsEntity() {
			// Enum fields keep their enum in EnumType rather than ExtendsDataType, so this
			// override lets callers use getExtendsEntity for every field type.
			return getRefEntity("EnumType");
		}
	}

	/**
	 * 表索引
	 */
	public static class TableIndex extends GOT_Node {

		/**
		 * Items in model order.
		 */
		private final List<TableIndexItem> indexItems = new ArrayList<TableIndexItem>();

		TableIndex(GOT_Table table, Element element) {
			super(element);
			for (Element item : getChildElements("IndexItems", "IndexItem")) {
				// Every item shares the owning table for its field lookup.
				indexItems.add(new TableIndexItem(table, item));
			}
		}

		public List<TableIndexItem> getIndexItems() {
			return indexItems;
		}

		public static class TableIndexItem extends GOT_Node {

			private final GOT_Table table;

			TableIndexItem(GOT_Table table, Element element) {
				super(element);
				this.table = table;
			}

			public TableField getRefTableField() {
				// Searches this table only, by the Field property's refinnerid; any refentityid is
				// ignored, and the refinnerid must be set.
				return table.getTableField(getRefInnerId("Field"));
			}

			public String getArrayItem() {
				// The trimmed ArrayItem text, or "" when unset.
				return getPropertyValue("ArrayItem");
			}

			/**
			 * 未设置时为ASC
			 */
			public GOT_Property_SortOrder getSortOrder() {
				GOT_Property_SortOrder sortOrder = getEnumValue(GOT_Property_SortOrder.class, "SortOrder");
				// Example: no SortOrder property gives ASC, and "DESC" gives DESC.
				return sortOrder == null ? GOT_Property_SortOrder.ASC : sortOrder;
			}
		}
	}
}
