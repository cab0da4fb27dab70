/*
 * Relation item that links a query table's field to a parent field or a constant. Its init takes
 * the parent field's type when the item has no field of its own.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.table.DatabaseHelper;

/**
 * 连接关系项：本表字段与父表字段（或常量）的比较
 */
public class QueryRelationItem extends QueryAbstractItem
{
    public String fieldValue;
    public String relatedTableId;
    public String relatedFieldId;
    public String relatedFieldName;
    public String relatedFieldValue;
    public String dataField;

    /**
     * 只有父表字段时，字段类型取自父表字段
     */
    @Override
    public void init()
    {
        // Example: a blank tableId with relatedTableId and relatedFieldId set takes the parent
        // field's type; if both table ids are blank, fieldType stays null.
        if (StringHelper.isBlank(tableId))
            fieldType = getFieldType(relatedTableId, relatedFieldId);
        else
            super.init();
    }

    public String getRelatedDBFieldName()
    {
        // Converted from relatedFieldName through DatabaseHelper, in the same way as dbFieldName.
        return DatabaseHelper.getFieldName(relatedFieldName);
    }
}
