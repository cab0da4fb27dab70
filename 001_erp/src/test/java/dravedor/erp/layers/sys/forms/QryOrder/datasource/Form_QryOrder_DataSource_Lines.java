/*
 * Lines data source of the QryOrder form, adding nothing to FormDataSource.
 */
package dravedor.erp.layers.sys.forms.QryOrder.datasource;

import dravedor.erp.gotmodel.form.datasource.FormDataSource;

public class Form_QryOrder_DataSource_Lines extends FormDataSource {
}
