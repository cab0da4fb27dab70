/*
 * Sort directions for order-by query items.
 */
package dravedor.erp.gotmodel.query;

/**
 * 排序方向
 */
public enum QueryOrderByType
{
    ASC, DESC
}
