/*
 * Join modes between a query table and its parent. Each carries the HQL keyword written before a
 * subquery; only ExistJoin and NotExistJoin have a non-empty one.
 */
package dravedor.erp.gotmodel.query;

/**
 * 连接表与父表的连接方式
 */
public enum QueryRelationJoinMode
{
    None(""), InnerJoin(""), LeftJoin(""), ExistJoin("EXISTS"), NotExistJoin("NOT EXISTS");

    private final String hql;

    private QueryRelationJoinMode(String hql)
    {
        this.hql = hql;
    }

    /**
     * ExistJoin、NotExistJoin在子查询前的关键字
     */
    public String toHqlString()
    {
        return hql;
    }
}
