/*
 * Target of main-form navigation: the related table and its field.
 */
package dravedor.erp.gotmodel.form.remote;

/**
 * 打开字段的主表窗体：主表及其字段
 */
public class OpenMainFormArg
{
	public String tableName;
	public String fieldName;
}
