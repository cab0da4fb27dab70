/*
 * The three states a query condition can have on the query screen.
 */
package dravedor.erp.gotmodel.query;

/**
 * 查询条件在查询界面中的状态
 */
public enum QueryWhereStatus
{
    Open, Locked, Hidden
}
