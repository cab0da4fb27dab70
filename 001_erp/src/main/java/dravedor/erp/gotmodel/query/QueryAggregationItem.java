/*
 * Query item that adds an aggregation type, a constant value and having conditions joined by
 * havingAndOr.
 */
package dravedor.erp.gotmodel.query;

/**
 * 聚集项；having/having2为运算符加值，如"&gt;10"
 */
public class QueryAggregationItem extends QueryAbstractItem
{
    public QueryAggregationType aggregationType;
    public Object constValue;
    public String having;
    public String having2;
    public QueryWhereAndOr havingAndOr;
}
