/*
 * Aggregation kinds available to an aggregation query item.
 */
package dravedor.erp.gotmodel.query;

/**
 * 聚集方式；Count、Distinct、Const、JoinField以外的按名称生成聚集函数，如MAX(...)
 */
public enum QueryAggregationType
{
    Count, Sum, Avg, Max, Min, Distinct, Const, JoinField
}
