package dravedor.erp.gotmodel.query;

/**
 * 分组项
 */
public class QueryGroupByItem extends QueryAbstractItem
{
}
