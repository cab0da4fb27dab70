/*
 * Wraps a form model element and turns each DataSources/DataSource child into a root or join data
 * source at construction, keeping model order. Each data source parses its Relations/RelationItem
 * children into typed relation items chosen by their type attribute. A join data source keeps a
 * back-reference to the form, so its JoinSource refinnerid is resolved against the form's list
 * only when getJoinSource is called; a join may therefore name a data source declared after it.
 * Table and field references are resolved through GOT_Node, which asks GOTManager for entities.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.tools.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 窗体：数据源及其关联关系。
 */
public class GOT_Form extends GOT_Entity {

	private final List<FormDataSource> formDataSources = new ArrayList<FormDataSource>();

	public GOT_Form(Element element) {
		super(element);
		for (Element dataSource : getChildElements("DataSources", "DataSource")) {
			// 没有连接源（JoinSource的refinnerid）的数据源是根数据源
			Element joinSource = getProperty(dataSource, "JoinSource");
			// A JoinSource property whose refinnerid is blank is treated the same as having no
			// JoinSource, so the data source becomes a root.
			if (joinSource == null || StringHelper.isBlank(joinSource.attributeValue("refinnerid"))) {
				formDataSources.add(new FormDataSourceRoot(dataSource));
			} else {
				// The join only stores the form reference here; the lookup happens later in
				// getJoinSource, after every data source has been added.
				formDataSources.add(new FormDataSourceJoin(this, dataSource));
			}
		}
	}

	/**
	 * 全部数据源，按模型中的顺序
	 */
	public List<FormDataSource> getFormDataSources() {
		// Returns the live list, so changes made by callers affect later lookups by id.
		return formDataSources;
	}

	/**
	 * 按数据源id查找，找不到时为null
	 */
	public FormDataSource getFormDataSource(String dataSourceId) {
		// Matches on the id attribute through findById, which calls equals on the id, so a null id
		// throws NullPointerException; joins only ever pass a non-blank refinnerid.
		return findById(formDataSources, dataSourceId);
	}

	/**
	 * 窗体数据源
	 */
	public static class FormDataSource extends GOT_Node {

		private final List<FormDataSourceRelation.FormDataSourceRelationItem> relationItems =
				new ArrayList<FormDataSourceRelation.FormDataSourceRelationItem>();

		/**
		 * Relation items are built once here; an unknown or missing type attribute falls back to
		 * the plain FormDataSourceRelationItem, which has no field or value accessors.
		 */
		FormDataSource(Element element) {
			super(element);
			for (Element item : getChildElements("Relations", "RelationItem")) {
				String type = item.attributeValue("type");
				if ("Normal".equals(type)) {
					relationItems.add(new FormDataSourceRelation.FormDataSourceRelationItemNormal(item));
				} else if ("Fixed".equals(type)) {
					relationItems.add(new FormDataSourceRelation.FormDataSourceRelationItemFixed(item));
				} else if ("ParentFixed".equals(type)) {
					relationItems.add(new FormDataSourceRelation.FormDataSourceRelationItemParentFixed(item));
				} else {
					relationItems.add(new FormDataSourceRelation.FormDataSourceRelationItem(item));
				}
			}
		}

		/**
		 * 数据源的表
		 */
		public GOT_Table getRefTable() {
			// Returns null when the Table property has no refentityid; otherwise the cast expects
			// GOTManager to return a GOT_Table for that id.
			return (GOT_Table) getRefEntity("Table");
		}

		public List<FormDataSourceRelation.FormDataSourceRelationItem> getFormDataSourceRelationItems() {
			return relationItems;
		}

		/**
		 * 数据源的关联关系，RelationItem的type属性为Normal、Fixed或ParentFixed
		 */
		public static class FormDataSourceRelation {

			public static class FormDataSourceRelationItem extends GOT_Node {

				FormDataSourceRelationItem(Element element) {
					super(element);
				}
			}

			/**
			 * 本表字段等于上级数据源的字段
			 */
			public static class FormDataSourceRelationItemNormal extends FormDataSourceRelationItem {

				FormDataSourceRelationItemNormal(Element element) {
					super(element);
				}

				/**
				 * This data source's own field, named by the Field property's refentityid and
				 * refinnerid pair.
				 */
				public GOT_Table.TableField getRefTableField() {
					return getRefTableField("Field");
				}

				/**
				 * The field on the upper data source, named by the ParentField property.
				 */
				public GOT_Table.TableField getRefParentTableField() {
					return getRefTableField("ParentField");
				}
			}

			/**
			 * 本表字段等于常量
			 */
			public static class FormDataSourceRelationItemFixed extends FormDataSourceRelationItem {

				FormDataSourceRelationItemFixed(Element element) {
					super(element);
				}

				public GOT_Table.TableField getRefTableField() {
					return getRefTableField("Field");
				}

				public String getValue() {
					// The trimmed Value text, or "" when unset.
					return getPropertyValue("Value");
				}
			}

			/**
			 * 上级数据源的字段等于常量
			 */
			public static class FormDataSourceRelationItemParentFixed extends FormDataSourceRelationItem {

				FormDataSourceRelationItemParentFixed(Element element) {
					super(element);
				}

				public GOT_Table.TableField getRefParentTableField() {
					return getRefTableField("ParentField");
				}

				public String getValue() {
					// The trimmed constant compared with the parent field, or "" when unset.
					return getPropertyValue("Value");
				}
			}
		}
	}

	/**
	 * 根数据源
	 */
	public static class FormDataSourceRoot extends FormDataSource {

		FormDataSourceRoot(Element element) {
			super(element);
		}

		public boolean isReverse() {
			// Uses Boolean.parseBoolean, so anything but a case-insensitive "true", including an
			// unset value, gives false.
			return getBooleanValue("Reverse");
		}

		/**
		 * 默认排序的索引（refentityid为表id，refinnerid为索引id）
		 */
		public GOT_Table.TableIndex getDefaultOrderByRefTableIndex() {
			// Both ids come from the same DefaultOrderBy property: the table from refentityid and
			// the index from refinnerid.
			GOT_Table table = (GOT_Table) getRefEntity("DefaultOrderBy");
			// No referenced table gives null, and so does an index id that the table does not
			// hold.
			return table == null ? null : table.getTableIndex(getRefInnerId("DefaultOrderBy"));
		}
	}

	/**
	 * 连接数据源
	 */
	public static class FormDataSourceJoin extends FormDataSource {

		/**
		 * Owning form, used to resolve the join source by id.
		 */
		private final GOT_Form form;

		FormDataSourceJoin(GOT_Form form, Element element) {
			super(element);
			this.form = form;
		}

		/**
		 * 连接源：JoinSource的refinnerid为其id
		 */
		public FormDataSource getJoinSource() {
			// Resolved against the form's current list on every call; gives null if no data source
			// has that id.
			return form.getFormDataSource(getRefInnerId("JoinSource"));
		}

		public GOT_Property_JoinType getJoinType() {
			// Empty gives null; any other text must equal a constant name exactly, or Enum.valueOf
			// throws IllegalArgumentException.
			return getEnumValue(GOT_Property_JoinType.class, "JoinType");
		}
	}
}
