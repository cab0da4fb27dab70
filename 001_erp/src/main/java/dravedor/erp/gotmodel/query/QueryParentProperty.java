/*
 * Wraps a join's parent query table so its alias can be given as a database table name through
 * DatabaseHelper.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.gotmodel.table.DatabaseHelper;

/**
 * 连接表所连接的父表
 */
public class QueryParentProperty
{
    private final QueryTable parent;

    public QueryParentProperty(QueryTable parent)
    {
        this.parent = parent;
    }

    public String getDBAliasName()
    {
        // Reads the parent's aliasName on each call, so later alias changes are seen.
        return DatabaseHelper.getTableName(parent.aliasName);
    }
}
