/*
 * Node of a query tree: one table with its relation, where, order-by, group-by and aggregation
 * items, plus child join nodes, all held in public lists. copy makes a shallow duplicate of one
 * node. The create methods add an item for a field that is looked up by name in GOTManager.
 * findRelationParent searches the tree from a given root, comparing nodes by reference.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.util.ArrayList;

/**
 * 查询树的节点：一个表及其关系、条件、排序、分组、聚集和连接表
 */
public class QueryTable
{
    public String tableId;
    public String tableName;
    public String dbTableName;
    /**
     * QueryParentProperty reads this alias when the node acts as a parent.
     */
    public String aliasName;
    /**
     * A temporary table is skipped by QueryHqlObject.calcNames, together with its joins.
     */
    public boolean isTempTable;
    public QueryTableStatus status;
    public boolean output;
    public QueryRelationJoinMode relationJoinMode;
    public QueryRelation1N relation1N;
    public QueryParentProperty parentProperty;

    public ArrayList<QueryRelationItem> queryRelations = new ArrayList<QueryRelationItem>();
    public ArrayList<QueryWhereItem> queryWhere = new ArrayList<QueryWhereItem>();
    public ArrayList<QueryOrderByItem> queryOrderBy = new ArrayList<QueryOrderByItem>();
    public ArrayList<QueryGroupByItem> queryGroupBy = new ArrayList<QueryGroupByItem>();
    public ArrayList<QueryAggregationItem> queryAggregation = new ArrayList<QueryAggregationItem>();
    /**
     * Child join nodes; these make the structure a tree.
     */
    public ArrayList<QueryTable> queryJoins = new ArrayList<QueryTable>();

    /**
     * 复制本节点；各列表为新列表，列表中的项共用
     */
    public QueryTable copy()
    {
        QueryTable queryTable = new QueryTable();
        queryTable.tableId = tableId;
        queryTable.tableName = tableName;
        queryTable.dbTableName = dbTableName;
        queryTable.aliasName = aliasName;
        queryTable.isTempTable = isTempTable;
        queryTable.status = status;
        queryTable.output = output;
        queryTable.relationJoinMode = relationJoinMode;
        queryTable.relation1N = relation1N;
        // parentProperty is shared, so the copy still points at the original parent.
        queryTable.parentProperty = parentProperty;
        queryTable.queryRelations = new ArrayList<QueryRelationItem>(queryRelations);
        queryTable.queryWhere = new ArrayList<QueryWhereItem>(queryWhere);
        queryTable.queryOrderBy = new ArrayList<QueryOrderByItem>(queryOrderBy);
        queryTable.queryGroupBy = new ArrayList<QueryGroupByItem>(queryGroupBy);
        queryTable.queryAggregation = new ArrayList<QueryAggregationItem>(queryAggregation);
        // Only the list is new; the join nodes are shared, so changing a child through the copy
        // also changes the original's child.
        queryTable.queryJoins = new ArrayList<QueryTable>(queryJoins);
        return queryTable;
    }

    /**
     * 为本表的字段添加一个条件项（AND，无括号，值为空）
     */
    public QueryWhereItem createWhereItem(String fieldName)
    {
        QueryWhereItem item = new QueryWhereItem();
        setField(item, fieldName);
        // The item starts empty and Open; callers set the value later, for example with setValue.
        item.fieldValue = "";
        item.andOr = QueryWhereAndOr.AND;
        item.leftBracket = QueryWhereLeftBracket.None;
        item.rightBracket = QueryWhereRightBracket.None;
        item.label = "";
        item.status = QueryWhereStatus.Open;
        queryWhere.add(item);
        return item;
    }

    /**
     * 为本表的字段添加一个聚集项
     */
    public QueryAggregationItem createAggregationItem(QueryAggregationType aggregationType, String fieldName)
    {
        QueryAggregationItem item = new QueryAggregationItem();
        setField(item, fieldName);
        item.aggregationType = aggregationType;
        queryAggregation.add(item);
        return item;
    }

    /**
     * 在以rootQueryTable为根的查询树中查找本节点的父节点，找不到时返回null
     */
    public QueryTable findRelationParent(QueryTable rootQueryTable)
    {
        // Depth first with reference comparison, so a copy of a node is not found; the root has no
        // parent and gives null.
        for (QueryTable join : rootQueryTable.queryJoins)
        {
            if (join == this)
                return rootQueryTable;
            QueryTable parent = findRelationParent(join);
            if (parent != null)
                return parent;
        }
        return null;
    }

    private void setField(QueryAbstractItem item, String fieldName)
    {
        // Precondition: tableId names a known table and fieldName exists on it; neither lookup
        // result is checked.
        GOT_Table.TableField tableField = ObjectContainer.getInstance(GOTManager.class).getTable(tableId)
            .getTableFieldByName(fieldName);
        item.tableId = tableId;
        item.fieldId = tableField.getId();
        item.fieldName = fieldName;
        item.dbFieldName = DatabaseHelper.getFieldName(fieldName);
        // Uses the same component-to-string mapping as init, so items created here need no init
        // call.
        item.fieldType = QueryAbstractItem.getFieldType(tableField);
    }
}
