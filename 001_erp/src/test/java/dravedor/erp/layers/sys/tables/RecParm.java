/*
 * Holds one Note string, formatted through doFormat_String under the name Note; it has no cast
 * override.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * Test table RecParm: a SingleParm table.
 */
public class RecParm extends DravedorRecord {
	private static final long serialVersionUID = 1L;

	private String note;

	public String getNote() { return note; }
	public void setNote(String note) { this.note = doFormat_String("Note", note); }
}
