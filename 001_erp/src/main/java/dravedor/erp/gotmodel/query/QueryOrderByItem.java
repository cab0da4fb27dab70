/*
 * Query item that carries a sort direction.
 */
package dravedor.erp.gotmodel.query;

/**
 * 排序项
 */
public class QueryOrderByItem extends QueryAbstractItem
{
    public QueryOrderByType orderBy;
}
