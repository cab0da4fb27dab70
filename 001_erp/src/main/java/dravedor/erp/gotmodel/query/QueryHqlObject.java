/*
 * Carries the generated HQL with its named parameters and, for aggregate queries, the column names
 * of each row. calcNames fills those names by walking the query tree depth first, in the same
 * order the columns appear.
 */
package dravedor.erp.gotmodel.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * QueryBuilder生成的HQL及其命名参数；hql为"#null#"时无需执行
 */
public class QueryHqlObject
{
    public String hql;
    public Map<String, Object> params;
    public boolean isAggregate;
    // 聚集查询每行各列的名称
    public List<String> names = new ArrayList<String>();

    /**
     * 按生成HQL时的顺序（先本表的分组项、聚集项，再依次为各连接表）取得各列的字段名
     */
    public void calcNames(QueryTable queryTable)
    {
        // A temporary table and all of its joins contribute no columns.
        if (queryTable.isTempTable)
            return;
        for (QueryGroupByItem item : queryTable.queryGroupBy)
            names.add(item.getDBFieldName());
        for (QueryAggregationItem item : queryTable.queryAggregation)
            names.add(item.getDBFieldName());
        // Names accumulate and the list is never cleared, so calling calcNames twice appends
        // duplicates.
        for (QueryTable join : queryTable.queryJoins)
            calcNames(join);
    }
}
