/*
 * Count of left brackets before a where item, given by the constant's ordinal.
 */
package dravedor.erp.gotmodel.query;

import org.apache.commons.lang.StringUtils;

/**
 * 条件项前的左括号个数
 */
public enum QueryWhereLeftBracket
{
    None, One, Two, Three, Four;

    /**
     * 多一层括号，使每个条件项（可含多个OR值）自成一组
     */
    public QueryWhereLeftBracket nextLevel()
    {
        // Capped at the last constant, so Four.nextLevel() stays Four.
        return values()[Math.min(ordinal() + 1, values().length - 1)];
    }

    public String toHqlString()
    {
        // Example: Two gives "((", and None gives "".
        return StringUtils.repeat("(", ordinal());
    }
}
