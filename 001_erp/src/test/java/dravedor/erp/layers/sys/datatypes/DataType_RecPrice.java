package dravedor.erp.layers.sys.datatypes;

import dravedor.erp.gotmodel.datatype.DravedorDecimal;

/**
 * Test extended data type RecPrice: three decimals.
 */
public class DataType_RecPrice extends DravedorDecimal {

	public DataType_RecPrice() {
		super(null, "3");
	}
}
