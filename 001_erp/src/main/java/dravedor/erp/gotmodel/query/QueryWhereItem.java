/*
 * A where condition on one field, with connective, brackets, label, status and tag.
 */
package dravedor.erp.gotmodel.query;

/**
 * 查询条件项
 */
public class QueryWhereItem extends QueryAbstractItem
{
    public String fieldValue;
    public QueryWhereAndOr andOr;
    public QueryWhereLeftBracket leftBracket;
    public QueryWhereRightBracket rightBracket;
    public String label;
    public QueryWhereStatus status;
    public String tag;

    public void setValue(Object value)
    {
        // null becomes "", and anything else becomes its toString() text.
        fieldValue = value == null ? "" : value.toString();
    }
}
