/*
 * The default MixedService does nothing, so a query runs exactly as it was built unless another
 * implementation is registered in its place.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.query.QueryTable;

/**
 * 标准实现不改动查询；需要注入查询条件时，以自己的实现注册MixedService
 */
public class MixedServiceImpl implements MixedService {

	@Override
	public void injectionExecuteQuery(DravedorForm form, String dataSourceAlias, String tableName, CommandArg arg, QueryTable queryTable) {
	}
}
