/*
 * Carries only a MainCode string, formatted through doFormat_String under the name MainCode;
 * unlike the other test tables it has no cast override.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * Test table RecLine: MainCode relates to RecMain.Code.
 */
public class RecLine extends DravedorRecord {
	private static final long serialVersionUID = 1L;

	private String mainCode;

	public String getMainCode() { return mainCode; }
	public void setMainCode(String mainCode) { this.mainCode = doFormat_String("MainCode", mainCode); }
}
