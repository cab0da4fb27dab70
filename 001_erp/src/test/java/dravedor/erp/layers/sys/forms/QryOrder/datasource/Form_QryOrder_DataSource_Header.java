/*
 * Supplies the Header data source's computed Total by casting the record to QryOrder and
 * multiplying Amount by Qty, e.g. 2.50 times 4 gives 10.00.
 */
package dravedor.erp.layers.sys.forms.QryOrder.datasource;

import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.layers.sys.tables.QryOrder;

import java.math.BigDecimal;

public class Form_QryOrder_DataSource_Header extends FormDataSource {

	public BigDecimal dataMethod_Total(DravedorRecord record) {
		QryOrder order = (QryOrder) record;
		return order.getAmount().multiply(BigDecimal.valueOf(order.getQty()));
	}
}
