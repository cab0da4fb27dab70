/*
 * Connective written before a where item.
 */
package dravedor.erp.gotmodel.query;

/**
 * 条件项之间的连接词
 */
public enum QueryWhereAndOr
{
    AND, OR
}
