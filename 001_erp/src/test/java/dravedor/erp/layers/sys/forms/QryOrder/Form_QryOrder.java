package dravedor.erp.layers.sys.forms.QryOrder;

import dravedor.erp.gotmodel.form.DravedorForm;

/**
 * Test form QryOrder: Header (QryOrder) with inner-joined Lines (QryLine).
 */
public class Form_QryOrder extends DravedorForm {
}
