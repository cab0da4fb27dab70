/*
 * Builds and runs the query for one group of form data sources, and passes record commands (new,
 * save, delete, restore, field change, lookup) to the group's main source, wrapping each outcome
 * in a FormDataSourceGroupResult. initQueryTable walks the sources outward from mainSource,
 * creates one QueryTable per source and nests joined sources as queryJoins. fixRelationParent and
 * initAliasList read that tree, so they only work after it is built. executeQuery takes the query
 * tree from the caller, lets MixedService and mainSource adjust it, builds the HQL and fills rows,
 * and can add computed columns to each row through reflected extension methods.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.CommandTask;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation;
import dravedor.erp.gotmodel.gotnode.GOT_Property_JoinType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryAggregationType;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryOrderByItem;
import dravedor.erp.gotmodel.query.QueryOrderByType;
import dravedor.erp.gotmodel.query.QueryParentProperty;
import dravedor.erp.gotmodel.query.QueryRelation1N;
import dravedor.erp.gotmodel.query.QueryRelationItem;
import dravedor.erp.gotmodel.query.QueryRelationJoinMode;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryTableStatus;
import dravedor.erp.gotmodel.services.MixedService;
import dravedor.erp.gotmodel.table.DatabaseHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;
import dravedor.erp.gotmodel.table.RecordUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 表单数据源分组
 * 用于生成查询，并执行查询、新建、保存、删除等动作
 */
public class FormDataSourceGroup
{
	QueryTable baseQueryTable;
	
	/**
	 * Root source of the group. initQueryTable starts from it, and every record, lookup and query
	 * command is delegated to it.
	 */
	public FormDataSource mainSource;

	/**
	 * All sources of the group. initQueryTable scans this list for sources whose joinSource is the
	 * one being built, so the order here sets the order of queryJoins.
	 */
	public ArrayList<FormDataSource> sources = new ArrayList<FormDataSource>();
	
	// 数据源分组的别名
	public String groupAlias;

	public String linkType; // 连接的类型
	/**
	 * Owning collection. executeQuery reads its form and hands it to MixedService.
	 */
	public FormDataSources formDataSources;
	
	// 连接的数据源分组
	public FormDataSourceGroup linkGroup;
	
	/**
	 * Root of the query tree built by initQueryTable(). It is null until then, and
	 * fixRelationParent and initAliasList read it without a null check.
	 */
	public QueryTable queryTable;
	
	// 用于存储返回数据List中的表名顺序
	public ArrayList<String> aliasList;

	
	/**
	 * Rebuilds the whole tree from mainSource with no parent. This also replaces the queryTable
	 * stored on every source reached.
	 */
	public void initQueryTable()
	{
		queryTable = initQueryTable(mainSource, null);
	}
	
	// 当queryTable没有父关系时，以mainSource的joinSource对应的queryTable作为父关系
	public void fixRelationParent()
	{
		// Only fills in a missing parent, so a parent set while building is kept. The join
		// source's queryTable must already exist; if it is null, nothing is linked.
		if (queryTable.parentProperty == null)
		{
			if (mainSource.joinSource != null)
			{
				QueryTable qt = mainSource.joinSource.queryTable;
				if (qt != null)
					queryTable.parentProperty = new QueryParentProperty(qt);
			}
			else
			{
				queryTable.parentProperty = null;
			}
		}
	}

	// 初始化数据列表查询的字段别名列表
	public final void initAliasList()
	{
		// A fresh list on each call, so repeated calls don't pile up duplicate aliases.
		aliasList = new ArrayList<String>();
		setAliasList(aliasList, queryTable);
	}
	
	/**
	 * Depth-first, pre-order: a table's alias comes before the aliases of its joins. A table whose
	 * output is false is skipped along with its whole subtree. For root A, B joined under A by
	 * InnerJoin and C joined under B by ExistJoin, the list is [A, B].
	 */
	private void setAliasList(ArrayList<String> list, QueryTable queryTable)
	{
		if (queryTable.output)
		{
			list.add(queryTable.aliasName);

			if (queryTable.queryJoins!=null)
			{
				for(QueryTable qt : queryTable.queryJoins)
				{
					setAliasList(list,qt);
				}
			}
		}
	}
	
	/**
	 * Recursive builder: creates a new QueryTable for fds, stores it on fds, links it to parent,
	 * then recurses into the sources joined to fds. All settings come from the form metadata that
	 * GOTManager returns for fds.formId and fds.id.
	 */
	private QueryTable initQueryTable(FormDataSource fds, QueryTable parent)
	{
		fds.queryTable = new QueryTable();

		fds.queryTable.tableId = fds.tableId;
		fds.queryTable.tableName = fds.tableName;
		fds.queryTable.dbTableName = DatabaseHelper.getTableName(fds.tableName);
		fds.queryTable.aliasName = fds.alias;
		fds.queryTable.isTempTable = fds.isTempTable();
		fds.queryTable.status = QueryTableStatus.Open;
		
		// The form node for this source. Whether it is a root or a join node decides output and
		// ordering below.
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(fds.formId);
		GOT_Form.FormDataSource formDataSourceNode = form.getFormDataSource(fds.id);

		// 1、设置output
		// FormDataSourceRoot都输出，连接数据源根据JoinType来判断
		if (formDataSourceNode instanceof GOT_Form.FormDataSourceRoot)
		{
			fds.queryTable.output = true;
		}
		else
		{
			// Any node that is not a root is cast to a join node. Only InnerJoin and LeftJoin
			// joins add columns to the output.
			GOT_Form.FormDataSourceJoin formDataSourceJoin = (GOT_Form.FormDataSourceJoin)formDataSourceNode;
			if (formDataSourceJoin.getJoinType() == GOT_Property_JoinType.InnerJoin || formDataSourceJoin.getJoinType() == GOT_Property_JoinType.LeftJoin)
				fds.queryTable.output = true;
			else
				fds.queryTable.output = false;
		}

		// 2、设置queryOrderBy
		if (fds.isMain())
		{
			// A main source is expected to be a root node, otherwise this cast throws
			// ClassCastException.
			GOT_Form.FormDataSourceRoot formDataSourceRoot = (GOT_Form.FormDataSourceRoot)formDataSourceNode;
			
			boolean reverse = formDataSourceRoot.isReverse();
	
			GOT_Table refTable = formDataSourceRoot.getRefTable();
			// Sorting comes from the default index of the referenced table: one order item per
			// index field, in index order.
			GOT_Table.TableIndex defaultOrderBy = formDataSourceRoot.getDefaultOrderByRefTableIndex();
			
			List<GOT_Table.TableIndex.TableIndexItem> indexItems = defaultOrderBy.getIndexItems();
			for (GOT_Table.TableIndex.TableIndexItem tableIndexItem : indexItems)
			{
				GOT_Table.TableField refTableField = tableIndexItem.getRefTableField();
				
				QueryOrderByItem qobi = new QueryOrderByItem();
				qobi.tableId = refTable.getId();
				qobi.fieldId = refTableField.getId();
				String arrayItem = tableIndexItem.getArrayItem();
				// An array element is addressed as field.item, e.g. field Dim with item 2 gives
				// Dim.2. The database field name is derived from that combined name.
				if (StringUtils.isNotBlank(arrayItem))
					qobi.fieldName = refTableField.getName() + "." + arrayItem;
				else
					qobi.fieldName = refTableField.getName();
				qobi.dbFieldName = DatabaseHelper.getFieldName(qobi.fieldName);
				qobi.fieldType = getFieldType(qobi.tableId, qobi.fieldId);
				
				// The enum constant's name is compared, so any order other than DESC counts as
				// ascending. reverse flips every item: DESC with reverse gives ASC, and ASC with
				// reverse gives DESC.
				String sortOrder = tableIndexItem.getSortOrder().name();
				if ("DESC".equals(sortOrder))
				{
					if (reverse)
						qobi.orderBy = QueryOrderByType.ASC;
					else
						qobi.orderBy = QueryOrderByType.DESC;
				}
				else
				{// 其他情况默认为ASC
					if (reverse)
						qobi.orderBy = QueryOrderByType.DESC;
					else
						qobi.orderBy = QueryOrderByType.ASC;
				}
				
				fds.queryTable.queryOrderBy.add(qobi);
			}
		}
		
		// 3、设置relationJoinMode
		String joinType = fds.joinType;
		// Empty, Passive, Delayed and Active become None. Any other string must match a
		// QueryRelationJoinMode constant exactly, or valueOf throws IllegalArgumentException. A
		// null joinType makes valueOf throw NullPointerException.
		if ("".equals(joinType)
				|| "Passive".equals(joinType)
				|| "Delayed".equals(joinType)
				|| "Active".equals(joinType))
		{
			joinType = "None";
		}
		fds.queryTable.relationJoinMode = QueryRelationJoinMode.valueOf(joinType);
	
		// 4、设置relation1N及parentProperty
		if (fds.queryTable.relationJoinMode == QueryRelationJoinMode.None
				|| fds.queryTable.relationJoinMode == QueryRelationJoinMode.InnerJoin
				|| fds.queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin)
		{
			// None, InnerJoin and LeftJoin read one related row per row. The two exist modes test
			// the other side as one-to-many.
			fds.queryTable.relation1N = QueryRelation1N.ManyToOne;
		}
		else if (fds.queryTable.relationJoinMode == QueryRelationJoinMode.ExistJoin
				|| fds.queryTable.relationJoinMode == QueryRelationJoinMode.NotExistJoin)
		{
			fds.queryTable.relation1N = QueryRelation1N.OneToMany;
		}
		else
		{
			throw new ERPException(ERPExceptionType.WARN, "QueryRelationJoinMode未定义");
		}
		
		// The root gets no parent here; fixRelationParent may attach one later.
		if (parent == null)
			fds.queryTable.parentProperty = null;
		else
			fds.queryTable.parentProperty = new QueryParentProperty(parent);
		
		// 5、设置关联关系Create queryRelations
		List<FormDataSourceRelation.FormDataSourceRelationItem> formDataSourceRelationItems = formDataSourceNode.getFormDataSourceRelationItems();
		for (FormDataSourceRelation.FormDataSourceRelationItem formDataSourceRelationItem : formDataSourceRelationItems)
		{
			QueryRelationItem item = new QueryRelationItem();
			// The item is added first and then filled by the branch that matches the relation
			// type.
			fds.queryTable.queryRelations.add(item);
			
			if (formDataSourceRelationItem instanceof FormDataSourceRelation.FormDataSourceRelationItemNormal)
			{
				FormDataSourceRelation.FormDataSourceRelationItemNormal formDataSourceRelationItemNormal = (FormDataSourceRelation.FormDataSourceRelationItemNormal)formDataSourceRelationItem;
				
				// Normal relation: a field of this table is paired with a field of the parent
				// table, so both value slots stay empty.
				GOT_Table.TableField refTableField = formDataSourceRelationItemNormal.getRefTableField();
				item.tableId = refTableField.getTable().getId();
				item.fieldId = refTableField.getId();
				item.fieldType = getFieldType(item.tableId, item.fieldId);
				item.fieldName = refTableField.getName();
				item.dbFieldName = DatabaseHelper.getFieldName(item.fieldName);
				item.fieldValue = "";
				
				GOT_Table.TableField parentTableField = formDataSourceRelationItemNormal.getRefParentTableField();
				item.relatedTableId = parentTableField.getTable().getId();
				item.relatedFieldId = parentTableField.getId();
				item.relatedFieldName = parentTableField.getName();
				item.relatedFieldValue = "";
			}
			else if (formDataSourceRelationItem instanceof FormDataSourceRelation.FormDataSourceRelationItemFixed)
			{
				// Fixed relation: a field of this table is compared with a constant from the
				// metadata, and every related slot is blanked.
				FormDataSourceRelation.FormDataSourceRelationItemFixed formDataSourceRelationItemFixed = (FormDataSourceRelation.FormDataSourceRelationItemFixed)formDataSourceRelationItem;
				
				GOT_Table.TableField refTableField = formDataSourceRelationItemFixed.getRefTableField();
				item.tableId = refTableField.getTable().getId();
				item.fieldId = refTableField.getId();
				item.fieldType = getFieldType(item.tableId, item.fieldId);
				item.fieldName = refTableField.getName();
				item.dbFieldName = DatabaseHelper.getFieldName(item.fieldName);
				item.fieldValue = formDataSourceRelationItemFixed.getValue();
				item.relatedTableId = "";
				item.relatedFieldId = "";
				item.relatedFieldName = "";
				item.relatedFieldValue = "";
			}
			else if (formDataSourceRelationItem instanceof FormDataSourceRelation.FormDataSourceRelationItemParentFixed)
			{
				// Parent-fixed relation: a constant is compared with the parent's field. The local
				// slots are blanked, and fieldType is taken from the parent field.
				FormDataSourceRelation.FormDataSourceRelationItemParentFixed formDataSourceRelationItemParentFixed = (FormDataSourceRelation.FormDataSourceRelationItemParentFixed)formDataSourceRelationItem;
				
				item.tableId = "";
				item.fieldId = "";
				item.fieldName = "";
				item.dbFieldName = "";
				item.fieldValue = "";
				
				GOT_Table.TableField parentTableField = formDataSourceRelationItemParentFixed.getRefParentTableField();
				item.relatedTableId = parentTableField.getTable().getId();
				item.relatedFieldId = parentTableField.getId();
				item.fieldType = getFieldType(item.relatedTableId, item.relatedFieldId);
				item.relatedFieldName = parentTableField.getName();
				item.relatedFieldValue = formDataSourceRelationItemParentFixed.getValue();
			}
			else
			{
				throw new ERPException(ERPExceptionType.WARN, "FormDataSourceRelationItem.@type未定义");
			}
		}

		// 驱动子节点
		for (FormDataSource s : sources)
		{
			// 只添加以fds为连接源，且连接类型为InnerJoin、ExistJoin、NotExistJoin、LeftJoin的数据源
			if (s.joinSource == fds && ("InnerJoin".equals(s.joinType) || "ExistJoin".equals(s.joinType) || "NotExistJoin".equals(s.joinType) || "LeftJoin".equals(s.joinType)))
			{
				// Recursion passes fds.queryTable as the parent. A source whose join type is
				// Passive, Delayed, Active or empty is never added to the tree, even though its
				// own mode would map to None.
				fds.queryTable.queryJoins.add(initQueryTable(s, fds.queryTable));
			}
		}
		
		return fds.queryTable;
	}
	
	// 根据tableId和fieldId，获取fieldType
	private DravedorDataType getFieldType(String tableId, String fieldId)
	{
		// Resolves the field through the GOTManager table metadata. Component fields are then
		// handled as strings.
		GOT_Table.TableField tableField = ObjectContainer.getInstance(GOTManager.class).getTable(tableId).getTableField(fieldId);
		DravedorDataType dataType = tableField.getDravedorDataType();
		
		// 组件类型按字符串类型处理
		if (dataType == DravedorDataType.TypeComponent)
			dataType = DravedorDataType.TypeString;
		
		return dataType;
	}
	
	/**
	 * Creates one record through mainSource between ttsbegin and ttscommit and reports it as a
	 * single-row result. recordCounts is 1 even when no record comes back. If mainSource throws,
	 * ttscommit is never reached.
	 */
	public final FormDataSourceGroupResult doRecordNew(CommandArg commandArg, FormDataSourceGroupArg arg)
	{
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;
		
		DravedorSession.ttsbegin();
		Object newRecord = this.mainSource.doRecordNew(commandArg, arg, result.commandResult);
		DravedorSession.ttscommit();
		
		result.dataResult = newRecord;
		if (result.dataResult == null)
		{
			result.aliasList = null;
		}
		else
		{
			List<Object> listResult = new ArrayList<Object>();
			listResult.add(result.dataResult);
			
			// The alias list is worked out from the shape of the new record (see getAliasList).
			result.aliasList = getAliasList(listResult, result.groupAlias);
		}
		result.recordCounts = 1;
		
		return result;
	}
	
	public final FormDataSourceGroupResult doRecordSave(CommandArg commandArg, FormDataSourceGroupArg arg)
	{
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;
		
		// Accepts zero or one record per call. A count of 2 or more throws before any work is
		// done.
		if (arg.recordCounts>1)
			throw new ERPException(ERPExceptionType.WARN, "目前不支持多条记录的保存");

		if (arg.recordCounts > 0)
		{
			// arg.arg is read as a Map whose values are the records to save; its keys are not
			// used.
			@SuppressWarnings("unchecked")
			Map<String, Object> map = ((Map<String, Object>)arg.arg);
			
			List<Object> listResult = new ArrayList<Object>();
			DravedorSession.ttsbegin();
			for(Object obj : map.values())
				listResult.add(mainSource.doRecordSave(commandArg, obj, result.commandResult));
			DravedorSession.ttscommit();
			
			result.dataResult = listResult;
			
			// Alias list is based on the first saved result only.
			result.aliasList = getAliasList(listResult, result.groupAlias);
		}
		else
		{
			result.dataResult = null;
			result.aliasList = null;
		}
		result.recordCounts = arg.recordCounts;
		
		return result;
	}
	
	public final FormDataSourceGroupResult doRecordDelete(CommandArg commandArg, FormDataSourceGroupArg arg)
	{
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;
		
		// A count of zero returns an empty result without reading arg.arg.
		if (arg.recordCounts > 0)
		{
			@SuppressWarnings("rawtypes")
			Map map = ((Map)arg.arg);
			
			List<Object> listResult = new ArrayList<Object>();
			
			// All deletes share one ttsbegin/ttscommit bracket, and the map values are deleted in
			// the map's iteration order.
			DravedorSession.ttsbegin();

			for(Object obj : map.values())
				listResult.add(mainSource.doRecordDelete(commandArg, obj, result.commandResult));
			
			DravedorSession.ttscommit();

			result.dataResult = listResult;
			
			result.aliasList = getAliasList(listResult, result.groupAlias);
		}
		else
		{
			result.dataResult = null;
			result.aliasList = null;
		}
		result.recordCounts = arg.recordCounts;

		return result;
	}
	
	/**
	 * Unlike save and delete, restore runs without a ttsbegin/ttscommit bracket. arg.arg is cast
	 * to a Map before recordCounts is checked.
	 */
	public final FormDataSourceGroupResult doRecordRestore(FormDataSourceGroupArg arg)
	{
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;
		
		Map map = ((Map)arg.arg);
		if (arg.recordCounts > 0)
		{
			List<Object> listResult = new ArrayList<Object>();
			
			for(Object obj : map.values())
			{
				Object restored = mainSource.doRecordRestore(obj);
				// One restore can expand into several rows, which are flattened into the result.
				// arg.recordCounts is overwritten with that list's size, so the returned count
				// matches the most recent list: a single value that restores to 3 rows gives
				// recordCounts 3.
				if (restored instanceof List<?>)
				{
					List<?> list = (List<?>)restored;
					listResult.addAll(list);
					arg.recordCounts = list.size();
				}
				else
				{
					listResult.add(restored);
				}
			}
			
			result.dataResult = listResult;
			
			result.aliasList = getAliasList(listResult, result.groupAlias);
		}
		else
		{
			result.dataResult = null;
			result.aliasList = null;
		}
		result.recordCounts = arg.recordCounts;
		
		return result;
	}
	
	/**
	 * doDataTip, doOpenLookup and doMainForm pass straight through to mainSource without touching
	 * the group's state.
	 */
	public final String doDataTip(String fieldName, CommandArg arg)
	{
		return mainSource.doDataTip(fieldName, arg);
	}
	
	public final CommandResult doOpenLookup(String fieldName, CommandArg arg)
	{
		return mainSource.doOpenLookup(fieldName, arg);
	}
	
	public final OpenMainFormArg doMainForm(String fieldName, CommandArg commandArg, OpenMainFormArg openMainFormArg)
	{
		return mainSource.doMainForm(fieldName, commandArg, openMainFormArg);
	}
	
	// 执行查询，并组装查询结果
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final FormDataSourceGroupResult executeQuery(CommandArg arg, Object obj, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst)
	{
		// The result starts with the group's shared aliasList, so initAliasList must have run
		// before this. For aggregate queries it is replaced below.
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = groupAlias;
		result.aliasList = aliasList;
		
		// The query tree comes from the caller's obj, not from this.queryTable.
		QueryTable queryTable = QueryBuilder.getQueryTableFromObject(obj);

		// 聚集表：重置queryGroupBy、queryAggregation，RecId取最大值，RecVersion取常量0
		if (mainSource.isAggregateTable())
		{
			// For aggregate tables, group-by and aggregation lists are rebuilt. RecId as Max and
			// RecVersion as the constant 0 give each grouped row the usual key columns.
			queryTable.queryGroupBy = new ArrayList<>();
			queryTable.queryAggregation = new ArrayList<>();
			queryTable.createAggregationItem(QueryAggregationType.Max, "RecId");
			queryTable.createAggregationItem(QueryAggregationType.Const, "RecVersion").constValue = 0L;
		}
		
		// Fixed hook order: MixedService injection first, then mainSource.beforeExecuteQuery. Both
		// run before the HQL is built, so their changes to queryTable reach the query.
		ObjectContainer.getInstance(MixedService.class).injectionExecuteQuery(formDataSources.form, mainSource.alias, mainSource.tableName, arg, queryTable);
		
		mainSource.beforeExecuteQuery(arg,queryTable); // 查询执行前的回调
		
		// Return HQL Query string
		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(queryTable);
		
		// An aggregate query returns one column set, so its rows are described by the group alias
		// alone.
		if (qho.isAggregate)
		{
			// A new list, so this group's aliasList field stays as it is for later calls.
			result.aliasList = new ArrayList<String>();
			result.aliasList.add(groupAlias);
		}
		
		// An hql of #null# skips execution entirely. The result is then an empty list with count
		// 0.
		if(!"#null#".equals(qho.hql))
		{
			result.fillResultByExecuteQuery(qho, dataPaging, startIndex, pageSize, fromFirst, false);

			// Aggregate rows are always turned into maps, using the alias list and the column
			// names from the built query.
			if (mainSource.isAggregateTable())
				result.dataResult = RecordUtil.convertRecordListToMapList((List)result.dataResult, result.aliasList, qho.names);
			
			// Each name in listDataMethods adds one computed column to every row.
			if ((mainSource.listDataMethods!=null) && (mainSource.listDataMethods.size()>0))
			{
				// 将记录列表转换为Map列表
				if (!FrameworkEnvironment.isDebug() && !mainSource.isAggregateTable())
					result.dataResult = RecordUtil.convertRecordListToMapList((List)result.dataResult, result.aliasList, qho.names);

				List<?> list = (List)result.dataResult;
				for(Object row : list)
				{
					try
					{
						Map<String,Object> map = null;


						// Row layout follows the alias list. One alias means the row is the map
						// itself. Two or more mean an Object[] whose first element is the main
						// source's map.
						if (result.aliasList.size() == 1)
						{
							map = (Map<String,Object>)row;
						}
						else if (result.aliasList.size() >= 2)
						{
							map = (Map<String,Object>)((Object[])row)[0];
						}
						
						for(String methodName : mainSource.listDataMethods)
						{
							if (!mainSource.isAggregateTable())
							{
								// The record is rebuilt from the map for each method call, without
								// field formatting.
								DravedorRecord record = DravedorRecordHelper.castRecordWithoutDoFieldFormat(map,mainSource.getTableClass());
								
								// 扩展方法的参数使用GongqiRecord
								Method method = mainSource.getClass().getMethod(methodName, DravedorRecord.class);
								// substring(11) drops an 11-character prefix such as dataMethod_,
								// so dataMethod_Total stores its return under lowerFirst("Total").
								// A name shorter than 11 characters throws
								// StringIndexOutOfBoundsException. getMethod finds only public
								// methods.
								map.put(StringHelper.lowerFirst(methodName.substring(11)), method.invoke(mainSource, record));
							}
							else
							{// 聚集表
								Method method = null;
								
								try
								{
									// Aggregate rows have no record class. The extension method
									// must take the row Map itself rather than a DravedorRecord.
									method = mainSource.getClass().getMethod(methodName, new Class[]{Map.class});
								}
								catch (NoSuchMethodException e) 
								{
									// For aggregate tables, an extension method without a Map
									// parameter fails with an explicit error instead of a bare
									// reflection exception.
									throw new ERPException(ERPExceptionType.ERROR, "聚集表dataMethod_方法的参数应定义为Map<String, Object> record，而不是常规的GongqiRecord record");
								}
								
								map.put(StringHelper.lowerFirst(methodName.substring(11)), method.invoke(mainSource, map));
							}
						}
					}
					catch(Exception e)
					{
						// Reflection failures are wrapped in ERPException. An ERPException thrown
						// inside an invoked method arrives as an InvocationTargetException and is
						// wrapped too; only one thrown directly in this block is rethrown
						// unchanged.
						if (e instanceof ERPException)
							throw ((ERPException)e);
						else
							throw new ERPException(e);
					}
				}
				
			}
		}
		else
		{
			result.dataResult = new ArrayList<Object>();
			result.recordCounts = 0;
		}

		// afterExecuteQuery runs on both paths, including a skipped query, and its return value
		// replaces the result's commandResult.
		result.commandResult = mainSource.afterExecuteQuery(arg, (List)result.dataResult);
		
		return result;
	}
	
	
	/**
	 * Looks only at the first element. A DravedorRecord, or a Map holding recId, gives
	 * [groupAlias]. A Map without recId gives its own keys in iteration order, e.g. {a, b} gives
	 * [a, b]. A null or empty list, or any other type, gives an empty list.
	 */
	private ArrayList<String> getAliasList(List<Object> listResult, String groupAlias)
	{
		ArrayList<String> list = new ArrayList<String>();
		if ((listResult == null) || (listResult.size() == 0))
			return list;

		Object obj = listResult.get(0);
		if (obj instanceof DravedorRecord)
		{
			list.add(groupAlias);
		}
		else if (obj instanceof Map)
		{
			Map mapObj = (Map) obj;
			if (!mapObj.containsKey("recId"))
			{
				Iterator itObj = mapObj.keySet().iterator();
				while (itObj.hasNext()) 
				{
					list.add((String)itObj.next());
				}
				
				return list;
			}
			else
			{
				list.add(groupAlias);
			}
		}

		return list;
	}
	
	// 命令结果中包含下列任一任务时，将autoSaveRecord置为false
	private void calcIsAutoSaveRecord(FormDataSourceGroupResult result)
	{
		// A null result, commandResult or task list leaves autoSaveRecord unchanged.
		if (result == null)
			return;
			
		CommandResult cr = result.commandResult;
		if ((cr == null) || (cr.tasks == null))
			return;

		// Stops at the first task whose cmd is in the list. A task with a null cmd throws
		// NullPointerException from equals.
		for(CommandTask task : cr.tasks)
		{
			if (task.cmd.equals("alert")
					|| task.cmd.equals("fadeInfo")
					|| task.cmd.equals("openForm")
					|| task.cmd.equals("closeForm")
					|| task.cmd.equals("doCloseForm")
					|| task.cmd.equals("recordSave")
					|| task.cmd.equals("recordDelete")
					|| task.cmd.equals("recordNew")
					|| task.cmd.equals("recordRestore")
					|| task.cmd.equals("executeQuery")
					|| task.cmd.equals("fetchAll")
					|| task.cmd.equals("restoreParent")
					|| task.cmd.equals("openURL")
					|| task.cmd.equals("openResource")
					|| task.cmd.equals("formCmd")
					|| task.cmd.equals("js")
					|| task.cmd.equals("npapi")
					|| task.cmd.equals("showDialog")
					|| task.cmd.equals("tmpRecordAdd")
					|| task.cmd.equals("tmpRecordClear")
					|| task.cmd.equals("tmpRecordDelete")
					|| task.cmd.equals("updateQuery")
					|| task.cmd.equals("showImage")
					|| task.cmd.equals("fileUpload")
					|| task.cmd.equals("fileDownload")
					|| task.cmd.equals("focusIn")
					|| task.cmd.equals("switchToTabPage")
					|| task.cmd.equals("parentCmdResult")
					|| task.cmd.equals("clientRecordRemove")
					|| task.cmd.equals("showClipboard")
					|| task.cmd.equals("locateRecord")
					|| task.cmd.equals("buttonOk")
					)
			{
				result.autoSaveRecord = false;
				break;			
			}
		}
	}
	
	// 将doFieldModified的结果拼装成FormDataSourceGroupResult
	public final FormDataSourceGroupResult doFieldModified(String editorName, String fieldName, Object oldValue, Object newValue, CommandArg commandArg, FormDataSourceGroupArg arg)
	{
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;
		
		// Exactly one record is required. Even so, every value in the map is still passed to
		// mainSource below.
		if (arg.recordCounts != 1)
		{
			throw new ERPException(ERPExceptionType.WARN, "当执行fieldModified时，recordCounts必须为1");
		}
		
		Map map = ((Map)arg.arg);
		
		List<Object> listResult = new ArrayList<Object>();
		for(Object obj : map.values())
			listResult.add(mainSource.doFieldModified(commandArg, editorName, fieldName, oldValue, newValue, obj, result.commandResult));

		// Runs after all the calls, so tasks any of them added to result.commandResult can switch
		// auto-save off.
		calcIsAutoSaveRecord(result);
		
		result.dataResult = listResult;
		if (result.dataResult == null)
		{
			result.aliasList = null;
		}
		else
		{
			result.aliasList = getAliasList(listResult, result.groupAlias);
		}
		// The count is fixed at 1 here because the check above only lets a single record through.
		result.recordCounts = 1;
		
		return result;
	}
	
	// 将lookup的结果拼装成FormDataSourceGroupResult
	public final FormDataSourceGroupResult doLookup(CommandArg arg, 
			String fieldName, 
			String filterFieldName, 
			String baseFilter, 
			Object baseRecord, 
			Object queryObject, 
			boolean dataPaging, 
			int startIndex, 
			int pageSize, 
			boolean fromFirst)
	{
		// baseRecord must be a Map or null; any other type fails this cast with
		// ClassCastException.
		return mainSource.doLookup(arg, fieldName, filterFieldName, baseFilter, (Map)baseRecord, queryObject, dataPaging, startIndex, pageSize, fromFirst);
	}
	
	public final FormDataSourceGroupResult doLookupRefresh(CommandArg arg, String baseTableName, DravedorRecord baseRecord, String filterFieldName, String baseFilter, QueryTable queryTable, String fieldName, boolean dataPaging, int pageSize)
	{
		// The caller supplies the queryTable for the refresh; the group's own tree and alias list
		// are not used here.
		return mainSource.doLookupRefresh(arg, baseTableName, baseRecord, filterFieldName, baseFilter, queryTable, fieldName, dataPaging, pageSize);
	}
	
}
