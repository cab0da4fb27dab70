/*
 * Turns a query description, either XML text or an existing QueryTable tree, into an HQL string
 * plus a map of named parameters. convertXML2QueryTable reads the XML into a QueryTable tree,
 * recursing into nested joins. createQueryHqlObject first resolves an Auto_JoinParent join by
 * running a one-row lookup. A fresh QueryBuilder then walks the tree through getHql, which fills
 * separate SELECT, FROM, WHERE, GROUP BY, aggregation, HAVING and ORDER BY buffers, recursing into
 * joined tables from getHql_where. Each literal becomes a generated :autoFlagN placeholder whose
 * text and data type are recorded, and getQueryHqlObject_params casts these into the parameter
 * map.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * QueryTable对象及相关对象模型的工具类<br>
 * 1.静态构造方法　<br>
 * 2.构建对象树<br>
 * 3.使用QueryTable对象树构建HQL字符串
 */
public class QueryBuilder
{
    /**
     * Keyed by placeholder name including the leading colon, e.g. ":autoFlag3". Holds the
     * formatted value text, which may still be wrapped in quotes; getQueryHqlObject_params strips
     * the quotes and casts the text.
     */
    private Map<String, String> whereFieldValues;

    /**
     * Same keys as whereFieldValues. The data type of the item that produced the value chooses the
     * cast in getQueryHqlObject_params.
     */
    private Map<String, DravedorDataType> whereFieldTypes;

    /**
     * Number of placeholders issued so far. Zero means both maps are still unallocated, and
     * getQueryHqlObject_params then returns null.
     */
    private int whereFlag;
    /**
     * Filled only after getHql has visited the whole tree, by concatenating the clause buffers in
     * HQL clause order.
     */
    private StringBuffer hql;
    /**
     * Each clause buffer stays null until the first table contributes to it. Later tables append
     * with a separator, so a null buffer also signals that its clause is absent.
     */
    private StringBuffer strSelect;
    private StringBuffer strFrom;
    /**
     * Holds the leading " WHERE " keyword once created. Every later contribution, from this table
     * or a joined one, is prefixed with " AND ".
     */
    private StringBuffer strWhere;
    private StringBuffer strOrderBy;
    private StringBuffer strGroupBy;
    /**
     * Holds only the comma-separated select expressions and no keyword. createQueryHqlObject
     * inserts it after the SELECT list.
     */
    private StringBuffer strAggregation;
    private StringBuffer strHaving;

    /**
     * Reads one QueryTable element, or the QueryTable child of a Query root, into a QueryTable
     * object, recursing for each nested join. Each named value is located by getProperty through
     * Properties/Property[Name=...]. Enum properties go through valueOf, so a missing or unknown
     * name throws. The QueryWhere, QueryOrderBy, QueryGroupBy and QueryJoins elements are
     * dereferenced directly and must therefore be present; only QueryAggregation may be absent. A
     * null element yields null.
     */
    private static QueryTable convertXML2QueryTable(Element xml)
    {

        if (xml == null)
            return null;
        QueryTable queryTable = new QueryTable();
        Element eQueryTable;
        // A whole Query document and a bare QueryTable element are both accepted. Joined tables
        // recurse with the bare form.
        if ("Query".equals(xml.getName()))
            eQueryTable = xml.element("QueryTable");
        else
            eQueryTable = xml;
        Element pTable = getProperty(eQueryTable, "Table");
        // The refentityid attribute carries the table id and the Value text carries the entity
        // name, from which the database table name is derived.
        queryTable.tableId = pTable.attributeValue("refentityid");
        queryTable.tableName = pTable.elementText("Value");
        queryTable.dbTableName = DatabaseHelper.getTableName(queryTable.tableName);
        queryTable.aliasName = getPropertyValue(eQueryTable, "Alias");
        // Enum.valueOf rejects a null or unknown name with an exception, so Status, JoinMode,
        // Relation1N and the item enums below must hold exact constant names.
        queryTable.status = QueryTableStatus.valueOf(getPropertyValue(eQueryTable, "Status"));
        // Boolean.valueOf yields true only for the text "true" in any letter case. A missing
        // Output property therefore means the table is not selected.
        queryTable.output = Boolean.valueOf(getPropertyValue(eQueryTable, "Output"));
        Element eQueryRelation = eQueryTable.element("QueryRelation");
        queryTable.relationJoinMode = QueryRelationJoinMode.valueOf(getPropertyValue(eQueryRelation, "JoinMode"));
        queryTable.relation1N = QueryRelation1N.valueOf(getPropertyValue(eQueryRelation, "Relation1N"));
        // 关系
        List<Element> listRelations = eQueryRelation.elements("QueryRelationItem");
        if (listRelations.size() > 0)
        {
            // Items are appended to the list already held by queryTable rather than to a new list.
            ArrayList<QueryRelationItem> queryRelations = queryTable.queryRelations;
            for (Element eRelation : listRelations)
            {
                QueryRelationItem item = new QueryRelationItem();
                Element pField = getProperty(eRelation, "Field");
                item.tableId = pField.attributeValue("refentityid");
                // refinnerid identifies the field inside the table that refentityid names.
                item.fieldId = pField.attributeValue("refinnerid");
                item.fieldName = pField.elementText("Value");
                item.dbFieldName = DatabaseHelper.getFieldName(item.fieldName);
                item.fieldValue = getPropertyValue(eRelation, "FieldValue");
                Element pRelatedField = getProperty(eRelation, "RelatedField");
                item.relatedTableId = pRelatedField.attributeValue("refentityid");
                item.relatedFieldId = pRelatedField.attributeValue("refinnerid");
                item.relatedFieldName = pRelatedField.elementText("Value");
                item.relatedFieldValue = getPropertyValue(eRelation, "RelatedValue");
                // Only relation items that carry a dataField attribute are examined by the
                // Auto_JoinParent conversion and by the "#null#" check in createQueryHqlObject.
                item.dataField = eRelation.attributeValue("dataField");
                item.init();
                queryRelations.add(item);
            }
        }
        // Where
        List<Element> listWhere = eQueryTable.element("QueryWhere").elements("QueryWhereItem");
        if (listWhere.size() > 0)
        {
            ArrayList<QueryWhereItem> queryWhere = queryTable.queryWhere;
            for (Element eWhere : listWhere)
            {
                QueryWhereItem item = new QueryWhereItem();
                Element pField = getProperty(eWhere, "Field");
                item.tableId = pField.attributeValue("refentityid");
                item.fieldId = pField.attributeValue("refinnerid");
                item.fieldName = pField.elementText("Value");
                item.dbFieldName = DatabaseHelper.getFieldName(item.fieldName);
                item.fieldValue = getPropertyValue(eWhere, "Value");
                // AndOr, LeftBracket and RightBracket decide how getHql_where joins this item to
                // the previous one and how it nests it.
                item.andOr = QueryWhereAndOr.valueOf(getPropertyValue(eWhere, "AndOr"));
                item.leftBracket = QueryWhereLeftBracket.valueOf(getPropertyValue(eWhere, "LeftBracket"));
                item.rightBracket = QueryWhereRightBracket.valueOf(getPropertyValue(eWhere, "RightBracket"));
                item.label = getPropertyValue(eWhere, "Label");
                item.status = QueryWhereStatus.valueOf(getPropertyValue(eWhere, "Status"));
                item.init();
                queryWhere.add(item);
            }
        }
        // OrderBy
        List<Element> listOrderBy = eQueryTable.element("QueryOrderBy").elements("QueryOrderByItem");
        if (listOrderBy.size() > 0)
        {
            ArrayList<QueryOrderByItem> queryOrderBy = queryTable.queryOrderBy;
            for (Element eOrderBy : listOrderBy)
            {
                QueryOrderByItem item = new QueryOrderByItem();
                Element pField = getProperty(eOrderBy, "Field");
                item.tableId = pField.attributeValue("refentityid");
                item.fieldId = pField.attributeValue("refinnerid");
                item.fieldName = pField.elementText("Value");
                item.dbFieldName = DatabaseHelper.getFieldName(item.fieldName);
                item.orderBy = QueryOrderByType.valueOf(getPropertyValue(eOrderBy, "OrderBy"));
                item.init();
                queryOrderBy.add(item);
            }
        }
        // GroupBy
        List<Element> listGroupBy = eQueryTable.element("QueryGroupBy").elements("QueryGroupByItem");
        if (listGroupBy.size() > 0)
        {
            ArrayList<QueryGroupByItem> queryGroupBy = queryTable.queryGroupBy;
            for (Element eGroupBy : listGroupBy)
            {
                QueryGroupByItem item = new QueryGroupByItem();
                Element pField = getProperty(eGroupBy, "Field");
                item.tableId = pField.attributeValue("refentityid");
                item.fieldId = pField.attributeValue("refinnerid");
                item.fieldName = pField.elementText("Value");
                item.dbFieldName = DatabaseHelper.getFieldName(item.fieldName);
                item.init();
                queryGroupBy.add(item);
            }
        }
        // Aggregation is the only optional section; when it is absent, queryAggregation keeps
        // whatever content the QueryTable already held.
        Element eQueryAggregation = eQueryTable.element("QueryAggregation");
        if (eQueryAggregation != null)
        {
            List<Element> listAggregation = eQueryAggregation.elements("QueryAggregationItem");
            if (listAggregation.size() > 0)
            {
                ArrayList<QueryAggregationItem> queryAggregation = queryTable.queryAggregation;
                for (Element eAggregation : listAggregation)
                {
                    QueryAggregationItem item = new QueryAggregationItem();
                    Element pField = getProperty(eAggregation, "Field");
                    item.tableId = pField.attributeValue("refentityid");
                    item.fieldId = pField.attributeValue("refinnerid");
                    item.fieldName = pField.elementText("Value");
                    item.dbFieldName = DatabaseHelper.getFieldName(item.fieldName);
                    item.aggregationType = QueryAggregationType.valueOf(getPropertyValue(eAggregation, "Aggregation"));
                    item.init();
                    queryAggregation.add(item);
                }
            }
        }
        // Joins
        List<Element> listJoins = eQueryTable.element("QueryJoins").elements("QueryTable");
        if (listJoins.size() > 0)
        {
            ArrayList<QueryTable> queryJoins = queryTable.queryJoins;
            for (Element eJoinQueryTable : listJoins)
            {
                QueryTable item = convertXML2QueryTable(eJoinQueryTable);
                queryJoins.add(item);
            }
            return queryTable;
        }
        else
        {
            return queryTable;
        }
    }

    /**
     * Finds the first direct join aliased Auto_JoinParent and replaces it with WHERE items on
     * queryTable itself. It checks that the parent record exists with a one-row query, then copies
     * the relation values into where conditions; if there is no parent it adds a condition that
     * matches nothing. The join is removed from queryJoins and the loop breaks at once. Breaking
     * right after removal avoids a ConcurrentModificationException, and it also means at most one
     * such join is handled per call.
     */
    private static void convertQueryTable_Auto_JoinParent(QueryTable queryTable)
    {
        if (queryTable != null && queryTable.queryJoins != null)
        {
            for (QueryTable qt : queryTable.queryJoins)
            {
                if ("Auto_JoinParent".equals(qt.aliasName) && qt.queryRelations != null)
                {
                    // 查询得到父表所对应的记录
                    QueryTable tmp = qt.copy();
                    List<QueryRelationItem> listForRemove = new ArrayList<QueryRelationItem>();
                    Map<String, Object> mapDataField = new HashMap<String, Object>();
                    boolean parentNull = false;
                    // Relations with a dataField supply known values, recorded by field name. A
                    // "#null#" value ends the scan and marks the parent as absent. Relations that
                    // name a related field are queued for removal so the lookup filters only by
                    // fixed values.
                    for (QueryRelationItem qri : tmp.queryRelations)
                    {
                        if (qri.dataField != null)
                        {
                            if ("#null#".equals(qri.fieldValue))
                            {
                                parentNull = true;
                                break;
                            }
                            mapDataField.put(qri.fieldName, qri.fieldValue);
                        }
                        if (!"".equals(qri.relatedFieldId))
                        {
                            listForRemove.add(qri);
                        }
                    }
                    Object parentObj = null;
                    if (parentNull)
                    {
                        // 无需查询，直接设置一个永远不成立的查询条件
                        parentObj = null;
                    }
                    else
                    {
                        // The copy becomes a standalone query: output on and no join mode, so its
                        // HQL selects only that table under the remaining value conditions.
                        tmp.queryRelations.removeAll(listForRemove);
                        tmp.output = true;
                        tmp.relationJoinMode = QueryRelationJoinMode.None;
                        // Recursive call: any Auto_JoinParent join inside the copy is resolved
                        // first by the same routine.
                        QueryHqlObject qho = QueryBuilder.createQueryHqlObject(tmp);
                        // Fetches at most one row starting at offset 0. Afterwards only whether
                        // the result is null matters; its content is never read.
                        parentObj = DAOHelper.getList(qho.hql, qho.params, 0, 1);
                    }
                    if (parentObj != null)
                    {
                        // 顺便处理字段信息
                        for (QueryRelationItem qri : qt.queryRelations)
                        {
                            // For each relation with a related field, a where item on the parent's
                            // relatedFieldName is created. Its value is relatedFieldValue when the
                            // relation has no child field, otherwise the dataField value recorded
                            // for that field name. Example: fieldName "A" recorded with "7" and
                            // relatedFieldName "B" gives a condition B = 7 on queryTable.
                            if (!"".equals(qri.relatedFieldName))// 存在relatedFiled字段
                            {
                                Object value;
                                if ("".equals(qri.fieldName))
                                    value = qri.relatedFieldValue;
                                else
                                    value = mapDataField.get(qri.fieldName);
                                QueryWhereItem qwi = queryTable.createWhereItem(qri.relatedFieldName);
                                qwi.setValue(value);
                                // The tag marks the item as generated by this conversion rather
                                // than read from the query description.
                                qwi.tag = "Auto_JoinParent";
                            }
                        }
                    }
                    else
                    {
                        // 必须计算出一个不成立的条件
                        queryTable.createWhereItem("RecId").setValue(Integer.MIN_VALUE);
                    }
                    // Removal inside the for-each is followed immediately by break, so the
                    // iterator is never advanced after the list changes.
                    queryTable.queryJoins.remove(qt);
                    break;
                }
            }
        }
    }

    /**
     * Entry point: returns null for a null table. It returns a QueryHqlObject whose hql is the
     * marker "#null#" and whose params are unset when the first join has a dataField relation
     * valued "#null#", so callers can recognize a query that needs no execution. Otherwise it
     * returns the assembled HQL, its parameters, the aggregate flag and the names computed by
     * calcNames. It throws when no table produced select output. The queryTable tree is modified
     * along the way: an Auto_JoinParent join is removed, where values are trimmed, and joins
     * receive parentProperty.
     */
    public static QueryHqlObject createQueryHqlObject(QueryTable queryTable)
    {
        if (queryTable == null)
            return null;
        // Must run before the null-value check and before generation, because it removes a join
        // and adds where items that both steps then see.
        convertQueryTable_Auto_JoinParent(queryTable);
        // 判断在ExisgJoin, NotExistJoin时有一个参数为null的情况
        if (queryTable != null && queryTable.queryJoins != null && queryTable.queryJoins.size() > 0)
        {
            // Only the first join's relations are checked for a "#null#" dataField value.
            QueryTable qj = queryTable.queryJoins.get(0);
            if (qj != null && qj.queryRelations != null)
            {
                for (QueryRelationItem item : qj.queryRelations)
                {
                    if (item.dataField != null && !"".equals(item.dataField) && "#null#".equals(item.fieldValue))
                    {
                        QueryHqlObject qho=new QueryHqlObject();
                        qho.hql = "#null#";
                        return qho;
                    }
                }
            }
        }
        // 重置
        QueryBuilder queryBuilder = new QueryBuilder();
        // 生成字符串
        queryBuilder.getHql(queryTable, queryTable);
        // 拼接
        queryBuilder.hql = new StringBuffer(100);
        // strSelect exists only if some visited table had output true and was not a temp table; an
        // aggregating root creates it empty.
        if (queryBuilder.strSelect != null)
        {
            queryBuilder.hql.append("SELECT ");
            queryBuilder.hql.append(queryBuilder.strSelect);
            // getHql_select adds no alias once strAggregation exists, so for an aggregating root
            // the SELECT list consists of the aggregate expressions alone, e.g. "SELECT  COUNT(*)
            // FROM ...".
            if (queryBuilder.strAggregation != null)
            {
                queryBuilder.hql.append(" ");
                queryBuilder.hql.append(queryBuilder.strAggregation);
            }
            // Each fragment carries its own leading keyword and spacing (" FROM ", " WHERE ", "
            // GROUP BY ", " HAVING ", " ORDER BY "), so plain appending yields valid clause order.
            if (queryBuilder.strFrom != null)
                queryBuilder.hql.append(queryBuilder.strFrom);
            if (queryBuilder.strWhere != null)
                queryBuilder.hql.append(queryBuilder.strWhere);
            if (queryBuilder.strGroupBy != null)
                queryBuilder.hql.append(queryBuilder.strGroupBy);
            if (queryBuilder.strHaving != null)
                queryBuilder.hql.append(queryBuilder.strHaving);
            if (queryBuilder.strOrderBy != null)
                queryBuilder.hql.append(queryBuilder.strOrderBy);
            // 返回
            QueryHqlObject qho = new QueryHqlObject();
            qho.hql = queryBuilder.hql.toString();
            // Null rather than an empty map when no placeholder was issued.
            qho.params = queryBuilder.getQueryHqlObject_params();
            if (queryBuilder.strAggregation != null)
                qho.isAggregate = true;
            // 解析返回的参数字符串
            qho.calcNames(queryTable);
            return qho;
        }
        else
        {
            // Raised when the root and every join are either not output or are temp tables.
            throw new ERPException(ERPExceptionType.WARN, "no select");
        }
    }

    /**
     * 根据where条件所构建的参数列表
     */
    private Map<String, Object> getQueryHqlObject_params()
    {
        // No placeholders were issued, so there are no parameters, and null is returned instead of
        // an empty map.
        if (whereFlag == 0)
            return null;
        Map<String, Object> map = new HashMap<String, Object>();
        for (String key : whereFieldTypes.keySet())
        {
            String value = whereFieldValues.get(key);
            // A lone quote character passes through unchanged. Otherwise a value wrapped in
            // matching single or double quotes is unwrapped, e.g. "'ABC'" becomes "ABC". This
            // removes the quotes getFormattedValue added around strings, dates and times.
            if (!"'".equals(value) && !"\"".equals(value))
            {
                if ((value.startsWith("'") && value.endsWith("'"))
                    || (value.startsWith("\"") && value.endsWith("\"")))
                    value = value.substring(1, value.length() - 1);
            }
            try
            {
                Object result;
                // The field type of the item that issued the placeholder picks the cast. Component
                // and unlisted types keep the raw text.
                DravedorDataType type = whereFieldTypes.get(key);
                if (type.equals(DravedorDataType.TypeString))
                    result = DataTypeHelper.castString(value);
                else if (type.equals(DravedorDataType.TypeLong))
                    result = DataTypeHelper.castLong(value);
                else if (type.equals(DravedorDataType.TypeDecimal))
                    result = DataTypeHelper.castDecimal(value);
                else if (type.equals(DravedorDataType.TypeDate))
                    result = DataTypeHelper.castDate(value);
                else if (type.equals(DravedorDataType.TypeTime))
                    result = DataTypeHelper.castTime(value);
                else if (type.equals(DravedorDataType.TypeBoolean))
                    result = DataTypeHelper.castBoolean(value);
                else if (type.equals(DravedorDataType.TypeEnum))
                    result = DataTypeHelper.castEnum(value);
                else if (type.equals(DravedorDataType.TypeComponent))
                    result = value;
                else
                    result = value;

                // The key is stored without its leading colon, e.g. ":autoFlag2" becomes
                // "autoFlag2", which is the parameter name as written after the colon in the HQL.
                map.put(key.substring(1), result);
            }
            catch (Exception e)
            {
                // Number format failures are reported with the offending text, ERPExceptions are
                // rethrown as they are, and anything else is wrapped.
                if (e instanceof NumberFormatException)
                {
                    throw new ERPException("数值格式错误：" + value);
                }
                else
                {
                    if (e instanceof ERPException)
                        throw (ERPException) e;
                    else
                        throw new ERPException(e);
                }
            }

        }
        return map;
    }

    /**
     * 从Object参数中解析出一个QueryTable对象
     * 
     * @param obj :String(XML)/QueryTable
     */
    public static QueryTable getQueryTableFromObject(Object obj)
    {
        // A null argument gives null rather than an exception.
        if (obj == null)
            return null;
        // Strings are recognized by simple class name. A string must start with "<Query" to be
        // parsed as XML, and any parse or conversion failure is wrapped in a WARN exception.
        if ("String".equals(obj.getClass().getSimpleName()))
        {
            // 尝试将字符串转换成XML对象
            String str = (String) obj;
            // The prefix test also accepts "<QueryTable", and convertXML2QueryTable handles both
            // root names.
            if (str.startsWith("<Query"))
            {
                try
                {
                    Element xml = DocumentHelper.parseText(str).getRootElement();
                    return convertXML2QueryTable(xml);
                }
                catch (Throwable e)
                {
                    throw new ERPException(ERPExceptionType.WARN, "根据字符串构造QueryTable时出现错误", e);
                }
            }
            else
            {
                throw new ERPException(ERPExceptionType.WARN, "无法将指定字符串转换为QueryTable，不符合QueryTable的XML格式！");
            }
        }
        // obj cannot be null at this point. A QueryTable is returned as it is and any other type
        // is rejected.
        if (obj == null || obj instanceof QueryTable)
            return (QueryTable) obj;
        else
            throw new ERPException(ERPExceptionType.WARN, "无法将指定对象转换为QueryTable，类型不匹配！");
    }

    /**
     * Adds one table's contributions to every clause buffer. Aggregation runs before select so
     * getHql_select can see whether aggregates exist and leave out plain aliases. Where runs last
     * because getHql_where recurses into the joins, so each join's FROM, SELECT and ORDER BY parts
     * follow the parent's, and parentProperty is set on a join before that join builds its FROM.
     */
    private void getHql(QueryTable rootQueryTable, QueryTable queryTable)
    {
        getHql_from(queryTable);
        getHql_orderBy(queryTable);
        getHql_groupBy(queryTable);
        getHql_aggregate(queryTable);
        getHql_select(queryTable);

        getHql_where(rootQueryTable, queryTable);
    }

    /**
     * Builds the aggregation select list: the group-by columns first, then one expression per
     * aggregation item, comma-separated. Items with a having text add a parenthesized condition to
     * HAVING. Temp tables and tables with a null aggregation list contribute nothing. Example: an
     * item that sums field F on alias T with having ">100" adds "SUM(T.F)" to the list and
     * "(SUM(T.F)>100)" to HAVING, with T and F in their database forms.
     */
    private void getHql_aggregate(QueryTable queryTable)
    {
        if (queryTable.isTempTable)
            return;
        if (queryTable.queryAggregation == null)
            return;
        StringBuffer buffer = null;
        StringBuffer bufferHaving = null;
        boolean flag = false;
        for (QueryGroupByItem item : queryTable.queryGroupBy)
        {
            if (!flag)
            {
                flag = true;
                buffer = new StringBuffer(40);
            }
            else
                buffer.append(",");
            // Grouped columns are repeated in the select list so that each result row carries its
            // group key beside the aggregates.
            buffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
            buffer.append(".");
            buffer.append(item.getDBFieldName());
        }
        for (QueryAggregationItem item : queryTable.queryAggregation)
        {
            if (!flag)
            {
                flag = true;
                buffer = new StringBuffer(40);
            }
            else
                buffer.append(",");
            StringBuffer tmp = new StringBuffer();
            // Const writes constValue inside single quotes, JoinField writes the bare field name
            // without an alias, Count writes COUNT(*), and Distinct writes "DISTINCT alias.field".
            // Every other type becomes a function call named after the constant.
            if (item.aggregationType == QueryAggregationType.Const)
            {
                tmp.append("'");
                tmp.append(item.constValue.toString());
                tmp.append("'");
            }
            else if (item.aggregationType == QueryAggregationType.JoinField)
            {
                tmp.append(item.getDBFieldName());
            }
            else if (item.aggregationType == QueryAggregationType.Count)
                tmp.append("COUNT(*)");
            else if (item.aggregationType == QueryAggregationType.Distinct)
            {
                tmp.append("DISTINCT ");
                tmp.append(DatabaseHelper.getTableName(queryTable.aliasName));
                tmp.append(".");
                tmp.append(item.getDBFieldName());
                tmp.append("");
            }
            else
            {
                // The constant's name is upper-cased and used as the function name, so a constant
                // named Avg would be written AVG(alias.field).
                tmp.append(item.aggregationType.toString().toUpperCase());
                tmp.append("(");
                tmp.append(DatabaseHelper.getTableName(queryTable.aliasName));
                tmp.append(".");
                tmp.append(item.getDBFieldName());
                tmp.append(")");
            }
            buffer.append(tmp);
            // The having text is appended verbatim right after the expression, so it must already
            // be valid HQL, such as ">100".
            if (item.having != null && !"".equals(item.having))
            {
                if (bufferHaving == null)
                {
                    bufferHaving = new StringBuffer("");
                }
                else
                {
                    bufferHaving.append(" AND ");
                }
                bufferHaving.append("(");
                bufferHaving.append(tmp.toString());
                bufferHaving.append(item.having);
                // The second condition repeats the expression and is joined by havingAndOr, e.g.
                // "(SUM(T.F)>1 OR SUM(T.F)<-1)".
                if (item.having2 != null && !"".equals(item.having2))
                {
                    bufferHaving.append(" ");
                    bufferHaving.append(item.havingAndOr.toString());
                    bufferHaving.append(" ");
                    bufferHaving.append(tmp.toString());
                    bufferHaving.append(item.having2);
                }
                bufferHaving.append(")");
            }
        }
        // No group-by or aggregation items: the buffers stay untouched, so no dangling separator
        // is added.
        if (!flag)
            return;
        // Lists from several tables are joined with ", ".
        if (strAggregation == null)
        {
            strAggregation = new StringBuffer(40);
        }
        else
            strAggregation.append(", ");
        strAggregation.append(buffer);

        // The HAVING keyword is written once; conditions from later tables are AND-ed to it.
        if (bufferHaving != null && bufferHaving.length() > 0)
        {
            if (strHaving == null)
            {
                strHaving = new StringBuffer(40);
                strHaving.append(" HAVING ");
            }
            else
                strHaving.append(" AND ");
            strHaving.append(bufferHaving);
        }
    }

    /**
     * Adds "alias.field" for each group-by item. The " GROUP BY " keyword is written once and
     * later tables are appended after ", ". Temp tables, a null list and an empty list add
     * nothing.
     */
    private void getHql_groupBy(QueryTable queryTable)
    {
        if (queryTable.isTempTable)
            return;
        if (queryTable.queryGroupBy == null)
            return;
        StringBuffer buffer = null;
        boolean flag = false;
        for (QueryGroupByItem item : queryTable.queryGroupBy)
        {
            if (!flag)
            {
                flag = true;
                buffer = new StringBuffer(40);
            }
            else
                buffer.append(",");
            buffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
            buffer.append(".");
            buffer.append(item.getDBFieldName());
        }
        if (!flag)
            return;
        if (strGroupBy == null)
        {
            strGroupBy = new StringBuffer(40);
            strGroupBy.append(" GROUP BY ");
        }
        else
            strGroupBy.append(", ");
        strGroupBy.append(buffer);
    }

    /**
     * 获取HQL的输出部分
     */
    private void getHql_select(QueryTable queryTable)
    {
        // Only non-temp tables marked for output contribute.
        if (!queryTable.output || queryTable.isTempTable)
            return;
        // The first contributing table creates the buffer even when aggregates exist. That empty
        // buffer is what lets an aggregate-only query pass the "no select" check in
        // createQueryHqlObject.
        if (strSelect == null)
            strSelect = new StringBuffer(40);
        else if (strAggregation == null)
            strSelect.append(", ");
        // Without aggregation every output table adds its alias, e.g. a root A and a join B both
        // marked output give "A, B" in their database forms.
        if (strAggregation == null)
            strSelect.append(DatabaseHelper.getTableName(queryTable.aliasName));
    }

    /**
     * 获取HQL的表部分
     */
    private void getHql_from(QueryTable queryTable)
    {
        // Temp tables and ExistJoin/NotExistJoin tables add nothing to FROM; getHql_where writes
        // the latter as a subquery.
        if (queryTable.isTempTable)
            return;
        if (queryTable.relationJoinMode == QueryRelationJoinMode.ExistJoin
            || queryTable.relationJoinMode == QueryRelationJoinMode.NotExistJoin)
            return;
        // The first table writes " FROM Entity AS alias". Later tables are written as a
        // comma-separated cross join whose condition goes into WHERE, or as " left join" whose
        // condition goes into the with clause.
        if (strFrom == null)
        {
            strFrom = new StringBuffer(40);
            strFrom.append(" FROM ");
        }
        else
        {
            if (queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin)
                strFrom.append(" left join ");
            else
                strFrom.append(", ");
        }

        // The entity name is mapped from the logical table name, while the alias is converted
        // through DatabaseHelper. The same pair is used wherever this table is referenced.
        strFrom.append(MappingUtils.getMappingEntityName(queryTable.tableName));
        strFrom.append(" AS ");
        strFrom.append(DatabaseHelper.getTableName(queryTable.aliasName));
        if (queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin)
        {
            // 左连接的关联条件放在with子句中
            StringBuffer withConditions = getHql_relation(queryTable);
            // getHql_relation reads parentProperty, which getHql_where assigns before it recurses
            // into this join.
            strFrom.append(" with ").append(withConditions);
        }
    }

    /**
     * Builds the relation condition as AND-ed terms in parentheses, or returns null when no term
     * applies. An item with only a related field compares the parent column with a constant, an
     * item with only a field compares a column with a constant, and an item with both compares the
     * parent column with this table's column. Temp-table results start with "#" so getHql_where
     * splices them in without join-mode handling. Every constant goes through getItemValue and
     * becomes a placeholder.
     */
    private StringBuffer getHql_relation(QueryTable queryTable)
    {

        // Relation
        StringBuffer buffer = null;
        boolean flag = false;
        // For a temp table, its own columns are never written. Field-to-related-field pairs are
        // remembered in map, and constant items on a field are rewritten onto the paired parent
        // column.
        if (queryTable.isTempTable)
        {
            if (queryTable.queryRelations != null)
            {
                Map<String, String> map = new HashMap<String, String>();
                for (QueryRelationItem item : queryTable.queryRelations)
                {
                    // Parent-side constant, e.g. relatedFieldName "S" with relatedFieldValue "1"
                    // adds "P.S=:autoFlag1", with P being the parent's alias.
                    if (item.fieldName == null || item.fieldName.equals(""))
                    {
                        // 处理只有父项，没有子项的情况（本表）
                        if (item.relatedFieldName != null && !item.relatedFieldName.equals("")
                            && item.relatedFieldValue != null && !item.relatedFieldValue.equals(""))
                        {
                            if (!flag)
                            {
                                flag = true;
                                buffer = new StringBuffer(40);
                                buffer.append("#(");
                            }
                            else
                                buffer.append(" AND ");
                            // parentProperty is assigned only by getHql_where before it recurses
                            // into a join, so this branch relies on being reached through a parent
                            // table.
                            buffer.append(queryTable.parentProperty.getDBAliasName());
                            buffer.append(".");
                            buffer.append(item.getRelatedDBFieldName());
                            buffer.append("=");
                            buffer.append(getItemValue(item.relatedFieldValue, item));
                        }
                        continue;
                    }
                    else if (item.relatedFieldName == null || item.relatedFieldName.equals(""))
                    {
                        // 处理只有父表，没有子表的情况
                        if (item.fieldValue == null || item.fieldValue.equals(""))
                            continue;
                        // map only holds pairs from earlier items in the list, so a constant item
                        // is applied only when its pairing came before it. Otherwise it is
                        // skipped.
                        String name = map.get(item.getDBFieldName());
                        if (name == null)
                            continue;// 如果在inner中，那么一定是存在的，否则就忽略
                        if (!flag)
                        {
                            flag = true;
                            buffer = new StringBuffer(40);
                            buffer.append("#(");
                        }
                        else
                            buffer.append(" AND ");
                        buffer.append(queryTable.parentProperty.getDBAliasName());
                        buffer.append(".");
                        buffer.append(name);
                        buffer.append("=");
                        buffer.append(getItemValue(item.fieldValue, item));
                    }
                    else
                    {
                        // A full pair adds no term for a temp table; it only records which parent
                        // column stands for this field.
                        map.put(item.fieldName, item.relatedFieldName);
                    }
                }
            }
        }
        else
        {
            if (queryTable.queryRelations != null)
                for (QueryRelationItem item : queryTable.queryRelations)
                {
                    // The non-temp branch handles the same three item shapes, writing this table's
                    // own alias for child-side constants.
                    if (item.fieldName == null || item.fieldName.equals(""))
                    {
                        // 处理只有父项，没有子项的情况（本表）
                        if (item.relatedFieldName != null && !item.relatedFieldName.equals("")
                            && item.relatedFieldValue != null && !item.relatedFieldValue.equals(""))
                        {
                            if (!flag)
                            {
                                flag = true;
                                buffer = new StringBuffer(40);
                                buffer.append("(");
                            }
                            else
                                buffer.append(" AND ");
                            buffer.append(queryTable.parentProperty.getDBAliasName());
                            buffer.append(".");
                            buffer.append(item.getRelatedDBFieldName());
                            buffer.append("=");
                            buffer.append(getItemValue(item.relatedFieldValue, item));
                        }
                        continue;
                    }
                    else if (item.relatedFieldName == null || item.relatedFieldName.equals(""))
                    {
                        // 处理只有父表，没有子表的情况
                        if (item.fieldValue == null || item.fieldValue.equals(""))
                            continue;
                        if (!flag)
                        {
                            flag = true;
                            buffer = new StringBuffer(40);
                            buffer.append("(");
                        }
                        else
                            buffer.append(" AND ");
                        // Child-side constant on this table, e.g. "T.F=:autoFlag2".
                        buffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
                        buffer.append(".");
                        buffer.append(item.getDBFieldName());
                        buffer.append("=");
                        buffer.append(getItemValue(item.fieldValue, item));
                        continue;
                    }
                    else
                    {
                        // 既有父项，又有子项
                        if (!flag)
                        {
                            flag = true;
                            buffer = new StringBuffer(40);
                            buffer.append("(");
                        }
                        else
                            buffer.append(" AND ");
                        // Join condition between parent and child columns, e.g. "(P.B=T.A)", with
                        // no placeholder involved.
                        buffer.append(queryTable.parentProperty.getDBAliasName());
                        buffer.append(".");
                        buffer.append(item.getRelatedDBFieldName());
                        buffer.append("=");
                        buffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
                        buffer.append(".");
                        buffer.append(item.getDBFieldName());
                    }
                }
        }
        // The closing parenthesis is added only when a term opened the buffer, so null still means
        // no relation condition.
        if (buffer != null)
            buffer.append(")");
        return buffer;
    }

    /**
     * Turns a double asterisk at either end into wildcards on both ends, then collapses any
     * remaining "**" to "*". Examples: "**abc" becomes "*abc*", "abc**" becomes "*abc*", and
     * "a**b" becomes "a*b".
     */
    private String convertDoubleAsterisks(String _value)
    {
        if (_value.startsWith("**"))
        {
            _value = _value.substring(1) + "*";
        }
        if (_value.endsWith("**"))
        {
            _value = "*" + _value.substring(0, _value.length() - 1);
        }
        _value = _value.replaceAll("\\*\\*", "*");
        return _value;
    }

    /**
     * Where字符串拼装
     */
    private void getHql_where_item(QueryTable rootQueryTable, QueryTable queryTable, QueryWhereItem item,
        String whereValue, StringBuffer buffer)
    {
        // The value is split on top-level commas. Each piece becomes one condition, and the
        // conditions are OR-ed, e.g. ">10, #null" gives "T.F>:autoFlag1 OR T.F IS NULL".
        whereValue = whereValue.trim();
        List<String> values = split(whereValue);
        boolean isFirst = true;
        // The qualified column "alias.field" is computed once and reused by every piece.
        String strFieldName = new StringBuilder().append(DatabaseHelper.getTableName(queryTable.aliasName)).append(".")
            .append(item.getDBFieldName()).toString();
        for (String value : values)
        {
            if (isFirst)
                isFirst = false;
            else
                buffer.append(" OR ");
            value = value.trim();
            // "#not(x)" strips the wrapper and its last character, writes "not(", and closes it
            // after the inner condition is built.
            boolean startsWithNot = value.startsWith("#not(");
            if (startsWithNot)
            {
                value = value.substring("#not(".length(), value.length() - 1);
                buffer.append("not(");
            }
            // Two-character operators are tested before one-character ones, so ">=5" is not read
            // as ">" followed by the value "=5".
            if (value.startsWith("<>") || value.startsWith(">=") || value.startsWith("<="))
            {// 处理2个运算符的比较表达式
                buffer.append(strFieldName);
                buffer.append(value.substring(0, 2));
                buffer.append(getItemValue(value.substring(2), item));
            }
            else if (value.startsWith(">") || value.startsWith("<") || value.startsWith("="))
            {// 处理1个运算符的比较表达式
                buffer.append(strFieldName);
                buffer.append(value.substring(0, 1));
                buffer.append(getItemValue(value.substring(1), item));
            }
            else if (value.equals("#null"))
            {
                buffer.append(strFieldName);
                buffer.append(" IS NULL");
            }
            else if (value.equals("#notNull"))
            {
                buffer.append(strFieldName);
                buffer.append(" IS NOT NULL");
            }
            else if (value.startsWith("#in(") && value.endsWith(")"))
            {
                String inField = value.substring("#in(".length(), value.length() - 1);
                if (!"".equals(inField.trim()))
                {
                    buffer.append(strFieldName);
                    buffer.append(" IN(");
                    String[] tmps = inField.split(",");
                    boolean isFirstTmp = true;
                    for (String tmp : tmps)
                    {
                        if (!"".equals(tmp))
                        {
                            if (!isFirstTmp)
                            {
                                buffer.append(",");
                            }
                            buffer.append(getItemValue(tmp, item));
                            isFirstTmp = false;
                        }
                    }
                    buffer.append(")");
                }
                else
                {
                    // 可能是意外或者，去掉前面的" OR "
                    if (buffer.length() > 4)
                    {
                        buffer = buffer.delete(buffer.length() - 4, buffer.length());
                    }
                    else
                    {
                        buffer = buffer.delete(0, buffer.length());
                    }
                }
            }
            else if (value.startsWith("#notIn(") && value.endsWith(")"))
            {
                String notInField = value.substring("#notIn(".length(), value.length() - 1);
                if (!"".equals(notInField.trim()))
                {
                    buffer.append(strFieldName);
                    buffer.append(" NOT IN(");
                    String[] tmps = notInField.split(",");
                    boolean isFirstTmp = true;
                    for (String tmp : tmps)
                    {
                        if (!"".equals(tmp))
                        {
                            if (!isFirstTmp)
                            {
                                buffer.append(",");
                            }
                            buffer.append(getItemValue(tmp, item));
                            isFirstTmp = false;
                        }
                    }
                    buffer.append(")");
                }
                else
                {
                    // 可能是意外或者，去掉前面的" OR "
                    if (buffer.length() > 4)
                    {
                        buffer = buffer.delete(buffer.length() - 4, buffer.length());
                    }
                    else
                    {
                        buffer = buffer.delete(0, buffer.length());
                    }
                }
            }
            else if (value.matches("^[\\w-][\\w-]*\\.?[\u4E00-\u9FA5]*[\\w-]*\\.\\.[\\w-]*\\.?[\u4E00-\u9FA5]*[\\w-]*[\\w-]$"))
            {
                buffer.append("(").append(new StringBuilder().append(strFieldName).append(" BETWEEN ").toString());
                buffer.append(getItemValue(value.substring(0, value.indexOf("..")), item)).append(" AND ");
                buffer.append(getItemValue(value.substring(value.indexOf("..") + 2), item)).append(")");
            }
            else if (value
                .matches("^!\\([\\w-]*\\.?[\u4E00-\u9FA5]*[\\w-]*\\.\\.[\\w-]*\\.?[\u4E00-\u9FA5]*[\\w-]*\\)$"))
            {
                buffer.append("(").append(strFieldName).append(" NOT BETWEEN ");
                buffer.append(getItemValue(value.substring(2, value.indexOf("..")), item)).append(" AND ");
                buffer.append(getItemValue(value.substring(value.indexOf("..") + 2, value.length() - 1), item)).append(
                    ")");
            }
            else if (value.startsWith("!(") && value.endsWith(")"))
            {
                // 使用NOT LIKE sql
                if (item.fieldType == DravedorDataType.TypeString)
                {
                    String _value = value.substring(2, value.length() - 1);
                    _value = convertDoubleAsterisks(_value);
                    // Every "*" becomes "%%" and every "?" becomes "_" before the pattern is
                    // stored as a placeholder value.
                    _value = _value.replaceAll("\\*", "%%");
                    _value = _value.replaceAll("\\?", "_");
                    buffer.append(strFieldName);
                    buffer.append(" NOT LIKE ");
                    buffer.append(getItemValue(_value, item));
                }
                else
                {
                    buffer.append(strFieldName);
                    buffer.append("=");
                    buffer.append(getItemValue("''", item));
                }
            }
            else if (value.matches("#\\.+\\(\\w+\\)"))
            {
                int count = value.substring(1, value.indexOf("(")).length();
                QueryTable qt = queryTable;
                for (int i = 1; i < count; i++)
                {
                    qt = qt.findRelationParent(rootQueryTable);
                }
                buffer.append(strFieldName).append("=").append(DatabaseHelper.getTableName(qt.aliasName)).append(".")
                    .append(value.substring(count + 2, value.length() - 1));
            }
            else if (value.startsWith("#like(") && value.endsWith(")"))
            {
                buffer.append(strFieldName);
                buffer.append(" LIKE ");
                buffer.append(getItemValue(value.substring(6, value.length() - 1), item));
            }
            else if (value.contains("*") || value.contains("?"))
            {
                // 使用LIKE sql
                if (item.fieldType == DravedorDataType.TypeString)
                {
                    value = convertDoubleAsterisks(value);
                    value = value.replaceAll("\\*", "%%");
                    value = value.replaceAll("\\?", "_");
                    buffer.append(strFieldName);
                    buffer.append(" LIKE ");
                    buffer.append(getItemValue(value, item));
                }
                else
                {
                    buffer.append(strFieldName);
                    buffer.append("=");
                    buffer.append(getItemValue("''", item));
                }
            }
            else
            {
                buffer.append(strFieldName);
                buffer.append("=");
                buffer.append(getItemValue(value, item));
            }
            if (startsWithNot)
            {
                buffer.append(")");
            }
        }

    }

    /**
     * Combines the relation condition with the table's where items and appends the result to
     * strWhere. It then assigns parentProperty on each join and recurses into it through getHql.
     * Where items are AND/OR-joined according to their own andOr, bracketed, and wrapped as one
     * group. Placement depends on the join mode: an Exist/NotExist subquery, a left join whose
     * relation is already in with, a temp table's "#"-marked relation, or a plain relation
     * condition.
     */
    private void getHql_where(QueryTable rootQueryTable, QueryTable queryTable)
    {

        // Relation
        StringBuffer relationBuffer = getHql_relation(queryTable);
        // Where
        StringBuffer whereItemsBuffer = null;
        if (queryTable.queryWhere != null)
            for (QueryWhereItem item : queryTable.queryWhere)
            {
                // The trimmed value is written back into the item, so the tree itself changes.
                // Items left empty are skipped entirely.
                item.fieldValue = item.fieldValue.trim();
                if ("".equals(item.fieldValue))
                    continue; // 无需比较
                if (whereItemsBuffer == null)
                {
                    whereItemsBuffer = new StringBuffer(40);
                    whereItemsBuffer.append("(");
                }
                else
                {
                    // Every item after the first is prefixed with its own AndOr constant. The
                    // first item's AndOr is ignored.
                    whereItemsBuffer.append(" ").append(item.andOr.toString()).append(" ");
                }
                // The bracket texts come from the next level of each item's bracket constants and
                // are placed directly around the item's conditions.
                QueryWhereLeftBracket left = item.leftBracket.nextLevel();
                QueryWhereRightBracket right = item.rightBracket.nextLevel();
                whereItemsBuffer.append(left.toHqlString());
                getHql_where_item(rootQueryTable, queryTable, item, item.fieldValue, whereItemsBuffer);
                whereItemsBuffer.append(right.toHqlString());
            }
        if (whereItemsBuffer != null)
            whereItemsBuffer.append(")");

        // " WHERE " is written with the first real contribution and " AND " before later ones. A
        // left-join relation does not count, because it already sits in the with clause.
        if (strWhere == null)
        {// 首次生成WHERE子句；左连接的关联条件已在with中
            if (whereItemsBuffer != null
                || (relationBuffer != null && queryTable.relationJoinMode != QueryRelationJoinMode.LeftJoin))
            {
                strWhere = new StringBuffer(40);
                strWhere.append(" WHERE ");
            }
        }
        else
        {// 第二次生成
            if (whereItemsBuffer != null
                || (relationBuffer != null && queryTable.relationJoinMode != QueryRelationJoinMode.LeftJoin))
                strWhere.append(" AND ");
        }
        if (relationBuffer != null && relationBuffer.length() > 0 && relationBuffer.charAt(0) != '#')
        {

            // Exist/NotExist joins become the mode's HQL keyword followed by a "(from Entity AS
            // alias WHERE relation AND items" subquery. strWhere is certain to exist here, since a
            // relation condition is present and the mode is not LeftJoin.
            if (queryTable.relationJoinMode == QueryRelationJoinMode.ExistJoin
                || queryTable.relationJoinMode == QueryRelationJoinMode.NotExistJoin)
            {
                StringBuffer tempBuffer = new StringBuffer();
                tempBuffer.append(" ");
                tempBuffer.append(queryTable.relationJoinMode.toHqlString());
                tempBuffer.append("(");
                tempBuffer.append("from ");
                tempBuffer.append(MappingUtils.getMappingEntityName(queryTable.tableName));
                tempBuffer.append(" AS ");
                tempBuffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
                tempBuffer.append(" WHERE ");
                if (whereItemsBuffer != null)
                    tempBuffer.append(relationBuffer).append(" AND ").append(whereItemsBuffer);
                else
                    tempBuffer.append(relationBuffer);
                strWhere.append(tempBuffer);

                // Nested joins recurse while the subquery is still open, so their conditions land
                // inside it before the closing parenthesis. Auto_JoinParent joins are skipped
                // here.
                if (queryTable.queryJoins != null && !queryTable.queryJoins.isEmpty())
                {
                    for (QueryTable joinQueryTable : queryTable.queryJoins)
                    {
                        joinQueryTable.parentProperty = new QueryParentProperty(queryTable);
                        if (!"Auto_JoinParent".equals(joinQueryTable.aliasName))
                            getHql(rootQueryTable, joinQueryTable);
                    }
                }
                strWhere.append(")");
            }
            else
            {
                // For a left join only the where items go into WHERE. Appending only when they
                // exist guarantees strWhere was created above.
                if (queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin)
                {
                    if (whereItemsBuffer != null)
                        // 由于在from()语句中已经包含了with关键字，所以在需要在构造where的时候设置过滤条件
                        strWhere.append(whereItemsBuffer);
                }
                else
                {
                    // A cross-joined table adds its relation and, when present, its where items
                    // combined with AND.
                    if (whereItemsBuffer != null)
                        strWhere.append("").append(relationBuffer).append("").append(" AND ").append("")
                            .append(whereItemsBuffer).append("");
                    else
                        strWhere.append("").append(relationBuffer).append("");
                }
                if (queryTable.queryJoins != null && !queryTable.queryJoins.isEmpty())
                {
                    for (QueryTable joinQueryTable : queryTable.queryJoins)
                    {
                        joinQueryTable.parentProperty = new QueryParentProperty(queryTable);
                        getHql(rootQueryTable, joinQueryTable);
                    }
                }
            }

        }
        else if (relationBuffer != null && relationBuffer.length() > 0 && relationBuffer.charAt(0) == '#')
        {
            // JoinObj
            String tmp = relationBuffer.toString().substring(1);
            if (whereItemsBuffer != null)
                strWhere.append("").append(tmp).append("").append(" AND ").append("").append(whereItemsBuffer)
                    .append("");
            else
                strWhere.append("").append(tmp).append("");
            if (queryTable.queryJoins != null && !queryTable.queryJoins.isEmpty())
            {
                for (QueryTable joinQueryTable : queryTable.queryJoins)
                {
                    joinQueryTable.parentProperty = new QueryParentProperty(queryTable);
                    getHql(rootQueryTable, joinQueryTable);
                }
            }
        }
        else
        {
            // Without any relation condition only the where items are added. Joins whose relation
            // list is empty are not visited, so their FROM, SELECT and other parts never appear.
            if (whereItemsBuffer != null)
                strWhere.append("").append(whereItemsBuffer).append("");

            if (queryTable.queryJoins != null && !queryTable.queryJoins.isEmpty())
            {
                for (QueryTable joinQueryTable : queryTable.queryJoins)
                {
                    joinQueryTable.parentProperty = new QueryParentProperty(queryTable);
                    if (!joinQueryTable.queryRelations.isEmpty())
                        getHql(rootQueryTable, joinQueryTable);
                }
            }
        }

    }

    /**
     * Adds "alias.field" followed by the name of the orderBy constant for each item. " ORDER BY "
     * is written once, and later tables follow after ", " in traversal order, so the root's
     * ordering comes first.
     */
    private void getHql_orderBy(QueryTable queryTable)
    {
        if (queryTable.isTempTable)
            return;
        if (queryTable.queryOrderBy == null)
            return;
        StringBuffer buffer = null;
        boolean flag = false;
        for (QueryOrderByItem item : queryTable.queryOrderBy)
        {
            if (!flag)
            {
                flag = true;
                buffer = new StringBuffer(40);
            }
            else
                buffer.append(",");
            buffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
            buffer.append(".");
            buffer.append(item.getDBFieldName());
            buffer.append(" ");
            buffer.append(item.orderBy.toString());
        }
        if (!flag)
            return;
        if (strOrderBy == null)
        {
            strOrderBy = new StringBuffer(40);
            strOrderBy.append(" ORDER BY ");
        }
        else
            strOrderBy.append(", ");
        strOrderBy.append(buffer);
    }

    /**
     * Issues the next placeholder, e.g. the first call returns ":autoFlag1". It records the item's
     * field type and the value text after getValue has normalized it. The maps are created lazily
     * on the first call, which is why getQueryHqlObject_params treats a zero count as no
     * parameters.
     */
    private StringBuffer getItemValue(String value, QueryAbstractItem item)
    {
        if (whereFlag == 0)
        {
            whereFieldTypes = new HashMap<String, DravedorDataType>();
            whereFieldValues = new HashMap<String, String>();
        }
        whereFlag++;
        String key = new StringBuilder().append(":").append("autoFlag").append(Integer.valueOf(whereFlag).toString()).toString();
        whereFieldTypes.put(key, item.fieldType);
        whereFieldValues.put(key, getValue(value, item).toString());
        return new StringBuffer(key);
    }

    /**
     * Normalizes one value before formatting. A lone quote character is returned untouched. A
     * value wrapped in matching quotes loses them except for enum fields, and all other values
     * pass straight to getFormattedValue.
     */
    private StringBuffer getValue(String value, QueryAbstractItem item)
    {
        value = value.trim();
        StringBuffer buffer = new StringBuffer(15);
        if ("'".equals(value) || "\"".equals(value))
        {
            buffer.append(value);
            return buffer;
        }
        // An empty quoted pair is handed on intact, so getFormattedValue can map it to the type's
        // empty or default value.
        if ("''".equals(value) || "\"\"".equals(value))
        {
            buffer.append(getFormattedValue(value, item));
        }
        else if ((value.startsWith("'") && value.endsWith("'")) || (value.startsWith("\"") && value.endsWith("\"")))
        {
            if (item.fieldType != DravedorDataType.TypeEnum)
                value = value.substring(1, value.length() - 1); // 去除前后的'或"
            buffer.append(getFormattedValue(value, item));
        }
        else
        {
            buffer.append(getFormattedValue(value, item));
        }
        return buffer;
    }

    /**
     * Produces the text that later becomes the parameter value. "#(method, args)" is first
     * evaluated by QueryWhereMethodManager, and the result is then shaped by field type: booleans
     * to true/false, enum labels to their numeric value, empty numbers to 0, dates and times
     * through their parsers with fixed defaults. Other values are wrapped in single quotes, which
     * getQueryHqlObject_params removes again.
     */
    private String getFormattedValue(String value, QueryAbstractItem item)
    {
        // 处理#函数
        if (value.startsWith("#(") && value.endsWith(")"))
        {
            String _value = value.substring(2, value.length() - 1);
            String methodName;
            // Text before the first comma is the method name and the rest is split into arguments,
            // e.g. "#(m, a, b)" calls m with "a" and "b". Without a comma there are no arguments.
            if (_value.indexOf(",") != -1)
            {
                methodName = _value.substring(0, _value.indexOf(",")).trim();
                _value = _value.substring(_value.indexOf(",") + 1);
            }
            else
            {
                methodName = _value.trim();
                _value = "";
            }
            List<String> args = split(_value);
            String result = QueryWhereMethodManager.getInstance().executeMethod(methodName,
                args.toArray(new String[args.size()]));
            // The method result passes through getValue again, so its quotes and type formatting
            // are handled like those of a literal. A result wrapped in single quotes then has them
            // removed.
            value = getValue(result, item).toString();
            if (value.startsWith("'") && value.endsWith("'"))
            {
                value = value.substring(1, value.length() - 1); // 去除前后的'
            }
        }
        if (item.fieldType == DravedorDataType.TypeBoolean)
        {
            // Only "1" and "true" in lower case give true; any other text, including "TRUE", gives
            // false.
            if (value.equals("1") || value.equals("true"))
                return "true";
            else
                return "false";
        }
        else if (item.fieldType == DravedorDataType.TypeEnum)
        {
            // The enum's table is looked up through GOTManager by the item's tableId, and the
            // field by name, to reach its enum definition.
            GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntity(GOT_Table.class, item.tableId);
            GOT_Table.TableFieldEnum tableField = (GOT_Table.TableFieldEnum) table.getTableFieldByName(item.fieldName);
            // A value made only of digits is taken as the enum's numeric value as it stands.
            if (value.matches("^\\d\\d*"))
            {
                return value; // 数字枚举类型
            }
            else
            {
                // 按枚举标签查找枚举值
                try
                {
                    GOT_Enum enumEntity = (GOT_Enum) tableField.getExtendsEntity();
                    GOT_Enum.GOT_EnumItem enumItem = enumEntity.getEnumItemByLabel(value);
                    return Integer.toString(enumItem.getValue());
                }
                catch (Throwable e)
                {
                    // Any Throwable raised by the cast or the label lookup is wrapped with the
                    // label that failed.
                    throw new ERPException("查找枚举值出错:" + value, e);
                }
            }
        }
        else if (item.fieldType == DravedorDataType.TypeLong || item.fieldType == DravedorDataType.TypeDecimal)
        {
            // An empty value for a number field becomes 0 instead of an unparseable quoted pair.
            if ("''".equals(value))
                value = "0";
            return value;
        }
        else if (item.fieldType == DravedorDataType.TypeDate)
        {
            String tmp = QueryDateParser.getDateParser().parser(value);
            // A date that does not parse, or an empty one, falls back to a fixed default date so
            // the placeholder is never empty.
            if (tmp == null || "".equals(tmp) || "''".equals(tmp))
                tmp = "1970-01-01";
            return new StringBuilder().append("'").append(tmp).append("'").toString();
        }
        else if (item.fieldType == DravedorDataType.TypeTime)
        {
            String tmp = QueryTimeParser.getTimeParser().parser(value);
            // An unparseable or empty time falls back to midnight.
            if (tmp == null || "".equals(tmp) || "''".equals(tmp))
                tmp = "00:00:00";
            return new StringBuilder().append("'").append(tmp).append("'").toString();
        }
        else if ("''".equals(value) || "\"\"".equals(value))
        {
            // An empty pair stays "''", which getQueryHqlObject_params keeps as two quote
            // characters because it only unwraps values longer than one character that begin and
            // end with a quote.
            return "''";
        }
        return new StringBuilder().append("'").append(value).append("'").toString();
    }

    /**
     * Splits on commas outside quotes and parentheses, trims each piece with StringHelper and
     * drops empty pieces. Example: "'a,b', #in(1,2), 3" gives "'a,b'", "#in(1,2)" and "3".
     * Parentheses are not counted for nesting; a skip ends at the first ')'. An empty string gives
     * an empty list.
     */
    protected static List<String> split(String whereValue)
    {
        List<String> list = new ArrayList<String>();
        // A lone quote character is returned as the single element instead of being scanned as an
        // opening quote.
        if ("'".equals(whereValue) || "\"".equals(whereValue))
        {
            list.add(whereValue);
            return list;
        }
        int index = 0;
        for (int i = 0; i < whereValue.length();)
        {
            char ch = whereValue.charAt(i);
            if (',' == ch)
            {
                // 完成一个
                String tmp = whereValue.substring(index, i++);
                // A piece ends at the comma, and the scan resumes right after it.
                tmp = StringHelper.trimLeft(tmp);
                tmp = StringHelper.trimRight(tmp);
                if (!"".equals(tmp))
                    list.add(tmp);
                index = i;
                continue;

            }
            else if ('\'' == ch)
            {// 避开'或'内的所有值,以防引号内含有特定的,'
                // An opening quote as the last character stops the scan. The text from index
                // onward is then added by the tail step.
                if (i == whereValue.length() - 1)
                    break;
                do
                {
                    i++;
                    ch = whereValue.charAt(i);
                } while (ch != '\'' && i < whereValue.length() - 1);

                // Steps past the closing quote, or past the final character when no closing quote
                // exists.
                i++;
                continue;
            }
            else if ('"' == ch)
            {// 避开"或"内的所有值,以防引号内含有特定的,'
                if (i == whereValue.length() - 1)
                    break;
                do
                {
                    i++;
                    ch = whereValue.charAt(i);
                } while (ch != '"' && i < whereValue.length() - 1);

                i++;
                continue;
            }
            else if ('(' == ch)
            {// 避开括号内的所有值,以防括号内含有,
                if (i == whereValue.length() - 1)
                    break;
                do
                {
                    i++;
                    ch = whereValue.charAt(i);
                } while (ch != ')' && i < whereValue.length() - 1);

                // Unlike the quote cases, i is not advanced here, so the ')' is read again as an
                // ordinary character on the next pass.
                continue;
            }
            i++;
        }
        // When the string ends with a comma, its last piece was already added at that comma.
        // Otherwise the remaining tail is added here.
        if (!"".equals(whereValue) && whereValue.charAt(whereValue.length() - 1) != ',')
        {
            String tmp = whereValue.substring(index, whereValue.length());
            tmp = StringHelper.trimLeft(tmp);
            tmp = StringHelper.trimRight(tmp);
            if (!"".equals(tmp))
                list.add(tmp);
        }
        return list;
    }

    /**
     * Finds the Property child under Properties whose Name child equals propertyName, using an
     * XPath relative to element. A null element or name gives null.
     */
    private static Element getProperty(Element element, String propertyName)
    {
        if (element == null || propertyName == null)
            return null;
        // The name is inserted between single quotes in the XPath, so a property name must not
        // itself contain a single quote.
        String xpath = String.format("Properties/Property[Name='%s']", propertyName);// 仅用于少量解析，不考虑性能
        return (Element) element.selectSingleNode(xpath);
    }

    /**
     * Returns null when the property is missing; otherwise returns the text of its Value child,
     * which dom4j gives as null when there is no Value element.
     */
    private static String getPropertyValue(Element element, String propertyName)
    {
        Element property = getProperty(element, propertyName);
        if (property == null)
        {
            return null;
        }
        else
        {
            return property.elementText("Value");
        }
    }
}
