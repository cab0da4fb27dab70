/*
 * Base for per-form data source classes. The constructor parses the subclass name to find the form
 * and data source node in the GOT model. It copies the node's ids, table, alias and join type, and
 * collects the class's dataMethod_ methods. The do* methods give default answers to client
 * commands: creating, saving, deleting and restoring records, field edits, tips, main-form
 * navigation and lookups. Records may arrive as maps and are converted to the table's layered
 * record class first. The lookup path builds or reuses a QueryTable, turns it into HQL through
 * QueryBuilder, and fills a FormDataSourceGroupResult page.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Property_TableType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryOrderByItem;
import dravedor.erp.gotmodel.query.QueryOrderByType;
import dravedor.erp.gotmodel.query.QueryRelation1N;
import dravedor.erp.gotmodel.query.QueryRelationJoinMode;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryTableStatus;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DatabaseHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;
import dravedor.erp.gotmodel.table.GOTDravedorSession;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 窗体数据源（Form_窗体_DataSource_数据源类的基类）：数据源的表、别名、连接源和连接类型，
 * 以及FormDataSourceGroup各命令的默认处理，数据源类可重写。
 */
public abstract class FormDataSource
{
	// 连接源，根数据源为null
	public FormDataSource joinSource;
	/**
	 * Not set in this class.
	 */
	public QueryTable queryTable;
	/**
	 * Taken from the form entity in the constructor.
	 */
	public String formId;
	// 数据源节点的id
	public String id;
	/**
	 * Later used to fetch the GOT_Table again for the temp and aggregate checks.
	 */
	public String tableId;
	public String tableName;
	/**
	 * Same as the data source node's name. FormDataSources uses it as the group alias.
	 */
	public String alias;
	// 根数据源为""，连接数据源为连接类型的名称（Passive、InnerJoin等）
	public String joinType;
	// 本类的dataMethod_方法，查询结果的每行调用
	public List<String> listDataMethods = new ArrayList<String>();

	/**
	 * True only for the form's root data source node.
	 */
	private boolean main;

	/**
	 * 按类名Form_窗体_DataSource_数据源从窗体模型取得数据源的信息
	 */
	public FormDataSource()
	{
		// For Form_SalesOrder_DataSource_Lines this gives formName "SalesOrder" and dataSourceName
		// "Lines". lastIndexOf makes the last "_DataSource_" the split point.
		String className = getClass().getSimpleName();
		int index = className.lastIndexOf("_DataSource_");
		String formName = className.substring("Form_".length(), index);
		String dataSourceName = className.substring(index + "_DataSource_".length());
		String solution = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityHostingSolution(getClass());
		// A class hosted in a solution looks up "solution.SalesOrder", because solution form names
		// carry that prefix.
		if (solution != null)
			formName = solution + "." + formName;

		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, formName);
		GOT_Form.FormDataSource node = null;
		// The loop doesn't stop at the first match, so if two nodes share a name the last one
		// wins.
		for (GOT_Form.FormDataSource formDataSource : form.getFormDataSources())
		{
			if (dataSourceName.equals(formDataSource.getName()))
				node = formDataSource;
		}
		// A misnamed subclass fails here rather than leaving the fields half filled.
		if (node == null)
			throw new ERPException(ERPExceptionType.WARN, String.format("窗体%s中没有数据源%s", formName, dataSourceName));

		formId = form.getId();
		id = node.getId();
		alias = node.getName();
		tableId = node.getRefTable().getId();
		tableName = node.getRefTable().getName();
		main = node instanceof GOT_Form.FormDataSourceRoot;
		// Any non-root node is cast to a join node, and the join type's enum name is stored.
		joinType = main ? "" : ((GOT_Form.FormDataSourceJoin) node).getJoinType().name();
		// getMethods lists only public methods, inherited ones included. A dataMethod_ must be
		// public to be picked up.
		for (Method method : getClass().getMethods())
		{
			if (method.getName().startsWith("dataMethod_"))
				listDataMethods.add(method.getName());
		}
	}

	/**
	 * 根数据源为主数据源，其查询按表的默认排序索引排序
	 */
	public boolean isMain()
	{
		return main;
	}

	public boolean isTempTable()
	{
		// The table is fetched from the GOTManager by tableId on every call rather than stored.
		return getTable().isTemporary();
	}

	public boolean isAggregateTable()
	{
		return getTable().getTableType() == GOT_Property_TableType.Aggregate;
	}

	/**
	 * 表对应的记录类（最上层的类）
	 */
	@SuppressWarnings("unchecked")
	public Class<? extends DravedorRecord> getTableClass()
	{
		// The locator returns a bare class for the table name, and the cast assumes it is a record
		// class.
		return (Class<? extends DravedorRecord>) ObjectContainer.getInstance(LayerClassLocator.class)
				.getLayerClass(LayerClassType.Table, tableName);
	}

	/**
	 * 新建：初始化的新记录
	 */
	public Object doRecordNew(CommandArg commandArg, FormDataSourceGroupArg arg, CommandResult commandResult)
	{
		// A layered instance is created so an upper layer's subclass is used, then init gives the
		// record its defaults.
		DravedorRecord record = ObjectContainer.newLayeredInstance(getTableClass());
		record.init();
		return record;
	}

	/**
	 * 保存：未保存过的记录（recVersion为-1）插入，否则更新
	 */
	public Object doRecordSave(CommandArg commandArg, Object record, CommandResult commandResult)
	{
		DravedorRecord dravedorRecord = castRecord(record);
		// A recVersion of -1 marks a record never stored. Any other version takes the update path.
		if (dravedorRecord.getRecVersion() == -1)
		{
			dravedorRecord.insert();
		}
		else
		{
			// The record is registered with the current session before update, so the session
			// tracks it as an update.
			GOTDravedorSession.current().registerInstanceForUpdate(dravedorRecord);
			dravedorRecord.update();
		}
		return dravedorRecord;
	}

	/**
	 * 删除记录
	 */
	public Object doRecordDelete(CommandArg commandArg, Object record, CommandResult commandResult)
	{
		DravedorRecord dravedorRecord = castRecord(record);
		// Registration comes before delete, matching the update path in doRecordSave.
		GOTDravedorSession.current().registerInstanceForUpdate(dravedorRecord);
		dravedorRecord.delete();
		return dravedorRecord;
	}

	/**
	 * 恢复：按recId重新读取记录，已不存在时为null
	 */
	public Object doRecordRestore(Object record)
	{
		// Only recId is sent. The HQL reads the mapped entity for this table, limited to one row
		// starting at 0.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("recId", castRecord(record).getRecId());
		List<?> list = (List<?>) DAOHelper.getList("from " + MappingUtils.getMappingEntityName(tableName)
				+ " where recId = :recId", params, 0, 1);
		// Null tells the caller that the record has been deleted since it was loaded.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 字段修改：按字段属性格式化后设置字段值，返回记录
	 */
	public Object doFieldModified(CommandArg commandArg, String editorName, String fieldName, Object oldValue,
			Object newValue, Object record, CommandResult commandResult)
	{
		DravedorRecord dravedorRecord = castRecord(record);
		// Field formatting is switched on before the value is set, so the new value is formatted
		// by the field's properties.
		dravedorRecord.doOpenFieldFormat();
		DravedorRecordHelper.setFieldValue(dravedorRecord, fieldName, newValue);
		return dravedorRecord;
	}

	/**
	 * 查询执行前的回调，可修改queryTable
	 */
	public void beforeExecuteQuery(CommandArg arg, QueryTable queryTable)
	{
	}

	/**
	 * 查询执行后的回调，返回交给客户端的任务
	 */
	public CommandResult afterExecuteQuery(CommandArg arg, List<?> dataResult)
	{
		// The default adds no client tasks.
		return new CommandResult();
	}

	/**
	 * 字段的提示：字段标签
	 */
	public String doDataTip(String fieldName, CommandArg arg)
	{
		return GOTHelper.getTableFieldLabel(tableName, fieldName);
	}

	/**
	 * 打开查找：无附加任务，客户端打开字段的标准查找（doLookup）
	 */
	public CommandResult doOpenLookup(String fieldName, CommandArg arg)
	{
		return new CommandResult();
	}

	/**
	 * 打开字段的主表窗体：字段所关联的表及其字段，字段无关联时为null
	 */
	public OpenMainFormArg doMainForm(String fieldName, CommandArg commandArg, OpenMainFormArg openMainFormArg)
	{
		// A field without a related table yields null, and the caller then has no main form to
		// open.
		GOT_Table.TableField relatedField = getRelatedField(tableName, fieldName);
		if (relatedField == null)
			return null;
		// A caller's argument object is filled in place when given, otherwise a fresh one is made.
		if (openMainFormArg == null)
			openMainFormArg = new OpenMainFormArg();
		openMainFormArg.tableName = relatedField.getTable().getName();
		openMainFormArg.fieldName = relatedField.getName();
		return openMainFormArg;
	}

	/**
	 * 查找：查询字段所关联的表（queryObject为空时按关联字段排序），filterFieldName有值时按baseFilter过滤
	 */
	public FormDataSourceGroupResult doLookup(CommandArg arg, String fieldName, String filterFieldName, String baseFilter,
			Map<?, ?> baseRecord, Object queryObject, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst)
	{
		// The client may send its own query object. Only when that converts to null is the default
		// lookup on the related table built.
		QueryTable lookupQueryTable = QueryBuilder.getQueryTableFromObject(queryObject);
		if (lookupQueryTable == null)
			lookupQueryTable = createLookupQueryTable(tableName, fieldName);
		// The filter applies only when both the filter field and the filter value are non-blank.
		if (!StringHelper.isBlank(filterFieldName) && !StringHelper.isBlank(baseFilter))
			lookupQueryTable.createWhereItem(filterFieldName).setValue(baseFilter);

		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		// The alias list holds just the lookup table, since a lookup result covers one table.
		result.groupAlias = lookupQueryTable.aliasName;
		result.aliasList = new ArrayList<String>();
		result.aliasList.add(lookupQueryTable.aliasName);
		// Paging follows fillResultByExecuteQuery. The last argument is always false here.
		result.fillResultByExecuteQuery(QueryBuilder.createQueryHqlObject(lookupQueryTable), dataPaging, startIndex,
				pageSize, fromFirst, false);
		return result;
	}

	/**
	 * 刷新查找：按baseTableName表的字段重新查找，从第一行起
	 */
	public FormDataSourceGroupResult doLookupRefresh(CommandArg arg, String baseTableName, DravedorRecord baseRecord,
			String filterFieldName, String baseFilter, QueryTable queryTable, String fieldName, boolean dataPaging,
			int pageSize)
	{
		// The default query is built from baseTableName's field, which may differ from this data
		// source's own table.
		if (queryTable == null)
			queryTable = createLookupQueryTable(baseTableName, fieldName);
		// Start index 0 with fromFirst gives rows 0 to pageSize-1 when paging, e.g. the first 20
		// rows for pageSize 20.
		return doLookup(arg, fieldName, filterFieldName, baseFilter, null, queryTable, dataPaging, 0, pageSize, true);
	}

	/**
	 * 字段所关联表的查询，按关联字段升序
	 */
	private static QueryTable createLookupQueryTable(String baseTableName, String fieldName)
	{
		// Fields without a related table can't be looked up, so this throws a WARN-type exception
		// instead of returning null.
		GOT_Table.TableField relatedField = getRelatedField(baseTableName, fieldName);
		if (relatedField == null)
			throw new ERPException(ERPExceptionType.WARN, String.format("%s字段没有关联的表，无法查找", fieldName));
		GOT_Table relatedTable = relatedField.getTable();
		QueryTable queryTable = new QueryTable();
		queryTable.tableId = relatedTable.getId();
		queryTable.tableName = relatedTable.getName();
		queryTable.dbTableName = DatabaseHelper.getTableName(relatedTable.getName());
		queryTable.aliasName = relatedTable.getName();
		queryTable.isTempTable = relatedTable.isTemporary();
		// The query table is marked open and output so its rows are returned, with no join and a
		// many-to-one relation.
		queryTable.status = QueryTableStatus.Open;
		queryTable.output = true;
		queryTable.relationJoinMode = QueryRelationJoinMode.None;
		queryTable.relation1N = QueryRelation1N.ManyToOne;

		// A single ascending sort on the related field, by both model name and database name.
		QueryOrderByItem orderBy = new QueryOrderByItem();
		orderBy.tableId = relatedTable.getId();
		orderBy.fieldId = relatedField.getId();
		orderBy.fieldName = relatedField.getName();
		orderBy.dbFieldName = DatabaseHelper.getFieldName(relatedField.getName());
		orderBy.fieldType = relatedField.getDravedorDataType();
		orderBy.orderBy = QueryOrderByType.ASC;
		queryTable.queryOrderBy.add(orderBy);
		return queryTable;
	}

	private static GOT_Table.TableField getRelatedField(String baseTableName, String fieldName)
	{
		GOT_Table.TableField tableField = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, baseTableName).getTableFieldByName(fieldName);
		// Only complex table fields carry a relation. Any other field, or an unknown one (null),
		// gives null.
		if (!(tableField instanceof GOT_Table.TableFieldComplex))
			return null;
		return ((GOT_Table.TableFieldComplex) tableField).getRelatedField();
	}

	private GOT_Table getTable()
	{
		return ObjectContainer.getInstance(GOTManager.class).getTable(tableId);
	}

	/**
	 * 客户端的记录为Map，按表的记录类构造
	 */
	@SuppressWarnings("unchecked")
	private DravedorRecord castRecord(Object record)
	{
		// Server-side records pass through unchanged.
		if (record instanceof DravedorRecord)
			return (DravedorRecord) record;
		// Client maps are turned into the table's record class without running field formatting.
		return DravedorRecordHelper.castRecordWithoutDoFieldFormat((Map<String, Object>) record, getTableClass());
	}
}
