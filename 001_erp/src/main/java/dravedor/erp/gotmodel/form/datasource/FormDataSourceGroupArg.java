/*
 * Arguments for a data source group command: the group alias, a record count, and the payload
 * object.
 */
package dravedor.erp.gotmodel.form.datasource;

/**
 * 数据源分组命令的参数：arg为Map，其值为各条记录
 */
public class FormDataSourceGroupArg
{
	public String groupAlias;
	public int recordCounts;
	public Object arg;
}
