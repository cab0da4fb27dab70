/*
 * States a query table can have in the query screen.
 */
package dravedor.erp.gotmodel.query;

/**
 * 查询表在查询界面中的状态
 */
public enum QueryTableStatus
{
    Open, Locked, Hidden
}
