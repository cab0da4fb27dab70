/*
 * Holds the table and field a query item refers to, in public fields that callers fill in, and
 * derives fieldType from them. init must run after tableId and fieldId are set; it resolves the
 * field through GOTManager and maps component fields to the string type.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

/**
 * 查询项（关系、条件、排序、分组、聚集）的基类：所指的表字段及其类型
 */
public class QueryAbstractItem
{
    public String tableId;
    public String fieldId;
    public String fieldName;
    public String dbFieldName;
    public DravedorDataType fieldType;

    /**
     * 字段信息填好后，按表和字段取得字段类型
     */
    public void init()
    {
        // A blank tableId leaves fieldType null.
        fieldType = getFieldType(tableId, fieldId);
    }

    public String getDBFieldName()
    {
        return dbFieldName;
    }

    static DravedorDataType getFieldType(String tableId, String fieldId)
    {
        if (StringHelper.isBlank(tableId))
            return null;
        // Precondition: the table exists and holds a field with fieldId; the lookup result is used
        // without a check.
        return getFieldType(ObjectContainer.getInstance(GOTManager.class).getTable(tableId).getTableField(fieldId));
    }

    /**
     * 组件类型按字符串类型处理
     */
    static DravedorDataType getFieldType(GOT_Table.TableField tableField)
    {
        DravedorDataType dataType = tableField.getDravedorDataType();
        // Example: a TypeComponent field is handled as TypeString in every query item.
        if (dataType == DravedorDataType.TypeComponent)
            dataType = DravedorDataType.TypeString;
        return dataType;
    }
}
