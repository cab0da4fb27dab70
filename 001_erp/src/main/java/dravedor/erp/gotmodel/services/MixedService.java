/*
 * A hook that gets the form, data source alias, table name, command argument and QueryTable, and
 * may change the query before it runs.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.query.QueryTable;

/**
 * 注入服务：在数据源的查询执行前（beforeExecuteQuery之前）改动其查询
 */
public interface MixedService {

	void injectionExecuteQuery(DravedorForm form, String dataSourceAlias, String tableName, CommandArg arg, QueryTable queryTable);
}
