package dravedor.erp.layers.sys.forms.RecForm;

import dravedor.erp.gotmodel.form.DravedorForm;

/**
 * Test form RecForm.
 */
public class Form_RecForm extends DravedorForm {
}
